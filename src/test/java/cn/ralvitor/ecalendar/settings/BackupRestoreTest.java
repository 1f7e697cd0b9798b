/*
 * Exercises the backup format against the app's database. The first test drives the screens: it
 * backs up one record, deletes the table, opens the listed backup and restores it. The second uses
 * EcalendarBackupHelper directly to round-trip a note with its notebook and shows a second restore
 * adds nothing. The third restores from version 330 out of an ecalendarTask table made in place.
 * setUp mounts external storage, goes on Wi-Fi, resets to a fresh install and deletes leftover
 * backup files, so each test starts with an empty backup list.
 */
package cn.ralvitor.ecalendar.settings;

import static cn.ralvitor.ecalendar.sync.AccountTestSupport.app;
import static cn.ralvitor.ecalendar.sync.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.widget.ListView;

import cn.ralvitor.ecalendar.bean.EcalendarNoteBookGroupBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.EcalendarBackupHelper;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.sync.AccountTestSupport;
import cn.weather.cool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** A backup is written, the data deleted, the backup listed and restored; the format's round trip. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AccountTestSupport.onWifi();
        AccountTestSupport.freshInstall();
        // Old backup files would show in the list and break the count of 0 checked below.
        new File(AppConstants.rootDir + EcalendarBackupHelper.tableDataFileName).delete();
        new File(AppConstants.rootDir + EcalendarBackupHelper.noteGroupFileName).delete();
    }

    private static CalendarDbManager db() {
        return CalendarDbManager.getInstance(app());
    }

    /**
     * catId -1 gives lineType 3; any other catId gives lineType 1, a note in the notebook with
     * that id. The fixed start fields are what the count queries match after a restore.
     */
    private static EcalendarTableDataBean event(String title, int catId) {
        EcalendarTableDataBean e = new EcalendarTableDataBean();
        e.sid = "";
        e.flag = 5;
        e.lineType = catId == -1 ? 3 : 1;
        e.title = title;
        e.note = title;
        e.ring = "";
        e.data = "{}";
        e.otherData = "";
        e.catId = catId;
        e.syear = 2030;
        e.smonth = 8;
        e.sdate = 8;
        e.shour = 8;
        e.sminute = 30;
        e.time = System.currentTimeMillis();
        return e;
    }

    /**
     * Counts ecalendarTableData rows matching the where clause, with args bound to its ? marks;
     * the cursor is closed even when reading fails.
     */
    private static int count(String where, String... args) {
        Cursor c = db().getDatabase().rawQuery("select count(*) from ecalendarTableData where " + where, args);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void backUpDeleteListRestore() {
        // One record exists before the backup screen opens.
        db().insertEvent(event("体检", -1));
        final BackupAndRecoveryActivity hub = Robolectric.buildActivity(BackupAndRecoveryActivity.class).setup().get();
        final ListView backups = (ListView) hub.findViewById(R.id.lv_backups);
        assertEquals(0, backups.getAdapter().getCount());
        hub.findViewById(R.id.btn_backup_now).performClick();
        // The backup runs in the background; waitFor polls until the list shows it.
        waitFor("the backup listed", () -> backups.getAdapter().getCount() == 1);
        assertTrue(new File(AppConstants.rootDir + EcalendarBackupHelper.tableDataFileName).exists());

        // The table is wiped directly, so only the restore can bring the record back.
        db().getDatabase().delete("ecalendarTableData", null, null);
        assertEquals(0, count("title=?", "体检"));

        // Clicking the first backup must start the details screen with its extras.
        backups.performItemClick(backups.getAdapter().getView(0, null, backups), 0, 0);
        Intent details = shadowOf(hub).getNextStartedActivity();
        // The list passes format version 600, the same value the helper test restores from.
        assertEquals(600, details.getIntExtra("version", 0));
        final BackUpDetailsActivity detail = Robolectric.buildActivity(BackUpDetailsActivity.class, details).setup().get();
        final ListView rows = (ListView) detail.findViewById(R.id.lv_backUpData);
        // The adapter may be unset while the rows load, hence the null check.
        waitFor("the backup's rows", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        detail.findViewById(R.id.button1).performClick();
        // The details screen finishes once the restore is done.
        waitFor("the restore", () -> detail.isFinishing());
        // Every start field must come back as written.
        assertEquals(1, count("title=? and syear=2030 and smonth=8 and sdate=8 and shour=8 and sminute=30", "体检"));
    }

    @Test
    public void aNoteComesBackInItsNotebook() {
        EcalendarNoteBookGroupBean group = new EcalendarNoteBookGroupBean();
        group.labelName = "旅行";
        group.time = 1234L;
        // The inserted group's id becomes the note's catId.
        int groupId = (int) db().insertNoteBookGroup(group);
        db().insertEvent(event("行李清单", groupId));
        EcalendarBackupHelper helper = new EcalendarBackupHelper(app());
        // true from exportToZipBackFile means the backup files were written.
        assertTrue(helper.exportToZipBackFile(true));

        db().getDatabase().delete("ecalendarTableData", null, null);
        db().getDatabase().delete("ecalendarNoteBookGroup", null, null);
        // The restore reports 2 for the notebook and the note.
        assertEquals(2, helper.restoreFromVersion(600));
        Cursor c = db().queryNoteBookByLabel("旅行");
        assertTrue(c.moveToFirst());
        // The restored notebook may get a new id, so the note is matched by the id read here and
        // not by groupId; column 6 holds the group's time.
        int restoredGroup = c.getInt(0);
        assertEquals(1234L, c.getLong(6));
        c.close();
        // the note is put back in the notebook of that name
        assertEquals(1, count("title=? and catId=? and lineType=1", "行李清单", String.valueOf(restoredGroup)));
        // restoring again adds nothing
        assertEquals(0, new EcalendarBackupHelper(app()).restoreFromVersion(600));
    }

    @Test
    public void aTaskOfVersion330KeepsItsTime() {
        // Creates the older task table in the current database so the version 330 path has a row
        // to read.
        db().getDatabase().execSQL("create table ecalendarTask (id integer primary key, sid text, flag integer, isSync integer, taskName text,"
                + " syear integer, smonth integer, sdate integer, shour integer, sminute integer, eyear integer, emonth integer, edate integer,"
                + " ehour integer, eminute integer, nyear integer, nmonth integer, ndate integer, nhour integer, nminute integer, cycle integer,"
                + " cycleweek integer, isRing integer, color integer, isOpen integer, place text, people text, time long)");
        // Only some columns are filled; the restored row must keep this exact millisecond time.
        db().getDatabase().execSQL("insert into ecalendarTask (flag, taskName, syear, smonth, sdate, shour, sminute, time)"
                + " values (5, '复诊', 2023, 11, 14, 9, 0, 1699923600000)");
        assertEquals(1, new EcalendarBackupHelper(app()).restoreFromVersion(330));
        Cursor c = db().getDatabase().rawQuery("select time from ecalendarTableData where title=?", new String[] { "复诊" });
        assertTrue(c.moveToFirst());
        assertEquals(1699923600000L, c.getLong(0));
        c.close();
    }
}
