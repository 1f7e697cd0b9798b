package cn.ralvitor.ecalendar.common;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

import cn.weather.cool.R;

/**
 * A dialog that asks for one line of text, or (picker mode 2) for a time of day.
 * <p>
 * OK calls onConfirm with the text, or in picker mode with today's date and the chosen time as
 * "yyyyMMddHHmm". The dialog then closes unless the listener set hasError to signal that the
 * input was refused (it is cleared before each onConfirm). Cancel calls onCancel; the delete
 * button, shown in picker mode, calls onDelete. Both then close the dialog.
 */
public class InputDialog extends Dialog implements View.OnClickListener {

	/** Set by a listener inside onConfirm to keep the dialog open. */
	public static boolean hasError = false;

	public static abstract class InputDialogListener {
		public abstract void onConfirm(String text);

		public void onCancel() {
		}

		public void onDelete() {
		}
	}

	private TextView titleView;
	private TextView tipView;
	private EditText editText;
	private TimePicker timePicker;
	private TextView errorView;
	private View deleteButton;
	private int pickerMode = 0;
	private InputDialogListener listener;

	public InputDialog(Context context) {
		super(context, R.style.no_background_dialog);
		View view = LayoutInflater.from(context).inflate(R.layout.input_dialog, null);
		titleView = view.findViewById(R.id.tv_input_dialog_title);
		tipView = view.findViewById(R.id.tv_input_dialog_tip);
		editText = view.findViewById(R.id.et_input_dialog);
		timePicker = view.findViewById(R.id.tp_input_dialog);
		timePicker.setIs24HourView(true);
		errorView = view.findViewById(R.id.tv_input_dialog_error);
		deleteButton = view.findViewById(R.id.btn_input_dialog_delete);
		deleteButton.setOnClickListener(this);
		view.findViewById(R.id.btn_input_dialog_cancel).setOnClickListener(this);
		view.findViewById(R.id.btn_input_dialog_ok).setOnClickListener(this);
		int width = context.getResources().getDisplayMetrics().widthPixels * 17 / 20;
		setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setListener(InputDialogListener listener) {
		this.listener = listener;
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

	/** The keyboard kind of the text field; 0 (TYPE_NULL) means plain text. */
	public void setInputType(int type) {
		editText.setInputType(type == InputType.TYPE_NULL ? InputType.TYPE_CLASS_TEXT : type);
	}

	/** 2 shows a time picker (with a delete button) instead of the text field; 0 the text field. */
	public void setPickerMode(int mode) {
		pickerMode = mode;
		boolean time = mode == 2;
		timePicker.setVisibility(time ? View.VISIBLE : View.GONE);
		deleteButton.setVisibility(time ? View.VISIBLE : View.GONE);
		editText.setVisibility(time ? View.GONE : View.VISIBLE);
	}

	@SuppressWarnings("deprecation")
	public void setTime(int hour, int minute) {
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
	}

	public void setText(String text) {
		editText.setText(text);
		if (text != null) {
			editText.setSelection(text.length());
		}
	}

	public void setTipText(String tip) {
		tipView.setText(tip);
		tipView.setVisibility(TextUtils.isEmpty(tip) ? View.GONE : View.VISIBLE);
	}

	public void showError(String error) {
		errorView.setText(error);
		errorView.setVisibility(View.VISIBLE);
	}

	/** Clears the text, the tip and the error, ready to be shown for a new question. */
	public void reset() {
		editText.setText("");
		setTipText("");
		errorView.setText("");
		errorView.setVisibility(View.GONE);
		hasError = false;
	}

	@SuppressWarnings("deprecation")
	private String currentValue() {
		if (pickerMode == 2) {
			Calendar now = Calendar.getInstance();
			return String.format(Locale.US, "%04d%02d%02d%02d%02d", now.get(Calendar.YEAR),
					now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), timePicker.getCurrentHour(),
					timePicker.getCurrentMinute());
		}
		return editText.getText().toString().trim();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_input_dialog_ok) {
			errorView.setVisibility(View.GONE);
			hasError = false;
			if (listener != null) {
				listener.onConfirm(currentValue());
			}
			if (!hasError) {
				dismiss();
			}
		} else if (id == R.id.btn_input_dialog_delete) {
			if (listener != null) {
				listener.onDelete();
			}
			dismiss();
		} else {
			if (listener != null) {
				listener.onCancel();
			}
			dismiss();
		}
	}
}
