/*
 * Holds the picked date in year, month and day and keeps three WheelViews in step with them. Each
 * wheel listener writes its field, refills the wheels that depend on it through fillMonthAndDay,
 * and calls report. fillMonthAndDay picks numeric or lunar-name adapters by isSolar and caps the
 * day at the month's length from CnNongLiManager. The arguments are read in newInstance and again
 * on recreation, so the fields are set before the view is built. switchCalendar converts through
 * CnNongLiManager and keeps the year in the wheel's range.
 */
package cn.ralvitor.ecalendar.tools.picker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.ralvitor.ecalendar.common.BaseFragment;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.wheel.ArrayWheelAdapter;
import cn.ralvitor.ecalendar.tools.wheel.NumericWheelAdapter;
import cn.ralvitor.ecalendar.tools.wheel.OnWheelChangedListener;
import cn.ralvitor.ecalendar.tools.wheel.WheelView;
import cn.weather.cool.R;

/**
 * Year, month and day wheels for a solar (Gregorian) or lunar date, optionally with a solar/lunar
 * switch and an "ignore the year" box. Switching converts the shown date to the other calendar.
 * Every change is reported with the date in the current calendar (lunar months 1-12, leap months
 * folded into their month); isSolar and ignoreYear tell how to read it.
 */
public class DatePickerFragment extends BaseFragment {
	/**
	 * The year wheel's range; an item index is year - MIN_YEAR, so 2024 is item 123.
	 */
	public static final int MIN_YEAR = 1901;
	public static final int MAX_YEAR = 2099;

	public boolean isSolar = true;
	public boolean ignoreYear = false;
	private boolean showCalendarSwitch = true;
	private boolean showIgnoreYear = false;
	/**
	 * month is 1-12 in both calendars. day is 1-based and is capped to the month's length in
	 * fillMonthAndDay.
	 */
	private int year, month, day;

	private WheelView yearWheel, monthWheel, dayWheel;
	private RadioButton solarButton, lunarButton;
	private CheckBox ignoreYearBox;
	private OnDateSelectedListener listener;
	private final CnNongLiManager lunarManager = new CnNongLiManager();

	public interface OnDateSelectedListener {
		void onDateSelected(int year, int month, int day);

		/** The chosen date as the picker words it, e.g. "2024年05月01日" or "腊月初八". */
		void onDaySelected(String dateText);
	}

	public static DatePickerFragment newInstance(boolean isSolar, boolean showCalendarSwitch, boolean ignoreYear,
			boolean showIgnoreYear, int year, int month, int day) {
		DatePickerFragment fragment = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putBoolean("isSolar", isSolar);
		args.putBoolean("showCalendarSwitch", showCalendarSwitch);
		args.putBoolean("ignoreYear", ignoreYear);
		args.putBoolean("showIgnoreYear", showIgnoreYear);
		args.putInt("year", year);
		args.putInt("month", month);
		args.putInt("day", day);
		fragment.setArguments(args);
		// The fields are also set right away, so they hold the given date before onCreate runs.
		fragment.readArguments(args);
		return fragment;
	}

	private void readArguments(Bundle args) {
		isSolar = args.getBoolean("isSolar", true);
		showCalendarSwitch = args.getBoolean("showCalendarSwitch", true);
		ignoreYear = args.getBoolean("ignoreYear", false);
		showIgnoreYear = args.getBoolean("showIgnoreYear", false);
		// A missing or out-of-range year falls back to the current year and month is clamped to
		// 1-12. day only gets a lower bound here; its upper cap comes in fillMonthAndDay.
		year = clampYear(args.getInt("year"));
		month = Math.max(1, Math.min(12, args.getInt("month", 1)));
		day = Math.max(1, args.getInt("day", 1));
	}

	public void setListener(OnDateSelectedListener listener) {
		this.listener = listener;
	}

	private static int clampYear(int y) {
		// The fallback is the current year, not the nearest bound; for example, 1850 or 0 both
		// become this year.
		if (y < MIN_YEAR || y > MAX_YEAR) {
			return java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
		}
		return y;
	}

