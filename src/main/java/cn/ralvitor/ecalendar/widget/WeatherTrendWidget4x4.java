/*
 * Drives a home-screen weather widget that shows the chosen city, current conditions, air quality
 * or alarm text, a month and lunar date line, and a six-slot forecast with a drawn temperature
 * trend image. Broadcasts arrive in onReceive, which stores the context and, for update, refresh
 * and time-related actions, calls initCalendarAndCity. That method starts a worker thread running
 * loadWeatherData, which fills the shared text and icon fields and posts messages to
 * messageHandler. The handler's redraw message calls updateWidgets on the handler's thread, which
 * builds RemoteViews for every placed instance from those fields. The change-city action cycles
 * through cached cities on its own thread, then broadcasts a weather update that leads back into
 * onReceive.
 */
package cn.ralvitor.ecalendar.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.MainCalendarFragment;
import cn.ralvitor.ecalendar.bean.TemperatureBean;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.WeatherIconMapper;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.weather.WeatherLoader;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.manager.ImageDownloader;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.weather.TemperatureView;
import cn.weather.cool.R;


import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

/*
 * Class:widget的广播接收器，并负责widget的刷新
 */
public class WeatherTrendWidget4x4 extends AppWidgetProvider {

	/**
	 * Rebuilt for each widget id inside updateWidgets, so the field only holds the views built for
	 * the last instance.
	 */
	private RemoteViews remoteViews = null;
	/**
	 * Display values written by loadWeatherData on a worker thread and read by updateWidgets when
	 * the redraw message is handled; each starts empty, so a redraw before any load shows blank
	 * text.
	 */
	private String cityName = "";
	private String airQualityText = "";
	private String alarmText = "";
	private String warningImageUrl = "";
	private String weatherText = "";
	private String currentTempText = "";
	private String pm25Text = "";
	private String pm10Text = "";
	/**
	 * Stays 0 until loadWeatherData assigns an icon from WeatherIconMapper or the no-data
	 * drawable.
	 */
	private int weatherIconRes = 0;
	/**
	 * Today's date with a 1-based month, set by initCalendarAndCity and used for the month and
	 * lunar line.
	 */
	private int currentYear;
	private int currentMonth;
	private int currentDay;
	/**
	 * Context of the most recent broadcast, assigned at the top of onReceive; the handler, the
	 * worker threads and the loaders all read it, so onReceive must run before any of them.
	 */
	private Context context;
	/**
	 * Latest forecast. updateWidgets replaces a null value with an empty WeathersBean, so the
	 * forecast loop then draws nothing.
	 */
	private WeathersBean weathersBean = null;
	/**
	 * Last file Uri chosen for the trend image on the file-based path; it keeps its value when
	 * neither trend file exists.
	 */
	Uri trendImageUri = null;
	/**
	 * Two bitmaps used in turn: each draw fills whichever one is missing or recycled and then
	 * recycles the other, so only one trend image is kept after a draw.
	 */
	Bitmap trendBitmap, trendBitmapAlt;
	/**
	 * Six view ids per row, indexed by forecast position; the forecast loop stops at six, so the
	 * index stays in range.
	 */
	private int[] weekViewIds = { R.id.week1, R.id.week2, R.id.week3, R.id.week4, R.id.week5, R.id.week6 };
	private int[] dayIconViewIds = { R.id.img_dayweather1, R.id.img_dayweather2, R.id.img_dayweather3, R.id.img_dayweather4, R.id.img_dayweather5, R.id.img_dayweather6 };
	private int[] dayTextViewIds = { R.id.dayweather1, R.id.dayweather2, R.id.dayweather3, R.id.dayweather4, R.id.dayweather5, R.id.dayweather6 };
	private int[] nightIconViewIds = { R.id.img_nightweather1, R.id.img_nightweather2, R.id.img_nightweather3, R.id.img_nightweather4, R.id.img_nightweather5, R.id.img_nightweather6 };
	private int[] nightTextViewIds = { R.id.nightweather1, R.id.nightweather2, R.id.nightweather3, R.id.nightweather4, R.id.nightweather5, R.id.nightweather6 };
	/**
	 * Set by the REFRESH broadcast before loading, so loadWeatherData does a network fetch and
	 * reports the outcome; only the handler clears it, when it shows the success, failure or
	 * no-network toast.
	 */
	private boolean refreshing = false;
	/**
	 * Both stores are fetched lazily on first use; widgetConfigStore holds each instance's
	 * background setting under the key "widget" plus its app widget id.
	 */
	private CalendarSettings cityConfigManager;
	private CalendarPreferences widgetConfigStore;
	private CnNongLiManager nongLiManager;
	/**
	 * Message codes for messageHandler; worker threads send these so that toasts, activity starts
	 * and widget updates run on the handler's thread.
	 */
	private final int msgRedraw = 1;
	private final int msgOpenWeatherTab = 2;
	private final int msgOpenAddCity = 3;
	private final int msgWeatherUpdated = 4;
	private final int msgRefreshDone = 5;
	private final int msgRefreshFailed = 6;
	private final int msgNoNetwork = 7;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * provider.
     */
    Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msgRedraw:
				// Redraws every instance from the fields the last load filled in.
				updateWidgets(context.getApplicationContext());
				break;
			case msgOpenWeatherTab:
				Intent weatherTabIntent = new Intent(context, ECalendar.class);
				weatherTabIntent.putExtra(ECalendar.EXTRA_FROM_CLASS, WeatherTrendWidget4x4.class.getName());
				// ECalendar receives 2 here for the weather page and 3 in the add-city case below;
				// the trend image's click intent also sends 2.
				weatherTabIntent.putExtra("startActivityWhenFinish", 2);
				weatherTabIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The timestamp makes each action string distinct, so no two of these intents
				// compare equal.
				weatherTabIntent.setAction("action_weather2_" + System.currentTimeMillis());
				context.startActivity(weatherTabIntent);
				break;
			case msgOpenAddCity:
				Intent addCityIntent = new Intent(context, ECalendar.class);
				addCityIntent.putExtra(ECalendar.EXTRA_FROM_CLASS, WeatherTrendWidget4x4.class.getName());
				addCityIntent.putExtra("startActivityWhenFinish", 3);
				addCityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				addCityIntent.setAction("action_weather2_" + System.currentTimeMillis());
				context.startActivity(addCityIntent);
				break;
			case msgWeatherUpdated:
				// Broadcasting this action makes onReceive reload weather through
				// initCalendarAndCity, which is how a city switch reaches the display.
				BroadcastUtils.sendBroadcastAction(context, "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE");
				break;
			case msgRefreshDone:
				CommonUtils.showToast(context, R.string.getweathersuccess);
				// Each of the three outcome toasts clears refreshing, so later loads use the
				// cached path again.
				refreshing = false;
				break;
			case msgRefreshFailed:
				CommonUtils.showToast(context, R.string.getweathererror);
				refreshing = false;
				break;
			case msgNoNetwork:
				CommonUtils.showToast(context, "请打开网络连接!");
				refreshing = false;
				break;
			}
		}
	};
	/**
	 * Parses the string Build.VERSION.SDK; a value that cannot be parsed yields 0, which sends
	 * updateWidgets down the file-based image path.
	 */
	private int getSdkVersion() {
		int version = 0;
		try {
			version = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
		}
		return version;
	}
    /**
     * 公历转农历文字
     */
    private String getLunarDateText(int year,int month,int currentDay) {

        // Builds "MM/DD" followed by the lunar month and day names; calGongliToNongli returns the
        // lunar month at index 1 and the day at index 2, both 1-based, so 1 is subtracted to index
        // the name tables.
        long lunarDate[];
        String lunarText;
        StringBuffer sb=new StringBuffer();
        lunarDate = nongLiManager.calGongliToNongli(year,month,currentDay);
        lunarText =CnNongLiManager.lunarMonth[(int) lunarDate[1]-1]+ CnNongLiManager.lunarDate[(int) lunarDate[2]-1];
        sb.append(month);
        // Pads single-digit months, so month 3 becomes "03"; months 10 to 12 already have two
        // digits.
        if(month>0&&month<10){
            sb.insert(0, "0");
        }
        sb.append("/");
        sb.append(CommonUtils.formatTwoDigits(currentDay));
        sb.append(" ");
        sb.append(lunarText);
        return sb.toString() ;
    }
    private String getDayOfMonthLabel(Context context,String dayString){
    	// Expects a yyyyMMdd number; empty input or text that is not an integer gives an empty
    	// label.
    	if(TextUtils.isEmpty(dayString)){
    		return "";
    	}else{
    		try{
    			int dayInt=Integer.parseInt(dayString);
    			// Subtracting the year part leaves MMdd, and subtracting the month part leaves dd:
    			// last four digits 0315 give 315, then 15, followed by the day suffix string.
    			int day=dayInt-(dayInt/10000)*10000;
    			int monthDay=day-(day/100)*100;
    			return monthDay+context.getResources().getString(R.string.str_day);
    		}catch(NumberFormatException e){
    			return "";
    		}
    	}
    }
    private String getAirQualityLabel(String aqiString){
		// Maps an AQI value to a bracketed level name from weather_enviroment_level. Unparseable
		// input returns an empty string, values at or below 50 (negatives included) use level 0,
		// and values above 500 give just "[]".
		int aqi;
		try{
			aqi=Integer.parseInt(aqiString);
		}catch(Exception e){
			return "";
		}
		StringBuffer stringBuffer=new StringBuffer();
		stringBuffer.append("[");
		String[] weatherAirQuality = context.getResources()
				.getStringArray(R.array.weather_enviroment_level);
		// Each band includes its upper bound: 100 is level 1, 101 is level 2, and 301 through 500
		// is level 5.
		if (aqi <= 50) {// 0-50
			stringBuffer.append(weatherAirQuality[0]);
		} else if (aqi > 50 && aqi <= 100) {// 51-100
			stringBuffer.append(weatherAirQuality[1]);
		} else if (aqi > 100 && aqi <= 150) {// 101-150
			stringBuffer.append(weatherAirQuality[2]);
		} else if (aqi > 150 && aqi <= 200) {// 151-200
			stringBuffer.append(weatherAirQuality[3]);
		} else if (aqi > 200 && aqi <= 300) {// 201-300
			stringBuffer.append(weatherAirQuality[4]);
		} else if (aqi > 300 && aqi <= 500) {// 301-500
			stringBuffer.append(weatherAirQuality[5]);
		}
		stringBuffer.append("]");
		return stringBuffer.toString();
    }
	private String getWeekdayLabel(String[] weekdays,String dayString){
		// Returns the entry at DAY_OF_WEEK minus 1 of the supplied array, so index 0 is Sunday; a
		// missing or non-numeric date gives an empty string.
		String weekdayName="";
		Calendar calendar=Calendar.getInstance();
		try{
			int day=Integer.parseInt(dayString);
	    	// Splits yyyyMMdd into the year, a zero-based month and the day: day/100 minus
	    	// year*100 is the month, and day minus (day/100)*100 is the day of month.
	    	calendar.set(day/10000,day/100-day/10000*100-1,day-day/100*100);
			int dayOfWeek=calendar.get(Calendar.DAY_OF_WEEK)-1;
			weekdayName=weekdays[dayOfWeek%7];
		}catch(NumberFormatException e){
			weekdayName="";
		}
		return weekdayName;
	}
	/**
	 * Runs on a new thread because it queries the weather cache database; its results reach the UI
	 * only through handler messages.
	 */
	private void refreshCityList() {
		new Thread() {
			public void run() {
				String cityKey = CalendarSettings.getInstance(context.getApplicationContext()).getCityKey1();
				if (cityKey.equals("")) {// 未添加城市的情况
					messageHandler.sendEmptyMessage(msgOpenWeatherTab);
				} else {
					// 切换到当前城市的下一个城市
					boolean found = false;
					// Column 1 is compared with the city key, and columns 2 and 1 are passed to
					// setCityInfo, so each row holds one cached city.
					Cursor cursor = CalendarDbManager.getInstance(context.getApplicationContext()).queryWeatherCacheAll();
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							// Cycling needs at least two cached cities. With exactly one, the
							// add-city screen opens; with no rows or a null cursor, the weather
							// tab opens.
							if (cursor.getCount() > 1) {
								do {
									if (cursor.getString(1).equals(cityKey)) {
										found = true;
										break;
									}
								} while (cursor.moveToNext());
								// If the key was found, moveToNext fails on the last row and
								// moveToFirst wraps around. If the key was not found, the cursor
								// is past the end and found is false, so the city stays
								// unchanged.
								if (found
										&& (cursor.moveToNext() || cursor
												.moveToFirst())) {
									CalendarSettings.getInstance(context
											.getApplicationContext())
											.setCityInfo(
													cursor.getString(2),
													cursor.getString(1));
								}
								cursor.close();
								// Sent even when the key was not found, so the widget reloads for
								// whichever city is now set.
								messageHandler.sendEmptyMessage(msgWeatherUpdated);
							} else {
								cursor.close();
								messageHandler.sendEmptyMessage(msgOpenAddCity);
							}
						} else
							messageHandler.sendEmptyMessage(msgOpenWeatherTab);
					} else
						messageHandler.sendEmptyMessage(msgOpenWeatherTab);
					// Closes the cursor again on every path, including those that did not close it
					// above.
					if (cursor != null)
						cursor.close();
				}
			}
		}.start();
	}

	/**
	 * Shares the instance lock with loadWeatherData, so it waits for any load in progress before
	 * resetting the date and city; the new load runs on its own thread, so the broadcast returns
	 * quickly.
	 */
	private synchronized void initCalendarAndCity(Context current) {
		final Calendar calendar = Calendar.getInstance();
		currentYear = calendar.get(Calendar.YEAR);
		currentMonth = calendar.get(Calendar.MONTH) + 1;
		currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		if (cityConfigManager == null) {
			cityConfigManager = CalendarSettings.getInstance(current) ;
		}
		cityName = cityConfigManager.getCityName();
		// A fresh lunar converter on each call; getLunarDateText needs it, and in the shown paths
		// a redraw is only posted after this method has run.
		nongLiManager = new CnNongLiManager();
		
		new Thread() {
			@Override
			public void run() {
				// cityName is the field set above, while the city key is read again inside the
				// thread.
				loadWeatherData(cityName,cityConfigManager.getCityKey1());
			}
		}.start();		
	}
	private int[] getTrendViewSize (Context context){
		// Returns the full screen width and the screen height less 14 scaled units, both in
		// pixels, for use as the trend bitmap size.
		int[] sizes = new int[2];
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		sizes[0] = displayMetrics.widthPixels;
		sizes[1]= displayMetrics.heightPixels - CommonUtils.getScaledUnit(context) * 14;
        return sizes;
	}
	private synchronized void showWidgetDialog(Context context){
		if (widgetConfigStore == null) {
			widgetConfigStore = CalendarPreferences.getInstance(context);
		}
		// The dialog starts only while the stored flag is set.
		if(widgetConfigStore.isWidgetDialogShow()){
			Intent intent = new Intent(context,WidgetDialog.class);
			intent.setAction("widgetdialog"+System.currentTimeMillis());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	/**
	 * Builds and pushes one RemoteViews per placed instance of this provider, reading the fields
	 * filled by loadWeatherData; each pass also picks the background, draws the trend bitmap and
	 * sets three click targets.
	 */
	public void updateWidgets(Context current) {
		if (widgetConfigStore == null) {
			widgetConfigStore = CalendarPreferences.getInstance(current);
		}
		ComponentName componentName = new ComponentName(current, WeatherTrendWidget4x4.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(current);
		int appWidgetIds[] = appWidgetManager.getAppWidgetIds(componentName);
		for (int i = 0; i < appWidgetIds.length; i++) {
			remoteViews = new RemoteViews(current.getPackageName(), R.layout.widget_weathertrendwidget4x4);
			// The setting is one color character followed by an alpha value: "1128" means color 1
			// with alpha 128, which becomes 128*100/255 = 50 percent and selects widget_b_5.
			String widgetPref = widgetConfigStore.getStringPreference("widget" + appWidgetIds[i]);	
			if (!TextUtils.isEmpty(widgetPref)) {
				String color = widgetPref.substring(0,1);			
				String alphaString = "";
				if(widgetPref.length()>1)
					alphaString = widgetPref.substring(1,widgetPref.length());
				int alphaPercent = 0;
				try{
					// A missing or non-numeric alpha leaves 0 percent, which selects the plain
					// widget_0 background.
					alphaPercent = Integer.valueOf(alphaString);
					alphaPercent=alphaPercent*100/255;
				}catch (Exception e) {			
				}
				if (color.equals("0")) {
					if (alphaPercent != 0) {
						// Ten bands of about ten percent each: 1 to 14 is step 1, 15 to 24 is step
						// 2, up to 85 to 94 for step 9. Anything else, including 95 and above
						// (alpha 255 gives 100) or a negative value, falls to step 10.
						if (0 < alphaPercent && alphaPercent < 15) {
							remoteViews.setImageViewResource(R.id.widget_wt_bg, R.drawable.widget_w_1);
						}else if (14 < alphaPercent && alphaPercent < 25) {
							remoteViews.setImageViewResource(R.id.widget_wt_bg, R.drawable.widget_w_2);
						}else if (24 < alphaPercent && alphaPercent < 35) {
							remoteViews.setImageViewResource(R.id.widget_wt_bg, R.drawable.widget_w_3);
						}else if (34 < alphaPercent && alphaPercent < 45) {
							remoteViews.setImageViewResource(R.id.widget_wt_bg, R.drawable.widget_w_4);
						}else if (44 < alphaPercent && alphaPercent < 55) {
							remoteViews.setImageViewResource(R.id.widget_wt_bg, R.drawable.widget_w_5);
						}else if (54 < alphaPercent && alphaPercent < 65) {
							remoteViews.setImageViewResource(R.id.widget_wt_bg, R.drawable.widget_w_6);
						}else if (64 < alphaPercent && alphaPercent < 75) {
							remoteViews.setImageViewResource(R.id.widget_wt_bg, R.drawable.widget_w_7);
						}else if (74 < alphaPercent && alphaPercent < 85) {
							remoteViews.setImageViewResource(R.id.widget_wt_bg, R.drawable.widget_w_8);
						}else if (84 < alphaPercent && alphaPercent < 95) {
							remoteViews.setImageViewResource(R.id.widget_wt_bg, R.drawable.widget_w_9);
						}else {
							remoteViews.setImageViewResource(R.id.widget_wt_bg, R.drawable.widget_w_10);
						}
					}else{
						remoteViews.setImageViewResource(R.id.widget_wt_bg, R.drawable.widget_0);
					}
				} else if(color.equals("1")){
					if (alphaPercent != 0) {
						if (0 < alphaPercent && alphaPercent < 15) {
							remoteViews.setImageViewResource(R.id.widget_wt_bg, R.drawable.widget_b_1);
						}else if (14 < alphaPercent && alphaPercent < 25) {
							remoteViews.setImageViewResource(R.id.widget_wt_bg, R.drawable.widget_b_2);
						}else if (24 < alphaPercent && alphaPercent < 35) {
							remoteViews.setImageViewResource(R.id.widget_wt_bg, R.drawable.widget_b_3);
						}else if (34 < alphaPercent && alphaPercent < 45) {
							remoteViews.setImageViewResource(R.id.widget_wt_bg, R.drawable.widget_b_4);
						}else if (44 < alphaPercent && alphaPercent < 55) {
							remoteViews.setImageViewResource(R.id.widget_wt_bg, R.drawable.widget_b_5);
						}else if (54 < alphaPercent && alphaPercent < 65) {
							remoteViews.setImageViewResource(R.id.widget_wt_bg, R.drawable.widget_b_6);
						}else if (64 < alphaPercent && alphaPercent < 75) {
							remoteViews.setImageViewResource(R.id.widget_wt_bg, R.drawable.widget_b_7);
						}else if (74 < alphaPercent && alphaPercent < 85) {
							remoteViews.setImageViewResource(R.id.widget_wt_bg, R.drawable.widget_b_8);
						}else if (84 < alphaPercent && alphaPercent < 95) {
							remoteViews.setImageViewResource(R.id.widget_wt_bg, R.drawable.widget_b_9);
						}else {
							remoteViews.setImageViewResource(R.id.widget_wt_bg, R.drawable.widget_b_10);
						}
					}else{
						remoteViews.setImageViewResource(R.id.widget_wt_bg, R.drawable.widget_0);
					}
				}

			}
			else {
				// An instance with no setting gets the plain background, and the default "00"
				// (color 0, alpha 0) is saved for it.
				remoteViews.setImageViewResource(R.id.widget_wt_bg, R.drawable.widget_0);
				widgetConfigStore.setPreferenceString("widget" + appWidgetIds[i], "00");
			}
			remoteViews.setTextViewText(R.id.tv_wt_city, cityName);		
			// An alarm message takes the warning line first; otherwise the PM2.5 and PM10 readings
			// are shown, and with neither the line is hidden.
			if(TextUtils.isEmpty(alarmText)){
				if(TextUtils.isEmpty(pm25Text)){
					remoteViews.setViewVisibility(R.id.tv_wt_warning,View.GONE);
				}else{
					remoteViews.setViewVisibility(R.id.tv_wt_warning,View.VISIBLE);
					remoteViews.setTextViewText(R.id.tv_wt_warning,pm25Text+"   "+pm10Text);		
				}
			}else{
				remoteViews.setViewVisibility(R.id.tv_wt_warning,View.VISIBLE);
				remoteViews.setTextViewText(R.id.tv_wt_warning,alarmText);	
			}
			//设置月份、农历
            remoteViews.setTextViewText(R.id.tv_wt_month, getLunarDateText(currentYear, currentMonth, currentDay));
            //设置当前温度
            remoteViews.setTextViewText(R.id.tv_wt_curr_tmp, currentTempText);
            remoteViews.setTextViewText(R.id.tv_wt_weather_tmp, weatherText);
            remoteViews.setTextViewText(R.id.tv_wt_air, airQualityText);
            remoteViews.setImageViewResource(R.id.img_wt_weather, weatherIconRes);
            if(TextUtils.isEmpty(warningImageUrl)){
				remoteViews.setViewVisibility(R.id.iv_warning, View.GONE);					
			}else{
				remoteViews.setViewVisibility(R.id.iv_warning, View.VISIBLE);	
				Bitmap bitmap=ImageDownloader.loadBitmap(warningImageUrl, AppConstants.tempDir);
				remoteViews.setImageViewBitmap(R.id.iv_warning,bitmap);
			}
            final ArrayList<TemperatureBean> temperatures = new ArrayList<TemperatureBean>();
            ArrayList<WeatherBean> weatherList = new ArrayList<WeatherBean>();            
			// A null forecast becomes an empty bean, so the loop below runs zero times and the
			// trend has no points.
			if(this.weathersBean==null)
				this.weathersBean = new WeathersBean();
			weatherList.addAll(this.weathersBean.weatherList);
			int todayPosition = this.weathersBean.getTodayPosition();
			// When today's position is 0, yesterdayPosition is -1, which no loop index matches, so
			// no slot is labelled yesterday.
			int yesterdayPosition = todayPosition - 1;
			int size = weatherList.size();
			 // 星期几
            String[] zhouX = current.getResources().getStringArray(R.array.zhouX);
            // At most six slots are filled to match the six-entry view id arrays; with fewer days,
            // the remaining views keep their layout content.
            for (int j = 0; j < size && j < 6; j++) {                
            	WeatherBean weather = weatherList.get(j);
                if(j == yesterdayPosition) {
                	remoteViews.setTextViewText(weekViewIds[j], current.getResources().getString(R.string.yesterday));
                }else if(j == todayPosition) {
                	remoteViews.setTextViewText(weekViewIds[j], current.getResources().getString(R.string.today));
                }else{
                	remoteViews.setTextViewText(weekViewIds[j], getWeekdayLabel(zhouX, weatherList.get(j).date));
                }
                int dayIconRes=WeatherIconMapper.weatherIcons[WeatherIconMapper.getWeatherCode(weather.dayicon, weather.daytype, true)];
                remoteViews.setImageViewResource(dayIconViewIds[j], dayIconRes);
                String dayType=weather.daytype;
                // Type names longer than five characters keep their first four plus an ellipsis,
                // so a six-character name shows as five; names of five or fewer are shown whole.
                if(dayType.length()>5){
                	dayType=dayType.substring(0, 4)+"…";
                }
                remoteViews.setTextViewText(dayTextViewIds[j],dayType);
                String nightType=weather.nighttype;
                if(nightType.length()>5){
                	nightType=nightType.substring(0, 4)+"…";
                }
                remoteViews.setTextViewText(nightTextViewIds[j],nightType);
                int nightIconRes=WeatherIconMapper.weatherIcons[WeatherIconMapper.getWeatherCode(weather.nighticon, weather.nighttype, false)];
                remoteViews.setImageViewResource(nightIconViewIds[j], nightIconRes);
                
                TemperatureBean temperature=new TemperatureBean();
                temperature.date=getDayOfMonthLabel(current, weather.date);
                String high=CommonUtils.extractNumber(weather.high);
                // A high or low that CommonUtils.extractNumber cannot turn into an integer is
                // stored as 1000, and TemperatureView receives that value in place of a reading.
                try {
                	temperature.high=Integer.valueOf(high);
                } catch (Exception e) {
                	temperature.high=1000;
                }
                String low=CommonUtils.extractNumber(weather.low);
                try {
                	temperature.low=Integer.valueOf(low);
                } catch (Exception e) {
                	temperature.low=1000;
                }
                temperatures.add(temperature);
            }
            //获取温度趋势图
            int[] trendSize = getTrendViewSize(current);
            // width is the screen width and height the screen height minus 14 scaled units, the
            // trend bitmap's width and height.
            int width = trendSize[0];
			int height = trendSize[1];
			// A non-positive width breaks out of the instance loop, so this and any later
			// instances are not pushed; a non-positive height returns from the method.
			if(width <= 0){
				break;
			}
			if(height <= 0){
				return;
			}
			// The view is never attached to a window: it is given its size, laid out and drawn
			// straight onto a bitmap's canvas.
			final TemperatureView trendView = new TemperatureView(current, null);
			trendView.setWidgetBoolean(true);
			trendView.setData(temperatures, todayPosition);
			
			
			// Draws into whichever buffer is absent and recycles the other only afterwards, so
			// consecutive draws alternate between trendBitmap and trendBitmapAlt. The bitmap just
			// handed to remoteViews is never the one recycled.
			if(trendBitmap == null || trendBitmap.isRecycled()) {
				trendBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(trendBitmap);
				trendView.setViewSize(width, height);
				trendView.layout(0, 0, width, height);
				trendView.draw(canvas);
				trendBitmap = Bitmap.createScaledBitmap(trendBitmap, width, height, true);
				// On API level 14 and up with external storage mounted, the bitmap goes into the
				// RemoteViews directly; otherwise it is written to a PNG and the widget is pointed
				// at the file Uri.
				if(getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && ImageDownloader.isSdCardMounted()){//android4.0以上版本
					remoteViews.setImageViewBitmap(R.id.img_wt_trendView,trendBitmap);
				}else{
					// saveTrendBitmap switches between two file names. The first name is preferred
					// if both exist, and if neither exists trendImageUri keeps its previous value.
					saveTrendBitmap(trendBitmap);
					File file1 = new File(AppConstants.widgetDir + "wdathertrend1.png");
					File file2 = new File(AppConstants.widgetDir + "wdathertrend2.png");
					if(file1.exists()){
						trendImageUri = Uri.fromFile(file1);
					}else if(file2.exists()){
						trendImageUri = Uri.fromFile(file2);
					}
					if(trendImageUri != null)
						remoteViews.setImageViewUri(R.id.img_wt_trendView, trendImageUri);
				}
				if(trendBitmapAlt != null){
					trendBitmapAlt.recycle();
					trendBitmapAlt = null;
				}
			}else{
				// When trendBitmapAlt is also present, no new trend image is set for this
				// instance.
				if(trendBitmapAlt == null || trendBitmapAlt.isRecycled()){
					trendBitmapAlt = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(trendBitmapAlt);
					trendView.setViewSize(width, height);
					trendView.layout(0, 0, width, height);
					trendView.draw(canvas);
					trendBitmapAlt = Bitmap.createScaledBitmap(trendBitmapAlt, width, height, true);
					if(getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && ImageDownloader.isSdCardMounted()){//android4.0以上版本
						remoteViews.setImageViewBitmap(R.id.img_wt_trendView,trendBitmapAlt);
					}else{
						saveTrendBitmap(trendBitmapAlt);
						File file1 = new File(AppConstants.widgetDir + "wdathertrend1.png");
						File file2 = new File(AppConstants.widgetDir + "wdathertrend2.png");
						if(file1.exists()){
							trendImageUri = Uri.fromFile(file1);
						}else if(file2.exists()){
							trendImageUri = Uri.fromFile(file2);
						}
						if(trendImageUri != null)
							remoteViews.setImageViewUri(R.id.img_wt_trendView, trendImageUri);
					}
					if(trendBitmap != null){
						trendBitmap.recycle();
						trendBitmap = null;
					}
				}
			}
			// The trend image opens ECalendar with startActivityWhenFinish 2; the timestamped
			// action makes PendingIntent.getActivity create a new pending intent rather than match
			// an earlier one with request code 0.
			Intent weatherDetailIntent = new Intent(current, ECalendar.class);
			weatherDetailIntent.putExtra("startActivityWhenFinish", 2);
			weatherDetailIntent.setAction("action_weather2_" + System.currentTimeMillis());
			weatherDetailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent weatherDetailPendingIntent = PendingIntent.getActivity(current, 0, weatherDetailIntent, 0);
			remoteViews.setOnClickPendingIntent(R.id.img_wt_trendView, weatherDetailPendingIntent);
			
			// The refresh and change buttons send these action strings as broadcasts, and
			// onReceive has matching REFRESH and CHANGE branches.
			Intent refreshWeatherIntent = new Intent("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHERTRENDWIDGET4x4.REFRESH");
			PendingIntent refreshWeatherPendingIntent = PendingIntent.getBroadcast(current, 0, refreshWeatherIntent, 0);
			remoteViews.setOnClickPendingIntent(R.id.wt_refresh, refreshWeatherPendingIntent);
			
			Intent changeCityIntent = new Intent("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHERTRENDWIDGET4x4.CHANGE");
			PendingIntent changeCityPendingIntent = PendingIntent.getBroadcast(current, 0, changeCityIntent, 0);
			remoteViews.setOnClickPendingIntent(R.id.wt_change, changeCityPendingIntent);
			
			try{
				// A failure to push one instance is printed, and the loop goes on to the next.
				AppWidgetManager.getInstance(current).updateAppWidget(appWidgetIds[i], remoteViews);
			}catch(Exception e){
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * Writes the bitmap as a PNG under AppConstants.widgetDir and switches names each call: if
	 * file 1 existed the image goes to file 2, if file 2 existed it goes to file 1, and if both or
	 * neither existed it goes to file 1. Old files are deleted first and any I/O error is ignored,
	 * which may leave no file at all.
	 */
	public void saveTrendBitmap(Bitmap bitmap){
		int fileNumber=1;
		File file1 = new File(AppConstants.widgetDir + "wdathertrend1.png");
		File file2 = new File(AppConstants.widgetDir + "wdathertrend2.png");
		// Creates the widget directory on first use so that the file creation below can succeed.
		File parent=file1.getParentFile();
		if(!parent.exists()){
			parent.mkdirs();		
		}
		if(file1.exists()){
			file1.delete();
			fileNumber=2;
		}
		if(file2.exists()){
			file2.delete();
			fileNumber=1;
		}
		FileOutputStream outStream = null;
		try {
			if(fileNumber==1){
				file1.createNewFile();
				outStream = new FileOutputStream(file1);
			}else{
				file2.createNewFile();
				outStream = new FileOutputStream(file2);
			}			
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.flush();
			outStream.close();
		} catch (Exception e) {
		}
	}
	/**
	 * Fills the display fields for one city and then posts a redraw. It holds the instance lock
	 * for the whole load, so calls from separate threads run one at a time.
	 */
	public synchronized void loadWeatherData(String cityName,String cityKey){
		// A missing city name or key shows a prompt to add a city instead of loading.
		if(cityName.equals("")||cityKey.equals("")){
			weatherText="暂无数据";
			this.cityName = "点击添加天气城市";
			messageHandler.sendEmptyMessage(msgRedraw);
		}else{
			// In refresh mode the network is checked first and fetchWeather is used; a missing
			// connection or a fetch error ends the call after posting the matching message, which
			// also clears refreshing.
			if(refreshing){
				// Treated as offline only when both HttpManager checks are false.
				if(!HttpManager.isNetworkConnected(context.getApplicationContext()) && !HttpManager.isWifi(context.getApplicationContext()) ){
					messageHandler.sendEmptyMessage(msgNoNetwork);
					return;
				}
				try {
					weathersBean = WeatherLoader.fetchWeather(context, cityName, cityKey);
				} catch (Exception e) {
					messageHandler.sendEmptyMessage(msgRefreshFailed);
					return;
				}
			}else{
				// Normal loads use getWeather and fall back to the cached copy for the key; if
				// both throw, weathersBean keeps whatever it held before.
				try {
					weathersBean = WeatherLoader.getWeather(context.getApplicationContext(),cityName,cityKey);
				} catch (Exception e) {
					e.printStackTrace();
					try {
						weathersBean = WeatherLoader.getCachedWeather(context.getApplicationContext(), cityKey);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
			// A null result is replaced with an empty bean, so the size check below takes the
			// error branch.
			if(weathersBean == null){
				weathersBean = new WeathersBean();
			}
			if (weathersBean.weatherList.size()>0) {
				int todayPosition=weathersBean.getTodayPosition();
				// A today position past the end of the list gives the no-data text and icon, while
				// the alarm and redraw steps below still run.
				if(todayPosition<weathersBean.weatherList.size()){
					WeatherBean weather = weathersBean.weatherList.get(todayPosition);
					boolean isDay=CommonUtils.isDaytime(weather);
					// The observed type, when present, is preferred over the forecast's day or
					// night type, which CommonUtils.isDaytime chooses between.
					if(!TextUtils.isEmpty(weathersBean.observeType)){
						weatherText=weathersBean.observeType;
					}else{
						weatherText=isDay?weather.daytype:weather.nighttype;
					}
					currentTempText=weathersBean.wendu+"°";
					// Strips "°C" and "℃", so a low of "20℃" and a high of "28℃" append " 20/28°"
					// to the weather type.
					String high=weather.high.replace("°C", "").replace("℃", "");
					String low=weather.low.replace("°C", "").replace("℃", "");
					weatherIconRes=WeatherIconMapper.weatherIcons[WeatherIconMapper.getWeatherCode(weathersBean.observeIcon, weathersBean.observeType, isDay)];
					weatherText+=" "+low+"/"+high+"°";
					if(weathersBean.environment!=null){
						// The number is followed by its bracketed level: aqi "75" gives "75", then
						// "[", the level 1 name and "]".
						airQualityText=weathersBean.environment.aqi+getAirQualityLabel(weathersBean.environment.aqi);
						pm25Text="PM2.5:"+weathersBean.environment.pm25;
						pm10Text="PM10:"+weathersBean.environment.pm10;
					}else{
						airQualityText="";
						pm25Text="";
						pm10Text="";
					}
				}else{
					weatherText="暂无数据";
					weatherIconRes=R.drawable.weather_no;
				}
				// The alarm text and image URL are assigned only when an alarm is present.
				if(weathersBean.alarmBean!=null){					
					alarmText = weathersBean.alarmBean.alarmType +
							weathersBean.alarmBean.alarmDegree +
							context.getApplicationContext().getString(
									R.string.weather_alarm_yujing);
					warningImageUrl=weathersBean.alarmBean.imgUrl;
				}
				// The redraw is posted before the success toast, and the handler runs messages in
				// order, so the widget updates first.
				messageHandler.sendEmptyMessage(msgRedraw);
				if(refreshing){
					messageHandler.sendEmptyMessage(msgRefreshDone);
				}
			}else{
				// An empty forecast uses the application context's error string and the no-weather
				// icon; in refresh mode, the failure toast follows the redraw.
				weatherText=ApplicationManager.appContext.getString(R.string.getweathererror);
				weatherIconRes=R.drawable.weather_no;
				messageHandler.sendEmptyMessage(msgRedraw);
				if(refreshing){
					messageHandler.sendEmptyMessage(msgRefreshFailed);
				}	
			}
		}
	}
	
	/**
	 * Handles widget lifecycle, update, time and button broadcasts. The context is stored first
	 * because the handler and every later method read that field.
	 */
	@Override
	public void onReceive(Context cxt, Intent intent) {
		context = cxt;
		Context current = cxt.getApplicationContext();
		String action = intent.getAction();
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
			// Removes the background setting stored for the deleted instance.
			int deletedWidgetId = Integer.valueOf(intent.getExtras().get(AppWidgetManager.EXTRA_APPWIDGET_ID).toString());
			if (widgetConfigStore == null) {
				widgetConfigStore = CalendarPreferences.getInstance(cxt);
			}
			widgetConfigStore.removePreference("widget" + deletedWidgetId);
		} else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
			// When the provider is disabled, the first trend file found is deleted (the else-if
			// removes only one) and both bitmaps are recycled.
			File file1 = new File(AppConstants.widgetDir + "wdathertrend1.png");
			File file2 = new File(AppConstants.widgetDir + "wdathertrend2.png");
			if(file1.exists())
			   file1.delete();
			else if(file2.exists())
			   file2.delete();
			if(trendBitmap != null){
				trendBitmap.recycle();
				trendBitmap = null;
			}
			if(trendBitmapAlt != null){
				trendBitmapAlt.recycle();
				trendBitmapAlt = null;
			}
		}

		ComponentName componentName = new ComponentName(current, WeatherTrendWidget4x4.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(current);
		int appWidgetIds[] = appWidgetManager.getAppWidgetIds(componentName);
		// Every action below needs at least one placed instance; with none, the method stops here,
		// after the delete and disable handling above.
		if (appWidgetIds.length <= 0) {
			return;
		}
		
		// A system update clears one trend file and both bitmaps, so the next draw starts again in
		// trendBitmap, and then reloads.
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			File file1 = new File(AppConstants.widgetDir + "wdathertrend1.png");
			File file2 = new File(AppConstants.widgetDir + "wdathertrend2.png");
			if(file1.exists()){
				file1.delete();
			}else if(file2.exists()){
				file2.delete();
			}
			if(trendBitmap != null){
				trendBitmap.recycle();
				trendBitmap = null;
			}
			if(trendBitmapAlt != null){
				trendBitmapAlt.recycle();
				trendBitmapAlt = null;
			}
			initCalendarAndCity(current);
		}else if (action.equals("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHERTRENDWIDGET4x4.UPDATE")) {
			initCalendarAndCity(current);			
			// This custom update may also open the widget dialog, depending on the stored flag.
			showWidgetDialog(context);
		}else if (action.equals("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE")
				|| action.equals("android.intent.action.DATE_CHANGED")
				|| action.equals("cn.ralvitor.ecalendar.longshi_ACTION_ETOUCH_WIDGET_SCREEN_ON")
				|| action.equals("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_TimeChanged")) {												
			initCalendarAndCity(current);
		} else if (action.equals("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHERTRENDWIDGET4x4.REFRESH")) {
			// Must be set before initCalendarAndCity, whose worker thread reads it to choose the
			// network fetch.
			refreshing = true;
			initCalendarAndCity(current);
		} else if (action.equals("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHERTRENDWIDGET4x4.CHANGE")) {
			// Flags the calendar fragment to reload weather, then cycles to the next cached city
			// on a background thread.
			MainCalendarFragment.needWeatherReload = true ;
			refreshCityList();
		}
	}
}
