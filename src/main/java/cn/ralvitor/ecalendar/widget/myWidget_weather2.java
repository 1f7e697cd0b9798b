/*
 * Drives a home-screen widget that shows a digital clock, the Chinese two-hour period, solar and
 * lunar dates, a summary of events for today and the next two days, and current weather for a
 * chosen city. Broadcasts reach onReceive, which either changes stored per-widget settings,
 * controls a once-a-minute alarm chain, or starts startUpdate. startUpdate recomputes time, lunar
 * data and weather on a background thread, writes them into the shared static WeatherCache, and
 * then posts message 5 to the handler, which redraws every placed instance in updateWidgets. The
 * alarm tick calls refreshIfNeeded, which decides from the stored last date, time and update
 * stamps how much to recompute.
 */
package cn.ralvitor.ecalendar.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.MainCalendarFragment;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarEventLoader;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.EventLogger;
import cn.ralvitor.ecalendar.common.WeatherIconMapper;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.common.util.SystemUtils;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnJieQiManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.service.MyService;
import cn.ralvitor.ecalendar.settings.ChooseAppActivity;
import cn.ralvitor.ecalendar.weather.WeatherLoader;
import cn.ralvitor.ecalendar.widget.render.WeatherCache;
import cn.weather.cool.R;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receiver objects may be short-lived, so state that must outlive one broadcast (the cache,
 * last-seen date and time, tick stamps, screen flag) lives in static fields. context, settings and
 * dayPeriod are per instance and are only valid after onReceive or updateTime has set them on that
 * same object.
 */
public class myWidget_weather2 extends AppWidgetProvider {
	/**
	 * Shared by every instance and thread: the update thread writes it, and updateWidgets reads it
	 * when drawing each widget.
	 */
	private static WeatherCache weatherInfo = new WeatherCache();

	/**
	 * Set at the start of every onReceive; the update thread, the city-switch thread and the
	 * handler all read it afterwards.
	 */
	private Context context;
	CalendarPreferences settings;
	/**
	 * Solar year set by updateLunar; formatTaskList uses it for the age of entries whose isNormal
	 * is 1.
	 */
	private static int currentYear = 2012;// 公历年
	/**
	 * Lunar year from the conversion in updateLunar, used for the age of entries whose isNormal is
	 * not 1.
	 */
	private static int lunarYear = 2012;// 农历年
	
	/**
	 * The twelve earthly branches in order. updateTime maps the hour onto them, so index 0 covers
	 * the period around midnight.
	 */
	String[] shiChenNames = {"子","丑","寅","卯","辰","巳","午","未","申","酉","戌","亥",};
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus 1, because Calendar numbers Sunday as 1.
	 */
	String[] weekNames = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	/**
	 * Last handled yyyy-MM-dd. A differing value on a tick causes a full refresh, and every full
	 * refresh writes it again.
	 */
	private static String lastDate = "";
	/**
	 * Last handled HH:mm; a change means the clock digits must be redrawn.
	 */
	private static String lastTime = "";
	/**
	 * Elapsed-since-epoch stamp of the last weather load, compared against a three-hour window in
	 * refreshIfNeeded.
	 */
	private static long lastUpdateTime;
	/**
	 * elapsedRealtime of the last tick that was handled. Zero means the next tick is never treated
	 * as a duplicate.
	 */
	private static long lastCheckTime;
	/**
	 * While true, alarm ticks are ignored. The screen-on broadcast and the phone-state broadcast
	 * clear it.
	 */
	private static boolean screenOff;
	
	/**
	 * Morning, afternoon or similar label from updateTime, shown before the two-hour period name
	 * in the widget.
	 */
	private String dayPeriod = "";

	private void startWeatherService(){
		MyService.start(context);
	}
	
