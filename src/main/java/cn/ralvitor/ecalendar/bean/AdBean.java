/*
 * Holds one ad entry with an optional decoded bitmap. Rycle frees that bitmap, and beanToString
 * writes the id and text fields to a JSON string, leaving out bmp and defultImageUrl.
 */
package cn.ralvitor.ecalendar.bean;

import android.graphics.Bitmap;


import org.json.JSONException;
import org.json.JSONObject;

public class AdBean {
	public int id = -1;
	public int patid = -1;
	public String imageUrl = "";
	public String clickUrl = "";
	public String title = "";
	public Bitmap bmp;
	public String defultImageUrl = "";
	public int requireUserid = 0;

	/**
	 * A null or already recycled bitmap returns early, so repeated calls do nothing more.
	 */
	public void Rycle(){
		if(bmp == null || bmp.isRecycled())
			return;
		bmp.recycle();
		bmp = null;
	}
	
	public String beanToString(){
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("patid", patid);
			json.put("imageUrl", imageUrl);
			json.put("clickUrl", clickUrl);
			json.put("title", title);
			json.put("requireUserid", requireUserid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

}
