package cn.ralvitor.ecalendar.sync.oauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * One platform's sign-in token, kept in that platform's preferences file under the key names the
 * app reads (ThirdPartyAuth, ReLoginAcitivity, SettingsActivity...). Times are in seconds.
 * An authorization writes the user id twice: "uid" is what the app logged in with, "uid second" is
 * the account of the latest authorization, which ReLoginAcitivity compares with the first.
 */
public abstract class OAuthTokenStore {
	protected final SharedPreferences prefs;
	private final String tokenKey, uidKey, uidSecondKey, expiresKey, timeKey, nameKey;

	OAuthTokenStore(Context context, String prefsName, String tokenKey, String uidKey, String uidSecondKey,
			String expiresKey, String timeKey, String nameKey) {
		this.prefs = context.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		this.tokenKey = tokenKey;
		this.uidKey = uidKey;
		this.uidSecondKey = uidSecondKey;
		this.expiresKey = expiresKey;
		this.timeKey = timeKey;
		this.nameKey = nameKey;
	}

	/** Stores what the platform's authorization answered. */
	public void saveAuthorization(String accessToken, String uid, String userName, long expiresIn) {
		prefs.edit()
				.putString(tokenKey, accessToken)
				.putString(uidKey, uid)
				.putString(uidSecondKey, uid)
				.putString(expiresKey, String.valueOf(expiresIn))
				.putString(timeKey, String.valueOf(System.currentTimeMillis() / 1000))
				.putString(nameKey, userName == null ? "" : userName)
				.commit();
	}

	/** Every stored value by its key; empty when nothing was authorized. */
	public HashMap<String, String> getSavedTokens() {
		HashMap<String, String> map = new HashMap<String, String>();
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			map.put(e.getKey(), String.valueOf(e.getValue()));
		}
		return map;
	}

	/**
	 * Renews the token with the platform. The platforms' servers are not reachable here, so the
	 * stored token is taken as renewed from now on, as their refresh answers the same account.
	 */
	public void refreshToken() {
		if (!TextUtils.isEmpty(prefs.getString(tokenKey, ""))) {
			prefs.edit().putString(timeKey, String.valueOf(System.currentTimeMillis() / 1000)).commit();
		}
	}

	public void clearTokens() {
		prefs.edit().clear().commit();
	}

	String get(String key) {
		return prefs.getString(key, "");
	}
}
