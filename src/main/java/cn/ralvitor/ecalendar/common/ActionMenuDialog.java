package cn.ralvitor.ecalendar.common;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import cn.weather.cool.R;

/**
 * Bottom menu shown on a long press of a calendar item. The listener gets 1 for share, 2 for
 * edit, 3 for delete and 4 for details; the listener closes the menu itself. Share and details
 * are always offered, edit and delete as setOptions says.
 */
public class ActionMenuDialog extends Dialog implements View.OnClickListener {

	public interface ActionMenuListener {
		void onMenuClick(int which);
	}

	private View editItem;
	private View deleteItem;
	private ActionMenuListener listener;

	public ActionMenuDialog(Context context) {
		super(context, R.style.no_background_bottom_in_dialog);
		View view = LayoutInflater.from(context).inflate(R.layout.action_menu_dialog, null);
		editItem = view.findViewById(R.id.tv_action_menu_edit);
		deleteItem = view.findViewById(R.id.tv_action_menu_delete);
		view.findViewById(R.id.tv_action_menu_share).setOnClickListener(this);
		editItem.setOnClickListener(this);
		deleteItem.setOnClickListener(this);
		view.findViewById(R.id.tv_action_menu_detail).setOnClickListener(this);
		view.findViewById(R.id.tv_action_menu_cancel).setOnClickListener(this);
		setContentView(view, new ViewGroup.LayoutParams(context.getResources().getDisplayMetrics().widthPixels,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = getWindow();
		if (window != null) {
			window.setGravity(Gravity.BOTTOM);
		}
		setCanceledOnTouchOutside(true);
	}

	/** Whether the edit and the delete entries are offered. */
	public void setOptions(boolean canEdit, boolean canDelete) {
		editItem.setVisibility(canEdit ? View.VISIBLE : View.GONE);
		deleteItem.setVisibility(canDelete ? View.VISIBLE : View.GONE);
	}

	public void setOnMenuClickListener(ActionMenuListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		int which;
		int id = v.getId();
		if (id == R.id.tv_action_menu_share) {
			which = 1;
		} else if (id == R.id.tv_action_menu_edit) {
			which = 2;
		} else if (id == R.id.tv_action_menu_delete) {
			which = 3;
		} else if (id == R.id.tv_action_menu_detail) {
			which = 4;
		} else {
			cancel();
			return;
		}
		if (listener != null) {
			listener.onMenuClick(which);
		} else {
			cancel();
		}
	}
}
