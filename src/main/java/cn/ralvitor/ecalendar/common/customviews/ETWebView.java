/*
 * A WebView subclass that puts its own WebViewClient, WebChromeClient and touch listener in front
 * of the ones callers set. It uses them to record how long each URL stays open, to note
 * navigations that follow a touch, and to re-inject a cached script when a page finishes, then
 * forwards each callback. loadUrl sends .apk links to the download service. It appends common
 * query parameters (app info, account token, city) to allowed-host URLs carrying require_id=, and
 * opens other non-http/ftp/javascript schemes through an ACTION_VIEW intent. canGoBack and goBack
 * use the recorded times to skip short-lived history entries. On detach the view hides itself and
 * schedules destroy().
 */
package cn.ralvitor.ecalendar.common.customviews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.ralvitor.ecalendar.common.ByteEncoder;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.JsCachePreferences;
import cn.ralvitor.ecalendar.common.channel.AppInfo;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.log.LogUtil;
import cn.ralvitor.ecalendar.sync.SyncSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import jallalor.mobi.market.download.DownloadMarketService;

public class ETWebView extends WebView {

	private Context context;
	private boolean jsInterfaceAdded;
	protected ETWebViewHelper helper;
	private WebViewClient userWebViewClient = null;
	private OnTouchListener userTouchListener = null;
	private WebChromeClient userChromeClient = null;

	/**
	 * History entries whose recorded time is at or below this many milliseconds are skipped by
	 * canGoBack and goBack; a URL with no recorded time counts as 0 and is skipped too.
	 */
	private final int backThresholdMs = 600; // goBack最大时间差阀值
	/**
	 * Keyed by URL, so a URL visited twice keeps only its latest duration; entries are written in
	 * onPageStarted when the next page begins.
	 */
	private HashMap<String, Long> pageDurations = new HashMap<>(); // 页面驻留时间Map
	private long pageStartTime = 0; // 页面起始时间
	/**
	 * URL of the page that started last; its duration is recorded when the following page starts.
	 */
	private String currentUrl = "";

	public ETWebView(Context context) {
		super(context);
		init(context);
	}

	public ETWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ETWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * All three constructors call this. The internal client and touch listener are passed to super
	 * directly because the overridden setters only store the caller's versions.
	 */
	private void init(Context context) {
		this.context = context;
		jsInterfaceAdded = false;
		helper = new ETWebViewHelper(context);
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(helper, "etouch_client");
		super.setWebViewClient(internalWebViewClient);
		WebSettings settings = getSettings();
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setSupportMultipleWindows(false);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		int currentapiVersion = Build.VERSION.SDK_INT;

		// Settings are gated by SDK level, and any exception is swallowed so the rest of init
		// still runs.
		try {
			settings.setAllowFileAccess(true);
			if (currentapiVersion >= 5) {
				settings.setDatabaseEnabled(true);
			}
			if (currentapiVersion >= 7) {
				settings.setAppCacheEnabled(true);
				settings.setDomStorageEnabled(true);
				settings.setLoadWithOverviewMode(true);
			}
			if (currentapiVersion >= 8) {
				settings.setPluginState(WebSettings.PluginState.ON);
			}
			settings.setUseWideViewPort(false);
			settings.setBuiltInZoomControls(false);
			settings.setSupportZoom(false);
		} catch (Exception e) {
		}

		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		super.setOnTouchListener(internalTouchListener);
	}

