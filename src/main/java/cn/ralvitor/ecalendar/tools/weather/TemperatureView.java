/*
 * Draws a line chart of daily high and low temperatures for at most six entries, with an icon and
 * a degree label at each reading and a date under each column. setData or setViewSize stores the
 * inputs and calls calculatePath. That method scales the readings to the view, caches up to four
 * Paths and writes each point's coordinates back into its TemperatureBean. onDraw first redoes
 * that layout if the view's real size differs from the stored one, then strokes the paths and
 * places icons and text at the stored coordinates. splitIndex divides entries into a past and a
 * future segment, which share the point at splitIndex and are stroked in different colours.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.ralvitor.ecalendar.bean.TemperatureBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;

/**
 *  step 1.生成path
 *  step 2.画path
 */

public class TemperatureView extends ImageView {

    /**
     * Shared by the path strokes and all text in onDraw, which resets its colour, style and width
     * before each use.
     */
    private Paint linePaint;
    private int textSize = 16;
    private ArrayList<TemperatureBean> temperatureList = new ArrayList<>();


    /**
     * Size last used for layout; while viewHeight is 0, calculatePath returns early and keeps the
     * old paths.
     */
    private float viewWidth = 0;
    private float viewHeight = 0f;
    private float extraOffset = 0f;
    private float columnOffset = 0f;
    private float topMargin = 5f;
    private float columnWidth = 10f;
    private float rowHeight = 20f;

    /** 缓存的型号点高和低的路径*/
    private Path futureHighPath, futureLowPath, pastHighPath, pastLowPath;

    private int visibleCount = 6;

    private int gridRows = 7;
    private float degreeStep = 2f;
    private float minTemp = 15f;
    float iconRadius = 10f;
    float labelOffset = 20f;
    float lineGap = 20f;
    float labelGap = 17f;

    private boolean dirty = false;
    private Paint fillPaint;
    private Paint textPaint;
    /**
     * With the default -1, every index satisfies i >= splitIndex, so all points go into the future
     * paths and no past path or grey icon appears.
     */
    private int splitIndex = -1;
    private boolean dataReady = false;
    private boolean widgetMode = false;

    private final float density;

    private Bitmap dayIcon,nightIcon,greyIcon;

    public TemperatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        dayIcon = BitmapFactory.decodeResource(getResources(), R.drawable.p_day);
        nightIcon =BitmapFactory.decodeResource(getResources(), R.drawable.p_night);
        greyIcon = BitmapFactory.decodeResource(getResources(), R.drawable.p_grey);
        // Integer half-width of the day icon; the night and grey icons are offset by the same
        // value to centre them on their points.
        iconRadius = dayIcon.getWidth()/2;

