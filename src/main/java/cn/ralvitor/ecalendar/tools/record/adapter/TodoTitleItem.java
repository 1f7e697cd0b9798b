package cn.ralvitor.ecalendar.tools.record.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.tools.record.adapter.RecordRowFactory.RowViewHolder;
import cn.weather.cool.R;

/**
 * 待办标题Item
 */
public class TodoTitleItem extends RecordItemBase {

    @Override
    public View getView(Activity context, EcalendarTableDataBean mData,
                        BaseAdapter adapter, View convertView, boolean isWidget, int position) {
        if (convertView == null) {
            holder = new RowViewHolder();
            convertView = context.getLayoutInflater().inflate(R.layout.view_item_record_todotitle, null);

            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.bottomLine = (ImageView) convertView.findViewById(R.id.iv_bottom_line);
            convertView.setTag(holder);
        } else {
            holder = (RowViewHolder) convertView.getTag();
        }
        holder.title.setText(mData.title);
        // When isNeedShowBottomLine is false the line is GONE and takes no space, unlike the
        // INVISIBLE that note rows use.
        holder.bottomLine.setVisibility(mData.isNeedShowBottomLine?View.VISIBLE:View.GONE);
        return convertView;
    }

}
