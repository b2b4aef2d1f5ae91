// Stand-in for the achartengine chart library, written from this project's callers.
package org.achartengine.model;

/** The point found under a click. */
public class SeriesSelection {
    private final double xValue;
    private final double value;

    public SeriesSelection(double xValue, double value) {
        this.xValue = xValue;
        this.value = value;
    }

    public double getXValue() {
        return xValue;
    }

    public double getValue() {
        return value;
    }
}
