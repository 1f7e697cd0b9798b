/*
 * Carries one WeiXin user profile and converts it to and from a JSON string, using the same key
 * names in both directions. Missing keys read back as empty strings, 0 for sex and null for
 * privilege.
 */
package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiXinUserBean {
	public int sex;//性别
	public String openid="";
	public String nickname="";
	public String province="";
	public String city="";
	public String country="";
	public String headimgurl="";//头像
	public String unionid="";
	public JSONArray privilege = null;//用户特权信息，json 数组
	public String beanToString(){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("sex", sex);
			jsonObject.put("openid", openid);
			jsonObject.put("nickname", nickname);
			jsonObject.put("province", province);
			jsonObject.put("city", city);
			jsonObject.put("country", country);
			jsonObject.put("headimgurl", headimgurl);
			jsonObject.put("unionid", unionid);
			// org.json's put removes the key when the value is null, so a null privilege is left
			// out and reads back as null.
			jsonObject.put("privilege", privilege);
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObject.toString();
	}
	
	public void stringToBean(String s){
		if (TextUtils.isEmpty(s)) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(s);
			// A JSONException such as a non-numeric sex stops parsing at that field. Fields after
			// it keep their old values, and the exception is only printed.
			sex = jsonObject.has("sex")?jsonObject.getInt("sex"):0;
			openid = jsonObject.has("openid")?jsonObject.getString("openid"):"";
			nickname = jsonObject.has("nickname")?jsonObject.getString("nickname"):"";
			province = jsonObject.has("province")?jsonObject.getString("province"):"";
			city = jsonObject.has("city")?jsonObject.getString("city"):"";
			country = jsonObject.has("country")?jsonObject.getString("country"):"";
			headimgurl = jsonObject.has("headimgurl")?jsonObject.getString("headimgurl"):"";
			unionid = jsonObject.has("unionid")?jsonObject.getString("unionid"):"";
			privilege = jsonObject.has("privilege")?jsonObject.getJSONArray("privilege"):null;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
}
