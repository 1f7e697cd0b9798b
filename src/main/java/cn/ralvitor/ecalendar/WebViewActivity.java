package cn.ralvitor.ecalendar;
public class WebViewActivity extends android.app.Activity {  }
