package cn.ralvitor.ecalendar.sync.oauth;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信授权信息 (prefs prefsName): what WeChat's access_token answer holds (access_token, openid,
 * expires_in, refresh_token, scope).
 */
public class ReminderSyncHandler extends OAuthTokenStore {
	public static final String prefsName = "WeixinToken";
	private static ReminderSyncHandler instance;

	private ReminderSyncHandler(Context context) {
		super(context, prefsName, "access_token", "openid", "openid_second", "expires_in", "token_time", "nickname");
	}

	public static synchronized ReminderSyncHandler getInstance(Context context) {
		if (instance == null) {
			instance = new ReminderSyncHandler(context);
		}
		return instance;
	}

	public HashMap<String, String> getTokens() {
		return getSavedTokens();
	}

	/** Stores WeChat's JSON answer to the code exchange; an answer without openid is ignored. */
	public void handleResponse(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		if (!json.has("openid") || !json.has("access_token")) {
			return;
		}
		saveAuthorization(json.getString("access_token"), json.getString("openid"), "", json.optLong("expires_in", 7200));
		prefs.edit()
				.putString("refresh_token", json.optString("refresh_token"))
				.putString("scope", json.optString("scope"))
				.commit();
	}
}
