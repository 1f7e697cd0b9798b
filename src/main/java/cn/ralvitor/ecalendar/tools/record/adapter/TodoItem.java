package cn.ralvitor.ecalendar.tools.record.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.refactoring.bean.TodoTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataTodoBean;
import cn.ralvitor.ecalendar.tools.record.adapter.RecordRowFactory.RowViewHolder;
import cn.weather.cool.R;

/**
 * 待办标题的子项
 */
public class TodoItem extends RecordItemBase {

    @Override
    public View getView(final Activity context, final EcalendarTableDataBean mData,
                        final BaseAdapter adapter, View convertView, boolean isWidget, final int position) {

        if (convertView == null) {
            holder = new RowViewHolder();
            convertView = context.getLayoutInflater().inflate(R.layout.view_item_record_todo, null);

            holder.todoCheckBox = (ImageView) convertView.findViewById(R.id.iv_todo_selected);
            holder.title = (TextView) convertView.findViewById(R.id.tv_todo_title);
            holder.doneCount = (TextView) convertView.findViewById(R.id.tv_doneCount);
            holder.timeIcon = (ImageView) convertView.findViewById(R.id.iv_time);
            convertView.setTag(holder);
        } else {
            holder = (RowViewHolder) convertView.getTag();
        }

        final TodoTableDataBean bean = (TodoTableDataBean) mData;
        int isDone = 0;
        int star=0;
        if (bean.todoBean!=null) {
            isDone = bean.todoBean.isDone;
            star = bean.todoBean.star;
        }
        holder.todoCheckBox.setImageResource(isDone == 0 ? R.drawable.check_box_bg
                : R.drawable.check_box_sel);

        // The tag names the check box by list position, so position 4 gives "iv_todo_selected4".
        // The listener set below is replaced on every bind, so a recycled check box acts on the
        // bean of the row it now shows.
        holder.todoCheckBox.setTag("iv_todo_selected" + position);
        // 切换完成状态，同步到所有子项并保存
        holder.todoCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean.todoBean == null) return;
                int newDone = bean.todoBean.isDone;
                // (x + 1) % 2 maps 0 to 1 and 1 to 0. That value is then copied to every sub item
                // in list, so marking the parent marks all of them.
                newDone = (newDone + 1) % 2;
                bean.todoBean.isDone = newDone;
                CommonUtils.log("isDone:" + newDone);
                for (DataTodoBean.DataSubToDoBean subBean : bean.todoBean.list) {
                    subBean.done = newDone;
                }
                // The recount runs after the sub items change, so doneCount and doneTotal are
                // current before the save and before the rebind that notifyDataSetChanged
                // triggers.
                bean.countDoneSubTodos();
                ((ImageView) v).setImageResource(newDone == 0 ? R.drawable.check_box_bg
                        : R.drawable.check_box_sel);

                saveTodo(context,bean,6);
                adapter.notifyDataSetChanged();
            }
        });
        holder.title.setText(bean.title);
        // A doneTotal of 0 hides the count. Otherwise it shows doneCount/doneTotal, so 2 and 5
        // give "2/5".
        if (bean.doneTotal == 0) {
            holder.doneCount.setVisibility(View.GONE);
        } else {
            holder.doneCount.setVisibility(View.VISIBLE);
            holder.doneCount.setText(bean.doneCount + "/" + bean.doneTotal);
        }
        if (bean.isRing == 0) {
            holder.timeIcon.setVisibility(View.GONE);
        }else{
            holder.timeIcon.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * 保存待办到数据库
     * @param context
     * @param bean
     * @param type 写入flag的值，完成/未完成切换时为6
     */
    public void saveTodo(Context context,TodoTableDataBean bean,int type){
        // A null bean is ignored. isSyn is reset to 0 and data is rebuilt from getTodoDataStr
        // before updateEvent, so the stored row carries the current state. type becomes the flag
        // that updateEvent stores and that updateNotice receives.
        if (bean==null) return;
        CalendarDbManager manager = CalendarDbManager.getInstance(context);
        bean.isSyn = 0;
        bean.data = bean.getTodoDataStr();
        bean.flag = type;
        manager.updateEvent(bean);

        RefreshManager.getInstance(context).updateNotice(bean.id,bean.flag,bean.lineType,bean.sub_catid);
    }

}
