/*
 * Tests that the alarm list screen shows an alarm written straight into the calendar database, and
 * that its header counts down to the alarm. Each test first calls syncClock and offline, then
 * inserts the alarm with insertAlarm, and only then builds AlarmActivity, so the row already
 * exists when the activity sets up. The first test places a one-off alarm three hours ahead and
 * expects hours in the countdown. The second places a weekly alarm two days and three hours ahead
 * and expects days.
 */
package cn.ralvitor.ecalendar.tools.alarm;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.refactoring.bean.AlarmTableDataBean;
import cn.weather.cool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static cn.ralvitor.ecalendar.service.ReminderTestSupport.app;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.offline;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.settle;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.syncClock;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {

    /** An alarm at the given moment; with cycleWeek set it repeats on those weekdays from yesterday on. */
    private static void insertAlarm(Calendar at, int cycleWeek) {
        // Each start field (s...) and its matching n... field get the same value. Calendar.MONTH
        // counts from zero, so a February moment gives 1 and is stored as 2.
        AlarmTableDataBean a = new AlarmTableDataBean();
        a.lineType = 5;
        a.sub_catid = 5001;
        a.isRing = 2;
        a.isNormal = 1;
        a.title = "晨跑";
        a.syear = a.nyear = at.get(Calendar.YEAR);
        a.smonth = a.nmonth = at.get(Calendar.MONTH) + 1;
        a.sdate = a.ndate = at.get(Calendar.DATE);
        a.shour = a.nhour = at.get(Calendar.HOUR_OF_DAY);
        a.sminute = a.nminute = at.get(Calendar.MINUTE);
        a.data = a.getAlarmDataStr();
        a.otherData = "";
        // With a mask, only the dates move back to yesterday. The hour and minute stay those of
        // at, and cycleWeek carries the weekdays.
        if (cycleWeek != 0) {
            Calendar start = Calendar.getInstance();
            start.add(Calendar.DATE, -1);
            a.syear = a.nyear = start.get(Calendar.YEAR);
            a.smonth = a.nmonth = start.get(Calendar.MONTH) + 1;
            a.sdate = a.ndate = start.get(Calendar.DATE);
            a.cycle = 3;
            a.cycleWeek = cycleWeek;
        }
        CalendarDbManager.getInstance(app()).insertEvent(a);
    }

    @Test
    public void listShowsTheAlarmAndTheTimeLeft() throws Exception {
        syncClock();
        offline();
        Calendar at = Calendar.getInstance();
        // Three hours ahead keeps the alarm under a day away, which the hour-unit assertion at the
        // end depends on.
        at.add(Calendar.HOUR_OF_DAY, 3);
        insertAlarm(at, 0);

        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.lv_alarm);
        // getCount includes the header views, so the wait ends only when at least one data row
        // sits past them.
        settle(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        boolean shown = false;
        // The loop starts after the headers and ORs into shown, so any single matching row passes.
        // Rows that are not AlarmTableDataBean are skipped by the instanceof check.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            shown |= item instanceof AlarmTableDataBean && "晨跑".equals(((AlarmTableDataBean) item).title);
        }
        assertEquals(true, shown);
        // Under a day away, the header counts down in hours and minutes.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_daojishiArea).getVisibility());
        assertEquals(activity.getString(R.string.hour), ((TextView) activity.findViewById(R.id.tv_hour_str)).getText().toString());
    }

    @Test
    public void aWeekdayAlarmCountsDown() throws Exception {
        syncClock();
        offline();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, 2);
        // With two days and three hours to go, the countdown is expected in days rather than
        // hours.
        at.add(Calendar.HOUR_OF_DAY, 3);
        // the weekday mask: Monday 0x40 down to Sunday 0x01
        insertAlarm(at, 0x40 >> (at.get(Calendar.DAY_OF_WEEK) + 5) % 7);

        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        final TextView days = (TextView) activity.findViewById(R.id.tv_alarm_distanceTime_hour);
        // In day mode the day count is written to the view named for hours. The wait is on that
        // text reaching "02", not on the list.
        settle(() -> "02".equals(days.getText().toString()));
        assertEquals(activity.getString(R.string.day), ((TextView) activity.findViewById(R.id.tv_hour_str)).getText().toString());
        assertEquals("02", ((TextView) activity.findViewById(R.id.tv_alarm_distanceTime_min)).getText().toString());
    }
}
