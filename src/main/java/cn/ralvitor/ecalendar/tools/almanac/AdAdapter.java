/*
 * Adapter that shows AlmanacLinkHandler entries as icon-and-title cells. getView fills each cell
 * from the item at its position. It uses the placeholder resource when imageUrl is empty and a
 * network image otherwise, and a click calls item.jump(activity). Padding draws 1-pixel gaps
 * between cells laid out four per row.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.ViewHolder;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.weather.cool.R;


import java.util.ArrayList;

public class AdAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<AlmanacLinkHandler> items = new ArrayList<AlmanacLinkHandler>();
	
	public AdAdapter(Activity activity){
		this.activity = activity;
	}

	/**
	 * Replaces the contents of the adapter's own list; it does not call notifyDataSetChanged.
	 */
	public void setItems(ArrayList<AlmanacLinkHandler> items) {
		this.items.clear();
		this.items.addAll(items);
	}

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
		final ViewHolder holder;
		View view = convertView;
		try {
			holder = ViewHolder.get(activity, convertView, R.layout.view_almanac_item_ad);
			view = holder.getRootView();

			ETNetworkImageView adIconView = (ETNetworkImageView) holder.findView(R.id.etiv_ad_ic);
			TextView adTitleView = (TextView) holder.findView(R.id.tv_ad_title);

			final AlmanacLinkHandler item = (AlmanacLinkHandler) getItem(position);

			if(TextUtils.isEmpty(item.imageUrl))
				adIconView.setImageResource(item.placeholderRes);
			else
				adIconView.loadImage(item.imageUrl, -1);

			adTitleView.setText(item.label);

			// Treats items as four per row: only the first column gets no left padding and only
			// the first row no top padding. Position 5 gets left 1 and top 1, position 4 gets left
			// 0 and top 1, and position 2 gets left 1 and top 0.
			view.setPadding((position % 4 != 0) ? 1 : 0, position < 4 ? 0 : 1, 0, 0);

			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					item.jump(activity);
				}
			});
		} catch (Exception ex) {
			// A failure while binding is only logged. The returned view is then convertView, or
			// the holder's root if that was already obtained.
			ex.printStackTrace();
		}

		return view;
	}

}
