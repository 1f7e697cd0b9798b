/*
 * Binds a month-list date header row. It shows the day number, the weekday, the year with the
 * month, and the lunar month with the lunar day, all taken from the bean's date fields.
 */
package cn.ralvitor.ecalendar.myday.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.myday.adapter.ItemDispatcher.ViewHolder;
import cn.weather.cool.R;

public class LunarMonthItem extends ItemView {
	@Override
	public View getView(Context mContext, EcalendarTableDataBean data, BaseAdapter adapter, View convertView, boolean todayPage, int position) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.view_monthlist_nongli, null);
			holder.dateText = (TextView) convertView.findViewById(R.id.tv_item_date);
			holder.weekText = (TextView) convertView.findViewById(R.id.tv_item_week);
			holder.monthYearText = (TextView) convertView.findViewById(R.id.tv_item_monthYear);
			holder.nongliText = (TextView) convertView.findViewById(R.id.tv_item_nongli);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// The day goes through formatTwoDigits, the same helper used for the month below.
		holder.dateText.setText(CommonUtils.formatTwoDigits(data.cnb_normalDate));
		// The weekday text is computed from the normal year, month and day together.
		holder.weekText.setText(CommonUtils.formatWeekdayText(data.cnb_normalYear, data.cnb_normalMonth, data.cnb_normalDate));
		// The year and the formatted month are joined with a hyphen.
		holder.monthYearText.setText(data.cnb_normalYear+"-"+CommonUtils.formatTwoDigits(data.cnb_normalMonth));
		// The lunar month string and nongli_date are joined with no separator.
		holder.nongliText.setText(data.cnb_chinaMonth_str + data.nongli_date);
		return convertView;
	}
}
