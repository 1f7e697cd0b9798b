/*
 * Holds one index entry and converts it to and from a JSON string. icon and statsKey have no keys
 * of their own. stringToBean unpacks them from the nested JSON text kept in ext, so they only
 * survive a round trip through ext.
 */
package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;


import org.json.JSONException;
import org.json.JSONObject;

public class ZhishuBean {
    public String name = "";
    public String value = "";

    public String detail = "";
    public String link = "";

    public String valueV2 = "";
    public String icon = "";
    public String ext = "";
    public String statsKey = "";

    public ZhishuBean() {

    }

    /**
     * icon and statsKey are not written here; they come back only if ext carries them.
     */
    public String beanToString() {
        JSONObject object = new JSONObject();
        try {
            object.put("name", name);
            object.put("value", value);
            object.put("detail", detail);
            object.put("link", link);
            object.put("valueV2", valueV2);
            object.put("ext", ext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Null or empty input leaves all fields unchanged. optString returns "" for a missing key, so
     * absent keys clear fields instead of throwing. If ext is not empty but is not valid JSON, the
     * inner parse throws after the outer fields are set, and icon and statsKey keep their previous
     * values.
     */
    public void stringToBean(String data) {
        if (null == data)
            return;
        if (data.equals(""))
            return;
        try {
            JSONObject object = new JSONObject(data);
            name = object.optString("name");
            value = object.optString("value");
            detail = object.optString("detail");
            link = object.optString("link");
            valueV2 = object.optString("valueV2");
            ext = object.optString("ext");

            if (!TextUtils.isEmpty(ext)) {
                JSONObject jsonObject = new JSONObject(ext);
                icon = jsonObject.optString("icon");
                statsKey = jsonObject.optString("statsKey");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
