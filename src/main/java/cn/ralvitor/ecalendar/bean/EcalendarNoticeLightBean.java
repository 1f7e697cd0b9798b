/*
 * Extends a table record with display fields for a reminder: category name and icon, a day gap,
 * and the next occurrence. getIntervalHourMin reads an interval from the record's data JSON.
 */
package cn.ralvitor.ecalendar.bean;

import cn.weather.cool.R;


import org.json.JSONException;
import org.json.JSONObject;

public class EcalendarNoticeLightBean extends EcalendarTableDataBean {
	public String catName = "";
	public int catIcon = R.drawable.icon;
	public int jiangeDays = 0;

	public String nextString = "";
	public int nextYear;
	public int nextMonth;
	public int nextDate;
	public int nextHour;
	public int nextMinute;

	public boolean isMark2Tomorrow = false;
	public boolean isNextLeapMonth = false;

	/**
	 * Splits the first comma-separated value of "times" from minutes into hours and minutes. For
	 * example, "90,120" gives {1, 30}. It returns null when data is not JSON or has no "times". A
	 * first entry that is not a number, including an empty string, throws NumberFormatException to
	 * the caller.
	 */
	public int[] getIntervalHourMin() {
		int hour = 0, min = 0;
		try {
			JSONObject json = new JSONObject(data);
			String times = json.getString("times");
			String[] numsStr = times.split(",");
			if (numsStr.length > 0) {
				int timeInMinute = Integer.parseInt(numsStr[0]);
				hour = timeInMinute / 60;
				min = timeInMinute % 60;
			}
			return new int[] { hour, min };
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
