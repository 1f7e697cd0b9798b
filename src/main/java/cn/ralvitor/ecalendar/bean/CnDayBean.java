/*
 * Holds one day's solar and lunar details, the festival entries for that day as small JSON
 * objects, and its own copies of that day's calendar records. addOneBean2oneDayAllData clones each
 * record, stamps the clone with this day's dates and leaves out diary entries past their stop
 * date. getFestivalShortStringAndType chooses one festival to display by sub-category priority.
 * sort orders a record list by start time. Set the date fields before adding records, because each
 * clone copies them at the moment it is added.
 */
package cn.ralvitor.ecalendar.bean;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;


import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 农历基本信息,每天的概况 获取某一天的所有信息
 * 
 */
public class CnDayBean {
	public static final String key_title = "title";
	public static final String key_sub_catid = "sub_catid";

	private static CnNongLiManager mCnNongLiManager;

	public int normalYear = 0;
	public int normalMonth = 0;
	public int normalDate = 0;
	public String week = "";// 星期几

	public int weekPosition = 0;// 左为一，右为六

	public int chinaYear = 0;
	public int chinaMonth = 0;
	public int chinaDate = 0;

	public String chinaYear_str = "";
	public String chinaMonth_str = "";
	public String chinaDate_str = "";

	public int chinaYear_cyl_int = 0;
	public int chinaMonth_cyl_int = 0;
	public int chinaDate_cyl_int = 0;
	public String chinaYear_cyl = "";
	public String chinaMonth_cyl = "";
	public String chinaDate_cyl = "";

	public boolean isLeapMonth = false;

	public String animal = "";
	public String jieQi = "";

	public String jiuOrFu = "";
	public String jiuOrFu_days = "";

	public int openFestivalFlag = -1;// -1-未开始，0-已经开始，1-已结束
	public ArrayList<JSONObject> festivalList = null;

	public int eventNum = 0;
	public int weathIconId = -1;

	/**
	 * Each entry is the bean.clone() result made in addOneBean2oneDayAllData, not the object the
	 * caller passed in.
	 */
	public ArrayList<EcalendarTableDataBean> oneDayAllData = new ArrayList<EcalendarTableDataBean>();

	public String yi = "";
	public String ji = "";

	public int mcType = 0;
	public int mcCyclePosition = -1;

	public CnDayBean(Context context) {

	}

	/**
	 * The list is created on the first call, so festivalList stays null for a day that has no
	 * festivals. Each entry stores the title and sub_catid under key_title and key_sub_catid.
	 */
	public void add2FestivalList(String title, int sub_catid) {
		if (festivalList == null)
			festivalList = new ArrayList<JSONObject>();

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(key_title, title);
			jsonObject.put(key_sub_catid, sub_catid);
			festivalList.add(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 将最简要的信息加入到oneDayAllData中
	 * 
	 */
	public void addOneBean2oneDayAllData(EcalendarTableDataBean bean) {
		// The clone takes this day's dates, so one source record can be added to many days and
		// each copy carries its own day.
		EcalendarTableDataBean new_bean = (EcalendarTableDataBean) bean.clone();
		new_bean.cnb_normalYear = normalYear;
		new_bean.cnb_normalMonth = normalMonth;
		new_bean.cnb_normalDate = normalDate;
		new_bean.cnb_chinaYear_cyl_str = chinaYear_cyl;
		new_bean.cnb_chinaMonth_str = chinaMonth_str;
		new_bean.nongli_date = chinaDate_str;
		// The n* fields become this day's date, with the source bean's start time.
		new_bean.nyear = normalYear;
		new_bean.nmonth = normalMonth;
		new_bean.ndate = normalDate;
		new_bean.nhour = bean.shour;
		new_bean.nminute = bean.sminute;
		boolean canAdd = true;
		// A diary entry is dropped once its stop_date has been reached. calendar.set changes only
		// the date, so the clock time is the current one. For example, a stop_date at midnight of
		// this day is at or before "this day, now", so the entry is hidden on that day and on
		// every later day.
		if (new_bean.lineType == 8 && !TextUtils.isEmpty(new_bean.data)) {
			// 如果为日记，需要判断是否需要重复显示
			try {
				JSONObject json = new JSONObject(new_bean.data);
				long stopDate = json.optLong("stop_date", 0L);
				if (stopDate > 0) {
					Calendar calendar = Calendar.getInstance();
					calendar.set(normalYear, normalMonth - 1, normalDate);
					if (stopDate <= calendar.getTimeInMillis()) {
						canAdd = false;
					}
				}
			} catch (Exception e) {
				// If the data cannot be parsed, canAdd stays true and the diary entry is still
				// shown.
				e.printStackTrace();
			}
		} else if (bean.sub_catid == 5017) {
			//如果为快记
			Calendar calendar = Calendar.getInstance();
			// Minutes since midnight from the current clock, for example 14:30 gives 14*60+30 =
			// 870. The cast below requires that a clone with sub_catid 5017 is a
			// NoteTableDataBean.
			int currentTime =  calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
			((NoteTableDataBean)new_bean).setTimeFromTimes(currentTime);
			new_bean.nhour = new_bean.shour;
			new_bean.nminute = new_bean.sminute;
		}

		if (canAdd) {
			oneDayAllData.add(new_bean);
		}
	}

	/**
	 * 获取节假日或纪念日字符串和类型
	 * 
	 */
	public JSONObject getFestivalShortStringAndType(boolean isContainAnniversary) {
		// Only the first entry of each kind is remembered. The first 999 wins. If there is none
		// and anniversaries are not included, the first 1003/1004/1005 wins. After that comes the
		// first 998, and otherwise null. An entry with no readable sub_catid is skipped silently.
		if (festivalList != null && festivalList.size() > 0) {
			int holidayPosition = -1, englishFestPosition = -1, fallbackPosition = -1;
			for (int i = 0; i < festivalList.size(); i++) {
				try {
					int subCatId = festivalList.get(i).getInt(key_sub_catid);
					if (subCatId == 999 && holidayPosition == -1) {
						holidayPosition = i;
					} else if ((subCatId == 1003
							|| subCatId == 1004
							|| subCatId == 1005) && englishFestPosition == -1) {
						englishFestPosition = i;
					} else if (subCatId == 998 && fallbackPosition == -1) {
						fallbackPosition = i;
					}
				} catch (Exception e) {
				}
			}
			try {
				if (holidayPosition != -1) {
					return festivalList.get(holidayPosition);
				} else if (!isContainAnniversary && englishFestPosition != -1) {
					return festivalList.get(englishFestPosition);
				} else if (fallbackPosition != -1) {
					return festivalList.get(fallbackPosition);
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return null;
	}

	/**
	 * Compares start times in minutes (shour*60+sminute). Equal times return 0, and because
	 * Collections.sort is stable, records at the same time keep their insertion order.
	 */
	class Mycomparator implements Comparator {
		public int compare(Object a, Object b) {
			EcalendarTableDataBean t1 = (EcalendarTableDataBean) a;
			EcalendarTableDataBean t2 = (EcalendarTableDataBean) b;
			int a_time = t1.shour * 60 + t1.sminute;
			int b_time = t2.shour * 60 + t2.sminute;
			if (a_time < b_time)
				return -1;
			if (a_time > b_time)
				return 1;
			return 0;
		}
	}

	/**
	 * Sorts in place. dayData must not be null.
	 */
	public void sort(ArrayList<EcalendarTableDataBean> dayData) {
		if (dayData.size() > 0)
			Collections.sort(dayData, new Mycomparator());
	}
}
