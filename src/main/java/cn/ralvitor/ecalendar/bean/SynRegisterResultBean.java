/*
 * Parses a register response: status from the top level, and uid and acctk from the nested "data"
 * object.
 */
package cn.ralvitor.ecalendar.bean;


import org.json.JSONException;
import org.json.JSONObject;

public class SynRegisterResultBean extends BaseBean {
	public String status;
	public String uid;
	public String acctk;

	public SynRegisterResultBean stringToBean(String strJson) {
		try {
			JSONObject json = new JSONObject(strJson);
			status = json.optString("status");
			String data = json.optString("data");
			// With no "data" key, optString gives "", which the JSONObject constructor rejects.
			// The exception is caught, so uid and acctk keep their values while status is already
			// set.
			JSONObject dataJson = new JSONObject(data);
			uid = dataJson.optString("uid");
			acctk = dataJson.optString("acctk");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

}
