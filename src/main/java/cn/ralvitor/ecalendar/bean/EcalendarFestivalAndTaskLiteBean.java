/*
 * A light record for either a festival or a task. It has a start date and time plus n* occurrence
 * fields. beanToString and stringToBean round-trip it through a JSON string that uses the field
 * names as keys.
 */
package cn.ralvitor.ecalendar.bean;

import org.json.JSONObject;

public class EcalendarFestivalAndTaskLiteBean {

	public int id = -1;
	public boolean isFestival = true;// 是不是节日，否则为任务
	public String title = "";
	public String content = "";

	public int year;
	public int month;
	public int date;
	public int hour;
	public int minute;

	public int festivalType = 0;
	public int normalOrChina = 0;// 0-阳历， 1-农历
	public int cycle = 0;
	public int cycleweek = 0;

	public int nyear;
	public int nmonth;
	public int ndate;
	public int nhour;
	public int nminute;

	/**
	 * Writes all 18 fields. Any exception is ignored, so the string then holds only the keys that
	 * were put before the failure.
	 */
	public String beanToString() {
		JSONObject mJsonObject = new JSONObject();
		try {
			mJsonObject.put("id", id);
			mJsonObject.put("isFestival", isFestival);
			mJsonObject.put("title", title);
			mJsonObject.put("content", content);
			mJsonObject.put("year", year);
			mJsonObject.put("month", month);
			mJsonObject.put("date", date);
			mJsonObject.put("hour", hour);
			mJsonObject.put("minute", minute);
			mJsonObject.put("nyear", nyear);
			mJsonObject.put("nmonth", nmonth);
			mJsonObject.put("ndate", ndate);
			mJsonObject.put("nhour", nhour);
			mJsonObject.put("nminute", nminute);
			mJsonObject.put("festivalType", festivalType);
			mJsonObject.put("normalOrChina", normalOrChina);
			mJsonObject.put("cycle", cycle);
			mJsonObject.put("cycleweek", cycleweek);
		} catch (Exception e) {
		}
		return mJsonObject.toString();
	}

	/**
	 * A null or empty string leaves the bean unchanged. Every key is required. getInt throws on
	 * the first missing key, and the silent catch keeps the fields read before that key while
	 * leaving the rest as they were. For example, a string without "minute" sets id through hour,
	 * but not minute or any later field.
	 */
	public void stringToBean(String str) {
		if (str == null)
			return;
		else if (str != null && str.equals(""))
			return;

		try {
			JSONObject jsonObject = new JSONObject(str);
			id = jsonObject.getInt("id");
			isFestival = jsonObject.getBoolean("isFestival");
			title = jsonObject.getString("title");
			content = jsonObject.getString("content");
			year = jsonObject.getInt("year");
			month = jsonObject.getInt("month");
			date = jsonObject.getInt("date");
			hour = jsonObject.getInt("hour");
			minute = jsonObject.getInt("minute");
			nyear = jsonObject.getInt("nyear");
			nmonth = jsonObject.getInt("nmonth");
			ndate = jsonObject.getInt("ndate");
			nhour = jsonObject.getInt("nhour");
			nminute = jsonObject.getInt("nminute");
			festivalType = jsonObject.getInt("festivalType");
			normalOrChina = jsonObject.getInt("normalOrChina");
			cycle = jsonObject.getInt("cycle");
			cycleweek = jsonObject.getInt("cycleweek");

		} catch (Exception e) {
		}

	}
}
