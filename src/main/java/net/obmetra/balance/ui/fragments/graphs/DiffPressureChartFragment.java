/*
 * Plots differential pressure over time as a single time series. Each MeasurementData adds one
 * point at its timestamp, with the sensor's pressure converted to the diff-pressure unit selected
 * at that moment. The y axis title is rebuilt on every resume so it names the current unit. The
 * legend is hidden after the base view setup.
 */
package net.obmetra.balance.ui.fragments.graphs;

import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.natives.UnitHelper;
import net.obmetra.balance.service.MeasurementData;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.res.StringRes;

@EFragment(R.layout.chart)
public class DiffPressureChartFragment extends GraphFragment {
    /**
     * This field is assigned only in addSeries, so onNewData depends on addSeries having run
     * first.
     */
    private TimeSeries dataSeries;
    /**
     * This field supplies both the series title and the start of the y axis title. The subclass
     * fills it from R.string.diff_pressure.
     */
    @StringRes
    String diff_pressure;

    @AfterViews
    void afterViews() {
        afterViewsBase();
        getRenderer().setShowLegend(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title reads as the label, a comma and the unit name. Unlike the flow fragment, it
        // has no null check on the renderer.
        getRenderer().setYTitle(diff_pressure + ", " + UnitManager.inst().diff_pressure().getName());
    }

    @Override
    protected void addSeries(XYMultipleSeriesDataset dataset) {
        dataSeries = new TimeSeries(diff_pressure);
        dataset.addSeries(dataSeries);
    }

    @Override
    protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer) {
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(getActivity().getResources().getColor(R.color.chart_line));

        r.setPointStyle(PointStyle.POINT);
        r.setFillPoints(true);
        renderer.addSeriesRenderer(r);
    }

    @Override
    protected void onNewData(MeasurementData data) {
        UnitHelper unit = UnitManager.inst().diff_pressure();
        // X is milliseconds from Date.getTime. The unit is looked up per sample, so after a unit
        // change only later points use the new unit.
        dataSeries.add(data.date.getTime(), unit.calculate(Measurer.getDiffPressure(data.sensor)));
    }
}
