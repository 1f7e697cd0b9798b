/*
 * Draws the coming rainfall as an animated white curve over a three-row grid, with row labels on
 * the left and time labels under the axis. setRainInfo keeps every third sample. computePoints
 * clamps each precipitation to 0..0.48 and maps it to a pixel point, and computeCurves builds one
 * cubic Bezier segment per pair of neighbouring points. onDraw draws the grid, labels and segments
 * 0..animStep, then invalidates again after 20 ms, so the curve grows one segment per frame.
 * onMeasure forces screen width and a fixed height.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import cn.ralvitor.log.Logger;
import cn.ralvitor.ecalendar.bean.weather.WeatherMinuteBean.MinuteBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.List;

public class WeatherRainView extends View {

    private String bigTitle, midTitle, littleTitle, nowTitle, oneHourTitle, twoHourTitle;
    private Paint curvePaint, gridPaint, textPaint;
    private List<MinuteBean> minutes;
    /**
     * baselineY is the y of zero precipitation and of the bottom grid line; topMargin is the y of
     * the top line, where the clamp maximum lands.
     */
    private int viewHeight, viewWidth, paddingLeft, paddingRight, bottomMargin, topMargin, textSize, baselineY;
    // 每两项之间的间隔
    private float stepWidth, rowSpacing;
    private Path curvePath;
    /**
     * Index of the last segment onDraw may draw; setRainInfo resets it to 0 and each frame raises
     * it by one.
     */
    private int animStep;
    /**
     * Entry i holds the control points of the curve from point i to point i + 1.
     */
    private ArrayList<BezierSegment> curveSegments;

    public WeatherRainView(Context context) {
        this(context, null);
    }

    public WeatherRainView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherRainView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Size is fixed: height from a dimension, width from AppConstants.screenWidth. onMeasure
        // forces both whatever the parent allows.
        viewHeight = context.getResources().getDimensionPixelSize(R.dimen.common_len_340px);
        viewWidth = AppConstants.screenWidth;
        paddingLeft = context.getResources().getDimensionPixelSize(R.dimen.common_len_80px);
        paddingRight = context.getResources().getDimensionPixelSize(R.dimen.common_len_30px);
        bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.common_len_70px);
        topMargin = context.getResources().getDimensionPixelSize(R.dimen.common_len_20px);
        textSize = context.getResources().getDimensionPixelSize(R.dimen.common_text_size_30px);
        // Example: with dimensions of 340, 70 and 20 px, baselineY = 340 - 70 - 20 = 250 and
        // rowSpacing = (250 - 20) / 3 ≈ 76.7, so the grid lines sit at 20, 96.7, 173.3 and 250.
        baselineY = viewHeight - bottomMargin - topMargin;
        rowSpacing = (baselineY - topMargin) / 3.0f;
        bigTitle = context.getString(R.string.weather_big_title);
        midTitle = context.getString(R.string.weather_mid_title);
        littleTitle = context.getString(R.string.weather_little_title);
        nowTitle = context.getString(R.string.weather_now_title);
        oneHourTitle = context.getString(R.string.weather_one_hour_title);
        twoHourTitle = context.getString(R.string.weather_two_hour_title);
        curveSegments = new ArrayList<>();
        curvePaint = new Paint();
        curvePaint.setColor(Color.WHITE);
        curvePaint.setAntiAlias(true);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.common_len_4px));
        gridPaint = new Paint();
        gridPaint.setColor(ContextCompat.getColor(context, R.color.white_30));
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.common_len_2px));
        textPaint = new Paint();
        textPaint.setColor(ContextCompat.getColor(context, R.color.white_80));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(textSize);
        curvePath = new Path();
    }

    /**
     * p0(x0,y0), p1(x1,y1), p2(x2,y2), p3(x3,y3)  求得p1和p2的贝塞尔点
     */
    private BezierSegment computeBezierSegment(float x0, float y0, float x1, float y1,
                                               float x2, float y2, float x3, float y3) {
        // Takes the midpoints c1, c2, c3 of chords p0p1, p1p2 and p2p3. It puts m1 on c1c2 at
        // chord one's share of chords one plus two, and m2 likewise on c2c3. The lines below
        // reduce to ctrl1 = p1 + 0.6 * (c2 - m1) and ctrl2 = p2 + 0.6 * (c2 - m2), truncated to
        // int.
        BezierSegment segment = new BezierSegment();
        float centerPoint1X = (x0 + x1) / 2.0f;
        float centerPoint1Y = (y0 + y1) / 2.0f;
        float centerPoint2X = (x1 + x2) / 2.0f;
        float centerPoint2Y = (y1 + y2) / 2.0f;
        float centerPoint3X = (x2 + x3) / 2.0f;
        float centerPoint3Y = (y2 + y3) / 2.0f;
        float length1 = (float) Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
        float length2 = (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
        float length3 = (float) Math.sqrt((x3 - x2) * (x3 - x2) + (y3 - y2) * (y3 - y2));
        // A single sample makes all four points one, and 0 / 0 would send the handles to (0, 0).
        float ratio1 = length1 + length2 == 0 ? 0 : length1 / (length1 + length2);
        float ratio2 = length2 + length3 == 0 ? 0 : length2 / (length2 + length3);
        float m1X = centerPoint1X + (centerPoint2X - centerPoint1X) * ratio1;
        float m1Y = centerPoint1Y + (centerPoint2Y - centerPoint1Y) * ratio1;
        float m2X = centerPoint2X + (centerPoint3X - centerPoint2X) * ratio2;
        float m2Y = centerPoint2Y + (centerPoint3Y - centerPoint2Y) * ratio2;
        // Example: p0..p3 = (0,0), (10,0), (20,10), (30,10) give m1 ≈ (9.14, 2.07), so ctrl1 ≈
        // (13.5, 1.8), stored as (13, 1); m2 ≈ (20.86, 7.93), so ctrl2 ≈ (16.5, 8.2), stored as
        // (16, 8).
        segment.ctrl1.coordX = (int) (m1X + (centerPoint2X - m1X) * 0.6f + x1 - m1X);
        segment.ctrl1.coordY = (int) (m1Y + (centerPoint2Y - m1Y) * 0.6f + y1 - m1Y);
        segment.ctrl2.coordX = (int) (m2X + (centerPoint2X - m2X) * 0.6f + x2 - m2X);
        segment.ctrl2.coordY = (int) (m2Y + (centerPoint2Y - m2Y) * 0.6f + y2 - m2Y);
        return segment;
    }

    private void computePoints() {
        if (minutes == null || minutes.isEmpty()) {
            return;
        }
        // stepWidth uses the count before the duplicate below is added, so n samples give n + 1
        // points and the last reaches about viewWidth - paddingRight; e.g. 970 usable px over 40
        // samples gives 24.25 px per step.
        stepWidth = (viewWidth - paddingLeft - paddingRight) * 1f / minutes.size();
        // The appended entry is the same object as the last one, so the final pass of the loop
        // overwrites that object's point and both entries end on the right-edge point.
        minutes.add(minutes.get(minutes.size() - 1));
        for (int i = 0; i < minutes.size(); i++) {
            MinuteBean minute = minutes.get(i);
            double max = 0.48;
            double min = 0;
            // 防止数据超出范围
            if (minute.precipitation < min) {
                // Clamping writes into the sample objects themselves, which are shared with the
                // list passed to setRainInfo.
                minute.precipitation = 0;
            } else if (minute.precipitation > max) {
                minute.precipitation = 0.48;
            }
            int x = paddingLeft + (int) (i * stepWidth);
            // Maps 0..0.48 linearly onto baselineY..topMargin; with baselineY 250 and topMargin
            // 20, 0.24 gives 250 - 0.5 * 230 = 135.
            double y = baselineY - (minute.precipitation - min) * 1 / (max - min) * (baselineY - topMargin);
            minute.point = new Point(x, (int) y);
        }
        computeCurves();
    }

    private void computeCurves() {
        if (minutes == null || minutes.isEmpty()) {
            return;
        }
        try {
            curveSegments.clear();
            // Builds one segment per neighbouring pair, size - 1 in all, matching the indices
            // onDraw reads. The first segment repeats point 0 as its previous point. The last
            // segment uses a made-up next point at the last x and half the view's current height.
            for (int i = 0; i < minutes.size() - 1; i++) {
                if (i == 0) {
                    // With point 0 repeated, chord one has length 0, so ratio1 is 0 and ctrl1
                    // lands 30% of the way from point 0 to point 1. The i + 2 index is capped for
                    // a two-entry list, where this is the only branch run.
                    curveSegments.add(computeBezierSegment(
                            minutes.get(0).point.x, minutes.get(0).point.y,
                            minutes.get(i).point.x, minutes.get(i).point.y,
                            minutes.get(i + 1).point.x, minutes.get(i + 1).point.y,
                            minutes.get(Math.min(i + 2, minutes.size() - 1)).point.x,
                            minutes.get(Math.min(i + 2, minutes.size() - 1)).point.y));
                } else if (i == minutes.size() - 1 - 1) {
                    curveSegments.add(computeBezierSegment(
                            minutes.get(i - 1).point.x, minutes.get(i - 1).point.y,
                            minutes.get(i).point.x, minutes.get(i).point.y,
                            minutes.get(i + 1).point.x, minutes.get(i + 1).point.y,
                            minutes.get(i + 1).point.x, getHeight() / 2));
                } else {
                    curveSegments.add(computeBezierSegment(
                            minutes.get(i - 1).point.x, minutes.get(i - 1).point.y,
                            minutes.get(i).point.x, minutes.get(i).point.y,
                            minutes.get(i + 1).point.x, minutes.get(i + 1).point.y,
                            minutes.get(i + 2).point.x, minutes.get(i + 2).point.y));
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (minutes == null || minutes.isEmpty()) {
            return;
        }
        // rowSpacing is a third of the span, so these four lines split topMargin..baselineY into
        // the big, mid and little rows.
        canvas.drawLine(paddingLeft, topMargin, viewWidth - paddingRight, topMargin, gridPaint);
        canvas.drawLine(paddingLeft, topMargin + rowSpacing, viewWidth - paddingRight, topMargin + rowSpacing, gridPaint);
        canvas.drawLine(paddingLeft, topMargin + rowSpacing * 2, viewWidth - paddingRight, topMargin + rowSpacing * 2, gridPaint);
        canvas.drawLine(paddingLeft, baselineY, viewWidth - paddingRight, baselineY, gridPaint);
        // Each row label goes at its row's middle plus 0.4 text sizes, starting at paddingLeft /
        // 2.67 (about 30 px for an 80 px padding).
        float bigOffset = textSize * 0.4f;
        canvas.drawText(bigTitle, paddingLeft / 2.67f, topMargin + rowSpacing * 0.5f + bigOffset, textPaint);
        canvas.drawText(midTitle, paddingLeft / 2.67f, topMargin + rowSpacing * 1.5f + bigOffset, textPaint);
        canvas.drawText(littleTitle, paddingLeft / 2.67f, topMargin + rowSpacing * 2.5f + bigOffset, textPaint);
        // Time labels sit 1.67 text sizes below the axis: "now" at the left edge, one hour near
        // the middle moved back two text sizes, two hours moved back 3.5 text sizes from the right
        // edge.
        float bottomOffset = textSize * 1.67f;
        canvas.drawText(nowTitle, paddingLeft, baselineY + bottomOffset, textPaint);
        canvas.drawText(oneHourTitle, paddingLeft + (viewWidth - paddingRight - paddingLeft) * 0.5f - textSize * 2, baselineY + bottomOffset, textPaint);
        canvas.drawText(twoHourTitle, viewWidth - paddingRight - textSize * 3.5f, baselineY + bottomOffset, textPaint);
        for (int i = 0; i < minutes.size(); ++i) {
            // The curve up to animStep is redrawn in full each frame; the last entry is skipped
            // because it has no following point.
            if (i <= animStep && i < minutes.size() - 1) {
                Point p = minutes.get(i).point;
                if (p != null) {
                    curvePath.reset();
                    curvePath.moveTo(p.x, p.y);
                    curvePath.cubicTo(curveSegments.get(i).ctrl1.coordX, curveSegments.get(i).ctrl1.coordY,
                            curveSegments.get(i).ctrl2.coordX, curveSegments.get(i).ctrl2.coordY,
                            minutes.get(i + 1).point.x, minutes.get(i + 1).point.y);
                    canvas.drawPath(curvePath, curvePaint);
                }
            }
        }
        // Frames stop once animStep reaches the entry count; 41 entries give 41 frames, each at
        // least 20 ms after the last.
        animStep++;
        if (animStep >= minutes.size()) return;
        postDelayed(this::invalidate, 20);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's limits are ignored; both dimensions stay at the values set in the
        // constructor.
        super.onMeasure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
    }

    public void setRainInfo(List<MinuteBean> rainInfo) {
        // Null or empty data hides the view and leaves any earlier data untouched.
        if (rainInfo == null || rainInfo.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        // Starting again from segment 0 replays the growth animation for the new data.
        animStep = 0;
        minutes = new ArrayList<>();
        for (int i = 0; i < rainInfo.size(); i++) {
            //每三个点只取一个
            if (i % 3 == 0) {
                // Example: 120 samples keep indices 0, 3, …, 117, which is 40 entries;
                // computePoints turns them into 41.
                minutes.add(rainInfo.get(i));
            }
        }
        computePoints();
        invalidate();
    }

    private class ControlPoint {
        int coordX;
        int coordY;
    }

    public class BezierSegment {
        ControlPoint ctrl1 = new ControlPoint();
        ControlPoint ctrl2 = new ControlPoint();
    }
}
