/*
 * Draws its text in AppConstants.colorTeal inside a rounded outline of the same colour, so both
 * follow that shared value at each draw.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.manager.CommonUtils;

public class LifeRoundTextView extends TextView {
    private Paint paint;
    private int cornerRadius = 0;

    public LifeRoundTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public LifeRoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        cornerRadius = CommonUtils.dipToPx(getContext(), 2);
        paint.setAntiAlias(true);
    }

    /**
     * Reporting focus at all times makes TextView treat the view as focused, which lets a marquee
     * ellipsize keep scrolling without real focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    private int lastColor = -1;

    @Override
    protected void onDraw(Canvas canvas) {
        // The text colour is reapplied from colorTeal before drawing, so a change to that value
        // shows on the next draw. The outline is stroked over the full view bounds first, and the
        // text is drawn on top of it.
        if (lastColor != AppConstants.colorTeal) {
            setTextColor(AppConstants.colorTeal);
        }
        paint.setColor(AppConstants.colorTeal);
        RectF rect = new RectF();
        rect.left = 0;
        rect.top = 0;
        rect.right = getWidth();
        rect.bottom = getHeight();
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        super.onDraw(canvas);
    }

}
