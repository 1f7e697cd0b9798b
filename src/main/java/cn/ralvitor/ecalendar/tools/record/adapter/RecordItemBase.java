/*
 * Base for the record list row types. Each subclass inflates and binds one row layout in getView,
 * and RecordRowFactory picks the subclass for a row's type and calls it. The shared holder field
 * is overwritten on every getView call, so it refers to the most recently bound row rather than a
 * fixed view. applyPadding gives subclasses one way to set cell padding and the list background
 * from a bean's state value.
 */
package cn.ralvitor.ecalendar.tools.record.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.record.adapter.RecordRowFactory.RowViewHolder;
import cn.weather.cool.R;

/**
 * 记事列表Item的基类
 */
public abstract class RecordItemBase {
    private final int viewType = 0;

    public RowViewHolder holder;

    public RecordItemBase(){

    }

    /**
     * 创建子View
     */
    public abstract View getView(Activity context, EcalendarTableDataBean mData, BaseAdapter adapter,
                                 View convertView, boolean isWidget, int position);

    /**
     * 根据类别给内布局设置padding并设置背景
     *
     * @param viewGroup   内布局
     * @param container   整体View
     * @param paddingType padding类型，0到3设置对应的padding，其他值清除padding和背景
     */
    public void applyPadding(ViewGroup viewGroup, View container, int paddingType) {
        // Values 0 to 3 differ only in padding: 0 gives the inner layout a 6 dp top edge, and the
        // other edges, like those of 1 to 3, are 0 dp or 0 px. All four values then set
        // selector_list_bg on the container.
        if (paddingType == 0) {
            viewGroup.setPadding(CommonUtils.dipToPx(ApplicationManager.appContext, 0),
                    CommonUtils.dipToPx(ApplicationManager.appContext, 6), CommonUtils.dipToPx(ApplicationManager.appContext, 0), 0);
        } else if (paddingType == 1) {
            viewGroup.setPadding(CommonUtils.dipToPx(ApplicationManager.appContext, 0),
                    0, CommonUtils.dipToPx(ApplicationManager.appContext, 0), 0);
        } else if (paddingType == 2) {
            viewGroup.setPadding(CommonUtils.dipToPx(ApplicationManager.appContext, 0), 0,
                    CommonUtils.dipToPx(ApplicationManager.appContext, 0), CommonUtils.dipToPx(ApplicationManager.appContext, 0));
        } else if (paddingType == 3) {
            viewGroup.setPadding(CommonUtils.dipToPx(ApplicationManager.appContext, 0), CommonUtils.dipToPx(ApplicationManager.appContext, 0),
                    CommonUtils.dipToPx(ApplicationManager.appContext, 0), CommonUtils.dipToPx(ApplicationManager.appContext, 0));
        } else {
            // Any other value, such as 4 or -1, clears the padding and removes the container
            // background, returning before the selector is applied.
            viewGroup.setPadding(0, 0, 0, 0);
            container.setBackgroundDrawable(null);
            return;
        }
        container.setBackgroundResource(R.drawable.selector_list_bg);
    }

}
