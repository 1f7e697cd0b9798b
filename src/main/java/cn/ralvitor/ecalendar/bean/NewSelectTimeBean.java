/*
 * Holds a start and end date-time pair plus two flags, and converts them to and from a flat JSON
 * object whose keys equal the field names. beanToString writes every field, and stringToBean reads
 * the same keys back into this instance, so a string made by one is accepted by the other. The int
 * fields are public and have no range checks.
 */
package cn.ralvitor.ecalendar.bean;


import org.json.JSONException;
import org.json.JSONObject;


public class NewSelectTimeBean extends BaseBean {
	/**
	 * The s_ fields hold the start point, and the e_ fields below hold the end point.
	 */
	public int s_year;
	public int s_month;
	public int s_date;
	public int s_hour;
	public int s_minute;
	
	public int e_year;
	public int e_month;
	public int e_date;
	public int e_hour;
	public int e_minute;
	
	/**
	 * Starts at 1 when the no-argument constructor is used, and is written to JSON as an int.
	 */
	public int isNormal = 1;
	public boolean isAllDayTask;

	public NewSelectTimeBean() {
		super();
	}

	/**
	 * Copies each argument into the matching field; isDayTask goes into isAllDayTask.
	 */
	public NewSelectTimeBean(int s_year, int s_month, int s_date, int s_hour,
			int s_minute, int e_year, int e_month, int e_date, int e_hour,
			int e_minute,int isNormal,boolean isDayTask) {
		super();
		this.s_year = s_year;
		this.s_month = s_month;
		this.s_date = s_date;
		this.s_hour = s_hour;
		this.s_minute = s_minute;
		this.e_year = e_year;
		this.e_month = e_month;
		this.e_date = e_date;
		this.e_hour = e_hour;
		this.e_minute = e_minute;
		this.isNormal = isNormal;
		this.isAllDayTask = isDayTask;
	}

	public String beanToString() {
		JSONObject json = new JSONObject();
		try {
			json.put("s_year", s_year);
			json.put("s_month", s_month);
			json.put("s_date", s_date);
			json.put("s_hour", s_hour);
			json.put("s_minute", s_minute);
			json.put("e_year", e_year);
			json.put("e_month", e_month);
			json.put("e_date", e_date);
			json.put("e_hour", e_hour);
			json.put("e_minute", e_minute);
			json.put("isNormal", isNormal);
			json.put("isAllDayTask", isAllDayTask);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public void stringToBean(String strJson) {
		// Null or empty input leaves every field unchanged.
		if(strJson == null){
			return;
		}
		if(strJson.equals("")){
			return;
		}
		try {
			// getInt throws when a key is missing or cannot be read as an int, and the catch then
			// stops reading. The fields before the failing key are updated and later ones keep
			// their old values; for example, a string without "e_year" updates only the five start
			// fields.
			JSONObject json = new JSONObject(strJson);
			s_year = json.getInt("s_year");
			s_month= json.getInt("s_month");
			s_date = json.getInt("s_date");
			s_hour = json.getInt("s_hour");
			s_minute = json.getInt("s_minute");
			e_year = json.getInt("e_year");
			e_month= json.getInt("e_month");
			e_date = json.getInt("e_date");
			e_hour = json.getInt("e_hour");
			e_minute = json.getInt("e_minute");
			isNormal = json.getInt("isNormal");
			isAllDayTask = json.getBoolean("isAllDayTask");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
