package net.obmetra.balance.natives;

import java.util.Locale;

/**
 * One unit category from units.xml with its current unit. Values are kept in the base unit
 * (mbar, m³/h, °C, W, Wh, Kv) and shown as base * factor + offset.
 */
public class UnitHelper {
    String category;
    String name;
    double factor;
    double offset;
    int decimals;

    public UnitHelper(String category) {
        this(category, XmlHelper.defaultUnits.get(category));
    }

    public UnitHelper(String category, String defaultName) {
        this.category = category;
        switchUnit(defaultName);
    }

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    /** An unknown name is logged and the current unit kept. */
    public UnitHelper switchUnit(String name) {
        double[] u = XmlHelper.units.get(category).get(name);
        if (u == null) {
            NativeLogging.log(NativeLogging.LogLvl.WARN, "UnitHelper", "No unit '" + name + "' in " + category);
        } else {
            this.name = name;
            factor = u[0];
            offset = u[1];
            decimals = (int) u[2];
        }
        return this;
    }

    /** Base to shown. */
    public double calculate(double value) {
        return value * factor + offset;
    }

    /** Shown to base. */
    public double reverseCalculate(double value) {
        return (value - offset) / factor;
    }

    public String calculateString(double value) {
        return formatValue(calculate(value));
    }

    /** Formats a value already in this unit with the unit's decimals. */
    public String formatValue(double value) {
        return String.format(Locale.US, "%." + decimals + "f", value);
    }
}
