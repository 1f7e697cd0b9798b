/*
 * Describes one media attachment and converts it to and from JSON. Unlike the strict readers in
 * the other beans, jsonStringToBean falls back to defaults for missing keys.
 */
package cn.ralvitor.ecalendar.bean;


import org.json.JSONException;
import org.json.JSONObject;

public class NoteBookMediaBean {
	public String path = "";
	public String name = "";
	/**
	 * Has no initializer, so it is null until set; in org.json, put with a null value leaves the
	 * "size" key out of the output.
	 */
	public String size;

	public String mideaId = "";
	public int type = 1;
	public String action = "";

	public String beanToJsonString() {
		JSONObject json = new JSONObject();
		try {
			json.put("path", path);
			json.put("name", name);
			json.put("size", size);
			json.put("mideaId", mideaId);
			json.put("type", type);
			json.put("action", action);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public void jsonStringToBean(String strJson) {
		// Null or empty input leaves all fields untouched.
		if (strJson == null) {
			return;
		}
		if (strJson.equals("")) {
			return;
		}
		try {
			JSONObject json = new JSONObject(strJson);
			// Each absent key resets its field to a default instead of keeping the old value: type
			// falls back to 1, and size becomes "" rather than null.
			path = json.has("path") ? json.getString("path") : "";
			name = json.has("name") ? json.getString("name") : "";
			size = json.has("size") ? json.getString("size") : "";
			mideaId = json.has("mideaId") ? json.getString("mideaId") : "";
			type = json.has("type") ? json.getInt("type") : 1;
			action = json.has("action") ? json.getString("action") : "";
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
