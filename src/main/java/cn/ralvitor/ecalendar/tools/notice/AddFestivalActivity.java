/*
 * Builds one calendar event of three kinds (the code's comments name them birthday, memorial day
 * and countdown) and either creates it or edits an existing one; the "sub_catid" extra picks the
 * kind with 1003, 1004 or 1005. onCreate loads the string arrays, initViews binds the views, and
 * loadEventData fills each kind's date, time, reminder and repeat state from guide preload data,
 * from intent date extras, or from the database row named by "catid". The date/time wheel works on
 * a shared set of picked* scratch fields, and handler message 1002 copies them back into the
 * current kind's fields. Keyboard resizes, picker callbacks and activity results all refresh the
 * screen through the handler's message codes. Saving checks the title, builds a
 * FestivalTableDataBean in saveEvent, inserts or updates it through CalendarDbManager, and then
 * asks RefreshManager to update notices.
 */
package cn.ralvitor.ecalendar.tools.notice;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.model.Selection2;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.DateUtils;
import cn.ralvitor.ecalendar.common.EGuideDataFragmentActivity;
import cn.ralvitor.ecalendar.common.ListDialog;
import cn.ralvitor.ecalendar.common.PreloadHolder;
import cn.ralvitor.ecalendar.common.customviews.NoticeTextView;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.FestivalTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataFestival4BirBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataFestivalBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.PeopleItem;
import cn.ralvitor.ecalendar.settings.ImportRenrenBirthActivity;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.ralvitor.ecalendar.sync.account.OauthManagerActivity;
import cn.ralvitor.ecalendar.sync.oauth.RenrenOAuth;
import cn.ralvitor.ecalendar.tools.picker.DatePickerFragment;
import cn.ralvitor.ecalendar.tools.picker.HourMinuteFragment;
import cn.ralvitor.ecalendar.tools.life.LifePublishRelativeLayout;
import cn.ralvitor.ecalendar.tools.notebook.SettingNoticeAdvanceActivity;
import cn.ralvitor.ecalendar.tools.notebook.SettingNoticeRepeatActivity;
import cn.ralvitor.ecalendar.tools.task.SelectContactActivity;
import cn.weather.cool.R;


import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each of the three kinds keeps its own parallel group of fields, and all three groups stay live
 * together; currentType alone decides which group the wheel, the result handlers and saveEvent
 * read and write.
 */
public class AddFestivalActivity extends EGuideDataFragmentActivity implements View.OnClickListener {


    private Context appContext;
    private LinearLayout birthdayLayout, memorialLayout, countdownLayout;
    private FrameLayout birthdayAvatarFrame;
    private LinearLayout birthdayTimeLayout, birthdayNoticeLayout, importBirthdayLayout;
    private LinearLayout memorialTimeLayout, memorialNoticeLayout, memorialReplyLayout;
    private LinearLayout countdownTimeLayout, countdownNoticeLayout, countdownReplyLayout;
    private RelativeLayout birthdayTabView, memorialTabView, countdownTabView;
    private ImageView birthdayIcon, countdownIcon, memorialIcon;
    private TextView birthdayTitleText, countdownTitleText, memorialTitleText;
    private TextView birthdayTimeText, memorialTimeText, countdownTimeText;
    private NoticeTextView birthdayNoticeText, memorialNoticeText, countdownNoticeText;

    private TextView memorialReplyText, countdownReplyText;

    private EditText birthdayNameEdit, memorialTitleEdit, countdownTitleEdit;

    private LinearLayout wheelContainer, dateTabLayout, timeTabLayout;
    private TextView dateWheelText, timeWheelText;
    private ImageButton wheelBackButton, wheelSaveButton;
    private Animation slideInAnimation, slideOutAnimation;
    private Button backButton, saveButton;//返回、完成
    private FrameLayout transparentMask;//键盘收起、显示wheel时透明蒙板


    /**
     * onCreate replaces these three empty labels with noticeNames[6], which matches the single
     * true default at index 6 of each alarm-flag array.
     */
    private String birthNoticeText = "";
    private int birthCalendarType = 1;// 1阳历，0阴历
    private boolean birthYearUnknown = false;//是否忽略年份
    private int birthYear, birthMonth, birthDate;//生日输入年月日
    private int birthHour, birthMinute;//生日输入时分
    private String birthDateText;//生日日期字符串年月日
    private String birthClockText;//生日时间字符串时分

    private String memorialNoticeStr = "";
    private int memorialCalendarType = 1;// 1阳历，0阴历
    private boolean memorialYearUnknown = false;//是否忽略年份
    private int memorialYear, memorialMonth, memorialDate;//纪念日输入年月日
    private int memorialHour, memorialMinute;//纪念日输入时分
    private String memorialDateText;//纪念日日期字符串年月日
    private String memorialClockText;//纪念日时间字符串时分
    /**
     * Cycle code shared with describeCycle and the repeat screen: 3 is described by week, 4 as
     * every N months, 5 as every N days, and any other value indexes R.array.noticeCycles2.
     * Memorial defaults to 1 and countdown (below) to 0, and message 1002 restores these defaults
     * when a calendar-type change meets a cycle of 3 or 4.
     */
    private int memorialCycle = 1;
    private String[] repeatNames;
    /**
     * The N paired with the cycle: for cycles 4 and 5 it is the count in "every N", and for cycle
     * 3 it is handed to CommonUtils.getCycleWeekDesc.
     */
    private int memorialCycleWeek = 0;
    private String memorialCycleText = "";

    private String countdownNoticeStr = "";
    private int countdownCalendarType = 1;// 1阳历，0阴历
    private int countdownYear, countdownMonth, countdownDate;//倒计时输入年月日
    private int countdownHour, countdownMinute;//倒计时输入时分
    private String countdownDateText;//倒计时日期字符串年月日
    private String countdownClockText;//倒计时记时分
    private int countdownCycle = 0;
    private int countdownCycleWeek = 0;
    private String countdownCycleText = "";

    /**
     * Nine labels from R.array.notice_name_arr, indexed like advanceSecondsValues and the
     * alarm-flag arrays, so index i names the lead time advanceSecondsValues[i].
     */
    private String[] noticeNames;      //提醒时间
    private String yearLabel;
    private String monthLabel;
    private String dayLabel;

    private CalendarDbManager eventManager;
    private FestivalTableDataBean editingBean;
    private SyncSettings syncManager;//用于确定是否需要后台登录人人

    /**
     * Filled from the "contacts" extra of a request-2001 result; parseContacts turns it into
     * contactPeople through message 2002.
     */
    public JSONArray contactsJson = new JSONArray();
    /**
     * Only the first entry is used: it fills the birthday name field and is the one person
     * saveEvent stores in the birthday data.
     */
    private ArrayList<PeopleItem> contactPeople = new ArrayList<PeopleItem>();
    private String[] contactActions;//编辑、移除联系人选项

    /**
     * Read from the intent in loadEventData to choose currentType; saveEvent writes a fixed id for
     * each kind and does not read this field.
     */
    public int subCatId = 1003;//生日1003，纪念日1004，倒计时1005

    /**
     * Scratch copy for the wheel. A tap on a time row copies the current kind's values here, the
     * picker callbacks change only these fields, message 1002 copies them back, and the wheel's
     * back button or the system back key drops them.
     */
    private int pickedYear, pickedMonth, pickedDate;//年月日
    private int pickedHour, pickedMinute;//时分
    private String pickedDateText;//日期字符串年月日
    private String pickedClockText;//时间字符串时分
    private int pickedCalendarType = 1;
    private boolean pickedYearUnknown = false;

    /**
     * Type codes held in currentType; typeFromSubCatId maps 1003, 1004 and 1005 onto them.
     */
    private final int typeBirthday = 1;
    private final int typeMemorial = 2;
    private final int typeCountdown = 3;
    private int currentType = typeBirthday;
    private String originalData = "";//记录从数据库加载后的字符串
    /**
     * Read from the "catid" extra; -1 sends loadEventData down the new-event path, and any other
     * value loads that row and makes saveEvent update it.
     */
    private int eventId = -1;//编辑时的事件id，-1为新增

    /**
     * Decides both the flag that saveEvent writes (5 when new, 6 when editing) and whether it
     * calls insertEvent or updateEvent.
     */
    private boolean isNewEvent = true;//是否是新建事件

    private LifePublishRelativeLayout rootLayout;

    /**
     * 60*60*24 = 86400 seconds, one day. Passed as "ringTime" to the reminder screen and
     * overwritten by the guide data's "advance" value when one is given.
     */
    private int birthAdvanceSeconds = 60*60*24;
    private int memorialAdvanceSeconds = 60*60*24;
    private int countdownAdvanceSeconds = 60*60*24;
    /**
     * Lead times in seconds chosen for each kind. They stay null until selectedAdvanceSeconds
     * builds them from a reminder-screen result or loadEventFromDb copies them from stored data,
     * and saveEvent stores whatever value they hold.
     */
    private int[] birthAdvances, memorialAdvances, countdownAdvances;

    private ListDialog contactPopup;
    /**
     * Set by the root layout's size listener: a shrinking height counts as the keyboard showing.
     */
    private boolean keyboardVisible = false;
    //标志，键盘收起后再弹出导航条
    private boolean wheelOpenPending = false;
    /**
     * Nine reminder slots in the order of advanceSecondsValues; by default only index 6 (86400 s)
     * is set. Index 0 pairs with -1, and saveEvent checks it to choose isRing.
     */
    boolean[] birthAlarmFlags = {false, false, false, false, false, false, true, false, false};
    boolean[] memorialAlarmFlags = {false, false, false, false, false, false, true, false, false};
    boolean[] countdownAlarmFlags = {false, false, false, false, false, false, true, false, false};
    /**
     * Created once and reused; its two buttons are rebound on every failed save so they act on the
     * current kind's title field.
     */
    private ConfirmDialog tipDialog = null;

    private DatePickerFragment datePickerFragment;
    private HourMinuteFragment timePickerFragment;
    /**
     * Request code for the authorization screen; its RESULT_OK finishes this screen and opens
     * MainActivity.
     */
    private static final int ActivityRequestCode_ImportBirth = 1010;

    /**
     * Seconds for each reminder slot: -1, 0, 300, 900, 1800, 3600, 86400, 172800 and 259200.
     * selectedAdvanceSeconds reads it forward and toAlarmFlags inverts it.
     */
    private int[] advanceSecondsValues = new int[]{-1, 0, 5 * 60, 15 * 60, 30 * 60, 60 * 60, 24 * 60 * 60, 24 * 60 * 60 * 2, 24 * 60 * 60 * 3};

