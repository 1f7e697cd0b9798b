/*
 * Draws a chart of up to four days of low and high temperatures. It shows faint grid rows, two
 * lines joining the lows and the highs, an icon and °C label at each point, and a day label and
 * weather icon above each column. setTemperature must run before data shows: it keeps the caller's
 * list, derives the grid and the temperature scale, writes each point's pixel position into the
 * beans and builds the four Paths. onDraw only reads those fields and Paths, so a change to the
 * list needs another setTemperature call. Readings of 1000 or more count as missing and are left
 * out of the scale, the lines and the labels.
 */
package cn.ralvitor.ecalendar.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import cn.ralvitor.ecalendar.bean.TemperatureBean;
import cn.ralvitor.ecalendar.common.BitmapLoader;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;

public class AlarmTemperatureView extends View {

	private Context context;
	
	private Bitmap dayIcon, nightIcon, greyIcon;
	/**
	 * Picks the text size in onDraw: 18dp when true, 12dp otherwise.
	 */
	private boolean isLargeText = false;
	
	private ArrayList<TemperatureBean> temperatures = new ArrayList<TemperatureBean>();
	
	private Paint paint;
	private float leftMargin = 10.0F;	// default: 10
	/**
	 * Taken from the display rather than the view's own width, so columns are laid out as if the
	 * view spans the whole screen.
	 */
	private int screenWidth;
    private int chartHeight;
	
	private float columnSpacing = 10.0F, rowSpacing = 10.0F;
    private final int baseHeight = 180;
    private float chartTop = 0;
    private int columnCount = 3, rowCount = 5;
    /**
     * Scale used by the y formula in setTemperature: minTemp degrees sit on row 3, and each
     * tempStep degrees moves a point up one row.
     */
    private float tempStep = 2, minTemp = 15;
    /**
     * Pixel gap between the last grid row and the bottom of the chart, and also how far low labels
     * drop below their point; it is not scaled by density.
     */
    float textOffset = 20;
    
    private int iconWidth = 40, iconHeight = 40;
    private int textInset = 30;
    /**
     * Caps the points, labels and line vertices at four, which matches the four day labels and the
     * three column gaps.
     */
    private final int maxDays = 4;
    /**
     * Used both as the text size and as the baseline y of the day labels, so larger text also sits
     * lower.
     */
    private int dateTextY = 15;	// text height

    /**
     * The early paths join points 0 and 1 and are drawn white; the main paths join point 1 onward
     * in colour. Both include point 1, so the two pieces meet there, and a path stays null when it
     * gets no point.
     */
    private Path lowTempPath, highTempPath, earlyLowTempPath, earlyHighTempPath;

    DisplayMetrics displayMetrics;

    public AlarmTemperatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        // 180dp in pixels; at density 2 this is 360, which setTemperature splits into a top third
        // for labels and icons and a grid below.
        chartHeight = (int)(displayMetrics.density * baseHeight);

        // Converts the dp defaults to pixels once; running this again would scale them twice.
        iconWidth = (int)(iconWidth * displayMetrics.density);
        iconHeight = (int)(iconHeight * displayMetrics.density);
        textInset = (int)(textInset * displayMetrics.density);
        leftMargin = leftMargin * displayMetrics.density;

        dayIcon = BitmapFactory.decodeResource(getResources(), R.drawable.p_day);
        nightIcon =BitmapFactory.decodeResource(getResources(), R.drawable.p_night);
        greyIcon =BitmapFactory.decodeResource(getResources(), R.drawable.p_grey);
        
