package cn.ralvitor.ecalendar.tools.notice;
public class MyListView extends android.widget.ListView { public MyListView(android.content.Context c){super(c);} }
