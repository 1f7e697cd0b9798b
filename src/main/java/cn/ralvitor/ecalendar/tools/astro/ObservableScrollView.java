/*
 * A ScrollView that forwards every scroll change to a ScrollViewListener. After a touch ends, it
 * reports once that scrolling has stopped, along with the direction of the last drag. onTouchEvent
 * records that direction and, on lift or cancel, starts the polling handled by scrollHandler. With
 * no listener set, both kinds of event are dropped.
 */
package cn.ralvitor.ecalendar.tools.astro;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
	private float downY;
    private boolean isDraggingDown = false;
    private int lastScrollY;
	private ScrollViewListener scrollListener;
    private Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // After a touch ends, getScrollY is polled every 50 ms, longer than a frame, since a
            // fling moves the view only once a frame. Once two reads match, scrolling has stopped
            // and onScrollStopped fires once.
            if (msg.what == 1) {
                int scrollY=getScrollY();
                //此时的距离和记录下的距离不相等，在隔50毫秒给handler发送消息
                if(lastScrollY != scrollY) {
                    lastScrollY = scrollY;
                    scrollHandler.sendEmptyMessageDelayed(1, 50);
                } else {
                    scrollHandler.removeMessages(1);
                    if (scrollListener != null) {
                        scrollListener.onScrollStopped(isDraggingDown,scrollY);
                    }
                }
            }
        }

    };

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public ObservableScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch(ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                downY=ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Direction compares each move with the down point, not the previous move. A
                // finger pulled down and then back up, but still below its start, counts as
                // dragging down.
                if(ev.getY()-downY>0){
                    isDraggingDown = true;
                } else {
                    isDraggingDown = false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Starts the stop-detection poll; lastScrollY still holds the last value read by
                // any earlier poll.
                scrollHandler.sendEmptyMessageDelayed(1, 50);
                break;
        }
        return super.onTouchEvent(ev);
    }

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollListener = scrollViewListener;
	}
	
	/**
	 * onScrollChanged receives every new offset; onScrollStopped receives the final offset and
	 * whether the last drag went down.
	 */
	public interface ScrollViewListener {
		void onScrollChanged(View view,int x, int y, int oldx, int oldy);

        void onScrollStopped(boolean isDraggingDown, int y);
	}

}
