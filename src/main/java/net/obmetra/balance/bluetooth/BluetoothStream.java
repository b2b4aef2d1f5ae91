package net.obmetra.balance.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Lines over an RFCOMM socket (serial port profile) to the device with the given MAC. Any I/O error,
 * or no whole line within READ_TIMEOUT ms, closes the connection.
 */
public class BluetoothStream {
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	static final int READ_TIMEOUT = 6000; // beyond zeroing's 5 s, so a silent sensor fails the zeroing
	static final int READ_POLL = 10;
	static final String TAG = BluetoothStream.class.getSimpleName();

	private final String mac;
	private volatile BluetoothSocket socket;
	private InputStream in;
	private OutputStream out;

	public BluetoothStream(String mac) {
		this.mac = mac;
	}

	/**
	 * An open connection is kept; otherwise a new socket is connected.
	 */
	public synchronized void openConnection() {
		if (isConnected())
			return;
		try {
			socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
					.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			in = socket.getInputStream();
			out = socket.getOutputStream();
		} catch (IOException e) {
			Log.e(TAG, "Can't connect to " + mac, e);
			closeConnection();
		}
	}

	public boolean isConnected() {
		BluetoothSocket s = socket;
		return s != null && s.isConnected();
	}

	public void closeConnection() {
		BluetoothSocket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				Log.w(TAG, "Closing the socket to " + mac + " failed", e);
			}
		}
	}

	public void writeLine(String line) throws IOException {
		if (!isConnected())
			throw new IOException("Not connected to " + mac);
		try {
			out.write((line + "\n").getBytes("US-ASCII"));
			out.flush();
		} catch (IOException e) {
			closeConnection();
			throw e;
		}
	}

	/**
	 * Returns the next line without its line end.
	 */
	public String readLine() throws IOException {
		if (!isConnected())
			throw new IOException("Not connected to " + mac);
		StringBuilder line = new StringBuilder();
		try {
			for (int waited = 0;;) {
				if (in.available() > 0) {
					int c = in.read();
					if (c == '\n')
						return line.toString().trim();
					line.append((char) c);
				} else if (waited >= READ_TIMEOUT) {
					throw new IOException("No answer from " + mac + " within " + READ_TIMEOUT + " ms");
				} else {
					Thread.sleep(READ_POLL);
					waited += READ_POLL;
				}
			}
		} catch (InterruptedException e) {
			closeConnection();
			throw new InterruptedIOException("Read from " + mac + " interrupted");
		} catch (IOException e) {
			closeConnection();
			throw e;
		}
	}
}
