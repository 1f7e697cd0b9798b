/*
 * Binds one note row. The layout is inflated once and its widgets are cached in a RowViewHolder
 * tag; every bind then fills the title, content, creation time, picture area and cell styling from
 * the bean. lineType decides where the title and note text go and whether pictures can appear;
 * beans of lineType 1 and 8 are read as NoteTableDataBean for their pictures. dataFromWhere
 * chooses which set of date fields feeds buildDateText, and whether applyPadding or a fixed
 * background styles the cell.
 */
package cn.ralvitor.ecalendar.tools.record.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.tools.record.adapter.RecordRowFactory.RowViewHolder;
import cn.weather.cool.R;

/**
 * 记事Item
 */
public class NoteItem extends RecordItemBase {
    private boolean showExtra = false;
    private String dateLabel = "";

    /**
     * Stores the result in the dateLabel field as well as returning it. An isNormal of 1 formats
     * the given month and day directly with flag 1. Any other value first converts year, month and
     * day through calGongliToNongli, then passes elements 1 and 2 of the returned array as month
     * and day with flag 0. In both cases a space and formatTime of hour and minute are appended.
     */
    private String buildDateText(int nyear, int nmonth, int ndate, int nhour, int nminute, int isNormal) {
        if (1 == isNormal) {
            dateLabel = cn.ralvitor.ecalendar.manager.CommonUtils.formatMonthDay(nmonth, ndate, 1) + " " + CommonUtils.formatTime(nhour, nminute);
        } else {
            long[] lunar = new CnNongLiManager().calGongliToNongli(nyear, nmonth, ndate);
            dateLabel = CommonUtils.formatMonthDay((int) lunar[1], (int) lunar[2], 0) + " " + CommonUtils.formatTime(nhour, nminute);
        }
        return dateLabel;
    }

