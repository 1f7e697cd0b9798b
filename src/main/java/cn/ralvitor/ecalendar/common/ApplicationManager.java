/*
 * Holds the calendar's process-wide state. That state is a cache of day lists per month keyed
 * "yyyyMM", a static tag cache per day keyed "yyyyMMdd", the current weather, the stack of open
 * activities and a single-thread pool. A month missing from the cache is loaded on the spot by a
 * CalendarEventLoader and cached; then a LoadMonthTask writes weather icons and events into that
 * same list and notifies the DateChangeListeners on the main thread. Weather comes from
 * setWeatherData or from the location callback, which updates the stored city and starts a
 * WeatherLoader. Removing the last activity while TaskQueue.tasks is empty runs clearAll, which
 * finishes activities, empties the caches and releases shared managers.
 */
package cn.ralvitor.ecalendar.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.AppsGamesBean;
import cn.ralvitor.ecalendar.bean.CityBean;
import cn.ralvitor.ecalendar.bean.CnDayBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.bus.event.CoverAdUpdateEvent;
import cn.ralvitor.ecalendar.common.advert.AdSdkManager;
import cn.ralvitor.ecalendar.common.channel.AppInfo;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.common.util.StringUtils;
import cn.ralvitor.ecalendar.manager.AdDatabase;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DefaultBgManager;
import cn.ralvitor.ecalendar.manager.HolidayManager;
import cn.ralvitor.ecalendar.manager.OfflineStatsManager;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.tools.life.AdExposureTracker;
import cn.ralvitor.ecalendar.tools.locked.LockScreenManager;
import cn.ralvitor.ecalendar.tools.share.ShareHelper;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;
import cn.ralvitor.log.LogUtil;
import cn.psea.sdk.PeacockManager;

import com.igexin.sdk.PushManager;
import com.qq.e.comm.managers.GDTADManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import jallalor.mobi.market.download.TaskQueue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as the process's Application; attachBaseContext also installs MultiDex so classes outside
 * the primary dex can load.
 */
public class ApplicationManager extends MultiDexApplication {

	public static boolean globalFlag = false;

	/**
	 * Assigned first thing in onCreate; it is static so that callbacks, background threads and
	 * CnDayBean construction can reach a context without an instance.
	 */
	public static Context appContext;
	public static String channel;
	public static boolean analyticsEnabled = false;
	public static Handler uiHandler = new Handler();
	/**
	 * Static map from "yyyyMMdd" keys to the tags added for that day; addDayTag keeps each tag
	 * once per day, and clearAll empties it.
	 */
	public static Hashtable<String, ArrayList<String>> dayEventsCache = new Hashtable<String, ArrayList<String>>();
	/**
	 * Created in onCreate on the main thread; background work posts broadcasts and bus events
	 * through it so they run on the main thread.
	 */
	public static Handler mainHandler;
	/**
	 * Set in onCreate, so getInstance returns null for any caller that runs before that.
	 */
	private static ApplicationManager instance;
	/**
	 * -1 means not yet worked out; getLanguageType caches the result here, and clearAll resets it
	 * to -1 so the next call reads the locale again.
	 */
	private static int languageType = -1;
	private Bitmap backgroundBitmap;
	private boolean active = false;
	public boolean firstRun = true;
	/**
	 * Created lazily by LoadMonthTask from the first stacked activity's application context, and
	 * released and nulled by clearAll.
	 */
	private CalendarLoader systemCalendarLoader = null;
	/**
	 * Month lists keyed like "yyyyMM", so year Y with month 3 gives Y followed by "03". The lists
	 * are not copied: getDay, padMonthDays and LoadMonthTask all read or change the cached objects
	 * themselves. loadMonth clears this map down to at most three months.
	 */
	private Hashtable<String, ArrayList<CnDayBean>> dayCache = new Hashtable<String, ArrayList<CnDayBean>>();
	/**
	 * Created lazily by whichever method first needs to load a month.
	 */
	private CalendarEventLoader dayLoader = null;
	/**
	 * Each entry is told (year, month) when a LoadMonthTask finishes and, when asked, after
	 * setWeatherData. A listener added twice is called twice.
	 */
	private ArrayList<DateChangeListener> listeners = new ArrayList<DateChangeListener>();
	private WeathersBean weatherData = null;
	/**
	 * addActivity appends to this list. removeActivity only looks at the last two entries, so
	 * activities are expected to leave in roughly the reverse order they came in.
	 */
	private List<Activity> activityStack = new LinkedList<Activity>();
	/**
	 * Unbounded queue shared by every pool that ensureThreadPool creates, so the pool never grows
	 * past its single thread.
	 */
	private BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
	private Bitmap wallpaper = null;
	private int wallpaperResId = 0;
	private Bitmap thumbnail = null;

	public AppsGamesBean appsGames = null;
	public boolean adShown = false;
	public boolean adLoaded = false;

	/**
	 * Receives an empty message with what 3 when messageHandler handles what 33632546; when this
	 * is null, that message is ignored.
	 */
	private Handler callbackHandler = null;
	private RefreshListener refreshListener;

	/**
	 * Null until ensureThreadPool runs and again after shutdownExecutor; every user calls
	 * ensureThreadPool first.
	 */
	public ThreadPoolExecutor threadPool;

	/**
	 * 锁屏管理类
	 */
	private LockScreenManager lockScreenManager;

