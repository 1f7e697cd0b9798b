/*
 * Runs the Facebook login and saves its result. onCreate starts the installed Facebook app's
 * ProxyAuth screen if it resolves, and otherwise loads the OAuth dialog in a WebView. Both paths
 * produce a token and a lifetime, taken from the result extras or from the redirect URL's
 * fragment. loadUserProfile then fetches the profile on a worker thread and posts to
 * messageHandler, which saves everything to FacebookTokenStore and calls
 * FacebookAuthHelper.callback. The token, expiry and profile fields are shared between the worker
 * and the handler. Failures and cancels end in onCancel.
 */
package cn.ralvitor.ecalendar.tools.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.weather.cool.R;

import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class OauthFaceBookActivity extends EFragmentActivity implements View.OnClickListener {

	private Button cancelButton;
	private WebView webView;

	private String appId = "YOUR_FACEBOOK_APP_ID";
	private String permissions = "user_birthday,friends_birthday,user_events,friends_events,publish_actions";
	private String redirectUri = "http%3a%2f%2fauth.example%2foauth%2ffacebook_callback";
	/**
	 * Built from the fields above in declaration order; response_type=token makes the dialog
	 * return the token in the redirect URL's fragment.
	 */
	private String authUrl = "https://m.facebook.com/dialog/oauth?client_id=" + appId + "&redirect_uri=" + redirectUri
			+ "&display=touch&response_type=token&scope=" + permissions;

	private ProgressBar progressBar;
	private LinearLayout rootLayout;

	private String accessToken = "", userId = "", userName = "", profileJson = "";
	private long expireTimeMillis = 0L;
	/**
	 * Set when the Facebook app cannot be resolved; in that state a non-OK result in
	 * onActivityResult neither finishes nor reports a cancel.
	 */
	private boolean facebookAppMissing = false;

	// 1: show progress, 2: profile loaded, persist it and report the login
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The no-argument Handler binds to the main looper, because the activity is
			// constructed on the main thread, so these cases may touch views and finish().
			switch (msg.what) {
			case 1:
				progressBar.setVisibility(View.VISIBLE);
				break;
			case 2:
				// finish() only schedules the activity's teardown, so the save and the callback
				// below still run.
				setResult(Activity.RESULT_OK);
				finish();

				FacebookTokenStore store = FacebookTokenStore.getInstance(getApplicationContext());
				store.setToken(accessToken);
				store.setExpireTime(expireTimeMillis);
				store.setUserId(userId);
				store.setUsername(userName);
				store.setMyselfInfo(profileJson);

				if (FacebookAuthHelper.callback != null) {
					FacebookAuthHelper.callback.onLoginSuccess(accessToken, userId, userName, profileJson);
				}

				break;
			// Sent when the profile request or the parsing of its JSON throws.
			case 3:
				finish();
				if (FacebookAuthHelper.callback != null) {
					FacebookAuthHelper.callback.onCancel();
				}
				break;
			}
		}
	};

	private void loadUserProfile(Context context, String accessToken) {
		new Thread() {
			public void run() {
				// Goes through the handler because the progress bar can only be changed on the UI
				// thread.
				messageHandler.sendEmptyMessage(1);

				HttpManager httpManager = HttpManager.getInstance();
				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("access_token", accessToken);
				params.put("fields", "id,name,birthday,picture");
				String response;
				try {
					// Any exception here, including a response that is not JSON, sends message 3
					// and stops.
					response = httpManager.postParams("https://graph.facebook.com/me", params);
					JSONObject resultJson = new JSONObject(response);
					// A response without id or name keeps an empty string rather than failing.
					String id = "", username = "";
					if (resultJson.has("id")) {
						id = resultJson.getString("id");
					}
					if (resultJson.has("name")) {
						username = resultJson.getString("name");
					}

					// Written before message 2 is sent, so the handler saves these values.
					userId = id;
					userName = username;
					profileJson = response;
				} catch (Exception e) {
					e.printStackTrace();
					messageHandler.sendEmptyMessage(3);
					return;
				}

				messageHandler.sendEmptyMessage(2);
			}
		}.start();
	}

	private void loadPage(String url) {
		if (TextUtils.isEmpty(url))
			return;

		webView.loadUrl(url);
		progressBar.setVisibility(View.VISIBLE);
	}

	// The redirect carries the token and its lifetime in seconds after the '#'
	private void handleRedirect(String url) {
		// Example: for "...#access_token=ABC&expires_in=3600" the match is
		// "#access_token=ABC&expires_in=3600"; 14 is the length of "#access_token=", and cutting
		// at the first '&' leaves "ABC". Without an '&', the rest of the URL is the token.
		Pattern tokenPattern = Pattern.compile("#access_token=.*");
		Matcher tokenMatcher = tokenPattern.matcher(url);
		if (tokenMatcher.find()) {
			String token = tokenMatcher.group();
			if (token.contains("&")) {
				token = token.substring(14, token.indexOf("&"));
			} else {
				token = token.substring(14);
			}
			accessToken = token;
		}

		// 11 is the length of "expires_in="; "expires_in=3600" gives 3600 seconds, so the expiry
		// is now plus 3,600,000 ms.
		Pattern expiresPattern = Pattern.compile("expires_in=.*");
		Matcher expiresMatcher = expiresPattern.matcher(url);
		if (expiresMatcher.find()) {
			String expiresIn = expiresMatcher.group();
			if (expiresIn.contains("&")) {
				expiresIn = expiresIn.substring(11, expiresIn.indexOf("&"));
			} else {
				expiresIn = expiresIn.substring(11);
			}
			expireTimeMillis = System.currentTimeMillis() + (Long.valueOf(expiresIn) * 1000);
		}

		// With no token captured, for example when the dialog redirects without one, the activity
		// closes and reports a cancel.
		if (!TextUtils.isEmpty(accessToken)) {
			loadUserProfile(getApplicationContext(), accessToken);
		} else {
			finish();
			if (FacebookAuthHelper.callback != null) {
				FacebookAuthHelper.callback.onCancel();
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the Facebook app login started in onCreate.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK && data.getExtras() != null) {
				Bundle extras = data.getExtras();
				accessToken = extras.getString("access_token");
				Object expiresInValue = extras.get("expires_in");
				long expiresIn = 0;
				// expires_in may arrive as a Long or a String; any other type, or a string that
				// does not parse, leaves 0.
				if (expiresInValue instanceof Long) {
					expiresIn = (Long) expiresInValue;
				} else if (expiresInValue instanceof String) {
					String value = (String) expiresInValue;
					try {
						expiresIn = Long.parseLong(value);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				// A lifetime of 0 is stored as Long.MAX_VALUE, so FacebookAuthHelper's expiry
				// check always passes for this token.
				if (expiresIn == 0) {
					expireTimeMillis = Long.MAX_VALUE;
				} else {
					expireTimeMillis = System.currentTimeMillis() + (expiresIn * 1000);
				}
				// The app returned OK without a token, so login falls back to the web dialog.
				if (accessToken == null || accessToken.equals("")) {
					loadPage(authUrl);
				} else {
					loadUserProfile(getApplicationContext(), accessToken);
				}
			} else {
				if (!facebookAppMissing) {
					finish();
					if (FacebookAuthHelper.callback != null) {
						FacebookAuthHelper.callback.onCancel();
					}
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v == cancelButton) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (inputManager.isActive()) {
				inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
			}
			// Closes without calling callback.onCancel; only the result code tells the caller.
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oauth_facebook_activity);

		rootLayout = (LinearLayout) findViewById(R.id.LinearLayout_bg);
		cancelButton = (Button) findViewById(R.id.button1);
		webView = (WebView) findViewById(R.id.webView1);
		cancelButton.setOnClickListener(this);

		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.INVISIBLE);

		applyTheme(rootLayout);

		// Clearing cookies, history, form data and cache makes the web dialog start without any
		// earlier session.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().removeAllCookie();
		webView.clearHistory();
		webView.clearFormData();
		webView.clearCache(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url == null)
					return false;

				// Returning true for every non-null URL means the WebView never navigates on its
				// own. Redirect-prefix URLs are parsed, and any other URL is reloaded through
				// loadPage, which also shows the progress bar.
				if (url.startsWith("http://auth.example/")) {
					handleRedirect(url);
				} else {
					loadPage(url);
				}
				return true;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar is hidden only when loading reaches 100.
				if (newProgress == 100) {
					progressBar.setVisibility(View.INVISIBLE);
				}
				super.onProgressChanged(view, newProgress);
			}
		});

		// Prefer the installed Facebook app for login, else fall back to the web dialog
		Intent intent = new Intent();
		// The component is named explicitly, so an empty query result means the Facebook app is
		// not installed.
		intent.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
		List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, 0);
		if (!resolveInfos.isEmpty()) {
			intent.putExtra("client_id", appId);
			intent.putExtra("scope", permissions);
			startActivityForResult(intent, 1);
		} else {
			facebookAppMissing = true;
			loadPage(authUrl);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView's history before it can close the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
