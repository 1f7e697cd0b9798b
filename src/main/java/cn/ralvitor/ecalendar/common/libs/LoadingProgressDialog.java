package cn.ralvitor.ecalendar.common.libs;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import cn.weather.cool.R;

/**
 * A modal "working…" dialog: the turning clock of the loading view with a line of text. It
 * cannot be cancelled by the user; the caller cancels it when the work ends.
 */
public class LoadingProgressDialog extends Dialog {
	private TextView tipText;
	private View minuteHand;
	private View hourHand;

	public LoadingProgressDialog(Context context) {
		super(context, R.style.no_background_dialog);
		View view = LayoutInflater.from(context).inflate(R.layout.simple_progress_dialog, null);
		tipText = view.findViewById(R.id.tipTextView);
		minuteHand = view.findViewById(R.id.iv_min);
		hourHand = view.findViewById(R.id.iv_hour);
		setContentView(view);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	public void setTipText(String tip) {
		tipText.setText(tip);
	}

	@Override
	public void show() {
		super.show();
		minuteHand.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.loading_clock_min));
		hourHand.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.loading_clock_hour));
	}
}
