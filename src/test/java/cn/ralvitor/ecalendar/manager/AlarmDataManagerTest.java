/*
 * Tests AlarmDataManager's alarm-time arithmetic and its loading of stored alarms under
 * Robolectric. calcAlarmTime is checked in two modes, a fixed date and a list of weekday digits,
 * against times built by at. getNextWorkdayDate is checked against holiday rows written to
 * HolidayDatabase. loadAlarms and getAlarm are checked against rows that saveAlarm inserts through
 * CalendarDbManager. The weekday and alarm cases compute their expectations from the current date,
 * so they hold on whatever day the tests run.
 */
package cn.ralvitor.ecalendar.manager;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.HolidayDatabase;
import cn.ralvitor.ecalendar.refactoring.bean.AlarmTableDataBean;
import cn.ralvitor.ecalendar.refactoring.gson.bean.HolidayBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

import static cn.ralvitor.ecalendar.service.ReminderTestSupport.app;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.syncClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlarmDataManagerTest {

    @Before
    public void setUp() {
        syncClock();
    }

    /**
     * Builds epoch milliseconds for a local date and time with seconds zeroed. The month argument
     * is 1-based, hence m - 1 for Calendar.
     */
    private static long at(int y, int m, int d, int h, int min) {
        Calendar c = Calendar.getInstance();
        c.set(y, m - 1, d, h, min, 0);
        // Without this, the millisecond left over from getInstance would make exact equality with
        // calcAlarmTime fail.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Monday 1 to Sunday 7 of c. */
    private static int weekday(Calendar c) {
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and (d + 5) % 7 + 1 remaps it. Sunday
        // 1 → 7, Monday 2 → 1, Saturday 7 → 6.
        return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    }

    @Test
    public void dateModeGivesThatDateAndTime() {
        // Mode 1 parses "year-month-day" and "hour:minute" without zero padding.
        assertEquals(at(2030, 1, 5, 7, 5), AlarmDataManager.calcAlarmTime(1, "2030-1-5", "7:5", false));
        // Passing true moves the result one day later, to 2030-1-6.
        assertEquals(at(2030, 1, 6, 7, 5), AlarmDataManager.calcAlarmTime(1, "2030-1-5", "7:5", true));
        // An empty date string gives 0 rather than a time.
        assertEquals(0, AlarmDataManager.calcAlarmTime(1, "", "7:5", false));
    }

    @Test
    public void repeatDaysGiveTheNextListedWeekdayStillAhead() {
        Calendar today = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Only tomorrow's weekday: tomorrow at 6:30.
        long next = AlarmDataManager.calcAlarmTime(2, "" + weekday(tomorrow), "6:30", false);
        // Mode 2 takes weekday digits in weekday()'s numbering and returns the first matching day
        // and time that is still ahead.
        assertEquals(at(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DATE), 6, 30), next);
        // Only today's weekday at a time already gone: a week later.
        Calendar week = Calendar.getInstance();
        week.add(Calendar.DATE, 7);
        // Today at 0:00 is already past except at the very instant of midnight, so the next match
        // is seven days on.
        next = AlarmDataManager.calcAlarmTime(2, "" + weekday(today), "0:0", false);
        assertEquals(at(week.get(Calendar.YEAR), week.get(Calendar.MONTH) + 1, week.get(Calendar.DATE), 0, 0), next);
        // An empty weekday list gives 0.
        assertEquals(0, AlarmDataManager.calcAlarmTime(2, "", "6:30", false));
    }

    @Test
    public void nextWorkdaySkipsHolidaysAndKeepsMakeUpDays() {
        // 2030-01-05 is a Saturday made a workday, 2030-01-07 a Monday off.
        HolidayDatabase db = HolidayDatabase.getInstance(app());
        HolidayBean makeUp = new HolidayBean();
        makeUp.date = 20300105;
        makeUp.status = 1;
        // Both rows use region "cn". Status 1 marks the Saturday as worked and status 0 marks the
        // Monday as off, as the comment above states.
        db.insertHoliday(makeUp, "cn");
        HolidayBean off = new HolidayBean();
        off.date = 20300107;
        off.status = 0;
        db.insertHoliday(off, "cn");
        AlarmDataManager manager = AlarmDataManager.getInstance(app());
        // The make-up Saturday is itself a workday, so it comes back unchanged.
        assertEquals("2030-1-5", manager.getNextWorkdayDate(2030, 1, 5, 8, 0));
        // Starting from Sunday the 6th, Monday the 7th is off, so the next workday is Tuesday the
        // 8th. Dates come back unpadded.
        assertEquals("2030-1-8", manager.getNextWorkdayDate(2030, 1, 6, 8, 0));
        // An ordinary Friday with no holiday row is returned as is.
        assertEquals("2030-1-4", manager.getNextWorkdayDate(2030, 1, 4, 8, 0));
    }

    /**
     * Inserts an alarm whose start and next fields both equal start, and returns insertEvent's row
     * id narrowed to int.
     */
    private int saveAlarm(int cycle, int cycleWeek, int isRing, Calendar start, String otherData) {
        AlarmTableDataBean a = new AlarmTableDataBean();
        a.lineType = 5;
        a.sub_catid = 5001;
        a.isRing = isRing;
        a.isNormal = 1;
        a.cycle = cycle;
        a.cycleWeek = cycleWeek;
        a.syear = a.nyear = start.get(Calendar.YEAR);
        a.smonth = a.nmonth = start.get(Calendar.MONTH) + 1;
        a.sdate = a.ndate = start.get(Calendar.DATE);
        a.shour = a.nhour = start.get(Calendar.HOUR_OF_DAY);
        a.sminute = a.nminute = start.get(Calendar.MINUTE);
        // data is rebuilt from the fields just set, so the stored string agrees with them.
        a.data = a.getAlarmDataStr();
        a.otherData = otherData;
        return (int) CalendarDbManager.getInstance(app()).insertEvent(a);
    }

    @Test
    public void snoozeTimeWinsAndPassedOrSwitchedOffAlarmsAreLeftOut() {
        Calendar hourAgo = Calendar.getInstance();
        hourAgo.add(Calendar.HOUR_OF_DAY, -1);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        long snoozeAt = new Date().getTime() + 7 * 60 * 1000;
        // The test treats cycle 3 with mask 0x7F (all seven bits, 127) as daily. otherData carries
        // a snooze time seven minutes from now.
        int daily = saveAlarm(3, 0x7F, 2, yesterday,
                EcalendarTableDataBean.getOtherDataContent2Save("" + snoozeAt, "", 0));
        // A one-off alarm whose only time was an hour ago.
        int passed = saveAlarm(0, 0, 2, hourAgo, "");
        // Same daily pattern as the first alarm, but isRing 0 instead of 2, which is the
        // switched-off case.
        int off = saveAlarm(3, 0x7F, 0, yesterday, "");

        AlarmDataManager manager = AlarmDataManager.getInstance(app());
        manager.loadAlarms(false);
        AlarmTableDataBean found = null;
        for (AlarmTableDataBean a : manager.getAlarms()) {
            // Neither the past alarm nor the switched-off one may appear among the loaded alarms.
            assertTrue(a.id != passed && a.id != off);
            if (a.id == daily) {
                found = a;
            }
        }
        assertTrue(found.snoozing);
        // The stored snooze time replaces the daily time as the next reminder.
        assertEquals(snoozeAt, found.nextRemindTimeMills);

        // Without the snooze the daily alarm rings at its time within the next day.
        CalendarDbManager.getInstance(app()).updateOtherDataForSave(daily);
        AlarmTableDataBean plain = AlarmDataManager.getAlarm(app(), daily);
        assertFalse(plain.snoozing);
        long wait = plain.nextRemindTimeMills - new Date().getTime();
        // The next daily occurrence lies strictly in the future and at most one day away.
        assertTrue(wait > 0 && wait <= 24 * 3600 * 1000L);
        // The hour and minute come from yesterday's start, which is the time of day at which the
        // test began.
        assertEquals(yesterday.get(Calendar.HOUR_OF_DAY), plain.nextHour);
        assertEquals(yesterday.get(Calendar.MINUTE), plain.nextMinute);
    }
}
