/*
 * Exercises the JavaUtils bridge on a Robolectric device: contacts as JSON, clipboard text,
 * opening a file in a viewer, status bar colour and quitting. Every test first gives JavaUtils a
 * freshly started MyActivity. Contacts come from PhoneContacts, an in-memory SQLite table
 * registered under the contacts authority. Quitting is checked by turning System.exit into an
 * exception through a temporary security manager.
 */
package ru.ralbenix.SberQML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the bridge does on the device, called as the Qt side calls it: setActivity first, then the call. */
@RunWith(RobolectricTestRunner.class)
public class JavaUtilsTest {
    private MyActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        JavaUtils.setActivity(activity);
    }

    @Test
    public void contactsFollowTheFixedEntrySortedByNameOnePerNumberAsStrictJson() throws Exception {
        // Registering under ContactsContract.AUTHORITY sends the resolver's contact queries to
        // this table, whatever the URI.
        PhoneContacts phone = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // Борис and Zed share +79001, and only Zed is expected. Zed is the first of the two in
        // code-point order, since Cyrillic letters sort after Latin ones.
        phone.add("Борис", "+79001");
        phone.add("Zed", "+79001");
        // The quote and backslash names check that the bridge escapes them in its JSON.
        phone.add("Anna \"Ann\" Lee", "+79002");
        phone.add("C\\D", "+79003");

        // Parsing with Jackson fails the test on anything but strict JSON. Re-serialising with
        // toString makes the bridge's spacing irrelevant to the comparison.
        JsonNode contacts = new ObjectMapper().readTree(JavaUtils.getContacts());

        // In JSON, \" stands for one quote and \\ for one backslash. Here each is written with
        // extra Java escaping.
        assertEquals("[{\"name\":\"Разработчик SberQML\",\"number\":\"70000000000\"},"
                + "{\"name\":\"Anna \\\"Ann\\\" Lee\",\"number\":\"+79002\"},"
                + "{\"name\":\"C\\\\D\",\"number\":\"+79003\"},"
                + "{\"name\":\"Zed\",\"number\":\"+79001\"}]", contacts.toString());
    }

    @Test
    public void contactsWithoutAPhoneProviderAreTheFixedEntryAlone() throws Exception {
        // No provider is registered for the authority here, yet getContacts still returns the
        // fixed entry rather than failing.
        JsonNode contacts = new ObjectMapper().readTree(JavaUtils.getContacts());

        assertEquals(1, contacts.size());
        assertEquals("70000000000", contacts.get(0).get("number").asText());
    }

    @Test
    public void clipboardTextOrEmpty() {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("account", "40817810099910004312"));
        assertEquals("40817810099910004312", JavaUtils.getClipboardText());

        // An empty clipboard gives an empty string, not null.
        clipboard.clearPrimaryClip();
        assertEquals("", JavaUtils.getClipboardText());
    }

    @Test
    public void openFileStartsAViewerWithAReadableContentUri() {
        JavaUtils.openFile(new File(activity.getFilesDir(), "statement.pdf").getAbsolutePath());

        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The file sits directly in getFilesDir, so its URI is the provider's files path followed
        // by the file name.
        assertEquals("content://ru.ralbenix.GreenBank.provider/files/statement.pdf", viewer.getDataString());
        // Exactly these two flags: read access for the viewer and a new task.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, viewer.getFlags());
    }

    @Test
    public void openFileOutsideTheProviderPathsThrowsToTheCaller() {
        // A path outside the provider's configured directories is rejected, and the exception is
        // not caught by openFile.
        assertThrows(IllegalArgumentException.class, () -> JavaUtils.openFile("/etc/hosts"));
    }

    @Test
    public void statusBarTakesTheColourAndIconsFollowItsLuminance() {
        View decor = activity.getWindow().getDecorView();

        // 0x80 per channel is 128 of 255 and sets the light-status-bar flag. 0x7F is 127 and
        // clears it, so the luminance cutoff lies between these two greys.
        JavaUtils.setStatusBarColor(0xFF808080, activity);
        assertEquals(0xFF808080, activity.getWindow().getStatusBarColor());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);

        JavaUtils.setStatusBarColor(0xFF7F7F7F, activity);
        assertEquals(0xFF7F7F7F, activity.getWindow().getStatusBarColor());
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void quitAppFinishesAndExitsWithZero() {
        assertEquals(0, exitStatus(JavaUtils::quitApp));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quitGracefullyFinishesAndExitsWithZero() {
        // quitGracefully is an instance method, unlike the static quitApp.
        assertEquals(0, exitStatus(() -> new JavaUtils().quitGracefully()));
        assertTrue(activity.isFinishing());
    }

    /** Runs quit with System.exit stopped, and returns the status it asked for. */
    private static int exitStatus(Runnable quit) {
        // The previous manager is restored in finally, so later tests exit normally.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission keeps the rest of the code running, so only exit is
            // stopped.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitStopped(status);
            }
        });
        try {
            quit.run();
            // The return after fail is unreachable but needed, as the compiler does not know that
            // fail always throws.
            fail("System.exit was not called");
            return -1;
        } catch (ExitStopped e) {
            return e.status;
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /**
     * It is unchecked, so it leaves System.exit and quit.run without any throws clause.
     */
    private static class ExitStopped extends SecurityException {
        final int status;

        ExitStopped(int status) {
            this.status = status;
        }
    }

    /** Plays the phone's contacts: a table of names and numbers, queried as the resolver asks. */
    public static class PhoneContacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, which is discarded with each new provider.
            db = SQLiteDatabase.create(null);
            // The columns use the ContactsContract names so that a projection on
            // Phone.DISPLAY_NAME and Phone.NUMBER matches them.
            db.execSQL("CREATE TABLE phone (" + Phone.DISPLAY_NAME + " TEXT, " + Phone.NUMBER + " TEXT)");
            return true;
        }

        void add(String name, String number) {
            ContentValues row = new ContentValues();
            row.put(Phone.DISPLAY_NAME, name);
            row.put(Phone.NUMBER, number);
            db.insert("phone", null, row);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The URI is ignored. The caller's projection, selection and sort order are passed
            // straight to the phone table.
            return db.query("phone", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }
}
