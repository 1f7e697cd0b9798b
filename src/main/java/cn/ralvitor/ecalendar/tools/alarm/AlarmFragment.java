package cn.ralvitor.ecalendar.tools.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.model.ItemData;
import cn.ralvitor.ecalendar.common.ActionMenuDialog;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EventReminderUtil;
import cn.ralvitor.ecalendar.common.LazyLoadFragment;
import cn.ralvitor.ecalendar.common.ScreenShot;
import cn.ralvitor.ecalendar.manager.AlarmDataManager;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.service.BackgroundExecutor;
import cn.ralvitor.ecalendar.service.SnoozeNotifier;
import cn.ralvitor.ecalendar.refactoring.bean.AlarmTableDataBean;
import cn.ralvitor.ecalendar.tools.notice.MyListView;
import cn.ralvitor.ecalendar.tools.notice.NoticeDetailActivity;
import cn.ralvitor.ecalendar.tools.record.RecordManager;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class AlarmFragment extends LazyLoadFragment  implements
		View.OnClickListener, Runnable {

	private TextView titleText, hourText, minText, hourUnitText, minUnitText;
	private LinearLayout emptyTipLayout;
	private LinearLayout distanceLayout;
	private LinearLayout countdownArea;
	private MyListView listView;
	private AlarmAdapter adapter;
	private Date currentDate;
	private int currentYear;
	private int currentMonth;
	private int currentDay;
	private int currentHour;
	private int currentMinute;
	private ArrayList<AlarmItem> alarms = new ArrayList<AlarmItem>();
	private ArrayList<AlarmItem> loadedAlarms = new ArrayList<AlarmItem>();
	private Typeface typeface;
	private AlarmReceiver receiver;
	boolean noAlarm = true;
	public final int REQUEST_CODE = 89;
	private boolean threadRunning = false;
	private long lastDays = -1;
	private long lastHours = -1;
	private long lastMinutes = -1;
	private long lastSeconds = -1;
	private LayoutInflater inflater;
	private View rootView;
	private View headView;
	private FragmentActivity activity;
	ShareDialog shareDialog;
	
	/**
	 * The loader thread fills loadedAlarms and then sends message 2. Only this handler copies it
	 * into alarms, the list the adapter reads, so the adapter's list changes only on the handler's
	 * thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				break;
			case 2:
				synchronized (AlarmFragment.this) {
					alarms.clear();
					alarms.addAll(loadedAlarms);
				}
				if (adapter == null) {
					adapter = new AlarmAdapter();
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
			// No break above, so message 2 falls through: after the displayed list is replaced,
			// the countdown header is refreshed in the same pass. Message 1 is accepted but does
			// nothing.
			case 3:
				updateView();
				break;
			}
		}
	};

	public static AlarmFragment newInstance(boolean isSelect) {
		AlarmFragment f = new AlarmFragment();
		Bundle b = new Bundle();
		b.putBoolean("isSelect", isSelect);
		f.setArguments(b);
		return f;
	}

	private void initCurrentTime() {
		currentDate = new Date();
		currentYear = currentDate.getYear() + 1900;
		currentMonth = currentDate.getMonth() + 1;
		currentDay = currentDate.getDate();
		currentHour = currentDate.getHours();
		currentMinute = currentDate.getMinutes();
	}

	/**
	 * The weekday mask as the day-number list calcAlarmTime reads, for example 0x41 (Monday and
	 * Sunday) becomes "1,7".
	 */
	private String cycleWeekToString(int week) {
		return AlarmDataManager.weekBitsToDayList(week);
	}

	// 刷新提醒列表
	private void reloadAlarms() {
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				loadAlarms();
			}
		});

	}

	public class AlarmItem extends AlarmTableDataBean{

		public int alarmYear, alarmMonth, alarmDay, alarmHour, alarmMinute;
		public long nextTime = 0;
		public boolean expired = false;
		public boolean snoozed = false;
		public int daysLeft = 0;
		public String summary = "";
	}

	private synchronized void loadAlarms() {
		loadedAlarms.clear();
		Date d = null;
		Cursor c = null;
		CalendarDbManager dbManager = CalendarDbManager.getInstance(activity);
		c = dbManager.queryAlarmEvents();
		// This local currentDate shadows the field. The currentYear/Month/Day passed to
		// calcNextOccurrence below come from initCurrentTime, which is called here on each load.
		initCurrentTime();
		Date currentDate = new Date();
		if (c != null) {
			
			if (c.moveToFirst()) {
				do {
					AlarmItem ad = new AlarmItem();
					// Column indexes 0 to 30 must stay in the same order as the columns returned
					// by queryAlarms.
					ad.id = c.getInt(0);
					ad.sid = c.getString(1);
					ad.flag = c.getInt(2);

					// Rows with flag 7 are skipped. deleteAlarm writes that flag instead of
					// deleting the row when the alarm has a sid.
					if (ad.flag != 7) {
						ad.isSyn = c.getInt(3);
						ad.tx = c.getLong(4);
						ad.lineType = c.getInt(5);
						ad.title = c.getString(6);
						ad.note = c.getString(7);
						ad.catId = c.getInt(8);
						ad.isRing = c.getInt(9);
						ad.ring = c.getString(10);
						ad.isNormal = c.getInt(11);
						ad.syear = c.getInt(12);
						ad.smonth = c.getInt(13);
						ad.sdate = c.getInt(14);
						ad.shour = c.getInt(15);
						ad.sminute = c.getInt(16);

						ad.nyear = c.getInt(17);
						ad.nmonth = c.getInt(18);
						ad.ndate = c.getInt(19);
						ad.nhour = c.getInt(20);
						ad.nminute = c.getInt(21);

						ad.advance = c.getLong(22);
						ad.cycle = c.getInt(23);
						ad.cycleWeek = c.getInt(24);
						// A repeating alarm with no weekday bits set is treated as non-repeating.
						if (ad.cycleWeek == 0) {
							ad.cycle = 0;
						}
						ad.data = c.getString(25);
						ad.otherData = c.getString(26);
						ad.loadSnoozeTime();
						ad.time = c.getLong(27);
						ad.sub_catid = c.getInt(28);
						ad.format_versioncode = c.getInt(29);
						ad.update_time = c.getLong(30);
						// This runs after every column is read. Its argument is the data column,
						// and dataAlarmBean, used for skip_holiday and sleeptype, is read later.
						ad.convert2DataBean(ad.data);
						
						// The deprecated Date constructor takes the year minus 1900 and a 0-based
						// month, so a start date in year Y, month M, day D becomes new Date(Y -
						// 1900, M - 1, D). The start time of day is not included, so this is
						// midnight of the start day.
						d = new Date(ad.syear-1900, ad.smonth -1, ad.sdate);
						boolean useStartDateAsFirstOccurrence = true;
						int[] results;
						// A start day still in the future wins over any snooze. nextTime is the
						// start date at the start time.
						if( d.after(currentDate)){
							results = EventReminderUtil.calcNextOccurrence(
									useStartDateAsFirstOccurrence, currentYear, currentMonth, currentDay, 
									false, d.getYear()+1900, d.getMonth()+1, d.getDate(),
									ad.cycle, ad.cycleWeek);		
							ad.nextTime = AlarmDataManager.calcAlarmTime(1, ad.syear+"-"+ad.smonth+"-"+ ad.sdate, ad.shour+":"+ad.sminute, false);
							ad.snoozed = false;	
						}
						else {
							// Non-repeating alarm. A snooze time still in the future wins.
							// Otherwise the due moment is the n* date at nhour:nminute, and once
							// that has passed the item is marked expired and nextTime keeps its
							// value of 0.
							if (ad.cycle == 0) {
								// non repeated
								if (Long.parseLong(ad.snoozeAtTime) != 0 && Long.parseLong(ad.snoozeAtTime) >= System.currentTimeMillis()) {
									ad.snoozed = true;
									ad.nextTime = Long.parseLong(ad.snoozeAtTime);
								} else {
									ad.snoozed = false;
									Date targetDate = new Date( ad.nyear-1900, ad.nmonth-1, ad.ndate, ad.nhour, ad.nminute);
									if (targetDate.getTime() <= System.currentTimeMillis()) {
										ad.expired = true;
									} else {
										// The date comes from the n* fields but the time of day
										// comes from shour/sminute. The strings are not zero
										// padded, for example "7:5" for 07:05.
										ad.nextTime = AlarmDataManager.calcAlarmTime(1, ad.nyear+"-"+ad.nmonth+"-"+ ad.ndate, ad.shour+":"+ad.sminute, false);
									}
								}
								results = EventReminderUtil.calcNextOccurrence(
										useStartDateAsFirstOccurrence, currentYear, currentMonth, currentDay, 
										false, ad.nyear, ad.nmonth, ad.ndate,
										ad.cycle, ad.cycleWeek);		

							} else {
								if (Long.parseLong(ad.snoozeAtTime) != 0 && Long.parseLong(ad.snoozeAtTime) >= System.currentTimeMillis()) {
									ad.snoozed = true;
									ad.nextTime = Long.parseLong(ad.snoozeAtTime);
								} else {
									ad.snoozed = false;
									// Repeating alarm. With skip_holiday set, the next workday
									// from today is used. Otherwise the weekday mask is turned
									// into day numbers and resolved in mode 2.
									if (ad.dataAlarmBean != null && ad.dataAlarmBean.skip_holiday == 1) {
										String dateStr = AlarmDataManager.getInstance(activity).getNextWorkdayDate(currentYear, currentMonth, currentDay, ad.shour, ad.sminute);
										ad.nextTime = AlarmDataManager.calcAlarmTime(1, dateStr, ad.shour+":"+ad.sminute, false);
									} else {
										ad.nextTime = AlarmDataManager.calcAlarmTime(2, cycleWeekToString(ad.cycleWeek), ad.shour+":"+ad.sminute, false);
									}
								}
								// For repeating alarms, the day count is measured to the computed
								// next firing date, not to the stored start date.
								d = new Date(ad.nextTime);
								results = EventReminderUtil.calcNextOccurrence(
										useStartDateAsFirstOccurrence, currentYear, currentMonth, currentDay, 
										false, d.getYear()+1900, d.getMonth()+1, d.getDate(),
										ad.cycle, ad.cycleWeek);		

							}
						}
										
						// Every branch above assigns results. The first element is the signed day
						// count the comparator and the adapter rely on: negative means passed, 0
						// means today.
						ad.daysLeft = results[0];
						
						d = new Date(ad.nextTime);
						ad.alarmYear = d.getYear() + 1900;
						ad.alarmMonth = d.getMonth() + 1;
						ad.alarmDay = d.getDate();
						ad.alarmHour = d.getHours();
						ad.alarmMinute = d.getMinutes();
						
						ad.summary = formatDate(ad.isNormal == 1, ad.alarmYear,
								ad.alarmMonth, ad.alarmDay, false);
						loadedAlarms.add(ad);
					}
				} while (c.moveToNext());
			}
		}
		if (c != null)
			c.close();

		// Sort the alarms
		AlarmComparator comparator = new AlarmComparator();
		Collections.sort(loadedAlarms, comparator);
		handler.sendEmptyMessage(2);
	}

	/**
	 * Sort order: upcoming items (daysLeft >= 0) come before passed ones. On the same day, items
	 * sort by hour and then minute, except that today's expired items go after today's live ones.
	 * Smaller day counts come first. Among passed items, the one closest to zero comes first, so
	 * -1 sorts before -5.
	 */
	class AlarmComparator implements Comparator {
		public int compareItems(AlarmItem left, AlarmItem right) {
			// A negative day count marks a past alarm

			if (left.daysLeft < 0 && right.daysLeft >= 0
					|| left.daysLeft >= 0 && right.daysLeft < 0)
			{
				if (left.daysLeft < 0)
					return 1; // past alarms go after upcoming ones
				else
					return -1;
			}

			if (left.daysLeft == right.daysLeft) {
				if (left.daysLeft == 0 && left.expired && !right.expired)// both
																			// belong
																			// to
																			// today,
					return 1; // one is expired
				else if (right.daysLeft == 0 && right.expired && !left.expired)
					return -1; // and the other
								// is not

				if (left.alarmHour < right.alarmHour)
					return -1;
				else if (left.alarmHour == right.alarmHour) {
					if (left.alarmMinute < right.alarmMinute)
						return -1;
					else if (left.alarmMinute == right.alarmMinute)
						return 0;
				}
				// Reached when the left time of day is later, either a later hour or the same hour
				// with a later minute.
				return 1;
			}

			// An expired item for today sorts after any upcoming day. For example, daysLeft 0 and
			// expired sorts after daysLeft 3.
			if (left.daysLeft >= 0 && right.daysLeft >= 0) {
				if (left.daysLeft == 0 && left.expired)
					return 1;
				else if (right.daysLeft == 0 && right.expired)
					return -1;
				if (left.daysLeft < right.daysLeft)
					return -1;
				else
					return 1;
			}

			if (left.daysLeft < right.daysLeft)
				return 1;
			else
				return -1;
		}

		@Override
		public int compare(Object a, Object b) {
			return compareItems((AlarmItem) a, (AlarmItem) b);
		}
	}

	// Formats a solar or lunar date
	private String formatDate(boolean isNormal, int year, int month, int day,
			boolean isLeapMonth) {
		// Lunar months and days index the CnNongLiManager tables from 1, so month and day must be
		// at least 1. The only caller here passes isLeapMonth false, so no leap prefix is added
		// from it.
		String date_string = "";
		date_string += String.valueOf(year) + activity.getString(R.string.str_year);
		String run = "";
		if (!isNormal && isLeapMonth) {
			run = getResources().getString(R.string.run);
		}

		date_string += (isNormal ? "" + month
				+ activity.getString(R.string.str_month) : run
				+ CnNongLiManager.lunarMonth[month - 1]);
		date_string += isNormal ? "" + day + activity.getString(R.string.str_day)
				: CnNongLiManager.lunarDate[day - 1];

		return date_string;
	}
	
	private String buildShareText(AlarmItem ad) {
		StringBuilder builer = new StringBuilder();
		String d = "";
		String name_string = "";
		name_string = ad.title;
		if (ad.catId == 1003) {
			if (ad.syear > 0) {
				int age = ad.alarmYear - ad.syear;
				d += CommonUtils.getAgeText(age, ad.catId);

				// Add star
				String[] astro = getResources().getStringArray(
						R.array.astro_name);

				if (ad.isNormal == 1) {
					d += "  (" + CommonUtils.formatDate(ad.syear, ad.smonth, ad.sdate, 1);
					d += ")  "
							+ astro[CommonUtils.getAstroIndex(ad.smonth, ad.sdate)];
				} else {
					// Lunar birthdays are converted to the solar calendar first, because the star
					// sign index takes a solar month and day.
					CnNongLiManager lm = new CnNongLiManager();
					long[] gl = lm.nongliToGongli(ad.syear, ad.smonth, ad.sdate,
							false);
					d += "  " + CommonUtils.formatDate((int) gl[0], (int) gl[1], (int) gl[2], 1);
					d += "  " + astro[CommonUtils.getAstroIndex((int) gl[1], (int) gl[2])];
				}
			}
		} else if (ad.catId == 1004) {
			if (ad.syear > 0) {
				int age = ad.alarmYear - ad.syear;
				d += CommonUtils.getAgeText(age, ad.catId);
			}
		} else if (ad.catId ==5019){
			d="起飞";
		}
		if (!TextUtils.isEmpty(name_string)){
			name_string = ad.title;
		}else{
			name_string = CommonUtils.getCategoryName(activity, ad.catId);
		}
		name_string = name_string + " " + d;
		// Names longer than 20 characters are cut to their first 19. For example, a 25-character
		// name keeps 19.
		if (name_string.length() > 20)
			name_string = name_string.substring(0, 19);
		String m = name_string;
		
		builer.append(m);
		builer.append("\n");
		// For cycle 6, only the date summary is shared, without the hour and minute.
		if(ad.cycle==6){builer.append(ad.summary);}
		else{
			builer.append(ad.summary+"  "+ CommonUtils.formatTime(ad.shour, ad.sminute));
		}
		String shareString = builer.toString();
		return shareString;
	}

	@Override
	public boolean filterEvent(ItemData event) {
		// processEvent must accept exactly these event types and sizes, and each one triggers a
		// full reload.
		if (event.type == 0 && event.size == 5001) {
			return true;
		} else if (event.type == 1 || event.type == 3 || event.type == 8
				|| event.type == 9) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void processEvent(ItemData event) {
		if (event.type == 0 && event.size == 5001) {
			lazyLoad();
		} else if (event.type == 1 || event.type == 3 || event.type == 8
				|| event.type == 9) {
			lazyLoad();
		}
	}

	/**
	 * row indexes alarms, the sorted display list, not the list view position. The ring state
	 * becomes 2 when it was 0 or the item had expired, and 0 otherwise.
	 */
	public synchronized void dismissAlarm(int row) {
		CalendarDbManager dbManager = CalendarDbManager.getInstance(activity);
		AlarmItem ad = alarms.get(row);
		

		cancelNotification(ad.id);
		ad.flag = 6;
		ad.isSyn = 0;
		ad.isRing = ad.isRing == 0||ad.expired==true? 2:0;

		// An expired alarm is moved to today's date at its original time and saved in full. A live
		// alarm only gets its flag and ring fields updated.
		if (ad.expired) {
			int[] todayDates = CommonUtils.getTodayDate();
			ad.syear = todayDates[0];
			ad.nyear = todayDates[0];
			ad.smonth = todayDates[1];
			ad.nmonth = todayDates[1];
			ad.sdate = todayDates[2];
			ad.ndate = todayDates[2];
			ad.nextTime = AlarmDataManager.calcAlarmTime(1, ad.nyear+"-"+ad.nmonth+"-"+ ad.ndate, ad.shour+":"+ad.sminute, false);
			dbManager.updateEvent(ad);
		} else {
			dbManager.updateEventFlags(ad.id, 6, 0, ad.isRing);
		}
		dbManager.updateOtherDataForSave(ad.id);

		adapter.notifyDataSetChanged();
		
		RefreshManager.getInstance(activity).updateNoticeAndSync(ad.id, 6, ad.lineType,ad.sub_catid,false, AlarmFragment.class.getName());
		// The list is reloaded on the executor, so the sort order and day counts are recomputed
		// after the change.
		reloadAlarms();
	}

	private void deleteAlarm(AlarmTableDataBean ad) {
		CalendarDbManager dbManager = CalendarDbManager.getInstance(activity);
		
		if (TextUtils.isEmpty(ad.sid)) {
			dbManager.deleteEventById(ad.id);
		} else {
			dbManager.updateEventFlagAndSync(ad.id, 7, 0);
		}
		RefreshManager.getInstance(activity).updateNoticeAndSync(ad.id, 7, ad.lineType, ad.sub_catid, false, AlarmFragment.class.getName());
	}

	/**
	 * Updates the summary view that shows when next alarm will execute
	 */

	private synchronized void updateView() {
		try{
		if (alarms.size() != 0) {
			distanceLayout.setVisibility(View.VISIBLE);
			emptyTipLayout.setVisibility(View.GONE);
			titleText.setVisibility(View.VISIBLE);
			// Reset on every pass. It stays true when no item both rings and has not expired.
			noAlarm = true;
			// Only the first item in sorted order that rings and has not expired drives the
			// header. If its time has already passed, the list is reloaded instead of showing a
			// countdown.
			for (AlarmItem item : alarms) {
				if (item.isRing != 0 && !item.expired) {
					noAlarm = false;
					if (System.currentTimeMillis() >= item.nextTime) {
						reloadAlarms();
					} else {
						updateCountdown(item.nextTime
								- System.currentTimeMillis());
					}
					break;
				}
			}

			if (!noAlarm) {
				countdownArea.setVisibility(View.VISIBLE);
			} else {
				countdownArea.setVisibility(View.GONE);
			}

			titleText
					.setText(ApplicationManager.appContext
							.getResources().getString(
									noAlarm ? R.string.error_noalarmtonotice
											: R.string.juli_next_alarm));
		} else {
			distanceLayout.setVisibility(View.GONE);
			emptyTipLayout.setVisibility(View.VISIBLE);
		}
		} catch (Exception e) {
		}
	}

	// -----------------override----------------------------------------

	@Override
	public void loadData() {
		activity = getActivity();
		initCurrentTime();
		inflater = LayoutInflater.from(activity);
		rootView = inflater.inflate(R.layout.fragment_clock,null);
		
		receiver = new AlarmReceiver();
		IntentFilter broadcast = new IntentFilter(
				"cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE");
		IntentFilter broadcast2 = new IntentFilter(
				"cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_SNOOZE");
		IntentFilter broadcast3 = new IntentFilter(
				"cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_CLOSE");
		activity.registerReceiver(receiver, broadcast);
		activity.registerReceiver(receiver, broadcast2);
		activity.registerReceiver(receiver, broadcast3);

		typeface = Typeface.createFromAsset(activity.getAssets(),
				"etouch_cg.ttf");
		headView = inflater.inflate(R.layout.fragment_alarm_head_view, null);
		hourText = (TextView) headView.findViewById(R.id.tv_alarm_distanceTime_hour);
		hourText.setTypeface(typeface);
		minText = (TextView) headView.findViewById(R.id.tv_alarm_distanceTime_min);
		minText.setTypeface(typeface);
		hourUnitText = (TextView) headView.findViewById(R.id.tv_hour_str);
		minUnitText = (TextView) headView.findViewById(R.id.tv_min_str);
		titleText = (TextView) headView.findViewById(R.id.tv_alarm_distanceTimeTitle);
		countdownArea = (LinearLayout) headView.findViewById(R.id.ll_daojishiArea);
		emptyTipLayout = (LinearLayout) rootView.findViewById(R.id.img_alarm_tip);
		emptyTipLayout.setOnClickListener(this);
		distanceLayout = (LinearLayout) headView.findViewById(R.id.ll_distance);
		
		listView = (MyListView) rootView.findViewById(R.id.lv_alarm);
		listView.setFastScrollEnabled(false);
		// This invisible, non-selectable header one pixel high sits above headView. Click
		// positions therefore subtract getHeaderViewsCount() to get an index into alarms.
		TextView headFakeView = new TextView(getActivity());
		headFakeView.setHeight(1);
		headFakeView.setVisibility(View.INVISIBLE);
		listView.addHeaderView(headFakeView, null, false);
		listView.addHeaderView(headView);
		RecordManager.addFooterSpacer(ApplicationManager.appContext, listView,
				this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The header views are subtracted from the position, and positions outside alarms
				// are ignored.
				int realPos = position - listView.getHeaderViewsCount();
				if(realPos < 0){
					return;
				}else if(realPos >= alarms.size()){
					return;
				}
				AlarmTableDataBean alarm = alarms.get(realPos);
				Intent mIntent = new Intent(activity,
						NoticeDetailActivity.class);
				mIntent.putExtra("dataId", alarm.id);
				mIntent.putExtra("sub_catid", alarm.sub_catid);
				mIntent.putExtra("isRing", alarm.isRing);
				activity.startActivityForResult(mIntent, REQUEST_CODE);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				final int listView_position = position - listView.getHeaderViewsCount();
				if(listView_position<0){
					return false;
				}
				final ActionMenuDialog actionMenu = new ActionMenuDialog(activity);
				actionMenu.setOptions(true, true);
				actionMenu.setOnMenuClickListener(new ActionMenuDialog.ActionMenuListener() {
					@Override
					public void onMenuClick(int which) {
						final AlarmItem item = alarms
								.get(listView_position);
						switch (which) {
						case 4:					
							if(listView_position<0){
								return;
							}else if(listView_position>alarms.size()){
								return;
							}
							else{
							Intent mIntent = new Intent(activity,
									NoticeDetailActivity.class);
							mIntent.putExtra("dataId", item.id);
							mIntent.putExtra("sub_catid", item.sub_catid);
							mIntent.putExtra("isRing", item.isRing);
							activity.startActivityForResult(mIntent, REQUEST_CODE);
							}
							break;
						case 1:
							shareDialog = new ShareDialog(activity);
							shareDialog.setShareInfo(getString(R.string.app_name3),
									buildShareText(item),
									AppConstants.tempDir + "shot.jpg", "");
							shareDialog.setContent(item.sid);
							shareDialog.show();
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									ScreenShot.saveScreenshot(activity, handler, 12);
								}
							});
							break;
						case 2:
							// Only alarms with sub_catid 5001 open the alarm settings screen.
							if(item.sub_catid==5001){
							Intent mIntent = new Intent(activity,
									AlarmSettingActivity.class);
							mIntent.putExtra("alarmId", item.id);
							activity.startActivityForResult(mIntent, REQUEST_CODE);
							}
							break;
						case 3:
							final AlarmItem item1 = alarms
							.get(listView_position);
							// The menu is closed before the confirmation dialog, and the return
							// skips the shared cancel call below.
							actionMenu.cancel();
							ConfirmDialog alertDialog = new ConfirmDialog(activity);
							alertDialog.setTitle(R.string.notice);
							alertDialog
									.setMessage(R.string.alarm_delete);
							alertDialog.setPositiveButton(R.string.btn_ok, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The item is removed from the displayed list right away,
									// without a reload from the database.
									deleteAlarm(item1);
									alarms.remove(listView_position);
									adapter.notifyDataSetChanged();
									updateView();
								}
							});
							alertDialog.setNegativeButton(R.string.btn_cancel, null);
							alertDialog.show();
							return;
						default:
							return;
						}
						actionMenu.cancel();
					}
				});
				actionMenu.show();
				return true;
			}
		});
		listView.setScrollUpDownListener(new MyListView.ScrollUpDownListener() {

			@Override
			public void onScrollUpDown(int scrollState) {
				if(callback != null){
					if(scrollState == 1){
						callback.onScrollUp();
					}else if(scrollState == 0){
						callback.onScrollDown();
					}
				}
			}
		});
		
	}



	private class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			// The weather update action is registered too, but only the snooze and close actions
			// trigger a reload.
			if (action
					.equals("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_SNOOZE")
					|| action
							.equals("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_CLOSE")) {
				reloadAlarms();
			} 
		}
	}

	public void cancelNotification(int id) {
		// The alarm's snooze notification, under the id SnoozeNotifier posts it with.
		SnoozeNotifier.getInstance().cancelNotification(activity, id);
	}

	class AlarmAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ViewHolder holder;
		

		public AlarmAdapter() {
			inflater = LayoutInflater.from(activity);
		}

		@Override
		public int getCount() {
			return alarms == null ? 0 : alarms.size();
		}

		@Override
		public Object getItem(int arg0) {
			return alarms.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.alarm_lv_item, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView
						.findViewById(R.id.tv_alarmItem_title);
				holder.snoozeView = (TextView) convertView
						.findViewById(R.id.tv_snoozeNote);
				holder.cycleView = (TextView) convertView
						.findViewById(R.id.tv_alarmItem_cyle);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.tv_alarmItem_time);
				holder.lastDaysView = (TextView) convertView
						.findViewById(R.id.tv_alarmItem_lastDays);
				holder.ringButton = (ImageButton) convertView
						.findViewById(R.id.ibtn_alarmItem_ring);
				holder.ringLayout = (RelativeLayout) convertView.findViewById(R.id.ll_alarm_ring);
				holder.typeIcon = (ImageView) convertView.findViewById(R.id.iv_alarm_type);
				holder.extraIcon = (ImageView) convertView.findViewById(R.id.imageView2);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			if (alarms.size() != 0) {
				AlarmItem item = alarms.get(position);
			
				String title = "";
				if (TextUtils.isEmpty(item.title)) {
					title = activity.getString(R.string.icon18);
				} else {
					title = item.title;
				}
				
				// Titles longer than 14 characters are cut to 14 and followed by "..".
				if (title.length() > 14) {
					title = title.substring(0, 14) + "..";
				}
					
				holder.titleView.setText(title);
				
				holder.timeView.setText(item.getHourAndMinute());
				
				if (item.dataAlarmBean != null && item.dataAlarmBean.skip_holiday == 1) {
					holder.cycleView.setText(activity.getString(R.string.holiday_zhineng));
				} else {
					holder.cycleView.setText( item.cycle != 0 ? ""
						+ item.getCycleWeekName() : activity.getString(R.string.norepeat));
				}
				

				if (item.snoozed) {
					holder.snoozeView.setText(activity.getString(R.string.alarmsetting_xiaoshuidao)
								+ CommonUtils.formatTwoDigits(item.alarmHour) + ":"
								+ CommonUtils.formatTwoDigits(item.alarmMinute));
				} else {
					holder.snoozeView.setText("");
				}
				// calculate the days until the next alarm time occurs

				switch (item.daysLeft) {
				case 0:
					holder.lastDaysView.setText(item.expired ? activity
							.getString(R.string.alreadypassed) : activity
							.getString(R.string.today));
					break;
				case 1:
					holder.lastDaysView.setText(activity
							.getString(R.string.tomorrow));
					break;
				case 2:
					holder.lastDaysView.setText(activity
							.getString(R.string.thedayaftertomorrow));
					break;
				default:
					if (item.daysLeft < 0)
						holder.lastDaysView.setText(activity
								.getString(R.string.alreadypassed));
					else
						holder.lastDaysView.setText(item.daysLeft
								+ activity.getString(R.string.tianhou));
					break;
				}
				if (item.dataAlarmBean != null) {
					holder.typeIcon.setImageResource(CommonUtils.getSleepTypeIcon( item.dataAlarmBean.sleeptype));
				}
				
				// A silenced or expired alarm replaces the repeat text with the closed label.
				if (item.isRing != 0 && !item.expired) {
					holder.ringButton.setImageResource(R.drawable.btn_ic_remind_on);
					holder.timeView.setTextColor(getActivity().getResources().getColor(R.color.white));
				} else {
					holder.ringButton.setImageResource(R.drawable.btn_ic_remind_off);
					holder.cycleView.setText(R.string.haveclosed);
					holder.timeView.setTextColor(getActivity().getResources().getColor(R.color.white_50));
				}
				
			}
			// The click listener captures this row's position, so the ring toggle acts on the item
			// shown in it.
			holder.ringLayout.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					dismissAlarm(position);
				}
			});
			
			return convertView;
		}

		class ViewHolder {
			TextView titleView, snoozeView, cycleView, timeView, lastDaysView;
			ImageButton ringButton;
			RelativeLayout ringLayout;
			ImageView typeIcon, extraIcon;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_alarm_tip:
			if (callback != null) {
				callback.onAddClicked();
			}
			break;
		}
	}

	@Override
	public void onSelectedChanged(boolean isSelect) {
		super.onSelectedChanged(isSelect);
		if(isSelect){
			startTimer();
		}else{
			if (shareDialog != null) {
				shareDialog.dismissProgress();
				}
			stopTimer();
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The same rootView is returned each time. It is detached from any previous parent first,
		// because a view with a parent cannot be added to another container.
		if(rootView!=null){
			if(rootView.getParent()!=null){
				ViewGroup vp = (ViewGroup) rootView.getParent();
				vp.removeView(rootView);
			}
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		try {
			// The receiver is set to null after unregistering, so a second call does not
			// unregister it again.
			if(receiver != null){
				activity.unregisterReceiver(receiver);
				receiver = null;
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void lazyLoad() {
		reloadAlarms();//加载闹钟表里面所有；
	}

	@Override
	public void onStop() {
		super.onStop();
		CommonUtils.log("AlarmViewFragment--onStop");
	}

	

	private void startTimer() {
		// threadRunning keeps this to a single ticking thread. stopTimer only clears the flag, and
		// the thread exits after its current one-second sleep.
		if (!threadRunning) {
			CommonUtils.log("Thread started");
			threadRunning = true;
			new Thread(this).start();
			
		}
	}

	private void stopTimer() {
		if (threadRunning) {
			CommonUtils.log("Thread stopped");
			threadRunning = false;
		}
	}
	public ListView getListView() {
		return listView;
	}
	
	
	public void refresh(int id) {
		if (id != -1) {
			cancelNotification(id);
		}
		reloadAlarms();
	}

	@Override
	public void run() {
		while (threadRunning) {
			// Message 3 makes the handler run updateView once a second while the fragment is
			// selected.
			handler.sendEmptyMessage(3);
			try {
				Thread.sleep(1000);
			} catch (Exception exc) {
				;
			}
		}
	}
	public void updateCountdown(long alarm_time) {
		// The remaining milliseconds are split into days, hours, minutes and seconds. For example,
		// 90061000 ms is 1 day, 1 hour, 1 minute and 1 second. With at least one day left, the
		// header shows days and hours. Under a day, it shows hours and minutes. Under an hour, it
		// shows minutes and seconds.
		long days = alarm_time / DateUtils.DAY_IN_MILLIS;
		alarm_time -= DateUtils.DAY_IN_MILLIS * days;
		long hours = alarm_time / DateUtils.HOUR_IN_MILLIS;
		alarm_time -= DateUtils.HOUR_IN_MILLIS * hours;
		long minutes = alarm_time / (DateUtils.MINUTE_IN_MILLIS);
		alarm_time -= DateUtils.MINUTE_IN_MILLIS * minutes;
		long seconds = alarm_time / (DateUtils.SECOND_IN_MILLIS);
		
		CommonUtils.logInfo("alarm : days:" + days + " hours:" + hours
				+ " minutes:" + minutes);
		if (days != 0) {
			// The last* values cache what is on screen, so the text is set only when a displayed
			// field changes.
			if (lastDays != days || lastHours != hours) {
				hourUnitText.setText(getActivity().getString(R.string.day));
				minUnitText.setText(getActivity().getString(R.string.hour));
				hourText.setText(CommonUtils.formatTwoDigits((int) days));
				minText.setText(CommonUtils.formatTwoDigits((int) hours));
				lastDays = days;
				lastHours = hours;
				lastMinutes = minutes;
				lastSeconds = seconds;
			}
			if (threadRunning) {
				stopTimer();
				return;
			}
		} else {
			if (hours != 0) {
				if (lastDays != days || lastHours != hours || lastMinutes != minutes) {
					hourUnitText.setText(getActivity().getString(R.string.hour));
					minUnitText.setText(getActivity().getString(R.string.min));
					hourText.setText(CommonUtils.formatTwoDigits((int) hours));
					lastDays = days;
					lastHours = hours;
					lastMinutes = minutes;
					lastSeconds = seconds;
					minText.setText(CommonUtils.formatTwoDigits((int) minutes));
				}
				if (threadRunning) {
					return;
				}
			} else {
				if (lastMinutes != minutes || lastSeconds != seconds) {
					hourUnitText.setText(getActivity().getString(R.string.min));
					minUnitText.setText(getActivity().getString(R.string.sec));
					hourText.setText(CommonUtils.formatTwoDigits((int) minutes));
					minText.setText(CommonUtils.formatTwoDigits((int) seconds));
					lastDays = days;
					lastHours = hours;
					lastMinutes = minutes;
					lastSeconds = seconds;
				}
				if (threadRunning) {
					return;
				}
			}
		}
		startTimer();
	}
}
