// Stand-in for the achartengine chart library, written from this project's callers.
package org.achartengine.chart;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** A line chart whose x values are epoch milliseconds, labelled through getDateFormat. */
public class TimeChart extends LineChart {
    private static final long DAY = 86400000L;
    /** Rounded label steps from one second to one day. */
    private static final long[] STEPS = { 1000, 2000, 5000, 10000, 15000, 30000, 60000, 120000, 300000, 600000, 900000,
            1800000, 3600000, 7200000, 10800000, 21600000, 43200000, DAY };

    private String dateFormat;

    public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    public void setDateFormat(String format) {
        dateFormat = format;
    }

    /** The format of the x labels while min..max (ms) is visible. */
    protected DateFormat getDateFormat(double start, double end) {
        return new SimpleDateFormat(dateFormat != null ? dateFormat : "HH:mm:ss", Locale.ENGLISH);
    }

    @Override
    double[] xTicks(double min, double max) {
        double raw = (max - min) / mRenderer.getXLabels();
        if (raw < STEPS[0] || !mRenderer.isXRoundedLabels()) return super.xTicks(min, max);
        double step = Math.ceil(raw / DAY) * DAY;
        for (int i = STEPS.length - 1; i >= 0 && STEPS[i] >= raw; i--) step = STEPS[i];
        return ticks(min, max, step);
    }

    @Override
    String xLabel(double value, double min, double max) {
        return getDateFormat(min, max).format(new Date(Math.round(value)));
    }
}
