/*
 * A panel for choosing reminder offsets for an alarm, in one of two modes fixed at construction.
 * In the normal mode the nine options can be combined, except that the first is exclusive; a tap
 * cannot clear the last selected option among the rest. In the all-day mode the six options act as
 * a single choice, and the chosen one also sets allDayTime. Clicks change the boolean arrays and
 * repaint the matching buttons at once, and submit reports the flags, the times and the joined
 * names through NoticeSelectListener. The layout is inflated without a parent and handed out
 * through getNoticeView; this class adds it to nothing itself.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.weather.cool.R;

/**
 * 设置闹钟选择提醒时间view
 */

public class NoticeSelectView extends LinearLayout implements View.OnClickListener {

    private Activity activity;
    private LayoutInflater inflater;
    private View noticeView;

    private Button cancelButton;
    private Button submitButton;

    private LinearLayout normalLayout;
    /**
     * One button per normal option; index i matches normalSelected[i] and noticeTimes[i].
     */
    private Button[] normalButtons = new Button[9];

    private LinearLayout allDayLayout;
    /**
     * One button per all-day option; index i matches allDaySelected[i].
     */
    private Button[] allDayButtons = new Button[6];

    private int selectedColor;
    private int unselectedColor;
    private Drawable selectedBackground;
    private Drawable normalBackground;

    private NoticeSelectListener listener;

    /**
     * Default for the normal mode, with only index 1 set; the constructor replaces it with a copy
     * of the caller's array.
     */
    private boolean[] normalSelected = new boolean[]{false, true, false, false, false, false, false, false, false};
    /**
     * Value reported for each normal option, picked by index in getNoticeTime.
     */
    private long[] noticeTimes = new long[]{-1, 0, 300, 900, 1800, 3600, 86400, 86400 * 2, 86400 * 3};
    /**
     * Default all-day choice is index 1; the constructor replaces it in all-day mode.
     */
    private boolean[] allDaySelected = new boolean[]{false, true, false, false, false, false};
    private boolean allDay = false;
    /**
     * Value of the chosen all-day option, kept in step with allDaySelected by the constructor and
     * the all-day clicks.
     */
    private long allDayTime = 0;

    /**
     * 设置闹钟选择提醒时间构造方法
     *
     * @param isAllday   是否为全天
     * @param selected 已选时间id
     */
    public NoticeSelectView(Activity activity, boolean isAllday, boolean[] selected) {
        super(activity);
        this.activity = activity;
        this.allDay = isAllday;
        // The caller's array is cloned, so later taps do not write into it. Its length sets how
        // many buttons updateButtonStates paints, so it must not exceed six in all-day mode or
        // nine otherwise.
        if (allDay) {
            allDaySelected = selected.clone();
            // The first selected index picks the time: index 3 gives 60*60*24*2 = 172800. With
            // nothing selected, allDayTime stays 0.
            long[] allDayTimes = new long[]{0, 0, 60 * 60 * 24, 60 * 60 * 24 * 2, 60 * 60 * 24 * 3, 60 * 60 * 24 * 7};
            for (int i = 0; i < allDaySelected.length; i++) {
                if (allDaySelected[i]) {
                    allDayTime = allDayTimes[i];
                    break;
                }
            }
        } else {
            normalSelected = selected.clone();
        }
        inflater = LayoutInflater.from(this.activity);
        // The views must be bound by initViews before updateButtonStates paints them.
        noticeView = inflater.inflate(R.layout.notice_selected_view, null);
        initViews();
        updateButtonStates();
    }

    /**
     * 根据是否选中的标志，获取提醒文字
     */
    private String getNoticeName(boolean isAllday, boolean[] isNoticeSelect) {
        // All-day mode returns the name of the first selected option only, or an empty string if
        // none is set. The normal mode joins every selected name with commas, so flags at 1 and 3
        // give normalNames[1] + "," + normalNames[3] once the trailing comma is cut.
        String result = "";//提醒字符信息
        String[] normalNames = activity.getResources().getStringArray(R.array.notice_name_arr);
        String[] allDayNames = activity.getResources().getStringArray(R.array.notice_name_ar_allday);
        if (isAllday) {
            for (int i = 0; i < isNoticeSelect.length; i++) {
                if (isNoticeSelect[i]) {
                    return allDayNames[i];
                }

            }
        } else {
            for (int i = 0; i < isNoticeSelect.length; i++) {
                if (isNoticeSelect[i]) {
                    result += normalNames[i] + ",";
                }
            }
            if (!TextUtils.isEmpty(result)) {
                result = result.substring(0, result.length() - 1);
            }
        }

        return result;
    }

