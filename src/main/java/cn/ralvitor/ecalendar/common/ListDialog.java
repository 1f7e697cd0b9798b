/*
 * A borderless Dialog that shows an array of strings as a list and forwards row taps to the
 * caller's OnItemClickListener. The dialog dismisses itself after forwarding a tap. The list view
 * and its adapter are built once in the constructor from a copy of the array. Any touch that
 * reaches the dialog itself cancels it.
 */
package cn.ralvitor.ecalendar.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;

public class ListDialog extends Dialog {
	public ListView listView;
	public ArrayList<String> items = new ArrayList<String>();
	private Activity activity;
	private OnItemClickListener itemClickListener;

	/**
	 * Copies the array into items before building the list; an empty array gives an empty list.
	 */
	public ListDialog(Activity activity, final String[] lists,
			OnItemClickListener clickListener) {
		super(activity, R.style.no_background_dialog);
		this.activity = activity;
		this.itemClickListener = clickListener;
		items = new ArrayList<String>();
		for (int i = 0; i < lists.length; i++)
			items.add(lists[i]);

		initList();
	}

	private void initList() {
		listView = new ListView(activity);
		listView.setSelector(R.drawable.blank);
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setDividerHeight(0);
		listView.setBackgroundResource(R.drawable.white_cards_bg);
		ItemAdapter adapter = new ItemAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The dialog is dismissed after the listener runs, even when no listener was
				// given.
				if (itemClickListener != null)
					itemClickListener.onItemClick(parent, view, position, id);
				dismiss();
			}
		});

		// Width is AppConstants.screenWidth minus 80dp, and height fills the parent.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(AppConstants.screenWidth - CommonUtils.dipToPx(getContext(), 80.0f)),
				LinearLayout.LayoutParams.FILL_PARENT);
		setContentView(listView, params);
	}

	/**
	 * 每当点击弹出的对话框以外的部分的时候， 该对话框就会dismiss掉
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Cancels first, so a touch the list does not consume closes the dialog before the default
		// handling runs.
		this.cancel();
		return super.onTouchEvent(event);
	}

	class ItemAdapter extends BaseAdapter {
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

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and then reused through the ViewHolder stored as the view's
			// tag.
			inflater = LayoutInflater.from(activity);
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_dialog_item, null);
				holder = new ViewHolder();
				holder.text = convertView
						.findViewById(R.id.TextView01);
				holder.icon = convertView
						.findViewById(R.id.imageView1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text.setText(items.get(position));
			// The icon is hidden only on the last row, because position > size - 2 holds only at
			// size - 1. With three items, rows 0 and 1 show it and row 2 does not.
			holder.icon
					.setVisibility(position > items.size() - 2 ? View.GONE
							: View.VISIBLE);

			return convertView;
		}

	}

	class ViewHolder {
		TextView text;
		ImageView icon;
	}
}
