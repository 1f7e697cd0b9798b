/*
 * Keeps a child EditText's minimum height in step with this layout's height. onMeasure records the
 * measured height. onSizeChanged notifies the optional listener and posts message 0, so the
 * handler recomputes the minimum height later from the message queue rather than inside the size
 * change. Until an EditText is registered with setTheChildResizeableEditText, the update does
 * nothing.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cn.ralvitor.ecalendar.manager.CommonUtils;

public class LifePublishRelativeLayout extends RelativeLayout{

    private Context context;
    private int measuredHeight = 0;
    private OnSizeChangedListener sizeListener;
    private EditText editText;
    
    private boolean pendingResize = false;
    
    
    public LifePublishRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public LifePublishRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LifePublishRelativeLayout(Context context) {
        super(context);
        init(context);
    }
    
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                updateEditMinHeight();

                break;

            }
        };
    };
    
    /**
     * The EditText gets the layout height minus dipToPx(200) when that height is larger than
     * dipToPx(200), otherwise dipToPx(120). For example, if dipToPx gives 600 for 200 and 360 for
     * 120, a height of 1500 gives 900 and a height of 500 gives 360.
     */
    private void updateEditMinHeight(){
        if (editText != null) {
            editText.setMinHeight(measuredHeight > CommonUtils.dipToPx(context, 200) ? measuredHeight - CommonUtils.dipToPx(context, 200) : CommonUtils.dipToPx(context, 120));
        }
    }

    private void init(Context context) {
        this.context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredHeight = getMeasuredHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (sizeListener != null) {
            sizeListener.onSizeChange(w, h, oldw, oldh);
        }
        handler.sendEmptyMessage(0);
    }

    public void setResizeableScrollViewListener(OnSizeChangedListener l) {
        sizeListener = l;
    }

    public void setTheChildResizeableEditText(EditText edit) {
        editText = edit;
    }

    public interface OnSizeChangedListener {
        void onSizeChange(int w, int h, int oldw, int oldh);
    }

}
