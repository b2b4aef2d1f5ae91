// Stand-in for the achartengine chart library, written from this project's callers.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/** Line, markers and fill of one series of a line chart. */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private PointStyle pointStyle = PointStyle.POINT;
    private boolean fillPoints;
    private float lineWidth = 1;
    private boolean fillBelowLine;
    private int fillBelowLineColor;

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setPointStyle(PointStyle style) {
        this.pointStyle = style;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public void setFillPoints(boolean fill) {
        this.fillPoints = fill;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    public boolean isFillBelowLine() {
        return fillBelowLine;
    }

    public void setFillBelowLine(boolean fill) {
        this.fillBelowLine = fill;
    }

    public int getFillBelowLineColor() {
        return fillBelowLineColor;
    }

    public void setFillBelowLineColor(int color) {
        this.fillBelowLineColor = color;
    }
}
