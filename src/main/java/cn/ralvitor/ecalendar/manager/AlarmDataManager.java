package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.refactoring.bean.AlarmTableDataBean;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Alarm clock data: the alarms (events with sub_catid 5001) and the moment each one rings next.
 * Day lists name weekdays 1 (Monday) to 7 (Sunday); dates are "y-m-d" with a 1-based month and
 * times "h:m", neither zero padded.
 */
public class AlarmDataManager {
    private static AlarmDataManager instance;
    private Context context;
    /**
     * Alarms that ring, each with nextRemindTimeMills in the future, as the last load left them.
     */
    public ArrayList<AlarmTableDataBean> alarmList = new ArrayList<AlarmTableDataBean>();
    private boolean loaded = false;

    private AlarmDataManager(Context context) {
        this.context = context;
    }

    public static synchronized AlarmDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new AlarmDataManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reloads alarmList from the database. Deleted rows (flag 7) are left out, and so are alarms
     * switched off (isRing 0) unless includeOff is set, and alarms with no time to ring any more
     * (a one-shot alarm whose time has passed).
     */
    public synchronized void loadAlarms(boolean includeOff) {
        ArrayList<AlarmTableDataBean> list = new ArrayList<AlarmTableDataBean>();
        Cursor c = CalendarDbManager.getInstance(context).queryAlarmEvents();
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    AlarmTableDataBean alarm = readAlarm(c);
                    if (alarm.flag == 7 || (alarm.isRing == 0 && !includeOff)) {
                        continue;
                    }
                    calcNextRemind(context, alarm);
                    if (alarm.nextRemindTimeMills > System.currentTimeMillis()) {
                        list.add(alarm);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        alarmList = list;
        loaded = true;
    }

    /**
     * The list of the last load; loads first when nothing has been loaded (see setLoaded).
     */
    public synchronized ArrayList<AlarmTableDataBean> getAlarms() {
        if (!loaded) {
            loadAlarms(false);
        }
        return new ArrayList<AlarmTableDataBean>(alarmList);
    }

    /**
     * false makes the next getAlarms reload from the database; true keeps alarmList as it is.
     */
    public synchronized void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * One alarm by id with its data, snooze state and next ring time, or null when the row is
     * gone. For a repeating alarm the n* date is set to today, the day it rings.
     */
    public static AlarmTableDataBean getAlarm(Context context, int id) {
        AlarmTableDataBean alarm = null;
        Cursor c = CalendarDbManager.getInstance(context).queryEventById(id);
        if (c != null) {
            if (c.moveToFirst()) {
                alarm = readAlarm(c);
                calcNextRemind(context, alarm);
                if (alarm.cycle != 0) {
                    Calendar today = Calendar.getInstance();
                    alarm.nyear = today.get(Calendar.YEAR);
                    alarm.nmonth = today.get(Calendar.MONTH) + 1;
                    alarm.ndate = today.get(Calendar.DATE);
                }
            }
            c.close();
        }
        return alarm;
    }

    /**
     * Mode 1: value is a date "y-m-d" and the result is that date at time. Mode 2: value is a day
     * list such as "1,2,3,4,5" and the result is the first of those weekdays at time that is still
     * ahead of now. fromTomorrow moves the date (mode 1) or the start of the search (mode 2) one
     * day on. Returns 0 for a value that can't be read or an empty day list.
     */
    public static long calcAlarmTime(int mode, String value, String time, boolean fromTomorrow) {
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(time)) {
            return 0;
        }
        try {
            String[] hm = time.split(":");
            int hour = Integer.parseInt(hm[0].trim());
            int minute = Integer.parseInt(hm[1].trim());
            Calendar c = Calendar.getInstance();
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            if (mode == 1) {
                String[] ymd = value.split("-");
                c.set(Integer.parseInt(ymd[0].trim()), Integer.parseInt(ymd[1].trim()) - 1,
                        Integer.parseInt(ymd[2].trim()), hour, minute);
                if (fromTomorrow) {
                    c.add(Calendar.DATE, 1);
                }
                return c.getTimeInMillis();
            }
            boolean[] days = new boolean[8];
            for (String day : value.split(",")) {
                if (!TextUtils.isEmpty(day.trim())) {
                    days[Integer.parseInt(day.trim())] = true;
                }
            }
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            if (fromTomorrow) {
                c.add(Calendar.DATE, 1);
            }
            long now = System.currentTimeMillis();
            // Eight days: today's weekday comes round again a week later when its time has passed.
            for (int i = 0; i < 8; i++) {
                if (days[weekdayNumber(c)] && c.getTimeInMillis() > now) {
                    return c.getTimeInMillis();
                }
                c.add(Calendar.DATE, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The first workday, from the given date on, at whose hour:min the time is still ahead of now,
     * as "y-m-d" (month 1-based). A day marked in the holiday table counts as it is marked (1 work,
     * 0 rest, e.g. a make-up Saturday or a holiday Monday); other days count by weekday, Monday to
     * Friday. Returns "" when none falls within a year.
     */
    public String getNextWorkdayDate(int year, int month, int day, int hour, int min) {
        String where = CalendarPreferences.getInstance(context).getWhereFes();
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, day, hour, min, 0);
        c.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < 366; i++) {
            if (c.getTimeInMillis() > now) {
                int y = c.get(Calendar.YEAR);
                int m = c.get(Calendar.MONTH) + 1;
                int d = c.get(Calendar.DATE);
                int status = HolidayManager.getHolidayStatus(context, y, m, d, where);
                boolean workday = status == 1 || (status != 0 && weekdayNumber(c) <= 5);
                if (workday) {
                    return y + "-" + m + "-" + d;
                }
            }
            c.add(Calendar.DATE, 1);
        }
        return "";
    }

    /**
     * Monday 1 to Sunday 7.
     */
    private static int weekdayNumber(Calendar c) {
        return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    }

    /**
     * cycleWeek holds Monday in bit 0x40 down to Saturday in 0x02 and Sunday in 0x01.
     */
    public static String weekBitsToDayList(int cycleWeek) {
        StringBuilder sb = new StringBuilder();
        for (int day = 1; day <= 7; day++) {
            int bit = day == 7 ? 0x01 : 0x80 >> day;
            if ((cycleWeek & bit) != 0) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(day);
            }
        }
        return sb.toString();
    }

    /**
     * Column order of CalendarDbManager.TableDataColumns.dataColumns.
     */
    private static AlarmTableDataBean readAlarm(Cursor c) {
        AlarmTableDataBean alarm = new AlarmTableDataBean();
        alarm.id = c.getInt(0);
        alarm.sid = c.getString(1);
        alarm.flag = c.getInt(2);
        alarm.isSyn = c.getInt(3);
        alarm.tx = c.getLong(4);
        alarm.lineType = c.getInt(5);
        alarm.title = c.getString(6) == null ? "" : c.getString(6);
        alarm.note = c.getString(7) == null ? "" : c.getString(7);
        alarm.catId = c.getInt(8);
        alarm.isRing = c.getInt(9);
        alarm.ring = c.getString(10);
        alarm.isNormal = c.getInt(11);
        alarm.syear = c.getInt(12);
        alarm.smonth = c.getInt(13);
        alarm.sdate = c.getInt(14);
        alarm.shour = c.getInt(15);
        alarm.sminute = c.getInt(16);
        alarm.nyear = c.getInt(17);
        alarm.nmonth = c.getInt(18);
        alarm.ndate = c.getInt(19);
        alarm.nhour = c.getInt(20);
        alarm.nminute = c.getInt(21);
        alarm.advance = c.getLong(22);
        alarm.cycle = c.getInt(23);
        alarm.cycleWeek = c.getInt(24);
        // A repeating alarm with no weekday set rings once, as AlarmFragment shows it.
        if (alarm.cycleWeek == 0) {
            alarm.cycle = 0;
        }
        alarm.data = c.getString(25) == null ? "" : c.getString(25);
        alarm.otherData = c.getString(26) == null ? "" : c.getString(26);
        alarm.time = c.getLong(27);
        alarm.sub_catid = c.getInt(28);
        alarm.format_versioncode = c.getInt(29);
        alarm.update_time = c.getLong(30);
        alarm.convert2DataBean(alarm.data);
        if (alarm.dataAlarmBean == null) {
            alarm.getAlarmDataStr();
        }
        return alarm;
    }

    /**
     * Sets snoozing, nextRemindTimeMills (0 when the alarm won't ring again), the next* fields and
     * jiangeDays. A snooze time still ahead wins; then a start day after today; then a one-shot
     * alarm's own date; then the next workday (skip holidays) or the next listed weekday.
     */
    private static void calcNextRemind(Context context, AlarmTableDataBean alarm) {
        long now = System.currentTimeMillis();
        alarm.loadSnoozeTime();
        long snoozeAt = 0;
        try {
            snoozeAt = Long.parseLong(alarm.snoozeAtTime);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        String time = alarm.shour + ":" + alarm.sminute;
        long next;
        Calendar start = Calendar.getInstance();
        start.set(alarm.syear, alarm.smonth - 1, alarm.sdate, 0, 0, 0);
        if (snoozeAt > now) {
            alarm.snoozing = true;
            next = snoozeAt;
        } else {
            alarm.snoozing = false;
            if (start.getTimeInMillis() > now) {
                next = calcAlarmTime(1, alarm.syear + "-" + alarm.smonth + "-" + alarm.sdate, time, false);
            } else if (alarm.cycle == 0) {
                next = calcAlarmTime(1, alarm.nyear + "-" + alarm.nmonth + "-" + alarm.ndate, time, false);
                if (next <= now) {
                    next = 0;
                }
            } else if (alarm.dataAlarmBean != null && alarm.dataAlarmBean.skip_holiday == 1) {
                Calendar today = Calendar.getInstance();
                String date = getInstance(context).getNextWorkdayDate(today.get(Calendar.YEAR),
                        today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE), alarm.shour, alarm.sminute);
                next = calcAlarmTime(1, date, time, false);
            } else {
                next = calcAlarmTime(2, weekBitsToDayList(alarm.cycleWeek), time, false);
            }
        }
        alarm.nextRemindTimeMills = next;
        if (next > 0) {
            Calendar n = Calendar.getInstance();
            n.setTimeInMillis(next);
            alarm.nextYear = n.get(Calendar.YEAR);
            alarm.nextMonth = n.get(Calendar.MONTH) + 1;
            alarm.nextDate = n.get(Calendar.DATE);
            alarm.nextHour = n.get(Calendar.HOUR_OF_DAY);
            alarm.nextMinute = n.get(Calendar.MINUTE);
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            n.set(Calendar.HOUR_OF_DAY, 0);
            n.set(Calendar.MINUTE, 0);
            n.set(Calendar.SECOND, 0);
            n.set(Calendar.MILLISECOND, 0);
            // Rounded, so a day with a daylight-saving shift still counts as one.
            alarm.jiangeDays = (int) Math.round((n.getTimeInMillis() - today.getTimeInMillis()) / 86400000.0);
        }
    }
}
