/*
 * Covers the reminder rules behind schedule records. Advance seconds map to the editor's reminder
 * slots and names, are saved, and are expanded into ring times. Records written by a sync or
 * preloaded from a guide card must show and save correctly, and a closed detail screen must stop
 * its countdown. Repeats, repeat ends and lunar birthdays must find their next or last date. Each
 * test starts from RecordsTab.freshStart and ends with closeAll, so records and screens from one
 * test do not reach the next.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.EventReminderUtil;
import cn.ralvitor.ecalendar.common.PreloadHolder;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataRecordBean;
import cn.ralvitor.ecalendar.refactoring.gson.bean.RecordGuideNetBean;
import cn.ralvitor.ecalendar.tools.record.RecordsTab;
import cn.weather.cool.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;

/** The rules the record jobs rest on: reminder advances, repeats and a lunar birthday's next date. */
@RunWith(RobolectricTestRunner.class)
public class ReminderRulesTest {
    /**
     * The Robolectric application, used to build intents and to reach the shared CalendarDbManager
     * instance.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        RecordsTab.closeAll();
    }

    @Before
    public void setUp() {
        RecordsTab.freshStart();
    }

    @Test
    public void advanceMovesTheReminderBeforeTheStart() throws Exception {
        Intent intent = new Intent(context, AddRecordActivity.class).putExtra("type", 1)
                .putExtra("year", 2030).putExtra("month", 3).putExtra("date", 1);
        // openEditor also runs the keyboard-resize measuring the editor needs before it loads its
        // fields.
        AddRecordActivity editor = ScheduleRecordTest.openEditor(intent);
        // the reminder panel: 15 minutes and 1 day ahead
        boolean[] slots = editor.advancesToBools(new long[] { 900, 86400 });
        // For a timed schedule there are nine slots: 900 seconds lights index 3 and 86400 lights
        // index 6, and the other seven stay off.
        assertArrayEquals(new boolean[] { false, false, false, true, false, false, true, false, false }, slots);
        // Feeds the slots, their seconds and their joined names straight to the reminder callback
        // rather than through the panel's views.
        editor.noticeCallback.onSubmit(slots, new long[] { 900, 86400 }, editor.formatNoticeNames(slots));
        // The names are joined with a comma in slot order.
        assertEquals("提前15分钟,提前1天", editor.formatNoticeNames(slots));
        ((EditText) editor.findViewById(R.id.editText_content)).setText("交房租");
        editor.findViewById(R.id.btn_ok).performClick();
        // Runs the work the save posted to the main thread before the database is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Reads the saved schedule back by sub-category 8001, the same one the records inserted in
        // the other tests carry.
        Cursor c = CalendarDbManager.getInstance(context).queryEventsBySubCatId(8001);
        c.moveToFirst();
        NoteTableDataBean saved = new NoteTableDataBean();
        // Only the fields the expansion reads are copied, by column position; the indices follow
        // the table's column order.
        saved.isNormal = c.getInt(11);
        saved.syear = c.getInt(12);
        saved.smonth = c.getInt(13);
        saved.sdate = c.getInt(14);
        saved.shour = c.getInt(15);
        saved.sminute = c.getInt(16);
        saved.data = c.getString(25);
        assertEquals(2, c.getInt(9)); // rings
        c.close();
        // Both advances are kept, in seconds and in order, as a list in the record's JSON data.
        assertEquals("[900,86400]", new JSONObject(saved.data).getJSONArray("advances").toString());

        // one reminder per advance, each that far before the start
        ArrayList<EcalendarTableDataBean> reminders = EventReminderUtil.expandRepeatDates(saved, 2030, 3, 1, 0, 0, 0, false);
        assertEquals(2, reminders.size());
        Calendar start = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so the two calendars differ only by the
        // fields set and the difference is exact.
        start.clear();
        start.set(saved.syear, saved.smonth - 1, saved.sdate, saved.shour, saved.sminute);
        long[] expected = { 900, 86400 };
        for (int i = 0; i < 2; i++) {
            EcalendarTableDataBean r = reminders.get(i);
            Calendar ring = Calendar.getInstance();
            ring.clear();
            ring.set(r.nyear, r.nmonth - 1, r.ndate, r.nhour, r.nminute);
            // For example, the one-day advance must give a ring time exactly 86,400,000 ms before
            // the start.
            assertEquals(expected[i] * 1000, start.getTimeInMillis() - ring.getTimeInMillis());
        }
    }

    @Test
    public void anAllDayReminderConfirmedUnchangedStaysAsSaved() {
        // an all-day schedule on 2030-03-01 that rings two days ahead
        NoteTableDataBean r = new NoteTableDataBean();
        // Marks the record all-day in its structured data, which getRecordDataStr then writes into
        // the data string.
        r.recordData = new DataRecordBean();
        r.recordData.is_allday = 1;
        r.lineType = 8;
        r.sub_catid = 8001;
        r.title = "";
        r.note = "交房租";
        r.catId = -1;
        r.isNormal = 1;
        r.syear = 2030;
        r.smonth = 3;
        r.sdate = 1;
        r.isRing = 2;
        // Two days in seconds, 172800, stored as the single advance.
        r.advance = 2 * 86400;
        r.data = r.getRecordDataStr();
        int id = (int) CalendarDbManager.getInstance(context).insertEvent(r);

        AddRecordActivity editor = ScheduleRecordTest.openEditor(new Intent(context, AddRecordActivity.class)
                .putExtra("type", 1).putExtra("beanId", id));
        // Opens the reminder panel and submits it with no change in selection, the path that could
        // rewrite the advance from the panel's slots.
        editor.findViewById(R.id.ll_select_notice).performClick();
        editor.findViewById(R.id.btn_notice_submit).performClick();
        editor.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Cursor c = CalendarDbManager.getInstance(context).queryEventsBySubCatId(8001);
        c.moveToFirst();
        // Column 22 holds the advance, as the 172800 written above shows; it must come back
        // unchanged.
        assertEquals(2 * 86400, c.getLong(22));
        c.close();
    }

    @Test
    public void aSyncedTimedReminderWithoutPerSlotAdvancesOpensInItsDetailsAndTheEditor() {
        // a timed schedule as a sync stores it: it rings at its start, its data holds "advances":null
        NoteTableDataBean r = new NoteTableDataBean();
        r.lineType = 8;
        r.sub_catid = 8001;
        r.title = "";
        r.note = "交房租";
        r.catId = -1;
        r.isNormal = 1;
        r.syear = 2030;
        r.smonth = 3;
        r.sdate = 1;
        r.shour = 9;
        r.isRing = 2;
        // A null advances list with ringing on and no advance set: both screens must fall back to
        // the on-time label.
        r.data = "{\"advances\":null,\"is_allday\":0}";
        int id = (int) CalendarDbManager.getInstance(context).insertEvent(r);

        // its detail screen, the way into the editor, names the reminder too
        RecordsDetialsActivity detail = RecordsTab.open(RecordsDetialsActivity.class, new Intent(context,
                RecordsDetialsActivity.class).putExtra("noteId", id).putExtra("line_type", 8).putExtra("sub_catid", 8001));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("准时提醒", ((TextView) detail.findViewById(R.id.text_notice_type)).getText().toString());

        AddRecordActivity editor = ScheduleRecordTest.openEditor(new Intent(context, AddRecordActivity.class)
                .putExtra("type", 1).putExtra("beanId", id));
        // The loaded content shows the editor read the record despite the null list.
        assertEquals("交房租", ((EditText) editor.findViewById(R.id.editText_content)).getText().toString());
        assertEquals("准时提醒", ((TextView) editor.findViewById(R.id.text_notice_now)).getText().toString());
    }

    @Test
    public void aReminderTwoHoursAheadIsNamedInItsDetails() {
        // a synced timed schedule that rings two hours ahead, an advance the fixed list has no name for
        NoteTableDataBean r = new NoteTableDataBean();
        r.lineType = 8;
        r.sub_catid = 8001;
        r.note = "交房租";
        r.isNormal = 1;
        r.syear = 2030;
        r.smonth = 3;
        r.sdate = 1;
        r.shour = 9;
        r.isRing = 2;
        // 7200 seconds matches none of the fixed names, so the detail screen must build the
        // two-hour name from the value itself.
        r.data = "{\"advances\":[7200],\"is_allday\":0}";
        int id = (int) CalendarDbManager.getInstance(context).insertEvent(r);
        RecordsDetialsActivity detail = RecordsTab.open(RecordsDetialsActivity.class, new Intent(context,
                RecordsDetialsActivity.class).putExtra("noteId", id).putExtra("line_type", 8).putExtra("sub_catid", 8001));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("提前2小时", ((TextView) detail.findViewById(R.id.text_notice_type)).getText().toString());
    }

    @Test
    public void aGuideCardFillsANewSchedulesReminderAndRepeat() {
        // a guide card's schedule: 15 minutes ahead, every 3 days
        RecordGuideNetBean.PreloadData guide = new RecordGuideNetBean().new PreloadData();
        guide.content = "浇花";
        // The card carries its values as strings: 900 seconds ahead, and cycle type 5 with 3 in
        // cycle_week, shown as every 3 days.
        guide.advance = "900";
        guide.cycle_type = "5";
        guide.cycle_week = "3";
        // The editor takes the card from this static holder when the intent's preloadData flag is
        // true.
        PreloadHolder.preloadData = guide;
        AddRecordActivity editor = ScheduleRecordTest.openEditor(new Intent(context, AddRecordActivity.class)
                .putExtra("type", 1).putExtra("preloadData", true));
        assertEquals("提前15分钟", ((TextView) editor.findViewById(R.id.text_notice_now)).getText().toString());
        assertEquals("每 3 天", ((TextView) editor.findViewById(R.id.text_reply_now)).getText().toString());
        editor.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Cursor c = CalendarDbManager.getInstance(context).queryEventsBySubCatId(8001);
        c.moveToFirst();
        // Saved as numbers in the advance, cycle and cycle-week columns 22, 23 and 24.
        assertEquals(900, c.getLong(22));
        assertEquals(5, c.getInt(23)); // every 3 days
        assertEquals(3, c.getInt(24));
        c.close();
    }

    @Test
    public void aClosedDetailScreenStopsItsCountdown() {
        NoteTableDataBean r = new NoteTableDataBean();
        r.lineType = 8;
        r.sub_catid = 8001;
        r.note = "交房租";
        r.isNormal = 1;
        r.syear = 2030;
        r.smonth = 3;
        r.sdate = 1;
        r.isRing = 2;
        // An advance of 0 on a date in 2030 leaves the detail screen a pending countdown.
        r.data = "{\"advances\":[0],\"is_allday\":0}";
        int id = (int) CalendarDbManager.getInstance(context).insertEvent(r);
        ActivityController<RecordsDetialsActivity> detail = Robolectric.buildActivity(RecordsDetialsActivity.class, new Intent(context,
                RecordsDetialsActivity.class).putExtra("noteId", id).putExtra("line_type", 8).putExtra("sub_catid", 8001)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // hasMessages(0) looks for a queued message with what 0 on the screen's uiHandler.
        assertTrue(detail.get().uiHandler.hasMessages(0)); // it counts down to the reminder
        // Drives the lifecycle down to destroy; after that no countdown message may remain queued.
        detail.pause().stop().destroy();
        assertFalse(detail.get().uiHandler.hasMessages(0));
    }

    @Test
    public void allDayAdvancesAreWholeDays() {
        AddRecordActivity editor = ScheduleRecordTest.openEditor(new Intent(context, AddRecordActivity.class).putExtra("type", 1));
        // All-day schedules have six slots: one day lights index 2, and one week lights index 5,
        // the last.
        assertArrayEquals(new boolean[] { false, false, true, false, false, false }, editor.noticeToBools(86400));
        assertArrayEquals(new boolean[] { false, false, false, false, false, true }, editor.noticeToBools(7 * 86400));
        assertEquals("提前1周", editor.formatNoticeName(7 * 86400));
        // 9000 seconds is 2 hours 30 minutes, named with both units.
        assertEquals("提前2小时30分钟", editor.formatNoticeName(9000));
    }

    @Test
    public void repeatsFindTheNextOccurrence() {
        // weekly on Monday and Friday (0x40 | 0x04), searching from Saturday 2024-05-11
        int[] next = EventReminderUtil.calcNextOccurrence(true, 2024, 5, 11, false, 2024, 1, 1, 3, 0x44);
        assertArrayEquals(new int[] { 2, 2024, 5, 13 }, new int[] { next[0], next[1], next[2], next[3] });
        // every 3 days from 2024-05-01, searching from 2024-05-11: 05-13
        next = EventReminderUtil.calcNextOccurrence(true, 2024, 5, 11, false, 2024, 5, 1, 5, 3);
        assertArrayEquals(new int[] { 2, 2024, 5, 13 }, new int[] { next[0], next[1], next[2], next[3] });
        // monthly on the 31st: a 30-day month takes its last day
        next = EventReminderUtil.calcNextOccurrence(true, 2024, 4, 2, false, 2024, 1, 31, 2, 0);
        assertArrayEquals(new int[] { 28, 2024, 4, 30 }, new int[] { next[0], next[1], next[2], next[3] });
        // every month from 2024-01-31, searching from 2024-03-30: the 31st of March itself
        next = EventReminderUtil.calcNextOccurrence(true, 2024, 3, 30, false, 2024, 1, 31, 4, 1);
        assertArrayEquals(new int[] { 1, 2024, 3, 31 }, new int[] { next[0], next[1], next[2], next[3] });
        // a one-off on 2024-04-01 searched from 03-30 in Berlin, over the start of summer time: 2 days
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The default zone is process-wide, so it is set only around the call and restored in
        // finally.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // Cycle type 0 is a one-off; 30 March to 1 April crosses Berlin's 23-hour 31 March,
            // and the count must still be 2.
            next = EventReminderUtil.calcNextOccurrence(true, 2024, 3, 30, false, 2024, 4, 1, 0, 0);
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
        assertArrayEquals(new int[] { 2, 2024, 4, 1 }, new int[] { next[0], next[1], next[2], next[3] });
    }

    @Test
    public void lastOccurrenceBeforeTheRepeatEnds() {
        // monthly on 2024-03-10 09:00, ending 2024-04-20: last on 04-10
        NoteTableDataBean bean = new NoteTableDataBean();
        bean.recordData = new DataRecordBean();
        bean.isNormal = 1;
        // Cycle 2 repeats monthly: occurrences fall on 03-10 and 04-10, and 05-10 is past the
        // 04-20 stop.
        bean.cycle = 2;
        bean.syear = 2024;
        bean.smonth = 3;
        bean.sdate = 10;
        bean.shour = 9;
        // The stop date lives in the record's structured data as millis at local midnight.
        bean.recordData.stop_date = millis(2024, 4, 20, 0);
        // Both sides are cut to whole seconds before comparing, so leftover milliseconds don't
        // matter.
        assertEquals(millis(2024, 4, 10, 9) / 1000, EventReminderUtil.getRepeatTimeMillis(bean) / 1000);
        // lunar monthly on the 5th, a week ahead, ending lunar 2024-05-11: 五月初五 is 2024-06-10, so 06-03
        bean.isNormal = 0;
        bean.smonth = 1;
        bean.sdate = 5;
        // The week's advance is taken off the last occurrence: 2024-06-10 09:00 minus 7 days gives
        // 06-03 09:00.
        bean.advance = 7 * 86400;
        bean.recordData.stop_date = millis(2024, 6, 16, 0);
        assertEquals(millis(2024, 6, 3, 9) / 1000, EventReminderUtil.getRepeatTimeMillis(bean) / 1000);
    }

    /**
     * Local-time millis for a date and hour, with the month given 1-12 and minutes, seconds and
     * milliseconds zero.
     */
    private static long millis(int y, int m, int d, int h) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, h, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void lunarBirthdayFallsOnItsLunarDateEachYear() {
        // Used only to turn the lunar results into solar dates for checking.
        CnNongLiManager lunar = new CnNongLiManager();
        // 八月十五 birthday, seen from lunar 2024-08-10: five days later
        int[] next = EventReminderUtil.calcNextOccurrence(false, 2024, 8, 10, false, 1960, 8, 15, 1, 0);
        assertArrayEquals(new int[] { 5, 2024, 8, 15 }, new int[] { next[0], next[1], next[2], next[3] });
        // seen from lunar 2024-09-01 it is next lunar year's 八月十五, 2025-10-06 in the solar calendar
        next = EventReminderUtil.calcNextOccurrence(false, 2024, 9, 1, false, 1960, 8, 15, 1, 0);
        assertEquals(2025, next[1]);
        assertArrayEquals(new long[] { 2025, 10, 6 }, lunar.nongliToGongli(next[1], next[2], next[3], false));
        long[] from = lunar.nongliToGongli(2024, 9, 1, false);
        Calendar a = Calendar.getInstance();
        a.clear();
        a.set((int) from[0], (int) from[1] - 1, (int) from[2]);
        Calendar b = Calendar.getInstance();
        b.clear();
        b.set(2025, Calendar.OCTOBER, 6);
        // The day count must equal the solar gap, in whole days, from the search date's solar
        // equivalent to 2025-10-06.
        assertEquals((b.getTimeInMillis() - a.getTimeInMillis()) / 86400000L, next[0]);
    }
}
