/*
 * Describes one background entry, either from the network or built in. Only six fields go through
 * beanToString and stringToBean. The bitmap, local paths, download flag and built-in style fields
 * live only in memory.
 */
package cn.ralvitor.ecalendar.bean;

import android.graphics.Bitmap;


import org.json.JSONException;
import org.json.JSONObject;

public class BgDetailBean {
	public String bgid = ""; 
	public String iconUrl = "";
	public String title  = "";
	public String backgroundUrl = "";
	public String downloadNum = "";
	public String size = "";
	public Bitmap bmp;
	public int position = 0;
	public String bgDir = "";
	public String localLogoPath = "";
	public String localBackgroundPath = "";
	public boolean isFromNet = false;
	
	// for 内置样式
	public boolean isSystem = false;
	public String sys_name = "";
	public String color_text = "";
	public String color_icon = "";
	public int color_bg;
	public int sys_iconId = 0;
	public boolean isDownloading = false;

	public BgDetailBean() {
	}

	public String beanToString() {
		JSONObject object = new JSONObject();
		try {
			// The JSON key "themid" carries bgid, and stringToBean reads it back from the same
			// key.
			object.put("themid", bgid);
			object.put("iconUrl", iconUrl);
			object.put("title", title);
			object.put("backgroundUrl", backgroundUrl);
			object.put("downloadNum", downloadNum);
			object.put("size", size);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	/**
	 * recycle bmp
	 */
	public void recycleBitmap() {
		// Unlike AppsGamesBean.recycle, bmp is not cleared afterwards, so it still points at the
		// recycled bitmap. The isRecycled check makes a repeated call do nothing.
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
	}

	public void stringToBean(String str) {
		if (str == null) {
			return;
		}
		if (str.equals("")) {
			return;
		}
		try {
			// getString requires every key. The first missing key stops parsing, with the earlier
			// fields already replaced.
			JSONObject object = new JSONObject(str);
			this.bgid = object.getString("themid");
			this.iconUrl = object.getString("iconUrl");
			this.title = object.getString("title");
			this.backgroundUrl = object.getString("backgroundUrl");
			this.downloadNum = object.getString("downloadNum");
			this.size = object.getString("size");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
