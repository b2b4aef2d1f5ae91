package net.obmetra.balance.natives;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The medium in the pipes: manufacturer, medium and concentration from indata.xml, where each
 * concentration gives density [kg/m³] and heat capacity [J/(kg·K)] at two temperatures. Also where
 * the medium temperature (Const, T1, T2) and DT (Const, Meas) come from.
 */
public class MediaFunctionManager {
    // manufacturer -> medium -> concentration -> {t1, density1, cp1, t2, density2, cp2}
    static final Map<String, Map<String, Map<Double, double[]>>> indata = new LinkedHashMap<String, Map<String, Map<Double, double[]>>>();

    static String manufacturer = "General";
    static String media = "Water";
    static double concentration = 0.0;
    static String temperatureSource = "Const";
    static String dtSource = "Const";
    static double temperatureConst = 20.0;
    static double dtConst = 10.0;
    static boolean switch1;
    static boolean switch2;
    static boolean switchDT;
    // the chosen concentration's row
    static double[] function;

    public static void loadIndata() {
        indata.clear();
        for (Element m : XmlHelper.children(XmlHelper.xml[XmlHelper.INDATA].getDocumentElement(), "manufacturer")) {
            Map<String, Map<Double, double[]>> media = new LinkedHashMap<String, Map<Double, double[]>>();
            for (Element md : XmlHelper.children(m, "medium")) {
                Map<Double, double[]> conc = new LinkedHashMap<Double, double[]>();
                for (Element c : XmlHelper.children(md, "concentration")) {
                    conc.put(XmlHelper.num(c, "value"), new double[] { XmlHelper.num(c, "t1"), XmlHelper.num(c, "density1"),
                            XmlHelper.num(c, "cp1"), XmlHelper.num(c, "t2"), XmlHelper.num(c, "density2"), XmlHelper.num(c, "cp2") });
                }
                media.put(md.getAttribute("name"), conc);
            }
            indata.put(m.getAttribute("name"), media);
        }
        resetMediaFunction();
    }

    /**
     * Takes the row of the chosen manufacturer, medium and concentration. A medium or
     * concentration the manufacturer lacks falls back to its first one.
     */
    public static void resetMediaFunction() {
        Map<String, Map<Double, double[]>> m = indata.get(manufacturer);
        if (m == null || m.isEmpty()) return;
        if (!m.containsKey(media)) media = m.keySet().iterator().next();
        Map<Double, double[]> c = m.get(media);
        if (!c.containsKey(concentration)) concentration = c.keySet().iterator().next();
        function = c.get(concentration);
    }

    /** Selects the valve manufacturer's media when indata has them. */
    public static void setValveManufacturer(String name) {
        if (indata.containsKey(name)) {
            manufacturer = name;
            resetMediaFunction();
        }
    }

    // == lists ==
    public static void getManufacturersList(List<String> list) {
        list.clear();
        list.addAll(indata.keySet());
    }

    public static void getMediaList(String manufacturer, List<String> list) {
        list.clear();
        if (indata.containsKey(manufacturer)) list.addAll(indata.get(manufacturer).keySet());
    }

    public static void getConcentrationsList(String manufacturer, String media, List<Double> list) {
        list.clear();
        if (indata.containsKey(manufacturer) && indata.get(manufacturer).containsKey(media))
            list.addAll(indata.get(manufacturer).get(media).keySet());
    }

    // == medium properties ==
    /** √(ρ/1000) at the medium temperature; flow = Kv / factor · √dp. */
    public static double calculateCorrectionFactor(double t1, double t2) {
        return Math.sqrt(density(mediumTemperature(t1, t2)) / 1000.0);
    }

    /** From the temperature source; a source probe without a reading gives the constant. */
    static double mediumTemperature(double t1, double t2) {
        double t = temperatureConst;
        if (temperatureSource.equals("T1")) t = t1;
        if (temperatureSource.equals("T2")) t = t2;
        return Measurer.isTemperatureProbeConnected(t) ? t : temperatureConst;
    }

    static double density(double t) {
        return interpolate(t, 1);
    }

    static double heatCapacity(double t) {
        return interpolate(t, 2);
    }

    private static double interpolate(double t, int i) {
        double[] f = function;
        return f[i] + (f[i + 3] - f[i]) * (t - f[0]) / (f[3] - f[0]);
    }

    // == selection ==
    public static String getManufacturer() {
        return manufacturer;
    }

    public static void setManufacturer(String name) {
        manufacturer = name;
    }

    public static String getMedia() {
        return media;
    }

    public static void setMedia(String name) {
        media = name;
    }

    public static double getConcentration() {
        return concentration;
    }

    public static void setConcentration(double value) {
        concentration = value;
    }

    // == sources and constants ==
    public static String getTemperatureSource() {
        return temperatureSource;
    }

    public static void setTemperatureSource(String source) {
        temperatureSource = source;
    }

    public static String getDTSource() {
        return dtSource;
    }

    public static void setDTSource(String source) {
        dtSource = source;
    }

    public static double getTemperatureConst() {
        return temperatureConst;
    }

    public static void setTemperatureConst(double value) {
        temperatureConst = value;
    }

    public static double getDTConst() {
        return dtConst;
    }

    public static void setDTConst(double value) {
        dtConst = value;
    }

    // == switches: probe T1, probe T2, measured DT ==
    public static boolean getSwitch1() {
        return switch1;
    }

    public static void setSwitch1(boolean on) {
        switch1 = on;
    }

    public static boolean getSwitch2() {
        return switch2;
    }

    public static void setSwitch2(boolean on) {
        switch2 = on;
    }

    public static boolean getSwitchDT() {
        return switchDT;
    }

    public static void setSwitchDT(boolean on) {
        switchDT = on;
    }
}
