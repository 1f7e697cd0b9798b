/*
 * Draws a rotatable compass: a square background image inset by one text size, with up to eight
 * text labels around its edge at the eight compass points. setData parses "name-direction"
 * entries, groups the names into eight direction slots and redraws. setCompassRotation turns the
 * whole drawing about the view centre. initPaint runs once from the constructor, using the given
 * width and the paint's text size to scale the background.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

public class CompassView extends ImageView {

    private Context context;

    private int width = 0;
    private int height = 0;

    /**
     * Degrees, applied around the view centre at the start of each onDraw.
     */
    private float rotation = 0.0F;

    /**
     * Eight slots: index 0 is north, then clockwise in 45° steps to index 7, northwest. An empty
     * string means no label is drawn.
     */
    private String[] directions;
    private Paint paint;
    private Bitmap background;
    /**
     * [0] is the summed width of the sample text and [1] is the text size in pixels; only [1] is
     * read for layout.
     */
    private int[] charSizes;

    public CompassView(Context context, int width, int height) {
        super(context);
        this.context = context;

        this.width = width;
        this.height = height;

        initPaint();
    }

    private void drawDirectionText(Canvas canvas, String text, float cx, float cy, float x, float y, Paint paint,
            float angle) {
        // The canvas turns about the label's anchor so the text follows the compass edge. It is
        // turned back afterwards so later labels are not affected; a zero angle skips both turns.
        if (angle != 0) {
            canvas.rotate(angle, cx, cy);
        }
        canvas.drawText(text, x, y, paint);
        if (angle != 0) {
            canvas.rotate(-angle, cx, cy);
        }
    }

    private void fillDirections(String[] data) {

        // clean
        int nSource = data.length;
        int nTag = directions.length;
        // Slots are reset first so each setData replaces the previous labels instead of adding to
        // them.
        for (int i = 0; i < nTag; i++) {
            directions[i] = "";
        }

        for (int i = 0; i < nSource; i++) {
            // part 0 is the name and part 1 the direction. Names sharing a direction are joined
            // with no separator, and unknown directions are dropped. An entry with no "-" has no
            // parts[1] and throws.
            String[] parts = data[i].split("-");
            String direction = parts[1];
            String name = parts[0];

            if (direction.equals("正北")) {
                directions[0] += name;
            } else if (direction.equals("东北")) {
                directions[1] += name;
            } else if (direction.equals("正东")) {
                directions[2] += name;
            } else if (direction.equals("东南")) {
                directions[3] += name;
            } else if (direction.equals("正南")) {
                directions[4] += name;
            } else if (direction.equals("西南")) {
                directions[5] += name;
            } else if (direction.equals("正西")) {
                directions[6] += name;
            } else if (direction.equals("西北")) {
                directions[7] += name;
            }
        }
    }

    /**
     * Each character's width is rounded up before summing: two glyphs 15.2 px wide give 16 + 16 =
     * 32.
     */
    private int[] measureGlyphs(Paint textPaint, String text) {

        int[] result = new int[2];

        int size = (int) textPaint.getTextSize();

        int len = text.length();
        float totalWidth = 0.0f;
        int charSize = 0;

        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            float charLen[] = new float[1];
            textPaint.getTextWidths(String.valueOf(c), charLen);
            charSize = (int) Math.ceil(charLen[0]);
            totalWidth += charSize;
        }

        result[0] = (int) totalWidth;

        // Holds the paint's text size, not a measured glyph height.
        result[1] = size;

        return result;
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(CommonUtils.dipToPx(context, 16));
        paint.setColor(getResources().getColor(R.color.almanac_text1));

        directions = new String[8];

        // init data
        int len = directions.length;
        for (int i = 0; i < len; i++) {
            directions[i] = "";
        }

        // Must follow setTextSize, since the inset below depends on the measured text size.
        charSizes = measureGlyphs(paint, "诸神");

        Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass_bg);

        // Side of the square background = view width minus one text size on each side. A 600 px
        // width with 48 px text gives 504 px, drawn at (48, 48), which leaves a band for the
        // labels.
        int w = width - charSizes[1] * 2;

        background = Bitmap.createScaledBitmap(srcBitmap, w, w, false);
        // createScaledBitmap can return the source itself when no scaling is needed, so the source
        // is recycled only when it differs.
        if (background != srcBitmap) {
            srcBitmap.recycle();
        }
    }

    public void releaseBitmap() {
        if (background != null) {
            background.recycle();
            background = null;
        }
    }

    public void setCompassRotation(float rotation) {
        this.rotation = rotation;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Background and labels share this rotation, so the labels turn with the dial.
        canvas.rotate(rotation, width / 2, height / 2);

        canvas.drawBitmap(background, charSizes[1], charSizes[1], null);

        // North is drawn upright at the top centre, with its baseline one text size down.
        if (!TextUtils.isEmpty(directions[0]))
            canvas.drawText(directions[0], width / 2, charSizes[1], paint);
        // Diagonal labels sit at sixths of the view. Northeast is anchored at (5/6 width, 1/6
        // height) and turned 45°, with its baseline half a text size below the anchor.
        if (!TextUtils.isEmpty(directions[1]))
            drawDirectionText(canvas, directions[1], width * 5 / 6, height / 6, width * 5 / 6, height * 1 / 6 + charSizes[1] / 2, paint, 45.0f);
        if (!TextUtils.isEmpty(directions[2]))
            drawDirectionText(canvas, directions[2], width - charSizes[1] / 2, height / 2, width - charSizes[1] / 2, height / 2 + charSizes[1] / 2, paint, 90.0f);
        if (!TextUtils.isEmpty(directions[3]))
            drawDirectionText(canvas, directions[3], width * 5 / 6, height * 5 / 6, width * 5 / 6, height * 5 / 6 + charSizes[1] / 2, paint, 135.0f);
        // South's baseline sits at the very bottom edge, unlike the other sides, which are offset
        // by half a text size.
        if (!TextUtils.isEmpty(directions[4]))
            drawDirectionText(canvas, directions[4], width / 2, height - charSizes[1] / 2, width / 2, height, paint, 180.0f);
        if (!TextUtils.isEmpty(directions[5]))
            drawDirectionText(canvas, directions[5], width / 6, height * 5 / 6, width / 6, height * 5 / 6 + charSizes[1] / 2, paint, 225.0f);
        if (!TextUtils.isEmpty(directions[6]))
            drawDirectionText(canvas, directions[6], charSizes[1] / 2, height / 2, charSizes[1] / 2, height / 2 + charSizes[1] / 2, paint, 270.0f);
        if (!TextUtils.isEmpty(directions[7]))
            drawDirectionText(canvas, directions[7], width / 6, height / 6, width / 6, height / 6 + charSizes[1] / 2, paint, 315.0f);

    }

    /**
     * Public entry for label data; the view redraws immediately with the new labels.
     */
    public void setData(String[] data) {
        fillDirections(data);
        invalidate();
    }
}
