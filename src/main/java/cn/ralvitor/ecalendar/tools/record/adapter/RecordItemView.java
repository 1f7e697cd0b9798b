/*
 * Binds one record row in a list: getView inflates the row layout or reuses a recycled one through
 * the view holder, then sets the icon, title and content text, creation time, address, picture and
 * date text from the bean. The bean's lineType decides which text goes where and whether the
 * note-only picture and address area applies, while dataFromWhere decides which set of date fields
 * buildDateText formats and how the row background is set. Visibilities are set again on every
 * call because a recycled row still carries the state of the bean it last showed.
 */
package cn.ralvitor.ecalendar.tools.record.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.weather.cool.R;

public class RecordItemView extends RecordItemBase {

    /**
     * Recomputed on each getView call and read only within that call; it is true for lineType 8
     * and 1.
     */
    private boolean showPicArea = false;
    private String dateText = "";

    /**
     * Formats a date into dateText and also returns it. A complete date gives month-day plus time,
     * where an isNormal of 1 passes 1 and any other value passes 0. For example, year 2020, month
     * 3 and day 0 gives 2020, the formatted month, then "-?". When year is 0, month and day are
     * formatted as given even if zero, and the "?" marker is used only when a year is present.
     */
    private String buildDateText(int year, int month, int day, int hour, int minute, int isNormal) {
        if (year != 0 && month != 0 && day != 0) {
            //普通有时间
            dateText = CommonUtils.formatMonthDay(month, day, isNormal == 1 ? 1 : 0)
                    + " "
                    + CommonUtils.formatTime(hour, minute);
        } else {
            //日期不完整，缺少的部分显示为?
            if (year == 0) {
                dateText = CommonUtils.formatTwoDigits(month) + "-" +
                        CommonUtils.formatTwoDigits(day);
            } else {
                dateText = year
                        + "-"
                        + (month == 0 ? "?" : CommonUtils.formatTwoDigits(month))
                        + "-"
                        + (day == 0 ? "?" : CommonUtils.formatTwoDigits(day));
            }
        }
        return dateText;
    }

    @Override
    public View getView(Activity act, EcalendarTableDataBean bean, BaseAdapter adapter,
                        View convertView, boolean isFutureData, int position) {
        // A new row is inflated once and its child views are looked up and cached in the holder. A
        // recycled row reads the holder back from its tag, which holds only for views this method
        // created.
        if (convertView == null) {
            holder = new RecordRowFactory.RowViewHolder();
            LayoutInflater inflater = act.getLayoutInflater();
            convertView = inflater.inflate(R.layout.view_item_record_withpic, null);
            holder.container = (ViewGroup) convertView.findViewById(R.id.viewGroup);
            holder.noticeIcon = (ImageView) convertView
                    .findViewById(R.id.imageView_type);
            holder.cellView = convertView.findViewById(R.id.cell_view);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.bottomLine = (ImageView) convertView.findViewById(R.id.iv_bottom_line);
            holder.content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.noticeTimeText = (TextView) convertView.findViewById(R.id.tv_notice_time);
            holder.futureNoticeText = (TextView) convertView.findViewById(R.id.textView_time1);
            holder.picture = (ETNetworkImageView) convertView.findViewById(R.id.iv_pic);
            holder.addressText = (TextView) convertView.findViewById(R.id.tv_address);
            holder.picNum = (TextView) convertView.findViewById(R.id.tv_pic_num);
            holder.imageNumLayout = (LinearLayout) convertView.findViewById(R.id.ll_imageNum);
            holder.noticeTimeLayout = (LinearLayout) convertView.findViewById(R.id.ll_notice_time);
            holder.futureNoticeLayout = (LinearLayout) convertView.findViewById(R.id.ll_future_notice_area);
            holder.picArea = (FrameLayout) convertView.findViewById(R.id.fl_iv_area);
            holder.addressLayout = (LinearLayout) convertView.findViewById(R.id.ll_address);
            holder.createTime = (TextView) convertView.findViewById(R.id.tv_create_time);
            convertView.setTag(holder);
        } else {
            holder = (RecordRowFactory.RowViewHolder) convertView.getTag();
        }
        // lineType 1 never shows the ring icon; other types show it only when isRing is nonzero.
        if (bean.lineType == 1) {
            holder.noticeIcon.setVisibility(View.GONE);
        } else {
            holder.noticeIcon.setVisibility(bean.isRing == 0 ? View.GONE : View.VISIBLE);
        }

        // The notice-time area and the future-notice area are mutually exclusive, chosen by the
        // bean's own isFutureData flag.
        holder.noticeTimeLayout.setVisibility(bean.isFutureData ? View.GONE : View.VISIBLE);
        holder.futureNoticeLayout.setVisibility(bean.isFutureData ? View.VISIBLE : View.GONE);

        if (bean.lineType != 1) {
            if (bean.lineType == 8) {
                // trim is called before the emptiness check, so title must be non-null for
                // lineType 8. A blank title moves the note into the title view and hides the
                // content line.
                if (!TextUtils.isEmpty(bean.title.trim())) {
                    holder.title.setText(bean.title);
                    holder.content.setVisibility(View.VISIBLE);
                    holder.content.setText(bean.note);
                } else {
                    holder.title.setText(bean.note);
                    holder.content.setVisibility(View.GONE);
                }
            } else {
                holder.title.setText(bean.title);
                holder.content.setVisibility(View.GONE);
            }
        } else {
            // For lineType 1 the roles swap: note goes in the title view and title goes in the
            // content view. Content is shown only when both sourceNote and title are non-empty.
            if (!TextUtils.isEmpty(bean.sourceNote)) {
                holder.content.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(bean.title)) {
                    holder.content.setVisibility(View.GONE);
                }
            } else {
                holder.content.setVisibility(View.GONE);
            }
            holder.content.setText(bean.title);
            holder.title.setText(bean.note);
        }

