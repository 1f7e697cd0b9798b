package cn.ralvitor.ecalendar.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.EventLogger;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.weather.cool.R;

import java.util.Calendar;

/**
 * 4x3 month widget: this month's title with its lunar month, then six week rows of seven days,
 * each day with its lunar day (the lunar month name on the first day of a lunar month). Today is
 * marked. The background transparency comes from the "widget"+id preference that
 * ConfigureMonthActivity writes (style digit, then alpha 0..255). Like the other widgets, all work
 * happens in onReceive.
 */
public class myWidget_Month extends AppWidgetProvider {
	public static final String ACTION_UPDATE = "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.MONTHWIDGET.UPDATE";

	private static final int TODAY_COLOR = 0x66FF8C00;

	private CalendarPreferences settingsHelper;

	/**
	 * Lunar day text of a date: the lunar month name (with 闰 for a leap month) on the first day
	 * of a lunar month, else the lunar day name.
	 */
	static String lunarDayText(CnNongLiManager nongLiManager, int year, int month, int day) {
		long[] lunar = nongLiManager.calGongliToNongli(year, month, day);
		int lunarMonth = (int) lunar[1];
		int lunarDay = (int) lunar[2];
		if (lunarDay == 1) {
			return ((int) lunar[6] == 0 ? "" : "闰") + CnNongLiManager.lunarMonth[lunarMonth - 1];
		}
		return CnNongLiManager.lunarDate[lunarDay - 1];
	}

	/**
	 * Alpha 0..255 stored after the style digit; 255 (opaque) when nothing or no number is stored.
	 */
	static int backgroundAlpha(String pref) {
		if (TextUtils.isEmpty(pref) || pref.length() < 2) {
			return 255;
		}
		try {
			int alpha = Integer.parseInt(pref.substring(1));
			return Math.max(0, Math.min(255, alpha));
		} catch (NumberFormatException e) {
			return 255;
		}
	}

	public RemoteViews buildViews(Context context, int appWidgetId) {
		if (settingsHelper == null) {
			settingsHelper = CalendarPreferences.getInstance(context);
		}
		CnNongLiManager nongLiManager = new CnNongLiManager();
		Calendar today = Calendar.getInstance();
		int year = today.get(Calendar.YEAR);
		int month = today.get(Calendar.MONTH) + 1;
		int day = today.get(Calendar.DAY_OF_MONTH);

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_month);
		views.setImageViewResource(R.id.img_month_bg, R.drawable.widget_b_10);
		views.setInt(R.id.img_month_bg, "setImageAlpha", backgroundAlpha(settingsHelper.getStringPreference("widget" + appWidgetId)));

		long[] todayLunar = nongLiManager.calGongliToNongli(year, month, day);
		String lunarMonthName = ((int) todayLunar[6] == 0 ? "" : "闰") + CnNongLiManager.lunarMonth[(int) todayLunar[1] - 1];
		views.setTextViewText(R.id.tv_month_title, year + "年" + month + "月  " + lunarMonthName + CnNongLiManager.lunarDate[(int) todayLunar[2] - 1]);

		// The grid starts on the Sunday on or before the first of the month.
		Calendar cell = Calendar.getInstance();
		cell.clear();
		cell.set(year, month - 1, 1);
		cell.add(Calendar.DAY_OF_MONTH, 1 - cell.get(Calendar.DAY_OF_WEEK));

		views.removeAllViews(R.id.ll_month_rows);
		for (int week = 0; week < 6; week++) {
			RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_month_row);
			for (int d = 0; d < 7; d++) {
				int cy = cell.get(Calendar.YEAR);
				int cm = cell.get(Calendar.MONTH) + 1;
				int cd = cell.get(Calendar.DAY_OF_MONTH);
				RemoteViews dayView = new RemoteViews(context.getPackageName(), R.layout.widget_month_cell);
				dayView.setTextViewText(R.id.tv_month_cell, cd + "\n" + lunarDayText(nongLiManager, cy, cm, cd));
				if (cm != month) {
					dayView.setTextColor(R.id.tv_month_cell, Color.GRAY);
				}
				if (cy == year && cm == month && cd == day) {
					dayView.setInt(R.id.tv_month_cell, "setBackgroundColor", TODAY_COLOR);
				}
				row.addView(R.id.ll_month_row, dayView);
				cell.add(Calendar.DAY_OF_MONTH, 1);
			}
			views.addView(R.id.ll_month_rows, row);
		}

		Intent intent = new Intent(context, ECalendar.class);
		intent.putExtra(ECalendar.EXTRA_WIDGET_CLASS, this.getClass().getName());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("mywidgetmonth" + System.currentTimeMillis());
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.rl_month_root, pendingIntent);
		return views;
	}

	public void updateWidget(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, myWidget_Month.class));
		for (int id : appWidgetIds) {
			appWidgetManager.updateAppWidget(id, buildViews(context, id));
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
			EventLogger.logError(context, "disable_widget_month");
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				int id = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				if (settingsHelper == null) {
					settingsHelper = CalendarPreferences.getInstance(context);
				}
				settingsHelper.removePreference("widget" + id);
			}
			return;
		}
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) || action.equals(ACTION_UPDATE)
				|| action.equals(Intent.ACTION_DATE_CHANGED)
				|| action.equals("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_TimeChanged")) {
			updateWidget(context);
		}
	}
}
