/*
 * Shows one cyclic wheel over the noticeCycles3 string array and reports the selected index as the
 * interval. The starting index comes from the arguments set by newInstance. initViews reports that
 * starting value at once, and the wheel reports each change, neither with a null check.
 * setListener must therefore be called before the view is created.
 */
package cn.ralvitor.ecalendar.tools.picker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.ralvitor.ecalendar.common.BaseFragment;
import cn.ralvitor.ecalendar.tools.wheel.ArrayWheelAdapter;
import cn.ralvitor.ecalendar.tools.wheel.OnWheelChangedListener;
import cn.ralvitor.ecalendar.tools.wheel.WheelView;
import cn.weather.cool.R;

public class IntervalFragment extends BaseFragment {
	private View rootView;
	/**
	 * An index into intervalNames, not a count; it is updated on every wheel change.
	 */
	public int interval;
	private String[] intervalNames;
	private WheelView intervalWheel;// 间隔周期选择
	private OnIntervalChangedListener listener;

	public static IntervalFragment newInstance(int interval) {
		IntervalFragment fragment = new IntervalFragment();
		Bundle args = new Bundle();
		args.putInt("interval", interval);
		fragment.setArguments(args);
		return fragment;
	}

	private void initViews() {
		intervalNames = getActivity().getApplicationContext().getResources().getStringArray(R.array.noticeCycles3);
		// Reports the starting interval before the wheel exists, so the listener sees a value even
		// if the user never scrolls.
		listener.onIntervalChanged(interval);
		intervalWheel = (WheelView) rootView.findViewById(R.id.wv_newst_date);
		intervalWheel.setAdapter(new ArrayWheelAdapter<String>(intervalNames));
		intervalWheel.setCyclic(true);
		intervalWheel.setVisibleItems(3);// 显示3条
		// The index must lie inside intervalNames for the wheel to show a name.
		intervalWheel.setCurrentItem(interval);
		bindListener();
	}

	private void bindListener() {
		OnWheelChangedListener changeListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				interval = newValue;
				listener.onIntervalChanged(interval);
			}
		};
		intervalWheel.addChangedListener(changeListener);
	}

	public void setListener(OnIntervalChangedListener listener) {
		this.listener = listener;
	}

	public interface OnIntervalChangedListener {
		void onIntervalChanged(int intervalValue);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// getInt gives 0 when the key is absent.
			interval = args.getInt("interval");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_date_interval, parent, false);
		initViews();
		return rootView;
	}
}
