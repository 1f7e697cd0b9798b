/*
 * A ListView that stops intercepting or handling a vertical drag when flowView says it can flip in
 * the drag's direction. A downward move checks canFlipPrevious and an upward move checks
 * canFlipNext. downY is taken on ACTION_DOWN in onInterceptTouchEvent and reused by onTouchEvent;
 * flowView is set from outside, and while it is null the list behaves normally.
 */
package cn.ralvitor.ecalendar.myday;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ListView;

import cn.ralvitor.ecalendar.common.MyFlowView;
import cn.ralvitor.ecalendar.common.VerticalPagerView;

public class MyDayListView extends ListView {
    private int downY;
    MyFlowView flowView;
    private VerticalPagerView pagerView;

    public MyDayListView(Context context, VerticalPagerView pagerView) {
        super(context);
        this.pagerView = pagerView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        int y = (int)ev.getY();
        
        switch (action) {
        case MotionEvent.ACTION_MOVE:
            // A positive offset means the finger moved down; with downY 100 and y 140, the offset
            // is 40, so canFlipPrevious decides.
            int offsetY = y - downY;
            if (flowView != null && offsetY > 0 && flowView.canFlipPrevious) {
                // Returning false here stops this list from claiming the move, so it does not
                // scroll.
                return false;
            } else if (flowView != null && offsetY < 0 && flowView.canFlipNext) {
                return false;
            }
            break;
        case MotionEvent.ACTION_DOWN:
            
            downY = y;
            break;
        }
        return super.onInterceptTouchEvent(ev);
    }
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        int action = evt.getAction();
        int y = (int)evt.getY();
        
        switch (action) {
        case MotionEvent.ACTION_MOVE:
            int offsetY = y - downY;
            if (flowView != null && offsetY > 0 && flowView.canFlipPrevious) {
                return false;
            } else if (flowView != null && offsetY < 0 && flowView.canFlipNext) {
                return false;
            }
            break;
  
        }
        return super.onTouchEvent(evt);
    }
}
