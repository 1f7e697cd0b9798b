/*
 * Parses one holiday entry, made of an int date and an int status, from JSON, and can serialize it
 * back through DateUtils.toJson.
 */
package cn.ralvitor.ecalendar.refactoring.gson.bean;

import cn.ralvitor.ecalendar.common.DateUtils;


import org.json.JSONException;
import org.json.JSONObject;

public class HolidayBean {

    public int date;

    public int status = 0;

    /**
     * On invalid JSON the error is printed and a bean with date and status 0 is returned, never
     * null.
     */
    public static HolidayBean convert2DataBean(String json) {
        HolidayBean bean = new HolidayBean();
        try {
            JSONObject holiday = new JSONObject(json);
            bean.date = holiday.optInt("date");
            bean.status = holiday.optInt("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bean;
    }

    public String getDataStr() {
        return DateUtils.toJson(this);


    }
}
