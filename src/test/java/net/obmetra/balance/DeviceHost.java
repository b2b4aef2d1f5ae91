package net.obmetra.balance;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;

import device.SensorDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collections;

import net.obmetra.balance.bluetooth.BluetoothStream;
import net.obmetra.balance.service.SensorService;
import net.obmetra.balance.service.SensorService_;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowEnvironment;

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
}