	// 追加通用参数
	private String buildCommonParams(Context context, String requestId) {
		// Adds a pair only for each name whose suffix occurs somewhere in requestId, found by
		// plain substring search. Example: requestId "_web_uid,_web_up" gives "wnl_web_uid=<sync
		// id>&wnl_web_up=android", in Hashtable iteration order rather than insertion order.
		AppInfo appinfo = new AppInfo(context);
		Hashtable<String, String> params = new Hashtable<>();
		CalendarSettings settings = CalendarSettings.getInstance(context);
		if (requestId.contains("_web_app-key")) {
			params.put("wnl" + "_web_app-key", "YOUR_APP_KEY");
		}
		if (requestId.contains("_web_channel")) {
			if (appinfo == null)
				appinfo = new AppInfo(context);
			params.put("wnl" + "_web_channel", AppInfo.getChannel(context));
		}
		if (requestId.contains("_web_ver-code")) {
			params.put("wnl" + "_web_ver-code", "" + appinfo.getVersionCode());
		}
		if (requestId.contains("_web_ver-name")) {
			params.put("wnl" + "_web_ver-name", appinfo.getVersionName());
		}

		if (requestId.contains("_web_auth-token")) {
			// The same auth_token the app's own requests carry: {acctk, up, device} encoded.
			SyncSettings account = SyncSettings.getInstance(context);
			JSONObject token = new JSONObject();
			try {
				token.put("acctk", account.getSyncKey());
				token.put("up", "ANDROID");
				token.put("device", account.getSessionId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The JSON text's bytes, in the platform default charset, are passed through
			// ByteEncoder before use as the parameter value.
			params.put("wnl" + "_web_auth-token", ByteEncoder.encode(token.toString().getBytes()));
		}

		if (requestId.contains("_web_uid")) {
			String uid = SyncSettings.getInstance(context).getSyncId();
			params.put("wnl" + "_web_uid", uid);
		}
		if (requestId.contains("_web_up")) {
			params.put("wnl" + "_web_up", "android");
		}
		if (requestId.contains("_web_web_city")) {
			params.put("wnl" + "_web_web_city", settings.getCityKey2());
		}

		StringBuffer fullParams = new StringBuffer();
		Set<String> keys = params.keySet();
		int i = 0;
		for (String keyname : keys) {
			String value = params.get(keyname);
			// Empty values are dropped, and i counts only appended pairs, so the result never
			// starts with or doubles an '&'.
			if (!TextUtils.isEmpty(value)) {
				if (i > 0) {
					fullParams.append("&");
				}
				fullParams.append(keyname);
				fullParams.append("=");
				fullParams.append(value);
				i++;
			}

		}
		return fullParams.toString();
	}

	/**
	 * Returns "" for an empty url. Otherwise it adds "?" when there is no query, or "&" when one
	 * exists unless the url ends in "?". Example: "a?require_id=_web_up" becomes
	 * "a?require_id=_web_up&wnl_web_up=android".
	 */
	private String appendCommonParams(Context context, String url, String requestId) {
		String targetURL = "";
		if (!TextUtils.isEmpty(url)) {
			targetURL = url;
			if (!targetURL.contains("?")) {
				targetURL += "?";
			} else {
				if (!targetURL.endsWith("?")) {
					targetURL += "&";
				}
			}

			targetURL += buildCommonParams(context, requestId);
		}

		return targetURL;
	}

	/**
	 * The flag makes the bridge register once per view, even though every load method calls this.
	 */
	private void injectVideoBridge() {
		if (!jsInterfaceAdded) {
			addJavascriptInterface(new VideoBridge(), "_VideoEnabledWebView");
			jsInterfaceAdded = true;
		}
	}

	/**
	 * Page script calls notifyVideoEnd off the UI thread, so hiding the custom view is posted to
	 * the main looper.
	 */
	public class VideoBridge {
		@JavascriptInterface
		public void notifyVideoEnd() {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (ETWebView.this.videoChromeClient != null) {
						videoChromeClient.onHideCustomView();
					}
				}
			});
		}
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		injectVideoBridge();
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	@Override
	public void loadData(String data, String mimeType, String encoding) {
		injectVideoBridge();
		super.loadData(data, mimeType, encoding);

	}

