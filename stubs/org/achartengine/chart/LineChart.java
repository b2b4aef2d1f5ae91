// Stand-in for the achartengine chart library, written from this project's callers.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Rect;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws series i of the dataset with series renderer i as lines and markers against the scale of
 * the series: grid, axis labels, y title and legend around the plot rectangle (getScreenR). Real
 * and screen points map linearly both ways for each scale.
 */
public class LineChart extends AbstractChart {
    /** Greatest distance in pixels from a click to the point it picks. */
    private static final float CLICK_RADIUS = 20;

    protected final XYMultipleSeriesDataset mDataset;
    protected final XYMultipleSeriesRenderer mRenderer;
    private Rect screenR = new Rect();

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    /** The plot rectangle of the last draw. */
    public Rect getScreenR() {
        return screenR;
    }

    protected String getLabel(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(Math.round(value * 1000) / 1000.0);
    }

    // == coordinates ==

    /** {min x, max x, min y, max y} of a scale: the renderer's range, the data's where that is unset. */
    public double[] getRange(int scale) {
        double[] r = { mRenderer.getXAxisMin(scale), mRenderer.getXAxisMax(scale), mRenderer.getYAxisMin(scale),
                mRenderer.getYAxisMax(scale) };
        if (Double.isNaN(r[0] + r[1] + r[2] + r[3])) {
            double[] d = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
            for (int i = 0; i < mDataset.getSeriesCount(); i++) {
                XYSeries s = mDataset.getSeriesAt(i);
                for (int j = 0; s.getScaleNumber() == scale && j < s.getItemCount(); j++) {
                    d[0] = Math.min(d[0], s.getX(j));
                    d[1] = Math.max(d[1], s.getX(j));
                    d[2] = Math.min(d[2], s.getY(j));
                    d[3] = Math.max(d[3], s.getY(j));
                }
            }
            for (int i = 0; i < 4; i += 2) {
                if (d[i] > d[i + 1]) {
                    d[i] = 0;
                    d[i + 1] = 1;
                } else if (d[i] == d[i + 1]) {
                    d[i]--;
                    d[i + 1]++;
                }
                if (Double.isNaN(r[i])) r[i] = d[i];
                if (Double.isNaN(r[i + 1])) r[i + 1] = d[i + 1];
            }
        }
        return r;
    }

    public double[] toScreenPoint(double[] realPoint) {
        return toScreenPoint(realPoint, 0);
    }

    public double[] toScreenPoint(double[] realPoint, int scale) {
        return screen(realPoint[0], realPoint[1], getRange(scale));
    }

    public double[] toRealPoint(float screenX, float screenY) {
        return toRealPoint(screenX, screenY, 0);
    }

    public double[] toRealPoint(float screenX, float screenY, int scale) {
        double[] r = getRange(scale);
        return new double[] { r[0] + (screenX - screenR.left) * (r[1] - r[0]) / screenR.width(),
                r[2] + (screenR.bottom - screenY) * (r[3] - r[2]) / screenR.height() };
    }

    private double[] screen(double x, double y, double[] r) {
        return new double[] { screenR.left + (x - r[0]) * screenR.width() / (r[1] - r[0]),
                screenR.bottom - (y - r[2]) * screenR.height() / (r[3] - r[2]) };
    }

    /** The nearest point within CLICK_RADIUS of the screen position, or null. */
    public SeriesSelection pointAt(float x, float y) {
        SeriesSelection found = null;
        double best = CLICK_RADIUS * CLICK_RADIUS;
        for (int i = 0; i < mDataset.getSeriesCount(); i++) {
            XYSeries s = mDataset.getSeriesAt(i);
            double[] r = getRange(s.getScaleNumber());
            for (int j = 0; j < s.getItemCount(); j++) {
                double[] p = screen(s.getX(j), s.getY(j), r);
                double d = (p[0] - x) * (p[0] - x) + (p[1] - y) * (p[1] - y);
                if (d <= best) {
                    best = d;
                    found = new SeriesSelection(s.getX(j), s.getY(j));
                }
            }
        }
        return found;
    }

    // == labels ==