	/**
	 * 定位结果回调：定位城市变化时更新数据库和默认城市，并通知天气已更新
	 */
	public CityLocator.LocationCallback locateListener = new CityLocator.LocationCallback() {
		@Override
		public void onFailure() {
		}

		@Override
		public void onCityResolved(CityBean city) {
		}

		// A located city is stored as the single weather-location row, and may also become the
		// default city. Weather is reloaded only when the key differs from the stored one.
		@Override
		public void onLocated(String city, String cityLevelKey, String cityName, String cityKey, String lat,
				String lon, String address) {
			// Without a city key nothing is stored, reloaded or broadcast.
			if (TextUtils.isEmpty(cityKey))
				return;
			try {
				boolean cityChanged;
				// Stays true unless the current default city already has a cached weather row; it
				// decides which WeatherLoader constructor runs below.
				boolean defaultCityReset = true;
				Cursor cursor = CalendarDbManager.getInstance(getApplicationContext()).queryWeatherLocation();
				if (cursor != null && cursor.moveToNext()) {
					// Column 1 of the location row holds the stored city key; a match means the
					// location has not moved.
					if (cursor.getString(1).equals(cityKey)) {
						cityChanged = false;
					} else {
						// The old row is deleted before the new key and name are saved with an
						// empty payload and time 0.
						CalendarDbManager.getInstance(getApplicationContext()).deleteLocationWeather();
						CalendarDbManager.getInstance(getApplicationContext()).saveLocationWeatherCache(cityKey, cityName,
								"", 0L);
						cityChanged = true;
					}
				} else {
					CalendarDbManager.getInstance(getApplicationContext()).saveLocationWeatherCache(cityKey, cityName, "",
							0L);
					cityChanged = true;
				}
				if (cursor != null) {
					cursor.close();
				}
				CalendarSettings settings = CalendarSettings.getInstance(getApplicationContext());
				// With no default city yet, the located city becomes the default.
				if (TextUtils.isEmpty(settings.getCityKey1())) {
					settings.setCityInfo(cityName, cityKey);
				} else {
					Cursor cityCursor = CalendarDbManager.getInstance(getApplicationContext())
							.queryWeatherCache(settings.getCityKey1());
					// A default city that has cached weather is kept; one without it is replaced
					// by the located city.
					if (cityCursor != null && cityCursor.moveToNext()) {
						defaultCityReset = false;
					} else {
						settings.setCityInfo(cityName, cityKey);
					}
					if (cityCursor != null) {
						cityCursor.close();
					}
				}
				// A changed location with a replaced default starts the mode-1 loader; if the
				// default was kept, the loader is started for the located city only.
				if (cityChanged) {
					if (defaultCityReset) {
						new WeatherLoader(appContext, ApplicationManager.this, null, 1, true);
					} else {
						new WeatherLoader(appContext, ApplicationManager.this, null, cityKey, cityName);
					}
				}
				// The weather-update broadcast goes out on the main thread for every non-empty
				// key, even when the city did not change; only an exception earlier in the block
				// skips it.
				ApplicationManager.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						BroadcastUtils.sendBroadcastAction(appContext,
								"cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE");
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 把天气图标填入月数据，返回处理到的天气数据位置
	 */
	private int applyWeatherIcons(ArrayList<CnDayBean> days) {
		// With no weather or an empty list, 0 is returned and no icon is written.
		WeathersBean weathers = this.weatherData;
		if (weathers == null || days == null || days.size() <= 0)
			return 0;
		int weatherDataIndex = 0;
		int len = days.size();
		// Element 10 decides which month the list holds, so the list needs at least eleven
		// entries.
		CnDayBean bean = days.get(10);

		Calendar c = Calendar.getInstance();
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH) + 1;
		int d = c.get(Calendar.DAY_OF_MONTH);
		// Current month: the fill starts at today in both the day list and the forecast list, and
		// the two advance together, one forecast per day.
		if (bean.normalMonth == m && bean.normalYear == y) {

			int h = c.get(Calendar.HOUR_OF_DAY);
			// Daytime is 07:00 to 17:59. Hour 6 picks night icons and hour 17 picks day icons.
			boolean isDaytime = h > 6 && h < 18 ? true : false;

			// If today's date is not in the list, the index ends at its size and the fill loop
			// below does not run.
			for (CnDayBean item : days) {
				int date = item.normalDate;
				if (date == d)
					break;
				weatherDataIndex++;
			}
			// Forecast dates compare as "yyyyMMdd"; month 3 day 5 gives the year digits followed
			// by "0305".
			String targetDate = "" + y + CommonUtils.formatTwoDigits(m)
					+ CommonUtils.formatTwoDigits(d);
			// If no forecast carries today's date, this index ends at the list size and no icon is
			// filled.
			int forecastIndex = 0;
			for (WeatherBean item : weathers.weatherList) {
				if (item.date.equals(targetDate))
					break;
				forecastIndex++;
			}
			// The count starts at the forecast index, so the method returns the forecast position
			// just past the last one used, not the number of days filled. Today's forecast at
			// index 2 with 5 days filled returns 7. setWeatherData compares this with
			// weatherList.size() to see if forecasts are left for the next month.
			int count = forecastIndex;
			for (int i = weatherDataIndex; i < len && forecastIndex < weathers.weatherList.size(); i++, forecastIndex++) {
				int dayOfMonth = days.get(i).normalDate;
				// Today uses the observed icon and type when observeType is present and the
				// forecast entry otherwise, with day or night chosen by the hour.
				if (dayOfMonth == d) {
					if (StringUtils.isEmptyOrNull(weathers.observeType)) {
						if (isDaytime)
							days.get(i).weathIconId = WeatherIconMapper.weatherIcons[WeatherIconMapper
									.getWeatherCode(
											weathers.weatherAllList
													.get(forecastIndex).dayicon,
											weathers.weatherAllList
													.get(forecastIndex).daytype,
											true)];
						else
							days.get(i).weathIconId = WeatherIconMapper.weatherIcons[WeatherIconMapper
									.getWeatherCode(
											weathers.weatherAllList
													.get(forecastIndex).nighticon,
											weathers.weatherAllList
													.get(forecastIndex).nighttype,
											false)];
					} else {
						if (isDaytime)
							days.get(i).weathIconId = WeatherIconMapper.weatherIcons[WeatherIconMapper
									.getWeatherCode(weathers.observeIcon,
											weathers.observeType, true)];
						else
							days.get(i).weathIconId = WeatherIconMapper.weatherIcons[WeatherIconMapper
									.getWeatherCode(weathers.observeIcon,
											weathers.observeType, false)];
					}
				} else {
					// Later days always get the daytime forecast icon.
					days.get(i).weathIconId = WeatherIconMapper.weatherIcons[WeatherIconMapper
							.getWeatherCode(
									weathers.weatherAllList.get(forecastIndex).dayicon,
									weathers.weatherAllList.get(forecastIndex).daytype,
									true)];
				}
				count++;
			}
			return count;
		} else if (bean.normalMonth - m == 1
				|| bean.normalMonth - m == -11 /* 跨年的情况 */) {
			// Next month, including December to January (difference -11): filling starts at that
			// month's 1st and at the forecast dated the 1st.
			int firstDay = 1;
			for (CnDayBean item : days) {
				int date = item.normalDate;
				if (date == firstDay)
					break;
				weatherDataIndex++;
			}
			// The target is the list month's year and two-digit month followed by "01".
			String targetDate = "" + bean.normalYear
					+ CommonUtils.formatTwoDigits(bean.normalMonth) + "01";
			int forecastIndex = 0;
			for (WeatherBean item : weathers.weatherList) {
				if (item.date.equals(targetDate))
					break;
				forecastIndex++;
			}
			int count = forecastIndex;
			for (int i = weatherDataIndex; i < len
					&& forecastIndex < weathers.weatherList.size(); i++, forecastIndex++) {
				// Only daytime icons from weatherList are used in this branch; there is no
				// observed-weather case.
				days.get(i).weathIconId = WeatherIconMapper.weatherIcons[WeatherIconMapper
						.getWeatherCode(weathers.weatherList.get(forecastIndex).dayicon,
								weathers.weatherList.get(forecastIndex).daytype, true)];
				count++;
			}
			return count;
		}
		// Any other month gets no icons and returns 0.
		return 0;
	}
	
	/*
	 * 在月数据前后补空白天，凑满整周
	 */
	private ArrayList<CnDayBean> padMonthDays(int year, int month,
			ArrayList<CnDayBean> days, boolean weather) {
		// The week-start mode decides how many blank days come before the 1st.
		int mode = CalendarSettings.getInstance(getApplicationContext()).getWeekStartMode();
		int startWith = 0;
		ArrayList<CnDayBean> result = new ArrayList<CnDayBean>();
		Calendar cal = Calendar.getInstance();
		cal.set(year, month - 1, 1);
		int week = cal.get(Calendar.DAY_OF_WEEK);
		// The week-start mode: 0 puts Sunday first, anything else Monday.
		// DAY_OF_WEEK runs Sunday=1 to Saturday=7. A month starting on Wednesday (4) gets 3
		// leading blanks in Sunday mode and 2 in Monday mode.
		if (mode == 0)
			startWith = week - 1;//日历模式为周日开始
		else
			//日历模式为周一开始
			startWith = (week == Calendar.SUNDAY) ? 6 : week - 2;
		
		// Leading blanks are new CnDayBean objects, not days from the previous month.
		if (startWith > 0) {
			cal.add(Calendar.MONTH, -1);
			for (int i = 0; i < startWith; i++) {
				result.add(new CnDayBean(ApplicationManager.appContext));
			}
		}
		result.addAll(days);
		
		// Trailing blanks fill the last week. A month with 3 leading blanks and 31 days has 34
		// cells; 34 % 7 = 6, so 1 blank is added, making 35.
		int endWith = result.size() % 7;
		if (endWith > 0 && endWith < 7) {
			cal.set(year, month - 1, 1);
			cal.add(Calendar.MONTH, 1);
			for (int i = endWith;i < 7;i++){
				result.add(new CnDayBean(ApplicationManager.appContext));
			}
	
		}
		return result;
	}

	/**
	 * Returns the cached list for the month or loads it at once, caches it and starts a
	 * LoadMonthTask on it. The caller gets the same list object the task later writes icons and
	 * system events into.
	 */
	private ArrayList<CnDayBean> getMonthDays(int year, int month, boolean weather) {
		String key = String.valueOf(year) + CommonUtils.formatTwoDigits(month);
		ArrayList<CnDayBean> days = null;
		if (this.dayCache.containsKey(key)) {
			days = this.dayCache.get(key);
		} else {
			if (this.dayLoader == null)
				this.dayLoader = new CalendarEventLoader();
			ensureThreadPool();
			days = dayLoader.getMonthDaysWithEvents(getApplicationContext(), year, month, false, true);
			dayCache.put(key, days);
			new LoadMonthTask(weather).execute(days);
		}
		
		return days;
	}

	/**
	 * 获得某天的日期状态，该月未缓存时会同步读取该月
	 * 
	 * @param y
	 *            需要查询的年的日期
	 * @param m
	 *            需要查询的月的日期
	 * @param d
	 *            需要查询的天的日期
	 * @param haveWeth
	 *            需要查询的这个对象是否包含天气
	 * @return 返回CnDayBean对象对应天的状态
	 */
	public CnDayBean getDay(int y, int m, int d, boolean haveWeth) {
		// Returns the cached bean at index d - 1, which assumes the month list starts at day 1
		// with one entry per day; d must lie between 1 and the list size. A missing month is
		// loaded on the caller's thread first.
		String key = String.valueOf(y) + CommonUtils.formatTwoDigits(m);
		ArrayList<CnDayBean> days = null;
		if (this.dayCache.containsKey(key)) {
			days = this.dayCache.get(key);
		} else {
			if (this.dayLoader == null) this.dayLoader = new CalendarEventLoader();
			days = dayLoader.getMonthDaysWithEvents(getApplicationContext(), y, m, false, true);
			dayCache.put(key, days);
			new LoadMonthTask(haveWeth).execute(days);
		}
		
		return days.get(d - 1);
	}

	public LockScreenManager getLockScreenManager() {
		return lockScreenManager;
	}

	/**
	 * On the pool thread, steps back to the first day of the week containing the given date, then
	 * gathers seven consecutive days, taking them from the following month when the week crosses a
	 * month end. The result is posted through handler, which must not be null, with fromCache
	 * false.
	 */
	public void loadWeekData(final int year, final int month, final int date, final DaysLoadListener listener, final Handler handler, final boolean haveWeather, final boolean isThreadMode) {
		ensureThreadPool();
		final LoadMonthTask preMonthCreator = new LoadMonthTask(haveWeather);
		final LoadMonthTask nextMonthCreator = new LoadMonthTask(haveWeather);
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				final ArrayList<CnDayBean> monthDays = new ArrayList<CnDayBean>();
				
				Calendar cal = Calendar.getInstance();
				cal.set(year, month - 1, date);
				int week = cal.get(Calendar.DAY_OF_WEEK);
				
				// When isThreadMode is false the stored setting is ignored and weeks start on
				// Monday.
				int mode = 1;
				if(isThreadMode) {
					mode = CalendarSettings.getInstance(getApplicationContext()).getWeekStartMode();
				}

				// DAY_OF_WEEK runs Sunday=1 to Saturday=7. A Wednesday (4) moves back 3 days in
				// Sunday mode and 2 in Monday mode; a Sunday moves back 6 in Monday mode.
				cal.add(Calendar.DATE, mode == 0 ? -week + 1 :
					(week == Calendar.SUNDAY) ? - 6 : -week +2);
				
				int y = cal.get(Calendar.YEAR);
				int m = cal.get(Calendar.MONTH) + 1;
				int d = cal.get(Calendar.DAY_OF_MONTH);
				String key = String.valueOf(y) + CommonUtils.formatTwoDigits(m);
				ArrayList<CnDayBean> days = null;
				if (ApplicationManager.this.dayCache.containsKey(key)) {
					days = ApplicationManager.this.dayCache.get(key);
				} else {
					if (ApplicationManager.this.dayLoader == null)
						ApplicationManager.this.dayLoader = new CalendarEventLoader();
					days = ApplicationManager.this.dayLoader.getMonthDaysWithEvents(getApplicationContext(), y, m, false, true);
					ApplicationManager.this.dayCache.put(key, days);
					preMonthCreator.execute(days);
				}
				CnDayBean dayItem = null;
				
				int preSelectedDate = 0;
				// Takes up to seven entries whose date is at or after the week's first day, which
				// relies on the list being in date order. A week starting on the 29th of a 30-day
				// month yields 2 days here.
				for (int i = 0, n = days.size(); i < n; i++) {
					dayItem = days.get(i);
					if (dayItem.normalDate >= d && preSelectedDate < 7) {
						monthDays.add(dayItem);
						preSelectedDate++;
					}
					if (preSelectedDate >= 7) {
						break;
					}
				}
				int dayAdd;
				// A short week is finished from the next month's 1st. In the case above, 5 more
				// days come from there.
				if (monthDays.size() < 7) {
					cal.add(Calendar.MONTH, 1);
					cal.set(Calendar.DATE, 1);
					y = cal.get(Calendar.YEAR);
					m = cal.get(Calendar.MONTH) + 1;
					dayAdd = cal.get(Calendar.DATE);
					key = String.valueOf(y) + CommonUtils.formatTwoDigits(m);
					if (ApplicationManager.this.dayCache.containsKey(key)) {
						days = ApplicationManager.this.dayCache.get(key);
					} else {
						if (ApplicationManager.this.dayLoader == null)
							ApplicationManager.this.dayLoader = new CalendarEventLoader();
						days = ApplicationManager.this.dayLoader
								.getMonthDaysWithEvents(getApplicationContext(), y, m, false, true);
						ApplicationManager.this.dayCache.put(key, days);
						nextMonthCreator.execute(days);
					}
					dayItem = null;
					int preDays = monthDays.size();
					for (int i = 0, n = days.size(); i < n; i++) {
						dayItem = days.get(i);
						if (dayItem.normalDate >= dayAdd && preDays < 7) {
							monthDays.add(dayItem);
							preDays++;
						}
						if (preDays >= 7) {
							break;
						}
					}
				}
				// The listener runs on handler's thread; a null listener just drops the result.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null)
							listener.onDaysLoaded(monthDays, false);
					}
				});
			}
		});

	}

	/**
	 * <br>
	 * 功能简述:预读月 <br>
	 * 功能详细描述:读取这个月及需要补齐的前后月的事务并且组装成CnDayBean对象 <br>
	 * 
	 * @param y
	 *            需要预读的年的日期
	 * @param m
	 *            需要预读的月的日期
	 * @param d
	 *            日期(未使用)
	 * @param loadFestival
	 *            是否读取节日标记
	 * @param haveWeather
	 *            需要预读的这个对象是否包含天气
	 */
	public void loadMonth(int y, int m, int d, boolean loadFestival, boolean haveWeather) {
		// Loads the month and only those neighbouring months whose days show in the padded grid,
		// optionally sets festival flags, then empties the cache down to these months and starts a
		// LoadMonthTask for each. Parameter d is not read.
		String key = String.valueOf(y) + CommonUtils.formatTwoDigits(m);
		ArrayList<CnDayBean> dnow = getMonthDays(y, m, haveWeather);

		int mode = CalendarSettings.getInstance(getApplicationContext()).getWeekStartMode();

		Calendar cal = Calendar.getInstance();
		cal.set(y, m - 1, 1);
		int week = cal.get(Calendar.DAY_OF_WEEK);
		cal.add(Calendar.MONTH, -1);
		int preYear = cal.get(Calendar.YEAR);
		int preMonth = cal.get(Calendar.MONTH) + 1;
		String keyPre = String.valueOf(preYear) + CommonUtils.formatTwoDigits(preMonth);
		cal.add(Calendar.MONTH, 2);
		int nextYear = cal.get(Calendar.YEAR);
		int nextMonth = cal.get(Calendar.MONTH) + 1;
		String keyNext = String.valueOf(nextYear) + CommonUtils.formatTwoDigits(nextMonth);
		// The weekday of the next month's 1st tells whether this month ends exactly at a week's
		// end.
		int nextWeek = cal.get(Calendar.DAY_OF_WEEK);

		ArrayList<CnDayBean> dpre = null;
		// The previous month is skipped only when the 1st falls on the first day of the week:
		// Sunday in mode 0 or Monday in mode 1.
		if (week != Calendar.SUNDAY || mode != 0) {
			if (week != Calendar.MONDAY || mode !=1) {
				dpre = getMonthDays(preYear, preMonth, haveWeather);
			}
		}
		ArrayList<CnDayBean> dnext = null;
		// Likewise, the next month is skipped only when its 1st starts a new week, so no trailing
		// cells are needed.
		if (nextWeek != Calendar.SUNDAY || mode != 0) {
			if (nextWeek != Calendar.MONDAY || mode !=1) {
				dnext = getMonthDays(nextYear, nextMonth, haveWeather);
			}
		}
		if (loadFestival) {
			String country = CalendarPreferences.getInstance(appContext).getWhereFes();
			int listSize = dnow.size();
			for (int i = 0; i < listSize; i++) {
				dnow.get(i).openFestivalFlag = HolidayManager.getHolidayStatus(appContext, dnow.get(i).normalYear,
						dnow.get(i).normalMonth, dnow.get(i).normalDate, country);
			}
			if (dnext != null) {
				listSize = dnext.size();
				for (int i = 0; i < listSize; i++) {
					dnext.get(i).openFestivalFlag = HolidayManager.getHolidayStatus(appContext, dnext.get(i).normalYear,
							dnext.get(i).normalMonth, dnext.get(i).normalDate, country);
				}
			}
			if (dpre != null) {
				listSize = dpre.size();
				for (int i = 0; i < listSize; i++) {
					dpre.get(i).openFestivalFlag = HolidayManager.getHolidayStatus(appContext, dpre.get(i).normalYear,
							dpre.get(i).normalMonth, dpre.get(i).normalDate, country);
				}
			}
		}
		// Every other month is dropped from the cache, so later lookups of those months load them
		// again.
		dayCache.clear();
		dayCache.put(key, dnow);
		new LoadMonthTask(haveWeather).execute(dnow);
		if (dnext != null) {
			dayCache.put(keyNext, dnext);
			new LoadMonthTask(haveWeather).execute(dnext);
		}
		if (dpre != null) {
			dayCache.put(keyPre, dpre);
			new LoadMonthTask(haveWeather).execute(dpre);
		}
	}
	
	/**
	 * <br>
	 * 功能简述:在线程池中预读月 <br>
	 * 功能详细描述:根据输入的时间异步预读这个月的事务并且组装成CnDayBean对象 <br>
	 * 
	 * @param y
	 *            需要预读的年的日期
	 * @param m
	 *            需要预读的月的日期
	 * @param haveWeather
	 *            需要预读的这个对象是否包含天气
	 */
	public void loadMonthAsync(final int y, final int m, final DaysLoadListener listener, final Handler handler,
			final boolean haveWeather) {
		// On a cache hit, the listener is called at once on the caller's thread with the padded
		// list and fromCache true, and handler is not used. On a miss, the month is loaded on the
		// pool thread and the padded list is posted with fromCache false, but only when handler is
		// not null.
		final String key = String.valueOf(y) + CommonUtils.formatTwoDigits(m);
		if (this.dayCache.containsKey(key)) {
			if (listener != null)
				listener.onDaysLoaded(padMonthDays(y, m, dayCache.get(key), haveWeather), true);
		} else {
			if (this.dayLoader == null)
				this.dayLoader = new CalendarEventLoader();
			ensureThreadPool();
			final LoadMonthTask task = new LoadMonthTask(haveWeather);
			threadPool.execute(new Runnable() {
				@Override
				public void run() {
					ArrayList<CnDayBean> days = dayLoader.getMonthDaysWithEvents(getApplicationContext(), y, m, false, true);
					dayCache.put(key, days);
					// The padded list is a new list that holds blank beans plus the cached day
					// objects, so icons the task writes later show up in it.
					final ArrayList<CnDayBean> padded = padMonthDays(y, m, days, haveWeather);
					task.execute(days);
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (listener != null)
									listener.onDaysLoaded(padded, false);
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Newest activities go at the end; removeActivity and clearAll rely on this order.
	 */
	public void addActivity(Activity act) {
		activityStack.add(act);
	}

	public void setBackgroundBitmap(Bitmap backgroundBitmap) {
		// A null bitmap is ignored and the previous background is kept.
		if (backgroundBitmap != null) {
			if (backgroundBitmap == this.backgroundBitmap) {
				return;// 当前背景和要设置的背景是相同的直接返回
			}
			this.backgroundBitmap = backgroundBitmap;

		}
	}

	public void setWallpaper(Bitmap wallpaper, int resId) {
		// The resource id is updated even when the bitmap is the same one.
		this.wallpaperResId = resId;
		if (wallpaper == this.wallpaper)
			return;
		this.wallpaper = wallpaper;
	}

	/**
	 * @param handler
	 */
	public void setCallbackHandler(Handler handler) {
		// Handler that messageHandler signals with an empty message, what 3; setting null stops
		// those signals.
		callbackHandler = handler;
	}

	/**
	 * <br>
	 * 功能简述:设置并处理天气连接后得到的天气实体类 <br>
	 * 
	 * @param weathers
	 *            天气连接后返回的天气类
	 * @param notifyListeners
	 *            是否通知监听者刷新
	 */
	public void setWeatherData(WeathersBean weathers, boolean notifyListeners) {
		// Keeps the weather and writes icons into the current month and, if forecasts remain, into
		// the next month. Months missing from the cache are skipped. weathers must not be null.
		// Listeners are told on the caller's thread.
		CommonUtils.logInfo("=====================天气");
		LogUtil.i("setWeatherData wsb=" + weathers.city);
		weatherData = weathers;
		Calendar c = Calendar.getInstance();
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH) + 1;
		String key = String.valueOf(y) + CommonUtils.formatTwoDigits(m);
		int weatherCount = -1;
		if (this.dayCache.containsKey(key)) {
			ArrayList<CnDayBean> days = this.dayCache.get(key);
			weatherCount = applyWeatherIcons(days);
			if (notifyListeners) {
				int len = listeners.size();
				for (int i = 0; i < len; i++) {
					listeners.get(i).onDateChanged(y, m);
				}
			}
		}
		// weatherCount stays -1 when the current month is not cached, so the next month is always
		// tried. With 15 forecasts and today's at index 0 on day 25 of a 30-day month, 6 are used,
		// 6 < 15, and the next month takes its icons from the forecast dated its 1st.
		if (weatherCount < weathers.weatherList.size()) {
			c.add(Calendar.MONTH, 1);
			c.set(Calendar.DATE, 1);
			y = c.get(Calendar.YEAR);
			m = c.get(Calendar.MONTH) + 1;
			key = String.valueOf(y) + CommonUtils.formatTwoDigits(m);
			if (this.dayCache.containsKey(key)) {
				ArrayList<CnDayBean> days = this.dayCache.get(key);
				applyWeatherIcons(days);

				if (notifyListeners) {
					int len = listeners.size();
					for (int i = 0; i < len; i++) {
						listeners.get(i).onDateChanged(y, m);
					}
				}
			}
		}
	}

	/**
	 * The list is a plain ArrayList, so duplicates are kept, and one removeListener call takes out
	 * one copy.
	 */
	public void addListener(DateChangeListener listener) {
		try {
			listeners.add(listener);
		} catch (Exception e) {
		}
	}

	public void removeListener(DateChangeListener listener) {
		listeners.remove(listener);
	}

	public void setRefreshListener(RefreshListener listener) {
		this.refreshListener = listener;
	}

	/**
	 * <br>
	 * 功能简述: 添加任务 <br>
	 * 功能详细描述: 向线程池中添加任务直接执行 <br>
	 * 
	 * @param runnable
	 *            ,需要执行的任务
	 */
	public void executeTask(Runnable runnable) {
		// Tasks run one at a time on the single pool thread. An OutOfMemoryError while creating
		// the pool or queueing the task is logged and the task is dropped.
		try {
			ensureThreadPool();
			threadPool.execute(runnable);
		} catch (OutOfMemoryError error) {
			LogUtil.v(error.getMessage());
		}
	}

	public WeathersBean getWeatherData() {

		return weatherData;
	}

	/**
	 * Finishes activities from the newest down, then drops every cache and shared resource. The
	 * thread pool is shut down and nulled, and the next ensureThreadPool builds a new one.
	 */
	public void clearAll() {
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			Activity activity = activityStack.get(i);
			activity.finish();
		}
		activityStack.clear();
		this.dayCache.clear();
		dayEventsCache.clear();
		if (this.systemCalendarLoader != null) {
			this.systemCalendarLoader.release();
			this.systemCalendarLoader = null;
		}
		firstRun = true;
		languageType = -1;
		shutdownExecutor();
		
		OfflineStatsManager.reset();
		AdDatabase.release();
		DefaultBgManager.clearInstance();
		AdExposureTracker.releaseAll();
		appsGames = null;
		adShown = false;
		adLoaded = false;
		CityLocator.release();
		ShareHelper.release();
	}

	private boolean isMainProcess(Context context) {
		if (context == null) {
			return false;
		}
		
		// Only the process whose name equals the package name counts as main; a process with a
		// suffixed name gets false, so initSdks skips SDK setup there.
		String processName = CommonUtils.getCurrentProcessName(context);
		if (processName == null || !processName.equals(context.getPackageName())) {
			return false;
		}
		
		return true;
	}

	public static void addDayTag(int y, int m, int day, String tag) {
		// Day tags use "yyyyMMdd" keys; a tag already present for the day is not added again.
		String key = String.valueOf(y) + CommonUtils.formatTwoDigits(m) + CommonUtils.formatTwoDigits(day);
		if (dayEventsCache.containsKey(key)) {
			ArrayList<String> tags = dayEventsCache.get(key);
			if (!tags.contains(tag)) {
				tags.add(tag);
			}
		} else {
			ArrayList<String> tags = new ArrayList<String>();
			tags.add(tag);
			dayEventsCache.put(key, tags);
		}
	}

	public static ApplicationManager getInstance() {
		return instance;
	}

	public static boolean hasDayEvents(int y, int m, int day) {
		String key = String.valueOf(y) + CommonUtils.formatTwoDigits(m) + CommonUtils.formatTwoDigits(day);
		// True once any tag has been added for the day, until clearAll.
		return dayEventsCache.containsKey(key);
	}

	public static ArrayList<String> getDayEvents(int y, int m, int day) {
		String key = String.valueOf(y) + CommonUtils.formatTwoDigits(m) + CommonUtils.formatTwoDigits(day);
		// Returns null for a day with no tags.
		return dayEventsCache.get(key);
	}

	/**
	 * Works like loadWeekData, but on a new thread each call, with a fresh loader and no cache.
	 * The stored week-start mode is always used, and the loader gets true as its fourth argument
	 * where the instance methods pass false.
	 */
	public static void loadWeekAsync(final Context context, final int year, final int month, final int date,
			final DaysLoadListener listener, final Handler handler) {
		final CalendarEventLoader loader = new CalendarEventLoader();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<CnDayBean> monthDays = new ArrayList<CnDayBean>();
				
				Calendar cal = Calendar.getInstance();
				cal.set(year, month - 1, date);
				int week = cal.get(Calendar.DAY_OF_WEEK);
				int mode = CalendarSettings.getInstance(context).getWeekStartMode();

				cal.add(Calendar.DATE, mode == 0 ? -week + 1 :
					(week == Calendar.SUNDAY) ? - 6 : - week + 2);
				int y = cal.get(Calendar.YEAR);
				int m = cal.get(Calendar.MONTH) + 1;
				int d = cal.get(Calendar.DAY_OF_MONTH);
				String key = String.valueOf(y) + CommonUtils.formatTwoDigits(m);
				// Results are not stored in dayCache, and no LoadMonthTask is started for them.
				ArrayList<CnDayBean> days = loader.getMonthDaysWithEvents(context, y, m, true, true);
				CnDayBean dayItem = null;
				int preSelectedDate = 0;
				for (int i = 0, n = days.size(); i < n; i++) {
					dayItem = days.get(i);
					if (dayItem.normalDate >= d && preSelectedDate < 7) {
						monthDays.add(dayItem);
						preSelectedDate++;
					}
					if (preSelectedDate >= 7) {
						break;
					}
				}
				if (monthDays.size() < 7) {
					cal.add(Calendar.MONTH, 1);
					cal.set(Calendar.DATE, 1);
					y = cal.get(Calendar.YEAR);
					m = cal.get(Calendar.MONTH) + 1;
					d = cal.get(Calendar.DAY_OF_MONTH);
					key = String.valueOf(y) + CommonUtils.formatTwoDigits(m);
					days = loader.getMonthDaysWithEvents(context, y, m, true, true);
					dayItem = null;
					int preDays = monthDays.size();
					for (int i = 0, n = days.size(); i < n; i++) {
						dayItem = days.get(i);
						if (dayItem.normalDate >= d && preDays < 7) {
							monthDays.add(dayItem);
							preDays++;
						}
						if (preDays >= 7) {
							break;
						}
					}
				}
				// handler must not be null; the listener gets the seven days with fromCache false.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null)
							listener.onDaysLoaded(monthDays, false);
					}
				});
			}
		}).start();
	}

	public interface DaysLoadListener {
		void onDaysLoaded(ArrayList<CnDayBean> days, boolean fromCache);
	}

	public interface DateChangeListener {
		void onDateChanged(int yearNum, int monthNum);
	}

	/**
	 * Fills one cached month list with weather icons, refreshed events and, when enabled, system
	 * calendar events, then notifies every DateChangeListener on the main thread.
	 */
	public class LoadMonthTask extends AsyncTask<ArrayList<CnDayBean>, Void, Void> {
		private ArrayList<CnDayBean> days = null;
		int y = 0;
		int m = 0;
		private boolean weather = false;

		public LoadMonthTask(boolean weather) {
			this.weather = weather;
		}

		protected Void doLoad(ArrayList<CnDayBean>... params) {
			// Locking on the application makes these loads run one after another and keeps them
			// apart from other code that locks the same object.
			synchronized (ApplicationManager.this) {
				days = params[0];
				if (dayLoader == null) {
					dayLoader = new CalendarEventLoader();
				}
				try {
					applyWeatherIcons(days);
					dayLoader.refreshMonthEvents(getApplicationContext(), days, weather);
					// Element 6 fixes the year and month sent to listeners, so the list needs at
					// least seven entries. If an exception comes before this line, listeners are
					// told (0, 0).
					y = days.get(6).normalYear;
					m = days.get(6).normalMonth;
					if (systemCalendarLoader == null) {
						// With no open activity there is no context for the system loader, so
						// system events are skipped; onPostExecute still notifies listeners.
						if (activityStack.size() <= 0)
							return null;
						systemCalendarLoader = CalendarLoader.getInstance(activityStack.get(0).getApplicationContext());
					}
					// System calendar entries are merged only while the preference to show them is
					// on.
					if(CalendarPreferences.getInstance(getApplicationContext()).isNeedShowSystemCalendar())
					{
						markSystemEvents(systemCalendarLoader.getMonthEvents(y, m), days);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;

		}

		/**
		 * Adds system calendar events to the month's day beans, bumping eventNum and attaching a
		 * note for each day an event covers. One-day events go straight to index day - 1; longer
		 * events are walked across the month day by day using Julian day offsets from the 1st.
		 */
		private void markSystemEvents(final ArrayList<SystemCalendarEvent> list, final ArrayList<CnDayBean> days) {
			if (list == null || list.size() == 0)
				return;
			int y = days.get(0).normalYear;
			int m = days.get(0).normalMonth;
			Time time = new Time();
			// Turns the zone's raw offset from milliseconds into whole hours; a raw offset of
			// 28,800,000 ms gives 8.
			int gmtoff = TimeZone.getDefault().getRawOffset() / 60 / 1000 / 60;
			time.set(0, 0, 0, 1, m - 1, y);
			time.hour += gmtoff;
			// Julian day of the month's 1st, which serves as day offset 0 for the events below.
			int startJulian = Time.getJulianDay(time.toMillis(true), time.gmtoff);
			Calendar cal = Calendar.getInstance();
			for (SystemCalendarEvent item : list) {
				cal.clear();
				cal.setTimeInMillis(item.startMillis);
				int sy = cal.get(Calendar.YEAR);
				int sm = cal.get(Calendar.MONTH) + 1;
				int sd = cal.get(Calendar.DAY_OF_MONTH);
				cal.clear();
				cal.setTimeInMillis(item.endMillis);
				int ey = cal.get(Calendar.YEAR);
				int em = cal.get(Calendar.MONTH) + 1;
				int ed = cal.get(Calendar.DAY_OF_MONTH);
				// An event that starts and ends on the same date marks only that date. An index
				// past the list ends the whole pass, not just this event.
				if (sd == ed && sm == em && sy == ey) {// 只选中一天的事件
					NoteTableDataBean note = CommonUtils.convertSystemEvent(item, sy, sm, sd, getApplicationContext());
					int index = sd - 1;
					if (index >= days.size())
						return;
					days.get(index).eventNum++;
					days.get(index).addOneBean2oneDayAllData(note);
					continue;
				}
				// Offsets are counted from the 1st; an event that began in an earlier month has a
				// negative iStart and is clamped to 0 below.
				int iStart = item.startJulian - startJulian;
				int iEnd = item.endJulian - startJulian;
				int first = iStart;
				if (first < 0)
					first = 0;// 选中的开始时间是上个月 切换
				// Each offset becomes a date through lenient Calendar rollover. Take an event from
				// day 30 of a 30-day previous month (iStart -1) to day 2 (iEnd 1). At i=0 the date
				// is set to 30+0+1=31, which rolls to the 1st at index 0; i=1 gives the 2nd.
				for (int i = first; i <= iEnd; i++) {
					cal.set(sy, sm - 1, sd);
					cal.set(Calendar.DATE, sd + i - iStart);
					int dy = cal.get(Calendar.YEAR);
					int dm = cal.get(Calendar.MONTH) + 1;
					int dd = cal.get(Calendar.DAY_OF_MONTH);
					int index = dd - 1;
					if (index >= days.size())
						continue;
					NoteTableDataBean note = CommonUtils.convertSystemEvent(item, dy, dm, dd, getApplicationContext());
					// Only days whose bean matches the computed year and month are marked, so
					// dates that rolled past the month end are dropped.
					if (days.get(index).normalYear == dy && days.get(index).normalMonth == dm) {
						days.get(index).eventNum++;
						days.get(index).addOneBean2oneDayAllData(note);
					}
				}

			}
		}

		/**
		 * Runs on the main thread after the background step and gives each listener the year and
		 * month read from element 6.
		 */
		protected void onPostLoad(Void result) {
			super.onPostExecute(result);
			int len = listeners.size();
			for (int i = 0; i < len; i++) {
				listeners.get(i).onDateChanged(y, m);
			}
		}

		@Override
		protected Void doInBackground(ArrayList<CnDayBean>... params) {
			return doLoad(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onPostLoad(result);
		}

	}

	@Override
	public void attachBaseContext(Context context) {
		super.attachBaseContext(context);
		// Installing MultiDex right after super lets classes outside the primary dex load before
		// onCreate.
		MultiDex.install(context);
	}

	@SuppressLint("NewApi")
	public void removeActivity(Activity act) {
		// Only the two newest entries are checked, so an activity deeper in the stack is not
		// removed here.
		int index = activityStack.size() - 1;
		if (index >= 0)
			if (activityStack.get(index) == act) {
				activityStack.remove(index);
			} else if (index - 1 >= 0 && activityStack.get(index - 1) == act) {
				activityStack.remove(index - 1);
			}
		// Once the stack is empty and TaskQueue.tasks is empty, master auto-sync is switched off
		// if SyncState says it was enabled, and then everything is cleared.
		if (activityStack.size() == 0 && TaskQueue.tasks.size() == 0) {
			try {
				if (SyncState.autoSyncEnabled) {
					ContentResolver.setMasterSyncAutomatically(false);
					SyncState.autoSyncEnabled = false;
				}
				clearAll();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getActivityCount() {
		if (activityStack == null) {
			return -1;
		}
		// Returns one less than the stack size, so a single open activity gives 0.
		return activityStack.size() - 1;
	}

	public boolean isActive() {
		return active;
	}

	/** True while the main screen is open (in the stack and not finishing). */
	public boolean isMainActivityAlive() {
		for (Activity act : activityStack) {
			if (act instanceof MainActivity && !act.isFinishing()) {
				return true;
			}
		}
		return false;
	}

	public Bitmap getWallpaperBitmap() {
		return wallpaper;
	}

	public int getWallpaperResId() {
		return wallpaperResId;
	}

	public Bitmap getBackgroundBitmap() {
		return backgroundBitmap;
	}

	public interface RefreshListener {
		void onRefresh();
	}

	/**
	 * Created while the application object is built on the main thread, so messages are handled
	 * there. Each what value maps to one kind of work; unknown values are ignored.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Ad list JSON is parsed and stored on a background thread by saveAdvertList.
			case 538181896: {
				saveAdvertList((String) msg.obj);
				break;
			}
			case 538182181: {
				DefaultBgManager.getInstance(appContext).saveBannerJson((String) msg.obj);
				break;
			}
			case 538182438: {
				saveNoticeJson((String) msg.obj);
				break;
			}
			// Only sends what 3 on to callbackHandler when one is set.
			case 33632546:
				if (callbackHandler != null) {
					callbackHandler.sendEmptyMessage(3);
				}
				break;
			// A non-null obj must be an Integer; it is logged and reported as an analytics event
			// under the key splash_screen_view.
			case 538183185: {
				if (msg.obj != null) {
					MobclickAgent.onEvent(getApplicationContext(), "ad", "start");
					int splashAdId = (Integer) msg.obj;
					CommonUtils.log("FullScreenAdView", "spalshAdId:" + splashAdId);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("splash_screen_view", String.valueOf(splashAdId));
					MobclickAgent.onEvent(getApplicationContext(), "stats_verify", map);
				}
				break;
			}
			// Opens WebViewActivity only when returnType is "url" and actionUrl is not empty; the
			// title extra is optional, and bad JSON is logged and ignored.
			case 538120737: {
				if (msg.obj != null) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						if ("url".equals(jsonObj.getString("returnType")) && jsonObj.has("actionUrl") && !TextUtils.isEmpty(jsonObj.getString("actionUrl"))) {
							Intent intent = new Intent(appContext, WebViewActivity.class);
							// NEW_TASK is required because the activity is started from the
							// application context, not from an activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("webUrl", jsonObj.getString("actionUrl"));
							if (jsonObj.has("title")) {
								intent.putExtra("webTitle", jsonObj.getString("title"));
							}
							ApplicationManager.this.startActivity(intent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
			// Calls the single RefreshListener if one is set.
			case 538182691: {
				if (refreshListener != null)
					refreshListener.onRefresh();

				break;
			}

			default:
				break;
			}
		}
	};

	public Handler getMessageHandler() {
		return messageHandler;
	}

	public void ensureThreadPool() {
		if (threadPool == null) {
			// Core and maximum size are both 1 with an unbounded queue, so tasks run one at a time
			// in the order they were submitted.
			threadPool = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, taskQueue);
		}
	}

	private void shutdownExecutor() {
		if (threadPool != null) {
			// shutdown lets tasks already queued finish; nulling the field makes the next
			// ensureThreadPool create a new pool.
			threadPool.shutdown();
			threadPool = null;
		}
	}

	@Override
	public void onCreate() {
		// appContext, the settings and mainHandler are set up before super.onCreate, so anything
		// that runs during it can use them.
		appContext = getApplicationContext();
		CalendarSettings settings = CalendarSettings.getInstance(appContext);
		mainHandler = new Handler();

		super.onCreate();

		ensureThreadPool();
		
		// 初始化屏幕尺寸
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		AppConstants.screenWidth = metrics.widthPixels;
		AppConstants.screenHeight = metrics.heightPixels;
		AppConstants.sdkInt = Build.VERSION.SDK_INT;
		// instance is set only after the screen constants are filled, so getInstance returns null
		// until this point.
		instance = this;
		AppConstants.colorTeal = settings.getPrimaryColor();
		AppConstants.colorCyan = settings.getAccentColor();
		lockScreenManager = new LockScreenManager(this);
		// Third-party SDKs are set up last and, through initSdks, only in the main process.
		initWeatherSdk();
		initSdks();
	}

	private void initWeatherSdk() {
		LogUtil.setDebug(false);
		LogUtil.setTag("zhwnl_weather");
	}

	/**
	 * Runs on a new thread. Covers that are not permanent are deleted before parsing, so invalid
	 * JSON still leaves only the permanent ones. A CoverAdUpdateEvent is posted on the main thread
	 * afterwards unless AdDatabase returned null.
	 */
	private void saveAdvertList(final String jsonStr) {
		if (TextUtils.isEmpty(jsonStr))
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				AdDatabase adDb = AdDatabase.getInstance(appContext);
				if (adDb == null)
					return;
				adDb.clearNonPermanentCovers();
				JSONArray items = null;
				try {
					items = new JSONArray(jsonStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// One JSON object carries versionCode into every saved cover; requireUserid is
				// rewritten for each item.
				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj.put("versionCode", getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode);
				} catch (PackageManager.NameNotFoundException | JSONException e) {
					e.printStackTrace();
				}
				if (items != null && items.length() > 0) {
					for (int i = 0, len = items.length(); i < len; i++) {
						try {
							JSONObject jsonItem = items.getJSONObject(i);
							// An item without requireUserid stores an empty string, so the
							// previous item's value is not carried over.
							String requireUserid = "";
							if (jsonItem.has("requireUserid")) {
								requireUserid = jsonItem.getString("requireUserid");
							}
							jsonObj.put("requireUserid", requireUserid);
							long id = jsonItem.getLong("id");
							long startTime = jsonItem.getLong("startTime");
							long stopTime = jsonItem.getLong("stopTime");
							String bannerSmall = jsonItem.getString("banner");
							String title = jsonItem.getString("title");
							String actionUrl = jsonItem.getString("actionUrl");
							String jsonOtherData = jsonObj.toString();
							// An item missing any required field throws JSONException and is
							// skipped; the other items are still saved.
							int isShowAlways = jsonItem.getBoolean("isShowAlways") ? 1 : 0;
							adDb.saveCover(id, startTime, stopTime, bannerSmall, title, actionUrl, jsonOtherData, isShowAlways);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				ApplicationManager.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						de.greenrobot.event.EventBus.getDefault().post(new CoverAdUpdateEvent());
					}
				});
			}
		}).start();
	}

	private void saveNoticeJson(final String jsonStr) {
		if (TextUtils.isEmpty(jsonStr))
			return;
		// Runs on a new thread; nothing is cleared when the array is empty or cannot be parsed.
		final CalendarDbManager dbManager = CalendarDbManager.getInstance(appContext);
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONArray items = null;
				try {
					items = new JSONArray(jsonStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				EcalendarTableDataBean edb = null;
				// refreshAdData runs only when there is at least one item to insert.
				if (items != null && items.length() > 0) {
					dbManager.refreshAdData();
					for (int i = 0, len = items.length(); i < len; i++) {
						try {
							JSONObject jsonItem = items.getJSONObject(i);
							String pkg = jsonItem.getString("pkg");
							// A notice is stored when its pkg is empty or names an installed app;
							// an item with no pkg key throws and is skipped.
							if (TextUtils.isEmpty(pkg) || CommonUtils.isAppInstalled(appContext, pkg)) {
								edb = parseNotice(jsonItem.toString());
								edb.id = (int) dbManager.insertAdEvent(edb, jsonItem.getInt("id"), jsonItem.getString("startTime"), jsonItem.getString("stopTime"), 7);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// Only the last stored notice is passed to RefreshManager.updateNotice.
				if (edb != null) {
					RefreshManager.getInstance(appContext).updateNotice(edb.id, 5, edb.lineType,
							edb.sub_catid);
				}
			}
		}).start();

	}

	private EcalendarTableDataBean parseNotice(String otherData) {
		EcalendarTableDataBean edb = new EcalendarTableDataBean();
		// Empty input returns a blank bean; a parse failure part-way returns the fields filled so
		// far.
		if (TextUtils.isEmpty(otherData))
			return edb;
		try {

			JSONObject jsonNotice = new JSONObject(otherData);
			
			edb.title = jsonNotice.getString("title");
			long noticeTime = jsonNotice.getLong("noticeTime");
			Calendar ca = Calendar.getInstance();
			ca.setTimeInMillis(noticeTime);


			edb.isSyn = 1;
			edb.isRing = 0;
			// The content type maps to a code pair: element 0 becomes lineType and element 1
			// sub_catid.
			int codes[] = OfflineStatsManager.getTypeCodes(jsonNotice.getString("contentType"));
			edb.lineType = codes[0];
			edb.sub_catid = codes[1];
			edb.syear = ca.get(Calendar.YEAR);
			edb.smonth = ca.get(Calendar.MONTH) + 1;
			edb.sdate = ca.get(Calendar.DATE);
			edb.shour = ca.get(Calendar.HOUR_OF_DAY);
			edb.sminute = ca.get(Calendar.MINUTE);

			// The n* fields copy the start time, so both times come from noticeTime in
			// milliseconds.
			edb.nyear = ca.get(Calendar.YEAR);
			edb.nmonth = ca.get(Calendar.MONTH) + 1;
			edb.ndate = ca.get(Calendar.DATE);
			edb.nhour = ca.get(Calendar.HOUR_OF_DAY);
			edb.nminute = ca.get(Calendar.MINUTE);

			edb.otherData = otherData;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return edb;

	}

	private void initSdks() {
		// Only the main process sets up the channel, analytics, push and ad SDKs.
		if(!isMainProcess(appContext))
			return;
		channel = AppInfo.getChannel(this);
		// A stored version code of 0 keeps analytics off, and the SDKs are then only
		// pre-initialised.
		analyticsEnabled = (CalendarPreferences.getInstance(appContext).getNowVersionCode() != 0) ? true : false;
		initSdk(analyticsEnabled);
		// Arms the check that keeps MyService (the minute heartbeat) running.
		BroadcastUtils.sendBroadcastAction(this, "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.STARTALARM");
		
		AdSdkManager.init(this);
		GDTADManager.getInstance().initWith(this, "YOUR_GDT_APP_ID");
	}

	/**
	 * 初始化友盟、Peacock和推送SDK
	 * 
	 * @param enabled
	 *            是否初始化SDK
	 */
	public void initSdk(boolean enabled) {
		// Public, so initSdk(true) can be called later to switch on all three SDKs after starting
		// with false.
		initUmeng(enabled);
		initPeacock(enabled);
		initPush(enabled);
	}

	private void initPush(boolean enabled) {
		if (enabled)
			PushManager.getInstance().initialize(getApplicationContext());
	}

	private void initUmeng(boolean enabled) {
		if (enabled) {
			// When enabled, the full init runs with the manifest app key and channel; otherwise
			// only preInit runs with the same values.
			UMConfigure.init(this, AppInfo.getMetaData(this, "UMENG_APPKEY"), channel, 1, null);
		} else {
			UMConfigure.preInit(getApplicationContext(), AppInfo.getMetaData(this, "UMENG_APPKEY"), channel);
		}
		// Pages are reported by hand (onResume/onPause), not tracked by the SDK.
		MobclickAgent.openActivityDurationTrack(false);
	}

	private void initPeacock(boolean enabled) {
		if (enabled) {
			// The channel is set on the PeacockManager instance; in a test environment local test
			// mode and the test API URL are set as well.
			PeacockManager.getInstance(getApplicationContext(), AppConstants.exitPageDir).setChannel(channel);
			if (CommonUtils.isTestEnv)
				PeacockManager.setLocalTestMode(true);

			PeacockManager peacock = PeacockManager.getInstance(getApplicationContext(), AppConstants.exitPageDir);
			if (CommonUtils.isTestEnv)
				peacock.setApiTestURL(CommonUtils.testApiUrl);
		}
	}

	public static int getLanguageType() {
		// Only language "zh" with country "TW" gives 1; other Chinese locales such as zh-HK give
		// 0, and every language other than zh or ja gives 0.
		if (languageType == -1) {

			String language = Locale.getDefault().getLanguage();
			if (language.equals("zh")) {
				if (Locale.getDefault().getCountry().equals("TW")) {
					languageType = 1;
				} else {
					languageType = 0;
				}
			} else if (language.equals("ja")) {
				languageType = 2;
			}else{
				languageType = 0;
			}
		}
		return languageType;
	}

	// 0为简体，1为繁体,2为日文
}
