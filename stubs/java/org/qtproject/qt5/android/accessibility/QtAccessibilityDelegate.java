// Stand-in for Qt for Android's QtAccessibilityDelegate, not the Qt framework: it registers itself
// as the accessibility delegate of the layout it is given.
package org.qtproject.qt5.android.accessibility;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.qtproject.qt5.android.QtActivityDelegate;

public class QtAccessibilityDelegate extends View.AccessibilityDelegate {
    public QtAccessibilityDelegate(Activity activity, ViewGroup layout, QtActivityDelegate activityDelegate) {
        layout.setAccessibilityDelegate(this);
    }
}
