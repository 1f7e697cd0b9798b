/*
 * Shows a borderless single-choice list dialog whose rows show strings and mark one selected row
 * with a check icon. showList copies the given strings, binds the inner adapter to the list inside
 * the layout inflated by the constructor, attaches the caller's click listener and sets that
 * layout as the content. The adapter reads the dialog's items and selectedIndex fields directly,
 * so both are updated before it is notified. Touch events that reach the dialog itself cancel it.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.weather.cool.R;

import java.util.ArrayList;

public class ChoiceDialog extends Dialog {

	private LayoutInflater inflater;
	private ChoiceAdapter adapter;
	public ArrayList<String> items = new ArrayList<String>();
	public int selectedIndex = 0;
	public ListView listView;
	private Context context;
	private View view;

	public ChoiceDialog(Context context) {
		super(context, R.style.no_background_dialog);
		this.context = context;
		inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.list_dialog_main, null);
	}

	public void showList(String[] args, AdapterView.OnItemClickListener listener,
			int selectedIndex) {
		// A fresh list replaces the old one; the adapter reads this field rather than holding its
		// own copy, so the refresh below shows the new strings.
		items = new ArrayList<String>();
		this.selectedIndex = selectedIndex;
		for (int i = 0; i < args.length; i++) {
			items.add(args[i]);
		}

		listView = (ListView) view.findViewById(R.id.listView);
		// The adapter is created and attached only on the first call; later calls reuse it and
		// just refresh it.
		if (adapter == null) {
			adapter = new ChoiceAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		listView.setOnItemClickListener(listener);
		setContentView(view);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		cancel();
		return super.onTouchEvent(event);
	}

	class ChoiceAdapter extends BaseAdapter {

		LayoutInflater inflater;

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			inflater = LayoutInflater.from(context);
			ChoiceViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_dialog_setting,
						null);
				holder = new ChoiceViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.textView_0);
				holder.checkIcon = (ImageView) convertView
						.findViewById(R.id.imageview_ok);
				convertView.setTag(holder);
			} else {
				holder = (ChoiceViewHolder) convertView.getTag();
			}

			holder.title.setText(items.get(position));
			// Only the row whose position equals selectedIndex shows the check; an index outside 0
			// to count-1, such as -1, marks no row.
			holder.checkIcon
					.setVisibility(selectedIndex == position ? View.VISIBLE
							: View.GONE);
			return convertView;
		}

	}

	class ChoiceViewHolder {
		TextView title;
		ImageView checkIcon;
	}

}
