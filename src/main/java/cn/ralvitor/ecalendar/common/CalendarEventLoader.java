/*
 * Builds the day cells for one Gregorian month and finds the events that fall on those days or on
 * one chosen date. For a month view, getMonthDaysWithEvents fills each CnDayBean with lunar date,
 * solar term, rokuyo or lunar text and holiday flag, then loadMonthEvents reads database rows into
 * beans and placeEventOnDays matches each bean's repeat rule against the day list.
 * refreshMonthEvents clears the per-day counters and runs the load again, optionally adding
 * loadCalendarRangeEvents. For a single date, getDayEvents and queryDayEvents check the same
 * repeat codes against that date and then append holiday notices through addNoticesForDay.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.CnDayBean;
import cn.ralvitor.ecalendar.bean.EcalendarNoticeLightBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HolidayManager;
import cn.ralvitor.ecalendar.nongliManager.CnJieQiManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.FestivalTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.weather.cool.R;


import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no month data of its own: day lists are passed in or returned, and only the two settings
 * references below persist between calls.
 */
public class CalendarEventLoader {

	/**
	 * Set by addNoticesForDay, or lazily by loadMonthEvents when still null; loadMonthEvents reads
	 * it for the traditional-festival switch.
	 */
	private CalendarPreferences appConfig;
	/**
	 * Reassigned on each addNoticesForDay and loadCalendarRangeEvents call; loadMonthEvents uses a
	 * local settings reference instead.
	 */
	private CalendarSettings calendarConfig;

	/**
	 * Fetches all notice beans for the Gregorian year and month and appends to curList, in place,
	 * those whose sdate equals day. A null notice list adds nothing. As a side effect it also
	 * refreshes both settings fields.
	 */
	private void addNoticesForDay(Context context, int year, int month, int day, ArrayList<EcalendarTableDataBean> curList) {
		appConfig = CalendarPreferences.getInstance(context);
		calendarConfig = CalendarSettings.getInstance(context);
		ArrayList<EcalendarNoticeLightBean> nlist = HolidayManager.getNoticeLightBeans(context, year, month);
		if (nlist != null) {
			for (EcalendarNoticeLightBean b : nlist) {
				if (b.sdate == day) {
					curList.add(b);
				}
			}
		}
	}

	/**
	 * Loads the rows from queryAdEventsByMonth into plain EcalendarTableDataBean objects marked
	 * isAdC7 and places each on the month's days. The list is read at index size - 2, so it needs
	 * at least two days.
	 */
	private void loadCalendarRangeEvents(Context context, ArrayList<CnDayBean> dataList) {
		int gongliYearStart = dataList.get(0).normalYear;
		int gongliMonthStart = dataList.get(0).normalMonth;
		int nongliYearStart = dataList.get(0).chinaYear;
		int nongliMonthStart = dataList.get(0).chinaMonth;
		int nongliDateStart = dataList.get(0).chinaDate;
		int isLeapMonthStart = dataList.get(0).isLeapMonth ? 1 : 0;
		// The end lunar month normally comes from the last day. If the last day begins a new lunar
		// month and the day before it is not in the start lunar month, the day before is used
		// instead. Example: start month 3, second-to-last day in month 4, last day in month 5
		// gives an end month of 4.
		int gongliMonthSizeEnd = dataList.size() - 1;
		if (dataList.get(dataList.size() - 1).chinaMonth != dataList.get(dataList.size() - 2).chinaMonth) {
			if (nongliMonthStart != dataList.get(dataList.size() - 2).chinaMonth) {
				gongliMonthSizeEnd = dataList.size() - 2;
			}
		}
		int nongliYearEnd = dataList.get(gongliMonthSizeEnd).chinaYear;
		int nongliMonthEnd = dataList.get(gongliMonthSizeEnd).chinaMonth;
		int isLeapMonthEnd = dataList.get(gongliMonthSizeEnd).isLeapMonth ? 1 : 0;
		int gongliMonthSize = dataList.size();

		// Length of the start lunar month (false selects lunar). It is used to clamp sdate and to
		// offset dates that fall in the end month.
		int nongliStartSize = CommonUtils.getMonthDayCount(false, nongliYearStart, nongliMonthStart, isLeapMonthStart);

		int nongliEndSize = CommonUtils.getMonthDayCount(false, nongliYearEnd, nongliMonthEnd, isLeapMonthEnd);

		// The query covers the Gregorian start month plus the lunar start and end months found
		// above.
		Cursor result = CalendarDbManager.getInstance(context).queryAdEventsByMonth((gongliYearStart), gongliMonthStart,
				(nongliYearStart), nongliMonthStart, nongliYearEnd, nongliMonthEnd);

		// Passed down so birthday titles can append an astrological name.
		String[] astro = context.getResources().getStringArray(R.array.astro_name);

		calendarConfig = CalendarSettings.getInstance(context);
		boolean isRiji = calendarConfig.isNotifyOn();
		boolean isTianQi = calendarConfig.isWeatherNotify();

		EcalendarTableDataBean b = null;
		if (result != null && result.moveToFirst()) {
			do {
				b = new EcalendarTableDataBean();
				b.isAdC7 = true;
				b.id = result.getInt(0);
				b.sid = result.getString(1);
				b.flag = result.getInt(2);
				b.isSyn = result.getInt(3);
				b.lineType = result.getInt(5);
				b.title = result.getString(6);
				b.sourceTitle = result.getString(6);
				b.note = result.getString(7);
				b.catId = result.getInt(8);
				// In this query the sub-category is read by column name, because column 28 holds
				// adc7_id here.
				b.sub_catid = result.getInt(result.getColumnIndex("sub_catid"));
				// A title that is blank after trimming is replaced by the category name for
				// sub_catid.
				b.title = TextUtils.isEmpty(b.title.trim()) ? CommonUtils.getCategoryName(context, b.sub_catid) : b.title;
				b.isRing = result.getInt(9);
				b.isNormal = result.getInt(11);
				b.syear = result.getInt(12);
				b.smonth = result.getInt(13);
				b.sdate = result.getInt(14);
				b.shour = result.getInt(15);
				b.sminute = result.getInt(16);
				b.advance = result.getLong(22);
				b.cycle = result.getInt(23);
				b.cycleWeek = result.getInt(24);
				b.data = result.getString(25);
				b.otherData = result.getString(26);
				b.adc7_id = result.getString(28);

				// Ring rule: sub_catid 999 or 998 rings only when the notify setting is on. Any
				// other category except 5001 rings only when weather notify is on.
				if (b.sub_catid == 999 || b.sub_catid == 998) {
					if (!isRiji) {
						b.isRing = 0;
					}
				} else if (!isTianQi && b.sub_catid != 5001) {
					b.isRing = 0;
				}
				// The day tag uses the row's stored start date. It is registered before placement,
				// which can move b's date fields to a later matching day.
				ApplicationManager.addDayTag(b.syear, b.smonth, b.sdate, b.adc7_id);

				placeEventOnDays(b, dataList, gongliYearStart, gongliMonthStart, gongliMonthSize, nongliYearStart,
						nongliMonthStart, nongliStartSize, nongliYearEnd, nongliMonthEnd, nongliEndSize, nongliDateStart,
						astro);

			} while (result.moveToNext());
		}
		if (result != null) {
			result.close();
		}
	}

