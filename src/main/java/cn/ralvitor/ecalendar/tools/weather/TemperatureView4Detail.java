/*
 * Draws a high/low temperature line chart over every entry in its list, at a pixel size the caller
 * supplies. setData stores the list, the split index and the size, and calls calculatePath to
 * scale readings into cached Paths and per-bean coordinates. It then requests a layout, so that
 * onMeasure adopts exactly that size, and a redraw. onDraw paints into an offscreen layer: the
 * paths first, then for each entry a date, a marker at each reading and a degree label. Entries
 * before splitIndex get half-white dots and dimmed labels, and the rest get icons and white
 * labels.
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
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import cn.ralvitor.ecalendar.bean.TemperatureBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;

public class TemperatureView4Detail extends View {

    /**
     * Shared by path strokes and text; onDraw sets its colour and style before each use.
     */
    private Paint linePaint;
    /**
     * Fills the past-entry dots; its SRC transfer mode makes each dot replace the layer pixels
     * beneath it instead of blending with them, so a line under a translucent dot does not show
     * through.
     */
    private Paint dotPaint;
    private int textSize = 16;
    private ArrayList<TemperatureBean> temperatureList = new ArrayList<>();


    /**
     * Set only by setData; before that they are 0, so onMeasure yields an empty view and
     * calculatePath returns early.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    private float columnOffset = 0f;
    private float topMargin = 5f;
    private float columnWidth = 10f;
    private float rowHeight = 20f;

    /** 缓存的型号点高和低的路径*/
    private Path futureHighPath, futureLowPath, pastHighPath, pastLowPath;

    private int visibleCount = 6;

    private int gridRows = 7;
    float iconRadius = 10f;
    float labelOffset = 20f;

    /**
     * With the default -1, every entry counts as current or future, so no dots or past paths are
     * drawn.
     */
    private int splitIndex = -1;

    private final float density;

    private Bitmap dayIcon,nightIcon,greyIcon;
    private float dotRadius;

    public TemperatureView4Detail(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Renders the view through a software layer on API 11 and later, so the offscreen layer
        // and SRC-mode dots used in onDraw are composited in software.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        }

        density = getResources().getDisplayMetrics().density;
        dayIcon = BitmapFactory.decodeResource(getResources(), R.drawable.p_day);
        nightIcon =BitmapFactory.decodeResource(getResources(), R.drawable.detail_p_night);
        greyIcon = BitmapFactory.decodeResource(getResources(), R.drawable.p_grey);
        // Integer half-width of the day icon, used to centre both the day and the night icons on
        // their points.
        iconRadius = dayIcon.getWidth()/2;

        textSize = (int)(density * 12);
        labelOffset = density * 20;
        dotRadius = density * 5;

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setDither(true);
        linePaint.setStyle(Style.STROKE);
        linePaint.setStrokeJoin(Join.ROUND);
        linePaint.setStrokeCap(Cap.ROUND);

        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setColor(getResources().getColor(R.color.white_50));
        dotPaint.setDither(true);
        PorterDuffXfermode mode= new PorterDuffXfermode(PorterDuff.Mode.SRC);
        dotPaint.setXfermode(mode);

    }


    /**
     * Same scaling as the six-column chart, but over all entries; with no data or zero height it
     * returns and keeps the previous paths.
     */
    private void calculatePath(){
        if(temperatureList == null || temperatureList.size() == 0){
            return;
        }
        if(viewHeight == 0){
            return;
        }
        columnOffset = 0f;
        // Integer division: width 1000 with 7 entries gives 142 px columns, 6 px left over on the
        // right and the first x at 71.
        columnWidth = viewWidth / temperatureList.size();
        columnOffset += columnWidth / 2f;

        topMargin = 10f * density;
        gridRows = 7;
        // Six row gaps fill the height left after margins and label space: height 300 at density 2
        // gives (300 - 40 - 40) / 6 = 36.67 px.
        rowHeight = (viewHeight - topMargin * 2f -labelOffset) / (gridRows - 1);

        float high = -100f;
        float low = 100f;
        // Readings of 1000 or more count as missing; they are excluded here and get no point
        // below.
        for(int i = 0; i < temperatureList.size(); i++){
            TemperatureBean temperatureBean = temperatureList.get(i);
            if(temperatureBean.high < 1000 && temperatureBean.high > high){
                high = temperatureBean.high;
            }
            if(temperatureBean.low < 1000 && temperatureBean.low < low){
                low = temperatureBean.low;
            }
        }
        // Spreads the range over four gaps, so the lowest reading maps to row 5 and the highest to
        // row 1: high 30 and low 18 give 3 degrees per row.
        float degreeStep = (high - low) / (gridRows - 3);
        if(degreeStep == 0f){
            // All readings are equal, so every point sits on the lowest row.
            degreeStep = 1f;
        }
        futureHighPath = null;
        futureLowPath = null;
        pastHighPath = null;
        pastLowPath = null;
        for(int i = 0; i < temperatureList.size(); i++){
            float x = columnOffset + i * columnWidth;
            TemperatureBean temperatureBean = temperatureList.get(i);
            temperatureBean.draw_low_x = x;
            if(temperatureList.get(i).low < 1000){
                // Example with topMargin 20 and rowHeight 36.67: a reading of 24 gives 20 + 183.33
                // - 2 * 36.67 = 130.
                float y = topMargin + rowHeight * (gridRows - 2) - (float)(temperatureList.get(i).low - low)/ degreeStep * rowHeight;
                temperatureList.get(i).draw_low_y = y;
                // Both conditions hold at splitIndex, so the past and future segments share that
                // point and join up.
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

            // Same x as the low point, so both readings of an entry share one column.
            x = columnOffset + columnWidth * i;
            temperatureBean.draw_high_x = x;
            if(temperatureList.get(i).high < 1000){
                float y = topMargin + rowHeight * (gridRows - 2) - (float)(temperatureList.get(i).high - low)/ degreeStep * rowHeight;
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
    }

    /**
     *
     * @param temperatureList temperatureList
     * @param splitIndex note the today split
     * @param viewWidth view width, px
     * @param viewHeight view height, px
     */
    public void setData(ArrayList<TemperatureBean> temperatureList, int splitIndex,int viewWidth,int viewHeight) {
        // Width and height must be stored before calculatePath, which reads them.
        this.temperatureList = temperatureList;
        this.splitIndex = splitIndex;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        calculatePath();
        // Needed so that onMeasure runs again and applies the new width and height.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (temperatureList.size() <= 0) {
            return;
        }

        // Drawing goes to an offscreen layer the size of the view; the SRC dots replace only this
        // layer's pixels, and restoreToCount at the end composites the result over what lies
        // beneath.
        int saveCount = canvas.saveLayer(0,0,viewWidth,viewHeight,null
                ,Canvas.MATRIX_SAVE_FLAG |Canvas.CLIP_SAVE_FLAG| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                |Canvas.FULL_COLOR_LAYER_SAVE_FLAG|Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        linePaint.setStyle(Style.STROKE);
       linePaint.setColor(Color.argb(68,255,255,255));
        linePaint.setStrokeWidth(1f);
        linePaint.setAntiAlias(false);

        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(CommonUtils.dipToPx(getContext(), 2));

        // Past segments use the half-white colour, and future ones get their own colours
        // afterwards, so at the shared split point the future colour is on top.
        if(pastLowPath != null){
            linePaint.setColor(getResources().getColor(R.color.white_50));
            canvas.drawPath(pastLowPath, linePaint);
        }

        if(futureLowPath != null){
            linePaint.setColor(Color.parseColor("#fe9c32"));//橙色
            canvas.drawPath(futureLowPath, linePaint);
        }

        if(pastHighPath != null){
            linePaint.setColor(getResources().getColor(R.color.white_50));
            canvas.drawPath(pastHighPath, linePaint);
        }

        if(futureHighPath != null){
            linePaint.setColor(Color.parseColor("#f9ca1b"));
            canvas.drawPath(futureHighPath, linePaint);
        }

        linePaint.setStyle(Style.FILL);
        linePaint.setTextSize(textSize);
        for (int i = 0; i < temperatureList.size(); i++) {
            //draw date
            int splitIndex = this.splitIndex;

            // Date baseline is below the bottom row by labelOffset plus 8 px, shifted left by
            // textSize from the column centre.
            float drawY = topMargin + rowHeight * (gridRows - 1) + labelOffset + 8f;
            linePaint.setColor(Color.WHITE);
            canvas.drawText(temperatureList.get(i).date, temperatureList.get(i).draw_high_x  - textSize,
                    drawY, linePaint);


            if (temperatureList.get(i).low < 1000) {
                // Entries before the split get a half-white dot; the split entry and later ones
                // get an icon, which is decoded again if the field is null.
                if(i < splitIndex){
                    canvas.drawCircle(temperatureList.get(i).draw_low_x, temperatureList.get(i).draw_low_y,dotRadius,dotPaint);
                }else{
                    if(nightIcon == null){
                        nightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.detail_p_night);
                    }
                    canvas.drawBitmap(nightIcon,
                            temperatureList.get(i).draw_low_x - iconRadius, temperatureList.get(i).draw_low_y - iconRadius, null);
                }
                // textSize / 3 * 2 is integer arithmetic (24 gives 16 px); low labels sit
                // labelOffset below the point, and past ones are dimmed.
                if (i < splitIndex) {
                    linePaint.setColor(getResources().getColor(R.color.white_50));
                    canvas.drawText(temperatureList.get(i).low + "°", temperatureList.get(i).draw_low_x - textSize / 3 *2
                            , temperatureList.get(i).draw_low_y + labelOffset, linePaint);
                } else {
                    linePaint.setColor(Color.WHITE);
                    canvas.drawText(temperatureList.get(i).low + "°", temperatureList.get(i).draw_low_x - textSize /3 * 2
                            , temperatureList.get(i).draw_low_y  + labelOffset, linePaint);
                }
            }

            if (temperatureList.get(i).high < 1000) {
                if(i < splitIndex){
                    canvas.drawCircle(temperatureList.get(i).draw_high_x, temperatureList.get(i).draw_high_y,dotRadius,dotPaint);
                }else{
                    if(dayIcon == null){
                        dayIcon = BitmapFactory.decodeResource(getResources(), R.drawable.p_day);
                    }
                    canvas.drawBitmap(dayIcon,
                            temperatureList.get(i).draw_high_x - iconRadius
                            , temperatureList.get(i).draw_high_y - iconRadius, null);
                }

                // High labels sit half of labelOffset above the point; those before the split use
                // the dimmed colour.
                if (i < splitIndex) {
                    linePaint.setColor(getResources().getColor(R.color.white_50));
                    canvas.drawText(temperatureList.get(i).high + "°", temperatureList.get(i).draw_high_x - textSize / 3 *2
                            , temperatureList.get(i).draw_high_y - (labelOffset/2)   , linePaint);
                }else{
                    linePaint.setColor(Color.WHITE);
                    canvas.drawText(temperatureList.get(i).high + "°", temperatureList.get(i).draw_high_x - textSize /3 * 2
                            , temperatureList.get(i).draw_high_y  - (labelOffset/2)  ,  linePaint);
                }
            }
        }
        // Composites the offscreen layer back onto the canvas and undoes the save made by
        // saveLayer.
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's constraints and always measures to the exact size given to setData.
        super.onMeasure(MeasureSpec.makeMeasureSpec(viewWidth,MeasureSpec.EXACTLY)
                ,MeasureSpec.makeMeasureSpec(viewHeight,MeasureSpec.EXACTLY));
    }

}
