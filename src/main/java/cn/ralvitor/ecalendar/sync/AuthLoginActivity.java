/*
 * Shows a screen, opened by a VIEW intent, that lets another app ask for a login. It reads the
 * launching URI's "schemes", "name" and "icon" query parameters to fill in the app name, the icon
 * and the callback base. The login button picks a branch from the URI prefix. One branch fetches a
 * login token and posts a result URL over EventBus. The other logs in by token on a worker thread
 * and then opens another screen. Cancel and Back post an error URL. A main-thread Handler shows or
 * hides the loading view for message codes 0, 1 and 3.
 */
package cn.ralvitor.ecalendar.sync;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ralvitor.ecalendar.event.EventMessage;
import cn.ralvitor.ecalendar.bean.SynLoginBean;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sign.SignManager;
import cn.ralvitor.ecalendar.sign.TodayTaskActivity;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.weather.cool.R;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class AuthLoginActivity extends EFragmentActivity implements View.OnClickListener {
	/**
	 * Value of the "schemes" parameter, used in requestAuthToken as the base of the success URL.
	 */
	private String authUrl; // auth url
	/**
	 * A single instance carries this activity, the launching URL and the result data, and it is
	 * posted to EventBus for every outcome.
	 */
	private EventMessage authResult = new EventMessage(); // result of auth
	private SynLoginBean loginBean; // response body of auth
	private String appName;
	private String iconUrl;
	private LoadingView loadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authlogin_activity);
		ViewGroup root = (ViewGroup) findViewById(R.id.ll_layout);
		applyTheme(root);

		TextView appNameTextView = (TextView) findViewById(R.id.third_app_name);
		ETNetworkImageView iconView = (ETNetworkImageView) findViewById(R.id.third_icon);

		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		Intent intent = getIntent();
		// Any launch that is not a VIEW intent closes at once, but loadingView is still looked up
		// below.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			if (uri != null) {
				String url = uri.toString();
				authResult.setActivity(this);
				authResult.setUrl(url);

				// The set holds each name once, so a repeated name is handled a single time, and
				// getQueryParameter returns its first value.
				for (String param : queryParamNames(uri)) {
					String value = uri.getQueryParameter(param);
					if ("schemes".equals(param)) {
						authUrl = value;
					} else if ("name".equals(param)) {
						appName = value;
					} else if ("icon".equals(param)) {
						iconUrl = value;
					}
					// the token parameter is a secret and is not written to the log
					CommonUtils.log("schemes params:" + param + "  value:" + ("token".equals(param) ? "***" : value));
				}

				appNameTextView.setText(TextUtils.isEmpty(appName) ?  "示例应用" : appName);
				iconView.loadImage(iconUrl, R.drawable.migou_icon);
			}
		} else {
			closeActivity();
		}
		loadingView = (LoadingView) findViewById(R.id.loadingView1);
	}

	// Collects the decoded query parameter names in their order of appearance.
	private Set<String> queryParamNames(Uri uri) {
		// An opaque URI such as a mailto: URI has no query that getEncodedQuery could split.
		if (uri.isOpaque()) {
			throw new UnsupportedOperationException("This isn't a hierarchical URI.");
		} else {
			String query = uri.getEncodedQuery();
			if (query == null) {
				return Collections.emptySet();
			}

			Set<String> names = new LinkedHashSet<String>();
			int start = 0;
			// Example: for "a=1&b&c=2", the segments [0,3), [4,5) and [6,9) yield the names "a",
			// "b" and "c", and start ends at 9, the length, so the loop stops.
			do {
				int next = query.indexOf('&', start);
				int end = next == -1 ? query.length() : next;

				int separator = query.indexOf('=', start);
				// The segment has no '=' of its own if the next '=' lies in a later segment or
				// there is none, so the whole segment becomes the name.
				if (separator > end || separator == -1) {
					separator = end;
				}

				String name = query.substring(start, separator);
				names.add(Uri.decode(name));

				// Move start past the '&' to the next parameter.
				start = end + 1;
			} while (start < query.length());

			return Collections.unmodifiableSet(names);
		}
	}

	private void startLogin() {
		String url = authResult.getUrl();
		// Only these two prefixes start anything, so any other URL makes the login button do
		// nothing.
		if (url.startsWith("calendarapp://login")) {
			CommonUtils.log("calendarapp://login");
			requestAuthToken();
		} else if (url.startsWith("calendarapp://credits_task")) {
			CommonUtils.log("calendarapp://credits_task");
			if (!CommonUtils.isNetworkAvailable(AuthLoginActivity.this)) {
				CommonUtils.showToast(AuthLoginActivity.this, R.string.checknet);
				return;
			}
			// loginByToken runs off the main thread, and the handler carries its effects back to
			// the UI: 0 shows loading, 1 reads loginBean.
			new Thread() {
				@Override
				public void run() {
					CommonUtils.log("calendarapp://credits_task");
					handler.sendEmptyMessage(0);
					String token = AuthLoginActivity.this.getIntent().getData().getQueryParameter("token");
					loginBean = AccountHelper.loginByToken(authResult.getActivity(), token);
					// loginBean is assigned before message 1 is sent, so case 1 sees the login
					// result.
					handler.sendEmptyMessage(1);
				}
			}.start();
		}
	}

	private void requestAuthToken() {
		// Shows the loading view before the asynchronous token fetch.
		handler.sendEmptyMessage(0);
		SignManager.getInstance(getApplicationContext()).fetchLoginToken(new SignManager.LoginTokenCallback() {
			@Override
			public void onSuccess(SignManager.LoginResult result) {
				// A null result posts nothing and does not close, so the loading view stays
				// visible.
				if (result != null) {
					String url = "";
					// An empty token leaves url as "", and that is what gets posted.
					if (!TextUtils.isEmpty(result.data.loginToken)) {
						url = authUrl + "?token=" + result.data.loginToken + "&uid=" + SyncSettings.getInstance(getApplicationContext()).getSyncId();
					}
					authResult.setData(url);
					de.greenrobot.event.EventBus.getDefault().post(authResult);

					closeActivity();
				}
			}

			@Override
			public void onError(String msg) {
				// code=1 marks a failed fetch, while cancel and Back send code=0.
				authResult.setData("shopapp://shop.example/AuthError?code=1");
				de.greenrobot.event.EventBus.getDefault().post(authResult);

				closeActivity();
			}
		});
	}

	private void hideLoading() {
		if (null != loadingView && loadingView.getVisibility() == View.VISIBLE) {
			loadingView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onBeforeFinish() {
		// Message 3 hides the loading view on every finish through this hook.
		handler.sendEmptyMessage(3);
		super.onBeforeFinish();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0: // request started
					loadingView.setVisibility(View.VISIBLE);
					break;
				case 1:
					hideLoading();
					if (loginBean != null) {
						// Status "1000" leads to TodayTaskActivity and any other status leads to
						// RegistAndLoginActivity. Either way the launching intent is reused, so
						// its data URI goes along.
						if (loginBean.status.equals("1000")) {
							getIntent().setClass(AuthLoginActivity.this, TodayTaskActivity.class);
						} else {
							CommonUtils.showToast(AuthLoginActivity.this, R.string.connectServerFailed);
							getIntent().setClass(AuthLoginActivity.this, RegistAndLoginActivity.class);
						}
						startActivity(getIntent());
					} else {
						CommonUtils.showToast(AuthLoginActivity.this, R.string.netException);
					}
					break;
				case 3: //登录取消
					hideLoading();
					break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_login: {
				startLogin();
				break;
			}
			case R.id.btn_cancel: {
				authResult.setData("shopapp://shop.example/AuthError?code=0");
				de.greenrobot.event.EventBus.getDefault().post(authResult);

				closeActivity();
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back posts the same code=0 result as cancel and consumes the key, so the default back
		// handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			authResult.setData("shopapp://shop.example/AuthError?code=0");
			de.greenrobot.event.EventBus.getDefault().post(authResult);

			closeActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
