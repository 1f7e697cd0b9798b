/*
 * Translates between the app's record bean and system calendar events in both directions.
 * buildReminderBean copies one Calendar Provider event row into a record and calls parseRRule to
 * turn its RRULE into the record's cycle and cycleWeek codes. applyTaskReminder goes the other
 * way: it fills a TaskReminderBean from a record and uses buildRRule for the repeat. All-day days
 * are UTC midnights on the event side and local midnights in the record's end_date, so each
 * direction converts between the two.
 */
package cn.ralvitor.ecalendar.tools.task.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;

import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataRecordBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.SysCalendarDataBean;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Converts between a record (NoteTableDataBean, lineType 3) and an event of the system calendar.
 * Repeats: yearly is cycle 1, monthly cycle 2, weekly cycle 3 with the weekday mask of
 * EventReminderUtil.hasWeekBit (Monday 64 ... Saturday 2, Sunday 1), daily cycle 3 with all
 * seven bits (127).
 */
public class TaskReminderUtil {

    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, so index 0 is Sunday; the two arrays must stay parallel
     * because parseRRule and buildRRule find a day's bit by its position in WEEK_DAYS, e.g. index
     * 1 pairs "MO" with 64.
     */
    private static final String[] WEEK_DAYS = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
    private static final int[] WEEK_BITS = { 1, 64, 32, 16, 8, 4, 2 };