	@Override
	public void loadUrl(String url) {
		injectVideoBridge();

		// Without a '?' cmpUrl is the lowercased url; with one it is the part before '?' in its
		// original case.
		String cmpUrl = url.toLowerCase();
		int pos = url.indexOf("?");
		if (pos != -1) {
			cmpUrl = url.substring(0, pos);
		}
		// APK links are not loaded in the view; the name after the last '/' and the full url go to
		// the download service.
		if (cmpUrl.endsWith(".apk")) {
			int index = cmpUrl.lastIndexOf("/");
			String apkName = cmpUrl.substring(index + 1);

			DownloadMarketService.enqueueSizedTask(context, 0L, "", apkName, url);
		} else {
			// Parameters are added only for allowed hosts, and only when none is already present,
			// so reloading an augmented URL does not add them twice.
			if (isAllowedHost(url) && url.contains("require_id=") && !url.contains("_web_auth-token=")
					&& !url.contains("_web_app-key=") && !url.contains("_web_channel=")
					&& !url.contains("_web_up=") && !url.contains("_web_ver-code=")
					&& !url.contains("_web_ver-name=") && !url.contains("_web_uid=")
					&& !url.contains("_web_web_city=")) {
				// 追加通用参数
				int start = url.indexOf("require_id=");
				int end = url.length();
				// requestId runs from the first "require_id=" to the end of the url, so any later
				// parameters are included in the substring search.
				String requestId = url.substring(start + "require_id=".length(), end);
				url = appendCommonParams(getContext(), url, requestId);
			} else if (cmpUrl.startsWith("http") || cmpUrl.startsWith("ftp") || cmpUrl.startsWith("javascript")) {
				// pass
			} else {// 处理url里包含的其它schema
				// Other schemes open in an external app; whether or not that succeeds, the view
				// itself loads nothing.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					return;
				} catch (Exception error) {
					return;
				}
			}

			// Reached for http, ftp and javascript URLs, augmented or not.
			super.loadUrl(url);
		}
	}

	/**
	 * Returns true only for http(s) URLs whose host matches an entry of DomainList.domains; a
	 * parse exception or null host leaves it false.
	 */
	private boolean isAllowedHost(String url) {
		boolean canSpreadAuthToken = false;
		if (url.startsWith("http") || url.startsWith("https")) {
			try {
				Uri uri = Uri.parse(url);
				String host = uri.getHost();
				for (int i = 0; i < DomainList.domains.length; i++) {
					if (hostMatchesDomain(host, DomainList.domains[i])) {
						canSpreadAuthToken = true;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		LogUtil.debug("checkHost:" + canSpreadAuthToken);
		return canSpreadAuthToken;
	}

	/**
	 * A leading dot matches the bare domain and its subdomains; without it, the exact host or any
	 * subdomain matches. Example: ".example.com" and "example.com" both accept "a.example.com" and
	 * "example.com" but reject "badexample.com".
	 */
	private static boolean hostMatchesDomain(String host, String domain) {
		if (host == null || TextUtils.isEmpty(domain)) {
			return false;
		}
		String h = host.toLowerCase();
		String d = domain.toLowerCase();
		if (d.startsWith(".")) {
			return h.endsWith(d) || h.equals(d.substring(1));
		}
		return h.equals(d) || h.endsWith("." + d);
	}

	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		injectVideoBridge();
		super.loadUrl(url, additionalHttpHeaders);

	}

	@Override
	public boolean canGoBack() {
		// Walks back from the entry before the current one while entries are short-lived; index
		// ends at the oldest skipped entry. Example: [A 2000ms, B 300ms, C current] ends with
		// index 1, so the result is true; with A at 100ms index reaches 0 and the result is false.
		boolean canGoBack = super.canGoBack();
		if(canGoBack) {
			WebBackForwardList history = copyBackForwardList();
			int index = history.getCurrentIndex();
			for(int i = index - 1; i >= 0; i--) {
				String goBackUrl = history.getItemAtIndex(i).getUrl();
				long pageTime = pageDurations.containsKey(goBackUrl) ? pageDurations.get(goBackUrl) : 0;
				if (pageTime > backThresholdMs) {
					break;
				}
				index = i;
			}
			if (index - 1 < 0) {
				canGoBack =  false;
			}
		}

		return canGoBack;
	}

	public String getTheDescriptionContent() {
		if (helper != null) {
			return helper.shareContent;
		}
		return "";
	}
	/**
	 * 调回退按钮时 获取回退的webview的标题
	 */
	public String getTheTitleWhenGoBack() {
		String title = "";
		WebBackForwardList history = copyBackForwardList();
		int index = history.getCurrentIndex();
		int size = history.getSize();
		if (size > index) {
			title = history.getItemAtIndex(index).getTitle();
		}
		return title;
	}
	@Override
	public void goBack() {
		// 寻找goBack“正确”的goBackOrForward位置
		WebBackForwardList history = copyBackForwardList();
		int index = history.getCurrentIndex();
		int i;
		// Stops at the nearest earlier entry above the threshold; i ends at -1 if there is none,
		// and then no navigation happens.
		for (i = index - 1; i >= 0; i--) {
			String goBackUrl = history.getItemAtIndex(i).getUrl();
			long pageTime = pageDurations.containsKey(goBackUrl) ? pageDurations.get(goBackUrl) : 0;
			if (pageTime > backThresholdMs) {
				break;
			}
		}

		if (i >= 0) {
			// A negative offset jumps over the skipped entries, e.g. from C at 2 to A at 0 is
			// goBackOrForward(-2).
			goBackOrForward(i - index);
		}

		// Both chrome clients are given the title read from a fresh history copy after the jump is
		// requested.
		if (userChromeClient != null) {
			userChromeClient.onReceivedTitle(this, getTheTitleWhenGoBack());
		}
		if (videoChromeClient != null) {
			videoChromeClient.onReceivedTitle(this, getTheTitleWhenGoBack());
		}
	}

	/**
	 * On a new thread, refetches the script only once the stored expiry time has passed and saves
	 * it with a 24-hour expiry; an empty response keeps the old script and expiry.
	 */
	private void fetchScriptIfExpired() {
		new Thread() {

			@Override
			public void run() {
				JsCachePreferences jsCache = JsCachePreferences.getInstance(getContext());
				if (System.currentTimeMillis() >= jsCache.getScriptExpireTime()) {
					String responseString = HttpManager.getInstance().get(
							"http://static.calendar.example/apis/toolkit.js");
					if (!TextUtils.isEmpty(responseString)) {
						jsCache.saveScript(System.currentTimeMillis()
								+ 1000 * 60 * 60 * 24,
								responseString);
					}
				}
			}

		}.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Clearing retryCounts resets the per-URL injection limit; destroy is posted after the
		// zoom-controls timeout rather than run at once.
		setVisibility(View.GONE);
		retryCounts.clear();
		super.onDetachedFromWindow();
		try {
			long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
			postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						destroy();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, zoomControlsTimeout);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.GONE) {
			try {
				// onPause and onResume are reached by reflection and failures are ignored;
				// pauseTimers and resumeTimers still run and affect every WebView in the process.
				WebView.class.getMethod("onPause").invoke(this);
			} catch (Exception e) {
			}
			pauseTimers();
		} else if (visibility == View.VISIBLE) {
			try {
				WebView.class.getMethod("onResume").invoke(this);
			} catch (Exception e) {
			}
			resumeTimers();
		}
	}

	private boolean needRemoveAd;
	private String removeAdScript = "";
	/**
	 * The cached script body sits inside single quotes as the innerHTML of a script element
	 * appended to body.
	 */
	private String scriptPrefix = "javascript:(function() {var hm = document.createElement(\"script\");hm.innerHTML = '";
	private String scriptSuffix = "';document.getElementsByTagName(\"body\")[0].appendChild(hm);})();";

	public void setIsNeedLoadRemoveAdJs(boolean needRemoveAd) {
		this.needRemoveAd = needRemoveAd;
		if (needRemoveAd) {
			// The fetch runs in the background, so removeAdScript uses whatever script is cached
			// now; a fresh download only takes effect on a later call.
			fetchScriptIfExpired();
			removeAdScript = scriptPrefix
					+ JsCachePreferences.getInstance(getContext()).getScript() + scriptSuffix;
		}
	}

	/**
	 * ACTION_DOWN sets touchPending so shouldOverrideUrlLoading can credit the next navigation to
	 * the user. Without a caller listener it returns false so normal WebView touch handling
	 * continues.
	 */
	private OnTouchListener internalTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchPending = true;
			}
			if (userTouchListener != null) {
				return userTouchListener.onTouch(v, event);
			}
			return false;
		}
	};

	@Override
	public void setOnTouchListener(OnTouchListener listener) {
		this.userTouchListener = listener;
	}

	/**
	 * Counts script injections per URL; cleared on detach.
	 */
	private Hashtable<String, Integer> retryCounts = new Hashtable<String, Integer>();

	private WebViewClient internalWebViewClient = new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			// Injects the script at most 5 times per URL, counted across reloads, before the
			// caller's client is notified.
			if (needRemoveAd) {
				int count = 0;
				if (retryCounts.containsKey(url)) {
					count = retryCounts.get(url);
				}
				if (count < 5) {
					retryCounts.put(url, count + 1);
					view.loadUrl(removeAdScript);
				}
			}
			if (userWebViewClient != null) {
				userWebViewClient.onPageFinished(view, url);
			} else {
				super.onPageFinished(view, url);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// 记录上一个页面的驻留时间
			if (pageStartTime == 0) {
				pageStartTime = System.currentTimeMillis();
			}

			// On the first page currentUrl is empty, so nothing is recorded; later, the previous
			// URL gets the current time minus its start time.
			if (!TextUtils.isEmpty(currentUrl)) {
				pageDurations.put(currentUrl, System.currentTimeMillis() - pageStartTime);
			}

			pageStartTime = System.currentTimeMillis();
			currentUrl = url;
			if (userWebViewClient != null) {
				userWebViewClient.onPageStarted(view, url, favicon);
			} else {
				super.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (userWebViewClient != null) {
				userWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
			} else {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The first navigation after a touch sets userNavigated permanently; touchPending is
			// cleared on every navigation so a later script-driven redirect is not credited.
			if(!userNavigated && touchPending){
				userNavigated = true;
			}
			touchPending = false;
			if (userWebViewClient != null) {
				return userWebViewClient.shouldOverrideUrlLoading(view, url);
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}
	};

	@Override
	public void setWebViewClient(WebViewClient client) {
		this.userWebViewClient = client;
	}

	private VideoChromeClient videoChromeClient;

	@Override
	public void setWebChromeClient(WebChromeClient client) {
		// A VideoChromeClient is kept apart from other clients, but each one is also passed to
		// super, so the last one set is the active client.
		if (client instanceof VideoChromeClient) {
			videoChromeClient = (VideoChromeClient) client;
		} else {
			userChromeClient = client;
		}

		super.setWebChromeClient(client);
	}

	public boolean userNavigated = false;//用户点击产生的页面跳转
	public boolean touchPending = false;

}
