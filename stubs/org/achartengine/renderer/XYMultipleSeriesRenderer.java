// Stand-in for the achartengine chart library, written from this project's callers.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings of a line chart. Axis ranges, y axis side and label alignment are kept per scale; an
 * unset (NaN) range is taken from the data of that scale.
 */
public class XYMultipleSeriesRenderer {
    /**
     * achartengine's XYMultipleSeriesRenderer extends DefaultRenderer, which holds the series
     * renderers and the legend, margin, colour and zoom settings; this stub extends nothing, so it
     * cannot be passed where a DefaultRenderer is expected.
     */
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
    private final int scaleNumber;
    private final double[] minX, maxX, minY, maxY;
    private final Align[] yAxisAlign, yLabelsAlign;
    private final boolean[] showGridX;
    private final int[] yLabelsColor;
    private boolean showGridY, inScroll, showLegend = true, fitLegend, zoomEnabled = true, zoomButtonsVisible;
    private boolean panX = true, panY = true, showLabels = true, xRoundedLabels = true, applyBackgroundColor, clickEnabled;
    private float axisTitleTextSize = 12, chartTitleTextSize = 15, labelsTextSize = 10, legendTextSize = 12, pointSize = 3;
    private int xLabels = 5, yLabels = 5, legendHeight, axesColor = Color.LTGRAY, labelsColor = Color.LTGRAY, marginsColor;
    private int xLabelsColor = Color.LTGRAY;
    private int backgroundColor = Color.BLACK;
    private Align xLabelsAlign = Align.CENTER;
    private int[] margins = { 20, 30, 10, 20 };
    private double[] panLimits, zoomLimits;
    private String yTitle = "";

    public XYMultipleSeriesRenderer() {
        this(1);
    }

    public XYMultipleSeriesRenderer(int scaleNumber) {
        this.scaleNumber = scaleNumber;
        // An unset range is NaN here, while achartengine marks it with MathHelper.NULL_VALUE,
        // which is Double.MAX_VALUE. So code that reads these values must test with Double.isNaN
        // against this stub, not compare with that constant.
        minX = nans(scaleNumber);
        maxX = nans(scaleNumber);
        minY = nans(scaleNumber);
        maxY = nans(scaleNumber);
        yAxisAlign = new Align[scaleNumber];
        yLabelsAlign = new Align[scaleNumber];
        Arrays.fill(yAxisAlign, Align.LEFT);
        Arrays.fill(yLabelsAlign, Align.RIGHT);
        showGridX = new boolean[scaleNumber];
        yLabelsColor = new int[scaleNumber];
        Arrays.fill(yLabelsColor, Color.LTGRAY);
    }

    private static double[] nans(int n) {
        double[] a = new double[n];
        Arrays.fill(a, Double.NaN);
        return a;
    }

    public int getScaleNumber() { return scaleNumber; }

    // == series renderers ==