    @Override
    public View getView(final Activity context, EcalendarTableDataBean mData,
                        BaseAdapter adapter, View convertView, boolean isWidget, int position) {

        if (convertView == null) {
            holder = new RowViewHolder();
            convertView = context.getLayoutInflater().inflate(R.layout.view_item_record_note, null);
            holder.container = (ViewGroup) convertView.findViewById(R.id.viewGroup);
            holder.cellView = convertView.findViewById(R.id.cell_view);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.bottomLine = (ImageView) convertView.findViewById(R.id.iv_bottom_line);
            holder.content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.picture = (ETNetworkImageView) convertView.findViewById(R.id.iv_pic);
            holder.picNum = (TextView) convertView.findViewById(R.id.tv_pic_num);
            holder.imageNumLayout = (LinearLayout) convertView.findViewById(R.id.ll_imageNum);
            holder.picArea = (FrameLayout) convertView.findViewById(R.id.fl_iv_area);
            holder.createTime = (TextView) convertView.findViewById(R.id.tv_create_time);
            convertView.setTag(holder);
        } else {
            holder = (RowViewHolder) convertView.getTag();
        }

        if (mData.lineType != 1) {

            if (mData.lineType == 8) {
                // trim is called on title, so a lineType 8 bean must have a non-null title. A
                // non-blank title shows above the note. A blank one, such as "  ", moves the note
                // into the title view and hides the content view.
                if (!TextUtils.isEmpty(mData.title.trim())) {
                    holder.title.setText(mData.title);
                    holder.content.setVisibility(View.VISIBLE);
                    holder.content.setText(mData.note);
                } else {
                    holder.title.setText(mData.note);
                    holder.content.setVisibility(View.GONE);
                }
            } else {
                holder.title.setText(mData.title);
                holder.content.setVisibility(View.GONE);
            }
        } else {
            // For lineType 1 the texts are swapped: the note goes into the title view and the
            // title into the content view. The content view is visible only when both sourceNote
            // and title are non-empty.
            if (!TextUtils.isEmpty(mData.sourceNote)) {
                holder.content.setVisibility(View.VISIBLE);
                //来源有值但标题为空时隐藏内容
                if (TextUtils.isEmpty(mData.title)) {
                    holder.content.setVisibility(View.GONE);
                }
            } else {
                holder.content.setVisibility(View.GONE);
            }
            holder.content.setText(mData.title);
            holder.title.setText(mData.note);
        }

        // The creation date is hidden when createDateStr is null or empty, and otherwise shown
        // after two leading spaces.
        if (TextUtils.isEmpty(mData.createDateStr)) {
            holder.createTime.setVisibility(View.GONE);
        } else {
            holder.createTime.setVisibility(View.VISIBLE);
            holder.createTime.setText("  " + mData.createDateStr);
        }

        holder.bottomLine.setVisibility(mData.isNeedShowBottomLine ? View.VISIBLE : View.GONE);
        showExtra = true;
        // Only lineType 1 and 8 can show the picture area. For every other type the area is hidden
        // and the picture block below is skipped.
        if (mData.lineType == 8 || mData.lineType == 1) {
            showExtra = true;
        } else {
            showExtra = false;
        }
        if (showExtra) {
            holder.picArea.setVisibility(View.VISIBLE);
        } else {
            holder.picArea.setVisibility(View.GONE);
        }
        //处理记事的图片
        if (showExtra) {
            if (mData.lineType == 8 || mData.lineType == 1) {
                // The cast requires each lineType 1 or 8 bean to be a NoteTableDataBean; any other
                // class throws ClassCastException.
                NoteTableDataBean noteData = (NoteTableDataBean) mData;
                if (noteData.recordData != null) {
                    int picNum = noteData.countPics();
                    // The count badge shows only for more than one picture: 3 pictures show "3",
                    // while a single picture shows no badge.
                    if (picNum > 1) {
                        holder.imageNumLayout.setVisibility(View.VISIBLE);
                        holder.picNum.setText(picNum + "");
                    } else {
                        holder.imageNumLayout.setVisibility(View.GONE);
                    }
                    String picPath = noteData.getFirstPicPath();
                    if (!TextUtils.isEmpty(picPath)) {
                        holder.picArea.setVisibility(View.VISIBLE);
                        holder.picture.loadImage(noteData.getFirstPicPath(), -1);
                    } else {
                        holder.picArea.setVisibility(View.GONE);
                    }
                } else {
                    holder.picArea.setVisibility(View.GONE);
                }
            }
        }

        // dataFromWhere 0 formats the n-prefixed date fields, and 1 and 2 format the s-prefixed
        // ones. Values 0 and 2 style the cell through applyPadding with viewBgState, while 1 sets
        // selector_list_bg2 and leaves the padding unchanged. Any other value changes no styling,
        // so a recycled view keeps its earlier padding and background.
        if (mData.dataFromWhere == 0) {
            dateLabel = buildDateText(mData.nyear, mData.nmonth, mData.ndate, mData.nhour, mData.nminute, mData.isNormal);
            applyPadding(holder.container, holder.cellView, mData.viewBgState);
        } else if (mData.dataFromWhere == 1) {
            dateLabel = buildDateText(mData.syear, mData.smonth, mData.sdate, mData.shour, mData.sminute, mData.isNormal);
            holder.cellView.setBackgroundResource(R.drawable.selector_list_bg2);
        } else if (mData.dataFromWhere == 2) {
            dateLabel = buildDateText(mData.syear, mData.smonth, mData.sdate, mData.shour, mData.sminute, mData.isNormal);
            applyPadding(holder.container, holder.cellView, mData.viewBgState);
        }
        if (mData.viewBgState == 2) {
            holder.bottomLine.setVisibility(View.INVISIBLE);
        } else {
            holder.bottomLine.setVisibility(View.VISIBLE);
        }
        // This is the last visibility set on the bottom line in this method, so
        // isNeedShowBottomLine decides it. INVISIBLE keeps the line's space when the flag is
        // false.
        holder.bottomLine.setVisibility(mData.isNeedShowBottomLine ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }


}
