/*
 * Shows the user protocol page in an ETWebView and keeps the user on that page. Links it navigates
 * to open in WebViewActivity instead, and a load error shows a no-data panel that reloads the page
 * when tapped.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.customviews.ETWebView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

public class UserProtocolActivity extends EFragmentActivity implements
		View.OnClickListener {
	private ETWebView webView;
	private LinearLayout llRoot;
	private Button btnBack;
	private LinearLayout llNoData;

	private void initViews() {
		llRoot = (LinearLayout) findViewById(R.id.ll_root);
		applyTheme(llRoot);
		btnBack = (Button) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		webView = (ETWebView) findViewById(R.id.etwebview_user);

		llNoData = (LinearLayout) findViewById(R.id.ll_nodata);
		llNoData.setOnClickListener(this);

		webView.setWebViewClient(new WebViewClient() {

			public void onPageFinished(WebView view, String url) {
				// After every page load, passes the content attribute of the first element named
				// description to etouch_client.dealString.
				view.loadUrl("javascript:window.etouch_client.dealString(document.getElementsByName('description')[0].getAttribute('content'));");
				super.onPageFinished(view, url);
			}

			public void onReceivedError(WebView webview, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(webview, errorCode, description,
						failingUrl);
				// The panel stays visible until tapped, when onClick hides it and reloads.
				llNoData.setVisibility(View.VISIBLE);
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = new Intent(UserProtocolActivity.this,
						WebViewActivity.class);
				intent.putExtra("webUrl", url);
				startActivity(intent);
				// Returning true stops the web view from following the link itself.
				return true;
			}
		});
		webView.loadUrl(CommonUtils.getProtocolUrl(this));
	}

	public void onClick(View v) {
		if (v == btnBack)
			finish();
		else if (v == llNoData) {
			llNoData.setVisibility(View.GONE);
			webView.loadUrl(CommonUtils.getProtocolUrl(this));
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_protocol);
		initViews();
	}
}
