/*
 * Shows an ongoing, minimum-priority status-bar notification that lays out the current week, and
 * removes it when the weekly setting is off. launch starts the service. onStartCommand first calls
 * promoteToForeground, then either cancels notification -90300 or calls showWeeklyNotification and
 * stops. showWeeklyNotification asks ApplicationManager for the week's days asynchronously. Its
 * listener fills one RemoteViews column per day, using colours from getThemeColors and a small
 * icon from getSmallIcon, and posts the result under the same id -90300. Because both paths use
 * that one id, each run replaces or clears the notification left by the previous run.
 */
package cn.ralvitor.ecalendar.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.SplashAdView;
import cn.ralvitor.ecalendar.bean.CnDayBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.push.NotificationChannelHelper;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class NotificationServiceWeekly extends Service {
    public NotificationServiceWeekly() {
    }

    /**
     * Uses startForegroundService on Android O and later, which obliges the service to call
     * startForeground soon after starting; onStartCommand does this before anything else.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, NotificationServiceWeekly.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Created with the no-argument constructor when the service is instantiated, so it is bound to
     * that thread's looper; it is handed to loadWeekAsync together with the listener.
     */
    private Handler handler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the settings check so the foreground requirement of launch is met on both
        // the show and the cancel path.
        promoteToForeground();

        CalendarSettings calendarSettings = CalendarSettings.getInstance(this);
        // When isWeeklyStatusBarOn() is false, the week notification is removed and the service
        // stops; only when true is it rebuilt.
        if (!calendarSettings.isWeeklyStatusBarOn()) {
            this.cancelNotification(-90300);
            return super.onStartCommand(intent, flags, startId);
        }
        showWeeklyNotification();
        // The service asks to stop right after requesting the load; the week notification itself
        // is posted later, from the listener.
        this.stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Maps a day of the month to a numbered small icon. Day 15 returns icons[14], and any value
     * above 31 returns the last icon.
     */
    private int getSmallIcon(int day) {
        int[] icons = new int[]{
                R.drawable.notif_small_icon_1,
                R.drawable.notif_small_icon_2,
                R.drawable.notif_small_icon_3,
                R.drawable.notif_small_icon_4,
                R.drawable.notif_small_icon_5,
                R.drawable.notif_small_icon_6,
                R.drawable.notif_small_icon_7,
                R.drawable.notif_small_icon_8,
                R.drawable.notif_small_icon_9,
                R.drawable.notif_small_icon_10,
                R.drawable.notif_small_icon_11,
                R.drawable.notif_small_icon_12,
                R.drawable.notif_small_icon_13,
                R.drawable.notif_small_icon_14,
                R.drawable.notif_small_icon_15,
                R.drawable.notif_small_icon_16,
                R.drawable.notif_small_icon_17,
                R.drawable.notif_small_icon_18,
                R.drawable.notif_small_icon_19,
                R.drawable.notif_small_icon_20,
                R.drawable.notif_small_icon_21,
                R.drawable.notif_small_icon_22,
                R.drawable.notif_small_icon_23,
                R.drawable.notif_small_icon_24,
                R.drawable.notif_small_icon_25,
                R.drawable.notif_small_icon_26,
                R.drawable.notif_small_icon_27,
                R.drawable.notif_small_icon_28,
                R.drawable.notif_small_icon_29,
                R.drawable.notif_small_icon_30,
                R.drawable.notif_small_icon_31,
        };
        // Days 1 to 31 index icons[day - 1] directly; only larger values are clamped to index 30.
        if (day > 31) {
            return icons[30];
        } else {
            return icons[day - 1];
        }
    }

    /**
     * Shared by every start: it posts a bare minimum-channel notification as the foreground
     * notification, using id 0 below Android O and 257 from O on. Any Throwable is caught and
     * printed, so onStartCommand goes on even if startForeground fails.
     */
    private void promoteToForeground() {
        try {
            int notificationID;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notificationID = 0;
            } else {
                notificationID = 257;
            }
            Notification notification = NotificationChannelHelper.createBuilder(this, NotificationChannelHelper.CHANNEL_MIN)
                    .setSmallIcon(R.drawable.icon).build();
            // Both flags mark the foreground notification as ongoing, so the user cannot swipe it
            // away.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            this.startForeground(notificationID, notification);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void showWeeklyNotification() {
        Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added; for example, March gives 2 + 1 = 3. The day
        // value is reused later for the small icon and the today mark.
        final int month = calendar.get(Calendar.MONTH) + 1;
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Indexed later by CnDayBean.weekPosition, so the array order must match that position
        // numbering, where 0 and 6 are treated as the weekend below.
        String[] week = this.getResources().getStringArray(R.array.week);

        ApplicationManager.getInstance().loadWeekAsync(this.getApplicationContext(), year, month, day, new ApplicationManager.DaysLoadListener() {
            @Override
            public void onDaysLoaded(ArrayList<CnDayBean> dayBeanList, boolean isSA) {
                NotificationManager notificationManager = (NotificationManager) NotificationServiceWeekly.this.getSystemService(NOTIFICATION_SERVICE);

                // The listener builds a new notification on each load, on the
                // "channel_notice_bar_calendar" channel, with the icon for today's day of the
                // month.
                NotificationCompat.Builder builder = NotificationChannelHelper.createBuilder(NotificationServiceWeekly.this, "channel_notice_bar_calendar")
                        .setSmallIcon(getSmallIcon(day))
                        .setContentTitle("天气万年历")
                        .setContentText("天气万年历日历通知栏");
                builder.setOngoing(true);
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                builder.setPriority(NotificationCompat.PRIORITY_MIN);
                builder.setGroup("cn.ralvitor.ecalendar.longshi Weekly notification");
                Intent intent = new Intent();
                // Both branches open ECalendar; they differ only in the
                // EXTRA_START_ACTIVITY_WHEN_FINISH value, 5 when
                // isFirstStartWeatherFromNotification() is true and 6 otherwise.
                boolean isFirst = CalendarPreferences.getInstance(NotificationServiceWeekly.this).isFirstStartWeatherFromNotification();
                if (isFirst) {
                    intent.setClass(NotificationServiceWeekly.this, ECalendar.class);

                    intent.putExtra(SplashAdView.EXTRA_START_ACTIVITY_WHEN_FINISH, 5);
                } else {
                    intent.setClass(NotificationServiceWeekly.this, ECalendar.class);
                    intent.putExtra(SplashAdView.EXTRA_START_ACTIVITY_WHEN_FINISH, 6);
                }
                intent.putExtra(ECalendar.EXTRA_FROM_CLASS, NotificationServiceWeekly.class.getName());
                intent.putExtra("notification", true);
                intent.setAction("notification_weekly");
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 0 with FLAG_UPDATE_CURRENT means each rebuild reuses the same
                // PendingIntent and replaces its extras, rather than creating a new one.
                PendingIntent contentIntent = PendingIntent.getActivity(NotificationServiceWeekly.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(contentIntent);
                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_new);
                builder.setContent(remoteViews);
                // The five view-id arrays are parallel and hold seven entries each, one per column
                // in the order of their ids. The loop indexes them by list position, so
                // dayBeanList must hold at most seven days.
                int[] dayNames = new int[]{R.id.mon_tv, R.id.tue_tv, R.id.wed_tv, R.id.thu_tv, R.id.fri_tv, R.id.stu_tv, R.id.sun_tv};
                int[] dayNums = new int[]{R.id.monDate_tv, R.id.tueDate_tv, R.id.wedDate_tv, R.id.thuDate_tv, R.id.friDate_tv, R.id.stuDate_tv, R.id.sunDate_tv};
                int[] lunarInfos = new int[]{R.id.mon_lunarDate_tv, R.id.tue_lunarDate_tv, R.id.wed_lunarDate_tv, R.id.thu_lunarDate_tv, R.id.fri_lunarDate_tv, R.id.stu_lunarDate_tv, R.id.sun_lunarDate_tv};
                int[] todayMarks = new int[]{R.id.mon_iv, R.id.tue_iv, R.id.wed_iv, R.id.thu_iv, R.id.fri_iv, R.id.stu_iv, R.id.sun_iv};
                int[] workMarks = new int[]{R.id.mon_iv1, R.id.tue_iv1, R.id.wed_iv1, R.id.thu_iv1, R.id.fri_iv1, R.id.stu_iv1, R.id.sun_iv1};
                // themeColors[0] colours the date numbers; themeColors[1], the half-transparent
                // variant, colours weekday names and plain lunar labels.
                int[] themeColors = getThemeColors();

                for (int i = 0, N = dayBeanList.size(); i < N; ++i) {
                    CnDayBean cnDayBean = dayBeanList.get(i);
                    remoteViews.setTextColor(dayNames[i], themeColors[1]);
                    remoteViews.setTextViewText(dayNames[i], week[cnDayBean.weekPosition]);
                    remoteViews.setTextColor(dayNums[i], themeColors[0]);
                    remoteViews.setTextViewText(dayNums[i], Integer.toString(cnDayBean.normalDate));

                    // openFestivalFlag 1 shows the work mark and 0 shows the holiday mark; any
                    // other value leaves that image view untouched.
                    if (cnDayBean.openFestivalFlag == 1) {
                        remoteViews.setImageViewResource(workMarks[i], R.drawable.date_work_widget);
                    } else if (cnDayBean.openFestivalFlag == 0) {
                        remoteViews.setImageViewResource(workMarks[i], R.drawable.date_holiday);
                    }
                    // Weekend days (weekPosition 0 or 6) override the theme colour of the date
                    // number set just above.
                    if (cnDayBean.weekPosition == 0 || cnDayBean.weekPosition == 6) {
                        remoteViews.setTextColor(dayNums[i], NotificationServiceWeekly.this.getResources().getColor(R.color.color_F3B435));
                    }

                    // Today is matched by day of the month alone. The mark is made visible on a
                    // match and set to INVISIBLE otherwise, so the column keeps its size.
                    if (cnDayBean.normalDate == day) {
                        remoteViews.setImageViewResource(todayMarks[i], R.drawable.icon_today_bg);
                        remoteViews.setInt(todayMarks[i], "setVisibility", View.VISIBLE);
                    } else {
                        remoteViews.setInt(todayMarks[i], "setVisibility", View.INVISIBLE);
                    }

                    String lunarFstStr = null;
                    JSONObject json = cnDayBean.getFestivalShortStringAndType(false);
                    // 998 is the value used when there is no festival JSON, or when reading
                    // sub_catid fails. If "title" was read but "sub_catid" was not, the title is
                    // kept with 998.
                    int sub_catid = 998;
                    if (json != null) {
                        try {
                            lunarFstStr = json.getString("title");
                            sub_catid = json.getInt("sub_catid");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Label priority, first match wins: festival title with sub_catid 999;
                    // festival title with any other sub_catid except 998; solar term (jieQi);
                    // jiuOrFu in the theme colour; festival title with 998; otherwise the lunar
                    // date. All highlighted cases use color_F3B435.
                    int color = 0;
                    if (sub_catid == 999 && !TextUtils.isEmpty(lunarFstStr)) {
                        color = NotificationServiceWeekly.this.getResources().getColor(R.color.color_F3B435);
                    } else {
                        if (!TextUtils.isEmpty(lunarFstStr) && sub_catid != 998 && sub_catid != 999) {
                            color = NotificationServiceWeekly.this.getResources().getColor(R.color.color_F3B435);
                        } else {
                            // Reached when there is no title, or the title came with sub_catid
                            // 998. A jieQi or jiuOrFu value therefore outranks a 998 title.
                            if (!TextUtils.isEmpty(cnDayBean.jieQi)) {
                                lunarFstStr = cnDayBean.jieQi;
                                color = NotificationServiceWeekly.this.getResources().getColor(R.color.color_F3B435);
                            } else if (!TextUtils.isEmpty(cnDayBean.jiuOrFu)) {
                                lunarFstStr = cnDayBean.jiuOrFu;
                                color = themeColors[1];
                            } else if (sub_catid == 998 && !TextUtils.isEmpty(lunarFstStr)) {
                                color = NotificationServiceWeekly.this.getResources().getColor(R.color.color_F3B435);
                            } else {
                                // On lunar day 1 the lunar month name is shown instead of the day
                                // name. This fallback is coloured like the date number:
                                // highlighted on weekends, theme colour otherwise.
                                lunarFstStr = (cnDayBean.chinaDate == 1) ? cnDayBean.chinaMonth_str : cnDayBean.chinaDate_str;
                                if (cnDayBean.weekPosition == 0 || cnDayBean.weekPosition == 6) {
                                    color = NotificationServiceWeekly.this.getResources().getColor(R.color.color_F3B435);
                                } else {
                                    color = themeColors[1];
                                }
                            }
                        }
                    }

                    remoteViews.setTextColor(lunarInfos[i], color);
                    remoteViews.setTextViewText(lunarInfos[i], lunarFstStr);
                    // Keeps every lunar label on one line so long festival names cannot stretch
                    // the column.
                    remoteViews.setInt(lunarInfos[i], "setMaxLines", 1);

                }
                // Posted with the same id that onStartCommand cancels, so a later run with the
                // setting off removes exactly this notification.
                NotificationChannelHelper.notify(NotificationServiceWeekly.this, -90300, builder.build());
            }
        }, handler);
    }

    /**
     * Besides cancelling the notification, it stops the service; onStartCommand relies on this on
     * the path where the weekly setting is off.
     */
    public void cancelNotification(int notifyId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(notifyId);
        stopSelf();
    }

    /**
     * Returns {text colour, same colour at alpha 127}, picked by getWeeklyTextColorIndex(). An
     * out-of-range index falls back to white, or to black below Honeycomb; for example index 2
     * gives red and half-transparent red.
     */
    protected int[] getThemeColors() {
        CalendarSettings calendarSettings = CalendarSettings.getInstance(this);
        int[] textColor = new int[]{
                Color.WHITE,
                Color.BLACK,
                Color.RED,
                Color.GREEN,
                Color.BLUE,
                Color.rgb(218, 112, 214), // 兰花紫
                Color.YELLOW
        };
        // Parallel to textColor: the index is checked only against textColor.length, so both
        // arrays must keep the same length and order.
        int[] lineColor = new int[]{
                Color.argb(127, 255, 255, 255),
                Color.argb(127, 0, 0, 0),
                Color.argb(127, 238, 0, 0),
                Color.argb(127, 124, 252, 0),
                Color.argb(127, 0, 0, 238),
                Color.argb(127, 218, 112, 214),
                Color.argb(127, 238, 238, 0)
        };
        int index = calendarSettings.getWeeklyTextColorIndex();
        if (textColor.length <= index || index < 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                index = 1;
            else
                index = 0;
        }
        return new int[]{
                textColor[index],
                lineColor[index]
        };
    }
}
