/*
 * Abstract base for valve charts. afterViewsBase builds the data series, creates a two-scale
 * renderer, has subclass hooks compute label widths, margins and axis ranges, and then puts the
 * chart view into chart_stub. While resumed it listens on the bus. Sensor data updates the
 * differential pressure and the temperature data used by correctKV. A valve change rebuilds the
 * series and every bound. A pressure change rescales and repaints. The hooks run after renderer
 * creation and with a non-null valve. Label bounds are computed before setMargins reads them.
 */
package net.obmetra.balance.ui.fragments.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus;
import net.obmetra.balance.Method;
import net.obmetra.balance.R;
import net.obmetra.balance.SensorDataChangedEvent;
import net.obmetra.balance.activity.Calculator;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.natives.MediaFunctionManager;
import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.fragments.ChooseValveDialogFragment;

import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionRes;

@EFragment
public abstract class ChartFragmentBase extends SherlockFragment {

    public static final String METHOD = "method";

    /**
     * Assigned by the subclass in createLineChartView.
     */
    LineChart chart;

    protected XYMultipleSeriesRenderer renderer;

    @DimensionRes(R.dimen.graph_renderer_axis_title_textsize)
    protected float axisTitleTextSize;

    @DimensionRes(R.dimen.graph_renderer_chart_title_textsize)
    protected float chartTitleTextSize;

    @DimensionRes(R.dimen.graph_renderer_label_textsize)
    protected float labelTextSize;

    @DimensionRes(R.dimen.graph_renderer_legend_textsize)
    protected float legendTextSize;

    GraphicalView chartView;

    /**
     * Filled by the subclass hooks and read only by setMargins.
     */
    Rect leftLabelBounds = new Rect();

    Rect rightLabelBounds = new Rect();

    @ViewById(resName = "chart_stub")
    FrameLayout chartStub;

    @FragmentArg
    @InstanceState
    ValveData valve;

    @FragmentArg
    Method method = Method.METHOD1;

    /**
     * Used when no argument is passed, and replaced by sensor or pressure events.
     */
    @FragmentArg
    double diffPressureMbar = 0.1;

    /**
     * Null until the first sensor event, unless restored from instance state. While it is null,
     * correctKV returns Kv unchanged.
     */
    @InstanceState
    SensorData sensorData;

    @Bean
    Bus bus;

    protected static void checkParameters(XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {

        // Throws IllegalArgumentException if either is null or the series and renderer counts
        // differ.
        if (dataset == null || renderer == null
                || dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
            throw new IllegalArgumentException(
                    "Dataset and renderer should be not null and should have the same number of series");
        }
    }

    protected abstract GraphicalView createLineChartView(Context context,
            XYMultipleSeriesDataset dataset);

    @AfterViews
    void afterViewsBase() {
        // Series come first because the later hooks read the valve and the series data.
        resetDataSeries();
        createRenderer();

        computeAndApplyChartViewMarginsMinMax();

        // chartView must exist before the bus handlers call repaint(), and they are registered
        // only in onResume.
        chartView = createLineChartView(getActivity(), createDemoDataset());

        // Cleared first so that a rebuilt view does not stack on an earlier one.
        chartStub.removeAllViews();
        chartStub.addView(chartView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    }

    protected abstract void initDataSeries();

    protected abstract XYMultipleSeriesDataset createDemoDataset();

    protected void createRenderer() {
        // Two scales: 0 for the left Kv axis and 1 for the right flow axis.
        renderer = new XYMultipleSeriesRenderer(2);
        renderer.setInScroll(true);
        renderer.setAxisTitleTextSize(axisTitleTextSize);
        renderer.setChartTitleTextSize(chartTitleTextSize);
        renderer.setLabelsTextSize(labelTextSize);
        renderer.setLegendTextSize(legendTextSize);
        renderer.setXLabels(10);
        renderer.setYLabels(10);
        renderer.setShowLegend(true);
        renderer.setFitLegend(true);
        renderer.setZoomEnabled(false);
        renderer.setZoomButtonsVisible(false);

        // Subclass renderers are added between the general settings and the point and axis
        // styling.
        addSeriesRenderers();

        renderer.setPointSize(3f);
        renderer.setAxesColor(Color.DKGRAY);
        renderer.setLabelsColor(1);
        renderer.setMarginsColor(Color.WHITE);
        renderer.setShowGrid(true);
        renderer.setShowGridX(false, 1);

        renderer.setXLabelsAlign(Align.CENTER);

        renderer.setYLabelsAlign(Align.RIGHT);
        // Moves scale 1's axis and labels to the right side.
        renderer.setYAxisAlign(Align.RIGHT, 1); // by second axis !
        renderer.setYLabelsAlign(Align.LEFT, 1); // by second axis !

        renderer.setPanEnabled(false, false);
    }

    protected abstract void addSeriesRenderers();

    private void resetDataSeries() {
        initDataSeries();
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    private void computeAndApplyChartViewMarginsMinMax() {
        computeLeftLabelBounds();
        computeRightLabelBounds();

        setMargins();
        setLeftScaleMinMax();
        setRightScaleMinMax();
        setBottomScalesMinMax();
    }

    protected abstract void computeLeftLabelBounds();

    protected abstract void computeRightLabelBounds();

    private void setMargins() {
        // The order is top, left, bottom, right. For example, a left label 30 px wide gives a left
        // margin of 35.
        renderer.setMargins(new int[] {
                20, 5 + leftLabelBounds.width(), 0, 5 + rightLabelBounds.width()
        });
    }

    protected abstract void setLeftScaleMinMax();

    protected abstract void setRightScaleMinMax();

    protected abstract void setBottomScalesMinMax();

    /**
     * Divides by a correction factor computed from the two external temperatures. For example, a
     * factor of 1.25 turns Kv 10 into 8.
     */
    public double correctKV(double kv) {
        if (sensorData != null) {
            kv /= MediaFunctionManager.calculateCorrectionFactor(sensorData.getTempExt1(),
                    sensorData.getTempExt2());
        }
        return kv;
    }

    @Subscribe
    public void onMethodChanged(Method m) {
        method = m;
    }

    @Subscribe
    public void onSensorDataChanged(SensorDataChangedEvent event) {
        // Derives the pressure from the sample and then takes the same rescale path as a direct
        // pressure event.
        diffPressureMbar = Measurer.getDiffPressure(event.data);
        sensorData = event.data;
        onDiffPressureChanged(new Calculator.DiffPressureChanged(this.diffPressureMbar));
    }

    @Subscribe
    public void onValveDataChangedEvent(ChooseValveDialogFragment.ValveDataChangedEvent event) {
        // A new valve changes the Kv data, so the series, both label bounds and all scales are
        // rebuilt.
        valve = event.data;
        resetDataSeries();
        computeAndApplyChartViewMarginsMinMax();
        chartView.repaint();
    }

    @Subscribe
    public void onDiffPressureChanged(Calculator.DiffPressureChanged event) {
        this.diffPressureMbar = event.value;
        // Only the right label is measured again, because left labels depend on Kv and not on
        // pressure.
        setRightScaleMinMax();
        setLeftScaleMinMax();
        computeRightLabelBounds();
        setMargins();
        chartView.repaint();
    }

}
