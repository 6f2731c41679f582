/*
 * Checks two things MyActivity does once started: its content layout gets a
 * QtAccessibilityDelegate, and a permission answer is passed on to native code, as seen in the
 * native log.
 */
package ru.ralbenix.SberQML;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.accessibility.QtAccessibilityDelegate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {
    @Test
    public void startAttachesTheAccessibilityDelegateToTheContentLayout() {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        // Queued main-thread work is run before the check, so the delegate may be attached by
        // posted work rather than during setup.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.findViewById(android.R.id.content).getAccessibilityDelegate() instanceof QtAccessibilityDelegate);
    }

    @Test
    public void permissionAnswerReachesNativeCode() {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();

        activity.onRequestPermissionsResult(7,
                new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.USE_FINGERPRINT},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        // The request code comes first, then each permission with its result in the given order.
        // GRANTED is 0 and DENIED is -1.
        assertTrue(NativeLog.contains("permissionResult 7 android.permission.READ_CONTACTS=0 android.permission.USE_FINGERPRINT=-1"));
    }
}
