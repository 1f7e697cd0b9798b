/*
 * Runs as a short-lived started service that redraws the ongoing weather notification and posts
 * one-off weather alarm and next-day weather notices. onStart puts the service in the foreground,
 * copies the lunar date, a reminder and an optional today-hot ad from the intent extras, then
 * calls loadWeather, which fills the weather fields on a worker thread. The worker posts message 1
 * (when the bar is enabled) and then message 2 to the handler. Message 1 builds the bar through
 * showWeatherNotification, and message 2 builds the notices through showAlarmNotification, on the
 * thread that created the handler. Both handled messages end with stopSelf, so the service lives
 * for one refresh.
 */
package cn.ralvitor.ecalendar.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.SplashAdView;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.WeatherAlarmBean;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.WeatherAlarmPrefs;
import cn.ralvitor.ecalendar.common.WeatherIconMapper;
import cn.ralvitor.ecalendar.weather.WeatherLoader;
import cn.ralvitor.ecalendar.push.NotificationChannelHelper;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.manager.UrlParamBuilder;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.LifeDetailsActivity;
import cn.ralvitor.ecalendar.tools.life.bean.AdItemBean;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;


import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are written by onStart and by the loadWeather worker thread, and read by the handler when
 * it draws notifications; one service instance keeps them between starts, so any value that is not
 * reassigned carries over to the next refresh.
 */
public class NotificationService extends Service{
    private String week = "", nongliM = "", nongliD = "";
    private String tixing = "";
    private String today_hot = "";
    private AdItemBean today_hot_ad;
    /**
     * Both icons start as the no-weather drawable and are set back to it whenever no forecast for
     * today is available.
     */
    private int weatherIcon = R.drawable.weather_no, notificationIcon = R.drawable.weather_no;
    private String tmp_high = "", tmp_low = "", weatherStr = "", curr_tmp = "", cityName = "", cityKey = "";
    private WeatherAlarmBean alarmBean = null;
    private String tomorrowTypeStr = "";
    private int todayTempHigh = 0;
    private int tomorrowTempHigh = 0;
    private int tomorrowTempLow;
    private WeathersBean weathers = null;
    private WeatherBean tomorrowBean = null;
    /**
     * Holds the AQI number followed by its level name, as built in loadWeather, or stays empty
     * when no air data was loaded.
     */
    private String aqi = "";

