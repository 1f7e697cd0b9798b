package cn.ralvitor.ecalendar.common.customviews;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * The "etouch_client" JavaScript bridge of ETWebView. A page hands over its description (dealString) as the text to share,
 * which the web screen's share action reads back.
 */
public class ETWebViewHelper {
	public String shareContent = "";

	public ETWebViewHelper(Context context) {
	}

	@JavascriptInterface
	public void dealString(String content) {
		shareContent = content == null ? "" : content;
	}
}
