/*
 * Drives a home-screen app widget that shows the clock, the Gregorian and lunar date, a notice
 * line of upcoming events and the current weather. It draws either a plain RemoteViews layout with
 * resource drawables or a PNG rendered from a skin directory. onReceive dispatches the incoming
 * broadcasts, and most of them call updateAll. updateAll, on a new thread, refreshes the shared
 * static WeatherCache through updateTimeFields, updateLunarFields and updateWeatherData, renders
 * if a skin is set, then posts message 5 so the handler calls updateWidgetViews or
 * updateWidgetWithImage. A CHECK alarm, re-armed at every minute boundary by scheduleCheckAlarm,
 * runs updateWeatherIfDue, which compares static timestamps to choose how much to refresh. The
 * context field is set at the top of onReceive and must be set before any other method runs.
 */
package cn.ralvitor.ecalendar.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.SearchAllDataActivityNew;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.EventLogger;
import cn.ralvitor.ecalendar.common.WeatherIconMapper;
import cn.ralvitor.ecalendar.common.CalendarEventLoader;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.common.util.SystemUtils;
import cn.ralvitor.ecalendar.weather.WeatherLoader;
import cn.ralvitor.ecalendar.manager.ImageDownloader;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnJieQiManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.provider.WidgetSkinProvider;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.service.MyService;
import cn.ralvitor.ecalendar.settings.skin.WidgetSkinLoader;
import cn.ralvitor.ecalendar.tools.life.LifePublishActivity;
import cn.ralvitor.ecalendar.tools.notebook.AddRecordActivity;
import cn.ralvitor.ecalendar.tools.notebook.AddRichNoteActivity;
import cn.ralvitor.ecalendar.tools.notice.AddFestivalActivity;
import cn.ralvitor.ecalendar.tools.todo.TodoEditActivity;
import cn.ralvitor.ecalendar.widget.render.WeatherCache;
import cn.ralvitor.ecalendar.widget.render.WidgetLayout;
import cn.ralvitor.ecalendar.widget.render.WidgetRenderer;
import cn.weather.cool.R;


import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only onReceive is overridden, and it never calls the superclass, so the AppWidgetProvider
 * callbacks such as onUpdate are not dispatched; every action, including the standard widget ones,
 * is handled by the string comparisons in onReceive.
 */
public class myWidget_weather extends AppWidgetProvider {
    /**
     * Assigned at the start of every onReceive. getNoticeText, getEventsText, updateWeatherData,
     * updateTimeFields, updateLunarFields and the handler all read it, so on a fresh instance they
     * need onReceive to have run first.
     */
    private Context context;
    /**
     * The twelve two-hour periods of the traditional day, indexed in updateTimeFields by ((hour +
     * 1) / 2) % 12. For example, 23 gives 24 / 2 = 12, and 12 % 12 = 0, so 23:00 and 0:59 both
     * land on the first name, while 1:00 gives index 1.
     */
    String[] shiChenNames = { "子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥" };
    /**
     * Sunday-first weekday names, indexed by Calendar.DAY_OF_WEEK - 1 because Calendar.SUNDAY is 1
     * and Calendar.SATURDAY is 7.
     */
    String[] weekDayNames = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
    /**
     * Gives the day key that is stored in lastWeatherDate; a different key means a new day has
     * started and updateWeatherIfDue runs a full refresh.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Gives the minute key stored in lastUpdateHourMinute, which lets updateWeatherIfDue redraw
     * the clock once per minute.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Solar and lunar year captured by updateLunarFields and read by getEventsText to count
     * elapsed years; the initial values apply only until the first lunar refresh.
     */
    private static int currentYear = 2012;
    private static int lunarYear = 2012;
    /**
     * These statics survive between broadcasts and carry what updateWeatherIfDue and onReceive
     * compare against: the last refreshed day, the last drawn minute, the wall-clock time of the
     * last weather load and the last rendered PNG.
     */
    private static String lastWeatherDate = "";
    private static String lastUpdateHourMinute = "";
    private static long lastWeatherUpdateMillis = 0;
    /**
     * Empty until the first skin render; while empty, updateAll skips deleting old renders, and
     * message 5 carries it when no skin directory is set.
     */
    private static String lastBackgroundPath = "";
    /**
     * SystemClock.elapsedRealtime of the last CHECK that was accepted. Screen-off and the disabled
     * action reset it to 0 so the next CHECK always passes the 58-second gate.
     */
    private static long lastCheckMillis = 0;
    /**
     * Set by the screen-off broadcast and cleared by the screen-on and phone-state broadcasts;
     * while set, CHECK broadcasts return at once without re-arming the alarm.
     */
    private static boolean widgetPaused = false;
    /**
     * Skin layout loaded by WidgetSkinLoader. updateAll reloads it whenever position is the empty
     * string, which is how the skin-change broadcast forces a reload.
     */
    private static WidgetLayout skinConfig = new WidgetLayout();
    /**
     * The single cache of everything the widget shows. The update methods write it on the
     * updateAll thread, and the handler reads it on the main thread to build the views.
     */
    private static WeatherCache weatherData = new WeatherCache();
    /**
     * Fetched lazily from CalendarPreferences and used for the per-widget background setting
     * stored under "widget" followed by the widget id.
     */
    CalendarPreferences widgetSettings;
    /**
     * Instance field written by updateTimeFields on the updateAll thread and read by
     * updateWidgetViews through the handler of the same instance.
     */
    private String dayPeriod = "";

    /**
     * Invoked every time the check alarm is re-armed, so the service is restarted once a minute
     * while the alarm keeps firing.
     */
    private void startMyService() {
        MyService.start(context);
    }

