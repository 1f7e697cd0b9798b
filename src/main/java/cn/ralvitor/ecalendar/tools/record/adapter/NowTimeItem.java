/*
 * Binds the timeline row that marks the present day. The layout is inflated once and its text view
 * is cached in a RowViewHolder tag; each bind then writes today's date into it.
 */
package cn.ralvitor.ecalendar.tools.record.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.record.adapter.RecordRowFactory.RowViewHolder;
import cn.weather.cool.R;

/**
 * 时间线显示当前时间的一个Item
 */
public class NowTimeItem extends RecordItemBase {

    @Override
    public View getView(Activity context, EcalendarTableDataBean mData,
                        BaseAdapter adapter, View convertView, boolean isWidget, int position) {
        if (convertView == null) {
            holder = new RowViewHolder();
            convertView = context.getLayoutInflater().inflate(R.layout.view_item_record_nowtimeline, null);

            holder.currentTimeText = (TextView) convertView.findViewById(R.id.tv_currentTime);
            // Fake bold is set only at inflation, because the paint setting stays with the view
            // when it is recycled.
            holder.currentTimeText.getPaint().setFakeBoldText(true);
            convertView.setTag(holder);
        } else {
            holder = (RowViewHolder) convertView.getTag();
        }
        // Today is read again on every bind. Elements 1 and 2 of getTodayDate's array each go
        // through formatTwoDigits and are joined with "-".
        int[] today = CommonUtils.getTodayDate();
        holder.currentTimeText.setText(CommonUtils.formatTwoDigits(today[1]) + "-" + CommonUtils.formatTwoDigits(today[2]));
        return convertView;
    }

}
