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

    @Test
    public void listShowsTheAlarmAndTheTimeLeft() throws Exception {
        syncClock();
        offline();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 3);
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
        CalendarDbManager.getInstance(app()).insertEvent(a);

        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.lv_alarm);
        settle(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        boolean shown = false;
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            shown |= item instanceof AlarmTableDataBean && "晨跑".equals(((AlarmTableDataBean) item).title);
        }
        assertEquals(true, shown);
        // Under a day away, the header counts down in hours and minutes.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_daojishiArea).getVisibility());
        assertEquals(activity.getString(R.string.hour), ((TextView) activity.findViewById(R.id.tv_hour_str)).getText().toString());
    }
}
