/*
 * Binds a task row. The task layout is inflated once with its widgets cached in a RowViewHolder
 * tag. Each bind fills the date label, time, content text, text colors and alarm icon from the
 * bean, and buildDateText converts the date first when the bean's isNormal is not 1.
 */
package cn.ralvitor.ecalendar.tools.record.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.record.adapter.RecordRowFactory.RowViewHolder;
import cn.weather.cool.R;

/**
 * 任务显示Item
 */
public class TaskItem extends RecordItemBase {
    private boolean showFlag = false;
    private String dateLabel = "";

    /**
     * Stores the label in dateLabel and returns it. An isNormal of 1 formats month and day
     * directly with flag 1. Other values pass year, month and day to calGongliToNongli and format
     * elements 1 and 2 of the result with flag 0. No time is appended here; the time goes to its
     * own text view.
     */
    private String buildDateText(int nyear, int nmonth, int ndate, int isNormal) {
        if (1 == isNormal) {
            dateLabel = cn.ralvitor.ecalendar.manager.CommonUtils.formatMonthDay(nmonth, ndate, 1);
        } else {
            long[] lunar = new CnNongLiManager().calGongliToNongli(nyear, nmonth, ndate);
            dateLabel = CommonUtils.formatMonthDay((int) lunar[1], (int) lunar[2], 0);
        }
        return dateLabel;
    }

    @Override
    public View getView(Activity context, EcalendarTableDataBean mData, BaseAdapter adapter, View convertView, boolean isWidget, int position) {
        if (convertView == null) {
            holder = new RowViewHolder();
            convertView = context.getLayoutInflater().inflate(R.layout.view_item_record_task, null);

            holder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
            holder.content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.ringIcon = (ImageView) convertView.findViewById(R.id.iv_ring);
            holder.bottomLine = (ImageView) convertView.findViewById(R.id.iv_line);
            convertView.setTag(holder);
        } else {
            holder = (RowViewHolder) convertView.getTag();
        }

        dateLabel = buildDateText(mData.nyear, mData.nmonth, mData.ndate, mData.isNormal);
        holder.dateText.setText(dateLabel);
        // Colors follow the bean's isWidget field, not the isWidget argument. They are white when
        // that field is false, and gray4 for the time and gray1 for the content when it is true.
        if (!mData.isWidget) {
            holder.timeText.setTextColor(context.getResources().getColor(R.color.white));
            holder.content.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            holder.timeText.setTextColor(context.getResources().getColor(R.color.gray4));
            holder.content.setTextColor(context.getResources().getColor(R.color.gray1));
        }

        holder.timeText.setText(CommonUtils.formatTime(mData.nhour, mData.nminute));

        // An isRing of 0 shows the closed alarm icon; any other value shows the red one.
        holder.ringIcon.setImageResource(mData.isRing == 0 ? R.drawable.btn_alarm_close : R.drawable.btn_alarm_red);

        // The note text is preferred, and the title is used when the note is null or empty.
        if (!TextUtils.isEmpty(mData.note)) {
            holder.content.setText(mData.note);
        } else {
            holder.content.setText(mData.title);
        }
        return convertView;
    }


}
