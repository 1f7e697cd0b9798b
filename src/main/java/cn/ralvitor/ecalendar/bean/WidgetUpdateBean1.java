/*
 * Holds a snapshot of Gregorian and lunar date text, weather readings, a reminder and clock
 * values, and round-trips it through a flat JSON string. beanToString writes all eighteen fields
 * under keys equal to their field names, and stringToBean reads the same keys back. A caller can
 * store the string and later rebuild an equal bean from it, so the two methods must keep the same
 * key set.
 */
package cn.ralvitor.ecalendar.bean;


import org.json.JSONException;
import org.json.JSONObject;

public class WidgetUpdateBean1 {
	public int today_year = 0;
	public int today_year_nongli = 0;
	public String today_gongli = "";
	public String today_nongli = "";
	
	public String weather_city = "";
	public String weather_temp_high = "";
	public String weather_temp_low = "";
	public String weather_type = "";
	public String weather_nowtemp = "";
	/**
	 * Written with a long put and read back with getLong, so the full range survives the round
	 * trip.
	 */
	public long weather_updatetime = 0;
	public int weatherImageId = 0;
	
	public String tixing = "";
	public String nowTime = "";
	public int nowTime_Hour = 0;
	public int nowTime_minute = 0;
	public String shichen = "";
	public String xingqi = "";

    public String m = "";
	
	public WidgetUpdateBean1(){
		
	}
	/**
	 * Int and long puts go straight into the object. If any put throws, the trace is printed and
	 * the fields added before it are still returned as JSON.
	 */
	public String beanToString() {
        JSONObject object = new JSONObject();
        try {
            object.put("today_year", today_year);
            object.put("today_year_nongli", today_year_nongli);
            object.put("today_gongli", today_gongli);
            object.put("today_nongli", today_nongli);
            object.put("weather_city", weather_city);
            object.put("weather_temp_high", weather_temp_high);
            object.put("weather_temp_low", weather_temp_low);
            object.put("weather_type", weather_type);
            object.put("weatherImageId", weatherImageId);
            object.put("tixing", tixing);
            object.put("nowTime", nowTime);
            object.put("nowTime_Hour", nowTime_Hour);
            object.put("nowTime_minute", nowTime_minute);
            object.put("shichen", shichen);
            object.put("weather_updatetime", weather_updatetime);
            object.put("xingqi", xingqi);
            object.put("weather_nowtemp", weather_nowtemp);
            object.put("m", m);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
	/**
	 * Null or empty input leaves every field unchanged. getInt and getString throw on a missing or
	 * mistyped key, and the catch stops reading there. Fields read before the bad key keep their
	 * new values and later ones keep their old values. For example, data without "tixing" updates
	 * today_year through weatherImageId and leaves nowTime, shichen, xingqi, the temperatures read
	 * after it and m as they were.
	 */
	public void stringToBean(String data){
		if(null == data)
			return;
		if(data.equals(""))
			return;
        try {
            JSONObject object = new JSONObject(data);
            today_year = object.getInt("today_year");
            today_year_nongli = object.getInt("today_year_nongli");
            today_gongli = object.getString("today_gongli");
            today_nongli = object.getString("today_nongli");
            weather_city = object.getString("weather_city");
            weather_temp_high = object.getString("weather_temp_high");
            weather_temp_low = object.getString("weather_temp_low");
            weather_type = object.getString("weather_type");
            weatherImageId = object.getInt("weatherImageId");
            tixing = object.getString("tixing");
            nowTime = object.getString("nowTime");
            nowTime_Hour = object.getInt("nowTime_Hour");
            nowTime_minute = object.getInt("nowTime_minute");
            shichen = object.getString("shichen");
            weather_updatetime = object.getLong("weather_updatetime");
            xingqi = object.getString("xingqi");
            weather_nowtemp = object.getString("weather_nowtemp");
            m = object.getString("m");
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
}
