/*
 * A notebook label group stored as a JSON string. beanToString writes the main fields and nests
 * rssCount and authorCount as a second JSON string under "data". stringToBean reads it back and
 * passes "data" to stringToData. flag and isSync record the sync state against the server-side
 * sid.
 */
package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;


import org.json.JSONArray;
import org.json.JSONObject;

public class EcalendarNoteBookGroupBean {
	public int id = -1;
	public String sid = "";// 服务端的id
	public int flag = 5;// 标记修改的类型0-增加 1-删除 2-修改 3-同步 4-无操作 5-不操作服务器
	public int isSync = 0;// 0:未加入主账号，1：已加入主账号
	public String labelName = "";
	public String image = "";
	public int rssCount = 0;
	public int authorCount = 0;//标签的总人数
	public int noteCount = 0;
	public int picId = -1;
	public long time;
	public int type;
	public int is_show = 1;//0-不显示，1-显示
	public int is_notice = 1;
	public String data = "";
	/**
	 * Optional. It stays null when the key is absent and is then left out of beanToString.
	 */
	public JSONArray peoples;

	/**
	 * Only labelName is compared, so two beans that differ in any other field still count as the
	 * same. Both labelName values must be non-null.
	 */
	public static boolean isTwoDataContentSame(
			EcalendarNoteBookGroupBean bean_new,
			EcalendarNoteBookGroupBean bean_old) {
		/*
		 * 如果服务端修改了标签的内容，客户端列表中要做相应的改动
		 */
		if (!bean_new.labelName.equals(bean_old.labelName)) {
			return false;
		}

		return true;
	}

	public String beanToString() {
		JSONObject mJsonObject = new JSONObject();
		try {
			mJsonObject.put("id", id);
			mJsonObject.put("sid", sid);
			mJsonObject.put("flag", flag);
			mJsonObject.put("isSync", isSync);
			mJsonObject.put("labelName", labelName);
			mJsonObject.put("image", image);
			mJsonObject.put("noteCount", noteCount);
			mJsonObject.put("picId", picId);
			mJsonObject.put("time", time);
			mJsonObject.put("type", type);
			mJsonObject.put("is_show", is_show);
			mJsonObject.put("is_notice", is_notice);
			// data is rebuilt from the current counts before it is written, so the stored string
			// always matches rssCount and authorCount. This also overwrites the data field.
			data = dataToString();
			mJsonObject.put("data", data);
			if(peoples != null) {
				mJsonObject.put("peoples", peoples);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mJsonObject.toString();
	}

	public String dataToString() {
		JSONObject mJsonObject = new JSONObject();
		try {
			mJsonObject.put("rssCount", rssCount);
			mJsonObject.put("authorCount", authorCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mJsonObject.toString();
	}

	public void stringToBean(String str) {
		if (TextUtils.isEmpty(str))
			return;

		try {
			JSONObject jsonObject = new JSONObject(str);
			// Each key is optional, and its default matches the field initializer: id -1, flag 5,
			// picId -1, is_show and is_notice 1.
			id = jsonObject.has("id") ? jsonObject.getInt("id") : -1;
			sid = jsonObject.has("sid") ? jsonObject.getString("sid") : "";
			flag = jsonObject.has("flag") ? jsonObject.getInt("flag") : 5;
			isSync = jsonObject.has("isSync") ? jsonObject.getInt("isSync")
					: 0;
			labelName = jsonObject.has("labelName") ? jsonObject
					.getString("labelName") : "";
			image = jsonObject.has("image") ? jsonObject.getString("image")
					: "";
			noteCount = jsonObject.has("noteCount") ? jsonObject
					.getInt("noteCount") : 0;
			picId = jsonObject.has("picId") ? jsonObject.getInt("picId")
					: -1;
			time = jsonObject.has("time") ? jsonObject.getLong("time") : 0;
			type = jsonObject.has("type") ? jsonObject.getInt("type") : 0;
			peoples = jsonObject.has("peoples") ? jsonObject.getJSONArray("peoples") : null;
			is_show = jsonObject.has("is_show") ? jsonObject.getInt("is_show") : 1;
			is_notice = jsonObject.has("is_notice") ? jsonObject.getInt("is_notice") : 1;
			data = jsonObject.has("data") ? jsonObject.getString("data") : "";
			// The counts come last, from the nested string. When "data" is absent it becomes "",
			// the parse in stringToData fails, and rssCount and authorCount keep their previous
			// values.
			stringToData(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null returns at once. Any text that cannot be parsed is caught, and both counts stay
	 * unchanged.
	 */
	public void stringToData(String str) {
		if (str == null){
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(str);
			rssCount = jsonObject.has("rssCount") ? jsonObject
					.getInt("rssCount") : 0;
			authorCount = jsonObject.has("authorCount") ? jsonObject
					.getInt("authorCount") : 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
