/*
 * Supplies a plain ListView as the content and decides from its first and last child positions
 * whether it sits at its top or bottom edge, which PullToRefreshBase uses to allow a header or
 * footer pull.
 */
package cn.ralvitor.ecalendar.tools.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * A ListView that refreshes when pulled down past its first row or up past its last.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		listView.setVerticalFadingEdgeEnabled(false);
		return listView;
	}

	@Override
	protected boolean isReadyForPullDown() {
		Adapter adapter = refreshableView.getAdapter();
		// With no adapter or no rows both edges count as reached, so either pull works on an empty
		// list.
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		if (refreshableView.getFirstVisiblePosition() > 0) {
			return false;
		}
		View first = refreshableView.getChildAt(0);
		// The first row must be fully shown below the top padding; a null child means nothing is
		// laid out yet.
		return first == null || first.getTop() >= refreshableView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		Adapter adapter = refreshableView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		int count = refreshableView.getCount();
		int lastVisible = refreshableView.getLastVisiblePosition();
		if (lastVisible < count - 1) {
			return false;
		}
		// The child index counts from the first visible row: with 20 rows and rows 12 to 19 shown,
		// row 19 is child 7.
		View last = refreshableView.getChildAt(lastVisible - refreshableView.getFirstVisiblePosition());
		return last == null || last.getBottom() <= refreshableView.getHeight() - refreshableView.getPaddingBottom();
	}
}
