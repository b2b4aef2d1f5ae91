/*
 * Runs the Sensor protocol class against a simulated device reached through DeviceHost, under
 * Robolectric. Each test attaches a fresh SensorDevice and sets its fields to the answers it
 * should give. It then opens a Sensor over a BluetoothStream to DeviceHost.MAC and checks what the
 * requests leave in SensorData or in the connection state. The last test goes through
 * SensorService instead and reads the battery notification that the service posts.
 */
package net.obmetra.balance.service;

import static net.obmetra.balance.activity.SensorJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import device.SensorDevice;

import net.obmetra.balance.DeviceHost;
import net.obmetra.balance.R;
import net.obmetra.balance.SensorDescriptor;
import net.obmetra.balance.bluetooth.BluetoothStream;
import net.obmetra.balance.natives.Sensor;
import net.obmetra.balance.natives.SensorData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensorLinkTest {

	/**
	 * Destroys the shared DeviceHost.service after every test, including tests that only use a
	 * Sensor directly.
	 */
	@After
	public void stopService() {
		DeviceHost.service.onDestroy();
	}

	/**
	 * Returns a Sensor that has finished initialization. The two assertions pin down that opening
	 * the stream alone does not establish the connection, and that onRequestInitialize does.
	 */
	static Sensor open() {
		BluetoothStream stream = new BluetoothStream(DeviceHost.MAC);
		stream.openConnection();
		Sensor s = new Sensor(stream);
		assertFalse(s.isConnectionEstablished());
		s.onRequestInitialize();
		assertTrue(s.isConnectionEstablished());
		return s;
	}

	@Test
	public void answersFillSensorData() throws Exception {
		// The device fields set here are the answers it gives. The battery figures, the internal
		// temperature and c1 are not set by this test, and their expected values are what the
		// device reports without them.
		SensorDevice dev = DeviceHost.attach();
		dev.name = "S7";
		dev.c0 = 1.5;
		dev.c2 = 0.25;
		dev.c3 = -0.125;
		dev.t2 = 35.25;
		dev.staticReading = 2100;
		dev.atm = 1013;
		dev.dp = 42.5;
		Sensor s = open();
		s.onRequestBatteryStatus();
		s.onRequestTemperature();
		s.onRequestAverageOpenValue();
		s.onRequestAverageATMValue(8);
		// stabilizePressure(true) must reach the device, which records it in dev.stabilized, and
		// must leave the connection established.
		s.stabilizePressure(true);
		assertTrue(s.isConnectionEstablished());
		assertTrue(dev.stabilized);
		SensorData d = s.getData();
		assertEquals("S7", d.getSensorName());
		assertEquals("DP1", d.getSensorModel());
		assertEquals("1.0", d.getSensorVersion());
		assertEquals("1", d.getSensorProtocol());
		assertEquals(1.5, d.getC0(), 0);
		assertEquals(1, d.getC1(), 0);
		assertEquals(0.25, d.getC2(), 0);
		assertEquals(-0.125, d.getC3(), 0);
		assertEquals(2000, d.getBatteryCapacity());
		assertEquals(500, d.getBatteryUsed());
		assertEquals(100, d.getBatteryDischarge());
		assertEquals(20, d.getTempInt(), 0);
		// Only the second external probe, t2, is set on the device, and the unset first probe
		// comes back as NaN.
		assertTrue(Double.isNaN(d.getTempExt1()));
		assertEquals(35.25, d.getTempExt2(), 0);
		assertEquals(2100, d.getStaticValue(), 0);
		assertEquals(42.5, d.getOpenValue(), 0);
		assertEquals(1013, d.getRefATM(), 0);
	}

	@Test
	public void diffFilterAveragesRecentReadingsUntilCleared() throws Exception {
		SensorDevice dev = DeviceHost.attach();
		Sensor s = open();
		// Ten readings 1..10 are sent, one request each. Their expected average is (3+4+...+10)/8
		// = 52/8 = 6.5, so the filter keeps the eight most recent values and has dropped 1 and 2.
		for (int i = 1; i <= 10; i++) {
			dev.dp = i;
			s.onRequestAverageCloseValue();
		}
		assertEquals(6.5, s.getData().getCloseValue(), 1e-9); // readings 3..10
		// After clearing, the next average holds only the new reading, so it is 100 and not a mix
		// with the old values.
		s.clearDiffFilter();
		dev.dp = 100;
		s.onRequestAverageCloseValue();
		assertEquals(100, s.getData().getCloseValue(), 1e-9);
	}

	@Test
	public void refusingOrDroppedDeviceEndsConnection() throws Exception {
		SensorDevice dev = DeviceHost.attach();
		Sensor s = open();
		// A refusal ends the established connection while the Bluetooth stream stays open, so a
		// new onRequestInitialize on the same Sensor re-establishes it.
		dev.refuse = true;
		s.onRequestKeepAlive();
		assertFalse(s.isConnectionEstablished());
		assertTrue(s.getStream().isConnected());
		dev.refuse = false;
		s.onRequestInitialize();
		assertTrue(s.isConnectionEstablished());
		// A dropped device closes the stream as well as ending the established connection.
		dev.drop = true;
		s.onRequestKeepAlive();
		assertFalse(s.isConnectionEstablished());
		assertFalse(s.getStream().isConnected());
	}

	@Test
	public void batteryPercentageInNotification() throws Exception {
		SensorDevice dev = DeviceHost.attach();
		// The first test shows a freshly attached device reporting a capacity of 2000. With 1001
		// used, 999/2000 = 49.95% remains, and the notification shows 49%, so the percentage is
		// rounded down.
		dev.used = 1001;
		SensorService service = DeviceHost.service;
		SensorDescriptor desc = new SensorDescriptor(DeviceHost.MAC);
		service.connect(desc);
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits up to 5000 ms for connect to post notification id 1 before battery status is
		// requested.
		waitFor(() -> shadowOf(nm).getNotification(1) != null, 5000);
		service.requestBatteryStatus(desc);
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("Battery: 49%", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.stat_battery3, n.getSmallIcon().getResId());
		// A report with zero capacity leaves the earlier 49% text in place instead of computing a
		// new percentage.
		dev.capacity = 0;
		service.requestBatteryStatus(desc);
		assertEquals("Battery: 49%", shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
