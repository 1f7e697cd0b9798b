/*
 * The in-app browser loads the webUrl extra into an ETWebView, and unless told otherwise first
 * adds the uid, lat and lon query parameters to the URL. Its WebViewClient keeps track of the
 * current URL and the progress bar, keeps web links inside the view and passes other schemes to
 * the system. After each page loads, a script hands the page's description to the view's
 * JavaScript bridge, and the share button reads that text back with getTheDescriptionContent. The
 * back button and the back key step back through the page history before closing the screen.
 */
package cn.ralvitor.ecalendar;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.psea.sdk.PeacockManager;
import cn.ralvitor.ecalendar.common.AdEventTracker;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.EventLogger;
import cn.ralvitor.ecalendar.common.customviews.ETWebView;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.weather.cool.R;

/**
 * The in-app browser.
 * <p>
 * Extras: webUrl (the page), webTitle (the title bar text; the page's own title when empty),
 * iconNetUrl (the picture shared with the page), requireUserid (1: the user's uid is added to
 * the URL), requireLoc (1: the located lat and lon are added), isNeedHandleUrl (false: the URL is
 * loaded exactly as given, without these parameters), and, when opened from the status-bar news
 * item, isFromActionBar with ad_item_id, callbackData and third_stats_click for the click
 * statistics.
 */
public class WebViewActivity extends EFragmentActivity implements View.OnClickListener {
	private ETWebView webView;
	private TextView titleView;
	private ProgressBar progressBar;
	private String webTitle;
	private String iconNetUrl;
	/**
	 * onPageStarted updates this, so sharing sends the page currently shown rather than the first
	 * one loaded.
	 */
	private String currentUrl;

	/** Opens url in this browser (used for the privacy policy page). */
	public static void start(Context context, String url) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("webUrl", url);
		// Starting an activity from a context that is not an activity needs a new task.
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		applyTheme((LinearLayout) findViewById(R.id.ll_root));
		Button backButton = (Button) findViewById(R.id.btn_web_back);
		backButton.setOnClickListener(this);
		findViewById(R.id.btn_web_share).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.tv_web_title);
		progressBar = (ProgressBar) findViewById(R.id.pb_web);
		webView = (ETWebView) findViewById(R.id.wv_web);

		Intent intent = getIntent();
		webTitle = intent.getStringExtra("webTitle");
		iconNetUrl = intent.getStringExtra("iconNetUrl");
		// A missing title shows empty text until onReceivedTitle fills in the page's title.
		titleView.setText(webTitle == null ? "" : webTitle);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				currentUrl = url;
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				// The page's description becomes the text shared with it.
				view.loadUrl("javascript:(function(){var m=document.getElementsByName('description');"
						+ "if(m.length>0){window.etouch_client.dealString(m[0].getAttribute('content'));}})();");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String scheme = Uri.parse(url).getScheme();
				// Returning false lets the WebView load http, https and scheme-less links itself;
				// a link such as "tel:..." goes to an outside app instead.
				if (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
					return false;
				}
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					// No app handles this link; stay on the current page.
				}
				// The link counts as handled even when no app can open it, so the WebView never
				// tries to load that scheme itself.
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (TextUtils.isEmpty(webTitle)) {
					titleView.setText(title);
				}
			}
		});

		if (intent.getBooleanExtra("isFromActionBar", false)) {
			CalendarPreferences prefs = CalendarPreferences.getInstance(this);
			// The statistics below are recorded before the URL is checked, so they count even when
			// the screen closes at once.
			prefs.setActionBarTodayHotIndex(prefs.getActionBarTodayHotIndex() + 1);
			BroadcastUtils.sendBroadcastAction(this, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_clickedActionBarTodayHot");
			AdEventTracker.trackAdClick(this, intent.getIntExtra("ad_item_id", -1), intent.getStringExtra("callbackData"),
					intent.getStringExtra("third_stats_click"));
			EventLogger.logEvent(getApplicationContext(), "start_via_notificationnews");
		}

		String url = intent.getStringExtra("webUrl");
		// With no URL there is nothing to show, and the screen closes before anything is loaded.
		if (TextUtils.isEmpty(url)) {
			finish();
			return;
		}
		// isNeedHandleUrl defaults to true, so the parameters are added unless the caller turns
		// this off.
		if (intent.getBooleanExtra("isNeedHandleUrl", true)) {
			url = addUserParams(url, intent.getIntExtra("requireUserid", 0) == 1, intent.getIntExtra("requireLoc", 0) == 1);
		}
		// currentUrl is set now so that sharing works even before onPageStarted runs.
		currentUrl = url;
		webView.loadUrl(url);
	}

	/** Adds uid (when logged in) and the located lat and lon to the URL's query. */
	private String addUserParams(String url, boolean userId, boolean location) {
		Uri.Builder builder = Uri.parse(url).buildUpon();
		boolean changed = false;
		if (userId) {
			String uid = SyncSettings.getInstance(this).getSyncId();
			if (!TextUtils.isEmpty(uid)) {
				builder.appendQueryParameter("uid", uid);
				changed = true;
			}
		}
		if (location) {
			CalendarSettings settings = CalendarSettings.getInstance(this);
			if (!TextUtils.isEmpty(settings.getLat()) && !TextUtils.isEmpty(settings.getLon())) {
				builder.appendQueryParameter("lat", settings.getLat());
				builder.appendQueryParameter("lon", settings.getLon());
				changed = true;
			}
		}
		return changed ? builder.build().toString() : url;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_web_back) {
			goBackOrClose();
		} else if (id == R.id.btn_web_share) {
			// Without a given title, the text shown in the title bar is used, which may be the
			// page's own title.
			String title = TextUtils.isEmpty(webTitle) ? titleView.getText().toString() : webTitle;
			ShareDialog shareDialog = new ShareDialog(this);
			shareDialog.setShareInfo(title, webView.getTheDescriptionContent(), iconNetUrl == null ? "" : iconNetUrl,
					currentUrl);
			shareDialog.show();
		}
	}

	private void goBackOrClose() {
		// Going back through the page history comes first; the screen closes only when there is no
		// earlier page.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			closeActivity();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is always used here, so the system's default back handling never runs.
			goBackOrClose();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
