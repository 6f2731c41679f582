// Stand-in for Qt for Android's QtNative, not the Qt framework: activity() only.
package org.qtproject.qt5.android;

import android.app.Activity;

public class QtNative {
    static Activity m_activity;

    public static Activity activity() {
        return m_activity;
    }
}
