/*
 * Tests the fingerprint-guarded PIN flow of JavaUtils under Robolectric, checking results through
 * the lines the native side logs under the SberQMLNative tag. Each test starts MyActivity with the
 * in-memory keystore provider installed and hands the activity to JavaUtils. It then drives the
 * shadow fingerprint sensor. As these tests use it, startBiometricAuth with mode 1 stores the
 * given PIN once a finger matches, and mode 0 reads it back.
 */
package ru.ralbenix.SberQML;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.fingerprint.FingerprintManager;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;

/** The PIN kept behind the fingerprint; results come back through the native onBiometricResult. */
@RunWith(RobolectricTestRunner.class)
public class BiometricTest {
    private ShadowFingerprintManager sensor;

    @Before
    public void launchOnADeviceWithAnEnrolledFingerprint() {
        // This comes before the activity starts so that lookups the app makes by the name
        // AndroidKeyStore find this provider. On later tests addProvider sees the name taken and
        // keeps the first instance.
        Security.addProvider(new AndroidKeyStoreProvider());
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        JavaUtils.setActivity(activity);
        sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        // Every test starts with hardware present and one enrolled finger, so fingerprint is
        // available until a test changes these.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
    }

    @Test
    public void fingerprintIsAvailableOnlyWithHardwareAndAnEnrolledFinger() {
        assertTrue(JavaUtils.isFingerprintAvailable());

        // Hardware with no finger enrolled is not enough.
        sensor.setDefaultFingerprints(0);
        assertFalse(JavaUtils.isFingerprintAvailable());

        sensor.setDefaultFingerprints(1);
        sensor.setIsHardwareDetected(false);
        assertFalse(JavaUtils.isFingerprintAvailable());
    }

    @Test
    public void savedPinComesBackUnchangedAfterAMatch() {
        savePin("2580");
        assertTrue(NativeLog.contains("onBiometricResult true \"PIN Saved\" 1"));
        assertTrue(JavaUtils.hasSavedBiometricPin());

        // Mode 0 needs no PIN argument. The logged line ends with the mode, so a read gives 0
        // where the save above gave 1.
        JavaUtils.startBiometricAuth(0, null);
        sensor.authenticationSucceeds();
        assertTrue(NativeLog.contains("onBiometricResult true \"2580\" 0"));
    }

    @Test
    public void unlockWithNothingSavedReportsTheMissingIv() {
        // Nothing was saved, so the failure is reported at once, before any finger is asked for.
        JavaUtils.startBiometricAuth(0, null);

        assertTrue(NativeLog.contains("onBiometricResult false \"Init Error: IV not found\" 0"));
    }

    @Test
    public void cancelEndsTheRequestAndSendsNothing() {
        JavaUtils.startBiometricAuth(1, "2580");
        JavaUtils.cancelBiometricAuth();

        // The shadow throws when no authentication is pending, which shows that cancel ended the
        // request.
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
        assertTrue(ShadowLog.getLogsForTag("SberQMLNative").isEmpty());
        // The save was cancelled before a match, so no PIN is stored.
        assertFalse(JavaUtils.hasSavedBiometricPin());
    }

    @Test
    public void clearForgetsTheSavedPin() {
        savePin("2580");

        JavaUtils.clearBiometricData();
        assertFalse(JavaUtils.hasSavedBiometricPin());
    }

    private void savePin(String pin) {
        JavaUtils.startBiometricAuth(1, pin);
        sensor.authenticationSucceeds();
    }
}
