/*
 * Draws a month calendar grid on an ImageView, one cell per CnDayBean and seven cells per row.
 * Each cell shows the day number, a short label (a festival title, jieQi, jiuOrFu or the lunar
 * date) and markers chosen by the bean's mcType. setData stores the beans, takes the shown month
 * from one entry, and runs buildDayInfos, which precomputes each cell's label and text widths into
 * dayInfos in the same order. onDraw then sizes the grid from the view and draws each row through
 * drawWeekRow. Festival icons are decoded once per resource and kept in bitmapCache until
 * clearBitmapCache recycles them.
 */
package cn.ralvitor.ecalendar.tools.mc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cn.ralvitor.ecalendar.bean.CnDayBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MCMonthView extends ImageView {

    /**
     * Static, so the asset font is loaded once and shared by every instance.
     */
    private static Typeface typeface;

    private int dateTextSize;
    private int lunarTextSize;

    /**
     * 2dp in pixels. Most offsets in drawWeekRow are multiples of it.
     */
    private int padding;

    private float density;

    private int shownYear = 0;
    /**
     * The month on display, 1-based like CnDayBean.normalMonth and todayMonth. Cells from other
     * months are faded and never matched for selection.
     */
    private int shownMonth = 0;
    private ArrayList<CnDayBean> dayBeans = new ArrayList<>();

    /**
     * Black at alpha 176, 136 and 51: in-month day numbers, plain labels, and every text in cells
     * outside the shown month.
     */
    private int textColorDark = Color.argb(176, 0, 0, 0);
    private int textColorLight = Color.argb(136, 0, 0, 0);
    private int textColorFaint = Color.argb(51, 0, 0, 0);
    /**
     * Resolved during field initialisation, which runs in each constructor right after super() and
     * before initView.
     */
    private int accentColor = getResources().getColor(R.color.color_896ae2);
    private int accentColorFaint = getResources().getColor(R.color.color_896ae2_40);
    private int highlightColor = getResources().getColor(R.color.color_00a0e5);
    private int highlightColorFaint = getResources().getColor(R.color.color_00a0e5_40);

    private float viewWidth = 0;
    private float viewHeight = 0;
    private float horizontalMargin = 0;
    /**
     * Grid geometry, recomputed on every onDraw from the current view size and row count.
     */
    private float topOffset = 0.0f;
    private float cellWidth = 0.0f;
    private float cellHeight = 0.0f;

    private int selectedDate;
    /**
     * 1-based column and row of selectedDate in the grid; 0 and 0 mean no cell matched.
     */
    private int selectedColumn = 0;
    private int selectedRow = 0;

    private boolean hasData = true;

    private Paint datePaint;
    private Paint lunarPaint;
    private Paint circlePaint;
    private Paint measurePaint;
    private Paint ringPaint;

    private Context context;

    /**
     * Today's date, taken by getToday in initView. It isn't refreshed while the view lives unless
     * getToday is called again.
     */
    private int todayYear = -1;
    private int todayMonth = -1;
    private int todayDate = -1;

    /**
     * In pixels: 14dp for size 0 and 12dp for size 1 in getScaledBitmap.
     */
    private int smallIconSize = 0;
    private int largeIconSize = 0;

    /**
     * Keyed by drawable id alone. Holds scaled icons until clearBitmapCache.
     */
    private HashMap<Integer, Bitmap> bitmapCache = new HashMap<>();

    public MCMonthView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public MCMonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }


    /**
     * Adds up per-character advance widths. total is an int, so each += truncates: widths 5.6 and
     * 5.6 give 5 and then 10, not 11. The result is used to centre text in a cell.
     */
    private int measureText(Paint paint, String str) {
        float[] widths = new float[str.length()];
        paint.getTextWidths(str, widths);

        int total = 0;
        for (int j = 0; j < widths.length; j++) {
            total += widths[j];
        }

        return total;
    }

    /**
     * Draws row i at top = topOffset + i * cellHeight. Cell pos = i * 7 + j reads dayBeans and
     * dayInfos at the same index, so the two lists must match in length and order, which
     * buildDayInfos gives. Beans with normalDate <= 0 leave their cell blank.
     */
    private void drawWeekRow(int i, Canvas canvas) {
        float top = topOffset + i * cellHeight;
        // Separator above every row but the first. datePaint is used for it and is recoloured per
        // cell below.
        if (i != 0) {
            datePaint.setColor(Color.argb(26, 0, 0, 0));
            canvas.drawLine(0, top, viewWidth, top, datePaint);
        }
        int count = dayBeans.size();

        datePaint.setTextSize(dateTextSize);
        lunarPaint.setTextSize(lunarTextSize);

        float cellLeft = 0;
        String labelText;
        String dayNumberText;

        // A 12dp gap (6 × 2dp) from the row top to the day number and the icon.
        int animationPadding = padding * 6;

        for (int j = 0; j < 7; j++) {
            int pos = i * 7 + j;
            // The last row may be partial: with 36 beans, row 5 draws pos 35 and stops at 36.
            if (pos >= count) {
                return;
            }
            try {
                cellLeft = horizontalMargin + j * cellWidth;
                CnDayBean dayBean = dayBeans.get(pos);
                DayInfo day = dayInfos.get(pos);

                if (dayBean.normalDate > 0) {
                    labelText = day.text;

                    // Days outside the displayed month (shownMonth) are drawn faded.
                    if (dayBean.normalMonth != shownMonth) {
                        datePaint.setColor(textColorFaint);
                        lunarPaint.setColor(textColorFaint);
                        circlePaint.setColor(getResources().getColor(R.color.color_e7e7e7));
                    } else {
                        // Beans with weekPosition 0 or 6 get a teal day number.
                        if (dayBean.weekPosition == 0 || dayBean.weekPosition == 6) {
                            datePaint.setColor(AppConstants.colorTeal);
                        } else {
                            datePaint.setColor(textColorDark);
                        }
                        // textType 1 marks a festival, jieQi or jiuOrFu label from buildDayInfos.
                        if (day.textType == 1) {
                            lunarPaint.setColor(AppConstants.colorTeal);
                        } else {
                            lunarPaint.setColor(textColorLight);
                        }
                        circlePaint.setColor(AppConstants.colorTeal);
                    }

                    boolean isToday = false;
                    if (todayYear == dayBean.normalYear && todayMonth == dayBean.normalMonth && todayDate == dayBean.normalDate) {
                        isToday = true;
                    }

                    // mcType 2 gets a filled circle with white text, but in a faded other-month
                    // cell only when that cell is today. circlePaint still holds the colour set
                    // above: teal in the shown month, color_e7e7e7 otherwise.
                    if (dayBean.mcType == 2 && (dayBean.normalMonth == shownMonth || isToday)) {
                        datePaint.setColor(getResources().getColor(R.color.white));
                        lunarPaint.setColor(getResources().getColor(R.color.white));
                        // Circle centre: half the stacked height of number, label and paddings. If
                        // padding is 4px, the text sizes are 34px and 18px, and animationPadding
                        // is 24px, this gives (34 + 18 + 48 + 12) / 2 = 56px below the row top,
                        // with integer division. Above density 2 the radius shrinks by 4 paddings
                        // instead of 2.
                        if (density <= 2.0f) {
                            canvas.drawCircle(cellLeft + cellWidth / 2
                                            , top + (dateTextSize + lunarTextSize + animationPadding * 2 + padding * 3) / 2
                                            , cellWidth / 2 - padding * 2
                                            , circlePaint
                            );
                        } else {
                            canvas.drawCircle(cellLeft + cellWidth / 2
                                            , top + (dateTextSize + lunarTextSize + animationPadding * 2 + padding * 3) / 2
                                            , cellWidth / 2 - padding * 4
                                            , circlePaint
                            );
                        }
                    }

                    // Today's translucent ring is drawn after any mcType 2 circle, so it lies over
                    // it, with the same centre and radius.
                    if (isToday) {
                        if (density <= 2.0f) {
                            canvas.drawCircle(cellLeft + cellWidth / 2
                                            , top + (dateTextSize + lunarTextSize + animationPadding * 2 + padding * 3) / 2
                                            , cellWidth / 2 - padding * 2
                                            , ringPaint
                            );
                        } else {
                            canvas.drawCircle(cellLeft + cellWidth / 2
                                            , top + (dateTextSize + lunarTextSize + animationPadding * 2 + padding * 3) / 2
                                            , cellWidth / 2 - padding * 4
                                            , ringPaint
                            );
                        }
                    }
                    dayNumberText = String.valueOf(dayBean.normalDate);

                    // Centred using the width cached by buildDayInfos. The y is a text baseline,
                    // so the glyphs rise above it into the 12dp gap.
                    float dayX = cellLeft + (cellWidth - day.dayWidth) / 2;
                    float dayY = top + animationPadding + dateTextSize;
                    canvas.drawText(dayNumberText, dayX, dayY, datePaint);
                    // X offset of the icon: the right edge of the centred day number, less one
                    // padding. For cellWidth 100 and dayWidth 20 this is (100 + 20) / 2 - padding
                    // = 60 - padding.
                    int widthDiff = (int) ((cellWidth + day.dayWidth) / 2) - padding;

                    float labelX = cellLeft + (cellWidth - day.textWidth) / 2;
                    // The label baseline sits one label height plus two paddings below the day
                    // number's baseline.
                    float labelY = dayY + (lunarTextSize + padding * 2);

                    canvas.drawText(labelText, labelX, labelY, lunarPaint);
                    // openFestivalFlag 0 draws the holiday icon and 1 draws the work icon; any
                    // other value draws nothing.
                    if (dayBean.openFestivalFlag == 0 || dayBean.openFestivalFlag == 1) {
                        drawFestivalIcon(canvas, cellLeft, top, dayBean.openFestivalFlag, animationPadding, widthDiff);
                    }

                    RectF bar;
                    // mcType 1 and 3 draw a rounded bar 4 paddings wide and 2 paddings tall, three
                    // paddings under the label baseline. It uses the highlight or accent colour,
                    // faded outside the shown month.
                    if (dayBean.mcType == 1) {
                        bar = new RectF();
                        bar.left = cellLeft + cellWidth / 2 - padding * 2;
                        bar.top = labelY + padding * 3;
                        bar.right = cellLeft + cellWidth / 2 + padding * 2;
                        bar.bottom = bar.top + padding * 2;
                        if (dayBean.normalMonth != shownMonth) {
                            circlePaint.setColor(highlightColorFaint);
                        } else {
                            circlePaint.setColor(highlightColor);
                        }
                        canvas.drawRoundRect(bar, padding, padding, circlePaint);
                    } else if (dayBean.mcType == 3) {
                        bar = new RectF();
                        bar.left = cellLeft + cellWidth / 2 - padding * 2;
                        bar.top = labelY + padding * 3;
                        bar.right = cellLeft + cellWidth / 2 + padding * 2;
                        bar.bottom = bar.top + padding * 2;
                        if (dayBean.normalMonth != shownMonth) {
                            circlePaint.setColor(accentColorFaint);
                        } else {
                            circlePaint.setColor(accentColor);
                        }
                        canvas.drawRoundRect(bar, padding, padding, circlePaint);
                    }
                }
            } catch (Exception e) {
                // An error in one cell ends this row only; onDraw still draws the later rows.
                e.printStackTrace();
                break;
            }
        }

    }

    /**
     * Places the icon's top-left at the day number's right edge less one padding, and
     * animationPadding below the row top. Both icons ask for size 1, so they use largeIconSize.
     */
    private void drawFestivalIcon(Canvas canvas, float left, float top, int type, int animationPadding, int widthDiff) {
        Bitmap bitmap;
        if (type == 0) {
            bitmap = getScaledBitmap(R.drawable.date_holiday_n, 1);
        } else if (type == 1) {
            bitmap = getScaledBitmap(R.drawable.date_work_n, 1);
        } else {
            return;
        }

        if (bitmap == null)
            return;

        canvas.drawBitmap(bitmap, left + widthDiff, top + animationPadding, null);
    }

    private void initView() {
        // Forces software rendering only on API levels 11 to 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        density = getResources().getDisplayMetrics().density;

        horizontalMargin = CommonUtils.dipToPx(context, 2);

        datePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        datePaint.setAntiAlias(true);
        datePaint.setFilterBitmap(true);
        datePaint.setTextAlign(Paint.Align.LEFT);
        if (typeface == null)
            typeface = Typeface.createFromAsset(getResources().getAssets(), "etouch_cg.ttf");
        datePaint.setTypeface(typeface);

        lunarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lunarPaint.setAntiAlias(true);
        lunarPaint.setFilterBitmap(true);
        lunarPaint.setTextAlign(Paint.Align.LEFT);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(AppConstants.colorTeal);

        measurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        measurePaint.setAntiAlias(true);
        measurePaint.setFilterBitmap(true);
        measurePaint.setColor(Color.WHITE);
        measurePaint.setTextAlign(Paint.Align.LEFT);
        measurePaint.setTextSize(CommonUtils.dipToPx(context, 10));

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setColor(Color.argb(25, 0, 0, 0));
        ringPaint.setFilterBitmap(true);

        padding = CommonUtils.dipToPx(context, 2);

        // Fills today's date for the today ring and the mcType 2 check.
        getToday();

        dateTextSize = CommonUtils.dipToPx(context, 17);
        lunarTextSize = CommonUtils.dipToPx(context, 9);

        smallIconSize = CommonUtils.dipToPx(context, 14);
        largeIconSize = CommonUtils.dipToPx(context, 12);
    }

    /**
     * Returns the icon for resId, decoding and scaling it on first use: size 0 scales to
     * smallIconSize and 1 to largeIconSize. Any other size returns the unscaled bitmap without
     * caching it, so it is decoded again on each call. The cache key ignores size, so a later call
     * for the same id with another size gets the bitmap of the first size.
     */
    public Bitmap getScaledBitmap(int resId, int size) {
        Bitmap bitmap = bitmapCache.get(resId);
        if (bitmap == null) {
            Bitmap original = null;
            try {
                original = BitmapFactory.decodeResource(getResources(), resId);
                if (size == 0) {
                    bitmap = Bitmap.createScaledBitmap(original, smallIconSize, smallIconSize, true);
                } else if (size == 1) {
                    bitmap = Bitmap.createScaledBitmap(original, largeIconSize, largeIconSize, true);
                }

                if (bitmap != null) {
                    bitmapCache.put(resId, bitmap);
                    // createScaledBitmap can return the source itself when no scaling is needed;
                    // recycling it then would free the cached bitmap.
                    if (original != bitmap) {
                        original.recycle();
                    }
                } else {
                    bitmap = original;
                }
            } catch (OutOfMemoryError e) {
                // fall back to the unscaled bitmap if it was decoded
                bitmap = original;
                // Nothing is cached on this path, so the next call decodes again.
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Recycles every cached icon and empties the map, so the next draw decodes them again. Bitmaps
     * handed out earlier by getScaledBitmap become unusable.
     */
    public void clearBitmapCache() {
        for (Map.Entry<Integer, Bitmap> entry : bitmapCache.entrySet()) {
            Bitmap bitmap = entry.getValue();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmapCache.clear();
    }

    /**
     * Replaces the beans (the list is kept by reference, not copied) and the requested day of
     * month. shownYear and shownMonth come from entry 10, so a non-empty list needs at least 11
     * entries; an empty list keeps the previous month.
     */
    public void setData(ArrayList<CnDayBean> data, int monthDate) {
        selectedRow = 0;
        selectedColumn = 0;

        selectedDate = monthDate;
        dayBeans = data;
        if (dayBeans.size() > 0) {
            CnDayBean sampleDay = dayBeans.get(10);
            shownYear = sampleDay.normalYear;
            shownMonth = sampleDay.normalMonth;
        }
        // Must follow the shownMonth update, since selection and labels compare against it.
        buildDayInfos(data, monthDate);
        invalidate();
    }

    private ArrayList<DayInfo> dayInfos = new ArrayList<>();

    /**
     * Rebuilds dayInfos with one entry per bean, and a blank entry where normalDate <= 0, so its
     * indexes line up with dayBeans in drawWeekRow. It also sets the selection when a cell matches
     * monthDate in shownMonth: index 10 gives row 10 / 7 + 1 = 2 and column 10 - 7 + 1 = 4.
     */
    public void buildDayInfos(ArrayList<CnDayBean> dayBeans, int monthDate) {
        dayInfos.clear();
        if (dayBeans == null || dayBeans.size() <= 0)
            return;

        for (int i = 0; i < dayBeans.size(); i++) {
            String festivalString = null;
            DayInfo dayInfo = new DayInfo();

            CnDayBean dayBean = dayBeans.get(i);
            if (dayBean.normalDate > 0) {
                if (dayBean.normalDate == monthDate && dayBean.normalMonth == shownMonth) {
                    selectedRow = (i / 7 + 1);
                    selectedColumn = (i - (selectedRow - 1) * 7 + 1);
                }

                JSONObject festivalJson = dayBean.getFestivalShortStringAndType(false);
                // Default sub_catid when no festival JSON is returned or reading sub_catid fails.
                int subCatId = 998;
                try {
                    if (festivalJson != null) {
                        subCatId = festivalJson.getInt("sub_catid");
                        festivalString = festivalJson.getString("title");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Labels are chosen in this order. A titled festival with sub_catid 999 comes
                // first. For no title, or sub_catid 998 or 999, the order is jieQi, then jiuOrFu,
                // then a 998 title, then the lunar date. Any other sub_catid with a title shows
                // that title. Only the lunar-date fallback leaves textType 0.
                if (subCatId == 999 && !TextUtils.isEmpty(festivalString)) {

                    dayInfo.text = festivalString;
                    dayInfo.textType = 1;
                } else if (TextUtils.isEmpty(festivalString) || (subCatId == 998 || subCatId == 999)) {
                    if (!TextUtils.isEmpty(dayBean.jieQi)) {
                        dayInfo.text = dayBean.jieQi;
                        dayInfo.textType = 1;
                    } else if (!TextUtils.isEmpty(dayBean.jiuOrFu)) {
                        dayInfo.text = dayBean.jiuOrFu;
                        dayInfo.textType = 1;
                    } else if (subCatId == 998 && !TextUtils.isEmpty(festivalString)) {
                        dayInfo.text = festivalString;
                        dayInfo.textType = 1;
                    } else {
                        // On the first day of a lunar month, the month name is shown instead of
                        // the day name.
                        if (dayBean.chinaDate == 1) {
                            dayInfo.text = dayBean.chinaMonth_str;
                        } else {
                            dayInfo.text = dayBean.chinaDate_str;
                        }
                    }
                } else {
                    dayInfo.text = festivalString;
                    dayInfo.textType = 1;
                }

                // Labels longer than 4 characters are cut to their first 4.
                if (dayInfo.text.length() > 4) {
                    dayInfo.text = dayInfo.text.substring(0, 4);
                }

                // measurePaint's size is switched for each measurement, so the widths match the
                // sizes drawWeekRow draws label and number with.
                measurePaint.setTextSize(lunarTextSize);
                dayInfo.textWidth = measureText(measurePaint, dayInfo.text);

                dayInfo.dayText = String.valueOf(dayBean.normalDate);
                measurePaint.setTextSize(dateTextSize);
                dayInfo.dayWidth = measureText(measurePaint, dayInfo.dayText);
            }
            dayInfos.add(dayInfo);
        }
    }

    public ArrayList<CnDayBean> getData() {
        return dayBeans;
    }

    /**
     * Stores today with a 1-based month, to match normalMonth.
     */
    public void getToday() {
        Calendar cal = Calendar.getInstance();
        todayYear = cal.get(Calendar.YEAR);
        todayMonth = cal.get(Calendar.MONTH) + 1;
        todayDate = cal.get(Calendar.DATE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!hasData)
            return;
        viewWidth = getWidth();
        viewHeight = getHeight();

        // Rows are the ceiling of beans / 7: 35 beans give 5 and 36 give 6. An empty list gives 0
        // rows and nothing is drawn.
        int rowCount = dayBeans.size() / 7 + (dayBeans.size() % 7 == 0 ? 0 : 1);
        topOffset = padding;
        // One padding is reserved above and below the grid, and cells share the rest evenly. Two
        // horizontalMargin strips bound the seven columns.
        cellHeight = (viewHeight - topOffset * 2) / rowCount;
        cellWidth = (viewWidth - horizontalMargin * 2) / 7.0f;
        for (int i = 0; i < rowCount; i++) {
            drawWeekRow(i, canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every event, so the view claims each touch sequence without acting on
        // it, and the parent's onTouchEvent doesn't receive it.
        return true;
    }

    /**
     * Finds the cell of date in shownMonth and stores its 1-based row and column, or 0 and 0 when
     * absent. It redraws only if they changed; selectedDate is updated either way.
     */
    public void setDate(int date) {
        selectedDate = date;
        int row = 0;
        int col = 0;
        if (dayBeans != null && dayBeans.size() > 0) {
            for (int i = 0; i < dayBeans.size(); i++) {
                CnDayBean dayBean = dayBeans.get(i);
                if (dayBean.normalDate > 0 && dayBean.normalDate == date && dayBean.normalMonth == shownMonth) {
                    row = (i / 7 + 1);
                    col = (i - (row - 1) * 7 + 1);
                    break;
                }
            }
        }
        if (row != selectedRow || col != selectedColumn) {
            selectedRow = row;
            selectedColumn = col;
            invalidate();
        }
    }

    /**
     * Per-cell text cached by buildDayInfos: the label, the day number string, textType 1 for the
     * highlighted label colour, and both widths in pixels from measureText.
     */
    private class DayInfo {
        public String text = "";
        public String dayText = "";
        public int textType = 0;
        public int textWidth = 0;
        public int dayWidth = 0;
    }
}
