/*
 * Shows a list of string labels in a focusable dropdown PopupWindow. The constructor inflates the
 * layout, converts dp sizes to pixels, sizes the window to fit every label and binds an adapter
 * over a copy of the labels. Clicks go through a proxy that forwards to the caller's listener and
 * then closes the popup. show anchors the popup below a view, while showAt centres it horizontally
 * on a given x.
 */
package cn.ralvitor.ecalendar.common;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.weather.cool.R;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class MenuPopup {
	private Activity activity;
	private View contentView;
	private ListView listView;
	private PopupWindow popupWindow;
	private ArrayList<String> items = new ArrayList<String>();
	private MenuAdapter adapter;
	private AdapterView.OnItemClickListener itemClickListener;
	/**
	 * These are pixel values converted from 48dp and 8dp in the constructor, and they are used to
	 * size the window.
	 */
	private final int itemHeight, padding;
	private int popupWidth;
	private final int minMargin = 8;

	public MenuPopup(Activity activity, String labels[],
			AdapterView.OnItemClickListener listener) {
		this.activity = activity;
		this.itemClickListener = listener;
		contentView = activity.getLayoutInflater().inflate(
				R.layout.view_menu_popup, null);
		listView = contentView.findViewById(R.id.menuList);
		// Field initialisers run before the constructor body, so itemClickProxy is already set
		// here even though it is declared further down.
		listView.setOnItemClickListener(itemClickProxy);
		itemHeight = CommonUtils.dipToPx(
				activity.getApplicationContext(), 48);
		padding = CommonUtils.dipToPx(
				activity.getApplicationContext(), 8);
		// The window is 160dp wide, and its height is 48dp per label plus 8dp padding, so three
		// labels give 152dp in pixels.
		popupWindow = new PopupWindow(contentView, CommonUtils
				.dipToPx(activity.getApplicationContext(), 160),
				itemHeight * labels.length + padding);
		// A non-null background, together with focusable and outsideTouchable, lets touches
		// outside the popup dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// The labels are copied into a new list, so later writes to the caller's array do not
		// change the menu.
		items = new ArrayList<String>(Arrays.asList(labels));
		adapter = new MenuAdapter();
		listView.setAdapter(adapter);
	}

	public void show(View parent) {
		popupWindow.showAsDropDown(parent);
	}

	public void showAt(View parent, int gravity, int x, int y) {
		// The width read here is the fixed 160dp width set in the constructor.
		popupWidth = popupWindow.getWidth();
		// x is treated as the desired centre. For example, with a width of 480 and x of 300, the
		// left edge lands at 60.
		popupWindow.showAtLocation(parent, gravity, x - popupWidth / 2, y);
	}

	class MenuViewHolder {
		TextView title;
		ImageView icon;
	}

	class MenuAdapter extends BaseAdapter {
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
			MenuViewHolder holder = null;
			inflater = LayoutInflater.from(activity);
			// Recycled rows keep their holder in the tag, so findViewById runs only when a row is
			// first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_menu_popup, null);

				holder = new MenuViewHolder();
				holder.title = convertView
						.findViewById(R.id.TextView01);
				holder.icon = convertView
						.findViewById(R.id.imageView1);

				convertView.setTag(holder);
			} else {
				holder = (MenuViewHolder) convertView.getTag();
			}
			holder.title.setText(items.get(position));
			// The last item has no separator
			holder.icon
					.setVisibility(position > items.size() - 2 ? View.GONE
							: View.VISIBLE);
			return convertView;
		}

	}

	AdapterView.OnItemClickListener itemClickProxy = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The caller gets the original position and id before the popup is dismissed.
			itemClickListener.onItemClick(parent, view, position, id);
			popupWindow.dismiss();
		}
	};
}
