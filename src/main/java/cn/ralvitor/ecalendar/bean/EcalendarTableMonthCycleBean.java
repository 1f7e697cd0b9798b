/*
 * Models a month-cycle entry, which the constructor marks with lineType 5, cycle 2 and isRing 2.
 * getInitTime and getInitTimeNongli fill a new entry's start with a given or current date at
 * 10:00, in solar or lunar form. getReminderTime copies start and reminder settings from another
 * bean and recomputes the n* reminder fields by stepping back a whole number of days. The other
 * helpers map between advance seconds, option indexes and labels, and format the start date.
 */
package cn.ralvitor.ecalendar.bean;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.weather.cool.R;

import java.util.Calendar;

public class EcalendarTableMonthCycleBean extends EcalendarTableDataBean {

	/**
	 * 月循环日
	 */
	public EcalendarTableMonthCycleBean() {
		lineType = 5;
		isRing = 2;
		cycle = 2;
	}

	/**
	 * Index 0 is used whenever ringing is off. Otherwise advance 0 and the six day offsets map to
	 * indexes 1 to 7, matching getAdvanceTime(int), so advanceTime needs eight entries. Any other
	 * advance gives an empty string. Example: 172800 seconds is two days, which is index 3.
	 */
	public String getAlarmName(long advance, String[] advanceTime) {
		String alarmName = "";
		if (isRing == 0) {
			alarmName = advanceTime[0];
			// 正点提醒
		} else if (advance == 0) {
			alarmName = advanceTime[1];
		} else if (advance == 24 * 60 * 60) {
			// 提醒一天前
			alarmName = advanceTime[2];
		} else if (advance == 2 * 24 * 60 * 60) {
			// 提醒2天前
			alarmName = advanceTime[3];
		} else if (advance == 3 * 24 * 60 * 60) {
			// 提醒3天前
			alarmName = advanceTime[4];
		} else if (advance == 7 * 24 * 60 * 60) {
			// 提醒1周前
			alarmName = advanceTime[5];
		} else if (advance == 15 * 24 * 60 * 60) {
			// 提醒15之前
			alarmName = advanceTime[6];
		} else if (advance == 30 * 24 * 60 * 60) {
			// 提醒30之前
			alarmName = advanceTime[7];
		}
		return alarmName;
	}

	/** 阳历 */
	public void getInitTime(int year, int month, int date, long advance,
			int cycle, int ring) {
		Calendar calendar = Calendar.getInstance();

		// 公历旧数据的读取
		if (year != 0 || month != 0 || date != 0) {
			// Any non-zero part keeps the given solar date, and only all three at zero falls back
			// to today.
			syear = year;
			smonth = month;
			sdate = date;
		} else {
			syear = calendar.get(Calendar.YEAR);
			smonth = calendar.get(Calendar.MONTH) + 1;
			sdate = calendar.get(Calendar.DATE);
		}

		shour = 10;
		sminute = 0;
		// The n* reminder fields always take today's date at 10:00, whatever start date was given.
		nyear = calendar.get(Calendar.YEAR);
		nmonth = calendar.get(Calendar.MONTH) + 1;
		ndate = calendar.get(Calendar.DATE);
		nhour = 10;
		nminute = 0;
		isRing = ring;
		this.advance = advance;
		this.cycle = cycle;
		flag = 5;
		isSyn = 0;

	}

	/** 阴历 */
	public void getInitTimeNongli(int year, int month, int date, long advance,
			int cycle, int ring) {
		Calendar calendar = Calendar.getInstance();
		int nowYear = calendar.get(Calendar.YEAR);
		int nowMonth = calendar.get(Calendar.MONTH) + 1;
		int nowDate = calendar.get(Calendar.DATE);

		// 阴历旧数据的读取
		if (year != 0 || month != 0 || date != 0) {
			// The given year, month and date are a solar date converted to lunar. Indexes 0 to 2
			// of the result are the lunar year, month and day.
			long[] nongli_date = new CnNongLiManager().calGongliToNongli(year,
					month, date);
			syear = (int) nongli_date[0];
			smonth = (int) nongli_date[1];
			sdate = (int) nongli_date[2];
		} else {
			long[] nongli_date = new CnNongLiManager().calGongliToNongli(
					nowYear, nowMonth, nowDate);
			syear = (int) nongli_date[0];
			smonth = (int) nongli_date[1];
			sdate = (int) nongli_date[2];
		}
		shour = 10;
		sminute = 0;
		isNormal = 0;
		nyear = calendar.get(Calendar.YEAR);
		nmonth = calendar.get(Calendar.MONTH) + 1;
		ndate = calendar.get(Calendar.DATE);
		nhour = 10;
		nminute = 0;
		isRing = ring;
		this.advance = advance;
		this.cycle = cycle;
		flag = 5;
		isSyn = 0;
	}