        // With density 2 this gives textSize 24 px and labelOffset 40 px.
        textSize = (int)(density * 12);
        labelOffset = density * 20;
        lineGap = density * 6;
        labelGap = lineGap;

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setDither(true);
        linePaint.setStyle(Style.STROKE);
        linePaint.setStrokeJoin(Join.ROUND);
        linePaint.setStrokeCap(Cap.ROUND);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        fillPaint.setStyle(Style.FILL);
        fillPaint.setColor(0xa6000000);
        fillPaint.setStrokeJoin(Join.ROUND);
        fillPaint.setStrokeCap(Cap.ROUND);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setStyle(Style.FILL);
        textPaint.setStrokeJoin(Join.ROUND);
        textPaint.setStrokeCap(Cap.ROUND);
    }

    /**
     * Returns without touching the cached paths when there is no data or no height, so an earlier
     * layout stays in place until a later call succeeds.
     */
    private void calculatePath(){
        if(temperatureList == null || temperatureList.size() == 0){
            return;
        }
        if(viewHeight == 0){
            return;
        }
        columnOffset = 0f;
        visibleCount = 6;
        // The layout always uses six columns, whatever the list length, and centres each point in
        // its column: width 600 gives 100 px columns and the first x at 50.
        columnWidth = viewWidth / visibleCount;
        columnOffset += columnWidth / 2f;

        topMargin = 10f * density;
        gridRows = 7;
        // Splits the height left after both top margins and the label space into six row gaps:
        // height 300 at density 2 gives (300 - 40 - 40) / 6 = 36.67 px.
        rowHeight = (viewHeight - topMargin * 2f -labelOffset) / (gridRows - 1);

        float high = -100f;
        float low = 100f;
        // Values of 1000 or more are treated as missing and left out of the range; if every value
        // is missing, high stays -100 and low 100, but no point is plotted.
        for(int i = 0; i < temperatureList.size() && i < 6; i++){
            TemperatureBean temperatureBean = temperatureList.get(i);
            if(temperatureBean.high < 1000 && temperatureBean.high > high){
                high = temperatureBean.high;
            }
            if(temperatureBean.low < 1000 && temperatureBean.low < low){
                low = temperatureBean.low;
            }
        }
        // Spreads the range over four row gaps, so the lowest reading lands on row 5 and the
        // highest on row 1: high 30 and low 18 give 3 degrees per row.
        degreeStep = (high - low) / (gridRows - 3);
        if(degreeStep == 0f){
            // All readings are equal, so every point sits on the lowest row.
            degreeStep = 1f;
        }
        minTemp = low;
        futureHighPath = null;
        futureLowPath = null;
        pastHighPath = null;
        pastLowPath = null;
        for(int i = 0; i < temperatureList.size() && i < 6; i++){
            float x = columnOffset + i * columnWidth;
            TemperatureBean temperatureBean = temperatureList.get(i);
            temperatureBean.draw_low_x = x;
            if(temperatureList.get(i).low < 1000){
                // Example with topMargin 20 and rowHeight 36.67: a low of 24 gives 20 + 183.33 -
                // (6 / 3) * 36.67 = 130, and 18 gives 203.33.
                float y = topMargin + rowHeight * (gridRows - 2) - (float)(temperatureList.get(i).low - minTemp)/ degreeStep * rowHeight;
                temperatureList.get(i).draw_low_y = y;
                // At i == splitIndex both conditions hold, so that point ends one segment and
                // starts the other, joining them; a missing reading adds no point, and lineTo
                // bridges the gap from the previous valid one.
                if(i >= splitIndex){
                    if(futureLowPath == null){
                        futureLowPath = new Path();
                        futureLowPath.moveTo(x,y);
                    } else{
                        futureLowPath.lineTo(x, y);
                    }
                }
                if(i <= splitIndex){
                    if(pastLowPath == null){
                        pastLowPath = new Path();
                        pastLowPath.moveTo(x,y);
                    } else{
                        pastLowPath.lineTo(x, y);
                    }
                }
            }

            // Computed the same way as the low x, so each entry's high and low points share one
            // column.
            x = columnOffset + columnWidth * i;
            temperatureBean.draw_high_x = x;
            if(temperatureList.get(i).high < 1000){
                float y = topMargin + rowHeight * (gridRows - 2) - (float)(temperatureList.get(i).high - minTemp)/ degreeStep * rowHeight;
                temperatureList.get(i).draw_high_y = y;
                if(i >= splitIndex){
                    if(futureHighPath == null){
                        futureHighPath = new Path();
                        futureHighPath.moveTo(x,y);
                    } else{
                        futureHighPath.lineTo(x, y);
                    }
                }
                if(i <= splitIndex){
                    if(pastHighPath == null){
                        pastHighPath = new Path();
                        pastHighPath.moveTo(x,y);
                    } else{
                        pastHighPath.lineTo(x, y);
                    }
                }
            }
        }
        dataReady = true;
    }

    /**
     * set view size
     * @param width view width ，
     * @param height view height
     */
    public void setViewSize(int width, int height){
        // Does not request a redraw; onDraw compares this size with the real view size anyway.
        viewWidth = width;
        viewHeight = height;
        calculatePath();
    }

    /**
     * set data and then draw
     * @param temperatureList temperatureList
     * @param splitIndex note the today split
     */
    public void setData(ArrayList<TemperatureBean> temperatureList, int splitIndex) {
        // Kept by reference; calculatePath writes draw coordinates into these same beans.
        this.temperatureList = temperatureList;
        this.splitIndex = splitIndex;
        calculatePath();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (temperatureList.size() <= 0) {
            return;
        }
        int current_width = getWidth();
        int current_height = getHeight();
        // Redoes the layout when the real size differs from the stored one, so the chart follows
        // the actual view bounds rather than a value passed to setViewSize.
        if (viewWidth != current_width || viewHeight != current_height) {
            viewWidth = current_width;
            viewHeight = current_height;
            calculatePath();
        }

        linePaint.setStyle(Style.STROKE);
       linePaint.setColor(Color.argb(68,255,255,255));
        linePaint.setStrokeWidth(1f);
        linePaint.setAntiAlias(false);

        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(CommonUtils.dipToPx(getContext(), 2));

        // Each future path is stroked after its past path, so at the shared split point the future
        // colour covers the past one.
        if(pastLowPath != null){
            linePaint.setColor(Color.WHITE);
            canvas.drawPath(pastLowPath, linePaint);
        }

        if(futureLowPath != null){
            linePaint.setColor(Color.rgb(0,204,255));
            canvas.drawPath(futureLowPath, linePaint);
        }

        if(pastHighPath != null){
            linePaint.setColor(Color.WHITE);
            canvas.drawPath(pastHighPath, linePaint);
        }

        if(futureHighPath != null){
            linePaint.setColor(Color.rgb(255,204,0));
            canvas.drawPath(futureHighPath, linePaint);
        }

        linePaint.setStyle(Style.FILL);
        linePaint.setTextSize(textSize);
        for (int i = 0; i < temperatureList.size() && i < 6; i++) {
            //draw date
            int splitIndex = this.splitIndex;

            // Date baseline sits below the bottom row (row 6) by labelOffset plus 8 px, and the
            // text starts textSize to the left of the column centre.
            float drawY = topMargin + rowHeight * (gridRows - 1) + labelOffset + 8f;
            linePaint.setColor(Color.WHITE);
            canvas.drawText(temperatureList.get(i).date, temperatureList.get(i).draw_high_x  - textSize,
                    drawY, linePaint);

            if (temperatureList.get(i).low < 1000) {
                // Entries before the split use the grey icon; the split entry and later ones use
                // the night icon for lows and the day icon for highs.
                canvas.drawBitmap(i < splitIndex ? greyIcon : nightIcon, temperatureList.get(i).draw_low_x - iconRadius, temperatureList.get(i).draw_low_y - iconRadius, null);
                if (i == splitIndex) {
                    linePaint.setColor(Color.WHITE);
                    // textSize / 3 * 2 is integer arithmetic, so 24 gives 16 px of left shift; low
                    // labels sit labelOffset below the point, and high labels sit half of that
                    // above it.
                    canvas.drawText(temperatureList.get(i).low + "°", temperatureList.get(i).draw_low_x - textSize / 3 *2
                            , temperatureList.get(i).draw_low_y + labelOffset, linePaint);
                } else {
                    linePaint.setColor(Color.WHITE);
                    canvas.drawText(temperatureList.get(i).low + "°", temperatureList.get(i).draw_low_x - textSize /3 * 2
                            , temperatureList.get(i).draw_low_y  + labelOffset, linePaint);
                }
            }

            if (temperatureList.get(i).high < 1000) {
                canvas.drawBitmap(i < splitIndex ? greyIcon : dayIcon, temperatureList.get(i).draw_high_x - iconRadius
                        , temperatureList.get(i).draw_high_y - iconRadius, null);

                if(i == splitIndex){
                    linePaint.setColor(Color.WHITE);
                    canvas.drawText(temperatureList.get(i).high + "°", temperatureList.get(i).draw_high_x - textSize / 3 *2
                            , temperatureList.get(i).draw_high_y - (labelOffset/2)   , linePaint);
                }else{
                    linePaint.setColor(Color.WHITE);
                    canvas.drawText(temperatureList.get(i).high + "°", temperatureList.get(i).draw_high_x - textSize /3 * 2
                            , temperatureList.get(i).draw_high_y  - (labelOffset/2)  ,  linePaint);
                }
            }

        }
    }

    public void setWidgetBoolean(boolean boo) {
        this.widgetMode = boo;
    }

}
