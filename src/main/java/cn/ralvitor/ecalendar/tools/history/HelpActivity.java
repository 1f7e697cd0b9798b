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
	private Button back_btn;
	private WebView help_wv;
	private LinearLayout root;

	@Override
	public void onClick(View v) {
		// The on-screen back button and the hardware back key share one path, so both step back
		// through web history before closing.
		if (v == back_btn) {
    			setTranslucentStatusBar();
		}
	}

	// Navigates back inside the web view, or closes the screen when there is no history.
	private void setTranslucentStatusBar() {
		if (help_wv.canGoBack()) {
			help_wv.goBack();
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
		root = (LinearLayout) findViewById(R.id.root_layout);
		applyTheme(root);
		back_btn = (Button) findViewById(R.id.btn_back);
		back_btn.setOnClickListener(this);
		help_wv = (WebView) findViewById(R.id.webView1);
		help_wv.getSettings().setJavaScriptEnabled(true);
        help_wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Any exception from these setters is swallowed so the page still loads, but a throw skips
        // every setter after it.
        try {
        	help_wv.getSettings().setAllowFileAccess(false);
            // These API level checks keep each setter off platform versions older than the one it
            // first appeared in.
            if (Build.VERSION.SDK_INT >= 5) {
            	help_wv.getSettings().setDatabaseEnabled(true);
            }
            if (Build.VERSION.SDK_INT >= 7) {
            	help_wv.getSettings().setAppCacheEnabled(true);
            	help_wv.getSettings().setDomStorageEnabled(true);
			}
            if (Build.VERSION.SDK_INT >=8){
            	help_wv.getSettings().setPluginState(WebSettings.PluginState.ON);
			}
		} catch (Exception e) {
		}

		help_wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		help_wv.setWebViewClient(new WebViewClient(){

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
		help_wv.loadUrl("http://www.help.example/s_html/question.html");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so the screen only closes once the web view has no page left
		// to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setTranslucentStatusBar();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
