/*
 * Draws a valve characteristic: the Kv-versus-position curve, a point at the current position, and
 * flow series on a second Y axis. It fills in the base class hooks. It creates four series and
 * four renderers in the same order, which checkParameters requires. It measures label widths for
 * the margins and scales both axes from the valve's Kv data. Right-axis values come from
 * Measurer.getFlow at the current differential pressure, with Kv passed through correctKV and the
 * result converted to the user's flow unit.
 */
package net.obmetra.balance.ui.fragments.chart;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.common.primitives.Doubles;
import com.squareup.otto.Subscribe;

import net.obmetra.balance.UnitManager;
import net.obmetra.balance.Utils;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.natives.UnitHelper;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.fragments.MeasurementFragment;

import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYSeriesRenderer;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.StringRes;

@EFragment(resName = "chart")
public class ChartFragment extends ChartFragmentBase {

    public static final String TAG = ChartFragment.class.getName();

    @StringRes
    String position;

    @StringRes
    String flow;

    @StringRes
    String design_flow;

    @ColorRes
    int chartLine;

    @ColorRes
    int chartPos;

    @ColorRes
    int chartFlow;

    @ColorRes
    int chartDesignFlow;

    /**
     * The "$" titles are placeholders. Position and the flow series get their real titles in
     * afterViews and onResume, and this series gets its title in initDataSeries.
     */
    XYSeries posKvSeries = new XYSeries("$Data");

    XYSeries posSeries = new XYSeries("$Position");

    /**
     * Scale number 1 puts both flow series on the right-hand Y axis, while the Kv and position
     * series use scale 0.
     */
    XYSeries flowSeries = new XYSeries("$Flow", 1);

    XYSeries designFlowSeries = new XYSeries("$DesignFlow", 1);

    /**
     * Restored from instance state, and replaced by DesignFlowEnteredEvent.
     */
    @FragmentArg
    @InstanceState
    Double designFlow = 0.0;

    /**
     * Converts diffPressureMbar before it is passed to Measurer.getFlow.
     */
    UnitHelper pressureUnitBar = new UnitHelper("pressure");

    /**
     * Returns Utils.formatDouble2(d) for any d. Label widths are measured on this same string, so
     * axis text and margins match.
     */
    String computeLabel(double d) {
        String label;
        if (d == Math.round(d)) {
            label = "" + Math.round(d);
        } else {
            label = Utils.formatDouble2(d);
        }

        label = Utils.formatDouble2(d);

        return label;
    }

    @Override
    protected void addSeriesRenderers() {
        // Renderers must follow the series order in createDemoDataset: Kv curve, position, flow,
        // design flow. Index i of each is paired.
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(chartLine);
        r.setPointStyle(PointStyle.SQUARE);
        r.setFillPoints(true);
        renderer.addSeriesRenderer(r);

        XYSeriesRenderer pos = new XYSeriesRenderer();
        pos.setColor(chartPos);
        pos.setPointStyle(PointStyle.SQUARE);
        pos.setDisplayChartValues(true);
        pos.setFillPoints(true);
        pos.setChartValuesSpacing(10);
        pos.setChartValuesTextSize(16);
        renderer.addSeriesRenderer(pos);

        pos = new XYSeriesRenderer();
        pos.setColor(chartFlow);
        pos.setPointStyle(PointStyle.POINT);
        pos.setDisplayChartValues(true);
        pos.setFillPoints(true);
        pos.setChartValuesSpacing(10);
        pos.setChartValuesTextSize(16);
        renderer.addSeriesRenderer(pos);

        pos = new XYSeriesRenderer();
        pos.setColor(chartDesignFlow);
        pos.setPointStyle(PointStyle.POINT);
        pos.setDisplayChartValues(true);
        pos.setFillPoints(true);
        pos.setChartValuesSpacing(10);
        pos.setChartValuesTextSize(16);
        renderer.addSeriesRenderer(pos);
    }

    @Override
    protected void computeLeftLabelBounds() {
        Paint p = new Paint();
        p.setTextSize(renderer.getLabelsTextSize());
        Rect r = new Rect();
        // Measures every Kv label and keeps the widest. leftLabelBounds is not reset first, so it
        // only ever grows across recomputations.
        for (double kv : valve.getKvData()) {
            String s = computeLabel(kv);
            p.getTextBounds(s, 0, s.length(), r);
            if (leftLabelBounds.width() < r.width()) {
                // A copy: r is reused for the next label.
                leftLabelBounds = new Rect(r);
            }
        }
    }

