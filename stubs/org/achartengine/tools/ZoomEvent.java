// Stand-in for the achartengine chart library, written from this project's callers.
package org.achartengine.tools;

/** One pinch zoom step of a GraphicalView. */
public class ZoomEvent {
}
