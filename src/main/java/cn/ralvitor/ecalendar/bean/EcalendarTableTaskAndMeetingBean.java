/*
 * Holds a task or meeting's end time, place, contacts, color and reference data on top of the
 * shared data bean. It converts these to and from the JSON text kept in the data field.
 * beanDataToString writes peoples, place, nDate, the flags, color, cover and refer;
 * stirngToBeanData reads them back, passing place to jsonStringToPlace, nDate to jsonStringToNDate
 * and refer to setReferDataFromJSON. The start fields, isNormal, cycle and cycleWeek must be set
 * before reading, because a missing nDate copies the start into the end and the end-date
 * calculation uses them.
 */
package cn.ralvitor.ecalendar.bean;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.EventReminderUtil;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;


import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EcalendarTableTaskAndMeetingBean extends EcalendarTableDataBean {

	public String timezone;
	/**
	 * Array of contact objects; stirngToBeanData requires each one to have a name key, and
	 * contactsStr holds those names joined by commas.
	 */
	public JSONArray contacts = new JSONArray();
	public StringBuffer contactsStr = new StringBuffer();
	public double x = 0.0;
	public double yCoordinate = 0.0;
	public String address = "";
	public String mapPicPath = "";
	public boolean isSmsNotice = false;
	public int eyear = 0;
	public int emonth = 0;
	public int edate = 0;
	public int ehour = 0;
	public int eminute = 0;
	public String color = "";
	public String cover = "";
	public int colorIntValue;
	public String refType = "";
	public String refUid = "";
	public String refDataId = "";
	public String groupName;
	public String calendarAccount;
	public long calendarId = -1;
	public SystemCalendarEvent event;
	public Uri mUri;
	public int endTime_jiangedays;
	public String endTime = "";
	public JSONObject refer;

	/**
	 * Sets sub_catid 1000 and lineType 3; clear restores lineType 3 but leaves sub_catid as it is.
	 */
	public EcalendarTableTaskAndMeetingBean() {
		super();
		sub_catid = 1000;
		lineType = 3;
	}

	/**
	 * place and nDate are nested objects built by beantoPlaceJsonString and beantoNDateJsonString;
	 * refer is written only when it is set.
	 */
	public String beanDataToString() {
		JSONObject json = new JSONObject();
		try {
			json.put("peoples", contacts);
			json.put("place", beantoPlaceJsonString());
			json.put("isSmsNotice", isSmsNotice);
			json.put("nDate", beantoNDateJsonString());
			json.put("isAllDayTask", isAllDayTask);
			json.put("color", color);
			json.put("cover", cover);
			if (null != refer) {
				json.put("refer", refer);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json + "";
	}

	/**
	 * Returns null for empty input. Otherwise it returns this, even when a JSONException stopped
	 * reading part way and left later fields unchanged.
	 */
	public EcalendarTableTaskAndMeetingBean stirngToBeanData(String dataJson, Context context) {
		if (dataJson == null || dataJson.equals("")) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(dataJson);
			contacts = json.has("peoples") ? json.getJSONArray("peoples") : new JSONArray();
			// Clears the buffer, appends each contact name with a trailing comma, then removes the
			// last comma, so names A and B give "A,B". A contact without a name throws and ends
			// the whole read.
			contactsStr.setLength(0);
			contactsStr.delete(0, contactsStr.length());
			for (int i = 0; i < contacts.length(); i++) {
				contactsStr.append(contacts.getJSONObject(i).getString("name") + ",");
			}
			if (contactsStr.length() > 0)
				contactsStr.deleteCharAt(contactsStr.length() - 1);
			String place = json.has("place") ? json.getString("place") : "";
			jsonStringToPlace(place);
			JSONObject nDate = json.has("nDate") ? json.getJSONObject("nDate") : null;
			jsonStringToNDate(nDate, context);
			isAllDayTask = json.has("isAllDayTask") ? json.getBoolean("isAllDayTask") : false;
			isSmsNotice = json.has("isSmsNotice") ? json.getBoolean("isSmsNotice") : false;
			color = json.has("color") ? json.getString("color") : "#ffb31a";
			cover = json.has("cover") ? json.getString("cover") : "";
			// When refer is absent, the previous refer object and ref fields are kept.
			if (json.has("refer")) {
				refer = json.getJSONObject("refer");
				setReferDataFromJSON();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * Coordinates are read as text and parsed. An empty value sets 0, a missing key leaves the
	 * current value, and a non-numeric value throws NumberFormatException, caught here, so the
	 * fields after it stay unchanged.
	 */
	public void jsonStringToPlace(String placeJson) {
		if (placeJson == null || placeJson.equals("")) {
			return;
		}
		try {
			JSONObject json = new JSONObject(placeJson);
			if (json.has("x")) {
				String sx = json.getString("x");
				if (!TextUtils.isEmpty(sx)) {
					x = Double.parseDouble(sx);
				} else {
					x = 0;
				}
			}
			if (json.has("y")) {
				String sy = json.getString("y");
				if (!TextUtils.isEmpty(sy)) {
					yCoordinate = Double.parseDouble(sy);
				} else {
					yCoordinate = 0;
				}
			}
			address = json.has("address") ? json.getString("address") : "";
			mapPicPath = json.has("mapPicPath") ? json.getString("mapPicPath") : "";
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Without an nDate object, the end equals the start. Otherwise all five keys are required, and
	 * endTime is formatted from the end hour and minute.
	 */
	public void jsonStringToNDate(JSONObject json, Context context) {
		if (json == null || "".equals(json.toString())) {
			eyear = syear;
			emonth = smonth;
			edate = sdate;
			ehour = shour;
			eminute = sminute;
			return;
		}
		try {
			eyear = json.getInt("year");
			emonth = json.getInt("month");
			edate = json.getInt("date");
			ehour = json.getInt("hour");
			eminute = json.getInt("minute");
			endTime = CommonUtils.formatTime(ehour, eminute);

			// leapFlag comes from the first row of the lunar table for the start year and month,
			// and a value of 1 is passed as true. calcNextOccurrence receives the start and end
			// dates with cycle and cycleWeek, and its first element is stored in
			// endTime_jiangedays.
			CnNongLiManager calLunar = new CnNongLiManager();
			ArrayList<long[]> lunarDays = calLunar.calNongliByMonth(syear, smonth);
			int leapFlag = (int) lunarDays.get(0)[6];
			endTime_jiangedays = EventReminderUtil.calcNextOccurrence(isNormal == 1, syear, smonth, sdate,
					leapFlag == 1, eyear, emonth, edate, cycle, cycleWeek)[0];

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JSONObject beantoPlaceJsonString() {
		JSONObject json = new JSONObject();
		try {
			json.put("x", x);
			json.put("y", yCoordinate);
			json.put("address", address);
			json.put("mapPicPath", mapPicPath);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public JSONObject beantoNDateJsonString() {
		JSONObject json = new JSONObject();
		try {
			json.put("year", eyear);
			json.put("month", emonth);
			json.put("date", edate);
			json.put("hour", ehour);
			json.put("minute", eminute);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Resets fields for reuse: isNormal goes to 1, and id and catId go to -1. sub_catid,
	 * contactsStr, colorIntValue, the ref fields, refer, the calendar fields, endTime and event
	 * are left as they were.
	 */
	public void clear() {
		id = -1;
		sid = "";
		catId = -1;
		lineType = 3;
		syear = 0;
		smonth = 0;
		sdate = 0;
		shour = 0;
		sminute = 0;
		nyear = 0;
		nmonth = 0;
		ndate = 0;
		nhour = 0;
		nminute = 0;
		advance = 0;
		time = 0;
		flag = 0;
		isNormal = 1;
		cycle = 0;
		cycleWeek = 0;
		title = "";
		note = "";
		isSyn = 0;
		data = "";
		otherData = "";
		contacts = new JSONArray();
		timezone = "";
		isNeedShowTime = false;
		isNeedShowNow = false;
		isRing = 0;
		ring = "";
		isSmsNotice = false;
		eyear = 0;
		emonth = 0;
		edate = 0;
		ehour = 0;
		eminute = 0;
		isAllDayTask = false;
		noteLabelName = "";
		tx = 0;
		color = "";
		cover = "";
		clearPlace();
	}

	public void clearPlace() {
		x = 0.0;
		yCoordinate = 0.0;
		address = "";
		mapPicPath = "";
	}

	/**
	 * Adds 60 minutes to the start and lets Calendar carry over the day, month and year, so a
	 * start of 23:30 on a month's last day ends at 00:30 on the first of the next. Months shift by
	 * one because Calendar counts them from 0. Only the five end fields change.
	 */
	public void getEndTime() {
		// 计算结束时间
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, syear);
		calendar.set(Calendar.MONTH, smonth - 1);
		calendar.set(Calendar.DATE, sdate);
		calendar.set(Calendar.HOUR_OF_DAY, shour);
		calendar.set(Calendar.MINUTE, sminute);
		calendar.add(Calendar.MINUTE, 60);
		eyear = calendar.get(Calendar.YEAR);
		emonth = calendar.get(Calendar.MONTH) + 1;
		edate = calendar.get(Calendar.DATE);
		ehour = calendar.get(Calendar.HOUR_OF_DAY);
		eminute = calendar.get(Calendar.MINUTE);
	}

	/**
	 * Creates refer when it is absent, then writes the three ref values under fixed keys,
	 * replacing any earlier values; setReferDataFromJSON reads the same keys back.
	 */
	public void buildReferData() {
		if (null == refer) {
			refer = new JSONObject();
		}
		try {
			refer.put("ref_type", refType);
			refer.put("ref_user_id", refUid);
			refer.put("ref_data_id", refDataId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setReferDataFromJSON() {
		if (null != refer) {
			try {
				// All three keys are required; a missing one throws and leaves it and the later
				// fields unchanged.
				refType = refer.getString("ref_type");
				refUid = refer.getString("ref_user_id");
				refDataId = refer.getString("ref_data_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
