/*
 * Checks the status-bar notifications built from cached data with no network: the ongoing weather
 * bar, the daily weather notice and the weekly calendar bar. Each test sends the app broadcast
 * that NoticesReceiver handles and waits with settle for a service start or for the notification.
 * Where a service is started, the test builds it from that same intent and checks its foreground
 * channel. The posted RemoteViews are then inflated and their text read. The weather tests rely on
 * cacheWeather putting three sunny days, from today on, under the city code stored in
 * CalendarSettings, and notifications are looked up by the ids -90000, -90200 and -90300.
 */
package cn.ralvitor.ecalendar.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.push.NotificationChannelHelper;
import cn.weather.cool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static cn.ralvitor.ecalendar.service.ReminderTestSupport.P;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.app;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.nextStarted;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.settle;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.offline;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.syncClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatusBarNotificationTest {
    /**
     * Set in setUp; its shadow records posted notifications by id and is queried in every test.
     */
    private NotificationManager nm;

    @Before
    public void setUp() {
        syncClock();
        nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Offline, so the weather comes from the cache.
        offline();
    }

    /**
     * Reads a view's text by id; the view must exist and be a TextView, or this throws.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Beijing, sunny for three days from today, in the weather cache. */
    private static void cacheWeather() {
        // The city code stored in settings must match the key the cache is saved under below, or
        // the bar finds no weather.
        CalendarSettings.getInstance(app()).setCityInfo("北京", "101010100");
        WeathersBean weathers = new WeathersBean();
        weathers.city = "北京";
        // Current temperature, shown as is in the bar's temper_tv.
        weathers.wendu = "21";
        // Starts today and moves one day per loop, giving today and the next two days as
        // eight-digit yyyyMMdd strings.
        Calendar day = Calendar.getInstance();
        for (int i = 0; i < 3; i++) {
            WeatherBean w = new WeatherBean();
            w.date = new SimpleDateFormat("yyyyMMdd").format(day.getTime());
            // Low 15 and high 25 come out as "15～25℃" in the bar and "15/25℃" in the notice.
            w.high = "25";
            w.low = "15";
            w.daytype = w.nighttype = "晴";
            weathers.weatherList.add(w);
            day.add(Calendar.DATE, 1);
        }
        // Stamped with the current time, so the cache has just been written.
        CalendarDbManager.getInstance(app()).saveWeatherCache("101010100", "北京", weathers.beanToString(), new java.util.Date().getTime());
    }

    @Test
    public void weatherBarShowsTheCitysCachedWeather() throws Exception {
        cacheWeather();

        // The settings screen's switch asks NoticesReceiver to refresh the bar.
        BroadcastUtils.sendBroadcastAction(app(), P + "CC_ETOUCH_ECALENDAR_viewHideNotification");
        final Intent[] start = new Intent[1];
        settle(() -> (start[0] = nextStarted(NotificationService.class, true)) != null);
        // Built from the intent NoticesReceiver started, so the service sees the same extras.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, start[0]).create().startCommand(0, 1);
        assertEquals(NotificationChannelHelper.CHANNEL_MIN, shadowOf(service.get()).getLastForegroundNotification().getChannelId());

        // The weather bar is posted under the id -90000.
        settle(() -> shadowOf(nm).getNotification(-90000) != null);
        Notification bar = shadowOf(nm).getNotification(-90000);
        assertEquals(NotificationChannelHelper.CHANNEL_SWITCH_WEATHER, bar.getChannelId());
        // The ongoing flag keeps the bar from being swiped away.
        assertTrue((bar.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // apply inflates the RemoteViews into real views so their text can be read.
        View views = bar.contentView.apply(app(), new FrameLayout(app()));
        assertEquals("北京", text(views, R.id.city_tv));
        assertEquals("21", text(views, R.id.temper_tv));
        assertEquals("15～25℃", text(views, R.id.temper_day_tv));
        // The first extra-day row is shown when the cache holds the following days.
        assertEquals(View.VISIBLE, views.findViewById(R.id.weather_extra_ly0).getVisibility());
    }

    @Test
    public void weatherNoticeShowsTodaysWeather() throws Exception {
        cacheWeather();
        // the daily notice's alarm
        BroadcastUtils.sendBroadcastAction(app(), P + "ACTION_CHECK_WEATHER_NOTICE");
        settle(() -> shadowOf(nm).getNotification(-90200) != null);
        View views = shadowOf(nm).getNotification(-90200).contentView.apply(app(), new FrameLayout(app()));
        // The actual text is the failure message, so a mismatch shows what was posted.
        assertTrue(text(views, R.id.tv_content), text(views, R.id.tv_content).contains("北京晴,15/25℃"));
    }

    @Test
    public void weeklyBarShowsThisWeek() throws Exception {
        // The weekly bar is switched on in settings before asking for a refresh.
        CalendarSettings.getInstance(app()).setWeeklyStatusBarOn(true);
        BroadcastUtils.sendBroadcastAction(app(), P + "CC_ETOUCH_ECALENDAR_viewHideWeeklyNotification");
        final Intent[] start = new Intent[1];
        settle(() -> (start[0] = nextStarted(NotificationServiceWeekly.class, true)) != null);
        ServiceController<NotificationServiceWeekly> service = Robolectric.buildService(NotificationServiceWeekly.class, start[0]).create().startCommand(0, 1);
        // Only a channel is required for the foreground notice here, not which one.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification().getChannelId());

        settle(() -> shadowOf(nm).getNotification(-90300) != null);
        Notification bar = shadowOf(nm).getNotification(-90300);
        assertEquals(NotificationChannelHelper.CHANNEL_SWITCH_CALENDAR, bar.getChannelId());
        View views = bar.contentView.apply(app(), new FrameLayout(app()));
        // Today's day of month without padding, e.g. "8", as the date cells show it.
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        int[] dates = {R.id.monDate_tv, R.id.tueDate_tv, R.id.wedDate_tv, R.id.thuDate_tv, R.id.friDate_tv, R.id.stuDate_tv, R.id.sunDate_tv};
        int[] marks = {R.id.mon_iv, R.id.tue_iv, R.id.wed_iv, R.id.thu_iv, R.id.fri_iv, R.id.stu_iv, R.id.sun_iv};
        // Stays -1 when no cell shows today; within one week each day of month appears once, so at
        // most one index matches.
        int found = -1;
        for (int i = 0; i < dates.length; i++) {
            if (today.equals(text(views, dates[i]))) {
                found = i;
            }
        }
        assertTrue(found >= 0);
        // The mark under today's column must be visible.
        assertEquals(View.VISIBLE, views.findViewById(marks[found]).getVisibility());
    }
}
