/*
 * A ScrollView whose drag interception can be turned off from outside through the static
 * intercepting flag, so that a child keeps receiving move events. The flag is shared by every
 * instance and is reset on the next ACTION_UP.
 */
package cn.ralvitor.ecalendar.tools.task;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollerView extends ScrollView{
    public  static  boolean intercepting = false;
    public MyScrollerView(Context context)
    {
        super(context);
    }
    
    public MyScrollerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    public MyScrollerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	boolean intercept=super.onInterceptTouchEvent(ev);	    	
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if(intercepting){
            	intercept= false;
            }
        }
        // Because the flag is cleared on ACTION_UP, code that wants the child to keep its moves
        // must set it again for each gesture.
        if (ev.getAction()== MotionEvent.ACTION_UP){
        	intercepting=false;
        }       
        return intercept;
    }
}