    @Override
    protected void computeRightLabelBounds() {
        Paint p = new Paint();
        p.setTextSize(renderer.getLabelsTextSize());
        Rect r = new Rect();

        // Works on a copy so the shown valve is not changed. Guava's Doubles.max throws
        // IllegalArgumentException on an empty Kv array.
        ValveData forKvOnly = ValveData.copy(valve);
        double maxKv = Doubles.max(valve.getKvData());
        double correctedKV = correctKV(maxKv);
        forKvOnly.setKv(correctedKV);
        // Only the flow at the largest corrected Kv is measured, and it is taken as the widest
        // right-axis label.
        double flow = Measurer.getFlow(forKvOnly, pressureUnitBar.calculate(this.diffPressureMbar));
        flow = UnitManager.inst().flow().calculate(flow);
        String s = computeLabel(flow);
        p.getTextBounds(s, 0, s.length(), r);
        rightLabelBounds = r;
    }

    @Override
    protected void setBottomScalesMinMax() {
        double[] posData = valve.getPosData();
        if (posData.length > 0) {
            // Gives scales 0 and 1 the same X range so flow and Kv points line up. The first
            // position is the minimum and the last is the maximum. An empty array leaves the
            // renderer defaults.
            for (int i = 0; i < 2; i++) {
                renderer.setXAxisMin(posData[0], i);
                renderer.setXAxisMax(posData[posData.length - 1], i);
            }
        }
    }

    @Override
    protected void setLeftScaleMinMax() {
        double rangePercent = 0.03;

        double maxKV = 1;
        double minKV = 0;

        maxKV = Doubles.max(valve.getKvData());
        minKV = Doubles.min(valve.getKvData());

        renderer.setYAxisMin(0);
        // A flat curve gets its maximum doubled. For example, all Kv at 4 gives an axis of 0 to 8.
        // Otherwise 3% of the range is added as headroom: Kv from 1 to 11 gives 11 + 10 × 0.03 =
        // 11.3.
        if (Math.abs(maxKV - minKV) < 0.00001) {
            renderer.setYAxisMax(maxKV * 2);
        } else {
            double range = maxKV - minKV;
            renderer.setYAxisMax(range * rangePercent + maxKV);
        }
    }

    @Override
    protected void setRightScaleMinMax() {
        double rangePercent = 0.03;

        double maxKV = Doubles.max(valve.getKvData());
        double minKV = Doubles.min(valve.getKvData());

        if (Math.abs(maxKV - minKV) < 0.00001) {
            maxKV = maxKV * 2;
        } else {
            double range = maxKV - minKV;
            maxKV = maxKV + range * rangePercent;
        }

        ValveData forKvOnly = ValveData.copy(valve);

        // With Kv 0, the lower flow bound comes from the same getFlow call as the upper one.
        forKvOnly.setKv(0);
        double flowMin = Measurer.getFlow(forKvOnly, pressureUnitBar.calculate(diffPressureMbar));
        // The padded Kv maximum, after correctKV, sets the top of the flow axis, so the two Y axes
        // share the same headroom.
        forKvOnly.setFactorFromDisplay(correctKV(maxKV));
        double flowMax = Measurer.getFlow(forKvOnly, pressureUnitBar.calculate(diffPressureMbar));

        flowMin = UnitManager.inst().flow().calculate(flowMin);
        flowMax = UnitManager.inst().flow().calculate(flowMax);

        renderer.setYAxisMin(flowMin, 1); // by second axis !
        renderer.setYAxisMax(flowMax, 1); // by second axis !
    }

    @Override
    protected GraphicalView createLineChartView(Context context, XYMultipleSeriesDataset dataset) {
        // Throws if the four series and four renderers do not match in count.
        checkParameters(dataset, renderer);
        chart = new PositionKvFlowChart(this, dataset, renderer);
        return new PositionKvFlowGraphicalView(this, context, chart);
    }

    @Override
    protected XYMultipleSeriesDataset createDemoDataset() {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(posKvSeries);
        dataset.addSeries(posSeries);
        dataset.addSeries(flowSeries);
        dataset.addSeries(designFlowSeries);
        return dataset;
    }

    @AfterViews
    void afterViews() {
        // String resources are injected by now, so the real title can replace the placeholder.
        posSeries.setTitle(position);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so a flow unit changed while the fragment was paused appears in the
        // legend.
        flowSeries.setTitle(flow + ", " + UnitManager.inst().flow().getName());
        designFlowSeries.setTitle(design_flow + ", " + UnitManager.inst().flow().getName());
    }

    @Subscribe
    public void onDesignFlowEntered(MeasurementFragment.DesignFlowEnteredEvent event) {
        // Stored and redrawn without recomputing the scales.
        designFlow = event.value;
        chartView.repaint();
    }

    @Override
    protected void initDataSeries() {
        String title = String.format("%s / %s / %s", valve.getManufacturer(), valve.getModel(),
                valve.getSize());

        posKvSeries.clear();
        posKvSeries.setTitle(title);

        // Pairs posData[i] with kvData[i], so the Kv array must be at least as long as the
        // position array.
        for (int i = 0; i < valve.getPosData().length; ++i) {
            posKvSeries.add(valve.getPosData()[i], valve.getKvData()[i]);
        }

        posSeries.clear();
        // A single point at the valve's current position and display factor.
        posSeries.add(valve.getPosition(), valve.getFactorForDisplay());
    }

}
