/*
 * Keeps one Bluetooth link per sensor descriptor and turns the sensor's readings into local
 * broadcasts. connect adds a Definition (sensor, timer, task list, measurement store) to the
 * shared sensors map and retries startConnection on that timer until the link is up.
 * startConnection then initializes the sensor and schedules keep-alive, battery, temperature and
 * close-value polls. Polls run through RequestRunner, which holds the Sensor's lock, as do
 * startConnection and stop, so they never talk to the device at the same time. sendData wraps
 * readings with elapsed time and valve data, keeps temperature readings and broadcasts them, while
 * bound callers toggle polls with flags and read cached values.
 */
package net.obmetra.balance.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.NotificationHelper;
import net.obmetra.balance.R;
import net.obmetra.balance.SensorDescriptor;
import net.obmetra.balance.activity.Preferences;
import net.obmetra.balance.bluetooth.BluetoothStream;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.natives.Sensor;
import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.xml.DataSerializer;
import net.obmetra.balance.xml.SetValueSensor;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.Trace;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EService
public class SensorService extends Service {
	/**
	 * Actions for local broadcasts. GETDATA is the default action in sendData and the others
	 * replace it for specific requests. DISCONNECT is sent by stop and whenever a request finds no
	 * established link.
	 */
	public static final String ACTION_GETDATA = "net.obmetra.balance.action.GETDATA";
	public static final String ACTION_TEMPERATURE = "net.obmetra.balance.action.TEMPERATURE";
	public static final String ACTION_ATMVALUE = "net.obmetra.balance.action.ATMVALUE";
	public static final String ACTION_OPENVALUE = "net.obmetra.balance.action.OPENVALUE";
	public static final String ACTION_DISCONNECT = "net.obmetra.balance.action.DISCONNECT";

	/**
	 * Periods in milliseconds for the Timer schedules: keep-alive and temperature every 2 s, close
	 * value every 0.5 s, battery every 10 s, reconnect attempts every 5 s.
	 */
	static final int INTERVAL_KEEPALIVE = 2000;
	static final int INTERVAL_TEMPERATURE = 2000;
	static final int INTERVAL_CLOSEVALUE = 500;
	static final int INTERVAL_BATTERY = 10000;
	static final int INTERVAL_AUTOCONNECT = 5000;

	static final String TAG = SensorService.class.getSimpleName();
	static final boolean D = true;

	@Pref
	BalancePrefs_ prefs;

	@Bean
	NotificationHelper notificationHelper;

	@Bean
	DataSerializer ds;

	private final IBinder binder = new LocalBinder();

	/**
	 * Per-sensor state kept in the sensors map. Callers set the two send flags and the timer
	 * thread reads them to decide whether to ask for temperature or close value. timerTasks holds
	 * the current periodic tasks so a reconnect or stop can cancel them, and store collects
	 * temperature measurements for cloneDataRepository.
	 */
	private static class Definition {
		Sensor sensor;
		ValveData valveData;
		SetValueSensor setValue;
		SensorData sensorData;
		
		boolean sendTemperature = false;
		boolean sendCloseValue = false;
		Timer timer;
		List<TimerTask> timerTasks = new ArrayList<TimerTask>();

		List<MeasurementData> store = Collections
				.synchronizedList(new ArrayList<MeasurementData>());

		/**
		 * Set by the first non-null reading in sendData and never cleared in this class, so
		 * measurement times count from the first reading of this sensor, even across reconnects.
		 */
		Date firstTemperatureRecieved = null;
	}
	private int connectSound;
	private int disconnectSound;
	private SoundPool soundPool;
	LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// The map is created here, before any connect; the field initializer leaves it null until
		// onCreate runs.
		sensors = new ConcurrentHashMap<SensorDescriptor, SensorService.Definition>();

		Preferences.syncUnitsWithPrefs(prefs);

		// Only one stream plays at a time, so a new connect or disconnect sound can cut off the
		// previous one.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		connectSound = soundPool.load(this, R.raw.connect, 1);
		disconnectSound = soundPool.load(this, R.raw.disconnect, 1);

