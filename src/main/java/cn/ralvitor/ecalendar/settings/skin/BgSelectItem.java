/*
 * Draws a filled, anti-aliased circle of the color last passed to setColor, 28 dp in radius, in
 * the upper part of the view; while the color is transparent, its start value, nothing extra is
 * drawn.
 */
package cn.ralvitor.ecalendar.settings.skin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.ralvitor.ecalendar.manager.CommonUtils;

public class BgSelectItem extends View {
    private int color = Color.TRANSPARENT;
    private final Context context;
    private final Paint paint;

    public BgSelectItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (color!=Color.TRANSPARENT) {
            // Both centre coordinates use half the width, so a 112 px wide view gets its circle
            // centred at (56, 56), touching neither side only if the width exceeds twice the
            // radius.
            int centerX = getWidth() / 2;
            int radius = CommonUtils.dipToPx(context, 28f);
            paint.setColor(color);
            paint.setStrokeWidth(2f);
            canvas.drawCircle(centerX, centerX, radius, paint);
        }
        super.onDraw(canvas);
    }

    /**
     * Only stores the color; the view shows it the next time it draws.
     */
    public void setColor(int color) {
        this.color = color;
    }
}
