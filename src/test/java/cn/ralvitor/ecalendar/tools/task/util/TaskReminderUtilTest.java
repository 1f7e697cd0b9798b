/*
 * Checks TaskReminderUtil's two-way mapping between NoteTableDataBean records and system-calendar
 * events. It covers repeat fields turned into RRULE strings and back, record times and ring
 * settings applied to a TaskReminderBean, and a cursor row laid out by
 * TaskReminderHelper.EVENT_PROJECTION read back into a record. The cursor tests fill rows by
 * position, so they depend on that projection's column order. The last test registers
 * ReadOnlyCalendar as the calendar provider, opens AddRecordActivity on event 42 and checks how a
 * refused write is reported; tearDown closes the screens RecordsTab opened.
 */
package cn.ralvitor.ecalendar.tools.task.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.EditText;

import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataRecordBean;
import cn.ralvitor.ecalendar.tools.ToolsTestSupport;
import cn.ralvitor.ecalendar.tools.notebook.AddRecordActivity;
import cn.ralvitor.ecalendar.tools.notebook.ScheduleRecordTest;
import cn.ralvitor.ecalendar.tools.record.RecordsTab;
import cn.weather.cool.R;

import org.junit.After;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

/** The conversions between a record and a system-calendar event, and the editor's save of one. */
@RunWith(RobolectricTestRunner.class)
public class TaskReminderUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a timed record starting at 9:30 on a Monday with the given cycle and cycleWeek, an
     * empty note and empty recordData, so each test varies only what it sets afterwards.
     */
    private static NoteTableDataBean record(int cycle, int cycleWeek) {
        NoteTableDataBean r = new NoteTableDataBean();
        r.syear = 2024;
        r.smonth = 5;
        r.sdate = 6; // a Monday
        r.shour = 9;
        r.sminute = 30;
        r.isNormal = 1;
        r.cycle = cycle;
        r.cycleWeek = cycleWeek;
        r.title = "standup";
        r.note = "";
        r.recordData = new DataRecordBean();
        return r;
    }

    @Test
    public void repeatsBecomeRulesAndComeBack() {
        // cycle picks the frequency: 0 gives no rule (empty string), 1 yearly, 2 monthly, 3 weekly
        // with cycleWeek as a weekday bitmask, 5 daily and 7 weekly. For 5 and 7, cycleWeek is the
        // interval.
        assertEquals("", TaskReminderUtil.buildRRule(record(0, 0)));
        assertEquals("FREQ=YEARLY", TaskReminderUtil.buildRRule(record(1, 0)));
        assertEquals("FREQ=MONTHLY", TaskReminderUtil.buildRRule(record(2, 0)));
        // In the bitmask Monday is 64, Wednesday 16 and Friday 4, so 84 gives MO,WE,FR; all seven
        // bits, 127, are written as a plain daily rule.
        assertEquals("FREQ=WEEKLY;BYDAY=MO,WE,FR", TaskReminderUtil.buildRRule(record(3, 64 + 16 + 4)));
        assertEquals("FREQ=DAILY", TaskReminderUtil.buildRRule(record(3, 127)));
        assertEquals("FREQ=DAILY;INTERVAL=3", TaskReminderUtil.buildRRule(record(5, 3)));
        assertEquals("FREQ=WEEKLY;INTERVAL=2", TaskReminderUtil.buildRRule(record(7, 2)));

        NoteTableDataBean r = record(0, 0);
        // Reading the rule back sets cycle 3 and the bitmask; Saturday and Sunday together sum to
        // 3.
        TaskReminderUtil.parseRRule("FREQ=WEEKLY;BYDAY=SA,SU", r);
        assertEquals(3, r.cycle);
        assertEquals(2 + 1, r.cycleWeek);
        TaskReminderUtil.parseRRule("FREQ=WEEKLY", r);
        // A weekly rule without BYDAY falls back to the start day's bit, which is Monday's 64.
        assertEquals(64, r.cycleWeek); // the start date's weekday
        TaskReminderUtil.parseRRule("FREQ=YEARLY;COUNT=3", r);
        // A COUNT part does not stop a yearly rule from mapping to cycle 1.
        assertEquals(1, r.cycle);
    }

    @Test
    public void stopDateEndsTheRule() {
        NoteTableDataBean r = record(2, 0);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        // stop_date is built in UTC, so the UNTIL value below is the same whatever the default
        // time zone; it is written in the basic UTC form ending in Z.
        utc.set(2024, Calendar.DECEMBER, 31, 15, 0, 0);
        r.recordData.stop_date = utc.getTimeInMillis();
        assertEquals("FREQ=MONTHLY;UNTIL=20241231T150000Z", TaskReminderUtil.buildRRule(r));
    }

    @Test
    public void eventTakesTimesAndOneAlertFromTheRecord() {
        NoteTableDataBean r = record(0, 0);
        r.isRing = 2;
        // advance is in seconds, and with isRing 2 the event gets an alarm: 15 * 60 becomes one
        // reminder 15 minutes ahead.
        r.advance = 15 * 60;
        TaskReminderBean event = new TaskReminderBean(context);
        TaskReminderUtil.applyTaskReminder(context, event, r, 0);
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(2024, Calendar.MAY, 6, 9, 30);
        assertEquals(start.getTimeInMillis(), event.startMillis);
        assertEquals(start.getTimeInMillis() + 3600000L, event.endMillis); // no end: one hour
        assertTrue(event.hasAlarm);
        assertEquals(1, event.reminderItems.size());
        assertEquals(15, event.reminderItems.get(0).getMinutes());

        r.isRing = 0;
        r.recordData.is_allday = 1;
        // The same event bean is reused, so this second apply with isRing 0 must clear the earlier
        // reminder; is_allday 1 switches it to all-day times.
        TaskReminderUtil.applyTaskReminder(context, event, r, 0);
        assertFalse(event.hasAlarm);
        assertTrue(event.reminderItems.isEmpty());
        // An all-day start falls on UTC midnight, so it is a whole multiple of 86400000 ms, and
        // the span is exactly one day.
        assertEquals(0, event.startMillis % 86400000L); // UTC midnight
        assertEquals(86400000L, event.endMillis - event.startMillis);
    }

    @Test
    public void recordIsReadFromTheEventRow() {
        // Values are matched to EVENT_PROJECTION by position, so this row must change whenever
        // that order does; the asserts show which columns land in which record field.
        MatrixCursor cursor = new MatrixCursor(TaskReminderHelper.EVENT_PROJECTION);
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(2024, Calendar.MAY, 8, 14, 0);
        cursor.addRow(new Object[] { 42L, 3L, "dentist", "bring the card", "Main street 5", start.getTimeInMillis(),
                start.getTimeInMillis() + 1800000L, null, 0, "FREQ=WEEKLY;BYDAY=WE", "Asia/Shanghai", 1, "me@example.com", 0xFF00FF00 });
        NoteTableDataBean r = new NoteTableDataBean();
        // The occurrence spans 30 minutes (1800000 ms), and the returned text must not be empty.
        String text = TaskReminderUtil.buildReminderBean(context, r, cursor, start.getTimeInMillis(), start.getTimeInMillis() + 1800000L);
        assertFalse(text.isEmpty());
        assertEquals(42, r.id);
        assertEquals(3, r.lineType);
        assertEquals("dentist", r.title);
        assertEquals("bring the card", r.note);
        assertEquals(14, r.shour);
        assertEquals(8, r.sdate);
        // BYDAY=WE reads back as weekly (cycle 3) with Wednesday's bit, 16.
        assertEquals(3, r.cycle);
        assertEquals(16, r.cycleWeek);
        assertEquals("Main street 5", r.recordData.place.address);
        assertEquals(3L, r.sysCalendarData.calendarId);
        assertEquals("me@example.com", r.sysCalendarData.calendarAccount);
    }

    @Test
    public void repeatIntervalAndEndAreReadBack() {
        MatrixCursor cursor = new MatrixCursor(TaskReminderHelper.EVENT_PROJECTION);
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(2024, Calendar.MAY, 8, 14, 0);
        // The rule has both an interval and an UNTIL end, so the round trip must keep both of
        // them.
        String rule = "FREQ=WEEKLY;INTERVAL=2;UNTIL=20241231T150000Z";
        cursor.addRow(new Object[] { 42L, 3L, "dentist", "", "", start.getTimeInMillis(),
                start.getTimeInMillis() + 1800000L, null, 0, rule, "Asia/Shanghai", 1, "me@example.com", 0xFF00FF00 });
        NoteTableDataBean r = new NoteTableDataBean();
        TaskReminderUtil.buildReminderBean(context, r, cursor, start.getTimeInMillis(), start.getTimeInMillis() + 1800000L);
        assertEquals(rule, TaskReminderUtil.buildRRule(r)); // saved back as it was read
    }

    @Test
    public void durationsAreRead() {
        // The durations are in milliseconds: P1D is 86400000, PT3600S is 3600000, P2WT1H is two
        // weeks plus one hour, and null gives 0.
        assertEquals(86400000L, TaskReminderHelper.parseDuration("P1D"));
        assertEquals(3600000L, TaskReminderHelper.parseDuration("PT3600S"));
        assertEquals(2 * 7 * 86400000L + 3600000L, TaskReminderHelper.parseDuration("P2WT1H"));
        assertEquals(0L, TaskReminderHelper.parseDuration(null));
        // A reminder item made with 5 and 0 uses the alert method.
        assertEquals(CalendarContract.Reminders.METHOD_ALERT, TaskReminderBean.ReminderItem.create(5, 0).getMethod());
    }

    /**
     * The system calendar of a phone that took WRITE_CALENDAR back: event 42 ("dentist", with a
     * reminder 15 minutes ahead) of calendar 3 is read, and every write is refused.
     */
    public static class ReadOnlyCalendar extends ContentProvider {
        /**
         * Written by whichever thread runs the write and polled by the test, hence volatile.
         */
        static volatile boolean refused;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection as its columns, while each row's values are
            // positional, so they must be in the order the code under test asks for.
            MatrixCursor c = new MatrixCursor(projection);
            // The first path segment picks the table. calendars gives calendar 3 with owner
            // access, events gives event 42 with no rule, and any other table gives one alert 15
            // minutes ahead.
            String table = uri.getPathSegments().get(0);
            if (table.equals("calendars")) {
                c.addRow(new Object[] { 3L, "me", 0xFF00FF00, 1, "me@example.com", "me@example.com",
                        CalendarContract.Calendars.CAL_ACCESS_OWNER });
            } else if (table.equals("events")) {
                c.addRow(new Object[] { 42L, 3L, "dentist", "", "", 1715148000000L, 1715149800000L, null, 0, null,
                        "Asia/Shanghai", 1, "me@example.com", 0xFF00FF00 });
            } else {
                c.addRow(new Object[] { 15, CalendarContract.Reminders.METHOD_ALERT });
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Each write first records the refusal, then throws a SecurityException, as a provider
            // without write permission would.
            refused = true;
            throw new SecurityException("no WRITE_CALENDAR");
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            refused = true;
            throw new SecurityException("no WRITE_CALENDAR");
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            refused = true;
            throw new SecurityException("no WRITE_CALENDAR");
        }
    }

    @After
    public void tearDown() {
        RecordsTab.closeAll();
    }

    @Test
    public void anEditTheCalendarRefusesIsToldAsNotSaved() throws Exception {
        RecordsTab.freshStart();
        // Registers ReadOnlyCalendar under the system calendar authority, so the editor's queries
        // and writes to CalendarContract URIs reach it.
        Robolectric.setupContentProvider(ReadOnlyCalendar.class, CalendarContract.AUTHORITY);
        // The extras open the editor on system-calendar event 42 at the same start time that the
        // provider returns for it.
        AddRecordActivity editor = RecordsTab.open(AddRecordActivity.class, new Intent(context, AddRecordActivity.class)
                .putExtra("isSysCalendar", true).putExtra("type", 1).putExtra("eventId", 42L)
                .putExtra("startMillis", 1715148000000L));
        ScheduleRecordTest.keyboardUpAndDown(editor);
        final EditText content = (EditText) editor.findViewById(R.id.editText_content);
        // Waits for the event to load; its title fills the content field.
        ToolsTestSupport.settle(() -> content.getText().toString().equals("dentist"));
        content.setText("dentist, bring the card");
        editor.findViewById(R.id.btn_ok).performClick();
        // The save is only known to have reached the provider once a write has been refused.
        ToolsTestSupport.settle(() -> ReadOnlyCalendar.refused);
        Thread.sleep(200); // the refused batch answers on the main thread
        ToolsTestSupport.settle(() -> true);
        // The toast says the change was not saved and asks the user to retry.
        assertEquals("未修改成功，请重试", ShadowToast.getTextOfLatestToast());
    }
}
