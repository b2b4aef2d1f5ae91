/*
 * Turns touches on the position chart into valve position changes. In METHOD2 every touch is
 * swallowed with no effect. Otherwise the first pointer's x is mapped to a chart position and, if
 * it lies within the x axis range, written to the fragment's valve with its looked-up Kv. The
 * fragment's posSeries is then replaced, a PositionChangedEvent is posted on the fragment's bus,
 * and the view is repainted. Every path returns true, so the view consumes all touch events.
 */
package net.obmetra.balance.ui.fragments.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;

import net.obmetra.balance.Method;
import net.obmetra.balance.PositionChangedEvent;

import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;

@SuppressLint("ViewConstructor")
class PositionKvFlowGraphicalView extends GraphicalView {
    private final ChartFragment chartFragment;

    public PositionKvFlowGraphicalView(ChartFragment chartFragment, Context context, LineChart chart) {
        super(context, chart);

        this.chartFragment = chartFragment;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event's action type is never checked, so down, move and up all update the position
        // and a drag moves the marker continuously.
        if (chartFragment.method == Method.METHOD2) {
            return true;
        }

        float newX = event.getX(0);
        float newY = event.getY(0);
        // Only pointer 0 is used, and only the x of the converted point matters, because index 1
        // is overwritten with the looked-up Kv.
        double[] coords = chartFragment.chart.toRealPoint(newX, newY);

        // A touch mapping outside the axis range is ignored, so the position never leaves the axis
        // bounds. With axis 0–100, a touch mapping to 104 changes nothing.
        if (coords[0] < chartFragment.chart.getRenderer().getXAxisMin() || coords[0] > chartFragment.chart.getRenderer().getXAxisMax()) {
            return true;
        }

        // Set the position, look up its catalogue Kv, then apply it. The series is replaced by this
        // one point, in the shown unit, because the chart draws only point 0.
        chartFragment.valve.setPosition(coords[0]);
        coords[1] = chartFragment.valve.findKv(coords[0]);
        chartFragment.valve.setKv(coords[1]);
        chartFragment.posSeries.clear();
        chartFragment.posSeries.add(coords[0], chartFragment.valve.getFactorForDisplay());

        // The event carries the raw Kv from findKv, while the series holds the display factor.
        chartFragment.bus.post(new PositionChangedEvent(coords[0], coords[1]));

        // The repaint makes the chart's draw read posSeries point 0 again, which moves the dashed
        // markers and labels.
        repaint();
        return true;
    }
}
