/*
 * Describes one default background banner entry and fills itself from a JSON object.
 */
package cn.ralvitor.ecalendar.bean;


import org.json.JSONException;
import org.json.JSONObject;

public class DefaultBgBean {
	public int id;
	public String title = "";
	public String actionUrl = "";
	public String banner = "";
	public String key = "";
	public String startTime = "";
	public String stopTime = "";
	public boolean isShowAlways = false;
	public int requireUserid = 0;// 0所有用户，1游客，2注册用户
	
	/**
	 * Every key is optional, and a missing key resets its field to "", 0 or false. If a key holds
	 * the wrong type, the get call throws and the catch ends the method, so the fields after that
	 * key keep their earlier values.
	 */
	public void json2Bean(JSONObject bean_json) {
		try {
			title = bean_json.has("title") ? bean_json
					.getString("title") : "";
			id = bean_json.has("id") ? bean_json.getInt("id") : 0;
			actionUrl = bean_json.has("actionUrl") ? bean_json
					.getString("actionUrl") : "";
			banner = bean_json.has("banner") ? bean_json
					.getString("banner") : "";
			key = bean_json.has("key") ? bean_json
					.getString("key") : "";
			isShowAlways = bean_json.has("isShowAlways") ? bean_json.getBoolean("isShowAlways") : false;
			startTime = bean_json.has("startTime") ? bean_json
					.getString("startTime") : "";
			stopTime = bean_json.has("stopTime") ? bean_json
					.getString("stopTime") : "";
			requireUserid = bean_json.has("requireUserid") ? bean_json
					.getInt("requireUserid") : 0;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
