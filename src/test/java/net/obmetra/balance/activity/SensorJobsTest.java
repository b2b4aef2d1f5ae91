/*
 * Robolectric tests that drive the main screen, device discovery, zeroing and function-test
 * screens against the SensorDevice returned by DeviceHost.attach(), whose fields (tint, refuse,
 * drop, c0, c3, atm) each test sets to steer what the service reports next. Work happens both on
 * posted looper tasks and on other threads, so every wait goes through waitFor, which advances the
 * main looper by the real time that passed. connect() repeats the discovery pick used in
 * connectSensor and blocks until the service reports DESC connected. DeviceHost.service is shared
 * static state, so it is destroyed after each test.
 */
package net.obmetra.balance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.SoundPool;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import device.SensorDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.DeviceHost;
import net.obmetra.balance.Method;
import net.obmetra.balance.R;
import net.obmetra.balance.SensorDescriptor;
import net.obmetra.balance.SensorManager_;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.service.MeasurementData;
import net.obmetra.balance.service.SensorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SensorJobsTest {
	/**
	 * Descriptor for the address the discovery list offers as paired; the tests use it to ask the
	 * service about that sensor (isConnected, getValveData, cloneDataRepository).
	 */
	static final SensorDescriptor DESC = new SensorDescriptor(DeviceHost.MAC);

	/** Polls, running the main looper with its clock kept to real time. */
	public static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
		// start fixes the deadline; last holds the previous poll time so each idle step advances
		// the looper clock by exactly the wall time since then.
		long start = System.currentTimeMillis(), last = start;
		while (!done.getAsBoolean()) {
			// The deadline is checked before each sleep, so a condition that never holds fails
			// with "timed out" once about ms of real time has gone by.
			assertTrue("timed out", last - start < ms);
			Thread.sleep(2);
			long now = System.currentTimeMillis();
			// Idling by now - last, e.g. 3 ms when the sleep overran by 1 ms, keeps delayed posts
			// such as the 10 s battery reading due at the same real moment as work on other
			// threads.
			ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
			last = now;
		}
	}

	static String text(Activity a, int id) {
		// A missing id gives a null view and a NullPointerException on getText; a view that isn't
		// a TextView fails the cast.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String row(ListView list, int i, int id) {
		// Asks the adapter for a fresh row (convertView null) instead of reading a laid-out child,
		// so it works before the ListView has drawn anything.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
	}

	static AndroidBalanceActivity_ mainScreen() {
		// setup() runs create through resume; the idle afterwards runs what the activity posted
		// while starting, so callers can read state such as getService() at once.
		AndroidBalanceActivity_ main = Robolectric.buildActivity(AndroidBalanceActivity_.class).setup().get();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** Main screen: select device, pick the paired stand-in, wait for the link. */
	static void connect(AndroidBalanceActivity_ main) throws Exception {
		main.findViewById(R.id.btn_select_device).performClick();
		// The same intent builds the discovery screen and, below, is handed back to receiveResult
		// so the result matches the request.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		DeviceDiscovery_ dd = Robolectric.buildActivity(DeviceDiscovery_.class, pick).setup().get();
		// Position 1 is the first paired device; position 0 is the "Paired devices" header.
		dd.getListView().performItemClick(null, 1, 1);
		shadowOf(main).receiveResult(pick, shadowOf(dd).getResultCode(), shadowOf(dd).getResultIntent());
		// The link comes up asynchronously, so this waits up to 5 s of real time.
		waitFor(() -> DeviceHost.service.isConnected(DESC), 5000);
	}

	@After
	public void stopService() {
		// The service is static and shared, so tearing it down here stops a connection from one
		// test leaking into the next.
		DeviceHost.service.onDestroy();
	}

	@Test
	public void connectSensor() throws Exception {
		SensorDevice dev = DeviceHost.attach();
		AndroidBalanceActivity_ main = mainScreen();
		SensorService service = main.getService();
		// The valve chosen for the current sensor before any device is picked; after picking, the
		// connected sensor must hold this same instance.
		ValveData valve = service.getValveData(SensorManager_.getInstance_(main).getCurrent());

		main.findViewById(R.id.btn_select_device).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		DeviceDiscovery_ dd = Robolectric.buildActivity(DeviceDiscovery_.class, pick).setup().get();
		// Scanning has to start before ACTION_FOUND broadcasts are sent, or the screen has nothing
		// listening for them.
		shadowOf(dd).clickMenuItem(R.id.menu_item_scan);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(other).setName("Other");
		// The paired device is reported again alongside a new one, yet the count below is 4 (two
		// headers, one paired, one other), so a found device already listed as paired is not added
		// twice.
		for (BluetoothDevice found : new BluetoothDevice[] {adapter.getRemoteDevice(DeviceHost.MAC), other})
			dd.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		ShadowLooper.idleMainLooper();
		ListView list = dd.getListView();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Paired devices", row(list, 0, android.R.id.text1));
		assertEquals("Sensor1", row(list, 1, R.id.device_discovery_item_name));
		assertEquals(DeviceHost.MAC + " ✓", row(list, 1, R.id.device_discovery_item_mac));
		assertEquals("Other devices", row(list, 2, android.R.id.text1));
		assertEquals("Other", row(list, 3, R.id.device_discovery_item_name));
		// a header is no device
		list.performItemClick(null, 0, 0);
		assertFalse(dd.isFinishing());

		// The waitFor lambdas read this list between looper steps while the receiver appends to
		// it.
		final List<Intent> got = new CopyOnWriteArrayList<Intent>();
		BroadcastReceiver r = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		};
		IntentFilter filter = new IntentFilter(SensorService.ACTION_GETDATA);
		filter.addAction(SensorService.ACTION_DISCONNECT);
		// Registered before the device is picked so the first GETDATA broadcasts after connecting
		// are caught.
		LocalBroadcastManager.getInstance(main).registerReceiver(r, filter);
		list.performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(dd).getResultCode());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(dd).getResultIntent());
		// Checked right after the result arrives, before the link is up: the valve is already
		// bound to DESC as the same object.
		assertSame(valve, service.getValveData(DESC));

		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 appears once the service is connected; its title is the sensor's name.
		waitFor(() -> shadowOf(nm).getNotification(1) != null, 5000);
		assertEquals("Sensor1", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
		// Read by field name through reflection, so renaming that field in SensorService breaks
		// this line.
		SoundPool sounds = ReflectionHelpers.getField(service, "soundPool");
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.connect));
		// More than two broadcasts are awaited before the last one's MeasurementData is read, and
		// that must carry the connected sensor and the same valve.
		waitFor(() -> got.size() > 2, 5000);
		MeasurementData last = (MeasurementData) got.get(got.size() - 1).getSerializableExtra("MeasurementData.EXTRA");
		assertEquals("Sensor1", last.sensor.getSensorName());
		assertSame(valve, last.valve);

		// The device value is set first, then a reading is requested; the == check below needs
		// 21.5 to arrive unchanged, and 21.5 is exact in binary.
		dev.tint = 21.5;
		service.requestTemperature(DESC);
		waitFor(() -> {
			List<MeasurementData> stored = service.cloneDataRepository(DESC);
			return !stored.isEmpty() && stored.get(stored.size() - 1).sensor.getTempInt() == 21.5;
		}, 5000);
		// A reading before the notification is built is dropped; the next comes 10 s later.
		waitFor(() -> "Battery: 75%".equals(String.valueOf(
				shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT))), 12000);

		// Once the device refuses, the last local broadcast must turn into ACTION_DISCONNECT
		// within 5 s.
		dev.refuse = true;
		waitFor(() -> SensorService.ACTION_DISCONNECT.equals(got.get(got.size() - 1).getAction()), 5000);
	}

	@Test
	public void zeroSensor() throws Exception {
		SensorDevice dev = DeviceHost.attach();
		AndroidBalanceActivity_ main = mainScreen();
		main.findViewById(R.id.main_btn_dp).performClick();
		Intent zi = shadowOf(main).getNextStartedActivityForResult().intent;
		// the service binds before the zeroing page has its views
		ActivityController<Zeroing_> early = Robolectric.buildActivity(Zeroing_.class, zi).create();
		ShadowLooper.idleMainLooper();
		Zeroing_ z = early.start().postCreate(null).resume().visible().get();
		ShadowLooper.idleMainLooper();
		// Before any sensor is connected the button reads "Skip"; clicking it still returns
		// RESULT_OK, and main then starts Measurement with METHOD3.
		assertEquals("Skip", text(z, R.id.zeroing_btn_continue));
		z.findViewById(R.id.zeroing_btn_continue).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(z).getResultCode());
		shadowOf(main).receiveResult(zi, Activity.RESULT_OK, shadowOf(z).getResultIntent());
		Intent measure = shadowOf(main).getNextStartedActivity();
		assertEquals(Measurement_.class.getName(), measure.getComponent().getClassName());
		assertEquals(Method.METHOD3, measure.getSerializableExtra("method"));

		connect(main);
		ValveData valve = DeviceHost.service.getValveData(DESC);
		// Unlike the first run, this intent carries the connected sensor's valve and METHOD1,
		// which the result must echo back.
		zi = Zeroing_.intent(main).data(valve).method(Method.METHOD1).get();
		BalancePrefs_ prefs = new BalancePrefs_(main);
		// Round 0 lets the device answer and zeroing succeed; round 1 sets drop so zeroing fails.
		for (int answer = 0; answer < 2; answer++) {
			ActivityController<Zeroing_> zc = Robolectric.buildActivity(Zeroing_.class, zi).setup();
			z = zc.get();
			final View handle = z.findViewById(R.id.zeroing_bypass_handle);
			// The bypass handle animation running marks the page as ready, and the continue button
			// then reads "Continue".
			waitFor(() -> ((AnimationDrawable) handle.getBackground()).isRunning(), 5000);
			assertEquals(valve.getManufacturer(), text(z, R.id.valve_desc_manufacturer));
			assertEquals("Continue", text(z, R.id.zeroing_btn_continue));
			dev.drop = answer == 1;
			z.findViewById(R.id.zeroing_btn_continue).performClick();
			assertEquals("Zeroing…", text(z, R.id.zeroing_text_message));
			assertEquals(View.VISIBLE, z.findViewById(R.id.zeroing_progress).getVisibility());
			final Zeroing_ zz = z;
			// The continue button is hidden while zeroing runs and shows again when it ends,
			// either way within 8 s.
			waitFor(() -> zz.findViewById(R.id.zeroing_btn_continue).getVisibility() == View.VISIBLE, 8000);
			assertEquals(answer == 0 ? "Zeroing finished" : "Zeroing failed", text(z, R.id.zeroing_text_message));
			// The navigation preference is turned on only by a successful zeroing; it is reset at
			// the end of each round so round 1 starts from false.
			assertEquals(answer == 0, prefs.show_measurement_in_navigation().get());
			z.findViewById(R.id.zeroing_btn_continue).performClick();
			assertEquals(answer == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(z).getResultCode());
			assertEquals(Method.METHOD1, shadowOf(z).getResultIntent().getSerializableExtra(Zeroing.METHOD));
			assertTrue(z.isFinishing());
			// Tearing the screen down before the next round keeps two zeroing screens from sharing
			// the service.
			zc.pause().stop().destroy();
			prefs.show_measurement_in_navigation().put(false);
		}
	}

	@Test
	public void functionTest() throws Exception {
		SensorDevice dev = DeviceHost.attach();
		// Values set on the device before connecting; the function test pages must show them (c0
		// 0.5, c3 -0.25) and return atm as the calibrated offset.
		dev.c0 = 0.5;
		dev.c3 = -0.25;
		dev.atm = 981.5;
		connect(mainScreen());
		FunctionTest_ ft = Robolectric.buildActivity(FunctionTest_.class).setup().get();
		// Battery capacity is awaited first; the other main-page fields are then read without
		// waiting, so they must be filled by the same point.
		waitFor(() -> "2000".equals(text(ft, R.id.function_test_main_battery_capacity)), 5000);
		assertEquals("DP1", text(ft, R.id.function_test_main_model));
		assertEquals("Sensor1", text(ft, R.id.function_test_main_username));
		assertEquals("1.0", text(ft, R.id.function_test_main_version));
		assertEquals("0.0", text(ft, R.id.function_test_main_offsetvoltage));
		assertEquals("500", text(ft, R.id.function_test_main_battery_used));
		assertEquals("100", text(ft, R.id.function_test_main_battery_time));

		View start = ft.findViewById(R.id.function_test_calibration_btn_start);
		start.performClick();
		// Starting calibration disables the button and writes "Calibration started" to the log at
		// once, before any reply.
		assertFalse(start.isEnabled());
		assertEquals("Calibration started", text(ft, R.id.function_test_calibration_log));
		waitFor(() -> "Calibration finished".equals(text(ft, R.id.function_test_calibration_log)), 5000);
		// After calibration the offset reads 981.5, the device's atm, and the main page mirrors
		// it.
		waitFor(() -> "981.5".equals(text(ft, R.id.function_test_calibration_offset_voltage)), 5000);
		assertEquals("981.5", text(ft, R.id.function_test_main_offsetvoltage));

		((ViewPager) ft.findViewById(R.id.function_test_pager)).setCurrentItem(2);
		// The service page fills after the pager switches to it, so c3 is awaited before its other
		// fields are read directly.
		waitFor(() -> "-0.25".equals(text(ft, R.id.function_test_service_c3)), 5000);
		assertEquals("Sensor1", text(ft, R.id.function_test_service_username));
		assertEquals("1", text(ft, R.id.function_test_service_protocol));
		assertEquals("0.5", text(ft, R.id.function_test_service_c0));
		assertEquals("1.0", text(ft, R.id.function_test_service_c1));
	}
}
