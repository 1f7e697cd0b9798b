/*
 * Shows the user's alarms in a list under a countdown header for the next enabled one, and lets
 * the user open, share, edit, switch off or delete each entry. Loading runs on a background
 * executor: loadAlarms reads every alarm row and works out each alarm's next ring time, day count
 * and date summary into loadedAlarms. It sorts them and posts message 2, and the handler then
 * copies them into alarms, the list that the adapter, click handlers and updateView read. While
 * the fragment is selected, a one-second ticker thread posts message 3 so updateView redraws the
 * countdown, and updateCountdown stops or restarts that ticker depending on how far away the alarm
 * is. Broadcasts, app events and the ring toggle all end in reloadAlarms, which rebuilds the list
 * from the database; a confirmed delete instead removes the row from the list in place.
 */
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

	/**
	 * Header widgets: firstValueText and secondValueText hold the two countdown numbers and
	 * firstUnitText and secondUnitText their units, which updateCountdown switches between
	 * day/hour, hour/minute and minute/second.
	 */
	private TextView titleText, firstValueText, secondValueText, firstUnitText, secondUnitText;
	private LinearLayout emptyTipLayout;
	private LinearLayout distanceLayout;
	private LinearLayout countdownArea;
	private MyListView listView;
	private AlarmAdapter adapter;
	/**
	 * Set by initCurrentTime; the day fields are the "today" that is passed to calcNextOccurrence
	 * and getNextWorkdayDate.
	 */
	private Date currentDate;
	private int currentYear;
	private int currentMonth;
	private int currentDay;
	private int currentHour;
	private int currentMinute;
	/**
	 * Read by the adapter, the click handlers, dismissAlarm and updateView; the handler replaces
	 * its contents from loadedAlarms inside a block synchronized on this fragment.
	 */
	private ArrayList<AlarmItem> alarms = new ArrayList<AlarmItem>();
	/**
	 * Filled by loadAlarms on the background thread, so the visible list is not touched while a
	 * load is in progress; it is copied into alarms when message 2 arrives.
	 */
	private ArrayList<AlarmItem> loadedAlarms = new ArrayList<AlarmItem>();
	private Typeface typeface;
	private AlarmReceiver receiver;
	/**
	 * Set by updateView: true when no alarm in the list is both ringing-enabled and unexpired; it
	 * decides whether the countdown area is visible and which title text is shown.
	 */
	boolean noAlarm = true;
	/**
	 * Request code for the detail and settings screens started from the list.
	 */
	public final int REQUEST_CODE = 89;
	/**
	 * Keeps the loop in run() going; startTimer and stopTimer only flip this flag, so a stopped
	 * thread exits after its current one-second sleep.
	 */
	private boolean threadRunning = false;
	/**
	 * Values last drawn by updateCountdown; -1 cannot match any count computed from a positive
	 * remaining time, so the first call writes the header.
	 */
	private long lastDays = -1;
	private long lastHours = -1;
	private long lastMinutes = -1;
	private long lastSeconds = -1;
	private LayoutInflater inflater;
	private View rootView;
	private View headView;
	/**
	 * Captured in loadData and used instead of getActivity() by most methods, so it is null until
	 * loadData has run.
	 */
	private FragmentActivity activity;
	/**
	 * Kept so onSelectedChanged can dismiss its progress when the fragment is deselected.
	 */
	ShareDialog shareDialog;
	
	/**
	 * Message codes: 1 is ignored, 2 publishes a finished load, and 3 is the once-a-second tick
	 * from run().
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				break;
			case 2:
				// Same lock as the synchronized loadAlarms, so this copy cannot interleave with a
				// load that is filling loadedAlarms.
				synchronized (AlarmFragment.this) {
					alarms.clear();
					alarms.addAll(loadedAlarms);
				}
				// The adapter is created on the first load, because listView only exists after
				// loadData.
				if (adapter == null) {
					adapter = new AlarmAdapter();
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
			// Case 2 has no break and falls into this case, so every reload also redraws the
			// countdown header.
			case 3:
				updateView();
				break;
			}
		}
	};

	/**
	 * Stores the isSelect flag in the fragment arguments under that key.
	 */
	public static AlarmFragment newInstance(boolean isSelect) {
		AlarmFragment fragment = new AlarmFragment();
		Bundle args = new Bundle();
		args.putBoolean("isSelect", isSelect);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Date's getters count months from zero and years from 1900, hence the corrections; a date in
	 * March 2024 yields currentYear 2024 and currentMonth 3.
	 */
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

	/**
	 * A database row plus the values loadAlarms derives for display: the next ring moment, its
	 * split calendar fields, the day count, and the expired and snoozed flags.
	 */
	public class AlarmItem extends AlarmTableDataBean{

		public int alarmYear, alarmMonth, alarmDay, alarmHour, alarmMinute;
		/**
		 * Epoch milliseconds of the next ring, or of the snooze moment when snoozed; it stays 0
		 * for an expired one-off alarm.
		 */
		public long nextTime = 0;
		public boolean expired = false;
		public boolean snoozed = false;
		/**
		 * Taken from calcNextOccurrence; the adapter shows 0 as today, 1 as tomorrow, 2 as the day
		 * after, and a negative value as passed.
		 */
		public int daysLeft = 0;
		public String summary = "";
	}

	/**
	 * Synchronized on the fragment, the same lock that guards the handler copy, dismissAlarm and
	 * updateView. Rows are read by fixed column position, so the index order here must match the
	 * query's column order.
	 */
	private synchronized void loadAlarms() {
		loadedAlarms.clear();
		Date date = null;
		Cursor cursor = null;
		CalendarDbManager dbManager = CalendarDbManager.getInstance(activity);
		cursor = dbManager.queryAlarmEvents();
		// This local currentDate shadows the field. The currentYear/Month/Day passed to
		// calcNextOccurrence below come from initCurrentTime, which is called here on each load.
		initCurrentTime();
		Date currentDate = new Date();
		if (cursor != null) {
			
			if (cursor.moveToFirst()) {
				do {
					AlarmItem alarm = new AlarmItem();
					alarm.id = cursor.getInt(0);
					alarm.sid = cursor.getString(1);
					alarm.flag = cursor.getInt(2);

					// Rows with flag 7 are skipped entirely; deleteAlarm gives that flag to synced
					// alarms instead of deleting them, which keeps those alarms out of the list.
					if (alarm.flag != 7) {
						alarm.isSyn = cursor.getInt(3);
						alarm.tx = cursor.getLong(4);
						alarm.lineType = cursor.getInt(5);
						alarm.title = cursor.getString(6);
						alarm.note = cursor.getString(7);
						alarm.catId = cursor.getInt(8);
						alarm.isRing = cursor.getInt(9);
						alarm.ring = cursor.getString(10);
						alarm.isNormal = cursor.getInt(11);
						alarm.syear = cursor.getInt(12);
						alarm.smonth = cursor.getInt(13);
						alarm.sdate = cursor.getInt(14);
						alarm.shour = cursor.getInt(15);
						alarm.sminute = cursor.getInt(16);

						alarm.nyear = cursor.getInt(17);
						alarm.nmonth = cursor.getInt(18);
						alarm.ndate = cursor.getInt(19);
						alarm.nhour = cursor.getInt(20);
						alarm.nminute = cursor.getInt(21);

						alarm.advance = cursor.getLong(22);
						alarm.cycle = cursor.getInt(23);
						alarm.cycleWeek = cursor.getInt(24);
						// A repeat rule with no weekdays selected is treated as non-repeating,
						// which sends it to the one-off branch below.
						if (alarm.cycleWeek == 0) {
							alarm.cycle = 0;
						}
						alarm.data = cursor.getString(25);
						alarm.otherData = cursor.getString(26);
						alarm.loadSnoozeTime();
						alarm.time = cursor.getLong(27);
						alarm.sub_catid = cursor.getInt(28);
						alarm.format_versioncode = cursor.getInt(29);
						alarm.update_time = cursor.getLong(30);
						// dataAlarmBean may still be null after this call, and every later use
						// checks for that.
						alarm.convert2DataBean(alarm.data);
						
						// Midnight of the start date, so a start date of today is not after the
						// current moment and goes to the else branch.
						date = new Date(alarm.syear-1900, alarm.smonth -1, alarm.sdate);
						boolean useStartDateAsFirstOccurrence = true;
						int[] results;
						// The start date is still in the future: the first ring is the start date
						// at the start time in mode 1, and any stored snooze is ignored.
						if( date.after(currentDate)){
							results = EventReminderUtil.calcNextOccurrence(
									useStartDateAsFirstOccurrence, currentYear, currentMonth, currentDay, 
									false, date.getYear()+1900, date.getMonth()+1, date.getDate(),
									alarm.cycle, alarm.cycleWeek);		
							alarm.nextTime = AlarmDataManager.calcAlarmTime(1, alarm.syear+"-"+alarm.smonth+"-"+ alarm.sdate, alarm.shour+":"+alarm.sminute, false);
							alarm.snoozed = false;	
						}
						else {
							if (alarm.cycle == 0) {
								// non repeated
								if (Long.parseLong(alarm.snoozeAtTime) != 0 && Long.parseLong(alarm.snoozeAtTime) >= System.currentTimeMillis()) {
									// snoozeAtTime is parsed as epoch milliseconds; a nonzero
									// value that has not yet been reached overrides the normal
									// time, so the alarm counts down to the snooze moment.
									alarm.snoozed = true;
									alarm.nextTime = Long.parseLong(alarm.snoozeAtTime);
								} else {
									alarm.snoozed = false;
									// The n-fields hold the one-off ring moment; once that moment
									// has passed, the alarm is marked expired and nextTime is left
									// at 0.
									Date targetDate = new Date( alarm.nyear-1900, alarm.nmonth-1, alarm.ndate, alarm.nhour, alarm.nminute);
									if (targetDate.getTime() <= System.currentTimeMillis()) {
										alarm.expired = true;
									} else {
										// The date comes from the n-fields, but the hour and
										// minute come from the s-fields.
										alarm.nextTime = AlarmDataManager.calcAlarmTime(1, alarm.nyear+"-"+alarm.nmonth+"-"+ alarm.ndate, alarm.shour+":"+alarm.sminute, false);
									}
								}
								results = EventReminderUtil.calcNextOccurrence(
										useStartDateAsFirstOccurrence, currentYear, currentMonth, currentDay, 
										false, alarm.nyear, alarm.nmonth, alarm.ndate,
										alarm.cycle, alarm.cycleWeek);		

							} else {
								if (Long.parseLong(alarm.snoozeAtTime) != 0 && Long.parseLong(alarm.snoozeAtTime) >= System.currentTimeMillis()) {
									alarm.snoozed = true;
									alarm.nextTime = Long.parseLong(alarm.snoozeAtTime);
								} else {
									alarm.snoozed = false;
									// Repeating alarm. With skip_holiday set, the next workday
									// from today is used. Otherwise the weekday mask is turned
									// into day numbers and resolved in mode 2.
									if (alarm.dataAlarmBean != null && alarm.dataAlarmBean.skip_holiday == 1) {
										String dateStr = AlarmDataManager.getInstance(activity).getNextWorkdayDate(currentYear, currentMonth, currentDay, alarm.shour, alarm.sminute);
										alarm.nextTime = AlarmDataManager.calcAlarmTime(1, dateStr, alarm.shour+":"+alarm.sminute, false);
									} else {
										alarm.nextTime = AlarmDataManager.calcAlarmTime(2, cycleWeekToString(alarm.cycleWeek), alarm.shour+":"+alarm.sminute, false);
									}
								}
								// The day count is measured to the date of the computed next ring,
								// not to the start date.
								date = new Date(alarm.nextTime);
								results = EventReminderUtil.calcNextOccurrence(
										useStartDateAsFirstOccurrence, currentYear, currentMonth, currentDay, 
										false, date.getYear()+1900, date.getMonth()+1, date.getDate(),
										alarm.cycle, alarm.cycleWeek);		

							}
						}
										
						// Only the first element of the result is used, as the day count.
						alarm.daysLeft = results[0];
						
						// Splits the ring moment into local calendar fields, which the comparator,
						// the share text and the adapter's snooze label use.
						date = new Date(alarm.nextTime);
						alarm.alarmYear = date.getYear() + 1900;
						alarm.alarmMonth = date.getMonth() + 1;
						alarm.alarmDay = date.getDate();
						alarm.alarmHour = date.getHours();
						alarm.alarmMinute = date.getMinutes();
						
						// isNormal==1 selects a solar summary; any other value uses formatDate's
						// lunar month and day tables. The leap flag is always false here.
						alarm.summary = formatDate(alarm.isNormal == 1, alarm.alarmYear,
								alarm.alarmMonth, alarm.alarmDay, false);
						loadedAlarms.add(alarm);
					}
				} while (cursor.moveToNext());
			}
		}
		if (cursor != null)
			cursor.close();

		// Sort the alarms
		AlarmComparator comparator = new AlarmComparator();
		// Sorting before publishing lets updateView take the first enabled, unexpired entry as the
		// next one to ring.
		Collections.sort(loadedAlarms, comparator);
		// Hands the sorted list to the handler's thread; see message 2.
		handler.sendEmptyMessage(2);
	}

	/**
	 * Upcoming alarms (day count 0 or more) sort before past ones. Among equal counts, today's
	 * unexpired alarm goes before today's expired one, and then hour and minute decide. Among
	 * different upcoming counts, an alarm expired today goes last and otherwise fewer days come
	 * first. Among past ones, the count closer to zero comes first. For example, day counts 3, -1,
	 * 0 and -5 sort as 0, 3, -1, -5.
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

			// For example, two alarms both due tomorrow at 07:30 and 06:45 sort 06:45 first, and
			// an equal hour and minute compare as 0.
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
				return 1;
			}

			// For example, an alarm expired today against one 4 days ahead gives 1, so the expired
			// one moves after it.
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

			// Both are past: the larger, less negative count comes first, so -1 precedes -5.
			if (left.daysLeft < right.daysLeft)
				return 1;
			else
				return -1;
		}

		/**
		 * Raw Comparator, so the sorted list must hold only AlarmItem objects or the cast fails.
		 */
		@Override
		public int compare(Object a, Object b) {
			return compareItems((AlarmItem) a, (AlarmItem) b);
		}
	}

	// Formats a solar or lunar date
	private String formatDate(boolean isNormal, int year, int month, int day,
			boolean isLeapMonth) {
		// A solar date becomes year, month and day, each followed by its localized suffix string.
		// A lunar date takes its month and day names from the CnNongLiManager arrays at index
		// month-1 and day-1, so month and day must be 1-based and within those arrays.
		String dateText = "";
		dateText += String.valueOf(year) + activity.getString(R.string.str_year);
		String leapPrefix = "";
		// The leap prefix applies only to lunar dates.
		if (!isNormal && isLeapMonth) {
			leapPrefix = getResources().getString(R.string.run);
		}

		dateText += (isNormal ? "" + month
				+ activity.getString(R.string.str_month) : leapPrefix
				+ CnNongLiManager.lunarMonth[month - 1]);
		dateText += isNormal ? "" + day + activity.getString(R.string.str_day)
				: CnNongLiManager.lunarDate[day - 1];

		return dateText;
	}
	
	/**
	 * Builds two lines: first a name line with a category-specific extra, at most 20 characters
	 * long, then the date summary, with the start time appended unless cycle is 6.
	 */
	private String buildShareText(AlarmItem alarm) {
		StringBuilder builder = new StringBuilder();
		String extra = "";
		String name = "";
		name = alarm.title;
		// Category 1003 adds an age, computed as the ring year minus the start year (ring year
		// 2025 with start year 1990 gives 35), and a zodiac sign. getAstroIndex receives the solar
		// month and day, which are converted from lunar when isNormal is not 1.
		if (alarm.catId == 1003) {
			// A start year of 0 or less skips the age and the sign.
			if (alarm.syear > 0) {
				int age = alarm.alarmYear - alarm.syear;
				extra += CommonUtils.getAgeText(age, alarm.catId);

				// Add star
				String[] astro = getResources().getStringArray(
						R.array.astro_name);

				if (alarm.isNormal == 1) {
					extra += "  (" + CommonUtils.formatDate(alarm.syear, alarm.smonth, alarm.sdate, 1);
					extra += ")  "
							+ astro[CommonUtils.getAstroIndex(alarm.smonth, alarm.sdate)];
				} else {
					CnNongLiManager lunarManager = new CnNongLiManager();
					long[] gregorian = lunarManager.nongliToGongli(alarm.syear, alarm.smonth, alarm.sdate,
							false);
					extra += "  " + CommonUtils.formatDate((int) gregorian[0], (int) gregorian[1], (int) gregorian[2], 1);
					extra += "  " + astro[CommonUtils.getAstroIndex((int) gregorian[1], (int) gregorian[2])];
				}
			}
		} else if (alarm.catId == 1004) {
			if (alarm.syear > 0) {
				int age = alarm.alarmYear - alarm.syear;
				extra += CommonUtils.getAgeText(age, alarm.catId);
			}
		} else if (alarm.catId ==5019){
			extra="起飞";
		}
		// An empty title falls back to the category name.
		if (!TextUtils.isEmpty(name)){
			name = alarm.title;
		}else{
			name = CommonUtils.getCategoryName(activity, alarm.catId);
		}
		name = name + " " + extra;
		// Names longer than 20 characters are cut to their first 19, so 25 characters become 19.
		if (name.length() > 20)
			name = name.substring(0, 19);
		builder.append(name);
		builder.append("\n");
		// For cycle 6 the date summary is used alone.
		if(alarm.cycle==6){builder.append(alarm.summary);}
		else{
			builder.append(alarm.summary+"  "+ CommonUtils.formatTime(alarm.shour, alarm.sminute));
		}
		return builder.toString();
	}

	/**
	 * Accepts type 0 events only when size is 5001, and any event of type 1, 3, 8 or 9;
	 * processEvent reloads for exactly the same set.
	 */
	@Override
	public boolean filterEvent(ItemData event) {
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
	 * row is an adapter position, which equals the index into alarms because the adapter does not
	 * count the list header rows.
	 */
	public synchronized void dismissAlarm(int row) {
		CalendarDbManager dbManager = CalendarDbManager.getInstance(activity);
		AlarmItem alarm = alarms.get(row);
		

		// The snooze notification is cleared before the state changes, so it cannot remain after
		// the alarm is switched.
		cancelNotification(alarm.id);
		alarm.flag = 6;
		alarm.isSyn = 0;
		// Toggles ringing: an alarm that was off (isRing 0) or expired becomes 2, and anything
		// else becomes 0; for example, isRing 1 and not expired gives 0.
		alarm.isRing = alarm.isRing == 0||alarm.expired==true? 2:0;

		// An expired one-off alarm is moved to today at its original time and the whole row is
		// rewritten; otherwise only the flag, sync and ring columns are updated.
		if (alarm.expired) {
			int[] todayDates = CommonUtils.getTodayDate();
			alarm.syear = todayDates[0];
			alarm.nyear = todayDates[0];
			alarm.smonth = todayDates[1];
			alarm.nmonth = todayDates[1];
			alarm.sdate = todayDates[2];
			alarm.ndate = todayDates[2];
			alarm.nextTime = AlarmDataManager.calcAlarmTime(1, alarm.nyear+"-"+alarm.nmonth+"-"+ alarm.ndate, alarm.shour+":"+alarm.sminute, false);
			dbManager.updateEvent(alarm);
		} else {
			dbManager.updateEventFlags(alarm.id, 6, 0, alarm.isRing);
		}
		dbManager.updateOtherDataForSave(alarm.id);

		// Redraws at once with the in-memory change; reloadAlarms then replaces the list with
		// freshly computed values.
		adapter.notifyDataSetChanged();
		
		RefreshManager.getInstance(activity).updateNoticeAndSync(alarm.id, 6, alarm.lineType,alarm.sub_catid,false, AlarmFragment.class.getName());
		reloadAlarms();
	}

	/**
	 * Rows never synced (empty sid) are deleted; synced rows are kept, flagged 7 with sync state
	 * 0, and loadAlarms hides them.
	 */
	private void deleteAlarm(AlarmTableDataBean alarm) {
		CalendarDbManager dbManager = CalendarDbManager.getInstance(activity);
		
		if (TextUtils.isEmpty(alarm.sid)) {
			dbManager.deleteEventById(alarm.id);
		} else {
			dbManager.updateEventFlagAndSync(alarm.id, 7, 0);
		}
		RefreshManager.getInstance(activity).updateNoticeAndSync(alarm.id, 7, alarm.lineType, alarm.sub_catid, false, AlarmFragment.class.getName());
	}

	/**
	 * Updates the summary view that shows when next alarm will execute
	 */

	private synchronized void updateView() {
		try{
		// Only the first entry in sorted order that is ringing and not expired drives the
		// countdown; if its ring time has already been reached, a reload recomputes nextTime
		// rather than drawing a negative countdown.
		if (alarms.size() != 0) {
			distanceLayout.setVisibility(View.VISIBLE);
			emptyTipLayout.setVisibility(View.GONE);
			titleText.setVisibility(View.VISIBLE);
			noAlarm = true;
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

			// The title switches between the no-alarm text and the next-alarm text.
			titleText
					.setText(ApplicationManager.appContext
							.getResources().getString(
									noAlarm ? R.string.error_noalarmtonotice
											: R.string.juli_next_alarm));
		} else {
			// With an empty list, the distance header is hidden and only the empty tip, whose
			// click goes to onClick, is shown.
			distanceLayout.setVisibility(View.GONE);
			emptyTipLayout.setVisibility(View.VISIBLE);
		}
		} catch (Exception e) {
		}
	}

	// -----------------override----------------------------------------

	@Override
	public void loadData() {
		// Builds the whole view tree once, registers the receiver and wires the list listeners;
		// onCreateView only returns rootView, so this must run first.
		activity = getActivity();
		initCurrentTime();
		inflater = LayoutInflater.from(activity);
		rootView = inflater.inflate(R.layout.fragment_clock,null);
		
		// One receiver is registered for all three actions, and onReceive reloads only for the
		// snooze and close actions.
		receiver = new AlarmReceiver();
		IntentFilter weatherFilter = new IntentFilter(
				"cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE");
		IntentFilter snoozeFilter = new IntentFilter(
				"cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_SNOOZE");
		IntentFilter closeFilter = new IntentFilter(
				"cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_CLOSE");
		activity.registerReceiver(receiver, weatherFilter);
		activity.registerReceiver(receiver, snoozeFilter);
		activity.registerReceiver(receiver, closeFilter);

		// Custom font from the assets, applied to both countdown numbers.
		typeface = Typeface.createFromAsset(activity.getAssets(),
				"etouch_cg.ttf");
		headView = inflater.inflate(R.layout.fragment_alarm_head_view, null);
		firstValueText = (TextView) headView.findViewById(R.id.tv_alarm_distanceTime_hour);
		firstValueText.setTypeface(typeface);
		secondValueText = (TextView) headView.findViewById(R.id.tv_alarm_distanceTime_min);
		secondValueText.setTypeface(typeface);
		firstUnitText = (TextView) headView.findViewById(R.id.tv_hour_str);
		secondUnitText = (TextView) headView.findViewById(R.id.tv_min_str);
		titleText = (TextView) headView.findViewById(R.id.tv_alarm_distanceTimeTitle);
		countdownArea = (LinearLayout) headView.findViewById(R.id.ll_daojishiArea);
		emptyTipLayout = (LinearLayout) rootView.findViewById(R.id.img_alarm_tip);
		emptyTipLayout.setOnClickListener(this);
		distanceLayout = (LinearLayout) headView.findViewById(R.id.ll_distance);
		
		listView = (MyListView) rootView.findViewById(R.id.lv_alarm);
		listView.setFastScrollEnabled(false);
		// An invisible 1-pixel header placed before the real header and added as not selectable.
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
				// Positions include the header rows; with the two headers added above, position 2
				// maps to alarms index 0. Positions outside alarms are ignored.
				int realPos = position - listView.getHeaderViewsCount();
				if(realPos < 0){
					return;
				}else if(realPos >= alarms.size()){
					return;
				}
				AlarmTableDataBean alarm = alarms.get(realPos);
				Intent intent = new Intent(activity,
						NoticeDetailActivity.class);
				intent.putExtra("dataId", alarm.id);
				intent.putExtra("sub_catid", alarm.sub_catid);
				intent.putExtra("isRing", alarm.isRing);
				activity.startActivityForResult(intent, REQUEST_CODE);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// A press on a header returns false, which leaves the long click unconsumed.
				final int index = position - listView.getHeaderViewsCount();
				if(index<0){
					return false;
				}
				final ActionMenuDialog actionMenu = new ActionMenuDialog(activity);
				actionMenu.setOptions(true, true);
				actionMenu.setOnMenuClickListener(new ActionMenuDialog.ActionMenuListener() {
					@Override
					public void onMenuClick(int which) {
						// Menu codes: 4 opens the details, 1 shares, 2 opens AlarmSettingActivity
						// only for sub_catid 5001, and 3 deletes after confirmation.
						final AlarmItem item = alarms
								.get(index);
						switch (which) {
						case 4:					
							if(index<0){
								return;
							}else if(index>alarms.size()){
								return;
							}
							else{
							Intent intent = new Intent(activity,
									NoticeDetailActivity.class);
							intent.putExtra("dataId", item.id);
							intent.putExtra("sub_catid", item.sub_catid);
							intent.putExtra("isRing", item.isRing);
							activity.startActivityForResult(intent, REQUEST_CODE);
							}
							break;
						case 1:
							shareDialog = new ShareDialog(activity);
							shareDialog.setShareInfo(getString(R.string.app_name3),
									buildShareText(item),
									AppConstants.tempDir + "shot.jpg", "");
							shareDialog.setContent(item.sid);
							shareDialog.show();
							// The screenshot is started on the UI thread after the share dialog is
							// shown, and receives handler and code 12.
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									ScreenShot.saveScreenshot(activity, handler, 12);
								}
							});
							break;
						case 2:
							if(item.sub_catid==5001){
							Intent intent = new Intent(activity,
									AlarmSettingActivity.class);
							intent.putExtra("alarmId", item.id);
							activity.startActivityForResult(intent, REQUEST_CODE);
							}
							break;
						case 3:
							final AlarmItem alarmToDelete = alarms
							.get(index);
							// The menu is closed before the confirm dialog opens, because this
							// case returns without reaching the cancel at the end.
							actionMenu.cancel();
							ConfirmDialog alertDialog = new ConfirmDialog(activity);
							alertDialog.setTitle(R.string.notice);
							alertDialog
									.setMessage(R.string.alarm_delete);
							alertDialog.setPositiveButton(R.string.btn_ok, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Removes the row locally without a reload; a later load would
									// not return it either, since the row is deleted or flagged 7.
									deleteAlarm(alarmToDelete);
									alarms.remove(index);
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
						// Reached only from cases 4, 1 and 2.
						actionMenu.cancel();
					}
				});
				actionMenu.show();
				return true;
			}
		});
		// Direction 1 is reported to the callback as a scroll up and 0 as a scroll down, when a
		// callback is set; other values are ignored.
		listView.setScrollUpDownListener(new MyListView.ScrollUpDownListener() {

			@Override
			public void onScrollUpDown(int direction) {
				if(callback != null){
					if(direction == 1){
						callback.onScrollUp();
					}else if(direction == 0){
						callback.onScrollDown();
					}
				}
			}
		});
		
	}



	/**
	 * Actions other than snooze and close, including the weather update it is also registered for,
	 * are ignored.
	 */
	private class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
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

	/**
	 * Reads alarms directly, so rows change only after notifyDataSetChanged; positions here
	 * exclude the list headers.
	 */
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
		public Object getItem(int position) {
			return alarms.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are just positions.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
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
				
				// Titles longer than 14 characters show their first 14 plus two dots, so 20
				// characters become 16.
				if (title.length() > 14) {
					title = title.substring(0, 14) + "..";
				}
					
				holder.titleView.setText(title);
				
				holder.timeView.setText(item.getHourAndMinute());
				
				// skip_holiday takes precedence over the weekday text, and both are overwritten
				// below with the closed label when the alarm is off or expired.
				if (item.dataAlarmBean != null && item.dataAlarmBean.skip_holiday == 1) {
					holder.cycleView.setText(activity.getString(R.string.holiday_zhineng));
				} else {
					holder.cycleView.setText( item.cycle != 0 ? ""
						+ item.getCycleWeekName() : activity.getString(R.string.norepeat));
				}
				

				// For a snoozed alarm, alarmHour and alarmMinute come from the snooze moment, so
				// this label shows when the alarm rings again.
				if (item.snoozed) {
					holder.snoozeView.setText(activity.getString(R.string.alarmsetting_xiaoshuidao)
								+ CommonUtils.formatTwoDigits(item.alarmHour) + ":"
								+ CommonUtils.formatTwoDigits(item.alarmMinute));
				} else {
					holder.snoozeView.setText("");
				}
				// calculate the days until the next alarm time occurs

				switch (item.daysLeft) {
				// Day 0 depends on expired: a passed one-off alarm from today shows as passed, not
				// as today.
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
				
				// Enabled, unexpired alarms get the on icon and full-white time; all others get
				// the off icon, dimmed time and the closed label.
				if (item.isRing != 0 && !item.expired) {
					holder.ringButton.setImageResource(R.drawable.btn_ic_remind_on);
					holder.timeView.setTextColor(getActivity().getResources().getColor(R.color.white));
				} else {
					holder.ringButton.setImageResource(R.drawable.btn_ic_remind_off);
					holder.cycleView.setText(R.string.haveclosed);
					holder.timeView.setTextColor(getActivity().getResources().getColor(R.color.white_50));
				}
				
			}
			// The listener is set again on every bind, so a recycled row toggles the alarm at its
			// current position.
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
		// Only the empty tip is registered with this listener; its click calls the callback's
		// onAddClicked when a callback is set.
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
		// The ticker runs only while this fragment is selected; deselecting it also dismisses any
		// share progress.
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
		// The same rootView is returned on every call, and removing it from its earlier parent
		// first avoids adding a view that already has a parent. The result is null if loadData has
		// not run.
		if(rootView!=null){
			if(rootView.getParent()!=null){
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			}
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		// receiver is nulled after unregistering so a later call does not unregister it twice;
		// exceptions from unregistering are dropped.
		try {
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

	

	/**
	 * Guarded by threadRunning, so the repeated calls from updateCountdown start no new thread
	 * while one is marked running.
	 */
	private void startTimer() {
		if (!threadRunning) {
			CommonUtils.log("Thread started");
			threadRunning = true;
			new Thread(this).start();
			
		}
	}

	/**
	 * Only clears the flag; the thread sees it after its sleep and exits without posting further
	 * ticks.
	 */
	private void stopTimer() {
		if (threadRunning) {
			CommonUtils.log("Thread stopped");
			threadRunning = false;
		}
	}
	public ListView getListView() {
		return listView;
	}
	
	
	/**
	 * An id of -1 means there is no notification to cancel; the list is reloaded either way.
	 */
	public void refresh(int id) {
		if (id != -1) {
			cancelNotification(id);
		}
		reloadAlarms();
	}

	@Override
	public void run() {
		// Posts tick 3 about once per second while threadRunning is set; the view work happens on
		// the handler's thread.
		while (threadRunning) {
			handler.sendEmptyMessage(3);
			try {
				Thread.sleep(1000);
			} catch (Exception exc) {
				;
			}
		}
	}
	/**
	 * Splits the remaining time into days, hours, minutes and seconds (90061000 ms gives 1 day, 1
	 * hour, 1 minute, 1 second) and shows the two largest units: day/hour when at least a day
	 * remains, hour/minute under a day, minute/second under an hour. Text is rewritten only when a
	 * shown value changes, as tracked in the last* fields.
	 */
	public void updateCountdown(long remainingMillis) {
		long days = remainingMillis / DateUtils.DAY_IN_MILLIS;
		remainingMillis -= DateUtils.DAY_IN_MILLIS * days;
		long hours = remainingMillis / DateUtils.HOUR_IN_MILLIS;
		remainingMillis -= DateUtils.HOUR_IN_MILLIS * hours;
		long minutes = remainingMillis / (DateUtils.MINUTE_IN_MILLIS);
		remainingMillis -= DateUtils.MINUTE_IN_MILLIS * minutes;
		long seconds = remainingMillis / (DateUtils.SECOND_IN_MILLIS);
		
		CommonUtils.logInfo("alarm : days:" + days + " hours:" + hours
				+ " minutes:" + minutes);
		if (days != 0) {
			// Only days and hours are compared, so in this mode the header changes at most once an
			// hour.
			if (lastDays != days || lastHours != hours) {
				firstUnitText.setText(getActivity().getString(R.string.day));
				secondUnitText.setText(getActivity().getString(R.string.hour));
				firstValueText.setText(CommonUtils.formatTwoDigits((int) days));
				secondValueText.setText(CommonUtils.formatTwoDigits((int) hours));
				lastDays = days;
				lastHours = hours;
				lastMinutes = minutes;
				lastSeconds = seconds;
			}
			// With a day or more left, a call made while the ticker runs stops it and returns; a
			// call made while it is stopped falls through to startTimer below.
			if (threadRunning) {
				stopTimer();
				return;
			}
		} else {
			if (hours != 0) {
				if (lastDays != days || lastHours != hours || lastMinutes != minutes) {
					firstUnitText.setText(getActivity().getString(R.string.hour));
					secondUnitText.setText(getActivity().getString(R.string.min));
					firstValueText.setText(CommonUtils.formatTwoDigits((int) hours));
					lastDays = days;
					lastHours = hours;
					lastMinutes = minutes;
					lastSeconds = seconds;
					secondValueText.setText(CommonUtils.formatTwoDigits((int) minutes));
				}
				// Under a day the running ticker is left alone, and a call made while it is
				// stopped reaches startTimer and restarts it.
				if (threadRunning) {
					return;
				}
			} else {
				if (lastMinutes != minutes || lastSeconds != seconds) {
					firstUnitText.setText(getActivity().getString(R.string.min));
					secondUnitText.setText(getActivity().getString(R.string.sec));
					firstValueText.setText(CommonUtils.formatTwoDigits((int) minutes));
					secondValueText.setText(CommonUtils.formatTwoDigits((int) seconds));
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
		// Reached only when threadRunning was false on entry.
		startTimer();
	}
}
