/*
 * Holds one tip item and converts it to and from a flat JSON object with keys equal to the field
 * names. TipsADListBean stores each item as the string that beanToString produces.
 */
package cn.ralvitor.ecalendar.bean;


import org.json.JSONException;
import org.json.JSONObject;

public class TipsADBean {

	public String title = "";
	public String image = "";
	public String des = "";
	public String clickUrl = "";
	public String target = "";
	public int clickNum = 0;
	/**
	 * Longs, read back with getLong, so large values round-trip.
	 */
	public long startTime = 0;
	public long endTime = 0;

	public String beanToString() {
		JSONObject json = new JSONObject();
		try {
			json.put("title", title);
			json.put("image", image);
			json.put("des", des);
			json.put("clickUrl", clickUrl);
			json.put("target", target);
			json.put("clickNum", clickNum);
			json.put("startTime", startTime);
			json.put("endTime", endTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public TipsADBean stringToBean(String strJson) {
		// Null or empty input returns this unchanged, so the call can still be chained.
		if (strJson == null || strJson.equals("")) {
			return this;
		}
		try {
			// A missing key throws; the catch logs it, leaves the later fields as they were, and
			// still returns this.
			JSONObject json = new JSONObject(strJson);
			title = json.getString("title");
			image = json.getString("image");
			des = json.getString("des");
			clickUrl = json.getString("clickUrl");
			target = json.getString("target");
			clickNum = json.getInt("clickNum");
			startTime = json.getLong("startTime");
			endTime = json.getLong("endTime");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

}
