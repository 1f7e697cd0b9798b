/*
 * Lets the user pull the content down to reveal a header placed above the top edge and so start a
 * refresh. The layout scrolls itself to a negative Y to show the header; state 0 is idle and -1 is
 * refreshing. A drag begins only after the first vertical move passes the touch slop, and while
 * idle only if the bound pager, list or scroll view is at its top. On release, the Scroller
 * animates to the position for the resulting state, and finishScroll then resets the labels and
 * fires onRefresh once.
 */
package cn.ralvitor.ecalendar.common.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import cn.ralvitor.ecalendar.common.VerticalPagerView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.pull.PullToRefreshHeader;
import cn.weather.cool.R;

public class PullToRefreshRelativeLayout extends RelativeLayout {

	private boolean canPullToRefresh = true;
	private int touchSlop;
	private int measuredWidth;
	private int measuredHeight;
	private float startX;
	private float startY;
	/**
	 * The scroll Y at the moment the drag began; move positions are computed from it plus the
	 * finger's travel since ACTION_DOWN.
	 */
	private int scrollStartY = 0;
	private Context context;
	private Scroller scroller;

	private boolean scrolling = false;
	/**
	 * Besides marking the mode, this value picks the animation target.
	 */
	private int state;
	private boolean canPullUp;
	private boolean canPullDown;
	/**
	 * Set once the first move passes the slop in either direction, so each gesture decides only
	 * once whether to drag.
	 */
	private boolean hasMoved = false;
	private boolean isDragging = false;

	private int headerHeight = 0;
	/**
	 * The label the header shows: 0 pull, 1 release, 2 refreshing.
	 */
	private int headerState = 0;
	/**
	 * Set only when a release enters refreshing from another state.
	 */
	private boolean notifyRefresh = false;

	private PullToRefreshHeader header = null;

	private ListView listView;
	private ScrollView scrollView;
	private RefreshListener refreshListener;

	public PullToRefreshRelativeLayout(Context context) {
		this(context , null);
	}

