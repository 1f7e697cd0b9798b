/*
 * Hosts a content view from the subclass between a header and a footer, each headerHeight tall and
 * kept out of view by negative top and bottom padding, and reveals them by scrolling this layout
 * itself: a negative scrollY shows the header, a positive one the footer. onInterceptTouchEvent
 * and onTouchEvent share downY, lastY, beingDragged, direction and state. Once a vertical drag
 * past the touch slop starts at an edge the subclass reports ready, pullEvent follows the finger,
 * and release either snaps back or enters STATE_REFRESHING and calls the listener. The Scroller
 * animates every snap through computeScroll, and the owner must call onRefreshComplete to leave
 * the refreshing state.
 */
package cn.ralvitor.ecalendar.tools.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

/**
 * A vertical container holding a scrollable view between a header and a footer that sit just
 * outside its bounds (negative padding). Dragging down at the top of the content or up at its end
 * reveals them; released past their height it refreshes and tells the OnRefreshListener, and
 * onRefreshComplete() hides them again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		void onPullDownToRefresh();

		void onPullUpToRefresh();
	}

	/** Finger distance per pixel of reveal. */
	private static final float FRICTION = 2.0f;

	/**
	 * States go RESET to PULLING when a drag starts, PULLING to RELEASE once the reveal reaches
	 * headerHeight and back below it, RELEASE to REFRESHING on lift, and any state to RESET on a
	 * short release or onRefreshComplete.
	 */
	private static final int STATE_RESET = 0;
	private static final int STATE_PULLING = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	protected T refreshableView;
	private PullToRefreshHeader header;
	private PullToRefreshHeader footer;
	private int headerHeight;
	private int touchSlop;
	private float downY;
	private float lastY;
	/**
	 * True from startDrag until the finger lifts, the gesture is cancelled or a refresh completes;
	 * while true this layout, not the content, takes the moves.
	 */
	private boolean beingDragged = false;
	/** 1 while pulling down (header), -1 while pulling up (footer). */
	private int direction = 0;
	private int state = STATE_RESET;
	private boolean disableScrollingWhileRefreshing = true;
	private OnRefreshListener onRefreshListener;
	private Scroller scroller;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/** Makes the view that scrolls between the header and the footer. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the content shows its first row, so a drag down reveals the header. */
	protected abstract boolean isReadyForPullDown();

	/** True when the content shows its last row, so a drag up reveals the footer. */
	protected abstract boolean isReadyForPullUp();

	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		// Moves shorter than the system touch slop count as taps, not drags.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scroller = new Scroller(context, new DecelerateInterpolator());
		// Also the pull distance needed to arm a refresh.
		headerHeight = CommonUtils.dipToPx(context, 60.0f);
		String release = context.getString(R.string.pull_to_refresh_release_down);
		String pull = context.getString(R.string.pull_to_refresh_pull_label_down);
		String refreshing = context.getString(R.string.pull_to_refresh_refreshing_label);
		header = new PullToRefreshHeader(context, 1, release, pull, refreshing);
		footer = new PullToRefreshHeader(context, 1, release, pull, refreshing);
		refreshableView = createRefreshableView(context, attrs);
		// Children go header, content, footer; the content has zero height and weight 1, so it
		// fills exactly the layout's height.
		addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
		addView(refreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
		// The negative paddings push the header above and the footer below the visible area until
		// the layout scrolls.
		setPadding(0, -headerHeight, 0, -headerHeight);
	}

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/** When true (the default) the content does not scroll while a refresh runs. */
	public void setDisableScrollingWhileRefreshing(boolean disable) {
		disableScrollingWhileRefreshing = disable;
	}

	public boolean isRefreshing() {
		return state == STATE_REFRESHING;
	}

	/** Ends a refresh: the header or footer slides back out of sight. */
	public void onRefreshComplete() {
		// Acts only when not already reset, so repeated calls don't restart the snap-back
		// animation.
		if (state != STATE_RESET) {
			state = STATE_RESET;
			beingDragged = false;
			header.reset();
			footer.reset();
			smoothScrollTo(0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While refreshing with scrolling disabled, every event is taken from the content and
		// swallowed by onTouchEvent, so the list can't move.
		if (state == STATE_REFRESHING && disableScrollingWhileRefreshing) {
			return true;
		}
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// At the end of a gesture the drag is cleared and the child still receives the up or
		// cancel.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			beingDragged = false;
			return false;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			// lastY is not updated on later moves here, so dy below is measured from the down
			// point.
			downY = lastY = event.getY();
			beingDragged = false;
		} else if (action == MotionEvent.ACTION_MOVE && !beingDragged && state != STATE_REFRESHING) {
			float dy = event.getY() - lastY;
			// Example: with a slop of 16 px, a move 20 px below the down point while the list is
			// at its top starts a header pull; the same move away from the top goes to the
			// content.
			if (Math.abs(dy) > touchSlop) {
				if (dy > 0 && isReadyForPullDown()) {
					startDrag(event, 1);
				} else if (dy < 0 && isReadyForPullUp()) {
					startDrag(event, -1);
				}
			}
		}
		// Returning true takes the rest of the gesture from the child, which receives a cancel,
		// and sends it to onTouchEvent.
		return beingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (state == STATE_REFRESHING && disableScrollingWhileRefreshing) {
			return true;
		}
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Consuming the down keeps later moves coming here when no child took them; away
				// from both edges the event is left to others.
				if (isReadyForPullDown() || isReadyForPullUp()) {
					downY = lastY = event.getY();
					return true;
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				// A drag can also start here, when events reach this view directly because no
				// child consumed the down.
				if (!beingDragged && state != STATE_REFRESHING) {
					float dy = event.getY() - downY;
					if (dy > touchSlop && isReadyForPullDown()) {
						startDrag(event, 1);
					} else if (dy < -touchSlop && isReadyForPullUp()) {
						startDrag(event, -1);
					}
				}
				if (beingDragged) {
					lastY = event.getY();
					pullEvent();
					return true;
				}
				return false;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (beingDragged) {
					beingDragged = false;
					// Released while armed starts the refresh; otherwise the layout snaps back and
					// hides header and footer.
					if (state == STATE_RELEASE) {
						setRefreshingInternal();
					} else {
						state = STATE_RESET;
						smoothScrollTo(0);
					}
					return true;
				}
				return false;
		}
		return false;
	}

	private void startDrag(MotionEvent event, int dir) {
		beingDragged = true;
		direction = dir;
		// Re-basing downY where the drag starts keeps the slop distance out of the reveal, so the
		// header appears from zero.
		downY = event.getY();
		lastY = downY;
		state = STATE_PULLING;
	}

	private void pullEvent() {
		int distance;
		if (direction == 1) {
			// A header pull clamps to zero or less, so moving back above the start point can't
			// show the footer; the footer branch clamps the other way. Example: with headerHeight
			// 120 px and the finger 240 px below downY, round(-240 / 2) = -120 reaches
			// headerHeight and arms the refresh.
			distance = Math.round(Math.min(downY - lastY, 0) / FRICTION);
		} else {
			distance = Math.round(Math.max(downY - lastY, 0) / FRICTION);
		}
		scrollTo(0, distance);
		PullToRefreshHeader shown = direction == 1 ? header : footer;
		// The header or footer text changes only on a state change, not on every move.
		if (Math.abs(distance) >= headerHeight) {
			if (state != STATE_RELEASE) {
				state = STATE_RELEASE;
				shown.showReleaseState();
			}
		} else if (state != STATE_PULLING) {
			state = STATE_PULLING;
			shown.showPullState();
		}
	}

	private void setRefreshingInternal() {
		state = STATE_REFRESHING;
		// The shown header or footer is parked fully in view while the refresh runs.
		if (direction == 1) {
			header.showRefreshingState();
			smoothScrollTo(-headerHeight);
		} else {
			footer.showRefreshingState();
			smoothScrollTo(headerHeight);
		}
		// The state is set before the listener runs, so isRefreshing is already true inside the
		// callback.
		if (onRefreshListener != null) {
			if (direction == 1) {
				onRefreshListener.onPullDownToRefresh();
			} else {
				onRefreshListener.onPullUpToRefresh();
			}
		}
	}

	private void smoothScrollTo(int y) {
		// Stopping any running animation makes the new one start from the current scroll position;
		// it lasts 300 ms.
		scroller.forceFinished(true);
		scroller.startScroll(0, getScrollY(), 0, y - getScrollY(), 300);
		// The redraw leads to computeScroll, which drives the animation.
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Each frame applies the animated offset and asks for another frame until the Scroller
		// finishes.
		if (scroller.computeScrollOffset()) {
			scrollTo(0, scroller.getCurrY());
			postInvalidate();
		}
	}
}
