package cn.ralvitor.ecalendar.common.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The app's plain ListView, used by the community feed and feedback lists.
 */
public class ETListView extends ListView {

	public ETListView(Context context) {
		super(context);
	}

	public ETListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ETListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
