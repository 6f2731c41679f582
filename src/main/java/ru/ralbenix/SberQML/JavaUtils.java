/*
 * Static helpers that a Qt/QML front end calls to reach Android: contact export as JSON, clipboard
 * reading, opening a file in another app, status bar tinting, quitting, and a PIN store unlocked
 * by fingerprint. Most of them work through the shared static m_activity, so setActivity has to
 * run before they are used. openFile instead asks QtNative for its context, and setStatusBarColor
 * takes its activity as an argument. The PIN flow goes from startBiometricAuth to getCipher, which
 * creates the keystore key on first use. Fingerprint success then unlocks the cipher, the
 * ciphertext and IV go into shared preferences, and every outcome is reported back through the
 * native onBiometricResult.
 */
package ru.ralbenix.SberQML;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.ContactsContract;
import android.security.keystore.KeyProperties;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.util.HashSet;

public class JavaUtils {
    /**
     * Used by almost every static helper here and null until setActivity runs. Only quitApp,
     * clearBiometricData, isFingerprintAvailable and hasSavedBiometricPin check it for null.
     */
    public static Activity m_activity = null;
    /**
     * Fetched on the first clipboard read and reused by every later call.
     */
    private static ClipboardManager clipBoard = null;
    /**
     * Preferences file holding the Base64 entries EncryptedPIN and IV.
     */
    private static final String PREFS_NAME = "SberQMLPrefs";
    /**
     * Alias of the AES key in the Android Keystore. The key is created once and every later
     * encrypt or decrypt reuses it.
     */
    private static final String KEY_NAME = "SberQMLBiometricKey";
    /**
     * Holds only the most recent authentication's signal. A new startBiometricAuth replaces it, so
     * cancelBiometricAuth reaches only the latest request.
     */
    private static CancellationSignal cancellationSignal;
    public static void setActivity(Activity m_activity) {
        JavaUtils.m_activity = m_activity;
    }
    /**
     * Instance method that runs on the caller's thread and does not check m_activity.
     * finishAffinity (API 16+) also closes the activities below this one in the task, and
     * System.exit then ends the process.
     */
    public void quitGracefully() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            m_activity.finishAffinity();
        }
        else {
            m_activity.finish();
        }
        System.exit(0);
    }
    /**
     * Escapes only backslash and double quote, so a"b becomes a\"b. Null becomes the bare text
     * null, which the caller then wraps in quotes, giving "null".
     */
    private static String escapeJson(String value) {
        if (value == null) return "null";
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    // Returns the phone contacts as a JSON array, starting with a fixed entry
    public static String getContacts() {
        String jsonResult = "[";
        
        final String fakeName = "Разработчик SberQML";
        final String fakeNumber = "70000000000";
        
        // The fixed entry guarantees there is always a trailing comma, so the final trim never
        // removes the opening bracket. If the query yields nothing, the result is a one-element
        // array.
        jsonResult += "{";
        jsonResult += "\"name\":\"" + fakeName + "\",";
        jsonResult += "\"number\":\"" + fakeNumber + "\"";
        jsonResult += "},";

        Cursor cursor = null;
        try {
            // Because rows come sorted by display name, when a number appears under several names
            // the one that sorts first is kept.
            String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " ASC";
            ContentResolver contentResolver = m_activity.getContentResolver();
            cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, sortOrder);
            // Numbers are compared as raw strings, so the same number written with and without
            // spaces counts as two entries.
            HashSet<String> seenNumbers = new HashSet<>();

            // If the query returned null, moveToNext throws. Any exception here goes to the empty
            // catch, and the entries appended so far are still returned.
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                if (!seenNumbers.contains(phoneNumber)) {
                    seenNumbers.add(phoneNumber);
                    
                    jsonResult += "{";
                    jsonResult += "\"name\":\"" + escapeJson(name) + "\",";
                    jsonResult += "\"number\":\"" + escapeJson(phoneNumber) + "\"";
                    jsonResult += "},";
                }
            }
        }
        catch (Exception e) {
            
        }
        finally {
            if (cursor != null) cursor.close();
        }

        // Every object is followed by a comma; the last one is dropped so strict parsers accept it.
        jsonResult = jsonResult.substring(0, jsonResult.length() - 1) + "]";
        return jsonResult;
    }
    /**
     * Returns the text of the first item of the primary clip. With no clip, or an item without
     * text, the resulting exception is caught and an empty string is returned. Both branches read
     * the clip the same way; the first also stores the manager.
     */
    public static String getClipboardText() {
        try {
            if (clipBoard == null) {
                clipBoard = (ClipboardManager) m_activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData data = clipBoard.getPrimaryClip();
                ClipData.Item item = data.getItemAt(0);
                return item.getText().toString();
            }
            else {
                ClipData data = clipBoard.getPrimaryClip();
                ClipData.Item item = data.getItemAt(0);
                return item.getText().toString();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Takes the activity from QtNative rather than m_activity, so it works before setActivity. The
     * authority string must match a FileProvider declared by the app, and getUriForFile is outside
     * the try, so a path outside the provider's roots throws to the caller.
     */
    public static void openFile(String absolutePath) {
        Context ctx = org.qtproject.qt5.android.QtNative.activity();
        if (ctx == null) {
            System.out.println("ERROR: Could not get Android context.");
            return;
        }
        Uri contentUri = FileProvider.getUriForFile(ctx, "ru.ralbenix.GreenBank.provider", new File(absolutePath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(contentUri);
        // Grants the receiving viewer temporary read access to the content URI; without it the
        // viewer cannot open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // If no installed app handles the file type, startActivity throws
            // ActivityNotFoundException, which is only printed.
            ctx.startActivity(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Does nothing below API 21. The window changes are posted to the activity's UI thread, where
     * window calls have to run.
     */
    public static void setStatusBarColor(final int color, final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Window window = activity.getWindow();
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(color);
                        // Perceived brightness of the color, 0..1
                        double luminance = (0.299 * ((color >> 16) & 0xff) +
                                0.587 * ((color >> 8) & 0xff) +
                                0.114 * (color & 0xff)) / 255;
                        // Dark icons are chosen when luminance is above 0.5. White 0xFFFFFF gives
                        // 1.0, so 1 - 1.0 = 0 < 0.5 and icons go dark. Mid gray 0x808080 gives
                        // 128/255 ≈ 0.502, just over the line, so also dark. Black gives light
                        // icons. The alpha byte is ignored because only the low 24 bits are read.
                        boolean useDarkIcons = (1 - luminance) < 0.5;
                        // From API 23 the light-status-bar flag darkens the icons. The current
                        // visibility value is edited bit by bit so the other flags are kept.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            window.setStatusBarColor(color);
                            int flags = window.getDecorView().getSystemUiVisibility();
                            if (useDarkIcons) {
                                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                            } else {
                                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                            }
                            window.getDecorView().setSystemUiVisibility(flags);
                        } else {
                            // Before API 23 icons cannot be darkened, so a light color is replaced
                            // with a fixed gray to keep contrast with the icons.
                            if (useDarkIcons) {
                                window.setStatusBarColor(0xFF757575);
                            } else {
                                window.setStatusBarColor(color);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("SberQML", "Error setting status bar color", e);
                    }
                }
            });
        }
    }
    /**
     * Can be called from any thread because the finish is posted to the UI thread.
     * finishAndRemoveTask (API 21+) also drops the task from recents. System.exit runs even if
     * finishing throws.
     */
    public static void quitApp() {
        if (m_activity == null) return;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        m_activity.finishAndRemoveTask();
                    } else {
                        m_activity.finishAffinity();
                    }
                    System.exit(0); 
                } catch (Exception e) {
                    Log.e("SberQML", "Error exiting app", e);
                    System.exit(0);
                }
            }
        });
    }
    /**
     * Removing both entries makes hasSavedBiometricPin return false. The keystore key is left in
     * place, and apply writes to disk asynchronously.
     */
    public static void clearBiometricData() {
        if (m_activity == null) return;
        try {
            android.content.SharedPreferences prefs = m_activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.remove("EncryptedPIN");
            editor.remove("IV");
            editor.apply();
        } catch (Exception e) {
            Log.e("SberBiometry", "Error clearing data", e);
        }
    }
    /**
     * True only on API 23+ with fingerprint hardware and at least one enrolled fingerprint. Any
     * exception from the service yields false.
     */
    public static boolean isFingerprintAvailable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.d("below M", "below M");
            return false;
        }

        Activity activity = m_activity;
        if (activity == null) {
            Log.d("null a", "null a");
            return false;
        }

        try {
            FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
            return fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        } catch (Exception e) {
            Log.d("Exception", "Exception");
            return false;
        }
    }
    /**
     * Both entries are needed because decrypting the PIN requires the IV that was produced when it
     * was encrypted.
     */
    public static boolean hasSavedBiometricPin() {
        Activity activity = m_activity;
        if (activity == null) return false;
        android.content.SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return prefs.contains("EncryptedPIN") && prefs.contains("IV");
    }

    /**
     * Implemented in native code. Every outcome of startBiometricAuth arrives here with the
     * caller's mode echoed back; after a successful decrypt the message is the PIN itself.
     */
    public static native void onBiometricResult(boolean success, String message, int mode);

    /**
     * load(null) initializes the Android Keystore before it is queried. Because user
     * authentication is required, the key can only be used by an operation authorized through the
     * CryptoObject given to authenticate.
     */
    private static void generateKey() throws Exception {
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(KEY_NAME)) {
            javax.crypto.KeyGenerator keyGenerator = javax.crypto.KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            keyGenerator.init(new android.security.keystore.KeyGenParameterSpec.Builder(
                    KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        }
    }

    /**
     * Each call first makes sure the key exists. Encrypt mode lets init choose a fresh random IV,
     * read later with getIV. Decrypt mode must reuse the IV stored with the ciphertext, so it
     * throws "IV not found" when none is saved.
     */
    private static javax.crypto.Cipher getCipher(boolean isEncrypt) throws Exception {
        generateKey();
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        javax.crypto.SecretKey secretKey = (javax.crypto.SecretKey) keyStore.getKey(KEY_NAME, null);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(
                KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7);

        if (isEncrypt) {
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey);
        } else {
            android.content.SharedPreferences prefs = m_activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String ivString = prefs.getString("IV", "");
            if (ivString.isEmpty()) throw new Exception("IV not found");
            byte[] iv = android.util.Base64.decode(ivString, android.util.Base64.DEFAULT);

            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey,
                    new javax.crypto.spec.IvParameterSpec(iv));
        }
        return cipher;
    }

    // mode 1 encrypts and stores pinToSave, any other mode decrypts the stored PIN
    public static void startBiometricAuth(final int mode, final String pinToSave) {
        // Even when fingerprints are unsupported, the caller learns the result through
        // onBiometricResult rather than a return value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onBiometricResult(false, "Old Android version", mode);
            return;
        }

        // m_activity is not checked here and must already be set. Cipher setup and the
        // authenticate call run on the UI thread.
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isEncryptMode = (mode == 1);
                    // init succeeds without a fingerprint; only doFinal needs the authenticated
                    // key, which is why it runs in the success callback.
                    javax.crypto.Cipher cipher = getCipher(isEncryptMode);
                    FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                    FingerprintManager fingerprintManager = (FingerprintManager) m_activity.getSystemService(Context.FINGERPRINT_SERVICE);

                    cancellationSignal = new CancellationSignal();

                    fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                            try {
                                // This is the cipher the fingerprint unlocked. Calling doFinal on
                                // any other instance of the key would be refused.
                                javax.crypto.Cipher resultCipher = result.getCryptoObject().getCipher();
                                android.content.SharedPreferences prefs = m_activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                android.content.SharedPreferences.Editor editor = prefs.edit();

                                if (mode == 1) {
                                    byte[] encryptedBytes = resultCipher.doFinal(pinToSave.getBytes("UTF-8"));
                                    // Returns the IV chosen at init. It is stored beside the
                                    // ciphertext so getCipher can later rebuild a matching decrypt
                                    // cipher.
                                    byte[] iv = resultCipher.getIV();
                                    editor.putString("EncryptedPIN", android.util.Base64.encodeToString(encryptedBytes, android.util.Base64.DEFAULT));
                                    editor.putString("IV", android.util.Base64.encodeToString(iv, android.util.Base64.DEFAULT));
                                    editor.apply();
                                    onBiometricResult(true, "PIN Saved", mode);
                                } else {
                                    String savedEncrypted = prefs.getString("EncryptedPIN", "");
                                    if (savedEncrypted.isEmpty()) throw new Exception("No PIN saved");
                                    byte[] enc = android.util.Base64.decode(savedEncrypted, android.util.Base64.DEFAULT);
                                    byte[] decrypted = resultCipher.doFinal(enc);
                                    String originalPin = new String(decrypted, "UTF-8");
                                    onBiometricResult(true, originalPin, mode);
                                }
                            } catch (Exception e) {
                                // Any failure in either branch, including a null pinToSave or a
                                // missing stored PIN, is reported with the prefix "Crypto Error: "
                                // followed by the exception message.
                                onBiometricResult(false, "Crypto Error: " + e.getMessage(), mode);
                            }
                        }

                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            // A cancellation, whether from cancelBiometricAuth or the system,
                            // produces no native callback; every other error message is forwarded.
                            if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                                onBiometricResult(false, errString.toString(), mode);
                            }
                        }
                        // A non-matching finger does not end the session. The sensor keeps
                        // listening until success or an error, so nothing is reported here.
                        @Override
                        public void onAuthenticationFailed() {
                        }
                    }, null);
                } catch (Exception e) {
                    Log.e("SberBiometry", "Error init", e);
                    // Setup failures are reported with the prefix "Init Error: ", for example a
                    // missing IV in decrypt mode or a fingerprint service that returned null.
                    onBiometricResult(false, "Init Error: " + e.getMessage(), mode);
                }
            }
        });
    }
    /**
     * Does nothing when no authentication has started or the latest one is already cancelled.
     */
    public static void cancelBiometricAuth() {
        if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
            cancellationSignal.cancel();
        }
    }
}
