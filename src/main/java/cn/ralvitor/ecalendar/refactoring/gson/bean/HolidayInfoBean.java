/*
 * Parses the holiday info answer: a holidays object with four region arrays, a forbidden string
 * list and three more strings. Each array element is read as a string and handed to
 * HolidayBean.convert2DataBean, so a nested object is turned back into its JSON text and parsed
 * again. A failure in the required part discards the partial bean and returns null. getDataStr
 * serializes the result through DateUtils.toJson.
 */
package cn.ralvitor.ecalendar.refactoring.gson.bean;

import cn.ralvitor.ecalendar.common.DateUtils;


import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HolidayInfoBean {

    public String update = "";
    public HolidaysBean holidays = new HolidaysBean();
    public ArrayList<String> forbidden = new ArrayList<>();
    public String festivals = "";
    public String client_local_alert = "";

    /**
     * This class is static nested, so convert2DataBean can create it without an outer instance.
     */
    public static class HolidaysBean {
        public ArrayList<HolidayBean> cn = new ArrayList<>();
        public ArrayList<HolidayBean> hk = new ArrayList<>();
        public ArrayList<HolidayBean> tw = new ArrayList<>();
        public ArrayList<HolidayBean> ma = new ArrayList<>();

    }

    /**
     * Expects "holidays" with all four arrays cn, hk, tw and ma. Only "forbidden" is checked for
     * null. Invalid JSON (an empty answer too) returns null.
     */
    public static HolidayInfoBean convert2DataBean(String json) {
        HolidayInfoBean bean = new HolidayInfoBean();
        try {
            JSONObject obj = new JSONObject(json);
            // getJSONObject and getJSONArray throw JSONException when a key is missing, so such an
            // answer returns null below, like invalid JSON.
            JSONObject holidaysObj = obj.getJSONObject("holidays");
            JSONArray cnArray = holidaysObj.getJSONArray("cn");
            // len is reused for every array. A malformed element does not stop the loop, because
            // HolidayBean.convert2DataBean catches its own error and the list gets a bean with
            // date and status 0.
            int len = cnArray.length();
            for (int i = 0; i < len; i++) {
                HolidayBean holidayBean = HolidayBean.convert2DataBean(cnArray.optString(i));
                bean.holidays.cn.add(holidayBean);
            }
            JSONArray hkArray = holidaysObj.getJSONArray("hk");
            len = hkArray.length();
            for (int i = 0; i < len; i++) {
                HolidayBean holidayBean = HolidayBean.convert2DataBean(hkArray.optString(i));
                bean.holidays.hk.add(holidayBean);
            }
            JSONArray twArray = holidaysObj.getJSONArray("tw");
            len = twArray.length();
            for (int i = 0; i < len; i++) {
                HolidayBean holidayBean = HolidayBean.convert2DataBean(twArray.optString(i));
                bean.holidays.tw.add(holidayBean);
            }
            JSONArray maArray = holidaysObj.getJSONArray("ma");
            len = maArray.length();
            for (int i = 0; i < len; i++) {
                HolidayBean holidayBean = HolidayBean.convert2DataBean(maArray.optString(i));
                bean.holidays.ma.add(holidayBean);
            }
            // update, festivals and client_local_alert are read with optString, so a missing key
            // leaves an empty string.
            bean.update = obj.optString("update");
            // optJSONArray returns null when forbidden is absent or is not an array, and the list
            // then stays empty.
            JSONArray forbiddenArray = obj.optJSONArray("forbidden");
            if (forbiddenArray != null) {
                len = forbiddenArray.length();
                for (int i = 0; i < len; i++) {
                    bean.forbidden.add(forbiddenArray.optString(i));
                }
            }
            bean.festivals = obj.optString("festivals");
            bean.client_local_alert = obj.optString("client_local_alert");
        } catch (JSONException e) {
            e.printStackTrace();
            // Returning null also drops arrays that were already filled; for example, with cn and
            // hk read but tw missing, the caller gets nothing.
            return null;
        }
        return bean;
    }

    public String getDataStr() {
        return DateUtils.toJson(this);


    }
}