		if (D)
			Log.d(TAG, "----> Service started");
	}

	/**
	 * Runs after the annotated fields are injected, on a background thread, so loading does not
	 * block service creation.
	 */
	@AfterInject
	@Background
	void afterInject() {
		ds.loadDynamicData();
	}

	@Override
	@Trace
	public void onDestroy() {
		super.onDestroy();
		notificationHelper.hide();
		
		// The timer is cancelled before the sensor is freed, so no new poll starts against a freed
		// sensor. The disconnect sound plays only for a link that was up.
		for (Definition s : sensors.values()) {
			s.timerTasks = null;
			if (s.timer != null)
				s.timer.cancel();
			if (s.sensor != null) {
				if (s.sensor.isConnectionEstablished())
					soundPool.play(disconnectSound, 1, 1, 3, 0, 1);
	
				s.sensor.clearSensorConnection();
				s.sensor.getStream().closeConnection();
				s.sensor.free();
			}			
		}

		if (D)
			Log.d(TAG, "----> Service stopped");
	}
	public class LocalBinder extends Binder {
		public SensorService getService() {
			return SensorService.this;
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	ConcurrentMap<SensorDescriptor, Definition> sensors = null;

	/**
	 * Returns false for an unknown descriptor or an entry without a sensor.
	 */
	public boolean isConnected(SensorDescriptor desc) {
		synchronized (sensors) {
			Definition d = sensors.get(desc);
			return (d != null && d.sensor != null) ? d.sensor
					.isConnectionEstablished() : false;
		}
	}

	/**
	 * Runs off the calling thread. The runner is built with an action and sendData false, so the
	 * ACTION_ATMVALUE broadcast carries the descriptor but no measurement extra.
	 */
	@Background
	public void requestAverageATMValue(SensorDescriptor desc) {
		new RequestRunner(desc, SensorService.ACTION_ATMVALUE) {

			@Override
			public void request(Sensor sensor) {
				sensor.onRequestAverageATMValue(8);
			}
		}.run();
	}

	@Background
	public void requestAverageOpenValue(SensorDescriptor desc) {
		new RequestRunner(desc, SensorService.ACTION_OPENVALUE) {

			@Override
			public void request(Sensor sensor) {
				sensor.onRequestAverageOpenValue();
			}
		}.run();
	}

	/**
	 * Clears the sensor's difference filter, then sets the flag that closeValueTask checks every
	 * INTERVAL_CLOSEVALUE ms. The flag stays set until cancelAverageCloseValue. Null or unknown
	 * descriptors are ignored.
	 */
	public void requestAverageCloseValue(SensorDescriptor desc) {
		if (desc != null && sensors.get(desc) != null) {
			sensors.get(desc).sensor.clearDiffFilter();		
			sensors.get(desc).sendCloseValue = true;
		}
	}

	public void cancelAverageCloseValue(SensorDescriptor desc) {
		if (desc != null && sensors.get(desc) != null)
			sensors.get(desc).sendCloseValue = false;
	}

	/**
	 * Only sets the flag. The temperature poll already on the timer starts asking the sensor on
	 * its next tick.
	 */
	public void requestTemperature(SensorDescriptor desc) {
		if (desc != null && sensors.get(desc) != null)
			sensors.get(desc).sendTemperature = true;
	}

	public void cancelTemperature(SensorDescriptor desc) {
		if (desc != null && sensors.get(desc) != null)
			sensors.get(desc).sendTemperature = false;
	}

	/**
	 * Updates the notification progress with the remaining battery fraction. For example, capacity
	 * 2000 and used 500 give (2000-500)/2000 = 0.75. Zero capacity skips the update, because the
	 * ratio would be undefined. This runner also broadcasts the data as GETDATA.
	 */
	protected void requestBatteryStatus(SensorDescriptor desc) {
		new RequestRunner(desc) {
			@Override
			public void request(Sensor sensor) {
				sensor.onRequestBatteryStatus();

				SensorData data = sensor.getData();
				
				if (data.getBatteryCapacity() != 0)
				notificationHelper.progressUpdate(
						1.0F * (data.getBatteryCapacity() - data
								.getBatteryUsed()) / data.getBatteryCapacity());
			}
		}.run();
	}

	/**
	 * Built with sendData false and no action, so nothing is broadcast while the link is up. The
	 * only broadcast is DISCONNECT, when the link is down.
	 */
	protected void requestKeepAlive(SensorDescriptor desc) {
		new RequestRunner(desc, false) {
			@Override
			public void request(Sensor sensor) {
				sensor.onRequestKeepAlive();
			}
		}.run();
	}

	/**
	 * Adds the entry without scheduling any connection attempt. connect(desc) also schedules the
	 * autoconnect task.
	 */
	public void register(final SensorDescriptor desc) {
		connect(desc, false);
	}
	public void connect(final SensorDescriptor desc) {
		connect(desc, true);
	}
	/**
	 * The check and the put happen under the map lock, so two callers cannot create two sensors
	 * for one descriptor. Each call with startConnection true schedules another autoconnect task
	 * on the same per-sensor timer, even when the entry already exists.
	 */
	public void connect(final SensorDescriptor desc, boolean startConnection) {
		synchronized (sensors) {
			if (!sensors.containsKey(desc)) {
				BluetoothStream stream = new BluetoothStream(desc.getMacAddress());
				Sensor sensor = new Sensor(stream);
				Definition d = new Definition();
				d.sensor = sensor;
				
				d.timer = new Timer();
				sensors.put(desc, d);
			}
		}
		final SensorDescriptor immuneDesc = desc;
		Timer t = sensors.get(desc).timer;
		// Retries the connection until it is established, then stops itself
		TimerTask autoconnectTask = new TimerTask() {

			@Override
			public void run() {
				startConnection(immuneDesc);
				// Calling cancel() inside run stops later executions of this task. It returns
				// false only if the task was already cancelled.
				if (sensors.get(immuneDesc).sensor.isConnectionEstablished()) {
					if (!cancel()) {
						Log.e(TAG, "Failed to stop autoconnect task!");
					} else {
						Log.i(TAG, "Task stopped");
					}
				}
			}
		};
		if (startConnection)
			t.scheduleAtFixedRate(autoconnectTask, 0, INTERVAL_AUTOCONNECT);
	}

	/**
	 * The descriptor must already be registered. This is called on the Timer thread by the
	 * autoconnect task.
	 */
	protected void startConnection(final SensorDescriptor desc) {
		Sensor sensor;
		synchronized (sensors) {
			sensor = sensors.get(desc).sensor;
		}

		synchronized (sensor) {
			// A live link is cleared and its polls are cancelled first. setupPeriodicTasks below
			// replaces timerTasks, so tasks left running would no longer be reachable for
			// cancellation.
			if (sensor.isConnectionEstablished()) {
				sensor.clearSensorConnection();
				cancelPeriodicTasks(desc);
			}

			if (D)
				Log.d(SensorService.class.getName(), "Open stream connection");
			
			sensor.getStream().openConnection();
			if (sensor.getStream().isConnected()) {
				sensor.onRequestInitialize();

				// onRequestInitialize decides whether the link counts as established. A stream
				// that opened but failed initialization leaves the autoconnect task retrying.
				if (sensor.isConnectionEstablished()) {
					stabilizePressure(desc, true);
					
					// This first reading goes out as GETDATA and starts the elapsed-time clock in
					// sendData.
					sendData(sensor.getData(), desc);

					setupPeriodicTasks(desc);

					if (D)
						Log.d(SensorService.class.getName(), "Stream connected");

					onSensorConnected(desc, sensor.getData().getSensorName() );

				}
			}
		}
	}

	/**
	 * Posted to the UI thread, so the notification and sound are not driven from the Timer thread
	 * that calls this.
	 */
	@UiThread
	void onSensorConnected(SensorDescriptor desc, String sensorID) {
		notificationHelper.show(desc, sensorID);
		soundPool.play(connectSound, 1, 1, 3, 0, 1);
	}

	/**
	 * This does not remove the entry or close the stream, so the same descriptor can be connected
	 * again. The link is cleared under the sensor's lock, as in startConnection, so a running
	 * request finishes first.
	 */
	public void stop(SensorDescriptor desc) {
		Sensor sensor = sensors.get(desc).sensor;
		
		prefs.show_measurement_in_navigation().put(false);
		localBroadcastManager.sendBroadcast(new Intent(ACTION_DISCONNECT));

		synchronized (sensor) {
			if (sensor.isConnectionEstablished())
				soundPool.play(disconnectSound, 1, 1, 3, 0, 1);

			sensor.clearSensorConnection();
			cancelPeriodicTasks(desc);
		}
	}

	/**
	 * Also hides the notification. Before the first setupPeriodicTasks the list is empty, so
	 * calling this then cancels nothing.
	 */
	private void cancelPeriodicTasks(SensorDescriptor desc) {
		notificationHelper.hide();
		for (TimerTask t : sensors.get(desc).timerTasks)
			t.cancel();
	}

	/**
	 * Offsets of 10, 20, 30 and 35 ms stagger the first runs. All four tasks share the one Timer
	 * thread, so a task waiting on the sensor lock delays the others.
	 */
	private void setupPeriodicTasks(final SensorDescriptor desc) {
		Timer timer = sensors.get(desc).timer;

		final TimerTask keepaliveTask = new TimerTask() {
			@Override
			public void run() {
				requestKeepAlive(desc);
			}
		};

		final TimerTask batteryStatusTask = new TimerTask() {
			@Override
			public void run() {

				requestBatteryStatus(desc);
			}
		};

		// Only the sensor request depends on sendTemperature. The runner sends data with
		// ACTION_TEMPERATURE on every tick, so while connected a reading is broadcast and stored
		// every 2 s whichever way the flag is set.
		final TimerTask temperatureTask = new TimerTask() {
			@Override
			public void run() {
				new RequestRunner(desc, ACTION_TEMPERATURE, true) {
					@Override
					public void request(Sensor sensor) {

						if (sensors.get(desc).sendTemperature) {
							sensor.onRequestTemperature();
						}
					}
				}.run();
			}			
		};
		
		// Its runner sends data under GETDATA, so every 500 ms a live reading is broadcast,
		// whether or not sendCloseValue is set.
		final TimerTask closeValueTask = new TimerTask() {
			@Override
			public void run() {
				new RequestRunner(desc) {
					@Override
					public void request(Sensor sensor) {

						if (sensors.get(desc).sendCloseValue)
							sensor.onRequestAverageCloseValue();
					}
				}.run();
			}			
		};

		timer.scheduleAtFixedRate(keepaliveTask, 10, INTERVAL_KEEPALIVE);

		timer.scheduleAtFixedRate(batteryStatusTask, 20, INTERVAL_BATTERY);

		timer.scheduleAtFixedRate(temperatureTask, 30, INTERVAL_TEMPERATURE);

		timer.scheduleAtFixedRate(closeValueTask, 35, INTERVAL_CLOSEVALUE);
				
		List<TimerTask> tasks = new ArrayList<TimerTask>();
		tasks.add(temperatureTask);
		tasks.add(batteryStatusTask);
		tasks.add(keepaliveTask);
		tasks.add(closeValueTask);
		
		// cancelPeriodicTasks iterates this list, so it must hold exactly the tasks just
		// scheduled.
		sensors.get(desc).timerTasks = tasks;
	}

	/**
	 * Runs one sensor request under the Sensor's lock, then decides what to broadcast. With
	 * sendData, the current data goes out under the action, or under GETDATA when there is no
	 * action. With only an action, the broadcast has no measurement. With neither, nothing is
	 * sent. If the link is down, the request is skipped and DISCONNECT is broadcast.
	 */
	abstract class RequestRunner {
		private SensorDescriptor desc;
		private String action = null;
		private boolean sendData = true;

		public abstract void request(Sensor sensor);

		public RequestRunner(final SensorDescriptor desc, String action,
				boolean sendData) {
			super();
			this.desc = desc;
			this.action = action;
			this.sendData = sendData;
		}

		public RequestRunner(SensorDescriptor desc, boolean sendData) {
			this(desc, null, sendData);
		}

		public RequestRunner(SensorDescriptor desc) {
			this(desc, null, true);
		}

		public RequestRunner(SensorDescriptor desc, String action) {
			this(desc, action, false);
		}

		public void run() {

			// The null check covers an entry with no sensor; the descriptor itself must be
			// registered.
			Sensor sensor = sensors.get(desc).sensor;
			if (sensor == null) {
				Log.e(TAG, "Request to unknown sensor! " + desc);
				return;
			}
			synchronized (sensor) {
				if (sensor.isConnectionEstablished()) {
					request(sensor);
					SensorData data = null;
					if (sendData)
						data = sensor.getData();
					if (sendData || action != null) {
						sendData(data, desc, action);
						
					}
				} else {
					localBroadcastManager
							.sendBroadcast(new Intent(ACTION_DISCONNECT));
				}
			}
		}
	}

	private void sendData(SensorData sensorData, final SensorDescriptor desc) {
		sendData(sensorData, desc, null);
	}

	/**
	 * The intent starts as GETDATA, and a non-null action replaces it. Elapsed time is now minus
	 * the first reading: a first reading at T and this one at T+5000 ms give new Date(5000). Only
	 * ACTION_TEMPERATURE readings are stored, but every non-null reading is cached as sensorData.
	 * The descriptor extra is always attached, even without data.
	 */
	private void sendData(SensorData sensorData, final SensorDescriptor desc,
			String action) {
		Intent i = new Intent(ACTION_GETDATA);

		if (action != null) {
			i.setAction(action);
		}

		if (sensorData != null) {

			final Definition def = sensors.get(desc);

			if (def.firstTemperatureRecieved == null)
				def.firstTemperatureRecieved = new Date();

			Date date = new Date(new Date().getTime()
					- def.firstTemperatureRecieved.getTime());

			MeasurementData data = new MeasurementData(def.valveData,
					sensorData, date);

			if (ACTION_TEMPERATURE.equals(action)) {
				synchronized (def.store) {
					def.store.add(data);
				}
			}

			i.putExtra("MeasurementData.EXTRA", data);

			def.sensorData = sensorData;
		}

		i.putExtra("net.obmetra.balance.SensorDescriptor.EXTRA", desc);

		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Copies while holding the list's lock, so an append from sendData on the timer thread cannot
	 * change the list mid-copy. The caller gets a snapshot it can iterate freely.
	 */
	@SuppressWarnings("unchecked")
	public List<MeasurementData> cloneDataRepository(SensorDescriptor desc) {
		synchronized (sensors.get(desc).store) {
			return new ArrayList<MeasurementData>(sensors.get(desc).store);
		}
	}

	/**
	 * Returns the last non-null reading passed to sendData, or null before the first one.
	 */
	public SensorData getSensorData(SensorDescriptor desc) {
		return sensors.get(desc).sensorData;
	}

	public void setValveData(SensorDescriptor desc, ValveData data) {
		sensors.get(desc).valveData = data;
	}

	public ValveData getValveData(SensorDescriptor desc) {
		return sensors.get(desc).valveData;
	}

	public SetValueSensor getSetValue(SensorDescriptor desc) {
		return sensors.get(desc).setValue;
	}

	public void setSetValue(SensorDescriptor desc, SetValueSensor setValue) {
		sensors.get(desc).setValue = setValue;
	}

	/**
	 * Ignores unknown descriptors. startConnection calls it with true on every successful connect.
	 */
	public void stabilizePressure(SensorDescriptor desc, boolean stabilize) {
		if (sensors.containsKey(desc))
			sensors.get(desc).sensor.stabilizePressure(stabilize);
	}

	/**
	 * Kv is the flow divided by the square root of the pressure difference scaled by 1/1000. For
	 * example, a difference of 4000 gives sqrt(4) = 2, and a flow of 10 then gives kv 5. A zero
	 * difference gives kv 0 instead of dividing by zero. valveData must already be set through
	 * setValveData; the position found for this kv is stored alongside it.
	 */
	public void calculateFlowOnRequied(SensorDescriptor desc, double flow) {
		if (sensors.containsKey(desc)) {
			Sensor sensor = sensors.get(desc).sensor;
			SensorData data = sensor.getData();

			double sqrtDp = Math.sqrt(Math.abs(Measurer.getDiffPressure(data) / 1000.0));

			double kv = sqrtDp > 0
					? (flow / sqrtDp)
					: 0.0;

			double pos = sensors.get(desc).valveData.findPosition(kv);
			sensors.get(desc).valveData.setKv(kv);
			sensors.get(desc).valveData.setPosition(pos);
		}
	}
}