    /**
     * 根据标志位，获取选中的提醒时间
     */
    private long[] getNoticeTime(boolean[] isNoticeSelect) {
        // Two passes: count the set flags to size the array, then copy the matching noticeTimes in
        // index order. Flags at 1 and 3 give {0, 900}; no flags give an empty array.
        int count = 0;
        for (int i = 0; i < isNoticeSelect.length; i++) {
            if (isNoticeSelect[i]) {
                count++;
            }
        }
        long[] times = new long[count];
        int next = 0;
        for (int i = 0; i < isNoticeSelect.length; i++) {
            if (isNoticeSelect[i]) {
                times[next++] = noticeTimes[i];
            }
        }
        return times;
    }

    /**
     * 初始化Views，设置监听器
     */
    private void initViews() {
        selectedColor = getResources().getColor(R.color.grey);
        unselectedColor = getResources().getColor(R.color.grey);
        selectedBackground = getResources().getDrawable(R.drawable.alarm_week_sel);
        normalBackground = getResources().getDrawable(R.drawable.button_bg);

        // Every button, including cancel and submit, reports to onClick, which tells them apart by
        // id.
        cancelButton = (Button) noticeView.findViewById(R.id.btn_notice_cancel);
        cancelButton.setOnClickListener(this);
        submitButton = (Button) noticeView.findViewById(R.id.btn_notice_submit);
        submitButton.setOnClickListener(this);

        normalLayout = (LinearLayout) noticeView.findViewById(R.id.ll_not_allday);
        normalButtons[0] = (Button) noticeView.findViewById(R.id.btn_notice_select_1);
        normalButtons[0].setOnClickListener(this);
        normalButtons[1] = (Button) noticeView.findViewById(R.id.btn_notice_select_2);
        normalButtons[1].setOnClickListener(this);
        normalButtons[2] = (Button) noticeView.findViewById(R.id.btn_notice_select_3);
        normalButtons[2].setOnClickListener(this);
        normalButtons[3] = (Button) noticeView.findViewById(R.id.btn_notice_select_4);
        normalButtons[3].setOnClickListener(this);
        normalButtons[4] = (Button) noticeView.findViewById(R.id.btn_notice_select_5);
        normalButtons[4].setOnClickListener(this);
        normalButtons[5] = (Button) noticeView.findViewById(R.id.btn_notice_select_6);
        normalButtons[5].setOnClickListener(this);
        normalButtons[6] = (Button) noticeView.findViewById(R.id.btn_notice_select_7);
        normalButtons[6].setOnClickListener(this);
        normalButtons[7] = (Button) noticeView.findViewById(R.id.btn_notice_select_8);
        normalButtons[7].setOnClickListener(this);
        normalButtons[8] = (Button) noticeView.findViewById(R.id.btn_notice_select_9);
        normalButtons[8].setOnClickListener(this);

        allDayLayout = (LinearLayout) noticeView.findViewById(R.id.ll_allday);
        allDayButtons[0] = (Button) noticeView.findViewById(R.id.btn_notice_select_allday_1);
        allDayButtons[0].setOnClickListener(this);
        allDayButtons[1] = (Button) noticeView.findViewById(R.id.btn_notice_select_allday_2);
        allDayButtons[1].setOnClickListener(this);
        allDayButtons[2] = (Button) noticeView.findViewById(R.id.btn_notice_select_allday_3);
        allDayButtons[2].setOnClickListener(this);
        allDayButtons[3] = (Button) noticeView.findViewById(R.id.btn_notice_select_allday_4);
        allDayButtons[3].setOnClickListener(this);
        allDayButtons[4] = (Button) noticeView.findViewById(R.id.btn_notice_select_allday_5);
        allDayButtons[4].setOnClickListener(this);
        allDayButtons[5] = (Button) noticeView.findViewById(R.id.btn_notice_select_allday_6);
        allDayButtons[5].setOnClickListener(this);
    }

