/*
 * Shows a screen for choosing how an entry repeats and when the repeating ends, and reports the
 * choice to a listener. A caller builds it with a FragmentActivity, shows the view from
 * getRepeatSelectedView, sets a listener and calls setData before any use. setData fills the start
 * and stop date fields and opens the week picker for solar dates or the interval picker otherwise,
 * in one shared container. Tapping the repeat row or the stop row swaps that container between
 * those pickers and a date wheel. Each picker's callback writes into the shared cycleType,
 * cycleValue, stop date, stopText and stopEnabled fields, which saveRepeat then reads to validate,
 * build the summary and call onRepeatChanged and, from the submit button, onBack.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.picker.DatePickerFragment;
import cn.ralvitor.ecalendar.tools.picker.IntervalFragment;
import cn.ralvitor.ecalendar.tools.picker.WeekChoseFragment;
import cn.weather.cool.R;

import java.util.Calendar;

public class RepeatSelectedView extends LinearLayout implements View.OnClickListener {
	// 重复显示的 回调
	public interface OnRepeatSelectedListener {
		/**
		 * Receives the stop time in milliseconds (0 when no end date applies), the summary text,
		 * the cycle type and value, and whether an end date applies.
		 */
		public void onRepeatChanged(long millis, String showString, int cycle, int value, boolean haveStopRepeat);

		public void onBack();
	}

	// 重复结束日期显示 开始选择日期 结束选择日期 背景颜色不一致
	// 开始日期
	private int startYear, startMonth, startDay;
	/**
	 * Midnight of the start date in the default time zone, always on the Gregorian calendar even
	 * when the start fields are lunar; saveRepeat and the date wheel both compare the stop date
	 * against it.
	 */
	private long startMillis;
	// 结束日期
	private int stopYear, stopMonth, stopDay;

	// 公历or农历
	private int calendarType = SOLAR;

	/**
	 * Active repeat rule: 0 means no repeat and disables the stop row, 7 (DAY) is shown with the
	 * label at index 3 of cycleNames, and other values index cycleNames directly.
	 */
	private int cycleType;
	/**
	 * Detail value from the pickers; the interval picker resets it to 0, and saveRepeat treats it
	 * as zero-based for interval rules.
	 */
	private int cycleValue;
	/**
	 * Day flags decoded from cycleValue's binary string in setData and handed to the week picker.
	 */
	private boolean[] selectedDays;
	/**
	 * Whether an end date is applied on save; when false, saveRepeat skips the date check and
	 * reports a stop time of 0.
	 */
	private boolean stopEnabled;

	/**
	 * Display text of the current stop date plus a fixed suffix, rebuilt whenever the stop date
	 * changes.
	 */
	private String stopText = "";

	private Activity activity;
	private LayoutInflater inflater;
	private FragmentManager fragmentManager;

	private CnNongLiManager lunarManager;

	private Button backButton;
	private Button submitButton;
	private RelativeLayout noRepeatLayout;
	private LinearLayout repeatLayout;
	private LinearLayout stopRepeatLayout;
	private TextView repeatText;
	private TextView stopRepeatText;
	private TextView wheelTitleText;
	private CheckBox noRepeatCheckBox;
	private LinearLayout containerLayout;
	private LinearLayout alwaysLayout;

	/**
	 * Inflated with no parent and never added to this layout, so callers must show the view
	 * returned by getRepeatSelectedView.
	 */
	private View rootView;

	private DatePickerFragment wheelFragment;
	private WeekChoseFragment dayPickerFragment;

	private String[] cycleNames;
	private String yearLabel, monthLabel, dayLabel;

	public RepeatSelectedView(Activity context) {
		super(context);

		this.activity = context;
		// The cast requires the host to be a FragmentActivity; its fragment manager hosts every
		// picker in containerLayout.
		fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();

		inflater = LayoutInflater.from(activity);
		lunarManager = new CnNongLiManager();

		rootView = inflater.inflate(R.layout.repeat_selected_view, null);
		initViews();
	}

	private OnRepeatSelectedListener listener;

	/**
	 * calendarType holds this for Gregorian dates; any other value, such as the 0 the date wheel
	 * sets, is handled as lunar.
	 */
	private static final int SOLAR = 1;
	private static final int DAY = 7;

	/**
	 * Code the stop row posts to the handler to open the date wheel.
	 */
	private final int refreshMessage = 1000;

	private boolean skipMonthly = false;

	/**
	 * Builds a 7-character binary string with a single "1" at the weekday's position and converts
	 * it with CommonUtils.binaryStringToInt. For example, weekday 0 gives "1000000" and weekday 6 gives
	 * "0000001". A weekday outside 0..6 gives "0000000".
	 */
	private int weekdayMask(int weekday) {
		int[] weekBits = new int[7];
		switch (weekday) {
		case 0:
			weekBits[0] = 1;
			break;
		case 1:
			weekBits[1] = 1;
			break;
		case 2:
			weekBits[2] = 1;
			break;
		case 3:
			weekBits[3] = 1;
			break;
		case 4:
			weekBits[4] = 1;
			break;
		case 5:
			weekBits[5] = 1;
			break;
		case 6:
			weekBits[6] = 1;
			break;

		default:
			break;
		}

		StringBuilder sBuilder = new StringBuilder();

		for (int i = 0; i < weekBits.length; i++) {
			sBuilder.append(weekBits[i] == 1 ? "1" : "0");
		}

		return CommonUtils.binaryStringToInt(sBuilder.toString());
	}

	/**
	 * 重复周期的显示文字
	 */
	public static String describeCycle(int cycle, int value) {
		StringBuffer sb = new StringBuffer();
		String text = "";
		String every;
		String per;
		String month;
		// Cycles 4, 5 and 7 give "every N unit" text; for example cycle 7 with value 2 gives the
		// every word, a space, 2, a space and the week word.
		every = ApplicationManager.appContext.getString(R.string.interval_every);
		per = " ";

		if (cycle == 4) {
			month = ApplicationManager.appContext.getString(R.string.interval_somemonth);
			text = every + per + (value) + per + month;

		} else if (cycle == 5) {
			String day = ApplicationManager.appContext.getString(R.string.day);
			text = every + per + (value) + per + day;
		} else if (cycle == 3) {
			text = CommonUtils.getCycleWeekDesc(value);

		} else if (cycle == 7) {
			String week = ApplicationManager.appContext.getString(R.string.week);
			text = every + per + (value) + per + week;

		} else {
			// Any other cycle indexes the noticeCycles2 array directly, so it must be below that
			// array's length.
			text = ApplicationManager.appContext.getResources().getStringArray(R.array.noticeCycles2)[cycle];
		}

		sb.append(text);

		return sb.toString();
	}

	private void initViews() {
		// Cached once; cycleNames is indexed by cycle type in setData and both picker callbacks.
		cycleNames = getResources().getStringArray(R.array.noticeCycles2);
		yearLabel = getResources().getString(R.string.str_year);
		monthLabel = getResources().getString(R.string.str_month);
		dayLabel = getResources().getString(R.string.str_day);

		backButton = (Button) rootView.findViewById(R.id.btn_repeat_back);
		backButton.setOnClickListener(this);
		submitButton = (Button) rootView.findViewById(R.id.btn_repeat_submit);
		submitButton.setOnClickListener(this);

		repeatLayout = (LinearLayout) rootView.findViewById(R.id.ll_setting_repeat);
		repeatLayout.setOnClickListener(this);
		stopRepeatLayout = (LinearLayout) rootView.findViewById(R.id.ll_setting_stop_repeat);
		stopRepeatLayout.setOnClickListener(this);

		repeatText = (TextView) rootView.findViewById(R.id.text_repeat_str);
		stopRepeatText = (TextView) rootView.findViewById(R.id.text_repeat_stop_str);
		containerLayout = (LinearLayout) rootView.findViewById(R.id.ll_contains_repeat_selected);
		noRepeatLayout = (RelativeLayout) rootView.findViewById(R.id.rl_repeat_no);
		noRepeatLayout.setOnClickListener(this);
		noRepeatCheckBox = (CheckBox) rootView.findViewById(R.id.ckb_repeat_no);

		wheelTitleText = (TextView) rootView.findViewById(R.id.tv_wheel_1_title);

		// This row gets the click listener, but onClick takes no action for it.
		alwaysLayout = (LinearLayout) rootView.findViewById(R.id.ll_alaws);
		alwaysLayout.setOnClickListener(this);
	}

	private void notifyBack() {
		if (listener != null)
			listener.onBack();
	}

	// 设置每周、每月周期
	private void showWeekPicker() {
		// The highlight marks which of the two rows the container currently belongs to.
		repeatLayout.setBackgroundColor(activity.getResources().getColor(R.color.light_blue));
		stopRepeatLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));

		// The week fragment is created once and reused, with its state refreshed from the current
		// fields before each show.
		if (dayPickerFragment == null) {
			dayPickerFragment = WeekChoseFragment.newInstance("new");
			dayPickerFragment.setListener(weekListener);
		}
		dayPickerFragment.setState(cycleType, cycleValue, selectedDays);
		// commitAllowingStateLoss lets the swap run even after the activity has saved its state,
		// at the cost of the swap being lost on restore.
		fragmentManager.beginTransaction().replace(containerLayout.getId(), dayPickerFragment).commitAllowingStateLoss();

	}

	private WeekChoseFragment.OnWeekChangedListener weekListener = new WeekChoseFragment.OnWeekChangedListener() {
		@Override
		public void onWeekChanged(int cycle, int value) {
			cycleType = cycle;
			cycleValue = value;

			if (cycle == DAY) {
				repeatText.setText(cycleNames[3]);
			} else {
				repeatText.setText(cycleNames[cycle]);
			}

			// Returning early keeps the stop row unclickable; every other cycle falls through and
			// makes it clickable again.
			if (cycleType == 0) {// 从 【周期】 重复 修改为 【不重复】 重复结束日期【隐藏】
				stopEnabled = false;
				stopRepeatText.setVisibility(INVISIBLE);
				stopRepeatLayout.setClickable(false);
				return;

			} else if (stopSelected) {// 始终 || 时间区间
				stopRepeatText.setVisibility(VISIBLE);

				if (noRepeatCheckBox.isChecked()) {
					stopRepeatText.setText(getResources().getString(R.string.repeat_time_no));
				} else {
					stopRepeatText.setText(stopText);

				}

			} else {// 初始默认【重复结束时间】 不显示

				stopRepeatText.setVisibility(INVISIBLE);
			}

			stopRepeatLayout.setClickable(true);

		}

	};

	// 重复结束日期
	private boolean stopSelected = false;

	private void showCyclePicker() {
		repeatLayout.setBackgroundColor(activity.getResources().getColor(R.color.light_blue));
		stopRepeatLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));

		// A new interval fragment is created on each show, seeded only with cycleType.
		IntervalFragment cycleFragment = IntervalFragment.newInstance(cycleType);
		cycleFragment.setListener(cycleListener);
		fragmentManager.beginTransaction().replace(containerLayout.getId(), cycleFragment).commitAllowingStateLoss();

	}

	private IntervalFragment.OnIntervalChangedListener cycleListener = new IntervalFragment.OnIntervalChangedListener() {
		@Override
		public void onIntervalChanged(int cycle) {

			if (cycle == 4 && skipMonthly) {
				cycle = 2;
			}
			repeatText.setText(cycleNames[cycle]);
			cycleType = cycle;

			if (cycleType == 0) {// 从 【周期】 重复 修改为 【不重复】 重复时间 【隐藏】
				stopEnabled = false;
				stopRepeatText.setVisibility(INVISIBLE);
				stopRepeatLayout.setClickable(false);

			} else {

				if (stopSelected) {
					stopRepeatText.setVisibility(VISIBLE);

					if (noRepeatCheckBox.isChecked()) {
						stopRepeatText.setText(getResources().getString(R.string.repeat_time_no));
					} else {
						stopRepeatText.setText(stopText);
					}

				} else {
					stopRepeatText.setVisibility(INVISIBLE);

				}

				stopRepeatLayout.setClickable(true);
			}

			// This callback supplies only a cycle, so any earlier week selection held in
			// cycleValue is cleared.
			cycleValue = 0;

		}
	};

	/**
	 * Explains a rejected save by appending the start date text to the message; the button only
	 * closes the dialog.
	 */
	private void showStopDateDialog(String startDateText) {

		final ConfirmDialog dialog = new ConfirmDialog(activity);
		dialog.setTitle(R.string.notice);
		dialog.setMessage(activity.getResources().getString(R.string.repeat_time_sorry) + startDateText);
		dialog.setPositiveButton(R.string.affirm, new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.show();
	}

	/**
	 * Solar dates use formatTwoDigits with the year, month and day labels, leaving out the year
	 * when it is 0. Lunar dates use lunarMonth and lunarDate with one-based month and day, so
	 * month 3 reads lunarMonth[2]; a lunar month or day of 0 returns an empty string rather than
	 * indexing at -1.
	 */
	public String describeDate(int year, int month, int day, Boolean showSolar) {

		StringBuilder builder = new StringBuilder();

		if (showSolar) {
			if (year == 0) {
				builder.append(CommonUtils.formatTwoDigits(month)).append(monthLabel).append(CommonUtils.formatTwoDigits(day))
						.append(dayLabel);
			} else {

				builder.append(year).append(yearLabel).append(CommonUtils.formatTwoDigits(month)).append(monthLabel)
						.append(CommonUtils.formatTwoDigits(day)).append(dayLabel);
			}

			return builder.toString();
		}

		if (month == 0 || day == 0) {
			return "";
		}

		if (year == 0) {
			return builder.append(CnNongLiManager.lunarMonth[month - 1]).append(CnNongLiManager.lunarDate[day - 1])
					.toString();
		}

		return builder.append(year).append(yearLabel).append(CnNongLiManager.lunarMonth[month - 1])
				.append(CnNongLiManager.lunarDate[day - 1]).toString();
	}

	/**
	 * Must run before the view is used, since it computes startMillis and the stop fields that
	 * every click and save read. Start fields are in the calendar named by calendarType. A
	 * stopMillis of 0 means no stored stop date, and the stop date then defaults to one day after
	 * the start.
	 */
	public void setData(int y, int m, int d, long stopMillis, int calendarType, int cycle, int value,
			boolean hasStopDate) {

		this.cycleType = cycle;

		if (cycleType == 0) {
			stopRepeatText.setVisibility(INVISIBLE);
			stopRepeatLayout.setClickable(false);
			stopRepeatLayout.setBackgroundColor(activity.getResources().getColor(R.color.light_grey));
		} else {
			if (hasStopDate) {
				stopRepeatText.setVisibility(VISIBLE);
			} else {
				stopRepeatText.setVisibility(INVISIBLE);
			}

			stopRepeatLayout.setClickable(true);
			stopRepeatLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));

		}

		this.cycleValue = value;

		selectedDays = CommonUtils.binaryStringToBooleans(CommonUtils.intToBinaryString(cycleValue));
		this.calendarType = calendarType;

		this.stopEnabled = hasStopDate; // true : 具有时间区间 false 始终

		this.stopSelected = hasStopDate; // 初始化 重复结束时间

		startYear = y;
		startMonth = m;
		startDay = d;
		Calendar calendar = Calendar.getInstance();
		// Clearing milliseconds first matters because the six-argument set leaves them untouched;
		// otherwise startMillis would carry the current time's milliseconds.
		calendar.set(Calendar.MILLISECOND, 0);

		if (this.calendarType == SOLAR) {
			calendar.set(startYear, startMonth - 1, startDay, 0, 0, 0);
			startMillis = calendar.getTimeInMillis();

			if (stopMillis != 0) {
				calendar.setTimeInMillis(stopMillis);

				stopYear = calendar.get(Calendar.YEAR);
				stopMonth = calendar.get(Calendar.MONTH) + 1;
			} else {
				// Adding a day in milliseconds and reading the fields back gives the next calendar
				// day, so the last day of a month rolls into day 1 of the next month.
				calendar.setTimeInMillis(startMillis + DateUtils.DAY_IN_MILLIS);

				stopYear = calendar.get(Calendar.YEAR);
				stopMonth = calendar.get(Calendar.MONTH) + 1;
			}

			stopDay = calendar.get(Calendar.DAY_OF_MONTH);
		} else {
			// A lunar start is converted to Gregorian first, so startMillis stays comparable with
			// Gregorian stop times.
			long[] gregorian = lunarManager.nongliToGongli(startYear, startMonth, startDay, false);
			calendar.set((int) gregorian[0], (int) gregorian[1] - 1, (int) gregorian[2], 0, 0, 0);
			startMillis = calendar.getTimeInMillis();

			if (stopMillis != 0) {
				calendar.setTimeInMillis(stopMillis);

				// The stop date is kept in lunar fields, matching calendarType.
				long[] lunar = lunarManager.calGongliToNongli(calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
				stopYear = (int) lunar[0];
				stopMonth = (int) lunar[1];
				stopDay = (int) lunar[2];
			} else {
				calendar.setTimeInMillis(startMillis + DateUtils.DAY_IN_MILLIS);

				long[] lunar = lunarManager.calGongliToNongli(calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));

				stopYear = (int) lunar[0];
				stopMonth = (int) lunar[1];
				stopDay = (int) lunar[2];
			}

		}

		repeatText.setText(cycleType == DAY ? cycleNames[3] : cycleNames[cycleType]);

		// stopText is built even when no end date applies, so it is ready when the stop row is
		// first opened.
		stopText = describeDate(stopYear, stopMonth, stopDay, calendarType == SOLAR) + "前";
		stopRepeatText.setText(stopText);

		// Which picker opens first depends on calendarType: week choices for solar, interval
		// choices otherwise.
		if (this.calendarType == SOLAR) {
			showWeekPicker();
		} else {
			showCyclePicker();
		}

	}

	/**
	 * btn_repeat_submit
	 */
	public void saveRepeat(boolean isBack) {
		// 是否有stopEnabled
		// 重复结束时间

		String text = "";
		// Stays 0 when no end date applies, and the listener receives that 0.
		long stopMillis = 0;

		if (stopEnabled) {
			Calendar calendar = Calendar.getInstance();

			int year;
			int month;
			int day;
			if (calendarType == SOLAR) {
				year = stopYear;
				month = stopMonth - 1;
				day = stopDay;
			} else {
				// Lunar stop fields are converted to Gregorian so the check against startMillis
				// uses one calendar.
				long[] gregorian = lunarManager.nongliToGongli(stopYear, stopMonth, stopDay, false);
				year = (int) gregorian[0];
				month = (int) gregorian[1] - 1;
				day = (int) gregorian[2];
			}

			calendar.set(year, month, day, 0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			stopMillis = calendar.getTimeInMillis();

			// A stop on the start day passes, since only a strictly earlier stop is rejected; on
			// rejection the listener is not called and the screen stays open.
			if (startMillis > stopMillis) {
				showStopDateDialog(describeDate(startYear, startMonth, startDay, calendarType == SOLAR));
				return;
			} else {
				// With an end date the summary begins with the stop text, and the cycle text is
				// appended after it.
				text = stopText;
			}
		}

		// cycleValue is stored zero-based for interval cycles, so the text adds one. For example,
		// cycleType 2 with cycleValue 2 is shown as every 3 months. Cycle 4 is shown with the day
		// wording and cycle 5 as a weekday name. Any cycle not listed here (such as 6) leaves text
		// holding only the stop text.
		if (cycleType == 0) {
			text += "";
			text += describeCycle(cycleType, cycleValue);
		} else if (cycleType == 1) {
			text += "";
			text += describeCycle(cycleType, cycleValue);

		} else if (cycleType == 2) {
			text += "";
			text += describeCycle(4, cycleValue + 1);
		} else if (cycleType == 3) {
			text += "";
			// Cycle 3 first turns a weekday index into a one-bit mask, so cycleValue 2 becomes the
			// mask of the string "0010000".
			text += describeCycle(cycleType, weekdayMask(cycleValue));

		} else if (cycleType == 4) {
			text += "";
			text += describeCycle(5, cycleValue + 1);
		} else if (cycleType == 5) {
			text += "";
			text += describeCycle(3, cycleValue);
		} else if (cycleType == 7) {

			text += "";
			text += describeCycle(cycleType, cycleValue + 1);
		}

		if (listener != null) {
			listener.onRepeatChanged(stopMillis, text, cycleType, cycleValue, stopEnabled);
		}

		// Only callers passing true close the screen; the submit button does.
		if (isBack) {
			notifyBack();
		}

	}

	public View getRepeatSelectedView() {
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_repeat_back:
			// 回调
			notifyBack();

			break;
		case R.id.btn_repeat_submit:
			// 回调
			saveRepeat(true);

			break;
		case R.id.ll_alaws:
			break;
		case R.id.ll_setting_repeat:
			// Opening a repeat picker hides the no-end row and the always row, which belong to the
			// stop date view.
			noRepeatLayout.setVisibility(GONE);
			alwaysLayout.setVisibility(GONE);

			if (calendarType == SOLAR) {
				showWeekPicker();

			} else {
				showCyclePicker();
			}

			break;

		case R.id.ll_setting_stop_repeat:// 重复时间
		{

			// The first opening reveals stopText; later openings keep whatever text is already
			// shown.
			if (!stopSelected) {
				stopSelected = true;
				stopRepeatText.setVisibility(VISIBLE);
				stopRepeatText.setText(stopText);

			}
			noRepeatLayout.setVisibility(VISIBLE);
			// A ticked checkbox means no end date, so stopEnabled is its inverse.
			if (noRepeatCheckBox.isChecked()) {
				stopEnabled = false;
				alwaysLayout.setVisibility(VISIBLE);
			} else {
				stopEnabled = true;
				alwaysLayout.setVisibility(GONE);
			}

			// The date wheel is opened through the handler rather than directly, so the fragment
			// swap runs on a later pass of the thread's message loop.
			handler.sendEmptyMessage(refreshMessage);

		}

			break;

		case R.id.rl_repeat_no:

		{// 不重复结束
			stopRepeatText.setTextColor(activity.getResources().getColor(R.color.grey));
			wheelTitleText.setTextColor(activity.getResources().getColor(R.color.black));
			// Each toggle resets the stop date to one day after the start fields, computed with
			// Calendar, and clears any red error colour.
			Calendar calendar = Calendar.getInstance();
			calendar.set(startYear, startMonth - 1, startDay, 0, 0, 0);

			long millis = calendar.getTimeInMillis();

			calendar.setTimeInMillis(millis + DateUtils.DAY_IN_MILLIS);

			stopYear = calendar.get(Calendar.YEAR);
			stopMonth = calendar.get(Calendar.MONTH) + 1;
			stopDay = calendar.get(Calendar.DAY_OF_MONTH);
			stopText = describeDate(stopYear, stopMonth, stopDay, calendarType == SOLAR) + "前";

			// CheckBox点击切换
			if (noRepeatCheckBox.isChecked()) {
				stopEnabled = true;
				noRepeatCheckBox.setChecked(false);
				stopRepeatText.setVisibility(VISIBLE);
				stopRepeatText.setText(stopText);
				alwaysLayout.setVisibility(GONE);
			} else {
				stopEnabled = false;
				noRepeatCheckBox.setChecked(true);
				stopRepeatText.setVisibility(VISIBLE);
				stopRepeatText.setText(getResources().getString(R.string.repeat_time_no));
				alwaysLayout.setVisibility(VISIBLE);
			}

		}

			break;

		default:
			break;
		}

	}

	public void setRepeatSelectedViewListener(OnRepeatSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * A Handler built with no Looper argument binds to the thread that creates the view, so
	 * refresh messages run on that thread.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case refreshMessage:

				repeatLayout.setBackgroundColor(getResources().getColor(R.color.white));
				stopRepeatLayout.setBackgroundColor(activity.getResources().getColor(R.color.light_blue));

				// A new wheel is created each time, opened on the current stop fields in the
				// current calendar type.
				wheelFragment = DatePickerFragment.newInstance(calendarType == SOLAR, false, stopYear == 0, false,
						stopYear, stopMonth, stopDay);
				wheelFragment.setListener(new DatePickerFragment.OnDateSelectedListener() {

					@Override
					public void onDateSelected(int year, int month, int day) {

						stopYear = year;
						stopMonth = month;
						stopDay = day;

						// The wheel can switch calendars, and this changes calendarType for the
						// whole view, so saveRepeat later converts the stop fields to match.
						calendarType = wheelFragment.isSolar ? SOLAR : 0;

						// 校验时间
						Calendar calendar = Calendar.getInstance();

						int gregorianYear;
						int gregorianMonth;
						int gregorianDay;
						if (calendarType == SOLAR) {
							gregorianYear = year;
							gregorianMonth = month - 1;
							gregorianDay = day;
						} else {
							long[] gregorian = lunarManager.nongliToGongli(year, month, day, false);
							gregorianYear = (int) gregorian[0];
							gregorianMonth = (int) gregorian[1] - 1;
							gregorianDay = (int) gregorian[2];
						}

						// Milliseconds are not cleared here, so a stop on the start day compares
						// later than startMillis and is not marked red.
						calendar.set(gregorianYear, gregorianMonth, gregorianDay, 0, 0, 0);

						// A stop before the start is only coloured red here; saveRepeat is what
						// refuses to save it.
						if (startMillis > calendar.getTimeInMillis()) {
							stopRepeatText.setTextColor(activity.getResources().getColor(R.color.red_light));
							wheelTitleText.setTextColor(activity.getResources().getColor(R.color.red_light));
						} else {
							stopRepeatText.setTextColor(activity.getResources().getColor(R.color.grey));
							wheelTitleText.setTextColor(activity.getResources().getColor(R.color.black));
						}

						stopText = describeDate(year, month, day, wheelFragment.isSolar) + "前";
						// With no end date ticked, the colours are reset and the no-end text is
						// shown, while stopText still holds the newly picked date.
						if (noRepeatCheckBox.isChecked()) {
							stopRepeatText.setTextColor(activity.getResources().getColor(R.color.grey));
							wheelTitleText.setTextColor(activity.getResources().getColor(R.color.black));

							stopRepeatText.setText(getResources().getString(R.string.repeat_time_no));
						} else {

							stopRepeatText.setText(stopText);
						}

					}

					@Override
					public void onDaySelected(String dateText) {
					}
				});

				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.replace(containerLayout.getId(), wheelFragment);
				transaction.commitAllowingStateLoss();

				break;

			default:
				break;
			}

		}

	};
}
