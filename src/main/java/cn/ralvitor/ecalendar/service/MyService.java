/*
 * Keeps a background calendar service alive that drives widget and weather refreshes through
 * broadcasts. A TickHandler fires at each minute boundary, compares today's date and the refresh
 * interval with stored settings, and posts numbered messages to messageHandler, which turns each
 * code into one or more broadcasts. EventReceiver reacts to screen, clock and auto-location
 * events, toggling the foreground notification or posting to the same handler. A located city is
 * saved, its weather is fetched on a worker thread, and the handler then announces the location
 * change and a weather update. On destruction the service schedules its own restart.
 */
package cn.ralvitor.ecalendar.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.CityBean;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.CityLocator;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.weather.WeatherLoader;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.push.PushInitializer;
import cn.ralvitor.ecalendar.push.NotificationChannelHelper;
import cn.weather.cool.R;

import java.util.Calendar;

public class MyService extends Service {
    /**
     * Static so it is shared by every instance; set in onStart and cleared in onDestroy, and the
     * minute tick only reschedules itself while it is true.
     */
    static boolean serviceRunning;
    EventReceiver eventReceiver;
    TickHandler ticker;
    private CalendarSettings settings = null;
    /**
     * Set in onCreate so the first tick after creation sends the time-changed broadcast instead of
     * running the weather check.
     */
    private boolean needsRefresh = false;

    /**
     * Created on the service's main thread, so the worker thread in locationListener can post here
     * safely. Codes are 1 for time changed, 2 for weather updated, 4 for location changed followed
     * by a weather update, and 5 for the widget checks.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    BroadcastUtils.sendBroadcastAction(MyService.this, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_TimeChanged");
                    break;
                case 2:
                    Intent updateIntent = new Intent("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE");
                    updateIntent.putExtra("isQiangzhi", msg.arg1);
                    BroadcastUtils.sendBroadcast(MyService.this, updateIntent);
                    break;
                case 4:
                    BroadcastUtils.sendBroadcastAction(MyService.this, "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.AUTO_LOCATION_CHANGED");
                    // sendEmptyMessage leaves arg1 at 0, so a location change always reports a
                    // non-forced weather update.
                    messageHandler.sendEmptyMessage(2);
                    break;
                case 5:
                    BroadcastUtils.sendBroadcastAction(MyService.this, "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHERWIDGET.CHECK2");
                    BroadcastUtils.sendBroadcastAction(MyService.this, "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHERWIDGET.CHECK");
                    break;
            }
        }
    };

    private void startForegroundNotification() {
        try {
            // Uses id 256 on Android O and later and 0 on older versions.
            int id = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ? 256 : 0;
            Notification notification = NotificationChannelHelper.createBuilder(this, NotificationChannelHelper.CHANNEL_MIN)
                    .setSmallIcon(R.drawable.icon).build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            // Any failure is caught and printed, so the service keeps running even if it cannot go
            // to the foreground.
            startForeground(id, notification);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, MyService.class);
        // On O and later a service started this way must call startForeground soon after. onStart
        // does this through startForegroundNotification.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    class TickHandler extends Handler{
        /**
         * Drops any pending message with what 0 before queuing a new one, so at most one delayed
         * minute tick is queued.
         */
        public void scheduleTick(long delayMillis){
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }

