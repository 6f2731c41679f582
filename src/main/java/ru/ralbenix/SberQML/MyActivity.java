/*
 * Extends the Qt activity so that permission results go to native code, and after creation
 * attaches a Qt accessibility delegate to the content view. The delegate is built from the private
 * m_delegate field of QtActivity, read by reflection, so this depends on that field's name and
 * type.
 */
package ru.ralbenix.SberQML;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.qtproject.qt5.android.QtActivityDelegate;
import org.qtproject.qt5.android.accessibility.QtAccessibilityDelegate;
import org.qtproject.qt5.android.bindings.QtActivity;

public class MyActivity extends QtActivity {
    private static final String TAG = "MyQtActivity";
    /**
     * Implemented in native code; receives the request code, permissions and grant results exactly
     * as Android delivers them.
     */
    private native static void permissionResult(int permissionCode, String[] permissions, int[] grantResults);
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("MY_APP_TAG", "Java: onRequestPermissionsResult has been called!");
        permissionResult(requestCode, permissions, grantResults);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Posting defers the setup to a later pass of the UI thread's message queue, after
        // onCreate has returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Initializing custom Qt 5.6 Accessibility Delegate...");
                    Activity activity = MyActivity.this;
                    ViewGroup layout = findViewById(android.R.id.content);
                    Log.d(TAG, "Attempting to access private field 'm_delegate' via reflection...");
                    // QtActivity keeps its delegate in a private field
                    Field delegateField = MyActivity.this.getClass().getSuperclass().getDeclaredField("m_delegate");
                    delegateField.setAccessible(true);

                    QtActivityDelegate qtDelegate = (QtActivityDelegate) delegateField.get(MyActivity.this);
                    // If either piece is missing, no delegate is created and only an error is
                    // logged.
                    if (layout != null && qtDelegate != null) {
                        QtAccessibilityDelegate accessibilityDelegate = new QtAccessibilityDelegate(activity, layout, qtDelegate);
                        Log.i(TAG, "Custom Qt 5.6 Accessibility Delegate initialized successfully.");
                    }
                    else {
                        Log.e(TAG, "Layout or QtActivityDelegate is null. Cannot initialize accessibility.");
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "Fatal error while initializing accessibility delegate", e);
                }
            }
        });
    }
    /**
     * Depth-first search that returns the first view whose class name contains both "Qt" and
     * "Surface". Each child is checked before its own descendants, and those before the next
     * sibling. Returns null when nothing matches.
     */
    private View findQtSurface(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            String className = child.getClass().getName();

            if (className.contains("Qt") && className.contains("Surface")) {
                return child;
            }

            if (child instanceof ViewGroup) {
                View result = findQtSurface((ViewGroup) child);
                if (result != null) return result;
            }
        }
        return null;
    }
}
