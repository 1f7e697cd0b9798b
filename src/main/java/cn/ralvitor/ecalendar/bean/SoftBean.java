/*
 * Describes one downloadable app entry and converts its text fields to and from JSON. SoftBeanList
 * stores each entry as the string that beanToString produces.
 */
package cn.ralvitor.ecalendar.bean;

import android.graphics.Bitmap;


import org.json.JSONException;
import org.json.JSONObject;

public class SoftBean {

	public  String title = "";
	public  String pkg = "";
	public  String vercode = "";
	public  String size = "";
	public  String desc = "";
	public  String details = "";
	public  String icon_url = "";
	public  String download_url = "";
	/**
	 * Neither written by beanToString nor restored by stringToBean, so it stays null after a round
	 * trip; SoftBeanList.recyleBitmaps frees it.
	 */
	public Bitmap iconBmp = null;

	public  String type = "";
	public  String id = "";
	
	public String beanToString() {
		JSONObject json = new JSONObject();
		try {
			json.put("title", title);
			json.put("pkg", pkg);
			json.put("vercode", vercode);
			json.put("size", size);
			json.put("desc", desc);
			json.put("details", details);
			json.put("icon_url", icon_url);
			json.put("download_url", download_url);
			json.put("type", type);
			json.put("id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public void stringToBean(String strJson) {
		// Null or empty input leaves fields unchanged.
		if(strJson == null){
			return;
		}
		if(strJson.equals("")){
			return;
		}
		try {
			// getString throws on any missing key, so all ten keys must be present; a failure
			// stops reading at that key.
			JSONObject json = new JSONObject(strJson);
			title = json.getString("title");
			pkg = json.getString("pkg");
			vercode = json.getString("vercode");
			size = json.getString("size");
			desc = json.getString("desc");
			
			details = json.getString("details");
			icon_url = json.getString("icon_url");
			download_url = json.getString("download_url");
			type = json.getString("type");
			id = json.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
