package cn.ralvitor.ecalendar.myday.adapter;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.myday.adapter.ItemDispatcher.ViewHolder;

/** Builds or recycles the row view for one kind of timeline entry. */
public abstract class ItemView {
	public ViewHolder holder;

	/**
	 * A non-null convertView must carry, as its tag, the holder type this subclass stores there,
	 * or the cast fails.
	 */
	public abstract View getView(Context mContext, EcalendarTableDataBean data, BaseAdapter adapter, View convertView, boolean todayPage, int position);
}
