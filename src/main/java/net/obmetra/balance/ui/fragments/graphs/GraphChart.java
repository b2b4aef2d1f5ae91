/*
 * Draws a time chart whose values are formatted with two-decimal labels. After the base drawing,
 * the owning fragment's drawCallback adds its own overlay, then the fragment's name is drawn in a
 * white box centred at the top. The date format for the time axis is chosen from the visible span
 * and always uses GMT.
 */
package net.obmetra.balance.ui.fragments.graphs;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import net.obmetra.balance.Utils;

import org.achartengine.chart.TimeChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

class GraphChart extends TimeChart {
    private static final long serialVersionUID = 1L;
    /**
     * These millisecond constants match x values taken from Date.getTime.
     */
    public final static long SEC = 1000;
    public final static long MIN = SEC * 60;
    public final static long HOUR = MIN * 60;

    private final GraphFragment graphFragment;

    public GraphChart(GraphFragment graphFragment, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);

        this.graphFragment = graphFragment;
    }

    @Override
    protected String getLabel(double dbl) {
        return Utils.formatDouble2(dbl);
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        super.draw(canvas, x, y, width, height, paint);
        // The fragment draws after the series so its overlay lies on top. The title comes last so
        // nothing covers it.
        graphFragment.drawCallback(canvas, x, y, width, height, paint);

        drawGraphName(canvas, x, y, width, paint);
    }

    private void drawGraphName(Canvas canvas, int x, int y, int width, Paint paint) {
        Rect r = new Rect();
        // The name is measured with the paint as drawCallback left it.
        paint.getTextBounds(graphFragment.name, 0, graphFragment.name.length(), r);
        int p = 3;
        // This centres the text horizontally. With x 0, width 400 and text width 60, tx is 170, so
        // the box spans 164 to 236.
        int tx = width / 2 + x - r.width() / 2;
        int ty = y + r.height();

        paint.setColor(Color.WHITE);
        paint.setStyle(Style.FILL);
        // The same rectangle is filled white and then outlined light grey. The box runs from y
        // down to the text height plus 9.
        canvas.drawRect(tx - p * 2, y, tx + r.width() + p * 2, ty + p * 3, paint);
        paint.setColor(Color.LTGRAY);
        paint.setStyle(Style.STROKE);
        canvas.drawRect(tx - p * 2, y, tx + r.width() + p * 2, ty + p * 3, paint);

        paint.setTextAlign(Align.LEFT);
        // The text starts 3 px left of tx, with its baseline 3 px below the text height.
        canvas.drawText(graphFragment.name, tx - p, ty + p, paint);
    }

    @Override
    protected DateFormat getDateFormat(double start, double end) {
        // Spans of 24 hours or more keep this day-prefixed format.
        DateFormat format = new SimpleDateFormat("dd HH:mm:ss", Locale.ENGLISH);
        double diff = end - start;
        // A 5-minute span, which is 300000 ms, is below HOUR and so shows mm:ss. Spans under 20 s
        // also show tenths of a second.
        if (diff < 20 * SEC) {
            format = new SimpleDateFormat("mm:ss.S", Locale.ENGLISH);
        } else if (diff < HOUR) {
            format = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
        } else if (diff < HOUR * 24) {
            format = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        }
        // Times are printed in GMT whatever the device's time zone, and English locale formatting
        // applies.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

}
