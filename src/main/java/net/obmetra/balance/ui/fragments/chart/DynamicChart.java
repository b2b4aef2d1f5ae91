/*
 * Draws the normal line chart, then draws an overlay that marks the current operating point, which
 * is the first item of the fragment's singleKvSeries. Draw maps that point to the screen and calls
 * the fragment's setRightScaleMinMax. It then draws guide lines through the point and coloured
 * labels below it, to its left and to its right. When dpSeries also has a point, a second
 * right-hand label shows the current differential pressure at that point's height on the second
 * scale. All labels are formatted by DynamicChartFragment.computeLabel, and their colours come
 * from series renderers 1, 2 and 3.
 */
package net.obmetra.balance.ui.fragments.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;

import net.obmetra.balance.UnitManager;

import org.achartengine.chart.LineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

class DynamicChart extends LineChart {

    private static final long serialVersionUID = 1L;

    /**
     * Pixel margin around each label's background box and its text.
     */
    private static final int PADDING = 3;

    private final DynamicChartFragment chartFragment;

    public DynamicChart(DynamicChartFragment chartFragment, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
        this.chartFragment = chartFragment;
    }

    @Override
    protected String getLabel(double v) {
        // Axis tick labels share the fragment's formatter with the overlay labels, so both use the
        // same number format.
        return DynamicChartFragment.computeLabel(v);
    }

    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        super.draw(canvas, x, y, width, height, paint);
        paint.setColor(mRenderer.getSeriesRendererAt(1).getColor());
        // Without a point in singleKvSeries there is nothing to mark, so only the base chart is
        // drawn; otherwise only item 0 is used.
        if (chartFragment.singleKvSeries.getItemCount() > 0) {

            double[] screenPoint = toScreenPoint(new double[] { chartFragment.singleKvSeries.getX(0),
                    chartFragment.singleKvSeries.getY(0) });
            chartFragment.setRightScaleMinMax();

            drawFlowPresetLines(canvas, paint, screenPoint);

            drawBottomXLabel(canvas, paint, screenPoint);
            drawLeftYFlowLabel(canvas, paint, screenPoint);
            // This label gets the kv point's screen position, so the dp(min) value sits level with
            // the current flow.
            drawRightYDPMinLabel(canvas, paint, screenPoint);

            if (chartFragment.dpSeries.getItemCount() > 0) {
                // Scale index 1 maps the dp point against the right-hand Y scale rather than the
                // flow scale.
                double[] screenPointDP = toScreenPoint(new double[] { chartFragment.dpSeries.getX(0),
                    chartFragment.dpSeries.getY(0) }, 1);
                drawRightYDPLabel(canvas, paint, screenPointDP);
            }
        }
    }

    private void drawFlowPresetLines(Canvas canvas, Paint paint, double[] screenPoint) {
        Rect screenR = getScreenR();
            /*
             * highlighting position on chart: horizontal and vertical lines through the current point
             */
        PathEffect tempEffect = paint.getPathEffect();
        // The stroke width and path effect are saved here and restored at the end, so the thin
        // guide-line width does not carry over into later drawing.
        float tempWidht = paint.getStrokeWidth();
        paint.setAlpha(255);
        paint.setStrokeWidth(0.5f);
        paint.setColor(mRenderer.getSeriesRendererAt(2).getColor());
            /* drawing 3 lines: left to point, bottom to point, point to right */
        canvas.drawLine(screenR.left, (int) screenPoint[1], (int) screenPoint[0], (int) screenPoint[1], paint);
        // The vertical line rises from the plot's bottom edge to the point, between the left and
        // right horizontal segments.
        canvas.drawLine((int) screenPoint[0], screenR.bottom, (int) screenPoint[0], (int) screenPoint[1], paint);
        canvas.drawLine((int) screenPoint[0], (int) screenPoint[1], screenR.right, (int) screenPoint[1], paint);
        paint.setPathEffect(tempEffect);
        paint.setStrokeWidth(tempWidht);
    }

    private void drawRightYDPMinLabel(Canvas canvas, Paint paint, double[] screenPointDP) {
            /*
             * Right axe - dp(min) for current flow
             */
        Rect screenR = getScreenR();

        // dp(min) is found by applying flowDpminFunction to the flow value, which is the Y of the
        // current kv point.
        double dpmin = chartFragment.flowDpminFunction.value(chartFragment.singleKvSeries.getY(0));
            /* painting on right Y-Axe */
        Rect bounds = chartFragment.rightLabelBounds;

        String label = this.getLabel(dpmin);
        // The box size comes from the fragment's rightLabelBounds rather than from measuring this
        // text. With a point at y=200 and a bounds height of 20, the box spans 174 to 200 and the
        // text baseline sits at 197.
        int labelLength = bounds.width();
        /* drawing DP(min) label */
        drawBackground(mRenderer, canvas, screenR.right, (int) (screenPointDP[1] - bounds.height()) - 2 * PADDING, labelLength + PADDING,
                bounds.height() + 2 * PADDING, paint, true, mRenderer.getSeriesRendererAt(2).getColor());
        paint.setColor(Color.WHITE);
        drawText(canvas, label, screenR.right + 1, (int) screenPointDP[1] - 1 * PADDING, paint, mRenderer.getXLabelsAngle());
    }

    private void drawRightYDPLabel(Canvas canvas, Paint paint, double[] screenPoint) {

        double dp;
        Rect screenR = getScreenR();
            /*
             * Right axe - current differential pressure label
             */
        dp = UnitManager.inst().diff_pressure().calculate(chartFragment.diffPressureMbar);
            /* painting on right Y-Axe */
        Rect bounds = chartFragment.rightLabelBounds;
        // The fragment's diffPressureMbar is converted through UnitManager into the display unit
        // before it is formatted.
        String label = this.getLabel(dp);
        int labelLength = bounds.width();
        /* drawing Y-value label */
        drawBackground(mRenderer, canvas, screenR.right, (int) (screenPoint[1] - bounds.height()) - 2 * PADDING, labelLength + PADDING,
                bounds.height() + 2 * PADDING, paint, true, mRenderer.getSeriesRendererAt(3).getColor());
        paint.setColor(Color.WHITE);
        drawText(canvas, label, screenR.right + 1, (int) screenPoint[1] - 1 * PADDING, paint, mRenderer.getXLabelsAngle());
    }

    private void drawLeftYFlowLabel(Canvas canvas, Paint paint, double[] screenPoint) {
        /* current flow (target) label */
        Rect screenR = getScreenR();
            /* painting on left Y-Axe */
        Rect bounds = chartFragment.leftLabelBounds;
        String label = this.getLabel(chartFragment.singleKvSeries.getY(0));
        // The box starts at left - labelLength - PADDING and is labelLength + PADDING wide, so it
        // ends exactly at the plot's left edge.
        int labelLength = bounds.width();
        /* drawing Y-value label */
        drawBackground(mRenderer, canvas, screenR.left - labelLength - PADDING, (int) (screenPoint[1] - bounds.height()) - 2 * PADDING,
                labelLength + PADDING, bounds.height() + 2 * PADDING, paint, true, mRenderer.getSeriesRendererAt(1).getColor());
        paint.setColor(Color.WHITE);
        drawText(canvas, label, screenR.left - labelLength - 1, (int) screenPoint[1] - 1 * PADDING, paint,
                mRenderer.getXLabelsAngle());
    }

    private void drawBottomXLabel(Canvas canvas, Paint paint, double[] screenPoint) {
            /* -------------------------------- current flow measurement position label */
        Rect screenR = getScreenR();
        String label;
        Rect bounds = new Rect();
        label = getLabel(chartFragment.singleKvSeries.getX(0));
        // Unlike the Y labels, this one is measured from its own text and centred on the point.
        // With x=300 and a text width of 40, the box runs from 277 to 323 and the text starts at
        // 280.
        paint.getTextBounds(label, 0, label.length(), bounds);
        int labelLength = bounds.width();
        /* drawing bottom Pos label */
        drawBackground(mRenderer, canvas, (int) screenPoint[0] - labelLength / 2 - PADDING, (int) (screenR.bottom
                + mRenderer.getLabelsTextSize() * 4 / 3) - bounds.height() - PADDING, labelLength + 2 * PADDING,
                bounds.height() + 2 * PADDING, paint, true, mRenderer.getSeriesRendererAt(1).getColor());
        paint.setColor(Color.WHITE);
        drawText(canvas, label, (float) screenPoint[0] - labelLength / 2,
                screenR.bottom + mRenderer.getLabelsTextSize() * 4 / 3, paint, mRenderer.getXLabelsAngle());
    }
}