    /** Values from min to max at multiples of step. */
    static double[] ticks(double min, double max, double step) {
        if (!(max > min) || !(step > 0)) return new double[0];
        double start = Math.ceil(min / step) * step;
        int n = (int) Math.floor((max - start) / step + 1e-9) + 1;
        double[] t = new double[Math.max(n, 0)];
        for (int i = 0; i < t.length; i++) t[i] = start + i * step;
        return t;
    }

    /** 1, 2 or 5 times a power of ten, at least raw. */
    static double niceStep(double raw) {
        double p = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / p;
        return (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * p;
    }

    double[] xTicks(double min, double max) {
        int n = mRenderer.getXLabels();
        if (mRenderer.isXRoundedLabels()) return ticks(min, max, niceStep((max - min) / n));
        double[] t = new double[n + 1];
        for (int i = 0; i <= n; i++) t[i] = min + i * (max - min) / n;
        return t;
    }

    String xLabel(double value, double min, double max) {
        return getLabel(value);
    }

    // == drawing ==

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(true);
        float labelSize = mRenderer.getLabelsTextSize();
        int[] m = mRenderer.getMargins();
        int legend = drawLegend(null, paint, x, 0, width);
        int below = mRenderer.isShowLabels() ? (int) (labelSize * 2) : 0;
        screenR = new Rect(x + m[1], y + m[0], x + width - m[3], y + height - m[2] - below - legend);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mRenderer.getMarginsColor());
        canvas.drawRect(x, y, x + width, y + height, paint);
        if (mRenderer.isApplyBackgroundColor()) {
            paint.setColor(mRenderer.getBackgroundColor());
            canvas.drawRect(screenR, paint);
        }
        double[][] ranges = new double[mRenderer.getScaleNumber()][];
        for (int s = 0; s < ranges.length; s++) ranges[s] = getRange(s);

