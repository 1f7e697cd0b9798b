package cn.ralvitor.ecalendar.common.customviews;
public class ETListView extends android.widget.ListView { public ETListView(android.content.Context c){super(c);} }