	private int daysInMonth() {
		// Uses the Gregorian month length in solar mode and CnNongLiManager's lunar month length
		// otherwise, for the current year and month.
		return isSolar ? lunarManager.getGongliOneMonthDays(year, month) : lunarManager.monthDays(year, month);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the system builds a new object with default fields, so the arguments
		// must be read again here.
		if (savedInstanceState != null && getArguments() != null) {
			// recreated by the system: the fields come back from the arguments
			readArguments(getArguments());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_date_picker, parent, false);
		yearWheel = (WheelView) root.findViewById(R.id.wv_date_year);
		monthWheel = (WheelView) root.findViewById(R.id.wv_date_month);
		dayWheel = (WheelView) root.findViewById(R.id.wv_date_day);
		RadioGroup calendarGroup = (RadioGroup) root.findViewById(R.id.rg_date_calendar);
		solarButton = (RadioButton) root.findViewById(R.id.rb_date_solar);
		lunarButton = (RadioButton) root.findViewById(R.id.rb_date_lunar);
		ignoreYearBox = (CheckBox) root.findViewById(R.id.cb_date_ignore_year);

		// All starting values are set before the change listeners are added below, so building the
		// view reports nothing.
		calendarGroup.setVisibility(showCalendarSwitch ? View.VISIBLE : View.GONE);
		ignoreYearBox.setVisibility(showIgnoreYear ? View.VISIBLE : View.GONE);
		(isSolar ? solarButton : lunarButton).setChecked(true);
		ignoreYearBox.setChecked(ignoreYear);

		yearWheel.setAdapter(new NumericWheelAdapter(MIN_YEAR, MAX_YEAR));
		yearWheel.setVisibleItems(3);
		yearWheel.setLabel(getString(R.string.str_year));
		// Shows the year by index; for example, 1901 is item 0.
		yearWheel.setCurrentItem(year - MIN_YEAR);
		// The month and day wheels wrap around, for example from day 31 to day 1; the year wheel
		// does not.
		monthWheel.setCyclic(true);
		monthWheel.setVisibleItems(3);
		dayWheel.setCyclic(true);
		dayWheel.setVisibleItems(3);
		fillMonthAndDay();

		yearWheel.addChangedListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				year = MIN_YEAR + newValue;
				// Month lengths depend on the year, so the month and day wheels are refilled and
				// an out-of-range day is cut back to the month's last day.
				fillMonthAndDay();
				report();
			}
		});
		monthWheel.addChangedListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Wheel items are 0-based and months are 1-based.
				month = newValue + 1;
				fillMonthAndDay();
				report();
			}
		});
		dayWheel.addChangedListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				day = newValue + 1;
				// No refill is needed because a day change leaves the month's length unchanged.
				report();
			}
		});
		calendarGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				boolean solar = checkedId == R.id.rb_date_solar;
				// Only a real change of calendar converts the date; checking the calendar already
				// in use does nothing.
				if (solar != isSolar) {
					switchCalendar(solar);
					report();
				}
			}
		});
		ignoreYearBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ignoreYear = isChecked;
				// INVISIBLE keeps the wheel's space in the layout, so the month and day wheels do
				// not move.
				yearWheel.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
				report();
			}
		});
		// Applies the starting ignoreYear, since the checkbox listener runs only on later changes.
		yearWheel.setVisibility(ignoreYear ? View.INVISIBLE : View.VISIBLE);
		return root;
	}

	/**
	 * Converts the shown date into the other calendar (through the Gregorian date) and refills
	 * the wheels.
	 */
	void switchCalendar(boolean toSolar) {
		if (toSolar) {
			// Lunar to solar turns the lunar date into its Gregorian date; the other branch goes
			// from solar to lunar. Both return the parts as longs.
			long[] gregorian = lunarManager.nongliToGongli(year, month, day, false);
			year = (int) gregorian[0];
			month = (int) gregorian[1];
			day = (int) gregorian[2];
		} else {
			long[] lunar = lunarManager.calGongliToNongli(year, month, day);
			year = (int) lunar[0];
			month = (int) lunar[1];
			day = (int) lunar[2];
		}
		// If the converted year leaves 1901-2099, clampYear replaces it with the current year.
		year = clampYear(year);
		// isSolar is set before fillMonthAndDay because that method reads it to choose adapters
		// and month lengths.
		isSolar = toSolar;
		yearWheel.setCurrentItem(year - MIN_YEAR);
		fillMonthAndDay();
	}

	private void fillMonthAndDay() {
		if (isSolar) {
			// New adapters are set on every refill, because the day count and the labels can
			// change.
			monthWheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
			monthWheel.setLabel(getString(R.string.str_month));
		} else {
			monthWheel.setAdapter(new ArrayWheelAdapter<String>(CnNongLiManager.lunarMonth));
			monthWheel.setLabel("");
		}
		monthWheel.setCurrentItem(month - 1);
		int days = daysInMonth();
		// Caps the day to the month's length, for example day 31 in a 30-day month becomes 30, so
		// the day wheel's index stays in range.
		if (day > days) {
			day = days;
		}
		if (isSolar) {
			dayWheel.setAdapter(new NumericWheelAdapter(1, days, "%02d"));
			dayWheel.setLabel(getString(R.string.str_day));
		} else {
			String[] names = new String[days];
			// The lunar day names are cut to the month's length, for example the first 29 names
			// for a 29-day month.
			System.arraycopy(CnNongLiManager.lunarDate, 0, names, 0, days);
			dayWheel.setAdapter(new ArrayWheelAdapter<String>(names));
			dayWheel.setLabel("");
		}
		dayWheel.setCurrentItem(day - 1);
	}

	/**
	 * The date in words: year (unless ignored), month and day, in the current calendar.
	 */
	public String getDateText() {
		// For example, solar 2024-05-01 with the year kept gives "2024", the year label, "05", the
		// month label, "01" and the day label.
		String yearText = ignoreYear ? "" : year + getString(R.string.str_year);
		if (isSolar) {
			return yearText + String.format("%02d", month) + getString(R.string.str_month)
					+ String.format("%02d", day) + getString(R.string.str_day);
		}
		// Lunar months and days are looked up by index in the name tables, with month and day
		// counted from 1.
		return yearText + CnNongLiManager.lunarMonth[month - 1] + CnNongLiManager.lunarDate[day - 1];
	}

	private void report() {
		// Both callbacks fire on every change, the numbers first and then the text; nothing
		// happens when no listener is set.
		if (listener != null) {
			listener.onDateSelected(year, month, day);
			listener.onDaySelected(getDateText());
		}
	}
}