        @Override
        public void handleMessage(Message msg) {
            /**
             * Now a new minute trick happens
             */
            boolean needUpdate = false;
            boolean forceUpdate = false;
            Calendar calendar = Calendar.getInstance();
            settings = CalendarSettings.getInstance(getApplicationContext());
            // Packs the date as year*10000 + month*100 + day, so month 3, day 7 adds 307. This
            // makes it comparable as one int with the stored last date.
            int date = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH)+1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
            int lastDate = settings.getLastDate();
            // If the date changed or a refresh was requested, the weather check is skipped and
            // only the time-changed broadcast goes out.
            if (!needsRefresh && date == lastDate) {
                int curHour = calendar.get(Calendar.HOUR_OF_DAY);
                long refreshInterval = settings.getUpdateInterval();
                long lastRefreshTime = settings.getPollTime();
                // A stored poll time more than 10 s in the future (clock set back) is reset to
                // now. The check below still uses the old local value, whose negative difference
                // cannot exceed the interval.
                if (System.currentTimeMillis() - lastRefreshTime < -10000) {
                    settings.setPollTime(System.currentTimeMillis());
                }
                // An interval of -1 turns off forced refreshes; otherwise an elapsed interval
                // forces an update.
                if ((System.currentTimeMillis() - lastRefreshTime > refreshInterval)&& refreshInterval != -1) {
                    needUpdate = true;
                    forceUpdate = true;
                } else {
                    // Inverting the stored flag after writing the new one makes needUpdate true
                    // only on a transition. A stored false at hour 6 to 17 (night to day) or a
                    // stored true outside it (day to night) triggers an update.
                    boolean isDayLightShown = settings.isDaytime();
                    if (curHour >= 6 && curHour < 18) {
                        // Daylight showing
                        settings.setDaytime(true);
                        isDayLightShown = !isDayLightShown;
                    } else {
                        settings.setDaytime(false);
                    }
                    if (isDayLightShown) {
                        needUpdate = true;
                    }
                }
                String cityKey1 = settings.getCityKey1();
                // No city key means no weather is configured, so nothing is sent; arg1 tells
                // receivers whether the update was forced.
                if (!TextUtils.isEmpty(cityKey1) && needUpdate) {
                    Message msgWeather = new Message();
                    msgWeather.what = 2;
                    msgWeather.arg1 = forceUpdate ? 1 : 0;
                    messageHandler.sendMessage(msgWeather);
                }
            } else {
                needsRefresh = false;
                messageHandler.sendEmptyMessage(1);
            }
            if (serviceRunning) {
                // Aligns the next tick to the minute boundary; at 45000 ms past the minute the
                // delay is 15000 ms.
                long delay = 60000 - System.currentTimeMillis() % 60000;
                ticker.scheduleTick(delay);
            }
        }
    }

    /**
     *
     * 显示前台服务
     */
    private void showForegroundNotification() {
        final Notification notification = NotificationChannelHelper.createBuilder(this, NotificationChannelHelper.CHANNEL_MIN)
                .setSmallIcon(R.drawable.icon).build();
        //当系统大于16时 使用此方法将通知优先级别降低
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            // Minimum priority keeps this notification as unobtrusive as possible while the screen
            // is off.
            notification.priority = Notification.PRIORITY_MIN;
        }
        // Uses id 1000, unlike startForegroundNotification, so the two paths post separate
        // foreground notifications.
        startForeground(1000, notification);
    }

    /**
     * 停止前台服务
     */
    private void stopForegroundNotification() {
        stopForeground(true);
    }

    class EventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Foreground status is dropped while the screen is on and restored when it turns off,
            // and widgets are told of each change.
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                stopForegroundNotification();
                BroadcastUtils.sendBroadcastAction(MyService.this, "cn.ralvitor.ecalendar.longshi_ACTION_ETOUCH_WIDGET_SCREEN_ON");
            }
            else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                showForegroundNotification();
                BroadcastUtils.sendBroadcastAction(MyService.this, "cn.ralvitor.ecalendar.longshi_ACTION_ETOUCH_WIDGET_SCREEN_OFF");
            }
            else if (action.equals("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.OPEN_OR_CLOSE_AUTO_LOCATION")) {
                checkAutoLocation();
            }
            else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
                messageHandler.sendEmptyMessage(1);
            }
            else if (action.equals(Intent.ACTION_TIME_TICK)) {
                // Each system minute tick also prompts both weather widget checks, independent of
                // the service's own TickHandler.
                messageHandler.sendEmptyMessage(5);
            }
        }
    }

    private void updateBackground(WeathersBean weathersBean) {
        if (weathersBean == null) {
            return;
        }
        // A position of -1 falls back to the first entry, and the size check below skips lists too
        // short for it, including empty ones.
        int today = weathersBean.getTodayPosition();
        if (today == -1) {
            today = 0;
        }
        if (today < weathersBean.weatherList.size()) {
            WeatherBean todayWeather = weathersBean.weatherList.get(today);
            Calendar calendar = Calendar.getInstance();
            int curHour = calendar.get(Calendar.HOUR_OF_DAY);
            boolean showsDayTime = CommonUtils.isDaytime(todayWeather);
            CalendarSettings settings = CalendarSettings.getInstance(getApplicationContext());
            // Stores the day or night background picture depending on whether the weather entry
            // counts as daytime.
            settings.setBackground(showsDayTime ? todayWeather.dayBgPic : todayWeather.nightBgPic);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Together with the receivers, first tick and location check below, this sets up all the
        // work the service does.
        needsRefresh = true;
        eventReceiver = new MyService.EventReceiver();
        IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        IntentFilter autolocationFilter = new IntentFilter("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.OPEN_OR_CLOSE_AUTO_LOCATION");
        IntentFilter timeChangedFilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        IntentFilter timeTickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        registerReceiver(eventReceiver, screenOnFilter);
        registerReceiver(eventReceiver, screenOffFilter);
        registerReceiver(eventReceiver, autolocationFilter);
        registerReceiver(eventReceiver, timeChangedFilter);
        registerReceiver(eventReceiver, timeTickFilter);
        // Sends an initial screen-on broadcast so widgets start in the screen-on state before any
        // real screen event arrives.
        BroadcastUtils.sendBroadcastAction(this, "cn.ralvitor.ecalendar.longshi_ACTION_ETOUCH_WIDGET_SCREEN_ON");
        ticker = new TickHandler();
        // The first tick runs after 100 ms and then lines itself up on minute boundaries.
        ticker.scheduleTick(100);
        checkAutoLocation();
    }

    @Override
    public void onDestroy() {
        if (eventReceiver != null) {
            unregisterReceiver(eventReceiver);
        }
        serviceRunning = false;
        // Pending ticks are removed first, so the restart runnable below is the only work left on
        // this handler.
        ticker.removeCallbacksAndMessages(null);
        // Starts the service again 100 ms after destruction, using a foreground start on O and
        // later; failures are only printed.
        ticker.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent restartIntent = new Intent(MyService.this, MyService.class);
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        startForegroundService(restartIntent);
                    } else {
                        startService(restartIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The superclass implementation calls onStart, which is where foreground status, push
        // setup and serviceRunning happen.
        return super.onStartCommand(intent, 1, startId);
    }

    /**
     *
     * @param intent Intent
     * @param startId int
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        startForegroundNotification();
        PushInitializer.initPush(getApplicationContext());
        // Set only here, so ticks fired before the first start command do not reschedule
        // themselves.
        serviceRunning = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void checkAutoLocation() {
        // Called from onCreate and whenever the auto-location toggle broadcast arrives, so turning
        // the setting off releases the locator.
        settings = CalendarSettings.getInstance(this);
        if (settings.isLocationOn()) {

            // Registers the callback under this class's name with the shared CityLocator.
            CityLocator.getInstance(getApplicationContext()).requestLocation(getClass().getName(), locationListener);
        } else {
            CityLocator.getInstance(getApplicationContext()).destroy();
        }
    }
    CityLocator.LocationCallback locationListener = new CityLocator.LocationCallback() {
        @Override
        public void onLocated(String city, String cityLevelKey, String cityName, String cityKey, String lat, String lon,
                              String addr) {
            // CityLocator hands over the located district as the city name, then its key.
            CalendarSettings settings = CalendarSettings.getInstance(getApplicationContext());
            // A located place without a key is ignored, leaving the stored city unchanged.
            if (!TextUtils.isEmpty(cityKey)) {
                CalendarDbManager.getInstance(MyService.this);
                settings.setCityInfo(cityName, cityKey);

                // Seeds the cache entry for the new city with empty content and a zero timestamp
                // before the real fetch.
                CalendarDbManager.getInstance(getApplicationContext()).saveWeatherCache(cityKey, cityName, "", 0L);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The fetch runs off the main thread; a null result or an exception
                            // skips the background update only.
                            WeathersBean weathersBean = WeatherLoader.fetchWeather(MyService.this, cityName, cityKey);
                            if (weathersBean != null) {
                                updateBackground(weathersBean);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Sent even when the fetch fails, so widgets still hear of the location
                        // change and weather update.
                        messageHandler.sendEmptyMessage(4);
                    }
                }.start();
            }
        }

        @Override
        public void onCityResolved(CityBean city) {

        }

        @Override
        public void onFailure() {
            // TickHandler ignores msg.what, so this runs an immediate tick, whose scheduleTick
            // replaces the pending minute tick.
            ticker.sendEmptyMessage(3);
        }
    };
}