	/**
	 * Copies start date, time, solar or lunar mode and cycle from reminderBean. Its advance is
	 * taken only when its ringing is on; otherwise this bean keeps its own. A start year of 0
	 * marks a yearless entry: the current year stands in for the calculation, and syear and nyear
	 * are set back to 0 afterwards.
	 */
	public void getReminderTime(EcalendarTableDataBean reminderBean) {
		int startYear = reminderBean.syear;

		syear = reminderBean.syear;
		smonth = reminderBean.smonth;
		sdate = reminderBean.sdate;
		shour = reminderBean.shour;
		sminute = reminderBean.sminute;
		isNormal = reminderBean.isNormal;
		
		cycle = reminderBean.cycle;
		cycleWeek = reminderBean.cycleWeek;
		

		if (reminderBean.isRing != 0) {
			advance = reminderBean.advance;
		}
		isRing = reminderBean.isRing;

		Calendar calendar;
		if (isNormal == 1) {
			// 阳历日程
			calendar = Calendar.getInstance();
			if (startYear == 0) {
				syear = calendar.get(Calendar.YEAR);
			}
			// Calendar months are 0-based, hence smonth - 1.
			calendar.set(syear, smonth - 1, sdate, shour, sminute);
			// With ringing off, the solar path returns before any n* field is set, so they keep
			// earlier values; a yearless entry gets its zero year back first.
			if (isRing == 0) {
				if (startYear == 0) {
					syear = 0;
				}
				return;
			}
			// Only the listed day offsets move the date, and any other advance, such as 3600,
			// leaves the reminder on the start day. Example: a start of month 3, day 1 with
			// advance 86400 moves to the last day of February, giving nmonth 2.
			if (advance == 0) {
				// 按照时间提醒
			} else if (advance == 24 * 60 * 60) {
				// 提醒一天前
				calendar.add(Calendar.DATE, -1);
			} else if (advance == 2 * 24 * 60 * 60) {
				// 提醒2天前
				calendar.add(Calendar.DATE, -2);
			} else if (advance == 3 * 24 * 60 * 60) {
				// 提醒3天前
				calendar.add(Calendar.DATE, -3);
			} else if (advance == 7 * 24 * 60 * 60) {
				// 提醒1周前
				calendar.add(Calendar.DATE, -7);
			} else if (advance == 15 * 24 * 60 * 60) {
				// 提醒15之前
				calendar.add(Calendar.DATE, -15);
			} else if (advance == 30 * 24 * 60 * 60) {
				// 提醒30之前
				calendar.add(Calendar.DATE, -30);
			}

			nyear = calendar.get(Calendar.YEAR);
			if (startYear == 0) {
				syear = 0;
				nyear = 0;
			}
			nmonth = calendar.get(Calendar.MONTH) + 1;
			ndate = calendar.get(Calendar.DATE);
		} else {
			// 阴历日程
			calendar = Calendar.getInstance();
			if (startYear == 0) {
				syear = calendar.get(Calendar.YEAR);
			}
			// Lunar start: the date is converted to solar and stepped back by days there. The
			// result is then converted back to lunar for nyear, nmonth and ndate.
			long[] gongli = new CnNongLiManager().nongliToGongli(syear,
					smonth, sdate, false);
			calendar.set((int) gongli[0], (int) gongli[1] - 1,
					(int) gongli[2], shour, sminute);

			if (isRing == 0 || advance == 0) {
				// 提醒按时间触发
			} else if (advance == 24 * 60 * 60) {
				// 提醒一天前
				calendar.add(Calendar.DATE, -1);
			} else if (advance == 2 * 24 * 60 * 60) {
				// 提醒2天前
				calendar.add(Calendar.DATE, -2);
			} else if (advance == 3 * 24 * 60 * 60) {
				// 提醒3天前
				calendar.add(Calendar.DATE, -3);
			} else if (advance == 7 * 24 * 60 * 60) {
				// 提醒1周前
				calendar.add(Calendar.DATE, -7);
			} else if (advance == 15 * 24 * 60 * 60) {
				// 提醒15之前
				calendar.add(Calendar.DATE, -15);
			} else if (advance == 30 * 24 * 60 * 60) {
				// 提醒30之前
				calendar.add(Calendar.DATE, -30);
			}

			long[] nongli_date = new CnNongLiManager().calGongliToNongli(
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH) + 1,
					calendar.get(Calendar.DATE));
			nyear = (int) nongli_date[0];
			if (startYear == 0) {
				syear = 0;
				nyear = 0;
			}
			nmonth = (int) nongli_date[1];
			ndate = (int) nongli_date[2];
		}

