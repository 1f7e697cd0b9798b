/*
 * Inflates loading_bottom_progress into this layout and starts the same two clock-hand animations
 * as LoadingView. It keeps dialogView so that callers can restyle it or reach its inner fl_main
 * and rl_main views. Unlike LoadingView, it reads no styled attributes, so its tip text starts as
 * whatever the layout holds.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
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

public class LoadingViewBottom extends LinearLayout {
	TextView tipText;
	private RelativeLayout mainFrame;
	public LinearLayout dialogView;

	/**
	 * Lets the view be created in code; init ignores attrs, so the null does not matter.
	 */
	public LoadingViewBottom(Context context) {
		super(context, null);
		init(context, null);
	}


	public LoadingViewBottom(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {

		View view = LayoutInflater.from(context).inflate(R.layout.loading_bottom_progress, null);
		dialogView = view.findViewById(R.id.dialog_view);
		ImageView iv_min = view.findViewById(R.id.iv_min);
		ImageView iv_hour = view.findViewById(R.id.iv_hour);
		tipText = view.findViewById(R.id.tipTextView);
		Animation alpha_min = AnimationUtils.loadAnimation(context, R.anim.loading_clock_min);
		Animation alpha_hour = AnimationUtils.loadAnimation(context, R.anim.loading_clock_hour);
		iv_min.startAnimation(alpha_min);
		iv_hour.startAnimation(alpha_hour);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Looks up fl_main inside dialogView on the first call and caches it. visible takes a View
	 * visibility constant such as View.GONE.
	 */
	public void setControlVisible(int visible) {
		if (mainFrame == null) {
			mainFrame = dialogView.findViewById(R.id.fl_main);
		}
		mainFrame.setVisibility(visible);
	}

	/**
	 * Finds rl_main again on every call rather than caching it, and returns null if dialogView has
	 * no such child.
	 */
	public View getControlVisiableVG() {
		return dialogView.findViewById(R.id.rl_main);
	}

	/**
	 * The background goes on dialogView, the inflated container, rather than on this view.
	 */
	public void setBackground(int resid) {
		dialogView.setBackgroundResource(resid);
	}

	public void setText(String text) {
		tipText.setText(text);
	}

	public void setTextColor(int color) {
		tipText.setTextColor(color);
	}

}
