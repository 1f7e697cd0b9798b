/*
 * Keeps one exact wake-up alarm that broadcasts a widget refresh action at the time of today's
 * first matching record. refreshWidgetAlarm first cancels the previous alarm. It then asks a
 * cached MonthRecordLoader for the current month's records, picks the first one dated today, and
 * hands its hour and minute to scheduleRefreshAlarm. Both methods build the same action with
 * request code -20000, which is what lets the cancel find the earlier alarm. If no record falls on
 * today, the alarm stays cancelled.
 */
package cn.ralvitor.ecalendar.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.common.util.SystemUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.record.MonthRecordLoader;

import java.util.ArrayList;
import java.util.Calendar;

public class RefreshAlarmScheduler {
    /**
     * Holds one shared scheduler that keeps only the application context, so no activity context
     * is held.
     */
    private static RefreshAlarmScheduler instance;

    private Context appContext;
    private MonthRecordLoader recordLoader;

    private RefreshAlarmScheduler(Context appContext) {
        this.appContext = appContext;
    }

    public static RefreshAlarmScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new RefreshAlarmScheduler(context.getApplicationContext());
        }
        return instance;
    }

    private void scheduleRefreshAlarm(Context context, int hour,
                                      int min) {
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = BroadcastUtils.createBroadcastIntent(appContext, "cn.ralvitor.ecalendar.longshi_ACTION_WIDGET_NEED_REFRESH_TASK");
        // FLAG_CANCEL_CURRENT drops any existing matching PendingIntent and creates a new one, so
        // the alarm carries the freshly built intent.
        PendingIntent pi = PendingIntent.getBroadcast(
                context, -20000, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // The time is today at hour:min:00. Milliseconds keep the current value. If that moment
        // has already passed, AlarmManager fires the alarm right away.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);
        SystemUtils.setExactAlarm(alarmManager, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
    }

    public void refreshWidgetAlarm() {
        AlarmManager alarmManager = (AlarmManager) appContext
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = BroadcastUtils.createBroadcastIntent(appContext,
                "cn.ralvitor.ecalendar.longshi_ACTION_WIDGET_NEED_REFRESH_TASK");
        PendingIntent pi = PendingIntent.getBroadcast(
                appContext, -20000, intent,
                0);
        // Cancelling first means a stale refresh time never survives, even when no record for
        // today is found below.
        alarmManager.cancel(pi);

        // The loader is kept between calls and reset before reuse instead of being rebuilt.
        if (recordLoader == null) {
            recordLoader = new MonthRecordLoader(appContext);
        } else {
            recordLoader.reset();
        }
        recordLoader.setMaxCounts(2, 2);
        int[] today = CommonUtils.getTodayDate();
        ArrayList<EcalendarTableDataBean> pushList = new ArrayList<EcalendarTableDataBean>();
        ArrayList<EcalendarTableDataBean> list = recordLoader.queryMonthRecordsWithFlag(today[0], today[1], -2, 1, false, true, false);
            if (list != null) {
                pushList.addAll(list);
            }
        EcalendarTableDataBean refreshBean = null;
        if (pushList.size() > 0) {
            // schedule the refresh at the first record of today
            for (EcalendarTableDataBean bean : pushList) {
                if (bean != null && bean.nyear == today[0]
                        && bean.nmonth == today[1] && bean.ndate == today[2]) {
                    refreshBean = bean;
                    break;
                }
            }
            if (refreshBean != null) {
                scheduleRefreshAlarm(appContext,refreshBean.nhour, refreshBean.nminute);
            }
        }
    }
}
