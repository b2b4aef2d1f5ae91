/*
 * Registry of unit helpers keyed by category name, shared through the lazily created inst(), plus
 * static helpers for clamping values, swapping the flow-factor unit name in labels and converting
 * between Kv and Cv factors with the fixed 0.865 ratio. The named getters only look up their
 * category key and return null when nothing was registered under it.
 */
package net.obmetra.balance;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.obmetra.balance.natives.UnitHelper;

@SuppressWarnings("unused")
public class UnitManager {
    // == Singleton access ==
    static UnitManager s_instance;

    // == Names of units ==
    public static final String FACTOR_EU = "Kv";
    public static final String FACTOR_US = "Cv";
    /**
     * Used as both multiplier and divisor: with the Cv unit selected, 10 becomes 8.65 through
     * convertFactorToKv and about 11.56 through convertFactorToCv.
     */
    public static final double RATIO_KV_TO_CV = 0.865;

    // == Categories ==
    public static final String DIFF_PRESSURE = "diff_pressure";
    public static final String FLOW = "flow";
    public static final String POWER = "power";
    public static final String ENERGY = "energy";
    public static final String STAT_PRESSURE = "stat_pressure";
    public static final String TEMPERATURE = "temperature";
    public static final String FLOWFACTOR = "flowfactor";
    public static final String PRESSURE = "pressure";

    // == properties ==
    Map<String, UnitHelper> units;

    // == public constructors ==
    public UnitManager() {
        units = new HashMap<String, UnitHelper>();
    }

    public UnitManager add(UnitHelper unit) {
        // Keys by the helper's own category, so a later helper with the same category replaces the
        // earlier one.
        units.put(unit.getCategory(), unit);
        return this;
    }

    public UnitManager add(String id, UnitHelper unit) {
        units.put(id, unit);
        return this;
    }

    // == public methods ==
    public UnitHelper get(String name) {
        return units.get(name);
    }

    public UnitHelper temperature() {
        return units.get(TEMPERATURE);
    }

    public UnitHelper diff_pressure() {
        return units.get(DIFF_PRESSURE);
    }

    public UnitHelper stat_pressure() {
        return units.get(STAT_PRESSURE);
    }

    public UnitHelper flow() {
        return units.get(FLOW);
    }

    public UnitHelper power() {
        return units.get(POWER);
    }

    public UnitHelper energy() {
        return units.get(ENERGY);
    }

    public UnitHelper flowFactor() {
        return units.get(FLOWFACTOR);
    }

    /**
     * Created on first call; every caller then shares one registry, whose map stays empty until
     * something adds helpers.
     */
    public static UnitManager inst() {
        if (s_instance == null) {
            s_instance = new UnitManager();
        }
        return s_instance;
    }

    // == utilities ==
    public static String calculatePositiveOrZeroString(UnitHelper unitHelper, double value) {
        // Negative inputs are clamped to zero before conversion, so -3 converts as 0.
        if (value < 0) {
            value = 0.0;
        }
        return unitHelper.calculateString(value);
    }

    public static double calculatePositiveOrZero(UnitHelper unitHelper, double value) {
        if (value < 0) {
            value = 0.0;
        }
        return unitHelper.calculate(value);
    }

    public static String replaceUnitInText(String text, UnitHelper unitHelper) {
        String settingsUnit = unitHelper.getName().toUpperCase();
        // Remove last ':'
        if (text.length() > settingsUnit.length() && text.charAt(text.length() - 1) == ':') {
            String textWithoutColon = text.substring(0, text.length() - 1);
            text = textWithoutColon.replaceAll(
                    "(?i)" + Pattern.quote(settingsUnit.equals(FACTOR_US.toUpperCase()) ? FACTOR_EU.toUpperCase() : FACTOR_US.toUpperCase()),
                    settingsUnit);
        }
        return text;
    }

    public double convertFactorToKv(double factor) {
        // Throws NullPointerException if no flow-factor helper is registered; otherwise only the
        // Cv setting changes the value.
        if (flowFactor().getName().equals(FACTOR_US)) {
            factor = factor * RATIO_KV_TO_CV;
        }
        return factor;
    }

    /**
     * Always multiplies, whatever unit is selected.
     */
    public static double convertToBaseFactor(double factor) {
        return factor * RATIO_KV_TO_CV;
    }

    public double convertFactorToCv(double factor) {
        if (flowFactor().getName().equals(FACTOR_US)) {
            factor = factor / RATIO_KV_TO_CV;
        }
        return factor;
    }

    /**
     * Returns a new array of the same length and leaves the input unchanged.
     */
    public double[] convertDataFactorsToCv(double[] kvData) {
        double [] kvDataCorrected = new double[kvData.length];
        for (int i = 0; i < kvData.length; i++) {
            kvDataCorrected[i] = convertFactorToCv(kvData[i]);
        }
        return kvDataCorrected;
    }

}
