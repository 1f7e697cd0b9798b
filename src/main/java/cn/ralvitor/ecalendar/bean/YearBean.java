/*
 * Builds the list of days shown in one month grid. getCnDayBeansByNormalYearMonth loads the days
 * of normalYear and normalMonth through a CalendarEventLoader that is created on first use. It
 * then prepends blank CnDayBean placeholders so that day one lands in its weekday column, and
 * stores the result in CnDayBeans. normalYear and normalMonth must be set before that call.
 */
package cn.ralvitor.ecalendar.bean;

import android.content.Context;

import cn.ralvitor.ecalendar.common.CalendarEventLoader;
import cn.ralvitor.ecalendar.common.CalendarSettings;

import java.util.ArrayList;
import java.util.Calendar;

public class YearBean {
	public int normalYear = 0;
	public int normalMonth = 0;
	public int normalDate = 0;

	public ArrayList<Integer> nongliDays = new ArrayList<Integer>();

	public ArrayList<CnDayBean> CnDayBeans;

	public int chinaYear;
	public int chinaMonth;
	public int chinaDate;

	public String chinaYear_str;
	public String chinaMonth_str;

	public boolean isLeapMonth;

	private CalendarEventLoader eventLoader;

	/**
	 * month is 1-based. The result is the month's days after blank placeholders that align day
	 * one with its weekday column.
	 */
	private ArrayList<CnDayBean> equipOneMonthCnData4Show(Context context, int year, int month, ArrayList<CnDayBean> monthDays) {
		// Mode 0 lays out weeks starting on Sunday; any other value starts them on Monday.
		int weekFirstDay = CalendarSettings.getInstance(context).getWeekStartMode();
		Calendar calendar = Calendar.getInstance();
		// Calendar months are 0-based, hence month - 1.
		calendar.set(year, month - 1, 1);
		int calendarFirstDayWeek = calendar.get(Calendar.DAY_OF_WEEK);
		ArrayList<CnDayBean> cnWeekList = new ArrayList<CnDayBean>();
		// Sunday-first needs DAY_OF_WEEK minus 1 blanks; a month that starts on a Wednesday (4)
		// gets three.
		if (weekFirstDay == 0) {
			for (int index = 1; index < calendarFirstDayWeek; index++) {
				cnWeekList.add(new CnDayBean(context));
			}
		} else {
			int calendarWeekOffset;
			// Monday-first moves Sunday (1) to the last column with six blanks. Other days get
			// DAY_OF_WEEK minus 2, so a Wednesday (4) gets two.
			if (calendarFirstDayWeek == 1) {
				calendarWeekOffset = 6;
			} else {
				calendarWeekOffset = calendarFirstDayWeek - 2;
			}

			for (int i = 0; i < calendarWeekOffset; i++) {
				cnWeekList.add(new CnDayBean(context));
			}
		}
		cnWeekList.addAll(monthDays);
		return cnWeekList;
	}

	public void getCnDayBeansByNormalYearMonth(Context context){
		// The loader is kept in a field and reused on later calls.
		if(eventLoader == null){
			eventLoader = new CalendarEventLoader();
		}
		this.CnDayBeans = equipOneMonthCnData4Show(context, normalYear, normalMonth, eventLoader.getMonthDays(context,normalYear,normalMonth));
	}


}
