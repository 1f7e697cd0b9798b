package cn.ralvitor.ecalendar.common.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.common.EventLogger;
import cn.ralvitor.ecalendar.tools.weather.Today24HourView;

/**
 * The horizontal scroller of the weather charts. It passes its position to a linked 24-hour
 * chart (which moves its marker with it), keeps a linked label row in place while the content
 * scrolls, spreads a leftover width evenly on both sides when the content is narrower than the
 * screen, and logs one "scroll" event per drag for the page it sits on.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {
	private Today24HourView hourChart;
	private LinearLayout pinnedLayout;
	private String pageName;
	private String itemName;
	private boolean dragLogged = false;

	public CustomHorizontalScrollView(Context context) {
		super(context);
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Extra width to spread on both sides of the content; 0 for none. */
	public void setDelaWidth(int width) {
		int half = Math.max(0, width) / 2;
		setPadding(half, getPaddingTop(), half, getPaddingBottom());
	}

	public void setLinkedViews(Today24HourView chart, LinearLayout layout) {
		this.hourChart = chart;
		this.pinnedLayout = layout;
	}

	/** The page and item names the scroll event is logged under. */
	public void setPageInfo(String pageName, String itemName) {
		this.pageName = pageName;
		this.itemName = itemName;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (hourChart != null) {
			View child = getChildCount() > 0 ? getChildAt(0) : null;
			int range = child == null ? 0 : child.getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight());
			hourChart.setScroll(l, Math.max(1, range));
		}
		if (pinnedLayout != null && isInside(pinnedLayout)) {
			pinnedLayout.setTranslationX(l);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			dragLogged = false;
		} else if (action == MotionEvent.ACTION_MOVE && !dragLogged && pageName != null) {
			dragLogged = true;
			EventLogger.logEvent(getContext(), EventLogger.buildEventId(pageName, "scroll", itemName));
		}
		return super.onTouchEvent(ev);
	}

	private boolean isInside(View view) {
		ViewParent parent = view.getParent();
		while (parent != null) {
			if (parent == this) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}
}