		// Only whole days are subtracted, so the reminder hour and minute equal the start hour and
		// minute.
		nhour = calendar.get(Calendar.HOUR_OF_DAY);
		nminute = calendar.get(Calendar.MINUTE);

	}

	/** 提前时间需要用公历月日计算 */
	public long getAdvanceTime(String advanceLabel) {
		long advanceSeconds = 0;
		// Matches the exact text only. Each of the six labels maps to its seconds (300, 600, 1800,
		// 3600, 86400, 259200), and anything else gives 0. getAdvanceToString maps these values
		// back.
		if (advanceLabel.equals("提前5分钟")) {
			// 提醒5分钟前
			advanceSeconds = 5 * 60L;
		} else if (advanceLabel.equals("提前10分钟")) {
			advanceSeconds = 10 * 60L;
		} else if (advanceLabel.equals("提前30分钟")) {
			advanceSeconds = 30 * 60L;
		} else if (advanceLabel.equals("提前1小时")) {
			advanceSeconds = 60 * 60L;
		} else if (advanceLabel.equals("提前1天")) {
			advanceSeconds = 24 * 60 * 60L;
		} else if (advanceLabel.equals("提前3天")) {
			advanceSeconds = 3 * 24 * 60 * 60L;
		} else {
			advanceSeconds = 0;
		}
		return advanceSeconds;
	}

	/**
	 * Maps an option index to seconds: 1 gives 0, and 2 to 7 give 1, 2, 3, 7, 15 and 30 days. Any
	 * other index gives 0.
	 */
	public long getAdvanceTime(int select) {
		long advanceSeconds = 0;
		if (select == 1) {
			advanceSeconds = 0;
		} else if (select == 2) {
			advanceSeconds = 24 * 60 * 60L;
		} else if (select == 3) {
			advanceSeconds = 2 * 24 * 60 * 60L;
		} else if (select == 4) {
			advanceSeconds = 3 * 24 * 60 * 60L;
		} else if (select == 5) {
			advanceSeconds = 7 * 24 * 60 * 60L;
		} else if (select == 6) {
			advanceSeconds = 15 * 24 * 60 * 60L;
		} else if (select == 7) {
			advanceSeconds = 30 * 24 * 60 * 60L;
		}
		return advanceSeconds;
	}

	/**
	 * Values other than the six label amounts return the default label, including 0 and the 2, 7,
	 * 15 and 30 day offsets.
	 */
	public String getAdvanceToString(long advance) {
		String advanceLabel = "正点提醒";
		if (advance == 5 * 60L) {
			// 提醒5分钟前
			advanceLabel = "提前5分钟";
		} else if (advance == 10 * 60L) {
			advanceLabel = "提前10分钟";
		} else if (advance == 30 * 60L) {
			advanceLabel = "提前30分钟";
		} else if (advance == 60 * 60L) {
			advanceLabel = "提前1小时";
		} else if (advance == 24 * 60 * 60L) {
			advanceLabel = "提前1天";
		} else if (advance == 3 * 24 * 60 * 60L) {
			advanceLabel = "提前3天";
		}
		return advanceLabel;

	}

	public String getYearAndMonth() {
		String yearAndMonth = "";
		// Solar: a yearless entry drops the year part. Lunar: a month or day of 0 yields an empty
		// string. Otherwise the names come from the lunar arrays at the value minus one, with the
		// year and the R.string.str_year text in front when a year is set.
		if (isNormal == 1) {
			String month = CommonUtils.formatTwoDigits(smonth);
			String day = CommonUtils.formatTwoDigits(sdate);
			if (syear == 0) {
				yearAndMonth = month + "-" + day;
			} else {
				yearAndMonth = syear + "-" + month + "-" + day;
			}

		} else {
			if (smonth != 0 && sdate != 0) {
				if (syear == 0) {
					yearAndMonth = CnNongLiManager.lunarMonth[smonth - 1]
							+ CnNongLiManager.lunarDate[sdate - 1];
				} else {
					yearAndMonth = syear
							+ ApplicationManager.appContext.getResources()
									.getString(R.string.str_year)
							+ CnNongLiManager.lunarMonth[smonth - 1]
							+ CnNongLiManager.lunarDate[sdate - 1];
				}

			}
		}
		return yearAndMonth;
	}

	public int[] getYearMonthData() {
		int[] yearMonth = new int[5];
		Calendar cal = Calendar.getInstance();
		yearMonth[0] = cal.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based here, unlike the s* and n* fields, which hold 1-based months.
		yearMonth[1] = cal.get(Calendar.MONTH);
		yearMonth[2] = cal.get(Calendar.DATE);
		yearMonth[3] = cal.get(Calendar.HOUR_OF_DAY);
		yearMonth[4] = cal.get(Calendar.MINUTE);
		return yearMonth;
	}
}
