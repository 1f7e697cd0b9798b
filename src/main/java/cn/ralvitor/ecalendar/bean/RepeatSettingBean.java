/*
 * Holds repeat, stop-date and ring settings and converts them to and from a flat JSON object keyed
 * by field name. beanToString writes all twelve fields, and stringToBean reads them back into this
 * instance and returns it.
 */
package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;


import org.json.JSONException;
import org.json.JSONObject;


public class RepeatSettingBean {
	public int cycleType = 0;
	public String cycleStr = "";
	public String cycleSelect = "";
	public String stopStr = "";
	public int stopYear = 0;
	public int stopMonth = 0;
	public int stopDate = 0;
	/**
	 * A long, read back with getLong, so values beyond int range survive a round trip.
	 */
	public long stopTime = 0;
	public boolean isCheck = false;
	public String ringStr = "";
	public boolean isRing = false;
	public int ringTime = 0;

	public String beanToString() {
		JSONObject json = new JSONObject();
		try {
			json.put("cycleType", cycleType);
			json.put("cycleStr", cycleStr);
			json.put("cycleSelect", cycleSelect);
			json.put("stopStr", stopStr);
			json.put("stopYear", stopYear);
			json.put("stopMonth", stopMonth);
			json.put("stopDate", stopDate);
			json.put("stopTime", stopTime);
			json.put("isCheck", isCheck);
			json.put("ringStr", ringStr);
			json.put("isRing", isRing);
			json.put("ringTime", ringTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public RepeatSettingBean stringToBean(String strJson) {
		// TextUtils.isEmpty treats null and "" alike; both return null instead of this, so callers
		// must check for null.
		if (TextUtils.isEmpty(strJson)) {
			return null;
		}
		try {
			// A missing or mistyped key is logged and this is still returned. Fields before the
			// failing key are updated, and the rest keep their values.
			JSONObject json = new JSONObject(strJson);
			cycleType = json.getInt("cycleType");
			cycleStr = json.getString("cycleStr");
			cycleSelect = json.getString("cycleSelect");
			stopStr = json.getString("stopStr");
			stopYear = json.getInt("stopYear");
			stopMonth = json.getInt("stopMonth");
			stopDate = json.getInt("stopDate");
			stopTime = json.getLong("stopTime");
			isCheck = json.getBoolean("isCheck");
			ringStr = json.getString("ringStr");
			isRing = json.getBoolean("isRing");
			ringTime = json.getInt("ringTime");
			return this;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
}
