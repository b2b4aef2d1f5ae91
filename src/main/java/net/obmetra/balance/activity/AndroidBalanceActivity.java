/*
 * Main screen activity that ties the UI to the bound sensor service and starts the measurement
 * flows. onCreate binds the service, and once it connects the current sensor is registered and
 * given a default valve. Each flow hands the next step a result. The valve dialog posts a
 * ValveChosenEvent on the bus, and unless the method is NONE this starts zeroing (request 3),
 * whose result starts Measurement. Device discovery (request 1) switches the current sensor, and
 * the set-value screen (request 6) reopens the valve dialog. Bus events arrive only between
 * onResume and onPause.
 */
package net.obmetra.balance.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.Bus;
import net.obmetra.balance.Config;
import net.obmetra.balance.FileManager;
import net.obmetra.balance.Method;
import net.obmetra.balance.NotificationHelper;
import net.obmetra.balance.R;
import net.obmetra.balance.SensorDescriptor;
import net.obmetra.balance.activity.base.MenuProcessingActivity;
import net.obmetra.balance.natives.MediaFunctionManager;
import net.obmetra.balance.natives.NativeLogging;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.service.FixIdService_;
import net.obmetra.balance.service.SensorService;
import net.obmetra.balance.service.SensorService_;
import net.obmetra.balance.ui.fragments.ChooseValveDialogFragment;
import net.obmetra.balance.ui.fragments.ChooseValveDialogFragment_;
import net.obmetra.balance.xml.SetValueSensor;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.main)
@OptionsMenu({R.menu.menu, R.menu.choose_valve})
public class AndroidBalanceActivity extends MenuProcessingActivity {
	static final String TAG = AndroidBalanceActivity.class.getSimpleName();
	private static final boolean D = false;

	@ViewById(R.id.main_btn_measurement1)
	Button btnStart;

	@ViewById
	Button btnTest;

	@Bean
	Config cfg;
	
	@Pref
	BalancePrefs_ prefs;

	@Bean
	FileManager fm;
	
	@Bean
	NotificationHelper notificationHelper;

	@Bean
	Bus bus;

