package cn.ralvitor.ecalendar.common;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.weather.cool.R;

/**
 * The app's confirm dialog: an optional title, a message, a cancel button and a positive button.
 * The cancel button is there from the start (it only closes the dialog) unless
 * setHasCancelButton(false); the positive button shows once it is set. A button click runs its
 * listener and then closes the dialog, unless setAutoDismiss(false).
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {
	private View contentView;
	private TextView titleView;
	private TextView messageView;
	private Button positiveButton;
	private Button negativeButton;
	private View.OnClickListener positiveListener;
	private View.OnClickListener negativeListener;
	private boolean autoDismiss = true;

	public ConfirmDialog(Context context) {
		super(context, R.style.no_background_dialog);
		contentView = LayoutInflater.from(context).inflate(R.layout.notice_data_dialog, null);
		titleView = contentView.findViewById(R.id.textView1);
		titleView.setVisibility(View.GONE);
		messageView = contentView.findViewById(R.id.textView2);
		contentView.findViewById(R.id.ckb_notice_dialog_layout).setVisibility(View.GONE);
		positiveButton = contentView.findViewById(R.id.button1);
		positiveButton.setVisibility(View.GONE);
		positiveButton.setOnClickListener(this);
		negativeButton = contentView.findViewById(R.id.button2);
		negativeButton.setText(R.string.btn_cancel);
		negativeButton.setOnClickListener(this);
		int width = context.getResources().getDisplayMetrics().widthPixels * 17 / 20;
		setContentView(contentView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
		titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getContext().getString(titleId));
	}

	public void setMessage(CharSequence message) {
		messageView.setText(message);
	}

	public void setMessage(int messageId) {
		messageView.setText(messageId);
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		positiveButton.setText(text);
		positiveButton.setVisibility(View.VISIBLE);
		positiveListener = listener;
	}

	public void setPositiveButton(int textId, View.OnClickListener listener) {
		setPositiveButton(getContext().getString(textId), listener);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		negativeButton.setText(text);
		negativeButton.setVisibility(View.VISIBLE);
		negativeListener = listener;
	}

	public void setNegativeButton(int textId, View.OnClickListener listener) {
		setNegativeButton(getContext().getString(textId), listener);
	}

	public void setHasCancelButton(boolean hasCancel) {
		negativeButton.setVisibility(hasCancel ? View.VISIBLE : View.GONE);
	}

	/** With false, the buttons run their listeners and leave the dialog open. */
	public void setAutoDismiss(boolean autoDismiss) {
		this.autoDismiss = autoDismiss;
	}

	public TextView getMessageView() {
		return messageView;
	}

	/** The dialog's root view (holds the ckb_notice_dialog_* checkbox row, hidden here). */
	public View getContentView() {
		return contentView;
	}

	@Override
	public void onClick(View v) {
		View.OnClickListener listener = v == positiveButton ? positiveListener : negativeListener;
		if (listener != null) {
			listener.onClick(v);
		}
		if (autoDismiss) {
			dismiss();
		}
	}
}
