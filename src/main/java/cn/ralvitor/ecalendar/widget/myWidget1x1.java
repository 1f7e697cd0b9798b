/*
 * A 1x1 widget provider that shows the two-digit day of month and the lunar month and day names.
 * On the update, date-change, phone-state, screen-on and time-changed broadcasts, onReceive
 * recomputes the date on the receiving thread with loadLunarDate and then calls updateWidget,
 * which draws every placed instance of this provider. On deletion, it removes the "widget" plus id
 * preference.
 */
package cn.ralvitor.ecalendar.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.EventLogger;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.weather.cool.R;

import java.util.Calendar;

public class myWidget1x1 extends AppWidgetProvider {
	private RemoteViews remoteViews = null;
	private int gregorianYear;
	private int gregorianMonth;
	private int gregorianDay;
	private int lunarMonthIndex;
	private int lunarDayIndex;
	private String lunarMonthName;
	private String lunarDayName;
	private CnNongLiManager nongLiManager;
	CalendarPreferences settingsHelper;

	/**
	 * Fills the fields that updateWidget reads, so it must run first. Calendar.MONTH is 0-based,
	 * hence the +1. A nonzero lunar[6] marks a leap month, which gets the "闰" prefix.
	 */
	private void loadLunarDate() {
		nongLiManager = new CnNongLiManager();
		Calendar calendar = Calendar.getInstance();
		gregorianYear = calendar.get(Calendar.YEAR);
		gregorianMonth = calendar.get(Calendar.MONTH) + 1;
		gregorianDay = calendar.get(Calendar.DAY_OF_MONTH);

		long lunar[] = nongLiManager.calGongliToNongli(gregorianYear, gregorianMonth, gregorianDay);
		lunarMonthIndex = (int) lunar[1];
		lunarDayIndex = (int) lunar[2];
		lunarMonthName = ((int) lunar[6] == 0 ? CnNongLiManager.lunarMonth[lunarMonthIndex - 1] : "闰"
				+ CnNongLiManager.lunarMonth[lunarMonthIndex - 1]);
		lunarDayName = CnNongLiManager.lunarDate[lunarDayIndex - 1];
	}

	/**
	 * Pads to two characters for values 0–9: 7 gives "07" and 12 gives "12".
	 */
	public String padTwoDigits(int n) {
		return n > 9 ? n + "" : "0" + n;
	}

	public void updateWidget(Context context) {
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_1x1);
		if (settingsHelper == null) {
			settingsHelper = CalendarPreferences.getInstance(context);
		}
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, myWidget1x1.class));
		// The same RemoteViews is refilled and sent to each widget id in turn.
		for (int i = 0; i < appWidgetIds.length; i++) {
			String gregorianHtml = "<font face='font-family'>" + padTwoDigits(gregorianDay) + "</font>";
			remoteViews.setTextViewText(R.id.tv_widget1x1_gongli, Html.fromHtml(gregorianHtml));
			String lunarHtml = "<font face='font-family'>" + lunarMonthName + lunarDayName + "</font>";
			remoteViews.setTextViewText(R.id.tv_widget1x1_nongli, Html.fromHtml(lunarHtml));
			Intent intent = new Intent(context, ECalendar.class);
			intent.putExtra(ECalendar.EXTRA_WIDGET_CLASS, this.getClass().getName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A unique action per build keeps PendingIntents with request code 0 from being
			// matched and reused with stale extras.
			intent.setAction("mywidget1x1" + System.currentTimeMillis());
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			remoteViews.setOnClickPendingIntent(R.id.tv_widget1x1_click, pendingIntent);
			appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Unlike the larger widget, this branch does not return. The deleted action matches no
		// later branch, so it only goes on to check the instance count.
		if (action.equals("android.appwidget.action.APPWIDGET_DELETED")) {
			EventLogger.logError(context, "disable_widget_w8");
			Bundle bundle = intent.getExtras();
			int id = Integer.valueOf(bundle.get("appWidgetId").toString());
			if (settingsHelper == null) {
				settingsHelper = CalendarPreferences.getInstance(context);
			}
			settingsHelper.removePreference("widget" + id);
		}

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, myWidget1x1.class));
		if (appWidgetIds.length <= 0)
			return;

		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			EventLogger.logError(context, "enable_widget_w8");
			loadLunarDate();
			updateWidget(context);
		} else if (action.equals("android.intent.action.DATE_CHANGED")
				|| action.equals("android.intent.action.PHONE_STATE") ||
				action.equals("cn.ralvitor.ecalendar.longshi_ACTION_ETOUCH_WIDGET_SCREEN_ON")
				|| action.equals("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_TimeChanged")) {
			loadLunarDate();
			updateWidget(context);
		}
	}
}
