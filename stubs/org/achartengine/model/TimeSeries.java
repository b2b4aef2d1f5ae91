// Stand-in for the achartengine chart library, written from this project's callers.
package org.achartengine.model;

/** A series whose x values are milliseconds since the epoch. */
public class TimeSeries extends XYSeries {
    public TimeSeries(String title) {
        super(title);
    }
}
