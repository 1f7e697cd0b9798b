package cn.ralvitor.ecalendar.common.customviews;
public class VideoChromeClient extends android.webkit.WebChromeClient {  }
