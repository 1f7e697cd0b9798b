/*
 * A fixed-size popup with two text items that is placed over an anchor view's top-left corner.
 * show records the row position it was opened for, and a tap on either item dismisses the popup
 * and reports (position, 0) or (position, 1) to the listener. updateVisibility and showReportOnly
 * decide whether the second item and its separator are visible.
 */
package cn.ralvitor.ecalendar.common;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

public class ItemPopupMenu {
	private Activity activity;
	private PopupWindow popupWindow;
	private TextView firstItemView;
	private TextView flagView;
	private TextView secondItemView;
	private ItemSelectListener callback;
	private int menuWidth, menuHeight;
	private int position = 0;

	public ItemPopupMenu(Activity activity, ItemSelectListener callback) {
		this.activity = activity;
		this.callback = callback;

		LayoutInflater mInflater = activity.getLayoutInflater();
		View contentView = mInflater.inflate(R.layout.life_item_popup_menu, null);

		firstItemView = contentView.findViewById(R.id.textView1);
		firstItemView.setOnClickListener(itemClickListener);
		flagView = contentView.findViewById(R.id.textView_flag);
		secondItemView = contentView.findViewById(R.id.textView2);
		secondItemView.setOnClickListener(itemClickListener);

		// Fixed at 176 by 36 dp, whatever the visible items are.
		menuWidth = CommonUtils.dipToPx(activity.getApplicationContext(), 176.0f);
		menuHeight = CommonUtils.dipToPx(activity.getApplicationContext(), 36.0f);

		popupWindow = new PopupWindow(contentView, menuWidth, menuHeight);
		// A background drawable together with focusable and outside-touchable lets a touch outside
		// the window dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	public void show(View parent, int position) {
		int[] location = new int[2];
		// The popup's top-left is placed at the anchor's top-left screen coordinates, so it covers
		// the anchor instead of sitting below it.
		parent.getLocationOnScreen(location);
		popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY,
				location[0],
				location[1]);
		// The stored position is passed back in onItemSelected, so each show call replaces the row
		// that the next tap reports.
		this.position = position;
	}

	/**
	 * Returns early when the second item is already in the requested state; the separator is
	 * toggled together with it.
	 */
	public void updateVisibility(boolean myTopic) {
		if (myTopic) {
			if (secondItemView.getVisibility() == View.VISIBLE) {
				return;
			}
			secondItemView.setVisibility(View.VISIBLE);
			flagView.setVisibility(View.VISIBLE);
		} else {
			if (secondItemView.getVisibility() == View.GONE) {
				return;
			}
			secondItemView.setVisibility(View.GONE);
			flagView.setVisibility(View.GONE);
		}

	}

	/**
	 * Leaves only the second item visible; passing false changes nothing, so the first item is
	 * never restored here.
	 */
	public void showReportOnly(boolean show) {
		if (show) {
			secondItemView.setVisibility(View.VISIBLE);
			flagView.setVisibility(View.GONE);
			firstItemView.setVisibility(View.GONE);
		}

	}

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dismisses before the null check, so a tap closes the menu even when no listener is
			// set.
			if (v == firstItemView) {
				dismiss();
				if (callback == null) {
					return;
				}
				callback.onItemSelected(position, 0);
			} else if (v == secondItemView) {
				dismiss();
				if (callback == null) {
					return;
				}
				callback.onItemSelected(position, 1);
			}
		}
	};

	public interface ItemSelectListener {
		void onItemSelected(int entryPosition, int itemIndex);
	}

}