        // One Paint serves every stroke and text in onDraw, so each phase sets its own style,
        // colour and width before drawing.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);        
    }

    

    @Override
    protected void onDraw(Canvas canvas) {
    	//画温度轴线
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(34, 255, 255, 255));
        
        paint.setStrokeWidth(1);        
        // Draws rowCount grid lines from chartTop, one rowSpacing apart; before setTemperature
        // runs these use the field defaults.
        for(int i=0; i<rowCount; i++){
        	canvas.drawLine(leftMargin, chartTop + rowSpacing * i, screenWidth- leftMargin, chartTop+(rowSpacing * i), paint);
        }

        paint.setStrokeWidth(CommonUtils.dipToPx(getContext(), 2));
        if (earlyLowTempPath != null) {
        	paint.setColor(Color.argb(255, 255, 255, 255));
            canvas.drawPath(earlyLowTempPath, paint);
        }
        if (lowTempPath != null) {
            paint.setColor(Color.rgb(0, 204, 255));
            canvas.drawPath(lowTempPath, paint);
        }
        
        if (earlyHighTempPath != null) {
        	paint.setColor(Color.rgb(255, 255, 255));
            canvas.drawPath(earlyHighTempPath, paint);
        }
        if (highTempPath != null) {

            paint.setColor(Color.rgb(0xFF, 0xCC, 0x33));
            canvas.drawPath(highTempPath, paint);
        }

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        if (isLargeText) {
            dateTextY = CommonUtils.dipToPx( context, 18);
        } else {
            dateTextY = CommonUtils.dipToPx( context, 12);
        }
        paint.setTextSize(dateTextY);

        // With no data a fixed message is drawn and the per-day pass is skipped; the grid above is
        // still drawn.
        if (temperatures.size() == 0) {
            String text = "暂无天气数据.";
            canvas.drawText(text, (screenWidth / 3) + 15 * displayMetrics.density, chartHeight / 2, paint);
            super.onDraw(canvas);
            return;
        }

        // Index 0 uses the grey icon for both of its points, while later indices use the night
        // icon for lows and the day icon for highs. Icons are centred on their point by
        // subtracting half their size.
        for (int i = 0; i < temperatures.size() && i < maxDays; i++) {
            //低温图标和文字
            if (temperatures.get(i).low < 1000) {
                Bitmap lowIcon = i == 0 ? greyIcon : nightIcon;
                canvas.drawBitmap(lowIcon, temperatures.get(i).draw_low_x - lowIcon.getHeight() / 2, temperatures.get(i).draw_low_y - lowIcon.getWidth()/2, null);
                // The low label sits textOffset below its point, 15 pixels to the left; the high
                // label below sits half that distance above its point.
                canvas.drawText(temperatures.get(i).low + "°C", temperatures.get(i).draw_low_x - 15, temperatures.get(i).draw_low_y + textOffset, paint);
            }
            //高温图标和文字
            if (temperatures.get(i).high < 1000) {
                Bitmap highIcon = i == 0 ? greyIcon : dayIcon;
                Bitmap offsetIcon = i == 0 ? greyIcon : nightIcon;
                canvas.drawBitmap(highIcon, temperatures.get(i).draw_high_x - offsetIcon.getHeight() / 2, temperatures.get(i).draw_high_y - offsetIcon.getWidth()/2, null);
                canvas.drawText(temperatures.get(i).high + "°C", temperatures.get(i).draw_high_x - 15, temperatures.get(i).draw_high_y - textOffset / 2, paint);
            }

            // Gives a fixed label for each column index 0 to 3; maxDays keeps i in that range, so
            // the text is never left empty.
            String text = "";
            switch (i) {
                case 0:
                    text = "昨天";
                    break;
                case 1:
                    text = "今天";
                    break;
                case 2:
                    text = "明天";
                    break;
                case 3:
                    text = "后天";
                    break;
            }
            //日期
            canvas.drawText(text, temperatures.get(i).draw_high_x - textInset  + CommonUtils.dipToPx( context, 18), dateTextY, paint);

            //天气图标
            canvas.drawBitmap(BitmapLoader.loadBitmap(context, temperatures.get(i).weatherTypeResId, iconWidth, iconHeight), temperatures.get(i).draw_low_x - textInset  + iconWidth / 4, CommonUtils.dipToPx(context, 20), null);
        }
        super.onDraw(canvas);
    }
    
    /**
     * A null argument keeps the previous list but still recomputes the layout and paths and
     * invalidates.
     */
    public void setTemperature(ArrayList<TemperatureBean> temperatures) {
        if (temperatures != null) {
            this.temperatures = temperatures;
        }
        // Three gaps span the width left after margin and inset on both sides, so column 3 lands
        // at screenWidth - leftMargin - textInset.
        columnSpacing = (screenWidth - (leftMargin + textInset) * 2) / columnCount;
        // chartTop uses integer division. At chartHeight 360, chartTop = 125 and rowSpacing = (360
        // - 125 - 5 - 20) / 4 = 52.5, so row 4 lies at 335.
        chartTop = chartHeight / 3 + 5;
        rowSpacing = (chartHeight - chartTop - 5 - textOffset) / (rowCount - 1);
        
        //计算温度范围
        float tempHigh = -50;
        float tempLow = 50;
        // Readings of 1000 or more are skipped, and the starting values -50 and 50 stay in place
        // unless a reading goes past them.
        for (TemperatureBean temperature : this.temperatures) {

            if (temperature.high < 1000 && temperature.high > tempHigh) {
                tempHigh = temperature.high;
            }
            if (temperature.low < 1000 && temperature.low < tempLow) {
                tempLow = temperature.low;
            }
        }
        minTemp = tempLow;
        // Spreads the range over two rows, so minTemp lands on row 3 and the highest high on row
        // 1. With lows down to 10 and highs up to 20, tempStep is 5, and 15 degrees maps to row 3
        // - 1 = 2.
        tempStep = (tempHigh - tempLow) / (rowCount - 3);
        if (tempStep == 0f) {
            // All readings are equal, so every point sits on the lowest row.
            tempStep = 1f;
        }
        //计算路线
        highTempPath = null;
        lowTempPath = null;
        earlyLowTempPath = null;
        earlyHighTempPath = null;
        for (int i = 0; i < this.temperatures.size() && i < maxDays; i++) {
            // x is set for every point even when its reading is missing.
            float draw_x = leftMargin + textInset + columnSpacing * i;
            this.temperatures.get(i).draw_low_x = draw_x;
            if (this.temperatures.get(i).low < 1000) {
                float draw_y =chartTop+ rowSpacing*(rowCount-2)-((this.temperatures.get(i).low-minTemp)/tempStep)*rowSpacing;
                this.temperatures.get(i).draw_low_y = draw_y;
                // Index 0 goes only into the early path, index 1 into both, and later indices only
                // into the main path; the first point a path receives becomes its moveTo.
                if (i >= 1) {
					if (lowTempPath == null) {
					    lowTempPath = new Path();
					    lowTempPath.moveTo(draw_x, draw_y);
					} else {
					    lowTempPath.lineTo(draw_x, draw_y);
					}
                }
                if (i <= 1) {
					if (earlyLowTempPath == null) {
					    earlyLowTempPath = new Path();
					    earlyLowTempPath.moveTo(draw_x, draw_y);
					} else {
					    earlyLowTempPath.lineTo(draw_x, draw_y);
					}
                }
            }
            this.temperatures.get(i).draw_high_x = draw_x;
            if (this.temperatures.get(i).high < 1000) {
                float draw_y =chartTop+ rowSpacing*(rowCount-2)-((this.temperatures.get(i).high-minTemp)/tempStep)*rowSpacing;
                this.temperatures.get(i).draw_high_y = draw_y;
                if (i >= 1) {
					if (highTempPath == null) {
					    highTempPath = new Path();
					    highTempPath.moveTo(draw_x, draw_y);
					} else {
					    highTempPath.lineTo(draw_x, draw_y);
					}
                }
                if (i <= 1) {
					if (earlyHighTempPath == null) {
					    earlyHighTempPath = new Path();
					    earlyHighTempPath.moveTo(draw_x, draw_y);
					} else {
					    earlyHighTempPath.lineTo(draw_x, draw_y);
					}
                }
            }
        }
        invalidate();
    }
}
