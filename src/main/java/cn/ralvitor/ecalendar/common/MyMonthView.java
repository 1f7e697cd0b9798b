/*
 * A month grid widget that draws one cell per CnDayBean, with the day number, a lunar or festival
 * label, an event-count badge, a weather icon and a holiday or workday mark. setData stores the
 * cells in row-major order, seven per week, and buildDayInfos derives a parallel DayInfo list with
 * label, colour and event count. onDraw sizes the cells from the view and the row count, draws the
 * selection box, then calls drawWeekRow for each week. Touches go through a GestureDetector into
 * onSingleTapUp and onLongPress. These map coordinates to a 1-based position using the cell size
 * from the last draw. The paths that set the selection skip today's cell.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cn.ralvitor.ecalendar.bean.CnDayBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyMonthView extends ImageView implements OnGestureListener {

    /**
     * Positions are 1-based indexes into the data list, computed as (row-1)*7+col. onBlankClick
     * receives the same computed position for padding cells or cells past the end of the data.
     */
    public interface OnDayClickListener {
        public void onDayClick(int position); // 日期

        public void onBlankClick(int position);
    }

    /**
     * Fired only for cells with a date (normalDate > 0), with the same 1-based position.
     */
    public interface OnDayLongClickListener {
        public void onDayLongClick(int position);
    }

    /**
     * Derived display data for one cell, stored at the same index as its CnDayBean. text and
     * textColor are the label under the date, and eventCount is the badge number. buildDayInfos
     * calls allocate(0), so the arrays stay empty.
     */
    private class DayInfo {
        public int[] eventFlags;
        public int[] eventCategories;
        public String[] titles;
        public int capacity = 0;
        public String text = "";
        public int textColor;
        public int eventCount = 0;

        public void allocate(int capacity) {
            this.capacity = capacity;
            titles = new String[capacity];
            eventCategories = new int[capacity];
            eventFlags = new int[capacity];
        }
    }

    /**
     * Row-major cells, seven per week; cells with normalDate <= 0 are padding and are left
     * undrawn.
     */
    private ArrayList<CnDayBean> dayBeans = new ArrayList<CnDayBean>();
    private Context context;
    private Paint datePaint;
    private Paint lunarPaint;
    private Paint selectionPaint;
    private Vibrator vibrator;
    /**
     * 1-based selected column and row; 0 in either means no selection box is drawn.
     */
    private int selectedColumn;
    private int selectedRow;
    /**
     * Recomputed on every onDraw; before the first draw they are 0, and the tap handlers return
     * early.
     */
    private float cellHeight, cellWidth;
    private float density;
    /**
     * When false, onDraw still runs the ImageView drawing but skips the whole grid.
     */
    private boolean canInvalidate = true;
    private float viewWidth = 0, viewHeight = 0;
    private static Typeface customTypeface; // 加载自定义的字体
    private Paint borderPaint;
    private Paint titlePaint;
    private Paint badgePaint;
    private GestureDetector gestureDetector;
    private OnDayClickListener dayClickListener;
    private OnDayLongClickListener dayLongClickListener;
    private float selectedX = -1, selectedY = -1;
    private int dateTextSize, lunarTextSize, markTextSize, badgeTextSize;
    private int selectedDay = 0;
    /**
     * Month is stored as Calendar.MONTH + 1, i.e. 1 to 12, and compared directly with
     * bean.normalMonth.
     */
    private int todayYear = -1, todayMonth = -1, todayDay = -1;
    /**
     * Taken from the cell at index 10 in setData; onMonthChanged compares against these.
     */
    private int displayYear, displayMonth;
    private int iconHeight = 0, iconWidth = 0;
    /**
     * Cache keyed by drawable resource id; each entry has been scaled to iconWidth by iconHeight
     * by loadIcon.
     */
    private HashMap<Integer, Bitmap> iconBitmaps;
    private boolean weatherEnabled = true;
    private int dateColor = Color.argb(255, 255, 255, 255);
    private ArrayList<DayInfo> dayInfos = new ArrayList<DayInfo>();

    public MyMonthView(Context context) {
        super(context);
        iconBitmaps = new HashMap<Integer, Bitmap>();
        this.context = context;
        initView();
    }

    public MyMonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iconBitmaps = new HashMap<Integer, Bitmap>();
        this.context = context;
        initView();
    }

    /**
     * Draws up to seven cells of one week; h is the row's top edge, and the loop stops early at
     * the end of the data, so a short last row is allowed. Each dated cell is drawn back to front:
     * today background, date number, label, badge, weather icon, status mark.
     */
    private void drawWeekRow(int week, Canvas canvas) {
        int count = dayBeans.size();
        float h = cellHeight * week;
        datePaint.setTextSize(dateTextSize);
        for (int i = 0; i < 7; i++) {
            int position = week * 7 + i;
            if (position >= count)
                return;
            float x = i * cellWidth;
            CnDayBean bean = dayBeans.get(position);
            DayInfo info = dayInfos.get(position);
            if (bean.normalDate > 0) {
                // 日期字的宽度和高度
                int[] sizes = measureText(datePaint, String.valueOf(bean.normalDate)); // 第[0]个元素是数字的宽度,第[1]个元素是数字的高度
                // 绘制今天的背景
                if (todayYear == bean.normalYear && todayMonth == bean.normalMonth && todayDay == bean.normalDate) {
                    Bitmap todayBg = getTodayBg();
                    float bgX = (cellWidth - todayBg.getWidth()) / 2 + x;
                    float bgY = (cellHeight - todayBg.getHeight()) / 2 + h;
                    canvas.drawBitmap(todayBg, bgX, bgY, null);
                }

                // Cells with weekPosition 0 or 6 get yellow digits; the rest use dateColor.
                if (bean.weekPosition == 0 || bean.weekPosition == 6) {
                    datePaint.setColor(Color.rgb(0xff, 0xea, 0x80));
                } else {
                    datePaint.setColor(dateColor);
                }

                String lunarText = info.text;
                // Labels longer than four characters are cut to their first four.
                if (lunarText.length() > 4) {
                    lunarText = info.text.substring(0, 4);
                }
                lunarPaint.setColor(info.textColor);
                lunarPaint.setTextAlign(Align.LEFT);
                lunarPaint.setTextSize(lunarTextSize);
                // 农历字的宽度和高度
                int[] lunarSizes = measureText(lunarPaint, lunarText);// 第[0]个元素是数字的宽度,第[1]个元素是数字的高度
                // A label as wide as the cell is redrawn 5 px smaller, but its height stays at the
                // full size, so the vertical layout does not shift. Since measureText reports the
                // text size as height, normalHeight equals lunarTextSize.
                if (lunarSizes[0] >= cellWidth) {
                    lunarPaint.setTextSize(lunarTextSize);
                    int normalHeight = measureText(lunarPaint, lunarText)[1];
                    lunarPaint.setTextSize(lunarTextSize - 5);
                    lunarSizes = measureText(lunarPaint, lunarText);
                    lunarSizes[1] = normalHeight;
                }
                int offset = CommonUtils.dipToPx(context, 2F);
                float drawX = (cellWidth - sizes[0]) / 2 + x;
                // Baseline of the date digits, offset by a third of the digit size below the
                // centre. Example: cellHeight 150, label height 36, date size 72, h 0 gives
                // (150-36)/2 + 24 = 81.
                float drawY = (cellHeight - lunarSizes[1]) / 2 + h + (sizes[1] / 3);
                // 绘制日期
                canvas.drawText(String.valueOf(bean.normalDate), drawX, drawY, datePaint);
                // 计算角标坐标
                int badgeTop = (int) (drawY - sizes[1] - h) - offset;
                int badgeEnd = (int) ((cellWidth + sizes[0]) / 2) - offset;
                // 绘制农历
                float lunarDrawX = (cellWidth - lunarSizes[0]) / 2 + x;
                float lunarDrawY = drawY + (lunarSizes[1] + CommonUtils.dipToPx(context, 2F));
                canvas.drawText(lunarText, lunarDrawX, lunarDrawY, lunarPaint);

                int infoHeight = CommonUtils.dipToPx(context, 7F);
                // The weather icon's top edge sits 7dp below the label baseline.
                int infoDrawY = (int) lunarDrawY + infoHeight;
                // 绘制事件数
                if (info.eventCount > 0) {
                    drawEventCount(canvas, x, h, info.eventCount, badgeTop);
                }
                // 绘制天气图标
                if (bean.weathIconId != -1 && weatherEnabled) {
                    // On a cache miss, loadIcon decodes and scales the icon and also stores it for
                    // later draws.
                    Bitmap bitmap = iconBitmaps.get(bean.weathIconId);
                    if (bitmap == null) {
                        bitmap = loadIcon(bean.weathIconId);
                    }
                    float iconX = (cellWidth - iconWidth) / 2 + x;
                    canvas.drawBitmap(bitmap, iconX, infoDrawY, null);
                }
                // 绘制图标
                if (bean.openFestivalFlag == 1 || bean.openFestivalFlag == 0) {
                    drawStatusIcon(canvas, x, h, bean.openFestivalFlag, badgeTop, badgeEnd);
                }
            }
        }
    }

    /**
     * y arrives as the cell top, and offsetY moves it to the count's baseline. The number is
     * centred horizontally. A translucent circle of radius half the text size plus 1dp sits behind
     * it, centred half a text height above the baseline, shifted down by 1.5dp.
     */
    private void drawEventCount(Canvas canvas, float x, float y, int count, int offsetY) {
        if (count > 0) {
            badgePaint.setTextSize(badgeTextSize);
            int[] sizes = measureText(badgePaint, String.valueOf(count)); // 第[0]个元素是数字的宽度,第[1]个元素是数字的高度
            float drawX = (cellWidth - sizes[0]) / 2 + x;
            y += offsetY;
            badgePaint.setColor(Color.argb(0x33, 255, 255, 255));
            badgePaint.setAntiAlias(true);
            badgePaint.setStrokeWidth(0F);
            badgePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle((int) (x + cellWidth / 2.0f), (int) (y - sizes[1] / 2) + CommonUtils.dipToPx(context, 1.5f), sizes[1] / 2 + CommonUtils.dipToPx(context, 1.0f), badgePaint);
            // 绘制数字
            badgePaint.setAntiAlias(true);
            badgePaint.setStyle(Paint.Style.FILL);
            badgePaint.setColor(Color.argb(0xFF, 255, 255, 255));
            canvas.drawText(String.valueOf(count), drawX, y, badgePaint);
        }
    }

    /**
     * Status 0 selects the holiday drawable and 1 the workday drawable. The mark is drawn at the
     * cell origin plus (end, top), i.e. to the upper right of the date digits.
     */
    private void drawStatusIcon(Canvas canvas, float x, float y, int status, int top, int end) {
        int res = 0x0;
        switch (status) {
        case 0:
            res = R.drawable.date_holiday_n;
            break;
        case 1:
            res = R.drawable.date_work_n;
            break;
        default:
            return;
        }

        Bitmap icon = loadIcon(res);
        canvas.drawBitmap(icon, x + end, y + top, null);
        icon.recycle();
    }

    /**
     * Width is the sum of each character's advance, measured one character at a time and rounded
     * up, e.g. advances 13.2 and 13.6 give 14 + 14 = 28. Height is just the paint's text size, not
     * the glyph bounds.
     */
    private int[] measureText(Paint paint, String text) {
        int sizes[] = new int[2];
        int height = (int) paint.getTextSize();
        int width = 0;
        for (int i = 0, size = text.length(); i < size; i++) {
            char c = text.charAt(i);
            float ws[] = new float[1];
            paint.getTextWidths(String.valueOf(c), ws);
            width += (int) Math.ceil(ws[0]);
        }
        sizes[0] = width;
        sizes[1] = height;
        return sizes;
    }

    private void initView() {
        // 软件渲染
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        // A software layer is set only on API levels 11 through 16; other levels keep the default
        // layer type.
        if (sdkInt >= 11 && sdkInt < 17) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Read once here; reloadSettings re-reads it and redraws.
        weatherEnabled = CalendarPreferences.getInstance(context).isShowWeatherIcon();

        gestureDetector = new GestureDetector(context, this);

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        density = getResources().getDisplayMetrics().density;

        iconWidth = CommonUtils.dipToPx(context, 14F);
        iconHeight = iconWidth;

        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setAntiAlias(true);
        titlePaint.setStyle(Paint.Style.FILL);

        // Loaded from assets once and held statically, so every instance shares the same Typeface.
        if (customTypeface == null) {
            customTypeface = Typeface.createFromAsset(getResources().getAssets(), "etouch_cg.ttf");
        }
        titlePaint.setTypeface(customTypeface);
        titlePaint.setAntiAlias(false);
        titlePaint.setColor(0x44FFFFFF);
        titlePaint.setStrokeWidth(0F);

        // 日期paint
        datePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        datePaint.setAntiAlias(true);
        datePaint.setFilterBitmap(true);
        datePaint.setTextAlign(Align.LEFT);
        datePaint.setTypeface(customTypeface);

        // 农历paint
        lunarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lunarPaint.setAntiAlias(true);
        lunarPaint.setFilterBitmap(true);
        lunarPaint.setTextAlign(Align.LEFT);

        // 矩形paint
        selectionPaint = new Paint();
        selectionPaint.setColor(Color.argb(0x33, 255, 255, 255));
        selectionPaint.setFilterBitmap(true);

        // 边框
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setFilterBitmap(true);
        borderPaint.setColor(Color.rgb(0xff, 0xea, 0x80));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3);

        // 角标
        badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgePaint.setAntiAlias(true);
        badgePaint.setFilterBitmap(true);
        badgePaint.setColor(Color.WHITE);
        badgePaint.setTextAlign(Align.LEFT);
        badgePaint.setTextSize(CommonUtils.dipToPx(context, 10));

        // Sizes are converted from dp to px once; later draws reuse these pixel values.
        getToday();
        initTextSizes();
    }

    private void initTextSizes() {
        float density = context.getResources().getDisplayMetrics().density;
        dateTextSize = CommonUtils.dipToPx(context, 24F);
        lunarTextSize = CommonUtils.dipToPx(context, 12);
        markTextSize = CommonUtils.dipToPx(context, 10.f);
        badgeTextSize = CommonUtils.dipToPx(context, 10);
        datePaint.setTypeface(customTypeface);
    }

    /**
     * Clears the selection first, because buildDayInfos only sets it when it finds a matching
     * cell.
     */
    private void resetSelection() {
        selectedRow = 0;
        selectedColumn = 0;
        buildDayInfos(dayBeans, selectedDay);
        invalidate();
    }

    private Bitmap getTodayBg() {
        return BitmapFactory.decodeResource(getResources(), R.drawable.icon_today_bg_n);
    }

    /**
     * Decodes the resource and scales it to the 14dp icon square. The result is cached under the
     * id, replacing any earlier entry. The unscaled bitmap is recycled only when scaling produced
     * a different object.
     */
    public Bitmap loadIcon(int id) {
        Bitmap origin = BitmapFactory.decodeResource(getResources(), id);
        Bitmap bitmap = Bitmap.createScaledBitmap(origin, iconWidth, iconHeight, true);
        iconBitmaps.put(id, bitmap);
        if (origin != bitmap)
            origin.recycle();
        return bitmap;
    }

    public void reloadSettings() {
        weatherEnabled = CalendarPreferences.getInstance(context).isShowWeatherIcon();
        this.invalidate();
    }

    /**
     * Refreshes today's date. Selection and labels are rebuilt only when (y, m) is the month on
     * display, which moves the box off a day that has just become today.
     */
    public void onMonthChanged(int y, int m) {
        getToday();
        if (displayYear == y && displayMonth == m) {
            resetSelection();
        }
    }

    /**
     * Derives the DayInfos from the new list before storing it. The displayed month is read from
     * index 10, so a non-empty list needs at least 11 cells.
     */
    public void setData(ArrayList<CnDayBean> data, int day) {
        selectedRow = 0;
        selectedColumn = 0;
        selectedDay = day;
        buildDayInfos(data, day);
        this.dayBeans = data;
        if (data.size() > 0) {
            CnDayBean bean = data.get(10);
            displayYear = bean.normalYear;
            displayMonth = bean.normalMonth;
        }
        this.invalidate();
    }

    /**
     * Recycles every cached bitmap not already recycled, then empties the cache, so the next draw
     * decodes weather icons again.
     */
    public void recycleIcons() {
        for (Map.Entry<Integer, Bitmap> entry : iconBitmaps.entrySet()) {
            Bitmap bitmap = entry.getValue();
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
        }
        iconBitmaps.clear();
    }

    /**
     * Rebuilds one DayInfo per cell; padding cells keep the empty defaults. The selection moves to
     * the cell whose date equals day, unless that date is today, and the last such cell wins.
     * Example: index 9 gives row 9/7+1 = 2 and column 9-7+1 = 3.
     */
    public void buildDayInfos(ArrayList<CnDayBean> data, int day) {
        StringBuilder builder = new StringBuilder();
        dayInfos.clear();

        if (data != null && data.size() > 0) {

            ArrayList<EcalendarTableDataBean> events = new ArrayList<EcalendarTableDataBean>();
            for (int index = 0; index < data.size(); index++) {
                DayInfo dayInfo = new DayInfo();
                CnDayBean bean = data.get(index);
                if (bean.normalDate > 0) {
                    if (bean.normalDate == day)
                        if (bean.normalYear != todayYear || bean.normalMonth != todayMonth || day != todayDay) {
                            selectedRow = index / 7 + 1;
                            selectedColumn = index - (selectedRow - 1) * 7 + 1;
                        }
                    
                    JSONObject festival = bean.getFestivalShortStringAndType(false);
                    String festivalTitle = null;
                    // When the bean has no festival, subCatId stays 998. If sub_catid is missing,
                    // optInt yields 0, which falls into the first priority branch.
                    int subCatId = 998;// 默认值为998
                    if (festival != null) {
                        try {
                            festivalTitle = festival.getString("title");
                            subCatId = festival.optInt("sub_catid");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    int textColor = Color.argb(0x99, 255, 255, 255);
                    // Label priority: a festival title with sub_catid 999 or anything other than
                    // 998/999, then jieQi, then jiuOrFu, then a title with 998. Otherwise the
                    // lunar month name is used on lunar day 1, and the lunar day string on every
                    // other day. Every branch except the last turns the label yellow.
                    if ((subCatId == 999 && !TextUtils.isEmpty(festivalTitle)) || (!TextUtils.isEmpty(festivalTitle) && subCatId != 998 && subCatId != 999)) {// 节日标题
                        dayInfo.text = festivalTitle;
                        textColor = Color.rgb(0xff, 0xea, 0x80);
                    } else if (!TextUtils.isEmpty(bean.jieQi)) {
                        dayInfo.text = bean.jieQi;
                        textColor = Color.rgb(0xff, 0xea, 0x80);
                    } else if (!TextUtils.isEmpty(bean.jiuOrFu)){
						dayInfo.text = bean.jiuOrFu;
						textColor = Color.rgb(0xff, 0xea, 0x80);
					}else if (subCatId == 998 && !TextUtils.isEmpty(festivalTitle)){
                        dayInfo.text = festivalTitle;
                        textColor = Color.rgb(0xff, 0xea, 0x80);
                    }else {
                        dayInfo.text = bean.chinaDate == 1 ? bean.chinaMonth_str : bean.chinaDate_str;
                    }
                    dayInfo.textColor = textColor;
                    // The shared list is refilled with this day's events, then filtered in place.
                    events.clear();
                    events.addAll(bean.oneDayAllData);
                    if (events != null && events.size() > 0) {
                        for (int i = 0, size = events.size(); i < size; i++) {
                            EcalendarTableDataBean event = events.get(i);
                            // 去掉不计入数量的事件
                            if (event.cycle == 6 || event.sub_catid == 5001|| event.sub_catid == 998 || event.sub_catid == 999) {
                                events.remove(i);
                                i--;
                                size--;
                                continue;
                            }
                        }
                        dayInfo.allocate(0);
                        dayInfo.eventCount = events.size();
                    }
                }
                dayInfos.add(dayInfo);
            }
            events.clear();
        }
    }

    public ArrayList<CnDayBean> getData() {
        return this.dayBeans;
    }

    // 获取今天的日期,判定是否是今天
    public void getToday() {
        Calendar today = Calendar.getInstance();
        todayYear = today.get(Calendar.YEAR);
        todayMonth = today.get(Calendar.MONTH) + 1;
        todayDay = today.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!canInvalidate) {
            return;
        }
        viewWidth = getWidth();
        viewHeight = getHeight();
        int count = dayBeans.size();
        // Row count is the cell count divided by seven, rounded up: 35 cells give 5 rows, 36 give
        // 6.
        int weeks = count / 7 + (count % 7 == 0 ? 0 : 1);
        cellHeight = viewHeight / weeks;
        cellWidth = viewWidth / 7;
        // 绘制选择框
        if (selectedRow > 0 && selectedColumn > 0) {
            selectedX = (selectedColumn - 1) * cellWidth;
            selectedY = (selectedRow - 1) * cellHeight;
            RectF rect = new RectF(selectedX, selectedY, selectedX + cellWidth, selectedY + cellHeight);
            canvas.drawRoundRect(rect, 5, 5, selectionPaint);
        }
        for (int i = 0; i < weeks; i++) {
            drawWeekRow(i, canvas);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    /**
     * Column and row are ceil(coordinate / cell size), so a touch exactly on 0 gives 0 and is
     * ignored. Example: cellWidth 100, x 250 gives column 3; cellHeight 100, y 120 gives row 2;
     * position 10 reads dayBeans index 9. Only dated cells vibrate and notify.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        if(cellWidth == 0){
            return;
        }
        if(cellHeight == 0){
            return;
        }
        int col = (int) Math.ceil(x / cellWidth);
        int row = (int) Math.ceil(y / cellHeight);
        if (col > 0 && row > 0) {
            int position = (row - 1) * 7 + col;
            if (position <= dayBeans.size()) {
                CnDayBean bean = dayBeans.get(position - 1);
                if (bean.normalDate > 0) {
                    CommonUtils.log("i", "MyMonthView", "position:" + position);
                    vibrator.vibrate(100);
                    if (dayLongClickListener != null) {
                        dayLongClickListener.onDayLongClick(position);
                    }
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Writes the selection fields directly from the tap. Tapping today clears the box but still
     * reports onDayClick. Tapping padding or past the data clears the selection and reports
     * onBlankClick without redrawing.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        if(cellWidth == 0){
            return true;
        }
        if(cellHeight == 0){
            return true;
        }
        selectedColumn = (int) Math.ceil(x / cellWidth);
        selectedRow = (int) Math.ceil(y / cellHeight);
        if (selectedColumn > 0 && selectedRow > 0) {
            int position = (selectedRow - 1) * 7 + selectedColumn;
            if (position <= dayBeans.size() && dayBeans.get(position - 1).normalDate > 0) {
                CnDayBean bean = dayBeans.get(position - 1);
                if (bean.normalYear == todayYear && bean.normalMonth == todayMonth && bean.normalDate == todayDay) {
                    selectedColumn = 0;
                    selectedRow = 0;
                } else {
                    selectedX = (selectedColumn - 1) * cellWidth;
                    selectedY = (selectedRow - 1) * cellHeight;
                }
                invalidate();
                if (dayClickListener != null) {
                    dayClickListener.onDayClick(position);
                }
                return true;
            }
            selectedColumn = 0;
            selectedRow = 0;
            if (dayClickListener != null) {
                dayClickListener.onBlankClick(position); // 空白区域的点击事件
            }
        }
        return true;
    }

    /**
     * Every event is forwarded and consumed, so the detector receives the whole gesture, including
     * the down needed for taps and long presses.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public void setCanInvalidate(boolean canInvalidate) {
        this.canInvalidate = canInvalidate;
    }

    /**
     * Selects the last cell whose date matches and is not today. If none matches, row and column
     * become 0, which clears the box. Redraws only when the selection actually changes.
     */
    public void setDate(int date) {
        int row = 0, col = 0;
        if (dayBeans != null && dayBeans.size() > 0) {
            for (int i = 0; i < dayBeans.size(); i++) {
                CnDayBean bean = dayBeans.get(i);
                if (bean.normalDate > 0) {
                    if (bean.normalDate == date && (bean.normalYear != todayYear || bean.normalMonth != todayMonth || date != todayDay)) {
                        row = i / 7 + 1;
                        col = i - (row - 1) * 7 + 1;
                    }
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
     * Only one listener is held; a later call replaces the earlier one.
     */
    public void setOnItemClickListemer(OnDayClickListener listener) {
        this.dayClickListener = listener;
    }

    public void setOnItemLongClickListemer(OnDayLongClickListener listener) {
        this.dayLongClickListener = listener;
    }
}
