/*
 * Drives a 4x1 home-screen weather widget: onReceive records the context and maps each broadcast
 * to either a weather load or a city switch, both of which run on worker threads. loadWeather
 * tries the network first and falls back to the cache. It stores the result in the shared weathers
 * field and posts message 5, whose handler calls updateWidgets to redraw every placed instance.
 * switchCity moves the selected city through the cached cities and broadcasts a weather-updated
 * action, which returns through onReceive as another load. onReceive must set the context field
 * before either worker method runs, because the threads and the handler all read it.
 */
package cn.ralvitor.ecalendar.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.MainCalendarFragment;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.EventLogger;
import cn.ralvitor.ecalendar.common.WeatherIconMapper;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.weather.WeatherLoader;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;


import java.util.ArrayList;
import java.util.Calendar;

public class myWidget_weather4x1 extends AppWidgetProvider {
	/**
	 * Set on each onReceive call; the handler and both worker threads read it, so switchCity and
	 * loadWeather depend on onReceive having run first.
	 */
	private Context context;
	CalendarPreferences settings;
	/**
	 * Holds the last loaded forecast and stays null until a load succeeds. While it is null,
	 * updateWidgets hides the forecast row and shows the add prompt instead. A failed load keeps
	 * the previous value and only renames its city.
	 */
	WeathersBean weathers = null;
	static public String dialogAction="cn.ralvitor.ecalendar.longshi_com.example.android.weather4x1.DIALOG";
	/**
	 * Broadcast sent when the first forecast slot is tapped; onReceive answers it by calling
	 * switchCity.
	 */
	public static String changeCityAction = "cn.ralvitor.ecalendar.longshi_CN_ETOUCH_ECALENDAR_WEATHERWIDGET4x1_CHANGECITY";
	/**
	 * Carries worker-thread results back to the thread this handler was built on. Message 1 or 2
	 * shows a toast, and 3 broadcasts the weather-updated action so onReceive reloads. Message 4
	 * or 6 opens ECalendar with startActivityWhenFinish 3 or 2, and 5 redraws all widgets.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			Intent appIntent = null;
			switch (msg.what) {
			case 1:
				CommonUtils.showToast(context, context.getString(R.string.getweathering));
				break;
			case 2:
				CommonUtils.showToast(context, context.getString(R.string.getweathererror));
				break;
			case 3:
				// onReceive listens for this same action and reacts with loadWeather, so a city
				// switch ends in a redraw for the new city.
				BroadcastUtils.sendBroadcastAction(context,
						"cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE");
				break;
			case 4:
				appIntent = new Intent(context, ECalendar.class);
				appIntent.putExtra(ECalendar.EXTRA_WIDGET_NAME, myWidget_weather4x1.class.getName());
				appIntent.putExtra("startActivityWhenFinish", 3);
				appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appIntent.setAction("action_weather2_" + System.currentTimeMillis());
				context.startActivity(appIntent);
				break;
			case 5:
				updateWidgets(context);
				break;
			case 6:
				appIntent = new Intent(context, ECalendar.class);
				appIntent.putExtra(ECalendar.EXTRA_WIDGET_NAME, myWidget_weather4x1.class.getName());
				appIntent.putExtra("startActivityWhenFinish", 2);
				appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appIntent.setAction("action_weather2_" + System.currentTimeMillis());
				context.startActivity(appIntent);
				break;
			default:
				break;
			}
		};
	};

	public void switchCity() {
		new Thread() {
			@Override
			public void run() {
				// With no current city there is nothing to cycle from, so message 6 opens the app
				// instead.
				String currentCityKey = CalendarSettings.getInstance(context).getCityKey1();
				if (currentCityKey.equals("")) {
					handler.sendEmptyMessage(6);
					return;
				}
				// Column 1 of each cache row holds a city key and column 2 its name, as they are
				// passed to setCityInfo below.
				Cursor c = CalendarDbManager.getInstance(context).queryWeatherCacheAll();
				if (c != null && c.moveToFirst()) {
					if (c.getCount() > 1) {
						// switch to the city after the current one, wrapping around to the first
						do {
							if (c.getString(1).equals(currentCityKey)) {
								// moveToNext fails on the last row, so moveToFirst wraps around;
								// with cached keys A, B, C and current C, the new city is A.
								if (c.moveToNext() || c.moveToFirst()) {
									CalendarSettings.getInstance(context).setCityInfo(c.getString(2), c.getString(1));
								}
								break;
							}
						} while (c.moveToNext());
						c.close();
						// Sent even when the current key is not among the cached rows; the city
						// then stays unchanged and the reload simply refreshes it.
						handler.sendEmptyMessage(3);
					} else {
						c.close();
						// A single cached city leaves nothing to switch to, so the app opens with
						// startActivityWhenFinish 3 instead.
						handler.sendEmptyMessage(4);
					}
				} else {
					// A null or empty cache is handled the same way as having no current city.
					handler.sendEmptyMessage(6);
				}
				if (c != null)
					c.close();
			}
		}.start();
	}

	/**
	 * Redraws every placed instance: picks a background from the per-widget preference, fills up
	 * to five forecast slots from weathers, and attaches the click actions. It is synchronized on
	 * the provider, so redraws started by several messages run one at a time.
	 */
	public synchronized void updateWidgets(Context context) {
		// 初始化Remoteviews
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_weather4x1);
		if (settings == null) {
			settings = CalendarPreferences.getInstance(context);
		}
		String widgetPresentation;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context, myWidget_weather4x1.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int i = 0; i < appWidgetIds.length; ++i) {
			// Preference value per widget id: the first character is the style and the rest is an
			// opacity from 0 to 255.
			String key = "widget" + appWidgetIds[i];
			widgetPresentation = settings.getStringPreference(key);
			if (!TextUtils.isEmpty(widgetPresentation)) {
				String widgetStyle = widgetPresentation.substring(0, 1);
				String opacityString = "";
				if (widgetPresentation.length() > 1) {
					opacityString = widgetPresentation.substring(1, widgetPresentation.length());
				}
				int opacityInt = 0;
				try {
					// Scales the opacity to a percentage; for example, "0128" gives 128*100/255 =
					// 50. An unparsable or missing number leaves 0, which selects widget_0.
					opacityInt = Integer.valueOf(opacityString) * 100 / 255;
				} catch (Exception e) {
				}
				// 是否是0样式
				if (widgetStyle.equals("0")) {
					// Bands of ten percent pick the style 0 drawables: 1-14 gives widget_w_1,
					// 15-24 gives widget_w_2, and so on up to 85-94 for widget_w_9, with 95 or
					// more giving widget_w_10. So 50 selects widget_w_5.
					if (opacityInt == 0) {
						updateViews.setImageViewResource(R.id.img_widgetweather4x1, R.drawable.widget_0);
					} else if (0 < opacityInt && opacityInt < 15) {
						updateViews.setImageViewResource(R.id.img_widgetweather4x1, R.drawable.widget_w_1);
					} else if (14 < opacityInt && opacityInt < 25) {
						updateViews.setImageViewResource(R.id.img_widgetweather4x1, R.drawable.widget_w_2);
					} else if (24 < opacityInt && opacityInt < 35) {
						updateViews.setImageViewResource(R.id.img_widgetweather4x1, R.drawable.widget_w_3);
					} else if (34 < opacityInt && opacityInt < 45) {
						updateViews.setImageViewResource(R.id.img_widgetweather4x1, R.drawable.widget_w_4);
					} else if (44 < opacityInt && opacityInt < 55) {
						updateViews.setImageViewResource(R.id.img_widgetweather4x1, R.drawable.widget_w_5);
					} else if (54 < opacityInt && opacityInt < 65) {
						updateViews.setImageViewResource(R.id.img_widgetweather4x1, R.drawable.widget_w_6);
					} else if (64 < opacityInt && opacityInt < 75) {
						updateViews.setImageViewResource(R.id.img_widgetweather4x1, R.drawable.widget_w_7);
					} else if (74 < opacityInt && opacityInt < 85) {
						updateViews.setImageViewResource(R.id.img_widgetweather4x1, R.drawable.widget_w_8);
					} else if (84 < opacityInt && opacityInt < 95) {
						updateViews.setImageViewResource(R.id.img_widgetweather4x1, R.drawable.widget_w_9);
					} else {
						updateViews.setImageViewResource(R.id.img_widgetweather4x1, R.drawable.widget_w_10);

					}
				}
				// 是否是1样式
				else if (widgetStyle.equals("1")) {
					// Uses the same bands as style 0, with the widget_b drawables; a style other
					// than 0 or 1 sets no background here.
					if (opacityInt == 0) {
						updateViews.setImageViewResource(R.id.img_widgetweather4x1, R.drawable.widget_0);
					} else if (0 < opacityInt && opacityInt < 15) {
						updateViews.setImageViewResource(R.id.img_widgetweather4x1, R.drawable.widget_b_1);
					} else if (14 < opacityInt && opacityInt < 25) {
						updateViews.setImageViewResource(R.id.img_widgetweather4x1, R.drawable.widget_b_2);
					} else if (24 < opacityInt && opacityInt < 35) {
						updateViews.setImageViewResource(R.id.img_widgetweather4x1, R.drawable.widget_b_3);
					} else if (34 < opacityInt && opacityInt < 45) {
						updateViews.setImageViewResource(R.id.img_widgetweather4x1, R.drawable.widget_b_4);
					} else if (44 < opacityInt && opacityInt < 55) {
						updateViews.setImageViewResource(R.id.img_widgetweather4x1, R.drawable.widget_b_5);
					} else if (54 < opacityInt && opacityInt < 65) {
						updateViews.setImageViewResource(R.id.img_widgetweather4x1, R.drawable.widget_b_6);
					} else if (64 < opacityInt && opacityInt < 75) {
						updateViews.setImageViewResource(R.id.img_widgetweather4x1, R.drawable.widget_b_7);
					} else if (74 < opacityInt && opacityInt < 85) {
						updateViews.setImageViewResource(R.id.img_widgetweather4x1, R.drawable.widget_b_8);
					} else if (84 < opacityInt && opacityInt < 95) {
						updateViews.setImageViewResource(R.id.img_widgetweather4x1, R.drawable.widget_b_9);
					} else {
						updateViews.setImageViewResource(R.id.img_widgetweather4x1, R.drawable.widget_b_10);
					}
				}
			} else {
				updateViews.setImageViewResource(R.id.img_widgetweather4x1, R.drawable.widget_0);
				// A widget with no stored value is drawn with style 0 and opacity 0, and that
				// value is written back so later redraws read it.
				settings.setPreferenceString(key, "00");
			}
			if (weathers == null) {
				updateViews.setViewVisibility(R.id.ll_weather4x1_content, View.GONE);
				updateViews.setViewVisibility(R.id.tv_weather4x1_add, View.VISIBLE);
			} else {
				updateViews.setViewVisibility(R.id.ll_weather4x1_content, View.VISIBLE);
				updateViews.setViewVisibility(R.id.tv_weather4x1_add, View.GONE);
				if(weathers.weatherList.size()>0){
					int timeIds[] = {R.id.tv_weather4x1_one_time,R.id.tv_weather4x1_two_time,R.id.tv_weather4x1_three_time,R.id.tv_weather4x1_four_time,R.id.tv_weather4x1_five_time};
					int iconIds[] = {R.id.tv_weather4x1_one_icon,R.id.tv_weather4x1_two_icon,R.id.tv_weather4x1_three_icon,R.id.tv_weather4x1_four_icon,R.id.tv_weather4x1_five_icon};
					int tempIds[] = {R.id.tv_weather4x1_one_temp,R.id.tv_weather4x1_two_temp,R.id.tv_weather4x1_three_temp,R.id.tv_weather4x1_four_temp,R.id.tv_weather4x1_five_temp};
					int containerIds[] = {R.id.ll_weather4x1_one,R.id.ll_weather4x1_two,R.id.ll_weather4x1_three,R.id.ll_weather4x1_four,R.id.ll_weather4x1_five};
					int dayIds[] = {R.id.tv_du_one,R.id.tv_du_two,R.id.tv_du_three,R.id.tv_du_four,R.id.tv_du_five};
					ArrayList<WeatherBean>  futureWeather = new ArrayList<WeatherBean>();
					Calendar calendar = Calendar.getInstance();
					int weatherSize = weathers.weatherList.size();
					// futureWeather starts at today's entry; if getTodayPosition returns -1 it
					// stays empty, and every slot shows the weather_no placeholder.
					int pointer = weathers.getTodayPosition();
					if(pointer != -1){
						for(; pointer < weatherSize; pointer++){
							futureWeather.add(weathers.weatherList.get(pointer));
						}
					}
					// The slot count is capped by five and by the full list size, not by
					// futureWeather's size. Slot 0 is labelled with the city and slots 1 to 4 with
					// successive dates from tomorrow on, as the calendar moves forward one day per
					// pass.
					for(int slot=0;slot<weatherSize && slot<5;slot++){
						if(slot==0){
							updateViews.setTextViewText(timeIds[slot],weathers.city);
						}else {
							calendar.add(Calendar.DATE, 1);
							updateViews.setTextViewText(timeIds[slot],CommonUtils.formatDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DATE)));
						}
					}
					for(int slot=0;slot<weatherSize && slot<5;slot++){
						if(slot==0){
							// Tapping the first slot sends changeCityAction, which cycles to the
							// next cached city.
							Intent intent = BroadcastUtils.createBroadcastIntent(context, changeCityAction);
							PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, 0);
							updateViews.setOnClickPendingIntent(containerIds[slot], pending);
							
							if(futureWeather.size()>0){
								WeatherBean weather = futureWeather.get(slot);
								updateViews.setViewVisibility(dayIds[slot], View.VISIBLE);
								// Strips both spellings of the degree sign, so a low of "12°C" and
								// a high of "20℃" show as 12/20.
								updateViews.setTextViewText(tempIds[slot], weather.low.replace("°C", "").replace("℃","") +"/" + weather.high.replace("°C", "").replace("℃",""));
								boolean dayTime=CommonUtils.isDaytime(weather);
								// Today's icon comes from the observed conditions on weathers,
								// with a computed day or night flag. Later slots use each day's
								// own forecast icon, with the daytime flag fixed to true.
								updateViews.setImageViewResource(iconIds[slot],WeatherIconMapper.weatherIcons[WeatherIconMapper.getWeatherCode(weathers.observeIcon, weathers.observeType, dayTime)]);
							}else{
								updateViews.setViewVisibility(dayIds[slot], View.GONE);
								updateViews.setTextViewText(tempIds[slot], "");
								updateViews.setImageViewResource(iconIds[slot],R.drawable.weather_no);
							}
						}else{
							// A slot past the end of the data from today onward gets an empty
							// temperature, the placeholder icon and a hidden dayIds view.
							if(futureWeather.size()>slot){
								WeatherBean weather = futureWeather.get(slot);
								updateViews.setViewVisibility(dayIds[slot], View.VISIBLE);
								updateViews.setTextViewText(tempIds[slot], weather.low.replace("°C", "").replace("℃","") +"/" + weather.high.replace("°C", "").replace("℃",""));
								updateViews.setImageViewResource(iconIds[slot],WeatherIconMapper.weatherIcons[WeatherIconMapper.getWeatherCode(weather.dayicon, weather.daytype, true)]);
							}else{
								updateViews.setViewVisibility(dayIds[slot], View.GONE);
								updateViews.setTextViewText(tempIds[slot], "");
								updateViews.setImageViewResource(iconIds[slot],R.drawable.weather_no);
							}
						}
					}
				}
			}
			Intent openWeatherIntent = new Intent(context, ECalendar.class);
			openWeatherIntent.putExtra(ECalendar.EXTRA_WIDGET_NAME, this.getClass().getName());
			openWeatherIntent.putExtra("widget_action_key", "click_widget_w6_p2");
			openWeatherIntent.putExtra("startActivityWhenFinish", 2);
			// The timestamped action makes each intent differ under Intent.filterEquals. As a
			// result, PendingIntent.getActivity with request code 0 and flags 0 creates a new
			// pending intent instead of returning an earlier one with old extras.
			openWeatherIntent.setAction("action_weather2_" + System.currentTimeMillis());
			openWeatherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent openWeatherPendingIntent = PendingIntent.getActivity(context, 0, openWeatherIntent, 0);
			updateViews.setOnClickPendingIntent(R.id.img_widgetweather4x1, openWeatherPendingIntent);
			appWidgetManager.updateAppWidget(appWidgetIds[i], updateViews);
		}
	}

	/**
	 * Loads on a worker thread and always ends by posting message 5, so the widget redraws even
	 * when nothing new was loaded.
	 */
	public synchronized void loadWeather(final String cityName, final String cityKey) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				WeathersBean loadedWeathers = null;
				CommonUtils.log(cityName+cityKey);
				// The network is tried only when both the name and the key are set; if it throws,
				// the cache for the key is used.
				if (!cityName.equals("") && !cityKey.equals("")) {
					try {
						loadedWeathers = WeatherLoader.getWeather(context, cityName, cityKey);
					} catch (Exception ex) {
						ex.printStackTrace();
						try {
							loadedWeathers = WeatherLoader.getCachedWeather(context, cityKey);
						} catch (Exception nex) {
							nex.printStackTrace();
							loadedWeathers = null;
						}
					}
				}
					// This second cache attempt also covers the case where the network was skipped
					// because the name or key was empty.
					if (loadedWeathers == null)
						loadedWeathers = WeatherLoader.getCachedWeather(context, cityKey);
					// With no data at all, the previous forecast is kept but relabelled with the
					// requested city name.
					if (loadedWeathers == null) {
						if (weathers != null) {
							weathers.city = cityName;
						}
					} else
						weathers = loadedWeathers;
					handler.sendEmptyMessage(5);
				}
		}).start();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Stored for the handler and the worker threads started below.
		this.context = context;
		String action = intent.getAction();
		AppWidgetManager manager = AppWidgetManager.getInstance(this.context);
		// 获得所有此AppWidget的标识，数组类型(APPWidget可以创建多个)
		ComponentName thisWidget = new ComponentName(this.context, myWidget_weather4x1.class);
		int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
		// Every action except a deletion is ignored while no instance of this widget is placed.
		if (appWidgetIds.length <= 0 && !action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED))
			return;
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
			EventLogger.logError(this.context, "disable_widget_w6");
			// The deleted instance's id is read from the appWidgetId extra, and its style and
			// opacity preference is removed.
			int removeWidgetId = Integer.valueOf(intent.getExtras().get("appWidgetId").toString());
			if (settings == null) {
				settings = CalendarPreferences.getInstance(context);
			}
			settings.removePreference("widget" + removeWidgetId);
		} else if (action.equals("cn.ralvitor.ecalendar.longshi_ACTION_ETOUCH_WIDGET_SCREEN_ON")) {
			loadWeather(CalendarSettings.getInstance(this.context).getCityName(), CalendarSettings.getInstance(this.context).getCityKey1());
		} else if (action.equals(changeCityAction)) {
			// Flags the main calendar screen to reload weather, since switchCity may change the
			// selected city.
			MainCalendarFragment.needWeatherReload=true;
			EventLogger.logError(this.context, "click_widget_w6_p1");
			switchCity();
		} else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			EventLogger.logError(this.context, "enable_widget_w6");
			loadWeather(CalendarSettings.getInstance(this.context).getCityName(), CalendarSettings.getInstance(this.context).getCityKey1());
		} else if (action.equals("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE")
				|| action.equals("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.AUTO_LOCATION_CHANGED")
				||action.equals("android.intent.action.TIME_SET")
				||action.equals("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_TimeChanged")) {
			loadWeather(CalendarSettings.getInstance(this.context).getCityName(), CalendarSettings.getInstance(this.context).getCityKey1());
		}else if(action.equals(dialogAction)){
			loadWeather(CalendarSettings.getInstance(this.context).getCityName(), CalendarSettings.getInstance(this.context).getCityKey1());
			if (settings == null) {
				settings = CalendarPreferences.getInstance(context);
			}
			// The weather load starts first; WidgetDialog is then shown only when the preference
			// enables it.
			if(settings.isWidgetDialogShow()){
				Intent dialogIntent = new Intent(context, WidgetDialog.class);
				dialogIntent.setAction("widgetdialog"+System.currentTimeMillis());
				dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(dialogIntent);
			}
		}
	}
}
