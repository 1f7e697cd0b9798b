/*
 * Holds one date-time with repeat and reminder settings, and converts them to and from JSON with
 * keys equal to the field names. beanToString writes all fourteen fields, and stringToBean reads
 * the same keys back into this instance. A string made by one is therefore accepted by the other.
 */
package cn.ralvitor.ecalendar.bean;


import org.json.JSONException;
import org.json.JSONObject;


public class SelectTimeBean {
	public int year;
	public int month;
	public int date;
	public int hour;
	public int min;
	public int isNormal = 1;
	public int cycle = 0;
	public String cycleName = "";
	/**
	 * The default is a seven-character string of zeros; no format is enforced on later values.
	 */
	public String cycleWeek = "0000000";

	public int notice = 0;
	public String noticeName = "";
	/**
	 * An int here, unlike the boolean of the same name in RepeatSettingBean, so the JSON must hold
	 * a number for it.
	 */
	public int isRing = 0;
	public String soundPath = "";
	public String soundName = "";

	public SelectTimeBean() {
		super();
	}

	/**
	 * Assigns each argument to the field of the same name without validation.
	 */
	public SelectTimeBean(int year, int month, int date, int hour, int min,
			int isNormal, int cycle, String cycleName, String cycleWeek,
			int notice, String noticeName, int isRing, String soundPath,
			String soundName) {
		super();
		this.year = year;
		this.month = month;
		this.date = date;
		this.hour = hour;
		this.min = min;
		this.isNormal = isNormal;
		this.cycle = cycle;
		this.cycleName = cycleName;
		this.cycleWeek = cycleWeek;
		this.notice = notice;
		this.noticeName = noticeName;
		this.isRing = isRing;
		this.soundPath = soundPath;
		this.soundName = soundName;
	}

	public String beanToString() {
		JSONObject json = new JSONObject();
		try {
			json.put("year", year);
			json.put("month", month);
			json.put("date", date);
			json.put("hour", hour);
			json.put("min", min);
			json.put("isNormal", isNormal);
			json.put("cycle", cycle);
			json.put("cycleName", cycleName);
			json.put("cycleWeek", cycleWeek);
			json.put("notice", notice);
			json.put("noticeName", noticeName);
			json.put("isRing", isRing);
			json.put("soundPath", soundPath);
			json.put("soundName", soundName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public void stringToBean(String strJson) {
		// Null or empty input leaves all fields as they were.
		if(strJson == null){
			return;
		}
		if(strJson.equals("")){
			return;
		}
		try {
			// Keys are read strictly: a missing key throws, the catch logs it, and later keys are
			// skipped. For example, without "cycleName" the first seven fields update and the last
			// seven keep their old values.
			JSONObject json = new JSONObject(strJson);
			year = json.getInt("year");
			month = json.getInt("month");
			date = json.getInt("date");
			hour = json.getInt("hour");
			min = json.getInt("min");
			isNormal = json.getInt("isNormal");
			cycle = json.getInt("cycle");
			cycleName = json.getString("cycleName");
			cycleWeek = json.getString("cycleWeek");
			notice = json.getInt("notice");
			noticeName = json.getString("noticeName");
			isRing = json.getInt("isRing");
			soundPath = json.getString("soundPath");
			soundName = json.getString("soundName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
