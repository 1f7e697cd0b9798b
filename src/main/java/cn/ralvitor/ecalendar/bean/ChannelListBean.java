/*
 * Keeps a list of ChannelBean entries together with a time value, and round-trips them through one
 * JSON object. Its "channel_list" array holds each bean as a JSON string.
 */
package cn.ralvitor.ecalendar.bean;


import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 【更多】界面推荐应用的list列表
 *
 */
public class ChannelListBean extends BaseBean {

	private long updateChannelTime;
	public ArrayList<ChannelBean> list = new ArrayList<ChannelBean>();

	public String beanToString() {
		JSONObject object = new JSONObject();
		try {
			object.put("updateChannelTime", updateChannelTime);
			JSONArray array = new JSONArray();
			for (ChannelBean bean : list) {
				array.put(bean.beanToString());
			}
			object.put("channel_list", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	public long getUpdateChannelTime() {
		return updateChannelTime;
	}

	public void setUpdateChannelTime(long updateChannelTime) {
		this.updateChannelTime = updateChannelTime;
	}

	public BaseBean stringToBean(String beanStr) {
		if (beanStr == null) {
			return this;
		}
		try {
			// The list is cleared before parsing. An empty or malformed string, or a missing
			// "updateChannelTime" or "channel_list" key, therefore leaves it empty rather than
			// keeping the old entries.
			list.clear();
			JSONObject object = new JSONObject(beanStr);
			setUpdateChannelTime(object.getLong("updateChannelTime"));
			JSONArray json = object.getJSONArray("channel_list");
			for (int i = 0; i < json.length(); i++) {
				ChannelBean bean = new ChannelBean();
				// Elements are the strings written by ChannelBean.beanToString; toString returns
				// them as they are for ChannelBean to parse.
				bean.stringToBean(json.get(i).toString());
				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
}
