/*
 * Draws up to six days of weather as rounded vertical bars spanning each day's high and low
 * temperature, with temperature labels, an icon and a date caption for each column, and lets a tap
 * choose the highlighted day. setData stores the list and the selected index. Every onDraw
 * re-reads the view size and calls layoutChart, which writes pixel positions into the beans;
 * onDraw then paints from those positions. A single tap turns its x into a column number, updates
 * the selection, redraws and notifies the listener set with setActionListener. Temperatures of
 * 1000 or more are treated as absent throughout.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import cn.ralvitor.ecalendar.bean.TemperatureBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;

/**
 * 展示温度的条形图
 */
public class TemperatureViewHistogram extends View implements GestureDetector.OnGestureListener {

    /**
     * Polylines through the high and low points, split at selectedIndex: the After paths take days
     * from the selection onward and the Before paths take days up to it, so both contain the
     * selected point. Each layoutChart rebuilds them, and a path is null when no point falls in
     * its range.
     */
    private Path highPathAfter;
    private Path lowPathAfter;
    private Path highPathBefore;
    private Path lowPathBefore;
    private int textSize = 16;
    private ArrayList<TemperatureBean> beans = new ArrayList<TemperatureBean>(); //温度列表
    private Paint paint;
    private float width = 0;  //宽度
    private float height = 0; //view的高度
    private float chartTop = 0; //画表格的上起始坐标
    private float paddingLeft = 0; //距离view的左边界最小距离
    private float paddingTop = 0; //距离view的上边界最小距离
    private float columnWidth = 10; //每一列的宽度（单位是px）,包括图标和上下文字的宽度
    private float rowHeight = 10; //每一行的高度
    private int columnCount = 10; //一共展示多少列
    private int rowCount = 5;   // 一共多少行
    private float tempStep = 2; //两行之间的温度差
    private float minTemp = 15; //最低温度点（默认显示6个点，以现有最低的为准）
    float extraPadding = 10;
    float labelGap = 20;
    float textPadding = 14;
    private boolean hasSelection = false; //是否有选中状态
    /**
     * -1 means no day is selected; then every point goes into the After paths and the Before paths
     * stay null.
     */
    private int selectedIndex = -1; //当前选中的位置坐标
    private boolean laidOut = false;
    private TemperatureSelectListener selectListener;
    private final float density;

    private GestureDetector gestureDetector;

