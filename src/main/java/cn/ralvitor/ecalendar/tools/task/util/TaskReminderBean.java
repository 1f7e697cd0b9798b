package cn.ralvitor.ecalendar.tools.task.util;

import android.content.Context;
import android.provider.CalendarContract;

import cn.ralvitor.ecalendar.refactoring.bean.data.SysCalendarDataBean;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * An event of the system calendar as it is written through TaskReminderHelper.saveEvent.
 * calendarData says where it lives (its uri is null for an event not yet inserted). Times are
 * epoch milliseconds; all-day events start and end on UTC midnights, as the provider requires.
 */
public class TaskReminderBean {

    public SysCalendarDataBean calendarData = new SysCalendarDataBean();
    public String title = "";
    public String description = "";
    public String location = "";
    public long startMillis;
    public long endMillis;
    public boolean allDay;
    public String rrule = "";
    public String timezone;
    public boolean hasAlarm;
    public ArrayList<ReminderItem> reminderItems = new ArrayList<ReminderItem>();

    public TaskReminderBean(Context context) {
        timezone = TimeZone.getDefault().getID();
    }

    /**
     * One reminder of an event: minutes before the start and the provider's method (1 = alert).
     */
    public static class ReminderItem implements Comparable<ReminderItem> {
        private final int minutes;
        private final int method;

        private ReminderItem(int minutes, int method) {
            this.minutes = minutes;
            this.method = method;
        }

        public static ReminderItem create(int minutes, int method) {
            return new ReminderItem(minutes, method);
        }

        public int getMinutes() {
            return minutes;
        }

        public int getMethod() {
            return method == 0 ? CalendarContract.Reminders.METHOD_ALERT : method;
        }

        @Override
        public int compareTo(ReminderItem other) {
            return minutes - other.minutes;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ReminderItem)) {
                return false;
            }
            ReminderItem other = (ReminderItem) o;
            return minutes == other.minutes && getMethod() == other.getMethod();
        }

        @Override
        public int hashCode() {
            return minutes * 31 + getMethod();
        }
    }
}
