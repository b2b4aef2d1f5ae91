/*
 * Draws the line chart of valve position against Kv, then adds markers for the first point of the
 * fragment's position series. The markers are dashed guide lines from that point to the left,
 * bottom and right edges, boxed value labels for the position, the Kv and the resulting flow, and
 * a solid horizontal design-flow line when one is set. Every helper reads shared state from
 * chartFragment: posSeries, valve, pressure, label bounds and designFlow. The helpers all mutate
 * the one Paint passed to draw. Because of that, the call order in draw decides which colour and
 * stroke each element gets.
 */
package net.obmetra.balance.ui.fragments.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;

import net.obmetra.balance.UnitManager;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.natives.ValveData;

import org.achartengine.chart.LineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

class PositionKvFlowChart extends LineChart {
    private static final long serialVersionUID = 1L;

    private static final int PADDING = 3;

    private final ChartFragment chartFragment;

    public PositionKvFlowChart(ChartFragment chartFragment, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);

        this.chartFragment = chartFragment;
    }

    @Override
    protected String getLabel(double dbl) {
        return chartFragment.computeLabel(dbl);
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        super.draw(canvas, x, y, width, height, paint);
        // The dashed lines to the left and bottom edges take series 1's colour set here. The label
        // helpers then pass their own background colours and switch the paint to white for their
        // text.
        paint.setColor(mRenderer.getSeriesRendererAt(1).getColor());

        // Nothing is overlaid while the series is empty, and only point 0 is ever read.
        if (chartFragment.posSeries.getItemCount() > 0) {
            // Converts the data point into pixel coordinates. Index 0 is x and index 1 is y, and
            // every helper below places its elements relative to it.
            double[] screenPoint = toScreenPoint(new double[]{chartFragment.posSeries.getX(0), chartFragment.posSeries.getY(0)});


            drawPosKvDashedLines(canvas, paint, screenPoint);
            drawBottomXLabel(canvas, paint, screenPoint);
            drawLeftYKvLable(canvas, paint, screenPoint);
            drawRightYFlowLabel(canvas, paint, screenPoint);
            drawDesignFlow(canvas, paint);
        }
    }

    private void drawPosKvDashedLines(Canvas canvas, Paint paint, double[] screenPoint) {
        Rect screen = getScreenR();

        // The stroke width and path effect are saved and restored at the end because later draws
        // share the paint. Otherwise the design-flow line would also come out dashed and 0.5 wide.
        PathEffect pushPath = paint.getPathEffect();
        float stroke = paint.getStrokeWidth();
        // Dashes are 8 px drawn and 10 px skipped, with a phase of 20.
        paint.setPathEffect(new DashPathEffect(new float[]{8, 10}, 20));
        paint.setStrokeWidth(0.5f);
        // The horizontal segment runs from the left edge to the point, and the vertical segment
        // runs from the bottom edge up to the point.
        canvas.drawLine(screen.left, (int) screenPoint[1], (int) screenPoint[0], (int) screenPoint[1], paint);
        canvas.drawLine((int) screenPoint[0], screen.bottom, (int) screenPoint[0], (int) screenPoint[1], paint);
        // The segment right of the point uses series 2's colour, the same colour as the flow
        // label's background at the right edge.
        paint.setColor(mRenderer.getSeriesRendererAt(2).getColor());
        canvas.drawLine((int) screenPoint[0], (int) screenPoint[1], screen.right, (int) screenPoint[1], paint);
        paint.setPathEffect(pushPath);
        paint.setStrokeWidth(stroke);
    }

    private void drawRightYFlowLabel(Canvas canvas, Paint paint, double[] screenPoint) {
        Rect screen = getScreenR();

        // The Kv factor is set on the object returned by ValveData.copy, not directly on
        // chartFragment.valve.
        ValveData forKvOnly = ValveData.copy(chartFragment.valve);
        double kv = chartFragment.posSeries.getY(0);
        // The Kv stored in the series is in display units. It goes through correctKV before
        // setFactorFromDisplay.
        forKvOnly.setFactorFromDisplay(chartFragment.correctKV(kv));
        // The differential pressure in mbar is converted with pressureUnitBar and fed to
        // Measurer.getFlow with the Kv-only valve. The result is then converted to the currently
        // selected flow unit.
        double flow = UnitManager.inst().flow().calculate(Measurer.getFlow(forKvOnly,
                chartFragment.pressureUnitBar.calculate(chartFragment.diffPressureMbar)));
        Rect labelBounds = chartFragment.rightLabelBounds;
        String label = getLabel(flow);
        int boundX = screen.right;
        // The box spans from the point's y minus the label height minus 6, down to exactly the
        // point's y. With height 12 and point y 200, the box covers 182 to 200 and the text
        // baseline sits at 197.
        int boundY = (int) (screenPoint[1] - labelBounds.height()) - PADDING * 2;
        // The box starts at screen.right and is 3 px wider than the label, so the text drawn at
        // right + 1 sits inside it.
        int boundWidth = labelBounds.width() + PADDING;
        int boundHeight = labelBounds.height() + PADDING * 2;
        drawBackground(mRenderer, canvas, boundX, boundY, boundWidth, boundHeight, paint, true, mRenderer.getSeriesRendererAt(2).getColor());
        paint.setColor(Color.WHITE);

        drawText(canvas, label, screen.right + 1, (int) screenPoint[1] - PADDING, paint, mRenderer.getXLabelsAngle());
    }

    private void drawLeftYKvLable(Canvas canvas, Paint paint, double[] screenPoint) {
        Rect screen = getScreenR();

        // The left and right label bounds come precomputed from the fragment rather than being
        // measured here. That keeps the side boxes a fixed width whatever the value.
        Rect labelBounds = chartFragment.leftLabelBounds;
        String label = getLabel(chartFragment.posSeries.getY(0));
        // The box ends exactly at screen.left, because it starts at left − width − 3 and is width
        // + 3 wide.
        int boundX = screen.left - labelBounds.width() - PADDING;
        int boundY = (int) (screenPoint[1] - labelBounds.height()) - PADDING * 2;
        int boundWidth = labelBounds.width() + PADDING;
        int boundHeight = labelBounds.height() + PADDING * 2;
        drawBackground(mRenderer, canvas, boundX, boundY, boundWidth, boundHeight, paint, true, mRenderer.getSeriesRendererAt(1).getColor());
        paint.setColor(Color.WHITE);

        drawText(canvas, label, screen.left - labelBounds.width() - 1, (int) screenPoint[1] - PADDING, paint, mRenderer.getXLabelsAngle());
    }

    private void drawBottomXLabel(Canvas canvas, Paint paint, double[] screenPoint) {
        Rect screen = getScreenR();

        Rect labelBounds = new Rect();
        String label = getLabel(chartFragment.posSeries.getX(0));
        // The bottom label is measured with the paint's current text size, so its box fits the
        // actual string.
        paint.getTextBounds(label, 0, label.length(), labelBounds);
        // The box is centred on the point's x with 3 px on each side. With x 200 and width 40, it
        // spans 177 to 223, using integer division.
        int boundX = (int) screenPoint[0] - labelBounds.width() / 2 - PADDING;
        // The text baseline sits 4/3 of the label text size below the plot. The box starts the
        // text height plus 3 above the baseline and reaches 3 px below it. With size 12, bottom
        // 400 and height 10, the baseline is at 416 and the box spans 403 to 419.
        int boundY = (int) (screen.bottom + mRenderer.getLabelsTextSize() * 4 / 3) - labelBounds.height() - PADDING;
        int boundWidth = labelBounds.width() + PADDING * 2;
        int boundHeight = labelBounds.height() + PADDING * 2;
        drawBackground(mRenderer, canvas, boundX, boundY, boundWidth, boundHeight, paint, true, mRenderer.getSeriesRendererAt(1).getColor());
        paint.setColor(Color.WHITE);

        drawText(canvas, label, (float) screenPoint[0] - labelBounds.width() / 2, screen.bottom + mRenderer.getLabelsTextSize() * 4.0f / 3.0f,
                paint, mRenderer.getXLabelsAngle());
    }

    private void drawDesignFlow(Canvas canvas, Paint paint) {
        Rect screen = getScreenR();

        // The line is skipped when designFlow is null.
        if (chartFragment.designFlow != null) {
            paint.setColor(chartFragment.chartDesignFlow);

            // Only the y of the result is used, so x is given as 0. Scale index 1 places the
            // design flow on the second y scale, not on the default scale used for the position
            // point.
            double[] designFlowScreenPoint = toScreenPoint(new double[]{0, chartFragment.designFlow}, 1);

            canvas.drawLine(screen.left, (int) designFlowScreenPoint[1], screen.right, (int) designFlowScreenPoint[1], paint);
        }
    }

}
