/*
 * Holds the title, date, number, share and click links and ids of one item, and round-trips them
 * through flat JSON using the field names as keys.
 */
package cn.ralvitor.ecalendar.bean;


import org.json.JSONException;
import org.json.JSONObject;

public class WeatherXianHaoBean {
	public String action_type;
	public String title;
	public String f_date;
	public String share_link;
	public String item_id;
	public String f_number;
	public String post_id;
	public String click_url;

	public WeatherXianHaoBean() {

	}

	public String beanToString() {
		JSONObject json = new JSONObject();
		try {
			// JSONObject.put drops a key whose value is null, and every field starts null, so a
			// fresh bean serializes to "{}".
			json.put("title", title);
			json.put("f_date", f_date);
			json.put("share_link", share_link);
			json.put("action_type", action_type);
			json.put("item_id", item_id);
			json.put("f_number", f_number);
			json.put("post_id", post_id);
			json.put("click_url", click_url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public void stringToBean(String str) {
		if (str == null) {
			return;
		} else if (str.equals("")) {
			return;
		}
		JSONObject json = null;
		try {
			json = new JSONObject(str);
			// Missing keys read as empty strings, so after parsing no field is null, even where
			// the writer left a key out.
			this.title = json.optString("title");
			this.f_date = json.optString("f_date");
			this.share_link = json.optString("share_link");
			this.action_type = json.optString("action_type");
			this.item_id = json.optString("item_id");
			this.f_number = json.optString("f_number");
			this.post_id = json.optString("post_id");
			this.click_url = json.optString("click_url");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