        drawAxes(canvas, paint, ranges);
        drawSeries(canvas, paint, ranges);
        drawLegend(canvas, paint, x, y + height - m[2] - legend, width);

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setTextAlign(Align.LEFT);
        paint.setTextSize(labelSize);
    }

    private boolean isScaleUsed(int scale) {
        for (int i = 0; i < mDataset.getSeriesCount(); i++)
            if (mDataset.getSeriesAt(i).getScaleNumber() == scale) return true;
        return scale == 0;
    }

    private void drawAxes(Canvas canvas, Paint paint, double[][] ranges) {
        Rect sr = screenR;
        float size = mRenderer.getLabelsTextSize();
        boolean labels = mRenderer.isShowLabels();
        int grid = (mRenderer.getAxesColor() & 0xFFFFFF) | 0x40000000;
        paint.setTextSize(size);
        paint.setStrokeWidth(0);
        for (int s = 0; s < ranges.length; s++) {
            if (!isScaleUsed(s)) continue;
            double[] r = ranges[s];
            paint.setTextAlign(mRenderer.getXLabelsAlign());
            for (double v : xTicks(r[0], r[1])) {
                float sx = (float) screen(v, 0, r)[0];
                if (mRenderer.isShowGridX(s)) {
                    paint.setColor(grid);
                    canvas.drawLine(sx, sr.top, sx, sr.bottom, paint);
                }
                if (s == 0 && labels) {
                    paint.setColor(mRenderer.getXLabelsColor());
                    canvas.drawText(xLabel(v, r[0], r[1]), sx, sr.bottom + size * 4 / 3, paint);
                }
            }
            Align align = mRenderer.getYLabelsAlign(s);
            float ax = mRenderer.getYAxisAlign(s) == Align.RIGHT ? sr.right : sr.left;
            float tx = align == Align.RIGHT ? ax - 4 : align == Align.LEFT ? ax + 4 : ax;
            paint.setTextAlign(align);
            for (double v : ticks(r[2], r[3], niceStep((r[3] - r[2]) / mRenderer.getYLabels()))) {
                float sy = (float) screen(0, v, r)[1];
                if (s == 0 && mRenderer.isShowGridY()) {
                    paint.setColor(grid);
                    canvas.drawLine(sr.left, sy, sr.right, sy, paint);
                }
                if (labels) {
                    paint.setColor(mRenderer.getYLabelsColor(s));
                    canvas.drawText(getLabel(v), tx, sy + size / 3, paint);
                }
            }
            paint.setColor(mRenderer.getAxesColor());
            canvas.drawLine(ax, sr.top, ax, sr.bottom, paint);
        }
        paint.setColor(mRenderer.getAxesColor());
        canvas.drawLine(sr.left, sr.bottom, sr.right, sr.bottom, paint);
        String title = mRenderer.getYTitle();
        if (title != null && title.length() > 0) {
            float titleSize = mRenderer.getAxisTitleTextSize();
            paint.setTextSize(titleSize);
            paint.setTextAlign(Align.CENTER);
            paint.setColor(mRenderer.getLabelsColor());
            drawText(canvas, title, sr.left - mRenderer.getMargins()[1] + titleSize, sr.centerY(), paint, -90);
        }
    }

    private void drawSeries(Canvas canvas, Paint paint, double[][] ranges) {
        canvas.save();
        canvas.clipRect(screenR);
        float size = mRenderer.getPointSize();
        int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
        for (int i = 0; i < count; i++) {
            XYSeries series = mDataset.getSeriesAt(i);
            XYSeriesRenderer sr = (XYSeriesRenderer) mRenderer.getSeriesRendererAt(i);
            double[] r = ranges[series.getScaleNumber()];
            int n = series.getItemCount();
            if (n == 0) continue;
            float[] pts = new float[n * 2];
            Path line = new Path();
            for (int j = 0; j < n; j++) {
                double[] p = screen(series.getX(j), series.getY(j), r);
                pts[2 * j] = (float) p[0];
                pts[2 * j + 1] = (float) p[1];
                if (j == 0) line.moveTo(pts[0], pts[1]);
                else line.lineTo(pts[2 * j], pts[2 * j + 1]);
            }
            if (sr.isFillBelowLine()) {
                Path fill = new Path(line);
                fill.lineTo(pts[2 * n - 2], screenR.bottom);
                fill.lineTo(pts[0], screenR.bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(sr.getFillBelowLineColor());
                canvas.drawPath(fill, paint);
            }
            paint.setColor(sr.getColor());
            paint.setStrokeWidth(sr.getLineWidth());
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(line, paint);
            paint.setStrokeWidth(0);
            paint.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            for (int j = 0; j < n; j++) {
                // Every style but SQUARE is drawn here as a single canvas point. achartengine also
                // draws circle, triangle, diamond and cross markers.
                if (sr.getPointStyle() == PointStyle.SQUARE)
                    canvas.drawRect(pts[2 * j] - size, pts[2 * j + 1] - size, pts[2 * j] + size, pts[2 * j + 1] + size, paint);
                else
                    canvas.drawPoint(pts[2 * j], pts[2 * j + 1], paint);
            }
            if (sr.isDisplayChartValues()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(sr.getChartValuesTextSize());
                paint.setTextAlign(Align.CENTER);
                for (int j = 0; j < n; j++)
                    canvas.drawText(getLabel(series.getY(j)), pts[2 * j], pts[2 * j + 1] - sr.getChartValuesSpacing(), paint);
            }
        }
        canvas.restore();
    }

    /** Lays out the legend rows (and draws them when canvas is set); returns the legend height. */
    private int drawLegend(Canvas canvas, Paint paint, int x, int top, int width) {
        if (!mRenderer.isShowLegend()) return 0;
        float size = mRenderer.getLegendTextSize();
        float rowHeight = size * 1.5f;
        float left = x + mRenderer.getMargins()[1];
        float cx = left;
        int row = 0;
        paint.setTextSize(size);
        paint.setTextAlign(Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(size / 5);
        int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
        for (int i = 0; i < count; i++) {
            String title = mDataset.getSeriesAt(i).getTitle();
            if (title == null || title.length() == 0) continue;
            float w = size * 2.5f + 4 + paint.measureText(title);
            if (cx + w > x + width && cx > left) {
                cx = left;
                row++;
            }
            if (canvas != null) {
                float base = top + row * rowHeight + size;
                paint.setColor(mRenderer.getSeriesRendererAt(i).getColor());
                canvas.drawLine(cx, base - size / 3, cx + size * 1.5f, base - size / 3, paint);
                canvas.drawText(title, cx + size * 1.5f + 4, base, paint);
            }
            cx += w;
        }
        int fit = (int) ((row + 1) * rowHeight + size / 2);
        int height = mRenderer.getLegendHeight();
        return height > 0 && !mRenderer.isFitLegend() ? height : Math.max(height, fit);
    }
}
