/*
 * Baidu's token store: the shared OAuthTokenStore logic bound to the "BaiduTonken" preferences and
 * Baidu's key names.
 */
package cn.ralvitor.ecalendar.sync.oauth;

import android.content.Context;

/**
 * 百度授权信息 (prefs tokenPrefsName, the "BaiduTonken" file ThirdPartyAuth also opens by name).
 */
public class BaiduOAuth extends OAuthTokenStore {
	public static final String tokenPrefsName = "BaiduTonken";
	private static BaiduOAuth instance;

	public BaiduOAuth(Context context) {
		super(context, tokenPrefsName, "Baidu_access_token", "Baidu_uid", "Baidu_uid_second", "Baidu_expires_in",
				"BaiduTokenTime", "Baidu_Uname");
	}

	/**
	 * Synchronized so one shared store is created; later calls ignore their context.
	 */
	public static synchronized BaiduOAuth getInstance(Context context) {
		if (instance == null) {
			instance = new BaiduOAuth(context);
		}
		return instance;
	}
}