    /**
     * Builds the notice line for today, tomorrow and the day after, each part labelled and
     * followed by a space, from the filtered calendar events and the solar term of that day. month
     * is 1-based. When all three days give nothing, the fallback string from
     * R.string.no_notice_no_task is returned.
     */
    public String getNoticeText(int year, int month, int date) {
        StringBuilder sb = new StringBuilder();
        CalendarEventLoader calendarEventLoader = new CalendarEventLoader();
        // A CnJieQiManager is built for one year and month, so it is rebuilt below whenever the
        // following day falls in a different month.
        CnJieQiManager cnJieQiManager = new CnJieQiManager(year, month);
        ArrayList<EcalendarTableDataBean> todayList = calendarEventLoader.getDayEventsFiltered(context, year, month, date, true, false);
        // Trimmed so a solar term that is only spaces counts as no term in the empty checks below.
        String thisJieQi = cnJieQiManager.getJieQi(date).trim();
        String events = "";
        boolean hasNextDayEvent;
        // The other day-count text (shuJiuOrFu[1]) is used only when today has neither events nor a
        // solar term.
        if (todayList.isEmpty() && thisJieQi.equals("")) {
            // Checked for null, length and an empty second entry before use; when any check fails,
            // today adds nothing to the line.
            String[] shuJiuOrFu = cnJieQiManager.getShuJiuOrShufu(date);
            if (shuJiuOrFu != null && shuJiuOrFu.length > 1 && !shuJiuOrFu[1].equals("")) {
                sb.append("今天:");
                sb.append(shuJiuOrFu[1]);
                sb.append(" ");
                // Both branches start the flag at false; it becomes true only once tomorrow's
                // events or solar term have been read.
                hasNextDayEvent = false;
            } else {
                hasNextDayEvent = false;
            }
        } else {
            // Today's label is written once. If a solar term was written, the events follow it
            // without a second label: a term T with events "A B" gives "今天:T A B ".
            events = getEventsText(todayList).trim();

            if (!TextUtils.isEmpty(thisJieQi)) {
                sb.append("今天:");
                sb.append(thisJieQi);
                sb.append(" ");
            }

            hasNextDayEvent = false;
            if (!events.equals("") && events.length() > 0) {
                if (TextUtils.isEmpty(thisJieQi)) {
                    sb.append("今天:");
                }
                sb.append(events);
                sb.append(" ");

            }
        }
        // set keeps the current time-of-day fields and only replaces the date; add then rolls over
        // month and year ends, so the last day of December moves to the first of January of the
        // next year.
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, date);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        int nextYear = cal.get(Calendar.YEAR);
        int nextMonth = cal.get(Calendar.MONTH) + 1;
        int nextDate = cal.get(Calendar.DAY_OF_MONTH);
        ArrayList<EcalendarTableDataBean> tomorrowList = calendarEventLoader.getDayEventsFiltered(context, nextYear, nextMonth, nextDate,
                true, false);
        // The manager built for today's month gives wrong days once tomorrow is in the next month,
        // so it is replaced with one for tomorrow's year and month.
        if (cal.get(Calendar.MONTH) + 1 != month) {
            cnJieQiManager = new CnJieQiManager(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
        }
        String nextJieQi = cnJieQiManager.getJieQi(cal.get(Calendar.DAY_OF_MONTH)).trim();
		// Tomorrow is shown when it has either filtered events or a solar term; when both are
		// empty, nothing is appended for it.
		if (!tomorrowList.isEmpty() || !nextJieQi.equals("")) {
			hasNextDayEvent = true;
		}
        String nextEvents = "";
        // Like today's part, the tomorrow label appears once: a solar term carries the literal
        // label and the events follow it; without a term, the R.string.tomorrow text is used as
        // the label for the events.
        if (hasNextDayEvent) {
            nextEvents = getEventsText(tomorrowList).trim();
            if (!nextJieQi.equals("") && nextJieQi.length() > 0) {
                sb.append("明天:" + nextJieQi + " ");
            }
            if (!nextEvents.equals("") && nextEvents.length() > 0) {
                if (!nextJieQi.equals("") && nextJieQi.length() > 0) {
                    sb.append(nextEvents + " ");
                } else {
                    sb.append(context.getString(R.string.tomorrow) + ":" + nextEvents + " ");
                }
            }
        }

        // The month is captured from tomorrow before moving one more day, because cnJieQiManager
        // now holds tomorrow's month; the comparison below rebuilds it only when the day after
        // starts a new month.
        int afterTomorrowMonth = cal.get(Calendar.MONTH) + 1;
        cal.add(Calendar.DAY_OF_MONTH, 1);
        int afterTomorrowYear = cal.get(Calendar.YEAR);

        int afterTomorrowMonthI = cal.get(Calendar.MONTH) + 1;
        int afterTomorrowdateI = cal.get(Calendar.DAY_OF_MONTH);
        boolean hasAfterDayEvent = false;
        ArrayList<EcalendarTableDataBean> dayAfterList = calendarEventLoader.getDayEventsFiltered(context, afterTomorrowYear,
                afterTomorrowMonthI, afterTomorrowdateI, true, false);
        if (cal.get(Calendar.MONTH) + 1 != afterTomorrowMonth) {
            cnJieQiManager = new CnJieQiManager(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
        }
        String afterTomorrowJieQi = cnJieQiManager.getJieQi(cal.get(Calendar.DAY_OF_MONTH)).trim();
		if (!dayAfterList.isEmpty() || !afterTomorrowJieQi.equals("")) {
			hasAfterDayEvent = true;
		}
        String afterTomorrowEvents = "";
        if (hasAfterDayEvent) {
            afterTomorrowEvents = getEventsText(dayAfterList).trim();
            if (!afterTomorrowJieQi.equals("") && afterTomorrowJieQi.length() > 0) {
                sb.append(context.getString(R.string.thedayaftertomorrow) + ":" + afterTomorrowJieQi + " ");
            }
            if (!afterTomorrowEvents.equals("") && afterTomorrowEvents.length() > 0) {
                if (!afterTomorrowJieQi.equals("") && afterTomorrowJieQi.length() > 0) {
                    sb.append(afterTomorrowEvents + " ");
                } else {
                    sb.append(context.getString(R.string.thedayaftertomorrow) + ":" + afterTomorrowEvents + " ");
                }
            }
        }

        // The builder is empty only when none of the three days added anything.
        if (sb.length() == 0) {
            sb.append(context.getString(R.string.no_notice_no_task));
        }

        return sb.toString();
    }

    /**
     * Turns a list of calendar beans into one string, formatted by sub_catid: 1003 to 1005 use
     * titles with an elapsed-year text, 1000 tasks and 8001 notes use a time or an all-day label,
     * 8002 and 4001 are skipped, and all other types show the title.
     */
    public String getEventsText(ArrayList<EcalendarTableDataBean> events) {
        StringBuilder sb = new StringBuilder();
        // The list is walked from its last element to its first, so the last bean appears first in
        // the text.
        for (int i = events.size() - 1; i >= 0; i--) {
            EcalendarTableDataBean bean = events.get(i);
            if ((bean.sub_catid == 1003) || (bean.sub_catid == 1004) || (bean.sub_catid == 1005)) {
                // The elapsed years use the solar year, or the lunar year when isNormal is not 1.
                // For example, a start year 20 years before baseYear gives 20. Both years come from the
                // last updateLunarFields run.
                int baseYear = currentYear;
                if (bean.isNormal != 1) {
                    baseYear = lunarYear;
                }
                // For 1003, when no start year is stored (syear 0 or less), a space is appended
                // after the title in place of the age text.
                if (bean.sub_catid == 1003) {
                    sb.append(bean.title);
                    if (bean.syear > 0) {
                        sb.append(CommonUtils.getAgeText(baseYear - bean.syear, bean.sub_catid));
                    } else {
                        sb.append(" ");
                    }
                } else if (bean.sub_catid == 1004) {
                    // An empty title is replaced by R.string.catid_name5 on the bean itself, so
                    // the caller's list keeps the new title.
                    if (TextUtils.isEmpty(bean.title)) {
                        bean.title = context.getString(R.string.catid_name5);
                    }
                    if (bean.syear > 0) {
                        sb.append(bean.title + CommonUtils.getAgeText(baseYear - bean.syear, bean.sub_catid));
                    } else {
                        sb.append(bean.title);
                    }
                } else {
                    sb.append(bean.title + " ");
                }
            } else if (bean.sub_catid == 1000) {
                // For 1000 tasks, bean.data is parsed as JSON. A missing isAllDayTask key or data
                // that fails to parse leaves the flag false, and the start hour and minute are
                // shown in its place.
                boolean isAllDayTask = false;
                try {
                    JSONObject taskData = new JSONObject(bean.data);
                    if (taskData.has("isAllDayTask")) {
                        isAllDayTask = taskData.getBoolean("isAllDayTask");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (isAllDayTask) {
                    sb.append(context.getString(R.string.allday) + "-" + bean.title);
                } else {
                    sb.append(CommonUtils.formatTwoDigits(bean.shour) + ":" + CommonUtils.formatTwoDigits(bean.sminute) + "-" + bean.title);
                }

                sb.append(" ");
            } else if (bean.sub_catid == 8001) {
                // The cast relies on 8001 beans being NoteTableDataBean instances; any other
                // subclass with this sub_catid would throw ClassCastException.
                NoteTableDataBean noteBean = (NoteTableDataBean) bean;
                // A null recordData is treated as not all-day, so the start time is shown.
                if (noteBean.recordData != null && noteBean.recordData.is_allday == 1) {
                    sb.append(context.getString(R.string.allday));
                } else {
                    sb.append(CommonUtils.formatTwoDigits(bean.shour) + ":" + CommonUtils.formatTwoDigits(bean.sminute));
                }
                // Notes show bean.note, not bean.title, after the time or the all-day label.
                sb.append("-" + bean.note);
                sb.append(" ");
            } else if (bean.sub_catid == 8002 || bean.sub_catid == 4001) {
                // these types are not shown on the widget
            } else {
                sb.append(bean.title + " ");
            }
        }
        return sb.toString();
    }

    /**
     * Runs once per accepted CHECK and picks the cheapest refresh that is due: a new day gives a
     * full refresh, a changed city or more than three hours since the last load refreshes time and
     * weather, a new minute refreshes only the time, and otherwise nothing happens.
     */
    public void updateWeatherIfDue() {
        String today = dateFormat.format(System.currentTimeMillis());
        // lastWeatherDate is written here before updateAll starts its thread, so a second CHECK
        // arriving before that thread runs doesn't trigger another full refresh.
        if (!lastWeatherDate.equals(today)) {
            lastWeatherDate = today;
            updateAll(true, true, true);
        } else if (!CalendarSettings.getInstance(context).getCityKey1().equals(weatherData.cityKey)
                || (System.currentTimeMillis() - lastWeatherUpdateMillis) > 1 * 60 * 60 * 1000 * 3
                /* the weather is refreshed every three hours */
                ) {
            // The timestamp is taken before the asynchronous load starts. The limit is 1 * 60 * 60
            // * 1000 * 3 = 10,800,000 ms, and a city key that differs from the cached one bypasses
            // the wait.
            lastWeatherUpdateMillis = System.currentTimeMillis();
            updateAll(true, false, true);
        } else if (!lastUpdateHourMinute.equals(timeFormat.format(System.currentTimeMillis()))) {
            // The HH:mm key changes once a minute, so with the one-minute alarm this branch
            // normally redraws the clock each minute.
            lastUpdateHourMinute = timeFormat.format(System.currentTimeMillis());
            updateAll(true, false, false);
        }
    }

    /**
     * Arms a one-shot alarm that sends the CHECK broadcast at the next whole minute; each CHECK
     * calls this again, which keeps the chain going. Any exception is printed, and then no new
     * alarm is set.
     */
    public void scheduleCheckAlarm(Context context) {
        try {
            startMyService();
            // Cancelling first, with the same action and request code 0, keeps at most one CHECK
            // alarm pending.
            cancelCheckAlarm(context);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = BroadcastUtils.createBroadcastIntent(context,
                    "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHERWIDGET.CHECK");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            // The wall-clock remainder is added to elapsedRealtime because the alarm uses
            // ELAPSED_REALTIME. For example, if currentTimeMillis % 60000 is 45,000, the alarm is
            // set 15,000 ms from now.
            long timeToNextUpdate = SystemClock.elapsedRealtime() + (60000 - System.currentTimeMillis() % 60000);
            CommonUtils.log("tracer 44444 " + timeToNextUpdate + " ---" + (60000 - System.currentTimeMillis() % 60000));
            /* fires at the start of the next minute */
            SystemUtils.setExactAlarm(alarmManager, AlarmManager.ELAPSED_REALTIME, timeToNextUpdate, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skin-mode renderer: sets the rendered PNG as background and four digit images for the clock
     * on every instance at once, since it updates by ComponentName rather than by widget id.
     */
    public synchronized void updateWidgetWithImage(Context context, String currentBackgroundPath) {
        if (widgetSettings == null) {
            widgetSettings = CalendarPreferences.getInstance(context);
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, myWidget_weather.class);
        // With a null or empty path, nothing is updated and the widget keeps its previous views.
        if (currentBackgroundPath != null && (currentBackgroundPath == null || !currentBackgroundPath.equals(""))) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather_custom);
            // With no city name or key, a prompt is shown whose tap opens ECalendar with
            // startActivityWhenFinish set to 2, and the four clock digits are hidden.
            if (weatherData.cityName.equals("") || weatherData.cityKey.equals("")) {
                views.setViewVisibility(R.id.linearLayout_widget_prompt, View.VISIBLE);
                views.setTextViewText(R.id.textView_prompt, this.context.getText(R.string.widget_noCity));
                Intent intent = new Intent(context, ECalendar.class);
                intent.putExtra(ECalendar.EXTRA_SOURCE_CLASS, getClass().getName());
                intent.putExtra("startActivityWhenFinish", 2);
                // The action carries the current time so this Intent never matches an earlier one
                // under Intent.filterEquals, which ignores extras; without it,
                // PendingIntent.getActivity could return an older PendingIntent with stale extras.
                intent.setAction("action_weather_" + System.currentTimeMillis());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                views.setOnClickPendingIntent(R.id.textView_prompt, PendingIntent.getActivity(context, 0, intent, 0));
                views.setImageViewResource(R.id.imageView_widget_weather_bg, 8);
                views.setViewVisibility(R.id.imageView1, View.GONE);
                views.setViewVisibility(R.id.imageView2, View.GONE);
                views.setViewVisibility(R.id.imageView3, View.GONE);
                views.setViewVisibility(R.id.imageView4, View.GONE);
            } else {
                views.setViewVisibility(R.id.linearLayout_widget_prompt, View.GONE);
                File backgroundFile = new File(currentBackgroundPath);
                // The resource is cleared to 0 before the URI is set, so no earlier drawable
                // resource stays on the view.
                views.setImageViewResource(R.id.imageView_widget_weather_bg, 0);
                views.setImageViewUri(R.id.imageView_widget_weather_bg, fileToUri(backgroundFile));
                // Digit images come from the location folder's .temp directory, named by position
                // and digit. For example, 9:47 loads h10.png, h09.png, m14.png and m07.png.
                String filePath = CalendarSettings.getInstance(this.context).getLocationName() + ".temp/";
                File digitFile = new File(filePath + "h1" + weatherData.hour / 10 + ".png");
                views.setViewVisibility(R.id.imageView1, View.VISIBLE);
                views.setImageViewUri(R.id.imageView1, fileToUri(digitFile));

                digitFile = new File(filePath + "h0" + weatherData.hour % 10 + ".png");
                views.setViewVisibility(R.id.imageView2, View.VISIBLE);
                views.setImageViewUri(R.id.imageView2, fileToUri(digitFile));

                digitFile = new File(filePath + "m1" + weatherData.minute / 10 + ".png");
                views.setViewVisibility(R.id.imageView3, View.VISIBLE);
                views.setImageViewUri(R.id.imageView3, fileToUri(digitFile));

                digitFile = new File(filePath + "m0" + weatherData.minute % 10 + ".png");
                views.setViewVisibility(R.id.imageView4, View.VISIBLE);
                views.setImageViewUri(R.id.imageView4, fileToUri(digitFile));
            }
            // The tap targets for the text areas are rebuilt on every render, because each
            // updateAppWidget call replaces the whole RemoteViews.
            Intent intent = new Intent(context, ECalendar.class);
            intent.putExtra(ECalendar.EXTRA_SOURCE_CLASS, getClass().getName());
            intent.putExtra("widget_action_key", "click_widget_w1_p1");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            views.setOnClickPendingIntent(R.id.textView1, PendingIntent.getActivity(context, 0, intent, 0));

            Intent weatherIntent = new Intent(context, ECalendar.class);
            weatherIntent.putExtra(ECalendar.EXTRA_SOURCE_CLASS, getClass().getName());
            weatherIntent.putExtra("widget_action_key", "click_widget_w1_p2");
            weatherIntent.putExtra("startActivityWhenFinish", 2);
            weatherIntent.setAction("action_weather_w" + System.currentTimeMillis());
            weatherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            views.setOnClickPendingIntent(R.id.textView2, PendingIntent.getActivity(context, 0, weatherIntent, 0));

            Intent taskIntent = new Intent(context, ECalendar.class);
            taskIntent.putExtra(ECalendar.EXTRA_SOURCE_CLASS, getClass().getName());
            taskIntent.putExtra("widget_action_key", "click_widget_w1_p1");
            taskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            taskIntent.setAction("action_weather_t" + System.currentTimeMillis());
            views.setOnClickPendingIntent(R.id.textView3, PendingIntent.getActivity(context, 0, taskIntent, 0));

            // This intent gets no unique action, and neither does the one for textView1, so
            // repeated renders reuse whichever matching PendingIntent already exists.
            Intent addRecordIntent = new Intent(context, AddRecordActivity.class);
            addRecordIntent.putExtra("widget_action_key", "click_widget_w1_p3");
            addRecordIntent.putExtra("type", 1);
            views.setOnClickPendingIntent(R.id.textView4, PendingIntent.getActivity(context, 0, addRecordIntent, 0));
            // A failure from updateAppWidget is silently discarded, and the widget keeps its
            // previous views.
            try {
                appWidgetManager.updateAppWidget(componentName, views);
            } catch (Exception e) {
            }
        }
    }

    public synchronized void updateWeatherData(String cityName, String cityKey) {
        // The city is stored before loading, so the widget shows the name even when the load
        // fails. An empty name or key skips loading, weathers stays null and a new WeathersBean is used
        // instead.
        weatherData.cityName = cityName;
        weatherData.cityKey = cityKey;
        WeathersBean weathers = null;
        if (!weatherData.cityName.equals("") && !weatherData.cityKey.equals("")) {
            try {
                // A failed network load falls back to the cached weather for the same key. If that
                // also fails, weathers stays null and the empty WeathersBean below leads to the
                // "please update weather" branch.
                weathers = WeatherLoader.getWeather(context, cityName, cityKey);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    weathers = WeatherLoader.getCachedWeather(context, cityKey);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        if (weathers == null) {
            weathers = new WeathersBean();
        }
        if (weathers.weatherList.size() > 0) {
            // When the index is at or past the end of the list, the method returns and keeps the
            // previous weather fields, although the city name and key above have already been
            // replaced.
            int index = weathers.getTodayPosition();
            CommonUtils.logInfo("今天的天气在列表中的位置--->" + index);
            CommonUtils.logInfo("wsb.weatherList.size()--->" + weathers.weatherList.size());
            if (index >= weathers.weatherList.size()) {
                return;
            }
            Calendar today = Calendar.getInstance();
            int hour = today.get(Calendar.HOUR_OF_DAY);
            WeatherBean weather = weathers.weatherList.get(index);
            boolean isDay = CommonUtils.isDaytime(weather);
            weatherData.dayIcon = weather.dayicon;
            weatherData.nightIcon = weather.nighticon;
            // The observed type is preferred over the forecast; only when it is empty does isDay
            // choose between the day and night forecast texts.
            String dayText = TextUtils.isEmpty(weathers.observeType) ? (isDay ? weather.daytype : weather.nighttype) : weathers.observeType;
            weatherData.weatherText = dayText;
            weatherData.wind = (hour < 18) ? (weathers.fengxiang + weathers.fengli) : (weathers.fengxiang + weathers.fengli);
            weatherData.time = weathers.time;
            // Both Celsius spellings are stripped, so "28℃" becomes "28", and updateWidgetViews
            // adds its own separator between low and high.
            weatherData.high = weather.high.replace("°C", "").replace("℃", "");
            weatherData.low = weather.low.replace("°C", "").replace("℃", "");
            weatherData.temperature = weathers.wendu;
            // With no environment block, pm25 becomes an empty string, not null.
            weatherData.pm25 = weathers.environment != null ? weathers.environment.pm25 : "";
            weatherData.outdoorText = weathers.getZaiWaiXian()[1];
            weatherData.humidity = weathers.shidu;
            // The mapped code is used directly as an index into WeatherIconMapper.weatherIcons.
            int weatherCode = WeatherIconMapper.getWeatherCode(weathers.observeIcon, weathers.observeType, isDay);
            weatherData.weatherIcon = WeatherIconMapper.weatherIcons[weatherCode];
        } else {
            // A city is set but no forecast entries are available, so a request to update the
            // weather and the no-weather icon are shown.
            weatherData.weatherText = "请更新天气";
            weatherData.weatherIcon = R.drawable.weather_no;
        }
    }

    /**
     * The synchronized lock covers only creating and starting the thread; the thread body runs
     * outside the lock and takes the instance lock separately for each synchronized update method
     * it calls.
     */
    public synchronized void updateAll(final boolean refreshTime, final boolean refreshLunar, final boolean refreshWeather) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                CommonUtils.log("update................" + refreshTime + "  " + refreshLunar + "  " + refreshWeather);
                // An hour of 0 is treated as never set, so between midnight and 1 a.m. the time is
                // refreshed even when refreshTime is false.
                if (refreshTime || weatherData.hour == 0) {
                    lastUpdateHourMinute = timeFormat.format(System.currentTimeMillis());
                    updateTimeFields();
                }
                // A day of 0 cannot come from a real date, so it means the lunar fields were never
                // loaded and they are refreshed regardless of refreshLunar.
                if (refreshLunar || weatherData.day == 0) {
                    lastWeatherDate = dateFormat.format(System.currentTimeMillis());
                    updateLunarFields();
                }
                // Weather is also loaded when no text has ever been stored, whatever
                // refreshWeather says.
                if (refreshWeather || weatherData.weatherText == null || (weatherData.weatherText != null && weatherData.weatherText.equals(""))) {
                    lastWeatherUpdateMillis = System.currentTimeMillis();
                    updateWeatherData(CalendarSettings.getInstance(context).getCityName(),
                            CalendarSettings.getInstance(context).getCityKey1());
                }
                String skinDir = CalendarSettings.getInstance(context).getWidgetSkinDir();
                // Without a skin directory, nothing is rendered; the message carries the last
                // path, and the handler draws the plain layout.
                if (skinDir.equals("")) {
                    Message msg = new Message();
                    msg.what = 5;
                    msg.obj = lastBackgroundPath;
                    handler.sendMessage(msg);
                } else {
                    // A timestamp name gives each render a new file, so the image view receives a
                    // new URI every time rather than the same one again.
                    String backgroundFileName = System.currentTimeMillis() + ".png";
                    String backgroundPath = skinDir + ".temp/" + backgroundFileName;
                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    // The skin is reloaded only when its position is empty. The loader gets the
                    // shorter screen side as height and the longer as width whatever the rotation,
                    // so 1080 by 2340 pixels passes height 1080 and width 2340.
                    if (skinConfig == null || (skinConfig != null && "".equals(skinConfig.position))) {
                        int tempWidth = metrics.widthPixels;
                        int tempHeight = metrics.heightPixels;
                        int widthPixel = tempWidth > tempHeight ? tempWidth : tempHeight;
                        int heightPixel = tempWidth < tempHeight ? tempWidth : tempHeight;
                        skinConfig = new WidgetSkinLoader(context, skinDir, heightPixel, widthPixel).load();
                    }
                    // Cleanup runs only after an earlier render exists. In .temp it deletes every
                    // file whose name has the same length as the new timestamp name but isn't the
                    // new name, which covers earlier renders.
                    if (lastBackgroundPath != null && !lastBackgroundPath.equals("")) {
                        File dir = new File(skinDir + ".temp/");
                        File[] files = dir.listFiles();
                        // When the directory can't be listed, run returns before rendering and no
                        // message is posted, so the widget keeps its old image.
                        if (files == null) {
                            return;
                        }

                        // Any other file in .temp whose name has the same length is deleted as
                        // well, since only the length and the exact name are compared.
                        for (File file : files) {
                            if (file.getName().length() == backgroundFileName.length()
                                    && !file.getName().equals(backgroundFileName)) {
                                file.delete();
                            }
                        }
                    }

                    try {
                        // The renderer draws from the skin layout and the cached fields; the
                        // folder is created first because FileOutputStream fails when the parent
                        // directory is missing.
                        int attempts = 0;
                        WidgetRenderer renderer = new WidgetRenderer();
                        Bitmap bitmap = renderer.drawWidget(context, skinDir, skinConfig, weatherData);
                        File path = new File(skinDir + ".temp/");
                        if (!path.exists()) {
                            path.mkdirs();
                        }
                        File file = new File(backgroundPath);
                        OutputStream outputStream = new FileOutputStream(file);
                        do {
                            attempts++;
                            // PNG is lossless, so the quality value 100 has no effect; the loop
                            // ends once the file exists after a pass or after ten passes.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                            outputStream.flush();
                            outputStream.close();

                        } while (!file.exists() && attempts < 10);
                        // The bitmap is recycled only after the compress call has finished with
                        // it.
                        bitmap.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The message is posted whether or not the render above threw, carrying the
                    // new path either way.
                    Message msg = new Message();
                    msg.what = 5;
                    msg.obj = backgroundPath;
                    handler.sendMessage(msg);
                    // lastBackgroundPath is updated only after the post, so the next render's
                    // cleanup sees this file as the previous render.
                    lastBackgroundPath = backgroundPath;
                }
            }
        };
        thread.start();
    }

    /**
     * Fills the clock fields of the cache. amPm is 1 before noon and 2 from noon in both clock
     * modes; only the stored hour differs between them.
     */
    public synchronized void updateTimeFields() {
        Date today = new Date(System.currentTimeMillis());
        int hour = today.getHours();
        int minute = today.getMinutes();
        // The suffix text comes from R.string.shijian_shi, and dayPeriod is taken from
        // CommonUtils.getDayPeriod for the same hour.
        weatherData.shiChen = shiChenNames[((hour + 1) / 2) % 12] + context.getString(R.string.shijian_shi);
        dayPeriod = CommonUtils.getDayPeriod(ApplicationManager.appContext, hour);
        if (DateFormat.is24HourFormat(ApplicationManager.appContext)) {
            weatherData.hour = hour;
            weatherData.minute = minute;
            weatherData.amPm = hour < 12 ? 1 : 2;
        } else {
            weatherData.amPm = hour < 12 ? 1 : 2;
            // In 12-hour mode, hours up to 12 are kept and later ones wrap: 15 becomes 3, 12 stays
            // 12, and 0 stays 0.
            weatherData.hour = (hour < 13) ? hour : hour % 12;
            weatherData.minute = minute;
        }
    }

    /**
     * Cancels the pending CHECK alarm. The PendingIntent is built with the same action, request
     * code 0 and no flags as in scheduleCheckAlarm, so it matches the alarm set there.
     */
    public void cancelCheckAlarm(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = BroadcastUtils.createBroadcastIntent(context,
                    "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHERWIDGET.CHECK");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the date, weekday, lunar and stem-branch fields of the cache for today, then builds
     * the notice line.
     */
    public synchronized void updateLunarFields() {
        CnNongLiManager nongLiManager = new CnNongLiManager();
        Calendar today = Calendar.getInstance();
        int calYear = today.get(Calendar.YEAR);
        int calMonth = today.get(Calendar.MONTH) + 1;
        int calDay = today.get(Calendar.DAY_OF_MONTH);
        // The returned array is read as lunar year, month and day (both 1-based, hence the -1 when
        // indexing the name tables), three cyclical indices for year, month and day, and a
        // leap-month flag.
        long[] nongliDate = nongLiManager.calGongliToNongli(calYear, calMonth, calDay);
        weatherData.year = calYear;
        weatherData.month = calMonth;
        weatherData.day = calDay;
        weatherData.weekDay = weekDayNames[today.get(Calendar.DAY_OF_WEEK) - 1];
        // These years must be stored before getNoticeText runs below, because getEventsText reads
        // them when it counts elapsed years.
        currentYear = calYear;
        lunarYear = (int) nongliDate[0];
        String lunarMonthStr = CnNongLiManager.lunarMonth[(int) nongliDate[1] - 1];
        // A leap month (flag 1) gets the R.string.run text as a prefix to its month name.
        String lunarMonth = (nongliDate[6] == 1) ? (context.getString(R.string.run) + lunarMonthStr) : lunarMonthStr;
        String lunarDay = CnNongLiManager.lunarDate[(int) nongliDate[2] - 1];
        weatherData.lunarMonth = lunarMonth;
        weatherData.lunarDay = lunarDay;
        weatherData.yearGanzhi = nongLiManager.cyclicalm((int) nongliDate[3]);
        weatherData.monthGanzhi = nongLiManager.cyclicalm((int) nongliDate[4]);
        weatherData.dayGanzhi = nongLiManager.cyclicalm((int) nongliDate[5]);
        weatherData.notice = getNoticeText(calYear, calMonth, calDay);

        // The conversion is fed the cached month and day just set, and its three results go to
        // CommonUtils.getYearText, with "年" appended.
        long[] solarDate = nongLiManager.nongliToGongli(weatherData.year, weatherData.month, weatherData.day, false);
        weatherData.yearText = CommonUtils.getYearText((int) solarDate[0], (int) solarDate[1], (int) solarDate[2], 1) + "年";
    }

    /**
     * Shows the prompt text from R.string.widget_prompt on every instance, with the clock digits
     * hidden. onReceive calls it when the SD card is reported unmounted.
     */
    public synchronized void showPromptView(Context context) {
        // With an empty location name, the method returns and the widget is not updated.
        if (CalendarSettings.getInstance(context).getLocationName().equals(""))
            return;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather_custom);
        views.setImageViewResource(R.id.imageView_widget_weather_bg, 8);
        views.setViewVisibility(R.id.imageView1, View.GONE);
        views.setViewVisibility(R.id.imageView2, View.GONE);
        views.setViewVisibility(R.id.imageView3, View.GONE);
        views.setViewVisibility(R.id.imageView4, View.GONE);
        views.setViewVisibility(R.id.linearLayout_widget_prompt, View.VISIBLE);
        views.setTextViewText(R.id.textView_prompt, this.context.getText(R.string.widget_prompt));

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, myWidget_weather.class);
        appWidgetManager.updateAppWidget(componentName, views);
    }

    /**
     * Plain-layout renderer: builds one RemoteViews per widget id, because the background is
     * chosen from each widget's own stored setting, then fills the shared date, notice, clock and
     * weather fields and the tap targets.
     */
    public synchronized void updateWidgetViews(Context context) {
        if (widgetSettings == null) {
            widgetSettings = CalendarPreferences.getInstance(context);
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, myWidget_weather.class);
        // With no widget ids, the loop body never runs and nothing is updated.
        int allWidgetIds[] = appWidgetManager.getAppWidgetIds(componentName);
        for (int i = 0; i < allWidgetIds.length; i++) {
            int widgetId = allWidgetIds[i];

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather);
            String widgetSetting = widgetSettings.getStringPreference("widget" + widgetId);

            if (!TextUtils.isEmpty(widgetSetting)) {
                // The first character selects the background set: "0" chooses the widget_w
                // drawables, "1" the widget_b drawables, and any other character leaves the
                // background untouched in this RemoteViews.
                String bgStyle = widgetSetting.substring(0, 1);
                String alphaText = "";
                if (widgetSetting.length() > 1) {
                    alphaText = widgetSetting.substring(1, widgetSetting.length());
                }
                int alphaPercent = 0;
                try {
                    // The stored setting is one type character ("0" or "1") followed by an alpha
                    // value from 0 to 255, scaled to a percentage. For example, "0128" gives type
                    // 0 and 128*100/255 = 50. A value that can't be parsed leaves alphaPercent at 0.
                    alphaPercent = Integer.valueOf(alphaText) * 100 / 255;
                } catch (Exception e) {
                }
                // The percentage is bucketed by tens: 1 to 14 gives image 1, 15 to 24 gives 2, and
                // so on up to 85 to 94 for 9, while 95 or more gives 10. A percentage of 0 gives
                // widget_0. A negative value matches no range and also gives 10.
                if (bgStyle.equals("0")) {
                    if (alphaPercent != 0) {
                        if (alphaPercent > 0 && alphaPercent < 15) {
                            views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_w_1);
                        } else if (14 < alphaPercent && alphaPercent < 25) {
                            views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_w_2);
                        } else if (24 < alphaPercent && alphaPercent < 35) {
                            views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_w_3);
                        } else if (34 < alphaPercent && alphaPercent < 45) {
                            views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_w_4);
                        } else if (44 < alphaPercent && alphaPercent < 55) {
                            views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_w_5);
                        } else if (54 < alphaPercent && alphaPercent < 65) {
                            views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_w_6);
                        } else if (64 < alphaPercent && alphaPercent < 75) {
                            views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_w_7);
                        } else if (74 < alphaPercent && alphaPercent < 85) {
                            views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_w_8);
                        } else if (84 < alphaPercent && alphaPercent < 95) {
                            views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_w_9);
                        } else {
                            views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_w_10);
                        }
                    } else {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_0);
                    }
                } else if (bgStyle.equals("1")) {

                    // Same buckets as the other set. For example, "1200" gives 200 * 100 / 255 =
                    // 78, which is between 74 and 85, so widget_b_8 is used.
                    if (alphaPercent != 0) {
                        if (alphaPercent > 0 && alphaPercent < 15) {
                            views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_b_1);
                        } else if (14 < alphaPercent && alphaPercent < 25) {
                            views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_b_2);
                        } else if (24 < alphaPercent && alphaPercent < 35) {
                            views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_b_3);
                        } else if (34 < alphaPercent && alphaPercent < 45) {
                            views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_b_4);
                        } else if (44 < alphaPercent && alphaPercent < 55) {
                            views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_b_5);
                        } else if (54 < alphaPercent && alphaPercent < 65) {
                            views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_b_6);
                        } else if (64 < alphaPercent && alphaPercent < 75) {
                            views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_b_7);
                        } else if (74 < alphaPercent && alphaPercent < 85) {
                            views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_b_8);
                        } else if (84 < alphaPercent && alphaPercent < 95) {
                            views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_b_9);
                        } else {
                            views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_b_10);
                        }
                    } else {
                        views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_0);
                    }
                }
            } else {
                // A widget with no stored setting gets "00" saved, type 0 with alpha 0, which maps
                // to widget_0 on later renders as well.
                views.setImageViewResource(R.id.imageView_widget_weather_bg, R.drawable.widget_0);
                widgetSettings.setPreferenceString("widget" + widgetId, "00");
            }

            views.setTextViewText(R.id.tv_date, weatherData.month + "/" + weatherData.day);
            views.setTextViewText(R.id.tv_nl_date, weatherData.lunarMonth + weatherData.lunarDay);
            views.setTextViewText(R.id.tv_notice, weatherData.notice);
            views.setTextViewText(R.id.tv_week, weatherData.weekDay);
            // Each digit indexes numberIcons: hour 23 uses indices 2 and 3, and the minute tens
            // digit is at most 5.
            views.setImageViewResource(R.id.imageView1, WeatherIconMapper.numberIcons[weatherData.hour / 10]);
            views.setImageViewResource(R.id.imageView2, WeatherIconMapper.numberIcons[weatherData.hour % 10]);
            views.setImageViewResource(R.id.imageView3, WeatherIconMapper.numberIcons[weatherData.minute / 10]);
            views.setImageViewResource(R.id.imageView4, WeatherIconMapper.numberIcons[weatherData.minute % 10]);

            // An amPm of 0 shows the traditional period alone; otherwise dayPeriod is prefixed
            // with a space.
            views.setTextViewText(R.id.tv_shichen,
                    weatherData.amPm == 0 ? weatherData.shiChen : dayPeriod + " " + weatherData.shiChen);
            // The same empty checks as in updateWidgetWithImage decide between the weather line
            // and the add-city prompt.
            if (!weatherData.cityName.equals("") && !weatherData.cityKey.equals("")) {
                views.setTextViewText(R.id.tv_city, weatherData.cityName);
                views.setViewVisibility(R.id.tv_weather, View.VISIBLE);
                // With weather text W, low 18 and high 28 the line reads "W 18/28", since
                // updateWeatherData stripped the degree units.
                views.setTextViewText(R.id.tv_weather, weatherData.weatherText + " " + weatherData.low + "/" + weatherData.high);
                views.setImageViewResource(R.id.iv_weather, weatherData.weatherIcon);
                views.setViewVisibility(R.id.tv_du, View.VISIBLE);
            } else {
                views.setTextViewText(R.id.tv_city, "添加城市");
                views.setViewVisibility(R.id.tv_du, View.INVISIBLE);
                views.setViewVisibility(R.id.tv_weather, View.INVISIBLE);
            }
            // Each action gets the current time so the PendingIntents are distinct under
            // Intent.filterEquals and carry their own extras; the intents for rl_widget_notice,
            // rl_widget_record, rl_widget_cam and rl_widget_search set no action.
            Intent intent = new Intent(context, ECalendar.class);
            intent.putExtra(ECalendar.EXTRA_SOURCE_CLASS, getClass().getName());
            intent.putExtra("widget_action_key", "click_widget_w1_p1");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("widgte_weather" + System.currentTimeMillis());
            views.setOnClickPendingIntent(R.id.rl_date, PendingIntent.getActivity(context, 0, intent, 0));

            Intent weatherIntent = new Intent(context, ECalendar.class);
            weatherIntent.putExtra("startActivityWhenFinish", 2);
            weatherIntent.putExtra(ECalendar.EXTRA_SOURCE_CLASS, getClass().getName());
            weatherIntent.putExtra("widget_action_key", "click_widget_w1_p2");
            weatherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            weatherIntent.setAction("widgte_weather_w" + System.currentTimeMillis());
            views.setOnClickPendingIntent(R.id.rl_weather, PendingIntent.getActivity(context, 0, weatherIntent, 0));

            Intent taskIntent = new Intent(context, ECalendar.class);
            taskIntent.putExtra("currentTabPosition", 1);
            taskIntent.setAction("widgte_weather_t" + System.currentTimeMillis());
            taskIntent.putExtra("widget_action_key", "click_widget_w1_p3");
            taskIntent.putExtra(ECalendar.EXTRA_SOURCE_CLASS, getClass().getName());
            taskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            views.setOnClickPendingIntent(R.id.ll_task, PendingIntent.getActivity(context, 0, taskIntent, 0));

            // The note and record shortcuts set no FLAG_ACTIVITY_NEW_TASK, unlike the ECalendar
            // and search intents.
            Intent noteIntent = new Intent(context, AddRichNoteActivity.class);
            noteIntent.putExtra("widget_action_key", "click_widget_w1_p4");
            noteIntent.setAction("widgte_weather" + System.currentTimeMillis());
            views.setOnClickPendingIntent(R.id.rl_widget_note, PendingIntent.getActivity(context, 0, noteIntent, 0));

            Intent addRecordIntent = new Intent(context, AddRecordActivity.class);
            addRecordIntent.putExtra("widget_action_key", "click_widget_w1_p5");
            addRecordIntent.putExtra("type", 1);
            addRecordIntent.setAction("widgte_weather_" + System.currentTimeMillis());
            views.setOnClickPendingIntent(R.id.rl_widget_remind, PendingIntent.getActivity(context, 0, addRecordIntent, 0));

            Intent editIntent = new Intent(context, TodoEditActivity.class);
            editIntent.putExtra("widget_action_key", "click_widget_w1_p6");
            views.setOnClickPendingIntent(R.id.rl_widget_notice, PendingIntent.getActivity(context, 0, editIntent, 0));

            Intent anniversaryIntent = new Intent(context, AddFestivalActivity.class);
            anniversaryIntent.putExtra("widget_action_key", "click_widget_w1_p7");
            views.setOnClickPendingIntent(R.id.rl_widget_record, PendingIntent.getActivity(context, 0, anniversaryIntent, 0));

            Intent publishedIntent = new Intent(context, LifePublishActivity.class);
            publishedIntent.putExtra("widget_action_key", "click_widget_w1_p8");
            views.setOnClickPendingIntent(R.id.rl_widget_cam, PendingIntent.getActivity(context, 0, publishedIntent, 0));

            Intent searchIntent = new Intent(context, SearchAllDataActivityNew.class);
            searchIntent.putExtra("widget_action_key", "click_widget_w1_p9");
            searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            views.setOnClickPendingIntent(R.id.rl_widget_search, PendingIntent.getActivity(context, 0, searchIntent, 0));

            try {
                // Updating by widget id lets each instance keep its own background; a failure is
                // ignored and affects only that instance.
                appWidgetManager.updateAppWidget(widgetId, views);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Created without a Looper argument, so it binds to the thread that creates the receiver and
     * runs messages there, off the updateAll thread. Within this class only message 5 is posted,
     * by updateAll.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 1 and 2 show toasts, 3 sends the weather-updated broadcast, 4 and 6 start ECalendar
            // with startActivityWhenFinish set to 2, and 5 redraws the widget.
            switch (msg.what) {
            case 1:
                CommonUtils.showToast(context, context.getString(R.string.getweathering));
                break;
            case 2:
                CommonUtils.showToast(context, context.getString(R.string.getweathererror));
                break;
            case 3:
                BroadcastUtils.sendBroadcastAction(context, "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE");
                break;
            case 4:
                Intent tabIntent = new Intent(context, ECalendar.class);
                tabIntent.putExtra(ECalendar.EXTRA_SOURCE_CLASS, getClass().getName());
                tabIntent.putExtra("startActivityWhenFinish", 2);
                tabIntent.setAction("action_weather_" + System.currentTimeMillis());
                tabIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(tabIntent);
                break;
            case 5:
                // The skin directory is trimmed here but not in updateAll, so a directory of only
                // spaces renders the plain layout.
                if (TextUtils.isEmpty(CalendarSettings.getInstance(context).getWidgetSkinDir().trim())) {
                    updateWidgetViews(context);
                } else {
                    updateWidgetWithImage(context, (String) msg.obj);
                }
                break;
            case 6:
                Intent tabHardwareIntent = new Intent(context, ECalendar.class);
                tabHardwareIntent.putExtra(ECalendar.EXTRA_SOURCE_CLASS, getClass().getName());
                tabHardwareIntent.putExtra("startActivityWhenFinish", 2);
                tabHardwareIntent.setAction("action_weather_" + System.currentTimeMillis());
                tabHardwareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(tabHardwareIntent);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Below Android N, a file URI is used directly; from N on, passing a file URI outside the app
     * raises FileUriExposedException, so the absolute path is appended to
     * WidgetSkinProvider.contentUri.
     */
    private Uri fileToUri(File file) {
        Uri uri;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file);
        } else {
            uri = Uri.parse(WidgetSkinProvider.contentUri + file.getAbsolutePath());
        }

        return uri;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Every later method reads this.context, so it is assigned before any branch runs.
        this.context = context;
        String action = intent.getAction();
        // The deleted and disabled actions are handled before the instance-count check, because
        // after a removal no instances may be left.
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
            EventLogger.logError(this.context, "disable_widget_w1");
            // The widget id extra is read through toString and parsed back into an int; its
            // per-widget background setting is then removed.
            int appWidgetId = Integer.valueOf(intent.getExtras().get(AppWidgetManager.EXTRA_APPWIDGET_ID).toString());
            if (widgetSettings == null) {
                widgetSettings = CalendarPreferences.getInstance(context);
            }
            widgetSettings.removePreference("widget" + appWidgetId);
            return;
        } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
            /* 最后一个widget从桌面上移除 */
            lastCheckMillis = 0;
            widgetPaused = false;
            cancelCheckAlarm(context);
            return;
        } else {
            // Every other action returns when no instance of this widget is placed, so no work or
            // alarm starts without a widget.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.context);
            ComponentName componentName = new ComponentName(this.context, myWidget_weather.class);
            int allWidgetIds[] = appWidgetManager.getAppWidgetIds(componentName);
            if (allWidgetIds.length <= 0)
                return;
        }
        // Placing or updating the widget runs a full refresh and starts the minute alarm chain.
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            EventLogger.logError(this.context, "enable_widget_w1");
            updateAll(true, true, true);
            // The day key is also written here, on the calling thread, so a CHECK arriving before
            // the refresh thread runs doesn't start another full refresh.
            lastWeatherDate = dateFormat.format(new Date());
            scheduleCheckAlarm(context);
        } else if (action.equals(Intent.ACTION_DATE_CHANGED)
                || action.equals("cn.ralvitor.ecalendar.longshi_ACTION_ETOUCH_CHANGE_TIME_SET_24HOUR")
                || action.equals("cn.ralvitor.ecalendar.longshi_CC_ETOUC_CALENDAR_WIDGET_UPDATE")
                || action.equals("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA")) {
            updateAll(true, true, true);
            lastWeatherDate = dateFormat.format(new Date());
        } else if (action.equals("android.intent.action.PHONE_STATE") || action.equals("cn.ralvitor.ecalendar.longshi_ACTION_ETOUCH_WIDGET_SCREEN_ON")) {
            // Clears the pause set by screen-off and restarts the alarm chain that screen-off
            // cancelled.
            widgetPaused = false;
            updateAll(true, true, true);
            scheduleCheckAlarm(context);
            lastWeatherDate = dateFormat.format(new Date());
        } else if (action.equals("cn.ralvitor.ecalendar.longshi_ACTION_ETOUCH_WIDGETNOTE4X2_STARDIALOG")) {
            // A full refresh, then WidgetDialog is opened when isWidgetDialogShow returns true.
            updateAll(true, true, true);
            lastWeatherDate = dateFormat.format(new Date());
            if (widgetSettings == null) {
                widgetSettings = CalendarPreferences.getInstance(context);
            }
            if (widgetSettings.isWidgetDialogShow()) {
                Intent dialogIntent = new Intent(context, WidgetDialog.class);
                dialogIntent.setAction("widgetdialog" + System.currentTimeMillis());
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(dialogIntent);
            }
        } else if (action.equals("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE")
                || action.equals("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.AUTO_LOCATION_CHANGED")) {
            // A weather or location change runs a full refresh but leaves the day key as it was.
            updateAll(true, true, true);
        } else if (action.equals("cn.ralvitor.ecalendar.longshi_CN_ETOUCH_ECALENDAR_WIDGET_SKIN_CHANGE")) {
            // Emptying position makes the next updateAll reload the skin; weather is not reloaded
            // for a skin change.
            if (skinConfig != null) {
                skinConfig.position = "";
            }
            updateAll(true, true, false);
        } else if (action.equals("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHERWIDGET.CHECK")) {
            // While paused, the CHECK returns without scheduling another alarm, so the chain stays
            // stopped until screen-on or phone-state restarts it.
            if (widgetPaused)
                return;
            CommonUtils.log("tracer 1111 " + SystemClock.elapsedRealtime() + " -- " + lastCheckMillis + "  "
                    + (SystemClock.elapsedRealtime() - lastCheckMillis));

            CommonUtils.log("tracer 22222 " + intent.getStringExtra("tracer"));

            // Drops a CHECK that arrives less than 58,000 ms after the last accepted one, so two
            // triggers in the same minute don't both refresh. The 2 s of slack lets an alarm that
            // fires slightly early still count. This early return still schedules the next alarm.
            if ((SystemClock.elapsedRealtime() - lastCheckMillis) < 58000) {
                scheduleCheckAlarm(context);
                return;
            }
            CommonUtils.log("tracer 33333");
            // The accepted time is stored before updateWeatherIfDue runs, and the next alarm is
            // armed after it.
            lastCheckMillis = SystemClock.elapsedRealtime();
            updateWeatherIfDue();
            scheduleCheckAlarm(context);
        } else if (action.equals("cn.ralvitor.ecalendar.longshi_CN_ETOUCH_ECALENDAR_WEATHERWIDGET_SDCARD_CHANGE")) {
            // An unmounted card stores the flag and shows the prompt view; a mounted card stores
            // the flag and runs a full refresh.
            if (!ImageDownloader.isSdCardMounted()) {
                CalendarSettings.getInstance(context).setSdCardMounted(false);
                showPromptView(context);
            } else {
                CalendarSettings.getInstance(context).setSdCardMounted(true);
                updateAll(true, true, true);
            }
        } else if (action.equals("cn.ralvitor.ecalendar.longshi_ACTION_ETOUCH_WIDGET_SCREEN_OFF")) {
            // Screen-off resets the gate, pauses CHECK handling and cancels the pending alarm, so
            // no refreshes run while the screen is off.
            lastCheckMillis = 0;
            widgetPaused = true;
            cancelCheckAlarm(context);
        }
    }
}
