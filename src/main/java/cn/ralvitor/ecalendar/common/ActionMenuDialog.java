package cn.ralvitor.ecalendar.common;
public class ActionMenuDialog extends android.app.Dialog { public ActionMenuDialog(android.content.Context c){super(c);} }
