/*
 * Plain serializable holder of one sensor snapshot with a getter and setter per value.
 * Sensor.getData fills a fresh instance on every call, so a holder of an older instance does not
 * see later readings.
 */
package net.obmetra.balance.natives;

import java.io.Serializable;

/**
 * What a sensor last reported. Sensor fills it; Measurer computes from it.
 */
public class SensorData implements Serializable {
    /**
     * Fixed so that serialized instances stay compatible as long as the fields keep their types.
     */
    private static final long serialVersionUID = 1L;

    // identity
    private String sensorName = "";
    private String sensorModel = "";
    private String sensorVersion = "";
    private String sensorProtocol = "";
    // calibration: dp [mbar] = C0 + C1*x + C2*x^2 + C3*x^3
    private double c0;
    /**
     * The coefficients feed Measurer.getDiffPressure with x = close − open; for example, c0 = 0,
     * c1 = 2, c2 = c3 = 0 and x = 3 give 6 mbar.
     */
    private double c1;
    private double c2;
    private double c3;
    // atmospheric reference [mbar]
    private double refATM;
    // battery
    private int batteryCapacity;
    /**
     * Counts from the sensor's BATTERY answer (keys capacity, used, discharge), parsed as
     * integers; they stay 0 until that answer arrives.
     */
    private int batteryUsed;
    private int batteryDischarge;
    // temperatures [°C]; NaN without a probe
    private double tempInt;
    /**
     * T1 and T2 default to NaN, which Measurer.isTemperatureProbeConnected rejects because every
     * comparison with NaN is false; tempInt defaults to 0 instead.
     */
    private double tempExt1 = Double.NaN;
    private double tempExt2 = Double.NaN;
    // raw pressure readings: filtered close value, open value (the zero), static reading [mbar]
    private double closeValue;
    /**
     * The zero reading subtracted from the close value; for example, close 12.5 and open 0.5 give
     * x = 12.
     */
    private double openValue;
    /**
     * Measurer subtracts refATM from this to get static pressure; for example, 1013.5 − 1013.0
     * gives 0.5 mbar.
     */
    private double staticValue;

    public String getSensorName() {
        return sensorName;
    }

    public void setSensorName(String sensorName) {
        this.sensorName = sensorName;
    }

    public String getSensorModel() {
        return sensorModel;
    }

    public void setSensorModel(String sensorModel) {
        this.sensorModel = sensorModel;
    }

    public String getSensorVersion() {
        return sensorVersion;
    }

    /**
     * The version and protocol setters drop the Sensor prefix that their getters carry;
     * Sensor.getData calls them by these names.
     */
    public void setVersion(String sensorVersion) {
        this.sensorVersion = sensorVersion;
    }

    public String getSensorProtocol() {
        return sensorProtocol;
    }

    public void setProtocol(String sensorProtocol) {
        this.sensorProtocol = sensorProtocol;
    }

    public double getC0() {
        return c0;
    }

    public void setC0(double c0) {
        this.c0 = c0;
    }

    public double getC1() {
        return c1;
    }

    public void setC1(double c1) {
        this.c1 = c1;
    }

    public double getC2() {
        return c2;
    }

    public void setC2(double c2) {
        this.c2 = c2;
    }

    public double getC3() {
        return c3;
    }

    public void setC3(double c3) {
        this.c3 = c3;
    }

    public double getRefATM() {
        return refATM;
    }

    public void setRefATM(double refATM) {
        this.refATM = refATM;
    }

    public int getBatteryCapacity() {
        return batteryCapacity;
    }

    public void setBatteryCapacity(int batteryCapacity) {
        this.batteryCapacity = batteryCapacity;
    }

    public int getBatteryUsed() {
        return batteryUsed;
    }

    public void setBatteryUsed(int batteryUsed) {
        this.batteryUsed = batteryUsed;
    }

    public int getBatteryDischarge() {
        return batteryDischarge;
    }

    public void setBatteryDischarge(int batteryDischarge) {
        this.batteryDischarge = batteryDischarge;
    }

    public double getTempInt() {
        return tempInt;
    }

    public void setTempInt(double tempInt) {
        this.tempInt = tempInt;
    }

    public double getTempExt1() {
        return tempExt1;
    }

    public void setTempExt1(double tempExt1) {
        this.tempExt1 = tempExt1;
    }

    public double getTempExt2() {
        return tempExt2;
    }

    public void setTempExt2(double tempExt2) {
        this.tempExt2 = tempExt2;
    }

    /**
     * Sensor sets this to the mean of at most eight recent CLOSE readings; for example, 10, 11 and
     * 12 give 11.
     */
    public double getCloseValue() {
        return closeValue;
    }

    public void setCloseValue(double closeValue) {
        this.closeValue = closeValue;
    }

    public double getOpenValue() {
        return openValue;
    }

    public void setOpenValue(double openValue) {
        this.openValue = openValue;
    }

    public double getStaticValue() {
        return staticValue;
    }

    public void setStaticValue(double staticValue) {
        this.staticValue = staticValue;
    }
}
