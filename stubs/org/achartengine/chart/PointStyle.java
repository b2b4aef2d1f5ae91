// Stand-in for the achartengine chart library, written from this project's callers.
package org.achartengine.chart;

/** Marker drawn at each point of a series. */
public enum PointStyle {
    POINT, SQUARE
}
