/*
 * Horizontal counterpart of MyFlowView, with the same three-child recycling, where each child sits
 * at pageWidth times its tag. recordDown blocks the parent from intercepting and resets the
 * gesture state. shouldInterceptMove locks the gesture's direction on the first clear move and
 * starts a drag only for horizontal movement in an allowed direction. onTouchEvent moves the view
 * through applyScrollOffset, which fades the current and incoming pages. On release,
 * smoothScrollTo animates to the chosen page, and computeScroll and onPageSettled rotate the
 * children and restore the current page's alpha. Flip permissions come from setters, not from the
 * listener.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import cn.ralvitor.ecalendar.manager.CommonUtils;

public class MyFlowViewHorizontal extends LinearLayout {
	private Context context;

	private Scroller scroller; // 滚动辅助实例
	private int pageWidth = 0; // 页面宽度
	private int touchSlop; // 触屏敏感长度
	private boolean isScrolling = false; // 是否启动滚动，防止重复
	private int downX, downY; // 原始X，Y坐标
	private int swipeThreshold = 100; // 滑动阈值，表示滑完一页的滑动距离
	private int scrollStartX = 0; // 滚动的原始X坐标

	private int currentPage = 1; // 当前处于第几页（共3页）
	private int pageIndex = 0; // 当前显示的页号

	// 动作监听器
	private FlowListener listener = null;

	public boolean canFlipPrevious = true; // 是否可上一页
	public boolean canFlipNext = true; // 是否可下一页

	/**
	 * Set via setViewGroup; asked not to intercept from touch-down until ACTION_UP. When it is
	 * null, that step is skipped.
	 */
	private ViewGroup parentView;

	/**
	 * directionLocked is set once a gesture's direction is decided; dragging is set only when that
	 * direction is horizontal and allowed.
	 */
	private boolean directionLocked = false;
	private boolean dragging = false;

	private boolean useAnimation = true;

	/**
	 * Last alpha applied to the current page (side 0) and the incoming page (side 1), so that
	 * repeating the same value skips setAlpha.
	 */
	private float leftAlpha = 1f;
	private float rightAlpha = 1f;

	public MyFlowViewHorizontal(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyFlowViewHorizontal(Context context) {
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
		// With nothing to animate, computeScroll would never settle, so the settle and alpha reset
		// happen here directly.
		if (dx == 0 && dy == 0) {
			onPageSettled();
			return;
		}
		setScrollingCacheEnabled(true);
		isScrolling = true;
		// Only dx sets the duration, capped at 300 ms and raised to 100 when under 80. With
		// pageWidth 1080: dx 1080 gives 300, dx 540 gives 150, and dx 200 gives about 55, raised
		// to 100.
		final float pageDelta = (float) Math.abs(dx) / pageWidth;
		float duration = pageDelta * 300;
		duration = Math.min(duration, 300);
		if (duration < 80) {
			duration = 100;
		}
		scroller.startScroll(getScrollX(), getScrollY(), dx, dy, (int) duration);
		invalidate();
	}

	/**
	 * 初始化相关参数
	 */
	private void init(Context context) {
		this.context = context;
		scroller = new Scroller(getContext(), new DecelerateInterpolator());
		touchSlop = ViewConfiguration.get(this.context).getScaledTouchSlop();
		// The orientation is vertical, but onLayout places the children side by side by tag.
		setOrientation(LinearLayout.VERTICAL);
		swipeThreshold = CommonUtils.dipToPx(context, 30.0F);
	}

	private void recordDown(MotionEvent event) {
		if (null != parentView) {
			// Runs on touch-down from both onInterceptTouchEvent and onTouchEvent, so each gesture
			// starts unlocked and not dragging.
			parentView.requestDisallowInterceptTouchEvent(true);
		}
		downX = (int) event.getX();
		downY = (int) event.getY();
		directionLocked = false;
		dragging = false;
	}

	private void setPageAlpha(View view, float alpha, int side) {
		switch (side) {
			case 0: {
				// Clamped at 0.1 so a page never fades out completely.
				if (alpha < 0.1) {
					alpha = 0.1f;
				}
				if (leftAlpha == alpha) {
					return;
				} else {
					leftAlpha = alpha;
				}
				break;
			}
			case 1: {
				if (alpha < 0.1) {
					alpha = 0.1f;
				}
				if (rightAlpha == alpha) {
					return;
				} else {
					rightAlpha = alpha;
				}
				break;
			}
			default:
				break;
		}

		// View.setAlpha exists only from API 11. Older devices get no fade, though the cached
		// value is still updated.
		if (Build.VERSION.SDK_INT < 11) {
			return;
		}
		view.setAlpha(alpha);
	}

	/**
	 * 结束移动--重置页面
	 */
	private void onPageSettled() {
		isScrolling = false;
		if (getChildCount() < 3) {
			return;
		}
		if (currentPage == 0) {
			// 将最后一页移到最前面，作为新的上一页
			View child = getChildAt(2);
			removeView(child);
			child.setTag(pageIndex - 1);
			// No immediate layout call here; the layout pass that addView requests places the
			// moved child by its new tag.
			addView(child, 0);
			currentPage = 1;
			if (listener != null) {
				listener.onPageChanged(false);
			}
		} else if (currentPage == 2) {
			// 将第一页移到最后面，作为新的下一页
			View child = getChildAt(0);
			removeView(child);
			child.setTag(pageIndex + 1);
			addView(child);
			currentPage = 1;
			if (listener != null) {
				listener.onPageChanged(true);
			}
		}
		if (useAnimation) {
			// Puts the new current page, child 1 after rotation, back to full opacity.
			setPageAlpha(getNowSelectView(), 1, 0);
		}

	}

	private void applyScrollOffset(int offsetX, int offsetY) {
		super.scrollTo(offsetX, offsetY);
		if (useAnimation) {
			// Example: pageWidth 1080, scrollStartX 0 and offsetX 270 give a fraction of 0.25. The
			// current page drops to 0.75 and the next page rises to 0.25. A negative offset fades
			// in the previous page instead. Beyond one page the fraction exceeds 1, and the
			// current page sits at 0.1.
			int endX = offsetX - scrollStartX;
			float fraction = Math.abs(endX) / (float) pageWidth;
			View nextView;
			if (offsetX > scrollStartX) {
				setPageAlpha(getNowSelectView(), 1 - fraction, 0);
				nextView = getNextView();
			} else {
				setPageAlpha(getNowSelectView(), 1 - fraction, 0);
				nextView = getPreView();
			}
			setPageAlpha(nextView, fraction, 1);
		}

	}

	private boolean shouldInterceptMove(MotionEvent event) {
		// After the first decision, later moves in the same gesture cannot change it.
		if (directionLocked) {
			return false;
		}

		int x = (int) event.getX();
		int y = (int) event.getY();
		int dx = x - downX;
		int dy = y - downY;
		boolean isUpAndDown = Math.abs(dy) > touchSlop && Math.abs(dx) < touchSlop;
		// With a touch slop of 16: dx 40 and dy 5 is horizontal. dx 40 and dy 40 is forced
		// horizontal, since both exceed 32. dx 5 and dy 40 locks the gesture as vertical.
		boolean isLeftAndRight = Math.abs(dx) > touchSlop && Math.abs(dy) < touchSlop;
		boolean isForceLeftAndRight = Math.abs(dx) > touchSlop * 2 && Math.abs(dy) > touchSlop * 2;

		if (isLeftAndRight || isForceLeftAndRight) {
			directionLocked = true;
			// A horizontal move toward a disallowed side still locks the gesture, so the rest of
			// it is never dragged.
			if ((dx > 0 && canFlipPrevious) || (dx < 0 && canFlipNext)) {
				// Resetting the down point and scrollStartX here makes the drag start where it was
				// claimed.
				downX = x;
				downY = y;
				scrollStartX = getScrollX();
				dragging = true;
				return true;
			}
		} else if (isUpAndDown) {
			directionLocked = true;
		}
		return false;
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
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		top.setTag(-1);
		center.setTag(0);
		bottom.setTag(1);
		addView(top, params);
		addView(center, params);
		addView(bottom, params);
	}

	public void setFlipEnabled(boolean left, boolean right) {
		// left controls previous-page flips, made by a rightward swipe; right controls next-page
		// flips, made by a leftward swipe.
		canFlipPrevious = left;
		canFlipNext = right;
	}

	/**
	 * 是否已经加载了三页
	 */
	public boolean hasThreePages() {
		return getChildCount() == 3;
	}

	@Override
	public void computeScroll() {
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
				// Goes through applyScrollOffset so the fade continues during the animation.
				applyScrollOffset(x, y);
			}
			invalidate();
		}
	}

	/**
	 * 返回下一页视图
	 */
	public View getNextView() {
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
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				recordDown(ev);
				break;
			case MotionEvent.ACTION_MOVE: {
				// Returning true hands the rest of the gesture to onTouchEvent.
				return shouldInterceptMove(ev);
			}
			default:
				break;
		}
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		// Unlike the vertical version, onLayout never scrolls; the offset changes only through
		// dragging and smoothScrollTo.
		pageWidth = getMeasuredWidth();

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int tag;
				try {
					tag = Integer.valueOf(String.valueOf(child.getTag()));
				} catch (Exception e) {
					try {
						// A child whose tag is not an integer goes in slot 0; layout exceptions
						// are printed and skipped.
						child.layout(pageWidth * 0, 0, pageWidth * 1,
								child.getMeasuredHeight());
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					continue;
				}
				try {
					child.layout(pageWidth * tag, 0, pageWidth * (tag + 1),
							child.getMeasuredHeight());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float currentX = event.getX();
		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				recordDown(event);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// When no child took ACTION_DOWN, later moves reach this method without passing
				// onInterceptTouchEvent, so the direction check runs here too. Once the gesture is
				// locked, the call just returns false.
				shouldInterceptMove(event);
				if (dragging) {
					int endX = (int) (currentX - downX);
					// Once dragging, the view follows the finger either way; flip permissions are
					// checked only on release.
					boolean result = endX != 0;
					if (result) {
						int targetX = scrollStartX - endX;
						applyScrollOffset(targetX, 0);
					} else {
						applyScrollOffset(scrollStartX, 0);
					}
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_UP:
				// No break here: after releasing the parent, ACTION_UP falls through into the
				// settling code shared with ACTION_CANCEL.
				if (parentView != null) {
					parentView.requestDisallowInterceptTouchEvent(false);
				}
			case MotionEvent.ACTION_CANCEL: {
				// 根据滚动的距离判断后续动作
				final int endX = (int) (currentX - downX);
				// A positive endX means the finger moved right, toward the previous page. With a
				// threshold of 90 px, endX 150 with canFlipPrevious moves currentPage from 1 to 0,
				// while endX 60 springs back.
				if (endX > swipeThreshold && canFlipPrevious) {
					if (currentPage > 0) {
						// 向下滚动超出阈值,上一页
						currentPage--;
					}
				} else if (endX < -swipeThreshold && canFlipNext) {
					if (currentPage < getChildCount() - 1) {
						// 向上滚动超过阈值,下一页
						currentPage++;
					}
				}
				View v = getChildAt(currentPage);
				try {
					// If the tag does not parse, pageIndex is unchanged and the view scrolls back
					// to it.
					pageIndex = Integer.valueOf(String.valueOf(v.getTag()));
				} catch (Exception e) {

				} finally {
					smoothScrollTo(pageWidth * pageIndex, 0);
				}
				break;
			}
			default:
				break;
		}
		return true;
	}

	/**
	 * Sets canFlipNext, which governs leftward swipes, where dx is negative.
	 */
	public void setIsCanLeftFlip(boolean enabled) {
		canFlipNext = enabled;
	}

	/**
	 * Sets canFlipPrevious, which governs rightward swipes, where dx is positive.
	 */
	public void setIsCanRightFlip(boolean enabled) {
		canFlipPrevious = enabled;
	}

	/**
	 * When false, applyScrollOffset skips the fade and onPageSettled skips the alpha reset.
	 */
	public void setIsUseAnimationWhenScroll(boolean enabled) {
		useAnimation = enabled;
	}

	/**
	 * 设置监听器
	 */
	public void setMyFlowViewHorizontalListener(FlowListener listener) {
		this.listener = listener;
	}

	public void setViewGroup(ViewGroup parent) {
		parentView = parent;
	}

	/**
	 * 流动视图的各种状态监听
	 */
	public interface FlowListener {
		/**
		 * 显示页改变
		 */
		void onPageChanged(boolean isFromBottomToTop);
	}
}
