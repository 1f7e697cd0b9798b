/*
 * Shows the user's reminders as a list, with a live countdown to the nearest upcoming one.
 * lazyLoad, refreshByCatId and updateCountdown run loadNoticesFromDb off the UI thread; it reads
 * rows, fills each one's next occurrence through sortAndFilterNotices and computeNextOccurrence,
 * and posts the sorted list to NoticeHandler. The handler splits the list into upcomingNotices and
 * pastNotices, points targetTime at the first upcoming notice through updateTitleText, and then
 * calls updateCountdown. updateCountdown writes the shared countdown text fields and asks the
 * handler to repaint; when less than a day remains, a ticking thread (run) calls it again every
 * second. loadData must run first, because it sets activity, settings, the handler and every view.
 */
package cn.ralvitor.ecalendar.tools.notice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.model.Holder;
import cn.ralvitor.ecalendar.model.FestivalChangedEvent;
import cn.ralvitor.ecalendar.model.ItemData;
import cn.ralvitor.ecalendar.bean.EcalendarNoticeLightBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.ScreenShot;
import cn.ralvitor.ecalendar.common.CalendarEventLoader;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.ActionMenuDialog;
import cn.ralvitor.ecalendar.common.LazyLoadFragment;
import cn.ralvitor.ecalendar.common.EventReminderUtil;
import cn.ralvitor.ecalendar.common.SelectableAdapter;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.HolidayManager;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.notebook.NotebookListFragment;
import cn.ralvitor.ecalendar.tools.record.RecordManager;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeViewFragment extends LazyLoadFragment implements Runnable {
	FragmentActivity activity;
	RelativeLayout rootView;
	LayoutInflater inflater;
	NoticeAdapter adapter;
	NoticeHandler handler;
	CalendarSettings settings;
	ProgressDialog progressDialog;
	TextView titleText, messageText;
	/**
	 * The last countdown numbers sent to the views; updateCountdown posts a repaint only when one
	 * of them differs from these.
	 */
	String lastLeftText = "00";
	String lastRightText = "";

	String countdownPrefix = "还有";
	String andHaveText;
	String alreadyPassText;
	String festivalAgeText;
	String festivalYearText;
	String noticeTimePrefix;
	String leftContentText = "00";
	String leftTitleText = "小时";
	String rightContentText = "00";
	String rightTitleText = "分钟";
	String dayUnit, hourUnit, minuteUnit, secondUnit;
	/**
	 * Set by updateTitleText to the next date and time of the first upcoming notice;
	 * updateCountdown measures the remaining time against it.
	 */
	Calendar targetTime = Calendar.getInstance();
	/**
	 * Shared by the UI thread and the ticking thread: startCountdown sets it, while stopCountdown,
	 * or a reload in updateCountdown, clears it, and run's loop exits once it is false.
	 */
	boolean running = false;
	private ArrayList<EcalendarNoticeLightBean> allNotices = new ArrayList<EcalendarNoticeLightBean>();
	private ArrayList<EcalendarNoticeLightBean> pastNotices = new ArrayList<EcalendarNoticeLightBean>();// 已经过期的提醒集合
	private ArrayList<EcalendarNoticeLightBean> upcomingNotices = new ArrayList<EcalendarNoticeLightBean>();// 即将到来的提醒集合
	private int remainDays;// 离距目标日期的天数
	private int remainHours;// 离距目标时间的小时数
	private int remainMinutes;// 离距目标时间的分钟数
	private int remainSeconds;// 离距目标时间的秒数
	private boolean isLeapMonth = false;
	/**
	 * The solar and lunar "today" values are set only by initTodayDate, which loadData calls;
	 * sortAndFilterNotices computes every next occurrence from them.
	 */
	int todayYear = 0;
	int todayMonth = 0;
	int todayDate = 0;
	int todayLunarYear = 0;
	int todayLunarMonth = 0;
	int todayLunarDate = 0;
	int todayHour = 0;
	int todayMinute = 0;
	int unusedCounter = 0;
	private TextView leftContentView, leftTitleView, rightContentView, rightTitleView, haiyouView, festivalView;
	private MyListView listView;
	/**
	 * Read from settings at each load and passed to NoticeComparator; updateCountdown keeps
	 * counting up for a first notice with this id after its time has passed, instead of reloading.
	 */
	private int pinnedNoticeId = 0;
	private String yearUnit, monthUnit, dayUnitString;
	private Typeface numberTypeface;
	CnNongLiManager lunarHelper = new CnNongLiManager();
	CalendarEventLoader dateFormatter = new CalendarEventLoader();
	private TextView titleView;
	private ImageView doneShowIcon;

	/**
	 * Set inside a synchronized block in loadNoticesFromDb and cleared by the handler once the
	 * data is applied, so at most one load is in flight at a time.
	 */
	volatile boolean loading = false;
	/**
	 * Counts loaded rows with sub_catid at most 999 when holidays are included;
	 * sortAndFilterNotices uses it to decide whether to trim, then resets it to 0.
	 */
	int pastCount = 0;
	ShareDialog shareHelper;
	boolean showPastNotices = true;
	/**
	 * Toggled by tapping the divider row; the adapter counts past rows only while this is true.
	 */
	private boolean pastExpanded = true;// 是否展开已经过期的提醒
	public final int requestCode = 90;
	/**
	 * Category passed to the database query; a load includes holidays only when this is -2, and -4
	 * is also remembered when a refresh arrives before onCreate.
	 */
	private int currentCatId = -2;

	private LinearLayout contentLayout, tipLayout;

	/**
	 * Set when a new countdown target is chosen or the page becomes selected; updateCountdown
	 * consumes it to force a repaint even when the numbers have not changed.
	 */
	private boolean needRefresh = false;
	/**
	 * Until onCreate sets resumed, refreshByCatId only records a -4 request in pendingCreate, and
	 * onCreate replays that request.
	 */
	private boolean resumed = false;
	private boolean pendingCreate = false;
	/**
	 * run compares itself with this field, so a thread that startCountdown has replaced leaves its
	 * loop even if running is true again.
	 */
	private volatile Thread countdownThread;

	/**
	 * Packs the flag into the argument bundle under the "isSelect" key.
	 */
	public static NoticeViewFragment newInstance(boolean withHolidays) {
		NoticeViewFragment fragment = new NoticeViewFragment();
		Bundle args = new Bundle();
		args.putBoolean("isSelect", withHolidays);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Cached views of a regular row, stored as that row's tag; the divider row carries no tag, and
	 * getView uses this to tell the two kinds of recycled row apart.
	 */
	class NoticeViewHolder {
		ETNetworkImageView icon;
		ImageView ringIcon;
		TextView titleView;
		TextView countView;
		TextView unitView;
		TextView infoView;
	}

	/**
	 * Joins year, month and day with unit strings. A solar date such as 2024, 5, 3 gives "2024" +
	 * yearUnit + "5" + monthUnit + "3" + dayUnitString. A lunar date takes its month name from
	 * lunarMonth[month - 1], prefixed with R.string.run for a leap month, and its day name from
	 * lunarDate[day - 1]. A lunar day of 31 is first clamped to 30.
	 */
	private String formatNextDate(boolean isNormal, int year, int month, int day, boolean isLeapMonth) {
		if (!isNormal && day == 31)
			day = 30;
		String result = String.valueOf(year) + yearUnit
				+ (isNormal ? String.valueOf(month) + monthUnit : ((isLeapMonth ? getResources().getString(R.string.run) : "") + CnNongLiManager.lunarMonth[month - 1]))
				+ (isNormal ? String.valueOf(day) + dayUnitString : CnNongLiManager.lunarDate[day - 1]);
		return result;
	}

	/**
	 * Fills the next date and time, jiangeDays, catName and nextString of notice from the given solar
	 * or lunar "today". plus marks the result as computed from tomorrow.
	 */
	private void computeNextOccurrence(EcalendarNoticeLightBean notice, int todayYear, int todayMonth, int todayDate, int todayLunarYear, int todayLunarMonth, int todayLunarDate, boolean isLeapMonth,
			boolean plus) {
		// calcNextOccurrence returns {days until the occurrence, year, month, date}; solar notices
		// are measured from the solar "today" passed in.
		if (notice.isNormal == 1) {
			int[] result = EventReminderUtil.calcNextOccurrence(true, todayYear, todayMonth, todayDate, false, notice.syear, notice.smonth, notice.sdate, notice.cycle, notice.cycleWeek);
			// For cycle 6, an occurrence today takes its hour and minute from the times listed in
			// the notice data, not from shour/sminute. time[1] is a minute of the day, so 510
			// gives 8:30. time[0] == -1 means every time listed for today has passed, so the first
			// listed time tomorrow is used, with jiangeDays 1.
			if (notice.cycle == 6 && result[0] == 0) {
				int[] time = getCycleTimes(notice);
				if (time[0] == -1) {
					int[] day = getTomorrowDate();
					notice.jiangeDays = 1;
					notice.nextYear = day[0];
					notice.nextMonth = day[1];
					notice.nextDate = day[2];
					notice.nextHour = time[1] / 60;
					notice.nextMinute = time[1] % 60;
				} else {
					notice.jiangeDays = 0;
					notice.nextYear = todayYear;
					notice.nextMonth = todayMonth;
					notice.nextDate = todayDate;
					notice.nextHour = time[1] / 60;
					notice.nextMinute = time[1] % 60;
				}
			} else {
				notice.jiangeDays = result[0];
				notice.nextYear = result[1];
				notice.nextMonth = result[2];
				notice.nextDate = result[3];
				notice.nextHour = notice.shour;
				notice.nextMinute = notice.sminute;
			}

		} else {
			// Lunar notices use the lunar "today" and its leap flag; a returned year of 0 is
			// replaced by today's lunar year.
			int[] result = EventReminderUtil.calcNextOccurrence(false, todayLunarYear, todayLunarMonth, todayLunarDate, isLeapMonth, notice.syear, notice.smonth, notice.sdate, notice.cycle, notice.cycleWeek);
			notice.jiangeDays = result[0];
			notice.nextYear = result[1];
			notice.nextMonth = result[2];
			notice.nextDate = result[3];
			notice.nextHour = notice.shour;
			notice.nextMinute = notice.sminute;
			if (notice.nextYear == 0) {
				notice.nextYear = todayLunarYear;
			}
		}
		notice.catName = CommonUtils.getCategoryName(activity, notice.sub_catid);
		String date;
		// Sub-categories 5017 and 5018 take their display text from formatReminderTimes over the
		// raw data; every other sub-category shows its formatted next date.
		switch (notice.sub_catid) {
		case 5017:
			date = dateFormatter.formatReminderTimes(notice.data);
			break;
		case 5018:
			date = dateFormatter.formatReminderTimes(notice.data);
			break;
		default:
			date = notice.isNormal == 1 ? formatNextDate(true, notice.nextYear, notice.nextMonth, notice.nextDate, notice.isNextLeapMonth) : formatNextDate(false, notice.nextYear, notice.nextMonth,
					notice.nextDate, notice.isNextLeapMonth);
			break;
		}
		notice.nextString = date;
		// plus is set when today's occurrence has already passed and the calculation started from
		// tomorrow, so one day is added to count from today. isMark2Tomorrow is set only for cycle
		// 0.
		if (plus) {
			if (notice.cycle == 0) {
				notice.isMark2Tomorrow = true;
			} else {
				notice.isMark2Tomorrow = false;
			}
			notice.jiangeDays += 1;
		}
	}

	/**
	 * Rows without a sid are deleted outright; rows with a sid are kept and given flag 7.
	 * RefreshManager then receives the same flag, with this class name as the sender.
	 */
	private void deleteNotice(EcalendarTableDataBean data) {
		CalendarDbManager dbManager = CalendarDbManager.getInstance(activity);
		if (TextUtils.isEmpty(data.sid)) {
			dbManager.deleteEventById(data.id);
		} else {
			dbManager.updateEventFlagAndSync(data.id, 7, 0);
		}
		RefreshManager.getInstance(activity).updateNoticeAndSync(data.id, 7, data.lineType, data.sub_catid, false, NoticeViewFragment.class.getName());
	}

	/**
	 * Works in fixed steps: compute each row's next occurrence, append holidays, move occurrences
	 * already passed today to tomorrow, sort, and optionally trim. The caller posts the list
	 * whatever this method does to it.
	 */
	private void sortAndFilterNotices(ArrayList<EcalendarNoticeLightBean> list, boolean withHolidays) {
		Date now = new Date();
		int nowHour = now.getHours();
		int nowMinute = now.getMinutes();
		try {
			for (int i = 0; i < list.size(); i++) {
				EcalendarNoticeLightBean notice = list.get(i);
				computeNextOccurrence(notice, todayYear, todayMonth, todayDate, todayLunarYear, todayLunarMonth, todayLunarDate, isLeapMonth, false);
			}
		} catch (Exception e) {
			return;
		}

		if (withHolidays) {
			// 装入节日
			for (int i = todayMonth; i < 13; i++) {
				ArrayList<EcalendarNoticeLightBean> holidays = HolidayManager.getNoticeLightBeans(activity, todayYear, i);
				if (holidays != null) {
					Iterator<EcalendarNoticeLightBean> it = holidays.iterator();
					while (it.hasNext()) {
						EcalendarNoticeLightBean notice = it.next();
						notice.catName = CommonUtils.getCategoryName(activity, notice.sub_catid);
						notice.nextString = notice.isNormal == 1 ? formatNextDate(true, notice.syear, notice.smonth, notice.sdate, notice.isNextLeapMonth) : formatNextDate(false, notice.syear,
								notice.smonth, notice.sdate, notice.isNextLeapMonth);
						computeNextOccurrence(notice, todayYear, todayMonth, todayDate, todayLunarYear, todayLunarMonth, todayLunarDate, isLeapMonth, false);
					}
					list.addAll(holidays);
				}
			}
		}

		// 错过的提醒延迟一天展现
		Iterator<EcalendarNoticeLightBean> it = list.iterator();
		while (it.hasNext()) {
			EcalendarNoticeLightBean notice = it.next();
			// Example: at 14:30, a notice due today at 14:30 counts as passed (the minute test
			// uses <=) and is recomputed from tomorrow with plus set, so its jiangeDays becomes at
			// least 1.
			if (notice.jiangeDays == 0) {
				if (notice.nextHour < nowHour || (notice.nextHour == nowHour && notice.nextMinute <= nowMinute)) {
					int[] date = getTomorrowDate();
					// lunar[0..2] is tomorrow's lunar year, month and day, and lunar[6] == 1 marks
					// a leap month, matching initTodayDate.
					long[] lunar = lunarHelper.calGongliToNongli(date[0], date[1], date[2]);
					computeNextOccurrence(notice, date[0], date[1], date[2], (int) lunar[0], (int) lunar[1], (int) lunar[2], lunar[6] == 1, true);
				}
			}
		}

		Collections.sort(list, new NoticeComparator(pinnedNoticeId));

		// Keeps only the first 4 entries, in sorted order, with sub_catid at most 999. With 6 such
		// rows, the last 2 in sort order are removed; index-- makes sure the entry that shifts
		// into the removed slot is still checked. Trimming runs only when the load counted more
		// than 4, and pastCount is reset either way.
		if (withHolidays) {
			// 最多保留4条sub_catid不大于999的提醒
			if (pastCount > 4) {
				pastCount = 0;
				for (int index = 0; index < list.size(); index++) {
					EcalendarNoticeLightBean notice = list.get(index);
					if (notice.sub_catid <= 999) {
						if (pastCount < 4) {
							pastCount++;
						} else {
							list.remove(index);
							index--;
						}
					}
				}
			}
			pastCount = 0;
		}
	}

	/**
	 * Reads "times" from the data JSON as comma-separated minutes of the day and returns {0, t}
	 * for the first t later than now. At 9:05 (545) with "480,600,1200", the result is {0, 600}.
	 * If none is later, it returns {-1, first listed time}, meaning tomorrow. If the JSON fails to
	 * parse before the list is read, the result stays {0, 0}.
	 */
	private int[] getCycleTimes(EcalendarNoticeLightBean notice) {
		Calendar cal = Calendar.getInstance();
		Date date = cal.getTime();
		int hour = date.getHours();
		int minute = date.getMinutes();
		int timeSum = hour * 60 + minute;

		int[] result = new int[2];
		result[0] = 0;
		String[] times = null;
		try {
			JSONObject jsonObj = new JSONObject(notice.data);
			times = jsonObj.getString("times").split(",");
			for (String time : times) {
				int minutes = Integer.parseInt(time);
				if (minutes > timeSum) {
					result[1] = minutes;
					return result;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (times != null) {
			result[0] = -1;
			// 开启提醒没有超过当前时间，获取第二天提醒时间，界面显示明天
			result[1] = Integer.parseInt(times[0]);
		}
		return result;
	}

	/**
	 * Builds the text to share: a title line, cut to 19 characters when longer than 20, then a
	 * line with the next date and, unless cycle is 6, the set time.
	 */
	private String buildNoticeText(EcalendarNoticeLightBean notice) {
		StringBuilder sb = new StringBuilder();
		String descr = "";
		// For 1003 with a known year, the description adds an age text, the original date and the
		// astro_name entry; a lunar birth date is converted to solar before the astro index is
		// looked up.
		if (notice.sub_catid == 1003) {
			if (notice.syear > 0) {
				String diff = CommonUtils.getAgeText(notice.nextYear - notice.syear, notice.sub_catid);
				String constellation[] = getResources().getStringArray(R.array.astro_name);
				if (notice.isNormal == 1) {
					diff += "  (" + CommonUtils.formatDate(notice.syear, notice.smonth, notice.sdate, 1) + ")";
					diff += "  " + constellation[CommonUtils.getAstroIndex(notice.smonth, notice.sdate)];
				} else {
					long[] gregorian = new CnNongLiManager().nongliToGongli(notice.syear, notice.smonth, notice.sdate, false);
					diff += "  " + CommonUtils.formatDate((int) gregorian[0], (int) gregorian[1], (int) gregorian[2], 1);
					diff += "  " + constellation[CommonUtils.getAstroIndex((int) gregorian[1], (int) gregorian[2])];
				}
				descr = diff;
			}
		} else if (notice.sub_catid == 1004) {
			if (notice.syear > 0) {
				descr = CommonUtils.getAgeText(notice.nextYear - notice.syear, notice.sub_catid);
			}
		} else if (notice.sub_catid == 5019) {
			descr = "起飞";
		}
		String title = (!TextUtils.isEmpty(notice.title) ? notice.title : CommonUtils.getCategoryName(activity, notice.sub_catid)) + " " + descr;
		sb.append(title.length() > 20 ? title.substring(0, 19) : title).append("\n");
		sb.append(notice.cycle == 6 ? notice.nextString : notice.nextString + "  " + CommonUtils.formatTime(notice.shour, notice.sminute));
		return sb.toString();
	}

	/**
	 * Calendar handles rollover, so the last day of a year yields {next year, 1, 1}; the month is
	 * 1-based.
	 */
	public static int[] getTomorrowDate() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return new int[] { cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE) };
	}

	/**
	 * loadData runs before super.onCreate, so views and the handler exist before anything else.
	 * Setting resumed ends the deferral in refreshByCatId, and a deferred -4 refresh is replayed
	 * here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		loadData();
		super.onCreate(savedInstanceState);
		resumed = true;
		if (pendingCreate) {
			pendingCreate = false;
			refreshByCatId(-4);
		}
		CommonUtils.log("NoticeViewFragment-onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The same rootView from loadData is returned each time, so it is first detached from any
		// old parent; Android rejects adding a view that already has a parent.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		}
		return rootView;
	}

	/**
	 * Stops the ticking thread so the countdown does not keep running while paused, and closes any
	 * share progress still showing.
	 */
	@Override
	public void onPause() {
		super.onPause();
		CommonUtils.log("NoticeViewFragment-onPause");
		stopCountdown();
		if (shareHelper != null) {
			shareHelper.dismissProgress();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		CommonUtils.log("NoticeViewFragment-onResume");
		// selected comes from the base fragment; the countdown is recomputed only for the page
		// that is showing.
		if (selected) {
			updateCountdown();
		}
	}

	/**
	 * Only clears the flag; the ticking thread notices it on its next loop check, within about a
	 * second.
	 */
	private void stopCountdown() {
		if (running) {
			CommonUtils.log("Thread stopped");
			running = false;
		}
	}

	/**
	 * Date's getters count years from 1900 and months from 0, hence the offsets. The lunar array
	 * holds year, month and day at indexes 0 to 2 and a leap flag at index 6.
	 */
	private void initTodayDate() {
		Date date = new Date();
		// 阳历
		todayYear = date.getYear() + 1900;
		todayMonth = date.getMonth() + 1;
		todayDate = date.getDate();
		todayHour = date.getHours();
		todayMinute = date.getMinutes();
		// 阴历
		long[] nongliTime = lunarHelper.calGongliToNongli(todayYear, todayMonth, todayDate);
		todayLunarYear = (int) nongliTime[0];
		todayLunarMonth = (int) nongliTime[1];
		todayLunarDate = (int) nongliTime[2];
		isLeapMonth = nongliTime[6] == 1;
	}

	/**
	 * 设置页面的提示文本
	 */
	private void updateCountdown() {
		// With no notices, the previous texts stay as they are.
		if (allNotices.size() == 0) {
			return;
		}
		Calendar nowTime = Calendar.getInstance();
		// needRefresh is copied before the work, so a repaint is forced once for a newly chosen
		// target even if the numbers match the last ones shown.
		boolean refreshList = needRefresh;
		countdownPrefix = andHaveText;
		long diff = targetTime.getTimeInMillis() - nowTime.getTimeInMillis();
		// Once the target time has passed, the list is reloaded on a new thread and the loop
		// stops. The exception is when the first notice's id equals pinnedNoticeId; then the
		// elapsed time is shown with alreadyPassText.
		if (diff < 0) {
			// The reload runs on a fresh thread, because this method is also called from the
			// ticking thread; clearing running ends that loop, and the loading flag makes
			// overlapping reloads return early.
			if (allNotices.get(0).id != pinnedNoticeId) {
				running = false;
				new Thread() {
					public void run() {
						loadNoticesFromDb(activity, currentCatId, currentCatId == -2);
						super.run();
					};
				}.start();
				return;
			}
			diff = -diff;
			countdownPrefix = alreadyPassText;
		}
		// Splits the milliseconds into whole units. For example, 93,784,000 ms gives 1 day,
		// leaving 7,384,000 ms; that is 2 hours, leaving 184,000 ms; that is 3 minutes, leaving
		// 4,000 ms, which is 4 seconds.
		remainDays = (int) (diff / 24 / 60 / 60 / 1000);
		diff %= 1000 * 60 * 60 * 24;
		remainHours = (int) (diff / (1000 * 60 * 60));
		diff %= 1000 * 60 * 60;
		remainMinutes = (int) (diff / (1000 * 60));
		diff %= 1000 * 60;
		remainSeconds = (int) (diff / 1000);
		CommonUtils.log("lastday:" + remainDays + " lasthour:" + remainHours + " lastminute:" + remainMinutes + " lastsecond:" + remainSeconds);
		// Beyond a day only days and hours are shown, and they change too slowly to need the
		// per-second thread. Under a day the thread is started (which does nothing if it is
		// already running), and hours with minutes, or minutes with seconds, are shown.
		if (remainDays > 0) {
			stopCountdown();
			if (refreshList) {
				handler.sendEmptyMessage(1249);
				needRefresh = false;
			}
			leftContentText = CommonUtils.formatTwoDigits(remainDays);
			leftTitleText = dayUnit;
			rightContentText = CommonUtils.formatTwoDigits(remainHours);
			rightTitleText = hourUnit;
		} else {
			startCountdown();
			if (refreshList) {
				needRefresh = false;
			}
			if (remainHours > 0) {
				leftContentText = CommonUtils.formatTwoDigits(remainHours);
				leftTitleText = hourUnit;
				rightContentText = CommonUtils.formatTwoDigits(remainMinutes);
				rightTitleText = minuteUnit;
			} else {
				leftContentText = CommonUtils.formatTwoDigits(remainMinutes);
				leftTitleText = minuteUnit;
				rightContentText = CommonUtils.formatTwoDigits(remainSeconds);
				rightTitleText = secondUnit;
			}
		}
		// The text fields may be written on the ticking thread, so the views are only changed by
		// the handler, and only when a shown number changes.
		if (!lastLeftText.equals(leftContentText) || !lastRightText.equals(rightContentText)) {
			lastLeftText = leftContentText;
			lastRightText = rightContentText;
			handler.sendEmptyMessage(1249);
		}
	}

	@Override
	public void run() {
		// Ticks once per second until running is cleared or a newer thread takes over.
		// startCountdown checks running, so only one such thread is started at a time.
		while (running && Thread.currentThread() == countdownThread) {
			updateCountdown();
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The running check keeps the number of ticking threads at one, as long as the calls come from
	 * one thread.
	 */
	public void startCountdown() {
		if (!running) {
			running = true;
			countdownThread = new Thread(this);
			countdownThread.start();
		}
	}

	/**
	 * The festival footer is shown only for category -2. Before onCreate, only a -4 request is
	 * remembered; afterwards, the load runs on the base class's thread pool.
	 */
	public void refreshByCatId(final int catId) {
		if (festivalView != null) {// 未初始化前，festivalView是null
			festivalView.setVisibility(catId == -2 ? View.VISIBLE : View.GONE);
		}
		if (!resumed) {
			if (catId == -4) {
				pendingCreate = true;
				currentCatId = -4;
			}
			return;
		}
		currentCatId = catId;
		appManager.ensureThreadPool();
		appManager.threadPool.execute(new Runnable() {

			@Override
			public void run() {
				loadNoticesFromDb(activity, catId, currentCatId == -2);

			}
		});
	}

	/** 从数据库中读取数据 */
	public void loadNoticesFromDb(Context context, int catid, boolean withHolidays) {
		ArrayList<EcalendarNoticeLightBean> noticeList = new ArrayList<EcalendarNoticeLightBean>();
		// Check and set happen under one lock, so concurrent callers cannot both start a load. The
		// winner owns the flag until the handler clears it after applying the results.
		synchronized (this) {
			if (loading) {
				return;
			}
			loading = true;
		}
		pinnedNoticeId = CalendarSettings.getInstance(getActivity()).getPinnedNoticeId();
		showPastNotices = settings.isNotifyOn();
		boolean showWeatherNotice = settings.isWeatherNotify();

		CalendarDbManager dbManager = CalendarDbManager.getInstance(context);
		// Cursor columns are read by fixed index, so any change to the column order of
		// queryEventsByCategoryType has to be matched here.
		Cursor cursor = dbManager.queryEventsByCategoryType(catid);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				EcalendarNoticeLightBean eventInfo = new EcalendarNoticeLightBean();
				eventInfo.id = cursor.getInt(0);
				eventInfo.sid = cursor.getString(1);
				eventInfo.title = cursor.getString(2);
				eventInfo.note = cursor.getString(3);
				eventInfo.catId = cursor.getInt(4);
				eventInfo.isNormal = cursor.getInt(6);
				eventInfo.syear = cursor.getInt(7);
				eventInfo.smonth = cursor.getInt(8);
				eventInfo.sdate = cursor.getInt(9);
				eventInfo.shour = cursor.getInt(10);
				eventInfo.sminute = cursor.getInt(11);
				eventInfo.nyear = cursor.getInt(12);
				eventInfo.nmonth = cursor.getInt(13);
				eventInfo.ndate = cursor.getInt(14);
				eventInfo.nhour = cursor.getInt(15);
				eventInfo.nminute = cursor.getInt(16);
				eventInfo.cycle = cursor.getInt(17);
				eventInfo.cycleWeek = cursor.getInt(18);
				eventInfo.otherData = cursor.getString(20);
				eventInfo.sub_catid = cursor.getInt(21);
				eventInfo.format_versioncode = cursor.getInt(22);
				eventInfo.update_time = cursor.getLong(23);

				// Lunar days above 30 are clamped, matching the clamp in formatNextDate.
				if (eventInfo.isNormal == 0 && eventInfo.sdate > 30) {
					eventInfo.sdate = 30;
				}
				eventInfo.data = cursor.getString(19);

				// For 1003, a missing month or day is filled with today's, and the icon address at
				// data.peoples.icon goes into otherData, from which the adapter loads the row
				// image.
				if (eventInfo.sub_catid == 1003) {
					if (eventInfo.smonth == 0) {
						eventInfo.smonth = todayMonth;
					}
					if (eventInfo.sdate == 0) {
						eventInfo.sdate = todayDate;
					}
					JSONObject obj;
					try {
						obj = new JSONObject(eventInfo.data);
						JSONObject peoples = obj.getJSONObject("peoples");
						eventInfo.otherData = peoples.getString("icon");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				eventInfo.isRing = cursor.getInt(5);
				// Long titles are cut: 8 characters plus "..." for 1003 and 1004, otherwise 12
				// characters plus "..."; a title of 12 characters or fewer is left whole.
				if (eventInfo.title.length() > 12) {
					eventInfo.title = (eventInfo.sub_catid == 1003 || eventInfo.sub_catid == 1004) ? eventInfo.title.substring(0, 8) + "..."
							: eventInfo.title.substring(0, 12) + "...";
				}
				// When the matching setting is off, isRing is forced to 0: 998 and 999 follow
				// isNotifyOn, and every other sub-category except 5001 follows isWeatherNotify.
				// The adapter then shows the notice_no icon.
				if (eventInfo.sub_catid == 998 || eventInfo.sub_catid == 999) {
					if (!showPastNotices) {
						eventInfo.isRing = 0;
					}
				} else if (!showWeatherNotice && eventInfo.sub_catid != 5001) {
					eventInfo.isRing = 0;
				}

				if (withHolidays && eventInfo.sub_catid <= 999) {
					pastCount++;
				}
				noticeList.add(eventInfo);
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		noticeList.trimToSize();
		sortAndFilterNotices(noticeList, withHolidays);
		// The list is handed to the handler, which applies it on its own thread; this method does
		// not touch it afterwards.
		handler.obtainMessage(NoticeHandler.SET_ADAPTER_DATA, noticeList).sendToTarget();
	}

	/**
	 * Accepts item types 1, 3, 5, 6, 8 and 9, and type 0 only with lineType 2; processEvent
	 * reloads for exactly the same set.
	 */
	@Override
	public boolean filterEvent(ItemData item) {
		if (item.type == 0) {
			if (item.lineType == 2) {
				return true;
			}
		} else if (item.type == 1 || item.type == 3 || item.type == 8
				|| item.type == 9 || item.type == 5 || item.type == 6) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing before the first load, when no adapter exists yet.
	 */
	public void notifyAdapterChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void processEvent(ItemData item) {
		int type = item.type;
		if (type == 0) {
			if (item.lineType == 2) {
				lazyLoad();
			}
		} else if (type == 1 || type == 3 || type == 5 || type == 6 || type == 8 || type == 9) {
			lazyLoad();
		}
	}

	/**
	 * Builds all state and views; every other method relies on the fields set here.
	 */
	@Override
	public void loadData() {
		activity = getActivity();
		settings = CalendarSettings.getInstance(activity);
		handler = new NoticeHandler();
		// 设置字体
		numberTypeface = Typeface.createFromAsset(activity.getAssets(), "etouch_cg.ttf");
		initTodayDate();
		yearUnit = getResources().getString(R.string.str_year);
		monthUnit = getResources().getString(R.string.str_month);
		dayUnitString = getResources().getString(R.string.str_day);
		inflater = LayoutInflater.from(getActivity());
		rootView = (RelativeLayout) inflater.inflate(R.layout.notice_all_view, null);

		alreadyPassText = getResources().getString(R.string.alreadypass);
		andHaveText = getResources().getString(R.string.andhave);
		festivalAgeText = getResources().getString(R.string.festival_zhousui);
		festivalYearText = getResources().getString(R.string.festival_zhouyear);
		noticeTimePrefix = getResources().getString(R.string.notice_time) + " ";

		titleText = (TextView) rootView.findViewById(R.id.tv_notice_all_title);
		dayUnit = getResources().getString(R.string.day);
		hourUnit = getResources().getString(R.string.hour);
		minuteUnit = getResources().getString(R.string.min);
		secondUnit = getResources().getString(R.string.sec);

		Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "etouch_cg.ttf");
		leftContentView = (TextView) rootView.findViewById(R.id.tv_leftContent);
		leftContentView.setTypeface(typeface);
		leftTitleView = (TextView) rootView.findViewById(R.id.tv_leftTitle);
		rightContentView = (TextView) rootView.findViewById(R.id.tv_rightContent);
		rightContentView.setTypeface(typeface);
		rightTitleView = (TextView) rootView.findViewById(R.id.tv_rightTitle);
		haiyouView = (TextView) rootView.findViewById(R.id.tv_haiyou);

		listView = (MyListView) rootView.findViewById(R.id.lv_notice_all_list);
		listView.setFastScrollEnabled(false);
		// An invisible 1-pixel header that cannot be selected; click handlers subtract
		// getHeaderViewsCount to get adapter positions.
		TextView header = new TextView(getActivity());
		header.setHeight(1);
		header.setVisibility(View.GONE);
		listView.addHeaderView(header, null, false);
		// The footer posts a Holder event on EventBus when tapped; refreshByCatId later shows or
		// hides its text.
		View footerView = inflater.inflate(R.layout.fv_festival, null);
		festivalView = (TextView) footerView.findViewById(R.id.tv_fv_fes);
		footerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				de.greenrobot.event.EventBus.getDefault().post(new Holder());
			}
		});
		festivalView.setVisibility(View.VISIBLE);
		listView.addFooterView(footerView);

		RecordManager.addFooterSpacer(ApplicationManager.appContext, listView, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		// If this instance already holds notices, they are posted again so the new views get an
		// adapter without waiting for the database.
		if (allNotices.size() > 0) {
			Message msg = handler.obtainMessage();
			msg.what = NoticeHandler.SET_ADAPTER_DATA;
			msg.obj = allNotices;
			handler.sendMessage(msg);
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows after the header run as follows: upcoming items at 0 to size-1, the divider
				// at size, then past items from size+1. With 3 upcoming, index 5 maps to
				// pastNotices index 1.
				int index = position - listView.getHeaderViewsCount();
				if (adapter.getItemViewType(index) == 1) {
					pastExpanded = !pastExpanded;
					adapter.notifyDataSetChanged();
					return;
				}
				// After the header, rows run as follows: upcoming items at 0..size-1, the
				// expand/collapse row at size, then past items from size+1. With 3 upcoming, index
				// 5 maps to pastNotices index 1.
				EcalendarNoticeLightBean notice = index > upcomingNotices.size() ? pastNotices.get(index - upcomingNotices.size() - 1) : upcomingNotices.get(index);
				Intent intent = new Intent(activity, NoticeDetailActivity.class);
				intent.putExtra("dataId", notice.id);
				intent.putExtra("sub_catid", notice.sub_catid);
				intent.putExtra("isRing", notice.isRing);
				intent.putExtra("position", index);
				activity.startActivityForResult(intent, requestCode);
			}
		});
		// The adapter is flagged during a fling; the flag is cleared and the list redrawn when
		// scrolling becomes idle or touch-driven.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView listView, int scrollState) {
				if (adapter == null)
					return;
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					adapter.setMultiSelect(false);
					adapter.notifyDataSetChanged();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					adapter.setMultiSelect(true);
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Uses the same index mapping as item clicks; the divider row opens no menu.
				final int index = position - listView.getHeaderViewsCount();
				if (adapter.getItemViewType(index) == 1) {
					return false;
				}
				final ActionMenuDialog sheet = new ActionMenuDialog(activity);
				final EcalendarNoticeLightBean notice = index > upcomingNotices.size() ? pastNotices.get(index - upcomingNotices.size() - 1) : upcomingNotices.get(index);
				// Sub-categories above 999 get both optional menu entries enabled; the rest get
				// them disabled.
				if (notice.sub_catid > 999) {
					sheet.setOptions(true, true);
				} else {
					sheet.setOptions(false, false);
				}
				sheet.setOnMenuClickListener(new ActionMenuDialog.ActionMenuListener() {
					@Override
					public void onMenuClick(int which) {
						Intent intent;
						switch (which) {
						// Share: the share dialog is filled with buildNoticeText, and 100 ms later
						// a screenshot is taken to the temp path given as the image, with result
						// code 12.
						case 1:
							shareHelper = new ShareDialog(activity);
							shareHelper.setShareInfo(getString(R.string.app_name3), buildNoticeText(notice), AppConstants.tempDir + "shot.jpg", "");
							shareHelper.setContent(notice.sid);
							shareHelper.show();
							handler.postDelayed(new Runnable() {
								public void run() {
									ScreenShot.saveScreenshot(activity, handler, 12);
								}
							}, 100);
							sheet.cancel();
							break;
						case 2:
							// Editing opens AddFestivalActivity only for sub-categories 1003, 1004
							// and 1005; other choices just close the sheet.
							switch (notice.sub_catid) {
							case 1003:
							case 1004:
							case 1005:
								intent = new Intent(activity, AddFestivalActivity.class);
								intent.putExtra("catid", notice.id);
								intent.putExtra("sub_catid", notice.sub_catid);
								activity.startActivityForResult(intent, requestCode);
								break;
							default:
								break;
							}
							sheet.cancel();
							break;
						case 3:
							sheet.cancel();
							ConfirmDialog dialog = new ConfirmDialog(activity);
							dialog.setTitle(R.string.notice);
							dialog.setMessage(R.string.festival_delete);
							dialog.setPositiveButton(R.string.btn_ok, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Deletes in the database, then removes the row by the same
									// flattened index. Index 0 is the countdown target, so the
									// title and countdown are then recomputed from the new first
									// upcoming notice.
									deleteNotice(notice);
									adapter.removeItem(index);
									adapter.notifyDataSetChanged();
									if (index == 0) {
										updateTitleText();
										updateCountdown();
									}
								}
							});
							dialog.setNegativeButton(R.string.btn_cancel, null);
							dialog.show();
							break;
						case 4:
							intent = new Intent(activity, NoticeDetailActivity.class);
							intent.putExtra("dataId", notice.id);
							intent.putExtra("sub_catid", notice.sub_catid);
							intent.putExtra("isRing", notice.isRing);
							activity.startActivityForResult(intent, requestCode);
							sheet.cancel();
							break;
						}
					}

				});
				sheet.show();
				return true;
			}
		});

		// Forwards the list's direction to the base class callback: 1 means up, 0 means down.
		listView.setScrollUpDownListener(new MyListView.ScrollUpDownListener() {

			@Override
			public void onScrollUpDown(int direction) {
				if (callback != null) {
					if (direction == 1) {
						callback.onScrollUp();
					} else if (direction == 0) {
						callback.onScrollDown();
					}
				}
			}
		});

		// Runs before any load, so with an empty list it returns at once.
		updateCountdown();
		// These two layouts are looked up last; updateTitleText, which uses them, runs only from
		// later handler messages or deletes.
		contentLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout2);
		tipLayout = (LinearLayout) rootView.findViewById(R.id.img_notice_tip);
	}

	@Override
	public void lazyLoad() {
		// Reloads the current category on the pool thread; loading drops the call if a load is
		// already running.
		appManager.ensureThreadPool();
		appManager.threadPool.execute(new Runnable() {

			@Override
			public void run() {
				loadNoticesFromDb(activity, currentCatId, currentCatId == -2);

			}
		});
	}

	/**
	 * Selecting the page forces a repaint and restarts the countdown if needed; deselecting it
	 * stops the ticking thread.
	 */
	@Override
	public void onSelectedChanged(boolean isSelect) {
		super.onSelectedChanged(isSelect);
		if (isSelect) {
			needRefresh = true;
			updateCountdown();
		} else {
			stopCountdown();
		}
	}

	/**
	 * Created in loadData on the UI thread, so every message runs there; this is where all view
	 * updates from background threads take place. Messages are dropped once the activity is
	 * finishing.
	 */
	class NoticeHandler extends Handler {
		private final static int SHOW_LOADING_DIALOG = 0x01;
		private final static int SET_ADAPTER_DATA = 0x02;
		private final static int UPDATE_SHARE_MESSAGE = 0x03;
		private final static int UPDATE_ADAPTER_DATA = 0x04;
		private final static int UPDATE_CDELE_COUNT = 0x05;

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (activity.isFinishing()) {
				return;
			}
			super.handleMessage(msg);
			switch (msg.what) {
			case 1249:// 刷新倒计时
				CommonUtils.log("Show TextView");
				haiyouView.setText(countdownPrefix);
				ViewGroup.LayoutParams params = leftContentView.getLayoutParams();
				// leftContentText is always a zero-padded number here. More than three digits need
				// wrap_content instead of the fixed 60 dp width.
				if (Integer.parseInt(leftContentText) > 999) {
					params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				} else {
					params.width = CommonUtils.dipToPx(activity, 60);
				}
				leftContentView.setLayoutParams(params);
				leftContentView.setText(leftContentText);
				leftTitleView.setText(leftTitleText);
				rightContentView.setText(rightContentText);
				rightTitleView.setText(rightTitleText);
				break;
			case SHOW_LOADING_DIALOG:// 显示加载消息对话框
				progressDialog = new ProgressDialog(activity);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage(getResources().getString(R.string.loading));
				progressDialog.show();
				break;
			case UPDATE_CDELE_COUNT:
				break;
			case SET_ADAPTER_DATA:
				ArrayList<EcalendarNoticeLightBean> loadedNotices = (ArrayList<EcalendarNoticeLightBean>) msg.obj;
				// The loaded list replaces allNotices; the two split lists are cleared and
				// refilled in place, so the adapter can keep using the same objects.
				allNotices.clear();
				allNotices = loadedNotices;
				upcomingNotices.clear();// list2集合中存放即将到来的提醒
				pastNotices.clear();// list3集合中存放已经过期的提醒

				Date now = new Date();
				int nowHour = now.getHours();
				int nowMinute = now.getMinutes();

				for (int index = 0; index < allNotices.size(); index++) {
					// && binds tighter than ||, so a notice is upcoming when jiangeDays > 0, or
					// when it is due today at a later hour, or in the same hour at a later minute.
					// At 14:30, today's 14:31 and 15:00 are upcoming, while 14:30 and any negative
					// jiangeDays are past.
					if (allNotices.get(index).jiangeDays > 0 || (allNotices.get(index).jiangeDays == 0 && allNotices.get(index).nextHour >= nowHour)
							&& (allNotices.get(index).nextHour != nowHour || allNotices.get(index).nextMinute > nowMinute)) {
						upcomingNotices.add(allNotices.get(index));
					} else {
						pastNotices.add(allNotices.get(index));
					}
				}

				// updateTitleText must come first, because it sets the targetTime that
				// updateCountdown reads.
				updateTitleText();
				updateCountdown();

				// The adapter is created once; later loads pass it the same list objects and
				// notify it.
				if (adapter == null) {// 第一次
					adapter = new NoticeAdapter();
					adapter.setData(upcomingNotices, pastNotices);
					listView.setAdapter(adapter);
				} else {
					adapter.setData(upcomingNotices, pastNotices);
					adapter.notifyDataSetChanged();
				}
				// Clearing the flag here, after the data is applied, allows the next load to
				// start.
				loading = false;
				break;
			// Redraws without new data and clears loading, just as the data path does.
			case UPDATE_ADAPTER_DATA:
				updateTitleText();
				if (adapter == null) {
					adapter = new NoticeAdapter();
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				loading = false;
				break;
			case UPDATE_SHARE_MESSAGE:
				messageText.setText((String) msg.obj);
				break;
			}
		}
	}

	// 更新页面的标题、图片
	private void updateTitleText() {
		// The first upcoming notice becomes the countdown target. A lunar next date is converted
		// to solar first, and Calendar months are 0-based, hence the -1.
		if (upcomingNotices != null && upcomingNotices.size() > 0) {
			tipLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);
			EcalendarNoticeLightBean notice = upcomingNotices.get(0);
			if (notice != null) {
				Calendar cal = Calendar.getInstance();
				int targetYear;
				int targetMonth;
				int targetDay;
				if (notice.isNormal == 1) {
					targetYear = notice.nextYear;
					targetMonth = notice.nextMonth - 1;
					targetDay = notice.nextDate;
				} else {
					long gregorian[] = lunarHelper.nongliToGongli(notice.nextYear, notice.nextMonth, notice.nextDate, false);
					targetYear = (int) gregorian[0];
					targetMonth = (int) gregorian[1] - 1;
					targetDay = (int) gregorian[2];
				}
				cal.set(targetYear, targetMonth, targetDay, notice.nextHour, notice.nextMinute, 0);
				targetTime = cal;

				// Forces updateCountdown to repaint for the new target even if the numbers match.
				needRefresh = true;

				String descr = "";
				if (notice.sub_catid == 1003) {
					if (notice.syear != 0) {
						descr = CommonUtils.getAgeText(notice.nextYear - notice.syear, notice.sub_catid);
					}
				} else if (notice.sub_catid == 1004) {
					if (notice.syear != 0) {
						descr = CommonUtils.getAgeText(notice.nextYear - notice.syear, notice.sub_catid);
					}
				} else if (notice.sub_catid == 5019) {
					descr = "起飞";
				}

				if (!TextUtils.isEmpty(notice.title)) {
					titleText.setText(noticeTimePrefix + notice.title + descr);
				} else {
					titleText.setText(noticeTimePrefix + notice.catName);
				}
				return;
			}
		}
		// With nothing upcoming, the countdown is hidden; the empty-state tip appears only when
		// there are no past notices either.
		contentLayout.setVisibility(View.GONE);
		if (pastNotices != null && pastNotices.size() > 0) {
			tipLayout.setVisibility(View.GONE);
		} else {
			tipLayout.setVisibility(View.VISIBLE);
		}
		titleText.setText(getResources().getString(R.string.notice_time, ""));
	}

	/**
	 * Shows one flat list: upcoming rows, then a divider row at the upcoming size when past rows
	 * exist, then the past rows while pastExpanded is set.
	 */
	class NoticeAdapter extends SelectableAdapter {
		NoticeViewHolder holder;
		private ArrayList<EcalendarNoticeLightBean> upcomingList = new ArrayList<EcalendarNoticeLightBean>();// list2集合中存放即将到来的提醒
		public ArrayList<EcalendarNoticeLightBean> pastList = new ArrayList<EcalendarNoticeLightBean>();// list3集合中存放已经过期的提醒

		/**
		 * Uses the flattened index: positions past the divider are shifted by the upcoming size
		 * plus 1 for the divider; the rest index the upcoming list directly.
		 */
		public void removeItem(int index) {
			ArrayList<EcalendarNoticeLightBean> list;
			if (index > upcomingNotices.size()) {
				list = pastList;
				index -= upcomingNotices.size() + 1;
			} else {
				list = upcomingNotices;
			}
			list.remove(index);
		}

		public void setData(ArrayList<EcalendarNoticeLightBean> upcoming, ArrayList<EcalendarNoticeLightBean> past) {
			upcomingList = upcoming;
			pastList = past;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * With 3 upcoming and 2 past: 6 rows when expanded, 4 when collapsed (the divider still
		 * shows), and 3 when there are no past rows.
		 */
		@Override
		public int getCount() {
			if (pastExpanded) {
				return pastList.size() == 0 ? upcomingList.size() : upcomingList.size() + pastList.size() + 1;
			} else {
				return pastList.size() == 0 ? upcomingList.size() : upcomingList.size() + 1;
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			// Only the divider position is type 1; when there are no past rows, getCount stops
			// before that position.
			return position == upcomingList.size() ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int size = upcomingList.size();
			if (position == size) {// 说明到了过期的提醒
				// A recycled view with a tag is a regular row, so a new divider is inflated in its
				// place; the label and arrow follow pastExpanded.
				if (convertView == null || convertView.getTag() != null) {
					convertView = inflater.inflate(R.layout.adapter_notice_list_past, null);
					titleView = (TextView) convertView.findViewById(R.id.tv_title);
					doneShowIcon = (ImageView) convertView.findViewById(R.id.btn_isDoneShow);
				}
				titleView.setTextColor(AppConstants.colorTeal);
				titleView.setText(pastExpanded ? "隐藏已过期提醒" : "显示已过期提醒");
				doneShowIcon.setImageResource(pastExpanded ? R.drawable.ic_arrow_up_grey : R.drawable.ic_arrow_down_grey);
				return convertView;
			} else {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.activity_notice_item, null);
					holder = new NoticeViewHolder();
					holder.icon = (ETNetworkImageView) convertView.findViewById(R.id.imageView1);
					holder.ringIcon = (ImageView) convertView.findViewById(R.id.iv_isRing);
					holder.titleView = (TextView) convertView.findViewById(R.id.pm25);
					holder.countView = (TextView) convertView.findViewById(R.id.textView3);
					holder.unitView = (TextView) convertView.findViewById(R.id.textView1);
					holder.countView.setTypeface(numberTypeface);
					holder.infoView = (TextView) convertView.findViewById(R.id.textView6);
					convertView.setTag(holder);
				} else {
					holder = (NoticeViewHolder) convertView.getTag();
				}
				// Past rows sit one position after the divider, hence the -1.
				EcalendarNoticeLightBean notice = position > size ? pastList.get(position - size - 1) : upcomingList.get(position);
				String descr = "";
				if (notice.sub_catid == 1003) {
					if (notice.syear > 0) {
						descr = CommonUtils.getAgeText(notice.nextYear - notice.syear, notice.sub_catid);
					}
				} else if (notice.sub_catid == 1004) {
					if (notice.syear > 0) {
						descr = CommonUtils.getAgeText(notice.nextYear - notice.syear, notice.sub_catid);
					}
				} else if (notice.sub_catid == 5019) {
					descr = "起飞";
				}
				// An empty title falls back to the category name, and the description is appended
				// either way.
				holder.titleView.setText("".equals(notice.title) ? notice.catName + descr : notice.title + descr);
				if (notice.sub_catid == 1003) {
					if (!TextUtils.isEmpty(notice.otherData)) {
						holder.icon.loadImage(notice.otherData, CommonUtils.getCategoryIconId(1003));
					} else {
						holder.icon.setImageResource(CommonUtils.getCategoryIconId(1003));
					}
				} else {
					holder.icon.setImageResource(CommonUtils.getCategoryIconId(notice.sub_catid));
				}
				// The text size is reset on every bind, because recycled rows may carry the larger
				// size set for today and tomorrow.
				holder.unitView.setTextSize(CommonUtils.px2sp(activity, (getActivity().getResources().getDimension(R.dimen.soft_base_font))));
				// 0 days shows "today" and 1 shows "tomorrow", both in red and without a number. A
				// positive count shows n days ahead, and a negative one shows |n| with the "days
				// ago" unit.
				if (Math.abs(notice.jiangeDays) == 0) {
					holder.unitView.setTextSize(18);
					holder.unitView.setText(getActivity().getResources().getString(R.string.today));
					holder.unitView.setTextColor(getResources().getColor(R.color.red));
					holder.countView.setVisibility(View.INVISIBLE);
				} else if (notice.jiangeDays == 1) {
					holder.unitView.setTextSize(18);
					holder.unitView.setText(getActivity().getResources().getString(R.string.tomorrow));
					holder.unitView.setTextColor(getResources().getColor(R.color.red));
					holder.countView.setVisibility(View.INVISIBLE);
				} else {
					holder.countView.setVisibility(View.VISIBLE);
					holder.unitView.setTextColor(getActivity().getResources().getColor(R.color.white));
					if (notice.jiangeDays > 0) {
						holder.countView.setText(String.valueOf(Math.abs(notice.jiangeDays)));
						holder.countView.setTextColor(getResources().getColor(R.color.white));
						holder.unitView.setVisibility(View.VISIBLE);
						holder.unitView.setText(R.string.day);
					} else if (notice.jiangeDays < 0) {
						holder.countView.setText(String.valueOf(Math.abs(notice.jiangeDays)));
						holder.countView.setTextColor(getResources().getColor(R.color.white));
						holder.unitView.setVisibility(View.VISIBLE);
						holder.unitView.setText(R.string.tianqian);
					}
				}
				holder.infoView.setText(notice.cycle == 6 ? notice.nextString : notice.nextString + "  " + CommonUtils.formatTime(notice.shour, notice.sminute));
				// Rows whose isRing is 0, including those forced off by settings during loading,
				// show the notice_no icon.
				holder.ringIcon.setImageResource((notice.isRing == 0) ? R.drawable.notice_no : R.drawable.blank);
				return convertView;
			}
		}
	}

	public ListView getListView() {
		return listView;
	}

	/**
	 * EventBus handler. A selected page reloads at once; otherwise eventPending is set so the
	 * reload can wait until the page is shown.
	 */
	public void onEvent(FestivalChangedEvent festChangeEvent) {
		if (selected) {
			eventPending = false;
			lazyLoad();
		} else {
			eventPending = true;
		}
	}

}
