/*
 * Parses a login response into status and desc, plus uid, acctk and is_ssy_binding taken from a
 * nested "data" object.
 */
package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;


import org.json.JSONException;
import org.json.JSONObject;

public class SynLoginBean extends BaseBean{
	public String status = "";
	public String desc = "";
	public String uid = "";
	public String acctk = "";
	public String is_ssy_binding="";
	
	public SynLoginBean StringToBean(String json) {
		try {
		JSONObject js = new JSONObject(json);
		   // optString yields "" for absent keys, so a missing status or desc never throws.
		   status = js.optString("status");
		   desc = js.optString("desc");
		   String data = js.optString("data");
		   // The nested object is read only when "data" is present and non-empty; otherwise uid,
		   // acctk and is_ssy_binding keep their values. Inside data, a missing is_ssy_binding
		   // becomes "1".
		   if(!TextUtils.isEmpty(data)){
			   JSONObject dataJson = new JSONObject(data);
			   uid = dataJson.optString("uid");
			   acctk = dataJson.optString("acctk");
			   is_ssy_binding=dataJson.optString("is_ssy_binding","1");
		   }
      } catch (JSONException e) {
       e.printStackTrace();
      }	
		return this;
	}

	public String beanToString() {
		return null;
	}
}
