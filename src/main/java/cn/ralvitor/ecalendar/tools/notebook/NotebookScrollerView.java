/*
 * Reports when scrolling has come to rest after the finger lifts. Each ACTION_UP schedules a check
 * in 100 ms. The handler compares the current scroll offset with the last one seen; while it still
 * changes, it stores the offset and checks again every 200 ms. Once two readings match, it calls
 * the listener.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class NotebookScrollerView extends ScrollView {
    private int lastScrollY = 0;

    public NotebookScrollerView(Context context){
        super(context);
    }

    public NotebookScrollerView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public NotebookScrollerView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev){
        switch (ev.getAction()){
            case MotionEvent.ACTION_UP:
                if (this.scrollHandler == null){
                    this.scrollHandler = new ScrollStopHandler();
                }
                // For example, the finger lifts at offset 500 during a fling, with lastScrollY at
                // 0. At 100 ms the offset is 800, which differs, so it is stored. At 300 ms 900 is
                // stored. At 500 ms 900 matches, and onScrollStopped(900) fires.
                this.scrollHandler.scheduleCheck(100);
            default:
                break;
        }
        return super.onTouchEvent(ev);

    }

    /**
     * May be null, in which case a stop is still detected but not reported.
     */
    private OnScrollStopListener refreshListener;

    class ScrollStopHandler extends Handler{
        public void scheduleCheck(long delay) {
            // Clears any pending check, so only one check is queued at a time.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

        @Override
        public void handleMessage(Message msg) {
            int scrollY = getScrollY();
            if (scrollY == lastScrollY) {
                if (refreshListener != null) {
                    refreshListener.onScrollStopped(scrollY);
                }
            } else {
                lastScrollY = scrollY;
                scheduleCheck(200);
            }
        }
    }

    private ScrollStopHandler scrollHandler;

    public void setRefreshImageListener(OnScrollStopListener listener){
        this.refreshListener = listener;
    }

    public interface OnScrollStopListener{
        void onScrollStopped(int y);
    }
}
