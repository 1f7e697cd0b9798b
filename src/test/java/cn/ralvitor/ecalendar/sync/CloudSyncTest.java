/*
 * Runs one full cloud round trip against the UserServer under Robolectric. The test registers,
 * saves a note through the note editor and runs SynService until the note is marked synced. It
 * then wipes the install, logs the same account in and runs a second sync that must bring the same
 * note back. setUp points the app at the server and wipes databases and preferences, so each test
 * starts logged out with no notes. The note helper reads the local database directly, and the
 * server's items are read per sync id.
 */
package cn.ralvitor.ecalendar.sync;

import static cn.ralvitor.ecalendar.sync.AccountTestSupport.app;
import static cn.ralvitor.ecalendar.sync.AccountTestSupport.inBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.ralvitor.ecalendar.tools.notebook.AddRichNoteActivity;
import cn.weather.cool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.List;
import java.util.Map;

import stubs.user.UserServer;

/** A note made on this install goes up to the cloud and comes down on a second, fresh install. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CloudSyncTest {
    private static final String PHONE = "13900139000";
    private static final String PASSWORD = "sync2024";
    private UserServer server;

    @Before
    public void setUp() throws Exception {
        // startServer must come before freshInstall: it drops HttpManager's cached instance so a
        // new client is built, and it sets Wi-Fi and a mounted SD card.
        server = AccountTestSupport.startServer();
        AccountTestSupport.freshInstall();
    }

    /** {sid, isSyn} of the note whose title line is this, or null. */
    private String[] note(String title) {
        // Reads columns by position: 1 is the server id, 3 the synced flag and 7 the title line,
        // giving the {sid, isSyn} pair. A change to this query's column order breaks the helper.
        Cursor c = CalendarDbManager.getInstance(app()).queryEventsByCategory(-2, 1);
        try {
            while (c.moveToNext()) {
                if (title.equals(c.getString(7))) {
                    return new String[] { c.getString(1), String.valueOf(c.getInt(3)) };
                }
            }
            // Null when no row matches, which the sync waits below poll for.
            return null;
        } finally {
            c.close();
        }
    }

    @Test
    public void aNoteGoesUpAndComesBackOnAFreshInstall() throws Exception {
        // The account calls block on the network, so inBackground runs them off the main thread;
        // the test expects status 1000. The sync id is kept to find this user's items on the
        // server and to compare after the second login.
        assertEquals("1000", inBackground(() -> AccountHelper.registerAccount(PHONE, PASSWORD, app())).status);
        String uid = SyncSettings.getInstance(app()).getSyncId();

        // the note editor saves a note and asks for a sync
        AddRichNoteActivity editor = Robolectric.buildActivity(AddRichNoteActivity.class).setup().get();
        ((EditText) editor.findViewById(R.id.editText_title)).setText("云端记事");
        ((EditText) editor.findViewById(R.id.editText1)).setText("两台手机都能看到");
        editor.findViewById(R.id.Button_save).performClick();
        // Runs the work the save click posted, so the start request for SynService exists before
        // it is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        // startedService drains Robolectric's queue of started services; the sync itself is then
        // run by hand.
        assertNotNull(AccountTestSupport.startedService(SynService.class));

        // Done only when the row exists with isSyn 1 and the service has stopped itself; each note
        // call is a fresh query.
        AccountTestSupport.sync("the upload", () -> note("云端记事") != null && "1".equals(note("云端记事")[1]));
        List<Map<String, Object>> items = server.items(uid);
        // Exactly one item, of type NOTE, whose id is the sid the local row was given, and whose
        // content carries the title as note.
        assertEquals(1, items.size());
        assertEquals("NOTE", items.get(0).get("type"));
        assertEquals(items.get(0).get("id"), note("云端记事")[0]);
        assertEquals("云端记事", ((Map<?, ?>) items.get(0).get("content")).get("note"));

        // a second phone: nothing on it, the same user logs in and syncs
        String firstDevice = CalendarSettings.getInstance(app()).getDeviceToken();
        AccountTestSupport.freshInstall();
        assertTrue(note("云端记事") == null);
        // A different device token shows the wipe also reset CalendarSettings.
        assertTrue(!firstDevice.equals(CalendarSettings.getInstance(app()).getDeviceToken()));
        assertEquals("1000", inBackground(() -> AccountHelper.loginByAccount(PHONE, PASSWORD, app())).status);
        // Logging in on the new install yields the same sync id as the registration.
        assertEquals(uid, SyncSettings.getInstance(app()).getSyncId());
        AccountTestSupport.sync("the download", () -> note("云端记事") != null);
        // The downloaded row keeps the server id and arrives already marked synced.
        assertEquals(items.get(0).get("id"), note("云端记事")[0]);
        assertEquals("1", note("云端记事")[1]);
        // nothing was sent back up as new
        assertEquals(1, server.items(uid).size());
    }
}