	/**
	 * Reads the lunar-aware event rows for the month, drops the categories excluded below, builds
	 * and decorates a bean for each remaining row, places it on the matching days, and finally
	 * adds the month's holiday notices. dataList must hold at least two days and start on day 1.
	 */
	private void loadMonthEvents(Context context, ArrayList<CnDayBean> dataList, boolean forceBirthday) {
		ApplicationManager app = (ApplicationManager) context.getApplicationContext();
		// firstRun ends up true only when the lock screen is enabled and the application's
		// firstRun flag is set; otherwise it is false.
		boolean firstRun = ApplicationManager.getInstance().getLockScreenManager().isLockEnabled();
		firstRun = firstRun ? app.firstRun : firstRun;

		int gongliYearStart = dataList.get(0).normalYear;
		int gongliMonthStart = dataList.get(0).normalMonth;
		int nongliYearStart = dataList.get(0).chinaYear;
		int nongliMonthStart = dataList.get(0).chinaMonth;
		int nongliDateStart = dataList.get(0).chinaDate;
		int isLeapMonthStart = dataList.get(0).isLeapMonth ? 1 : 0;
		int gongliMonthSizeEnd = dataList.size() - 1;
		if (dataList.get(dataList.size() - 1).chinaMonth != dataList.get(dataList.size() - 2).chinaMonth) {
			if (nongliMonthStart != dataList.get(dataList.size() - 2).chinaMonth) {
				gongliMonthSizeEnd = dataList.size() - 2;
			}
		}

		int nongliYearEnd = dataList.get(gongliMonthSizeEnd).chinaYear;
		int nongliMonthEnd = dataList.get(gongliMonthSizeEnd).chinaMonth;
		int isLeapMonthEnd = dataList.get(gongliMonthSizeEnd).isLeapMonth ? 1 : 0;
		int gongliMonthSize = dataList.size();

		int nongliStartSize = CommonUtils.getMonthDayCount(false, nongliYearStart, nongliMonthStart, isLeapMonthStart);

		int nongliEndSize = CommonUtils.getMonthDayCount(false, nongliYearEnd, nongliMonthEnd, isLeapMonthEnd);

		Cursor result = CalendarDbManager.getInstance(context).queryLunarEventsByMonth(gongliYearStart, gongliMonthStart,
				nongliYearStart, nongliMonthStart, nongliYearEnd, nongliMonthEnd);
		// Only filled here if no earlier call has set it.
		if (appConfig == null) {
			appConfig = CalendarPreferences.getInstance(context);
		}

		String[] astro = context.getResources().getStringArray(R.array.astro_name);

		CalendarSettings settings = CalendarSettings.getInstance(context);
		boolean isRiji = settings.isNotifyOn();
		boolean isTianQi = settings.isWeatherNotify();
		// When off, rows with sub_catid 999 or 998 are skipped below.
		boolean traditionalFestive = appConfig.isTraditionalFestivalShown();

		EcalendarTableDataBean b = null;
		if (result != null && result.moveToFirst()) {
			do {
				int lineType = result.getInt(5);
				int catId = result.getInt(8);
				// Columns are read by position, so this order must match the query. In this query
				// column 28 is sub_catid.
				int subCatId = result.getInt(28);
				// Rows with sub_catid 5001 are skipped in every case. While firstRun is true, rows
				// with sub_catid 8002 or lineType 1 are skipped as well.
				if (subCatId == 5001
						|| (firstRun && (8002 == subCatId || 1 == lineType))) {
				} else {
					if (traditionalFestive || (subCatId != 999 && subCatId != 998)) {
						// The bean is obtained from EventReminderUtil.beanForCategory from
						// lineType, catId and the previously built bean, then filled from the row.
						b = EventReminderUtil.beanForCategory(lineType, catId, b);
						b.id = result.getInt(0);
						b.sid = result.getString(1);
						b.flag = result.getInt(2);
						b.isSyn = result.getInt(3);
						b.lineType = lineType;
						b.title = result.getString(6);
						b.sourceTitle = result.getString(6);
						b.note = result.getString(7);
						b.catId = catId;
						b.sub_catid = subCatId;
						// Unlike the range loader, a null title is tolerated here before the blank
						// check.
						b.title = (b.title == null || TextUtils.isEmpty(b.title.trim())) ? CommonUtils.getCategoryName(context, b.sub_catid) : b.title;

						b.isRing = result.getInt(9);
						b.isNormal = result.getInt(11);
						b.syear = result.getInt(12);
						b.smonth = result.getInt(13);
						b.sdate = result.getInt(14);
						b.shour = result.getInt(15);
						b.sminute = result.getInt(16);
						b.advance = result.getLong(22);
						b.cycle = result.getInt(23);
						b.cycleWeek = result.getInt(24);
						b.data = result.getString(25);
						b.otherData = result.getString(26);
						b.time = result.getLong(27);

						// Display processing runs before the default note and the ring muting
						// below, so it sees the stored note and isRing values.
						EventReminderUtil.processBeanForDisplay(context, dataList, b);
						
						// A note of sub_catid 8001 with an empty text gets the localized
						// placeholder string.
						if (b.sub_catid == 8001&&TextUtils.isEmpty(b.note)) {
							b.note = ApplicationManager.appContext.getString(R.string.notitleNote);
						}

						if (b.sub_catid == 999 || b.sub_catid == 998) {
							if (!isRiji) {
								b.isRing = 0;
							}
						} else if (!isTianQi && b.sub_catid != 5001) {
							b.isRing = 0;
						}

						if (b.cycle == 7) {
							placeEventOnDays(b, dataList, gongliYearStart, gongliMonthStart, gongliMonthSize,
									nongliYearStart, nongliMonthStart, nongliStartSize, nongliYearEnd, nongliMonthEnd,
									nongliEndSize, nongliDateStart, astro);
						} else {
							placeEventOnDays(b, dataList, gongliYearStart, gongliMonthStart, gongliMonthSize,
									nongliYearStart, nongliMonthStart, nongliStartSize, nongliYearEnd, nongliMonthEnd,
									nongliEndSize, nongliDateStart, astro);
						}

					}
				}
			} while (result.moveToNext());
		}
		if (result != null) {
			result.close();
		}
		// Notices are fetched for the first day's Gregorian month. Each notice's sdate is used as
		// a 1-based index into dataList, so it must lie between 1 and the list size. Each notice
		// raises the count, joins the day's data, and adds its title to the festival list.
		ArrayList<EcalendarNoticeLightBean> nlist = HolidayManager.getNoticeLightBeans(context, gongliYearStart, gongliMonthStart);
		if (nlist != null) {
			for (EcalendarTableDataBean bean : nlist) {
				dataList.get(bean.sdate - 1).eventNum++;
				dataList.get(bean.sdate - 1).addOneBean2oneDayAllData(bean);
				dataList.get(bean.sdate - 1).add2FestivalList(bean.title, bean.sub_catid);
			}
		}

	}

	/**
	 * Splits minutes since midnight into hour and minute. For example, 605 becomes hour 10, minute
	 * 5.
	 */
	public String formatTime(int minute) {
		return CommonUtils.formatTime(minute / 60, minute % 60);
	}

