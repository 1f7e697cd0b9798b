package cn.ralvitor.ecalendar.sync.oauth;

import android.content.Context;

import java.util.HashMap;

/**
 * 新浪微博授权信息 (prefs "SinaToken").
 */
public class SinaAuthManager extends OAuthTokenStore {
	public static final String tokenPrefsName = "SinaToken";
	private static SinaAuthManager instance;

	private SinaAuthManager(Context context) {
		super(context, tokenPrefsName, "Sina_access_token", "Sina_uid", "Sina_uid_second", "Sina_expires_in",
				"SinaTokenTime", "SinaUserName");
	}

	public static synchronized SinaAuthManager getInstance(Context context) {
		if (instance == null) {
			instance = new SinaAuthManager(context);
		}
		return instance;
	}

	public void clearSavedTokens() {
		clearTokens();
	}

	/**
	 * Follows the app's Weibo account with the user's token. That is a call to Weibo, which is not
	 * reachable here, so nothing is followed.
	 */
	public void followWeiboUser(HashMap<String, String> tokens) {
	}
}
