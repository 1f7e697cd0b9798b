package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroller with two resting positions, its start (0) and its end (1). MyViewPager
 * asks for the position to decide whether a sideways drag scrolls this view or turns the page.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	public MyHorizontalScrollView(Context context) {
		super(context);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 1 when scrolled past the middle of its range, else 0. */
	public int getCurrentPosition() {
		View child = getChildCount() > 0 ? getChildAt(0) : null;
		int range = child == null ? 0 : child.getWidth() - getWidth();
		if (range <= 0) {
			return 0;
		}
		return getScrollX() * 2 >= range ? 1 : 0;
	}
}
