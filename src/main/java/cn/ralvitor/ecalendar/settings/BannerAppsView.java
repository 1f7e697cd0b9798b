/*
 * A horizontally paged banner view that lays its pages side by side and moves between them by
 * scrolling itself with a Scroller. setBanners fills it with one BannerImageView per bean and
 * starts a self-reposting timer that posts message 2 to the handler, which advances one page and
 * wraps to the first page after the last. Touch drags move the content directly and on release
 * snap to the nearest page, and a nearly stationary tap is reported as a click. Page changes and
 * clicks reach the IndicatorListener through handler messages 4 and 3, with the page index in
 * arg2. setLinkedViews supplies an outer parent and list so that drags can stop them from
 * intercepting.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Scroller;

import cn.ralvitor.ecalendar.bean.GamesBean;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class BannerAppsView extends ViewGroup {
    private Context context;
    private boolean firstLayout = true;
    private int currentIndex = 0;
    private Scroller scroller;
    float downX = 0, touchY = 0;
    /**
     * scrollOffset holds the drag distance already applied since ACTION_DOWN, so each MOVE scrolls
     * only the difference; scrollToPage resets it to 0.
     */
    private int touchSlop, scrollOffset = 0;
    private int pageCount = 0;
    /**
     * Milliseconds before the first automatic advance and between later ones; setADLongTime
     * changes it for the next scheduling.
     */
    private long autoScrollDelay = 3000;
    private boolean paused = false;
    private ListView listView;
    private ViewGroup parentView;

    /**
     * Gate the drag direction in onTouchEvent; scrollToPage recomputes them from currentIndex, and
     * a single page clears both.
     */
    private boolean canScrollToPrevious = false, canScrollToNext = true;

    /**
     * Reposts itself after each advance, so one removeCallbacks call ends the whole chain.
     */
    Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (!paused) {
                handler.sendEmptyMessage(2);
                handler.postDelayed(this, autoScrollDelay);
            }
        }
    };

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // Advance to the next page, wrapping around at the end
                    int next = currentIndex + 1;
                    // With pageCount 3 and currentIndex 2, next becomes 3, which is greater than
                    // 2, so it wraps to 0.
                    if (next > pageCount - 1) {
                        next = 0;
                    }
                    // Speed 1 makes the animation last one millisecond per pixel of distance.
                    scrollToPage(next, 1);
                    break;
                case 3:
                    if (indicatorListener != null) {
                        indicatorListener.onPageClicked(msg.arg2);
                    }
                    break;
                case 4:
                    if (indicatorListener != null) {
                        indicatorListener.onPageShown(msg.arg2);
                    }
                    break;
                default:
                    break;
            }
        }
    }

            ;
    
    public BannerAppsView(Context context) {
        super(context);
        this.context = context;
        scroller = new Scroller(getContext());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public BannerAppsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        scroller = new Scroller(getContext());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private void setScrollFlags(boolean toPrevious, boolean toNext) {
        canScrollToPrevious = toPrevious;
        canScrollToNext = toNext;
    }

    public void stopAutoScroll() {
        handler.removeCallbacks(autoScrollTask);
    }

    /**
     * Clamps page to the existing children, so with no children it targets page 0. With width 720,
     * scrollX 900 and page 2, dx is 1440 - 900 = 540, giving a 540 ms animation at speed 1. The
     * listener hears of the change later through message 4, and only when the index actually
     * changes.
     */
    public void scrollToPage(int page, int speed) {
        int index = Math.max(0, Math.min(page, getChildCount() - 1));
        int newX = index * getWidth();
        int dx = newX - getScrollX();
        // The Scroller only computes positions, and computeScroll applies them once invalidate
        // triggers a redraw.
        scroller.startScroll(getScrollX(), 0, dx, 0, speed * Math.abs(dx));

        if (currentIndex != index) {
            currentIndex = index;
            Message msg = new Message();
            msg.what = 4;
            msg.arg2 = currentIndex;
            handler.sendMessage(msg);
        }
        scrollOffset = 0;
        canScrollToPrevious = currentIndex != 0;
        canScrollToNext = currentIndex != (pageCount - 1);
        invalidate();
    }

    /**
     * Either argument may be null; the matching requestDisallowInterceptTouchEvent calls are then
     * skipped.
     */
    public void setLinkedViews(ViewGroup parent, ListView list) {
        parentView = parent;
        listView = list;
    }

    /**
     * pageCount follows the list size, and each child starts loading banner.banner on the given
     * executor as soon as it is added.
     */
    public void setBanners(ArrayList<GamesBean> bannerList, ExecutorService executor) {
        removeAllViews();
        pageCount = bannerList.size();
        for (int i = 0; i < pageCount; i++) {
            GamesBean banner = bannerList.get(i);
            BannerImageView bannerView = new BannerImageView(context);
            bannerView.initImageView();
            addView(bannerView);
            bannerView.loadImage(banner.banner, executor);
        }
        // Removing first keeps a single timer chain running, even when this is called repeatedly.
        handler.removeCallbacks(autoScrollTask);
        handler.postDelayed(autoScrollTask, autoScrollDelay);
    }

    public void startAutoScroll() {
        handler.removeCallbacks(autoScrollTask);
        handler.postDelayed(autoScrollTask, autoScrollDelay);
    }

    /**
     * One placeholder page. pageCount becomes 1 and the view returns to page 0; the auto-scroll
     * timer is left untouched.
     */
    public void showBlankPage() {
        removeAllViews();
        pageCount = 1;
        currentIndex = 0;
        scrollOffset = 0;
        scroller.forceFinished(true);
        scrollTo(0, 0);
        BannerImageView blankPage = new BannerImageView(context);
        ImageView blankImage = new ImageView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        blankImage.setLayoutParams(params);
        blankImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        blankPage.addView(blankImage, params);
        blankImage.setImageResource(R.drawable.blank);
        addView(blankPage);
    }

    @Override
    public void computeScroll() {
        // Keeps requesting frames while the Scroller is still animating, and applies its current X
        // each frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    /**
     * Stops the timer and lets each banner child release its image.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(autoScrollTask);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            if (v instanceof BannerImageView) {
                ((BannerImageView) v).recycle();
            }
        }
    }

    /**
     * Returns false, so children still receive the gesture. It only records downX, halts any
     * running animation and pauses auto-scroll so that a touch does not fight the timer.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float x = event.getX();

        if (action == MotionEvent.ACTION_DOWN) {
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            downX = x;
            handler.removeCallbacks(autoScrollTask);
        }
        return false;
    }

    /**
     * Places visible children left to right at their measured widths, so with equal widths page i
     * starts at i * width and scrollX selects the page.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        int left = 0;
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            if (v.getVisibility() != View.GONE) {
                int childWidth = v.getMeasuredWidth();
                v.layout(left, 0, left + childWidth, v.getMeasuredHeight());
                left += childWidth;
            }
        }
    }

    /**
     * Requires an exact width and measures each page at full width and half that height. A width
     * of 720 gives a height spec of 360 in the parent's height mode. On the first pass it jumps to
     * currentIndex and reports it as shown.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("Workspace can only be EXACTLY mode.");
        }
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int count = getChildCount();
        // Each page is half as tall as it is wide
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(width / 2, heightMode);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(widthMeasureSpec, childHeightMeasureSpec);
        }

        if (firstLayout) {
            scrollTo(currentIndex * width, 0);
            firstLayout = false;
            if (indicatorListener != null) {
                indicatorListener.onPageShown(currentIndex);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float x = event.getX();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                handler.removeCallbacks(autoScrollTask);
                break;

            case MotionEvent.ACTION_MOVE:
                // A single page cannot be dragged, so the event is left unconsumed.
                if (pageCount == 1) {
                    setScrollFlags(false, false);
                    requestDisallowInterceptTouchEvent(false);
                    return false;
                }
                // Once the finger has moved horizontally more than twice the touch slop (32 px for
                // a slop of 16), the list stops intercepting.
                if (listView != null && Math.abs(event.getX() - downX) > (2 * touchSlop)) {
                    listView.requestDisallowInterceptTouchEvent(true);
                }

                // delta is the total distance since down and is positive when the finger moves
                // left. Going from 500 to 480 gives delta 20 and scrolls 20; moving on to 470
                // gives delta 30 and scrolls only 10 more.
                int delta = (int) (downX - x);
                int maxIndex = pageCount - 1;
                if (parentView != null) {
                    // Let the parent take over when dragging past the first or last page
                    if ((currentIndex == maxIndex && delta >= 0) || (currentIndex == 0 && delta <= 0)) {
                        parentView.requestDisallowInterceptTouchEvent(false);
                    } else {
                        parentView.requestDisallowInterceptTouchEvent(true);
                    }
                }

                // Drags in a direction the flags forbid are returned unconsumed.
                if ((canScrollToPrevious && delta <= 0) || (canScrollToNext && delta >= 0)) {
                    scrollBy(delta - scrollOffset, 0);
                    scrollOffset = delta;
                } else {
                    return false;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snap to the neighbouring page once dragged more than a fifth of the width
                int scrollX = getScrollX(), width = getWidth();
                // With width 720 and currentIndex 1 the threshold is 144. A scrollX of 900 exceeds
                // 864 and goes to page 2, and 560 is below 576 and goes to page 0. Any other value
                // stays on page 1, and scrollToPage clamps results past either end.
                int whichScreen = (scrollX > (currentIndex * width + width / 5)) ? currentIndex + 1 : (scrollX < (currentIndex
                        * width - width / 5)) ? currentIndex - 1 : currentIndex;
                scrollToPage(whichScreen, 1);
                // Under 5 px of total horizontal travel counts as a tap, but only on ACTION_UP.
                // The index it reports is the one after snapping.
                if (Math.abs(x - downX) < 5) {
                    if (action == MotionEvent.ACTION_UP) {
                        Message msg = new Message();
                        msg.what = 3;
                        msg.arg2 = currentIndex;
                        handler.sendMessage(msg);
                    }
                }
                // Auto-scrolling resumes after every release or cancel.
                handler.postDelayed(autoScrollTask, autoScrollDelay);
                break;
        }

        // Consumes every event that reaches here so that later events of the gesture keep
        // arriving.
        return true;
    }
    
    /**
     * Re-reports the current page each time the view becomes visible.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE && indicatorListener != null) {
            indicatorListener.onPageShown(currentIndex);
        }
    }
    
    public void setADLongTime(long time) {
        this.autoScrollDelay = time;
    }

    /**
     * Callbacks arriving through the handler run on the Looper of the thread that created this
     * view.
     */
    public interface IndicatorListener {
        void onPageShown(int index);

        void onPageClicked(int index);
    }

    private IndicatorListener indicatorListener;

    public void setIndicatorListener(IndicatorListener indicatorListener) {
        this.indicatorListener = indicatorListener;
    }
}
