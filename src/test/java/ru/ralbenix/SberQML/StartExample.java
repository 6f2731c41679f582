package ru.ralbenix.SberQML;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android does, with Robolectric as the host, and prints its log (see README).
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(MyActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