    public void setActionListener(TemperatureSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * set data and then draw
     * @param temperatureList kept, not copied; its beans receive the draw positions
     * @param splitIndex the selected day
     */
    public void setData(ArrayList<TemperatureBean> temperatureList, int splitIndex) {
        // No layout happens here; onDraw recomputes positions from the list, so invalidate is
        // enough.
        this.beans = temperatureList;
        this.selectedIndex = splitIndex;
        invalidate();
    }

    public TemperatureViewHistogram(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The detector routes raw touches from onTouchEvent to the listener callbacks below, of
        // which only onSingleTapUp changes state.
        gestureDetector = new GestureDetector(context, this);
        //init the style
        density = getResources().getDisplayMetrics().density;

        // Sizes are given in dp and scaled by density to pixels; textSize is truncated to whole
        // pixels, e.g. 12 dp at density 2.75 gives 33.
        textPadding = 18 * density;
        textSize = (int) (12 * density);
        labelGap = 16 * density;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        setBackgroundResource(R.drawable.cards_trans_bg);
    }

    /**
     * Computes the grid and writes each shown day's pixel coordinates into its bean; it returns
     * early with nothing changed when there is no data or the height is still 0.
     */
    private void layoutChart() {
        // 确定各种点的坐标了
        if (beans == null || beans.size() == 0) {
            return;
        }
        if (height == 0) {
            return;
        }
        paddingLeft = 0;
        columnCount = 5;
        // Six equal columns span the full width (the divisor is columnCount + 1), one per drawn
        // day; e.g. 600 px gives 100 px columns, and day 2 is centred at 2 * 100 + 50 = 250.
        columnWidth = (width - 2 * paddingLeft - 0 * textPadding) / (columnCount + 1);
        chartTop = 70 * density;
        paddingTop = 10 * density;
        rowCount = 12;
        // The area below chartTop, less top and bottom padding and a label gap, is split into 11
        // row intervals.
        rowHeight = (height - chartTop - 2 * paddingTop - labelGap) / (rowCount - 1);

        //找出最高温度和最低温度
        float maxTemp = -100;
        float tempMin = 100;
        for (int i = 0; i < beans.size(); i++) {
            TemperatureBean tempBean = beans.get(i);
            // maxTemp scans only the highs and tempMin only the lows, skipping values of 1000 or
            // more; if all are skipped the step comes out negative and is clamped below.
            if (tempBean.high < 1000 && tempBean.high > maxTemp) {
                maxTemp = tempBean.high;
            }
            if (tempBean.low < 1000 && tempBean.low < tempMin) {
                tempMin = tempBean.low;
            }
        }
        minTemp = tempMin;
        // Nine steps separate the lowest low (row rowCount - 2) from the highest high (row 1);
        // e.g. a low of 12 and a high of 30 give 2 degrees per row.
        tempStep = (maxTemp - minTemp) / (rowCount - 3);
        if (tempStep < 0.01f) {
            tempStep = 0.01f; //防止为0
        }

        highPathAfter = null;
        lowPathAfter = null;

        highPathBefore = null;
        lowPathBefore = null;

        //确定所有点的位置坐标
        for (int i = 0; i < beans.size() && i < 6; i++) {
            TemperatureBean tempBean = beans.get(i);

            float drawX = paddingLeft + columnWidth * i + columnWidth / 2;
            tempBean.draw_low_x = drawX;
            if (tempBean.low < 1000) {
                // Lower temperatures sit lower: the minimum lands 10 rows below paddingTop +
                // chartTop and the maximum 9 rows higher; with minimum 12 and step 2, a reading of
                // 20 lies 4 rows above the minimum.
                float drawY = paddingTop + chartTop + rowHeight * (rowCount - 2) - (tempBean.low - minTemp) / tempStep * rowHeight;
                tempBean.draw_low_y = drawY;
                // The selected day is added to both the After and Before paths so the two halves
                // meet at it.
                if (i >= selectedIndex) {
                    if (lowPathAfter == null) {
                        lowPathAfter = new Path();
                        lowPathAfter.moveTo(drawX, drawY);
                    } else {
                        lowPathAfter.lineTo(drawX, drawY);
                    }
                }
                if (i <= selectedIndex) {
                    if (lowPathBefore == null) {
                        lowPathBefore = new Path();
                        lowPathBefore.moveTo(drawX, drawY);
                    } else {
                        lowPathBefore.lineTo(drawX, drawY);
                    }
                }
            }
            drawX = paddingLeft + columnWidth * i + columnWidth / 2;
            tempBean.draw_high_x = drawX;
            if (tempBean.high < 1000) {
                float drawY = paddingTop + chartTop + rowHeight * (rowCount - 2) - (tempBean.high - minTemp) / tempStep * rowHeight;
                tempBean.draw_high_y = drawY;
                if (i >= selectedIndex) {
                    if (highPathAfter == null) {
                        highPathAfter = new Path();
                        highPathAfter.moveTo(drawX, drawY);
                    } else {
                        highPathAfter.lineTo(drawX, drawY);
                    }
                }
                if (i <= selectedIndex) {
                    if (highPathBefore == null) {
                        highPathBefore = new Path();
                        highPathBefore.moveTo(drawX, drawY);
                    } else {
                        highPathBefore.lineTo(drawX, drawY);
                    }
                }
            }

        }

        laidOut = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long startTime = System.currentTimeMillis();
        if (beans.size() > 0) {
            width = getWidth();
            // The size is read on every draw, so the layout follows resizes without onMeasure.
            height = getHeight();

            layoutChart();

            paint.setStyle(Paint.Style.STROKE);

            paint.setColor(Color.argb(0x44, 0xff, 0xff, 0xff));
            paint.setStrokeWidth(1f);
            paint.setAntiAlias(false);

            paint.setAntiAlias(true);
            paint.setStrokeWidth(CommonUtils.dipToPx(getContext(), 2));
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(textSize);

            RectF rect = new RectF();
            // This local width shadows the field and is half a bar's width: bars take 60% of a
            // column, e.g. 30 px each side of the centre for 100 px columns.
            int width = (int) (columnWidth * 0.3f);
            for (int i = 0; i < beans.size() && i < 6; i++) {
                TemperatureBean tempBean = beans.get(i);
                // A bar needs both ends, so days missing either temperature get labels only.
                if (tempBean.low < 1000 && tempBean.high < 1000) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xff00ccff);

                    if (i == selectedIndex) {
                        paint.setColor(0xff7fbeff);
                    } else {
                        paint.setColor(0x20000000);
                    }
                    rect.left = tempBean.draw_high_x - width;
                    // The bar reaches from one text height above the high point down to 6 dp below
                    // the low label's baseline, enclosing both labels.
                    rect.top = tempBean.draw_high_y - textSize;
                    rect.right = tempBean.draw_high_x + width;
                    rect.bottom = tempBean.draw_low_y + labelGap + 6 * density;

                    canvas.drawRoundRect(
                            rect,
                            3 * density, 3 * density,
                            paint);
                }

                //画温度值，高值和低值
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
                paint.setShader(null);
                // Centre alignment makes each label's x the column centre.
                paint.setTextAlign(Paint.Align.CENTER);
                if (tempBean.low < 1000) {
                    if (i == selectedIndex) {
                        paint.setColor(Color.WHITE);
                    } else {
                        paint.setColor(Color.GRAY);
                    }
                    canvas.drawText(tempBean.low + "°C"
                            , tempBean.draw_low_x - textSize * 0
                            , tempBean.draw_low_y + labelGap, paint);
                }
                if (tempBean.high < 1000) {
                    if (i == selectedIndex) {
                        paint.setColor(Color.WHITE);
                    } else {
                        paint.setColor(Color.GRAY);
                    }
                    canvas.drawText(tempBean.high + "°C"
                            , tempBean.draw_high_x - textSize * 0
                            , tempBean.draw_high_y - labelGap * 0.0f / 2 + 3 * density, paint);
                }

                //底部文案
                if (i == selectedIndex) {
                    paint.setColor(0xff000000);
                } else {
                    paint.setColor(Color.GRAY);
                }
                //画图标

                float drawY = chartTop - 45 * density;
                if (tempBean.icon != null && !tempBean.icon.isRecycled()) {
                    // The icon is centred on the column; recycled bitmaps are skipped, because
                    // drawing one throws.
                    canvas.drawBitmap(tempBean.icon, tempBean.draw_high_x - tempBean.icon.getWidth() / 2, drawY, null);
                }
                drawY -= 5 * density;

                int size = (int) (12 * density);
                paint.setTextSize(size);

                canvas.drawText(tempBean.dateText, tempBean.draw_high_x, drawY, paint);
            }

            super.onDraw(canvas);
            CommonUtils.log("temperatureView draw cost " + (System.currentTimeMillis() - startTime) + "ms");
        } else {
            super.onDraw(canvas);
        }

    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Returning true claims the gesture; without it GestureDetector would not deliver the
        // later onSingleTapUp.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        float x = motionEvent.getX();
        // Maps x to the column of the last layout; e.g. with 100 px columns a tap at x = 260 gives
        // index 2, whose centre is 250. Before the first layout columnWidth is still its initial
        // 10.
        int index = (int) (x / columnWidth);
        //选中
        selectedIndex = index;
        invalidate();
        if (selectListener != null) {
            selectListener.onSelect(index);
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed so the detector sees the whole gesture.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public interface TemperatureSelectListener {

        void onSelect(int index);
    }

}
