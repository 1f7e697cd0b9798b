/*
 * Supplies the fixed add-data row. It inflates view_adddata once and tags it with an empty
 * ViewHolder. A recycled view is returned untouched, because nothing in the row depends on the
 * entry, the position or the page.
 */
package cn.ralvitor.ecalendar.myday.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.myday.adapter.ItemDispatcher.ViewHolder;
import cn.weather.cool.R;

public class AddDataItem extends ItemView {

	@Override
	public View getView(Context mContext, EcalendarTableDataBean data,
			BaseAdapter adapter, View convertView, boolean todayPage,
			int position) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.view_adddata, null);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		return convertView;
	}

}
