// Stand-in for the achartengine chart library, written from this project's callers.
package org.achartengine.renderer;

/** Colour and value labels of one series. */
public class SimpleSeriesRenderer {
    private int color = 0xFF0000FF;
    private boolean displayChartValues;
    private int chartValuesSpacing = 10;
    private float chartValuesTextSize = 10;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isDisplayChartValues() {
        return displayChartValues;
    }

    public void setDisplayChartValues(boolean display) {
        this.displayChartValues = display;
    }

    public int getChartValuesSpacing() {
        return chartValuesSpacing;
    }

    public void setChartValuesSpacing(int spacing) {
        this.chartValuesSpacing = spacing;
    }

    public float getChartValuesTextSize() {
        return chartValuesTextSize;
    }

    public void setChartValuesTextSize(float size) {
        this.chartValuesTextSize = size;
    }
}
