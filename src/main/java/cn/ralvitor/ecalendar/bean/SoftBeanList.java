/*
 * Holds a page of SoftBean entries with page and total counts and exposes a fixed cache key. Each
 * entry is stored in the JSON as a nested string, not as an object.
 */
package cn.ralvitor.ecalendar.bean;


import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoftBeanList {
	private String cacheKey = "toolAdViewBean";
	public int page = 0;
	public int total = 0;
	public ArrayList<SoftBean> softList = new ArrayList<SoftBean>();

	public String beanToString() {
		JSONObject json = new JSONObject();
		try {
			json.put("page", page);
			json.put("total", total);
			JSONArray array = new JSONArray();
			for (SoftBean ad : softList) {
				// Each entry goes in as its string form, so stringToBean reads entries with
				// getString and parses them again.
				array.put(ad.beanToString());
			}
			json.put("list", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public String getCacheKey() {
		return cacheKey;
	}

	/**
	 * Recycles and clears each icon bitmap that is set; entries without one are skipped.
	 */
	public void recyleBitmaps() {
		for (SoftBean ad : softList) {
			if (ad.iconBmp != null) {
				ad.iconBmp.recycle();
				ad.iconBmp = null;
			}
		}
	}

	/**
	 * Null or empty input returns null rather than this.
	 */
	public SoftBeanList stringToBean(String strJson) {
		if (strJson == null) {
			return null;
		}
		if (strJson.equals("")) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(strJson);
			SoftBean softBean;
			page = json.getInt("page");
			total = json.getInt("total");
			// "list" is read as a string and parsed again as an array, which accepts the array
			// that beanToString writes.
			JSONArray array = new JSONArray(json.getString("list"));
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					softBean = new SoftBean();
					softBean.stringToBean(array.getString(i));
					// Parsed entries are appended without clearing softList first, so calling this
					// twice on one instance keeps the first batch as well.
					softList.add(softBean);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
}
