/*
 * Parses a response holding a status and per-type counts under "data".
 */
package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;


import org.json.JSONException;
import org.json.JSONObject;

public class SynUGCBean extends BaseBean {
	public int status, note, festival, event, notice, todo;
	public int rec = 0;

	public SynUGCBean stringToBean(String strJson) {
		try {
			JSONObject json = new JSONObject(strJson);
			status = json.optInt("status");
			String data = json.optString("data");
			if (!TextUtils.isEmpty(data)) {
				JSONObject dataJson = new JSONObject(data);
				// Upper-case keys map to fields, and "ALERT" fills notice. optInt gives 0 for
				// absent keys, so only a data value that is not a JSON object raises
				// JSONException.
				festival = dataJson.optInt("FESTIVAL");
				note = dataJson.optInt("NOTE");
				event = dataJson.optInt("EVENT");
				notice = dataJson.optInt("ALERT");
				todo = dataJson.optInt("TODO");
				rec = dataJson.optInt("REC");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

}
