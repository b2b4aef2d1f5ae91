// Compile-time stand-in for AndroidAnnotations 3.3.2's HasViews, declared generic like the
// findViewById of Android 8 and later, so that a generated view class (ValveDescription_) implements
// it through View's own findViewById. Its erasure, and so the library's binary interface, is unchanged.
package org.androidannotations.api.view;

import android.view.View;

public interface HasViews {
    <T extends View> T findViewById(int id);
}
