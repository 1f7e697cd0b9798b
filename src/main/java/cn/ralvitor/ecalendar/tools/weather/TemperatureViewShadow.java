/*
 * Draws the high temperatures of up to six days as a polyline with gradient-filled areas beneath
 * it, white up to the selected day and cyan from it onward, with an icon on each point. setData
 * stores the list and selection and requests layout. onMeasure takes the size from the measure
 * specs and runs layoutChart, which writes point coordinates into the beans and builds the paths.
 * onDraw then fills, strokes and decorates those paths without laying anything out itself, so it
 * paints whatever the last measure pass produced.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import cn.ralvitor.ecalendar.bean.TemperatureBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;

/**
 * 展示温度的折线图及阴影
 */
public class TemperatureViewShadow extends View {

    private int textSize = 16;
    private ArrayList<TemperatureBean> beans = new ArrayList<TemperatureBean>(); //温度列表
    private Paint paint;
    /**
     * dayIcon serves only to size iconHalfWidth; greyIcon marks days before the selection and
     * nightIcon the rest.
     */
    private Bitmap dayIcon;
    private Bitmap nightIcon;
    private Bitmap greyIcon;
    private float width = 0;  //宽度
    private float height = 0; //view的高度
    private float chartLeft = 0; //画表格的左起始坐标
    private float containTop = 0; //距离view的上边界最小距离
    private float columnWidth = 10; //每一列的宽度（单位是px）,包括图标和上下文字的宽度
    private float rowHeight = 10; //每一行的高度
    private int columnCount = 10; //一共展示多少列
    private int rowCount = 5;   // 一共多少行
    private float tempStep = 2; //两行之间的温度差
    private float minTemp = 15; //最低温度点（默认显示6个点，以现有最低的为准）
    float iconHalfWidth = 10;
    float labelGap = 20;
    float textPadding = 14;

    /**
     * highLinePath and highFillPath hold the points from selectedIndex onward and lowLinePath and
     * lowFillPath those up to it, both including the selected point; all of them follow the high
     * temperatures.
     */
    private Path highLinePath;
    private Path highLinePathBefore;
    private Path highFillPath;
    private Path lowLinePath;
    private Path lowLinePathAfter;
    private Path lowFillPath;

    private boolean drawn = false;

    private int selectedIndex = -1; //当前选中的位置坐标
    private boolean laidOut = false;
    private final float density;

    public TemperatureViewShadow(Context context, AttributeSet attrs) {
        super(context, attrs);

        //init the style

        density = getResources().getDisplayMetrics().density;
        textPadding = 18 * density;
        dayIcon = BitmapFactory.decodeResource(getResources(), R.drawable.p_day);
        nightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.p_night);
        greyIcon = BitmapFactory.decodeResource(getResources(), R.drawable.p_grey);
        // Integer division halves the width before it is stored; this value also centres the grey
        // and night icons on each point.
        iconHalfWidth = dayIcon.getWidth() / 2;

