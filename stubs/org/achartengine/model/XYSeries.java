// Stand-in for the achartengine chart library, written from this project's callers.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** Points in insertion order, drawn against the renderer scale given by scaleNumber. */
public class XYSeries {
    private String title;
    private final int scaleNumber;
    private final List<double[]> points = new ArrayList<double[]>();
    private double minX, maxX;

    public XYSeries(String title) {
        this(title, 0);
    }

    public XYSeries(String title, int scaleNumber) {
        this.title = title;
        this.scaleNumber = scaleNumber;
        clear();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getScaleNumber() {
        return scaleNumber;
    }

    public void add(double x, double y) {
        points.add(new double[] { x, y });
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
    }

    public void clear() {
        points.clear();
        minX = Double.MAX_VALUE;
        maxX = -Double.MAX_VALUE;
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }

    public double getMinX() {
        return minX;
    }

    public double getMaxX() {
        return maxX;
    }
}
