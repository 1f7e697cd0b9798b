package cn.ralvitor.ecalendar.tools.task.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The root layout of screens with an input box at the bottom; it shrinks with the soft keyboard
 * like any LinearLayout in an adjustResize window.
 */
public class ResizeLayout extends LinearLayout {

    public ResizeLayout(Context context) {
        super(context);
    }

    public ResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
