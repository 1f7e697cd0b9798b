/*
 * Panel for picking a record's start and end moments. The wheels always show the half of the
 * shared bean picked by editingEnd: current() and store() read and write that half, fillWheels
 * rebuilds the month and day wheels for the calendar kind and month length, and wheelListener
 * writes each user change back. The bean is edited in place, so the host sees changes even before
 * OK. On OK, millis() converts both moments to real time to check the end against the start before
 * the result is sent.
 */
package cn.ralvitor.ecalendar.tools.task.widget;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.NewSelectTimeBean;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.wheel.ArrayWheelAdapter;
import cn.ralvitor.ecalendar.tools.wheel.NumericWheelAdapter;
import cn.ralvitor.ecalendar.tools.wheel.OnWheelChangedListener;
import cn.ralvitor.ecalendar.tools.wheel.WheelView;
import cn.weather.cool.R;

import java.util.Calendar;

/**
 * The start/end time panel of the record editor: a start and an end tab over year, month, day,
 * hour and minute wheels, with "all day" and "lunar" switches. Dates follow the bean's calendar
 * (isNormal 1 solar, 0 lunar); switching converts both dates. OK answers ResultListener with
 * type 1 and an intent holding "returnMsg" (the bean as JSON) and "isEndDateTimeSelected" (the end
 * tab was used); cancel answers type 0. SelectCallback hears type 1/2 when the start/end tab is
 * chosen and type 3 when "all day" changes (flag true: all day was turned off).
 */
public class SelectTimeView extends LinearLayout implements View.OnClickListener {
	/**
	 * The year wheel's item index is year - MIN_YEAR, so index 0 is this year.
	 */
	static final int MIN_YEAR = 1901;
	static final int MAX_YEAR = 2099;

	public interface ResultListener {
		void onResult(int type, Intent intent);
	}

	public interface SelectCallback {
		void onSelect(int type, boolean selected);
	}

	private final Activity activity;
	private final NewSelectTimeBean bean;
	private final CnNongLiManager lunarManager = new CnNongLiManager();
	private ResultListener resultListener;
	private SelectCallback selectCallback;
	/**
	 * editingEnd picks which half of the bean the wheels edit; endSelected records that the end
	 * tab was opened or an end wheel moved; filling marks a programmatic refill.
	 */
	private boolean editingEnd = false;
	private boolean endSelected = false;
	private boolean filling = false;

	private TextView startTab, endTab, okButton, cancelButton;
	private CheckBox allDayBox, lunarBox;
	private WheelView yearWheel, monthWheel, dayWheel, hourWheel, minuteWheel;

