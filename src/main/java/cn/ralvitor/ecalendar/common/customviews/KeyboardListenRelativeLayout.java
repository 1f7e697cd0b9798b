/*
 * A RelativeLayout that infers soft keyboard visibility from its own bottom edge during layout. It
 * keeps the largest bottom seen. A smaller bottom reports -3 (shown), a return to the maximum
 * reports -2 (hidden), and the first layout reports -1. Only changes of state reach the single
 * listener.
 */
package cn.ralvitor.ecalendar.common.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class KeyboardListenRelativeLayout extends RelativeLayout {

    private static final String TAG = "KeyboardListenRelativeLayout";
    private KeyboardStateListener keyboardListener;

    private boolean firstLayoutDone = false;
    private boolean keyboardShown = false;
    private int maxBottom;

    public KeyboardListenRelativeLayout(Context context) {
        super(context);
    }

    public KeyboardListenRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardListenRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(!firstLayoutDone) {
            firstLayoutDone = true;
            // The first layout seeds maxBottom and later layouts only raise it. Example: b=1800
            // first, then b=1000 reports shown, and back to 1800 reports hidden.
            maxBottom = b;
            if(keyboardListener != null) {
                // initial layout
                keyboardListener.onKeyboardStateChanged(-1);
            }
        } else {
            maxBottom = maxBottom < b ? b : maxBottom;
        }


        if(firstLayoutDone && !keyboardShown && maxBottom > b) {
            keyboardShown = true;
            if(keyboardListener != null) {
                // keyboard shown
                keyboardListener.onKeyboardStateChanged(-3);
            }
        }
        if(firstLayoutDone && keyboardShown && maxBottom == b) {
            keyboardShown = false;
            if(keyboardListener != null) {
                // keyboard hidden
                keyboardListener.onKeyboardStateChanged(-2);
            }
        }
    }

    /**
     * A listener set after the first layout never receives -1.
     */
    public void setOnKeyboardStateChangedListener(KeyboardStateListener listener) {
        keyboardListener = listener;
    }

    public interface KeyboardStateListener {
        public void onKeyboardStateChanged(int state);
    }
}
