/*
 * A bottom dialog as wide as the screen that lists string items and marks the one equal to a given
 * TextView's current text. Tapping a row passes its position to the registered
 * OnItemChosenListener and dismisses the dialog. setListener must be called before any row is
 * tapped, because the click handler calls the listener without a check.
 */
package cn.ralvitor.ecalendar.tools.mc;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.weather.cool.R;

public class NumberChooseDialog extends Dialog {
	private Context context;
	private String[] items;

	private LinearLayout contentLayout;
	private ListView listView;
	private TextView selectedText;
	private int selectedIndex;

	private OnItemChosenListener listener;

	public NumberChooseDialog(Context context, String[] numbers, TextView textView) {
		super(context, R.style.no_background_dialog);

		this.context = context;
		this.items = numbers;
		selectedText = textView;

		contentLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.choose_number_dialog, null);
		listView = (ListView) contentLayout.findViewById(R.id.lv_chose);
		listView.setAdapter(new NumberAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemSelected(position);
				dismiss();
			}
		});

		DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(dm.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
		contentLayout.setLayoutParams(params);

		setContentView(contentLayout);
	}

	/**
	 * Scrolls the list to the item matching the TextView's text. If nothing matches, selectedIndex
	 * keeps its previous value, 0 at first.
	 */
	public void syncSelection() {
		for (int i = 0; i < items.length; i++) {
			if (items[i].contentEquals(selectedText.getText())) {
				selectedIndex = i;
				break;
			}
		}

		listView.setSelection(selectedIndex);
	}

	private class NumberAdapter extends BaseAdapter {

		@Override public int getCount() {
			return items.length;
		}

		@Override public Object getItem(int position) {
			return items[position];
		}

		@Override public long getItemId(int position) {
			return position;
		}

		private ViewHolder holder;

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.choose_number_item, null);
				holder = new ViewHolder();
				holder.numberText = (TextView) convertView.findViewById(R.id.tv_number);
				holder.selectIcon = (ImageView) convertView.findViewById(R.id.radioButton_select);
				holder.bottomLine = (ImageView) convertView.findViewById(R.id.img_bom_line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.numberText.setText(items[position]);
			// The check mark is worked out on each bind from the TextView's current text, so it
			// follows changes made while the dialog is closed. An item that matches nothing shows
			// the transparent colour instead.
			holder.selectIcon.setImageResource(items[position].contentEquals(selectedText.getText()) ? R.drawable.selected_setting : R.color.trans);
			// The last row hides its divider.
			holder.bottomLine.setVisibility(position == items.length - 1 ? View.GONE : View.VISIBLE);

			return convertView;
		}

		class ViewHolder {
			public TextView numberText;
			public ImageView selectIcon;
			public ImageView bottomLine;
		}
	}

	public void setListener(OnItemChosenListener listener) {
		this.listener = listener;
	}

	public interface OnItemChosenListener {
		void onItemSelected(int position);
	}
}
