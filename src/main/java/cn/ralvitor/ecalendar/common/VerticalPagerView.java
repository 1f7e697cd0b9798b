/*
 * Vertical two-page pager: the child tagged "month" sits above splitY and the child tagged "day"
 * sits below it, and the whole layout scrolls between scrollY 0 (screen 0) and maxScrollY (screen
 * 1). Touch handling runs through onInterceptTouchEvent and onTouchEvent: both record the down
 * point, and shouldInterceptMove decides once per gesture whether a vertical drag starts. A drag
 * moves the content directly, and release picks a screen and hands off to animateToScreen, whose
 * Scroller is stepped by computeScroll. Every scroll passes through scrollToAndNotify so the
 * attached week view can follow, and listeners hear start, selection and end.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import cn.ralvitor.ecalendar.MonthPageController;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import java.lang.reflect.Field;

public class VerticalPagerView extends RelativeLayout {
    public interface PageChangeListener {
        void onPageSelected(int position);

        void onScrollEnd(int position);

        void onScrollStart(int position);
    }

    public interface ScrollStatusListener {
        void onScrollEnd();
    }

    private Context context;
    private int curScreen;
    private Scroller scroller;
    private int touchSlop;
    private float downX;
    private float downY;
    private int calendarShowType = 0;
    private int splitY;
    private boolean canScrollUp;
    private boolean canScrollDown;
    private int dragStartScrollY = 0;
    private int dayViewHeight = 0;
    private int viewWidth;
    private int viewHeight;
    private int maxScrollY;
    private int measureMode = 0;
    private boolean isAnimating = false;
    private PageChangeListener pageChangeListener;
    private boolean hasCheckedMove = false;
    private boolean isDragging = false;
    private MonthPageController mainMonthView = null;
    private View dayView = null;
    private ViewScroller flipWeekView = null;
    private ScrollStatusListener scrollStatusListener;
    private float scale = 1;
    private int expandedHeight;
    private int bottomMargin;
    private CalendarSettings calendarSettings;

    /**
     * Sets which finger directions may start a drag. On screen 0 both directions are allowed; on
     * screen 1 every branch allows only a downward finger move (canScrollUp), so an upward move
     * there is never intercepted.
     */
    private void updateDirectionFlags(float y) {
        if (curScreen == 0) {
            canScrollUp = true;
            canScrollDown = true;
        }
        if (curScreen == 1) {
            int flag = Float.compare(downY, dayViewHeight);
            if (flag < 0) {
                canScrollUp = true;
                canScrollDown = false;
            } else if (flag == 0) {
                canScrollUp = true;
                canScrollDown = false;
            } else {
                canScrollUp = true;
                canScrollDown = false;
            }
        }
    }

    // 滚动并按比例通知周视图
    private void scrollToAndNotify(int x, int y) {
        super.scrollTo(x, y);
        if (y <= maxScrollY) {
            float scale = (float) y / maxScrollY;
            scale = 1.0f - scale;
            if (flipWeekView != null) {
                flipWeekView.scrollByRatio(scale, y);
            }
        }
    }

    private void init(Context context) {
        this.context = context;
        scroller = new Scroller(context, new DecelerateInterpolator());
        curScreen = 0;
        // Touch slop is a fixed 10 raw pixels, not scaled by density.
        touchSlop = 10;
        // This strip of the month area stays visible at the top when fully scrolled, because
        // maxScrollY is splitY minus this height.
        dayViewHeight = CommonUtils.dipToPx(context, 86.0F);
        bottomMargin = CommonUtils.dipToPx(context, 50.0F);
        calendarSettings = CalendarSettings.getInstance(context);
        expandedHeight = CommonUtils.dipToPx(context, 335.0F);
        calendarShowType = calendarSettings.getCalendarShowType();
    }

    /**
     * Guarded by isAnimating so a second request during an animation is dropped. curScreen changes
     * and onPageSelected fires before the scroll begins, not when it ends. onScrollStart is sent
     * here only when isSmooth is false, since a finished drag already sent it from
     * shouldInterceptMove.
     */
    private synchronized void animateToScreen(int screen, boolean isSmooth, final boolean isChanged) {
        if (isAnimating) {
            return;
        }
        if (!isSmooth && pageChangeListener != null) {
            pageChangeListener.onScrollStart(getCurScreen());
        }
        int destY = (screen == 1 ? maxScrollY : 0);
        final int nowY = getNowScrollY();
        setScrollingCacheEnabled(true);
        int deltaY = destY - nowY;
        // Duration scales with distance, up to 350 ms for a full page; e.g. deltaY 100 of
        // maxScrollY 747 gives about 47 ms, which the check below raises to 100 ms.
        float duration = Math.abs(deltaY) / (float) maxScrollY * 350.0F;
        curScreen = screen;
        if (isChanged && pageChangeListener != null) {
            pageChangeListener.onPageSelected(getCurScreen());
        }
        duration = Math.min(duration, 350.0F);
        if (duration < 80.0F) {// 距离很短时保证最短动画时长
            duration = 100.0F;
        }
        isAnimating = true;
        scroller.startScroll(0, nowY, 0, deltaY, (int) duration);
        invalidate();
    }

    /**
     * Derives splitY and maxScrollY from the measured size. With show type 1, a 1600 px height and
     * a 150 px bottom margin, splitY is 1450 and, with a 258 px day strip, maxScrollY is 1192;
     * otherwise splitY is the fixed expanded height.
     */
    private void updateLayoutSizes() {
        if (viewHeight == 0 || viewWidth == 0 || viewHeight != getMeasuredHeight()) {
            viewWidth = getMeasuredWidth();
            viewHeight = getMeasuredHeight();
        }
        if (calendarShowType == 1) {
            splitY = viewHeight - bottomMargin;
        } else {
            splitY = expandedHeight;
        }
        maxScrollY = splitY - dayViewHeight;
    }

    private void onActionDown(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        updateDirectionFlags(event.getY());
        hasCheckedMove = false;
        isDragging = false;
    }

    /**
     * Runs once per animation from computeScroll and clears isAnimating so the next
     * animateToScreen is accepted.
     */
    private void onScrollFinished() {
        isAnimating = false;
        setScrollingCacheEnabled(false);
        if (scrollStatusListener != null)
            scrollStatusListener.onScrollEnd();

        if (pageChangeListener != null)
            pageChangeListener.onScrollEnd(curScreen);
    }

    public boolean isAtTop() {
        return getCurScreen() == 0;
    }

    /**
     * Returns false right away once hasCheckedMove is set, so the intercept decision is made only
     * once per gesture.
     */
    public boolean shouldInterceptMove(MotionEvent ev) {
        boolean shouldInterceptTouch = false;
        float x = ev.getX();
        float y = ev.getY();
        if (hasCheckedMove) {
            return false;
        }
        int distanceX = (int) Math.abs(downX - x);
        int distanceY = (int) Math.abs(downY - y);
        int deltaY;
        // A horizontal move past the slop also enters this branch on screen 0 when the touch began
        // below maxScrollY; with no vertical movement deltaY is 0 and nothing is intercepted.
        if (distanceY > touchSlop || (distanceX > touchSlop && curScreen == 0 && downY > maxScrollY)) {
            deltaY = (int) (downY - y);
            if (deltaY < 0) {
                shouldInterceptTouch = canScrollUp;
            } else if (deltaY > 0) {
                shouldInterceptTouch = canScrollDown;
            }
            if (shouldInterceptTouch) {
                // The down point is reset to the current position, so drag offsets in onTouchEvent
                // start from zero here rather than jumping by the slop distance.
                downX = ev.getX();
                downY = ev.getY();
                dragStartScrollY = getNowScrollY();
                setScrollingCacheEnabled(true);
                isDragging = true;
                if (pageChangeListener != null)
                    pageChangeListener.onScrollStart(getCurScreen());
            }
            hasCheckedMove = true;
        } else if (distanceX > touchSlop) {
            hasCheckedMove = true;
        }
        return shouldInterceptTouch;
    }

    @Override
    public void computeScroll() {
        // Each frame applies the Scroller position through scrollToAndNotify and requests another
        // frame. Once the Scroller is done, whichever branch sees it first ends the animation.
        if (!scroller.isFinished()) {
            if (scroller.computeScrollOffset()) {
                scrollToAndNotify(scroller.getCurrX(), scroller.getCurrY());
                postInvalidate();
            } else {
                if (isAnimating) {
                    onScrollFinished();
                }
            }
        } else {
            if (isAnimating) {
                onScrollFinished();
            }
        }
    }

    public int getCurScreen() {
        return curScreen;
    }

    public int getNowScrollY() {
        return getScrollY();
    }

    /**
     * Reads the platform's internal status bar dimension through reflection and returns 0 if any
     * step throws.
     */
    private int getStatusBarHeight() {
        int height = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object dimens = c.newInstance();
            Field field = c.getField("status_bar_height");
            int resId = Integer.parseInt(field.get(dimens).toString());
            height = getResources().getDimensionPixelSize(resId);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return height;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While an animation is running, no gesture is intercepted.
        if (!scroller.isFinished()) {
            return false;
        }
        final int act = ev.getAction();
        boolean isIntercept = false;
        switch (act) {
            case MotionEvent.ACTION_DOWN:
                onActionDown(ev);
                isIntercept = false;
                break;
            case MotionEvent.ACTION_MOVE:
                isIntercept = shouldInterceptMove(ev);
                break;
            default:
                isIntercept = false;
                break;
        }
        return isIntercept;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateLayoutSizes();
        try {
            View topView = findViewWithTag("month");
            if (topView != null)
                topView.layout(0, 0, viewWidth, splitY);
            dayView = findViewWithTag("day");
            if (dayView != null) {
                // The day view spans splitY to maxScrollY + viewHeight, so its height is
                // viewHeight - dayViewHeight, matching the measure spec in onMeasure. At full
                // scroll it fills the screen below the visible strip.
                dayView.layout(0, splitY, viewWidth, splitY - dayViewHeight + viewHeight);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The mode of the first height spec is kept and reused for both children on every later
        // pass.
        if (measureMode == 0) {
            measureMode = MeasureSpec.getMode(heightMeasureSpec);
        }
        // 先测量两个子空间的尺寸
        updateLayoutSizes();
        int childHeightMeasureSpec;
        try {
            View topView = findViewWithTag("month");
            if (topView != null) {
                childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(splitY, measureMode);
                topView.measure(widthMeasureSpec, childHeightMeasureSpec);
            }
            dayView = findViewWithTag("day");
            if (dayView != null) {
                childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - dayViewHeight, measureMode);
                dayView.measure(widthMeasureSpec, childHeightMeasureSpec);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                onActionDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Also needed here because moves that reach this view directly are not seen by
                // onInterceptTouchEvent.
                shouldInterceptMove(event);
                if (isDragging) {
                    int deltaY = (int) (y - downY);
                    // Scroll follows the finger inversely and is clamped to 0..maxScrollY; e.g.
                    // starting at 0 and moving the finger up 120 px gives deltaY -120 and scrollY
                    // 120.
                    int scrollToY = dragStartScrollY - deltaY;
                    if (scrollToY < 0) {
                        scrollToY = 0;
                    } else if (scrollToY > maxScrollY) {
                        scrollToY = maxScrollY;
                    }
                    scrollToAndNotify(0, scrollToY);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    int lastScreen = curScreen;
                    int deltaY = (int) (y - downY);
                    // A move of more than 50 px down selects screen 0, more than 50 px up selects
                    // screen 1, and anything smaller snaps back to the current screen. isSmooth is
                    // true so onScrollStart is not sent again.
                    if (deltaY > 50) {
                        curScreen = 0;
                    } else if (deltaY < -50) {
                        curScreen = 1;
                    }
                    animateToScreen(curScreen, true, lastScreen != curScreen);
                    return true;
                }
                break;
            default:

                break;
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setFlipWeekView(ViewScroller flipWeekView) {
        this.flipWeekView = flipWeekView;
    }

    public void setMainMonthView(MonthPageController mainMonthView) {
        this.mainMonthView = mainMonthView;
    }

    public void setOnPageChangeListener(PageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    public void setOnScrollStatusChange(ScrollStatusListener listener) {
        this.scrollStatusListener = listener;
    }

    public VerticalPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Toggles the drawing cache on every child that is not GONE; it is enabled when a drag or
     * animation starts and disabled in onScrollFinished.
     */
    private void setScrollingCacheEnabled(boolean enabled) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View layout = getChildAt(i);
            if (layout.getVisibility() != GONE) {
                layout.setDrawingCacheEnabled(enabled);
            }
        }
    }

}
