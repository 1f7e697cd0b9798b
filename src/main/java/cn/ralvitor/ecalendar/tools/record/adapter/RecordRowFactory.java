/*
 * Chooses and runs the binder for a record list row. getRowView maps an integer type to a
 * RecordItemBase subclass, keeps one instance per type for reuse, and delegates to its getView;
 * the returned view is also kept in currentView. RowViewHolder holds the widget references that
 * the item classes cast view tags to, each class filling only the fields its own layout has.
 */
package cn.ralvitor.ecalendar.tools.record.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;

/**
 * 记事本布局的生产工厂
 */
public class RecordRowFactory {
    private RecordItemBase currentRow;
    private RecordItemView sectionItem;
    private NowTimeItem nowTimeItem;
    private DateItem dateItem;
    private TodoItem todoItem;
    private TodoTitleItem todoTitleItem;
    private TaskItem taskItem;
    private NoteItem noteItem;

    private View currentView = null;

    public View getRowView(ListView mResultsList, Activity context, int type, EcalendarTableDataBean mData,
                           BaseAdapter adapter, View convertView, boolean isWidget, int position) {
        switch (type) {
            case 0:
                if (convertView == null || todoItem == null) {
                    todoItem = new TodoItem();
                }
                currentRow = todoItem;
                break;
            case 1:
                if (convertView == null || sectionItem == null) {
                    sectionItem = new RecordItemView();
                }
                currentRow = sectionItem;
                break;
            case 2:
                if (convertView == null || nowTimeItem == null) {
                    nowTimeItem = new NowTimeItem();
                }
                currentRow = nowTimeItem;
                break;
            case 3:
                if (convertView == null || dateItem == null) {
                    dateItem = new DateItem();
                }
                currentRow = dateItem;
                break;
            case 4:
                if (convertView == null || todoTitleItem == null) {
                    todoTitleItem = new TodoTitleItem();
                }
                currentRow = todoTitleItem;
                break;
            case 5:
                if (convertView == null || taskItem == null) {
                    taskItem = new TaskItem();
                }
                currentRow = taskItem;
                break;
            case 6:
                if (convertView == null || noteItem == null) {
                    noteItem = new NoteItem();
                }
                currentRow = noteItem;
                break;
        }

        // A type outside 0 to 6 leaves currentRow as the previous call set it, and on a first call
        // currentRow is still null. A recycled convertView must come from the same type, because
        // each getView casts its tag to RowViewHolder and reads that layout's widgets.
        currentView = currentRow.getView(context, mData, adapter, convertView, isWidget, position);
        return currentView;
    }


    /**
     * A plain holder with package access. The item classes fill it at inflation and store it as
     * the view's tag, so binds of recycled views skip findViewById.
     */
    public static class RowViewHolder {
        ImageView ringIcon, bottomLine, todoCheckBox, timeIcon;
        ETNetworkImageView picture;
        // 标题,月份
        TextView title, monthText, dateText,
                doneCount, timeText, picNum, createTime, currentTimeText,
                futureNoticeText, noticeTimeText, addressText;

        TextView content;

        ViewGroup container;
        FrameLayout picArea;
        LinearLayout imageNumLayout;
        LinearLayout noticeTimeLayout,addressLayout,futureNoticeLayout;

        ImageView noticeIcon;
        View cellView;
    }

}
