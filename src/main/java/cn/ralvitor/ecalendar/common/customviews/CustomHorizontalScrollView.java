package cn.ralvitor.ecalendar.common.customviews;
public class CustomHorizontalScrollView extends android.widget.HorizontalScrollView { public CustomHorizontalScrollView(android.content.Context c){super(c);} }
