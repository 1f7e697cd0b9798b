/*
 * Counts views, clicks, landings and starts for one app and writes them in two JSON forms.
 * beanToString is the storage form, which stringToBean reads back. beanToUGCString is a compact
 * form with single-letter keys that carries only the id and the four counts.
 */
package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * ugc数据统计
 */
public class AppsUgcBean implements Cloneable{

	public int id = 0;
	public String key = "";
	public String name = "";//应用名称
	public int viewCount = 0;//展示次数
	public int clickCount = 0;//点击次数
	public int landingCount = 0;//着陆次数
	public int startCount = 0;//启动次数
	/**
	 * Travels through beanToString and stringToBean but is left out of beanToUGCString.
	 */
	public boolean isCounted = false;

	public AppsUgcBean() {
	}

	public AppsUgcBean(int id) {
		this.id = id;
	}

	@Override
	public AppsUgcBean clone(){
		try {
			// Makes a shallow field copy; every field is a primitive or a string, so the copy's
			// counters change independently. Because the class implements Cloneable, Object.clone
			// does not throw here and the catch branch is not reached.
			return (AppsUgcBean) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return this;
	}

	public String beanToString() {
		JSONObject object = new JSONObject();
		try {
			object.put("id", id);
			object.put("key", key);
			object.put("name", name);
			object.put("count_view", viewCount);
			object.put("count_click", clickCount);
			object.put("count_landing", landingCount);
			object.put("count_start", startCount);
			object.put("isCounted", isCounted);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	/**
	 * bean转换UGC统计格式数据
	 */
	public String beanToUGCString() {
		JSONObject object = new JSONObject();
		try {
			object.put("id", id);
			// V, C, L and S carry viewCount, clickCount, landingCount and startCount; stringToBean
			// cannot read this form back.
			object.put("V", viewCount);
			object.put("C", clickCount);
			object.put("L", landingCount);
			object.put("S", startCount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	public void stringToBean(String str) {
		if (TextUtils.isEmpty(str))
			return;
		try {
			JSONObject object = new JSONObject(str);
			// Every key is required. The first missing or mistyped key throws, leaving the fields
			// set before it updated and the rest unchanged.
			this.id = object.getInt("id");
			this.key = object.getString("key");
			this.name = object.getString("name");
			this.viewCount = object.getInt("count_view");
			this.clickCount = object.getInt("count_click");
			this.landingCount = object.getInt("count_landing");
			this.startCount = object.getInt("count_start");
			this.isCounted = object.getBoolean("isCounted");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
