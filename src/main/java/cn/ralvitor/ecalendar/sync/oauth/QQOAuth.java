package cn.ralvitor.ecalendar.sync.oauth;

import android.content.Context;

import java.util.HashMap;

/**
 * QQ授权信息 (prefs "QQTonken").
 */
public class QQOAuth extends OAuthTokenStore {
	public static final String tokenPrefsName = "QQTonken";
	private static QQOAuth instance;

	private QQOAuth(Context context) {
		super(context, tokenPrefsName, "QQ_access_token", "QQ_openid", "QQ_openid_second", "QQ_expires_in",
				"QQTokenTime", "QQUserName");
	}

	public static synchronized QQOAuth getInstance(Context context) {
		if (instance == null) {
			instance = new QQOAuth(context);
		}
		return instance;
	}

	public String getAccessToken() {
		return get("QQ_access_token");
	}

	public String getOpenid() {
		return get("QQ_openid");
	}

	public String getOpenidSecond() {
		return get("QQ_openid_second");
	}

	public HashMap<String, String> getTokens() {
		return getSavedTokens();
	}

	public void clear() {
		clearTokens();
	}

	/**
	 * Adds the app's account to the user's QQ idols. That is a call to QQ, which is not reachable
	 * here, so nothing is added.
	 */
	public void addIdol(HashMap<String, String> tokens) {
	}
}
