/*
 * Feeds a ListView from a list of beans: each row's view type is the bean's needShowViewType, and
 * row views come from an ItemDispatcher created on first use. The list and the day are held by
 * reference and replaced by setData, which also triggers a refresh. Each refresh records the time
 * in lastNotifyTime, and the multi-select flag inherited from SelectableAdapter is passed to every
 * row build.
 */
package cn.ralvitor.ecalendar.myday;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.ralvitor.ecalendar.bean.CnDayBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.SelectableAdapter;
import cn.ralvitor.ecalendar.myday.adapter.ItemDispatcher;

import java.util.ArrayList;

public class MydayListAdapter extends SelectableAdapter {

	Context context;

	ArrayList<EcalendarTableDataBean> dataList;

	CnDayBean day;
	/**
	 * 活动的listview
	 */
	private ListView listView;
	private ItemClickListener itemListener;
	private DataChangeListener controller;

	private ItemDispatcher viewFactory;

	private long lastNotifyTime;

	/** True while the list is flung. */
	private boolean scrolling;

	public MydayListAdapter(ArrayList<EcalendarTableDataBean> dataList,
							CnDayBean day, Context context, ListView listView,
							ItemClickListener itemListener, DataChangeListener controller) {

		this.lastNotifyTime = 0;

		this.day = day;
		this.context = context;

		this.dataList = dataList;
		this.listView = listView;

		this.itemListener = itemListener;
		this.controller = controller;
	}

	public void setData(ArrayList<EcalendarTableDataBean> dataList,
						CnDayBean day) {
		this.dataList = dataList;
		this.day = day;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list reads as empty, so the ListView asks for no rows.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getItemViewType(int position) {
		// needShowViewType must lie from 0 to 13, because ListView requires each view type to be
		// below getViewTypeCount.
		return dataList.get(position).needShowViewType;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		int viewType = getItemViewType(position);
		if (viewFactory == null) {
			viewFactory = new ItemDispatcher();
		}
		// convertView is passed through, so a recycled row is available to the dispatcher.
		return viewFactory.getItemView(context, viewType, dataList.get(position), this, convertView, multiSelect, position);
	}

	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
	}

	public static interface ItemClickListener {
	}

	public static interface DataChangeListener {
	}

	@Override
	public int getViewTypeCount() {
		// Fixed at 14; adding a row type means raising this count as well.
		return 14;
	}

	public void notifyDataSetChanged() {
		lastNotifyTime = System.currentTimeMillis();
		super.notifyDataSetChanged();
	}

}
