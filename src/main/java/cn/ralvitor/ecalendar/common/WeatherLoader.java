/*
 * Loads weather for a city on a worker thread and reports the result to a Handler. The first
 * constructor reads the saved city from CalendarSettings and runs refresh, which picks in-memory
 * data, the cache or a network fetch depending on refreshMode and the update interval. The second
 * constructor fetches a given city directly through loadByKey. Results go into the shared
 * weatherData field and into appManager. On success the handler passes today's entry to the
 * listener, sets a day or night background and posts Kind events through EventBus.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.model.Kind;
import de.greenrobot.event.EventBus;

import java.util.Calendar;

public class WeatherLoader {
	private Context context;
	private WeathersBean weatherData;
	protected ApplicationManager appManager = null;
	private WeatherListener listener = null;
	private CalendarSettings settings;
	private boolean useLocation;
	/**
	 * Message codes that the worker threads send to the handler.
	 */
	private final int msgFailed = 1;
	private final int msgSuccess = 2;
	private final int msgUpdated = 3;
	
	public WeatherLoader(final Context context, ApplicationManager appManager,
			WeatherListener listener, int refreshMode, boolean useLocation) {
		this.context = context;
		this.appManager = appManager;
		this.listener = listener;
		this.useLocation = useLocation;
		init(refreshMode);
	}

	/**
	 * loadByKey sends no handler message, so this path does not by itself reach the listener or
	 * update the background.
	 */
	public WeatherLoader(Context context,
			ApplicationManager appManager, WeatherListener listener,
			String cityKey, String cityName) {
		this.context = context;
		this.appManager = appManager;
		this.listener = listener;
		settings = CalendarSettings.getInstance(context);
		loadByKey(cityKey, cityName);
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates this object, so
	 * handleMessage and updateViews run on that thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msgSuccess:
				updateViews();
				break;
			case msgUpdated:
				// The broadcast goes out 300 ms later. After it is scheduled, control continues
				// into the msgFailed case and breaks.
				handler.postDelayed(new Runnable() {
					public void run() {
						BroadcastUtils.sendBroadcastAction(
								context,
								"cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE");
					}
				}, 300);
			case msgFailed:
				break;
			default:
				break;
			}
			// A plain Kind event is posted for every message, including failures.
			EventBus.getDefault().post(new Kind());
		}

	};

	private void updateViews() {
		if (weatherData == null) {
			return;
		}

		int pos = weatherData.getTodayPosition();
		// A position of -1 falls back to the first entry, and the size check below skips an empty
		// list.
		pos = pos == -1 ? 0 : pos;
		if (pos < weatherData.weatherList.size()) {
			WeatherBean today = weatherData.weatherList.get(pos);
			if (listener != null) {
				listener.onWeatherChanged(today);
			}
			Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// The result of isDaytime selects between today's day and night background pictures.
			boolean isDay = CommonUtils.isDaytime(today);
			CalendarSettings.getInstance(context).setBackground(
					isDay ? today.dayBgPic : today.nightBgPic);
			EventBus.getDefault().post(new Kind(Kind.Values.FIRST));
		}
	}

	private void init(final int refreshMode) {
		settings = CalendarSettings.getInstance(context);

		refresh(refreshMode);
	}

	/**
	 * The lock covers only starting the thread. The thread body runs afterwards, outside it.
	 */
	public synchronized void refresh(final int refreshMode) {
		new Thread() {

			@Override
			public void run() {
				String cityKey1 = settings.getCityKey1();
				String cityName = settings.getCityName();
				if (!TextUtils.isEmpty(cityKey1)) {
					boolean needUpdate = false;
					boolean weatherUpdate = false;
					try {
						// The location path always fetches from the network and returns early. It
						// sends only msgUpdated, so updateViews is not called from here.
						if (useLocation) {
							weatherData = cn.ralvitor.ecalendar.weather.WeatherLoader.fetchWeather(context, cityName,
									cityKey1);
							appManager.setWeatherData(weatherData,
									refreshMode == 1);
							handler.sendEmptyMessage(msgUpdated);
							return;
						}
						// With mode 0, in-memory data younger than the interval is kept. For
						// example, with a 3-hour interval, data that is 1 hour old needs no
						// update. Any other mode forces a lookup.
						if (refreshMode == 0) {
							weatherData = appManager.getWeatherData();
							if (weatherData != null) {
								if (System.currentTimeMillis()
										- weatherData.updatetime < settings
											.getUpdateInterval()) {
									needUpdate = false;
								} else {
									needUpdate = true;
								}
							} else {
								needUpdate = true;
							}
						} else {
							needUpdate = true;
						}
						if (needUpdate) {
							// Fresh cached data sets weatherUpdate, which skips the network fetch
							// below.
							weatherData = cn.ralvitor.ecalendar.weather.WeatherLoader
									.getCachedWeather(context, cityKey1);
							if (weatherData != null) {
								weatherUpdate = System.currentTimeMillis()
										- weatherData.updatetime < settings
											.getUpdateInterval();
							} else {
								needUpdate = true;
							}
							// The flag passed to setWeatherData is true only when refreshMode is
							// 1.
							appManager.setWeatherData(weatherData,
									refreshMode == 1);
						}
						// The network is reached only when the cache is missing or older than the
						// interval.
						if (needUpdate && !weatherUpdate) {
							weatherData = cn.ralvitor.ecalendar.weather.WeatherLoader.fetchWeather(context, cityName,
									cityKey1);
							appManager.setWeatherData(weatherData,
									refreshMode == 1);
							handler.sendEmptyMessage(msgUpdated);
						}
					} catch (Exception e) {
						// Any failure falls back to the cached weather, and a second failure
						// leaves weatherData as the fallback left it.
						e.printStackTrace();
						try {
							weatherData = cn.ralvitor.ecalendar.weather.WeatherLoader.getCachedWeather(context,
									cityKey1);
							appManager.setWeatherData(weatherData,
									refreshMode == 1);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} else {
					// An empty city key clears the data, which leads to msgFailed below.
					weatherData = null;
				}

				// Whichever data survived decides between the failure message and the success
				// message.
				if (weatherData == null) {
					handler.sendEmptyMessage(msgFailed);
				} else {
					handler.sendEmptyMessage(msgSuccess);
				}

			}

		}.start();
	}

	public synchronized void loadByKey(final String cityKey1, final String cityName) {
		new Thread() {

			@Override
			public void run() {
				if (!TextUtils.isEmpty(cityKey1)) {
					try {
						weatherData = cn.ralvitor.ecalendar.weather.WeatherLoader.fetchWeather(context, cityName, cityKey1);
						// appManager may be null here, and a null result is not stored.
						if (appManager != null && weatherData != null) {
							appManager.setWeatherData(weatherData, true);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						// If the fetch throws, weatherData keeps its earlier value.
						return;
					}
				} else {
					weatherData = null;
				}
			}
		}.start();
	}

	public interface WeatherListener {
		public void onWeatherChanged(WeatherBean weather);
	}
}
