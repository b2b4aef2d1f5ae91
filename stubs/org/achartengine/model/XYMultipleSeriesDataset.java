// Stand-in for the achartengine chart library, written from this project's callers.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** The series of a chart; series i is drawn with series renderer i. */
public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<XYSeries>();

    public void addSeries(XYSeries s) {
        series.add(s);
    }

    public void removeAllSeries() {
        series.clear();
    }

    public XYSeries getSeriesAt(int index) {
        return series.get(index);
    }

    public int getSeriesCount() {
        return series.size();
    }
}