	public NotificationService() {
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

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

        // Runs before the null-intent check, so the service is put in the foreground even on a
        // start that stops at once.
        startForegroundCompat();

		// With no intent there are no extras to read, so the service stops without touching any
		// notification.
		if(intent == null){
			stopSelf();
			return ;
		}
		// Missing extras come back as null; showWeatherNotification tests these fields with
		// TextUtils.isEmpty, which treats null and empty alike.
		nongliM = intent.getStringExtra("nongliM");
        nongliD = intent.getStringExtra("nongliD");
        week = intent.getStringExtra("week");
        tixing = intent.getStringExtra("tixing");
        today_hot = intent.getStringExtra("today_hot");
        // If the JSON fails to parse, today_hot_ad is left freshly constructed and unparsed while
        // today_hot stays non-empty, so the bar still takes its ad branches; the exception is only
        // logged.
        try {
            if (!TextUtils.isEmpty(today_hot)) {
                today_hot_ad = new AdItemBean();
                JSONObject jsonObject = new JSONObject(today_hot);
                today_hot_ad.parseJson(jsonObject);
                // 广告上报 展示
                reportAdAndFetch();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
		boolean isQianzhi = intent.getBooleanExtra("isQianzhi", false);
		boolean weatherStatusBarOn = CalendarSettings.getInstance(this).isWeatherStatusBarOn();
		// When the weather status bar is off, the bar is removed, but loadWeather still runs with
		// sendNotification false so the alarm checks in message 2 still happen.
		if (weatherStatusBarOn) {
        } else {
            // cancelWeatherNotification also calls stopSelf, and loadWeather still runs below.
            cancelWeatherNotification();
		}
        try {
            // isQianzhi forces a network fetch; the weather status bar flag decides whether the
            // bar is shown.
            loadWeather(isQianzhi, weatherStatusBarOn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Built with the no-argument Handler constructor while the service is constructed, so it is
	 * tied to the looper of that thread, and messages posted from the loadWeather worker are
	 * handled there rather than on the worker.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Redraws the ongoing bar; showWeatherNotification may itself call stopSelf when the
			// bar is disabled, and stopSelf runs again after the switch.
			case 1:
				showWeatherNotification();
				break;
			// Posts at most one alarm notice and one next-day notice per city per calendar day,
			// using WeatherAlarmPrefs to remember what was already sent; with weather warnings off
			// it only stops the service.
			case 2:
				CalendarSettings settings = CalendarSettings.getInstance(NotificationService.this);
				if (!settings.isWeatherWarn()) {
					stopSelf();
					return;
				}
                WeatherAlarmPrefs prefs = WeatherAlarmPrefs.create(NotificationService.this);
                String city = settings.getCityKey1();
                String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                // The stored date acts as a daily reset: the first message of a new day clears
                // every per-city record before saving the new date.
                if (!prefs.getYearMonthDate().equals(today)) {
                    prefs.clear();
                    prefs.setYearMonthDate(today);
                }
                // The key becomes the date joined to the city key, so the already-sent checks
                // below match only the same day and the same city.
                today += "+" + city;
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // Alarm notices go out only from 07:00 up to but not including 20:00, only when
                // the loaded weather carried an alarm, and once per key; the record is written
                // before showing, so a notice that showAlarmNotification then drops as stale still
                // counts as sent for today.
                if (hour >= 7 && hour < 20 && alarmBean != null && !today.equals(prefs.getLastNotificationAlarm(city))) {
                    prefs.setLastNotificationAlarm(city, today);
                    showAlarmNotification(
                            1,
                            alarmBean.alarmType
                                    + alarmBean.alarmDegree
                                    + "预警",
                            alarmBean.desc, alarmBean.imgUrl);
                }
                //预警结束
				if (tomorrowBean != null) {
					// The next-day notice needs tomorrow's forecast and the 18:00 to 20:00 window;
					// the branches are tried in order and only the first match is sent, so a rainy
					// day with a high above 35 gets only the rain notice.
					if (hour >= 18 && hour < 20) {
						if (!today.equals(prefs.getLastNotificationWeather(city))) {
							// Rain or snow is detected by substring in tomorrow's daytime type
							// text.
							if (tomorrowTypeStr.contains("雨")
									|| tomorrowTypeStr.contains("雪")) {
                                prefs.setLastNotificationWeather(city, today);
                                // The image falls back to an empty URL when no alarm is loaded,
                                // which makes loadCachedBitmap return null, so the app icon is
                                // shown.
                                showAlarmNotification(
										2,
										getResources().getString(
												R.string.ecalendar_notice),
										String.format(
												getResources().getString(
														R.string.weather_notice_1),
												settings.getCityName(),
                                                tomorrowTypeStr), alarmBean != null ? alarmBean.imgUrl : "");
							} else if (todayTempHigh - tomorrowTempHigh > 10 && tomorrowTempHigh < 18 ) {
                                // Sent for a sharp drop: with today's high 28 and tomorrow's 15,
                                // 28 - 15 = 13 > 10 and 15 < 18, so this notice goes out; with
                                // tomorrow's high 20 the drop of 8 fails, and the heat and frost
                                // checks fail too, so nothing is sent.
                                prefs.setLastNotificationWeather(city, today);
                                showAlarmNotification(
										2,
										getResources().getString(
												R.string.ecalendar_notice),
										String.format(
												getResources().getString(
														R.string.weather_notice_2),
												settings.getCityName(),
                                                tomorrowTempLow, tomorrowTempHigh),alarmBean != null ? alarmBean.imgUrl : "");
							} else if ( tomorrowTempHigh > 35) {
                                prefs.setLastNotificationWeather(city, today);
                                showAlarmNotification(
										2,
										getResources().getString(
												R.string.ecalendar_notice),
										String.format(
												getResources().getString(
														R.string.weather_notice_3),
												settings.getCityName(),
                                                tomorrowTempHigh), alarmBean != null ? alarmBean.imgUrl : "");
							} else if ( tomorrowTempHigh < 0) {
                                // The frost check is strict, so a high of exactly 0 sends no
                                // notice.
                                prefs.setLastNotificationWeather(city, today);
                                showAlarmNotification(
										2,
										getResources().getString(
												R.string.ecalendar_notice),
										String.format(
												getResources().getString(
														R.string.weather_notice_4),
												settings.getCityName(),
                                                tomorrowTempHigh), alarmBean != null ? alarmBean.imgUrl : "");
							}
						}
					}
				}
				break;
			default:
				// Unknown message codes return here and skip the stopSelf below.
				return;
			}
			stopSelf();
		}
    };

    /**
     * Looks up a view id of R.id by its field name. Returns -1 when no such field exists.
     */
    private int getIdByName(String name) {
        try {
            // getField finds public fields only, which the generated R.id constants are;
            // getInt(null) works because they are static.
            Field field = R.id.class.getField(name);
            return field.getInt(null);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Maps an AQI to one of six level names from weather_enviroment_level using bands up to 50,
     * 51-100, 101-150, 151-200, 201-300 and 301-500; anything of 50 or less, negatives included,
     * takes the first name and anything above 500 gives an empty string. For example, 120 falls in
     * the third band and returns airQuality[2].
     */
    private String getAqiLevel(int num) {
        String level = "";
        String[] airQuality = getResources().getStringArray(R.array.weather_enviroment_level);
        if (num <= 50) {
            level = airQuality[0];
        } else if (num > 50 && num <= 100) {
            level = airQuality[1];
        } else if (num > 100 && num <= 150) {
            level = airQuality[2];
        } else if (num > 150 && num <= 200) {
            level = airQuality[3];
        } else if (num > 200 && num <= 300) {
            level = airQuality[4];
        } else if (num > 300 && num <= 500) {
            level = airQuality[5];
        }
        return level;
    }
	
	/**
	 * dateStr must be yyyyMMdd. For example, the first four digits are the year, the middle two
	 * minus 1 give the zero-based month, and the last two give the day. weekdayNames needs seven entries
	 * starting with Sunday, since DAY_OF_WEEK runs 1 (Sunday) to 7. Non-numeric input gives "".
	 */
	private String formatWeekday(String[] weekdayNames, String dateStr){		
		String weekday = "";
		if (TextUtils.isEmpty(dateStr)) {
			return weekday;
		}
		
		int dateInt = 0;
		try {
			dateInt = Integer.parseInt(dateStr);
			Calendar calendar = Calendar.getInstance();
			// For an eight-digit value d, d / 10000 is the year, (d mod 10000) / 100 - 1 the
			// zero-based month and d mod 100 the day; Calendar is lenient by default, so an
			// out-of-range month or day rolls into the next month or year instead of failing, and
			// the time fields kept from now do not change the weekday.
			calendar.set(dateInt / 10000, (dateInt - (dateInt / 10000) * 10000)
					/ 100 - 1, dateInt - (dateInt / 100) * 100);
			weekday = weekdayNames[(calendar.get(Calendar.DAY_OF_WEEK) - 1) % 7];
		} catch (NumberFormatException e) {
			return "";
		}
		
		return weekday;
	}


    /**
     * Posts a one-off, auto-cancelling notification with the alarm layout, a blinking blue light
     * and a click that opens ECalendar. Ids 1 (alarm) and 2 (next-day notice) become notification
     * ids -90099 and -90098, apart from the -90000 weather bar, so each kind replaces only its own
     * earlier notice.
     */
    private void showAlarmNotification(int id, String title, String tickerTextStr, String iconImgUrl) {
        // Whenever an alarm is loaded, every call, the next-day notices included, is dropped if
        // the alarm time lies more than 24 hours before or after now; a time that throws
        // ParseException is only logged and the notice is still shown.
        if (alarmBean != null) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long yesterday_millis = System.currentTimeMillis() - 24 * 60 * 60 * 1000;
            long tomorrow_millis = System.currentTimeMillis() + 24 * 60 * 60 * 1000;
            try {
                long alarm_millis = df.parse(alarmBean.time).getTime();
                if (alarm_millis < yesterday_millis || alarm_millis > tomorrow_millis) {
                    return;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = NotificationChannelHelper.createBuilder(this).build();
        notification.icon = R.drawable.icon;
        notification.tickerText = tickerTextStr;
        notification.defaults = Notification.DEFAULT_LIGHTS;
        notification.flags = Notification.FLAG_SHOW_LIGHTS
                | Notification.FLAG_AUTO_CANCEL;
        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 1000;
        notification.ledOffMS = 300;

        getApplicationContext();
        Intent notificationIntent = new Intent(NotificationService.this,ECalendar.class);
        notificationIntent.putExtra(ECalendar.EXTRA_FROM_CLASS, NotificationService.class.getName());
        // A time-based action makes each intent distinct, so PendingIntent.getActivity with
        // request code 0 and no flags creates a new pending intent instead of matching an earlier
        // one with other extras.
        notificationIntent.setAction("action"+System.currentTimeMillis());
        notificationIntent.putExtra(SplashAdView.EXTRA_START_ACTIVITY_WHEN_FINISH, 1);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(
                NotificationService.this, 0, notificationIntent, 0);
        notification.contentIntent = contentIntent;

        notification.contentView = new RemoteViews(getPackageName(),R.layout.notification_alarm);

        // Only a copy already cached on disk is used; loadCachedBitmap never downloads, and a miss
        // or an undecodable file falls back to the app icon.
        Bitmap bitmap = loadCachedBitmap(iconImgUrl);

        if (bitmap == null) {
            notification.contentView.setImageViewResource(R.id.iv_alarm, R.drawable.icon);
        } else {
            notification.contentView.setImageViewBitmap(R.id.iv_alarm, bitmap);
        }

        // A value of -100 skips the color calls and leaves the layout's own text colors.
        final int textColor = CommonUtils.getNotificationTextColor();
        if (textColor != -100) {
            notification.contentView.setTextColor(R.id.tv_alarm_title, textColor);
            notification.contentView.setTextColor(R.id.tv_alarm_content, textColor);
        }
        notification.contentView.setTextViewText(R.id.tv_alarm_title, title);
        notification.contentView.setTextViewText(R.id.tv_alarm_content, tickerTextStr);

        notificationManager.notify(id - 90100, notification);
        // The bitmap is recycled only after notify has handed the RemoteViews to the
        // NotificationManager.
        if (bitmap != null) bitmap.recycle();
    }

	
	/**
	 * Fills five forecast slots starting at today's position. Each slot shows the entry after its
	 * index, so slot 0 is tomorrow and is labelled as such. The weather_extra_ly0..4, date_tv0..4,
	 * weather_iv0..4 and temper_iv0..4 fields must exist in R.id.
	 */
	private void updateForecastViews(RemoteViews views)
	{
		if(weathers==null)return;
		List<WeatherBean> wlist = weathers.weatherList;
		
		String[] weekdayNames = getResources().getStringArray(R.array.zhouX);
				
		int color=CommonUtils.getNotificationTextColor();
		int firstDay=weathers.getTodayPosition();
		// Slots 0 to 4 take list entries firstDay+1 to firstDay+5; for example, with firstDay 1
		// and five entries, index+1 < 5 holds for index 1, 2 and 3, so slots 0 to 2 show entries 2
		// to 4 and slots 3 and 4 are hidden.
		int lastDay=firstDay+5;
		for(int index=firstDay;index<lastDay;index++)
		{
			// Ids are looked up by name on each pass, so the layout's numbered ids must use
			// exactly these prefixes and indices.
			int slotLayoutId = getIdByName("weather_extra_ly"+(index-firstDay));
			int dateViewId = getIdByName("date_tv"+(index-firstDay));
			int iconViewId = getIdByName("weather_iv"+(index-firstDay));
			int tempViewId = getIdByName("temper_iv"+(index-firstDay));
			
			// Slots with no data stay hidden; filled slots are made visible.
			int visibility=View.GONE;
			//如果有数据
			if(index+1<wlist.size())
			{
				String dateLabel="";
				WeatherBean dayWeather = wlist.get(index+1);
				if(index==firstDay){
					dateLabel=getResources().getString(R.string.tomorrow);
				}else{
					dateLabel=formatWeekday(weekdayNames, dayWeather.date);
				}
				views.setTextViewText(dateViewId, dateLabel);//日期
				
				String high = dayWeather.high;
				// Only the low value has its unit stripped; the high value is used as given before
				// ℃ is appended.
				String low = dayWeather.low.replace("°C","").replace("℃","");
				views.setTextViewText(tempViewId, low +"~"+high+"℃");//温度范围
				if(color!=-100)
				{
					views.setTextColor(dateViewId, color);
					views.setTextColor(tempViewId, color);
				}
				
				// The daytime flag is always true here, so forecast slots show daytime icons.
				int weatherCode=WeatherIconMapper.getWeatherCode(dayWeather.dayicon, dayWeather.daytype, true);
				views.setImageViewResource(iconViewId, WeatherIconMapper.weatherIcons[weatherCode]);
				visibility=View.VISIBLE;
			}
			// Every slot gets an explicit visibility, hidden whenever its entry is missing.
			views.setInt(slotLayoutId, "setVisibility", visibility);
		}
	}


    /**
     * Uses the same six AQI bands as getAqiLevel; values above 500 keep the first background,
     * while getAqiLevel returns an empty string for them.
     */
    private int getAqiBackground(int num) {
        int aqiId = R.drawable.aqi_bg_1;
        if (num <= 50) {
            aqiId = R.drawable.aqi_bg_1;
        } else if (num > 50 && num <= 100) {
            aqiId = R.drawable.aqi_bg_2;
        } else if (num > 100 && num <= 150) {
            aqiId = R.drawable.aqi_bg_3;
        } else if (num > 150 && num <= 200) {
            aqiId = R.drawable.aqi_bg_4;
        } else if (num > 200 && num <= 300) {
            aqiId = R.drawable.aqi_bg_5;
        } else if (num > 300 && num <= 500) {
            aqiId = R.drawable.aqi_bg_6;
        }
        return aqiId;
    }

    /**
     * Derives a cache file name from the URL and decodes that file from AppConstants.tempDir: the
     * query is cut, the rest is URL-decoded and the part after the last slash is the name, so a
     * path like dir/a%20b.png?x=1 becomes a b.png. The path is joined by plain concatenation, so
     * tempDir has to end with a separator.
     */
    private Bitmap loadCachedBitmap(String img_url) {
        if (TextUtils.isEmpty(img_url)) {
            return null;
        }
        String img_url_tmp = img_url;
        if (img_url.contains("?")) {
            img_url_tmp = img_url.substring(0, img_url.indexOf("?"));
        }

        // URLDecoder.decode without a charset uses the platform default encoding.
        img_url_tmp = URLDecoder.decode(img_url_tmp);
        String img_name = img_url_tmp.substring(img_url_tmp.lastIndexOf("/") + 1);

        File image_dir = new File(AppConstants.tempDir);
        if (!image_dir.exists()) {
            // The directory is created on first use although the method only reads from it.
            image_dir.mkdirs();
        }
        File img = new File(AppConstants.tempDir + img_name);
        // An empty file returns null instead of being decoded, the same as a missing one.
        if (img != null && img.exists() && img.length() != 0) {
            return BitmapFactory.decodeFile(AppConstants.tempDir + img_name);
        }
        return null;
    }

	/**
	 * Puts the service in the foreground with a minimal, non-clearable ongoing notification on the
	 * helper's CHANNEL_MIN channel, using id 0 below Android O and 257 from O on. Any Throwable is
	 * only logged, so onStart carries on if this fails.
	 */
	private void startForegroundCompat() {
       try {
            int notification_id = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification_id = 257;
            }
            Notification notification = NotificationChannelHelper.createBuilder(this, NotificationChannelHelper.CHANNEL_MIN)
                    .setSmallIcon(R.drawable.icon).build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            startForeground(notification_id,notification);
        } catch (Throwable e) {
            e.printStackTrace();
        }
	}

    /**
     * Records one display of the parsed today-hot item with PeacockManager, then, when a
     * view-statistics URL is present, requests it on a new thread so the network call stays off
     * the thread running onStart; the response is not used.
     */
    private void reportAdAndFetch() {
        if (today_hot_ad == null) {
            return;
        }
        PeacockManager.getInstance(getApplicationContext(), AppConstants.exitPageDir).addAdUGCZhwnl(this, today_hot_ad.itemId, 0, "zhwnl_daily", today_hot_ad.callbackData);
        if (!TextUtils.isEmpty(today_hot_ad.viewStatsUrl)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpManager.getInstance().request(today_hot_ad.viewStatsUrl, new UrlParamBuilder());
                }
            }).start();
        }
    }

    /**
     * Opens ECalendar with currentTabPosition 1.
     */
    private PendingIntent createDailyIntent() {
        Intent intent = new Intent(NotificationService.this,ECalendar.class);
        intent.putExtra("currentTabPosition",1);
        intent.setAction("notification"+System.currentTimeMillis());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(NotificationService.this, 0,intent, 0);
    }

    /**
     * Click intent for the today-hot item, null for unknown types.
     */
    private PendingIntent createTodayHotIntent() {
        // Needs today_hot_ad to be set: "webview" opens WebViewActivity with the page, icon and
        // tracking extras, "post" opens LifeDetailsActivity with the post id and title, and any
        // other type returns null, which the caller passes to setOnClickPendingIntent as is.
        Intent todayHotIntent = null;
        if (today_hot_ad.actionType.equals("webview")) {
            todayHotIntent = new Intent(NotificationService.this,WebViewActivity.class);
            todayHotIntent.setAction("notification"+System.currentTimeMillis());
            todayHotIntent.putExtra("isFromActionBar", true);
            todayHotIntent.putExtra(ECalendar.EXTRA_FROM_CLASS,NotificationService.class.getName());
            todayHotIntent.putExtra("requireUserid", today_hot_ad.requireUserId);
            todayHotIntent.putExtra("requireLoc", today_hot_ad.requireLoc);

            todayHotIntent.putExtra("webTitle", today_hot_ad.title);
            todayHotIntent.putExtra("iconNetUrl", today_hot_ad.iconUrl);
            todayHotIntent.putExtra("webUrl", today_hot_ad.webUrl);

            todayHotIntent.putExtra("ad_item_id", today_hot_ad.itemId);
            todayHotIntent.putExtra("callbackData", today_hot_ad.callbackData);
            todayHotIntent.putExtra("third_stats_click", today_hot_ad.thirdStatsClick);
            todayHotIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        } else if (today_hot_ad.actionType.equals("post")) {
            todayHotIntent = new Intent(NotificationService.this, LifeDetailsActivity.class);
            todayHotIntent.putExtra("isFromActionBar", true);
            todayHotIntent.setAction("notification"+System.currentTimeMillis());
            todayHotIntent.putExtra(ECalendar.EXTRA_FROM_CLASS,
                    NotificationService.class.getName());
            todayHotIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            todayHotIntent.putExtra("tid", today_hot_ad.tid);
            todayHotIntent.putExtra("title", today_hot_ad.title);
            todayHotIntent.putExtra("ad_item_id", today_hot_ad.itemId);
            todayHotIntent.putExtra("callbackData", today_hot_ad.callbackData);
            todayHotIntent.putExtra("third_stats_click", today_hot_ad.thirdStatsClick);
        } else {
            return null;
        }
        return PendingIntent.getActivity(NotificationService.this, 0, todayHotIntent, 0);
    }

	/**
	 * Rebuilds the ongoing weather bar from the fields loadWeather filled and posts it under id
	 * -90000, the id cancelWeatherNotification removes; the same RemoteViews serves as the normal,
	 * custom and expanded content, and the bar setting is checked again before anything is drawn.
	 */
	public void showWeatherNotification() {
		boolean weatherStatusBarOn=CalendarSettings.getInstance(this).isWeatherStatusBarOn();
		if(!weatherStatusBarOn){
			stopSelf();
			return ;
		}

        int weatherNoticeIcon = weatherIcon;

		RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification);

		NotificationCompat.Builder builder;
        boolean isShowWeatherExtra = CalendarSettings.getInstance(this).isExtraStatusBarOn();
		builder = NotificationChannelHelper.createBuilder(this, "channel_notice_bar_weather").setSmallIcon(weatherNoticeIcon).setContentTitle("天气万年历").setContentText("天气万年历天气通知栏").setOngoing(true)
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setGroup("cn.ralvitor.ecalendar.longshi Weather notification")
				.setContent(views)
                .setCustomContentView(views)
                .setCustomBigContentView(views)
                .setColor(Color.WHITE)
                .setPriority(NotificationCompat.PRIORITY_MIN);

        updateForecastViews(views);

		Intent notificationIntent = new Intent(NotificationService.this, ECalendar.class);
		notificationIntent.putExtra(SplashAdView.EXTRA_START_ACTIVITY_WHEN_FINISH, 1);
		notificationIntent.putExtra(ECalendar.EXTRA_FROM_CLASS,NotificationService.class.getName());
		notificationIntent.setAction("notification_weather");
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The fixed action plus FLAG_UPDATE_CURRENT makes every redraw reuse one pending intent
		// and refresh its extras, unlike the per-call actions of the alarm and today-hot intents.
		PendingIntent contentIntent = PendingIntent.getActivity(
				NotificationService.this, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);

		// With both city values set the weather block (linearLayout2) is filled; otherwise only
		// linearLayout6 is shown and the forecast strip is hidden.
		if (!(TextUtils.isEmpty(cityName) || TextUtils.isEmpty(cityKey))) {
            views.setViewVisibility(R.id.linearLayout2, View.VISIBLE);
            views.setViewVisibility(R.id.linearLayout6, View.GONE);
            views.setImageViewResource(R.id.imageView1, notificationIcon);

            views.setViewVisibility(R.id.layout_weather_extra, isShowWeatherExtra?View.VISIBLE:View.GONE);
            int textColor = CommonUtils.getNotificationTextColor();
            if (textColor != -100) {
                views.setTextColor(R.id.temper_tv, textColor);
                views.setTextColor(R.id.nongli_tv, textColor);
                views.setTextColor(R.id.city_tv, textColor);
                views.setTextColor(R.id.weather_tv, textColor);
                views.setTextColor(R.id.temper_day_tv, textColor);
                views.setTextColor(R.id.other_content_tv, textColor);
                views.setTextColor(R.id.view_flipper_other_content_tv, textColor);
                views.setTextColor(R.id.view_flipper_today_hot_tv, textColor);
                views.setTextColor(R.id.textview_temp, textColor);
            }

			// The range stays blank when no low temperature has been loaded yet.
			views.setTextViewText(R.id.temper_day_tv, TextUtils.isEmpty(tmp_low)? "":tmp_low + "～" + tmp_high + "℃");
			views.setTextViewText(R.id.city_tv, cityName);
			views.setTextViewText(R.id.weather_tv, weatherStr);
			views.setTextViewText(R.id.temper_tv, curr_tmp);
			// INVISIBLE keeps the lunar date's space in the row when either part is missing.
			if (TextUtils.isEmpty(nongliM) || TextUtils.isEmpty(nongliD)) {
                views.setViewVisibility(R.id.nongli_tv, View.INVISIBLE);
            } else {
                views.setViewVisibility(R.id.nongli_tv, View.VISIBLE);
            }
            views.setTextViewText(R.id.nongli_tv, nongliM + nongliD);
			
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) this
                    .getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(dm);
			
			// On screens at most 480 pixels wide the lunar text is set to 14; setTextViewTextSize
			// with a unit needs JELLY_BEAN, so older releases call setTextSize through setFloat,
			// which takes the size in sp.
			if (dm.widthPixels <= 480) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					views.setTextViewTextSize(R.id.nongli_tv, TypedValue.COMPLEX_UNIT_DIP, 14);
                } else {
					views.setFloat(R.id.nongli_tv, "setTextSize", 14);
                }
			}
			// Four layouts depend on which of the reminder (tixing) and today-hot ad are present:
			// neither hides the line, one alone goes in other_content_tv with its own click
			// target, and both rotate in view_flipper with one click target each; the arrow image
			// appears only for an ad alone.
			if (TextUtils.isEmpty(tixing)) {
				if (TextUtils.isEmpty(today_hot)) {
					// no ad and tix
					views.setViewVisibility(R.id.other_content_tv,View.GONE);
					views.setViewVisibility(R.id.img_jiantou, View.GONE);
					views.setViewVisibility(R.id.view_flipper, View.GONE);

				} else {
					// has ad ,no tix
					views.setViewVisibility(R.id.view_flipper, View.GONE);
					views.setViewVisibility(R.id.img_jiantou, View.VISIBLE);
					views.setViewVisibility(R.id.other_content_tv, View.VISIBLE);
					// today_hot_ad is non-null here because onStart creates it whenever today_hot
					// is non-empty.
					views.setTextViewText(R.id.other_content_tv, today_hot_ad.title);
                    views.setOnClickPendingIntent(R.id.other_content_tv, createTodayHotIntent());
				}
			} else {
				if (TextUtils.isEmpty(today_hot)) {
					// has tix, no ad
					views.setViewVisibility(R.id.view_flipper, View.GONE);
					views.setViewVisibility(R.id.img_jiantou, View.GONE);
					views.setViewVisibility(R.id.other_content_tv,View.VISIBLE);
					views.setTextViewText(R.id.other_content_tv, tixing);
                    views.setOnClickPendingIntent(R.id.other_content_tv, createDailyIntent());

				} else {
					// has tix and ad,轮播
					views.setViewVisibility(R.id.img_jiantou, View.GONE);
					views.setViewVisibility(R.id.other_content_tv, View.GONE);
					views.setViewVisibility(R.id.view_flipper, View.VISIBLE);
					views.setTextViewText(R.id.view_flipper_other_content_tv,
							tixing);
					views.setTextViewText(R.id.view_flipper_today_hot_tv,
                            today_hot_ad.title);
                    views.setOnClickPendingIntent(R.id.view_flipper_other_content_tv, createDailyIntent());
                    views.setOnClickPendingIntent(R.id.view_flipper_today_hot_tv, createTodayHotIntent());
				}
			}

