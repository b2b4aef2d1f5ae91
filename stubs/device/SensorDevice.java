// Stands in for the Bluetooth differential-pressure sensor: answers the line protocol of
// DESIGN.md ("The sensor link") from settable readings. Plain Java; a host wires it to a socket.
package device;

public class SensorDevice {
	public volatile String name = "Sensor1", model = "DP1", version = "1.0", protocol = "1";
	public volatile double c0 = 0, c1 = 1, c2 = 0, c3 = 0;
	/** Raw readings: diff (answers CLOSE and OPEN), temperatures (NaN: no probe), static, atm. */
	public volatile double dp = 0, tint = 20, t1 = Double.NaN, t2 = Double.NaN, staticReading = 0, atm = 0;
	public volatile int capacity = 2000, used = 500, discharge = 100;
	/** refuse: every request gets ERR; drop: no request gets an answer. */
	public volatile boolean refuse, drop;
	/** Set by STAB 1, cleared by STAB 0. */
	public volatile boolean stabilized;

	/**
	 * The answer line to one request line, or null when dropped.
	 */
	public String answer(String request) {
		if (drop)
			return null;
		if (refuse)
			return "ERR refused";
		String[] p = request.trim().split(" +");
		switch (p[0]) {
		case "INIT":
			return "OK name=" + name + " model=" + model + " version=" + version + " protocol=" + protocol
					+ " c0=" + c0 + " c1=" + c1 + " c2=" + c2 + " c3=" + c3;
		case "PING":
			return "OK";
		case "BATTERY":
			return "OK capacity=" + capacity + " used=" + used + " discharge=" + discharge;
		case "TEMP":
			return "OK tint=" + tint + " t1=" + t1 + " t2=" + t2 + " static=" + staticReading;
		case "CLOSE":
		case "OPEN":
			return "OK diff=" + dp;
		case "ATM":
			if (p.length == 2 && p[1].matches("\\d+"))
				return "OK atm=" + atm;
			break;
		case "STAB":
			if (p.length == 2 && p[1].matches("[01]")) {
				stabilized = p[1].equals("1");
				return "OK";
			}
			break;
		}
		return "ERR bad request " + request;
	}
}
