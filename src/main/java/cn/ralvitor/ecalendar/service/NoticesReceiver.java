/*
 * Turns calendar, alarm, time-change, weather and hot-item broadcasts into reminder alarms, alarm
 * screens and refreshes of the notification-bar service. onReceive dispatches on the action
 * string. It does small work inline and hands the rest to handler, whose cases 0 to 5 send a
 * database-changed broadcast, reload and reschedule notices, start NotificationService, launch the
 * weekly notification or process delayed shares. loadNotices fills the time-sorted pendingNotices
 * with today's entries and builds reminderText, and scheduleNextNotices then sets an exact alarm
 * for the earliest upcoming time, so loadNotices must run first. Worker threads share the lists,
 * date fields and display strings, and both of those methods lock allNotices while using them.
 */
package cn.ralvitor.ecalendar.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cn.ralvitor.log.Logger;
import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableWaterDrugBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarEventLoader;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.WeatherNotifier;
import cn.ralvitor.ecalendar.common.channel.AppInfo;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.common.util.SystemUtils;
import cn.ralvitor.ecalendar.manager.AlarmDataManager;
import cn.ralvitor.ecalendar.manager.CacheDatabase;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.manager.UrlParamBuilder;
import cn.ralvitor.ecalendar.nongliManager.CnJieQiManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.push.NotificationChannelHelper;
import cn.ralvitor.ecalendar.refactoring.bean.AlarmTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.tools.share.ShareHelper2;
import cn.weather.cool.R;


import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onReceive and the loadTodayHot, fetchTodayHot and hot-item alarm helpers are synchronized on the
 * receiver instance, so they share one monitor. The notice lists are guarded separately by the
 * allNotices lock.
 */
