// Stand-in for Qt for Android's QtActivityDelegate, not the Qt framework.
package org.qtproject.qt5.android;

import android.app.Activity;

public class QtActivityDelegate {
    public QtActivityDelegate(Activity activity) {
        QtNative.m_activity = activity;
    }
}
