/*
 * Shows two cyclic wheels for hour and minute and reports each change through
 * OnTimeChangedListener. setTime must be called before the view is created, because initViews
 * reads hour and minute to place the wheels. When the device uses 12 hour time, the hour wheel
 * holds 1 to 12 and its left label shows AM or PM. initViews converts the stored hour into that
 * form, and the wheel listeners convert it back to 0 to 23 before reporting.
 */
package cn.ralvitor.ecalendar.tools.picker;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.ralvitor.ecalendar.common.BaseFragment;
import cn.ralvitor.ecalendar.tools.wheel.NumericWheelAdapter;
import cn.ralvitor.ecalendar.tools.wheel.OnWheelChangedListener;
import cn.ralvitor.ecalendar.tools.wheel.WheelView;
import cn.weather.cool.R;

public class HourMinuteFragment extends BaseFragment {
	private View rootView;
	private Context context;
	private WheelView hourWheel;// 小时
	private WheelView minuteWheel;// 分钟
	private CharSequence label;
	private int hour, minute; 
	private String amLabel = "", pmLabel = "";
	private boolean is24Hour = true;// true为24小时制 false为12小时制
	private OnTimeChangedListener listener;

	/**
	 * The label goes into the arguments and is read back in onCreate.
	 */
	public static HourMinuteFragment newInstance(CharSequence label) {
		HourMinuteFragment fragment = new HourMinuteFragment();
		Bundle args = new Bundle();
		args.putCharSequence("label", label);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Needs rootView and context, so it runs only from onCreateView.
	 */
	private void initViews() {
		amLabel = context.getString(R.string.am);
		pmLabel = context.getString(R.string.pm);
		is24Hour = DateFormat.is24HourFormat(context);
		hourWheel = (WheelView) rootView.findViewById(R.id.wv_newst_hour);
		hourWheel.setCyclic(true);
		hourWheel.disableTextLimit();
		hourWheel.is24Hour = is24Hour;
		if (is24Hour) {
			hourWheel.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
		} else {
			hourWheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
			// Turns a 0 to 23 hour into a 12 hour value plus a label: 0 gives 12 AM, 15 gives 3
			// PM, and 12 gives 0 and then 12 PM.
			if (12 - hour > 0) {
				if (hour == 0) {
					hour = 12;
				}
				hourWheel.setLeftLabel(amLabel);
			} else {
				hour = Math.abs(12 - hour);
				if (hour == 0) {
					hour = 12;
				}
				hourWheel.setLeftLabel(pmLabel);
			}
		}
		hourWheel.setVisibleItems(3);
		// The 12 hour adapter starts at 1, so hour 3 sits at item 2, while the 24 hour adapter
		// maps hour to item directly.
		hourWheel.setCurrentItem(is24Hour ? hour : hour - 1);
		minuteWheel = (WheelView) rootView.findViewById(R.id.wv_newst_min);
		minuteWheel.setCyclic(true);
		minuteWheel.setVisibleItems(3);
		minuteWheel.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		if (is24Hour) {
			hourWheel.setLabel(context.getString(R.string.shijian_shi));
			minuteWheel.setLabel(context.getString(R.string.shijian_fen));
		}
		minuteWheel.setCurrentItem(minute);
		// Listeners are attached only after the initial positions are set, so that positioning is
		// not reported through them.
		bindListeners();
	}

	private void bindListeners() {
		OnWheelChangedListener hourListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!is24Hour) {
					// The wheel index is one less than the displayed hour. Under PM, 12 stays 12
					// and 3 becomes 15. Under AM, 12 becomes 0 and the others stay as they are.
					newValue += 1;
					if (hourWheel.isScrolling()) {
						if (!amLabel.equals(hourWheel.getLeftLabel())) {
							hour = (newValue == 12) ? newValue : newValue + 12;
						} else {
							if ((newValue + 12) != 24) {
								hour = newValue;
							} else {
								hour = 0;
							}
						}
					} else {
						if (!amLabel.equals(hourWheel.getLeftLabel())) {
							hour = (newValue == 12) ? newValue : newValue + 12;
						} else {
							if ((newValue + 12) != 24) {
								hour = newValue;
							} else {
								hour = 0;
							}
						}
					}
				} else {
					hour = newValue;
				}
				if (listener != null) {
					listener.onTimeChanged(hour, minute);
				}
			}
		};
		OnWheelChangedListener minuteListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				minute = newValue;
				if (listener != null) {
					int reportedHour = hour;
					// hour may still hold the 12 hour value set by initViews. Under PM a value
					// below 12 therefore gets 12 added, so 3 is reported as 15. Under AM 12 is
					// reported as 0.
					if (!is24Hour) {
						if (pmLabel.equals(hourWheel.getLeftLabel())) {
							reportedHour = hour < 12 ? (hour + 12) : hour;
							if (reportedHour >= 24) {
								reportedHour = 0;
							}
						} else if (hour == 12) {
							reportedHour = 0;
						}
					}
					listener.onTimeChanged(reportedHour, minute);
				}
			}
		};
		hourWheel.addChangedListener(hourListener);
		minuteWheel.addChangedListener(minuteListener);
	}

	/**
	 * Only stores the values; they take effect when onCreateView calls initViews. hour is read as
	 * 0 to 23 and minute as a wheel index from 0 to 59.
	 */
	public void setTime(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
	}

	public void setListener(OnTimeChangedListener listener) {
		this.listener = listener;
	}

	public interface OnTimeChangedListener {
		void onTimeChanged(int hour, int minute); 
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
		rootView = inflater.inflate(R.layout.fragment_hour_minute, parent, false);
		// The application context is used only for strings and the 24 hour setting.
		context = getActivity().getApplicationContext();
		initViews();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