public class NoticesReceiver extends BroadcastReceiver {
    /**
     * Posted one second after each showAlarmRemind run. Any copy still pending is removed first,
     * so several reminds within that second produce a single broadcast.
     */
    Runnable readNextAlarmTask = new Runnable() {

        @Override
        public void run() {
            // Uses the context field, which onReceive sets before any task can be posted.
            BroadcastUtils.sendBroadcastAction(context, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_READNEXTALARM");
        }
    };
    /**
     * The application context, stored again on every onReceive call. Every helper and handler case
     * reads it, so none of them may run before the first broadcast arrives.
     */
    private Context context;
    /**
     * The cache row key: loadTodayHot reads it from CacheDatabase and fetchTodayHot writes a
     * successful response under it.
     */
    private final String todayHotCacheKey = "ActionBar_TodayHot";
    /**
     * Set when a GetNextNotice broadcast starts work and cleared through handler 15 seconds after
     * scheduling ends. GetNextNotice broadcasts that arrive in between return at once.
     */
    boolean nextNoticeBusy = false;
    private NotificationManager notificationManager;
    /**
     * Held only while scheduleNextNotices reads the two notify switches, then set back to null.
     */
    private CalendarSettings settingsManager;
    /**
     * Today's ringing entries sorted by hour and minute, with cycle-6 entries expanded to one copy
     * per time. It stays null until the first loadNotices, and scheduleNextNotices does nothing
     * while it is null.
     */
    private ArrayList<EcalendarTableDataBean> pendingNotices;
    /**
     * Raw query results for today and the next three days. It is also the lock object for
     * loadNotices and scheduleNextNotices, so it must not be reassigned.
     */
    private ArrayList<EcalendarTableDataBean> allNotices = new ArrayList<EcalendarTableDataBean>();
    /**
     * Lunar month name and day name, both set by loadNotices and sent to NotificationService as
     * the nongliM and nongliD extras.
     */
    private String lunarMonthName = "";
    private String lunarDayName = "";
    /**
     * These placeholder values are replaced by refreshCurrentTime. month holds 1 to 12, and hour
     * and minute are the 24-hour clock fields read by isTimeUpcoming.
     */
    private int year = 2010, month = 12, day = 10, hour = 0, minute = 0;
    /**
     * Base year for age text of entries whose isNormal is not 1. loadNotices sets it from the
     * lunar conversion of today.
     */
    private int lunarYear = 2010;
    /**
     * Set by refreshCurrentTime from the zhouX string array.
     */
    private String weekDayName = "";
    /**
     * Created lazily in showAlarmRemind.
     */
    public AlarmDataManager reminderManager;
    /**
     * Written at the end of loadNotices by buildTodayNotices and sent as the tixing extra.
     */
    private String reminderText = "";// 首页通知栏绑定的数据
    /**
     * One item object taken from the cached hot list at the stored index. It keeps its previous
     * value when no item can be read.
     */
    private String todayHotJson = "";
    /**
     * Created lazily by loadNotices and reused on later calls.
     */
    private CnNongLiManager nongliManager = null;
    /**
     * Refreshed on each scheduleNextNotices call. showEventNotice takes isNotifyOn and
     * showAlarmNotice takes isWeatherNotify.
     */
    private boolean showEventNotice = true, showAlarmNotice = true;

    /**
     * The no-argument Handler constructor binds this handler to the Looper of the thread that
     * creates the receiver, so worker threads post work back to that thread through it.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sends the database-changed broadcast with isNeedDelAllOther set to true.
                case 0:
                    Intent intent = BroadcastUtils.createBroadcastIntent(context, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_DBCHANGED");
                    intent.putExtra("isNeedDelAllOther", true);
                    BroadcastUtils.sendBroadcast(context, intent);
                    break;
                // refreshNotices reloads and reschedules on its own thread while case 2 starts
                // another thread that also calls loadNotices. The allNotices lock makes the two
                // loads run one after the other.
                case 1:
                    Logger.debug("handler doGetNextNotice");
                    refreshNotices();
                    // obtainMessage leaves arg1 at 0, so this refresh starts the service with
                    // isQianzhi false. Case 2 does not read arg2.
                    Message m = handler.obtainMessage();
                    m.what = 2;
                    m.arg2 = 1;
                    m.sendToTarget();
                    handler.sendEmptyMessage(3);
                    break;
                case 2:
                    // arg1 is 1 only when a weather update sent isQiangzhi as 1.
                    final boolean isQianzhi = msg.arg1 == 1;
                    // Runs on a new thread because loadNotices queries the database and
                    // loadTodayHot may call the network.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            loadNotices();//重新更新当前查询的数据
                            loadTodayHot();//更新今日热文
                            // The extras are read after loadNotices and loadTodayHot return on
                            // this thread, so they carry the values just computed. todayHotJson
                            // can still be an earlier item if no list could be read.
                            Intent intent = new Intent(context, NotificationService.class);
                            intent.putExtra("nongliM", lunarMonthName);
                            intent.putExtra("nongliD", lunarDayName);
                            intent.putExtra("week", weekDayName);
                            intent.putExtra("tixing", reminderText);
                            intent.putExtra("today_hot", todayHotJson);
                            intent.putExtra("isQianzhi", isQianzhi);
                            // From Android O on, a background start needs startForegroundService,
                            // and the started service must then call startForeground.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.startForegroundService(intent);
                            } else {
                                context.startService(intent);
                            }
                        }
                    };
                    thread.start();
                    break;
                // Launches the weekly notification, independently of the daily data.
                case 3:
                    NotificationServiceWeekly.launch(context);
                    break;
                // Broadcasts the location-changed action, then queues case 2 to rebuild the daily
                // notification.
                case 4:
                    BroadcastUtils.sendBroadcastAction(context, "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.AUTO_LOCATION_CHANGED");
                    handler.sendEmptyMessage(2);
                    break;
                // obj holds the delayed-share time in milliseconds as a string, which
                // sendDelayedShare parses.
                case 5:
                    sendDelayedShare(msg.obj.toString(), context);
                    break;
            }
        }
    };

    /**
     * Builds the "今天: … 明天: … 后天: …" text for three days starting at y/m/d. Each day joins
     * buildNoticeSummary of that day's events with its solar term. Tomorrow and the day after are
     * appended only when one of the two is non-empty. When today has neither, element 1 of
     * getShuJiuOrShufu is used instead, or nothing at all, so the text can begin with " 明天:".
     */
    private String buildTodayNotices(int y, int m, int d) {
        StringBuffer buffer = new StringBuffer();
        String event;
        CalendarEventLoader eventLoader = new CalendarEventLoader();
        CnJieQiManager jieQiManager = new CnJieQiManager(y, m);
        Calendar c = Calendar.getInstance();
        // Calendar months start at 0, so m - 1 is passed. The time of day is kept, and reading the
        // fields back normalises the date.
        c.set(y, m - 1, d);

        // The date is read back from c rather than passed straight, so an overflowing day is
        // rolled into the next month.
        ArrayList<EcalendarTableDataBean> todayEvents = eventLoader.getDayEvents(context, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
        // getJieQi returns "" when the day has no solar term. The equals("") tests below depend on
        // that.
        String jieqi = jieQiManager.getJieQi(d);
        event = buildNoticeSummary(todayEvents);

        // The shuJiu/shuFu text is only a fallback. It is checked only when today has no event
        // text and no solar term, and only element 1 is used, provided the array has at least two
        // elements.
        if (event.equals("") && jieqi.equals("")) {
            String[] shuJiuOrFu = jieQiManager.getShuJiuOrShufu(d);
            if (shuJiuOrFu != null && shuJiuOrFu.length > 1 && !shuJiuOrFu[1].equals("")) {
                buffer.append("今天:" + shuJiuOrFu[1]);
            }
        } else {
            buffer.append("今天:" + event + ((jieqi.equals("")) ? "" : " " + jieqi));
        }
        todayEvents.clear();

        // CnJieQiManager is built for one month, so it is rebuilt when the next day crosses into
        // another month. For example, 2024/1/31 moves to 2024/2/1, and a February manager is
        // created.
        c.add(Calendar.DATE, 1);
        ArrayList<EcalendarTableDataBean> tomorrowEvents = eventLoader.getDayEvents(context, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
        if (c.get(Calendar.MONTH) + 1 != m) {
            jieQiManager = new CnJieQiManager(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
        }
        jieqi = jieQiManager.getJieQi(c.get(Calendar.DATE));
        event = buildNoticeSummary(tomorrowEvents);
        if (!event.equals("") || !jieqi.equals("")) {
            buffer.append(" 明天:" + event + ((jieqi.equals("")) ? "" : " " + jieqi));
        }
        tomorrowEvents.clear();

        // Remembered because jieQiManager now belongs to tomorrow's month. The day after is
        // compared against that month, not against m.
        int tomorrowMonth = c.get(Calendar.MONTH) + 1;
        c.add(Calendar.DATE, 1);
        ArrayList<EcalendarTableDataBean> dayAfterEvents = eventLoader.getDayEvents(context, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
        if (c.get(Calendar.MONTH) + 1 != tomorrowMonth) {
            jieQiManager = new CnJieQiManager(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
        }
        jieqi = jieQiManager.getJieQi(c.get(Calendar.DATE));
        event = buildNoticeSummary(dayAfterEvents);
        if (!event.equals("") || !jieqi.equals("")) {
            buffer.append(" 后天:" + event + ((jieqi.equals("")) ? "" : " " + jieqi));
        }
        dayAfterEvents.clear();

        // Only a request to the VM after the three lists are cleared. Nothing below depends on it.
        System.gc();

        return buffer.toString();
    }

    /**
     * Cancels the show-notice alarms for entries on the date last stored by setLastDate, plus the
     * fixed ids -1 to -4. RingStateChanged calls it before case 1 schedules again.
     */
    private void cancelTodayNotices(Context context) {
        CnNongLiManager lunarConverter = new CnNongLiManager();

        int lastDate = CalendarSettings.getInstance(context).getLastDate();
        // lastDate is split as decimal digits: y is lastDate / 10000, m is the next two digits and d
        // is the last two.
        int y = lastDate / 10000;
        int m = lastDate % 10000 / 100;
        int d = lastDate % 100;
        // The stored solar date is converted to lunar, and elements 0 to 2 give lunar year, month
        // and day, so the query can match entries kept in either calendar.
        long[] lunarDate = lunarConverter.calGongliToNongli(y, m, d);
        int l_y = (int) lunarDate[0];
        int l_m = (int) lunarDate[1];
        int l_d = (int) lunarDate[2];

        try {
            Cursor cursor = CalendarDbManager.getInstance(context).queryLunarDateEvents(y, m, d, l_y, l_m, l_d, false);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // The alarm id is read from column 0 and the type from column 28 of the rows
                    // this query returns.
                    int alarmId = cursor.getInt(0);
                    int sub_type = cursor.getInt(28);
                    // Rows of type 5001 keep their alarms and are not cancelled here.
                    if (sub_type != 5001) {
                        //不是闹钟类型
                        cancelNotice(context, alarmId);
                    }
                } while (cursor.moveToNext());
            }
            if (null != cursor) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The fixed negative ids go through the same request-code derivation as real entry ids, so
        // their alarms are cancelled the same way.
        cancelNotice(context, -1);
        cancelNotice(context, -2);
        cancelNotice(context, -3);
        cancelNotice(context, -4);
    }

    /**
     * Static, so it can be called without a receiver instance. PendingIntent matching ignores
     * extras, so this intent without an id extra still matches the one scheduleNotice stored with
     * it.
     */
    public static void cancelNotice(Context context, int id) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = BroadcastUtils.createBroadcastIntent(context, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_ShowNotice");

        // AlarmManager.cancel only matches a PendingIntent with the same action and request code,
        // so the request code is derived from id as scheduleNotice and the snooze derive it.
        PendingIntent waitingIntent = PendingIntent.getBroadcast(context, CommonUtils.getRequestCode(context, id, 1), intent, 0);
        // Cancels only the alarm whose request code CommonUtils.getRequestCode returns for this id
        // with type 1.
        alarm.cancel(waitingIntent);
    }

    /**
     * Sets an exact RTC_WAKEUP alarm for today at hour:minute with seconds set to 0, while
     * milliseconds keep their current value. Callers pass only times that isTimeUpcoming found
     * later than now.
     */
    @SuppressWarnings("deprecation")
    private void scheduleNotice(Context context, int id, int hour, int minute) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = BroadcastUtils.createBroadcastIntent(context, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_ShowNotice");
        intent.putExtra("id", id);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code, so the
        // new id extra is the one that is delivered.
        PendingIntent waitingIntent = PendingIntent.getBroadcast(context, CommonUtils.getRequestCode(context, id, 1), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Only the time fields are set, so the date stays today.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        SystemUtils.setExactAlarm(alarm, AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), waitingIntent);
    }

    /**
     * Runs on a BackgroundExecutor thread while the caller holds a wake lock. It starts
     * AlarmRemindFgmActivity and posts a notification for the alarm found by id, then schedules
     * readNextAlarmTask even when no alarm is found.
     */
    private void showAlarmRemind(Context context, Intent intent) {

        // A missing remindTimeMills extra gives 0, and a missing alarmId gives -1. Both are passed
        // on as they are.
        long remindTimeLong = intent.getLongExtra("remindTimeMills", 0);

        if (reminderManager == null) {
            reminderManager = AlarmDataManager.getInstance(context);
        }

        reminderManager.setLoaded(true);

        Logger.debug("remindTimeMills-----☆--->" + remindTimeLong + "---->" + reminderManager.alarmList.size());
        // The lookup uses the application context field rather than the context argument.
        int needRemindId = intent.getIntExtra("alarmId", -1);
        AlarmTableDataBean currentAlarmBean = AlarmDataManager.getAlarm(this.context, needRemindId);
        if (null != currentAlarmBean) {
            WakeLockHelper.acquireWakeLock(context);
            PendingIntent remindPendingIntent = null;
            Intent remindIntent = new Intent(context, AlarmRemindFgmActivity.class);
            remindIntent.putExtra("alarmId", currentAlarmBean.id);
            remindIntent.putExtra("remindTimeMills", remindTimeLong);
            remindIntent.putExtra("isNeedSendBroadcast", true);
            remindIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The alarm id and the current time are combined into an action string, so each launch
            // intent differs from earlier ones.
            remindIntent.setAction("action_" + currentAlarmBean.id + System.currentTimeMillis());

            Logger.debug("★runing★runing★runing--->" + currentAlarmBean.title);
            context.startActivity(remindIntent);

            Intent notificationBarIntent = new Intent(context, AlarmRemindFgmActivity.class);
            notificationBarIntent.putExtra("alarmId", currentAlarmBean.id);
            notificationBarIntent.putExtra("remindTimeMills", remindTimeLong);
            notificationBarIntent.putExtra("isFromNotificationBar", true);
            String content;
            // An alarm with an empty title is shown under its category name.
            if (TextUtils.isEmpty(currentAlarmBean.title)) {
                content = CommonUtils.getCategoryName(this.context, currentAlarmBean.catId);
            } else {
                content = currentAlarmBean.title;
            }
            // Type 2 gives the notification tap a request code separate from the type-1 code that
            // cancelNotice and scheduleNotice use for the same id.
            remindPendingIntent = PendingIntent.getActivity(context, CommonUtils.getRequestCode(context, needRemindId, 2), notificationBarIntent, 0);

            NotificationCompat.Builder builder = NotificationChannelHelper.createBuilder(context)
                    .setContentTitle(content)
                    .setContentText(context.getString(R.string.notice_notify_text))
                    .setSmallIcon(R.drawable.icon)
                    .setAutoCancel(true)
                    .setTicker(content)
                    .setContentIntent(remindPendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setDefaults(NotificationCompat.DEFAULT_ALL);
            // Under the alarm's snooze notification id, so a snooze replaces it and closing the
            // alarm removes it.
            notificationManager.notify(SnoozeNotifier.getNotifyId(context, currentAlarmBean.id), builder.build());
        }
        // A Handler can be used from this worker thread. The task itself runs on the handler's
        // Looper one second later.
        handler.removeCallbacks(readNextAlarmTask);
        handler.postDelayed(readNextAlarmTask, 1 * 1000);

    }

    /**
     * Passes every delayed-share row stored for the given time that has a non-empty sendCat to
     * ShareHelper2, then cancels that time's DELAY_SHARE alarm. Any exception while reading rows
     * is dropped, so the cancel below still runs.
     */
    private void sendDelayedShare(String time, Context context) {
        ShareHelper2 shareHelper = ShareHelper2.getInstance(context);
        CalendarDbManager mgr = CalendarDbManager.getInstance(context);
        try {
            // time is the millisecond value carried as a string from the DELAY_SHARE broadcast
            // through handler case 5.
            Cursor c = mgr.queryDelayedShareByDate(time);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // getColumnIndexOrThrow throws if a column is absent. The outer catch then
                    // ends the loop early.
                    String shareCat = c.getString(c.getColumnIndexOrThrow("sendCat"));
                    String imgpath = c.getString(c.getColumnIndexOrThrow("imgpath"));
                    String content = c.getString(c.getColumnIndexOrThrow("content"));
                    String id = c.getString(c.getColumnIndexOrThrow("id"));
                    if (!TextUtils.isEmpty(shareCat)) {
                        shareHelper.setShareParamsDefault(content, shareCat, imgpath, true, id);
                    }
                    c.moveToNext();
                }
                c.close();
            } else {
                if (c != null) {
                    c.close();
                }
            }
        } catch (Exception e) {
        }

        // This intent is built explicitly with the package, while others go through
        // BroadcastUtils.
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.DELAY_SHARE");
        intent.setPackage(context.getPackageName());
        // The request code is the parsed time narrowed to int, so only a PendingIntent created
        // with that same int value is matched and cancelled.
        PendingIntent sender = PendingIntent.getBroadcast(context, (int) (Long.parseLong(time)), intent, 0);
        alarm.cancel(sender);
    }

    /**
     * Compares only hour and minute against now and ignores the date. For example, at 09:30 an
     * entry at 09:30 gives false and one at 09:31 gives true. The shared date fields are refreshed
     * on every call.
     */
    private boolean isTimeUpcoming(EcalendarTableDataBean e) {
        refreshCurrentTime();
        return e.nhour > this.hour || e.nhour == this.hour && e.nminute > this.minute;
    }

    /**
     * Schedules the Jiaban broadcast for 19:00 today with request code -100. TimeChanged calls it
     * at most once per calendar day, guarded by the jiabanAlarmDay preference.
     */
    private void scheduleJiabanAlarm(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = BroadcastUtils.createBroadcastIntent(context, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_Jiaban");

        PendingIntent waitingIntent = PendingIntent.getBroadcast(context, -100, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar c = Calendar.getInstance();
        // If 19:00 has already passed today, the alarm time lies in the past.
        c.set(Calendar.HOUR_OF_DAY, 19);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        SystemUtils.setExactAlarm(alarm, AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), waitingIntent);
    }


    /**
     * Posts a fixed notification with id 100, so a repeat replaces the earlier one. Tapping it
     * opens ECalendar with action extra 1.
     */
    private void showHolidayNotice() {
        Intent intent = new Intent(context, ECalendar.class);
        intent.putExtra("action", 1);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder builder = NotificationChannelHelper.createBuilder(context)
                .setContentTitle("注意：明天节假日调休")
                .setContentText("亲，明天要正常上班噢!请检查下你的起床闹钟是否需要调整.")
                .setSmallIcon(R.drawable.icon)
                .setAutoCancel(true)
                .setTicker("明天节假日调休")
                .setContentIntent(contentIntent);
        // Full defaults (sound, vibration, lights) apply only from 07:00 through 20:59. For
        // example, at 21:00 only DEFAULT_LIGHTS is used.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        builder.setDefaults(hour >= 7 && hour < 21 ? NotificationCompat.DEFAULT_ALL : NotificationCompat.DEFAULT_LIGHTS);

        notificationManager.notify(100, builder.build());
    }

    /**
     * Uses the same action and request code -100 as scheduleJiabanAlarm, which is what lets it
     * match and cancel that alarm.
     */
    private void cancelJiabanAlarm(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = BroadcastUtils.createBroadcastIntent(context, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_Jiaban");

        PendingIntent waitingIntent = PendingIntent.getBroadcast(context, -100, intent, 0);
        alarm.cancel(waitingIntent);
    }

    /**
     * Refreshes year, month, day, hour, minute and weekDayName from one Calendar instant, so all
     * of them describe the same moment.
     */
    private void refreshCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        // Date.getYear counts from 1900 and getMonth starts at 0. The offsets give, for example,
        // 2024 and 1 to 12.
        year = date.getYear() + 1900;
        month = date.getMonth() + 1;
        day = date.getDate();
        hour = date.getHours();
        minute = date.getMinutes();

        // DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday, so zhouX must list its names starting
        // with Sunday.
        weekDayName = context.getResources().getStringArray(R.array.zhouX)[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * 获取今日热文，优先读本地缓存，过期或已读完时走网络
     */
    private synchronized void loadTodayHot() {
        // Synchronized on the receiver instance, the same monitor as onReceive and fetchTodayHot.
        // A missing data or items key throws a NullPointerException, which the catch logs, leaving
        // todayHotJson unchanged.
        Cursor c = null;
        try {
            CacheDatabase db = CacheDatabase.getInstance(context);

            String json = "";
            int index = CalendarPreferences.getInstance(context).getActionBarTodayHotIndex();// 获取读到第几个热点新闻
            // In the cache row, column 2 holds the response JSON and column 3 the save time in
            // milliseconds.
            c = db.queryHistory(todayHotCacheKey);
            if (c != null && c.moveToNext()) {
                json = c.getString(2);
                long cachedTime = c.getLong(3);

                JSONObject jsonObj = new JSONObject(json);
                JSONArray items = jsonObj.optJSONObject("data").optJSONArray("items");

                // The cache is used when it is at most three hours old (10,800,000 ms) and the
                // stored index is still inside items. Otherwise a fetch is tried.
                if (System.currentTimeMillis() <= cachedTime + (1000 * 60 * 60 * 3) && index < items.length()) {
                    // 数据未过期并且本地数据里面还有热点新闻
                } else {
                    json = fetchTodayHot();
                    if (TextUtils.isEmpty(json)) {
                        // When the fetch returns empty, the cached JSON is kept.
                        json = c.getString(2);
                    }
                }
            } else {
                // With no cache row and a failed fetch, json stays empty and todayHotJson is not
                // changed.
                json = fetchTodayHot();
                if (TextUtils.isEmpty(json)) {
                    json = "";
                }
            }

            // 读取到今日热文，根据索引拿到当前热点
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObj = new JSONObject(json);
                JSONArray items = jsonObj.optJSONObject("data").optJSONArray("items");
                // The index is read again because fetchTodayHot resets it to 0, even when it
                // returns early. After any fetch attempt, the list is therefore read from item 0.
                int currentIndex = CalendarPreferences.getInstance(context).getActionBarTodayHotIndex();
                if (items.length() > currentIndex) {
                    todayHotJson = items.optJSONObject(currentIndex).toString();
                }
            }
        } catch (Exception e) {
            // A parse failure or a null data object ends up here.
            e.printStackTrace();
        } finally {
            if (null != c) {
                c.close();
            }
        }
    }

    /**
     * 获取今日热文，走网络
     */
    private synchronized String fetchTodayHot() {
        // The index is reset before any of the early returns below.
        CalendarPreferences.getInstance(context).setActionBarTodayHotIndex(0);

        String cityKey = CalendarSettings.getInstance(context).getCityKey1();
        Calendar curCal = Calendar.getInstance();
        curCal.setTimeInMillis(System.currentTimeMillis());
        // Between 22:00 and 06:59 no request is made and "" is returned, so callers keep the
        // cached list.
        int hour = curCal.get(Calendar.HOUR_OF_DAY);
        // 当前时间 >= 22:00 或 < 7:00 不更新
        if (hour >= 22 || hour < 7) {
            return "";
        }
        // A city key and a network connection are both required. Without either, "" is returned.
        if (TextUtils.isEmpty(cityKey)) {
            return "";
        }

        if (!HttpManager.isNetworkConnected(context)) {
            return "";
        }
        try {
            // 安排3个小时重复获取数据
            scheduleTodayHotRepeat();
            String channel = AppInfo.getChannel(context);
            // The app's versionCode is sent as a request parameter.
            String versionCode = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            UrlParamBuilder builder = new UrlParamBuilder();
            builder.addParam("version", versionCode);
            builder.addParam("channel", channel);
            builder.addParam("cityKey", cityKey);
            // A blocking request, so this method must run off the main thread. Both callers shown
            // here, loadTodayHot in case 2 and the getActionBarTodayHot thread, run on worker
            // threads.
            String json = HttpManager.getInstance().request("http://api.example/peacock/api/notification/bar", builder);
            // Only a response whose status is 1000 is cached and returned. Any other status gives
            // "", and a body that is not JSON throws into the catch below.
            if (new JSONObject(json).optInt("status") == 1000) {
                CacheDatabase db = CacheDatabase.getInstance(context);
                db.saveHistory(todayHotCacheKey, json, System.currentTimeMillis());
                return json;
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Replaces any existing repeat with a non-exact alarm every three hours, starting three hours
     * from now. ELAPSED_REALTIME does not wake the device, so a repeat that falls due during sleep
     * is delivered once the device wakes.
     */
    @SuppressWarnings("deprecation")
    private synchronized void scheduleTodayHotRepeat() {
        cancelTodayHotRepeat();
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = BroadcastUtils.createBroadcastIntent(context, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_getActionBarTodayHot");
        // Request code 0 with this action must match cancelTodayHotRepeat, or the cancel above
        // would miss the old repeat.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        // ELAPSED_REALTIME 闹钟以开机时长计时
        long now = SystemClock.elapsedRealtime();
        alarm.setRepeating(AlarmManager.ELAPSED_REALTIME, now + (1000 * 60 * 60 * 3), 1000 * 60 * 60 * 3, sender);
    }

    /**
     * Uses the same action and request code 0 as scheduleTodayHotRepeat.
     */
    private synchronized void cancelTodayHotRepeat() {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = BroadcastUtils.createBroadcastIntent(context, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_getActionBarTodayHot");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarm.cancel(sender);
    }

    /**
     * Returns as soon as the thread is started. The loading and scheduling happen later, under the
     * allNotices lock.
     */
    private synchronized void refreshNotices() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadNotices();
                scheduleNextNotices();
            }
        }).start();
    }

    /**
     * Walks the list from the last entry to the first and appends text according to sub_catid.
     * 8002 and 4001 add nothing. 1000 and 8001 add an "allday-" or "HH:MM-" prefix before the
     * title or note. 1003 and 1004 can add age text, and every other type adds its title. Ages use
     * year or lunarYear, so loadNotices must have set those fields first.
     */
    public String buildNoticeSummary(ArrayList<EcalendarTableDataBean> list) {
        StringBuilder builder = new StringBuilder();

        for (int i = list.size() - 1; i >= 0; i--) {
            EcalendarTableDataBean e = list.get(i);
            // Any type other than 1003, 1004 and 1005 goes to the first branch.
            if (e.sub_catid != 1003 && e.sub_catid != 1004 && e.sub_catid != 1005) {
                // isAllDayTask is read from the entry's data JSON. If the field is absent or the
                // JSON is invalid, the entry counts as timed.
                if (e.sub_catid == 1000) {
                    boolean isAllDay = false;
                    try {
                        JSONObject taskData = new JSONObject(e.data);
                        if (taskData.has("isAllDayTask")) {
                            isAllDay = taskData.getBoolean("isAllDayTask");
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    builder.append(isAllDay ? context.getString(R.string.allday) + "-" : CommonUtils.formatTwoDigits(e.shour) + ":" + CommonUtils.formatTwoDigits(e.sminute) + "-").append(e.title).append(" ");
                } else if (e.sub_catid == 8001) {
                    // Entries of type 8001 are cast to NoteTableDataBean, so every such entry must
                    // be one. A null recordData counts as timed.
                    NoteTableDataBean note = (NoteTableDataBean) e;
                    builder.append((null == note.recordData || note.recordData.is_allday != 1) ? CommonUtils.formatTwoDigits(e.shour) + ":" + CommonUtils.formatTwoDigits(e.sminute) + "-" : context.getString(R.string.allday) + "-").append(note.note).append(" ");
                } else if (e.sub_catid == 8002 || e.sub_catid == 4001) {
                    // 这两类不显示
                } else {
                    builder.append(e.title).append(" ");
                }

            } else {
                if (e.sub_catid == 1003) {
                    // isNormal 1 measures the age from the solar year, otherwise from the lunar
                    // year. For example, syear 1990 with year 2024 passes 34 to getAgeText.
                    int baseYear = (e.isNormal == 1) ? year : lunarYear;
                    builder.append(e.title);
                    // With syear 0 or below, type 1003 adds only a space after the title. No
                    // trailing space follows the age text.
                    builder.append(e.syear > 0 ? CommonUtils.getAgeText(baseYear - e.syear, e.sub_catid) : " ");
                } else if (e.sub_catid == 1004) {
                    int baseYear = (e.isNormal == 1) ? year : lunarYear;
                    // An empty title is replaced in the bean itself, so later readers of the same
                    // entry see the resource text.
                    if (TextUtils.isEmpty(e.title))
                        e.title = context.getString(R.string.catid_name5);
                    builder.append((e.syear > 0) ? ((e.title) + CommonUtils.getAgeText(baseYear - e.syear, e.sub_catid)) : e.title);
                } else {
                    builder.append(e.title).append(" ");
                }
            }
        }
        return builder.toString();
    }

    /**
     * 开始后台闹钟
     * 组织数据，执行调度
     */
    public void scheduleNextNotices() {
        // Does nothing until loadNotices has created pendingNotices. Locking allNotices keeps it
        // from reading a list that loadNotices is still rebuilding.
        if (null != pendingNotices) {
            synchronized (allNotices) {
                try {
                    if (!pendingNotices.isEmpty()) {
                        // The two notify switches are read again on each call, so setting changes
                        // apply at the next scheduling.
                        settingsManager = CalendarSettings.getInstance(context);
                        showEventNotice = settingsManager.isNotifyOn();
                        showAlarmNotice = settingsManager.isWeatherNotify();
                        settingsManager = null;
                        // 25 and 61 are outside any real hour or minute, so no entry can match
                        // before the first upcoming one sets them.
                        int firstHour = 25;
                        int firstMinute = 61;

                        boolean first = false;

                        // The list is sorted by time, so the first entry that passes the filters
                        // is the earliest upcoming one. Only entries at exactly that hour and
                        // minute get alarms. For example, at 09:00 with entries at 08:00, 10:15,
                        // 10:15 and 12:00, two alarms are set for 10:15, and 12:00 waits for a
                        // later call.
                        for (EcalendarTableDataBean e : pendingNotices) {
                            Logger.debug(CommonUtils.formatDate(ApplicationManager.appContext, e.nyear, e.nmonth, e.ndate, e.isNormal == 1) + "   " + CommonUtils.formatTwoDigits(e.nhour) + ":" + CommonUtils.formatTwoDigits(e.nminute) + "@" + (e.title.equals("") ? CommonUtils.getCategoryName(context, e.catId) : e.title) + "@" + e.note);

                            // Entries of type 998 never get an alarm here.
                            if (e.sub_catid == 998) {
                                continue;
                            }
                            // Type 999 is dropped when isNotifyOn is off. Any other type except
                            // 5001 is dropped when isWeatherNotify is off. Type 5001 passes this
                            // test either way.
                            if (e.sub_catid == 999 ? !showEventNotice : (e.sub_catid != 5001 && !showAlarmNotice)) {
                                continue;
                            }
                            // The copies that loadNotices expands for cycle 6 are checked here
                            // again.
                            if (e.isRing == 0) {
                                continue;
                            }
                            // Only entries later than now, by hour and minute, can be scheduled.
                            if (isTimeUpcoming(e)) {
                                // 最后发生时间已过则跳过
                                if (e.lineType == 8) {
                                    // A lineType of 8 is cast to NoteTableDataBean, so every such entry
                                    // must be one.
                                    NoteTableDataBean note = (NoteTableDataBean) e;
                                    // recordData is filled from data before its last_happen_date
                                    // is read.
                                    note.convert2DataBean(note.data);
                                    // A last_happen_date of 0 is not checked. Any other value
                                    // earlier than now in milliseconds skips the entry.
                                    if (null != note.recordData && note.recordData.last_happen_date != 0 && note.recordData.last_happen_date < Calendar.getInstance().getTimeInMillis()) {
                                        continue;
                                    }
                                }
                                // Only the first entry that passes sets firstHour and firstMinute.
                                if (!first) {
                                    first = true;
                                    firstHour = e.nhour;
                                    firstMinute = e.nminute;
                                }
                            } else {
                                continue;
                            }
                            // Each entry at the chosen time gets its own alarm, because request
                            // codes come from the entry id.
                            if (e.nhour == firstHour && e.nminute == firstMinute) {
                                Logger.debug("★开启后台提醒★" + (e.title.equals("") ? CommonUtils.getCategoryName(context, e.catId) : e.title) + "@" + e.note + "@" + CommonUtils.formatTwoDigits(e.nhour) + ":" + CommonUtils.formatTwoDigits(e.nminute));
                                scheduleNotice(context, e.id, e.nhour, e.nminute);
                            }
                        }
                        Logger.log("==end==将所有的提醒进行遍历查看===", "notice");
                        Logger.log("                               (分割线)", "notice");
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * 从数据库取出今天及之后三天的提醒数据
     * 并组织好首页通知栏图片要绑定的数据
     */
    @SuppressWarnings("WeakerAccess")
    public void loadNotices() {
        // Everything runs under the allNotices lock, so loadNotices calls from several threads run
        // one at a time. The date fields are refreshed first, and the lunar names, lists and
        // reminderText are derived from them.
        synchronized (allNotices) {
            refreshCurrentTime();
            if (nongliManager == null)
                nongliManager = new CnNongLiManager();
            // Elements 0 to 2 hold lunar year, month and day, and element 6 is non-zero for a leap
            // month. Month and day start at 1, hence the - 1 when indexing the name arrays.
            long[] lunarDate = nongliManager.calGongliToNongli(year, month, day);
            lunarYear = (int) lunarDate[0];
            int lunarMonth = (int) lunarDate[1];
            int lunarDay = (int) lunarDate[2];
            // A leap month gets the "闰" prefix before the month name.
            lunarMonthName = ((int) lunarDate[6] == 0 ? CnNongLiManager.lunarMonth[lunarMonth - 1] : "闰" + CnNongLiManager.lunarMonth[lunarMonth - 1]);
            lunarDayName = CnNongLiManager.lunarDate[lunarDay - 1];

            CalendarEventLoader eventLoader = new CalendarEventLoader();
            if (allNotices != null) {
                allNotices.clear();
            }
            // Queries today and each of the next three days. Calendar.add rolls over month and
            // year ends, for example 12/31 to 1/1 of the next year.
            ArrayList<EcalendarTableDataBean> todayEvents = eventLoader.queryDayEvents(context, year, month, day, true, true, false, false);
            allNotices.addAll(todayEvents);
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, 1);
            allNotices.addAll(eventLoader.queryDayEvents(context, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), true, true, false, false));
            c.add(Calendar.DATE, 1);
            allNotices.addAll(eventLoader.queryDayEvents(context, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), true, true, false, false));
            c.add(Calendar.DATE, 1);
            allNotices.addAll(eventLoader.queryDayEvents(context, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), true, true, false, false));
            // A fifth query repeats today with the seventh argument set to true. Its results are
            // filtered like the others below.
            allNotices.addAll(eventLoader.queryDayEvents(context, year, month, day, true, true, true, false));

            // The existing list is cleared rather than replaced.
            if (null != pendingNotices) {
                pendingNotices.clear();
            } else {
                pendingNotices = new ArrayList<EcalendarTableDataBean>();
            }
            for (EcalendarTableDataBean e : allNotices) {
                Logger.debug("看下后台提醒：" + e.title + "---" + e.note + "---" + e.nyear + "---" + e.nmonth + "---" + e.ndate + "---isRing " + e.isRing);
                // Entries with isRing 0 or flag 7 never reach pendingNotices.
                if (e.isRing == 0 || e.flag == 7)
                    continue;
                // For lunar entries (isNormal 0), nyear, nmonth and ndate hold a lunar date and
                // are converted to solar before the comparison. Only entries dated today are kept,
                // so the next three days' query results end here.
                if (e.isNormal == 0) {
                    if (nongliManager == null)
                        nongliManager = new CnNongLiManager();
                    // isLeapMonth 1 converts from the leap month of that lunar month.
                    long[] solarDate = nongliManager.nongliToGongli(e.nyear, e.nmonth, e.ndate, e.isLeapMonth == 1);
                    if (solarDate[0] != year || solarDate[1] != month || solarDate[2] != day) {
                        continue;
                    }
                } else if (e.nyear != year || e.nmonth != month || e.ndate != day)
                    continue;
                // A cycle-6 entry becomes one copy per time in timeList. The copy goes through
                // beanToString and stringToBean, so each copy has its own nhour and nminute.
                if (e.cycle == 6) {
                    EcalendarTableWaterDrugBean waterDrugBean = new EcalendarTableWaterDrugBean();
                    waterDrugBean.stringToBean(e.beanToString());
                    waterDrugBean.timeDataToBean(waterDrugBean.data);
                    for (Integer minutes : waterDrugBean.timeList) {
                        EcalendarTableDataBean timeBean = new EcalendarTableDataBean();
                        timeBean.stringToBean(waterDrugBean.beanToString());
                        // timeList holds minutes of the day. For example, 510 becomes 8:30.
                        timeBean.nhour = minutes / 60;
                        timeBean.nminute = minutes % 60;
                        pendingNotices.add(timeBean);
                    }
                } else {
                    pendingNotices.add(e);
                }
            }
            // Collections.sort is stable, so entries with equal times keep the order in which they
            // were added.
            Collections.sort(pendingNotices, new TimeComparator());
            // Built last because it reads year and lunarYear through buildNoticeSummary.
            reminderText = buildTodayNotices(year, month, day);
        }
    }

    /**
     * A raw Comparator that orders by hour, then minute, returning -1, 0 or 1. Dates are ignored.
     */
    class TimeComparator implements Comparator {

        public int compareTime(EcalendarTableDataBean e1, EcalendarTableDataBean e2) {
            if (e1.nhour > e2.nhour)
                return 1;
            else if (e1.nhour < e2.nhour)
                return -1;
            else if (e1.nminute > e2.nminute)
                return 1;
            else if (e1.nminute < e2.nminute)
                return -1;
            return 0;
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Any element that is not an EcalendarTableDataBean throws ClassCastException.
            EcalendarTableDataBean e1 = (EcalendarTableDataBean) o1;
            EcalendarTableDataBean e2 = (EcalendarTableDataBean) o2;
            return compareTime(e1, e2);
        }

    }

    /**
     * Synchronized on the receiver instance. Each branch either does short work inline or passes
     * it to handler or to a new thread, and the handler's messages run later on its Looper.
     */
    @Override
    public synchronized void onReceive(final Context context, final Intent intent) {
        // The application context is stored so the handler and worker threads can use it after
        // onReceive returns.
        this.context = context.getApplicationContext();
        String action = intent.getAction();
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Logger.debug("action--->" + action);
        // GETNEEDREMINDID shows the alarm screen on a background executor.
        if ("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_GETNEEDREMINDID".equals(action)) {

            // On API levels above 10, goAsync keeps the broadcast pending after onReceive returns,
            // until result.finish is called.
            final BroadcastReceiver.PendingResult result = (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ? goAsync() : null);
            // The wake lock keeps the CPU awake until showAlarmRemind returns. It is released on
            // the executor thread.
            final PowerManager.WakeLock wakeLock = WakeLockHelper.createWakeLock(context);
            wakeLock.acquire();
            BackgroundExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    // 在子线程中显示提醒页面
                    showAlarmRemind(context, intent);

                    if (result != null)
                        result.finish();

                    wakeLock.release();

                }
            });

        } else if (action.equals("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE")) {
            // 天气更新完，刷新推送
            int isQiangzhi = intent.getIntExtra("isQiangzhi", 0);
            // A missing isQiangzhi extra gives 0, so the service is started with isQianzhi false.
            Message message = handler.obtainMessage();
            message.what = 2;
            message.arg1 = isQiangzhi;
            handler.sendMessage(message);
        } else if (action.equals("cn.ralvitor.ecalendar.longshi_CC_ETOUCH_ECALENDAR_viewHideNotification")) {
            // This action rebuilds the daily notification through case 2.
            handler.sendEmptyMessage(2);
        } else if (action.equals("cn.ralvitor.ecalendar.longshi_CC_ETOUCH_ECALENDAR_viewHideWeeklyNotification")) {
            // This action relaunches the weekly notification through case 3.
            handler.sendEmptyMessage(3);
        } else if (action.equals("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_RingStateChanged")) {
            // Alarms for the stored date are cancelled inline, before case 1 reloads and
            // reschedules.
            cancelTodayNotices(this.context);
            handler.sendEmptyMessage(1);
        } else if ("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_GetNextNotice".equals(action)) {
            // Requests are dropped while an earlier one is busy or in its 15-second hold.
            if (nextNoticeBusy)
                return;
            nextNoticeBusy = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Loads only when nothing is pending. Otherwise the earlier list is reused,
                    // and isTimeUpcoming picks the next entries by the current time.
                    if (pendingNotices == null || pendingNotices.isEmpty())
                        loadNotices();
                    scheduleNextNotices();
                    // The busy flag is cleared 15 seconds after scheduling, through the handler's
                    // Looper.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextNoticeBusy = false;
                        }
                    }, 15000);
                }
            });
            thread.start();

        } else if ("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_TimeChanged".equals(action)) {
            // The 19:00 Jiaban alarm is cancelled on every time change and is scheduled again only
            // on the first day change seen for a new day.
            WeatherNotifier.getInstance(context).scheduleNotice();
            cancelJiabanAlarm(this.context);
            if (CommonUtils.isDayChanged()) {
                Date date = new Date();
                // The fields are joined without padding. For example, 2024/3/5 gives "202435".
                String dayString = "" + (date.getYear() + 1900) + (date.getMonth() + 1) + date.getDate();
                CalendarSettings settingsManager = CalendarSettings.getInstance(this.context);
                if (!dayString.equals(CalendarPreferences.getInstance(this.context).getStringPreference("jiabanAlarmDay"))) {
                    CalendarPreferences.getInstance(this.context).setPreferenceString("jiabanAlarmDay", dayString);
                    scheduleJiabanAlarm(this.context);
                }
            }
            // The stored last date becomes today, and cancelTodayNotices later reads it back.
            refreshCurrentTime();
            CalendarSettings.getInstance(this.context).setLastDate(year, month, day);
            // Case 0 is queued before the reload. The thread then queues cases 2 and 3 after
            // scheduling.
            handler.sendEmptyMessage(0);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loadNotices();
                    scheduleNextNotices();
                    handler.sendEmptyMessage(2);
                    handler.sendEmptyMessage(3);
                }
            });
            thread.start();

        } else if ("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_ShowNotice".equals(action)) {
            // The id from scheduleNotice's extra, or 0 if the extra is missing, reaches
            // NoticeRemindActivity as festvial_id.
            Intent remindIntent = new Intent(context, NoticeRemindActivity.class);
            Bundle extras = new Bundle();
            int id = intent.getIntExtra("id", 0);
            extras.putInt("festvial_id", id);
            remindIntent.putExtras(extras);
            remindIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The id and the current time are combined, so each launch intent has a distinct
            // action.
            remindIntent.setAction("action_" + id + "_" + System.currentTimeMillis());
            context.startActivity(remindIntent);
        } else if ("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_AddOneNotice".equals(action)) {
            // A new notice needs no cancel. Case 1 reloads, and the widget alarm is refreshed.
            handler.sendEmptyMessage(1);
            RefreshAlarmScheduler.getInstance(ApplicationManager.appContext).refreshWidgetAlarm();
        } else if ("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_DelOneNotice".equals(action) || "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_UpdateOneNotice".equals(action)) {
            // The old alarm is cancelled before case 1 reschedules. A missing noticeId gives
            // -1000.
            int noticeId = intent.getIntExtra("noticeId", -1000);
            cancelNotice(this.context, noticeId);
            handler.sendEmptyMessage(1);
            handler.sendEmptyMessage(3);
        } else if ("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA".equals(action)) {
            // Cases 0, 1 and 3 are queued in that order after a sync or a data clear.
            handler.sendEmptyMessage(0);
            handler.sendEmptyMessage(1);
            handler.sendEmptyMessage(3);
        } else if ("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_Jiaban".equals(action)) {
            // Posts the holiday notice when the 19:00 Jiaban alarm fires.
            showHolidayNotice();
        } else if ("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.DELAY_SHARE".equals(action)) {
            // A missing time extra gives 0, and the value travels to case 5 as a string.
            long time = intent.getLongExtra("time", 0);
            Message message = new Message();
            message.what = 5;
            message.obj = time + "";
            handler.sendMessage(message);
        } else if ("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_NOTICESNOOZE_CANCEL".equals(action)) {
            // Shows the cancel toast, then removes the snoozed notice's alarm. A missing noticeId
            // gives -1.
            CommonUtils.showToast(this.context, R.string.cancelNotice);
            int noticeId = intent.getIntExtra("noticeId", -1);
            cancelNotice(this.context, noticeId);
        } else if ("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_getActionBarTodayHot".equals(action)) {
            // Fetches on a worker thread, then queues case 2, which reads the freshly cached list
            // starting from index 0.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // 更新今日热文记录
                    fetchTodayHot();

                    handler.sendEmptyMessage(2);
                }
            });
            thread.start();
        } else if ("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_clickedActionBarTodayHot".equals(action)) {
            // Case 2 reads the stored index again, so the item shown follows the index held in
            // CalendarPreferences.
            handler.sendEmptyMessage(2);
        }

    }
}
