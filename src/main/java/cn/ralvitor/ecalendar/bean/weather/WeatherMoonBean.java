/*
 * Holds one day of moon data and converts it to and from a JSON string. beanToString writes all
 * ten fields under keys equal to their names, and stringToBean reads the same keys back with
 * defaults for missing ones. isToday parses date as yyyyMMdd and checks whether it falls on the
 * current day.
 */
package cn.ralvitor.ecalendar.bean.weather;

import cn.ralvitor.ecalendar.common.util.DateUtils;
import cn.ralvitor.ecalendar.common.util.StringUtils;


import org.json.JSONException;
import org.json.JSONObject;

public class WeatherMoonBean {

    /**
     * Named values -1, 0 and 1. The flag fields are read with optInt and default to 0, which
     * equals TIME_FLAG_TODAY.
     */
    public static final int TIME_FLAG_YESTERDAY = -1;
    public static final int TIME_FLAG_TODAY = 0;
    public static final int TIME_FLAG_TOMORROW = 1;

    public String date;
    public String moon_icon;
    public String name;
    public String img;
    public String rise_time;
    public String fall_time;
    public int type;
    public String notice;
    public int rise_time_flag;
    public int fall_time_flag;

    /**
     * A null or empty date is never today. Otherwise the yyyyMMdd text is parsed and compared with
     * System.currentTimeMillis by DateUtils.isSameDay.
     */
    public boolean isToday() {
        if (StringUtils.isEmptyOrNull(date)) {
            return false;
        }
        return DateUtils.isSameDay(DateUtils.parseTime(date, "yyyyMMdd"), System.currentTimeMillis());
    }

    public WeatherMoonBean() {
    }

    /**
     * A null String field makes org.json drop its key on put, and stringToBean then reads that key
     * back as "".
     */
    public String beanToString() {
        JSONObject object = new JSONObject();
        try {
            object.put("date", date);
            object.put("fall_time", fall_time);
            object.put("img", img);
            object.put("name", name);
            object.put("rise_time", rise_time);
            object.put("type", type);
            object.put("notice", notice);
            object.put("moon_icon", moon_icon);
            object.put("rise_time_flag", rise_time_flag);
            object.put("fall_time_flag", fall_time_flag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Null or empty input leaves every field unchanged. Because the parse comes first, malformed
     * JSON throws before any field is touched. After a successful parse, optString and optInt turn
     * missing keys into "" and 0, so absent keys reset fields.
     */
    public void stringToBean(String data) {
        if (StringUtils.isEmptyOrNull(data)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(data);
            date = object.optString("date");
            fall_time = object.optString("fall_time");
            img = object.optString("img");
            name = object.optString("name");
            rise_time = object.optString("rise_time");
            moon_icon = object.optString("moon_icon");
            notice = object.optString("notice");
            type = object.optInt("type");
            rise_time_flag = object.optInt("rise_time_flag");
            fall_time_flag = object.optInt("fall_time_flag");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