    /**
     * Fills record from the event row the cursor stands on, for the occurrence from startMillis
     * to endMillis, and returns record.beanToString(), or "" when the cursor has no row.
     */
    public static String buildReminderBean(Context context, NoteTableDataBean record, Cursor cursor, long startMillis, long endMillis) {
        // A null, closed or empty cursor yields "" and leaves record untouched.
        if (cursor == null || cursor.isClosed() || cursor.getCount() <= 0) {
            return "";
        }
        // A fresh cursor sits before its first row; otherwise the row the cursor already stands on
        // is read.
        if (cursor.isBeforeFirst()) {
            cursor.moveToFirst();
        }
        boolean allDay = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.ALL_DAY)) != 0;
        record.id = (int) cursor.getLong(cursor.getColumnIndex(CalendarContract.Events._ID));
        record.sid = "";
        // These fixed values mark the record as a system-calendar item with solar dates; isNormal
        // 1 also tells applyTaskReminder to skip the lunar conversion when writing it back.
        record.flag = 5;
        record.isSyn = 1;
        record.lineType = 3;
        record.sub_catid = 1000;
        record.isSysCalendar = true;
        record.isNormal = 1;
        record.title = valueOf(cursor, CalendarContract.Events.TITLE);
        record.note = valueOf(cursor, CalendarContract.Events.DESCRIPTION);
        record.isRing = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.HAS_ALARM)) != 0 ? 1 : 0;
        record.ring = "";
        record.otherData = "";

        // all-day events are stored on UTC midnights: their dates are read in UTC
        Calendar calendar = allDay ? Calendar.getInstance(TimeZone.getTimeZone("UTC")) : Calendar.getInstance();
        // Dates come from startMillis, not from a column, so a repeating event yields the dates of
        // the occurrence passed in.
        calendar.setTimeInMillis(startMillis);
        record.syear = calendar.get(Calendar.YEAR);
        record.smonth = calendar.get(Calendar.MONTH) + 1;
        record.sdate = calendar.get(Calendar.DATE);
        record.shour = allDay ? 0 : calendar.get(Calendar.HOUR_OF_DAY);
        record.sminute = allDay ? 0 : calendar.get(Calendar.MINUTE);
        record.nyear = record.syear;
        record.nmonth = record.smonth;
        record.ndate = record.sdate;
        record.nhour = record.shour;
        record.nminute = record.sminute;
        record.time = startMillis;
        // The repeat is reset to none first; parseRRule returns without changes on an empty rule,
        // so a non-repeating event keeps cycle 0.
        record.cycle = 0;
        record.cycleWeek = 0;

        DataRecordBean data = new DataRecordBean();
        data.is_allday = allDay ? 1 : 0;
        if (allDay) {
            // the last day of the event, at local midnight
            Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // The provider's all-day end is the exclusive UTC midnight after the last day, so one
            // millisecond earlier lands on the last day; for a one-day event that is the start day
            // itself. Math.max stops an end at or before the start from moving back past the
            // start.
            end.setTimeInMillis(Math.max(startMillis, endMillis - 1));
            Calendar local = Calendar.getInstance();
            // clear() drops the current time of day, so set() gives local midnight with zero
            // seconds and milliseconds.
            local.clear();
            local.set(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DATE));
            data.end_date = local.getTimeInMillis();
        } else {
            data.end_date = endMillis;
        }
        data.place.address = valueOf(cursor, CalendarContract.Events.EVENT_LOCATION);
        record.recordData = data;
        // Must run after recordData is attached and the s-date fields are set: UNTIL is written
        // into recordData.stop_date and the weekly fallback reads syear, smonth and sdate.
        parseRRule(valueOf(cursor, CalendarContract.Events.RRULE), record);
        // Serialised only after parseRRule so the stop date is included.
        record.data = record.getRecordDataStr();

        SysCalendarDataBean where = new SysCalendarDataBean();
        where.calendarId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID));
        where.calendarAccount = valueOf(cursor, CalendarContract.Events.ACCOUNT_NAME);
        where.colorIntValue = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.DISPLAY_COLOR));
        record.sysCalendarData = where;
        return record.beanToString();
    }

    private static String valueOf(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return "";
        }
        return cursor.getString(index);
    }

    /**
     * Reads FREQ, BYDAY, INTERVAL and UNTIL from a semicolon-separated rule and ignores other
     * parts; a later duplicate key overrides an earlier one, and an unknown FREQ leaves cycle and
     * cycleWeek unchanged.
     */
    static void parseRRule(String rule, NoteTableDataBean record) {
        if (TextUtils.isEmpty(rule)) {
            return;
        }
        String freq = "";
        String byDay = "";
        String until = "";
        int interval = 1;
        for (String part : rule.split(";")) {
            if (part.startsWith("FREQ=")) {
                freq = part.substring("FREQ=".length());
            } else if (part.startsWith("BYDAY=")) {
                byDay = part.substring("BYDAY=".length());
            } else if (part.startsWith("INTERVAL=")) {
                try {
                    interval = Integer.parseInt(part.substring("INTERVAL=".length()));
                } catch (NumberFormatException e) {
                    // A non-numeric INTERVAL counts as 1, which selects the plain repeat codes
                    // below.
                    interval = 1;
                }
            } else if (part.startsWith("UNTIL=")) {
                until = part.substring("UNTIL=".length());
            }
        }
        if (!TextUtils.isEmpty(until) && record.recordData != null) {
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
                    until.length() > 8 ? "yyyyMMdd'T'HHmmss" : "yyyyMMdd", java.util.Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                record.recordData.stop_date = format.parse(until).getTime();
            } catch (java.text.ParseException e) {
                // unreadable end: the repeat is kept without one
            }
        }
        // Interval rules are checked first, so only INTERVAL of 2 or more picks cycles 5, 7 or 4;
        // e.g. FREQ=WEEKLY;INTERVAL=2 gives cycle 7 and cycleWeek 2, and its BYDAY is dropped.
        if ("DAILY".equals(freq) && interval > 1) {
            record.cycle = 5;
            record.cycleWeek = interval;
        } else if ("WEEKLY".equals(freq) && interval > 1) {
            record.cycle = 7;
            record.cycleWeek = interval;
        } else if ("MONTHLY".equals(freq) && interval > 1) {
            record.cycle = 4;
            record.cycleWeek = interval;
        } else if ("DAILY".equals(freq)) {
            record.cycle = 3;
            // All seven weekday bits, which buildRRule turns back into FREQ=DAILY.
            record.cycleWeek = 127;
        } else if ("WEEKLY".equals(freq)) {
            record.cycle = 3;
            int mask = 0;
            // BYDAY=MO,WE gives 64 | 16 = 80; an empty BYDAY splits into one empty string that
            // matches no day.
            for (String day : byDay.split(",")) {
                // "2MO" style prefixes are ignored: only the weekday counts
                String name = day.length() >= 2 ? day.substring(day.length() - 2) : day;
                for (int i = 0; i < WEEK_DAYS.length; i++) {
                    if (WEEK_DAYS[i].equals(name)) {
                        mask |= WEEK_BITS[i];
                    }
                }
            }
            // Without a usable BYDAY the repeat falls on the weekday of the start date; a Sunday
            // start gives DAY_OF_WEEK 1, index 0, bit 1.
            if (mask == 0) {
                Calendar c = Calendar.getInstance();
                c.set(record.syear, record.smonth - 1, record.sdate);
                mask = WEEK_BITS[c.get(Calendar.DAY_OF_WEEK) - 1];
            }
            record.cycleWeek = mask;
        } else if ("MONTHLY".equals(freq)) {
            record.cycle = 2;
        } else if ("YEARLY".equals(freq)) {
            record.cycle = 1;
        }
    }

    /**
     * The RRULE of a record's repeat; "" for none. Weekly masks become BYDAY lists, the full mask
     * a daily rule; every N days/weeks/months (cycles 5, 7, 4) carry INTERVAL=N, daily (6) is
     * FREQ=DAILY. A stop date becomes UNTIL.
     */
    static String buildRRule(NoteTableDataBean record) {
        String rule;
        switch (record.cycle) {
            case 1:
                rule = "FREQ=YEARLY";
                break;
            case 2:
                rule = "FREQ=MONTHLY";
                break;
            case 3:
                // Any mask with all seven low bits set counts as daily; otherwise days are listed
                // Sunday first, so mask 80 gives FREQ=WEEKLY;BYDAY=MO,WE.
                if ((record.cycleWeek & 127) == 127) {
                    rule = "FREQ=DAILY";
                } else {
                    StringBuilder days = new StringBuilder();
                    for (int i = 0; i < WEEK_DAYS.length; i++) {
                        if ((record.cycleWeek & WEEK_BITS[i]) != 0) {
                            days.append(days.length() > 0 ? "," : "").append(WEEK_DAYS[i]);
                        }
                    }
                    // A mask with no day bits yields plain weekly, letting the provider use the
                    // start's weekday.
                    rule = days.length() > 0 ? "FREQ=WEEKLY;BYDAY=" + days : "FREQ=WEEKLY";
                }
                break;
            case 4:
                // Math.max keeps INTERVAL at least 1 when cycleWeek is 0 or negative.
                rule = "FREQ=MONTHLY;INTERVAL=" + Math.max(1, record.cycleWeek);
                break;
            case 5:
                rule = "FREQ=DAILY;INTERVAL=" + Math.max(1, record.cycleWeek);
                break;
            case 6:
                rule = "FREQ=DAILY";
                break;
            case 7:
                rule = "FREQ=WEEKLY;INTERVAL=" + Math.max(1, record.cycleWeek);
                break;
            default:
                // Cycle 0 or any unknown code means no repeat, and no UNTIL is added.
                return "";
        }
        if (record.recordData != null && record.recordData.stop_date > 0) {
            // Written as a UTC date-time ending in Z, the long form parseRRule reads back.
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", java.util.Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            rule += ";UNTIL=" + format.format(new java.util.Date(record.recordData.stop_date));
        }
        return rule;
    }

    /**
     * Fills bean with the event the record describes: where it lives (record.sysCalendarData),
     * text, start and end, repeat, and one alert reminder advance/60 minutes ahead when the
     * record rings. Lunar start dates are turned to Gregorian. modifyWhich is the kind of change
     * saveEvent will make and does not change the values.
     */
    public static void applyTaskReminder(Context context, TaskReminderBean bean, NoteTableDataBean record, int modifyWhich) {
        // A record without sysCalendarData keeps whatever calendar the bean already holds.
        if (record.sysCalendarData != null) {
            bean.calendarData = record.sysCalendarData;
        }
        bean.title = record.title == null ? "" : record.title;
        bean.description = record.note == null ? "" : record.note;
        bean.location = record.recordData != null && record.recordData.place != null ? record.recordData.place.address : "";
        bean.allDay = record.recordData != null && record.recordData.is_allday == 1;

        int year = record.syear;
        int month = record.smonth;
        int date = record.sdate;
        // isNormal 0 means the stored start is lunar; it is turned into a Gregorian year, month
        // and day first.
        if (record.isNormal == 0) {
            long[] solar = new CnNongLiManager().nongliToGongli(year, month, date, false);
            year = (int) solar[0];
            month = (int) solar[1];
            date = (int) solar[2];
        }
        if (bean.allDay) {
            // All-day starts are UTC midnights, the form buildReminderBean reads with a UTC
            // calendar.
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.clear();
            utc.set(year, month - 1, date);
            bean.startMillis = utc.getTimeInMillis();
            int days = 1;
            // bean.allDay is true only when recordData is non-null, so this access is covered;
            // end_date holds the local midnight of the last day.
            if (record.recordData.end_date > 0) {
                Calendar local = Calendar.getInstance();
                local.setTimeInMillis(record.recordData.end_date);
                Calendar endDay = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                endDay.clear();
                endDay.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DATE));
                // E.g. start on day D and end_date at local midnight of D+2: the difference is 2
                // days, plus 1 gives 3, so endMillis is the exclusive UTC midnight after D+2. An
                // end before the start still gives one day.
                days = (int) Math.max(1, (endDay.getTimeInMillis() - bean.startMillis) / DateUtils.DAY_IN_MILLIS + 1);
            }
            bean.endMillis = bean.startMillis + days * DateUtils.DAY_IN_MILLIS;
        } else {
            Calendar local = Calendar.getInstance();
            local.clear();
            // clear() first so seconds and milliseconds are zero.
            local.set(year, month - 1, date, record.shour, record.sminute);
            bean.startMillis = local.getTimeInMillis();
            long end = record.recordData != null ? record.recordData.end_date : 0;
            // An end not after the start is replaced by start plus one hour.
            bean.endMillis = end > bean.startMillis ? end : bean.startMillis + DateUtils.HOUR_IN_MILLIS;
        }
        bean.rrule = buildRRule(record);
        bean.hasAlarm = record.isRing != 0;
        // Cleared so a repeated call on the same bean does not pile up reminders.
        bean.reminderItems.clear();
        if (bean.hasAlarm) {
            // advance 900 gives a 15-minute reminder; a negative advance gives 0.
            bean.reminderItems.add(TaskReminderBean.ReminderItem.create((int) (Math.max(0, record.advance) / 60),
                    CalendarContract.Reminders.METHOD_ALERT));
        }
    }
}
