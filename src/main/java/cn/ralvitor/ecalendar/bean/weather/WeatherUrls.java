/*
 * Holds three URL strings and converts them to and from JSON, using keys equal to the field names.
 */
package cn.ralvitor.ecalendar.bean.weather;


import org.json.JSONException;
import org.json.JSONObject;

public class WeatherUrls {

    public String w_life_index_more = "";
    public String w_forecast_90 = "";
    public String w_gradual_hour = "";

    public WeatherUrls() {
    }

    /**
     * If a put throws, this returns "" rather than partial JSON.
     */
    public String BeanToString() {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("w_life_index_more",w_life_index_more);
            object.put("w_forecast_90",w_forecast_90);
            object.put("w_gradual_hour",w_gradual_hour);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * There is no guard for empty input here: "" makes the JSONObject constructor throw, the catch
     * prints it, and all fields keep their values. Missing keys read back as "".
     */
    public void StringToBean(String string){
        try {
            JSONObject object = new JSONObject(string);
            w_life_index_more = object.optString("w_life_index_more");
            w_forecast_90 = object.optString("w_forecast_90");
            w_gradual_hour = object.optString("w_gradual_hour");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
