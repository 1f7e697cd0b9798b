/*
 * Holds one weather alert and round-trips it through a flat JSON object: toJsonString writes
 * twelve keys, and toAlarmBean reads the same twelve back into this instance. The two constants
 * name values of the int type field.
 */
package cn.ralvitor.ecalendar.bean;


import org.json.JSONObject;

public class WeatherAlarmBean {
	
	public static final int TYPE_ALARM = 1;
	public static final int TYPE_ANOMALY = 2;
	
	public int type;
	public String cityKey = "";
	public String cityName = "";
	public String alarmType = "";
	public String alarmDegree = "";
	public String alarmText = "";
	public String detail = "";
	public String desc = "";
	public String imgUrl = "";
	public String time = "";
	
	public String icon_big ="";
	public String short_desc ="";
	
	public WeatherAlarmBean() {
	}
	
	public void toAlarmBean(String json) {
		if(json != null && !"".equals(json)) {
			try {
				JSONObject dataJson = new JSONObject(json);
				// "type" is read first and is required: if it is missing or not a number, the
				// exception is caught before any field is set, so the whole bean stays unchanged.
				this.type = dataJson.getInt("type");
				this.cityKey = dataJson.optString("cityKey", "");
				// The other keys are optional and fall back to an empty string, so a missing
				// "cityName" clears the old value rather than keeping it.
				this.cityName = dataJson.optString("cityName", "");
				this.alarmType = dataJson.optString("alarmType", "");
				this.alarmDegree = dataJson.optString("alarmDegree", "");
				this.alarmText = dataJson.optString("alarmText", "");
				this.detail = dataJson.optString("detail", "");
				this.desc = dataJson.optString("desc", "");
				this.imgUrl = dataJson.optString("imgUrl", "");
				this.time = dataJson.optString("time", "");
				this.icon_big = dataJson.optString("icon_big");
				this.short_desc = dataJson.optString("short_desc");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public String toJsonString(){
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			json.put("cityKey", cityKey);
			json.put("cityName", cityName);
			json.put("alarmType", alarmType);
			json.put("alarmDegree", alarmDegree);
			json.put("alarmText", alarmText);
			json.put("detail", detail);
			json.put("desc", desc);
			json.put("imgUrl", imgUrl);
			json.put("time", time);
			json.put("icon_big", icon_big);
			json.put("short_desc", short_desc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
