// Stand-in for the achartengine chart library, written from this project's callers.
package org.achartengine.tools;

/** Told after each zoom step of a GraphicalView. */
public interface ZoomListener {
    void zoomApplied(ZoomEvent e);

    void zoomReset();
}
