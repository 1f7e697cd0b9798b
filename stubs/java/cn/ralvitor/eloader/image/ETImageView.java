// Stand-in for the maker's image-view library (not served by any registry): an ImageView that can clip its picture to a circle or a rounded rectangle.
package cn.ralvitor.eloader.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ETImageView extends ImageView {
    public enum DisplayMode { CIRCLE, ROUNDED }

    private DisplayMode displayMode;
    private int roundedPixel;
    private final Path clip = new Path();

    public ETImageView(Context context) {
        super(context);
    }

    public ETImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ETImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public void setImageRoundedPixel(int px) {
        roundedPixel = px;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (displayMode != null && w > 0 && h > 0) {
            clip.reset();
            if (displayMode == DisplayMode.CIRCLE) {
                clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
            } else {
                clip.addRoundRect(0, 0, w, h, roundedPixel, roundedPixel, Path.Direction.CW);
            }
            canvas.save();
            canvas.clipPath(clip);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
