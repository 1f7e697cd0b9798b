/*
 * Holds air-quality readings as strings and maps them to two JSON layouts. toJsonString and
 * toWeatherEnvironmentBean use descriptive key names for all eleven fields. toCmaJsonString and
 * cma2WeatherEnvironmentBean use keys k0 to k7 plus aqi_zh for nine of them. Each writer pairs
 * with the reader of the same layout, so either pair round-trips its fields.
 */
package cn.ralvitor.ecalendar.bean;


import org.json.JSONException;
import org.json.JSONObject;

public class WeatherEnvironmentBean {
	
	public String aqi = "";
	public String pm25 = "";
	public String suggest = "";
	public String MajorPollutants = "";
	public String o3 = "";
	public String pm10 = "";
	public String so2 = "";
	public String no2 = "";
	public String time = "";
	public String quality = "";
	public String co = "";
	
	public WeatherEnvironmentBean() {
	}

	public void toWeatherEnvironmentBean(String json) {
		try {
			// A parse failure is caught and leaves every field unchanged; a missing key sets its
			// field to an empty string.
			JSONObject dataJson = new JSONObject(json);
			this.aqi = dataJson.optString("aqi");
			this.pm25 = dataJson.optString("pm25");
			this.suggest = dataJson.optString("suggest");
			this.MajorPollutants = dataJson.optString("MajorPollutants");
			this.o3 = dataJson.optString("o3");
			this.pm10 = dataJson.optString("pm10");
			this.so2 = dataJson.optString("so2");
			this.no2 = dataJson.optString("no2");
			this.time = dataJson.optString("time");
			this.quality = dataJson.optString("quality");
			this.co = dataJson.optString("co");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String toJsonString(){
		JSONObject json = new JSONObject();
		try {
			json.put("aqi", aqi);
			json.put("pm25", pm25);
			json.put("suggest", suggest);
			json.put("MajorPollutants", MajorPollutants);
			json.put("o3", o3);
			json.put("pm10", pm10);
			json.put("so2", so2);
			json.put("no2", no2);
			json.put("time", time);
			json.put("quality", quality);
			json.put("co", co);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	public void cma2WeatherEnvironmentBean(String json){
		try {
			JSONObject cmadata = new JSONObject(json);
			// k0 to k7 map in order to time, so2, no2, pm10, co, o3, pm25 and aqi; toCmaJsonString
			// uses the same mapping, so a change must be made in both.
			this.time = cmadata.optString("k0");
            this.so2 = cmadata.optString("k1");
            this.no2 = cmadata.optString("k2");
            this.pm10 = cmadata.optString("k3");
            this.co = cmadata.optString("k4");
            this.o3 = cmadata.optString("k5");
            this.pm25 = cmadata.optString("k6");
            this.aqi = cmadata.optString("k7");
            // suggest and MajorPollutants have no key in this layout, so a CMA parse keeps their
            // previous values and a CMA write drops them.
            this.quality = cmadata.optString("aqi_zh");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String toCmaJsonString() {
		JSONObject json = new JSONObject();
		try {
			json.put("k0", time);
			json.put("k1", so2);
			json.put("k2", no2);
			json.put("k3", pm10);
			json.put("k4", co);
			json.put("k5", o3);
			json.put("k6", pm25);
			json.put("k7", aqi);
			json.put("aqi_zh", quality);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
}