	// Null until onServiceConnected runs and again after a disconnect; onValveChosen and
	// connect(String) call it directly, so they need a live binding.
	SensorService sensorService = null;
	
	ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast holds only because the service is bound in-process and returns its
			// LocalBinder.
			sensorService = ((SensorService.LocalBinder)service).getService();
			sensorService.register(sensorManager.getCurrent());
			// Each new connection resets the current sensor's valve to this default.
			ValveData defaultData = ValveData.createDefaultByFirstPositionInXml();
			sensorService.setValveData(sensorManager.getCurrent(), defaultData);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			sensorService = null;
		}
	};

	AndroidBalanceActivity() {
		init(true);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        
        // Both checks only warn, and startup goes on either way; the folder is only created when
        // storage is writable.
        if (!fm.extStorageWritable()) {
        	Toast.makeText(this, "External storage is not writable", Toast.LENGTH_LONG).show();
		}
        else if (!fm.createAppFolder()) {        		
			Toast.makeText(this, "ValveData folder on external storage it not created! Please check, if it is available!", Toast.LENGTH_LONG).show();
		}
        
        FixIdService_.intent(this).start();

        // With readAgain false, the XML defaults are only applied if they have not been applied
        // before.
        PreferenceManager.setDefaultValues(AndroidBalanceActivity.this, R.layout.preferences, false);
        
        // The stored logging preference must match a LogLvl constant name, or valueOf throws
        // IllegalArgumentException.
        NativeLogging.setLogLvl(NativeLogging.LogLvl.valueOf(prefs.logging().get()));
        
        Intent intent = new Intent(this, SensorService_.class);
        // Binding is asynchronous, so sensorService stays null until the callback;
        // BIND_AUTO_CREATE starts the service if needed.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Devices without Bluetooth return null and get no prompt; a refused prompt comes back to
		// onBluetoothEnabled as request 2.
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();	
        if(bt != null && !bt.isEnabled())
        {
        	Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        	startActivityForResult(i, 2);
        }
	}

	@Click(R.id.btn_test)
    void onTest() {
    	// Starts a measurement with only the current valve, with no method or set value.
    	Measurement_.intent(this).valve(getService().getValveData(sensorManager.getCurrent())).start();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Teardown clears the navigation flag, hides the notification and releases the service
		// binding made in onCreate.
		prefs.show_measurement_in_navigation().put(false);
		notificationHelper.hide();
		unbindService(serviceConnection);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registration is limited to the resumed period, so valve choices made while paused are
		// not handled here.
		bus.register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		bus.unregister(this);
	}
	

	@OptionsItem(R.id.menu_choose_valve)
	void onChooseValve() {
		startChooseValve(Method.NONE, null);
	}
	

	// A predefined valve is shown as given. Otherwise the service's current valve is used, and the
	// sensor's set value is cleared first.
	private void startChooseValve(Method method, ValveData predefinedValue) {
		ValveData valveData;
		if (predefinedValue != null) {
			valveData = predefinedValue;
		} else {
			valveData = getService().getValveData(sensorManager.getCurrent());
			// For an asterisk valve, the alternate manufacturer is moved into the manufacturer
			// field and then emptied.
			if (valveData.isAsterix()) {
				valveData.setManufacturer(valveData.getAstericsManufacturer());
				valveData.setAstericsManufacturer("");
			}
			// FIXME is following line necessary?
			getService().setSetValue(sensorManager.getCurrent(), null);
		}
		
		ChooseValveDialogFragment dlg = ChooseValveDialogFragment_.builder().method(method).data(valveData).build(); 
		dlg.show(getSupportFragmentManager(), "choose_valve");
	}
	
	@Subscribe
	public void onValveChosen(ChooseValveDialogFragment.ValveChosenEvent event) {
		MediaFunctionManager.setValveManufacturer(event.data.getManufacturer());
		sensorService.setValveData(sensorManager.getCurrent(), event.data);
		if (event.method != Method.NONE)
			startZeroing(event.method);
	}

	
	
	
	// Reads the valve back from the service, so it sees the one just stored by onValveChosen.
	private void startZeroing(Method method) {
		ValveData data = getService().getValveData(sensorManager.getCurrent());
		Zeroing_.intent(this).data(data).method(method).startForResult(3);
	}
	
	@Click(R.id.btn_select_device)
	void onSelectDevice() {
		DeviceDiscovery_.intent(this).startForResult(1);
	}

	@Click(R.id.main_btn_set_value)
	void onSetValue() {
		SetValue_.intent(this).startForResult(6);
	}
	
	@Click(R.id.main_btn_measurement1)
	void onMeasurement1() {
		startChooseValve(Method.METHOD1, null);
	}
	
	@Click(R.id.main_btn_dp)
	void onDP() {
		// The DP flow skips valve choice and zeroes with METHOD3 on whatever valve the service
		// holds.
		startZeroing(Method.METHOD3);
	}

	@OnActivityResult(1)
    protected void onDeviceDiscovered(int resultCode, Intent i) {
    	if (resultCode == RESULT_OK) {
    		/* Get the device MAC address */
    		Bundle extras = i.getExtras();
    		String address = extras.getString(DeviceDiscovery.EXTRA_DEVICE_ADDRESS);
    		connect(address);
    	}
    }
    
    @OnActivityResult(2)
    protected void onBluetoothEnabled(int resultCode, Intent i) {
    	// A refusal only produces a log line and a short toast.
    	if (resultCode != RESULT_OK) {
			Log.d(TAG, "BT not enabled");
			Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
		}
    }
    
    @OnActivityResult(3)
    protected void onZeroingFinished(int resultCode, Intent i) {
        // Guards on both the result and a bound service. Temperature and average close value are
        // requested before Measurement starts, with the method that Zeroing returned under
        // "method".
        if(resultCode == RESULT_OK && getService() != null)
        {

        	SetValueSensor setValues = getService().getSetValue(sensorManager.getCurrent());
        	
        	Method method = (Method)i.getExtras().getSerializable("method");
        	getService().requestTemperature(sensorManager.getCurrent());
        	getService().requestAverageCloseValue(sensorManager.getCurrent());
        	ValveData valve = getService().getValveData(sensorManager.getCurrent());
        	Measurement_.intent(this).method(method).valve(valve).setValueData(setValues).start();
        }
    }
    
    // A valve returned here is passed as predefined, so startChooseValve neither reads from the
    // service nor clears the set value.
    @OnActivityResult(6)
    protected void onValueSet(int resultCode, Intent i) {
		if (resultCode == RESULT_OK) {
			Bundle extras = i.getExtras();
			ValveData data = (ValveData) extras
					.getSerializable("ValveData.EXTRA");
			startChooseValve(Method.METHOD1, data);
		}
	}
	
    // Order matters because the service keys data by sensor: valve and set value are read and the
    // old sensor stopped before setCurrent, then both are written under the new descriptor after
    // connect().
    void connect(String mac) {
    	ValveData data = getService().getValveData(sensorManager.getCurrent());
    	SetValueSensor value = getService().getSetValue(sensorManager.getCurrent());
    	getService().stop(sensorManager.getCurrent());
    	sensorManager.setCurrent(new SensorDescriptor(mac));
    	connect();
    	sensorService.setValveData(sensorManager.getCurrent(), data);
    	sensorService.setSetValue(sensorManager.getCurrent(), value);
    }

    
    static {
        // Runs once when the class is initialised, before any instance exists.
        System.loadLibrary("sensorcore");
    }


	
}
