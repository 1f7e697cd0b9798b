package cn.ralvitor.ecalendar.common.customviews;
public class GridViewInScrollView extends android.widget.GridView { public GridViewInScrollView(android.content.Context c){super(c);} }
