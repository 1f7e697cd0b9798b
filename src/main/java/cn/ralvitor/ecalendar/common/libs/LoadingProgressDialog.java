package cn.ralvitor.ecalendar.common.libs;
public class LoadingProgressDialog extends android.app.Dialog { public LoadingProgressDialog(android.content.Context c){super(c);} }
