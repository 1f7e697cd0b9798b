/*
 * Draws a horizontally scrolling hourly temperature chart. setHourlyData turns each hourly record
 * into a point: x is the hour's slot and y scales the temperature between minTemp and maxTemp. It
 * also marks the hours where the weather type or day/night changes, and precomputes one cubic
 * Bézier segment per pair of neighbouring points. onDraw walks the points in order, stroking the
 * curve, filling a translucent band with an icon under each run of unchanged weather, and
 * labelling every second hour. setScroll maps the host's scroll position to a bar x and a selected
 * hour, where a bubble shows that hour's temperature and description.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeatherHourBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.WeatherIconMapper;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 24小时天气预报视图。
 */

public class Today24HourView extends View {
    /**
     * Used by onMeasure as the exact size; viewWidth is hourCount slots plus 100 px spare,
     * recomputed when data arrives.
     */
    private int viewWidth, viewHeight;
    //一个小时之间相隔的px
    private int hourWidth = 80;
    /**
     * Height of the bottom strip holding the hour labels; the chart baseline is viewHeight -
     * bottomInset. This default and the hourWidth default are both replaced in initSize.
     */
    private int bottomInset = 60;
    /**
     * maxTemp maps to this y, so it is the highest point the curve can reach.
     */
    private int bottomMargin;
    //viewHeight去掉bottomInset和bottomMargin之后的高度
    private int chartBottom;
    //小时数
    private int hourCount = 24;
    /**
     * Read by isDaytime for today's sunrise and sunset, so it must be set before items are built;
     * setHourlyData assigns it first.
     */
    private WeathersBean weathers;
    /**
     * Entry i sits at x = i * hourWidth, which the slot searches in getSelectedIndex and
     * getTempBarY rely on; setHourlyData adds two trailing entries after the real hours.
     */
    private List<WeatherLayoutInfo> hourItems = new ArrayList<>();

    public Today24HourView(Context context) {
        this(context, null);
    }

