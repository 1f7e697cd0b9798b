/*
 * Holds a city's weather and location fields. The two mapping methods each copy a few values from
 * differently shaped JSON objects and return this for chaining.
 */
package cn.ralvitor.ecalendar.bean;

import org.json.JSONObject;

public class CityBean {
    public boolean isLocation = false;
    public String city = "";
    public String name = "";
    public String cityKey = "";
    public String city_level_Key = "";
    public String weather_type = "";
    public String weather_current_type = "";
    public String high_temp = "";
    public String low_temp = "";
    public long updatetime;
    public int dayicon;
    public int nighticon;
    public String provinceName = "";
    public int provinceKey = 0;
    public int cityId;
    public String country = "";
    public String prov = "";

    public CityBean Json2Bean(JSONObject obj) {
        // Fills only provinceName, provinceKey and cityKey. Missing keys become empty strings or
        // 0, and a null obj throws NullPointerException.
        provinceName = obj.optString("provinceName");
        provinceKey = obj.optInt("provinceKey");
        cityKey = obj.optString("cityKey");
        return this;
    }

    public CityBean newJson2Bean(JSONObject obj) {
        // Reads "name" into city and "cityid" into cityKey, leaving every other field as it was.
        city = obj.optString("name");
        cityKey = obj.optString("cityid");
        return this;
    }

}