	public PullToRefreshRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		scroller = new Scroller(context, new DecelerateInterpolator());
		state = 0;
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		// 99 dp converted to pixels. It is both the header's height and the pull distance needed
		// to arm a refresh.
		headerHeight = CommonUtils.dipToPx(this.context, 99.0f);
		header = new PullToRefreshHeader(context, 1, getResources().getString(R.string.pull_to_refresh_release_down),
				getResources().getString(R.string.pull_to_refresh_pull_label_down),
				getResources().getString(R.string.pull_to_refresh_refreshing_label));
		header.setTag(-1);
		addView(header);
	}

	/**
	 * While idle, pulling down needs refresh enabled and the bound child at its top, checked in
	 * the order pager, list, scroll view; with none bound it is allowed. While refreshing, both
	 * directions are allowed.
	 */
	private void updateScrollFlags(float y) {
		if (state == 0) {
			canPullDown = canPullToRefresh;
			if (canPullDown) {
				if(null != verticalPagerView)
					canPullDown = verticalPagerView.isAtTop();
				else if(null != listView) // check if scroll to top
					canPullDown = listView.getFirstVisiblePosition() == 0;
				else if(null != scrollView) // check if scroll to top
					canPullDown = scrollView.getScrollY() == 0;

			}
			canPullUp = false;
		} else {
			canPullDown = true;
			canPullUp = true;
		}
	}

	private void scrollToPoint(int x, int y) {
		super.scrollTo(x, y);
	}

	private void animateToState(int state, boolean smooth) {
		// A call made while an animation runs is dropped, and its state is not applied.
		if (scrolling)
			return;

		// State -1 targets the fully revealed header, and any other state scrolls back to 0.
		int targetY = state == -1 ? -headerHeight : 0;
		int startY = getNowScrollY();

		setScrollingCacheEnabled(true);
		int deltaY = targetY - startY;

		// Duration grows with distance at 300 ms per header height, capped at 300 and raised to
		// 100 when under 80. With a 297 px header, 297 px takes 300 ms, while 50 px computes 50 ms
		// and so becomes 100 ms.
		float ratio = (float) Math.abs(deltaY) / (float) headerHeight;
		int duration = (int) (ratio * 300);
		this.state = state;
		float durationDef = Math.min((float) duration, 300f);
		if (durationDef < 80f)
			durationDef = 100f;
		scrolling = true;
		scroller.startScroll(0, startY, 0, deltaY, (int) durationDef);
		invalidate();
	}

	private void recordDownPosition(MotionEvent ev) {
		startX = ev.getX();
		startY = ev.getY();
		updateScrollFlags(ev.getY());
		hasMoved = false;
		isDragging = false;
	}

	private void finishScroll() {
		scrolling = false;
		// Header labels reset only when not refreshing. onRefresh fires once the reveal animation
		// that began a refresh ends in state -1.
		if (state != -1) {
			if(headerState != 0){
				headerState = 0;
				header.reset();
			}
		}
		setScrollingCacheEnabled(false);
		if (refreshListener != null && state == -1 && notifyRefresh) {
			refreshListener.onRefresh();
		}
		// Cleared on every finish, so later animations do not fire onRefresh again.
		notifyRefresh = false;
	}

	private void setScrollingCacheEnabled(boolean enabled) {
		// Drawing caches are turned on for visible children while content moves and off when it
		// stops.
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View childAt = getChildAt(i);
			if (childAt.getVisibility() != View.GONE)
				childAt.setDrawingCacheEnabled(enabled);
		}
	}

	public void bindListView(ListView listView, String label) {
		this.listView = listView;
	}

	public void setLabels(String labelPull, String labelRelease, String labelRefreshing) {
		header.setLabels(labelPull, labelRelease, labelRefreshing);
	}

	public boolean isRefreshing() {
		return state == -1;
	}

	public boolean shouldInterceptMove(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		if (!hasMoved) {
			int diffX = (int) Math.abs(startX - x);
			int diffY = (int) Math.abs(startY - y);
			// Only the vertical slop can start a drag: finger down (startY - y negative) needs
			// canPullDown, and finger up needs canPullUp.
			if (diffY > touchSlop) {
				int sY = (int) (startY - y);
				boolean shouldPull = sY < 0 ? canPullDown : sY > 0 ? canPullUp : false;
				if (shouldPull) {
					scrollStartY = getNowScrollY();
					setScrollingCacheEnabled(true);
					isDragging = true;
				}
				hasMoved = true;
				return shouldPull;
			}

			// A horizontal move past the slop ends the decision without a drag, so a later
			// vertical move in the same gesture cannot start a pull.
			if (diffX > touchSlop) {
				hasMoved = true;
			}
		}
		return false;
	}

	public void collapseHeader() {
		animateToState(0, false);
	}

	@Override
	public void computeScroll() {
		// Steps the animation; once it ends, finishScroll runs a single time because it clears
		// scrolling.
		if (!scroller.isFinished() && scroller.computeScrollOffset()) {
			scrollToPoint(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		} else {
			if (scrolling)
				finishScroll();
		}
	}

	public int getNowScrollY() {
		return getScrollY();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// No interception while an animation runs.
		if (!scroller.isFinished()) {
			return false;
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				return shouldInterceptMove(ev);
			case MotionEvent.ACTION_DOWN:
				// The down point is recorded here as well, because a child that takes ACTION_DOWN
				// keeps it from reaching onTouchEvent.
				recordDownPosition(ev);
				break;
		}
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		measuredWidth = getMeasuredWidth();
		measuredHeight = getMeasuredHeight();
		// The header sits just above the top edge and is visible only while scroll Y is negative.
		if (header != null)
			header.layout(0, -headerHeight, measuredWidth, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				recordDownPosition(ev);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (isDragging) {
					int deltaY = (int) (ev.getY() - startY);
					// More than 100 px of raw travel, plus a scroll beyond the header height, arms
					// a refresh; a smaller pull lands back at 0.
					if (deltaY > 100) {
						if (getScrollY() < -headerHeight) {
							notifyRefresh = state != -1;
							state = -1;
							headerState = 2;
							header.showRefreshingState();
						} else {
							state = 0;
						}
					} else if (deltaY < -100) {
						state++;
						if (state > 0) {
							state = 0;
						}
					}
					animateToState(state, true);
					// Fires on every release that ends in state 0, including short drags from
					// idle.
					if (refreshListener != null && state == 0) {
						refreshListener.onRefreshCancelled();
					}
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				shouldInterceptMove(ev);
				if (isDragging) {
					int deltaY = (int) (ev.getY() - startY);

					int nowScrollY;
					if (state == -1) {
						// While refreshing, the content follows the finger at half speed.
						nowScrollY = scrollStartY - deltaY / 2;
					} else {
						nowScrollY = scrollStartY - deltaY;
					}

					if(nowScrollY < 0){
						// pulling down beyond the top moves at half speed
						nowScrollY = scrollStartY - deltaY/2;
						// For example, starting at 0, 240 px down gives -120; with a 297 px header
						// that still shows the pull label, and passing -297 switches to release.
						if(nowScrollY > -headerHeight){
							if(header != null && headerState == 1){
								header.showPullState();
								headerState = 0;
							}
						}else{
							if(header != null && headerState == 0){
								header.showReleaseState();
								headerState = 1;
							}
						}
					}else if(nowScrollY > 0){
						// Content is never scrolled past its top in the other direction.
						nowScrollY = 0;
					}
					scrollToPoint(0, nowScrollY);
					return true;
				}
				break;
		}
		// Returning true for every event keeps the rest of the gesture coming here.
		return true;
	}

	public void setIsCanPullToRefresh(boolean canPullToRefresh) {
		this.canPullToRefresh = canPullToRefresh;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setOnRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setScrollView(ScrollView scrollView) {
		this.scrollView = scrollView;
	}

	public void setSubLabels(String label){
		header.setSubLables(label);
	}

	/**
	 * A value of 1 picks white text, and any other value picks black.
	 */
	public void setTextColorType(int textColorType) {
		if (textColorType == 1) {
			header.setTextColor(context.getResources().getColor(R.color.white));
			header.setSubTextColor(context.getResources().getColor(R.color.trans_white));
		} else {
			header.setTextColor(context.getResources().getColor(R.color.black));
			header.setSubTextColor(context.getResources().getColor(R.color.trans_black));
		}
	}

	public interface RefreshListener {
		void onRefresh();

		void onRefreshCancelled();
	}

	/**
	 * Checked before the list and the scroll view in updateScrollFlags.
	 */
	private VerticalPagerView verticalPagerView = null;
	public void setVerticalPagerView(VerticalPagerView verticalPagerView){
		this.verticalPagerView = verticalPagerView;
	}
}
