/*
 * Draws an air-quality scale: a ruler bitmap stretched to the view width, a pointer placed by
 * displayValue on a 0 to 500 range, and labels for the level bounds under the ruler. onDraw
 * rescales the ruler only when its width differs from the view width, and it recycles the previous
 * scaled copy but never the source. setValue stores the value and asks for a redraw.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

/**
 * 空气污染指数详情度量尺
 */
public class AirQualityMonitorBarView extends ImageView {
    /**
     * Upper bounds of each level, placed on the same 0 to 500 scale as the pointer.
     */
    private final int[] levelValues = new int[]{50, 100, 150, 200, 300, 500};
    private Context context;
    // 度量尺相关
    private Paint paint;
    private Bitmap rulerBitmap;
    private Bitmap scaledRulerBitmap;
    private Bitmap pointerBitmap;
    private int viewWidth;
    private int viewHeight;
    private int rulerLeft;
    private int pointerTop;
    private int pointerX;
    private int pointerY;
    private int value = 0;
    /**
     * Pointer position on the 0 to 500 scale; setValue copies the integer value into it.
     */
    public float displayValue = 0f;
    public float minScale = 0.1f;
    public float maxScale = 1f;
    /**
     * Inset at each ruler end, in source-bitmap pixels, multiplied by scale; it is 0 unless
     * changed.
     */
    private int offset = 0;

    public AirQualityMonitorBarView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public AirQualityMonitorBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public AirQualityMonitorBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setColor(0xAAFFFFFF);
        paint.setTextSize(CommonUtils.dipToPx(context, 11));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);

        setFocusable(true);
        setFocusableInTouchMode(true);
        rulerBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.w_ruler);
        // Starts as the source bitmap, so the first onDraw compares the source width with the view
        // width.
        scaledRulerBitmap = rulerBitmap;
        pointerBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.w_ruler_pointer);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        viewHeight = getHeight();
        viewWidth = getWidth();

        // When the cached copy already matches the view width, scale is 1 and no new bitmap is
        // made.
        float scale = viewWidth / ((float) scaledRulerBitmap.getWidth());
        if (scale != 1) {
            // Recycles only a previous scaled copy, never the source bitmap that later scaling
            // still reads.
            if (scaledRulerBitmap != rulerBitmap && scaledRulerBitmap != null && !scaledRulerBitmap.isRecycled()) {
                scaledRulerBitmap.recycle();
            }
            // Height scales by the source-to-view width factor to keep the aspect ratio. A 300 px
            // ruler in a 600 px view gives factor 2 and double height.
            scaledRulerBitmap = Bitmap.createScaledBitmap(rulerBitmap, viewWidth, (int) (rulerBitmap.getHeight() * (viewWidth / (float) rulerBitmap.getWidth())), false);
        }

        // The scaled ruler is as wide as the view, so rulerLeft is normally 0.
        rulerLeft = (viewWidth - scaledRulerBitmap.getWidth()) / 2;
        pointerTop = (int) (pointerBitmap.getHeight() * 0.5f);

        // Linear mapping with offset 0 and a 600 px ruler: displayValue 250 gives rulerLeft + 600
        // * 250 / 500 = rulerLeft + 300.
        pointerX = (int) (rulerLeft + offset * scale + (scaledRulerBitmap.getWidth() - offset * scale * 2) * displayValue / 500);
        pointerY = (int) (scaledRulerBitmap.getHeight() * 0.5f);

        canvas.drawBitmap(scaledRulerBitmap, rulerLeft, pointerTop, null);
        canvas.drawBitmap(pointerBitmap, pointerX - pointerBitmap.getWidth() / 2, pointerY, null);

        int textTop = pointerTop + scaledRulerBitmap.getHeight() + CommonUtils.dipToPx(context, 14);
        for (int i = 0; i < levelValues.length; i++) {
            // Uses the same mapping as the pointer, so 100 with a 600 px ruler is centred at x =
            // 120.
            int textLeft = (int) (rulerLeft + offset * scale + (scaledRulerBitmap.getWidth() - offset * scale * 2) * levelValues[i] / 500);
            // The 500 label is moved 10 dp left, so its centred text does not run past the right
            // end of the ruler.
            canvas.drawText(levelValues[i] + "", textLeft - (i == levelValues.length - 1 ? CommonUtils.dipToPx(context, 10) : 0), textTop, paint);
        }
    }

    public void setValue(int value) {
        // An unchanged value causes no redraw. postInvalidate can be called from any thread.
        if (value != this.value) {
            this.value = value;
            displayValue = value;
            postInvalidate();
        }
    }
}
