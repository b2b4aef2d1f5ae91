/*
 * Shows one chart fragment at a time, picked from the options menu, and hands it measurement data
 * copied from the service for the current sensor. Every menu handler goes through startFragment,
 * which replaces the content fragment, stores the item id and title as instance state and makes
 * the new fragment the data listener. onCreate replays the stored choice, so the same chart
 * returns after recreation. In landscape the action bar hides seven seconds after the last tap on
 * the content.
 */
package net.obmetra.balance.activity;

import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import net.obmetra.balance.R;
import net.obmetra.balance.activity.base.MenuProcessingActivity;
import net.obmetra.balance.service.MeasurementData;
import net.obmetra.balance.ui.fragments.graphs.DiffPressureChartFragment_;
import net.obmetra.balance.ui.fragments.graphs.FlowChartFragment_;
import net.obmetra.balance.ui.fragments.graphs.GraphFragment;
import net.obmetra.balance.ui.fragments.graphs.PowerEnergyChartFragment;
import net.obmetra.balance.ui.fragments.graphs.PowerEnergyChartFragment_;
import net.obmetra.balance.ui.fragments.graphs.TemperatureChartFragment_;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.Trace;
import org.androidannotations.annotations.res.StringRes;

@EActivity
@OptionsMenu(resName = {"graphs", "menu"})
public class Graphs extends MenuProcessingActivity {

	static final String CHART_TAG = "graph_tag";

    public static final String POS = "POS";

    private Handler handler = new Handler();

    // Defaults to the flow title, matching the default id below, so a first start opens the flow
    // chart.
    @InstanceState
    @StringRes(resName = "flow")
    String lastFragmentTitle;

    @InstanceState
    int lastFragmentId = R.id.menu_flow;
    // Holds the fragment startFragment last created, and stays null until one is created.
    private DataReadyListener dataListener;

    private List<MeasurementData> sensorDataRepository = new ArrayList<MeasurementData>();

    public interface DataReadyListener {
        void onStoredDataReady(List<MeasurementData> sensorDataRepository);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the hide timer at once, so in landscape the bar also hides without a tap.
        runHide();
        // Reopen the last shown chart
        MenuItem item = new MenuBuilder(getApplicationContext()).add(0, lastFragmentId, 0, lastFragmentTitle);
        onOptionsItemSelected(item);
    }

    @OptionsItem(resName = "menu_energy")
	void onEnergy(MenuItem item) {
        Bundle args = new Bundle();
        // Energy is the only chart that gets a mode argument.
        args.putSerializable("mode", PowerEnergyChartFragment.Mode.ENERGY);
		startFragment(PowerEnergyChartFragment_.class, item, args);
	}

    @OptionsItem(resName = "menu_power")
    void onPower(MenuItem item) {
        startFragment(PowerEnergyChartFragment_.class, item, null);
    }

    @OptionsItem(resName = "menu_flow")
    void onFlow(MenuItem item) {
        startFragment(FlowChartFragment_.class, item, null);
    }

    @OptionsItem(resName = "menu_temperature")
    void onTemperature(MenuItem item) {
        startFragment(TemperatureChartFragment_.class, item, null);
    }

    @OptionsItem(resName = "menu_dp")
    void onDiffPressure(MenuItem item) {
        startFragment(DiffPressureChartFragment_.class, item, null);
    }

    private <T extends GraphFragment> void startFragment(final Class<T> clazz, MenuItem item, Bundle args) {
        item.setChecked(true);

        // A missing bundle is replaced so that "name" can always be stored.
        args = args == null ? new Bundle() : args;
        args.putString("name", item.getTitle().toString());


        try {
            // If instantiation throws, the error is only printed, and the previous fragment,
            // listener and stored id stay in place.
            T graphFragment = clazz.newInstance();
            graphFragment.setArguments(args);
            dataListener = graphFragment;

            this.lastFragmentId = item.getItemId();
            this.lastFragmentTitle = item.getTitle().toString();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, graphFragment, CHART_TAG)
                    .commit();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // When no service is bound yet, the copy is refreshed later in onServiceConnected.
        if (getService() != null) {
            sensorDataRepository = getService().cloneDataRepository(sensorManager.getCurrent());
        }
    }

    @Click(android.R.id.content)
    public void onViewClicked() {
        // Taps are handled only in landscape: the bar is shown again and the hide timer restarts.
        if (isLandscape()) {
            getSupportActionBar().show();
            runHide();
        }
    }

    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (isLandscape()) {
                getSupportActionBar().hide();
            }
        }
    };

    void runHide() {
        // Removing the pending callback first keeps one hide queued, so each tap restarts the full
        // 7000 ms wait.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 7000L);
    }

    @Trace
    public void setStore() {
        dataListener.onStoredDataReady(sensorDataRepository);
    }

    @Override
    @Trace
    protected void onServiceConnected() {
        // Request the temperature of the current sensor
        getService().requestTemperature(sensorManager.getCurrent());

        // get data
        sensorDataRepository = getService().cloneDataRepository(sensorManager.getCurrent());
        // Pushes fresh data to whichever chart is currently shown.
        dataListener.onStoredDataReady(sensorDataRepository);
    }

}
