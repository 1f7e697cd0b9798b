/*
 * Custom view that fills one anti-aliased circle in a settable color, sized from the view's width.
 */
package cn.ralvitor.ecalendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 一个圆心的view
 */
public class CycleView extends View {
    private final Context context;
    private final Paint paint;
    private int color = 0xFF888888;

    public CycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
    }

    public CycleView(Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = CycleView.this.getWidth();
        // The radius is half the width and the center is (radius, radius); height is ignored, so a
        // 40 px wide view gets center (20, 20) and radius 20.
        int radius = width / 2;
        paint.setColor(this.color);
        paint.setStrokeWidth(2f);
        canvas.drawCircle(radius, radius, radius, paint);
        super.onDraw(canvas);
    }

    public void setColor(int color) {
        this.color = color;
        // invalidate schedules a redraw so the new color appears.
        invalidate();
    }

}
