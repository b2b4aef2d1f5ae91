/*
 * Plots a first temperature, a second temperature and their absolute difference against time, with
 * one options-menu check item per line to hide or show it. The overrides addSeries and
 * addSeriesRenderer build three time series and three renderers in the same order.
 * addSeriesRenderer also copies them into the parallel arrays series and renderers, so addSeries
 * has to run first. The showSeries flags, set by the menu handlers, decide which pairs
 * processSeries puts back into the chart's dataset and renderer. onNewData appends each
 * measurement in the current temperature unit, whether or not its line is shown.
 */
package net.obmetra.balance.ui.fragments.graphs;

import android.util.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.Utils;
import net.obmetra.balance.natives.MediaFunctionManager;
import net.obmetra.balance.natives.UnitHelper;
import net.obmetra.balance.service.MeasurementData;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.StringRes;

/**
 * The resource fields below are not filled in this class. TemperatureChartFragment_ fills them in
 * its init_ and routes menu items and view creation to the methods here.
 */
@OptionsMenu(R.menu.temperaute_chart)
@EFragment(R.layout.temperature_chart)
public class TemperatureChartFragment extends GraphFragment {

    /**
     * T1, T2 and DT become the series titles and so the legend labels, and temperature starts the
     * Y-axis title.
     */
    @StringRes
    String T1;
    @StringRes
    String T2;
    @StringRes
    String DT;
    @StringRes
    String temperature;
    private TimeSeries t1Series;
    private TimeSeries t2Series;
    private TimeSeries dtSeries;
    private XYSeriesRenderer rendererT1;
    private XYSeriesRenderer rendererT2;
    private XYSeriesRenderer rendererDt;
    /**
     * These hold colour values, not resource ids, because TemperatureChartFragment_ resolves them
     * through getColor.
     */
    @ColorRes
    int chart_dt;
    @ColorRes
    int chart_t1;
    @ColorRes
    int chart_t2;
    @ColorRes
    int transparent;

    /**
     * Runs from TemperatureChartFragment_.onViewChanged once the chart stub has been found. The
     * legend is turned on so the three coloured lines can be told apart.
     */
    @AfterViews
    void afterViews() {
        afterViewsBase();
        getRenderer().setShowLegend(true);
    }

    /**
     * Visibility per line, where index 0 is T1, 1 is T2 and 2 is DT. All three start shown.
     */
    boolean[] showSeries = new boolean[]{true, true, true};

    /**
     * Parallel to showSeries: index i holds the series and the renderer of the same line, so
     * processSeries can re-add them as matching pairs.
     */
    XYSeries[] series = new XYSeries[3];
    SimpleSeriesRenderer[] renderers = new XYSeriesRenderer[3];

