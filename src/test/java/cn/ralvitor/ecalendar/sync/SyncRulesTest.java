/*
 * Checks three sync behaviours against the UserServer. Each test starts from a fresh install with
 * a newly registered account whose sync id is kept in uid. The behaviours are a 45-item upload and
 * download in pages, a rename and a deletion from a second install merged by server id, and a
 * local edit dropped when the server lacks its id. Rows are written straight into
 * ecalendarTableData, by insertEvent or raw updates, then AccountTestSupport.sync runs SynService
 * until a database condition holds and the service has stopped itself. secondPhone wipes the
 * install and logs the same account in again.
 */
package cn.ralvitor.ecalendar.sync;

import static cn.ralvitor.ecalendar.sync.AccountTestSupport.inBackground;
import static cn.ralvitor.ecalendar.sync.AccountTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import stubs.user.UserServer;

/** The rules the sync rests on: paging both ways, edits and deletions merged by server id, error 40. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SyncRulesTest {
    private static final String PHONE = "13700137000";
    private static final String PASSWORD = "rules2024";
    private UserServer server;
    private String uid;

    @Before
    public void setUp() throws Exception {
        server = AccountTestSupport.startServer();
        AccountTestSupport.freshInstall();
        assertEquals("1000", inBackground(() -> AccountHelper.registerAccount(PHONE, PASSWORD, app())).status);
        uid = SyncSettings.getInstance(app()).getSyncId();
    }

    private static CalendarDbManager db() {
        return CalendarDbManager.getInstance(app());
    }

    /** A new schedule as the editors store it: flag 5 (new), not synced. */
    private static long addEvent(String title) {
        // An empty sid and isSyn 0 make the row look never uploaded. lineType 3 is the value the
        // tests' counts filter schedules by.
        EcalendarTableDataBean e = new EcalendarTableDataBean();
        e.sid = "";
        e.flag = 5;
        e.isSyn = 0;
        e.lineType = 3;
        e.title = title;
        e.note = "";
        e.ring = "";
        e.data = "{}";
        e.otherData = "";
        e.catId = -1;
        e.syear = 2031;
        e.smonth = 5;
        e.sdate = 20;
        e.shour = 9;
        e.time = System.currentTimeMillis();
        return db().insertEvent(e);
    }

    private static int count(String where, String... args) {
        // where is pasted into the SQL, so callers give fixed conditions and pass values through
        // args; count(*) always returns one row, so moveToFirst always succeeds.
        Cursor c = db().getDatabase().rawQuery("select count(*) from ecalendarTableData where " + where, args);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    private static String column(String column, String title) {
        Cursor c = db().getDatabase().rawQuery("select " + column + " from ecalendarTableData where title=?", new String[] { title });
        try {
            // The first row's value as text, or null when no row has that title; titles are unique
            // within each test.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private void syncUntil(String what, java.util.concurrent.Callable<Boolean> done) {
        AccountTestSupport.sync(what, done);
    }

    private void secondPhone() throws Exception {
        AccountTestSupport.freshInstall();
        // Login must succeed, and the account's sync id carries over to the wiped install.
        assertEquals("1000", inBackground(() -> AccountHelper.loginByAccount(PHONE, PASSWORD, app())).status);
    }

    @Test
    public void manyItemsGoUpAndComeDownInPages() throws Exception {
        for (int i = 0; i < 45; i++) {
            addEvent("日程" + i);
        }
        // 20 items a request: three requests up
        syncUntil("the upload", () -> count("isSyn=1 and lineType=3") == 45);
        assertEquals(45, server.items(uid).size());
        // Every uploaded row was given a server id.
        assertEquals(0, count("sid is null or sid=''"));

        secondPhone();
        // 20 a page down, until a page holds 5 or fewer
        syncUntil("the download", () -> count("lineType=3") == 45 && SyncSettings.getInstance(app()).getLastSyncTime() > 0);
        assertEquals(45, count("isSyn=1 and lineType=3"));
        long newest = 0;
        for (java.util.Map<String, Object> item : server.items(uid)) {
            newest = Math.max(newest, ((Number) item.get("tx")).longValue());
        }
        // The stored time must equal the largest tx among the server's items, i.e. the newest
        // item's stamp.
        assertEquals(newest, SyncSettings.getInstance(app()).getLastSyncTime());
    }

    @Test
    public void editsAndDeletionsMergeByServerId() throws Exception {
        addEvent("开会");
        addEvent("看牙");
        // Waits for both rows to be synced and both items on the server; only then does the local
        // sid hold the server id.
        syncUntil("the upload", () -> count("isSyn=1") >= 2 && server.items(uid).size() == 2);
        final String meetingSid = column("sid", "开会");

        // the second phone renames one and deletes the other
        secondPhone();
        // Both rows must arrive before they are changed.
        syncUntil("the download", () -> count("lineType=3") == 2);
        ContentValues renamed = new ContentValues();
        renamed.put("title", "开会（改到下午）");
        renamed.put("flag", 6);
        renamed.put("isSyn", 0);
        // Flag 6 with isSyn 0 marks the row as an edit waiting to go up; it is found by sid
        // because its title is being changed.
        db().getDatabase().update("ecalendarTableData", renamed, "sid=?", new String[] { meetingSid });
        ContentValues deleted = new ContentValues();
        deleted.put("flag", 7);
        deleted.put("isSyn", 0);
        // Flag 7 with isSyn 0 marks a deletion waiting to go up.
        db().getDatabase().update("ecalendarTableData", deleted, "title=?", new String[] { "看牙" });
        // Done when no row is left unsynced and the server holds one item.
        syncUntil("the changes up", () -> count("isSyn=0") == 0 && server.items(uid).size() == 1);
        // After the deletion went up, the row is also removed locally.
        assertEquals(0, count("title=?", "看牙"));

        // the server knows one item, renamed; its id did not change
        assertEquals(meetingSid, server.items(uid).get(0).get("id"));
        // The server's content now carries the new title.
        assertEquals("开会（改到下午）", ((java.util.Map<?, ?>) server.items(uid).get(0).get("content")).get("title"));
    }

    @Test
    public void anEditOfAnItemTheServerLostIsDropped() throws Exception {
        long id = addEvent("旧日程");
        ContentValues known = new ContentValues();
        known.put("sid", "s-gone");
        known.put("flag", 6);
        // Gives the row a server id the server never issued, with flag 6 as an edit; isSyn stays 0
        // from addEvent, so the sync tries to send it.
        db().getDatabase().update("ecalendarTableData", known, "id=?", new String[] { String.valueOf(id) });
        // error 40 deletes the row by its server id
        syncUntil("error 40", () -> count("title=?", "旧日程") == 0);
        // The edit was not sent up as a new item either.
        assertTrue(server.items(uid).isEmpty());
    }
}
