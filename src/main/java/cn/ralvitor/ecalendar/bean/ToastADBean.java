/*
 * Holds a title, image, description, click URL, target and click count, and converts them to and
 * from a flat JSON string: beanToString writes those six keys, and stringToBean reads them back
 * into this instance and returns it. resultCode and cacheKey are not in that JSON, so they stay in
 * memory only.
 */
package cn.ralvitor.ecalendar.bean;


import org.json.JSONException;
import org.json.JSONObject;

public class ToastADBean {
	
	public String resultCode = "1004";
	public String title = "";
	public String image = "";
	public String des = "";
	public String clickUrl = "";
	public String target = "";
	public int clickNum = 0;
	private String cacheKey = "";
	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	public ToastADBean() {
	}

	public String beanToString() {
		JSONObject json = new JSONObject();
		try {
			json.put("title", title);
			json.put("image", image);
			json.put("des", des);
			json.put("clickUrl", clickUrl);
			json.put("target", target);
			json.put("clickNum", clickNum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public ToastADBean stringToBean(String str) {
		if (str != null && !str.equals("")) {
			try {
				// getString and getInt throw on a missing key, so reading stops there: fields read
				// earlier are updated and later ones keep their old values.
				JSONObject json = new JSONObject(str);
				title = json.getString("title");
				image = json.getString("image");
				des = json.getString("des");
				clickUrl = json.getString("clickUrl");
				target = json.getString("target");
				clickNum = json.getInt("clickNum");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}
	
	
}
