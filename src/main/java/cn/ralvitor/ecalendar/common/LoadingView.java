/*
 * Builds a loading indicator by inflating simple_progress_dialog and filling this layout with it.
 * It starts the two clock-hand animations on iv_min and iv_hour. The tip text is set from the
 * view's styled attributes, and the setters restyle parts of the inflated view.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.weather.cool.R;

public class LoadingView extends LinearLayout {
	TextView tipText;
	RelativeLayout mainLayout;

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.LoadingView);

		View view = LayoutInflater.from(context).inflate(R.layout.simple_progress_dialog, null);
		mainLayout = view.findViewById(R.id.rl_main);
		ImageView iv_min = view.findViewById(R.id.iv_min);
		ImageView iv_hour = view.findViewById(R.id.iv_hour);
		tipText = view.findViewById(R.id.tipTextView);
		Animation alpha_min = AnimationUtils.loadAnimation(context, R.anim.loading_clock_min);
		Animation alpha_hour = AnimationUtils.loadAnimation(context, R.anim.loading_clock_hour);
		iv_min.startAnimation(alpha_min);
		iv_hour.startAnimation(alpha_hour);
		// Reads the first attribute of the LoadingView styleable as the initial tip text.
		tipText.setText(arr.getString(0));

		this.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		arr.recycle();
	}

	/**
	 * Overloads setBackground with a resource id and applies it to the inner rl_main layout, not
	 * to this view itself.
	 */
	public void setBackground(int resid) {
		mainLayout.setBackgroundResource(resid);
	}

	public void setText(String text) {
		tipText.setText(text);
	}

	public void setTextColor(int color) {
		tipText.setTextColor(color);
	}

}
