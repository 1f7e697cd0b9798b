package cn.ralvitor.ecalendar.common.customviews;

import android.webkit.WebChromeClient;

/**
 * Marks the chrome client that plays page videos full screen. ETWebView keeps it apart from other
 * chrome clients so it can close a full-screen video when the page's player ends
 * (onHideCustomView) and pass it the page title on back navigation.
 */
public class VideoChromeClient extends WebChromeClient {
}
