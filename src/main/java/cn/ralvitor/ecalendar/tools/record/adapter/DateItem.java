/*
 * Binds a month header row in the record list. The first bind inflates the date layout and stores
 * its widgets in a RowViewHolder set as the view's tag. Later binds of a recycled view take the
 * holder back from that tag. The header text is then rewritten from the bean on every bind.
 */
package cn.ralvitor.ecalendar.tools.record.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.record.adapter.RecordRowFactory.RowViewHolder;
import cn.weather.cool.R;

public class DateItem extends RecordItemBase {
    @Override
    public View getView(Activity context, final EcalendarTableDataBean mData,
                        BaseAdapter adapter, View convertView, boolean isWidget, int position) {
        if (convertView == null) {
            holder = new RowViewHolder();
            convertView = context.getLayoutInflater().inflate(R.layout.view_item_record_date, null);
            holder.container = (ViewGroup) convertView.findViewById(R.id.viewGroup);
            holder.cellView = convertView.findViewById(R.id.cell_view);

            holder.monthText = (TextView) convertView.findViewById(R.id.tv_month);
            convertView.setTag(holder);
        } else {
            holder = (RowViewHolder) convertView.getTag();
        }

        // A bean flagged isShowRecentTitle shows the localized "recent" string in place of a date.
        // Otherwise the text is cnb_normalYear, a dot, and cnb_normalMonth passed through
        // formatTwoDigits. Both branches set the text, so a recycled header never keeps an earlier
        // row's label.
        if (mData.isShowRecentTitle) {
            holder.monthText.setText(context.getString(R.string.recent));
        } else {
            holder.monthText.setText(mData.cnb_normalYear + "." + CommonUtils.formatTwoDigits(mData.cnb_normalMonth));
        }
        return convertView;
    }
}
