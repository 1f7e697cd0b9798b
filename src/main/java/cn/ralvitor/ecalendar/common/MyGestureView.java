package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Swipe-to-close container. A drag to the right moves the content with the finger; released past
 * the threshold (or flung right) the content slides out and the listener's onGesture runs,
 * otherwise it slides back. The threshold is width / (scale + 1): scale 1 needs half the width,
 * scale 3 a quarter.
 */
public class MyGestureView extends FrameLayout {

	public interface GestureListener {
		void onGesture();
	}

	public interface ScrollChangeListener {
		/** idle is true when the content is at rest. */
		void onScrollStateChanged(boolean idle);
	}

	private Scroller scroller;
	private int touchSlop;
	private int minFlingVelocity;
	private VelocityTracker velocityTracker;
	private float downX, downY, lastX;
	private boolean dragging = false;
	private boolean enabled = true;
	private boolean closing = false;
	private int scale = 1;
	private boolean idle = true;
	private GestureListener gestureListener;
	private ScrollChangeListener scrollListener;

	public MyGestureView(Context context) {
		super(context);
		init(context);
	}

	public MyGestureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 8;
	}

	public void setAsGestureViewScale(int scale) {
		this.scale = scale < 1 ? 1 : scale;
	}

	public void setGestureViewEnable(boolean enable) {
		this.enabled = enable;
	}

	public void setMyGestureViewChanged(GestureListener l) {
		this.gestureListener = l;
	}

	public void setMyGestureViewScrollStateChanged(ScrollChangeListener l) {
		this.scrollListener = l;
	}

	/** Puts the content back in place at once. */
	public void reset() {
		scroller.abortAnimation();
		closing = false;
		dragging = false;
		scrollTo(0, 0);
		notifyScrollState(true);
	}

	private void notifyScrollState(boolean idle) {
		// Told only on a change of state.
		if (idle == this.idle) {
			return;
		}
		this.idle = idle;
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(idle);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!enabled || closing) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			// Only a rightward drag that is mostly horizontal is taken over.
			if (dx > touchSlop && Math.abs(dx) > Math.abs(dy) * 2) {
				dragging = true;
				lastX = ev.getX();
				notifyScrollState(false);
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!enabled || closing) {
			return super.onTouchEvent(ev);
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && ev.getX() - downX > touchSlop) {
				dragging = true;
				notifyScrollState(false);
			}
			if (dragging) {
				int target = (int) (getScrollX() - (ev.getX() - lastX));
				// The content never moves left of its resting place.
				scrollTo(Math.min(0, target), 0);
				lastX = ev.getX();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				velocityTracker.computeCurrentVelocity(1000);
				float vx = velocityTracker.getXVelocity();
				int moved = -getScrollX();
				int threshold = getWidth() / (scale + 1);
				if (moved > threshold || vx > minFlingVelocity) {
					closing = true;
					scroller.startScroll(getScrollX(), 0, -(getWidth() - moved), 0, 250);
				} else {
					scroller.startScroll(getScrollX(), 0, moved, 0, 200);
				}
				invalidate();
			}
			dragging = false;
			velocityTracker.recycle();
			velocityTracker = null;
			return true;
		default:
			return true;
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		} else if (closing) {
			closing = false;
			if (gestureListener != null) {
				gestureListener.onGesture();
			}
		} else if (!dragging && getScrollX() == 0) {
			notifyScrollState(true);
		}
	}
}
