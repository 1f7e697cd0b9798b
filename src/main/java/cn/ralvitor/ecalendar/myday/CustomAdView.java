/*
 * Shows a row of ad pages side by side and lets the user swipe between them or advances them on a
 * timer. onMeasure makes each child as wide as the view and onLayout places the children left to
 * right, so page n starts at n times the width. Drags scroll the content directly, and on release
 * scrollToPage snaps to a page with the Scroller, which computeScroll drives. A Handler carries
 * three kinds of message: auto-advance (2), tap (3) and page change (4); the last two go on to the
 * AdPageListener.
 */
package cn.ralvitor.ecalendar.myday;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import cn.ralvitor.ecalendar.bean.AdListBean;
import cn.ralvitor.ecalendar.common.MyFlowView;
import cn.ralvitor.ecalendar.common.MyGestureView;

public class CustomAdView extends ViewGroup{
	/**
	 * Index of the page the view rests on; scroll positions are computed as currentPage times the
	 * width plus scrollOffset.
	 */
	private int currentPage = 0;
	/**
	 * downX is recorded only when onInterceptTouchEvent sees a down event, and onTouchEvent
	 * measures both drag distance and tap distance from it.
	 */
	float downX = 0;
	float downY = 0;
	private Scroller scroller;
	/**
	 * Horizontal distance already scrolled in the current drag, so each move scrolls only by the
	 * change; scrollToPage resets it to 0.
	 */
	private int scrollOffset = 0;
	private int touchSlop;
	private boolean firstLayout = true;
	private MyFlowView flowView;
	private MyDayListView parentView;

	private MyGestureView gestureView;
	/**
	 * Milliseconds between automatic advances, and also the delay before auto-advance restarts
	 * after a touch ends or the view is reattached.
	 */
	private long intervalTime = 3000;

	private boolean paused = false;
	private boolean autoScrollStarted = false;
	/**
	 * Whether a drag may move toward the previous page (left) or the next page (right);
	 * scrollToPage disables them on the first and last ad.
	 */
	private boolean leftEnabled = true;
	private boolean rightEnabled = true;
	private AdListBean adListBean;
	
	private Context context;

	private AdPageListener indicatorListener;
	
	private void setScrollFlags(boolean leftEnable,boolean rightEnable){
		leftEnabled = leftEnable;
		rightEnabled = rightEnable;
	}
	
	private AutoDownLoadLinearLayout.ClickListener clickListener = new AutoDownLoadLinearLayout.ClickListener() {

		@Override
		public void onClick() {
			if (indicatorListener != null)
				indicatorListener.onAdClicked(currentPage);
		}
	};

	// Advances to the next page periodically until paused
	Runnable autoScrollRunnable = new Runnable() {

		@Override
		public void run() {
			if (!paused) {
				handler.sendEmptyMessage(2);

				// Reposting itself keeps the loop going; it ends only when removeCallbacks runs on
				// a touch down or on detach.
				handler.postDelayed(this, intervalTime);
			}
		}
	};

