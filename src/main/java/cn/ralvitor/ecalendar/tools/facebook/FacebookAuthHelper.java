/*
 * Gets a Facebook login for the caller: a saved token that has not expired is handed straight to
 * the callback, and otherwise the login activity is started, which reports back through the static
 * callback.
 */
package cn.ralvitor.ecalendar.tools.facebook;

import android.app.Activity;
import android.content.Intent;

import cn.ralvitor.ecalendar.manager.CommonUtils;

public class FacebookAuthHelper {

	/**
	 * Read by OauthFaceBookActivity when login succeeds or is cancelled; each startLogin call
	 * replaces the previous caller's callback.
	 */
	public static FacebookAuthCallback callback;

	public static void ensureLogin(Activity activity, FacebookAuthCallback callback) {
		FacebookTokenStore store = FacebookTokenStore.getInstance(activity.getApplicationContext());
		// An empty token means nothing is saved, and a missing expiry reads as 0, so both cases
		// fall through to a fresh login.
		if (!store.getToken().equals("") && store.getExpireTime() > System.currentTimeMillis()) {
			callback.onLoginSuccess(store.getToken(), store.getUserId(), store.getUsername(), store.getMyselfInfo());
			CommonUtils.log("userInfo===================>" + store.getMyselfInfo());
			return;
		}

		startLogin(activity, callback);
	}

	public static void startLogin(Activity activity, FacebookAuthCallback loginCallback) {
		callback = loginCallback;
		// Request code 999 returns to the caller's onActivityResult, but success and cancel are
		// delivered through the callback instead.
		activity.startActivityForResult(new Intent(activity.getApplicationContext(), OauthFaceBookActivity.class), 999);
	}

	public interface FacebookAuthCallback {
		public void onLoginSuccess(String token, String userId, String userName, String profileJson);

		public void onCancel();
	}
}
