/*
 * Shows one weather notice per day. scheduleNotice picks a minute of the day from preferences and
 * sets an exact alarm for today; fetchWeatherAndNotify loads the forecast on a background thread,
 * builds a line of date, lunar date, weather, wind and air quality, and posts
 * showWeatherNotification to the caller's Handler. The date saved in CalendarPreferences after a
 * notice is checked before scheduling and before showing, so a second alarm or fetch on the same
 * day shows nothing. cancelAlarm removes the alarm by rebuilding the same PendingIntent.
 */
package cn.ralvitor.ecalendar.common;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.SplashAdView;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.common.util.SystemUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.push.NotificationChannelHelper;
import cn.ralvitor.ecalendar.weather.WeatherLoader;
import cn.weather.cool.R;

import java.util.Calendar;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherNotifier {

	private static WeatherNotifier instance = null;

	private Context context;

	public WeatherNotifier(Context context) {
		this.context = context;
	}

	/**
	 * The first call fixes the instance to the application context; later calls return it whatever
	 * context they pass.
	 */
	public static WeatherNotifier getInstance(Context context) {
		if (instance == null) {
			instance = new WeatherNotifier(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Bands run up to 50, 51-100, 101-150, 151-200, 201-300 and 301-500 to array positions 0 to 5,
	 * so an aqi of 120 gives position 2. Negative values land in band 0, values above 500 return
	 * an empty string, and the resource array needs at least six entries.
	 */
	private String getAirQualityLevel(int air_data) {
		String air_q[] = context.getResources().getStringArray(R.array.weather_enviroment_level);
		String air_q_string = "";
		if (air_data <= 50) {
			air_q_string = air_q[0];
		} else if (air_data > 50 && air_data <= 100) {
			air_q_string = air_q[1];
		} else if (air_data > 100 && air_data <= 150) {
			air_q_string = air_q[2];
		} else if (air_data > 150 && air_data <= 200) {
			air_q_string = air_q[3];
		} else if (air_data > 200 && air_data <= 300) {
			air_q_string = air_q[4];
		} else if (air_data > 300 && air_data <= 500) {
			air_q_string = air_q[5];
		}
		return air_q_string;
	}

	/**
	 * Targets today's hour:minute:00; a time already past today schedules nothing and does not
	 * roll over to tomorrow.
	 */
	private void scheduleAlarm(int id, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
			return;
		}
		int[] date = CommonUtils.getTodayDate();
		// The date key is year-month-day joined with hyphens, the same form
		// showWeatherNotification writes, so a day that already had its notice schedules nothing.
		if (CalendarPreferences.getInstance(context).getWeatherHasNoticeDate().equals(date[0] + "-" + date[1] + "-" + date[2])) {
			return;
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Addressed to this app, so CheckWeatherNoticeReceiver in the manifest receives it.
		Intent intent = BroadcastUtils.createBroadcastIntent(context, "cn.ralvitor.ecalendar.longshi_ACTION_CHECK_WEATHER_NOTICE");
		intent.putExtra("id", id);
		// id is the request code; FLAG_CANCEL_CURRENT replaces any earlier pending alarm with the
		// same code.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		SystemUtils.setExactAlarm(am, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}

	public void scheduleNotice() {
		CalendarPreferences pref = CalendarPreferences.getInstance(context);
		if (!pref.isWeatherNotice()) {
			return;
		}
		// The time is minutes since midnight, with -1 meaning no fixed time, in which case a
		// network-supplied window is used.
		int time = pref.getWeatherNoticeTime();
		if(time == -1){
			if(!pref.isWeatherNoticeFromNet()){
				return;
			}
			int start = pref.getWeatherNoticeTimeFromNetStart();
			int end = pref.getWeatherNoticeTimeFromNetEnd();
			if(start == -1 || end == -1){
				return;
			}
			// Picks a uniform minute in start to end inclusive: start 420 and end 480 give
			// nextInt(61), so 420 to 480, and 450 schedules 7:30. end must be at least start, or
			// nextInt gets a bound of zero or less and throws.
			start =start + new Random().nextInt(end - start + 1);
			scheduleAlarm(-90200, start / 60, start % 60);
		} else {
			scheduleAlarm(-90200, time / 60, time % 60);
		}
	}

	public void showWeatherNotification(Context context, String text, int largeIconResId, int smallIconResId) {

		// Same once-per-day key as scheduleAlarm; this check also covers fetches not started by
		// the alarm.
		int[] date = CommonUtils.getTodayDate();
		if (CalendarPreferences.getInstance(context).getWeatherHasNoticeDate().equals(date[0] + "-" + date[1] + "-" + date[2])) {
			return;
		}

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notify = NotificationChannelHelper.createBuilder(context).build();
		notify.icon = smallIconResId;
		notify.tickerText = text;
		notify.defaults = Notification.DEFAULT_LIGHTS;
		notify.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		notify.ledARGB = Color.BLUE;
		notify.ledOnMS = 1000;// 1s
		notify.ledOffMS = 300;// 0.3s

		Intent intent = new Intent(context, ECalendar.class);
		intent.putExtra(ECalendar.EXTRA_TARGET_CLASS, WeatherNotifier.class.getName());
		// A unique action per call keeps PendingIntent.getActivity from matching an earlier
		// intent, since intent matching ignores extras but compares actions.
		intent.setAction("action" + System.currentTimeMillis());
		intent.putExtra(SplashAdView.EXTRA_START_ACTIVITY_WHEN_FINISH, 1);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);

		notify.contentView = new RemoteViews(context.getPackageName(), R.layout.notification_weather_notice);
		int color = CommonUtils.getThemeColor();
		// When getThemeColor returns -100 the layout's text color is left unchanged.
		if(color != -100){
			 notify.contentView.setTextColor(R.id.tv_content, color);
		}
		notify.contentView.setTextViewText(R.id.tv_content, text);
		notify.contentView.setImageViewResource(R.id.iv_weather, largeIconResId);
		notify.contentIntent = pi;
		// The fixed id -90200 makes each new notice replace the previous one.
		nm.notify(-90200, notify);
		CalendarPreferences.getInstance(context).setWeatherHasNoticeDate(date[0] + "-" + date[1] + "-" + date[2]);

	}

	/**
	 * synchronized covers only reading the city and starting the thread; the work itself runs on
	 * the new thread. Nothing happens without both a city name and key.
	 */
	public synchronized void fetchWeatherAndNotify(final boolean isForceUpdate, final Handler handler) {
		final String cityName = CalendarSettings.getInstance(context).getCityName();
		final String cityKey = CalendarSettings.getInstance(context).getCityKey1();
		if(TextUtils.isEmpty(cityName) || TextUtils.isEmpty(cityKey))
			return;
		new Thread() {
			@Override
			public void run() {
				WeathersBean weathers = null;
				try {
					// Online, isForceUpdate chooses fetchWeather over getWeather; offline, or
					// after an exception or null, the cached forecast is used, and failing that a
					// new WeathersBean whose list count is checked next.
					if (CommonUtils.isNetworkAvailable(context)) {
						if(isForceUpdate) {
							weathers = WeatherLoader.fetchWeather(context, cityName, cityKey);
						}else {
							weathers = WeatherLoader.getWeather(context, cityName, cityKey);
						}
					} else {
						weathers = WeatherLoader.getCachedWeather(context, cityKey);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (weathers == null) {
					weathers = WeatherLoader.getCachedWeather(context, cityKey);
				}
				if(weathers == null){
					weathers = new WeathersBean();
				}

				int count = weathers.weatherList.size();
				if (count > 0) {
					int todayPos = weathers.getTodayPosition();
					if (todayPos < count) {
						WeatherBean today = weathers.weatherList.get(todayPos);
						String dayType = today.daytype;
						int weatherCode = 0;
						int weatherDrawableResId = 0;
						int appWidgetImageResId = 0;
						int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
						// Before 6:00 the day type text and day icon are used with the night
						// variant; 6:00 to 17:59 uses day values; from 18:00 the night type and
						// icon.
						if (currentHour < 6) {
							dayType = today.daytype;
							weatherCode = WeatherIconMapper.getWeatherCode(today.dayicon, today.daytype, false);
							// Large and small icons are the same weatherIcons entry, and the code
							// is always a valid index because getWeatherCode falls back to a
							// description code.
							weatherDrawableResId = WeatherIconMapper.weatherIcons[weatherCode];
							appWidgetImageResId = WeatherIconMapper.weatherIcons[weatherCode];
						} else if (currentHour < 18) {
							dayType = today.daytype;
							weatherCode = WeatherIconMapper.getWeatherCode(today.dayicon, today.daytype, true);
							weatherDrawableResId = WeatherIconMapper.weatherIcons[weatherCode];
							appWidgetImageResId = WeatherIconMapper.weatherIcons[weatherCode];
						} else {
							dayType = weathers.weatherList.get(todayPos).nighttype;
							weatherCode = WeatherIconMapper.getWeatherCode(today.nighticon, today.nighttype, false);
							weatherDrawableResId = WeatherIconMapper.weatherIcons[weatherCode];
							appWidgetImageResId = WeatherIconMapper.weatherIcons[weatherCode];
						}
						String high = today.high;
						// Only low loses its unit, since the line adds ℃ after high.
						String low = today.low.replace("°C", "").replace("℃", "");
						String airQuality = "";
						if (weathers.environment != null) {
							// An aqi that does not parse as an int leaves airQuality empty.
							try {
								int aqi = Integer.parseInt(weathers.environment.aqi);
								airQuality = weathers.environment.aqi + getAirQualityLevel(aqi);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}

						int ecalendarDate[] = CommonUtils.getTodayDate();
						long[] nongli = new CnNongLiManager().calGongliToNongli(ecalendarDate[0], ecalendarDate[1], ecalendarDate[2]);
						String lunarMonthName = "";
						// A non-zero nongli[6] puts 闰 before the month name; nongli[1] and
						// nongli[2] serve as 1-based positions into the month and day name arrays.
						if ((int) nongli[6] == 0) {
							lunarMonthName = CnNongLiManager.lunarMonth[(int) nongli[1] - 1];
						} else {
							lunarMonthName = "闰" + CnNongLiManager.lunarMonth[(int) nongli[1] - 1];
						}
						String nl_day = CnNongLiManager.lunarDate[(int) nongli[2] - 1];
						String today_date =
								context.getString(R.string.today)
										+ CommonUtils.formatDate(context, false, false, true, ecalendarDate[0], ecalendarDate[1], ecalendarDate[2]) + ","
										+ CommonUtils.formatWeekdayText(ecalendarDate[0], ecalendarDate[1], ecalendarDate[2]) + "," + lunarMonthName + nl_day + "," + cityName + dayType + "," + low + "/" + high + "℃," + weathers.fengxiang
										+ weathers.fengli;
						if (!TextUtils.isEmpty(airQuality)) {
							// airQuality is the aqi digits followed by the level text; removing
							// non-digits leaves the digits, whose length cuts them off. With aqi
							// "75", number is "75" and substring(2) leaves the level text, then
							// [75] is appended.
							Pattern p = Pattern.compile("[^0-9]");
							Matcher m = p.matcher(airQuality);
							String number = m.replaceAll("").trim();
							today_date = today_date + "," + context.getString(R.string.air) + airQuality.substring(number.length()) + "[" + weathers.environment.aqi + "]";
						}
						today_date += ApplicationManager.appContext.getString(R.string.sevendaysInfo);

						final String ntext = today_date;
						final int largeIconResId = weatherDrawableResId;
						final int smallIconResId = appWidgetImageResId;
						// The notification is built on the Handler's thread, not on this worker
						// thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								showWeatherNotification(context, ntext, largeIconResId, smallIconResId);
							}
						});

					}

				}
			}
		}.start();
	}

	public void cancelAlarm() {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = BroadcastUtils.createBroadcastIntent(context, "cn.ralvitor.ecalendar.longshi_ACTION_CHECK_WEATHER_NOTICE");
		// Matches the alarm from scheduleNotice because the action and request code -90200 are the
		// same; extras are not part of the match.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, -90200, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(pendingIntent);
	}
}
