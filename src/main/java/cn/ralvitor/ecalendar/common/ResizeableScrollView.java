/*
 * A ScrollView that, after each size change, resizes a child EditText to its own measured height
 * less reserved space. onMeasure records the height. onSizeChanged notifies the listener and posts
 * message 0 with a 100ms delay, and the handler then runs adjustEditTextHeight. The mode set
 * through setData decides whether an extra 56dp is subtracted.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.ralvitor.ecalendar.manager.CommonUtils;

public class ResizeableScrollView extends ScrollView {
    private SizeChangeListener sizeListener;
    private EditText editText;
    private int measuredHeight = 0;
    private int reservedHeight = 0;
    private int mode = 0;
    private int extraOffset = 0;
    private Context context;

    public ResizeableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDimensions(context);
    }

    public ResizeableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDimensions(context);
    }

    private void initDimensions(Context ctx) {
        context = ctx;

        // 84dp is always held back from the child's height.
        reservedHeight = CommonUtils.dipToPx(ctx, 84.0F);

        // An extra 56dp is held back only in modes 1 and 2.
        extraOffset = CommonUtils.dipToPx(ctx, 56.0F);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredHeight = getMeasuredHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeListener != null){
            sizeListener.onViewSizeChanged(w, h, oldw, oldh);
        }
        // The 100ms delay lets measuring settle so the height read later is the latest one.
        resizeHandler.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * The child must have LinearLayout.LayoutParams, or the cast fails. If 84dp is 252px and 56dp
     * is 168px, a measured height of 1500 gives 1080 in modes 1 and 2 and 1248 in modes 0 and 3.
     * Any other mode reapplies the params unchanged.
     */
    private void adjustEditTextHeight() {

        if (editText != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) editText.getLayoutParams();

            // 模式1、2需额外让出一块高度
            if (mode == 1 || mode == 2) {
                params.height = measuredHeight - reservedHeight - extraOffset;
            } else if (mode == 0 || mode == 3) {
                params.height = measuredHeight - reservedHeight;
            }
            editText.setLayoutParams(params);
        }
    }

    public void setData(int mode) {
        this.mode = mode;
    }

    public interface SizeChangeListener {
        void onViewSizeChanged(int paramInt1, int paramInt2, int paramInt3, int paramInt4);
    }

    public void setResizeableScrollViewListener(SizeChangeListener wsViewListener) {
        sizeListener = wsViewListener;
    }

    public void setTheChildResizeableEditText(EditText childEditText) {
        this.editText = childEditText;
    }

    /**
     * Bound to the looper of the thread that builds the view, so the resize runs on that thread.
     */
    Handler resizeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                adjustEditTextHeight();
                break;

            default:
                break;
            }
        }

    };

}
