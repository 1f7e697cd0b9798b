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
	public long startTime = 0;
	public long endTime = 0;

	public String beanToString() {
		JSONObject j = new JSONObject();
		try {
			j.put("title", title);
			j.put("image", image);
			j.put("des", des);
			j.put("clickUrl", clickUrl);
			j.put("target", target);
			j.put("clickNum", clickNum);
			j.put("startTime", startTime);
			j.put("endTime", endTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return j.toString();
	}

	/**
	 * Returns this in every case. Null or empty input changes nothing. A missing or mistyped key
	 * stops parsing there, so later fields keep their previous values.
	 */
	public TipsADBean stringToBean(String strJson) {
		if (strJson == null || strJson.equals("")) {
			return this;
		}
		try {
			JSONObject json = new JSONObject(strJson);
			title = json.getString("title");
			image = json.getString("image");
			des = json.getString("des");
			clickUrl = json.getString("clickUrl");
			target = json.getString("target");
			clickNum = json.getInt("clickNum");
			// startTime and endTime are read with getLong, matching the long values written by
			// beanToString.
			startTime = json.getLong("startTime");
			endTime = json.getLong("endTime");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

}
