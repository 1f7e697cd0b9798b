/*
 * Draws a week of seven days as a two-column, three-row grid in which the right cell of the bottom
 * row is split into two half-height cells for positions 5 and 6. setData or setDataAndSelect
 * stores the day list and calls buildEventLayout, which turns each day's entries into at most
 * eight truncated, coloured text lines kept in dayEvents. onDraw then works out the cell size from
 * the view size and calls drawDay for each of the first seven days. Touches pass through a
 * GestureDetector, whose tap and long-press callbacks turn a point into a 0–6 position with the
 * same layout, move the highlight and notify listeners. Scaled icons are kept in bitmapCache by
 * resource id until clearBitmapCache recycles them.
 */
package cn.ralvitor.ecalendar.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import cn.ralvitor.ecalendar.bean.CnDayBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeekCalendarView extends View implements GestureDetector.OnGestureListener {
	private Paint paint, eventPaint, smallPaint;
	private int cellWidth, cellHeight, viewWidth, viewHeight;
	private int startYear, startMonth, endYear, endMonth;
	private OnItemClickListener onItemClickListener;
	private OnItemLongClickListener onItemLongClickListener;
	private GestureDetector gestureDetector;
	private ArrayList<CnDayBean> days = new ArrayList<CnDayBean>();
	private Activity activity;
	private Vibrator vibrator = null;
	private boolean vibrateEnabled = true;
	private long vibrateDuration = 70L;
	/**
	 * onDraw uses these to get the cell size, but selectDay, onDraw and the touch handlers all
	 * assume two columns and three rows, so changing these values alone would put cells and
	 * touches out of line.
	 */
	private int rowCount = 3;
	private int columnCount = 2;
	private int todayYear, todayMonth, todayDate;
	/**
	 * selectDay sets the highlight rectangle; selectedIndex of -1 means no day is selected.
	 */
	private boolean highlightVisible = false;
	private int highlightX = 0, highlightY, highlightWidth, highlightHeight;
	private int selectedIndex = -1;
	private int maxEventsPerDay = 0;

	private int dayTextSize = 36;
	private int lunarTextSize = 15;
	private int eventTextSize = 20;
	private int smallTextSize = 20;
	private int smallPadding;
	private int largePadding;
	private int ellipsisWidth = 15;

	private int normalTextColor = 0xffffffff;
	private int lunarTextColor = 0x99ffffff;
	private int eventTextColor = 0x99ffffff;

	private int weekendColor = 0xffffea80;
	/**
	 * These field initializers run after the super constructor and before the constructor body, so
	 * getResources is already usable here.
	 */
	private int alarmColor = getResources().getColor(R.color.myday_alarm_text);
	private int taskColor = getResources().getColor(R.color.myday_task_text);
	private int todoColor = getResources().getColor(R.color.myday_todo_text);
	private int noteColor = getResources().getColor(R.color.myday_note_text);
	private int festivalColor = getResources().getColor(R.color.myday_festival_text);

	/**
	 * Static, so the asset font is loaded once and shared by every instance.
	 */
	private static Typeface typeface;
	private Calendar calendar;
	/**
	 * Holds a day-of-month number to match against normalDate, not a position in days.
	 */
	private int selectedDay = -1;

	private int weatherIconSize = 0;
	private int workIconSize = 0;
	private int voiceIconSize = 0;
	/**
	 * Keyed only by resource id, so whichever size is requested first for an id is the size kept
	 * for it.
	 */
	private HashMap<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();
	private boolean showWeatherIcons = true;
	/**
	 * Indexed by position 0–6 to match days; buildEventLayout replaces the whole array each time
	 * it runs.
	 */
	private EventLines[] dayEvents = new EventLines[7];

	public WeekCalendarView(Activity activity, AttributeSet attrs) {
		super(activity, attrs);
		this.activity = activity;
		gestureDetector = new GestureDetector(activity, this);
		vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(getResources().getAssets(), "etouch_cg.ttf");
		}
		paint.setTypeface(typeface);
		showWeatherIcons = CalendarPreferences.getInstance(activity).isShowWeatherIcon();

		eventPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		eventPaint.setAntiAlias(true);
		eventPaint.setStyle(Paint.Style.FILL);

		smallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		smallPaint.setAntiAlias(true);
		smallPaint.setFilterBitmap(true);
		smallPaint.setColor(0xffffffff);
		smallPaint.setTextAlign(Paint.Align.LEFT);

		dayTextSize = CommonUtils.dipToPx(activity, 21f);
		lunarTextSize = CommonUtils.dipToPx(activity, 12f);
		eventTextSize = CommonUtils.dipToPx(activity, 12f);
		smallTextSize = CommonUtils.dipToPx(activity, 10f);
		smallPadding = CommonUtils.dipToPx(getContext(), 2f);
		largePadding = CommonUtils.dipToPx(getContext(), 4f);

		weatherIconSize = CommonUtils.dipToPx(activity, 20f);
		workIconSize = CommonUtils.dipToPx(activity, 12f);
		voiceIconSize = CommonUtils.dipToPx(activity, 12f);

		// Must run after paint and eventTextSize are set, because it measures with paint at that
		// size.
		initEllipsisWidth();
		getTodayYMD();
	}

	/**
	 * Draws one cell in this order: today's outline, the date, the lunar label, the weekday label,
	 * optional weather and holiday/work icons, and then the event lines stacked downward until one
	 * would pass the cell bottom.
	 */
	private void drawDay(CnDayBean dayBean, Canvas canvas, int x, int y, int width, int height, int currentIndex) {
		paint.setTextSize(dayTextSize);
		// Today gets a 3px stroke outline in the weekend colour; style and stroke are put back
		// afterwards so the following text is not drawn as outlines.
		if (dayBean.normalDate == todayDate && dayBean.normalMonth == todayMonth && dayBean.normalYear == todayYear) {
			paint.setColor(weekendColor);
			paint.setStrokeWidth(3);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(x + 2, y + 1, x + width - 1, y + height - 1, paint);
			paint.setColor(normalTextColor);
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
		}
		// weekPosition 0 and 6 are treated as weekend days and drawn in weekendColor.
		if (dayBean.weekPosition == 0 || dayBean.weekPosition == 6) {
			paint.setColor(weekendColor);
		} else {
			paint.setColor(normalTextColor);
		}
		String dateText = CommonUtils.formatTwoDigits(dayBean.normalDate);
		final int[] dateSize = measureText(paint, dateText);
		int textX = x + largePadding;
		// The baseline sits one text size below the top padding, because measureText returns the
		// text size as the height.
		int textY = y + (smallPadding + dateSize[1]);
		canvas.drawText(dateText, textX, textY, paint);

		paint.setTextSize(lunarTextSize);
		paint.setColor(lunarTextColor);
		textX = x + smallPadding + dateSize[0] + largePadding;
		// The lunar and weekday labels are raised 2.5 smallPadding above the date baseline; with
		// smallPadding of 4px that is 10px.
		textY -= smallPadding * 2.5;
		// The lunar month name is added only in the first cell or on lunar day 1, so each visible
		// lunar month is named once; other cells show just the lunar day.
		String lunarText = currentIndex != 0 && dayBean.chinaDate != 1 ? dayBean.chinaDate_str : dayBean.chinaMonth_str
				+ dayBean.chinaDate_str;
		canvas.drawText(lunarText, textX, textY, paint);

		if (dayBean.weekPosition == 0 || dayBean.weekPosition == 6) {
			paint.setColor(weekendColor);
		}

		// In the same way, the Gregorian month and "月" go before the weekday only in the first
		// cell or on the 1st.
		String week = currentIndex != 0 && dayBean.normalDate != 1 ? dayBean.week : dayBean.normalMonth + "月" + dayBean.week;
		int[] weekSize = measureText(paint, week);
		textX = x + width - weekSize[0] - largePadding;
		canvas.drawText(week, textX, textY, paint);

		if (dayBean.weathIconId != -1 && showWeatherIcons) {
			Bitmap bitmap = loadScaledBitmap(dayBean.weathIconId, 0);
			if (bitmap != null) {
				// The weather icon is placed left of the weekday label and lifted by half its size
				// plus both paddings.
				textX += -weatherIconSize;
				textY += -weatherIconSize / 2 - smallPadding - largePadding;
				canvas.drawBitmap(bitmap, textX, textY, null);
			}
		}
		// Flag 0 draws the holiday badge and flag 1 the work-day badge in the top-right corner;
		// any other value draws none.
		if (dayBean.openFestivalFlag == 0 || dayBean.openFestivalFlag == 1) {
			textX = x + width - smallPadding - workIconSize;
			textY = y + dateSize[1];
			drawDayType(canvas, textX, textY, dayBean.openFestivalFlag);
		}

		int dayX = x + smallPadding;
		int dayY = y + smallPadding + dateSize[1] + smallPadding;
		eventPaint.setTextSize(eventTextSize);
		if (dayEvents[currentIndex] != null) {
			for (int ix = 0; ix < dayEvents[currentIndex].count; ix++) {
				int[] eventSize = measureText(eventPaint, dayEvents[currentIndex].texts[ix]);
				int eventX = dayX;
				int eventTop = dayY + smallPadding;
				int eventY = eventTop + eventSize[1];
				// The loop stops at the first line whose baseline, plus half a padding, would fall
				// below the cell, so half-height cells 5 and 6 show fewer lines.
				if ((eventY + smallPadding / 2) > (y + height)) {
					break;
				}
				eventPaint.setColor(dayEvents[currentIndex].colors[ix]);
				eventPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				// A colour bar smallPadding wide, to the left of the text, marks the event's
				// category colour.
				canvas.drawRect(eventX + largePadding, eventTop + smallPadding, eventX + largePadding + smallPadding,
						eventY + smallPadding, eventPaint);
				eventPaint.setAntiAlias(true);
				eventPaint.setStyle(Paint.Style.FILL);
				eventPaint.setColor(eventTextColor);
				canvas.drawText(dayEvents[currentIndex].texts[ix], eventX + largePadding + largePadding, eventY, eventPaint);
				// eventX moves past the text so that the image icon and then the voice icon follow
				// on the same line.
				eventX += largePadding + largePadding + eventSize[0] + smallPadding / 2;
				if (dayEvents[currentIndex].hasImage[ix]) {
					Bitmap bitmap = loadScaledBitmap(R.drawable.ic_s_img, 2);
					if (bitmap != null) {
						canvas.drawBitmap(bitmap, eventX, eventTop, null);
						eventX += voiceIconSize + smallPadding / 2;
					}
				}
				if (dayEvents[currentIndex].hasVoice[ix]) {
					Bitmap bitmap = loadScaledBitmap(R.drawable.ic_s_voice, 2);
					if (bitmap != null) {
						canvas.drawBitmap(bitmap, eventX, eventTop, null);
					}
				}
				// The next line starts one text height plus largePadding lower.
				dayY += eventSize[1] + largePadding;
			}
		}
	}

	private void drawDayType(Canvas canvas, float dayX, float dayY, int dayType) {
		Bitmap bitmap;
		smallPaint.setTextSize(smallTextSize);
		if (dayType == 0) {
			bitmap = loadScaledBitmap(R.drawable.date_holiday_n, 1);
		} else if (dayType == 1) {
			bitmap = loadScaledBitmap(R.drawable.date_work_n, 1);
		} else {
			return;
		}
		if (bitmap == null) {
			return;
		}

		canvas.drawBitmap(bitmap, dayX, dayY, null);
	}

	/**
	 * Walks backward so that removing an item does not shift entries that have not yet been
	 * checked.
	 */
	private void removeHiddenEvents(ArrayList<EcalendarTableDataBean> allDayData) {
		for (int ix = allDayData.size() - 1; ix >= 0; ix--) {
			EcalendarTableDataBean data = allDayData.get(ix);
			if (data.sub_catid == 5001 || data.sub_catid == 5017) {
				allDayData.remove(ix);
			}
		}
	}

	/**
	 * Height is just the paint's text size, not font metrics; width is the sum of each character's
	 * width rounded up, so two characters of 11.2 and 11.6px measure 24px.
	 */
	private int[] measureText(Paint p, String s) {
		int[] size = new int[2];
		float textSize = p.getTextSize();
		size[1] = (int) textSize;
		int count = s.length();
		int width = 0;
		for (int ix = 0; ix < count; ix++) {
			char c = s.charAt(ix);
			float[] charWidth = new float[1];
			p.getTextWidths(String.valueOf(c), charWidth);
			width += (int) Math.ceil(charWidth[0]);
		}
		size[0] = width;
		return size;
	}

	/**
	 * Returns four strings: display text, colour string, image count and voice count. "image" in
	 * the JSON counts as one image, and each "medias" entry counts by its "type" (image when
	 * absent). A parse error is printed and leaves the counts as they were at that point.
	 */
	private String[] parseEventInfo(Context ctx, EcalendarTableDataBean data) {
		final int IC_IMAGE = 1;
		final int IC_VOICE = 2;
		String text = "";
		String color = "";
		int hasImage = 0, hasVoice = 0;
		try {
			if (!TextUtils.isEmpty(data.data)) {
				JSONObject json = new JSONObject(data.data);
				color = json.optString("color", "");
				String image = json.optString("image", "");
				if (!TextUtils.isEmpty(image)) {
					hasImage++;
				}
				JSONArray medias = json.optJSONArray("medias");
				int mediaCount = medias != null ? medias.length() : 0;
				for (int ix = 0; ix < mediaCount; ix++) {
					JSONObject media = medias.getJSONObject(ix);
					switch (media.optInt("type", IC_IMAGE)) {
						case IC_IMAGE:
							hasImage++;
							break;
						case IC_VOICE:
							hasVoice++;
							break;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// For lineType 1 the note is used before the title; if both are empty, a fallback label is
		// chosen: images only gives picNote, voice only gives voiceNote, and anything else gives
		// notitleNote.
		if (data.lineType == 1) {
			text = data.note.trim();
			String title = data.title.trim();
			if (!TextUtils.isEmpty(text)) {
				title = text;
			}
			if (TextUtils.isEmpty(title)) {
				text = ctx.getString(hasVoice <= 0 && hasImage > 0 ? R.string.picNote : hasVoice > 0 && hasImage <= 0 ? R.string.voiceNote
						: R.string.notitleNote);
			} else {
				text = title;
			}
		} else {
			// For the other line types the title is used before the note, and a null note becomes
			// empty text.
			String title = data.title.trim();
			text = data.note != null ? data.note.trim() : "";
			if (!TextUtils.isEmpty(title)) {
				text = title;
			}
		}
		return new String[] { text, color, hasImage + "", hasVoice + "" };
	}

	// Two columns by three rows; the last cell of the right column is split between days 5 and 6.
	private void selectDay(int index) {
		// Uses the cellWidth and cellHeight from the last onDraw; the same index returns early
		// with no redraw.
		if (selectedIndex != index) {
			selectedIndex = index;
			switch (selectedIndex) {
				case 0:
				case 1:
					highlightX = selectedIndex * cellWidth;
					highlightY = 0;
					highlightWidth = cellWidth;
					highlightHeight = cellHeight;
					break;

				case 2:
				case 3:
					highlightX = (selectedIndex % columnCount) * cellWidth;
					highlightY = cellHeight;
					highlightWidth = cellWidth;
					highlightHeight = cellHeight;
					break;

				case 4:
					highlightX = 0;
					highlightY = cellHeight * 2;
					highlightWidth = cellWidth;
					highlightHeight = cellHeight;
					break;

				case 5:
					highlightX = cellWidth;
					highlightY = cellHeight * 2;
					highlightWidth = cellWidth;
					highlightHeight = cellHeight / 2;
					break;

				case 6:
					highlightX = cellWidth;
					highlightY = (int) (cellHeight * 2.5f);
					highlightWidth = cellWidth;
					highlightHeight = cellHeight / 2;
					break;
			}
			highlightVisible = true;
			invalidate();
		}
	}

	/**
	 * Adds up the widths of three dots at event text size using the main paint and its typeface.
	 */
	private void initEllipsisWidth() {
		paint.setTextSize(eventTextSize);
		String dots = "...";
		float[] dotsWidth = new float[dots.length()];
		paint.getTextWidths(dots, dotsWidth);
		ellipsisWidth = 0;
		for (float cWidth: dotsWidth) {
			ellipsisWidth += cWidth;
		}
	}

	/**
	 * Matches on day of month only and selects the first match; returns that position, or -1 when
	 * nothing matches or days is empty.
	 */
	public int selectDayByDate(int date) {
		if (days != null && days.size() > 0) {
			for (int ix = 0; ix < days.size(); ix++) {
				if (days.get(ix).normalDate == date) {
					selectDay(ix);
					return ix;
				}
			}
		}
		return -1;
	}

	public void refresh() {
		// The layout is rebuilt at once, but the redraw is posted to the view's handler; when the
		// view is not attached, getHandler is null and no redraw is requested.
		buildEventLayout();
		Handler h = getHandler();
		if (h != null) {
			h.post(new Runnable() {
				public void run() {
					invalidate();
				}
			});
		}
	}

	public void refreshForMonth(int year, int month) {
		// Refreshes only when the month given is the month of the first or the seventh day.
		if ((startYear == year && startMonth == month) || (endYear == year && endMonth == month)) {
			refresh();
		}
	}

	public void setDataAndSelect(ArrayList<CnDayBean> daysData, int dayToSelect) {
		// The selection is cleared first; the month range and selection are set only when at least
		// seven days are given, and setData replaces days afterwards.
		selectedDay = dayToSelect;
		highlightVisible = false;
		selectedIndex = -1;
		if (daysData != null && daysData.size() >= 7) {
			startYear = daysData.get(0).normalYear;
			startMonth = daysData.get(0).normalMonth;
			endYear = daysData.get(6).normalYear;
			endMonth = daysData.get(6).normalMonth;
			// No selection is made when the matching day is today, since today is already outlined.
			for (int ix = 0; ix < daysData.size(); ix++) {
				CnDayBean day = daysData.get(ix);
				if (day.normalDate == selectedDay) {
					if (day.normalDate != todayDate || day.normalMonth != todayMonth || day.normalYear != todayYear) {
						selectDay(ix);
					}
					break;
				}
			}
		}
		setData(daysData);
	}

	/**
	 * typeSmall 0, 1 and 2 scale to the weather, work-badge and voice-icon sizes; any other value
	 * returns the unscaled bitmap without caching it.
	 */
	public Bitmap loadScaledBitmap(int resourceId, int typeSmall) {
		Bitmap iconBitmap = bitmapCache.get(resourceId);
		if (iconBitmap == null) {
			iconBitmap = BitmapFactory.decodeResource(getResources(), resourceId);
			Bitmap dstBitmap = null;
			if (typeSmall == 0) {
				dstBitmap = Bitmap.createScaledBitmap(iconBitmap, weatherIconSize, weatherIconSize, true);
			} else if (typeSmall == 1) {
				dstBitmap = Bitmap.createScaledBitmap(iconBitmap, workIconSize, workIconSize, true);
			} else if (typeSmall == 2) {
				dstBitmap = Bitmap.createScaledBitmap(iconBitmap, voiceIconSize, voiceIconSize, true);
			}
			if (dstBitmap != null) {
				bitmapCache.put(resourceId, dstBitmap);
				// When createScaledBitmap returns a new bitmap, the full-size decode is recycled;
				// when it returns the same object, that object is the one cached.
				if (iconBitmap != dstBitmap) {
					iconBitmap.recycle();
				}
				iconBitmap = dstBitmap;
			}
		}
		return iconBitmap;
	}

	/**
	 * Recycles every cached bitmap and empties the map, so the next draw decodes and scales icons
	 * again.
	 */
	public void clearBitmapCache() {
		for (Map.Entry<Integer, Bitmap> item: bitmapCache.entrySet()) {
			Bitmap value = item.getValue();
			if (value != null && !value.isRecycled()) {
				value.recycle();
			}
		}
		bitmapCache.clear();
	}

	public boolean buildEventLayout() {
		// Before the view is measured, the measured width is 0, so screen width divided by columns
		// is used instead; a 1080px screen gives 540px.
		int measuredCellWidth = getMeasuredWidth() / columnCount;
		int dayWidth = measuredCellWidth > 0 ? measuredCellWidth : getResources().getDisplayMetrics().widthPixels / columnCount;
		int maxLinesPerDay = 8;
		maxEventsPerDay = maxLinesPerDay;
		if (days == null || maxLinesPerDay <= 0) {
			return false;
		}

		paint.setTextSize(eventTextSize);
		final StringBuilder sb = new StringBuilder();
		dayEvents = new EventLines[7];
		ArrayList<EcalendarTableDataBean> allDayData = new ArrayList<>();
		// Only the first seven days are laid out, to match the size of dayEvents; each day's list
		// is copied, filtered and sorted without changing oneDayAllData itself.
		for (int i = 0; i < days.size() && i < dayEvents.length; i++) {
			allDayData.clear();
			allDayData.addAll(days.get(i).oneDayAllData);
			removeHiddenEvents(allDayData);
			days.get(i).sort(allDayData);
			dayEvents[i] = new EventLines();
			if (allDayData != null && allDayData.size() > 0) {
				int dayLineCount = Math.min(allDayData.size(), maxLinesPerDay);
				dayEvents[i].allocate(dayLineCount);
				int availableWidth = dayWidth - smallPadding * 5;
				for (int j = 0; j < dayEvents[i].count; j++) {
					sb.setLength(0);
					EcalendarTableDataBean data = allDayData.get(j);
					// System-calendar entries take their own colour only when colorIntValue is
					// negative, meaning an ARGB value with alpha 0x80 or higher; a failed cast or
					// missing data falls back to taskColor.
					if (data.lineType == 8 && data.isSysCalendar) {
						try {
							NoteTableDataBean note = (NoteTableDataBean) data;
							if (note == null || note.sysCalendarData == null) {
								dayEvents[i].colors[j] = taskColor;
							} else if (note.sysCalendarData.colorIntValue < 0) {
								dayEvents[i].colors[j] = note.sysCalendarData.colorIntValue;
							} else {
								dayEvents[i].colors[j] = taskColor;
							}
						} catch (Exception e) {
							e.printStackTrace();
							dayEvents[i].colors[j] = taskColor;
						}
						// A start-time prefix is added unless the entry is all-day.
						if (!data.isAllDayTask) {
							sb.append(CommonUtils.formatTime(data.shour, data.sminute));
							sb.append(' ');
						}
						sb.append(data.title);
					} else if (data.lineType == 4) {
						dayEvents[i].colors[j] = todoColor;
						sb.append(data.title);
					} else {
						String[] eventInfo = parseEventInfo(activity, data);
						// lineType 2 gets the festival colour and plain text; all other types
						// below always get a start-time prefix.
						if (2 == data.lineType) {
							dayEvents[i].colors[j] = festivalColor;
							sb.append(eventInfo[0]);
						} else {
							// Notes use noteColor; otherwise a colour string from the JSON is
							// parsed with "FF" passed as the second argument, and taskColor is the
							// last fallback.
							if (1 == data.lineType
									|| (8 == data.lineType && 8002 == data.sub_catid)) {
								dayEvents[i].colors[j] = noteColor;
							} else if (!TextUtils.isEmpty(eventInfo[1])) {
								dayEvents[i].colors[j] = CommonUtils.parseColor(eventInfo[1], "FF");
							} else {
								dayEvents[i].colors[j] = taskColor;
							}
							dayEvents[i].hasImage[j] = !eventInfo[2].equals("0");
							dayEvents[i].hasVoice[j] = !eventInfo[3].equals("0");
							sb.append(CommonUtils.formatTime(data.shour, data.sminute));
							sb.append(' ');
							sb.append(eventInfo[0]);
						}
					}
					String displayText = sb.toString();
					// Text is cut to 40 characters before it is measured, which limits the width
					// array and the loop below.
					final int kMaxChars = 40;
					if (displayText.length() > kMaxChars) {
						sb.delete(kMaxChars, displayText.length());
						displayText = sb.toString();
					}
					dayEvents[i].texts[j] = displayText;
					float[] charWidth = new float[displayText.length()];
					eventPaint.setTextSize(eventTextSize);
					eventPaint.getTextWidths(displayText, charWidth);
					// The width available to text shrinks by one icon slot for each image or voice
					// icon the line will show.
					int maxTextWidth = availableWidth;
					if (dayEvents[i].hasImage[j]) {
						maxTextWidth -= voiceIconSize + smallPadding / 2;
					}
					if (dayEvents[i].hasVoice[j]) {
						maxTextWidth -= voiceIconSize + smallPadding / 2;
					}
					int totalWidth = 0;
					// The compound += drops the fraction at each step. The text is cut just before
					// the first character that goes past the limit, with no ellipsis: a 100px
					// limit with 30px characters keeps three characters (90px).
					for (int k = 0, tLen = charWidth.length; k < tLen; k++) {
						totalWidth += charWidth[k];
						if (totalWidth > maxTextWidth) {
							dayEvents[i].texts[j] = displayText.substring(0, k);
							break;
						}
					}
				}
			}
		}
		allDayData.clear();
		return true;
	}

	public void refreshSettings() {
		showWeatherIcons = CalendarPreferences.getInstance(activity).isShowWeatherIcon();
		invalidate();
	}

	public ArrayList<CnDayBean> getData() {
		return days;
	}

	/**
	 * Calendar months start at 0, hence the +1; the constructor calls this, so "today" stays fixed
	 * until it is called again.
	 */
	public void getTodayYMD() {
		calendar = Calendar.getInstance();
		todayYear = calendar.get(Calendar.YEAR);
		todayMonth = calendar.get(Calendar.MONTH) + 1;
		todayDate = calendar.get(Calendar.DATE);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Cell sizes are worked out again on every draw, and selectDay and the touch handlers read
		// these stored values.
		viewWidth = getWidth();
		viewHeight = getHeight();
		cellWidth = viewWidth / columnCount;
		cellHeight = viewHeight / rowCount;
		// Only a strip 30dp tall at the top of the selected cell is tinted, not the full highlight
		// height, and no tint is drawn when the selected day is today.
		if (highlightVisible && selectedIndex >= 0 && selectedIndex < days.size()) {
			CnDayBean dayData = days.get(selectedIndex);
			if (dayData.normalDate != todayDate || dayData.normalMonth != todayMonth || dayData.normalYear != todayYear) {
				paint.setColor(Color.argb(0x22, 255, 255, 255));
				canvas.drawRect(highlightX, highlightY, highlightX + highlightWidth, highlightY
						+ CommonUtils.dipToPx(activity, 30f), paint);
			}
		}
		paint.setAntiAlias(false);
		paint.setColor(0x33ffffff);
		paint.setStrokeWidth(0);
		// Horizontal lines at the top of each row and one vertical line between the columns; no
		// line is drawn between the two half cells.
		for (int i = 0; i < rowCount; i++) {
			canvas.drawLine(1, cellHeight * i, viewWidth - 1, cellHeight * i, paint);
		}
		canvas.drawLine(cellWidth, 0, cellWidth, viewHeight, paint);
		paint.setAntiAlias(true);

		int x = 0, y = 0;
		int height = cellHeight;
		if (days != null) {
			for (int i = 0; i < days.size(); i++) {
				// Positions beyond 6 have no place in the layout and are skipped.
				if (i >= 7) {
					break;
				}
				CnDayBean dayData = days.get(i);
				switch (i) {
					case 0:
					case 1:
						x = i * cellWidth;
						y = 0;
						height = cellHeight;
						break;

					case 2:
					case 3:
						x = (i % columnCount) * cellWidth;
						y = cellHeight;
						height = cellHeight;
						break;

					case 4:
						x = 0;
						y = cellHeight * 2;
						height = cellHeight;
						break;

					case 5:
						x = cellWidth;
						y = cellHeight * 2;
						height = cellHeight / 2;
						break;

					case 6:
						x = cellWidth;
						y = (int) (cellHeight * 2.5f);
						height = cellHeight / 2;
						break;
				}
				drawDay(dayData, canvas, x, y, cellWidth, height, i);
			}
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		float x = e.getX(), y = e.getY();
		int col = (int) (x / cellWidth);
		int row = (int) (y / cellHeight);
		// Two positions per row; in the split bottom-right cell the lower half adds one. With
		// cellHeight 300, a touch at y=800 in the right column gives row 2, position 5, and since
		// 800 > 750 it becomes 6.
		int pos = row * 2 + col;
		if (col == 1 && row == 2 && y > (cellHeight * 2.5f)) {
			pos++;
		}
		if (pos < 7 && pos >= 0) {
			if (onItemLongClickListener != null) {
				onItemLongClickListener.onItemLongClick(pos);
			}
			// The vibration happens for any valid position, even when no long-click listener is
			// set.
			if (vibrateEnabled) {
				vibrator.vibrate(vibrateDuration);
			}
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		float x = e.getX(), y = e.getY();
		int col = (int) (x / cellWidth);
		int row = (int) (y / cellHeight);
		int pos = row * 2 + col;
		if (col == 1 && row == 2 && y > (cellHeight * 2.5f)) {
			pos++;
		}
		// The highlight moves before the listener is called, so the listener sees the new
		// selection.
		if (days != null && pos < 7 && pos >= 0) {
			selectDay(pos);
		}
		if (onItemClickListener != null && pos < 7 && pos >= 0) {
			onItemClickListener.onItemClick(pos);
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is handed to the gesture detector and always consumed, so parent views do
		// not get these events.
		gestureDetector.onTouchEvent(event);
		return true;
	}

	public void setData(ArrayList<CnDayBean> data) {
		// The list is kept by reference, and its layout is built before the redraw so that onDraw
		// finds dayEvents filled.
		days = data;
		buildEventLayout();
		invalidate();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		onItemLongClickListener = listener;
	}

	public interface OnItemLongClickListener {
		public void onItemLongClick(int index);
	}

	public interface OnItemClickListener {
		public void onItemClick(int index);
	}

	/**
	 * Parallel per-line arrays sized by allocate; when a day has no entries, count stays 0 and
	 * drawDay draws no event lines.
	 */
	private class EventLines {
		public int count = 0;
		public String[] texts;
		public int[] colors;
		public boolean[] hasImage;
		public boolean[] hasVoice;

		public void allocate(int len) {
			this.count = len;
			texts = new String[len];
			colors = new int[len];
			hasImage = new boolean[len];
			hasVoice = new boolean[len];
		}
	}
}
