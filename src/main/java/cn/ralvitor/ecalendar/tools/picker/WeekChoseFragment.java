/*
 * Lets the user pick a repeat cycle on one wheel and then, depending on the cycle, an interval on
 * a second wheel or a set of weekdays on buttons. setState supplies the starting cycle type,
 * interval and days, and must run before the view is created. Wheel item 3 stands for cycle type
 * 7, so initViews and the cycle listener translate between them. updateWheels reconfigures the
 * second wheel or shows the button row for the chosen type. Each change goes to
 * OnWeekChangedListener as a pair: the interval wheel index, or for button clicks the days packed
 * by encodeDays.
 */
package cn.ralvitor.ecalendar.tools.picker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.common.BaseFragment;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.wheel.ArrayWheelAdapter;
import cn.ralvitor.ecalendar.tools.wheel.NumericWheelAdapter;
import cn.ralvitor.ecalendar.tools.wheel.OnWheelChangedListener;
import cn.ralvitor.ecalendar.tools.wheel.WheelView;
import cn.weather.cool.R;

public class WeekChoseFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Index 0 is Monday through index 6 Sunday, matching the buttons in updateDayButtons; Monday
	 * to Friday start selected.
	 */
	public boolean[] selectedDays = { true, true, true, true, true, false, false };
	private Context context;
	private View rootView;
	private Button mondayButton, tuesdayButton, wednesdayButton, thursdayButton, fridayButton, saturdayButton, sundayButton, allButton;
	private LinearLayout weekLayout;// 显示button的布局
	private CharSequence label;
	/**
	 * Cycle wheel item 3 is stored as 7, so type 3 arrives only through setState.
	 */
	private int cycleType;
	/**
	 * The interval wheel index, not the displayed number: for type 2, index 0 shows "01".
	 */
	private int intervalValue;
	private String[] cycleNames;
	private String[] weekNames;
	private WheelView cycleWheel;// 重复周期选择
	private WheelView intervalWheel;// 周期间隔选择
	private OnWeekChangedListener listener;
	private boolean initialized = true;
	private Drawable normalDrawable;
	private Drawable selectedDrawable;

	/**
	 * Builds one character per day, Monday first, so Monday to Friday selected gives "1111100".
	 * The int comes from CommonUtils.binaryStringToInt.
	 */
	private int encodeDays(boolean[] days) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < days.length; i++) {
			sb.append(days[i] ? "1" : "0");
		}

		return CommonUtils.binaryStringToInt(sb.toString());
	}

	public static WeekChoseFragment newInstance(CharSequence label) {
		WeekChoseFragment fragment = new WeekChoseFragment();
		Bundle args = new Bundle();
		args.putCharSequence("label", label);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Needs context and rootView from onCreateView, and the state from setState.
	 */
	private void initViews() {
		cycleNames = context.getResources().getStringArray(R.array.noticeCycles2);
		weekNames = context.getResources().getStringArray(R.array.zhouX2);
		selectedDrawable = getResources().getDrawable(R.drawable.alarm_week_sel);
		normalDrawable = getResources().getDrawable(R.drawable.button_bg);
		weekLayout = (LinearLayout) rootView.findViewById(R.id.ll_fragment_week_chose);
		mondayButton = (Button) rootView.findViewById(R.id.rbt_fragment_chose_monday);
		mondayButton.setOnClickListener(this);
		tuesdayButton = (Button) rootView.findViewById(R.id.rbt_fragment_chose_tuesday);
		tuesdayButton.setOnClickListener(this);
		wednesdayButton = (Button) rootView.findViewById(R.id.rbt_fragment_chose_wednesday);
		wednesdayButton.setOnClickListener(this);
		thursdayButton = (Button) rootView.findViewById(R.id.rbt_fragment_chose_thursday);
		thursdayButton.setOnClickListener(this);
		fridayButton = (Button) rootView.findViewById(R.id.rbt_fragment_chose_friday);
		fridayButton.setOnClickListener(this);
		saturdayButton = (Button) rootView.findViewById(R.id.rbt_fragment_chose_saturday);
		saturdayButton.setOnClickListener(this);
		sundayButton = (Button) rootView.findViewById(R.id.rbt_fragment_chose_sunday);
		sundayButton.setOnClickListener(this);
		allButton = (Button) rootView.findViewById(R.id.rbt_fragment_chose_all);
		allButton.setOnClickListener(this);
		cycleWheel = (WheelView) rootView.findViewById(R.id.wv_newst_hour);
		cycleWheel.setAdapter(new ArrayWheelAdapter<String>(cycleNames));
		cycleWheel.setCyclic(true);
		cycleWheel.setVisibleItems(3);
		// Cycle type 7 lives at wheel item 3, so it is mapped back here. The cycle wheel listener
		// maps item 3 to 7.
		cycleWheel.setCurrentItem(cycleType);
		if (cycleType == 7) {
			cycleWheel.setCurrentItem(3);
		}
		intervalWheel = (WheelView) rootView.findViewById(R.id.wv_newst_min);
		intervalWheel.setVisibleItems(3);
		intervalWheel.setItemsCenter(true);
		intervalWheel.setCyclic(true);
		// Starts at 0; updateWheels moves it to intervalValue for each type that shows the wheel.
		intervalWheel.setCurrentItem(0);
		// The cycle listener is attached after the cycle wheel is positioned, so the starting type
		// is not reported through it.
		bindCycleListener();
		updateWheels(cycleType);
	}

	/**
	 * Each branch sets which of the interval wheel and the day buttons is visible. The visible
	 * wheel gets its own range and labels and is placed at intervalValue.
	 */
	private void updateWheels(int cycleType) {
		// Types 0 and 1 take no interval, so both controls are hidden.
		if (cycleType == 0 || cycleType == 1) {
			intervalWheel.setVisibility(View.GONE);
			weekLayout.setVisibility(View.GONE);
		} else if (cycleType == 2) {
			intervalWheel.setVisibility(View.VISIBLE);
			weekLayout.setVisibility(View.GONE);
			intervalWheel.setCyclic(true);
			// Months from 1 to 12, so index 0 shows "01".
			intervalWheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
			intervalWheel.setLabel(context.getString(R.string.interval_somemonth));
			intervalWheel.setLeftLabel(context.getResources().getString(R.string.interval_every));
			intervalWheel.setCurrentItem(intervalValue);
		} else if (cycleType == 3) {
			intervalWheel.setVisibility(View.VISIBLE);
			weekLayout.setVisibility(View.GONE);
			intervalWheel.setAdapter(new ArrayWheelAdapter<String>(weekNames));
			intervalWheel.setLeftLabel(context.getResources().getString(R.string.interval_every));
			intervalWheel.setLabel("");
			intervalWheel.setCurrentItem(intervalValue);
		} else if (cycleType == 4) {
			intervalWheel.setVisibility(View.VISIBLE);
			weekLayout.setVisibility(View.GONE);
			// Days from 1 to 30.
			intervalWheel.setAdapter(new NumericWheelAdapter(1, 30, "%02d"));
			intervalWheel.setLabel(context.getString(R.string.day));
			intervalWheel.setLeftLabel(context.getResources().getString(R.string.interval_every));
			intervalWheel.setCurrentItem(intervalValue);
		} else if (cycleType == 5) {
			intervalWheel.setVisibility(View.GONE);
			weekLayout.setVisibility(View.VISIBLE);
			// Type 5 uses the day buttons instead of the wheel; their highlights are refreshed
			// from selectedDays.
			updateDayButtons();
		} else if (cycleType == 7) {// 周单独处理
			intervalWheel.setVisibility(View.VISIBLE);
			weekLayout.setVisibility(View.GONE);
			// Weeks from 1 to 53.
			intervalWheel.setAdapter(new NumericWheelAdapter(1, 53, "%02d"));
			intervalWheel.setLeftLabel(context.getResources().getString(R.string.interval_every));
			intervalWheel.setLabel(context.getString(R.string.week));
			intervalWheel.setCurrentItem(intervalValue);
		}
		OnWheelChangedListener changeListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				intervalValue = newValue;
				if (listener != null) {
					// Reads the field, not the parameter, so the type reported is the one current
					// when the wheel moves.
					listener.onWeekChanged(WeekChoseFragment.this.cycleType, intervalValue);
				}
			}
		};
		intervalWheel.addChangedListener(changeListener);
	}

	private void bindCycleListener() {
		OnWheelChangedListener changeListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (newValue == 3) {// 单独处理每周的显示
					cycleType = 7;
				} else {
					cycleType = newValue;
				}
				// updateWheels uses the translated type, so item 3 shows the week interval wheel.
				updateWheels(cycleType);
				if (listener != null) {
					listener.onWeekChanged(cycleType, intervalValue);
				}
			}
		};
		cycleWheel.addChangedListener(changeListener);
	}

	/**
	 * When all seven days are on, the All button is highlighted too. Otherwise All is drawn normal
	 * and each day button follows its own flag.
	 */
	private void updateDayButtons() {
		boolean all = true;
		for (int i = 0; i < selectedDays.length; i++) {
			if (!selectedDays[i]) {
				all = false;
			}
		}
		if (all) {
			mondayButton.setBackgroundDrawable(selectedDrawable);
			tuesdayButton.setBackgroundDrawable(selectedDrawable);
			wednesdayButton.setBackgroundDrawable(selectedDrawable);
			thursdayButton.setBackgroundDrawable(selectedDrawable);
			fridayButton.setBackgroundDrawable(selectedDrawable);
			saturdayButton.setBackgroundDrawable(selectedDrawable);
			sundayButton.setBackgroundDrawable(selectedDrawable);
			allButton.setBackgroundDrawable(selectedDrawable);
			return;
		}
		allButton.setBackgroundDrawable(normalDrawable);
		for (int i = 0; i < selectedDays.length; i++) {
			if (i == 0) {
				mondayButton.setBackgroundDrawable(selectedDays[i] ? selectedDrawable : normalDrawable);
			} else if (i == 1) {
				tuesdayButton.setBackgroundDrawable(selectedDays[i] ? selectedDrawable : normalDrawable);
			} else if (i == 2) {
				wednesdayButton.setBackgroundDrawable(selectedDays[i] ? selectedDrawable : normalDrawable);
			} else if (i == 3) {
				thursdayButton.setBackgroundDrawable(selectedDays[i] ? selectedDrawable : normalDrawable);
			} else if (i == 4) {
				fridayButton.setBackgroundDrawable(selectedDays[i] ? selectedDrawable : normalDrawable);
			} else if (i == 5) {
				saturdayButton.setBackgroundDrawable(selectedDays[i] ? selectedDrawable : normalDrawable);
			} else if (i == 6) {
				sundayButton.setBackgroundDrawable(selectedDays[i] ? selectedDrawable : normalDrawable);
			}
		}
	}

	/**
	 * A null days array keeps the current one. A non-null array is kept as given, so later clicks
	 * change the caller's array.
	 */
	public void setState(int type, int interval, boolean[] days) {
		cycleType = type;
		intervalValue = interval;
		if (days != null) {
			selectedDays = days;
		}
	}

	public void setListener(OnWeekChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * A weekday button flips its own flag. All turns every day off when all seven are on, and
	 * otherwise turns them all on. With Monday to Friday selected, All selects all seven, and a
	 * second press clears them. Each click refreshes the buttons and reports the packed days
	 * rather than the interval.
	 */
	@Override
	public void onClick(View v) {
		// The type is read once and reported unchanged; clicks never alter it.
		int type = cycleType;
		boolean allSelected;
		switch (v.getId()) {
		case R.id.rbt_fragment_chose_monday:
			if (selectedDays[0]) {
				selectedDays[0] = false;
			} else {
				selectedDays[0] = true;
			}
			updateDayButtons();
			if (listener != null) {
				listener.onWeekChanged(type, encodeDays(selectedDays));
			}
			break;
		case R.id.rbt_fragment_chose_tuesday:
			if (selectedDays[1]) {
				selectedDays[1] = false;
			} else {
				selectedDays[1] = true;
			}
			updateDayButtons();
			if (listener != null) {
				listener.onWeekChanged(type, encodeDays(selectedDays));
			}
			break;
		case R.id.rbt_fragment_chose_wednesday:
			if (selectedDays[2]) {
				selectedDays[2] = false;
			} else {
				selectedDays[2] = true;
			}
			updateDayButtons();
			if (listener != null) {
				listener.onWeekChanged(type, encodeDays(selectedDays));
			}
			break;
		case R.id.rbt_fragment_chose_thursday:
			if (selectedDays[3]) {
				selectedDays[3] = false;
			} else {
				selectedDays[3] = true;
			}
			updateDayButtons();
			if (listener != null) {
				listener.onWeekChanged(type, encodeDays(selectedDays));
			}
			break;
		case R.id.rbt_fragment_chose_friday:
			if (selectedDays[4]) {
				selectedDays[4] = false;
			} else {
				selectedDays[4] = true;
			}
			updateDayButtons();
			if (listener != null) {
				listener.onWeekChanged(type, encodeDays(selectedDays));
			}
			break;
		case R.id.rbt_fragment_chose_saturday:
			if (selectedDays[5]) {
				selectedDays[5] = false;
			} else {
				selectedDays[5] = true;
			}
			updateDayButtons();
			if (listener != null) {
				listener.onWeekChanged(type, encodeDays(selectedDays));
			}
			break;
		case R.id.rbt_fragment_chose_sunday:
			if (selectedDays[6]) {
				selectedDays[6] = false;
			} else {
				selectedDays[6] = true;
			}
			updateDayButtons();
			if (listener != null) {
				listener.onWeekChanged(type, encodeDays(selectedDays));
			}
			break;
		case R.id.rbt_fragment_chose_all:
			allSelected = true;
			for (int i = 0; i < selectedDays.length; i++) {
				if (!selectedDays[i]) {
					allSelected = false;
				}
			}
			if (allSelected) {
				for (int i = 0; i < selectedDays.length; i++) {
					selectedDays[i] = false;
				}
			} else {
				for (int i = 0; i < selectedDays.length; i++) {
					selectedDays[i] = true;
				}
			}
			updateDayButtons();
			if (listener != null) {
				listener.onWeekChanged(type, encodeDays(selectedDays));
			}
			break;
		}
	}

	public interface OnWeekChangedListener {
		void onWeekChanged(int cycleType, int intervalValue);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			label = args.getCharSequence("label");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_chose_cycle, parent, false);
		// The application context supplies the strings and arrays read in initViews and
		// updateWheels.
		context = getActivity().getApplicationContext();
		initViews();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
