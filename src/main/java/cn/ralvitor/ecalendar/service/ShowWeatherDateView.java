/*
 * Shows a city name and a short run of daily temperatures for the weather location saved in
 * CalendarSettings. getWeatherData reads the saved city name and key. With both present,
 * loadWeather fetches weather on a worker thread into the shared weathersBean field and posts
 * message 4 on success or 3 on failure. The handler then shows the city or an add-city hint with
 * no temperatures, or calls updateTemperatures. That method turns up to four forecast days,
 * starting the day before today, into TemperatureBean items for the temperature view.
 */
package cn.ralvitor.ecalendar.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.TemperatureBean;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.WeatherIconMapper;
import cn.ralvitor.ecalendar.weather.WeatherLoader;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Date;

public class ShowWeatherDateView extends LinearLayout {
	private Context context;
	private AlarmTemperatureView temperatureView;
	private TextView cityView;
	/**
	 * Written by the loader thread just before it posts a message, then read by the handler on the
	 * handler's thread.
	 */
	private WeathersBean weathersBean;
	private CalendarSettings weatherStore;
	private String dateSuffixRegex;
	/**
	 * True from 06:00 up to 17:59 local time, as set by getToday, and used to choose day or night
	 * icons.
	 */
	private boolean isDaytime = false;
	private Date date;
	private int year;
	private int month;
	private int day;
	public boolean isRefreshing = false;
	public ShowWeatherDateView(
			Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShowWeatherDateView(Context context,
			AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	/**
	 * Created with no looper argument, so it handles messages on the looper of the thread that
	 * constructs the view, where the text and temperature views are touched.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3:
				// no weather data: show the city or the "add city" hint
				if (weathersBean != null&&!"".equals(weathersBean.city)) {
					cityView.setText(weathersBean.city);
				} else {
					cityView.setText(context.getString(R.string.weather_add_city));
				}
				temperatureView.setTemperature(null);
				break;
			case 4:
				// weather data loaded
				updateTemperatures(weathersBean, weathersBean.city);
				break;
			default:
				break;
			}
		}

	};
	/**
	 * cached selects WeatherLoader.getCachedWeather by key alone; otherwise getWeather is given
	 * both name and key. The city name is shown at once, before any result arrives.
	 */
	private void loadWeather(final Context context,final String cityName,final String cityKey,final boolean cached) {
		cityView.setText(cityName);
		Thread thread = new Thread() {
			public void run() {
				try {
					if(cached){
						weathersBean = WeatherLoader.getCachedWeather(context, cityKey);
					}else{
						weathersBean = WeatherLoader.getWeather(context, cityName, cityKey);
					}
					// An error value of 1, or any exception, including one from a null result,
					// saves the city name and key back to settings and sends message 3.
					if (weathersBean.error == 1) {
						weatherStore.setCityInfo(cityName, cityKey);
						handler.sendEmptyMessage(3);
					} else {
						// Blank city names, and the literal text "null" or "NULL", are replaced
						// with the requested name, so later reads of city get that name.
						if (weathersBean.city.equals("")
								|| weathersBean.city.equals("null")
								|| weathersBean.city.equals("NULL")) {
							weathersBean.city = cityName;
						}
						handler.sendEmptyMessage(4);
					}
				} catch (Exception e) {
					weatherStore.setCityInfo(cityName, cityKey);
					handler.sendEmptyMessage(3);
				}
			}
		};
		thread.start();
	}
	/**
	 * Uses the old Date getters, where getYear counts from 1900 and getMonth from 0, hence the
	 * offsets. For example, a getMonth of 0 becomes month 1.
	 */
	private void getToday(){
		date = new Date();  
        year=date.getYear()+1900;  
        month=date.getMonth()+1;  
        day=date.getDate();
        isDaytime = (date.getHours() >=6 && date.getHours()<18);
	}
	private void getWeatherData() {
		String city = weatherStore.getCityName();
		String key = weatherStore.getCityKey1();
		// If either value is missing or empty, the no-data message is sent straight away without
		// starting a thread.
		if (city == null || "".equals(city) || key == null || "".equals(key)) {
			handler.sendEmptyMessage(3);
		} else {
			// Loads the cached copy for the saved key.
			loadWeather(context, city, key,true);
		}
	}

	


	/**
	 * Reads forecast entries from todayPosition - 1 onward, one per block, adding each index still
	 * inside weatherList. Example: todayPosition 1 with seven entries gives indices 0 to 3, four
	 * items, while todayPosition 0 skips the first block and gives indices 0 to 2. Each item's
	 * date loses its dateSuffixRegex matches, and its high and low are parsed after dropping °C or
	 * ℃.
	 */
	public void updateTemperatures(WeathersBean weathersBean,
			String cityName) {
		// Refreshes isDaytime first so the icon lookups below use the current hour.
		getToday();
		ArrayList<TemperatureBean> temperatureList = new ArrayList<TemperatureBean>();
		int todayPosition = weathersBean.getTodayPosition();
		int position=todayPosition-1;
		// Only this first index can be -1, so it alone checks the lower bound.
		if (position >= 0&&position<weathersBean.weatherList.size()) {
			TemperatureBean temperatureBean = new TemperatureBean();
			WeatherBean weatherBean = weathersBean.weatherList.get(position);
			temperatureBean.date = weatherBean.date.replaceAll(dateSuffixRegex,
					"");
			String high = weatherBean.high.replace("°C", "").replace("℃", "");
			try {
				temperatureBean.high = Integer.valueOf(high);
			} catch (Exception e) {
				// A high or low that does not parse as an integer, such as an empty string, is
				// stored as 1000.
				temperatureBean.high = 1000;
			}
			String low = weatherBean.low.replace("°C", "").replace("℃", "");
			try {
				temperatureBean.low = Integer.valueOf(low);
			} catch (Exception e) {
				temperatureBean.low = 1000;
			}
			temperatureBean.weatherTypeResId = WeatherIconMapper.weatherIcons[WeatherIconMapper
					.getWeatherCode(weatherBean.dayicon,
							weatherBean.daytype, isDaytime)];
			temperatureList.add(temperatureBean);
		}
		position++;
		if (position < weathersBean.weatherList.size()) {
			TemperatureBean temperatureBean = new TemperatureBean();
			WeatherBean weatherBean = weathersBean.weatherList.get(position);
			temperatureBean.date = weatherBean.date.replaceAll(dateSuffixRegex, "");
			String high = weatherBean.high.replace("°C", "").replace("℃", "");
			try {
				temperatureBean.high = Integer.valueOf(high);
			} catch (Exception e) {
				temperatureBean.high = 1000;
			}
			String low = weatherBean.low.replace("°C", "").replace("℃", "");
			try {
				temperatureBean.low = Integer.valueOf(low);
			} catch (Exception e) {
				temperatureBean.low = 1000;
			}
			temperatureBean.weatherTypeResId = WeatherIconMapper.weatherIcons[WeatherIconMapper
					.getWeatherCode(weatherBean.dayicon, weatherBean.daytype,isDaytime)];
			temperatureList.add(temperatureBean);
		}
		position++;
		if (position < weathersBean.weatherList.size()) {
			TemperatureBean temperatureBean = new TemperatureBean();
			WeatherBean weatherBean = weathersBean.weatherList.get(position);
			temperatureBean.date = weatherBean.date.replaceAll(dateSuffixRegex, "");
			String high = weatherBean.high.replace("°C", "").replace("℃", "");
			try {
				temperatureBean.high = Integer.valueOf(high);
			} catch (Exception e) {
				temperatureBean.high = 1000;
			}
			String low = weatherBean.low.replace("°C", "").replace("℃", "");
			try {
				temperatureBean.low = Integer.valueOf(low);
			} catch (Exception e) {
				temperatureBean.low = 1000;
			}
			temperatureBean.weatherTypeResId = WeatherIconMapper.weatherIcons[WeatherIconMapper
					.getWeatherCode(weatherBean.dayicon, weatherBean.daytype,isDaytime)];
			temperatureList.add(temperatureBean);
		}
		position++;
		if (position < weathersBean.weatherList.size() ) {
			TemperatureBean temperatureBean = new TemperatureBean();
			WeatherBean weatherBean = weathersBean.weatherList.get(position);
			temperatureBean.date = weatherBean.date.replaceAll(dateSuffixRegex, "");
			String high = weatherBean.high.replace("°C", "").replace("℃", "");
			try {
				temperatureBean.high = Integer.valueOf(high);
			} catch (Exception e) {
				temperatureBean.high = 1000;
			}
			String low = weatherBean.low.replace("°C", "").replace("℃", "");
			try {
				temperatureBean.low = Integer.valueOf(low);
			} catch (Exception e) {
				temperatureBean.low = 1000;
			}
			temperatureBean.weatherTypeResId = WeatherIconMapper.weatherIcons[WeatherIconMapper
					.getWeatherCode(weatherBean.dayicon, weatherBean.daytype,isDaytime)];
			temperatureList.add(temperatureBean);
		}
		temperatureView.setTemperature(temperatureList);
	}

}