	/**
	 * @param startOnly    true hides the end tab (a single moment is chosen)
	 * @param lunarAllowed false hides the lunar switch
	 */
	public SelectTimeView(Activity activity, NewSelectTimeBean bean, boolean startOnly, boolean lunarAllowed) {
		super(activity);
		this.activity = activity;
		this.bean = bean;
		setOrientation(VERTICAL);
		LayoutInflater.from(activity).inflate(R.layout.select_time_view, this, true);
		startTab = (TextView) findViewById(R.id.text_select_start);
		endTab = (TextView) findViewById(R.id.text_select_end);
		okButton = (TextView) findViewById(R.id.text_select_ok);
		cancelButton = (TextView) findViewById(R.id.text_select_cancel);
		allDayBox = (CheckBox) findViewById(R.id.cb_select_allday);
		lunarBox = (CheckBox) findViewById(R.id.cb_select_lunar);
		yearWheel = (WheelView) findViewById(R.id.wv_select_year);
		monthWheel = (WheelView) findViewById(R.id.wv_select_month);
		dayWheel = (WheelView) findViewById(R.id.wv_select_day);
		hourWheel = (WheelView) findViewById(R.id.wv_select_hour);
		minuteWheel = (WheelView) findViewById(R.id.wv_select_minute);

		endTab.setVisibility(startOnly ? GONE : VISIBLE);
		lunarBox.setVisibility(lunarAllowed ? VISIBLE : GONE);
		startTab.setOnClickListener(this);
		endTab.setOnClickListener(this);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// An out-of-range start year is replaced by today's date so the year wheel index stays
		// inside its adapter; hour and minute are kept.
		if (bean.s_year < MIN_YEAR || bean.s_year > MAX_YEAR) {
			Calendar now = Calendar.getInstance();
			bean.s_year = now.get(Calendar.YEAR);
			bean.s_month = now.get(Calendar.MONTH) + 1;
			bean.s_date = now.get(Calendar.DATE);
		}
		// A bad end copies the whole start, time included.
		if (bean.e_year < MIN_YEAR || bean.e_year > MAX_YEAR) {
			bean.e_year = bean.s_year;
			bean.e_month = bean.s_month;
			bean.e_date = bean.s_date;
			bean.e_hour = bean.s_hour;
			bean.e_minute = bean.s_minute;
		}
		// Set before the listeners are attached, so these initial states fire no callbacks;
		// fillWheels applies the hour and minute visibility instead.
		allDayBox.setChecked(bean.isAllDayTask);
		lunarBox.setChecked(bean.isNormal == 0);

		yearWheel.setAdapter(new NumericWheelAdapter(MIN_YEAR, MAX_YEAR));
		hourWheel.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
		minuteWheel.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		// Only the year wheel stops at its ends; the others wrap around.
		for (WheelView wheel : new WheelView[] { yearWheel, monthWheel, dayWheel, hourWheel, minuteWheel }) {
			wheel.setVisibleItems(5);
			if (wheel != yearWheel) {
				wheel.setCyclic(true);
			}
			wheel.addChangedListener(wheelListener);
		}
		allDayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setAllDay(isChecked);
			}
		});
		lunarBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				switchCalendar(!isChecked);
			}
		});
		// Opens on the start tab; selectCallback cannot be set yet, so no onSelect is heard here.
		showTab(false);
	}

	public void setClickEvent(ResultListener listener) {
		resultListener = listener;
	}

	public void setmCallBack(SelectCallback callback) {
		selectCallback = callback;
	}

	public void showWithAnimation() {
		setVisibility(VISIBLE);
		startAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_bottom_in));
	}

	public void selectStartTime() {
		showTab(false);
	}

	public void selectEndTime() {
		showTab(true);
	}

	/**
	 * Flips "all day", as the host's own all-day switch did.
	 */
	public void onAllDayChanged() {
		// Toggling the box fires its listener, so setAllDay and the type 3 callback run as for a
		// tap.
		allDayBox.setChecked(!allDayBox.isChecked());
	}

	/**
	 * Hides the panel; with notify the result listener hears a cancel (type 0).
	 */
	public void dismiss(boolean notify) {
		setVisibility(GONE);
		if (notify && resultListener != null) {
			resultListener.onResult(0, null);
		}
	}

	/**
	 * Hour and minute stay in the bean and are only hidden; millis() ignores them while all day is
	 * on.
	 */
	private void setAllDay(boolean allDay) {
		bean.isAllDayTask = allDay;
		hourWheel.setVisibility(allDay ? GONE : VISIBLE);
		minuteWheel.setVisibility(allDay ? GONE : VISIBLE);
		if (selectCallback != null) {
			selectCallback.onSelect(3, !allDay);
		}
	}

	private void showTab(boolean end) {
		editingEnd = end;
		if (end) {
			// Opening the end tab counts as choosing an end even if no wheel moves.
			endSelected = true;
		}
		startTab.setSelected(!end);
		endTab.setSelected(end);
		fillWheels();
		if (selectCallback != null) {
			selectCallback.onSelect(end ? 2 : 1, true);
		}
	}

	private int[] current() {
		// Returns a fresh array; changes to it reach the bean only through store().
		return editingEnd ? new int[] { bean.e_year, bean.e_month, bean.e_date, bean.e_hour, bean.e_minute }
				: new int[] { bean.s_year, bean.s_month, bean.s_date, bean.s_hour, bean.s_minute };
	}

	private void store(int[] v) {
		if (editingEnd) {
			bean.e_year = v[0];
			bean.e_month = v[1];
			bean.e_date = v[2];
			bean.e_hour = v[3];
			bean.e_minute = v[4];
		} else {
			bean.s_year = v[0];
			bean.s_month = v[1];
			bean.s_date = v[2];
			bean.s_hour = v[3];
			bean.s_minute = v[4];
		}
	}

	private int daysIn(int year, int month) {
		// isNormal 1 uses the Gregorian month length, otherwise the lunar one.
		return bean.isNormal == 1 ? lunarManager.getGongliOneMonthDays(year, month) : lunarManager.monthDays(year, month);
	}

	private void fillWheels() {
		// wheelListener ignores changes while filling is true, so positions set here are not
		// written back as user edits.
		filling = true;
		int[] v = current();
		int days = daysIn(v[0], v[1]);
		// A day past the month's end is pulled back and stored at once, e.g. day 31 in a 30-day
		// month becomes 30.
		if (v[2] > days) {
			v[2] = days;
			store(v);
		}
		yearWheel.setCurrentItem(v[0] - MIN_YEAR);
		if (bean.isNormal == 1) {
			monthWheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
			dayWheel.setAdapter(new NumericWheelAdapter(1, days, "%02d"));
		} else {
			String[] names = new String[days];
			// Lunar day names are the first days entries of the shared name table.
			System.arraycopy(CnNongLiManager.lunarDate, 0, names, 0, days);
			monthWheel.setAdapter(new ArrayWheelAdapter<String>(CnNongLiManager.lunarMonth));
			dayWheel.setAdapter(new ArrayWheelAdapter<String>(names));
		}
		monthWheel.setCurrentItem(v[1] - 1);
		dayWheel.setCurrentItem(v[2] - 1);
		hourWheel.setCurrentItem(v[3]);
		minuteWheel.setCurrentItem(v[4]);
		hourWheel.setVisibility(bean.isAllDayTask ? GONE : VISIBLE);
		minuteWheel.setVisibility(bean.isAllDayTask ? GONE : VISIBLE);
		filling = false;
	}

	private final OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (filling) {
				return;
			}
			int[] v = current();
			if (wheel == yearWheel) {
				// Wheel indexes map back to values: year index plus MIN_YEAR, month and day index
				// plus 1, hour and minute as they are.
				v[0] = MIN_YEAR + newValue;
			} else if (wheel == monthWheel) {
				v[1] = newValue + 1;
			} else if (wheel == dayWheel) {
				v[2] = newValue + 1;
			} else if (wheel == hourWheel) {
				v[3] = newValue;
			} else {
				v[4] = newValue;
			}
			store(v);
			// A new year or month can change the month length, so the wheels are refilled to clamp
			// the day and rebuild the day wheel; e.g. the 31st moved to a 30-day month becomes the
			// 30th.
			if (wheel == yearWheel || wheel == monthWheel) {
				fillWheels();
			}
			if (editingEnd) {
				endSelected = true;
			}
		}
	};

	/**
	 * Converts both dates to the other calendar through their Gregorian day.
	 */
	private void switchCalendar(boolean toSolar) {
		// Already in the requested calendar: nothing to convert, so no date is converted twice.
		if ((bean.isNormal == 1) == toSolar) {
			return;
		}
		int[][] dates = { { bean.s_year, bean.s_month, bean.s_date }, { bean.e_year, bean.e_month, bean.e_date } };
		for (int[] d : dates) {
			// Only the dates change; hours and minutes stay as they are.
			long[] r = toSolar ? lunarManager.nongliToGongli(d[0], d[1], d[2], false) : lunarManager.calGongliToNongli(d[0], d[1], d[2]);
			d[0] = (int) r[0];
			d[1] = (int) r[1];
			d[2] = (int) r[2];
		}
		bean.s_year = dates[0][0];
		bean.s_month = dates[0][1];
		bean.s_date = dates[0][2];
		bean.e_year = dates[1][0];
		bean.e_month = dates[1][1];
		bean.e_date = dates[1][2];
		// isNormal changes before fillWheels so daysIn and the adapters use the new calendar.
		bean.isNormal = toSolar ? 1 : 0;
		fillWheels();
	}

	private long millis(int year, int month, int date, int hour, int minute) {
		// Lunar dates are turned into Gregorian ones so both moments compare in real time.
		if (bean.isNormal == 0) {
			long[] g = lunarManager.nongliToGongli(year, month, date, false);
			year = (int) g[0];
			month = (int) g[1];
			date = (int) g[2];
		}
		Calendar c = Calendar.getInstance();
		c.clear();
		// With all day on only the dates are compared.
		c.set(year, month - 1, date, bean.isAllDayTask ? 0 : hour, bean.isAllDayTask ? 0 : minute);
		return c.getTimeInMillis();
	}

	@Override
	public void onClick(View v) {
		if (v == startTab) {
			showTab(false);
		} else if (v == endTab) {
			showTab(true);
		} else if (v == cancelButton) {
			dismiss(true);
		} else if (v == okButton) {
			// an end before the start moves to one hour after the start
			if (endSelected && millis(bean.e_year, bean.e_month, bean.e_date, bean.e_hour, bean.e_minute)
					< millis(bean.s_year, bean.s_month, bean.s_date, bean.s_hour, bean.s_minute)) {
				// The end moves to the start day one hour later, capped at hour 23, so a start at
				// 23:30 gets an end of 23:30 on the same day.
				bean.e_year = bean.s_year;
				bean.e_month = bean.s_month;
				bean.e_date = bean.s_date;
				bean.e_hour = Math.min(23, bean.s_hour + 1);
				bean.e_minute = bean.s_minute;
			}
			Intent intent = new Intent();
			// The extras carry the bean as JSON and whether an end was chosen.
			intent.putExtra("returnMsg", bean.beanToString());
			intent.putExtra("isEndDateTimeSelected", endSelected);
			// OK does not hide the panel; without a listener it only leaves the bean edited.
			if (resultListener != null) {
				resultListener.onResult(1, intent);
			}
		}
	}
}
