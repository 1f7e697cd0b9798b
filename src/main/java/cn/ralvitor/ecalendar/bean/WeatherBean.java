/*
 * Holds one day's forecast, with separate day and night fields plus sunrise, sunset, air quality
 * and page URLs, and round-trips it through flat JSON. beanToString writes every field under a key
 * of the same name, stringToBean reads them back with the same keys, and toString returns that
 * JSON.
 */
package cn.ralvitor.ecalendar.bean;


import org.json.JSONException;
import org.json.JSONObject;

public class WeatherBean {
	public String date = "";
	public String high = "";
	public String low = "";
	public String daytype = "";
	public String dayfx = "";
	public String dayfl = "";
	public String dayBgPic = "";
	public String daySmPic = "";
	public String dayNotice = "";
	public int dayicon = 0;
	public String nighttype = "";
	public String nightfx = "";
	public String nightfl = "";
	public int nighticon = 0;
	public String nightBgPic = "";
	public String nightSmPic = "";
	public String nightNotice = "";
	public String sunrise = "";// 日出时间
	public String sunset = ""; // 日落时间
	public boolean yesterday = false; // 是否昨日
	public String aqi = "";
	public String forecastUrl = "";
	public String forecastAirUrl = "";//空气预览页url
	public WeatherBean() {
	}
	
	
	
	/**
	 * Key order in the output does not matter, because stringToBean looks each key up by name.
	 */
	public String beanToString() {
		JSONObject json = new JSONObject();
		try {
			json.put("date", date);
			json.put("high", high);
			json.put("low", low);
			json.put("sunrise", sunrise);
			json.put("sunset", sunset);
			json.put("daytype", daytype);
			json.put("dayfx", dayfx);
			json.put("dayfl", dayfl);
			json.put("dayicon", dayicon);
			json.put("dayBgPic", dayBgPic);
			json.put("daySmPic", daySmPic);
			json.put("nightBgPic", nightBgPic);
			json.put("nightSmPic", nightSmPic);
			json.put("nighttype", nighttype);
			json.put("nightfx", nightfx);
			json.put("nightfl", nightfl);
			json.put("nighticon", nighticon);
			json.put("yesterday", yesterday);
			json.put("nightNotice", nightNotice);
			json.put("dayNotice", dayNotice);
			json.put("aqi", aqi);
			json.put("forecastUrl", forecastUrl);
			json.put("forecastAirUrl", forecastAirUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public void stringToBean(String str) {
		// Null or empty input is ignored and leaves the bean as it was; any other input is parsed
		// and overwrites all fields.
		if (str == null) {
			return;
		} else if (str.equals("")) {
			return;
		}
		JSONObject json = null;
		try {
			// Only the constructor can throw here; once it succeeds the opt* reads never do, so a
			// parse is all or nothing.
			json = new JSONObject(str);
			// A missing key resets its field: strings become empty, dayicon and nighticon become
			// 0, and yesterday becomes false.
			date = json.optString("date");
			high = json.optString("high");
			low = json.optString("low");
			sunrise = json.optString("sunrise");
			sunset = json.optString("sunset");
			daytype = json.optString("daytype");
			dayfx = json.optString("dayfx");
			dayfl = json.optString("dayfl");
			dayicon = json.optInt("dayicon");
			dayBgPic = json.optString("dayBgPic");
			daySmPic = json.optString("daySmPic");
			nightBgPic = json.optString("nightBgPic");
			nightSmPic = json.optString("nightSmPic");
			nighttype = json.optString("nighttype");
			nightfx = json.optString("nightfx");
			nightfl = json.optString("nightfl");
			nighticon = json.optInt("nighticon");
			nightNotice = json.optString("nightNotice");
			dayNotice = json.optString("dayNotice");
			yesterday = json.optBoolean("yesterday", false);
			aqi = json.optString("aqi");
			forecastUrl = json.optString("forecastUrl");
			forecastAirUrl = json.optString("forecastAirUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * String conversion, such as in concatenation or logging, yields the same JSON that
	 * stringToBean accepts.
	 */
	@Override
	public String toString() {
		return beanToString();
	}
	
}
