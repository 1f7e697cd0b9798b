/*
 * Keeps the Renren authorization in the "RenrenToken" preferences through OAuthTokenStore under
 * Renren key names; the first getInstance call creates the one shared instance and later calls
 * return it.
 */
package cn.ralvitor.ecalendar.sync.oauth;

import android.content.Context;

/**
 * 人人网授权信息 (prefs tokenPrefsName).
 */
public class RenrenOAuth extends OAuthTokenStore {
	public static final String tokenPrefsName = "RenrenToken";
	private static RenrenOAuth instance;

	private RenrenOAuth(Context context) {
		super(context, tokenPrefsName, "Ren_access_token", "Ren_user_id", "Ren_user_id_second", "Ren_expires_in",
				"RenTokenTime", "Ren_user_name");
	}

	public static synchronized RenrenOAuth getInstance(Context context) {
		if (instance == null) {
			instance = new RenrenOAuth(context);
		}
		return instance;
	}
}
