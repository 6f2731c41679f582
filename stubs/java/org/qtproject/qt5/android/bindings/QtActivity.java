// Stand-in for Qt for Android's QtActivity, not the Qt framework: it holds the private m_delegate
// that MyActivity reads, makes QtNative.activity() return this activity and, as Qt does on create,
// loads the app's native library named by the activity's android.app.lib_name meta-data.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import org.qtproject.qt5.android.QtActivityDelegate;

public class QtActivity extends Activity {
    private QtActivityDelegate m_delegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            String libName = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA)
                    .metaData.getString("android.app.lib_name");
            System.loadLibrary(libName);
            Log.i("QtActivity", "Qt stand-in started, loaded lib" + libName + ".so");
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        m_delegate = new QtActivityDelegate(this);
    }
}