    /**
     * 更新按钮的状态，并设置选中的text
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updateButtonStates() {
        // Only the layout for the current mode is shown, and each of its buttons is painted from
        // its own flag.
        if (allDay) {
            normalLayout.setVisibility(GONE);
            allDayLayout.setVisibility(VISIBLE);

            for (int i = 0; i < allDaySelected.length; i++) {
                if (allDaySelected[i]) {
                    allDayButtons[i].setBackgroundDrawable(selectedBackground);
                    allDayButtons[i].setTextColor(selectedColor);
                } else {
                    allDayButtons[i].setBackgroundDrawable(normalBackground);
                    allDayButtons[i].setTextColor(unselectedColor);
                }
            }
        } else {
            normalLayout.setVisibility(VISIBLE);
            allDayLayout.setVisibility(GONE);
            for (int i = 0; i < normalSelected.length; i++) {
                if (normalSelected[i]) {
                    normalButtons[i].setBackgroundDrawable(selectedBackground);
                    normalButtons[i].setTextColor(selectedColor);
                } else {
                    normalButtons[i].setBackgroundDrawable(normalBackground);
                    normalButtons[i].setTextColor(unselectedColor);
                }
            }
        }
    }

    /**
     * 标记闹钟提醒时间(非全天)
     */
    private void setSelectNotice(int pos) {
        // Index 0 is handled in onClick, because selecting it clears the rest; this method deals
        // only with indexes 1 to 8.
        if (pos <= 0) {
            return;
        }

        // Turning an option on also turns index 0 off, since that option is not combined with
        // others.
        if (!normalSelected[pos]) {
            normalSelected[pos] = true;
            normalButtons[pos].setBackgroundDrawable(selectedBackground);
            normalButtons[pos].setTextColor(selectedColor);
            if (normalSelected[0]) {
                normalSelected[0] = false;
                normalButtons[0].setBackgroundDrawable(normalBackground);
                normalButtons[0].setTextColor(unselectedColor);
            }

        } else {
            // Counts the selected options from index 1 on. An option is turned off only if another
            // one stays on, so tapping the only selected option does nothing.
            int selectedCount = 0;
            for (int i = 1; i < normalSelected.length; i++) {
                if (normalSelected[i]) {
                    selectedCount++;
                }
            }
            if (selectedCount > 1) {
                normalSelected[pos] = false;
                normalButtons[pos].setBackgroundDrawable(normalBackground);
                normalButtons[pos].setTextColor(unselectedColor);
            }
        }
    }

    /**
     * 点击确定按钮
     */
    public void submitSelection() {
        // Without a listener, the selection is dropped. The arrays passed are the view's own, so
        // later taps change what the listener holds.
        if (listener != null) {
            if (allDay) {
                listener.onAllDaySubmit(allDaySelected, allDayTime, getNoticeName(true, allDaySelected));
            } else {
                listener.onSubmit(normalSelected, getNoticeTime(normalSelected), getNoticeName(false, normalSelected));
            }
        }
    }