	public CustomAdView(Context context) {
		super(context);
		this.context = context;
		scroller = new Scroller(getContext());
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public CustomAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		scroller = new Scroller(getContext());
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Clamps the page into 0..childCount-1 and animates from where the drag left the view; the
	 * duration is the pixel distance times speed in milliseconds.
	 */
	public void scrollToPage(int page, int speed) {
		int targetPage = Math.min(page, getChildCount() - 1);
		targetPage = Math.max(0, targetPage);
		final int newX = targetPage * getWidth();
		// Example: width 720, page 1, offset 200 and target 2 gives a start of 920, a delta of 520
		// and 520 ms at speed 1.
		final int delta = newX - (currentPage * getWidth() + scrollOffset);
		scroller.startScroll(currentPage * getWidth() + scrollOffset, 0, delta,
				0, Math.abs(delta) * speed);
		// onPageChanged is reported only when the page actually changes, so snapping back to the
		// same page sends nothing.
		if (currentPage != targetPage) {
			currentPage = targetPage;
			Message msg = new Message();
			msg.what = 4;
			msg.arg2 = currentPage;
			handler.sendMessage(msg);
		}
		scrollOffset = 0;
		leftEnabled = currentPage != 0;
		// With no ad list, right drags stay disabled.
		rightEnabled = adListBean != null && currentPage != adListBean.adList.size()-1;
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Each frame moves the view to the Scroller's current x until the animation ends.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		float x = ev.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A finger landing mid-animation stops the scroll where it is, and auto-advance is
			// cancelled until the finger lifts.
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			// The gesture view is enabled only while the first page shows.
			if (gestureView != null) {
				gestureView.setGestureViewEnable(currentPage == 0);
			}
			downX = x;			
			handler.removeCallbacks(autoScrollRunnable);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		}

		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		final int count = getChildCount();

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				child
						.layout(childLeft, 0, childLeft + childWidth, child
								.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Pages are sized from the exact width, so any other width mode is refused.
		if (widthMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"Workspace can only be EXACTLY mode.");
		}
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		// On the first measure the view jumps to currentPage without animating.
		if (firstLayout) {
			scrollTo(currentPage * width, 0);
			firstLayout = false;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		float x = ev.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			handler.removeCallbacks(autoScrollRunnable);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 滑动结束
			if (gestureView != null) {
				gestureView.setGestureViewEnable(true);
			}
			// Snapping uses a fifth of the width: at width 720, more than 144 px past the page
			// origin moves one page either way, and anything less returns to the current page.
			if (getScrollX() > (currentPage * getWidth() + getWidth() / 5)) {
				scrollToPage(currentPage + 1, 1);
			} else if (getScrollX() < (currentPage * getWidth() - getWidth() / 5)) {
				scrollToPage(currentPage - 1, 1);
			} else {
				scrollToPage(currentPage, 1);
			}
			// A release less than 5 px from the down point counts as a tap on the current page.
			if(Math.abs(x - downX) < 5 && action == MotionEvent.ACTION_UP){
				Message msg = new Message();
				msg.what = 3;
				msg.arg2 = currentPage;
				handler.sendMessage(msg);
			}
			// Auto-advance starts only after the first touch ends, and autoScrollStarted lets
			// onAttachedToWindow resume it.
			handler.postDelayed(autoScrollRunnable, intervalTime);
			autoScrollStarted = true;
			return true;
		case MotionEvent.ACTION_MOVE:
			// With no list or a single ad, dragging is refused and the event is not consumed.
			if(adListBean == null || adListBean.adList.size() == 1){
				setScrollFlags(false, false);
				this.requestDisallowInterceptTouchEvent(false);
				return false;
			}
			// Once the horizontal drag exceeds twice the touch slop, the parent list is kept from
			// taking over the gesture.
			if(Math.abs(ev.getX() - downX) > touchSlop * 2 && parentView != null){
				parentView.requestDisallowInterceptTouchEvent(true);
			}
			final int dx = (int) (downX - x);
			// A non-positive dx pulls toward the previous page and needs leftEnabled; a
			// non-negative dx needs rightEnabled.
			if (((leftEnabled && dx <= 0)
					|| (rightEnabled && dx >= 0))) {
				scrollBy(dx - scrollOffset, 0);
				if (flowView != null)
					flowView.requestDisallowInterceptTouchEvent(true);
				scrollOffset = dx;
			} else {
				// On the last page, a further forward drag lets the flow view's parent intercept
				// again, so the outer container can take the swipe.
				if (!rightEnabled && dx >= 0 && flowView != null) {
					flowView.getParent()
							.requestDisallowInterceptTouchEvent(false);
				}
				return false;
			}
			return true;
		}
		return true;
	}
	
	
	public void setADLongTime(long time){
		this.intervalTime = time;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Auto-scroll stopped at detach starts again once the view is back.
		if (autoScrollStarted) {
			handler.removeCallbacks(autoScrollRunnable);
			handler.postDelayed(autoScrollRunnable, intervalTime);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(autoScrollRunnable);
		super.onDetachedFromWindow();
	}
	
	 Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2:
				if (adListBean != null) {
					int nextPage = currentPage + 1;
					// Advancing from the last ad wraps to 0; for example, with 3 ads, page 2 goes
					// to page 0.
					if (nextPage > adListBean.adList.size() - 1) {
						nextPage = 0;
					}
					scrollToPage(nextPage, 1);
				}
				break;
			case 3:
				if (indicatorListener != null)
					indicatorListener.onPageClicked(msg.arg2);
				break;
			case 4:
				if (indicatorListener != null)
					indicatorListener.onPageChanged(msg.arg2);
				break;
				
			}
		};
	};
	
	public void setIndicatorListener(AdPageListener listener) {
		this.indicatorListener = listener;
	}

	public void setAdListBean(AdListBean adListBean) {
		this.adListBean = adListBean;
	}

	public interface AdPageListener {
		public void onPageChanged(int index);
		public void onAdClicked(int index);
		public void onPageClicked(int index);
	}

}
