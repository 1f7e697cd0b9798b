package cn.ralvitor.ecalendar.common.helper;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide JSON object of device identifiers (imei, imsi, mac) read once and shared by the
 * settings readers, so each identifier is looked up from the system only once per process.
 */
public class DeviceInfoCache {
	private static String cache = "";

	/** The JSON text of the identifiers stored so far, "" when none. */
	public static synchronized String getCache() {
		return cache;
	}

	/** Stores one identifier under key, keeping the others. */
	public static synchronized void setCache(String key, String value) {
		try {
			JSONObject json = TextUtils.isEmpty(cache) ? new JSONObject() : new JSONObject(cache);
			json.put(key, value == null ? "" : value);
			cache = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