    public void addSeriesRenderer(SimpleSeriesRenderer r) { renderers.add(r); }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }

    public int getSeriesRendererCount() { return renderers.size(); }

    public void removeAllRenderers() { renderers.clear(); }

    // == axis ranges ==

    public double getXAxisMin() { return minX[0]; }

    public double getXAxisMax() { return maxX[0]; }

    public double getYAxisMin() { return minY[0]; }

    public double getYAxisMax() { return maxY[0]; }

    public double getXAxisMin(int scale) { return minX[scale]; }

    public double getXAxisMax(int scale) { return maxX[scale]; }

    public double getYAxisMin(int scale) { return minY[scale]; }

    public double getYAxisMax(int scale) { return maxY[scale]; }

    public void setXAxisMin(double v) { minX[0] = v; }

    public void setXAxisMax(double v) { maxX[0] = v; }

    public void setYAxisMin(double v) { minY[0] = v; }

    public void setYAxisMax(double v) { maxY[0] = v; }

    public void setXAxisMin(double v, int scale) { minX[scale] = v; }

    public void setXAxisMax(double v, int scale) { maxX[scale] = v; }

    public void setYAxisMin(double v, int scale) { minY[scale] = v; }

    public void setYAxisMax(double v, int scale) { maxY[scale] = v; }

    // == axes, labels, grid ==

    public Align getYAxisAlign(int scale) { return yAxisAlign[scale]; }

    public void setYAxisAlign(Align align, int scale) { yAxisAlign[scale] = align; }

    public Align getYLabelsAlign(int scale) { return yLabelsAlign[scale]; }

    public void setYLabelsAlign(Align align) { yLabelsAlign[0] = align; }

    public void setYLabelsAlign(Align align, int scale) { yLabelsAlign[scale] = align; }

    public Align getXLabelsAlign() { return xLabelsAlign; }

    public void setXLabelsAlign(Align align) { xLabelsAlign = align; }

    /**
     * This stub always gives 0 and has no way to change it, while achartengine returns the angle
     * stored through setXLabelsAngle.
     */
    public float getXLabelsAngle() { return 0; }

    public int getXLabels() { return xLabels; }

    public void setXLabels(int n) { xLabels = n; }

    public int getYLabels() { return yLabels; }

    public void setYLabels(int n) { yLabels = n; }

    public boolean isXRoundedLabels() { return xRoundedLabels; }

    public void setXRoundedLabels(boolean rounded) { xRoundedLabels = rounded; }

    public boolean isShowLabels() { return showLabels; }

    public void setShowLabels(boolean show) { showLabels = show; }

    public float getLabelsTextSize() { return labelsTextSize; }

    public void setLabelsTextSize(float size) { labelsTextSize = size; }

    /** The colour of the axis titles and the chart title; the tick labels have their own. */
    public int getLabelsColor() { return labelsColor; }

    public void setLabelsColor(int color) { labelsColor = color; }

    public int getXLabelsColor() { return xLabelsColor; }

    public int getYLabelsColor(int scale) { return yLabelsColor[scale]; }

    public int getAxesColor() { return axesColor; }

    public void setAxesColor(int color) { axesColor = color; }

    public float getAxisTitleTextSize() { return axisTitleTextSize; }

    public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }

    public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }

    public String getYTitle() { return yTitle; }

    public void setYTitle(String title) { yTitle = title; }

    public boolean isShowGridX(int scale) { return showGridX[scale]; }

    public void setShowGridX(boolean show, int scale) { showGridX[scale] = show; }

    public boolean isShowGridY() { return showGridY; }

    public void setShowGridY(boolean show) { showGridY = show; }

    public void setShowGrid(boolean show) {
        Arrays.fill(showGridX, show);
        showGridY = show;
    }

    // == legend, margins, colours ==

    public boolean isShowLegend() { return showLegend; }

    public void setShowLegend(boolean show) { showLegend = show; }

    public boolean isFitLegend() { return fitLegend; }

    public void setFitLegend(boolean fit) { fitLegend = fit; }

    public int getLegendHeight() { return legendHeight; }

    public void setLegendHeight(int height) { legendHeight = height; }

    public float getLegendTextSize() { return legendTextSize; }

    public void setLegendTextSize(float size) { legendTextSize = size; }

    public float getPointSize() { return pointSize; }

    public void setPointSize(float size) { pointSize = size; }

    /** top, left, bottom, right */
    public int[] getMargins() { return margins; }

    public void setMargins(int[] margins) { this.margins = margins; }

    public int getMarginsColor() { return marginsColor; }

    public void setMarginsColor(int color) { marginsColor = color; }

    public boolean isApplyBackgroundColor() { return applyBackgroundColor; }

    public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }

    public int getBackgroundColor() { return backgroundColor; }

    public void setBackgroundColor(int color) { backgroundColor = color; }

    // == touch ==

    public boolean isInScroll() { return inScroll; }

    public void setInScroll(boolean inScroll) { this.inScroll = inScroll; }

    public boolean isPanXEnabled() { return panX; }

    public boolean isPanYEnabled() { return panY; }

    public void setPanEnabled(boolean x, boolean y) {
        panX = x;
        panY = y;
    }

    /** x min, x max, y min, y max */
    public double[] getPanLimits() { return panLimits; }

    public void setPanLimits(double[] limits) { panLimits = limits; }

    public boolean isZoomEnabled() { return zoomEnabled; }

    public void setZoomEnabled(boolean enabled) { zoomEnabled = enabled; }

    public void setZoomButtonsVisible(boolean visible) { zoomButtonsVisible = visible; }

    /** x min, x max, y min, y max; zooming keeps x inside the first two. */
    public double[] getZoomLimits() { return zoomLimits; }

    public void setZoomLimits(double[] limits) { zoomLimits = limits; }

    public boolean isClickEnabled() { return clickEnabled; }

    public void setClickEnabled(boolean enabled) { clickEnabled = enabled; }
}
