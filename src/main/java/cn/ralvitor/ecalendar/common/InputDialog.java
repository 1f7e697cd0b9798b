package cn.ralvitor.ecalendar.common;
public class InputDialog extends android.app.Dialog { public InputDialog(android.content.Context c){super(c);} }
