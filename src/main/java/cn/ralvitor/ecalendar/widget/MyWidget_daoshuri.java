/*
 * Drives a home-screen widget that shows how many days remain until, or have passed since, one
 * stored calendar event. onReceive stores the context, works out today's Gregorian and lunar
 * dates, and then branches on the broadcast action. Refresh actions look up the event id saved for
 * the widget and call updateWidget, while screen-on, event-change and onUpdate send one refresh
 * broadcast per widget id. updateWidget builds fresh RemoteViews and starts loadNotice, whose
 * background thread fills the bean field and then sends a message to the Handler. The Handler
 * applies the background style, draws the title and day count, and pushes the views to
 * AppWidgetManager.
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
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.bean.EcalendarNoticeLightBean;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.EventLogger;
import cn.ralvitor.ecalendar.common.EventReminderUtil;
import cn.ralvitor.ecalendar.common.WeatherIconMapper;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HolidayManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.service.DaoshuriWidgetService;
import cn.ralvitor.ecalendar.tools.notice.NoticeDetailActivity;
import cn.weather.cool.R;

import java.util.Date;

public class MyWidget_daoshuri extends AppWidgetProvider {
	/**
	 * Replaced on every updateWidget call; the handler writes into whichever instance is current
	 * when its message arrives.
	 */
	private RemoteViews remoteViews = null;
	/**
	 * Today's Gregorian and lunar date, set by refreshDate and read by the loader thread, so
	 * refreshDate must run before loadNotice.
	 */
	int todayYear = 0, todayMonth = 0, todayDay = 0, lunarYear = 0, lunarMonth = 0, lunarDay = 0;
	private boolean isLeapMonth = false;
	/**
	 * The widget being drawn. The handler reads it only when its message is handled, so it must be
	 * set before updateWidget starts the load.
	 */
	private int widgetId = -1;
	/**
	 * Event id stored for the widget; a value of -11 makes the refresh and detail branches stop
	 * before drawing or opening anything.
	 */
	private int noticeId = -1;
	private Context context;
	/**
	 * Written by the loader thread in loadNotice and read by the handler once message 0 or 1
	 * arrives.
	 */
	private EcalendarNoticeLightBean bean;
	private Handler handler;
	CalendarPreferences prefs;
	
	/**
	 * Fills the today and lunar fields from the current system time through CnNongLiManager.
	 */
	private void refreshDate() {
		Date date = new Date();
		// Date.getYear counts from 1900 and getMonth is zero-based, hence the +1900 and +1
		// adjustments.
		todayYear = date.getYear() + 1900;
		todayMonth = date.getMonth() + 1;
		todayDay = date.getDate();
		CnNongLiManager nongLiManager=new CnNongLiManager();
		// Indices 0 to 2 of the result give the lunar year, month and day; index 6 equal to 1 sets
		// isLeapMonth.
		long[] lunarDate=nongLiManager.calGongliToNongli(todayYear,todayMonth,todayDay);
		lunarYear=(int)lunarDate[0];
		lunarMonth=(int)lunarDate[1];
		lunarDay=(int)lunarDate[2];
		isLeapMonth=lunarDate[6]==1;
	}
	
	/**
	 * Runs on a new thread so the database query and date maths stay off the calling thread. It
	 * ends by sending message 0 when there is something to draw and message 1 otherwise.
	 */
	private void loadNotice(final int id,final Context context) {
		Thread loadThread=new Thread(new Runnable() {
			@Override
			public void run() {
				// A negative id asks HolidayManager for a bean built for the current year; zero or
				// a positive id is read from the event table.
				if (id < 0) {
					bean=HolidayManager.createNoticeBean(context,id, todayYear);
				} else {
					CalendarDbManager dbManager = CalendarDbManager.getInstance(context);
					Cursor cursor = dbManager.queryEventById(id);
					if (cursor != null && cursor.moveToFirst()) {
						// Each row builds a new bean, so if the query yields several rows, the
						// last one wins.
						do {
							bean = new EcalendarNoticeLightBean();
							bean.id = cursor.getInt(0);
							bean.sid = cursor.getString(1);
							bean.flag = cursor.getInt(2);
							bean.isSyn = cursor.getInt(3);
							bean.tx = cursor.getLong(4);
							bean.lineType = cursor.getInt(5);
							bean.title = cursor.getString(6);
							bean.note = cursor.getString(7);
							bean.catId = cursor.getInt(8);
							bean.isRing = cursor.getInt(9);
							bean.ring = cursor.getString(10);
							bean.isNormal = cursor.getInt(11);
							bean.syear = cursor.getInt(12);
							bean.smonth = cursor.getInt(13);
							bean.sdate = cursor.getInt(14);
							bean.shour = cursor.getInt(15);
							bean.sminute = cursor.getInt(16);
							bean.nyear = cursor.getInt(17);
							bean.nmonth = cursor.getInt(18);
							bean.ndate = cursor.getInt(19);
							bean.nhour = cursor.getInt(20);
							bean.nminute = cursor.getInt(21);
							bean.advance = cursor.getLong(22);
							bean.cycle = cursor.getInt(23);
							bean.cycleWeek = cursor.getInt(24);
							bean.data = cursor.getString(25);
							bean.otherData = cursor.getString(26);
							bean.time = cursor.getLong(27);
							bean.sub_catid = cursor.getInt(28);
							// For lunar events (isNormal 0) the start day is capped at 30, since a
							// lunar month has at most 30 days.
							if(bean.isNormal == 0 && bean.sdate > 30){
								bean.sdate = 30;
							}
							// An empty title is replaced by the category name, except when
							// sub_catid is 1004, which the handler later completes with the
							// festival_jinianri text.
							if (bean.title.length() < 1 && bean.sub_catid != 1004) {
								bean.title = CommonUtils.getCategoryName(context,bean.sub_catid);
							}
						} while (cursor.moveToNext());
					}
					if (cursor != null) {
						cursor.close();
					}
				}
				// A null bean or a row with flag 7 is drawn as the "already deleted" state through
				// message 1.
				if (bean == null || bean.flag == 7) {
					handler.sendEmptyMessage(1);
					return;
				}
				int jiangeDays;
				int nextYear;
				int nextMonth;
				int nextDay;
				int syear = bean.syear;
				if (bean.isNormal == 1) {
					// A start year of 0 is replaced by the current year before the next occurrence
					// is computed.
					if (syear == 0) {
						bean.syear = todayYear;
						CommonUtils.log("bean.syear="+bean.syear);
					}

					// Gregorian path: result[0] is the day gap the handler shows (negative means
					// passed), and result[1] to result[3] are the next occurrence's year, month
					// and day.
					int[] result = EventReminderUtil.calcNextOccurrence(true, todayYear, todayMonth, todayDay, false, bean.syear, bean.smonth, bean.sdate, bean.cycle, bean.cycleWeek);
					CommonUtils.log("bean.syear="+bean.syear+"todayye="+todayYear);
					jiangeDays = result[0];
					nextYear = result[1];
					nextMonth = result[2];
					nextDay = result[3];
					bean.jiangeDays = jiangeDays;
					bean.nextYear = nextYear;
					bean.nextMonth = nextMonth;
					bean.nextDate = nextDay;
				} else {
					if (syear == 0) {
						bean.syear = lunarYear;
					}
					// Lunar path: today's lunar date and leap flag are passed in, and result[4]
					// equal to 1 marks the next occurrence as falling in a leap month.
					int[] result = EventReminderUtil.calcNextOccurrence(false, lunarYear, lunarMonth, lunarDay, isLeapMonth, bean.syear, bean.smonth, bean.sdate, bean.cycle, bean.cycleWeek);
					jiangeDays = result[0];
					nextYear = result[1];
					nextMonth = result[2];
					nextDay = result[3];
					bean.jiangeDays = jiangeDays;
					bean.nextYear = nextYear;
					bean.nextMonth = nextMonth;
					bean.nextDate = nextDay;
					bean.isNextLeapMonth=result[4]==1;
				}
				// Only the date is recomputed; the hour and minute of the next occurrence are
				// copied unchanged from the start time.
				bean.nextHour = bean.shour;
				bean.nextMinute = bean.sminute;
				handler.sendEmptyMessage(0);
			}
		});
		loadThread.start();
	}

	/**
	 * Created lazily by updateWidget. The no-argument Handler constructor binds it to the looper
	 * of the thread that creates it, so all RemoteViews work happens there and not on the loader
	 * thread.
	 */
	private void createHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(prefs == null) {
					prefs = CalendarPreferences.getInstance(context);
				}
				// The preference string's first character picks the style and the rest is an alpha
				// value from 0 to 255.
				String widgetPref = prefs.getStringPreference("widget" + widgetId);
				if(!TextUtils.isEmpty(widgetPref)){
					String bgStyle = widgetPref.substring(0, 1);
					String alphaText = widgetPref.length() > 1 ? widgetPref.substring(1, widgetPref.length()) : "";
					int alphaPercent = 0;
					try{
						// Example: "1128" gives style "1" and 128*100/255 = 50 percent, so
						// widget_b_5 is chosen. A missing or unparsable alpha leaves 0, which
						// selects widget_0.
						alphaPercent = Integer.valueOf(alphaText)*100/255;
					}catch(Exception e){}
					if(bgStyle.equals("0")){
						if(alphaPercent==0){
							remoteViews.setImageViewResource(R.id.img_daoshuri_bg, R.drawable.widget_0);
						}else{
							// Ten buckets: 1 to 14 percent map to image 1, each further step of
							// ten to the next image, and 95 and above to image 10.
							if(alphaPercent > 0 && alphaPercent < 15){
								remoteViews.setImageViewResource(R.id.img_daoshuri_bg, R.drawable.widget_w_1);
							}else if(14 < alphaPercent && alphaPercent < 25){
								remoteViews.setImageViewResource(R.id.img_daoshuri_bg, R.drawable.widget_w_2);
							}else if(24 < alphaPercent && alphaPercent < 35){
								remoteViews.setImageViewResource(R.id.img_daoshuri_bg, R.drawable.widget_w_3);
							}else if(34 < alphaPercent && alphaPercent < 45){
								remoteViews.setImageViewResource(R.id.img_daoshuri_bg, R.drawable.widget_w_4);
							}else if(44 < alphaPercent && alphaPercent < 55){
								remoteViews.setImageViewResource(R.id.img_daoshuri_bg, R.drawable.widget_w_5);
							}else if(54 < alphaPercent && alphaPercent < 65){
								remoteViews.setImageViewResource(R.id.img_daoshuri_bg, R.drawable.widget_w_6);
							}else if(64 < alphaPercent && alphaPercent < 75){
								remoteViews.setImageViewResource(R.id.img_daoshuri_bg, R.drawable.widget_w_7);
							}else if(74 < alphaPercent && alphaPercent < 85){
								remoteViews.setImageViewResource(R.id.img_daoshuri_bg, R.drawable.widget_w_8);
							}else if(84 < alphaPercent && alphaPercent < 95){
								remoteViews.setImageViewResource(R.id.img_daoshuri_bg, R.drawable.widget_w_9);
							}else {
								remoteViews.setImageViewResource(R.id.img_daoshuri_bg, R.drawable.widget_w_10);
							}
						}
					}else if(bgStyle.equals("1")){
						// Style "1" repeats the same buckets with the widget_b_ images; any other
						// first character sets no background image.
						if(alphaPercent==0){
							remoteViews.setImageViewResource(R.id.img_daoshuri_bg, R.drawable.widget_0);
						}else{
							if(alphaPercent > 0 && alphaPercent < 15){
								remoteViews.setImageViewResource(R.id.img_daoshuri_bg, R.drawable.widget_b_1);
							}else if(14 < alphaPercent && alphaPercent < 25){
								remoteViews.setImageViewResource(R.id.img_daoshuri_bg, R.drawable.widget_b_2);
							}else if(24 < alphaPercent && alphaPercent < 35){
								remoteViews.setImageViewResource(R.id.img_daoshuri_bg, R.drawable.widget_b_3);
							}else if(34 < alphaPercent && alphaPercent < 45){
								remoteViews.setImageViewResource(R.id.img_daoshuri_bg, R.drawable.widget_b_4);
							}else if(44 < alphaPercent && alphaPercent < 55){
								remoteViews.setImageViewResource(R.id.img_daoshuri_bg, R.drawable.widget_b_5);
							}else if(54 < alphaPercent && alphaPercent < 65){
								remoteViews.setImageViewResource(R.id.img_daoshuri_bg, R.drawable.widget_b_6);
							}else if(64 < alphaPercent && alphaPercent < 75){
								remoteViews.setImageViewResource(R.id.img_daoshuri_bg, R.drawable.widget_b_7);
							}else if(74 < alphaPercent && alphaPercent < 85){
								remoteViews.setImageViewResource(R.id.img_daoshuri_bg, R.drawable.widget_b_8);
							}else if(84 < alphaPercent && alphaPercent < 95){
								remoteViews.setImageViewResource(R.id.img_daoshuri_bg, R.drawable.widget_b_9);
							}else {
								remoteViews.setImageViewResource(R.id.img_daoshuri_bg, R.drawable.widget_b_10);
							}
						}
					}
				}else{
					// With no saved style, the plain background is used and "00" is stored, which
					// is style 0 with alpha 0.
					remoteViews.setImageViewResource(R.id.img_daoshuri_bg, R.drawable.widget_0);
					prefs.setPreferenceString("widget" + widgetId, "00");
				}
				// Message 0 draws the countdown, message 1 shows only the "already deleted" text,
				// and any other value returns without updating the widget.
				switch (msg.what) {
				case 0:
					remoteViews.setViewVisibility(R.id.tv_daoshuri_alreadyDel, View.GONE);
					remoteViews.setViewVisibility(R.id.ll_daoshuri_main, View.VISIBLE);
					String title = bean.title;
					// Sub-category 1003 appends the debirthday string and 1004 appends
					// festival_jinianri; other categories show the title alone.
					switch (bean.sub_catid) {
					case 1003:
						title += context.getString(R.string.debirthday);
						break;
					case 1004:
						title += context.getString(R.string.festival_jinianri);
						break;
					}
					remoteViews.setTextViewText(R.id.tv_widgetdaoshuri_title, title);
					// A negative gap is shown as days already passed, using its absolute value
					// with the alreadypass label.
					if (bean.jiangeDays < 0) {
						remoteViews.setTextViewText(R.id.tv_daoshuri_andhave, context.getString(R.string.alreadypass));
						int passedDays = -bean.jiangeDays;
						// Splits the count into digits; for example, 245 gives hundreds 2, tens 4
						// and ones 5, each drawn as a numberIcons image.
						int hundreds = passedDays / 100;
						int tens = (passedDays - hundreds * 100) / 10;
						int ones = passedDays - hundreds * 100 - tens * 10;
						// Counts up to 999 are drawn as digit images; larger counts such as 1234
						// give hundreds above 9 and switch to the plain text view.
						if (hundreds <= 9) {
							remoteViews.setViewVisibility(R.id.ll_widgetdaoshuri_leftdays, View.VISIBLE);
							remoteViews.setViewVisibility(R.id.tv_widgetdaoshuri_days, View.GONE);
							// Leading zero digits are hidden: 45 shows only the tens and ones
							// images, and 7 shows only the ones image.
							if (hundreds > 0) {
								remoteViews.setViewVisibility(R.id.imageView1, View.VISIBLE);
								remoteViews.setViewVisibility(R.id.imageView2, View.VISIBLE);
								remoteViews.setImageViewResource(R.id.imageView1, WeatherIconMapper.numberIcons[hundreds]);
								remoteViews.setImageViewResource(R.id.imageView2, WeatherIconMapper.numberIcons[tens]);
							} else if (tens > 0 && hundreds == 0) {
								remoteViews.setViewVisibility(R.id.imageView2, View.VISIBLE);
								remoteViews.setViewVisibility(R.id.imageView1, View.GONE);
								remoteViews.setImageViewResource(R.id.imageView2, WeatherIconMapper.numberIcons[tens]);
							} else {
								remoteViews.setViewVisibility(R.id.imageView1, View.GONE);
								remoteViews.setViewVisibility(R.id.imageView2, View.GONE);
							}
							remoteViews.setImageViewResource(R.id.imageView3, WeatherIconMapper.numberIcons[ones]);
						} else {
							remoteViews.setViewVisibility(R.id.ll_widgetdaoshuri_leftdays, View.GONE);
							remoteViews.setViewVisibility(R.id.tv_widgetdaoshuri_days, View.VISIBLE);
							remoteViews.setTextViewText(R.id.tv_widgetdaoshuri_days, passedDays + "");
						}
					} else {
						remoteViews.setTextViewText(R.id.tv_daoshuri_andhave, context.getString(R.string.andhave));
						int days = bean.jiangeDays;
						int hundreds = days / 100;
						int tens = (days - hundreds * 100) / 10;
						int ones = days - hundreds * 100 - tens * 10;

						// Shows the digit row first; the else branch below hides it again when the
						// count needs the text view.
						remoteViews.setViewVisibility(R.id.ll_widgetdaoshuri_leftdays, View.VISIBLE);
						remoteViews.setViewVisibility(R.id.tv_widgetdaoshuri_days, View.GONE);
						if (hundreds <= 9) {
							if (hundreds > 0) {
								remoteViews.setViewVisibility(R.id.imageView1, View.VISIBLE);
								remoteViews.setViewVisibility(R.id.imageView2, View.VISIBLE);
								remoteViews.setImageViewResource(R.id.imageView1, WeatherIconMapper.numberIcons[hundreds]);
								remoteViews.setImageViewResource(R.id.imageView2, WeatherIconMapper.numberIcons[tens]);
							} else if (tens > 0 && hundreds == 0) {
								remoteViews.setViewVisibility(R.id.imageView1, View.GONE);
								remoteViews.setViewVisibility(R.id.imageView2, View.VISIBLE);
								remoteViews.setImageViewResource(R.id.imageView2, WeatherIconMapper.numberIcons[tens]);
							} else {
								remoteViews.setViewVisibility(R.id.imageView1, View.GONE);
								remoteViews.setViewVisibility(R.id.imageView2, View.GONE);
							}
							remoteViews.setImageViewResource(R.id.imageView3, WeatherIconMapper.numberIcons[ones]);
						} else {
							remoteViews.setViewVisibility(R.id.ll_widgetdaoshuri_leftdays, View.GONE);
							remoteViews.setViewVisibility(R.id.tv_widgetdaoshuri_days, View.VISIBLE);
							remoteViews.setTextViewText(R.id.tv_widgetdaoshuri_days, days + "");
						}
					}
					Intent serviceIntent = new Intent(context, DaoshuriWidgetService.class);
					// A per-widget action keeps each widget's Intent distinct, because
					// PendingIntent matching ignores extras and widgets would otherwise share one
					// PendingIntent.
					serviceIntent.setAction("daoshuri" + widgetId);
					serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					// Tapping the main area starts DaoshuriWidgetService with this widget's id.
					PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, 0);
					remoteViews.setOnClickPendingIntent(R.id.ll_daoshuri_main, pendingIntent);
					break;
				case 1:
					// Hides the countdown area and shows the "already deleted" text in its place.
					remoteViews.setViewVisibility(R.id.tv_daoshuri_alreadyDel, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.ll_daoshuri_main, View.GONE);
					break;
				default:
					return;
				}
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);// 取得AppWidgetManager对象
				appWidgetManager.updateAppWidget(widgetId, remoteViews);// 调用它的updateAppWidget更新应用窗口小工具视图
			}
		};
	}
	
	/**
	 * Creates the handler only once per provider instance, builds fresh views, and hands off to
	 * loadNotice; drawing happens later when the handler receives the loader's message.
	 */
	public void updateWidget(Context context,int eventId) {
		if (handler == null){
			createHandler();
		}
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_daoshuri);
		loadNotice(eventId,context);
	}
	
	/**
	 * Called through super.onReceive for deleted widgets; clears the event id stored for each
	 * removed widget.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int id : appWidgetIds) {
			if(prefs == null) {
				prefs = CalendarPreferences.getInstance(context);
			}
			prefs.removeDaoshuri(id);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Lets AppWidgetProvider dispatch the standard widget actions to onUpdate and onDeleted
		// before the custom handling below.
		super.onReceive(context, intent);
		this.context=context;
		// Recomputed on every broadcast so that the day count is measured from the current date.
		refreshDate();
		String action = intent.getAction();
		if(action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
			return ;
		else if(action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)){
			// Removes the widget's background-style preference; the event mapping for the same id
			// is cleared by onDeleted, which super.onReceive already called.
			EventLogger.logError(context, "disable_widget_w9");
			// Reads the standard "appWidgetId" extra as an object and parses its string form.
			int id = Integer.valueOf(intent.getExtras().get("appWidgetId").toString());
			if (prefs == null){
				prefs = CalendarPreferences.getInstance(this.context);
			}
			prefs.removePreference("widget"+id);
			return ;
		}
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.context);// 取得AppWidgetManager对象
		ComponentName comp = new ComponentName(this.context, MyWidget_daoshuri.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(comp);
		// Every later branch needs at least one placed widget of this provider, so nothing is done
		// when none exist.
		if (appWidgetIds.length <= 0){
			return;
		}
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				|| action.equals("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.DAOSHURI.UPDATE")){
			if(action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)){
				EventLogger.logError(context, "enable_widget_w9");
			}
			// A missing id extra defaults to -11, which is then used to look up the stored event
			// id.
			widgetId = intent.getIntExtra("appWidgetId", -11);
			if (prefs == null){
				prefs = CalendarPreferences.getInstance(context);
			}
			// The id read here is what loadNotice receives; negative ids go to HolidayManager, and
			// -11 stops the refresh.
			noticeId = prefs.getDaoshuri(widgetId);
			if (noticeId == -11) {
				return ;
			}
			updateWidget(context, noticeId);
		}else if(action.equals("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.DAOSHURI.DIALOG")){
			if(prefs == null) {
				prefs = CalendarPreferences.getInstance(context);
			}
			// The dialog opens only when the preference allows it, and this branch never redraws
			// the widget.
			boolean showDialog = prefs.isWidgetDialogShow();
			if(showDialog){
				Intent dialogIntent = new Intent(context,WidgetDialog.class);
				// The timestamp gives each dialog Intent a distinct action.
				dialogIntent.setAction("widgetdialog"+System.currentTimeMillis());
				dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(dialogIntent);
			}
			return;
		}else if(action.equals("cn.ralvitor.ecalendar.longshi_ACTION_ETOUCH_WIDGET_SCREEN_ON")){
			// Sends one refresh broadcast per placed widget; each one comes back through the
			// UPDATE branch and draws that single widget.
			if (appWidgetManager.getAppWidgetIds(comp).length <= 0){
				return;
			}
			if(appWidgetIds !=null && appWidgetIds.length > 0){
				for(int id : appWidgetIds){
					widgetId = id;
					// The widget id travels as an extra and is read back by the UPDATE branch
					// above.
					Intent updateIntent = new Intent("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.DAOSHURI.UPDATE");  
					updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					BroadcastUtils.sendBroadcast(context, updateIntent);
				}
			}
			return ;
		}else if (action.equals("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.DAOSHURI.SEEDETAIL")) {
			// Opens the stored event's detail screen in a new task when a stored id is found.
			widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			if(prefs == null) {
				prefs = CalendarPreferences.getInstance(context);
			}
			noticeId = prefs.getDaoshuri(widgetId);
			// When the lookup gives -11, no screen is opened and control falls through to
			// updateWidget.
			if (noticeId != -11) {
				Intent detailIntent = new Intent(this.context, NoticeDetailActivity.class);
				detailIntent.putExtra("dataId", noticeId);
				detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.context.startActivity(detailIntent);
				return;
			}
			updateWidget(context, noticeId);
		}else {
			// Event edits, deletions, time changes, phone-state changes, sync results and general
			// widget refreshes all fan out one UPDATE broadcast per placed widget.
			if(action.equals("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_UpdateOneNotice")
					|| action.equals("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_DelOneNotice")
					|| action.equals("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_TimeChanged")
					|| action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
					|| action.equals("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA")
					|| action.equals("cn.ralvitor.ecalendar.longshi_CC_ETOUC_CALENDAR_WIDGET_UPDATE")) {
				if (appWidgetIds != null && appWidgetIds.length > 0) {
					for (int id : appWidgetIds) {
						widgetId = id;
						Intent updateIntent = new Intent("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.DAOSHURI.UPDATE");
						updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
						BroadcastUtils.sendBroadcast(context,updateIntent);
					}
				}
				return ;
			}
		}
	}

	/**
	 * Draws nothing directly. It sends one UPDATE broadcast per id, so every refresh goes through
	 * onReceive, where the date is recomputed and the stored event id is looked up.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for(int id : appWidgetIds){
        	widgetId = id;
            Intent updateIntent = new Intent("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.DAOSHURI.UPDATE");  
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			BroadcastUtils.sendBroadcast(context, updateIntent);
        }
	}

}
