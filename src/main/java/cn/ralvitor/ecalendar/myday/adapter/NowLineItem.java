/*
 * Binds the divider rows of the timeline. A highlighted instance marks the current time, and a
 * plain one labels a section by its start hour. The highlighted flag is fixed per instance and
 * sets the text and line colors only when a row is first inflated, so a recycled row keeps the
 * colors of the instance that built it.
 */
package cn.ralvitor.ecalendar.myday.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.myday.adapter.ItemDispatcher.ViewHolder;
import cn.weather.cool.R;

public class NowLineItem extends ItemView {
	private boolean highlighted = false;

	public NowLineItem(boolean highlighted) {
		this.highlighted = highlighted;
	}

	@Override
	public View getView(Context mContext, EcalendarTableDataBean data,
			BaseAdapter adapter, View convertView, boolean todayPage,
			int position) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.view_nowtimeline, null);
			holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
			holder.timelineIcon = (ImageView) convertView.findViewById(R.id.iv_timeline);
			holder.dividerImage = (ImageView) convertView.findViewById(R.id.imageView2);
			holder.timeContainer = (LinearLayout) convertView.findViewById(R.id.ll_time);
			if (highlighted) {
				holder.timeText.setTextColor(mContext.getResources().getColor(
						R.color.text_l_yellow));
				holder.timelineIcon.setBackgroundColor(mContext.getResources()
						.getColor(R.color.text_l_yellow));
			} else {
				holder.timeText.setTextColor(mContext.getResources().getColor(
						R.color.trans_white));
				holder.timelineIcon.setBackgroundColor(mContext.getResources()
						.getColor(R.color.line_trans_white));
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Highlighted rows use the now divider. For plain rows, resId is the generic divider shown
		// beside exact clock times.
		int resId = highlighted?R.drawable.md_divider_now :R.drawable.md_divider_all ;
		if(highlighted){
			// The now row always shows the now label, whatever the bean holds.
			holder.timeText.setText(mContext.getResources().getString(R.string.now));
			holder.dividerImage.setImageResource(resId);
		}else {
			// All-day rows take the allday label regardless of their hour.
			if(data.isAllDayTask){
				holder.timeText.setText(mContext.getResources().getString(R.string.allday));
				holder.dividerImage.setImageResource(R.drawable.md_divider_all);
			}else {
				// Only hours 0, 8, 12, 18 and 24 get a named period, and 0 and 24 share the
				// lingchen label and the morning divider. Any other hour shows its time: for
				// example, shour 9 with sminute 30 goes to formatTime(9, 30) with the generic
				// divider.
				int shour = data.shour;
				if (shour ==0) {
					holder.timeText.setText(mContext.getResources().getString(R.string.lingchen));
					holder.dividerImage.setImageResource(R.drawable.md_divider_morning);
				} else if (shour==8) {
					holder.timeText.setText(mContext.getResources().getString(R.string.shangwu));
					holder.dividerImage.setImageResource(R.drawable.md_divider_am);
				} else if (shour==12) {
					holder.timeText.setText(mContext.getResources().getString(R.string.xiawu));
					holder.dividerImage.setImageResource(R.drawable.md_divider_pm);
				}else if (shour==18) {
					holder.timeText.setText(mContext.getResources().getString(R.string.wanshang));
					holder.dividerImage.setImageResource(R.drawable.md_divider_night);
				} else if(shour == 24){
					holder.timeText.setText(mContext.getResources().getString(R.string.lingchen));
					holder.dividerImage.setImageResource(R.drawable.md_divider_morning);
				} else {
					holder.timeText.setText(CommonUtils.formatTime(data.shour, data.sminute));
					holder.dividerImage.setImageResource(resId);
				}
			}
		}
		return convertView;
	}

}
