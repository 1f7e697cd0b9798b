package cn.ralvitor.ecalendar.common;
public class ConfirmDialog extends android.app.Dialog { public ConfirmDialog(android.content.Context c){super(c);} }