        textSize = (int) (12 * density);
        labelGap = 16 * density;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

    }

    /**
     * set data and then draw
     * @param temperatureList kept, not copied; its beans receive the draw positions
     * @param splitIndex the selected day
     */
    public void setData(ArrayList<TemperatureBean> temperatureList, int splitIndex) {
        this.beans = temperatureList;
        this.selectedIndex = splitIndex;
        // The paths are built in onMeasure, which requestLayout brings about.
        requestLayout();
        invalidate();
    }

    private void layoutChart() {
        // 确定各种点的坐标了
        if (beans == null || beans.size() == 0) {
            return;
        }
        if (height == 0) {
            return;
        }
        chartLeft = 18 * density;
        columnCount = 5;
        // Five column intervals span the width between an 18 dp left margin and a textPadding
        // right margin, so day 5 lands textPadding from the right edge; e.g. 1080 px at density 3
        // gives (1080 - 54 - 54) / 5 = 194.4, and day 5 sits at 54 + 972 = 1026.
        columnWidth = (width - chartLeft - textPadding) / columnCount;
        // This margin is in raw pixels, not scaled by density.
        containTop = 10;
        rowCount = 12;
        rowHeight = (height - containTop * 2 - labelGap) / (rowCount - 1);

        //找出最高温度和最低温度
        float maxTemp = -100;
        float tempMin = 100;
        for (int i = 0; i < beans.size(); i++) {
            TemperatureBean tempBean = beans.get(i);
            // Both extremes come from the highs, skipping values of 1000 or more, so the line
            // spans rows 1 to rowCount - 2.
            if (tempBean.high < 1000 && tempBean.high > maxTemp) {
                maxTemp = tempBean.high;
            }
            if (tempBean.high < 1000 && tempBean.high < tempMin) {
                tempMin = tempBean.high;
            }
        }
        minTemp = tempMin;
        // Nine steps lie between the lowest and highest high; e.g. highs from 20 to 29 give 1
        // degree per row.
        tempStep = (maxTemp - minTemp) / (rowCount - 3);
        if (tempStep < 0.01f) {
            tempStep = 0.01f; //防止为0
        }

        highLinePath = null;
        highLinePathBefore = null;
        lowLinePath = null;
        lowLinePathAfter = null;
        highFillPath = null;
        lowFillPath = null;

        //确定所有点的位置坐标
        float lastHighY = 0;
        for (int i = 0; i < beans.size() && i < 6; i++) {

            // Points sit on column boundaries, not centres, starting at chartLeft.
            float x = chartLeft + columnWidth * i;
            beans.get(i).draw_high_x = x;
            if (beans.get(i).high < 1000) {
                float y = containTop + rowHeight * (rowCount - 2) - (beans.get(i).high - minTemp) / tempStep * rowHeight;
                beans.get(i).draw_high_y = y;
                // Remembers the last present point so the cyan fill can run level from it to the
                // right edge.
                lastHighY = y;
                // Days at or after the selection go into the cyan paths and days at or before it
                // into the white ones, so the selected day joins both; with selectedIndex -1
                // everything is cyan and the white paths stay null.
                if (i >= selectedIndex) {
                    if (highLinePath == null) {
                        highLinePath = new Path();
                        highLinePath.moveTo(x, y);
                        highFillPath = new Path();
                        highFillPath.moveTo(x, y);
                    } else {
                        highLinePath.lineTo(x, y);
                        highFillPath.lineTo(x, y);
                    }
                }
                if (i <= selectedIndex) {
                    if (lowLinePath == null) {
                        lowLinePath = new Path();
                        lowLinePath.moveTo(x, y);
                        lowFillPath = new Path();
                        lowFillPath.moveTo(x, y);
                    } else {
                        lowLinePath.lineTo(x, y);
                        lowFillPath.lineTo(x, y);
                    }
                }

            }

        }

        if (lowFillPath != null) {
            // Closes the white area from the selected column straight down to the bottom margin,
            // left to x = 0, up to the first day's height and back, so it also covers the left
            // margin.
            lowFillPath.lineTo(chartLeft + columnWidth * selectedIndex, height - containTop);
            lowFillPath.lineTo(0, height - containTop);
            lowFillPath.lineTo(0, beans.get(0).draw_high_y);
            lowFillPath.close();
        }
        if (highFillPath != null) {
            float y = lastHighY;
            // The cyan area runs level from the last point to the right edge, down to the bottom
            // margin, and back to the selected column, clamped to column 0 when nothing is
            // selected.
            highFillPath.lineTo(width, y);
            highFillPath.lineTo(width, height - containTop);
            highFillPath.lineTo(chartLeft + columnWidth * Math.max(selectedIndex, 0), height - containTop);
            highFillPath.close();
        }


        laidOut = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (beans.size() > 0) {

            paint.setStyle(Paint.Style.STROKE);

            paint.setColor(Color.argb(0x44, 0xff, 0xff, 0xff));
            paint.setStrokeWidth(1f);
            paint.setAntiAlias(false);

            //画蓝色渐变背景
            if (lowFillPath != null) {
                paint.setStyle(Paint.Style.FILL);
                // A vertical gradient runs from alpha 0x20 at the view bottom to opaque at the top
                // over the whole height, so each fill fades downward.
                LinearGradient gradient = new LinearGradient(chartLeft, height, chartLeft, 0,
                        new int[]{0x20ffffff, 0xffffffff}, null, Shader.TileMode.REPEAT);
                paint.setShader(gradient);
                canvas.drawPath(lowFillPath, paint);
            }
            if (highFillPath != null) {
                paint.setStyle(Paint.Style.FILL);
                LinearGradient gradient = new LinearGradient(chartLeft, height, chartLeft, 0,
                        new int[]{0x2000ccff, 0xff00ccff}, null, Shader.TileMode.REPEAT);
                paint.setShader(gradient);
                canvas.drawPath(highFillPath, paint);
            }


            //画点线-明显线-折线图
            paint.setStyle(Paint.Style.STROKE);
            // Lines are stroked after the fills so they lie on top, at 2 dp converted to pixels.
            paint.setShader(null);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(CommonUtils.dipToPx(getContext(), 2));
            if (lowLinePath != null) {
                paint.setColor(Color.WHITE);
                canvas.drawPath(lowLinePath, paint);
            }
            if (highLinePath != null) {
                paint.setColor(Color.rgb(0x00, 0xcc, 0xff));
                canvas.drawPath(highLinePath, paint);
            }


            //画温度点图标
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(textSize);
            for (int i = 0; i < beans.size() && i < 6; i++) {
                if (beans.get(i).high < 1000) {
                    // Days before the selection get the grey icon, and the selected day and later
                    // ones the night icon, each centred on its point.
                    canvas.drawBitmap(i < selectedIndex ? greyIcon : nightIcon,
                            beans.get(i).draw_high_x - iconHalfWidth,
                            beans.get(i).draw_high_y - iconHalfWidth, null);
                }

            }

            super.onDraw(canvas);
        } else {
            super.onDraw(canvas);
        }

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure-spec modes are ignored and the sizes are taken as given; a height of 0 makes
        // layoutChart return early and keep the previous paths.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        layoutChart();
        setMeasuredDimension((int) width, (int) height);
    }


}