        // Only an empty or null creation string hides the creation-time view.
        if (TextUtils.isEmpty(bean.createDateStr)) {
            holder.createTime.setVisibility(View.GONE);
        } else {
            holder.createTime.setVisibility(View.VISIBLE);
            holder.createTime.setText(bean.createDateStr);
        }

        holder.bottomLine.setVisibility(bean.isNeedShowBottomLine ? View.VISIBLE : View.GONE);
        // The address is reset to hidden first, so a recycled row never keeps an address from a
        // previous bean; it reappears only for a note with a place name.
        holder.addressLayout.setVisibility(View.GONE);
        showPicArea = bean.lineType == 8 ||
                bean.lineType == 1;
        holder.picArea.setVisibility(showPicArea ? View.VISIBLE : View.GONE);
        if (showPicArea && (bean.lineType == 8 ||
                bean.lineType == 1)) {
            // The cast requires every lineType 8 or 1 bean to be a NoteTableDataBean.
            NoteTableDataBean noteBean = (NoteTableDataBean) bean;
            if (!TextUtils.isEmpty(noteBean.getPlaceName())) {
                holder.addressLayout.setVisibility(View.VISIBLE);
                holder.addressText.setText(noteBean.getPlaceName());
            }
            if (noteBean.recordData != null) {
                // The count badge appears only for two or more pictures; a single picture shows no
                // number.
                int size = noteBean.countPics();
                if (size > 1) {
                    holder.imageNumLayout.setVisibility(View.VISIBLE);
                    holder.picNum.setText(size + "");
                } else {
                    holder.imageNumLayout.setVisibility(View.GONE);
                }
                // The picture area is shown only when a first picture path exists. Without
                // recordData it is hidden, even though showPicArea made it visible above.
                if (!TextUtils.isEmpty(noteBean.getFirstPicPath())) {
                    holder.picArea.setVisibility(View.VISIBLE);
                    holder.picture.loadImage(noteBean.getFirstPicPath(), -1);
                } else {
                    holder.picArea.setVisibility(View.GONE);
                }
            } else {
                holder.picArea.setVisibility(View.GONE);
            }
        }

        // Source 0 reads the n* fields and also fills futureNoticeText. Sources 1 and 2 read the
        // s* fields. Any other value leaves dateText as the previous call set it, since it is a
        // field.
        if (bean.dataFromWhere == 0) {
            dateText = buildDateText(bean.nyear, bean.nmonth, bean.ndate, bean.nhour, bean.nminute, bean.isNormal);
            holder.futureNoticeText.setText(dateText);
            applyPadding(holder.container, holder.cellView, bean.viewBgState);
        } else if (bean.dataFromWhere == 1) {
            dateText = buildDateText(bean.syear, bean.smonth, bean.sdate, bean.shour, bean.sminute, bean.isNormal);
            holder.cellView.setBackgroundResource(R.drawable.selector_list_bg);
        } else if (bean.dataFromWhere == 2) {
            dateText = buildDateText(bean.syear, bean.smonth, bean.sdate, bean.shour, bean.sminute, bean.isNormal);
            applyPadding(holder.container, holder.cellView, bean.viewBgState);
        }
        // Always runs, so a dataFromWhere other than 0, 1 or 2 shows whatever dateText held from
        // the last call.
        holder.noticeTimeText.setText(dateText);
        // This decides the final bottom-line state and overrides the setting made earlier.
        // viewBgState 2 uses INVISIBLE, which keeps the line's space, while other states follow
        // isNeedShowBottomLine.
        if (bean.viewBgState == 2) {
            holder.bottomLine.setVisibility(View.INVISIBLE);
        } else {
            holder.bottomLine.setVisibility(bean.isNeedShowBottomLine ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }
}
