/*
 * Shows every view of a BaseAdapter as a direct child, with no scrolling or view recycling.
 * setAdapter stores the adapter and rebuilds the children at once, and populateViews can be called
 * again to rebuild them.
 */
package cn.ralvitor.ecalendar.tools.task;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public class CustomLinearLayout extends LinearLayout {
	private BaseAdapter adapter;

	public CustomLinearLayout(Context context) {
		super(context);
	}

	public CustomLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * An adapter must be set first. Each call drops all children and asks the adapter for fresh
	 * views, passing no convertView.
	 */
	public void populateViews() {
		removeAllViews();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			addView(adapter.getView(i, null, null), i);
		}
	}

	public BaseAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		populateViews();
	};
}
