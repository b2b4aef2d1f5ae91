package net.obmetra.balance.natives;

/**
 * The measured quantities in base units: pressures [mbar], flow [m³/h], power [W].
 */
public class Measurer {

    /** C0 + C1·x + C2·x² + C3·x³ with x = filtered close value − open value. */
    public static double getDiffPressure(SensorData s) {
        double x = s.getCloseValue() - s.getOpenValue();
        return s.getC0() + x * (s.getC1() + x * (s.getC2() + x * s.getC3()));
    }

    public static double getStaticPressure(SensorData s) {
        return s.getStaticValue() - s.getRefATM();
    }

    /** Kv · √dp[bar], keeping the sign of dp; no medium correction. */
    public static double getFlow(ValveData valve, double dpBar) {
        return flow(valve.getKv(), dpBar);
    }

    /** Kv / correction · √dp[bar], corrected for the medium at its temperature. */
    public static double getFlow(ValveData valve, SensorData s) {
        return flow(valve.getKv(), s);
    }

    /** Q[m³/h] / 3600 · ρ · cp · ΔT; ΔT is |T1 − T2| when measured (NaN without both probes). */
    public static double getPower(SensorData s, double kv) {
        double t = MediaFunctionManager.mediumTemperature(s.getTempExt1(), s.getTempExt2());
        double dt = MediaFunctionManager.getDTSource().equals("Meas")
                ? Math.abs(s.getTempExt1() - s.getTempExt2()) : MediaFunctionManager.getDTConst();
        return flow(kv, s) / 3600.0 * MediaFunctionManager.density(t) * MediaFunctionManager.heatCapacity(t) * dt;
    }

    private static double flow(double kv, double dpBar) {
        return kv * Math.signum(dpBar) * Math.sqrt(Math.abs(dpBar));
    }

    private static double flow(double kv, SensorData s) {
        return flow(kv, getDiffPressure(s) / 1000.0)
                / MediaFunctionManager.calculateCorrectionFactor(s.getTempExt1(), s.getTempExt2());
    }

    /** A reading is a probe when it is a number inside the probe range of config.xml. */
    public static boolean isTemperatureProbeConnected(double t) {
        return t >= XmlHelper.probeMin && t <= XmlHelper.probeMax;
    }
}
