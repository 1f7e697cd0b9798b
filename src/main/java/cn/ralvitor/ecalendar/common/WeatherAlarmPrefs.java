/*
 * Keeps weather-alarm notification bookkeeping in a SharedPreferences file of its own. It holds
 * one shared YearMonthDate string and, for each city key, the last alarm and last weather strings,
 * under keys made by prefixing that city key. Each setter commits synchronously through the single
 * editor created in the constructor, and clear wipes the whole file.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class WeatherAlarmPrefs {

	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	private String prefFileName = "MyPreferencesJustForWeatherAlarm";

	public WeatherAlarmPrefs(Context context) {
		// On API 11 and above, MODE_MULTI_PROCESS makes getSharedPreferences recheck the file, so
		// writes from other processes are seen when this object is created.
		prefs = context.getSharedPreferences(prefFileName,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                        Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public static WeatherAlarmPrefs create(Context context) {
		return new WeatherAlarmPrefs(context);
	}

	public String getYearMonthDate() {
		return prefs.getString("YearMonthDate", "");
	}

	public String getLastNotificationAlarm(String cityKey) {
		return prefs.getString("LastNotificationAlarm_"+cityKey, "");
	}

	public void setLastNotificationAlarm(String cityKey, String lastNotificationAlarm) {
		editor.putString("LastNotificationAlarm_"+cityKey, lastNotificationAlarm);
		editor.commit();
	}

	public String getLastNotificationWeather(String cityKey) {
		return prefs.getString("LastNotificationWeather_"+cityKey, "");
	}

	public void clear() {
		editor.clear();
		editor.commit();
	}

	public void setLastNotificationWeather(String cityKey, String lastNotificationWeather) {
		editor.putString("LastNotificationWeather_"+cityKey, lastNotificationWeather);
		editor.commit();
	}

	public void setYearMonthDate(String yearMonthDate) {
		editor.putString("YearMonthDate", yearMonthDate);
		editor.commit();
	}

}
