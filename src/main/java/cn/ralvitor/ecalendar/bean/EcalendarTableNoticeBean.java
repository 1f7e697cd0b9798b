/*
 * Extends the shared data bean with fields for a reminder's next occurrence, category display and
 * color. It can be built from a plain EcalendarTableDataBean by copying its fields. beanToString
 * and stringToBean extend the parent's JSON text with the next-occurrence keys, and the parent
 * writes or reads its part first. getColor and getOtherInfoFromData read the color, and the
 * all-day flag, from a separate JSON string, while getNextYearAndMonth renders the next date as
 * hyphenated numbers or with lunar month and day names.
 */
package cn.ralvitor.ecalendar.bean;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;
import cn.weather.cool.R;


import org.json.JSONObject;

public class EcalendarTableNoticeBean extends EcalendarTableDataBean implements Cloneable {

	public String catName = "";
	public int catIcon = R.drawable.icon;
	public int nextYear = 0;
	public int nextMonth = 0;
	public int nextDate = 0;
	public int nextHour = 0;
	public int nextMinute = 0;
	public boolean isNextLeapMonth = false;
	public int jiangeDays = 0;
	public String nextString = "";
	public String color = "";
	public int colorIntValue = R.color.blue;
	public SystemCalendarEvent event = null;
	public boolean isOneDayFirstEvent = false;
	public String fromAccountType = "";
	public String nongliDataInfo = "";// 农历信息
	public boolean isMark2Tomorrow = false;

	public EcalendarTableNoticeBean() {

	}

	/**
	 * Copies the listed fields one by one; base fields not named here, such as sub_catid and
	 * isAllDayTask, keep this class's defaults. References are shared, not copied.
	 */
	public EcalendarTableNoticeBean(EcalendarTableDataBean baseData) {

		id = baseData.id;
		sid = baseData.sid;
		flag = baseData.flag;
		isSyn = baseData.isSyn;
		tx = baseData.tx;
		lineType = baseData.lineType;

		title = baseData.title;
		note = baseData.note;
		catId = baseData.catId;
		isRing = baseData.isRing;
		ring = baseData.ring;

		isNormal = baseData.isNormal;
		syear = baseData.syear;

		smonth = baseData.smonth;
		sdate = baseData.sdate;
		shour = baseData.shour;
		sminute = baseData.sminute;
		nyear = baseData.nyear;
		nmonth = baseData.nmonth;
		ndate = baseData.ndate;
		nhour = baseData.nhour;
		nminute = baseData.nminute;
		advance = baseData.advance;
		cycle = baseData.cycle;
		cycleWeek = baseData.cycleWeek;
		data = baseData.data;
		otherData = baseData.otherData;
		time = baseData.time;

	}

	/**
	 * Starts from the parent's JSON text and adds eight keys. isNextLeapMonth, nextString, color
	 * and the other display fields are not written, so they do not survive a round trip through
	 * stringToBean. If the parent's text cannot be parsed, the result is the empty string.
	 */
	@Override
	public String beanToString() {
		JSONObject json = null;
		try {
			json = new JSONObject(super.beanToString());
			json.put("catName", catName);
			json.put("catIcon", catIcon);
			json.put("nextYear", nextYear);
			json.put("nextMonth", nextMonth);
			json.put("nextDate", nextDate);
			json.put("nextHour", nextHour);
			json.put("nextMinute", nextMinute);
			json.put("jiangeDays", jiangeDays);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json == null ? "" : json.toString();
	}

	@Override
	public void stringToBean(String s) {
		if (s == null || s.equals("")) {
			return;
		}
		// The parent reads its own keys from the same text first; this method then parses it again
		// for the keys beanToString added. A missing key takes the field's declared default, e.g.
		// catIcon falls back to R.drawable.icon.
		super.stringToBean(s);
		JSONObject json;
		try {
			json = new JSONObject(s);
			catName = json.has("catName") ? json.getString("catName") : "";
			catIcon = json.has("catIcon") ? json.getInt("catIcon") : R.drawable.icon;
			nextYear = json.has("nextYear") ? json.getInt("nextYear") : 0;
			nextMonth = json.has("nextMonth") ? json.getInt("nextMonth") : 0;
			nextDate = json.has("nextDate") ? json.getInt("nextDate") : 0;
			nextHour = json.has("nextHour") ? json.getInt("nextHour") : 0;
			nextMinute = json.has("nextMinute") ? json.getInt("nextMinute") : 0;
			jiangeDays = json.has("jiangeDays") ? json.getInt("jiangeDays") : 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Despite its name it returns nothing and only sets color. A missing color key gives
	 * "#ffb31a", while empty input or unparseable text leaves color unchanged.
	 */
	public void getColor(String s) {
		if (s == null || s.equals("")) {
			return;
		}
		try {
			JSONObject json = new JSONObject(s);
			color = json.has("color") ? json.getString("color") : "#ffb31a";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getNextYearAndMonth() {
		StringBuilder sb = new StringBuilder();
		// When isNormal is 1, the result is nextYear, nextMonth and nextDate joined by hyphens,
		// with month and date passed through CommonUtils.formatTwoDigits.
		if (isNormal == 1) {
			sb.append(nextYear).append("-").append(CommonUtils.formatTwoDigits(nextMonth)).append("-")
					.append(CommonUtils.formatTwoDigits(nextDate));
			return sb.toString();
		}
		// In the lunar branch, nextMonth and nextDate are 1-based indexes into the lunar name
		// arrays, so both must be at least 1. smonth, sdate, nextMonth and nextDate are checked here.
		if (0 == smonth || 0 == sdate || 0 == nextMonth || 0 == nextDate) {
			return "";
		}
		// Joins the year number, the year suffix string, the leap marker when isNextLeapMonth is
		// set, then the names at lunarMonth[nextMonth - 1] and lunarDate[nextDate - 1]; e.g.
		// nextMonth 1 and nextDate 15 read index 0 and index 14.
		return sb.append(nextYear).append(ApplicationManager.appContext.getResources().getString(R.string.str_year))
				.append(isNextLeapMonth ? ApplicationManager.appContext.getResources().getString(R.string.run) : "")
				.append(CnNongLiManager.lunarMonth[nextMonth - 1]).append(CnNongLiManager.lunarDate[nextDate - 1])
				.toString();
	}

	/**
	 * 从JSON字符串中获取颜色信息、是否全天事件信息
	 */
	public void getOtherInfoFromData(String s) {
		if (s == null || s.equals("")) {
			return;
		}
		try {
			JSONObject json = new JSONObject(s);
			// Uses the same "#ffb31a" fallback as getColor; isAllDayTask becomes false when its
			// key is absent.
			color = json.has("color") ? json.getString("color") : "#ffb31a";
			isAllDayTask = json.has("isAllDayTask") ? json.getBoolean("isAllDayTask") : false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
