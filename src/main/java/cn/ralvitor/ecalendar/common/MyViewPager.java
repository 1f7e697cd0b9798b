/*
 * A ViewPager that takes a drag only once it is classed as horizontal. Each gesture is classed
 * once after it passes the touch slop: 0 undecided, 1 vertical or declined, 2 horizontal paging, 3
 * horizontal but left to the linked MyHorizontalScrollView. Only state 2 is intercepted or handled
 * as paging, and setIsCanScroll(false) turns state 2 into 1.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class MyViewPager extends ViewPager {

	private int touchSlop;
	private int gestureState = 0;

	private float lastX;
	private float lastY;
	private MyHorizontalScrollView scrollView;
	private boolean canScroll = true;

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration config = ViewConfiguration.get(context);
		// The platform slop is reduced by 5px so gestures are classed a little sooner; for
		// example, 24 becomes 19.
		touchSlop = config.getScaledTouchSlop() - 5;
	}

	private void recordDownPosition(MotionEvent e) {
		lastX = e.getX();
		lastY = e.getY();
		// Each ACTION_DOWN resets the state, so classification starts fresh for every gesture.
		gestureState = 0;
	}

	private void detectGesture(MotionEvent e) {
		final float curX = e.getX();
		final float curY = e.getY();
		// Only the undecided state is evaluated, so a gesture keeps its first classification until
		// the next down.
		if (gestureState == 0) {
			final int xDiffAbs = (int) Math.abs(curX - lastX);
			final int xDiff = (int) (curX - lastX);
			final int yDiffAbs = (int) Math.abs(curY - lastY);
			if (xDiffAbs > touchSlop && yDiffAbs < touchSlop) {
				gestureState = 2;
				if (scrollView == null) {
					return;
				}
				// On page 0, a rightward drag while the scroll view is at position 1, or a
				// leftward drag at position 0, becomes state 3 and is not taken by the pager.
				if (getCurrentItem() == 0) {
					if (xDiff > 0 && scrollView.getCurrentPosition() == 1) {
						gestureState = 3;
					} else if (xDiff < 0 && scrollView.getCurrentPosition() == 0) {
						gestureState = 3;
					}
				}
			} else if (xDiffAbs < touchSlop && yDiffAbs > touchSlop) {
				gestureState = 1;
			} else {
				// A move where both or neither axis passes the slop stays undecided and is retried
				// on the next move.
				gestureState = 0;
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			recordDownPosition(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			detectGesture(ev);
			// Any move other than a horizontal drag returns false, so ViewPager's own interception
			// never runs for it.
			if (gestureState == 2) {
				if (!canScroll) {
					gestureState = 1;
					return false;
				}
				return true;
			} else {
				return false;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			recordDownPosition(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			detectGesture(ev);
			if (gestureState == 2) {
				if (!canScroll) {
					gestureState = 1;
					return false;
				}
				return super.onTouchEvent(ev);
			} else {
				return false;
			}
		}
		return super.onTouchEvent(ev);
	}

	public void setIsCanScroll(boolean isCanScroll){
		this.canScroll = isCanScroll;
	}

	public void setMyHorizontalScrollView(MyHorizontalScrollView scrollView) {
		this.scrollView = scrollView;
	}

}
