/*
 * Groups background entries with paging and status numbers, and releases all their bitmaps in one
 * call.
 */
package cn.ralvitor.ecalendar.bean;

import cn.ralvitor.ecalendar.manager.CommonUtils;


import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BgTotalBean {
	public int current;
	public int total;
	public int status;
	public ArrayList<BgDetailBean> list = new ArrayList<>();

	public BgTotalBean() {
	}

	public String beanToString() {
		// Each entry's JSON is passed to CommonUtils.log. The returned JSON holds only status,
		// current and total, not the list.
		for (BgDetailBean bean : list) {
			CommonUtils.log(bean.beanToString());
		}
		JSONObject object = new JSONObject();
		try {
			object.put("status", status);
			object.put("current", current);
			object.put("total", total);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	/**
	 * recycle all bmp
	 */
	public void recycleAllBitmap() {
		// Delegates to BgDetailBean.recycleBitmap, which leaves each bmp reference in place.
		for (BgDetailBean bean : list) {
			bean.recycleBitmap();
		}
	}
}
