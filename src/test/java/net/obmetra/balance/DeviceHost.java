package net.obmetra.balance;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;

import device.SensorDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import net.obmetra.balance.bluetooth.BluetoothStream;
import net.obmetra.balance.service.SensorService;
import net.obmetra.balance.service.SensorService_;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of a run: external storage mounted, Bluetooth on, the stand-in sensor paired under
 * MAC and answering on Robolectric's shared RFCOMM socket from a daemon thread, and SensorService
 * created and handed to every bindService.
 */
public class DeviceHost {
	public static final String MAC = "00:11:22:33:44:55";
	public static SensorService service;

	public static SensorDevice attach() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);

		final SensorDevice device = new SensorDevice();
		BluetoothDevice bt = adapter.getRemoteDevice(MAC);
		shadowOf(bt).setName(device.name);
		shadowOf(bt).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(bt));

		BluetoothSocket socket = bt.createRfcommSocketToServiceRecord(BluetoothStream.SPP_UUID);
		final BufferedReader requests = new BufferedReader(
				new InputStreamReader(shadowOf(socket).getOutputStreamSink(), "US-ASCII"));
		final OutputStream answers = shadowOf(socket).getInputStreamFeeder();
		Thread t = new Thread(() -> {
			try {
				for (String line; (line = requests.readLine()) != null;) {
					String answer = device.answer(line);
					if (answer != null) {
						answers.write((answer + "\n").getBytes("US-ASCII"));
						answers.flush();
					}
				}
			} catch (IOException e) {
				// The pipe broke: the link is gone.
			}
		}, "SensorDevice");
		t.setDaemon(true);
		t.start();

		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.setupService(SensorService_.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SensorService_.class), service.onBind(null));
		return device;
	}

	/** Runs the main looper 200 ms ahead, in steps, so that posted layout and selection work is done. */
	public static void idle() {
		for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Polls until done, running the main looper for what the service's threads posted; fails after ms. */
	public static void await(BooleanSupplier done, long ms) throws InterruptedException {
		for (long waited = 0; waited < ms && !done.getAsBoolean(); waited += 50) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}
}
