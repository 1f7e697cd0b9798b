/*
 * Builds the almanac row of the My Day timeline, showing the day's yi and ji texts in two views.
 * getView reuses the holder tag of a recycled row, or else inflates the layout and caches both
 * TextViews in a new holder.
 */
package cn.ralvitor.ecalendar.myday.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataOtherBean;
import cn.ralvitor.ecalendar.myday.adapter.ItemDispatcher.ViewHolder;
import cn.weather.cool.R;

/**
 * Row for dispatcher type 9: the almanac's yi (suitable) and ji (to avoid) for the day.
 */
public class TypeNineItem extends ItemView {

	@Override
	public View getView(Context mContext, EcalendarTableDataBean data, BaseAdapter adapter, View convertView, boolean todayPage, int position) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.myday_timeline_item_almanac, null);
			holder.textFirst = (TextView) convertView.findViewById(R.id.tv_myday_item_yi);
			holder.textSecond = (TextView) convertView.findViewById(R.id.tv_myday_item_ji);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The cast expects an EcalendarTableDataOtherBean; any other bean type throws
		// ClassCastException.
		EcalendarTableDataOtherBean almanac = (EcalendarTableDataOtherBean) data;
		holder.textFirst.setText(almanac.yi);
		holder.textSecond.setText(almanac.ji);
		return convertView;
	}
}
