/*
 * Keeps swipes inside this list and hands them to the parent only in certain cases. Every
 * dispatched event asks the parent not to intercept. During a move, onTouchEvent lifts that
 * request when the move is mainly vertical, or when the list shows its first item and the finger
 * moves right, or its last item and the finger moves left. The down point and the padding are
 * taken at ACTION_DOWN in onInterceptTouchEvent.
 */
package cn.ralvitor.ecalendar.common.customviews;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 自定义RecyclerView，处理与父控件之间的滑动事件冲突
 */
public class WeatherRecyclerView extends RecyclerView {
    private float downX, downY;
    private int touchSlop;
    private int paddingLeftStart = 0;
    private int paddingRightStart = 0;

    public WeatherRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public WeatherRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The parent checks this flag before the next event gets here, so a release made in
        // onTouchEvent holds for that one check and is then asked again.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            paddingLeftStart = getPaddingLeft();
            paddingRightStart = getPaddingRight();
            //表示recyclerview的父控件放弃对touch事件的拦截
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            float dx = Math.abs(e.getX() - downX);
            float dy = Math.abs(e.getY() - downY);
			/*dy大于最小滑动距离且dx小于最小滑动距离，则认为是上下滑动，允许父控件拦截事件*/
            if (dy > touchSlop && dx < touchSlop) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }

            if(getChildCount() > 0){
                // When the first child's left edge equals the start padding, the list shows its
                // start; the right-hand test compares the width minus the last child's right edge
                // with the end padding.
                int childLeft = getChildAt(0).getLeft();
                int childRight = getChildAt(getChildCount() - 1).getRight();
				/*解决recyclerview滑动到边缘的事件传递*/
                if (paddingLeftStart == childLeft && e.getX() > downX && getChildPosition(getChildAt(0)) == 0) {
                    //表示允许父类拦截
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                if (paddingRightStart == (getWidth() - childRight) && e.getX() < downX
                        && getChildPosition(getChildAt(getChildCount() - 1)) == getAdapter().getItemCount() - 1) {
                    //表示允许父类拦截
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            }


        }
        return super.onTouchEvent(e);
    }
}
