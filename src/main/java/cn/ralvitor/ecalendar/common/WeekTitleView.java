/*
 * Custom view that draws the seven weekday labels centered in equal-width columns. The row starts
 * with Sunday when weekFirstDay is 0 and with Monday for any other value. Every constructor
 * prepares the paint and its font metrics once through initPaint, and setWeekFirstDay requests a
 * redraw only when the value changes.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.weather.cool.R;

public class WeekTitleView extends View {
    private Context context;
    private int weekFirstDay = 0; // 0-sunday,1-monday
    private Paint paint;
    private Paint.FontMetricsInt fontMetrics;

    public WeekTitleView(Context context) {
        super(context);
        this.context = context;
        initPaint();
    }

    public WeekTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaint();
    }

    public WeekTitleView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        this.context = context;
        initPaint();
    }

    // sp转换成px
    private int spToPx(Context context, float spValue) {
        // Adds 0.5 before truncating so the result is rounded: 11sp at a scaledDensity of 2.75 is
        // 30.25, giving 30.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setTextSize(spToPx(context, 11));
        paint.setColor(getResources().getColor(R.color.black_30));
        // Metrics are read after setTextSize, so they match the 11sp size used for the baseline in
        // onDraw. CENTER alignment makes each x coordinate the midpoint of its label.
        fontMetrics = paint.getFontMetricsInt();
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Shifting by -left, -top lets the rectangles below use the view's position in its parent
        // while still drawing from the view's own origin.
        canvas.translate(-getLeft(), -getTop());
        // rect是整个视图
        Rect rect = new Rect(getLeft(), getTop(), getRight(), getBottom());
        // 每个星期所占的宽度
        int dateWidth = this.getMeasuredWidth() / 7;
        // Centers the text box vertically: for a height of 60 with metrics top -30 and bottom 8,
        // (60 - 8 - 30) / 2 + 30 = 41 below the top. Column width uses integer division, so width
        // % 7 pixels at the right stay empty; 1080 gives 154-pixel columns covering 1078.
        int baseLine = rect.top + (rect.bottom - rect.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
        // 每个星期的位置
        Rect bounds_Of_ColumnSunday = new Rect(getLeft(), getTop(), getLeft() + dateWidth, getBottom());
        Rect bounds_Of_ColumnMonday = new Rect(getLeft() + dateWidth, getTop(), getLeft() + dateWidth * 2, getBottom());
        Rect bounds_Of_ColumnTuesday = new Rect(getLeft() + dateWidth * 2, getTop(), getLeft() + dateWidth * 3,
                getBottom());
        Rect bounds_Of_ColumWednesday = new Rect(getLeft() + dateWidth * 3, getTop(), getLeft() + dateWidth * 4,
                getBottom());
        Rect bounds_Of_ColumnThursday = new Rect(getLeft() + dateWidth * 4, getTop(), getLeft() + dateWidth * 5,
                getBottom());
        Rect bounds_Of_ColumnFriday = new Rect(getLeft() + dateWidth * 5, getTop(), getLeft() + dateWidth * 6,
                getBottom());
        Rect bounds_Of_ColumSaturday = new Rect(getLeft() + dateWidth * 6, getTop(), getLeft() + dateWidth * 7,
                getBottom());

        // 绘制在每个星期对应的中心
        if (0 == weekFirstDay) {
            // Rectangle names follow the Sunday-first layout, so in the else branch each name is
            // one day off from the label drawn in it, ending with Sunday in the last column.
            canvas.drawText(getResources().getString(R.string.sunday), bounds_Of_ColumnSunday.centerX(), baseLine, paint);
            canvas.drawText(getResources().getString(R.string.monday), bounds_Of_ColumnMonday.centerX(), baseLine, paint);
            canvas.drawText(getResources().getString(R.string.tuesday), bounds_Of_ColumnTuesday.centerX(), baseLine, paint);
            canvas.drawText(getResources().getString(R.string.wednesday), bounds_Of_ColumWednesday.centerX(), baseLine, paint);
            canvas.drawText(getResources().getString(R.string.thursday), bounds_Of_ColumnThursday.centerX(), baseLine, paint);
            canvas.drawText(getResources().getString(R.string.friday), bounds_Of_ColumnFriday.centerX(), baseLine, paint);
            canvas.drawText(getResources().getString(R.string.saturday), bounds_Of_ColumSaturday.centerX(), baseLine,
                    paint);
        } else {
            canvas.drawText(getResources().getString(R.string.monday), bounds_Of_ColumnSunday.centerX(), baseLine, paint);
            canvas.drawText(getResources().getString(R.string.tuesday), bounds_Of_ColumnMonday.centerX(), baseLine, paint);
            canvas.drawText(getResources().getString(R.string.wednesday), bounds_Of_ColumnTuesday.centerX(), baseLine, paint);
            canvas.drawText(getResources().getString(R.string.thursday), bounds_Of_ColumWednesday.centerX(), baseLine,
                    paint);
            canvas.drawText(getResources().getString(R.string.friday), bounds_Of_ColumnThursday.centerX(), baseLine, paint);
            canvas.drawText(getResources().getString(R.string.saturday), bounds_Of_ColumnFriday.centerX(), baseLine, paint);
            canvas.drawText(getResources().getString(R.string.sunday), bounds_Of_ColumSaturday.centerX(), baseLine, paint);
        }
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps View's default measurement.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * postInvalidate schedules the redraw on the UI thread, so this may be called from other
     * threads; setting the same value does nothing.
     */
    public void setWeekFirstDay(int newDay) {
        if (weekFirstDay != newDay) {
            this.weekFirstDay = newDay;
            postInvalidate();
        }
    }
}
