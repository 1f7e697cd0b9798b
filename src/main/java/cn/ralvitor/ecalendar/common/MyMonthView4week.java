/*
 * Draws one week of calendar days as a seven-column strip on an ImageView and turns taps and long
 * presses into day positions for listeners. setData stores the day beans, finds the selected cell
 * and calls buildCells, which precomputes each day's label, color and event count into a cells
 * list kept index-aligned with the data. onDraw derives the cell size from the view size, paints
 * the selection highlight, then drawRow renders each day from both lists. Touches are routed
 * through a GestureDetector to onSingleTapUp and onLongPress, which map coordinates back to
 * 1-based positions. Selection is a 1-based row and column with 0 meaning none, and today's cell
 * is never marked selected because it gets its own background bitmap.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cn.ralvitor.ecalendar.bean.CnDayBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * 单行（一周）日历视图
 */
public class MyMonthView4week extends ImageView implements
		GestureDetector.OnGestureListener {

	/**
	 * Day beans in column order; drawRow reads cells at the same index, so this list and cells
	 * must have equal length, which buildCells keeps by adding one DayCell per bean, blanks
	 * included.
	 */
	private ArrayList<CnDayBean> dataList = new ArrayList<>();

	private int defaultTextColor = Color.argb(255, 255, 255, 255);// 封装的默认字体颜色
	// 判断是否在widget使用
	private boolean isWidget = false;

	// 控件本身的宽高
	private float viewWidth = 0;
	private float viewHeight = 0;

	// 基准格子的宽高
	private float cellWidth = 0;
	private float cellHeight = 0;

	// 选择的日期的格子在控件上的左侧和顶部位置
	private float selectedRectLeft = -1;
	private float selectedRectTop = -1;
	/**
	 * Both are 1-based; 0 in either means no selection, and onDraw paints the highlight only when
	 * both are positive.
	 */
	private int selectedColumn = 0;
	private int selectedRow = 0;

	private int currentYear;
	private int currentMonth;

	private GestureDetector gestureDetector;
	private Vibrator vibrator;

	// 设置单元格里面绘制2个文字的画笔，内容日期、农历
	private Paint dayPaint;
	private Paint subTextPaint;
	// 被选中日期的画笔
	private Paint selectPaint;
	// 选中日期的边框画笔
	private Paint borderPaint;
	// 阴影画笔
	private Paint shadowPaint;

	private OnItemClickListener onItemClickListener;
	private OnItemLongClickListener onItemLongClickListener;

	// 成员变量控制
	private boolean canInvalidate = true;

	private int todayYear = -1;
	private int todayMonth = -1;
	private int todayDate = -1;
	/**
	 * Day-of-month from the last setData call; refresh rebuilds the cells from it, so setDate does
	 * not change what refresh restores.
	 */
	private int selectedDate = 0;

	/**
	 * Set to 14dp in init and used as the target size for every scaled festival icon.
	 */
	private int bitmapHeight = 0;
	private int bitmapWidth = 0;
	private int dateTextSize;
	private int subTextSize;
	private int festivalTextSize;
	private int marginSmall;

	private ArrayList<DayCell> cells = new ArrayList<>();
	private Context context;

	/**
	 * Precomputed per-day drawing data, built in buildCells so onDraw does no JSON or event
	 * filtering.
	 */
	private class DayCell {
		// 文字内容和字体颜色
		public String text = "";
		public int color;
		// 事件数量
		public int eventCount = 0;
	}

	public MyMonthView4week(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public MyMonthView4week(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	/**
	 * 画一行格子
	 */
	private void drawRow(int row, Canvas canvas) {

		// Columns are filled left to right; when a position passes the end of the data the method
		// returns, so a list shorter than seven draws only its first days.
		float left = 0;
		float top = row * cellHeight;
		int size = dataList.size();
		// 设置字体格式
		dayPaint.setTextSize(dateTextSize);
		for (int i = 0; i < 7; i++) {
			int pos = row * 7 + i;
			if (pos >= size) {// 这个位置超过输出范围
				return;
			}
			left = i * cellWidth;
			CnDayBean dayBean = dataList.get(pos);
			DayCell dayCell = cells.get(pos);
			// Blank padding days keep their slot and an empty DayCell but draw nothing.
			if (dayBean.normalDate <= 0) {// 这天是空白格
				continue;
			}

			// 画今天背景
			int[] textSize = measureText(dayPaint, String.valueOf(dayBean.normalDate));
			// Today's background bitmap is centered in the cell and drawn before the number so the
			// number sits on top.
			if (todayYear == dayBean.normalYear
					&& todayMonth == dayBean.normalMonth
					&& todayDate == dayBean.normalDate) {

				Bitmap bitmap = getTodayBg();
				float bitmapLeft = left + (cellWidth - bitmap.getWidth()) / 2;
				float bitmapTop = top + (cellHeight - bitmap.getHeight()) / 2;
				canvas.drawBitmap(bitmap, bitmapLeft, bitmapTop, null);
			}
			// 画日期数字
			if (dayBean.weekPosition == 0 || dayBean.weekPosition == 6) {// 双休日
				dayPaint.setColor(Color.rgb(255, 234, 128));
			} else {
				dayPaint.setColor(defaultTextColor);
			}
			String subText;
			// Labels are cut to their first four characters to fit a seventh of the view width.
			if (dayCell.text.length() > 4) {
				subText = dayCell.text.substring(0, 4);
			} else {
				subText = dayCell.text;
			}
			subTextPaint.setColor(dayCell.color);
			subTextPaint.setTextAlign(Paint.Align.LEFT);
			subTextPaint.setTextSize(subTextSize);
			int[] subTextBounds = measureText(subTextPaint, subText);
			// If the label still reaches the cell width, it is redrawn 5px smaller but keeps the
			// full-size height, so its vertical position matches the other cells.
			if (subTextBounds[0] >= cellWidth) {
				subTextPaint.setTextSize(subTextSize);
				int normalHeight = measureText(subTextPaint, subText)[1];
				subTextPaint.setTextSize(subTextSize - 5);
				subTextBounds = measureText(subTextPaint, subText);
				subTextBounds[1] = normalHeight;
			}
			int margin = CommonUtils.dipToPx(context, 2f);

			float dateLeft = left + (cellWidth - textSize[0]) / 2;
			// Baseline of the date number: cell top plus the text size plus an 8dp gap.
			float dayTop = top + textSize[1]+ CommonUtils.dipToPx(context, 8);
			canvas.drawText(String.valueOf(dayBean.normalDate), dateLeft,
					dayTop, dayPaint);
			// y works out to the 8dp gap (dipToPx returns an int), so the icon sits 6dp below the
			// cell top and its left edge 2dp inside the right edge of the centered number.
			int y = (int) (dayTop - textSize[1] - top);
			float festivalTop = dayTop + (subTextBounds[1] + CommonUtils.dipToPx(context, 2));
			float festivalLeft = left + (cellWidth - subTextBounds[0]) / 2;
			int iconOffsetTop = y - margin;
			int iconOffsetLeft = (int) ((cellWidth + textSize[0]) / 2) - margin;
			canvas.drawText(subText, festivalLeft, festivalTop, subTextPaint);// 绘制节假日或节气字样

			// 画事件标志条,最多画5个
			if (dayCell.eventCount > 0) {
				// The bar starts 9dp below the label baseline, is 3dp tall and is clipped to the
				// cell bottom. Its width grows by fifths: with cellWidth 100, 1dp of 3px and
				// eventCount 2, right = left + 97 * 2 / 5 = left + 38.8; five or more events fill
				// the cell.
				float barTop = festivalTop + CommonUtils.dipToPx(context, 9);
				RectF rect = new RectF();
				rect.left = left + CommonUtils.dipToPx(context, 1);
				rect.top = barTop;
				rect.bottom = barTop + CommonUtils.dipToPx(context, 3);
				if (rect.bottom > top + cellHeight) {// 必须都在一个格子范围内
					rect.bottom = top + cellHeight;
				}
				if (dayCell.eventCount >= 5) {
					rect.right = left + cellWidth - CommonUtils.dipToPx(context, 1);
				} else {
					rect.right = left
							+ (cellWidth - CommonUtils.dipToPx(context, 1))
							* dayCell.eventCount / 5;
				}

				subTextPaint.setColor(Color.argb(255 * 3 / 5, 255, 255, 255));
				subTextPaint.setStyle(Paint.Style.FILL);

				canvas.drawRoundRect(rect, 0, 0, subTextPaint);
			}
			// 画节假日标志
			if(dayBean.openFestivalFlag==1||dayBean.openFestivalFlag==0)
			drawFestivalIcon(canvas, left, top, dayBean.openFestivalFlag,
					iconOffsetTop, iconOffsetLeft);
		}
	}

	/**
	 * Flag 0 selects the holiday icon and 1 the work-day icon; any other value draws nothing.
	 */
	private void drawFestivalIcon(Canvas canvas, float left, float top,
			int openFestivalFlag, int iconOffsetTop, int iconOffsetLeft) {
		int resId;
		switch (openFestivalFlag) {
		case 0:
			 resId = R.drawable.date_holiday_n;
			break;

		case 1:
			resId = R.drawable.date_work_n;
			break;

		default:
			return;
		}

		// The icon is decoded and scaled on every draw and recycled right after drawing, so no
		// bitmap outlives the call.
		Bitmap icon = getScaledBitmap(resId);
		float iconLeft = left + iconOffsetLeft;
		float iconTop = top + iconOffsetTop;
		canvas.drawBitmap(icon, iconLeft, iconTop, null);
		icon.recycle();
	}

	/**
	 * Width is the sum of each character's width rounded up; height is simply the paint's text
	 * size, not measured glyph bounds. An empty string gives width 0.
	 */
	private int[] measureText(Paint paint, String text){
		int[] result = new int[2];
		int textWidth = 0;
		result[1] = (int) paint.getTextSize();
		int len = text.length();
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			float[] width = new float[1];
			paint.getTextWidths(String.valueOf(c), width);
			textWidth += (int) Math.ceil(width[0]);
		}
		result[0] = textWidth;
		return result;
	}
	
	private void init() {
		// Hardware acceleration is turned off through a software layer only on API levels 11 to
		// 16.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int apiLevel = Build.VERSION.SDK_INT;
			// Less than API 17, turn off HW acceleration.
			if (apiLevel >= Build.VERSION_CODES.HONEYCOMB && apiLevel < 17) {
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}
		bitmapWidth = CommonUtils.dipToPx(context, 14);
		bitmapHeight = bitmapWidth;
		gestureDetector = new GestureDetector(this.context, this);
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		dayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);// 消除锯齿
		dayPaint.setAntiAlias(true);
		dayPaint.setFilterBitmap(true);
		dayPaint.setColor(Color.BLACK);
		dayPaint.setTextAlign(Paint.Align.LEFT);

		// The date font is loaded from the app's assets each time a view is constructed.
		Typeface tf = Typeface.createFromAsset(getResources().getAssets(),
				"etouch_cg.ttf");
		dayPaint.setTypeface(tf);

		// 消除锯齿
		subTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);// 消除锯齿
		subTextPaint.setAntiAlias(true);
		subTextPaint.setFilterBitmap(true);
		subTextPaint.setColor(Color.BLUE);
		subTextPaint.setTextAlign(Paint.Align.LEFT);
		// 半透明白背景
		selectPaint = new Paint();
		selectPaint.setColor(Color.argb(255 / 5, 255, 255, 255));
		selectPaint.setFilterBitmap(true);

		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setFilterBitmap(true);
		borderPaint.setColor(Color.rgb(255, 234, 128));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(3);

		// 消除锯齿
		shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaint.setAntiAlias(true);
		shadowPaint.setFilterBitmap(true);
		shadowPaint.setColor(Color.argb(255 * 3 / 5, 0, 0, 0));
		shadowPaint.setTextAlign(Paint.Align.LEFT);

		float density = context.getResources().getDisplayMetrics().density;

		dateTextSize = CommonUtils.dipToPx(context, 24);
		subTextSize = CommonUtils.dipToPx(context, 12);
		festivalTextSize = CommonUtils.dipToPx(context, 10);
		marginSmall = CommonUtils.dipToPx(context, 8);
		// 获取今天日期
		getTodayYMD();
	}

	/**
	 * Decoded fresh for each draw of today's cell and drawn at its natural size, centered in the
	 * cell.
	 */
	private Bitmap getTodayBg() {
		return BitmapFactory.decodeResource(getResources(), R.drawable.icon_today_bg_n);
	}

	/**
	 * The source bitmap is recycled only when createScaledBitmap returned a different object; the
	 * caller owns the returned bitmap.
	 */
	public Bitmap getScaledBitmap(int id) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id);
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth,
                bitmapHeight, true);
		if (bitmap != scaledBitmap) {
			bitmap.recycle();
		}

		return scaledBitmap;
	}

	/**
	 * Selection is cleared first so buildCells can set it again from selectedDate; if that date is
	 * today or absent, nothing stays selected.
	 */
	public void refresh() {
		selectedRow = 0;
		selectedColumn = 0;
		buildCells(dataList, selectedDate);
		invalidate();
	}

	/**
	 * Today's date is reloaded before the comparison, so a day change is picked up; the rebuild
	 * runs only when the shown year and month match the arguments.
	 */
	public void refreshIfToday(int year, int month) {
		getTodayYMD();
		if (currentYear == year && currentMonth == month) {
			refresh();
		}
	}

	/**
	 * selectDay is a day-of-month number compared against normalDate, not a list index.
	 */
	public void setData(ArrayList<CnDayBean> data, int selectDay) {
		selectedRow = 0;
		selectedColumn = 0;
		selectedDate = selectDay;
		dataList = data;
		if (data != null && data.size() > 0) {
			for (int i = 0; i < data.size(); i++) {
				CnDayBean dayBean = data.get(i);
				if (dayBean.normalDate > 0) {
					if (dayBean.normalDate == selectDay) {
						if (selectDay != todayDate
								|| dayBean.normalYear != todayYear
								|| dayBean.normalMonth != todayMonth) {
							// Index to 1-based cell: i = 3 gives row 3 / 7 + 1 = 1 and column 3 -
							// 0 + 1 = 4.
							selectedRow = i / 7 + 1;
							selectedColumn = i - (selectedRow - 1) * 7 + 1;
						}
					}
				}
			}
		}
		// 构建单元格数据
		buildCells(dataList, selectDay);
		// 保存当前的年月信息
		if (data.size() > 0) {
			// The first bean's year and month become the shown month that refreshIfToday compares
			// against.
			currentYear = data.get(0).normalYear;
			currentMonth = data.get(0).normalMonth;
		}
		invalidate();
	}

	/**
	 * Rebuilds the cells from scratch and, like setData, sets the selected row and column when
	 * selectDay matches a day that is not today.
	 */
	public void buildCells(ArrayList<CnDayBean> data, int selectDay) {
		StringBuilder builder = new StringBuilder();
		cells.clear();
		if (data != null && data.size() > 0) {
			DayCell dayCell;
			ArrayList<EcalendarTableDataBean> eventData = new ArrayList<>();
			int eventSize = 0;
			for (int i = 0; i < data.size(); i++) {
				String festivalTitle = null;
				dayCell = new DayCell();
				CnDayBean dayBean = data.get(i);
				if (dayBean.normalDate <= 0) {
					cells.add(dayCell);
					continue;
				}
				if (dayBean.normalDate == selectDay) {
					if (dayBean.normalYear != todayYear
							|| dayBean.normalMonth != todayMonth
							|| selectDay != todayDate) {
						selectedRow = i / 7 + 1;
						selectedColumn = i - (selectedRow - 1) * 7 + 1;
					}
				}
				// 节假日对象
				JSONObject festival = dayBean.getFestivalShortStringAndType(false);
				// 999 stays as the marker for no festival object, which the label rules below
				// depend on.
				int subCatId = 999;
				if (festival != null) {
					try {
						subCatId = festival.optInt("sub_catid");
						festivalTitle = festival.getString("title");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Label priority: a festival whose sub_catid is not 998, then jieQi, then jiuOrFu,
				// then a festival with sub_catid 998, and otherwise the lunar day. subCatId stays
				// 999 when there is no festival object.
				if ((subCatId == 999 && !TextUtils.isEmpty(festivalTitle))
						|| (!TextUtils.isEmpty(festivalTitle) && subCatId != 998 && subCatId != 999)) {
					dayCell.text = festivalTitle;
					dayCell.color = Color.rgb(255, 234, 128);
				} else if (!TextUtils.isEmpty(dayBean.jieQi)) {
					dayCell.text = dayBean.jieQi;
					dayCell.color = Color.rgb(255, 234, 128);
				} else if (!TextUtils.isEmpty(dayBean.jiuOrFu)) {
					dayCell.text = dayBean.jiuOrFu;
					dayCell.color = Color.rgb(255, 234, 128);
				} else if (subCatId == 998 && !TextUtils.isEmpty(festivalTitle)) {
					dayCell.text = festivalTitle;
					dayCell.color = Color.rgb(255, 234, 128);
				} else {
					// On the first lunar day the lunar month name is shown in place of the day
					// name.
					if (dayBean.chinaDate == 1) {// 这天是初一，显示月份名
						dayCell.text = dayBean.chinaMonth_str;
					} else {
						dayCell.text = dayBean.chinaDate_str;
					}
					dayCell.color =  Color.argb(255 * 3 / 5, 255, 255, 255);
				}
				
				
				// Events are filtered in a local copy, so removals never change the bean's own
				// oneDayAllData.
				eventData.clear();
				eventData.addAll(dayBean.oneDayAllData);
				if (eventData != null && eventData.size() > 0) {
					eventSize = eventData.size();
					for (int e = 0; e < eventSize; e++) {
						// Events with cycle 6 or sub_catid 5001, 998 or 999 are not counted; e is
						// stepped back after a removal so the next element, now shifted into this
						// slot, is still checked.
						if (eventData.get(e).cycle == 6
								|| eventData.get(e).sub_catid == 5001
								|| eventData.get(e).sub_catid == 998
								|| eventData.get(e).sub_catid == 999) {
							eventData.remove(e);
							e--;
							eventSize--;
						}
					}
					// 统计需要显示的事件数量
					dayCell.eventCount = eventData.size();
				}
				cells.add(dayCell);
			}
		}
	}

	public ArrayList<CnDayBean> getData() {
		return dataList;
	}

	/**
	 * Calendar months run from 0, so 1 is added to match the 1-based normalMonth in the beans.
	 */
	public void getTodayYMD() {
		Calendar now = Calendar.getInstance();
		todayYear = now.get(Calendar.YEAR);
		todayMonth = now.get(Calendar.MONTH) + 1;
		todayDate = now.get(Calendar.DATE);
	}

	@Override
	public boolean onDown(MotionEvent event) {
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With invalidation off only the ImageView's own content is drawn; the days and selection
		// are skipped.
		if (!canInvalidate)// 不响应invalidate事件
			return;
		// 先算出控件的宽高，对应行尺寸和单元格的宽高
		viewWidth = MyMonthView4week.this.getWidth();
		viewHeight = MyMonthView4week.this.getHeight();

		// One row fills the view height and each of the seven columns takes a seventh of the
		// width; these values are also used by the touch handlers, which ignore touches until the
		// first draw sets them.
		cellHeight = viewHeight / 1;
		cellWidth = viewWidth / 7;

		// 当前有选择的日期的话，画出被选中的表格区域
		if (selectedRow > 0 && selectedColumn > 0) {
			// The highlight is the selected cell rectangle with 5px rounded corners in translucent
			// white.
			selectedRectLeft = (selectedColumn - 1) * cellWidth;
			selectedRectTop = (selectedRow - 1) * cellHeight;
			RectF rect = new RectF(selectedRectLeft, selectedRectTop,
					selectedRectLeft + cellWidth, selectedRectTop + cellHeight);
			canvas.drawRoundRect(rect, 5, 5, selectPaint);
		}
		subTextPaint.setAntiAlias(true);

		subTextPaint.setStrokeWidth(1);

		// 一行一行的画
		for (int r = 0; r < 1; r++) {
			drawRow(r, canvas);
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		// Coordinates become 1-based cells: with cellWidth 100, cellHeight 120, x 250 and y 40,
		// col = ceil(2.5) = 3 and row = 0 + 1 = 1, so position = 3. A touch at x or y of 0 yields
		// 0 and is ignored.
		int x = (int) event.getX();
		int y = (int) event.getY();
		if (cellWidth != 0 && cellHeight != 0) {
			int col = (int) Math.ceil(x / cellWidth);
			int row = y / (int) cellHeight + (y % (int) cellHeight > 0 ? 1 : 0);
			if (col <= 0 || row <= 0) {
				return;
			}
			// The position is 1-based; positions past the data or on blank days are ignored
			// without vibrating.
			int position = 7 * (row - 1) + col;
			if (position > dataList.size()
					|| dataList.get(position - 1).normalDate <= 0) {
				return;
			}
			CommonUtils.log("i", "MyMonthView", "position:" + position);
			// A 100ms vibration confirms the long press before the listener gets the position.
			vibrator.vibrate(100);
			if (onItemLongClickListener != null) {
				onItemLongClickListener.onItemLongClick(position);
			}
		}
	}

	/**
	 * Size comes entirely from the ImageView measurement; cell sizes are derived later in onDraw.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// 控制对应日期单元格为选中
		int x = (int) event.getX();
		int y = (int) event.getY();
		if (cellWidth != 0 && cellHeight != 0) {
			selectedColumn = (int) Math.ceil(x / cellWidth);
			selectedRow = y / (int) cellHeight
					+ (y % (int) cellHeight > 0 ? 1 : 0);
			if (selectedColumn <= 0 || selectedRow <= 0) {
				return true;
			}
			int position = 7 * (selectedRow - 1) + selectedColumn;
			Rect rect = new Rect((selectedColumn - 1) * (int) cellWidth,
					(selectedRow - 1) * (int) cellHeight, selectedColumn
							* (int) cellWidth, selectedRow * (int) cellHeight);
			// A tap past the data or on a blank day clears the selection and returns without
			// redrawing or notifying the listener.
			if (position > dataList.size()
					|| dataList.get(position - 1).normalDate <= 0) {
				selectedColumn = 0;
				selectedRow = 0;
				return true;
			}
			CnDayBean dayBean = dataList.get(position - 1);
			// Tapping today clears the selection, because today already has its own background,
			// but the listener is still notified.
			if (dayBean.normalYear == todayYear
					&& dayBean.normalMonth == todayMonth
					&& dayBean.normalDate == todayDate) {
				selectedColumn = 0;
				selectedRow = 0;
			} else {
				selectedRectLeft = (selectedColumn - 1) * cellWidth;
				selectedRectTop = (selectedRow - 1) * cellHeight;
			}
			invalidate();
			if (onItemClickListener != null) {
				onItemClickListener.onItemClick(position, rect);
			}
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 强制使用本控件的手势处理方法
		gestureDetector.onTouchEvent(event);
		// Every touch is consumed so the view keeps receiving the rest of the gesture the detector
		// needs.
		return true;
	}

	public void setCanInvalidate(boolean canInvalidate) {
		this.canInvalidate = canInvalidate;
	}

	/**
	 * Selects a day in the current data without rebuilding labels or changing selectedDate, so a
	 * later refresh returns to the date given to setData.
	 */
	public void setDate(int date) {
		selectedRow = 0;
		selectedColumn = 0;
		if (dataList != null && dataList.size() > 0) {
			for (int i = 0; i < dataList.size(); i++) {
				CnDayBean dayBean = dataList.get(i);
				if (dayBean.normalDate > 0) {
					if (dayBean.normalDate == date) {
						if (dayBean.normalYear != todayYear
								|| dayBean.normalMonth != todayMonth
								|| date != todayDate) {
							selectedRow = i / 7 + 1;
							selectedColumn = i - (selectedRow - 1) * 7 + 1;
						}
					}
				}
			}
		}
		invalidate();
	}

	public void setIsWidget(boolean isWidget) {
		this.isWidget = isWidget;
	}

	public void setOnItemClickListemer(OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	public void setOnItemLongClickListemer(
			OnItemLongClickListener listener) {
		this.onItemLongClickListener = listener;
	}

	/**
	 * position is 1-based, so the matching bean is at position - 1 in getData(); rect is that
	 * cell's bounds in view pixels.
	 */
	public interface OnItemClickListener {
		public void onItemClick(int position, Rect rect);
	}

	public interface OnItemLongClickListener {
		public void onItemLongClick(int position);
	}

}
