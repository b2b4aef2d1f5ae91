// Stand-in for the achartengine chart library, written from this project's callers.
package org.achartengine.tools;

/** Told after each pan step of a GraphicalView. */
public interface PanListener {
    void panApplied();
}
