/*
 * Home-screen widget provider that shows today's Gregorian date, lunar month and day, weekday,
 * week number and a short notice of events and solar terms for today, tomorrow and the day after.
 * onReceive stores the context in a static field and, for refresh-type broadcasts, starts a worker
 * thread that runs loadCalendarData to fill the instance fields, then posts message 0 to
 * refreshHandler. The handler calls updateWidget, which pushes RemoteViews to every placed
 * instance of this provider. Each instance's background style and transparency come from a
 * preference keyed "widget" plus its widget id, and that key is removed when the widget is
 * deleted.
 */
package cn.ralvitor.ecalendar.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.EventLogger;
import cn.ralvitor.ecalendar.common.WeatherIconMapper;
import cn.ralvitor.ecalendar.common.CalendarEventLoader;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnJieQiManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.weather.cool.R;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class myWidget extends AppWidgetProvider {

	/**
	 * Shared by all provider instances and set at the start of every onReceive. The notice
	 * builders and the handler-driven updateWidget read it, so onReceive must run before them.
	 */
	private static Context appContext;
	private RemoteViews remoteViews = null;
	private int year;
	private int month;
	private int day;
	private int lunarMonthIndex;
	private int lunarDayIndex;
	private int weekOfYear;
	private int lunarYear;
	private String lunarMonthName;
	private String lunarDayName;
	private String weekDayName;
	private String taskText;
	private CnNongLiManager nongLiManager;
	/**
	 * Gregorian and lunar year from the last loadCalendarData run, or 2012 before the first one.
	 * buildTaskSummary subtracts a bean's syear from one of them to get an age.
	 */
	private static int lunarYearCache = 2012;
	private static int currentYear = 2012;

	/**
	 * Obtained lazily from CalendarPreferences the first time a method needs it.
	 */
	CalendarPreferences settingsHelper;

	public myWidget() {
		taskText = "";
		weekOfYear = 0;
	}

	/**
	 * A Handler built without a Looper argument binds to the thread that constructs the provider.
	 * The worker thread posts here so that updateWidget runs on that thread, not on the loader
	 * thread. Only what == 0 triggers a refresh.
	 */
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0 :
					updateWidget(appContext);
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Fills every display field for the current day; updateWidget only reads these fields. The
	 * Date getters are offset: getYear counts from 1900 and getMonth is 0-based, so 5 January
	 * gives month 1. DAY_OF_WEEK runs 1..7 from Sunday, so subtracting 1 indexes weekDays from 0.
	 * The static year caches are set before buildDayNotice runs, because buildTaskSummary reads
	 * them.
	 */
	private void loadCalendarData() {
		nongLiManager = new CnNongLiManager();
		Calendar calendar = Calendar.getInstance();
		Date date = calendar.getTime();
		year = date.getYear() + 1900;
		month = date.getMonth() + 1;
		day = date.getDate();
		weekDayName = nongLiManager.weekDays[calendar.get(Calendar.DAY_OF_WEEK) - 1];
		long lunar[] = nongLiManager.calGongliToNongli(year, month, day);
		lunarYear = (int) lunar[0];
		lunarMonthIndex = (int) lunar[1];
		lunarDayIndex = (int) lunar[2];
		currentYear = year;
		lunarYearCache = (int) lunar[0];
		// Lunar month and day indexes are 1-based and the name tables 0-based. A nonzero lunar[6]
		// marks a leap month, which gets the "闰" prefix.
		lunarMonthName = ((int) lunar[6] == 0 ? CnNongLiManager.lunarMonth[lunarMonthIndex - 1] : "闰"
				+ CnNongLiManager.lunarMonth[lunarMonthIndex - 1]);
		weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
		lunarDayName = CnNongLiManager.lunarDate[lunarDayIndex - 1];
        taskText = buildDayNotice(year, month, day);
	}

	/**
	 * Builds one text line for up to three days, with each segment followed by a space. A day's
	 * solar term comes first with its day label. Events follow, and carry the label only when no
	 * solar term was printed for that day. Only today falls back to the shuJiu/fu text (index 1),
	 * when there are no events and no solar term. If nothing is found for any day, the
	 * no_notice_no_task string is returned instead of an empty string.
	 */
	public String buildDayNotice(int year, int month, int day) {
		StringBuffer notice = new StringBuffer();
		CalendarEventLoader eventLoader = new CalendarEventLoader();
		// A solar-term manager is bound to one year and month, so it is reused for the following
		// days only while the month stays the same.
		CnJieQiManager jieQiManager = new CnJieQiManager(year, month);
		// 获取今天的事件
		ArrayList<EcalendarTableDataBean> today_data_list = eventLoader.getDayEventsFiltered(appContext, year, month, day, true, false);
		String today_jieqi = jieQiManager.getJieQi(day).trim();
		String today_info = "";
		if (today_data_list.isEmpty() && today_jieqi.equals("")) {
			// 今天没有事件
			String[] shuJiuOrFu = jieQiManager.getShuJiuOrShufu(day);
			if (shuJiuOrFu != null && shuJiuOrFu.length > 1 && !shuJiuOrFu[1].equals("")) {
				notice.append("今天:" + shuJiuOrFu[1] + " ");
			}
		} else {
			today_info = buildTaskSummary(today_data_list).trim();
			if (!today_jieqi.equals("") && today_jieqi.length() > 0) {
				notice.append("今天:" + today_jieqi + " ");
			}
			if (!today_info.equals("") && today_info.length() > 0) {
				notice.append(((!today_jieqi.equals("") && today_jieqi.length() > 0) ? "" : "今天:") + today_info + " ");
			}
		}

		// 获取明天的事件
		Calendar calendar = Calendar.getInstance();
		// Adding a day through Calendar carries into the month and year. For example, 2024-12-31
		// becomes 2025-01-01, so the month test below builds a new manager for 2025/1.
		calendar.set(year, month - 1, day);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		ArrayList<EcalendarTableDataBean> mingtian_data_list = eventLoader.getDayEventsFiltered(appContext, calendar.get(Calendar.YEAR), calendar
				.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), true, false);
		CnJieQiManager tomorrowJieQiManager = jieQiManager;
		if (calendar.get(Calendar.MONTH) + 1 != month)
			tomorrowJieQiManager = new CnJieQiManager(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
		String mingtian_jieqi = tomorrowJieQiManager.getJieQi(calendar.get(Calendar.DAY_OF_MONTH)).trim();
		if (!(mingtian_data_list.isEmpty() && mingtian_jieqi.equals(""))) {
			String mingtian_info = buildTaskSummary(mingtian_data_list).trim();
			if (!mingtian_jieqi.equals("") && mingtian_jieqi.length() > 0) {
				notice.append("明天:" + mingtian_jieqi + " ");
			}
			if (!mingtian_info.equals("") && mingtian_info.length() > 0) {
				notice.append(((!mingtian_jieqi.equals("") && mingtian_jieqi.length() > 0) ? "" : appContext.getString(R.string.tomorrow) + ":") + mingtian_info
						+ " ");
			}
		}

		// 获取后天的事件
		int tomorrowMonth = calendar.get(Calendar.MONTH) + 1;
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		ArrayList<EcalendarTableDataBean> houtian_data_list = eventLoader.getDayEventsFiltered(appContext, calendar.get(Calendar.YEAR), calendar
				.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), true, false);
		CnJieQiManager dayAfterJieQiManager;
		if (calendar.get(Calendar.MONTH) + 1 != tomorrowMonth)
			dayAfterJieQiManager = new CnJieQiManager(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
		else
			dayAfterJieQiManager = tomorrowJieQiManager;
		String houtian_jieqi = dayAfterJieQiManager.getJieQi(calendar.get(Calendar.DAY_OF_MONTH)).trim();
		if (!(houtian_data_list.isEmpty() && houtian_jieqi.equals(""))) {
			String houtian_info = buildTaskSummary(houtian_data_list).trim();
			if (!houtian_jieqi.equals("") && houtian_jieqi.length() > 0) {
				notice.append(appContext.getString(R.string.thedayaftertomorrow) + ":" + houtian_jieqi + " ");
			}
			if (!houtian_info.equals("") && houtian_info.length() > 0) {
				notice.append(((!houtian_jieqi.equals("") && houtian_jieqi.length() > 0) ? "" : appContext.getString(R.string.thedayaftertomorrow) + ":") + houtian_info + " ");
			}
		}

		if (notice.length() == 0) {
			notice.append(appContext.getString(R.string.no_notice_no_task));
		}
		return notice.toString();
	}

	/**
	 * Walks the list from last to first, so events appear in reverse list order. For birthday-type
	 * (1003) and 1004 beans, the age is the chosen year minus syear. The chosen year is the
	 * Gregorian year when isNormal is 1, otherwise the cached lunar year. For example, 2024 - 1990
	 * gives getAgeText(34, ...). For 1003, the title is appended to the buffer directly and item
	 * holds only the age text, or a single space when syear is not positive.
	 */
	public String buildTaskSummary(ArrayList<EcalendarTableDataBean> datas) {
		StringBuffer summary = new StringBuffer();
		for (int i = datas.size() - 1; i >= 0; i--) {
			EcalendarTableDataBean bean = datas.get(i);
			String item = "";
			if (bean.sub_catid == 1003 || bean.sub_catid == 1004 || bean.sub_catid == 1005) {
				if (bean.sub_catid == 1003) {
					int nian = 0;
					if (bean.isNormal == 1) {
						nian = currentYear;
					} else {
						nian = lunarYearCache;
					}
					summary.append(bean.title);
					if (bean.syear > 0) {
						item = CommonUtils.getAgeText((nian - bean.syear), bean.sub_catid);
					} else {
						item = " ";
					}
				} else if (bean.sub_catid == 1004) {
					int nian = 0;
					if (bean.isNormal == 1) {
						nian = currentYear;
					} else {
						nian = lunarYearCache;
					}
					if (TextUtils.isEmpty(bean.title)) {
						// The fallback title is written into the bean itself, so the caller's list
						// sees the change.
						bean.title = appContext.getString(R.string.catid_name5);
					}
					if (bean.syear > 0) {
						item = bean.title + CommonUtils.getAgeText((nian - bean.syear), bean.sub_catid);
					} else {
						item = bean.title;
					}
				} else
					item = bean.title + " ";
			} else if (bean.sub_catid == 1000) {
				boolean is_allday = false;
				try {
					// When data cannot be parsed or has no isAllDayTask key, the entry is shown as
					// timed, with hour:minute from shour and sminute.
					JSONObject j_data = new JSONObject(bean.data);
					if (j_data.has("isAllDayTask")) {
						is_allday = j_data.getBoolean("isAllDayTask");
					} else {
						is_allday = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					is_allday = false;
				}

				if (is_allday) {
					item = appContext.getString(R.string.allday) + "-" + bean.title + " ";
				} else {
					item = CommonUtils.formatTwoDigits(bean.shour) + ":" + CommonUtils.formatTwoDigits(bean.sminute) + "-" + bean.title + " ";
				}
			} else if (bean.sub_catid == 8001) { // 记事本
				// Assumes every bean with sub_catid 8001 is a NoteTableDataBean. A missing
				// recordData is treated as a timed note.
				NoteTableDataBean noteBean = (NoteTableDataBean) bean;
				if (noteBean.recordData != null && noteBean.recordData.is_allday == 1) {// 全天事件提醒
					item = appContext.getString(R.string.allday) + "-" + noteBean.note + " ";
				} else {
					item = CommonUtils.formatTwoDigits(bean.shour) + ":" + CommonUtils.formatTwoDigits(bean.sminute) + "-" + noteBean.note + " ";
				}
			} else {
				item = bean.title + " ";
			}
			summary.append(item);
		}
		return summary.toString();
	}

	/**
	 * Builds one RemoteViews object and reuses it for every widget id, overwriting its views on
	 * each pass before updateAppWidget. It relies on loadCalendarData having filled the date
	 * fields and on appContext being set.
	 */
	public void updateWidget(Context context) {
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		if (settingsHelper == null) {
			settingsHelper = CalendarPreferences.getInstance(context);
		}
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, myWidget.class));
		for (int i = 0; i < appWidgetIds.length; i++) {
			// The preference's first character is the style ("0" or "1") and the rest is an alpha
			// value from 0 to 255. The alpha is scaled to a percent with integer math: "1128"
			// gives style 1 and 128*100/255 = 50, which selects widget_b_5. If there is no alpha
			// part or it is not numeric, the percent is 0.
			String widgetPref = settingsHelper.getStringPreference("widget" + appWidgetIds[i]);
			if (!TextUtils.isEmpty(widgetPref)) {
				String widgetStyle = widgetPref.substring(0, 1);
				String alphaText = "";
				if (widgetPref.length() > 1) {
					alphaText = widgetPref.substring(1, widgetPref.length());
				}
				int alphaPercent = 0;
				try {
					alphaPercent = Integer.valueOf(alphaText) * 100 / 255;
				} catch (Exception ex) {
					alphaPercent = 0;
				}
				// The percent buckets are 1–14 for image 1, 15–24 for image 2, up to 85–94 for
				// image 9, and any other nonzero value for image 10. A style other than "0" or "1"
				// sets no background, so the shared RemoteViews keeps whatever an earlier id set.
				if (widgetStyle.equals("0")) {
					if (alphaPercent == 0) {
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_0);
					} else {
						if (0 < alphaPercent && alphaPercent < 15) {
							remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_w_1);
						} else if (14 < alphaPercent && alphaPercent < 25) {
							remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_w_2);
						} else if (24 < alphaPercent && alphaPercent < 35) {
							remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_w_3);
						} else if (34 < alphaPercent && alphaPercent < 45) {
							remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_w_4);
						} else if (44 < alphaPercent && alphaPercent < 55) {
							remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_w_5);
						} else if (54 < alphaPercent && alphaPercent < 65) {
							remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_w_6);
						} else if (64 < alphaPercent && alphaPercent < 75) {
							remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_w_7);
						} else if (74 < alphaPercent && alphaPercent < 85) {
							remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_w_8);
						} else if (84 < alphaPercent && alphaPercent < 95) {
							remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_w_9);
						} else {
							remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_w_10);
						}
					}
				} else if (widgetStyle.equals("1")) {
					if (alphaPercent == 0) {
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_0);
					} else {
						if (0 < alphaPercent && alphaPercent < 15) {
							remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_b_1);
						} else if (14 < alphaPercent && alphaPercent < 25) {
							remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_b_2);
						} else if (24 < alphaPercent && alphaPercent < 35) {
							remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_b_3);
						} else if (34 < alphaPercent && alphaPercent < 45) {
							remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_b_4);
						} else if (44 < alphaPercent && alphaPercent < 55) {
							remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_b_5);
						} else if (54 < alphaPercent && alphaPercent < 65) {
							remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_b_6);
						} else if (64 < alphaPercent && alphaPercent < 75) {
							remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_b_7);
						} else if (74 < alphaPercent && alphaPercent < 85) {
							remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_b_8);
						} else if (84 < alphaPercent && alphaPercent < 95) {
							remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_b_9);
						} else {
							remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_b_10);
						}
					}
				}
			} else {
				// When no preference exists, the instance gets the widget_0 background and the
				// value "00" is stored (style 0, alpha 0).
				remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_0);
				settingsHelper.setPreferenceString("widget" + appWidgetIds[i], "00");
			}
			remoteViews.setTextViewText(R.id.tv_date, String.valueOf(year) + "/" + CommonUtils.formatTwoDigits(month));

			// The day is drawn as digit images. Day 7 uses numberIcons[7] and hides the second
			// view; day 23 uses numberIcons[2] and numberIcons[3].
			if (day < 10) {
				remoteViews.setImageViewResource(R.id.imageView1, WeatherIconMapper.numberIcons[day]);
				remoteViews.setViewVisibility(R.id.imageView2, View.GONE);
			} else {
				remoteViews.setImageViewResource(R.id.imageView1, WeatherIconMapper.numberIcons[day / 10]);
				remoteViews.setImageViewResource(R.id.imageView2, WeatherIconMapper.numberIcons[day % 10]);
				remoteViews.setViewVisibility(R.id.imageView2, View.VISIBLE);
			}
			remoteViews.setTextViewText(R.id.tv_week, weekDayName);
			remoteViews.setTextViewText(R.id.tv_nl_month, lunarMonthName);
			remoteViews.setTextViewText(R.id.tv_nl_date, lunarDayName);
			remoteViews.setTextViewText(R.id.tv_week_num, weekOfYear + appContext.getResources().getString(R.string.week));
			remoteViews.setTextViewText(R.id.tv_task, taskText);

			Intent intent = new Intent(context, ECalendar.class);
			intent.putExtra("widget_action_key", "click_widget_w3_p1");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The time-based action makes each Intent differ under Intent.filterEquals, which
			// ignores extras. Without it, getActivity with request code 0 would return an existing
			// PendingIntent that still carries its old extras.
			intent.setAction("mywidget" + System.currentTimeMillis());
			intent.putExtra(ECalendar.EXTRA_WIDGET_CLASS, this.getClass().getName());
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			remoteViews.setOnClickPendingIntent(R.id.rl_root, pendingIntent);
			appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
		}
	}

	/**
	 * onReceive is overridden without calling super, so the base class never dispatches here;
	 * update broadcasts are handled in onReceive.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		appContext = context;
		String action = intent.getAction();
		// On deletion, the removed instance's style preference is dropped and the method returns
		// without a refresh. The id is read from the "appWidgetId" extra.
		if (action.equals("android.appwidget.action.APPWIDGET_DELETED")) {
			EventLogger.logError(appContext, "disable_widget_w3");
			Bundle bundle = intent.getExtras();
			int id = Integer.valueOf(bundle.get("appWidgetId").toString());
			if (settingsHelper == null) {
				settingsHelper = CalendarPreferences.getInstance(context);
			}
			settingsHelper.removePreference("widget" + id);
			return;
		}
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(appContext, myWidget.class));
		// With no placed instances, there is nothing to load or draw.
		if (appWidgetIds.length <= 0) {
			return;
		}

		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) || action.equals("cn.ralvitor.ecalendar.longshi_CC_ETOUC_CALENDAR_WIDGET_UPDATE")
				|| action.equals("android.intent.action.DATE_CHANGED") || action.equals("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_TimeChanged")
				|| action.equals("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA") || action.equals("cn.ralvitor.ecalendar.longshi_ACTION_ETOUCH_WIDGET_SCREEN_ON")
				|| action.equals("android.intent.action.PHONE_STATE") || action.equals("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_DelOneNotice")) {
			if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
				EventLogger.logError(appContext, "enable_widget_w3");
			}
			// Data loading runs off the receiving thread; the handler message then triggers the
			// redraw.
			new Thread() {
				@Override
				public void run() {
					loadCalendarData();
					refreshHandler.sendEmptyMessage(0);
				}
			}.start();

		} else if (action.equals("cn.ralvitor.ecalendar.longshi_ACTION_ETOUCH_WIDGET4X1_STARTDIALOG")) {
			new Thread() {
				@Override
				public void run() {
					loadCalendarData();
					refreshHandler.sendEmptyMessage(0);
				}
			}.start();
			if (settingsHelper == null) {
				settingsHelper = CalendarPreferences.getInstance(context);
			}
			if (settingsHelper.isWidgetDialogShow()) {
				Intent dialogIntent = new Intent(context, WidgetDialog.class);
				dialogIntent.setAction("widgetdialog" + System.currentTimeMillis());
				dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(dialogIntent);
			}
			MobclickAgent.onEvent(context, "ss_widget", "day_view");
		}
	}

}