	/**
	 * Expects JSON whose "times" value is a comma-separated list of minute counts, such as
	 * {"times":"480,1230"}, and returns the formatted times of 480 and 1230 joined by a comma. A
	 * JSONException is printed and whatever was built so far is returned, which is an empty string
	 * if parsing failed at the start. A non-numeric entry throws NumberFormatException to the
	 * caller.
	 */
	public String formatReminderTimes(String times) {
		StringBuffer sb = new StringBuffer();
		String timeInfo;
		try {
			JSONObject obj = new JSONObject(times);
			times = obj.getString("times");
			String minuteBase[] = times.split(",");
			int len = minuteBase.length;
			for (int i = 0; i < len; i++) {
				timeInfo = formatTime(Integer.parseInt(minuteBase[i])) + ",";
				sb.append(timeInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Drops the trailing comma after the last time. With no times, lastIndexOf gives -1 and
		// the empty buffer is returned.
		int end = sb.lastIndexOf(",");
		return end < 0 ? sb.toString() : sb.substring(0, end);
	}

	/**
	 * Light day list: each cell gets only the Gregorian date, weekPosition and the leap-month
	 * flag. The number of cells equals the number of lunar entries returned for the month.
	 */
	public ArrayList<CnDayBean> getMonthDays(Context context, int gongliYear, int gongliMonth) {
		ArrayList<CnDayBean> result = new ArrayList<CnDayBean>();

		Calendar c = Calendar.getInstance();
		// Calendar months are 0-based, so month 1 maps to index 0.
		c.set(gongliYear, gongliMonth - 1, 1);

		ArrayList<long[]> nliList = new CnNongLiManager().calNongliByMonth(gongliYear, gongliMonth);

		CnDayBean dayBean;
		long[] nliArr;
		int size = nliList.size();
		CommonUtils.log("e", "ace", "LoadMonthDays--->" + gongliYear + "年" + gongliMonth + "月");
		for (int i = 0; i < size; i++) {
			nliArr = nliList.get(i);
			dayBean = new CnDayBean(context);
			dayBean.normalYear = gongliYear;
			dayBean.normalMonth = gongliMonth;
			dayBean.normalDate = c.get(Calendar.DATE);
			// DAY_OF_WEEK is 1 for Sunday, so weekPosition runs from 0 for Sunday to 6 for
			// Saturday.
			dayBean.weekPosition = c.get(Calendar.DAY_OF_WEEK) - 1;
			dayBean.isLeapMonth = nliArr[6] == 1 ? true : false;
			result.add(dayBean);
			c.add(Calendar.DATE, 1);
		}
		nliList.clear();
		return result;
	}
	
	/**
	 * Returns the events that occur on one Gregorian date. Each row's repeat code is checked
	 * against either the Gregorian date or the lunar date of that day, and holiday notices are
	 * appended at the end. Any exception is printed and the events collected so far are returned.
	 */
	public ArrayList<EcalendarTableDataBean> getDayEvents(Context context, int year, int month, int day) {

		ArrayList<EcalendarTableDataBean> events = new ArrayList<EcalendarTableDataBean>();
		Calendar c = Calendar.getInstance();
		c.set(year, month - 1, day);
		int weekday = c.get(Calendar.DAY_OF_WEEK) - 1;

		// Days in the Gregorian month, used to clamp late start dates. A monthly event on the
		// 31st, checked in a 30-day month, is moved to the 30th.
		int monthDays = CommonUtils.getMonthDayCount(true, year, month, 0);

		CnNongLiManager lunarManager = new CnNongLiManager();
		long[] nongli = lunarManager.calGongliToNongli(year, month, day);
		int nYear = (int) nongli[0];
		int nMonth = (int) nongli[1];
		int nDay = (int) nongli[2];
		// Lunar month length, using the leap flag from nongli[6]. It clamps lunar dates the same
		// way, so day 30 in a 29-day month becomes 29.
		int lunarMonthDays = CommonUtils.getMonthDayCount(false, nYear, nMonth, (int) nongli[6]);

		EcalendarTableDataBean b = null;
		Cursor result = null;
		try {
			result = CalendarDbManager.getInstance(context).queryLunarEvents(year, month, day, nYear, nMonth, nDay);
			if (result != null && result.moveToFirst()) {
				do {
					b = EventReminderUtil.newBeanForType(result.getInt(5), result.getInt(28));
					b.id = result.getInt(0);
					b.sid = result.getString(1);
					b.flag = result.getInt(2);
					b.isSyn = result.getInt(3);
					b.tx = result.getLong(4);
					b.lineType = result.getInt(5);
					b.title = result.getString(6);
					b.catId = result.getInt(8);
					b.sub_catid = result.getInt(28);
					if (b.title == null || b.title.length() < 1) {
						b.title = CommonUtils.getCategoryName(context, b.sub_catid);
					}
					b.note = result.getString(7);
					b.isRing = result.getInt(9);
					b.ring = result.getString(10);
					b.isNormal = result.getInt(11);
					b.syear = result.getInt(12);
					b.smonth = result.getInt(13);
					b.sdate = result.getInt(14);
					b.shour = result.getInt(15);
					b.sminute = result.getInt(16);
					b.nyear = result.getInt(17);
					b.nmonth = result.getInt(18);
					b.ndate = result.getInt(19);
					b.nhour = result.getInt(20);
					b.nminute = result.getInt(21);
					b.advance = result.getLong(22);
					b.cycle = result.getInt(23);
					b.cycleWeek = result.getInt(24);
					b.data = result.getString(25);
					b.otherData = result.getString(26);
					b.time = result.getLong(27);
					// Rows with isNormal 1 are matched on the Gregorian date and rows with 0 on
					// the lunar date. Matching beans have their date fields moved to this
					// occurrence, so the caller sees the occurrence date and not the start date.
					if (b.isNormal == 1) {
						switch (b.cycle) {
						case 0:
							if (b.sdate == day && b.smonth == month && b.syear == year)
								events.add(b);
							break;
						case 1:
							// remove last day error
							if (b.sdate > monthDays) {
								b.sdate = monthDays;
							}

							// Yearly: matches the same month and day in any year from the start
							// year on. After clamping, a Feb 29 start in a 28-day February shows
							// on the 28th.
							if (b.syear <= year) {
								if (b.smonth == month) {
									if (b.sdate == day) {
										events.add(b);
									}
								}
							}
							break;
						case 2:
							// remove last day error
							if (b.sdate > monthDays) {
								b.sdate = monthDays;
							}

							// Monthly: matches the same day of month in any month from the start
							// month on.
							if (b.syear < year || (b.syear == year && b.smonth <= month)) {
								if (b.sdate == day) {
									b.smonth = month;
									events.add(b);
								}
							}
							break;
						case 3:
							// Weekly: cycleWeek is a bit mask tested against weekday (0 is
							// Sunday). The start date must be on or before the queried day.
							if (EventReminderUtil.hasWeekBit(weekday, b.cycleWeek)) {
								if (b.syear < year || (b.syear == year && b.smonth < month)
										|| (b.syear == year && b.smonth == month && b.sdate <= day)) {
									b.smonth = month;
									b.sdate = day;
									events.add(b);
								}
							}
							break;
						case 4:
							// remove last day error
							if (b.sdate > monthDays) {
								b.sdate = monthDays;
							}
							if (b.syear < year || (b.syear == year && b.smonth <= month)) {
								// Months elapsed since the start. Example: start 2023-11, query
								// 2024-05 gives 12 + 5 - 11 = 6, and with cycleWeek 3 the
								// remainder 6 % 3 is 0, so it matches. A zero interval is treated
								// as 1 so the modulo cannot divide by zero.
								int monthCount = (year - b.syear) * 12 + month - b.smonth;
								if (b.cycleWeek == 0) {
									b.cycleWeek = 1;
								}
								if (monthCount % b.cycleWeek == 0) {
									if (b.sdate == day) {
										b.syear = year;
										b.smonth = month;
										events.add(b);
									}
								}
							}
							break;
						case 5:
							if (b.syear < year || (b.syear == year && b.smonth < month)
									|| (b.syear == year && b.smonth == month && b.sdate <= day)) {
								// Element 0 of calcNextOccurrence's result is used as the day
								// distance from the start date to the queried date. The event
								// matches every cycleWeek days.
								int betweenDays = EventReminderUtil.calcNextOccurrence(true, b.syear, b.smonth, b.sdate,
										false, year, month, day, 0, 0)[0];
								if (b.cycleWeek == 0) {
									b.cycleWeek = 1;
								}
								if (betweenDays % b.cycleWeek == 0) {
									b.syear = year;
									b.smonth = month;
									b.sdate = day;
									events.add(b);
								}
							}
							break;
						case 6:
							if (b.syear < year || (b.syear == year && b.smonth < month)
									|| (b.syear == year && b.smonth == month && b.sdate <= day)) {
								// Daily: matches every date from the start on.
								b.syear = year;
								b.smonth = month;
								b.sdate = day;
								events.add(b);
							}
							break;
						case 7:
							if (b.syear < year || (b.syear == year && b.smonth < month)
									|| (b.syear == year && b.smonth == month && b.sdate <= day)) {
								int betweenDays = EventReminderUtil.calcNextOccurrence(true, b.syear, b.smonth, b.sdate,
										false, year, month, day, 0, 0)[0];
								if (b.cycleWeek == 0) {
									b.cycleWeek = 1;
								}
								// The interval is in weeks, so cycleWeek 2 matches when the day
								// distance is a multiple of 14.
								if (betweenDays % (b.cycleWeek * 7) == 0) {
									b.syear = year;
									b.smonth = month;
									b.sdate = day;
									events.add(b);
								}
							}
							break;
						}
					} else if (b.isNormal == 0) {
						// Lunar rows support only codes 0 (exact lunar date), 1 (yearly) and 2
						// (monthly). Any other code adds nothing.
						switch (b.cycle) {
						case 0:
							if (b.sdate == nDay && b.smonth == nMonth && b.syear == nYear)
								events.add(b);
							break;
						case 1:
							// remove last day error
							if (b.sdate > lunarMonthDays) {
								b.sdate = lunarMonthDays;
							}
							if (b.syear <= nYear) {
								if (b.smonth == nMonth) {
									if (b.sdate == nDay) {
										// A yearly lunar event on month 9 day 9 is not shown when
										// that day falls in a leap ninth month (nongli[6] is 1),
										// so it appears only in the regular ninth month.
										if (!(nongli[6] == 1 && nMonth == 9 && nDay == 9)) {
											events.add(b);
										}
									}
								}
							}
							break;
						case 2:
							// remove last day error
							if (b.sdate > lunarMonthDays) {
								b.sdate = lunarMonthDays;
							}
							if (b.syear < nYear || (b.syear == nYear && b.smonth <= nMonth)) {
								if (b.sdate == nDay) {
									b.smonth = nMonth;
									events.add(b);
								}
							}
							break;
						}
					}
				} while (result.moveToNext());
			}
			if (result != null) {
				result.close();
			}

			// Holiday notices are added only after the cursor is closed and all rows are matched.
			addNoticesForDay(context, year, month, day, events);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (result != null && !result.isClosed()) {
				result.close();
			}
		}

		ArrayList<EcalendarTableDataBean> bdayBeans = new ArrayList<EcalendarTableDataBean>();
		int bsize = bdayBeans.size();
		for (int ci = 0; ci < bsize; ci++) {
			if (bdayBeans.get(ci).sdate == day) {
				events.add(bdayBeans.get(ci));
			}
		}

		return events;
	}
	
	/**
	 * Same as queryDayEvents with the ad-only query and lineType-4 skipping both turned off.
	 */
	public ArrayList<EcalendarTableDataBean> getDayEventsFiltered(Context context, int year, int month, int day, boolean includeRepeats, boolean hasBirthdayPermission) {
		return queryDayEvents(context, year, month, day, includeRepeats, hasBirthdayPermission, false, false);
	}

	/**
	 * Variant of getDayEvents. adOnly selects the ad query and leaves out notices, includeRepeats
	 * is passed on to the query, and skipType4 drops lineType 4 rows. When hasBirthdayPermission
	 * is true, each bean's matches come from EventReminderUtil.expandRepeatDates instead of the
	 * switch below.
	 */
	public ArrayList<EcalendarTableDataBean> queryDayEvents(Context context, int year, int month, int day, boolean includeRepeats,
			boolean hasBirthdayPermission, boolean adOnly, boolean skipType4) {

		ArrayList<EcalendarTableDataBean> events = new ArrayList<EcalendarTableDataBean>();
		Calendar c = Calendar.getInstance();
		c.set(year, month - 1, day);
		int weekday = c.get(Calendar.DAY_OF_WEEK) - 1;

		int monthDays = CommonUtils.getMonthDayCount(true, year, month, 0);

		CnNongLiManager lunarManager = new CnNongLiManager();
		long[] nongli = lunarManager.calGongliToNongli(year, month, day);
		int nYear = (int) nongli[0];
		int nMonth = (int) nongli[1];
		int nDay = (int) nongli[2];
		int lunarMonthDays = CommonUtils.getMonthDayCount(false, nYear, nMonth, (int) nongli[6]);

		EcalendarTableDataBean b = null;
		Cursor result = null;
		try {
			CalendarDbManager cdb = CalendarDbManager.getInstance(context);
			if (adOnly) {
				result = cdb.queryAdLunarRecurring(year, month, day, nYear, nMonth, nDay, includeRepeats);
			} else {
				result = cdb.queryLunarRecurring(year, month, day, nYear, nMonth, nDay, includeRepeats);
			}
			if (result != null && result.moveToFirst()) {
				do {
					int lineType = result.getInt(5);
					int subCatId = result.getInt(result.getColumnIndex("sub_catid"));
					// Inside a do-while, continue jumps to the moveToNext condition, so the row is
					// skipped and the cursor still advances.
					if (lineType == 4 && skipType4) {
						continue;
					}
					b = EventReminderUtil.newBeanForType(lineType, subCatId);
					b.id = result.getInt(0);
					b.sid = result.getString(1);
					b.flag = result.getInt(2);
					b.isSyn = result.getInt(3);
					b.tx = result.getLong(4);
					b.lineType = lineType;
					b.title = result.getString(6);
					b.note = result.getString(7);
					b.catId = result.getInt(8);
					b.isRing = result.getInt(9);
					b.ring = result.getString(10);
					b.isNormal = result.getInt(11);
					b.syear = result.getInt(12);
					b.smonth = result.getInt(13);
					b.sdate = result.getInt(14);
					b.shour = result.getInt(15);
					b.sminute = result.getInt(16);
					b.nyear = result.getInt(17);
					b.nmonth = result.getInt(18);
					b.ndate = result.getInt(19);
					b.nhour = result.getInt(20);
					b.nminute = result.getInt(21);
					b.advance = result.getLong(22);
					b.cycle = result.getInt(23);
					b.cycleWeek = result.getInt(24);
					b.data = result.getString(25);
					b.otherData = result.getString(26);
					b.time = result.getLong(27);
					b.sub_catid = result.getInt(result.getColumnIndex("sub_catid"));
					b.title = (b.title == null || TextUtils.isEmpty(b.title.trim())) ? CommonUtils.getCategoryName(context, b.sub_catid) : b.title;
					// The serialized data string is unpacked into the bean before note text is
					// normalized and before matching.
					b.convert2DataBean(b.data);
					// The cast assumes newBeanForType returns a NoteTableDataBean for lineType 8
					// and 1. A ClassCastException would land in the outer catch and end the loop.
					if (b.lineType == 8 || b.lineType == 1) {
						((NoteTableDataBean) b).normalizeText();
					}
					if (hasBirthdayPermission) {
						// Gets the lunar date and the leap-month flag, and appends whatever list
						// it returns, which may hold more than one bean.
						events.addAll(EventReminderUtil.expandRepeatDates(b, year, month, day, nYear, nMonth, nDay, nongli[6] == 1));
					} else if (b.isNormal == 1) {
						switch (b.cycle) {
						case 0:
							if (b.sdate == day && b.smonth == month && b.syear == year)
								events.add(b);
							break;
						case 1:
							// remove last day error
							if (b.sdate > monthDays) {
								b.sdate = monthDays;
							}

							if (b.syear <= year) {
								if (b.smonth == month) {
									if (b.sdate == day) {
										events.add(b);
									}
								}
							}
							break;
						case 2:
							// remove last day error
							if (b.sdate > monthDays) {
								b.sdate = monthDays;
							}

							if (b.syear < year || (b.syear == year && b.smonth <= month)) {
								if (b.sdate == day) {
									// Unlike getDayEvents, the year is also moved to the queried
									// year here and in the lunar monthly case.
									b.syear = year;
									b.smonth = month;
									events.add(b);
								}
							}
							break;
						case 3:
							if (EventReminderUtil.hasWeekBit(weekday, b.cycleWeek)) {
								if (b.syear < year || (b.syear == year && b.smonth < month)
										|| (b.syear == year && b.smonth == month && b.sdate <= day)) {
									b.syear = year;
									b.smonth = month;
									b.sdate = day;
									events.add(b);
								}
							}
							break;
						case 4:
							// remove last day error
							if (b.sdate > monthDays) {
								b.sdate = monthDays;
							}
							if (b.syear < year || (b.syear == year && b.smonth <= month)) {
								int monthCount = (year - b.syear) * 12 + month - b.smonth;
								if (b.cycleWeek == 0) {
									b.cycleWeek = 1;
								}
								if (monthCount % b.cycleWeek == 0) {
									if (b.sdate == day) {
										b.syear = year;
										b.smonth = month;
										events.add(b);
									}
								}
							}
							break;
						case 5:
							if (b.syear < year || (b.syear == year && b.smonth < month)
									|| (b.syear == year && b.smonth == month && b.sdate <= day)) {
								int betweenDays = EventReminderUtil.calcNextOccurrence(true, b.syear, b.smonth, b.sdate,
										false, year, month, day, 0, 0)[0];
								if (b.cycleWeek == 0) {
									b.cycleWeek = 1;
								}
								if (betweenDays % b.cycleWeek == 0) {
									b.syear = year;
									b.smonth = month;
									b.sdate = day;
									events.add(b);
								}
							}
							break;
						case 6:
							if (b.syear < year || (b.syear == year && b.smonth < month)
									|| (b.syear == year && b.smonth == month && b.sdate <= day)) {
								b.syear = year;
								b.smonth = month;
								b.sdate = day;
								events.add(b);
							}
							break;
						case 7:
							if (b.syear < year || (b.syear == year && b.smonth < month)
									|| (b.syear == year && b.smonth == month && b.sdate <= day)) {
								int betweenDays = EventReminderUtil.calcNextOccurrence(true, b.syear, b.smonth, b.sdate,
										false, year, month, day, 0, 0)[0];
								if (b.cycleWeek == 0) {
									b.cycleWeek = 1;
								}
								if (betweenDays % (b.cycleWeek * 7) == 0) {
									b.syear = year;
									b.smonth = month;
									b.sdate = day;
									events.add(b);
								}
							}
							break;
						}
					} else if (b.isNormal == 0) {
						switch (b.cycle) {
						case 0:
							if (b.sdate == nDay && b.smonth == nMonth && b.syear == nYear)
								events.add(b);
							break;
						case 1:
							// remove last day error
							if (b.sdate > lunarMonthDays) {
								b.sdate = lunarMonthDays;
							}
							if (b.syear <= nYear) {
								if (b.smonth == nMonth) {
									if (b.sdate == nDay) {
										if (!(nongli[6] == 1 && nMonth == 9 && nDay == 9)) {
											events.add(b);
										}
									}
								}
							}
							break;
						case 2:
							// remove last day error
							if (b.sdate > lunarMonthDays) {
								b.sdate = lunarMonthDays;
							}
							if (b.syear < nYear || (b.syear == nYear && b.smonth <= nMonth)) {
								if (b.sdate == nDay) {
									b.syear = nYear;
									b.smonth = nMonth;
									events.add(b);
								}
							}
							break;
						}
					}
				} while (result.moveToNext());
			}
			if (result != null) {
				result.close();
			}
			// Notices are only added for the full query, not for the ad-only one.
			if (!adOnly) {
				addNoticesForDay(context, year, month, day, events);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (result != null && !result.isClosed()) {
				result.close();
			}
		}

		return events;
	}

	/**
	 * festivalRegion is read once and used for every day's holiday check. Events are loaded before the
	 * shu-jiu/shu-fu fields are filled.
	 */
	public ArrayList<CnDayBean> getMonthDaysWithEvents(Context context, int gongliYear, int gongliMonth,
			boolean loadMonthEvents, boolean hasBirthdayPermission) {
		ArrayList<CnDayBean> result = new ArrayList<CnDayBean>();

		Calendar c = Calendar.getInstance();
		c.set(gongliYear, gongliMonth - 1, 1);
		String[] weekArr = context.getResources().getStringArray(R.array.zhouX);
		int languageType = ApplicationManager.getLanguageType();

		CnNongLiManager lunarManager = new CnNongLiManager();
		int jieqi1 = 0;// first
		int jieqi2 = 0;// second
		CommonUtils.log("e", "ace", "LoadMonthDays--->" + gongliYear + "年" + gongliMonth + "月");
		// getJieqi is asked for two indices per month, (month - 1) * 2 and the next one. For March
		// these are 4 and 5. A day whose date equals either returned value gets the solar-term
		// name stored at the same index.
		jieqi1 = lunarManager.getJieqi(gongliYear, (gongliMonth - 1) * 2);
		jieqi2 = lunarManager.getJieqi(gongliYear, (gongliMonth - 1) * 2 + 1);
		ArrayList<long[]> nliList = lunarManager.calNongliByMonth(gongliYear, gongliMonth);

		int dayIndex = 0;
		CnDayBean dayBean;
		long[] nliArr;
		int size = nliList.size();

		String[] rokuyoLabels = null;
		int[] rokuyo = null;

		// languageType 2 uses six Japanese labels chosen per day from rokuyo. Types 0 and 1 use
		// Chinese lunar text, and other types leave the date text unset.
		if (languageType == 2) {
			rokuyoLabels = new String[] { "先勝", "友引", "先負", "仏滅", "大安", "赤口" };
			ChineseCalendar chineseCalendar = new ChineseCalendar();
			rokuyo = chineseCalendar.getRokuyoOfMonth(gongliYear, gongliMonth);
		}

		CalendarPreferences preferences = CalendarPreferences.getInstance(context);
		String festivalRegion = preferences.getWhereFes();
		for (int i = 0; i < size; i++) {
			nliArr = nliList.get(i);
			dayBean = new CnDayBean(context);
			dayBean.normalYear = gongliYear;
			dayBean.normalMonth = gongliMonth;
			dayBean.normalDate = c.get(Calendar.DATE);
			dayBean.weekPosition = c.get(Calendar.DAY_OF_WEEK) - 1;
			dayBean.week = weekArr[dayBean.weekPosition];
			dayBean.chinaYear = (int) nliArr[0];
			dayBean.chinaMonth = (int) nliArr[1];
			dayBean.chinaDate = (int) nliArr[2];
			dayBean.isLeapMonth = nliArr[6] == 1 ? true : false;

			if (languageType <= 1) {
				dayBean.chinaYear_str = String.valueOf(dayBean.chinaYear);

				// Leap months get the "闰" prefix. The arrays are indexed from zero, so chinaMonth
				// and chinaDate must start at 1.
				dayBean.chinaMonth_str = (nliArr[6] == 1 ? "闰" : "") + CnNongLiManager.lunarMonth[dayBean.chinaMonth - 1];
				dayBean.chinaDate_str = CnNongLiManager.lunarDate[dayBean.chinaDate - 1];

				dayBean.animal = lunarManager.AnimalsYear((int) nliArr[0]);
			} else if (languageType == 2) {
				// rokuyo holds one label index per day, and dayIndex runs in step with
				// i. Every value must be between 0 and 5 to index the six labels.
				dayBean.chinaDate_str = rokuyoLabels[rokuyo[dayIndex]];
			}

			// The indices in nliArr[3], [4] and [5] are converted to text by cyclicalm and also
			// kept as ints.
			dayBean.chinaYear_cyl = lunarManager.cyclicalm((int) nliArr[3]);
			dayBean.chinaMonth_cyl = lunarManager.cyclicalm((int) nliArr[4]);
			dayBean.chinaDate_cyl = lunarManager.cyclicalm((int) nliArr[5]);
			dayBean.chinaYear_cyl_int = (int) nliArr[3];
			dayBean.chinaMonth_cyl_int = (int) nliArr[4];
			dayBean.chinaDate_cyl_int = (int) nliArr[5];
			if (dayBean.normalDate == jieqi1) {
				dayBean.jieQi = lunarManager.jieqi[(gongliMonth - 1) * 2];
			} else if (dayBean.normalDate == jieqi2) {
				dayBean.jieQi = lunarManager.jieqi[(gongliMonth - 1) * 2 + 1];
			}

			// Holiday status for this Gregorian date, based on the festival region read before the
			// loop.
			dayBean.openFestivalFlag = HolidayManager.getHolidayStatus(context, dayBean.normalYear,
					dayBean.normalMonth, dayBean.normalDate, festivalRegion);

			result.add(dayBean);
			c.add(Calendar.DATE, 1);
			dayIndex++;
		}
		nliList.clear();
		// The full day list must exist before events load, because placement indexes it by day.
		if (loadMonthEvents) {
			loadMonthEvents(context, result, hasBirthdayPermission);
		}

		// Only for languageType 0 or 1 and only in months that CnJieQiManager reports as having
		// these periods. Each day gets the returned label in jiuOrFu and the second string in
		// jiuOrFu_days.
		if (languageType <= 1 && CnJieQiManager.isHaveShuJiuOrShufu(gongliYear, gongliMonth)) {
			CnJieQiManager shuJiuManager = new CnJieQiManager(gongliYear, gongliMonth);
			for (int i = 0; i < result.size(); i++) {
				if (result.get(i).normalDate > 0) {
					String[] jiuOrFus = shuJiuManager.getShuJiuOrShufu(result.get(i).normalDate);
					result.get(i).jiuOrFu = jiuOrFus[0];
					result.get(i).jiuOrFu_days = jiuOrFus[1];
				}
			}

		}
		return result;
	}

	/**
	 * Reloads events into an existing month list. Counters, festival lists and day data are
	 * cleared first because placement only adds to them, so skipping the reset would count every
	 * event twice. A null list returns at once.
	 */
	public void refreshMonthEvents(Context context, ArrayList<CnDayBean> days, boolean refreshRange) {
		if (days == null)
			return;
		int dayCount = days.size();
		for (int i = 0; i < dayCount; i++) {
			CnDayBean day = days.get(i);
			day.eventNum = 0;
			if (day.festivalList != null) {
				day.festivalList.clear();
			}
			day.oneDayAllData.clear();
		}
		// refreshRange adds the range events on top of the freshly loaded month events.
		loadMonthEvents(context, days, true);
		if (refreshRange) {
			loadCalendarRangeEvents(context, days);
		}

	}

	/**
	 * Adds bean b to the day cells where its repeat rule falls, raising eventNum and, for lineType
	 * 2, the festival list. Callers pass the number of days in the list as gongliMonthSizeEnd.
	 * Gregorian positions are sdate - 1, so the list must start on day 1. Cycles 1, 2 and 4 break
	 * to the shared add at the end; the other cycles add within their case and return.
	 */
	public void placeEventOnDays(EcalendarTableDataBean b, ArrayList<CnDayBean> dataList, int gongliYearStart,
			int gongliMonthStart, int gongliMonthSizeEnd, int nongliYearStart, int nongliMonthStart, int nongliStartSize,
			int nongliYearEnd, int nongliMonthEnd, int nongliEndSize, int nongliDateStart, String[] astro) {
		int curPos;
		if (b.isNormal == 1) {
			switch (b.cycle) {
			case 0:
				// Only sdate is compared here, and sub_catid 5001 is added to the day without
				// raising its count.
				if (b.sdate <= gongliMonthSizeEnd) {
					if (b.lineType == 2) {
						dataList.get(b.sdate - 1).add2FestivalList(b.title, b.sub_catid);
					}
					if (b.sub_catid != 5001) {
						dataList.get(b.sdate - 1).eventNum += 1;
					}
					dataList.get(b.sdate - 1).addOneBean2oneDayAllData(b);
				}
				return;
			case 1:
				if (b.sdate > gongliMonthSizeEnd) {
					b.sdate = gongliMonthSizeEnd;
				}
				// Yearly: skipped if the start year is after the shown year. For lineType 2, a
				// 1003 title gets the age, the formatted start date and the astro name, and a 1004
				// title gets the age text. sourceTitle keeps the bare title. Example: start year
				// 1990 shown in 2024 passes 34.
				if (!(gongliYearStart < b.syear)) {
					if (b.lineType == 2) {
						try {
							dataList.get(b.sdate - 1).add2FestivalList(b.title, b.sub_catid);
							if (b.sub_catid == 1003) {
								String introStr = "";
								b.sourceTitle = b.title;
								if (b.syear > 0) {
									introStr = CommonUtils.formatDate(b.syear, b.smonth, b.sdate, b.isNormal);
									String astroStr = CommonUtils.getAstroName(astro, b.syear, b.smonth, b.sdate, b.isNormal);
									b.title += " " + CommonUtils.getAgeText((gongliYearStart - b.syear), 1003)
											+ "(" + introStr + ")" + astroStr;
								}
							} else if (b.sub_catid == 1004) {
								String introStr = "";
								b.sourceTitle = b.title;
								if (b.syear > 0) {
									introStr = CommonUtils.getAgeText((gongliYearStart - b.syear), 1004);
								}
								b.title += introStr;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					return;
				}
				break;
			case 2:
				if (gongliYearStart > b.syear || (gongliYearStart == b.syear && gongliMonthStart >= b.smonth)) {
					// remove last day error
					if (b.sdate > gongliMonthSizeEnd) {
						b.sdate = gongliMonthSizeEnd;
					}
					if (b.lineType == 2) {
						dataList.get(b.sdate - 1).add2FestivalList(b.title, b.sub_catid);
					}
				} else {
					return;
				}
				break;
			case 3:
				if (gongliYearStart > b.syear || (gongliYearStart == b.syear && gongliMonthStart >= b.smonth)) {
					// Every day whose weekday bit is set gets the same bean object. Its date
					// fields are rewritten on each match, so after the loop they hold the last
					// matched day. In the start month, days before the start date are skipped.
					int size = dataList.size();
					for (int i = 0; i < size; i++) {
						if (EventReminderUtil.hasWeekBit(dataList.get(i).weekPosition, b.cycleWeek)) {
							if (gongliYearStart == b.syear && gongliMonthStart == b.smonth) {

								if (dataList.get(i).normalDate >= b.sdate) {
									b.syear = dataList.get(i).normalYear;
									b.smonth = dataList.get(i).normalMonth;
									b.sdate = dataList.get(i).normalDate;
									if (b.lineType == 2) {
										dataList.get(b.sdate - 1).add2FestivalList(b.title, b.sub_catid);
									}
									if (b.sub_catid != 5001) {
										dataList.get(b.sdate - 1).eventNum += 1;
									}
								} else {
									continue;
								}
							} else {
								b.syear = dataList.get(i).normalYear;
								b.smonth = dataList.get(i).normalMonth;
								b.sdate = dataList.get(i).normalDate;
								if (b.lineType == 2) {
									dataList.get(b.sdate - 1).add2FestivalList(b.title, b.sub_catid);
								}
								if (b.sub_catid != 5001) {
									dataList.get(b.sdate - 1).eventNum += 1;
								}
							}
							dataList.get(b.sdate - 1).addOneBean2oneDayAllData(b);
						}
					}
					return;
				} else {
					return;
				}
			case 4:
				if (gongliYearStart > b.syear || (gongliYearStart == b.syear && gongliMonthStart >= b.smonth)) {
					// Months elapsed since the start month. The event is placed only when this is
					// a multiple of cycleWeek, with 0 treated as 1, after clamping sdate to the
					// month length.
					int monthCount = (gongliYearStart - b.syear) * 12 + gongliMonthStart - b.smonth;
					if (b.cycleWeek == 0) {
						b.cycleWeek = 1;
					}
					if (monthCount % b.cycleWeek == 0) {
						// remove last day error
						if (b.sdate > gongliMonthSizeEnd) {
							b.sdate = gongliMonthSizeEnd;
						}
					} else {
						return;
					}
				} else {
					return;
				}
				break;
			case 5: {
				if (gongliYearStart > b.syear || (gongliYearStart == b.syear && gongliMonthStart >= b.smonth)) {
					int size = dataList.size();
					// Each day's distance is measured from b's current date, and b moves to each
					// match. So after the first hit, later days are measured from the latest
					// match; with cycleWeek 3 the hits are three days apart.
					for (int i = 0; i < size; i++) {
						int[] betweenDays = EventReminderUtil.calcNextOccurrence(true, b.syear, b.smonth, b.sdate, false,
								dataList.get(i).normalYear, dataList.get(i).normalMonth, dataList.get(i).normalDate, 0,
								0);
						if (b.cycleWeek == 0) {
							b.cycleWeek = 1;
						}
						if (betweenDays[0] % b.cycleWeek == 0) {
							if (gongliYearStart == b.syear && gongliMonthStart == b.smonth) {
								if (dataList.get(i).normalDate < b.sdate) {
									continue;
								}
							}
							b.syear = dataList.get(i).normalYear;
							b.smonth = dataList.get(i).normalMonth;
							b.sdate = dataList.get(i).normalDate;
							dataList.get(b.sdate - 1).eventNum += 1;
							dataList.get(b.sdate - 1).addOneBean2oneDayAllData(b);
						}
					}
					return;
				} else {
					return;
				}
			}
			case 6: {
				if (gongliYearStart > b.syear || (gongliYearStart == b.syear && gongliMonthStart >= b.smonth)) {
					int size = dataList.size();
					for (int i = 0; i < size; i++) {
						int[] betweenDays = EventReminderUtil.calcNextOccurrence(true, b.syear, b.smonth, b.sdate, false,
								dataList.get(i).normalYear, dataList.get(i).normalMonth, dataList.get(i).normalDate, 0,
								0);
						if (b.cycleWeek == 0) {
							b.cycleWeek = 1;
						}
						if (betweenDays[0] % b.cycleWeek == 0) {
							if (gongliYearStart == b.syear && gongliMonthStart == b.smonth) {
								if (dataList.get(i).normalDate < b.sdate) {
									continue;
								}
							}
							b.syear = dataList.get(i).normalYear;
							b.smonth = dataList.get(i).normalMonth;
							b.sdate = dataList.get(i).normalDate;
							dataList.get(b.sdate - 1).eventNum += 1;
							dataList.get(b.sdate - 1).addOneBean2oneDayAllData(b);
						}
					}
					return;
				} else {
					return;
				}
			}
			case 7: {
				if (gongliYearStart > b.syear || (gongliYearStart == b.syear && gongliMonthStart >= b.smonth)) {
					int size = dataList.size();
					for (int i = 0; i < size; i++) {
						int[] betweenDays = EventReminderUtil.calcNextOccurrence(true, b.syear, b.smonth, b.sdate, false,
								dataList.get(i).normalYear, dataList.get(i).normalMonth, dataList.get(i).normalDate, 0,
								0);
						if (b.cycleWeek == 0) {
							b.cycleWeek = 1;
						}
						// Same walk as above with the interval in weeks, so a distance that is a
						// multiple of cycleWeek * 7 matches.
						if (betweenDays[0] % (b.cycleWeek * 7) == 0) {
							if (gongliYearStart == b.syear && gongliMonthStart == b.smonth) {
								if (dataList.get(i).normalDate < b.sdate) {
									continue;
								}
							}
							b.syear = dataList.get(i).normalYear;
							b.smonth = dataList.get(i).normalMonth;
							b.sdate = dataList.get(i).normalDate;
							dataList.get(b.sdate - 1).eventNum += 1;
							dataList.get(b.sdate - 1).addOneBean2oneDayAllData(b);
						}
					}
					return;
				} else {
					return;
				}
			}
			default:
				return;
			}
			// Shared add for cycles 1, 2 and 4, using the possibly clamped sdate.
			dataList.get(b.sdate - 1).eventNum += 1;
			dataList.get(b.sdate - 1).addOneBean2oneDayAllData(b);
		} else if (b.isNormal == 0) {
			if (b.cycle == 0) {
				if (b.syear == nongliYearStart && b.smonth == nongliMonthStart) {
					if (b.sdate > nongliStartSize) {
						b.sdate = nongliStartSize;
					}
					// Position of a lunar date in the start lunar month. If day 1 of the Gregorian
					// month is lunar day 20, lunar day 25 gives index 5, which is Gregorian day 6.
					curPos = b.sdate - nongliDateStart;
					if (curPos >= 0 && curPos < gongliMonthSizeEnd) {
						if (b.lineType == 2) {
							dataList.get(curPos).add2FestivalList(b.title, b.sub_catid);
						}
						dataList.get(curPos).eventNum += 1;
						dataList.get(curPos).addOneBean2oneDayAllData(b);
					}
				}
				if (b.syear == nongliYearEnd && b.smonth == nongliMonthEnd) {
					if (b.sdate > nongliEndSize) {
						b.sdate = nongliEndSize;
					}
					// Position of a date in the following lunar month. With a 30-day start month
					// beginning at lunar day 20, lunar day 3 gives 3 + 30 - 20 = 13, which is
					// Gregorian day 14. Positions outside the list are dropped.
					curPos = b.sdate + nongliStartSize - nongliDateStart;

					if (curPos >= 0 && curPos < gongliMonthSizeEnd) {
						if (b.lineType == 2) {
							dataList.get(curPos).add2FestivalList(b.title, b.sub_catid);
						}
						dataList.get(curPos).eventNum += 1;
						dataList.get(curPos).addOneBean2oneDayAllData(b);
					}
				}
			} else if (b.cycle == 1) {
				if (b.smonth == nongliMonthStart && nongliYearStart >= b.syear) {
					// The clamp writes back to b.sdate, so the end-month check below sees the
					// clamped value.
					if (b.sdate > nongliStartSize) {
						b.sdate = nongliStartSize;
					}
					curPos = b.sdate - nongliDateStart;
					if (curPos >= 0 && curPos < gongliMonthSizeEnd) {
						if (b.lineType == 2) {
							try {
								CnDayBean nCDay = dataList.get(curPos);
								// A yearly lunar festival falling in a leap ninth month returns
								// here without being counted at all.
								if (nCDay.isLeapMonth && nCDay.chinaMonth == 9) {
									return;
								} else {
									nCDay.add2FestivalList(b.title, b.sub_catid);
								}
								String birDayTip = "";
								if (b.sub_catid == 1003) {
									if (b.syear > 0) {
										birDayTip = CommonUtils.formatDate(b.syear, b.smonth, b.sdate, b.isNormal);
										String astroStr = CommonUtils.getAstroName(astro, b.syear, b.smonth, b.sdate, b.isNormal);
										b.title += " " + CommonUtils.getAgeText((nongliYearStart - b.syear), 1003)
												+ "(" + birDayTip + ")" + astroStr;
									}
								} else if (b.sub_catid == 1004) {
									if (b.syear > 0) {
										birDayTip = CommonUtils.getAgeText((nongliYearStart - b.syear), 1004);
									}
									b.title += birDayTip;
								}

							} catch (Exception e) {
							}
						}
						dataList.get(curPos).eventNum += 1;
						dataList.get(curPos).addOneBean2oneDayAllData(b);

					}
				}
				if (b.smonth == nongliMonthEnd && nongliYearEnd >= b.syear) {
					if (b.sdate > nongliEndSize) {
						b.sdate = nongliEndSize;
					}
					curPos = b.sdate + nongliStartSize - nongliDateStart;
					if (curPos >= 0 && curPos < gongliMonthSizeEnd) {
						if (b.lineType == 2) {
							try {
								dataList.get(curPos).add2FestivalList(b.title, b.sub_catid);
								String birDayTip = "";
								if (b.sub_catid == 1003) {
									// In the end window, a 1003 birthday builds its suffix from
									// FestivalTableDataBean's festivalText and astroText. Any
									// exception, such as a failed cast, is ignored and the event
									// is still counted.
									FestivalTableDataBean tfb = (FestivalTableDataBean) b;
									if (b.syear > 0) {
										birDayTip = CommonUtils.getAgeText((nongliYearEnd - b.syear), 1003);
										birDayTip += "(" + tfb.festivalText + ")";
										birDayTip += tfb.astroText;
										b.title += " " + birDayTip;
									}
								} else if (b.sub_catid == 1004) {
									if (b.syear > 0) {
										birDayTip = CommonUtils.getAgeText((nongliYearEnd - b.syear), 1004);
									}
									b.title += birDayTip;
								}

							} catch (Exception e) {

							}
						}
						dataList.get(curPos).eventNum += 1;
						dataList.get(curPos).addOneBean2oneDayAllData(b);
					}
				}
			} else if (b.cycle == 2) {
				// Monthly lunar: checked in both the start and the end lunar windows, so a month
				// that spans two lunar months can show the event twice.
				if (nongliYearStart > b.syear || (nongliYearStart == b.syear && nongliMonthStart >= b.smonth)) {
					if (b.sdate > nongliStartSize) {
						b.sdate = nongliStartSize;
					}
					curPos = b.sdate - nongliDateStart;
					if (curPos >= 0 && curPos < gongliMonthSizeEnd) {
						if (b.lineType == 2) {
							dataList.get(curPos).add2FestivalList(b.title, b.sub_catid);
						}
						dataList.get(curPos).eventNum += 1;
						dataList.get(curPos).addOneBean2oneDayAllData(b);
					}
				}

				if (nongliYearEnd > b.syear || (nongliYearEnd == b.syear && nongliMonthEnd >= b.smonth)) {
					if (b.sdate > nongliEndSize) {
						b.sdate = nongliEndSize;
					}
					curPos = b.sdate + nongliStartSize - nongliDateStart;

					if (curPos >= 0 && curPos < gongliMonthSizeEnd) {
						if (b.lineType == 2) {
							dataList.get(curPos).add2FestivalList(b.title, b.sub_catid);
						}
						dataList.get(curPos).eventNum += 1;
						dataList.get(curPos).addOneBean2oneDayAllData(b);
					}
				}
			}
		}
	}

	/**
	 * Same day cells as getMonthDaysWithEvents but with only dates, week position, leap flag and
	 * lunar or rokuyo text. It sets no week text, cyclical values, solar terms, holidays or
	 * events.
	 */
	public ArrayList<CnDayBean> getMonthDaysBasic(Context context, int gongliYear, int gongliMonth) {
		ArrayList<CnDayBean> result = new ArrayList<CnDayBean>();
		ArrayList<long[]> nliList;
		CnDayBean dayBean;
		long[] nliArr;
		Calendar c = Calendar.getInstance();
		c.set(gongliYear, gongliMonth - 1, 1);

		String[] rokuyoLabels = null;
		int dayIndex = 0;
		int[] rokuyo = null;
		int languageType = ApplicationManager.getLanguageType();
		CnNongLiManager lunarManager = new CnNongLiManager();
		CommonUtils.log("e", "ace", "LoadMonthDays--->" + gongliYear + "年" + gongliMonth + "月");
		nliList = lunarManager.calNongliByMonth(gongliYear, gongliMonth);

		if (languageType == 2) {
			rokuyoLabels = new String[] { "先勝", "友引", "先負", "仏滅", "大安", "赤口" };
			ChineseCalendar chineseCalendar = new ChineseCalendar();
			rokuyo = chineseCalendar.getRokuyoOfMonth(gongliYear, gongliMonth);
		}

		int size = nliList.size();
		for (int i = 0; i < size; i++) {
			nliArr = nliList.get(i);
			dayBean = new CnDayBean(context);
			dayBean.normalYear = gongliYear;
			dayBean.normalMonth = gongliMonth;
			dayBean.normalDate = c.get(Calendar.DATE);
			dayBean.weekPosition = c.get(Calendar.DAY_OF_WEEK) - 1;
			dayBean.chinaYear = (int) nliArr[0];
			dayBean.chinaMonth = (int) nliArr[1];
			dayBean.chinaDate = (int) nliArr[2];
			dayBean.isLeapMonth = nliArr[6] == 1 ? true : false;

			if (languageType <= 1) {
				dayBean.chinaYear_str = String.valueOf(dayBean.chinaYear);

				dayBean.chinaMonth_str = (nliArr[6] == 1 ? "闰" : "") + CnNongLiManager.lunarMonth[dayBean.chinaMonth - 1];
				dayBean.chinaDate_str = CnNongLiManager.lunarDate[dayBean.chinaDate - 1];
			} else if (languageType == 2) {
				// rokuyo holds one label index per day in step with dayIndex. Each value must be
				// between 0 and 5.
				dayBean.chinaDate_str = rokuyoLabels[rokuyo[dayIndex]];
			}

			result.add(dayBean);
			c.add(Calendar.DATE, 1);
			dayIndex++;
		}
		nliList.clear();
		return result;
	}
}