    /**
     * Null until onPrepareOptionsMenu stores it, and syncMenuWithMedia reads it.
     */
    private Menu menu;

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;
        syncMenuWithMedia();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The unit is read anew on every resume, so the title names whatever temperature unit
        // UnitManager holds then: the temperature label, ", " and the unit name.
        getRenderer().setYTitle(temperature + ", " + UnitManager.inst().temperature().getName());
    }


    /**
     * For each media switch that is off, the series is forced hidden and its menu item disabled so
     * it cannot be turned back on. Runs from onPrepareOptionsMenu, which sets `menu` (it comes after
     * the first onResume).
     */
    void syncMenuWithMedia() {
        if (!MediaFunctionManager.getSwitch1()) {
            MenuItem item = menu.findItem(R.id.menu_t1);
            // The item is set to checked first because onT1 inverts it. True becomes false, so
            // showSeries[0] ends false whatever the user had chosen, and the two blocks below work
            // the same way.
            item.setChecked(true);
            onT1(item);
            item.setEnabled(false);
        }
        if (!MediaFunctionManager.getSwitch2()) {
            MenuItem item = menu.findItem(R.id.menu_t2);
            item.setChecked(true);
            onT2(item);
            item.setEnabled(false);
        }
        if (!MediaFunctionManager.getSwitchDT()) {
            MenuItem item = menu.findItem(R.id.menu_dt);
            item.setChecked(true);
            onDt(item);
            item.setEnabled(false);
        }
    }

    @Override
    protected void addSeries(XYMultipleSeriesDataset dataset) {
        // The add order fixes dataset positions 0, 1 and 2. achartengine pairs the series at each
        // position with the renderer at the same position, so this order must match
        // addSeriesRenderer.
        t1Series = new TimeSeries(T1);
        dataset.addSeries(t1Series);
        t2Series = new TimeSeries(T2);
        dataset.addSeries(t2Series);
        dtSeries = new TimeSeries(DT);
        dataset.addSeries(dtSeries);
    }

    @Override
    protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer) {
        rendererT1 = new XYSeriesRenderer();
        rendererT1.setColor(chart_t1);
        rendererT1.setPointStyle(PointStyle.POINT);
        renderer.addSeriesRenderer(rendererT1);

        rendererT2 = new XYSeriesRenderer();
        rendererT2.setColor(chart_t2);
        rendererT2.setPointStyle(PointStyle.POINT);
        renderer.addSeriesRenderer(rendererT2);

        rendererDt = new XYSeriesRenderer();
        rendererDt.setColor(chart_dt);
        rendererDt.setPointStyle(PointStyle.POINT);
        renderer.addSeriesRenderer(rendererDt);

        // These read the fields set in addSeries, and if it had not run yet the arrays would hold
        // null.
        series[0] = t1Series;
        series[1] = t2Series;
        series[2] = dtSeries;
        renderers[0] = rendererT1;
        renderers[1] = rendererT2;
        renderers[2] = rendererDt;
    }

    /**
     * Flips the check state, stores it as the T1 flag and rebuilds the chart. It is reached from
     * the menu through TemperatureChartFragment_.onOptionsItemSelected and from syncMenuWithMedia.
     * onT2 and onDt do the same for indices 1 and 2.
     */
    @OptionsItem(R.id.menu_t1)
    void onT1(MenuItem t1) {
        t1.setChecked(!t1.isChecked());
        showSeries[0] = t1.isChecked();
        processSeries();
    }

    @OptionsItem(R.id.menu_t2)
    void onT2(MenuItem t2) {
        t2.setChecked(!t2.isChecked());
        showSeries[1] = t2.isChecked();
        processSeries();
    }

    @OptionsItem(R.id.menu_dt)
    void onDt(MenuItem dt) {
        dt.setChecked(!dt.isChecked());
        showSeries[2] = dt.isChecked();
        processSeries();
    }

    /**
     * Both lists are emptied and refilled in index order, skipping hidden lines, so the k-th
     * series added still meets the k-th renderer. With flags true, false, true, the dataset gets
     * T1 then DT and the renderer gets rendererT1 then rendererDt. The TimeSeries objects are
     * kept, so a hidden line keeps gathering points and reappears with its full history.
     */
    private void processSeries() {
        getRenderer().removeAllRenderers();
        getDataset().removeAllSeries();
        for (int i = 0; i < 3; ++i) {
            if (showSeries[i]) {
                getDataset().addSeries(series[i]);
                getRenderer().addSeriesRenderer(renderers[i]);
            }
        }
    }

    /**
     * Null data is logged and dropped. A reading that Utils.isNullValue flags is skipped for its
     * own line and also for DT, which needs both. The x value is the measurement date in
     * milliseconds.
     */
    @Override
    protected void onNewData(MeasurementData data) {
        if (data == null) {
            Log.e(TAG, "-------------WARNING! Data is null!");
            return;
        }
        double time = data.date.getTime();
        UnitHelper unit = UnitManager.inst().temperature();
        double t1 = data.sensor.getTempExt1();
        double t2 = data.sensor.getTempExt2();
        if (!Utils.isNullValue(t1)) {
            t1Series.add(time, unit.calculate(t1));
        }
        if (!Utils.isNullValue(t2)) {
            t2Series.add(time, unit.calculate(t2));
        }
        if (!Utils.isNullValue(t1) && !Utils.isNullValue(t2)) {
            // The difference is taken on raw readings, then converted as a difference, without the
            // unit's offset. For example, 60 and 45 give 15, and so do 45 and 60; in °F both give 27.
            dtSeries.add(time, unit.calculate(Math.abs(t1 - t2)) - unit.calculate(0.0));
        }
    }


}