    public Today24HourView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Today24HourView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSize();
    }

    /**
     * scrollExtent must not be zero, since getScrollBarX divides by it. The selected hour is
     * recomputed here, so the next draw moves both the bubble and the highlighted band.
     */
    public void setScroll(int scrollOffset, int scrollExtent) {
        this.scrollExtent = scrollExtent;
        this.scrollOffset = scrollOffset;
        selectedIndex = getSelectedIndex(scrollOffset);
        invalidate();
    }

    private int scrollExtent = 1;
    private int scrollOffset = 0;
    /**
     * This is the hour slot under the scroll bar, not an item's iconRes, which holds an icon
     * id.
     */
    private int selectedIndex = 0;

    private Paint linePaint;
    private Paint fillPaint;
    private TextPaint textPaint;
    /**
     * Temperature range that tempToPoint spreads over the chart height; replaced by setHourlyData.
     */
    private int maxTemp = 26;
    private int minTemp = 21;
    /**
     * Sums per-character advance widths. Each += converts back to int, so fractions are dropped at
     * every step and the total can fall below the float sum by up to a pixel per character.
     */
    private int measureText(Paint p, String str) {
        int w = 0;
        float[] widths = new float[str.length()];
        p.getTextWidths(str, widths);
        final int N = widths.length;
        for (int i = 0; i < N; i++) {
            w += widths[i];
        }
        return w;
    }

    /**
     * Linear map: minTemp lands on chartBottom and maxTemp on bottomMargin, so warmer is higher on
     * screen. Example with minTemp 21, maxTemp 26, bottomMargin 30 and chartBottom 63 (dp): 23.5
     * is halfway, so y = 63 - 0.5 * 33 = 46.5, truncated by the cast. Temperatures outside the
     * range land beyond those edges.
     */
    private Point tempToPoint(int left, int right, int temp) {
        int x = left;
        int y = (int) (bottomMargin * 1D + ((chartBottom - bottomMargin) * 1D) - ((temp - minTemp) * 1D) / ((maxTemp) - (minTemp) * 1D) * (((chartBottom - bottomMargin) * 1D)));
        Point point = new Point(x, y);
        return point;
    }

    /**
     * Returns null when today's position is -1 or past the end of the list; isDaytime then treats
     * every hour as night.
     */
    private WeatherBean getTodayWeather(WeathersBean weathersBean) {
        WeatherBean weather = null;
        int todayIndex = weathersBean.getTodayPosition();
        if (todayIndex > -1 && todayIndex < weathersBean.weatherList.size()) {
            weather = weathersBean.weatherList.get(todayIndex);
        }
        return weather;
    }

    /**
     * Integer position of one Bézier handle.
     */
    private class ControlPoint {
        int x;
        int y;
    }

    /**
     * The two handles of the cubic running from one hour's point to the next.
     */
    private class CurveSegment {
        ControlPoint controlPoint1;
        ControlPoint controlPoint2;

        CurveSegment() {
            controlPoint1 = new ControlPoint();
            controlPoint2 = new ControlPoint();
        }
    }

    /**
     * Filled by computeCurves in hourItems order. Entry i is the segment from item i to item i+1,
     * so it has one entry fewer than hourItems.
     */
    private ArrayList<CurveSegment> curves = new ArrayList<>();

    /**
     * Handles for the segment p→q come from its neighbours o and x. The midpoints of o-p, p-q and
     * q-x are joined, and a point on each join is chosen by the ratio of the adjoining segment
     * lengths. Each join is then shifted onto p or q and scaled by k = 0.6, so the handles follow
     * the local slope. Example with o, p, q, x at x = 0, 10, 20, 30 on one line: every length is
     * 10, k1 = k2 = 0.5, and the handles land at x = 13 and 17.
     */
    private CurveSegment computeControlPoints(float ox, float oy, float px, float py, float qx, float qy, float xx, float xy) {
        CurveSegment result = new CurveSegment();
        float a = (ox + px) / 2;
        float b = (oy + py) / 2;
        float c = (px + qx) / 2;
        float d = (py + qy) / 2;
        float e = (qx + xx) / 2;
        float f = (qy + xy) / 2;
        float len1 = (float) Math.sqrt((px - ox) * (px - ox) + (py - oy) * (py - oy));
        float len2 = (float) Math.sqrt((qx - px) * (qx - px) + (qy - py) * (qy - py));
        float len3 = (float) Math.sqrt((xx - qx) * (xx - qx) + (xy - qy) * (xy - qy));
        // A single hour makes all four points one, and 0 / 0 would send the handles to (0, 0).
        float k1 = len1 + len2 == 0 ? 0 : len1 / (len1 + len2);
        float k2 = len3 + len2 == 0 ? 0 : len2 / (len3 + len2);
        float b1 = a + (c - a) * k1;
        float c1 = b + (d - b) * k1;
        float b2 = c + (e - c) * k2;
        float c2 = d + (f - d) * k2;
        float k = 0.6f;
        // The + b1 and - b1 cancel: the handle is p plus k times the offset from (b1, c1) to the
        // p-q midpoint. The second handle uses q and (b2, c2) the same way.
        result.controlPoint1.x = (int) ((((c - b1) * k + b1 + px) - b1));
        result.controlPoint1.y = (int) (((d - c1) * k + c1 + py) - c1);
        result.controlPoint2.x = (int) ((((c - b2) * k + b2 + qx) - b2));
        result.controlPoint2.y = (int) (((d - c2) * k + c2 + qy) - c2);
        return result;
    }

    /**
     * Takes the two characters just before the last two, so a time ending in 0800 gives 08:00. A
     * string shorter than four characters throws.
     */
    private String formatHour(String time) {
        String hour = time.substring(time.length() - 4, time.length() - 2);
        String hourString = "";
        if (hour.length() <= 1) {
            hourString = "0" + hour + ":00";
        } else {
            hourString = hour + ":00";
        }
        return hourString;
    }

    /**
     * Converts sizes from dp once, at construction. With the 122 dp height, 29 dp label strip and
     * 30 dp gap, chartBottom = 122 - 29 - 30 = 63 dp, so temperatures use the 33 dp between y 30
     * and y 63.
     */
    private void initSize() {
        hourWidth = CommonUtils.dipToPx(getContext(), 32);
        viewWidth = hourWidth * hourCount + 100;
        viewHeight = CommonUtils.dipToPx(getContext(), 122);
        bottomInset = CommonUtils.dipToPx(getContext(), 29);
        bottomMargin = CommonUtils.dipToPx(getContext(), 30);
        chartBottom = viewHeight - bottomInset - bottomMargin;
        initPaints();
    }

    /**
     * Strokes the segment to the next hour and builds the weather bands in fillPath. fillPath
     * carries over between calls, so indices must arrive in increasing order. A band opens at each
     * hour with an icon and closes at the next such hour or at the last item. On closing, the path
     * drops to the baseline, runs back to the band's start x and is filled. The fill uses the
     * brighter white_20 when the selected hour lies inside the band or is the last item.
     */
    private void drawHour(Canvas canvas, int index) {
        Point point = hourItems.get(index).point;
        //曲线
        if (index < hourItems.size() - 1) {
            linePath.reset();
            linePath.moveTo(point.x, point.y);
            linePath.cubicTo(curves.get(index).controlPoint1.x, curves.get(index).controlPoint1.y, curves.get(index).controlPoint2.x, curves.get(index).controlPoint2.y, hourItems.get(index + 1).point.x, hourItems.get(index + 1).point.y);
            canvas.drawPath(linePath, linePaint);
        }
        // Each band ends this far short of the next one's start, leaving a 2 dp gap. At the last
        // item the gap is dropped, so the final band reaches the end.
        int space = CommonUtils.dipToPx(getContext(),2);
        if(hourItems.get(index).iconRes!=-1||index==hourItems.size()-1) {
            //绘制上一个
            int preIndex = findPrevIconIndex(index);
            int localSpace=space;
            if(index==hourItems.size()-1)
                localSpace=0;
            if(preIndex>-1){
                fillPath.lineTo(point.x - localSpace, viewHeight - bottomInset);
                fillPath.lineTo(hourItems.get(preIndex).point.x, viewHeight - bottomInset);
                fillPath.close();
                if((selectedIndex>= preIndex && selectedIndex<index)||selectedIndex==hourItems.size()-1){
                    fillPaint.setColor(getContext().getResources().getColor(R.color.white_20));
                }else{
                    fillPaint.setColor(getContext().getResources().getColor(R.color.white_10));
                }
                canvas.drawPath(fillPath, fillPaint);
            }

            // At the last item the band just closed is not restarted.
            if(index!=hourItems.size()-1) {
                fillPath.reset();
                fillPath.moveTo(point.x, point.y);
            }

        }
        // The fill edge follows the same handles as the stroked line, ending 2 dp short of the
        // next point unless that point is the last item.
        if(index!=hourItems.size()-1) {
            if(index+1==hourItems.size()-1) {
                space=0;
            }
            fillPath.cubicTo(curves.get(index).controlPoint1.x, curves.get(index).controlPoint1.y, curves.get(index).controlPoint2.x, curves.get(index).controlPoint2.y, hourItems.get(index + 1).point.x - space, hourItems.get(index + 1).point.y);
        }
    }

    /**
     * Compares whole hours only: with sunrise 06:12 and sunset 18:40, hours 6 through 17 count as
     * day. A sunrise or sunset whose part before ':' is not a number throws.
     */
    private boolean isDaytime(int hour) {
        boolean isDaytime = false;
        WeatherBean weatherBean = getTodayWeather(weathers);
        if (weatherBean != null) {
            String sunrise = weatherBean.sunrise.split(":")[0];
            String sunset = weatherBean.sunset.split(":")[0];
            int sunriseHour = Integer.parseInt(sunrise);
            int sunsetHour = Integer.parseInt(sunset);
            if (hour >= sunriseHour && hour < sunsetHour) {
                isDaytime = true;
            }
        }
        return isDaytime;
    }

    /**
     * Finds where the current band started. Returns -1 only when no earlier item has an icon, and
     * the caller then skips the fill.
     */
    private int findPrevIconIndex(int index) {
        for (int i = index - 1; i >= 0; i--) {
            if (hourItems.get(i).iconRes != -1) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Same two characters as formatHour, read as an int: a time ending in 0800 gives 8.
     */
    private int parseHour(String time) {
        return Integer.parseInt(time.substring(time.length() - 4, time.length() - 2));
    }

    private void initPaints() {
        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(CommonUtils.dipToPx(getContext(),1));

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint();
        textPaint.setTextSize(CommonUtils.dipToPx(getContext(), 14));
        textPaint.setColor(getContext().getResources().getColor(R.color.color_222222));
        textPaint.setAntiAlias(true);
    }

    /**
     * Draws the bubble only for the selected item, at the scroll-bar x and just above the curve's
     * height there. The description is cut to three characters plus '..'. The bubble is 51 dp wide
     * unless the text needs more, in which case it is the text width plus 6 dp. The text is
     * centred across that width.
     */
    private void drawSelectedLabel(Canvas canvas,int index) {
        WeatherLayoutInfo item = hourItems.get(index);
        if (selectedIndex == index) {
            // getTempBarY interpolates the curve's height at the bar, so the bubble follows the
            // line between hours. The bubble then spans 29 dp to 4 dp above this y.
            int textY = getTempBarY();
            textY += 10;
            int textW = 0;
            String text = item.tip;
            if (text.length() > 3) {
                text = text.substring(0, 3) + "..";
            }
            textW = measureText(textPaint, item.temperature + "°" + text);
            int totalW = CommonUtils.dipToPx(getContext(), 51);
            if (textW > totalW) {
                totalW = textW + CommonUtils.dipToPx(getContext(), 6);
            }
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.icon_hour_24_float);
            drawable.setBounds(getScrollBarX(), textY - CommonUtils.dipToPx(getContext(), 29), getScrollBarX() + totalW, textY - CommonUtils.dipToPx(getContext(), 4));
            drawable.draw(canvas);

            Rect newRect = new Rect(getScrollBarX(), textY - CommonUtils.dipToPx(getContext(), 29), getScrollBarX() + CommonUtils.dipToPx(getContext(), 51), textY - CommonUtils.dipToPx(getContext(), 4));
            Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
            // Centres the font's top-to-bottom box between the rect's top and bottom (fontMetrics
            // top is negative); only the rect's vertical edges are used.
            int baseline = (newRect.bottom + newRect.top - fontMetricsInt.bottom - fontMetricsInt.top) / 2;
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(getContext().getResources().getColor(R.color.color_222222));
            canvas.drawText(item.temperature + "°" + text, getScrollBarX() + (totalW - textW) / 2, baseline, textPaint);
        }
    }

    /**
     * The hour label is left-aligned at the point's x and vertically centred in the strip between
     * viewHeight - bottomInset and viewHeight.
     */
    private void drawTempText(Canvas canvas, int index) {
        Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
        int baseline = (viewHeight - bottomInset + viewHeight - fontMetricsInt.bottom - fontMetricsInt.top) / 2;
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(getContext().getResources().getColor(R.color.white_80));
        canvas.drawText(hourItems.get(index).label, hourItems.get(index).point.x, baseline, textPaint);
    }

    /**
     * Returns the next item with an icon, or the last index when none follows, so the final icon
     * is centred over a band that reaches the chart's end.
     */
    private int findNextIconIndex(int index) {
        index++;
        while (true) {
            if (index >= hourItems.size()) {
                return hourItems.size() - 1;
            } else if (hourItems.get(index).iconRes != -1) {
                return index;
            } else {
                index++;
            }
        }
    }
    /**
     * Builds one segment per neighbouring pair. The first segment uses item 0 as its own previous
     * point, which puts its first handle about 30% of the way toward item 1. The last segment uses
     * a point at the last item's x and half the view height as its next point. Because the last
     * two items are one object, that final segment has zero length and both its handles fall on
     * that point.
     */
    private void computeCurves() {
        try {
            curves.clear();
            for (int i = 0; i < hourItems.size() - 1; i++) {
                if (i == 0) {
                    curves.add(computeControlPoints(hourItems.get(0).point.x, hourItems.get(0).point.y, hourItems.get(i).point.x, hourItems.get(i).point.y,
                            hourItems.get(i + 1).point.x, hourItems.get(i + 1).point.y,
                            hourItems.get(Math.min(i + 2, hourItems.size() - 1)).point.x,
                            hourItems.get(Math.min(i + 2, hourItems.size() - 1)).point.y));
                } else if (i == hourItems.size() - 1 - 1) {
                    curves.add(computeControlPoints(hourItems.get(i - 1).point.x, hourItems.get(i - 1).point.y, hourItems.get(i).point.x, hourItems.get(i).point.y,
                            hourItems.get(i + 1).point.x, hourItems.get(i + 1).point.y,
                            hourItems.get(i + 1).point.x, getHeight() / 2));
                } else {
                    curves.add(computeControlPoints(hourItems.get(i - 1).point.x, hourItems.get(i - 1).point.y, hourItems.get(i).point.x, hourItems.get(i).point.y,
                            hourItems.get(i + 1).point.x, hourItems.get(i + 1).point.y,
                            hourItems.get(i + 2).point.x, hourItems.get(i + 2).point.y));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Path linePath = new Path();
    private Path fillPath = new Path();
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before setHourlyData has supplied items.
        if (hourItems == null || hourItems.isEmpty())
            return;

        //曲线,曲边,图标,温度值
        for (int i = 0; i < hourItems.size(); i++) {
            Point point = hourItems.get(i).point;
            drawHour(canvas, i);
            // The 20 dp icon is centred between this hour and the next icon (or the chart end), so
            // it sits in the middle of its band, 4 to 24 dp above the baseline.
            if (hourItems.get(i).iconRes != -1) {
                int position = findNextIconIndex(i);
                Point nextIconPoint = hourItems.get(position).point;
                Drawable drawable = ContextCompat.getDrawable(getContext(), hourItems.get(i).iconRes);
                drawable.setBounds((nextIconPoint.x + point.x) / 2 - CommonUtils.dipToPx(getContext(), 10), viewHeight - bottomInset - CommonUtils.dipToPx(getContext(), 24), (nextIconPoint.x + point.x) / 2 + CommonUtils.dipToPx(getContext(), 10), viewHeight - bottomInset - CommonUtils.dipToPx(getContext(), 4));
                drawable.draw(canvas);
            }
            // Labels every second hour; i < hourCount skips the two trailing items.
            if (i % 2 == 0 && i < hourCount)
                drawTempText(canvas, i);
        }
        // A second pass paints the bubble over all curves, bands and icons.
        for (int i = 0; i < hourItems.size(); i++) {
            drawSelectedLabel(canvas,i);
        }
    }

    /**
     * Slot i covers x from i * hourWidth up to the next slot, so the result is barX / hourWidth
     * capped at hourCount - 1. With hourWidth 64 px, barX 150 falls in slot 2.
     */
    private int getSelectedIndex(int mScrollOffset) {
        int barX = getScrollBarX();
        int sumWidth = 0;
        for (int i = 0; i < hourCount; i++) {
            sumWidth += hourWidth;
            if (barX < sumWidth) {
                return i;
            }
        }
        return hourCount - 1;
    }

    /**
     * Maps scrollOffset / scrollExtent onto hourCount - 1 slots in integer arithmetic, multiplying
     * before dividing. With 24 hours, 64 px slots and an offset of 500 out of 1000, the result is
     * 23 * 64 * 500 / 1000 = 736.
     */
    private int getScrollBarX() {
        int barX = (hourCount - 1) * hourWidth * scrollOffset / scrollExtent + 0;
        return barX;
    }

    /**
     * Finds the slot under the bar as getSelectedIndex does, then interpolates toward the next
     * item's y by how far the bar is into the slot. Example: a slot at x 128 with y 100, next y
     * 80, hourWidth 64 and barX 160 gives step 0.5 and y 90. Past the last slot it returns the y
     * of item hourCount - 1.
     */
    private int getTempBarY() {
        int barX = getScrollBarX();
        Point selectedPoint = null;
        int sumWidth = 0;
        int index = 0;
        for (; index < hourCount; index++) {
            sumWidth += hourWidth;
            if (barX < sumWidth) {
                selectedPoint = hourItems.get(index).point;
                break;
            }
        }
        if (index + 1 < hourCount && selectedPoint != null) {
            Point rPoint = hourItems.get(index + 1).point;
            double step = (barX - selectedPoint.x) * 1D / hourWidth;
            int y = (int) (selectedPoint.y + step * (rPoint.y - selectedPoint.y));
            return y;
        } else {
            return hourItems.get(hourCount - 1).point.y;
        }
    }


    /**
     * @param list 小时的预测数据
     */
    public void setHourlyData(ArrayList<WeatherHourBean> list, WeathersBean weathersBean, int maxTemp, int minTemp) {
        // list must be non-empty and each wthr must parse as an int, or this throws. The loop adds
        // list.size() + 1 items; the extra one repeats the last record one slot further right, so
        // the last real hour gets a full slot of curve. Control points are then recomputed and a
        // redraw is requested.
        this.weathers = weathersBean;

        hourCount = list.size();
        viewWidth = hourWidth * hourCount + 100;
        hourItems = new ArrayList<>();
        this.maxTemp = maxTemp;
        this.minTemp = minTemp;
        for (int i = 0; i < list.size() + 1; i++) {
            WeatherHourBean hourlyBean;
            if (i >= list.size()) {
                hourlyBean = list.get(list.size() - 1);
            } else {
                hourlyBean = list.get(i);
            }
            int left = hourWidth * i + 0;
            int right = left + hourWidth - 1;
            Point p = tempToPoint(left, right, Integer.valueOf(hourlyBean.wthr));

            WeatherLayoutInfo item = new WeatherLayoutInfo();
            item.label = formatHour(hourlyBean.time);
            item.temperature = Integer.valueOf(hourlyBean.wthr);
            item.point = p;
            boolean isDayTime = isDaytime(parseHour(hourlyBean.time));
            // item.iconRes holds a drawable resource id. It becomes -1 below
            // when the hour matches the previous one in type and day/night, so icons and fill
            // bands only start where the weather changes. Item 0 always keeps its icon.
            item.iconRes = WeatherIconMapper.fifteenWeatherIcons[WeatherIconMapper.getWeatherCode(hourlyBean.type, "", isDayTime)];
            if (i > 0) {
                //与前一个比较
                WeatherHourBean preBean = list.get(i - 1);
                if (hourlyBean.type == preBean.type && isDayTime == isDaytime(parseHour(preBean.time))) {
                    item.iconRes = -1;
                }
            }
            item.tip = hourlyBean.type_desc;
            hourItems.add(item);
        }
        // Appends the same object again, leaving list.size() + 2 entries whose last two share one
        // point. The copy has no icon, since it matches the record before it.
        hourItems.add(hourItems.get(hourItems.size()-1));
        computeCurves();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's constraints and always takes exactly viewWidth × viewHeight, so the
        // view is as wide as all its slots.
        super.onMeasure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
    }


}