    public View getNoticeView() {
        return noticeView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_notice_select_1:
                // Selecting index 0 clears every other option. Tapping it again while it is
                // selected does nothing, so it is left only by choosing another option.
                if (!normalSelected[0]) {
                    normalSelected[0] = true;
                    normalButtons[0].setBackgroundDrawable(selectedBackground);
                    normalButtons[0].setTextColor(selectedColor);
                    for (int i = 1; i < normalSelected.length; i++) {
                        if (normalSelected[i]) {
                            normalSelected[i] = false;
                            normalButtons[i].setBackgroundDrawable(normalBackground);
                            normalButtons[i].setTextColor(unselectedColor);
                        }
                    }
                }
                break;
            case R.id.btn_notice_select_2:
                setSelectNotice(1);
                break;
            case R.id.btn_notice_select_3:
                setSelectNotice(2);
                break;
            case R.id.btn_notice_select_4:
                setSelectNotice(3);
                break;
            case R.id.btn_notice_select_5:
                setSelectNotice(4);
                break;
            case R.id.btn_notice_select_6:
                setSelectNotice(5);
                break;
            case R.id.btn_notice_select_7:
                setSelectNotice(6);
                break;
            case R.id.btn_notice_select_8:
                setSelectNotice(7);
                break;
            case R.id.btn_notice_select_9:
                setSelectNotice(8);
                break;
            case R.id.btn_notice_select_allday_1:
                // All-day buttons act as a single choice: the tapped one is set with its time, and
                // the loop clears the first other set flag and stops, which is enough while only
                // one is set. Tapping the option that is already chosen changes nothing.
                if (!allDaySelected[0]) {
                    allDayTime = 0;
                    allDaySelected[0] = true;
                    allDayButtons[0].setBackgroundDrawable(selectedBackground);
                    allDayButtons[0].setTextColor(selectedColor);
                    for (int i = 1; i < allDaySelected.length; i++) {
                        if (allDaySelected[i]) {
                            allDaySelected[i] = false;
                            allDayButtons[i].setBackgroundDrawable(normalBackground);
                            allDayButtons[i].setTextColor(unselectedColor);
                            break;
                        }
                    }
                }
                break;
            case R.id.btn_notice_select_allday_2:
                if (!allDaySelected[1]) {
                    // This option also gives time 0, like the first.
                    allDayTime = 0;
                    allDaySelected[1] = true;
                    allDayButtons[1].setBackgroundDrawable(selectedBackground);
                    allDayButtons[1].setTextColor(selectedColor);
                    for (int i = 0; i < allDaySelected.length; i++) {
                        if (i == 1) {
                            continue;
                        }
                        if (allDaySelected[i]) {
                            allDaySelected[i] = false;
                            allDayButtons[i].setBackgroundDrawable(normalBackground);
                            allDayButtons[i].setTextColor(unselectedColor);
                            break;
                        }
                    }
                }
                break;
            case R.id.btn_notice_select_allday_3:
                if (!allDaySelected[2]) {
                    // One day is 60*60*24 = 86400; the later options use two, three and seven
                    // times that, matching the table in the constructor.
                    allDayTime = 60 * 60 * 24;
                    allDaySelected[2] = true;
                    allDayButtons[2].setBackgroundDrawable(selectedBackground);
                    allDayButtons[2].setTextColor(selectedColor);
                    for (int i = 0; i < allDaySelected.length; i++) {
                        if (i == 2) {
                            continue;
                        }
                        if (allDaySelected[i]) {
                            allDaySelected[i] = false;
                            allDayButtons[i].setBackgroundDrawable(normalBackground);
                            allDayButtons[i].setTextColor(unselectedColor);
                            break;
                        }
                    }
                }
                break;
            case R.id.btn_notice_select_allday_4:
                if (!allDaySelected[3]) {
                    allDayTime = 60 * 60 * 24 * 2;
                    allDaySelected[3] = true;
                    allDayButtons[3].setBackgroundDrawable(selectedBackground);
                    allDayButtons[3].setTextColor(selectedColor);
                    for (int i = 0; i < allDaySelected.length; i++) {
                        if (i == 3) {
                            continue;
                        }
                        if (allDaySelected[i]) {
                            allDaySelected[i] = false;
                            allDayButtons[i].setBackgroundDrawable(normalBackground);
                            allDayButtons[i].setTextColor(unselectedColor);
                            break;
                        }
                    }
                }
                break;
            case R.id.btn_notice_select_allday_5:
                if (!allDaySelected[4]) {
                    allDayTime = 60 * 60 * 24 * 3;
                    allDaySelected[4] = true;
                    allDayButtons[4].setBackgroundDrawable(selectedBackground);
                    allDayButtons[4].setTextColor(selectedColor);
                    for (int i = 0; i < allDaySelected.length; i++) {
                        if (i == 4) {
                            continue;
                        }
                        if (allDaySelected[i]) {
                            allDaySelected[i] = false;
                            allDayButtons[i].setBackgroundDrawable(normalBackground);
                            allDayButtons[i].setTextColor(unselectedColor);
                            break;
                        }
                    }
                }
                break;
            case R.id.btn_notice_select_allday_6:
                if (!allDaySelected[5]) {
                    allDayTime = 60 * 60 * 24 * 7;
                    allDaySelected[5] = true;
                    allDayButtons[5].setBackgroundDrawable(selectedBackground);
                    allDayButtons[5].setTextColor(selectedColor);
                    for (int i = 0; i < allDaySelected.length; i++) {
                        if (i == 5) {
                            continue;
                        }
                        if (allDaySelected[i]) {
                            allDaySelected[i] = false;
                            allDayButtons[i].setBackgroundDrawable(normalBackground);
                            allDayButtons[i].setTextColor(unselectedColor);
                            break;
                        }
                    }
                }
                break;
            // Cancel only notifies the listener; the selection arrays and allDayTime are left as
            // they are.
            case R.id.btn_notice_cancel:
                if (listener != null)
                    listener.onCancel();
                break;
            case R.id.btn_notice_submit:
                submitSelection();
                break;
        }
    }

    /**
     * onSubmit gets the flags, the values of the selected options in index order and the
     * comma-joined names; onAllDaySubmit gets the flags, the single chosen value and its name.
     */
    public interface NoticeSelectListener {
        void onCancel();

        void onSubmit(boolean[] selectId, long[] times, String name);

        void onAllDaySubmit(boolean[] selectId, long time, String name);
    }

    /**
     * Must be set before the user taps cancel or submit, or those taps report nothing.
     */
    public void setNoticeSelectedViewListener(NoticeSelectListener listener) {
        this.listener = listener;
    }

}
