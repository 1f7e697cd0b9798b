package cn.ralvitor.ecalendar.service;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.refactoring.bean.AlarmTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataAlarmBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for the reminder and alarm tests. Under Robolectric the app's System.currentTimeMillis
 * runs on the fake clock while java.util.Calendar reads the real one, so syncClock puts the fake
 * clock on the real time first.
 */
public class ReminderTestSupport {
    public static final String P = "cn.ralvitor.ecalendar.longshi_";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void syncClock() {
        SystemClock.setCurrentTimeMillis(new Date().getTime());
    }

    /** Stores a ringing alarm set for this minute with the given alarm data and returns its id. */
    public static int insertAlarmDueNow(DataAlarmBean data) {
        Calendar now = Calendar.getInstance();
        AlarmTableDataBean a = new AlarmTableDataBean();
        a.lineType = 5;
        a.sub_catid = 5001;
        a.isRing = 2;
        a.isNormal = 1;
        a.syear = a.nyear = now.get(Calendar.YEAR);
        a.smonth = a.nmonth = now.get(Calendar.MONTH) + 1;
        a.sdate = a.ndate = now.get(Calendar.DATE);
        a.shour = a.nhour = now.get(Calendar.HOUR_OF_DAY);
        a.sminute = a.nminute = now.get(Calendar.MINUTE);
        a.dataAlarmBean = data;
        a.data = a.getAlarmDataStr();
        a.otherData = "";
        return (int) CalendarDbManager.getInstance(app()).insertEvent(a);
    }

    /** No active network, so nothing is fetched and cached data is used. */
    public static void offline() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until cond holds; background threads get real time to finish. */
    public static void settle(Callable<Boolean> cond) throws Exception {
        long end = new Date().getTime() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return;
            }
            if (new Date().getTime() > end) {
                fail("condition not reached");
            }
            Thread.sleep(20);
        }
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The scheduled alarms that send the given action. */
    public static List<ShadowAlarmManager.ScheduledAlarm> scheduled(String action) {
        List<ShadowAlarmManager.ScheduledAlarm> list = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                list.add(a);
            }
        }
        return list;
    }

    /** The scheduled alarms that send the action for the record whose id is in the extra key. */
    public static List<ShadowAlarmManager.ScheduledAlarm> scheduled(String action, String key, int id) {
        List<ShadowAlarmManager.ScheduledAlarm> list = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : scheduled(action)) {
            if (shadowOf(a.operation).getSavedIntent().getIntExtra(key, Integer.MIN_VALUE) == id) {
                list.add(a);
            }
        }
        return list;
    }

    /**
     * An activity of the class started since the last call (others started meanwhile are passed
     * over), or the latest service of the class started so far; null when there is none.
     */
    public static Intent nextStarted(Class<?> cls, boolean service) {
        ShadowApplication s = shadowOf(app());
        if (service) {
            List<Intent> all = s.getAllStartedServices();
            for (int i = all.size() - 1; i >= 0; i--) {
                Intent in = all.get(i);
                if (in.getComponent() != null && cls.getName().equals(in.getComponent().getClassName())) {
                    return in;
                }
            }
            return null;
        }
        Intent i;
        while ((i = s.getNextStartedActivity()) != null) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    public static boolean stopped(Class<?> cls) {
        ShadowApplication s = shadowOf(app());
        Intent i;
        while ((i = s.getNextStoppedService()) != null) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }
}
