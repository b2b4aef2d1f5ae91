package net.obmetra.balance.natives;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import net.obmetra.balance.bluetooth.BluetoothStream;

/**
 * Speaks the sensor's line protocol: one request line, one answer line "OK key=value ..." or
 * "ERR ...". An I/O error or ERR ends the established connection. Requests are serialized on the
 * sensor; getData gives a new snapshot of the latest values each time.
 */
public class Sensor {
	static final String TAG = Sensor.class.getSimpleName();
	/** The filtered close value is the average of at most this many recent readings. */
	static final int DIFF_FILTER_SIZE = 8;

	private final BluetoothStream stream;
	private volatile boolean established = false;
	private final LinkedList<Double> diffFilter = new LinkedList<Double>();

	private volatile String name, model, version, protocol;
	private volatile double c0, c1, c2, c3, refATM, openValue, closeValue, staticValue;
	private volatile double tempInt = Double.NaN, tempExt1 = Double.NaN, tempExt2 = Double.NaN;
	private volatile int batteryCapacity, batteryUsed, batteryDischarge;

	public Sensor(BluetoothStream stream) {
		this.stream = stream;
	}

	public BluetoothStream getStream() {
		return stream;
	}

	public boolean isConnectionEstablished() {
		return established;
	}

	public void clearSensorConnection() {
		established = false;
	}

	/**
	 * Ends the connection and drops the filtered readings.
	 */
	public void free() {
		clearSensorConnection();
		clearDiffFilter();
	}

	public void clearDiffFilter() {
		synchronized (diffFilter) {
			diffFilter.clear();
		}
	}

	/**
	 * Establishes the connection when the sensor answers INIT with its identity and coefficients.
	 */
	public synchronized void onRequestInitialize() {
		Map<String, String> values = request("INIT");
		if (values != null) {
			name = values.get("name");
			model = values.get("model");
			version = values.get("version");
			protocol = values.get("protocol");
			c0 = number(values, "c0");
			c1 = number(values, "c1");
			c2 = number(values, "c2");
			c3 = number(values, "c3");
			established = true;
		}
	}

	public synchronized void onRequestKeepAlive() {
		request("PING");
	}

	public synchronized void onRequestBatteryStatus() {
		Map<String, String> values = request("BATTERY");
		if (values != null) {
			batteryCapacity = Integer.parseInt(values.get("capacity"));
			batteryUsed = Integer.parseInt(values.get("used"));
			batteryDischarge = Integer.parseInt(values.get("discharge"));
		}
	}

	public synchronized void onRequestTemperature() {
		Map<String, String> values = request("TEMP");
		if (values != null) {
			tempInt = number(values, "tint");
			tempExt1 = number(values, "t1");
			tempExt2 = number(values, "t2");
			staticValue = number(values, "static");
		}
	}

	/**
	 * The reading joins the diff filter; the close value becomes the filter's average.
	 */
	public synchronized void onRequestAverageCloseValue() {
		Map<String, String> values = request("CLOSE");
		if (values != null) {
			synchronized (diffFilter) {
				diffFilter.add(number(values, "diff"));
				if (diffFilter.size() > DIFF_FILTER_SIZE)
					diffFilter.removeFirst();
				double sum = 0;
				for (double d : diffFilter)
					sum += d;
				closeValue = sum / diffFilter.size();
			}
		}
	}

	public synchronized void onRequestAverageOpenValue() {
		Map<String, String> values = request("OPEN");
		if (values != null)
			openValue = number(values, "diff");
	}

	/**
	 * The sensor averages n atmospheric readings; the result is the reference for static pressure.
	 */
	public synchronized void onRequestAverageATMValue(int n) {
		Map<String, String> values = request("ATM " + n);
		if (values != null)
			refATM = number(values, "atm");
	}

	public synchronized void stabilizePressure(boolean stabilize) {
		request(stabilize ? "STAB 1" : "STAB 0");
	}

	public SensorData getData() {
		SensorData d = new SensorData();
		d.setSensorName(name);
		d.setSensorModel(model);
		d.setVersion(version);
		d.setProtocol(protocol);
		d.setC0(c0);
		d.setC1(c1);
		d.setC2(c2);
		d.setC3(c3);
		d.setRefATM(refATM);
		d.setBatteryCapacity(batteryCapacity);
		d.setBatteryUsed(batteryUsed);
		d.setBatteryDischarge(batteryDischarge);
		d.setTempInt(tempInt);
		d.setTempExt1(tempExt1);
		d.setTempExt2(tempExt2);
		d.setOpenValue(openValue);
		d.setCloseValue(closeValue);
		d.setStaticValue(staticValue);
		return d;
	}

	/**
	 * Sends one request and returns the answer's values, or null after an I/O error or a refusal,
	 * which both end the connection.
	 */
	private Map<String, String> request(String line) {
		String answer;
		try {
			stream.writeLine(line);
			answer = stream.readLine();
		} catch (IOException e) {
			Log.e(TAG, "Request " + line + " failed", e);
			established = false;
			return null;
		}
		String[] parts = answer.split(" +");
		if (!"OK".equals(parts[0])) {
			Log.e(TAG, "Request " + line + " refused: " + answer);
			established = false;
			return null;
		}
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			values.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
		}
		return values;
	}

	private static double number(Map<String, String> values, String key) {
		return Double.parseDouble(values.get(key));
	}
}
