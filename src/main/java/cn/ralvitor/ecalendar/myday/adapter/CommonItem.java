/*
 * Binds timeline rows for ordinary entries. On first inflate it fills a shared ViewHolder, then on
 * every bind it sets the time text, the title, a marker color and the contact and address lines.
 * Task and meeting entries (catId 1000 with lineType 3) get the extra lines and a color of their
 * own. Every other row takes a festival or alarm color chosen by lineType.
 */
package cn.ralvitor.ecalendar.myday.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableTaskAndMeetingBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.myday.adapter.ItemDispatcher.ViewHolder;
import cn.weather.cool.R;

public class CommonItem extends ItemView {

	@Override
	public View getView(Context mContext, EcalendarTableDataBean data,
			BaseAdapter adapter, View convertView, boolean todayPage,
			int position) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.myday_timeline_item_newcommon, null);
			holder.timeText = (TextView) convertView.findViewById(R.id.tv_myday_item_common_time);
			holder.titleText = (TextView) convertView.findViewById(R.id.tv_myday_item_common_title);
			holder.iconImage = (ETNetworkImageView) convertView.findViewById(R.id.iv_type);
			holder.creatorText = (TextView) convertView.findViewById(R.id.textView_creater);
			holder.contactText = (TextView) convertView.findViewById(R.id.textView_contact);
			holder.addressText = (TextView) convertView.findViewById(R.id.textView_address);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The creator line is hidden on every bind, so a recycled view never keeps it.
		holder.creatorText.setVisibility(View.GONE);
		// These are reset for every row so that a view recycled from a task does not keep showing
		// contact or address; the task branch below then hides whichever of the two is empty.
		holder.contactText.setVisibility(data.catId == 1000 && data.lineType == 3 ? View.VISIBLE : View.GONE);
		holder.addressText.setVisibility(data.catId == 1000 && data.lineType == 3 ? View.VISIBLE : View.GONE);
		CommonUtils.log("title:---" + data.title);
		int markerColor = mContext.getResources().getColor(R.color.myday_task_text);
		if (data.catId == 1000 && data.lineType == 3) {
			// Rows that pass this test must be EcalendarTableTaskAndMeetingBean instances, or the
			// cast throws.
			EcalendarTableTaskAndMeetingBean taskBean = (EcalendarTableTaskAndMeetingBean) data;
			holder.contactText.setVisibility(TextUtils.isEmpty(taskBean.contactsStr) ? View.GONE : View.VISIBLE);
			holder.addressText.setVisibility(TextUtils.isEmpty(taskBean.address) ? View.GONE : View.VISIBLE);
			holder.contactText.setText(taskBean.contactsStr);
			holder.addressText.setText(taskBean.address);
			// User calendars store the color as a string read through parseColor, and an empty
			// string keeps the task default. System-calendar entries carry an int that is used
			// only when negative; otherwise the default stays.
			if (!data.isSysCalendar) {
				if (!TextUtils.isEmpty(taskBean.color)) {
					markerColor = CommonUtils.parseColor(taskBean.color, "FF");
				}
			} else if (taskBean.colorIntValue < 0) {
				markerColor = taskBean.colorIntValue & 0xFFFFFFFF;
			}
		} else {
			markerColor = data.lineType == 2 ? mContext.getResources().getColor(R.color.myday_festival_text) : mContext.getResources().getColor(R.color.myday_alarm_text);
		}
		String timeString = data.getHourAndMinute();
		// Tasks drop the time when they are all-day. Non-task rows with cycle 6 show the
		// more_times text in place of their hour.
		if (data.lineType == 3) {
			if (data.isAllDayTask) {
				timeString = "";
			}
		} else {
			if (data.cycle == 6) {
				timeString = mContext.getResources().getString(R.string.more_times);
			}
		}

		holder.timeText.setText(timeString);
		// An empty title falls back to the note text.
		if (!TextUtils.isEmpty(data.title)) {
			holder.titleText.setText(data.title);
		} else {
			holder.titleText.setText(data.note);
		}
		holder.iconImage.setBackgroundColor(markerColor);
		return convertView;
	}

}
