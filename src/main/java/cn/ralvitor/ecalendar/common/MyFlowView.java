/*
 * Vertical pager that flips pages by swipe and reuses the same three child views endlessly. Each
 * child's integer tag is its logical page number. onLayout stacks each child at pageHeight times
 * its tag, and a scroll offset of pageHeight*pageIndex shows the current page.
 * onInterceptTouchEvent claims a vertical drag, and onTouchEvent follows the finger and picks a
 * target page on release. computeScroll then steps the Scroller, and onPageSettled moves the far
 * child to the other end so child 1 is again the current page, telling the FlowListener. setViews
 * must supply the three pages before swiping works.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import cn.ralvitor.ecalendar.manager.CommonUtils;

public class MyFlowView extends LinearLayout {
	private Context context;

	private Scroller scroller; // 滚动辅助实例
	private int pageHeight = 0; // 页面高度
	private int touchSlop; // 触屏敏感长度
	private boolean isScrolling = false; // 是否启动滚动，防止重复
	private int downX, downY; // 原始X，Y坐标
	private int swipeThreshold = 100; // 滑动阈值，表示滑完一页的滑动距离
	/**
	 * Captured when a drag is intercepted; onTouchEvent offsets from it.
	 */
	private int scrollStartY = 0; // 滚动的原始Y坐标

	/**
	 * currentPage is the child index 0 to 2 being shown and is put back to 1 after each settle;
	 * pageIndex is that child's tag, so it grows or shrinks without bound.
	 */
	private int currentPage = 1; // 当前处于第几页（共3页）
	private int pageIndex = 0; // 当前显示的页号

	// 动作监听器
	private FlowListener listener = null;

	/**
	 * Overwritten from the listener on every ACTION_DOWN, so values set directly last only until
	 * the next touch when a listener is present.
	 */
	public boolean canFlipPrevious = true; // 是否可上一页
	public boolean canFlipNext = true; // 是否可下一页

	private int measureMode = 0;

	public MyFlowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyFlowView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * 移动轮播
	 */
	private void smoothScrollTo(int fx, int fy) {
		if (getChildCount() == 0) {
			// 没有item的时候改变的只是其本身的状态
			setScrollingCacheEnabled(false);
			return;
		}
		int dx = fx - getScrollX();
		int dy = fy - getScrollY();
		// A zero distance returns without setting isScrolling, so onPageSettled is not reached
		// from this call.
		if (dx == 0 && dy == 0) {
			return;
		}
		setScrollingCacheEnabled(true);
		isScrolling = true;
		// Only the vertical distance sets the duration, capped at 600 ms. With pageHeight 1000, dy
		// 1000 gives 600 ms and dy 250 gives 150 ms.
		final float pageDelta = (float) Math.abs(dy) / pageHeight;
		int duration = (int) (pageDelta * 600);
		duration = Math.min(duration, 600);
		scroller.startScroll(getScrollX(), getScrollY(), dx, dy, duration);
		invalidate();
	}

	/**
	 * 初始化相关参数
	 */
	private void init(Context context) {
		this.context = context;
		scroller = new Scroller(getContext(), new DecelerateInterpolator());
		touchSlop = ViewConfiguration.get(this.context).getScaledTouchSlop();
		setOrientation(LinearLayout.VERTICAL);
		// Replaces the default 100 with the value CommonUtils.dipToPx gives for 30, used as the
		// release distance that flips a page.
		swipeThreshold = CommonUtils.dipToPx(context, 30.0F);
	}

	/**
	 * 结束移动--重置页面
	 */
	private void onPageSettled() {
		CommonUtils.log("回调返回了");
		isScrolling = false;
		// Rotation needs all three children; with fewer, settling only clears isScrolling.
		if (getChildCount() < 3) {
			return;
		}
		// Example: after flipping back, pageIndex is 4 and the children are tagged 4, 5, 6. Child
		// 2 is retagged 3, placed at 3*pageHeight to 4*pageHeight and inserted first. That leaves
		// tags 3, 4, 5, with the current page again at index 1.
		if (currentPage == 0) {
			// 将最后一页移到最前面，作为新的上一页
			View child = getChildAt(2);
			removeView(child);
			child.setTag(pageIndex - 1);
			// Placed at once so the child sits in its new slot before the layout pass that addView
			// requests.
			child.layout(0, pageHeight * (pageIndex - 1), child.getMeasuredWidth(), pageHeight * pageIndex);
			addView(child, 0);
			currentPage = 1;
			if (listener != null) {
				// false reports a move to the previous page; the branch below reports true for the
				// next page.
				listener.onPageChanged(false);
			}
		} else if (currentPage == 2) {
			// 将第一页移到最后面，作为新的下一页
			View child = getChildAt(0);
			removeView(child);
			child.setTag(pageIndex + 1);
			child.layout(0, pageHeight * (pageIndex + 1), child.getMeasuredWidth(), pageHeight * (pageIndex + 2));
			addView(child);
			currentPage = 1;
			if (listener != null) {
				listener.onPageChanged(true);
			}
		}
	}

	/**
	 * 判断是否可移动
	 */
	private void getIsCanFlip() {
		if (null != listener) {
			canFlipPrevious = listener.canFlipPrevious();
			canFlipNext = listener.canFlipNext();
		} else {
			canFlipPrevious = true;
			canFlipNext = true;
		}
	}

	/**
	 * 缓存控制
	 */
	private void setScrollingCacheEnabled(boolean enabled) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.setDrawingCacheEnabled(enabled);
			}
		}
	}

	/**
	 * 加载三页
	 */
	public void setViews(View top, View center, View bottom) {
		// The tags -1, 0, 1 match the starting pageIndex 0, so the center view is shown first. The
		// views are appended, so a second call would leave six children and hasThreePages false.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		top.setTag(-1);
		center.setTag(0);
		bottom.setTag(1);
		addView(top, params);
		addView(center, params);
		addView(bottom, params);
	}

	/**
	 * 是否已经加载了三页
	 */
	public boolean hasThreePages() {
		return getChildCount() == 3;
	}

	@Override
	public void computeScroll() {
		// While the Scroller runs, each frame applies its position and invalidates to be called
		// again. Once it finishes, the settle runs a single time, because onPageSettled clears
		// isScrolling.
		if (scroller.isFinished() || !scroller.computeScrollOffset()) {
			if (isScrolling) {
				onPageSettled();
			}
		} else {
			int oldX = getScrollX();
			int oldY = getScrollY();
			int x = scroller.getCurrX();
			int y = scroller.getCurrY();
			if (oldX != x || oldY != y) {
				scrollTo(x, y);
			}
			invalidate();
		}
	}

	/**
	 * 返回下一页视图
	 */
	public View getNextView() {
		// The indices 0, 1, 2 mean previous, current and next because onPageSettled restores that
		// order after every flip.
		return getChildAt(2);
	}

	/**
	 * 返回当前页视图
	 */
	public View getNowSelectView() {
		return getChildAt(1);
	}

	/**
	 * 返回上一页视图
	 */
	public View getPreView() {
		return getChildAt(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 正在滚动的时候不可再触发额外的动作
		if (!scroller.isFinished()) {
			return false;
		}
		int action = ev.getAction();
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				downX = x;
				downY = y;
				// Flip permissions are refreshed once per gesture, at touch-down.
				getIsCanFlip();
				break;
			case MotionEvent.ACTION_MOVE:
				// 竖向移动距离
				int dx = x - downX;
				int dy = y - downY;
				// 首先判断的是手指移动属于上下移动还是左右移动
				boolean isUpAndDown = Math.abs(dy) > touchSlop && Math.abs(dx) < touchSlop;
				boolean isLeftAndRight = Math.abs(dy) > touchSlop * 2 && Math.abs(dx) > touchSlop * 2;
				if (isUpAndDown || isLeftAndRight) {
					// A positive dy means the finger moved down, which reveals the previous page.
					boolean result = (dy > 0 && canFlipPrevious)
							|| (dy < 0 && canFlipNext);
					if (result) {
						// Resetting the down point makes the drag start from where it was claimed,
						// so the page does not jump by the slop distance.
						downX = x;
						downY = y;
						scrollStartY = getScrollY();
						return true;
					}
				}
				break;
			default:
				break;
		}
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		// Each child fills one slot as tall as this view, and slots are ordered by tag, not by
		// child index.
		pageHeight = getMeasuredHeight();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int tag;
				try {
					tag = Integer.valueOf(String.valueOf(child.getTag()));
				} catch (Exception e) {
					// A child whose tag is not an integer is placed in slot 0.
					child.layout(0, pageHeight * 0, child.getMeasuredWidth(),
							pageHeight * 1);

					if (pageIndex == 0) {
						scrollTo(0, pageHeight * pageIndex);
					}
					continue;
				}

				child.layout(0, pageHeight * tag, child.getMeasuredWidth(),
						pageHeight * (tag + 1));
				if (tag == pageIndex) {
					// Re-scrolling on every layout keeps the current page in view after a size
					// change.
					scrollTo(0, pageHeight * pageIndex);
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (measureMode == 0) {
			measureMode = MeasureSpec.getMode(heightMeasureSpec);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Each child is measured again with this view's own specs, so every page is sized like
			// the whole view.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float currentY = event.getY();
		switch (action) {
			case MotionEvent.ACTION_MOVE: {
				int endY = (int) (currentY - downY);
				boolean result = (endY > 0 && canFlipPrevious)
						|| (endY < 0 && canFlipNext);
				if (result) {
					// The scroll follows the finger from scrollStartY. A drag in a disallowed
					// direction pins the view at scrollStartY instead.
					int targetY = scrollStartY - endY;
					scrollTo(0, targetY);
				} else {
					scrollTo(0, scrollStartY);
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				// 根据滚动的距离判断后续动作
				final int endY = (int) (currentY - downY);
				// Example with a threshold of 90 px: endY -120 with canFlipNext moves currentPage
				// from 1 to 2. endY -50 changes nothing, so the page springs back. The bounds
				// checks keep currentPage within 0 and the last child index.
				if (endY > swipeThreshold && canFlipPrevious) {
					if (currentPage > 0) {
						// 向下滚动超出阈值,上一页
						currentPage--;
					}
				} else if (endY < -swipeThreshold && canFlipNext) {
					if (currentPage < getChildCount() - 1) {
						// 向上滚动超过阈值,下一页
						currentPage++;
					}
				}
				View v = getChildAt(currentPage);
				try {
					// If the tag does not parse, pageIndex keeps its old value and finally still
					// scrolls back to that page.
					pageIndex = Integer.valueOf(String.valueOf(v.getTag()));
				} catch (Exception e) {

				} finally {
					smoothScrollTo(0, pageHeight * pageIndex);
				}
				break;

			}
			default:
				break;
		}
		// Consuming every event keeps the following MOVE and UP events coming to this view.
		return true;
	}

	/**
	 * 设置监听器
	 */
	public void setMyFlowViewListener(FlowListener listener) {
		this.listener = listener;
	}

	/**
	 * 流动视图的各种状态监听
	 */
	public interface FlowListener {
		/**
		 * 显示页改变
		 */
		void onPageChanged(boolean isFromBottomToTop);

		/**
		 * 是否可下一页翻动
		 */
		boolean canFlipNext();

		/**
		 * 是否可上一页翻动
		 */
		boolean canFlipPrevious();
	}
}