			if (TextUtils.isEmpty(aqi)) {
				views.setViewVisibility(R.id.ll_air, View.GONE);
			} else {
                // aqi is the number followed by its level name, so removing the non-digits and
                // cutting that many characters from the front leaves the name; for example, 120
                // plus a level name gives three digits, and substring(3) is the name.
                Matcher m = Pattern.compile("[^0-9]").matcher(aqi);
                String aqiDigits = m.replaceAll("").trim();
				views.setTextViewText(R.id.airStr_tv, aqi.substring(aqiDigits.length()));
				views.setViewVisibility(R.id.ll_air, View.VISIBLE);
			}

            // weathers is set here because the city check passed and loadWeather assigns it before
            // posting message 1 for a set city; Integer.parseInt needs the AQI to be numeric.
            if (weathers.environment != null) {
                views.setImageViewResource(R.id.air_color, getAqiBackground(Integer.parseInt(weathers.environment.aqi)));
                views.setTextViewText(R.id.airNum_tv, weathers.environment.aqi);
            } else {
                if (textColor != -100) {
                    views.setTextColor(R.id.airNum_tv, textColor);
                }
            }
        } else {
			views.setViewVisibility(R.id.linearLayout2, View.GONE);
			views.setViewVisibility(R.id.linearLayout6, View.VISIBLE);
			views.setViewVisibility(R.id.layout_weather_extra, View.GONE);
		}

        Notification notification = builder.build();

        // Posting under the fixed -90000 id replaces the previous bar instead of adding a new one.
        NotificationChannelHelper.notify(this, -90000, notification);
    }

	@SuppressWarnings("deprecation")
	public synchronized void loadWeather(final boolean forceFetch, final boolean sendNotification) {
        cityName = CalendarSettings.getInstance(this).getCityName();
        cityKey = CalendarSettings.getInstance(this).getCityKey1();

		if (TextUtils.isEmpty(cityName) || TextUtils.isEmpty(cityKey)) {
			handler.sendEmptyMessage(1);
			return;
		}
		new Thread() {
			@Override
			public void run() {
                try {
                    // Online, forceFetch picks a fresh fetch over getWeather; offline only the
                    // cache is read, and an exception is logged and handled like a null result.
                    if (CommonUtils.isNetworkAvailable(NotificationService.this)) {
                        if (forceFetch) {
                            weathers = WeatherLoader.fetchWeather(getApplicationContext(), cityName, cityKey);
                        } else {
                            weathers = WeatherLoader.getWeather(getApplicationContext(), cityName, cityKey);
                        }
                    } else {
                        weathers = WeatherLoader.getCachedWeather(getApplicationContext(), cityKey);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
				
                // Falls back to the cache, then to an empty bean, so weathers is never null after
                // this point and an empty list leads to the update_fail text below.
                if (weathers == null) {
					weathers = WeatherLoader.getCachedWeather(getApplicationContext(), cityKey);
                }
				
				if (weathers == null) {
					weathers = new WeathersBean();
                }

				ApplicationManager.getInstance().setWeatherData(weathers, false);
				
				WeatherBean today;
				int size = weathers.weatherList == null ? 0 : weathers.weatherList.size();
                if (size > 0) {
                    // getTodayPosition may point past the list, and then the noData text and
                    // placeholder icon are used.
                    int todayIndex = weathers.getTodayPosition();
                    if (todayIndex < size) {
                        today = weathers.weatherList.get(todayIndex);
                        boolean isDaytime = CommonUtils.isDaytime(today);
                        // The observed weather text wins over the forecast type; without it,
                        // CommonUtils.isDaytime picks today's day or night type.
                        if (!TextUtils.isEmpty(weathers.observeType)) {
                            weatherStr = weathers.observeType;
                        } else {
							weatherStr = isDaytime? today.daytype : today.nighttype;
                        }
                        // The icon always comes from the observed icon and type, even when
                        // weatherStr fell back to the forecast type.
                        int dayIconRes = WeatherIconMapper.getWeatherCode(weathers.observeIcon, weathers.observeType, isDaytime);
                        weatherIcon = WeatherIconMapper.weatherIcons[dayIconRes];
                        notificationIcon = weatherIcon;
                        tmp_high = today.high;
                        tmp_low = today.low.replace("°C","").replace("℃","");

                        if (weathers.environment != null) {
                            aqi = weathers.environment.aqi + getAqiLevel(Integer.parseInt(weathers.environment.aqi));
                        }
                        curr_tmp = weathers.wendu;
                        // alarmBean is only replaced by a newer alarm and never cleared here, so
                        // an alarm from an earlier load on the same instance stays in effect.
                        if (weathers.alarmBean != null) {
                            alarmBean = weathers.alarmBean;
                        }
                        // Temperatures are parsed after stripping °C or ℃, so 28℃ gives 28; a
                        // failed parse skips the remaining assignments and is only logged, leaving
                        // earlier values in place.
                        try {
                            todayTempHigh = Integer.valueOf(today.high.replace("°C","").replace("℃",""));
                            if ((todayIndex + 1)  < size) {
                                tomorrowBean = weathers.weatherList.get(todayIndex + 1);
                                tomorrowTypeStr = tomorrowBean.daytype;
                                tomorrowTempLow = Integer.valueOf(tomorrowBean.low.replace("°C","").replace("℃",""));
                                tomorrowTempHigh = Integer.valueOf(tomorrowBean.high.replace("°C","").replace("℃",""));
                            } else {
                                tomorrowBean = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        weatherIcon = R.drawable.weather_no;
                        notificationIcon = R.drawable.weather_no;
                        weatherStr = getString(R.string.noData);
                    }
                } else {
                    weatherIcon = R.drawable.weather_no;
                    notificationIcon = R.drawable.weather_no;
                    weatherStr = getString(R.string.update_fail);
                }
				
				// Message 1 is sent before message 2 on the same handler, so the bar is drawn
				// before the alarm checks run.
				if(sendNotification){
					handler.sendEmptyMessage(1);
				}
				handler.sendEmptyMessage(2);
			}
		}.start();
	}

	/**
	 * 取消天气通知栏
	 */
	public void cancelWeatherNotification() {
        // Removes the ongoing bar by its -90000 id, the id showWeatherNotification posts under,
        // then stops the service.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(-90000);
		stopSelf();
	}
}
