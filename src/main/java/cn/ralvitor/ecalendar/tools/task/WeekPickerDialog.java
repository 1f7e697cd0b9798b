/*
 * Shows a caller-owned list of EditTaskWeekBean rows through the inner WeekAdapter, which reads
 * that list on every draw. The caller hands in the list and a row listener, changes the items
 * itself and calls refreshList so the check boxes follow. The OK and cancel buttons only forward
 * clicks to the caller's listeners.
 */
package cn.ralvitor.ecalendar.tools.task;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EditTaskWeekBean;
import cn.weather.cool.R;

import java.util.ArrayList;

/**
 * A list of weekdays with a check box each, and OK / cancel buttons (ids btn_week_ok and
 * btn_week_cancel). The caller owns the items: a row click goes to its listener, which toggles
 * the item and calls refreshList.
 */
public class WeekPickerDialog extends Dialog {
	private final ListView listView;
	private final Button okButton;
	private final Button cancelButton;
	/**
	 * Starts empty so the adapter works before setWeekItems is called.
	 */
	private ArrayList<EditTaskWeekBean> items = new ArrayList<EditTaskWeekBean>();
	private final WeekAdapter adapter = new WeekAdapter();

	public WeekPickerDialog(Context context) {
		super(context, R.style.Theme_CustomDialog);
		// The no-title feature must be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_week_picker);
		listView = (ListView) findViewById(R.id.list_week);
		okButton = (Button) findViewById(R.id.btn_week_ok);
		cancelButton = (Button) findViewById(R.id.btn_week_cancel);
		listView.setAdapter(adapter);
	}

	public void setWeekItems(ArrayList<EditTaskWeekBean> items, AdapterView.OnItemClickListener listener) {
		// The list is kept by reference, so the caller's later changes show after refreshList.
		this.items = items;
		listView.setOnItemClickListener(listener);
		adapter.notifyDataSetChanged();
	}

	public void setOkListener(View.OnClickListener listener) {
		okButton.setOnClickListener(listener);
	}

	public void setCancelListener(View.OnClickListener listener) {
		cancelButton.setOnClickListener(listener);
	}

	public void refreshList() {
		adapter.notifyDataSetChanged();
	}

	private class WeekAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are plain positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; the name and the check state are both set every time, so a
			// reused row never keeps another day's state.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.dialog_week_picker_item, parent, false);
			}
			EditTaskWeekBean item = items.get(position);
			((TextView) convertView.findViewById(R.id.text_week_name)).setText(item.name);
			((CheckBox) convertView.findViewById(R.id.cb_week)).setChecked(item.isChecked);
			return convertView;
		}
	}
}
