package cn.ralvitor.ecalendar.common.customviews;
public class ETIconTextView extends android.widget.TextView { public ETIconTextView(android.content.Context c){super(c);} }
