/*
 * Holds a result code and a list of TipsADBean items and converts them to and from JSON. Each item
 * is nested under "array" as its own JSON string.
 */
package cn.ralvitor.ecalendar.bean;


import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipsADListBean {
	/**
	 * Result code kept until a parse replaces it.
	 */
	public String resultCode = "1004";
	public ArrayList<TipsADBean> list = new ArrayList<TipsADBean>();

	public String beanToString() {
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		for (TipsADBean bean : list) {
			array.put(bean.beanToString());
		}
		try {
			json.put("resultCode", resultCode);
			json.put("array", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Fixed key, the same for every instance.
	 */
	public String getCacheKey() {
		return "TipsAdKey";
	}

	public TipsADListBean stringToBean(String strJson) {
		if (strJson == null || strJson.equals("")) {
			return this;
		}
		try {
			// The list is cleared before parsing, so repeated calls replace items rather than
			// append them. If parsing then fails, the list stays empty or partly filled.
			list.clear();
			JSONObject json = new JSONObject(strJson);
			resultCode = json.getString("resultCode");
			// getJSONArray throws when "array" is missing, leaving resultCode updated but the list
			// empty.
			JSONArray array = json.getJSONArray("array");
			for (int i = 0; i < array.length(); i++) {
				TipsADBean bean = new TipsADBean();
				bean.stringToBean(array.getString(i));
				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
}
