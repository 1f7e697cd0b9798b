/*
 * Holds one hour of forecast and round-trips it through JSON, embedding an optional
 * WeatherEnvironmentBean under "cma" in that bean's k0 to k7 layout.
 */
package cn.ralvitor.ecalendar.bean;


import org.json.JSONException;
import org.json.JSONObject;

public class WeatherHourBean {
	public String time = "";
	public String wthr = "";
	public String shidu = "";
	public String wp = "";
	public String wd = "";
	public int type = 14;
	public String type_desc = "";
	public WeatherEnvironmentBean cma;
	public String hourfcUrl  = "";//网页地址
	public WeatherHourBean() {
	}
	
	public String beanToString() {
		JSONObject json = new JSONObject();
		try {
			json.put("time", time);
			json.put("wthr", wthr);
			json.put("shidu", shidu);
			json.put("wp", wp);
			json.put("wd", wd);
			json.put("type", type);
			json.put("type_desc", type_desc);
			// The air data is stored as a JSON string value, not as a nested object, and the key
			// is left out when cma is null.
			if(cma != null) json.put("cma", cma.toCmaJsonString());
			json.put("hourfcUrl", hourfcUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public void stringToBean(String str) {
		if (str == null) {
			return;
		} else if (str.equals("")) {
			return;
		}
		JSONObject json = null;
		try {
			json = new JSONObject(str);
			this.time = json.optString("time");
			this.wthr = json.optString("wthr");
			this.shidu = json.optString("shidu");
			this.wp = json.optString("wp");
			this.wd = json.optString("wd");
			// 14 is both the field's initial value and the fallback when "type" is missing or not
			// numeric.
			this.type = json.optInt("type", 14);
			this.type_desc = json.optString("type_desc");
			// Without a "cma" key the current cma object is kept, not cleared.
			if(json.has("cma")){
				cma = new WeatherEnvironmentBean();
				cma.cma2WeatherEnvironmentBean(json.optString("cma"));
			}
			this.hourfcUrl = json.optString("hourfcUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
