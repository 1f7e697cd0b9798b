/*
 * Shows a help page inside an embedded web view, under a themed header with a back button.
 * onCreate inflates the layout, configures the web view's settings and client, then loads the
 * page. The on-screen back button and the hardware back key both go through goBackOrClose. The
 * user first steps back through pages visited in the web view and only leaves the screen once no
 * history remains.
 */
package cn.ralvitor.ecalendar.tools.history;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.weather.cool.R;

@SuppressLint("NewApi")
@TargetApi(8)
public class HelpActivity extends EFragmentActivity implements View.OnClickListener {
	private Button backButton;
	private WebView webView;
	private LinearLayout rootLayout;

	@Override
	public void onClick(View v) {
		if (v == backButton) {
    			goBackOrClose();
		}
	}

	// Navigates back inside the web view, or closes the screen when there is no history.
	private void goBackOrClose() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			closeActivity();
		}
	}

	@SuppressLint("NewApi")
	@TargetApi(7)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		rootLayout = (LinearLayout) findViewById(R.id.root_layout);
		applyTheme(rootLayout);
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Each setter below is gated by the API level that introduced it (ECLAIR is 5, ECLAIR_MR1
        // is 7, FROYO is 8). Because of the try block, an exception from any of them skips the
        // remaining settings but still lets the page load.
        try {
        	webView.getSettings().setAllowFileAccess(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            	webView.getSettings().setDatabaseEnabled(true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            	webView.getSettings().setAppCacheEnabled(true);
            	webView.getSettings().setDomStorageEnabled(true);
			}
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
            	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			}
		} catch (Exception e) {
		}

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		// Every override only defers to the default. Having a client set at all keeps link
		// navigation inside this web view, which is what gives goBackOrClose a history to step
		// through.
		webView.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

		});
		webView.loadUrl("http://www.help.example/s_html/question.html");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBackOrClose();
			// Returning true consumes the back key, so the default handling does not also close
			// the screen while web history remains.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
