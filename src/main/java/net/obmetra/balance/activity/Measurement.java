/*
 * Runs a valve measurement for the current sensor: a pager shows two method tabs and a third tab
 * built from MeasurementDPFragment_, and the start and stop items request or cancel readings from
 * the bound service. Broadcasts from the service are re-posted on the Otto bus as
 * SensorDataChangedEvent. Valve edits from dialogs, the chart screen and the set-value screen are
 * written to the service and re-posted as ValveDataChangedEvent so the fragments redraw. The
 * fields valve, method, designFlow and lambda are shared by these handlers, and all but the valve
 * state survive configuration changes. Bus and receiver registration last only from onResume to
 * onPause, and position changes that arrive before the service connects are held until
 * onServiceConnected.
 */
package net.obmetra.balance.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.Bus;
import net.obmetra.balance.Config;
import net.obmetra.balance.Method;
import net.obmetra.balance.PositionChangedEvent;
import net.obmetra.balance.R;
import net.obmetra.balance.SaveHelper;
import net.obmetra.balance.SensorDataChangedEvent;
import net.obmetra.balance.SensorDescriptor;
import net.obmetra.balance.activity.base.MenuProcessingActivity;
import net.obmetra.balance.natives.MediaFunctionManager;
import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.service.MeasurementData;
import net.obmetra.balance.service.SensorDataReciever;
import net.obmetra.balance.ui.fragments.ChooseDynamicDialogFragment;
import net.obmetra.balance.ui.fragments.ChooseDynamicDialogFragment_;
import net.obmetra.balance.ui.fragments.ChooseValveDialogFragment;
import net.obmetra.balance.ui.fragments.ChooseValveDialogFragment_;
import net.obmetra.balance.ui.fragments.MeasurementDPFragment_;
import net.obmetra.balance.ui.fragments.MeasurementFragment;
import net.obmetra.balance.ui.fragments.MeasurementFragment_;
import net.obmetra.balance.ui.fragments.SaveAsDialogFragment;
import net.obmetra.balance.ui.fragments.SaveAsDialogFragment_;
import net.obmetra.balance.ui.fragments.adapters.ImageTabsAdapter;
import net.obmetra.balance.ui.fragments.chart.ChartFragment;
import net.obmetra.balance.ui.fragments.chart.ChartFragment_;
import net.obmetra.balance.ui.view.BottomMenuBar;
import net.obmetra.balance.ui.view.indicator.TabPageIndicator;
import net.obmetra.balance.xml.SetValueSensor;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.NonConfigurationInstance;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.Trace;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(resName = "measurement")
public class Measurement extends MenuProcessingActivity implements MeasurementFragment.IMeasurementViewListener,
        SaveAsDialogFragment.ISaveDialogListener, SaveAsDialogFragment.ISaveListenerProvider {

    private static final String TAG = Measurement.class.getSimpleName();

    /**
     * Tag of the embedded landscape chart; onValveChosen looks it up to drop the chart once a
     * custom-manufacturer valve is chosen.
     */
    private static final String CHART_TAG = "chart_tag";

    @Bean
    Bus bus;
    @Bean
    SaveHelper saver;

    @Bean
    Config cfg;

    /**
     * Keys every service call; it is re-read in onStart and again in onServiceConnected so calls
     * target the sensor that is current at that moment.
     */
    private SensorDescriptor desc;

    /**
     * Last lambda text reported by a measurement fragment, with percent signs removed; onSave
     * writes it only for METHOD1.
     */
    @NonConfigurationInstance
    String lambda;

    @ViewById
    BottomMenuBar measurementBottomBar;

    @Pref
    BalancePrefs_ prefs;

    private boolean tabsCreated = false;

    @ViewById
    ViewPager measurementPager;

    /**
     * In portrait this is the layout's view; in landscape createTabs replaces it with a new
     * TabPageIndicator, and in both cases it is cast to PageIndicator.
     */
    @ViewById
    View measurementIndicator;

    /**
     * Starts from the intent extra, then is overwritten with the service's copy on connection and
     * on each valve change handled below.
     */
    @Extra
    @NonConfigurationInstance
    net.obmetra.balance.natives.ValveData valve = null;

    @Extra
    @NonConfigurationInstance
    SetValueSensor setValueData = null;

    /**
     * Selected measurement method; methodMap ties it to a pager position in both directions.
     */
    @Extra
    @NonConfigurationInstance
    Method method = Method.METHOD1;

    /**
     * Updated only from DesignFlowEnteredEvent and passed to the embedded chart, the save dialog
     * and, as a fallback, the chart screen.
     */
    @NonConfigurationInstance
    Double designFlow = 0.0;

    /**
     * Holds a position change that arrived with no service; only the latest is kept, and
     * onServiceConnected replays it once and clears it.
     */
    PositionChangedEvent savedPositionChangedEvent = null;

    /**
     * Both start and stop items stay null until onCreateOptionsMenu finds them, and the start and
     * stop handlers toggle their visibility.
     */
    private MenuItem menuItemStop;

    private MenuItem menuItemStart;

    /**
     * The same listener is attached to the pager and to the indicator.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            onNewPageSelected(position);
        }
    };

    /**
     * Page index to method for the three tabs. showMethodFragment inverts it: METHOD2 has value
     * index 1, keyAt(1) is 1, so page 1 is shown.
     */
    private SparseArray<Method> methodMap = new SparseArray<Method>() {
        {
            put(0, Method.METHOD1);
            put(1, Method.METHOD2);
            put(2, Method.METHOD3);
        }
    };

    /**
     * Turns sensor broadcasts into bus events; it is registered in onResume and unregistered in
     * onPause.
     */
    SensorDataReciever dataReceiver = new SensorDataReciever() {

        @Override
        protected void onSensorData(MeasurementData data) {
            bus.post(new SensorDataChangedEvent(data.sensor));
        }
    };

    Measurement() {
        init(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        desc = sensorManager.getCurrent();
    }

    @AfterViews
    void afterViews() {
        // Tabs are built only after view injection because createTabs needs measurementPager and
        // measurementIndicator.
        createTabs();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        prefs.show_measurement_in_navigation().put(false);
    }

    private void createTabs() {
        getService();

        ImageTabsAdapter adapter = new ImageTabsAdapter(this.getSupportFragmentManager(), this.getResources());
        // Only the method-1 tab gets a designed flow, taken from the set-value extra when one was
        // passed; the method-2 tab always starts at 0.0.
        adapter.add(
                MeasurementFragment_.builder().method(Method.METHOD1).valve(valve)
                        .designedFlow((setValueData != null) ? setValueData.getFlow().getValue() : 0.0).build(), "1",
                R.drawable.circle_tab1);

        adapter.add(MeasurementFragment_.builder().method(Method.METHOD2).valve(valve).designedFlow(0.0).build(), "2",
                R.drawable.circle_tab2);

        adapter.add(MeasurementDPFragment_.builder().build(), R.string.dp, R.drawable.circle_tab3);

        measurementPager.setAdapter(adapter);

        measurementPager.setOnPageChangeListener(pageChangeListener);

        // In landscape the indicator fills the action bar's custom view instead of using the
        // layout's indicator view.
        if (isLandscape()) {
            measurementIndicator = new TabPageIndicator(this);
            measurementIndicator.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final ActionBar ab = this.getSupportActionBar();
            ab.setCustomView(measurementIndicator);
            ab.setDisplayShowCustomEnabled(true);
        }

        ((PageIndicator) measurementIndicator).setViewPager(measurementPager);
        ((PageIndicator) measurementIndicator).setOnPageChangeListener(pageChangeListener);

    }

    /**
     * Re-posts the current valve so the newly shown tab receives it, then maps the position to a
     * method and posts that Method on the bus.
     */
    void onNewPageSelected(int position) {
        Log.i("MEASURUMENT", "new page selected");

        bus.post(new ChooseValveDialogFragment.ValveDataChangedEvent(valve));

        method = methodMap.get(position);

        bus.post(method);

    }

    /**
     * The bus is registered before showMethodFragment, so events from any page change it triggers
     * are posted while this activity listens.
     */
    public void onResume() {
        super.onResume();
        bus.register(this);
        getLocalBroadcastManager().registerReceiver(dataReceiver, dataReceiver.createFilter());
        showMethodFragment(method);
    }

    public void onPause() {
        super.onPause();
        bus.unregister(this);
        getLocalBroadcastManager().unregisterReceiver(dataReceiver);
    }

    /**
     * Stores the method and moves the pager to its page using the reverse methodMap lookup.
     */
    private void showMethodFragment(Method m) {
        method = m;
        int pos = methodMap.keyAt(methodMap.indexOfValue(method));
        measurementPager.setCurrentItem(pos);
    }

    /**
     * Does nothing when no service is attached.
     */
    private void stopMeasurement() {
        if (getService() != null) {
            getService().cancelTemperature(desc);
            getService().cancelAverageCloseValue(desc);
        }
    }

    /**
     * Calls the service without a null check, so the service must already be connected;
     * onServiceConnected and the start item call it.
     */
    void startMeasurement() {
        getService().requestTemperature(desc);
        getService().requestAverageCloseValue(desc);
    }

    @Override
    @Trace
    protected void onServiceConnected() {
        // Order matters here: desc must be set before requests, valve must be loaded before the
        // chart is embedded, and the held position event needs both the service and the valve.
        desc = sensorManager.getCurrent();
        startMeasurement();
        valve = getService().getValveData(desc);

        showChartEmbedded();

        if (savedPositionChangedEvent != null) {
            onPositionChosen(savedPositionChangedEvent);
            savedPositionChangedEvent = null;
        }
    }

    @Override
    public void chooseValveClick() {
        // The dialog opens on the current method and valve, and its result comes back through the
        // bus handlers below.
        ChooseValveDialogFragment dlg = ChooseValveDialogFragment_.builder().method(method).data(valve).build();

        dlg.show(getSupportFragmentManager(), "choose_valve");
    }

    @Override
    public void lambdaUpdated(String lambda) {
        // Example: "12.5%" is stored as "12.5".
        this.lambda = lambda.replace("%", "");
    }

    /**
     * Otto also delivers this activity's own ValveDataChangedEvent posts here, so each re-post
     * writes the valve to the service; without a service the event is only logged.
     */
    @Subscribe
    public void onValveChosen(ChooseValveDialogFragment.ValveDataChangedEvent event) {

        if (getService() == null) {
            Log.e(TAG, "Service not attached, just displaying description and skipping");
        } else {
            valve = event.data;
            // A custom-manufacturer valve gets no chart, so the tagged chart is replaced by an
            // empty untagged Fragment.
            if (valve.isCustomManufacturer() && getSupportFragmentManager().findFragmentByTag(CHART_TAG) != null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.measurement_chart, new Fragment())
                        .commit();
            }
            getService().setValveData(desc, event.data);
        }
    }

    @Subscribe
    public void onValveChosen(ChooseValveDialogFragment.ValveChosenEvent event) {
        // Sets the manufacturer in the native manager first, then re-posts the data so the handler
        // above stores the valve.
        MediaFunctionManager.setValveManufacturer(event.data.getManufacturer());
        bus.post(new ChooseValveDialogFragment.ValveDataChangedEvent(event.data));
    }

    @Subscribe
    public void onPositionChosen(PositionChangedEvent event) {
        // Before connection the event is queued for onServiceConnected; after it, position and kv
        // go onto the valve, the valve is written to the service, and it is broadcast.
        if (getService() == null) {
            savedPositionChangedEvent = event;
            Log.w(TAG, "Set position on onServiceConnected only.");
            Log.i(TAG, "Position saved.");
        } else {
            valve.setPosition(event.pos);
            valve.setKv(event.kv);
            getService().setValveData(desc, valve);
            bus.post(new ChooseValveDialogFragment.ValveDataChangedEvent(valve));
        }
    }

    @Subscribe
    public void onDynamicChosenEvent(ChooseDynamicDialogFragment.DynamicChosenEvent event) {
        // Opens the chart screen for the chosen dynamic data and its required flow, with no result
        // expected.
        Chart_.intent(this).valve(valve).dyn(event.data).designFlow(event.requiedFlow).start();
    }

    // Embedded in landscape mode
    @Trace
    void showChartEmbedded() {

        // Embeds only in landscape, only when the layout has the chart container and only for
        // non-custom manufacturers; the tag lets onValveChosen find it later.
        if (isLandscape() && findViewById(R.id.measurement_chart) != null && !valve.isCustomManufacturer()) {
            ChartFragment cf = ChartFragment_.builder().valve(valve).method(method).designFlow(designFlow).build();
            getSupportFragmentManager().beginTransaction().replace(R.id.measurement_chart, cf, CHART_TAG).commit();
        }
    }

    /**
     * In portrait the start/stop items are inflated into a detached MenuBuilder and shown in the
     * bottom bar, and in landscape they go into the action bar. If the bottom list is empty, the
     * bar is hidden and later lookups use the action bar menu. The versioned and main menus always
     * go into the action bar.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();

        // in landscape mode the bottom items go straight into the action bar menu
        Menu menuStartStop = isLandscape() ? menu : new MenuBuilder(this);

        menuInflater.inflate(R.menu.measurement_bottom, menuStartStop);

        if (!isLandscape()) {
            List<MenuItem> menuBottomItems = new ArrayList<MenuItem>();
            menuBottomItems.clear();

            for (int i = 0; i < menuStartStop.size(); i++) {
                MenuItem menuItem = menuStartStop.getItem(i);

                if (menuItem.getItemId() == R.id.bottom_meas_graph) {
                    // The graph item is enabled only when the valve has kv data.
                    menuItem.setEnabled(valve.getKvData().length != 0);
                }

                menuBottomItems.add(menuItem);
            }

            measurementBottomBar.setItems(menuBottomItems);
            if (menuBottomItems.isEmpty()) {
                measurementBottomBar.setVisibility(View.GONE);
                menuStartStop = menu;
            }
        }

        menuInflater.inflate(R.menu.measurement_versioned, menu);
        menuInflater.inflate(R.menu.menu, menu);

        // The start and stop items are found in whichever menu received them above.
        menuItemStop = menuStartStop.findItem(R.id.bottom_meas_stop);
        menuItemStart = menuStartStop.findItem(R.id.bottom_meas_start);

        return super.onCreateOptionsMenu(menu);
    }

    @OptionsItem(resName = "bottom_meas_set_value")
    void onSetValue() {
        // Request code 6 is matched by onValueSet.
        SetValue_.intent(this).startForResult(6);
    }

    @OptionsItem(resName = "menu_item_dynamic_valve")
    void onDynamicValve() {
        ChooseDynamicDialogFragment dd = ChooseDynamicDialogFragment_.builder().build();
        dd.show(getSupportFragmentManager(), "dynamic");
    }

    @OptionsItem(resName = "bottom_meas_share")
    public void onStartSaveDlg() {
        // The set value may be null; the dialog calls back into onSave through getSaveListener.
        SetValueSensor setValue = getService().getSetValue(desc);
        SaveAsDialogFragment dlg = SaveAsDialogFragment_.builder().setValue(setValue).setFlow(designFlow).build();
        dlg.show(getSupportFragmentManager(), "saveas_dlg");
    }

    @OptionsItem(resName = "bottom_meas_graph")
    void showGraph() {
        // Custom-manufacturer valves get no chart. The flow comes from the service's set value
        // when present, otherwise designFlow, and request code 5 is handled by onActivityResult.
        if (!valve.isCustomManufacturer()) {
            Double flow;
            if (getService().getSetValue(desc) != null) {
                flow = getService().getSetValue(desc).getFlow().getValue();
            } else {
                flow = designFlow;
            }
            Chart_.intent(this).valve(valve).method(method).designFlow(flow).startForResult(5);
        }
    }

    @OptionsItem(resName = "bottom_meas_stop")
    void onStopMeasurement() {
        // In portrait the bottom bar must be told to redraw after item visibility changes.
        menuItemStart.setVisible(true);
        menuItemStop.setVisible(false);
        if (!isLandscape()) {
            measurementBottomBar.update();
        }
        stopMeasurement();
    }

    @OptionsItem(resName = "bottom_meas_start")
    void onStartMeasurement() {
        menuItemStop.setVisible(true);
        menuItemStart.setVisible(false);
        if (!isLandscape()) {
            measurementBottomBar.update();
        }
        startMeasurement();
    }

    /**
     * Falls back to an empty SensorData when the service has none. The set value, when present,
     * selects the richer save overload, and lambda is saved only for METHOD1, with an empty string
     * otherwise. Returns the saver's result.
     */
    @Override
    public boolean onSave(String filename, String category, String remark, String id, double predefinedFlow) {
        SensorData sensor;
        if (getService().getSensorData(desc) != null) {
            sensor = getService().getSensorData(desc);
        } else {
            sensor = new SensorData();
        }

        SetValueSensor setSensorValue = getService().getSetValue(desc);
        String lambdaToSave = (method == Method.METHOD1) ? lambda : "";
        return (setSensorValue != null) ? saver.save(filename, category, remark, valve, sensor, setSensorValue, id, lambdaToSave,
                predefinedFlow) : saver.save(filename, category, remark, valve, sensor, id, lambdaToSave, predefinedFlow);
    }

    @OnActivityResult(6)
    protected void onValueSet(int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {

            // Reads the edited valve serialized under "ValveData.EXTRA", adopts it, writes it to
            // the service and then posts the follow-up events.
            net.obmetra.balance.natives.ValveData data = (net.obmetra.balance.natives.ValveData) intent.getExtras()
                    .getSerializable("ValveData.EXTRA");
            valve = data;

            getService().setValveData(desc, data);
            postValueSet(data);
        }
    }

    /**
     * Runs after onResume, once the activity and its fragments are registered on the bus. The new
     * set value is posted before the valve, so its flow reaches designFlow through
     * onSetValueChanged.
     */
    @UiThread
    void postValueSet(net.obmetra.balance.natives.ValveData data) {
        bus.post(new MeasurementFragment.SetValueChangedEvent(getService().getSetValue(desc)));
        bus.post(new ChooseValveDialogFragment.ValveDataChangedEvent(data));
    }

    @OnActivityResult(5)
    protected void onActivityResult(int resultCode, Intent intent) {
        // Handles the chart screen's result like a bus position event, so it is queued if the
        // service is not connected yet.
        if (resultCode == RESULT_OK) {
            PositionChangedEvent data = (PositionChangedEvent) intent.getExtras().getSerializable(
                    "PositionChangedEvent.EXTRA");
            onPositionChosen(data);
        }
    }

    @Override
    public void onFlowEntered(Double flow) {

        // Ignored without a service. Otherwise the service recomputes for the required flow, and
        // the valve is re-read and broadcast.
        if (getService() != null) {
            getService().calculateFlowOnRequied(desc, flow);

            valve = getService().getValveData(desc);
            bus.post(new ChooseValveDialogFragment.ValveDataChangedEvent(valve));
        }
    }

    @Override
    public void onFragmentReady() {
        // Sends the current valve so a fragment that has just finished setting up can display it.
        bus.post(new ChooseValveDialogFragment.ValveDataChangedEvent(valve));
    }

    @Subscribe
    public void onDesignFlowEntered(MeasurementFragment.DesignFlowEnteredEvent event) {
        designFlow = event.value;
    }

    @Subscribe
    public void onSetValueChanged(MeasurementFragment.SetValueChangedEvent event) {
        // A null set value is ignored; otherwise its flow is re-posted as a design-flow event,
        // which onDesignFlowEntered stores in designFlow.
        if (event.setValue != null) {
            Double flow = event.setValue.getFlow().getValue();
            bus.post(new MeasurementFragment.DesignFlowEnteredEvent(flow));
        }
    }

    @Override
    public SaveAsDialogFragment.ISaveDialogListener getSaveListener() {
        // The save dialog gets this activity as its listener, so saving runs through onSave.
        return this;
    }
}
