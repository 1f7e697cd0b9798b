/*
 * Keeps the Facebook login data in one private SharedPreferences file, shared through a single
 * process-wide instance. The data is the token, its absolute expiry in epoch milliseconds, the
 * user id, the name and the raw profile JSON. Every setter commits at once. Every getter returns
 * an empty string, or 0 for the expiry, when nothing has been stored.
 */
package cn.ralvitor.ecalendar.tools.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public class FacebookTokenStore {
	private Context context;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	private static FacebookTokenStore instance;
	private String prefsName = "FacebookToken";

	private FacebookTokenStore(Context context) {
		this.context = context;
		prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	/**
	 * Only the first caller's context is kept; later calls return the same instance whatever
	 * context they pass.
	 */
	public static FacebookTokenStore getInstance(Context context) {
		if (instance == null) {
			instance = new FacebookTokenStore(context);
		}
		return instance;
	}

	public String getToken() {
		return prefs.getString("FacebookToken", "");
	}

	/**
	 * The value is an absolute time in epoch milliseconds, which FacebookAuthHelper compares with
	 * System.currentTimeMillis().
	 */
	public void setExpireTime(long expireTime) {
		editor.putLong("FacebookExpireTime", expireTime);
		// commit writes synchronously, so saving a whole login costs five separate writes, one per
		// setter.
		editor.commit();
	}

	public void setToken(String token) {
		editor.putString("FacebookToken", token);
		editor.commit();
	}

	public String getUsername() {
		return prefs.getString("FacebookUsername", "");
	}

	public void setUsername(String userName) {
		editor.putString("FacebookUsername", userName);
		editor.commit();
	}

	public String getUserId() {
		return prefs.getString("FacebookUserId", "");
	}

	public void setUserId(String uid) {
		editor.putString("FacebookUserId", uid);
		editor.commit();
	}

	public long getExpireTime() {
		return prefs.getLong("FacebookExpireTime", 0);
	}

	public void setMyselfInfo(String info) {
		editor.putString("FacebookMyselfInfo", info);
		editor.commit();
	}

	public String getMyselfInfo() {
		return prefs.getString("FacebookMyselfInfo", "");
	}
}
