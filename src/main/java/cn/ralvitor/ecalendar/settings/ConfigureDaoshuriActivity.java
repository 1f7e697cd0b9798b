/*
 * Lets the user pick which calendar event a countdown widget instance shows. On creation it loads
 * events of category type -2 from the database, computes each one's next occurrence against
 * today's Gregorian and lunar date, appends holidays for the rest of the year, and lists them. The
 * same reload runs on later resumes and on the widget-update broadcast; it sets a loading flag
 * that the main-thread handler clears when it refreshes the list. Tapping a row saves that event's
 * id for this widget and opens ConfigureDaoshuriBackground. Only a RESULT_OK from there binds the
 * widget's click intent, broadcasts updates and returns RESULT_OK to the launcher.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarNoticeLightBean;
import cn.ralvitor.ecalendar.common.CalendarEventLoader;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.EventReminderUtil;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HolidayManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.service.DaoshuriWidgetService;
import cn.ralvitor.ecalendar.tools.notice.AddFestivalActivity;
import cn.ralvitor.ecalendar.tools.notice.NoticeComparator;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigureDaoshuriActivity extends Activity implements View.OnClickListener{
	private DaoshuriAdapter adapter;
	private ListView listView;
	private Button addButton;
	private ImageView hintImage;
	/**
	 * Backing list for the adapter; reloadNotices replaces the reference rather than refilling it,
	 * and the adapter reads this field on every call, so it always sees the current list.
	 */
	private ArrayList<EcalendarNoticeLightBean> noticeLists = new ArrayList<EcalendarNoticeLightBean>();
	private int appWidgetId;
	/**
	 * Localized year, month and day suffixes, read in initViews before the first reload formats
	 * any date.
	 */
	private String strYear, strMonth, strDay;
	/**
	 * Today's Gregorian date with a 1-based month, set by initToday; the lunar fields and
	 * isLeapLunarMonth below hold the same day in the lunar calendar.
	 */
	int year = 0;
	int month = 0;
	int day = 0;
	int nongli_year = 0;
	int nongli_month = 0;
	int nongli_day = 0;
	private boolean isLeapLunarMonth = false;
	/**
	 * Set while a reload is in flight and cleared only by the handler, so a reload requested
	 * before the handler has run is dropped.
	 */
	boolean loading = false;
	private int resumeCount = 0;
	private boolean isNotify = true;
	private CnNongLiManager cnNongLiManager = new CnNongLiManager();
	private CalendarEventLoader eventParser = new CalendarEventLoader();
	/**
	 * Counts events with sub_catid <= 999 as reloadNotices reads them; fillNotices uses the count
	 * to decide whether to trim, then resets it to 0.
	 */
	private int ownEventCount = 0;

	/**
	 * Runs on the main thread after each reload; the message code is not examined. An empty list
	 * shows the hint image instead and leaves any existing adapter untouched.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			loading = false;
			if (noticeLists.size() == 0) {
				listView.setVisibility(View.GONE);
				hintImage.setVisibility(View.VISIBLE);
				return;
			} else {
				listView.setVisibility(View.VISIBLE);
				hintImage.setVisibility(View.GONE);
			}
			if (adapter == null) {
				adapter = new DaoshuriAdapter();
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	 private BroadcastReceiver widgetUpdateReceiver = new BroadcastReceiver()
	  {
	    public void onReceive(Context context, Intent intent)
	    {
	      // Matching uses endsWith, so any action ending in this string triggers a reload.
	      if (intent.getAction().endsWith("cn.ralvitor.ecalendar.longshi_CC_ETOUC_CALENDAR_WIDGET_UPDATE"))
	      {
	    	  reloadNotices(context,-2);
	      }
	    }
	  };


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.configure_daoshuri_activity);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// Without extras appWidgetId stays 0, which equals INVALID_APPWIDGET_ID, so the check
			// below finishes the activity.
			this.appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Returning RESULT_CANCELED by default makes the launcher drop the widget if the user
			// leaves before the background step succeeds.
			this.setResult(RESULT_CANCELED, resultValue);
		}

		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		initViews();
	}
	
	/**
	 * Gregorian example: (true, 2024, 5, 9) gives "2024" + strYear + "5" + strMonth + "9" +
	 * strDay. Lunar months index lunarMonth[month-1] with an optional leap prefix. Lunar day 31 is
	 * clamped to 30 before indexing lunarDate.
	 */
	private String getDateString(boolean isGong, int year, int month, int date,boolean isLeapMonth) {
		int day = date;
		if(!isGong && day==31){
			day = 30;
		}
		return String.valueOf(year) + strYear
				+ (isGong ? String.valueOf(month)+ this.strMonth : ((isLeapMonth?getResources().getString(R.string.run):"")+ CnNongLiManager.lunarMonth[month-1]))
				+ (isGong ? String.valueOf(day) + this.strDay : CnNongLiManager.lunarDate[day-1]);
	}

	/**
	 * Computes a notice's next occurrence from the given day: Gregorian notices use the Gregorian
	 * date, others the lunar date and leap flag. The returned array is read as {day offset, year,
	 * month, day}. When isNotToday is set, the given day is tomorrow, so one day is added to
	 * jiangeDays to keep it relative to today.
	 */
	private void calReminderNextDate(EcalendarNoticeLightBean notice,
			int year, int month, int date, int nongli_year, int nongli_month,
			int nongli_day, boolean isLeapMonth, boolean isNotToday, Context context) {
		if (notice.isNormal == 1) {
			int[] nextDate = EventReminderUtil.calcNextOccurrence(
					true, year, month, date, false,
					notice.syear, notice.smonth, notice.sdate,
					notice.cycle,notice.cycleWeek);
			// Cycle 6 stores several times of day in notice.data; when such a notice falls due
			// today, the hour and minute come from findNextTime instead of shour and sminute.
			// Times are minutes after midnight, so 570 gives 9:30.
			if(notice.cycle==6&&nextDate[0]==0){
				int[] reminderTime = findNextTime(notice);
				// -1 means every time listed for today has passed, so the next reminder is
				// tomorrow at the first listed time.
				if(reminderTime[0]==-1){
					int[] tomorrowDate = tomorrowDate();
					notice.jiangeDays = 1;
					notice.nextYear = tomorrowDate[0];
					notice.nextMonth = tomorrowDate[1];
					notice.nextDate = tomorrowDate[2];
					notice.nextHour = reminderTime[1]/60;
					notice.nextMinute = reminderTime[1]%60;
				}else{
					notice.jiangeDays = 0;
					notice.nextYear = year;
					notice.nextMonth = month;
					notice.nextDate = date;
					notice.nextHour = reminderTime[1]/60;
					notice.nextMinute = reminderTime[1]%60;
				}
				
			}else{
				notice.jiangeDays = nextDate[0];
				notice.nextYear = nextDate[1];
				notice.nextMonth = nextDate[2];
				notice.nextDate = nextDate[3];
				notice.nextHour = notice.shour;
				notice.nextMinute = notice.sminute;
			}
		} else {
			int[] nextDate = EventReminderUtil.calcNextOccurrence(
					false, nongli_year, nongli_month, nongli_day,isLeapMonth,
					notice.syear, notice.smonth, notice.sdate,
					notice.cycle,notice.cycleWeek);
			notice.jiangeDays = nextDate[0];
			notice.nextYear = nextDate[1];
			notice.nextMonth = nextDate[2];
			notice.nextDate = nextDate[3];
			notice.nextHour = notice.shour;
			notice.nextMinute = notice.sminute;
			// A zero year from the lunar calculation falls back to the current lunar year.
			if (notice.nextYear == 0) {
				notice.nextYear = nongli_year;
			}
		}
		notice.catName = CommonUtils.getCategoryName(context,notice.sub_catid);
		String nextDateString ;
		// Sub-categories 5017 and 5018 show their list of reminder times instead of a date.
		switch(notice.sub_catid){
			case 5017:
			case 5018:
				nextDateString = eventParser.formatReminderTimes(notice.data);
			break;
			default:
				nextDateString = getDateString(
						notice.isNormal == 1, notice.nextYear,
						notice.nextMonth, notice.nextDate,notice.isNextLeapMonth);
			break;
		}
		notice.nextString = nextDateString;

		if (isNotToday) {
			// Only cycle 0 notices are marked as moved to tomorrow.
			if (notice.cycle == 0) {
				notice.isMark2Tomorrow = true;
			} else {
				notice.isMark2Tomorrow = false;
			}
			notice.jiangeDays += 1;
		}
	}
	
	/**
	 * Completes the loaded list in place. It computes next dates, appends holidays, moves notices
	 * whose time today has passed to tomorrow, then sorts and trims. If computing any loaded
	 * notice throws, it returns before holidays are added.
	 */
	private void fillNotices(ArrayList<EcalendarNoticeLightBean> notices,
			Context context) {
		// The current hour and minute are read once, so every notice is compared against the same
		// moment.
		Date date = new Date();
		int hour = date.getHours();
		int minute = date.getMinutes();
		try{
			for (int i = 0; i < notices.size(); i++) {
				calReminderNextDate(notices.get(i), year, month, day,
						nongli_year, nongli_month, nongli_day,isLeapLunarMonth, false,context);
			}
		}catch(Exception ex){
			return;
		}

		// Holidays come only from the current month through December of the current year, and each
		// gets its next occurrence like the loaded notices.
		for(int i=this.month;i<13;i++){
			ArrayList<EcalendarNoticeLightBean> holidays = HolidayManager.getNoticeLightBeans(context,year,i);
			if (holidays != null) {
				for (EcalendarNoticeLightBean holiday : holidays) {
					holiday.catName = CommonUtils.getCategoryName(context,holiday.sub_catid);
					String nextDateString = getDateString(
							holiday.isNormal == 1, holiday.syear,
							holiday.smonth, holiday.sdate,holiday.isNextLeapMonth);
					holiday.nextString = nextDateString;
					calReminderNextDate(holiday, year, month, day,this.nongli_year,
							this.nongli_month,this.nongli_day,this.isLeapLunarMonth, false, context);
				}
				notices.addAll(holidays);
			}
		}
		
		for(EcalendarNoticeLightBean notice :notices){
			// A notice due today at or before the current minute is recomputed from tomorrow's
			// date. For example, at 14:05 a 14:05 reminder moves on while a 14:06 one stays. Index
			// 6 of the lunar result is the leap-month flag, as in initToday.
			if (notice.jiangeDays == 0
					&& (notice.nextHour < hour || (notice.nextHour == hour && notice.nextMinute <= minute))) {
				int[] tomorrowDate = tomorrowDate();
				long[] nongliDate = cnNongLiManager.calGongliToNongli(tomorrowDate[0],
						tomorrowDate[1], tomorrowDate[2]);
				calReminderNextDate(notice,  tomorrowDate[0],
						tomorrowDate[1], tomorrowDate[2], (int)nongliDate[0],(int)nongliDate[1],(int)nongliDate[2],nongliDate[6]==1, true,context);
			}
		}
		Collections.sort(notices, new NoticeComparator(0));

		// keep at most six own events (sub_catid <= 999) in the list
		if(ownEventCount > 6){
			ownEventCount = 0;
			// Sorting happens first, so the count is rebuilt over the sorted list and the first
			// six own events stay. With eight, the seventh and eighth are removed, and i is
			// decremented so the element shifted into the removed slot is not skipped.
			for(int i=0;i<notices.size();i++){
				if(notices.get(i).sub_catid<=999){
					if(ownEventCount < 6){
						ownEventCount ++;
					}else{
						notices.remove(i);
						i--;
					}
				}
			}
		}
		// Reset so the next reload counts from zero.
		ownEventCount = 0;
	}

	/**
	 * Calendar.add rolls over month and year ends, so 31 December gives 1 January of the next
	 * year; MONTH is zero-based, hence the +1.
	 */
	public static int[] tomorrowDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return new int[] { calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE) };
	}

	// Returns {0, minutes} for the next reminder time today, or {-1, first time} for tomorrow
	private int[] findNextTime(EcalendarNoticeLightBean notice) {
		Date date = Calendar.getInstance().getTime();
		int hour = date.getHours();
		int minute = date.getMinutes();
		// Times in notice.data are minutes after midnight, scanned in stored order. For example,
		// times "480,720,1080" at 13:00 (780) return {0, 1080}, and at 19:00 they return {-1,
		// 480}.
		int time = hour*60+minute;
		JSONObject reminderJson = null;
		String[] times = null;
		int[] nextReminderTime = new int[]{0,0};
		try {
			reminderJson = new JSONObject(notice.data);
			times = reminderJson.getString("times").split(",");
			for(String t:times){
				int timeInt = Integer.parseInt(t);
				if(timeInt>time){
					nextReminderTime[1]=timeInt;
					return nextReminderTime;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If the JSON cannot be read, times stays null and the result is {0, 0}.
		if(times!=null){
			nextReminderTime[0] =-1;
			nextReminderTime[1] =Integer.parseInt(times[0]);
		}
		return nextReminderTime;
	}

	/**
	 * Date.getYear counts from 1900 and getMonth from 0, so both are shifted. The lunar result
	 * holds year, month and day at indexes 0 to 2 and the leap-month flag at index 6.
	 */
	private void initToday() {
		Date date = new Date();
		this.year = date.getYear() + 1900;
		this.month = date.getMonth() + 1;
		this.day = date.getDate();
		CnNongLiManager nongLiManager = new CnNongLiManager();
		long[] nongli = nongLiManager.calGongliToNongli(year, month, day);
		this.nongli_year = (int) nongli[0];
		this.nongli_month = (int) nongli[1];
		this.nongli_day = (int) nongli[2];
		this.isLeapLunarMonth = (nongli[6]==1);
	}

	private void initViews() {
		initToday();
		this.strYear = this.getResources().getString(R.string.str_year);
		this.strMonth = this.getResources().getString(R.string.str_month);
		this.strDay = this.getResources().getString(R.string.str_day);
		this.listView = (ListView) findViewById(R.id.lv_daoshuriconf);
		this.hintImage = (ImageView) findViewById(R.id.iv_daoshuriconf_tishi);
		addButton = (Button)findViewById(R.id.btn_daoshuriconf_add);
		addButton.setOnClickListener(this);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The chosen event id is stored per widget id before the background step, so it
				// stays saved even if that step is cancelled.
				CalendarPreferences.getInstance(getApplicationContext()).setDaoshuri(appWidgetId, noticeLists.get(position).id);
				Intent intent = new Intent(ConfigureDaoshuriActivity.this,ConfigureDaoshuriBackground.class);
				intent.putExtra("mAppWidgetId", appWidgetId);
				// Request code 44 is not checked in onActivityResult; any RESULT_OK completes
				// setup.
				startActivityForResult(intent,44);
			}
			
		});
		// The first onResume only raises resumeCount to 2, because this call already loaded the list.
		// Reloads happen on later resumes.
		resumeCount = 1;
		reloadNotices(getApplicationContext(),-2);
		IntentFilter eventFilter = new IntentFilter();
	    eventFilter.addAction("cn.ralvitor.ecalendar.longshi_CC_ETOUC_CALENDAR_WIDGET_UPDATE");
	    // The highest receiver priority.
	    eventFilter.setPriority(Integer.MAX_VALUE); 
	    // The receiver stays registered until onDestroy unregisters it.
	    registerReceiver(widgetUpdateReceiver, eventFilter);
	}

	/**
	 * Reads events of the given category type row by row by fixed column index and normalizes
	 * them. It then hands the list to fillNotices, swaps it in as noticeLists and posts to the
	 * handler to refresh the view. All of this runs on the calling thread.
	 */
	public void reloadNotices(Context context, int mainCatId)
	  {
	    ArrayList<EcalendarNoticeLightBean> loadedNotices = new ArrayList<EcalendarNoticeLightBean>();
	    // Returns while an earlier reload has not yet reached the handler.
	    if (this.loading)
	      return;
	    CalendarSettings mSettings = CalendarSettings.getInstance(context);
	    this.loading = true;
	    this.isNotify = mSettings.isNotifyOn();
	    boolean isLoadTianqi = mSettings.isWeatherNotify();
	    
	    CalendarDbManager dbManager = CalendarDbManager.getInstance(context);
	    Cursor cursor=dbManager.queryEventsByCategoryType(mainCatId);
	    if ((cursor != null) && (cursor.moveToFirst())) {
			do {
				EcalendarNoticeLightBean notice = new EcalendarNoticeLightBean();
				notice.id = cursor.getInt(0);
				notice.sid = cursor.getString(1);
				notice.title = cursor.getString(2);
				notice.note = cursor.getString(3);
				notice.catId = cursor.getInt(4);
				notice.isNormal = cursor.getInt(6);
				notice.syear = cursor.getInt(7);
				notice.smonth = cursor.getInt(8);
				notice.sdate = cursor.getInt(9);
				notice.shour = cursor.getInt(10);
				notice.sminute = cursor.getInt(11);
				notice.nyear = cursor.getInt(12);
				notice.nmonth = cursor.getInt(13);
				notice.ndate = cursor.getInt(14);
				notice.nhour = cursor.getInt(15);
				notice.nminute = cursor.getInt(16);
				notice.cycle = cursor.getInt(17);
				notice.cycleWeek = cursor.getInt(18);
				notice.otherData = cursor.getString(20);
				notice.sub_catid = cursor.getInt(21);
				notice.format_versioncode = cursor.getInt(22);
				notice.update_time = cursor.getLong(23);

				// Lunar notices have day values above 30 clamped to 30.
				if (notice.isNormal == 0) {
					if (notice.sdate > 30)
						notice.sdate = 30;
				}
				notice.data = cursor.getString(19);
				// Sub-category 1003 takes today's month and day where they are stored as 0. It
				// also replaces otherData with peoples.icon from its JSON data; a parse error
				// leaves otherData as read from the cursor.
				if(notice.sub_catid==1003){
					if(notice.smonth==0){
						notice.smonth = month;
					}
					if(notice.sdate==0){
						notice.sdate = day;
					}
					try {
						JSONObject data;
						data = new JSONObject(notice.data);
						JSONObject peoples = data.getJSONObject("peoples");
						String img = peoples.getString("icon");
						notice.otherData = img;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				notice.isRing = cursor.getInt(5);

				// Titles longer than 12 characters are cut to 12 plus an ellipsis, or to 8 for
				// sub-categories 1003 and 1004. A 15-character title therefore becomes 12
				// characters and "...".
				if (notice.title.length() > 12){
					if(notice.sub_catid==1003||notice.sub_catid==1004){
						notice.title = notice.title.substring(0, 8) + "...";
					}else{
						notice.title = notice.title.substring(0, 12) + "...";
					}
				}

				// Ringing is turned off for 998 and 999 when notifications are disabled, and for
				// every other sub-category except 5001 when weather notification is disabled.
				if ((notice.sub_catid == 998) || (notice.sub_catid == 999)) {
					if (!this.isNotify)
						notice.isRing = 0;
				} else if ((!isLoadTianqi) && (notice.sub_catid != 5001)) {
					notice.isRing = 0;
				}
				if(notice.sub_catid<=999) ownEventCount ++;
				loadedNotices.add(notice);
			} while (cursor.moveToNext());
		}
		if(null != cursor) {
			cursor.close();
		}
		loadedNotices.trimToSize();
		fillNotices(loadedNotices, context);
		// The old list object is emptied before the field is pointed at the new one.
		this.noticeLists.clear();
		this.noticeLists = loadedNotices;
		handler.sendEmptyMessage(2);
	  }

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Builds the widget's click action: a PendingIntent to DaoshuriWidgetService whose
			// action includes the widget id. Intents for different widgets therefore do not match,
			// and each keeps its own extras.
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
			RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_daoshuri);
			Intent serviceIntent = new Intent(this, DaoshuriWidgetService.class);
			serviceIntent.setAction("daoshuri"+this.appWidgetId);
			serviceIntent.putExtra("appWidgetId", this.appWidgetId);
			PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, serviceIntent, 0);
			views.setOnClickPendingIntent(R.id.ll_daoshuri_main, pendingIntent);
			appWidgetManager.updateAppWidget(this.appWidgetId, views);
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.appWidgetId);
			
			// Broadcasts an update and then a dialog request for this widget, sets RESULT_OK with
			// the widget id, and closes.
			Intent updateIntent = new Intent("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.DAOSHURI.UPDATE");
			updateIntent.putExtra("appWidgetId", this.appWidgetId);
			
			BroadcastUtils.sendBroadcast(this, updateIntent);
			
			this.setResult(RESULT_OK, resultValue);
			
			Intent dialogIntent = new Intent("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.DAOSHURI.DIALOG");
			dialogIntent.putExtra("appWidgetId", this.appWidgetId);
			
			BroadcastUtils.sendBroadcast(this, dialogIntent);
			
			finish();
		}
	}

	/**
	 * Shows noticeLists by title and category name, recycling rows through ViewHolder tags.
	 */
	class DaoshuriAdapter extends BaseAdapter {
		ViewHolder holder;

		@Override
		public int getCount() {
			return noticeLists.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the notice.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(getApplicationContext(), R.layout.daoshuri_item, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
				holder.catView = (TextView) convertView.findViewById(R.id.tv_cat);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// An empty title falls back to the category name of catId.
			holder.titleView.setText(noticeLists.get(position).title.length()>0?noticeLists.get(position).title:CommonUtils.getCategoryName(ConfigureDaoshuriActivity.this,noticeLists.get(position).catId));
			holder.catView.setText(noticeLists.get(position).catName);
			return convertView;
		}

		class ViewHolder {
			TextView titleView;
			TextView catView;
		}

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_daoshuriconf_add:
				startActivity(new Intent(this,AddFestivalActivity.class));
				break;
		}
	}

	@Override
	protected void onResume() {
		if(resumeCount>1) reloadNotices(getApplicationContext(),-2);
		resumeCount++;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		 // Pairs with registerReceiver in initViews.
		 unregisterReceiver(this.widgetUpdateReceiver);
		super.onDestroy();
	}
	
}
