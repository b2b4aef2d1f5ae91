/*
 * Plots flow over time as a single time series. For each MeasurementData, the flow is computed
 * from the sample's valve and sensor readings, converted to the flow unit selected at that moment,
 * and added at the sample's timestamp. The y axis title is rebuilt on resume to name the current
 * unit, and the legend is hidden after base setup.
 */
package net.obmetra.balance.ui.fragments.graphs;

import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.natives.Measurer;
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
public class FlowChartFragment extends GraphFragment {
    /**
     * This field is created in addSeries, which must run before onNewData adds points to it.
     */
    private TimeSeries dataSeries;
    /**
     * This field is filled from R.string.flow by the subclass and is used as the series title and
     * the y title prefix.
     */
    @StringRes
    String flow;

    @AfterViews
    void afterViews() {
        afterViewsBase();
        getRenderer().setShowLegend(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is only updated once a renderer exists, so a resume before the chart is built
        // leaves it unchanged.
        if (getRenderer() != null)
            getRenderer().setYTitle(flow + ", " + UnitManager.inst().flow().getName());
    }

    @Override
    protected void addSeries(XYMultipleSeriesDataset dataset) {
        dataSeries = new TimeSeries(flow);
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
        // The flow comes from the sample's own valve data, so each point reflects the valve
        // settings recorded with it.
        double flow = Measurer.getFlow(data.valve, data.sensor);
        dataSeries.add(data.date.getTime(), UnitManager.inst().flow().calculate(flow));
    }
}