	/**
	 * Builds the notice line for today, tomorrow and the day after. Each day gets its solar term,
	 * if it has one, followed by its formatted events. The day label appears only once: it goes
	 * before the solar term when there is one, otherwise before the events. Today alone falls back
	 * to the shu-jiu or shu-fu name when it has neither events nor a term. When all three days
	 * give nothing, the no-notice resource text is returned.
	 */
	public String getTaskSummary(int year, int monthOfYear, int dayOfMonth) {
		StringBuffer sb = new StringBuffer();
		CnJieQiManager cnJieQiManager = new CnJieQiManager(year, monthOfYear);
		CalendarEventLoader eventLoader = new CalendarEventLoader();
		ArrayList<EcalendarTableDataBean> list = eventLoader.getDayEventsFiltered(context, year, monthOfYear, dayOfMonth, true, false);
		String jieQi = cnJieQiManager.getJieQi(dayOfMonth).trim();
		// The fallback is only read when there are no events and no solar term today; element 1 of
		// the returned array holds the name that is shown.
		if (list.isEmpty() && jieQi.equals("")) {
			String[] strShuFu = cnJieQiManager.getShuJiuOrShufu(dayOfMonth);
			if(strShuFu != null && strShuFu.length > 1 && !strShuFu[1].equals(""))
				sb.append("今天:" + strShuFu[1] + " ");

		} else {
			// formatTaskList may return only spaces, or nothing at all (for example, when every
			// entry has sub_catid 8002 or 4001), so the result is trimmed and then tested for
			// being empty.
			String todayTasks = formatTaskList(list).trim();
			
			if (!jieQi.equals("") && jieQi.length() > 0)
				sb.append("今天:" + jieQi + " ");
			
			if (!todayTasks.equals("") && todayTasks.length()>0)
				sb.append(((!jieQi.equals("") && jieQi.length() > 0) ? todayTasks : "今天:" + todayTasks) + " ");
		}

		// Calendar months are zero-based, hence the minus one here and the plus one on reading.
		// Adding one day rolls the month and year over as needed.
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, monthOfYear - 1, dayOfMonth);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		ArrayList<EcalendarTableDataBean> tomorrowList = eventLoader
				.getDayEventsFiltered(context, calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH) + 1,
						calendar.get(Calendar.DAY_OF_MONTH), true, false);

		// A term manager serves one month, so it is rebuilt only when tomorrow falls in the next
		// month, such as when today is the last day of the month.
		if(calendar.get(Calendar.MONTH) + 1 != monthOfYear)
		cnJieQiManager = new CnJieQiManager(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH) + 1);
		String jieQi1 = cnJieQiManager.getJieQi(calendar.get(Calendar.DAY_OF_MONTH)).trim();
		
		if (!tomorrowList.isEmpty() || !jieQi1.equals("")){
			String tomorrowTasks = formatTaskList(tomorrowList).trim();
			if (!jieQi1.equals("") && jieQi1.length() > 0)sb.append("明天:" + jieQi1 + " ");
			
			if (!tomorrowTasks.equals("") && tomorrowTasks.length() > 0)
				sb.append(((!jieQi1.equals("") && jieQi1.length() > 0) ? tomorrowTasks : "明天:" + tomorrowTasks) + " ");
		}

		// The month is saved before the second add so that the day after tomorrow is compared with
		// tomorrow's month, not today's.
		int month = calendar.get(Calendar.MONTH) + 1;
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		ArrayList<EcalendarTableDataBean> dayAfterList = eventLoader
				.getDayEventsFiltered(context, calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH) + 1,
						calendar.get(Calendar.DAY_OF_MONTH), true, false);

		if(calendar.get(Calendar.MONTH) + 1 != month)
			cnJieQiManager = new CnJieQiManager(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH) + 1);
		jieQi1 = cnJieQiManager.getJieQi(calendar.get(Calendar.DAY_OF_MONTH)).trim();

		if (!dayAfterList.isEmpty() || !jieQi1.equals("")) {
			String dayAfterTasks = formatTaskList(dayAfterList).trim();
			if (!jieQi1.equals("") && jieQi1.length() > 0) sb.append(context.getString(R.string.thedayaftertomorrow) + ":" + jieQi1 + " ");
			
			if (!dayAfterTasks.equals("") && dayAfterTasks.length() > 0)
			sb.append(((!jieQi1.equals("") && jieQi1.length() > 0) ? dayAfterTasks : context.getString(R.string.thedayaftertomorrow) + ":" + dayAfterTasks) + " ");
		}

		// Non-empty output always ends with a trailing space, because each appended piece carries
		// one.
		if(sb.length()==0)
			sb.append(context.getString(R.string.no_notice_no_task));
		return sb.toString();
	}

	/**
	 * Turns one day's events into a single space-separated line, reading the list from its last
	 * element to its first. Birthday-like (1003) and anniversary-like (1004) entries add an age
	 * text when a start year exists. 1000 entries show a start time or the all-day label before
	 * the title. sub_catid 8001 notes show their note text. Entries with sub_catid 8002 or 4001
	 * are skipped.
	 */
	public String formatTaskList(ArrayList<EcalendarTableDataBean> list) {
		StringBuffer sb = new StringBuffer();
		// Runs backwards, so entries come out in the opposite order to the one the loader
		// returned.
		for (int i = list.size() - 1; i >= 0; i--) {
			EcalendarTableDataBean bean = list.get(i);
			if (bean.catId == 1003) {

				// This local shadows the static field, so the static one has to be named through
				// the class. The age is the chosen year minus syear, for example 2024 - 1990 = 34
				// passed to getAgeText.
				int currentYear = bean.isNormal == 1 ? myWidget_weather2.currentYear
						: lunarYear;
				sb.append(bean.title);
				if (bean.syear > 0) {
					sb.append(CommonUtils.getAgeText(currentYear - bean.syear, bean.catId));
				}else{
					sb.append(" ");
				}
			} else if (bean.catId == 1004) {
				int currentYear = bean.isNormal == 1 ? myWidget_weather2.currentYear
						: lunarYear;
				// An empty title is replaced with a resource label. The bean object itself is
				// changed, not only the text.
				if (bean.title.length() < 1)
					bean.title = context.getString(R.string.catid_name5);
				sb.append(bean.syear > 0 ? bean.title + CommonUtils.getAgeText(currentYear - bean.syear, bean.catId)
						: bean.title);
			} else if (bean.catId == 1005) {
				sb.append(bean.title);
				sb.append(" ");
			} else if (bean.catId==1000) {
				// The all-day flag is held in the entry's JSON data string. A parse failure is
				// logged and the entry is shown with its hour and minute, such as 09:05-title.
				boolean isAllDayTask = false;
				try {
					JSONObject json = new JSONObject(bean.data);
					if (json.has("isAllDayTask"))
						isAllDayTask = json.getBoolean("isAllDayTask");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sb.append((isAllDayTask ? context.getString(R.string.allday) + "-" : CommonUtils.formatTwoDigits(bean.shour) + ":"
						+ CommonUtils.formatTwoDigits(bean.sminute) + "-")
						+ bean.title);

				sb.append(" ");
			} else if (bean.sub_catid == 8001) {
				// The cast assumes entries with sub_catid 8001 are NoteTableDataBean instances. A
				// null recordData makes the entry show its start time instead of the all-day
				// label.
				sb.append((((NoteTableDataBean) bean).recordData != null
								&& ((NoteTableDataBean) bean).recordData.is_allday == 1 ? context.getString(R.string.allday)
								: CommonUtils.formatTwoDigits(bean.shour) + ":" + CommonUtils
								.formatTwoDigits(bean.sminute)) + "-" + bean.note);
				sb.append(" ");
			} else if (bean.sub_catid == 8002 || bean.sub_catid == 4001)
				continue;
			else {
				sb.append(bean.title);
				sb.append(" ");
			}

		}
		return sb.toString();
	}

	/**
	 * Called on each accepted alarm tick, and does at most one kind of refresh, checked in this
	 * order. A new date runs the full refresh. Otherwise a changed city or three hours since the
	 * last load refreshes time and weather. Otherwise a new minute redraws only time, without
	 * lunar data or weather.
	 */
	public void refreshIfNeeded() {
		// 判断日期变化
		String curDateStr = dateFormat.format(System.currentTimeMillis());
		// A date change also covers time and weather, so the checks below are skipped.
		if (!lastDate.equals(curDateStr)) {
			lastDate = curDateStr;
			startUpdate(true, true, true);
			return;
		}

		// 判断天气更新
		// 1：城市变更，2：设置后时间超过一段时间
		if (!CalendarSettings.getInstance(context)
				.getCityKey1().equals(weatherInfo.cityKey) || System.currentTimeMillis() - lastUpdateTime > 10800000l) {
			// 10800000 ms is 3 hours. The stamp is set before the update starts, so a failed load
			// still waits another three hours unless the city changes.
			lastUpdateTime = System.currentTimeMillis();
			startUpdate(true, false, true);
			return;
		}

		// 判断时间变化
		String curTimeStr = timeFormat.format(System.currentTimeMillis());
		// lastTime is written here and again inside startUpdate, which keeps the comparison from
		// firing twice for the same minute.
		if (!lastTime.equals(curTimeStr)) {
			lastTime = timeFormat.format(System.currentTimeMillis());
			startUpdate(true, false, false);
			return;
		}
	}

	

	/**
	 * Re-arms the one-shot minute tick. It also asks the weather service to start, and cancels any
	 * pending tick first, so repeated calls leave a single alarm. Any failure is only logged,
	 * which ends the tick chain until another broadcast schedules it again.
	 */
	public void scheduleAlarm(Context context) {

		try {
			startWeatherService();
			cancelAlarm(context);
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			Intent intent = BroadcastUtils.createBroadcastIntent(context,"cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHERWIDGET.CHECK2");
			// The delay below targets the next whole wall-clock minute, measured on the elapsed
			// clock. At 45.3 s past the minute, 60000 - 45300 gives a 14700 ms delay.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
			// 下一个整分钟触发
			SystemUtils.setExactAlarm(am,AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+ 60 * 1000 - (System.currentTimeMillis() % (60 * 1000)), pi);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fills the cache's weather fields for one city. It tries a fresh load first and, if that
	 * throws, falls back to the stored copy for the city key. A city with an empty name or key is
	 * not loaded, and leaves the cache with only the new name and key. Synchronized with the other
	 * update methods on this instance.
	 */
	public synchronized void loadWeather(String cityName, String cityKey) {

		weatherInfo.cityName = cityName;
		weatherInfo.cityKey = cityKey;

		WeathersBean weathers = null;
		// The city name and key are written before this check, so updateWidgets can show the
		// add-city text when either one is empty.
		if (!weatherInfo.cityName.equals("") && !weatherInfo.cityKey.equals("")) {
			try {
				weathers = WeatherLoader.getWeather(context, cityName, cityKey);

			} catch (Exception e) {
				e.printStackTrace();
				try {
					weathers = WeatherLoader.getCachedWeather(context, cityKey);
				} catch (Exception ce) {
					ce.printStackTrace();
					weathers = null;
				}
			}
		}
		
		// An empty bean stands in for a failed load. If its list is empty, the block below is
		// skipped and the older weather fields stay as they were.
		if (weathers == null) {
			CommonUtils.log("天气2wsb为null");
			weathers = new WeathersBean();
		}
		if(weathers.weatherList.size() > 0){
			int position=weathers.getTodayPosition();
			// getTodayPosition may point past the list; the values are then left as they were.
			if(position < weathers.weatherList.size()){
				WeatherBean todayBean = weathers.weatherList.get(position);
				// Chooses day or night text and icon for today's entry. A current observation
				// type, when present, takes priority over the forecast text.
				boolean isDaytime = CommonUtils.isDaytime(todayBean);
				String weatherText = "";
				if(!TextUtils.isEmpty(weathers.observeType))
					weatherText = weathers.observeType;
				else{
					weatherText = isDaytime?todayBean.daytype:todayBean.nighttype;
				}
				
				weatherInfo.weatherText = weatherText;// 天气状况
				weatherInfo.dayIcon = todayBean.dayicon;
				weatherInfo.nightIcon = todayBean.nighticon;

				// For the first two list positions, the current wind values from the bean are used
				// at any hour. Later positions use the day wind before 18:00 and the night wind
				// from 18:00 on.
				if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)<18) {
					if (position<2) {
						weatherInfo.wind = weathers.fengxiang+ weathers.fengli;// 风
					} else {
						weatherInfo.wind = todayBean.dayfx+ todayBean.dayfl;// 风
					}
				} else {
					if (position<2) {
						weatherInfo.wind = weathers.fengxiang+ weathers.fengli;// 风
					} else {
						weatherInfo.wind = todayBean.nightfx+ todayBean.nightfl;// 风
					}
				}
				weatherInfo.time = weathers.time;// 时间
				// The degree suffixes are removed here because updateWidgets adds its own
				// formatting, such as "cloudy 3/12".
				weatherInfo.high = todayBean.high.replace("°C", "").replace("℃","");// 高温
				weatherInfo.low = todayBean.low.replace("°C", "").replace("℃","");// 低温
				weatherInfo.temperature = weathers.wendu;// 当前温度
				// The cold index is taken from the third entry of the index list, or is empty when
				// the list has fewer than three entries.
				weatherInfo.coldIndex = weathers.zhishuList.size() > 2 ? weathers.zhishuList.get(2).value : "";// 感冒指数
				weatherInfo.humidity = weathers.shidu.replace("%", "");// 湿度

				weatherInfo.pm25 = weathers.environment != null?weathers.environment.pm25:"";
				
				// The code from the mapper indexes the mapper's icon array; the icon drawable id
				// is stored directly in the cache.
				int weatherCode = WeatherIconMapper.getWeatherCode(weathers.observeIcon, weathers.observeType, isDaytime);
				weatherInfo.weatherIcon = WeatherIconMapper.weatherIcons[weatherCode];
			}
		}

	}

	/**
	 * Starts a background thread, so the database and network work stays off the caller's thread.
	 * Each flag forces its part to run. A part also runs, even when its flag is false, while its
	 * cached data still looks unset. After the work, message 5 makes the handler call
	 * updateWidgets.
	 */
	public synchronized void startUpdate(final boolean updateTime,
			final boolean updateLunar,final boolean updateWeather) {
		new Thread() {
			@Override
			public void run() {
				CommonUtils.logInfo("update................" + updateTime + "  "+ updateLunar + "  " + updateWeather);
				
				// An hour of 0 is taken as "never computed". At midnight in 24-hour mode this only
				// means the time is recomputed again.
				if (updateTime|| weatherInfo.hour == 0) {
					lastTime = timeFormat.format(System.currentTimeMillis());
					updateTime();
				}
				// Lunar data, and the notice line it builds, run when asked or while the cached
				// day is still 0.
				if (updateLunar || weatherInfo.day == 0) {
					lastDate = dateFormat.format(System.currentTimeMillis());
					updateLunar();
				}
				// Weather loads when asked, and also whenever the last load left no weather text.
				if (updateWeather|| weatherInfo.weatherText == null|| weatherInfo.weatherText != null && weatherInfo.weatherText.equals("")) {
					lastUpdateTime = System.currentTimeMillis();
					loadWeather(CalendarSettings.getInstance(context).getCityName(),CalendarSettings.getInstance(context).getCityKey1());
				}
				// Drawing is sent to the handler, bound to the looper of the thread that built
				// this receiver, rather than done on this worker thread.
				Message msg = new Message();
				msg.what = 5;
				handler.sendMessage(msg);

			}
		}.start();
	}

	/**
	 * Writes the clock fields into the cache: hour, minute, AM/PM flag and the two-hour period
	 * name. It also stores the day-period label in this instance.
	 */
	public synchronized void updateTime() {
		Date date = new Date(System.currentTimeMillis());
		int hours = date.getHours();
		int minutes = date.getMinutes();

		// Each period spans two hours, starting at an odd hour. For hour 23, (23+1)/2 % 12 = 0
		// gives the first branch; for hour 13, 14/2 = 7 gives the eighth.
		weatherInfo.shiChen = shiChenNames[((hours+1))/2%12] + context.getString(R.string.shijian_shi);

		dayPeriod = CommonUtils.getDayPeriod(ApplicationManager.appContext, hours);
		
		// amPm is 1 before noon and 2 after in both clock modes; only the stored hour differs
		// between them.
		if (DateFormat.is24HourFormat(ApplicationManager.appContext)) {
			if (hours < 12)
				weatherInfo.amPm = 1;
			else
				weatherInfo.amPm = 2;
			
			weatherInfo.hour = hours;
		} else {
			if (hours < 12)
				weatherInfo.amPm = 1;
			else
				weatherInfo.amPm = 2;

			// In 12-hour mode hours 0 to 12 are kept as they are, and later hours wrap, so 15
			// becomes 3.
			weatherInfo.hour = hours < 13 ? hours : hours %12;
		}

		weatherInfo.minute = minutes;
	}

	/**
	 * Builds a PendingIntent that matches the one from scheduleAlarm (same request code and
	 * intent), so cancel removes the pending tick.
	 */
	public void cancelAlarm(Context context) {
		try {
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			Intent intent = BroadcastUtils.createBroadcastIntent(context,"cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHERWIDGET.CHECK2");
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
			am.cancel(pi);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Converts today's solar date to the lunar date and stores both in the cache. It also sets the
	 * solar and lunar year fields, then rebuilds the notice line. The years must be set before
	 * getTaskSummary, because the age texts in formatTaskList read them.
	 */
	public synchronized void updateLunar() {
		CnNongLiManager nongLiManager = new CnNongLiManager();
		Calendar today = Calendar.getInstance();
		int year = today.get(Calendar.YEAR);
		int month = today.get(Calendar.MONTH) + 1;
		int day = today.get(Calendar.DATE);

		// Indices used from the result: 0 is the lunar year, 1 the lunar month and 2 the lunar day
		// (both one-based), and 6 is 1 for a leap month.
		long lunarDate[] = nongLiManager.calGongliToNongli(year, month, day);// 公历转农历
		weatherInfo.year = year;
		weatherInfo.month = month;
		weatherInfo.day = day;
		weatherInfo.weekDay = weekNames[today.get(Calendar.DAY_OF_WEEK) - 1];

		currentYear = year;
		lunarYear = (int) lunarDate[0];

		String lMonth = CnNongLiManager.lunarMonth[(int) lunarDate[1] - 1];

		// A leap month gets the leap-month resource text put in front of its name.
		if (lunarDate[6] == 1)
			lMonth = context.getString(R.string.run) + lMonth;

		String lDay = CnNongLiManager.lunarDate[(int) lunarDate[2] - 1];

		weatherInfo.lunarMonth = lMonth;
		weatherInfo.lunarDay = lDay;
		weatherInfo.notice = getTaskSummary(year, month, day);

	}

	/**
	 * Draws every placed instance of this provider from the shared cache. Each widget gets its own
	 * background from its stored preference. All widgets share the same date, clock, notice and
	 * weather content, and five tap areas.
	 */
	public  synchronized void updateWidgets(Context context) {
		RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_weather2);
		if(settings==null)
			settings = CalendarPreferences.getInstance(context);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName componentName = new ComponentName(context, myWidget_weather2.class);
		int[] widgetIDs = appWidgetManager.getAppWidgetIds(componentName);
		for (int i = 0; i < widgetIDs.length; i++) {
			// The preference value is one background digit (0 for white, 1 for black) followed by
			// a 0 to 255 opacity. For example, "0128" gives 128*100/255 = 50, and falls in the 45
			// to 54 band for drawable widget_w_5.
			String widgetPref = settings.getStringPreference("widget" + widgetIDs[i]); //0-白，1-黑；透明图（1-10）
			
			if (!TextUtils.isEmpty(widgetPref)) {
				String bg = widgetPref.substring(0, 1);

				String alphaStr = "";
				int alpha = 0;
				if(widgetPref.length() > 1){
					alphaStr = widgetPref.substring(1, widgetPref.length());
				}
				try{
					// An empty or non-numeric remainder is caught, leaving alpha at 0 and the
					// plain widget_0 background. Opacity 255 gives 100, and so the 10th drawable.
					alpha = Integer.valueOf(alphaStr) * 100 / 255;
				}catch(Exception e){}
				// Integer division gives whole percentages, so every value from 1 to 94 hits
				// exactly one band of ten, and anything from 95 up takes drawable 10.
				if (bg.equals("0")) {//白色背景
					if (alpha != 0) {
						if (alpha > 0 && alpha < 15)
							widgetView.setImageViewResource(
									R.id.imageView_widget_weather_bg,
									R.drawable.widget_w_1);
						else if (14 < alpha && alpha < 25)
							widgetView.setImageViewResource(
									R.id.imageView_widget_weather_bg,
									R.drawable.widget_w_2);
						else if (24 < alpha && alpha < 35)
							widgetView.setImageViewResource(
									R.id.imageView_widget_weather_bg,
									R.drawable.widget_w_3);
						else if (34 < alpha && alpha < 45)
							widgetView.setImageViewResource(
									R.id.imageView_widget_weather_bg,
									R.drawable.widget_w_4);
						else if (44 < alpha && alpha < 55)
							widgetView.setImageViewResource(
									R.id.imageView_widget_weather_bg,
									R.drawable.widget_w_5);
						else if (54 < alpha && alpha < 65)
							widgetView.setImageViewResource(
									R.id.imageView_widget_weather_bg,
									R.drawable.widget_w_6);
						else if (64 < alpha && alpha < 75)
							widgetView.setImageViewResource(
									R.id.imageView_widget_weather_bg,
									R.drawable.widget_w_7);
						else if (74 < alpha && alpha < 85)
							widgetView.setImageViewResource(
									R.id.imageView_widget_weather_bg,
									R.drawable.widget_w_8);
						else if (84 < alpha && alpha < 95)
							widgetView.setImageViewResource(
									R.id.imageView_widget_weather_bg,
									R.drawable.widget_w_9);
						else
							widgetView.setImageViewResource(
									R.id.imageView_widget_weather_bg,
									R.drawable.widget_w_10);
					} else {
						widgetView.setImageViewResource(
								R.id.imageView_widget_weather_bg, R.drawable.widget_0);
					}
					
				} else if (bg.equals("1")) {//黑色背景
					if (alpha != 0) {
						if (alpha > 0 && alpha < 15)
							widgetView.setImageViewResource(
									R.id.imageView_widget_weather_bg,
									R.drawable.widget_b_1);
						else if (14 < alpha && alpha < 25)
							widgetView.setImageViewResource(
									R.id.imageView_widget_weather_bg,
									R.drawable.widget_b_2);
						else if (24 < alpha && alpha < 35)
							widgetView.setImageViewResource(
									R.id.imageView_widget_weather_bg,
									R.drawable.widget_b_3);
						else if (34 < alpha && alpha < 45)
							widgetView.setImageViewResource(
									R.id.imageView_widget_weather_bg,
									R.drawable.widget_b_4);
						else if (44 < alpha && alpha < 55)
							widgetView.setImageViewResource(
									R.id.imageView_widget_weather_bg,
									R.drawable.widget_b_5);
						else if (54 < alpha && alpha < 65)
							widgetView.setImageViewResource(
									R.id.imageView_widget_weather_bg,
									R.drawable.widget_b_6);
						else if (64 < alpha && alpha < 75)
							widgetView.setImageViewResource(
									R.id.imageView_widget_weather_bg,
									R.drawable.widget_b_7);
						else if (74 < alpha && alpha < 85)
							widgetView.setImageViewResource(
									R.id.imageView_widget_weather_bg,
									R.drawable.widget_b_8);
						else if (84 < alpha && alpha < 95)
							widgetView.setImageViewResource(
									R.id.imageView_widget_weather_bg,
									R.drawable.widget_b_9);
						else
							widgetView.setImageViewResource(
									R.id.imageView_widget_weather_bg,
									R.drawable.widget_b_10);
					}else{
						widgetView.setImageViewResource(
								R.id.imageView_widget_weather_bg, R.drawable.widget_0);
					}
				}

			} else {
				// A widget with no stored preference gets the plain background, and "00" is saved
				// so the next draw finds a value.
				widgetView.setImageViewResource(
						R.id.imageView_widget_weather_bg, R.drawable.widget_0);
				settings.setPreferenceString("widget" + widgetIDs[i], "00"); //白色透明背景 为 00
			}

			widgetView.setTextViewText(R.id.tv_date, weatherInfo.month + "月"+ weatherInfo.day + "日");
			widgetView.setTextViewText(R.id.tv_nl_date, weatherInfo.lunarMonth+ weatherInfo.lunarDay);
			widgetView.setTextViewText(R.id.tv_task, weatherInfo.notice);
			widgetView.setTextViewText(R.id.tv_week, weatherInfo.weekDay);
			// Each clock digit is an image. The hour and minute are split into tens and units to
			// index the mapper's digit drawables; 9:07 uses digits 0, 9, 0, 7.
			widgetView.setImageViewResource(R.id.imageView1,WeatherIconMapper.numberIcons[weatherInfo.hour / 10]);
			widgetView.setImageViewResource(R.id.imageView2,WeatherIconMapper.numberIcons[weatherInfo.hour % 10]);
			widgetView.setImageViewResource(R.id.imageView3,WeatherIconMapper.numberIcons[weatherInfo.minute / 10]);
			widgetView.setImageViewResource(R.id.imageView4,WeatherIconMapper.numberIcons[weatherInfo.minute % 10]);
			// amPm stays 0 only until updateTime has run, and the period line is blank until then.
			widgetView.setTextViewText(
							R.id.tv_shichen,
							weatherInfo.amPm == 0 ? "" : dayPeriod + " "+ weatherInfo.shiChen);
			
			// Both the city name and key are needed; otherwise the weather area shows the add-city
			// prompt with empty fields.
			if (!weatherInfo.cityName.equals("") && !weatherInfo.cityKey.equals("")) {
				// pm25 is empty when the load gave no environment data, and the PM line is then
				// hidden.
				if(weatherInfo.pm25.length()>0){//有pm2.5 ：0没有
					widgetView.setViewVisibility(R.id.tv_pm,View.VISIBLE);
					widgetView.setTextViewText(R.id.tv_pm, "PM2.5[" + weatherInfo.pm25+ "]");
				}else{
					widgetView.setViewVisibility(R.id.tv_pm,View.GONE);
				}
				widgetView.setTextViewText(R.id.tv_city, weatherInfo.cityName);
				widgetView.setTextViewText(R.id.tv_wind, weatherInfo.wind);
				widgetView.setTextViewText(R.id.tv_temp, weatherInfo.weatherText + " "+ weatherInfo.low + "/" + weatherInfo.high);
				widgetView.setViewVisibility(R.id.tv_du, View.VISIBLE);
				widgetView.setTextViewText(R.id.tv_wendu, weatherInfo.temperature + "°");
				widgetView.setImageViewResource(R.id.iv_weather,weatherInfo.weatherIcon);
			} else {//还未添加城市
				widgetView.setViewVisibility(R.id.tv_pm,View.GONE);
				widgetView.setTextViewText(R.id.tv_city, "添加城市");
				widgetView.setTextViewText(R.id.tv_wind, "");
				widgetView.setTextViewText(R.id.tv_temp, "");
				widgetView.setTextViewText(R.id.tv_wendu, "");
			}

			// Tapping area 1 opens the main activity, with an extra naming which widget part was
			// tapped.
			Intent appIntent = new Intent(context, ECalendar.class);
			appIntent.putExtra("widget_action_key", "click_widget_w2_p1");
			appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent appPendingIntent = PendingIntent.getActivity(context,
					0, appIntent, 0);
			widgetView.setOnClickPendingIntent(R.id.textView_click_1,appPendingIntent);

			Intent weatherIntent = new Intent(context, ECalendar.class);
			weatherIntent.putExtra("widget_action_key", "click_widget_w2_p2");
			weatherIntent.putExtra("startActivityWhenFinish", 2);
			// Action names carry the current time, so these PendingIntents differ even though
			// their request codes match and extras alone would not tell them apart.
			weatherIntent.setAction("action_weather2_" + System.currentTimeMillis());
			weatherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent weatherPendingIntent = PendingIntent.getActivity(context, 0, weatherIntent, 0);
			widgetView.setOnClickPendingIntent(R.id.textView_click_2,weatherPendingIntent);

			// Area 3 sends the change-city broadcast, which onReceive turns into switchCity.
			PendingIntent changeCityPendingIntent = PendingIntent.getBroadcast(context,0,new Intent("cn.ralvitor.ecalendar.longshi_CN_ETOUCH_ECALENDAR_WEATHERWIDGET_CHANGECITY"), 0);
			widgetView.setOnClickPendingIntent(R.id.textView_click_3, changeCityPendingIntent);

			Intent tabIntent = new Intent(context, ECalendar.class);
			tabIntent.putExtra("widget_action_key", "click_widget_w2_p5");
			tabIntent.putExtra("currentTabPosition", 1);
			// Area 4 opens the main activity on tab position 1.
			tabIntent.setAction("widgte_weather_" + System.currentTimeMillis());
			PendingIntent tabPendingIntent = PendingIntent.getActivity(context, 0, tabIntent, 0);
			widgetView.setOnClickPendingIntent(R.id.textView_click_4, tabPendingIntent);

			// 自定义程序
			Intent customAppIntent = new Intent("cn.ralvitor.ecalendar.longshi_CN_ETOUCH_ECALENDAR_WEATHERWIDGET_STARTCUSTOMAPP2");
			PendingIntent customAppPendingIntent = PendingIntent.getBroadcast(context, 0, customAppIntent,0);
			// 程序启动
			widgetView.setOnClickPendingIntent(R.id.textView_click_5, customAppPendingIntent);
			
			// A failed update for one widget is ignored, so the loop still goes on to the rest.
			try {
				appWidgetManager.updateAppWidget(widgetIDs[i], widgetView);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Handles taps on the time area. A null or "default" package opens the activity for choosing
	 * an app. One reserved package string opens a fixed web page with a resource-supplied id. Any
	 * other non-empty package and class pair is launched as a launcher entry. An empty package or
	 * class does nothing.
	 */
	public void clickOnTimeView(Context context, String strPackage,String strClass) {
		if (strPackage == null || strPackage != null
				&& strPackage.equals("default")) {
			Intent intent = new Intent(context, ChooseAppActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			if (strPackage.equals("baidu")) {
				Uri baiduUri = Uri.parse("http://m.baidu.com?from="+context.getString(R.string.baiduTradeId));
				Intent baiduIntent = new Intent(Intent.ACTION_VIEW, baiduUri);
				baiduIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(baiduIntent);
			} else if (!strPackage.equals("") && !strClass.equals("")) {
				// Launch failures are swallowed, for example when the chosen app is no longer
				// installed.
				try {
					Intent launchIntent = new Intent();
					launchIntent.setComponent(new ComponentName(strPackage, strClass));
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					launchIntent.setAction("android.intent.action.MAIN");
					launchIntent.addCategory("android.intent.category.LAUNCHER");
					context.startActivity(launchIntent);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Moves the current city to the next row of the weather-cache table on a background thread,
	 * going back to the first row after the last. Column 1 of each row holds the city key and
	 * column 2 the name. The outcome is reported to the handler: message 6 with no city, 4 with a
	 * single city, and 3 after a switch.
	 */
	public void switchCity() {
		new Thread() {
			@Override
			public void run() {
				String lastCityKey = CalendarSettings.getInstance(context).getCityKey1();
				// No current city, or an empty cache table, asks the handler to open the app's
				// add-city screen.
				if (lastCityKey.equals("")) {
					handler.sendEmptyMessage(6);
					return;
				}
				Cursor c = CalendarDbManager.getInstance(context)
						.queryWeatherCacheAll();
				// moveToFirst fails on an empty cursor, so no rows leads to the same message 6.
				if (c != null && c.moveToFirst()) {
					if (c.getCount() > 1) {
						do {
							if (c.getString(1).equals(lastCityKey)) {
								// 切换到下一个城市，末尾时回到第一个
								if (c.moveToNext() || c.moveToFirst()) {
									// If the current key is not found in any row, the loop ends
									// without saving a city, and message 3 is still sent.
									CalendarSettings.getInstance(context).setCityInfo(c.getString(2), c.getString(1));
								}
								break;
							}
						} while (c.moveToNext());
						c.close();
						// Message 3 broadcasts weather-updated, which comes back to onReceive and
						// reloads time and weather for the newly chosen city.
						handler.sendEmptyMessage(3);
					} else {
						c.close();
						// With only one cached city there is nothing to rotate to, so message 4
						// opens the app to add another city.
						handler.sendEmptyMessage(4);
					}
				} else {
					handler.sendEmptyMessage(6);
				}
				if(c != null)
					c.close();
			}

		}.start();
	}

	/**
	 * Stores the context first, because the methods and threads started below read the context
	 * field. Deletion and disable broadcasts are handled even with no widgets placed. Every other
	 * action returns early unless at least one instance of this provider exists.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		
		String action = intent.getAction();
		if (action.equals("android.appwidget.action.APPWIDGET_DELETED")) {// 移除
			EventLogger.logError(context, "disable_widget_w2");
			// The deleted widget's id comes from the extras. Its background preference is removed
			// so the stored keys do not build up.
			int widgetID = Integer.valueOf(intent.getExtras()
					.get("appWidgetId").toString());
			if(settings==null)
				settings = CalendarPreferences.getInstance(context);
			settings.removePreference("widget" + widgetID);
		} else if (action.equals("android.appwidget.action.APPWIDGET_DISABLED")) {// 删除所有
			// With the last widget gone, the tick stamp and screen flag are reset and the minute
			// alarm is cancelled.
			lastCheckTime = 0;
			screenOff = false;
			cancelAlarm(context);
		} else {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName componentName = new ComponentName(context,myWidget_weather2.class);
			if (appWidgetManager.getAppWidgetIds(componentName).length <= 0)
				return;
			// A widget update is handled like a wake-up: a full refresh, a fresh date stamp and a
			// new alarm chain.
			if (action.equals("android.appwidget.action.APPWIDGET_UPDATE")) {// 第一次添加 一 个widget调用
				EventLogger.logError(context, "enable_widget_w2");
				
				startUpdate(true, true, true);
				lastDate = dateFormat.format(new Date());
				scheduleAlarm(context);
			} else if (action.equals("android.intent.action.PHONE_STATE")
					| action.equals("cn.ralvitor.ecalendar.longshi_ACTION_ETOUCH_WIDGET_SCREEN_ON")) {
				// Screen-on and phone-state broadcasts clear the pause, refresh everything and
				// restart the tick chain after a screen-off cancel.
				screenOff = false;
				startUpdate(true, true, true);
				lastDate = dateFormat.format(new Date());
				scheduleAlarm(context);
			} else if (action.equals(Intent.ACTION_DATE_CHANGED)
					| action.equals("android.intent.action.TIME_SET")
					| action.equals("cn.ralvitor.ecalendar.longshi_CC_ETOUC_CALENDAR_WIDGET_UPDATE")
					| action.equals("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA")) {// 用户设置了时间
				// Date, time and data-sync changes refresh everything but leave the existing alarm
				// in place.
				startUpdate(true, true, true);
				lastDate = dateFormat.format(new Date());
			} else if (action.equals("cn.ralvitor.ecalendar.longshi_ACTION_ETOUCH_WIDGETWEATHER2_STARDIALOG")) { // 点后弹框
				startUpdate(true, true, true);
				lastDate = dateFormat.format(new Date());
				if(settings==null)
					settings = CalendarPreferences.getInstance(context);
				// After the full refresh, the widget dialog is shown only when the settings allow
				// it; the analytics event is recorded either way.
				if(settings.isWidgetDialogShow()){
					Intent dialogIntent = new Intent(context,WidgetDialog.class);
					dialogIntent.setAction("widgetdialog"+System.currentTimeMillis());
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(dialogIntent);
				}

				MobclickAgent.onEvent(context, "ss_widget", "classic_weather");
			} else if (action.equals("cn.ralvitor.ecalendar.longshi_CN_ETOUCH_ECALENDAR_WEATHERWIDGET_CHANGECITY")) {
				EventLogger.logError(ApplicationManager.appContext, "click_widget_w2_p3");
				switchCity();
			} else if (action.equals("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE")| action.equals("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.AUTO_LOCATION_CHANGED")) {
				// New weather or a changed location only needs time and weather, so lunar data is
				// skipped.
				startUpdate(true, false, true);
			} else if (action.equals("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHERWIDGET.CHECK2")) {
				if(screenOff)return;
				// Ticks are aimed about 60 s apart. Anything arriving within 58 s of the last
				// handled tick is treated as a duplicate, which still allows a regular tick to
				// arrive up to 2 s early. Such a tick still books the next one, so the chain
				// continues.
				if(SystemClock.elapsedRealtime() - lastCheckTime < 58000) {
					scheduleAlarm(context);
					return;
				}
				// Stamped before refreshing, so a tick that arrives while this one is still being
				// handled is caught by the window above.
				lastCheckTime = SystemClock.elapsedRealtime();
				refreshIfNeeded();
				scheduleAlarm(context);
			} else if (action.equals("cn.ralvitor.ecalendar.longshi_CN_ETOUCH_ECALENDAR_WEATHERWIDGET_STARTCUSTOMAPP2")) {
				EventLogger.logError(ApplicationManager.appContext, "click_widget_w2_p4");
				clickOnTimeView(context,CalendarSettings.getInstance(context).getWidgetClickAppPackage(),CalendarSettings.getInstance(context).getWidgetClickAppActivity());
			} else if (action.equals("cn.ralvitor.ecalendar.longshi_ACTION_ETOUCH_WIDGET_SCREEN_OFF")) {
				// Screen-off stops the chain. The cleared stamp means the first tick after a
				// restart is never treated as a duplicate.
				lastCheckTime = 0;
				screenOff = true;
				cancelAlarm(context);
			}
		}
	}

	/**
	 * Receives the results of the background work on this receiver's looper. Codes 1 and 2 show
	 * loading and error toasts. Code 3 announces updated weather and marks the main calendar view
	 * for a weather reload. Codes 4 and 6 open the main activity with different follow-up screens.
	 * Code 5 redraws all widgets.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent;
			switch (msg.what) {
			case 1:
				CommonUtils.showToast(context, context.getString(R.string.getweathering));

				break;
			case 2:
				CommonUtils.showToast(context, context.getString(R.string.getweathererror));

				break;
			// The broadcast reaches this provider too, leading to startUpdate(true, false, true)
			// for the new city.
			case 3:
				BroadcastUtils.sendBroadcastAction(context,"cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE");
				MainCalendarFragment.needWeatherReload = true;
				break;
			// Used after switchCity finds a single city; startActivityWhenFinish 3 is the
			// follow-up target passed to the main activity.
			case 4:
				Intent addCityIntent = new Intent(context, ECalendar.class);
				addCityIntent.putExtra(ECalendar.EXTRA_FROM_CLASS, myWidget_weather2.class.getName());
				addCityIntent.putExtra("startActivityWhenFinish", 3);
				addCityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				addCityIntent.setAction("action_weather2_"+ System.currentTimeMillis());
				context.startActivity(addCityIntent);
				break;
			// Sent by startUpdate's thread once the cache is filled, so drawing always follows a
			// complete update pass.
			case 5:
				updateWidgets(context);
				break;
			// Used when no city is set; the follow-up value 2 matches the one used for the
			// widget's weather tap area.
			case 6:
				intent = new Intent(context, ECalendar.class);
				intent.putExtra(ECalendar.EXTRA_FROM_CLASS, myWidget_weather2.class.getName());
				intent.putExtra("startActivityWhenFinish", 2);
				intent.setAction("action_weather2_"+ System.currentTimeMillis());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				break;

			default:
				break;
			}
		}
	};


}