    /**
     * Binds every view and listener. It has to run before loadEventData, which writes to these
     * views and calls switchType on them.
     */
    private void initViews() {
        rootLayout = (LifePublishRelativeLayout) findViewById(R.id.rl_root);
        //布局尺寸变化时判断键盘是否弹出
        rootLayout.setResizeableScrollViewListener(new LifePublishRelativeLayout.OnSizeChangedListener() {
            @Override
            public void onSizeChange(int newWidth, int newHeight, int oldWidth, int oldHeight) {
                // A shrinking height is taken as the soft keyboard opening. keyboardState 2 means
                // shown and 1 means hidden, handled by message 101.
                int keyboardState = 1;
                if (newHeight < oldHeight) {
                    keyboardState = 2;
                    keyboardVisible = true;
                } else {
                    keyboardVisible = false;
                }

                // Sent through the handler so that message 101 deals with the wheel on the main
                // thread: on shown it hides the wheel, on hidden it opens any wheel that a
                // time-row tap left pending.
                handler.obtainMessage(101, keyboardState, 0).sendToTarget();
            }
        });

        transparentMask = (FrameLayout) findViewById(R.id.fl_trans);
        transparentMask.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch on the mask while the wheel is open commits the picked values (1002),
                // just as the wheel's save button does. Returning false lets the touch go on to
                // other handlers.
                if (wheelContainer.getVisibility() == View.VISIBLE) {
                    wheelContainer.setAnimation(slideOutAnimation);
                    wheelContainer.setVisibility(View.GONE);
                    handler.sendEmptyMessage(1002);
                }

                return false;
            }
        });

        backButton = (Button) findViewById(R.id.btn_back);
        saveButton = (Button) findViewById(R.id.btn_save);
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        //设置顶部tab状态
        birthdayTabView = (RelativeLayout) findViewById(R.id.ll_togglebutton_1);
        memorialTabView = (RelativeLayout) findViewById(R.id.ll_togglebutton_2);
        countdownTabView = (RelativeLayout) findViewById(R.id.ll_togglebutton_3);
        birthdayTabView.setOnClickListener(this);
        memorialTabView.setOnClickListener(this);
        countdownTabView.setOnClickListener(this);

        birthdayTitleText = (TextView) findViewById(R.id.text_title_bir);
        birthdayIcon = (ImageView) findViewById(R.id.imageView_bir);
        countdownTitleText = (TextView) findViewById(R.id.text_title_countdown);
        countdownIcon = (ImageView) findViewById(R.id.imageView_countdown);
        memorialTitleText = (TextView) findViewById(R.id.text_title_memorial);
        memorialIcon = (ImageView) findViewById(R.id.imageView_memorial);
        // Paints the tabs for the default birthday kind; loadEventData then calls switchType with
        // the kind taken from the intent.
        updateTypeTabs(currentType);


        //设置生日布局
        birthdayLayout = (LinearLayout) findViewById(R.id.ll_birthday);
        //再加载子布局
        birthdayNameEdit = (EditText) findViewById(R.id.et_birthday_name);
        birthdayAvatarFrame = (FrameLayout) findViewById(R.id.iv_birthday);
        birthdayAvatarFrame.setOnClickListener(this);

        birthdayTimeLayout = (LinearLayout) findViewById(R.id.ll_select_time_birthday);
        birthdayTimeLayout.setOnClickListener(this);
        birthdayNoticeLayout = (LinearLayout) findViewById(R.id.ll_select_notice_birthday);
        birthdayNoticeLayout.setOnClickListener(this);

        birthdayTimeText = (TextView) findViewById(R.id.text_time_birthday);

        birthdayNoticeText = (NoticeTextView) findViewById(R.id.text_notice_birthday);

        importBirthdayLayout = (LinearLayout) findViewById(R.id.ll_import_birthday);
        importBirthdayLayout.setOnClickListener(this);

        //设置纪念日布局
        memorialLayout = (LinearLayout) findViewById(R.id.ll_memorial);
        //再加载子布局
        memorialTitleEdit = (EditText) findViewById(R.id.et_memorial_title);
        memorialTimeLayout = (LinearLayout) findViewById(R.id.ll_select_time_memorial);
        memorialTimeLayout.setOnClickListener(this);
        memorialNoticeLayout = (LinearLayout) findViewById(R.id.ll_select_notice_memorial);
        memorialNoticeLayout.setOnClickListener(this);
        memorialReplyLayout = (LinearLayout) findViewById(R.id.ll_select_reply_memorial);
        memorialReplyLayout.setOnClickListener(this);

        memorialTimeText = (TextView) findViewById(R.id.text_time_memorial);
        memorialNoticeText = (NoticeTextView) findViewById(R.id.text_notice_memorial);
        memorialReplyText = (TextView) findViewById(R.id.text_reply_memorial);

        //设置倒计时布局
        countdownLayout = (LinearLayout) findViewById(R.id.ll_countdown);
        //再加载子布局
        countdownTitleEdit = (EditText) findViewById(R.id.et_countdown_title);
        countdownTimeLayout = (LinearLayout) findViewById(R.id.ll_select_time_countdown);
        countdownTimeLayout.setOnClickListener(this);
        countdownNoticeLayout = (LinearLayout) findViewById(R.id.ll_select_notice_countdown);
        countdownNoticeLayout.setOnClickListener(this);
        countdownReplyLayout = (LinearLayout) findViewById(R.id.ll_select_reply_countdown);
        countdownReplyLayout.setOnClickListener(this);

        countdownTimeText = (TextView) findViewById(R.id.text_time_countdown);
        countdownNoticeText = (NoticeTextView) findViewById(R.id.text_notice_countdown);
        countdownReplyText = (TextView) findViewById(R.id.text_reply_countdown);


        //设置弹出导航条
        wheelContainer = (LinearLayout) findViewById(R.id.layout_wheel);
        dateTabLayout = (LinearLayout) findViewById(R.id.layout_wheel_1);
        dateTabLayout.setOnClickListener(this);
        timeTabLayout = (LinearLayout) findViewById(R.id.layout_wheel_2);
        timeTabLayout.setOnClickListener(this);

        wheelBackButton = (ImageButton) findViewById(R.id.btn_wheel_back);
        wheelBackButton.setOnClickListener(this);
        wheelSaveButton = (ImageButton) findViewById(R.id.btn_wheel_save);
        // The wheel's save button takes the primary color from CalendarSettings, not the teal used
        // for the tabs.
        wheelSaveButton.setBackgroundColor(CalendarSettings.getInstance(this).getPrimaryColor());
        wheelSaveButton.setOnClickListener(this);

        dateWheelText = (TextView) findViewById(R.id.tv_wheel_1_content);
        timeWheelText = (TextView) findViewById(R.id.tv_wheel_2_content);
    }


    /**
     * Three paths. With guide preload data, the requested kind is filled from it, its tab is
     * locked and the other tabs are hidden. With catid -1, all three kinds get the intent date or
     * today's date. Otherwise the stored row fills only the loaded kind. The preload and new paths
     * fill every kind, so any tab shows valid values. The slide animations are loaded last and are
     * only used once the wheel opens.
     */
    private void loadEventData() {
        // A missing extra gives 1003, so the birthday kind is the default.
        subCatId = getIntent().getIntExtra("sub_catid", 1003);
        currentType = typeFromSubCatId(subCatId);
        switchType(currentType);

        yearLabel = getString(R.string.str_year);
        monthLabel = getString(R.string.str_month);
        dayLabel = getString(R.string.str_day);

        contactActions = getResources().getStringArray(R.array.contactEditAndRemove);

        if (hasPreloadData && guidePreloadData != null) {//存在交互预加载的情况
            isNewEvent = true;
            Calendar cal = Calendar.getInstance();
            // In preload mode the kind is fixed: its tab cannot be clicked and the other two tabs
            // disappear. setSelection with the title's length puts the cursor after the prefilled
            // text.
            if (currentType == typeBirthday) {
                //生日
                birthdayTabView.setVisibility(View.VISIBLE);
                birthdayTabView.setClickable(false);
                birthdayIcon.setVisibility(View.GONE);
                memorialTabView.setVisibility(View.GONE);
                countdownTabView.setVisibility(View.GONE);
                birthdayNameEdit.setText(guidePreloadData.title);
                birthdayNameEdit.setSelection(guidePreloadData.title.length());

                if (!TextUtils.isEmpty(guidePreloadData.start_time)) {
                    try {
                        // start_time is taken as epoch milliseconds. If parsing throws, the
                        // year-to-minute fields keep their earlier values, which are zero for a
                        // new activity.
                        cal.setTimeInMillis(Long.parseLong(guidePreloadData.start_time));
                        birthYear = cal.get(Calendar.YEAR);
                        // Calendar.MONTH counts from 0, so 1 is added; every month field in this
                        // class counts from 1.
                        birthMonth = cal.get(Calendar.MONTH) + 1;
                        birthDate = cal.get(Calendar.DATE);
                        birthHour = cal.get(Calendar.HOUR_OF_DAY);
                        birthMinute = cal.get(Calendar.MINUTE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    birthYear = cal.get(Calendar.YEAR);
                    birthMonth = cal.get(Calendar.MONTH) + 1;
                    birthDate = cal.get(Calendar.DATE);
                    birthHour = cal.get(Calendar.HOUR_OF_DAY);
                    birthMinute = cal.get(Calendar.MINUTE);
                }
                if (!TextUtils.isEmpty(guidePreloadData.is_normal)) {
                    try {
                        // is_normal becomes the calendar type, 1 for solar and 0 for lunar, and it
                        // decides below whether formatDate prints a solar or a lunar date.
                        birthCalendarType = Integer.parseInt(guidePreloadData.is_normal);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!TextUtils.isEmpty(guidePreloadData.advance)) {//有自定义提醒,更新提醒文字
                    try {
                        // Only the seconds and the label change here. noticeNameForSeconds gives
                        // "" for any value outside the nine-entry table, for example 600.
                        birthAdvanceSeconds = Integer.parseInt(guidePreloadData.advance);
                        birthNoticeText = noticeNameForSeconds(birthAdvanceSeconds);
                        birthdayNoticeText.setText(birthNoticeText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    birthdayNoticeText.setText(birthNoticeText);
                }

            } else {
                // When preload data targets another kind, the birthday fields still get the
                // current date and time so their label is complete.
                birthYear = cal.get(Calendar.YEAR);
                birthMonth = cal.get(Calendar.MONTH) + 1;
                birthDate = cal.get(Calendar.DATE);
                birthHour = cal.get(Calendar.HOUR_OF_DAY);
                birthMinute = cal.get(Calendar.MINUTE);
                birthdayNoticeText.setText(birthNoticeText);
            }

            if (currentType == typeMemorial) {
                //纪念日
                birthdayTabView.setVisibility(View.GONE);
                memorialTabView.setVisibility(View.VISIBLE);
                memorialTabView.setClickable(false);
                memorialIcon.setVisibility(View.GONE);
                countdownTabView.setVisibility(View.GONE);

                memorialTitleEdit.setText(guidePreloadData.title);
                memorialTitleEdit.setSelection(guidePreloadData.title.length());
                if (!TextUtils.isEmpty(guidePreloadData.start_time)) {
                    try {
                        cal.setTimeInMillis(Long.parseLong(guidePreloadData.start_time));
                        memorialYear = cal.get(Calendar.YEAR);
                        memorialMonth = cal.get(Calendar.MONTH) + 1;
                        memorialDate = cal.get(Calendar.DATE);
                        memorialHour = cal.get(Calendar.HOUR_OF_DAY);
                        memorialMinute = cal.get(Calendar.MINUTE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    memorialYear = cal.get(Calendar.YEAR);
                    memorialMonth = cal.get(Calendar.MONTH) + 1;
                    memorialDate = cal.get(Calendar.DATE);
                    memorialHour = cal.get(Calendar.HOUR_OF_DAY);
                    memorialMinute = cal.get(Calendar.MINUTE);
                }
                if (!TextUtils.isEmpty(guidePreloadData.is_normal)) {
                    try {
                        memorialCalendarType = Integer.parseInt(guidePreloadData.is_normal);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!TextUtils.isEmpty(guidePreloadData.advance)) {//有自定义提醒,更新提醒文字
                    try {
                        memorialAdvanceSeconds = Integer.parseInt(guidePreloadData.advance);
                        memorialNoticeStr = noticeNameForSeconds(memorialAdvanceSeconds);
                        memorialNoticeText.setText(memorialNoticeStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    memorialNoticeText.setText(memorialNoticeStr);
                }
                // cycle_week is optional and becomes 0 when empty. If either value fails to parse,
                // the fields and the repeat label keep what they held before.
                if (!TextUtils.isEmpty(guidePreloadData.cycle_type)) {
                    try {
                        int cycle = Integer.parseInt(guidePreloadData.cycle_type);
                        int cycleWeek = !TextUtils.isEmpty(guidePreloadData.cycle_week) ? Integer.parseInt(guidePreloadData.cycle_week) : 0;
                        memorialCycle = cycle;
                        memorialCycleWeek = cycleWeek;
                        memorialCycleText = describeCycle(memorialCycle, memorialCycleWeek);
                        memorialReplyText.setText(memorialCycleText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    memorialCycle = 1;
                    memorialCycleWeek = 0;
                    memorialCycleText = describeCycle(memorialCycle, memorialCycleWeek);
                    memorialReplyText.setText(memorialCycleText);
                }
            } else {
                memorialYear = cal.get(Calendar.YEAR);
                memorialMonth = cal.get(Calendar.MONTH) + 1;
                memorialDate = cal.get(Calendar.DATE);
                memorialHour = cal.get(Calendar.HOUR_OF_DAY);
                memorialMinute = cal.get(Calendar.MINUTE);
                memorialNoticeText.setText(memorialNoticeStr);

                memorialCycle = 1;
                memorialCycleWeek = 0;
                memorialCycleText = describeCycle(memorialCycle, memorialCycleWeek);
                memorialReplyText.setText(memorialCycleText);
            }

            if (currentType == typeCountdown) {
                //倒计时
                birthdayTabView.setVisibility(View.GONE);
                memorialTabView.setVisibility(View.GONE);
                countdownTabView.setVisibility(View.VISIBLE);
                countdownTabView.setClickable(false);
                countdownIcon.setVisibility(View.GONE);

                countdownTitleEdit.setText(guidePreloadData.title);
                countdownTitleEdit.setSelection(guidePreloadData.title.length());

                if (!TextUtils.isEmpty(guidePreloadData.start_time)) {
                    try {
                        cal.setTimeInMillis(Long.parseLong(guidePreloadData.start_time));
                        countdownYear = cal.get(Calendar.YEAR);
                        countdownMonth = cal.get(Calendar.MONTH) + 1;
                        countdownDate = cal.get(Calendar.DATE);
                        countdownHour = cal.get(Calendar.HOUR_OF_DAY);
                        countdownMinute = cal.get(Calendar.MINUTE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    countdownYear = cal.get(Calendar.YEAR);
                    countdownMonth = cal.get(Calendar.MONTH) + 1;
                    countdownDate = cal.get(Calendar.DATE);
                    countdownHour = cal.get(Calendar.HOUR_OF_DAY);
                    countdownMinute = cal.get(Calendar.MINUTE);
                }
                if (!TextUtils.isEmpty(guidePreloadData.is_normal)) {
                    try {
                        countdownCalendarType = Integer.parseInt(guidePreloadData.is_normal);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!TextUtils.isEmpty(guidePreloadData.advance)) {//有自定义提醒,更新提醒文字
                    try {
                        countdownAdvanceSeconds = Integer.parseInt(guidePreloadData.advance);
                        countdownNoticeStr = noticeNameForSeconds(countdownAdvanceSeconds);
                        countdownNoticeText.setText(countdownNoticeStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    countdownNoticeText.setText(countdownNoticeStr);
                }

                if (!TextUtils.isEmpty(guidePreloadData.cycle_type)) {
                    try {
                        int cycle = Integer.parseInt(guidePreloadData.cycle_type);
                        int cycleWeek = !TextUtils.isEmpty(guidePreloadData.cycle_week) ? Integer.parseInt(guidePreloadData.cycle_week) : 0;
                        countdownCycle = cycle;
                        countdownCycleWeek = cycleWeek;
                        countdownCycleText = describeCycle(countdownCycle, countdownCycleWeek);
                        countdownReplyText.setText(countdownCycleText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no cycle given, the countdown keeps cycle 0 and shows repeatNames[0].
                    countdownReplyText.setText(repeatNames[0]);
                }
            } else {
                countdownYear = cal.get(Calendar.YEAR);
                countdownMonth = cal.get(Calendar.MONTH) + 1;
                countdownDate = cal.get(Calendar.DATE);
                countdownHour = cal.get(Calendar.HOUR_OF_DAY);
                countdownMinute = cal.get(Calendar.MINUTE);

                countdownNoticeText.setText(countdownNoticeStr);
                countdownReplyText.setText(repeatNames[0]);
            }

            // The date texts are built after all three kinds are filled, so each label uses the
            // calendar type parsed above, 1 for solar and any other value for lunar.
            birthDateText = formatDate(birthYear, birthMonth, birthDate, birthCalendarType == 1);
            birthClockText = CommonUtils.formatTime(birthHour, birthMinute);
            memorialDateText = formatDate(memorialYear, memorialMonth, memorialDate, memorialCalendarType == 1);
            memorialClockText = CommonUtils.formatTime(memorialHour, memorialMinute);
            countdownDateText = formatDate(countdownYear, countdownMonth, countdownDate, countdownCalendarType == 1);
            countdownClockText = CommonUtils.formatTime(countdownHour, countdownMinute);
            birthdayTimeText.setText(birthDateText + " " + birthClockText);
            memorialTimeText.setText(memorialDateText + " " + memorialClockText);
            countdownTimeText.setText(countdownDateText + " " + countdownClockText);
        } else {
            // The bean is created before loadEventFromDb needs it; saveEvent reuses it, which
            // keeps the loaded id when updating.
            if (editingBean == null) editingBean = new FestivalTableDataBean();
            eventId = getIntent().getIntExtra("catid", -1);
            if (eventId == -1) {//事件id未保存，新增事件
                isNewEvent = true;
                Calendar cal = Calendar.getInstance();
                int passedYear = getIntent().getIntExtra("year", 0);
                int passedMonth = getIntent().getIntExtra("month", 0);
                int passedDay = getIntent().getIntExtra("date", 0);
                // If any of the year, month or date extras is 0 or missing, today's date is used;
                // otherwise the intent's date goes to all three kinds. Hour and minute always come
                // from the current time.
                if (passedYear == 0 || passedMonth == 0 || passedDay == 0) {
                    birthYear = cal.get(Calendar.YEAR);
                    birthMonth = cal.get(Calendar.MONTH) + 1;
                    birthDate = cal.get(Calendar.DATE);

                    memorialYear = cal.get(Calendar.YEAR);
                    memorialMonth = cal.get(Calendar.MONTH) + 1;
                    memorialDate = cal.get(Calendar.DATE);

                    countdownYear = cal.get(Calendar.YEAR);
                    countdownMonth = cal.get(Calendar.MONTH) + 1;
                    countdownDate = cal.get(Calendar.DATE);
                } else {
                    birthYear = passedYear;
                    birthMonth = passedMonth;
                    birthDate = passedDay;

                    memorialYear = passedYear;
                    memorialMonth = passedMonth;
                    memorialDate = passedDay;

                    countdownYear = passedYear;
                    countdownMonth = passedMonth;
                    countdownDate = passedDay;
                }
                birthHour = cal.get(Calendar.HOUR_OF_DAY);
                birthMinute = cal.get(Calendar.MINUTE);
                birthDateText = formatDate(birthYear, birthMonth, birthDate, birthCalendarType == 1);
                birthClockText = CommonUtils.formatTime(birthHour, birthMinute);
                memorialHour = cal.get(Calendar.HOUR_OF_DAY);
                memorialMinute = cal.get(Calendar.MINUTE);
                memorialDateText = formatDate(memorialYear, memorialMonth, memorialDate, memorialCalendarType == 1);
                memorialClockText = CommonUtils.formatTime(memorialHour, memorialMinute);
                countdownHour = cal.get(Calendar.HOUR_OF_DAY);
                countdownMinute = cal.get(Calendar.MINUTE);
                countdownDateText = formatDate(countdownYear, countdownMonth, countdownDate, countdownCalendarType == 1);
                countdownClockText = CommonUtils.formatTime(countdownHour, countdownMinute);
                birthdayTimeText.setText(birthDateText + " " + birthClockText);
                memorialTimeText.setText(memorialDateText + " " + memorialClockText);
                countdownTimeText.setText(countdownDateText + " " + countdownClockText);
                birthdayNoticeText.setText(birthNoticeText);
                memorialNoticeText.setText(memorialNoticeStr);
                countdownNoticeText.setText(countdownNoticeStr);

                memorialCycle = 1;
                memorialCycleWeek = 0;
                memorialCycleText = describeCycle(memorialCycle, memorialCycleWeek);
                memorialReplyText.setText(memorialCycleText);

                // The countdown keeps cycle 0 and shows the first repeat label, while the memorial
                // shows the described default cycle 1.
                countdownReplyText.setText(repeatNames[0]);
            } else {
                isNewEvent = false;
                //根据eventId取得相应事件信息
                try {
                    // A failure is only printed, and the bean keeps whatever fields were set
                    // before the error.
                    loadEventFromDb();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Calendar cal = Calendar.getInstance();
                if (currentType == typeBirthday) {
                    //生日
                    birthdayTabView.setVisibility(View.VISIBLE);
                    birthdayTabView.setClickable(false);
                    birthdayIcon.setVisibility(View.GONE);
                    memorialTabView.setVisibility(View.GONE);
                    countdownTabView.setVisibility(View.GONE);
                    birthdayNameEdit.setText(editingBean.title);
                    birthdayNameEdit.setSelection(editingBean.title.length());
                    // A stored year of 0 means the year is ignored. The current year is kept for
                    // the picker, while formatDate gets 0 so the label leaves the year out.
                    if (editingBean.syear == 0) {
                        birthYear = cal.get(Calendar.YEAR);
                        birthYearUnknown = true;
                    } else {
                        birthYear = editingBean.syear;
                        birthYearUnknown = false;
                    }
                    birthMonth = editingBean.smonth;
                    birthDate = editingBean.sdate;
                    birthHour = editingBean.shour;
                    birthMinute = editingBean.sminute;
                    birthCalendarType = editingBean.isNormal;

                    // The flags used here were rebuilt by loadEventFromDb from the stored lead
                    // times.
                    if (birthAdvances != null && birthAdvances.length >= 0) {
                        birthNoticeText = joinNoticeNames(birthAlarmFlags);
                    }
                    birthdayNoticeText.setText(birthNoticeText);
                    // A person saved in the birthday data comes back as the only entry of
                    // contactPeople, so a second save stores it again.
                    if (editingBean.birthdayBean != null && editingBean.birthdayBean.peoples != null) {
                        contactPeople.add(editingBean.birthdayBean.peoples);
                    }

                    birthDateText = formatDate(birthYearUnknown ? 0 : birthYear, birthMonth, birthDate,
                            birthCalendarType == 1);
                    birthClockText = CommonUtils.formatTime(birthHour, birthMinute);
                    birthdayTimeText.setText(birthDateText + " " + birthClockText);
                }

                if (currentType == typeMemorial) {
                    //纪念日
                    birthdayTabView.setVisibility(View.GONE);
                    memorialTabView.setVisibility(View.VISIBLE);
                    memorialTabView.setClickable(false);
                    memorialIcon.setVisibility(View.GONE);
                    countdownTabView.setVisibility(View.GONE);

                    memorialTitleEdit.setText(editingBean.title);
                    memorialTitleEdit.setSelection(editingBean.title.length());

                    // The same rule as for birthdays: year 0 means the year is ignored, and the
                    // picker starts at the current year.
                    if (editingBean.syear == 0) {
                        memorialYear = cal.get(Calendar.YEAR);
                        memorialYearUnknown = true;
                    } else {
                        memorialYear = editingBean.syear;
                        memorialYearUnknown = false;
                    }
                    memorialMonth = editingBean.smonth;
                    memorialDate = editingBean.sdate;
                    memorialHour = editingBean.shour;
                    memorialMinute = editingBean.sminute;
                    memorialCalendarType = editingBean.isNormal;

                    if (memorialAdvances != null && memorialAdvances.length >= 0) {
                        memorialNoticeStr = joinNoticeNames(memorialAlarmFlags);
                    }
                    memorialNoticeText.setText(memorialNoticeStr);

                    // This cycle may already have been raised from 0 to 1 by loadEventFromDb for
                    // ignored-year memorials.
                    memorialCycle = editingBean.cycle;
                    memorialCycleWeek = editingBean.cycleWeek;
                    memorialCycleText = describeCycle(memorialCycle, memorialCycleWeek);
                    memorialReplyText.setText(memorialCycleText);

                    memorialDateText = formatDate(memorialYearUnknown ? 0 : memorialYear, memorialMonth, memorialDate,
                            memorialCalendarType == 1);
                    // Builds HH:mm from two-digit parts where other paths call
                    // CommonUtils.formatTime.
                    memorialClockText = CommonUtils.formatTwoDigits(memorialHour) + ":" + CommonUtils.formatTwoDigits(memorialMinute);
                    memorialTimeText.setText(memorialDateText + " " + memorialClockText);
                }

                if (currentType == typeCountdown) {
                    //倒计时
                    birthdayTabView.setVisibility(View.GONE);
                    memorialTabView.setVisibility(View.GONE);
                    countdownTabView.setVisibility(View.VISIBLE);
                    countdownTabView.setClickable(false);
                    countdownIcon.setVisibility(View.GONE);

                    countdownTitleEdit.setText(editingBean.title);
                    countdownTitleEdit.setSelection(editingBean.title.length());

                    // The countdown takes the stored year as it is, with no ignored-year handling,
                    // so a stored 0 reaches formatDate as 0.
                    countdownYear = editingBean.syear;
                    countdownMonth = editingBean.smonth;
                    countdownDate = editingBean.sdate;
                    countdownHour = editingBean.shour;
                    countdownMinute = editingBean.sminute;
                    countdownCalendarType = editingBean.isNormal;

                    if (countdownAdvances != null && countdownAdvances.length >= 0) {
                        countdownNoticeStr = joinNoticeNames(countdownAlarmFlags);
                    }
                    countdownNoticeText.setText(countdownNoticeStr);
                    countdownCycle = editingBean.cycle;
                    countdownCycleWeek = editingBean.cycleWeek;
                    countdownCycleText = describeCycle(countdownCycle, countdownCycleWeek);
                    countdownReplyText.setText(countdownCycleText);

                    countdownDateText = formatDate(countdownYear, countdownMonth, countdownDate,
                            countdownCalendarType == 1);
                    countdownClockText = CommonUtils.formatTwoDigits(countdownHour) + ":" + CommonUtils.formatTwoDigits(countdownMinute);
                    countdownTimeText.setText(countdownDateText + " " + countdownClockText);
                }
            }
        }

        // Both slide animations run for 300 ms; message 1000 and the hide paths attach them to the
        // wheel container.
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
        slideInAnimation.setDuration(300);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
        slideOutAnimation.setDuration(300);
    }

    /**
     * The three checks never overlap, so order does not matter; any other id falls back to
     * birthday. For example 1004 gives typeMemorial, and 9999 gives typeBirthday.
     */
    private int typeFromSubCatId(int sid) {
        int type = typeBirthday;
        if (1003 == sid) {
            type = typeBirthday;
        }
        if (1005 == sid) {
            type = typeCountdown;
        }
        if (1004 == sid) {
            type = typeMemorial;
        }
        return type;
    }

    /**
     * 切换生日、倒计时、纪念日类型
     *
     * @param type
     */
    public void switchType(int type) {
        // Hides the wheel, repaints the tabs, shows only the chosen kind's layout and opens the
        // keyboard on its title field. A value that is none of the three codes changes nothing
        // except hiding the wheel.
        wheelContainer.setVisibility(View.GONE);
        if (type == typeBirthday) {
            currentType = typeBirthday;
            updateTypeTabs(currentType);
            birthdayLayout.setVisibility(View.VISIBLE);
            memorialLayout.setVisibility(View.GONE);
            countdownLayout.setVisibility(View.GONE);


            CommonUtils.showSoftInput(birthdayNameEdit);

        } else if (type == typeMemorial) {
            currentType = typeMemorial;
            updateTypeTabs(currentType);
            birthdayLayout.setVisibility(View.GONE);
            memorialLayout.setVisibility(View.VISIBLE);
            countdownLayout.setVisibility(View.GONE);
            CommonUtils.showSoftInput(memorialTitleEdit);

        } else if (type == typeCountdown) {
            currentType = typeCountdown;
            updateTypeTabs(currentType);
            birthdayLayout.setVisibility(View.GONE);
            memorialLayout.setVisibility(View.GONE);
            countdownLayout.setVisibility(View.VISIBLE);
            CommonUtils.showSoftInput(countdownTitleEdit);
        }

    }

    /**
     * The selected tab gets teal text and a visible teal marker; the other two get black_50 text
     * and a hidden marker.
     */
    private void updateTypeTabs(int type) {
        if (type == typeBirthday) {
            birthdayTitleText.setTextColor(AppConstants.colorTeal);
            birthdayIcon.setBackgroundColor(AppConstants.colorTeal);
            birthdayIcon.setVisibility(View.VISIBLE);

            memorialTitleText.setTextColor(getResources().getColor(R.color.black_50));
            memorialIcon.setVisibility(View.GONE);

            countdownTitleText.setTextColor(getResources().getColor(R.color.black_50));
            countdownIcon.setVisibility(View.GONE);
        } else if (type == typeMemorial) {
            birthdayTitleText.setTextColor(getResources().getColor(R.color.black_50));
            birthdayIcon.setVisibility(View.GONE);

            memorialTitleText.setTextColor(AppConstants.colorTeal);
            memorialIcon.setVisibility(View.VISIBLE);
            memorialIcon.setBackgroundColor(AppConstants.colorTeal);

            countdownTitleText.setTextColor(getResources().getColor(R.color.black_50));
            countdownIcon.setVisibility(View.GONE);
        } else if (type == typeCountdown) {
            birthdayTitleText.setTextColor(getResources().getColor(R.color.black_50));
            birthdayIcon.setVisibility(View.GONE);

            memorialTitleText.setTextColor(getResources().getColor(R.color.black_50));
            memorialIcon.setVisibility(View.GONE);

            countdownTitleText.setTextColor(AppConstants.colorTeal);
            countdownIcon.setVisibility(View.VISIBLE);
            countdownIcon.setBackgroundColor(AppConstants.colorTeal);
        }
    }

    @Override
    protected boolean shouldTranslucentStatusBar() {
        return false;
    }

    @Override
    protected void onBeforeFinish() {
        CommonUtils.hideSoftInput(birthdayNameEdit);
        CommonUtils.hideSoftInput(countdownTitleEdit);
        CommonUtils.hideSoftInput(memorialTitleEdit);
        super.onBeforeFinish();
    }

    /**
     * Runs AccountHelper.loginByType on a new background thread, since it is started from a click
     * handler. Nothing here waits for it or reads its result.
     */
    private void syncRenrenBirthdays(final int from, final String accessToken, final String uid) {
        new Thread() {
            @Override
            public void run() {
                AccountHelper.loginByType(from, accessToken, uid, AddFestivalActivity.this);
            }
        }.start();
    }

    /**
     * Two passes, first counting the set flags and then copying their seconds in index order. For
     * example, flags set at 1 and 6 give {0, 86400}, and no set flags give an empty array. flags
     * may not be longer than advanceSecondsValues.
     */
    private int[] selectedAdvanceSeconds(boolean[] flags) {
        int count = 0;
        for (int j = 0; j < flags.length; j++) {
            if (flags[j]) {
                count++;
            }
        }

        int[] advances = new int[count];
        int advanceItr = 0;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                advances[advanceItr] = advanceSecondsValues[i];
                advanceItr++;
            }
        }

        return advances;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1000:
                    if (currentType == typeBirthday) {
                        // The returned "Selected" array replaces the flags, and both the label and
                        // the seconds list are rebuilt from it. The label then reaches the screen
                        // through message 2000.
                        birthAlarmFlags = data.getExtras().getBooleanArray("Selected");
                        birthNoticeText = joinNoticeNames(birthAlarmFlags);
                        birthAdvances = selectedAdvanceSeconds(birthAlarmFlags);
                    } else if (currentType == typeMemorial) {
                        memorialAlarmFlags = data.getExtras().getBooleanArray("Selected");
                        memorialNoticeStr = joinNoticeNames(memorialAlarmFlags);
                        memorialAdvances = selectedAdvanceSeconds(memorialAlarmFlags);
                    } else if (currentType == typeCountdown) {
                        countdownAlarmFlags = data.getExtras().getBooleanArray("Selected");
                        countdownNoticeStr = joinNoticeNames(countdownAlarmFlags);
                        countdownAdvances = selectedAdvanceSeconds(countdownAlarmFlags);
                    } else {
                        return;
                    }

                    handler.sendEmptyMessage(2000);
                    break;
                // The activity finishes first and then opens MainActivity with "showImportedBirth"
                // set, so the result does not return to this screen.
                case ActivityRequestCode_ImportBirth: //从授权完成后返回
                    // finish界面
                    finish();
                    // 跳转到MainActivity
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("showImportedBirth", true);
                    startActivity(intent);
                    break;
                case 2000:
                    if (currentType == typeMemorial) {
                        // Missing extras give the defaults 1 for memorial and 0 for countdown, and
                        // "cycleStr" is shown as returned. For the birthday kind nothing changes,
                        // but message 2001 is still sent.
                        memorialCycle = data.getIntExtra("cycle", 1);
                        memorialCycleWeek = data.getIntExtra("cycleWeek", 0);
                        memorialCycleText = data.getStringExtra("cycleStr");
                    } else if (currentType == typeCountdown) {
                        countdownCycle = data.getIntExtra("cycle", 0);
                        countdownCycleWeek = data.getIntExtra("cycleWeek", 0);
                        countdownCycleText = data.getStringExtra("cycleStr");
                    }

                    handler.sendEmptyMessage(2001);
                    break;
                case 2001:
                    // On a parse failure the earlier contactsJson stays. An empty array sends
                    // nothing, so the current name is kept.
                    String contactsText = data.getStringExtra("contacts");
                    try {
                        contactsJson = new JSONArray(contactsText);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (contactsJson.length() > 0)
                        handler.sendEmptyMessage(2002);
                    break;
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private void parseContacts() {
        int length = contactsJson.length();

        contactPeople.clear();
        for (int i = 0; i < length; i++) {
            PeopleItem peopleItem = new PeopleItem();
            try {
                JSONObject contactJson = contactsJson.getJSONObject(i);
                if (contactJson.has("icon")) peopleItem.icon = contactJson.getString("icon");
                if (contactJson.has("phone")) peopleItem.phone = contactJson.getString("phone");
                if (contactJson.has("name")) peopleItem.name = contactJson.getString("name");

                contactPeople.add(peopleItem);
            } catch (JSONException e) {
                e.printStackTrace();

            }
        }
    }

    @Override
    public boolean useGestureView() {
        return false;
    }

    @Override
    public void onClick(View v) {

        if (v == backButton) {
            wheelContainer.setVisibility(View.GONE);
            closeActivity();
        } else if (v == saveButton) {
            // 保存
            wheelContainer.setVisibility(View.GONE);
            // The current kind's trimmed title must not be empty. If it is, the shared dialog's
            // positive button returns focus to that field and its negative button closes without
            // saving.
            boolean hasTitle = true;
            if (currentType == typeBirthday) {//生日
                String title = birthdayNameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(title)) {
                    hasTitle = false;
                    if (tipDialog == null) {
                        tipDialog = new ConfirmDialog(this);
                        tipDialog.setTitle(R.string.birth_dialog_title);
                    }
                    tipDialog.setPositiveButton(getString(R.string.birth_input), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            birthdayNameEdit.requestFocus();
                        }
                    });
                    tipDialog.setNegativeButton(getString(R.string.birth_cancle), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            closeActivity();

                        }
                    });
                    tipDialog.setMessage(getString(R.string.birth_tip));
                    tipDialog.show();
                } else {
                    hasTitle = true;
                }
            } else if (currentType == typeMemorial) {//纪念日
                String title = memorialTitleEdit.getText().toString().trim();
                if (TextUtils.isEmpty(title)) {
                    hasTitle = false;
                    if (tipDialog == null) {
                        tipDialog = new ConfirmDialog(this);
                        tipDialog.setTitle(R.string.birth_dialog_title);
                    }
                    tipDialog.setPositiveButton(getString(R.string.birth_input), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            memorialTitleEdit.requestFocus();
                        }
                    });
                    tipDialog.setNegativeButton(getString(R.string.birth_cancle), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            closeActivity();

                        }
                    });
                    tipDialog.setMessage(getString(R.string.birth_mem));
                    tipDialog.show();
                } else {
                    hasTitle = true;
                }
            } else if (currentType == typeCountdown) {//倒计时
                String title = countdownTitleEdit.getText().toString().trim();
                if (TextUtils.isEmpty(title)) {
                    hasTitle = false;
                    if (tipDialog == null) {
                        tipDialog = new ConfirmDialog(this);
                        tipDialog.setTitle(R.string.birth_dialog_title);
                    }
                    tipDialog.setPositiveButton(getString(R.string.birth_input), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            countdownTitleEdit.requestFocus();
                        }
                    });
                    tipDialog.setNegativeButton(getString(R.string.birth_cancle), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            closeActivity();

                        }
                    });
                    tipDialog.setMessage(getString(R.string.birth_cnt));
                    tipDialog.show();
                } else {
                    hasTitle = true;
                }
            }

            // saveEvent returning more than 0 counts as success: any preload is consumed by
            // clearing PreloadHolder and posting a Selection2 with guideId on EventBus, and
            // RefreshManager gets the bean's id, flag, lineType and sub_catid. RESULT_OK is set
            // and the screen closes even when the save did not succeed.
            if (hasTitle) {
                if (saveEvent() > 0) {
                    if (hasPreloadData && guidePreloadData != null) {
                        PreloadHolder.preloadData = null;
                        de.greenrobot.event.EventBus.getDefault().post(new Selection2(guideId));
                    }

                    RefreshManager.getInstance(appContext).updateNotice(editingBean.id, editingBean.flag, editingBean.lineType, editingBean.sub_catid);
                }
                setResult(RESULT_OK);
                closeActivity();
            }
        } else if (v == birthdayTabView) {
            switchType(typeBirthday);
        } else if (v == memorialTabView) {
            switchType(typeMemorial);
        } else if (v == countdownTabView) {
            switchType(typeCountdown);
        } else if (v == birthdayAvatarFrame) {
            //从通讯录选择联系人
            CommonUtils.hideSoftInput(birthdayNameEdit);
            wheelContainer.setVisibility(View.GONE);
            // Build.VERSION.SDK is the API level as a string; below 5 the contact import is
            // refused with a toast.
            if (Integer.parseInt(Build.VERSION.SDK) < 5) {
                Toast.makeText(AddFestivalActivity.this, R.string.import_error, Toast.LENGTH_SHORT).show();
                return;
            }
            // With a contact already set, a list dialog offers edit and remove. Position 0 opens
            // the picker with the current contacts serialized through DateUtils.toJson, and any
            // other position clears the contact and the name.
            if (contactPeople.size() > 0) {
                ListDialog editDialog = new ListDialog(this, contactActions, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        switch (position) {
                            case 0:
                                Intent intent = new Intent(AddFestivalActivity.this, SelectContactActivity.class);
                                JSONArray peopleArray = new JSONArray();
                                int iSize = contactPeople.size();
                                for (int i = 0; i < iSize; i++) {
                                    try {
                                        JSONObject tempObject = new JSONObject(DateUtils.toJson(contactPeople.get(i)));
                                        peopleArray.put(tempObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                intent.putExtra("contacts", peopleArray.toString());
                                intent.putExtra("catid", "1003");
                                startActivityForResult(intent, 2001);
                                break;
                            default:
                                contactPeople.clear();
                                birthdayNameEdit.setText("");
                                break;
                        }
                    }
                });

                editDialog.show();
            } else {
                // With no contact, the picker opens with an empty "contacts" string; its result
                // comes back as request 2001.
                Intent intent = new Intent(AddFestivalActivity.this, SelectContactActivity.class);
                intent.putExtra("catid", "1003");
                intent.putExtra("contacts", "");
                startActivityForResult(intent, 2001);
            }
        } else if (v == birthdayTimeLayout) {
            //保存当前生日面板输入信息
            pickedYear = birthYear;
            // The birthday's values go into the picked* scratch fields. If the keyboard is up, it
            // is hidden and wheelOpenPending is set, so message 101 opens the wheel only once the
            // layout has grown again; otherwise message 1000 opens it now.
            pickedMonth = birthMonth;
            pickedDate = birthDate;
            pickedCalendarType = birthCalendarType;
            pickedYearUnknown = birthYearUnknown;
            pickedDateText = birthDateText;

            pickedHour = birthHour;
            pickedMinute = birthMinute;
            pickedClockText = birthClockText;
            if (keyboardVisible) {
                CommonUtils.hideSoftInput(birthdayNameEdit);
                wheelOpenPending = true;
            } else {
                handler.sendEmptyMessage(1000);
            }
        } else if (v == birthdayNoticeLayout) {
            CommonUtils.hideSoftInput(birthdayNameEdit);
            wheelContainer.setVisibility(View.GONE);
            // The reminder screen gets the current flags and the lead-time seconds, and its choice
            // comes back as request 1000.
            Intent intent = new Intent(AddFestivalActivity.this, SettingNoticeAdvanceActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBooleanArray("Selected", birthAlarmFlags);
            intent.putExtras(bundle);
            intent.putExtra("ringTime", birthAdvanceSeconds);
            startActivityForResult(intent, 1000);
        } else if (v == importBirthdayLayout) {
            CommonUtils.hideSoftInput(birthdayNameEdit);
            wheelContainer.setVisibility(View.GONE);
            //导入生日
            String[] nameArr = {getString(R.string.import_from_renren)};
            // One option only; position 0 either opens authorization when no token is stored or
            // starts the import screen, after a background login when the sync user name is empty.
            contactPopup = new ListDialog(this, nameArr, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0:
                            // 从人人导入
                            SharedPreferences perf = getSharedPreferences(RenrenOAuth.tokenPrefsName, Context.MODE_PRIVATE);
                            // Token and user id are read from private preferences. An empty token
                            // opens the authorization screen (oauthType 3, importBirth true,
                            // request code 1010) instead of the import screen.
                            String access_token = perf.getString("Ren_access_token", "");
                            String uid = perf.getString("Ren_user_id", "");
                            if (perf == null || TextUtils.isEmpty(access_token)) {
                                // 跳转到人人授权页
                                Intent renren = new Intent(AddFestivalActivity.this, OauthManagerActivity.class);
                                renren.putExtra("oauthType", 3);
                                renren.putExtra("importBirth", true);
                                startActivityForResult(renren, ActivityRequestCode_ImportBirth);
                                return;
                            }
                            // 若人人未登录
                            if (TextUtils.isEmpty(syncManager.getUserName())) {
                                // 后台登陆
                                syncRenrenBirthdays(3, access_token, uid);
                            }
                            // 跳转到导入人人通讯录Activity
                            startActivity(new Intent(AddFestivalActivity.this, ImportRenrenBirthActivity.class));
                            break;
                    }
                }
            });
            contactPopup.show();
        } else if (v == memorialTimeLayout) {
            // Same hand-off as for the birthday row: the memorial's values are copied into the
            // scratch fields before the wheel opens.
            pickedYear = memorialYear;
            pickedMonth = memorialMonth;
            pickedDate = memorialDate;
            pickedCalendarType = memorialCalendarType;
            pickedYearUnknown = memorialYearUnknown;
            pickedDateText = memorialDateText;

            pickedHour = memorialHour;
            pickedMinute = memorialMinute;
            pickedClockText = memorialClockText;
            if (keyboardVisible) {
                CommonUtils.hideSoftInput(memorialTitleEdit);
                wheelOpenPending = true;
            } else {
                handler.sendEmptyMessage(1000);
            }
        } else if (v == memorialNoticeLayout) {
            CommonUtils.hideSoftInput(memorialTitleEdit);
            wheelContainer.setVisibility(View.GONE);
            Intent intent = new Intent(AddFestivalActivity.this, SettingNoticeAdvanceActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBooleanArray("Selected", memorialAlarmFlags);
            intent.putExtras(bundle);
            intent.putExtra("ringTime", memorialAdvanceSeconds);
            startActivityForResult(intent, 1000);
        } else if (v == memorialReplyLayout) {
            CommonUtils.hideSoftInput(memorialTitleEdit);
            wheelContainer.setVisibility(View.GONE);
            Intent intent = new Intent(AddFestivalActivity.this, SettingNoticeRepeatActivity.class);
            // Cycle 3 is sent to the repeat screen as 4, and saveEvent turns 4 back into 3; for
            // example memorialCycle 3 goes out as extra 4. The calendar type is sent as "isNormal"
            // as well.
            intent.putExtra("cycle", memorialCycle == 3 ? 4 : memorialCycle);
            intent.putExtra("cycleWeek", memorialCycleWeek);
            intent.putExtra("isNormal", memorialCalendarType);
            startActivityForResult(intent, 2000);
        } else if (v == countdownTimeLayout) {
            // pickedYearUnknown is not copied for countdowns; message 1000 passes pickedYear == 0
            // to the picker instead.
            pickedYear = countdownYear;
            pickedMonth = countdownMonth;
            pickedDate = countdownDate;
            pickedCalendarType = countdownCalendarType;
            pickedDateText = countdownDateText;

            pickedHour = countdownHour;
            pickedMinute = countdownMinute;
            pickedClockText = countdownClockText;

            if (keyboardVisible) {
                CommonUtils.hideSoftInput(countdownTitleEdit);
                wheelOpenPending = true;
            } else {
                handler.sendEmptyMessage(1000);
            }

        } else if (v == countdownNoticeLayout) {
            CommonUtils.hideSoftInput(countdownTitleEdit);
            wheelContainer.setVisibility(View.GONE);
            Intent intent = new Intent(AddFestivalActivity.this, SettingNoticeAdvanceActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBooleanArray("Selected", countdownAlarmFlags);
            intent.putExtras(bundle);
            intent.putExtra("ringTime", countdownAdvanceSeconds);
            startActivityForResult(intent, 1000);
        } else if (v == countdownReplyLayout) {
            CommonUtils.hideSoftInput(countdownTitleEdit);
            wheelContainer.setVisibility(View.GONE);
            Intent intent = new Intent(AddFestivalActivity.this, SettingNoticeRepeatActivity.class);
            intent.putExtra("cycle", countdownCycle == 3 ? 4 : countdownCycle);
            intent.putExtra("cycleWeek", countdownCycleWeek);
            intent.putExtra("isNormal", countdownCalendarType);
            startActivityForResult(intent, 2000);
        } else if (v == dateTabLayout) {
            // The date tab reloads the date picker from the picked fields (1000), and the time tab
            // swaps in the time picker (1001).
            handler.sendEmptyMessage(1000);
        } else if (v == timeTabLayout) {
            handler.sendEmptyMessage(1001);
        } else if (v == wheelBackButton) {
            // Closes the wheel without message 1002, so the picked changes are not copied back.
            wheelContainer.setAnimation(slideOutAnimation);
            wheelContainer.setVisibility(View.GONE);
        } else if (v == wheelSaveButton) {
            // Closes the wheel and commits the picked values into the current kind through message
            // 1002.
            wheelContainer.setAnimation(slideOutAnimation);
            wheelContainer.setVisibility(View.GONE);
            handler.sendEmptyMessage(1002);
        }
    }

    /**
     * Static, so it reads strings through ApplicationManager.appContext. For example, cycle 5 with
     * week 10 gives the interval_every text, " 10 " and the day text. For any cycle other than 3,
     * 4 or 5, the value must be a valid index into noticeCycles2. The StringBuffer only wraps the
     * single chosen string.
     */
    public static String describeCycle(int cycle, int week) {
        StringBuffer sb = new StringBuffer();
        String cycleStr;

        String str_every = ApplicationManager.appContext.getString(R.string.interval_every);
        String strname;

        if (cycle == 4) {
            strname = ApplicationManager.appContext.getString(R.string.interval_somemonth);
            cycleStr = str_every + " " + week + " " + strname;
        } else if (cycle == 5) {
            strname = ApplicationManager.appContext.getString(R.string.day);
            cycleStr = str_every + " " + week + " " + strname;
        } else if (cycle == 3) {
            cycleStr = CommonUtils.getCycleWeekDesc(week);
        } else {
            cycleStr = ApplicationManager.appContext.getResources().getStringArray(R.array.noticeCycles2)[cycle];
        }

        sb.append(cycleStr);

        return sb.toString();
    }

    /**
     * 保存当前类型的事件，新建时插入，编辑时更新
     *
     * @return 数据库操作返回值
     */
    private long saveEvent() {
        // Each branch refreshes the bookkeeping fields, copies the current kind's fields into the
        // bean, and serializes its per-kind data into data.
        if (editingBean == null)
            editingBean = new FestivalTableDataBean();
        if (currentType == typeBirthday) {// 生日编辑模式
            Calendar cal = Calendar.getInstance();

            // update_time is the current time and isSyn is 0; flag is 5 for a new event and 6 for
            // an edit.
            editingBean.update_time = System.currentTimeMillis();
            editingBean.isSyn = 0;
            editingBean.lineType = 2;

            if (isNewEvent) {
                // 新增事件
                editingBean.flag = 5;
            } else {
                // 编辑事件
                editingBean.flag = 6;
            }

            editingBean.title = birthdayNameEdit.getText().toString().trim();

            // isRing is 0 when slot 0 (the -1 lead time) is chosen, and 2 in every other case.
            if (birthAlarmFlags[0]) {
                editingBean.isRing = 0;
            } else {
                editingBean.isRing = 2;
            }
            editingBean.advance = 0;
            editingBean.isNormal = birthCalendarType;
            // An ignored year is stored as 0, and time below is still computed from that 0.
            if (birthYearUnknown) {
                editingBean.syear = 0;
            } else {
                editingBean.syear = birthYear;
            }
            editingBean.smonth = birthMonth;
            editingBean.sdate = birthDate;
            editingBean.shour = birthHour;
            editingBean.sminute = birthMinute;

            // smonth - 1 because Calendar months count from 0. Calendar.set with these five fields
            // keeps the current seconds and milliseconds, so time also carries them.
            cal.set(editingBean.syear, editingBean.smonth - 1, editingBean.sdate, editingBean.shour, editingBean.sminute);
            editingBean.time = cal.getTimeInMillis();
            // advance was set to 0 just above, so the n* fields always equal the start fields.
            cal.setTimeInMillis(cal.getTimeInMillis() - editingBean.advance * 1000);
            editingBean.nyear = cal.get(Calendar.YEAR);
            editingBean.nmonth = cal.get(Calendar.MONTH) + 1;
            editingBean.ndate = cal.get(Calendar.DATE);
            editingBean.nhour = cal.get(Calendar.HOUR_OF_DAY);
            editingBean.nminute = cal.get(Calendar.MINUTE);
            // Birthdays are always stored with cycle 1 and cycleWeek 0, whatever the repeat fields
            // hold.
            editingBean.cycle = 1;

            editingBean.cycleWeek = 0;
            editingBean.sub_catid = 1003;
            // Only the first contact and the birthday lead times go into the serialized data;
            // getFestivalDataStr builds data from birthdayBean.
            DataFestival4BirBean birBean = new DataFestival4BirBean();
            if (contactPeople.size() > 0) {
                PeopleItem people = contactPeople.get(0);
                birBean.peoples = people;
            }
            birBean.advances = birthAdvances;
            editingBean.birthdayBean = birBean;
            editingBean.data = editingBean.getFestivalDataStr();

        } else if (currentType == typeMemorial) {//纪念日编辑模式
            Calendar cal = Calendar.getInstance();

            editingBean.update_time = System.currentTimeMillis();
            editingBean.isSyn = 0;
            editingBean.lineType = 2;

            if (isNewEvent) {
                // 新增事件
                editingBean.flag = 5;
            } else {// 编辑事件
                editingBean.flag = 6;
            }

            editingBean.title = memorialTitleEdit.getText().toString().trim();
            if (memorialAlarmFlags[0]) {
                editingBean.isRing = 0;
            } else {
                editingBean.isRing = 2;
            }
            editingBean.advance = 0;
            editingBean.isNormal = memorialCalendarType;
            if (memorialYearUnknown) {
                editingBean.syear = 0;
            } else {
                editingBean.syear = memorialYear;
            }
            editingBean.smonth = memorialMonth;
            editingBean.sdate = memorialDate;
            editingBean.shour = memorialHour;
            editingBean.sminute = memorialMinute;
            cal.set(editingBean.syear, editingBean.smonth - 1, editingBean.sdate, editingBean.shour, editingBean.sminute);
            editingBean.time = cal.getTimeInMillis();
            cal.setTimeInMillis(cal.getTimeInMillis() - editingBean.advance * 1000);
            editingBean.nyear = cal.get(Calendar.YEAR);
            editingBean.nmonth = cal.get(Calendar.MONTH) + 1;
            editingBean.ndate = cal.get(Calendar.DATE);
            editingBean.nhour = cal.get(Calendar.HOUR_OF_DAY);
            editingBean.nminute = cal.get(Calendar.MINUTE);

            // The repeat screen's 4 is stored as 3, the reverse of the mapping done when the
            // screen is opened.
            editingBean.cycle = memorialCycle == 4 ? 3 : memorialCycle;
            editingBean.cycleWeek = memorialCycleWeek;
            editingBean.sub_catid = 1004;
            DataFestivalBean memBean = new DataFestivalBean();
            memBean.advances = memorialAdvances;
            editingBean.festivalBean = memBean;
            editingBean.data = editingBean.getFestivalDataStr();

        } else if (currentType == typeCountdown) {
            //倒计时编辑模式
            Calendar cal = Calendar.getInstance();
            editingBean.update_time = System.currentTimeMillis();
            editingBean.isSyn = 0;
            editingBean.lineType = 2;

            if (isNewEvent) {
                // 新增事件
                editingBean.flag = 5;
            } else {
                // 编辑事件
                editingBean.flag = 6;
            }

            editingBean.title = countdownTitleEdit.getText().toString().trim();
            if (countdownAlarmFlags[0]) {
                editingBean.isRing = 0;
            } else {
                editingBean.isRing = 2;
            }
            editingBean.advance = 0;
            editingBean.isNormal = countdownCalendarType;
            editingBean.syear = countdownYear;

            editingBean.smonth = countdownMonth;
            editingBean.sdate = countdownDate;
            editingBean.shour = countdownHour;
            editingBean.sminute = countdownMinute;
            cal.set(editingBean.syear, editingBean.smonth - 1, editingBean.sdate, editingBean.shour, editingBean.sminute);
            editingBean.time = cal.getTimeInMillis();
            cal.setTimeInMillis(cal.getTimeInMillis() - editingBean.advance * 1000);
            editingBean.nyear = cal.get(Calendar.YEAR);
            editingBean.nmonth = cal.get(Calendar.MONTH) + 1;
            editingBean.ndate = cal.get(Calendar.DATE);
            editingBean.nhour = cal.get(Calendar.HOUR_OF_DAY);
            editingBean.nminute = cal.get(Calendar.MINUTE);
            editingBean.cycle = countdownCycle == 4 ? 3 : countdownCycle;
            editingBean.cycleWeek = countdownCycleWeek;
            editingBean.sub_catid = 1005;

            DataFestivalBean countBean = new DataFestivalBean();
            countBean.advances = countdownAdvances;
            editingBean.festivalBean = countBean;
            editingBean.data = editingBean.getFestivalDataStr();
        }

        // Returns what insertEvent or updateEvent returns; onClick counts only values above 0 as
        // success.
        long id = -1;
        if (isNewEvent) {
            // 插入整个事件
            id = eventManager.insertEvent(editingBean);
        } else {
            //更新整个事件
            id = eventManager.updateEvent(editingBean);
        }
        return id;
    }

    /**
     * Fills editingBean from the row by column position, so the order of reads must match the
     * column order of queryEventById's cursor. The finally block closes the cursor on every path,
     * and no row leaves the bean as it was.
     */
    private void loadEventFromDb() {
        Cursor cursor = CalendarDbManager.getInstance(appContext).queryEventById(eventId);
        try {
        if (cursor != null && cursor.moveToFirst()) {
            int i = 0;
            editingBean.id = cursor.getInt(i++);
            editingBean.sid = cursor.getString(i++);
            editingBean.flag = cursor.getInt(i++);
            editingBean.isSyn = cursor.getInt(i++);
            editingBean.tx = cursor.getLong(i++);
            editingBean.lineType = cursor.getInt(i++);
            // Removes every tag-like span, matching the shortest text from < to the next >; for
            // example "a<b>c" becomes "ac".
            editingBean.title = cursor.getString(i++).replaceAll("<.*?>", "");
            editingBean.note = cursor.getString(i++);
            editingBean.catId = cursor.getInt(i++);
            editingBean.isRing = cursor.getInt(i++);
            editingBean.ring = cursor.getString(i++);
            editingBean.isNormal = cursor.getInt(i++);

            editingBean.syear = cursor.getInt(i++);
            editingBean.smonth = cursor.getInt(i++);
            editingBean.sdate = cursor.getInt(i++);
            editingBean.shour = cursor.getInt(i++);
            editingBean.sminute = cursor.getInt(i++);
            editingBean.nyear = cursor.getInt(i++);
            editingBean.nmonth = cursor.getInt(i++);
            editingBean.ndate = cursor.getInt(i++);
            editingBean.nhour = cursor.getInt(i++);
            editingBean.nminute = cursor.getInt(i++);
            editingBean.advance = cursor.getLong(i++);
            editingBean.cycle = cursor.getInt(i++);
            editingBean.cycleWeek = cursor.getInt(i++);
            editingBean.data = cursor.getString(i++);
            editingBean.otherData = cursor.getString(i++);
            editingBean.time = cursor.getLong(i++);
            editingBean.sub_catid = cursor.getInt(i++);
            editingBean.format_versioncode = cursor.getInt(i++);
            editingBean.update_time = cursor.getLong(i++);
            // For lunar events (isNormal 0), a date above 30 is capped at 30; for example 31
            // becomes 30.
            if (editingBean.isNormal == 0) {
                if (editingBean.sdate > 30) {
                    editingBean.sdate = 30;
                }
            }

            // Parses data into birthdayBean or festivalBean, which the lead-time copy below reads.
            editingBean.convert2DataBean(editingBean.data);

            // Snapshot taken before the cycle adjustment below.
            originalData = editingBean.beanToString();

            //忽略年份且未设重复的纪念日按默认重复处理
            if (editingBean.sub_catid == 1004 && editingBean.cycle == 0 && editingBean.syear == 0) {
                editingBean.cycle = 1;
            }

            // Only the stored kind's lead times are copied. toAlarmFlags then rebuilds the flags
            // of every kind whose list is non-null.
            if (editingBean.sub_catid == 1003) {
                if (editingBean.birthdayBean != null && editingBean.birthdayBean.advances != null) {
                    birthAdvances = editingBean.birthdayBean.advances;
                }
            } else {
                if (editingBean.festivalBean != null && editingBean.festivalBean.advances != null) {
                    if (editingBean.sub_catid == 1004) {
                        memorialAdvances = editingBean.festivalBean.advances;
                    } else if (editingBean.sub_catid == 1005) {
                        countdownAdvances = editingBean.festivalBean.advances;
                    }
                }
            }
            if (birthAdvances != null)
                birthAlarmFlags = toAlarmFlags(birthAdvances);
            if (memorialAdvances != null)
                memorialAlarmFlags = toAlarmFlags(memorialAdvances);
            if (countdownAdvances != null)
                countdownAlarmFlags = toAlarmFlags(countdownAdvances);
        }
        } finally {
        if (null != cursor) {
            cursor.close();
        }
        }

    }

    /**
     * When isGregorian is true (solar), year 0 leaves out the year. For example, (2020, 3, 5)
     * gives "2020" + yearLabel + padZero(3) + monthLabel + padZero(5) + dayLabel. When it is
     * lunar, a month or date of 0 gives "". Otherwise the lunar tables are indexed at month - 1
     * and date - 1, so both must be at least 1 and within the tables. A null flag would throw when
     * unboxed.
     */
    public String formatDate(int year, int month, int date, Boolean isGregorian) {
        if (isGregorian) {
            if (year == 0) {
                return CommonUtils.formatTwoDigits(month) + monthLabel
                        + CommonUtils.formatTwoDigits(date) + dayLabel;
            } else {
                return (year + yearLabel) + CommonUtils.formatTwoDigits(month) + monthLabel
                        + CommonUtils.formatTwoDigits(date) + dayLabel;
            }
        } else {
            if (month == 0 || date == 0) {
                return "";
            } else {
                if (year == 0) {
                    return CnNongLiManager.lunarMonth[month - 1] +
                            CnNongLiManager.lunarDate[date - 1];
                } else {
                    return (year + yearLabel) + CnNongLiManager.lunarMonth[month - 1] +
                            CnNongLiManager.lunarDate[date - 1];
                }

            }
        }

    }

    /**
     * Joins the labels of the set flags with commas. For example, flags set at 1 and 6 give
     * noticeNames[1] + "," + noticeNames[6], and no set flags give "". The array may not be longer
     * than noticeNames.
     */
    public String joinNoticeNames(boolean[] selectedArrays) {
        String names = "";
        for (int i = 0; i < selectedArrays.length; i++) {
            if (selectedArrays[i] == true) {
                names += noticeNames[i] + ",";
            }
        }
        if (TextUtils.isEmpty(names)) {
            return "";
        }
        return names.substring(0, names.length() - 1);
    }

    /**
     * Reverses advanceSecondsValues. An empty array sets only index 6. A -1 sets index 0 and stops
     * the scan, so later values are ignored, and unknown values are skipped; for example {0, 900}
     * sets indices 1 and 3.
     */
    public boolean[] toAlarmFlags(int[] array) {
        boolean selectedArrays[] = {false, false, false, false, false, false, array.length <= 0, false, false};

        for (int i = 0; i < array.length; i++) {
            if (array[i] == -1) {
                selectedArrays[0] = true;
                break;
            } else if (array[i] == 0) {
                selectedArrays[1] = true;
            } else if (array[i] == 5 * 60) {
                selectedArrays[2] = true;
            } else if (array[i] == 15 * 60) {
                selectedArrays[3] = true;
            } else if (array[i] == 30 * 60) {
                selectedArrays[4] = true;
            } else if (array[i] == 60 * 60) {
                selectedArrays[5] = true;
            } else if (array[i] == 60 * 60 * 24) {
                selectedArrays[6] = true;
            } else if (array[i] == 60 * 60 * 24 * 2) {
                selectedArrays[7] = true;
            } else if (array[i] == 60 * 60 * 24 * 3) {
                selectedArrays[8] = true;
            }
        }
        return selectedArrays;
    }

    /**
     * Maps one lead time to its label; any value outside the table gives "". For example 900 gives
     * noticeNames[3].
     */
    public String noticeNameForSeconds(int seconds) {
        String name = "";
        switch (seconds) {
            case -1:
                name = noticeNames[0];
                break;
            case 0:
                name = noticeNames[1];
                break;
            case 5 * 60:
                name = noticeNames[2];
                break;
            case 15 * 60:
                name = noticeNames[3];
                break;
            case 30 * 60:
                name = noticeNames[4];
                break;
            case 60 * 60:
                name = noticeNames[5];
                break;
            case 60 * 60 * 24:
                name = noticeNames[6];
                break;
            case 60 * 60 * 24 * 2:
                name = noticeNames[7];
                break;
            case 60 * 60 * 24 * 3:
                name = noticeNames[8];
                break;
        }
        return name;
    }

    /**
     * Created with the no-argument Handler constructor while the activity is built, so messages
     * run on the thread that creates it. Codes: 1000 opens the date picker, 1001 the time picker,
     * 1002 commits the wheel, 2000 to 2002 refresh labels after results, and 101 handles keyboard
     * changes.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1000:
                    // The slide-in runs only when the wheel was hidden, so switching back from the
                    // time tab does not replay it.
                    if (wheelContainer.getVisibility() == View.GONE) {
                        wheelContainer.setAnimation(slideInAnimation);
                    }
                    wheelContainer.setVisibility(View.VISIBLE);

                    // set color
                    dateTabLayout.setBackgroundColor(CommonUtils.getLightColor(AppConstants.colorTeal));
                    timeTabLayout.setBackgroundColor(Color.WHITE);

                    // Birthday and memorial pass pickedYearUnknown and true as the third and
                    // fourth arguments, and countdown passes pickedYear == 0 and false.
                    if (currentType == typeBirthday || currentType == typeMemorial) {
                        timeWheelText.setText(pickedClockText);

                        datePickerFragment = DatePickerFragment.newInstance(pickedCalendarType == 1
                                , true, pickedYearUnknown, true, pickedYear, pickedMonth, pickedDate);
                        datePickerFragment.setListener(new DatePickerFragment.OnDateSelectedListener() {
                            @Override
                            public void onDateSelected(int year, int month, int day) {
                                pickedYear = year;
                                pickedMonth = month;
                                pickedDate = day;
                                // The picker's solar flag becomes calendar type 1 or 0, so later
                                // formatDate calls and message 1002 see the new type.
                                pickedCalendarType = datePickerFragment.isSolar ? 1 : 0;
                                pickedYearUnknown = datePickerFragment.ignoreYear;
                                // With the year ignored, formatDate gets 0, so the label shows
                                // only month and day.
                                if (pickedYearUnknown) {
                                    pickedDateText = formatDate(0, month, day, datePickerFragment.isSolar);
                                } else {
                                    pickedDateText = formatDate(year, month, day, datePickerFragment.isSolar);
                                }
                                dateWheelText.setText(pickedDateText);
                            }

                            @Override
                            public void onDaySelected(String selectedDay) {

                            }
                        });
                    } else if (currentType == typeCountdown) {
                        timeWheelText.setText(pickedClockText);

                        datePickerFragment = DatePickerFragment.newInstance(pickedCalendarType == 1
                                , true, pickedYear == 0, false, pickedYear, pickedMonth, pickedDate);
                        datePickerFragment.setListener(new DatePickerFragment.OnDateSelectedListener() {
                            @Override
                            public void onDateSelected(int year, int month, int day) {
                                pickedYear = year;
                                pickedMonth = month;
                                pickedDate = day;
                                pickedCalendarType = datePickerFragment.isSolar ? 1 : 0;
                                pickedDateText = formatDate(year, month, day, datePickerFragment.isSolar);
                                dateWheelText.setText(pickedDateText);
                            }

                            @Override
                            public void onDaySelected(String selectedDay) {

                            }
                        });
                    }
                    // Swaps the picker into layout_container. commitAllowingStateLoss avoids an
                    // exception if the activity's state has already been saved.
                    getSupportFragmentManager().beginTransaction().replace(R.id.layout_container, datePickerFragment).commitAllowingStateLoss();
                    break;
                case 1001:
                    wheelContainer.setVisibility(View.VISIBLE);
                    // set color
                    dateTabLayout.setBackgroundColor(Color.WHITE);
                    timeTabLayout.setBackgroundColor(CommonUtils.getLightColor(AppConstants.colorTeal));

                    // A new time picker is made on each visit, starting at the picked hour and
                    // minute.
                    timePickerFragment = HourMinuteFragment.newInstance("HourMinuteFragment");
                    timePickerFragment.setTime(pickedHour, pickedMinute);
                    timePickerFragment.setListener(new HourMinuteFragment.OnTimeChangedListener() {
                        @Override
                        public void onTimeChanged(int hourOfDay, int minute) {
                            pickedHour = hourOfDay;
                            pickedMinute = minute;
                            pickedClockText = CommonUtils.formatTime(hourOfDay, minute);
                            timeWheelText.setText(pickedClockText);
                        }
                    });

                    getSupportFragmentManager().beginTransaction().replace(R.id.layout_container, timePickerFragment).commitAllowingStateLoss();
                    break;
                case 1002:
                    // Copies the scratch fields into the current kind and refreshes its time
                    // label; the fields are only copied here and by the mask touch path, which
                    // sends the same message.
                    if (currentType == typeBirthday) {
                        birthYear = pickedYear;
                        birthMonth = pickedMonth;
                        birthDate = pickedDate;
                        birthHour = pickedHour;
                        birthMinute = pickedMinute;
                        birthCalendarType = pickedCalendarType;
                        birthYearUnknown = pickedYearUnknown;

                        birthDateText = pickedDateText;
                        birthClockText = pickedClockText;

                        birthdayTimeText.setText(birthDateText + " " + birthClockText);
                    } else if (currentType == typeMemorial) {
                        memorialYear = pickedYear;
                        memorialMonth = pickedMonth;
                        memorialDate = pickedDate;
                        memorialHour = pickedHour;
                        memorialMinute = pickedMinute;
                        // A change between solar and lunar resets cycles 3 and 4 to 1 with
                        // repeatNames[1], and sets cycleWeek to 0 for any cycle. For example,
                        // memorialCycle 4 on a switch to lunar becomes 1.
                        if (memorialCalendarType != pickedCalendarType) {
                            memorialCalendarType = pickedCalendarType;

                            if (memorialCycle == 3 || memorialCycle == 4) {
                                memorialCycle = 1;
                                memorialCycleText = repeatNames[1];
                                memorialReplyText.setText(memorialCycleText);
                            }
                            memorialCycleWeek = 0;
                        }
                        memorialYearUnknown = pickedYearUnknown;

                        memorialDateText = pickedDateText;
                        memorialClockText = pickedClockText;

                        memorialTimeText.setText(memorialDateText + " " + memorialClockText);
                    } else if (currentType == typeCountdown) {
                        countdownYear = pickedYear;
                        countdownMonth = pickedMonth;
                        countdownDate = pickedDate;
                        countdownHour = pickedHour;
                        countdownMinute = pickedMinute;
                        if (countdownCalendarType != pickedCalendarType) {
                            countdownCalendarType = pickedCalendarType;

                            // The countdown version of the same rule resets to cycle 0 with
                            // repeatNames[0].
                            if (countdownCycle == 3 || countdownCycle == 4) {
                                countdownCycle = 0;
                                countdownCycleText = repeatNames[0];
                                countdownReplyText.setText(countdownCycleText);
                            }

                            countdownCycleWeek = 0;
                        }

                        countdownDateText = pickedDateText;
                        countdownClockText = pickedClockText;

                        countdownTimeText.setText(countdownDateText + " " + countdownClockText);
                    }

                    break;
                case 2000:
                    // Shows the notice label rebuilt by onActivityResult for request 1000.
                    if (currentType == typeBirthday) {
                        birthdayNoticeText.setText(birthNoticeText);
                    } else if (currentType == typeMemorial) {
                        memorialNoticeText.setText(memorialNoticeStr);
                    } else if (currentType == typeCountdown) {
                        countdownNoticeText.setText(countdownNoticeStr);
                    }
                    break;
                case 2001:
                    if (currentType == typeMemorial) {

                        memorialReplyText.setText(memorialCycleText);
                    } else if (currentType == typeCountdown) {

                        countdownReplyText.setText(countdownCycleText);
                    }
                    break;
                case 2002:
                    // Fills the birthday name with the first parsed contact and puts the cursor at
                    // its end.
                    parseContacts();
                    if (contactPeople.size() > 0) {
                        birthdayNameEdit.setText(contactPeople.get(0).name);
                        birthdayNameEdit.setSelection(contactPeople.get(0).name.length());
                    }
                    break;
                case 101:
                    // arg1 1 means the layout grew (keyboard hidden), so a pending wheel opens
                    // now; a shrink hides the wheel so it does not sit under the keyboard.
                    if (msg.arg1 == 1) {
                        if (wheelOpenPending) {
                            wheelOpenPending = false;
                            handler.sendEmptyMessage(1000);
                        }
                    } else {
                        wheelContainer.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_festival);

        appContext = getApplicationContext();
        syncManager = SyncSettings.getInstance(appContext);
        eventManager = CalendarDbManager.getInstance(appContext);

        //初始化提醒
        noticeNames = getResources().getStringArray(R.array.notice_name_arr);
        repeatNames = getResources().getStringArray(R.array.noticeRepeat);
        birthNoticeText = noticeNames[6];
        memorialNoticeStr = noticeNames[6];
        countdownNoticeStr = noticeNames[6];

        //初始化界面
        initViews();

        //加载数据
        loadEventData();

        applyTheme(rootLayout);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 监听系统返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 选择提醒时间编辑页显示时
            if (wheelContainer.getVisibility() == View.VISIBLE) {
                wheelContainer.setVisibility(View.GONE);
                return true;
            }
            closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
