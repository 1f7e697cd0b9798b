/*
 * Wraps an inflated sunrise layout. The constructor fixes the SunriseView at full width and 180dp
 * height with a background colour, getView returns the root for a parent to add, and setSunTimes
 * forwards the two time strings to the view.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

public class SunriseViewHolder {

	private View rootView;
	private SunriseView sunriseView;
	private Context context;

	public SunriseViewHolder(Context context) {
		super();
		this.context = context;
		rootView = LayoutInflater.from(this.context).inflate(R.layout.layout_weather_rise_view, null);
		sunriseView = (SunriseView) rootView.findViewById(R.id.sunriseView);
		sunriseView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				CommonUtils.dipToPx(context, 180.0F)));
		sunriseView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.black_5));
	}

	public View getView() {
		return rootView;
	}

	public void setSunTimes(String sunrise, String sunset) {
		// Skipped when the layout has no view with that id.
		if (sunriseView != null) {
			sunriseView.setTimes(sunrise, sunset);
		}
	}
}
