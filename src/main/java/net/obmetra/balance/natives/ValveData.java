package net.obmetra.balance.natives;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.obmetra.balance.UnitManager;

import org.w3c.dom.Element;

/**
 * A valve: catalogue names, the current position and Kv, and the position/Kv points of its size
 * from valves.xml (read by initialize()). Kv is always kept in Kv; the *ForDisplay / *FromDisplay
 * members and getKvData() use the flow factor unit of the settings (Kv or Cv).
 */
public class ValveData implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Manufacturer of a valve entered by its flow factor only. */
    private static final String CUSTOM = "Custom";
    /** Manufacturer that stands for "find the manufacturer by the model". */
    private static final String ASTERIX = "*";

    static {
        System.loadLibrary("sensorcore");
    }

    private String manufacturer = "";
    private String astericsManufacturer = "";
    private String model = "";
    private String size = "";
    private double position;
    private double kv;
    // read by the native library
    private double[] posData = new double[0];
    private double[] kvData = new double[0];

    // == creation ==
    public static ValveData create() {
        return new ValveData();
    }

    public static ValveData createCustom() {
        ValveData v = new ValveData();
        v.manufacturer = CUSTOM;
        return v;
    }

    /** First manufacturer, model and size of valves.xml at its first position. */
    public static ValveData createDefaultByFirstPositionInXml() {
        ValveData v = new ValveData();
        List<String> names = new ArrayList<String>();
        XmlHelper.getValveManufacturers(names);
        v.manufacturer = names.get(0);
        XmlHelper.getValveModels(v.manufacturer, names);
        v.model = names.get(0);
        XmlHelper.getValveSizes(v.manufacturer, v.model, names);
        v.size = names.get(0);
        v.initialize();
        v.position = v.posData[0];
        v.kv = v.kvData[0];
        return v;
    }

    public static ValveData copy(ValveData data) {
        ValveData v = new ValveData();
        v.setAll(data);
        return v;
    }

    public void setAll(ValveData data) {
        manufacturer = data.manufacturer;
        astericsManufacturer = data.astericsManufacturer;
        model = data.model;
        size = data.size;
        position = data.position;
        kv = data.kv;
        posData = data.posData.clone();
        kvData = data.kvData.clone();
    }

    /**
     * Reads the position/Kv points of manufacturer (the asterisk manufacturer when isAsterix()),
     * model and size. False when valves.xml has no such size.
     */
    public boolean initialize() {
        Element size = XmlHelper.findSize(isAsterix() ? astericsManufacturer : manufacturer, model, this.size);
        if (size == null) {
            NativeLogging.log(NativeLogging.LogLvl.WARN, "ValveData", "No valve " + manufacturer + "/"
                    + astericsManufacturer + "/" + model + "/" + this.size);
            return false;
        }
        posData = XmlHelper.nums(size, "positions");
        kvData = XmlHelper.nums(size, "kv");
        return true;
    }

    // == lookups (linear interpolation over posData/kvData, clamped to the ends) ==
    public static native double findKvNative(ValveData data, double pos);

    public static native double findPositionNative(ValveData data, double kv);

    public double findKv(double pos) {
        return findKvNative(this, pos);
    }

    public double findPosition(double kv) {
        return findPositionNative(this, kv);
    }

    // == flow factor in the unit of the settings ==
    public double getFactorForDisplay() {
        return UnitManager.inst().convertFactorToCv(kv);
    }

    public void setFactorFromDisplay(double factor) {
        kv = UnitManager.inst().convertFactorToKv(factor);
    }

    public double[] getKvData() {
        return UnitManager.inst().convertDataFactorsToCv(kvData);
    }

    public double[] getPosData() {
        return posData;
    }

    // == properties ==
    public boolean isAsterix() {
        return ASTERIX.equals(manufacturer);
    }

    public boolean isCustomManufacturer() {
        return CUSTOM.equals(manufacturer);
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getAstericsManufacturer() {
        return astericsManufacturer;
    }

    public void setAstericsManufacturer(String astericsManufacturer) {
        this.astericsManufacturer = astericsManufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public double getPosition() {
        return position;
    }

    public void setPosition(double position) {
        this.position = position;
    }

    public double getKv() {
        return kv;
    }

    public void setKv(double kv) {
        this.kv = kv;
    }

    @Override
    public String toString() {
        return manufacturer + "/" + astericsManufacturer + "/" + model + "/" + size + " pos=" + position + " kv=" + kv;
    }
}
