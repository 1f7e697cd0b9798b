/*
 * Lets the user create or edit an alarm with hour and minute wheels, a title, a repeat rule, a
 * snooze interval and type, and a ring sound, and shows a live countdown to the next ring.
 * onCreate reads the intent extras and builds the views. It then fills them from one of three
 * sources: guide preload data, the defaults stored in preferences for a new alarm, or the alarm's
 * database row. Every wheel move or repeat change calls updateTimingText, which turns the wheel
 * state into a 24-hour time and asks AlarmDataManager for the next ring time. Saving reads the
 * views back into an AlarmTableDataBean, inserts or updates it through CalendarDbManager, stores
 * the snooze and ring choices as defaults for the next new alarm, and refreshes notices.
 */
package cn.ralvitor.ecalendar.tools.alarm;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.model.Selection2;
import cn.ralvitor.ecalendar.bean.EditTaskWeekBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EGuideDataActivity;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.LoginNoticeDialog;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.manager.AlarmDataManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.refactoring.bean.AlarmTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataAlarmBean;
import cn.ralvitor.ecalendar.settings.NewChooseRingActivity;
import cn.ralvitor.ecalendar.settings.ChoiceDialog;
import cn.ralvitor.ecalendar.tools.task.WeekPickerDialog;
import cn.ralvitor.ecalendar.tools.wheel.WheelView;
import cn.ralvitor.ecalendar.tools.wheel.NumericWheelAdapter;
import cn.ralvitor.ecalendar.tools.wheel.OnWheelChangedListener;
import cn.weather.cool.R;

import de.greenrobot.event.EventBus;


import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSettingActivity extends EGuideDataActivity implements OnClickListener, OnCheckedChangeListener {
    // alarm title
    private TextView titleView;
    private TextView titleDateView;
    private EditText titleEdit;
    // time settings
    private WheelView hourWheel;
    private WheelView minuteWheel;
    private int currentYear;
    private int currentMonth;
    private int currentDay;
    /**
     * Holds the alarm hour. initViews briefly turns it into the 12-hour display value on 12-hour
     * systems, and updateTimingText later writes the 24-hour value back.
     */
    private int hourOfDay;
    private int minuteOfHour;
    private TextView timingView;
    /**
     * Replaced in onCreate by the system setting before initViews runs, because initViews picks
     * the hour adapter and labels from it.
     */
    private boolean is24Hour = true; // whether system is 24 hour system, am or pm
    private ChoiceDialog choiceDialog;
    /**
     * Labels for the repeat choices, indexed by repeatType, so position 3 is the skip-holidays
     * entry and position 4 opens the custom week picker.
     */
    private String[] repeatLabels;
    // buttons and layouts
    private Button saveButton;
    private Button quitButton;
    private LinearLayout repeatLayout;
    private LinearLayout sleepTimeLayout;
    private LinearLayout sleepTypeLayout;
    private LinearLayout ringLayout;
    private TextView sleepTimeView;
    private TextView sleepTypeView;
    private TextView repeatView;
    private TextView ringView;
    private LinearLayout rootLayout;
    // state indicator
    boolean isSaving = false;
    // repeat type: 0:none, 1:everyday, 2:monday to friday, 3:skip holidays, 4:custom
    private int repeatType = 2;
    // sleep type index
    private int sleepTypeIndex = 0;
    // time chioce index
    private int timeChoiceIndex = 1;
    boolean pendingFlag = false;
    /**
     * One flag per weekday. Indexes 0 to 4 are the days that repeat type 2 covers and 5 and 6 are
     * the other two, matching the code strings built in weekFlagsToCode.
     */
    private boolean[] weekFlags = new boolean[] { true, true, true, true, true, false, false };
    // weeks picker
    private WeekPickerDialog weekDialog;
    /**
     * Replaced in onCreate by CommonUtils.createWeekBeans; its isChecked flags are kept in step
     * with weekFlags so the custom picker opens with the current selection.
     */
    private ArrayList<EditTaskWeekBean> weekBeans = new ArrayList<EditTaskWeekBean>(7);
    int pendingIndex = 0;
    /**
     * Indexes, as strings, of days checked during the open week picker session; the cancel button
     * unchecks them again.
     */
    private ArrayList<String> checkedWeekDays = new ArrayList<String>();
    /**
     * Indexes, as strings, of days unchecked during the open week picker session; the cancel
     * button checks them again.
     */
    private ArrayList<String> uncheckedWeekDays = new ArrayList<String>();
    /**
     * Path of the chosen ring file. It is read from the stored defaults or the database row,
     * replaced in onResume after the ring picker, and written into the bean on save.
     */
    private String ringPath = "";
    private String ringName = "";
    /**
     * Set just before starting the ring picker so onResume knows to read the picked ring from
     * preferences once, then cleared.
     */
    private boolean ringChanged = false;
    // sleep type names
    String[] sleepTypeLabels;
    // stored alarm defaults
    private CalendarPreferences alarmPrefs;
    private AlarmTableDataBean alarmBean;
    private long originalTime;
    String initialTitle;
    private String amLabel = "";
    private String pmLabel = "";
    /**
     * -1 when no alarmId extra was passed, which the code treats as creating a new alarm; any
     * other value is a database row id to edit.
     */
    private int alarmId;
    boolean isNewAlarm;

    /**
     * Called at the start of every click so the title keyboard does not stay open over the dialogs
     * opened here.
     */
    private void hideSoftInput() {
        CommonUtils.hideSoftInput(titleEdit);
    }

    @Override
    public boolean useGestureView() {
        return false;
    }

    /**
     * Must run after the intent extras, is24Hour and the current date are set, because the hour
     * adapter, the starting wheel positions and the title date text all depend on them.
     */
    private void initViews() {
        sleepTypeLabels = getResources().getStringArray(R.array.alarmsetting_sleeptype_chose);
        alarmPrefs = CalendarPreferences.getInstance(this);
        alarmBean = new AlarmTableDataBean();
        // A new alarm keeps id -1 here, and saveAlarm relies on alarmId rather than this field to
        // choose between insert and update.
        alarmBean.id = alarmId;
        rootLayout = (LinearLayout) findViewById(R.id.rl_root);
        applyTheme(rootLayout);
        // save and quit buttons
        saveButton = (Button) findViewById(R.id.bt_alarmsetting_save);
        saveButton.setOnClickListener(this);
        quitButton = (Button) findViewById(R.id.bt_alarmsetting_quit);
        quitButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.tv_alarmsetting_titlecontext);

        hourWheel = (WheelView) findViewById(R.id.wv_alarmsetting_hour);
        hourWheel.setCyclic(true);
        hourWheel.setVisibleItems(3);
        hourWheel.is24Hour = is24Hour;
        // 24-hour systems show 0 to 23 directly. Otherwise the wheel shows 1 to 12 and the AM or
        // PM left label carries the half of the day.
        if (is24Hour) {
            hourWheel.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
        } else {
            hourWheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
            // Hours below 12 are AM, with 0 shown as 12. Otherwise 12 is subtracted, so 20 becomes
            // 8 PM and 12 becomes 0 and is then shown as 12 PM.
            if (12 - hourOfDay > 0) {
                if (hourOfDay == 0) {
                    hourOfDay = 12;
                }
                hourWheel.setLeftLabel(amLabel);
            } else {
                hourOfDay = Math.abs(12 - hourOfDay);
                if (hourOfDay == 0) {
                    hourOfDay = 12;
                }
                hourWheel.setLeftLabel(pmLabel);
            }
        }
        if (is24Hour) {
            hourWheel.setCurrentItem(hourOfDay);
        } else {
            // The 12-hour adapter starts at 1, so item index is the hour minus one; 8 PM sits at
            // item 7.
            hourWheel.setCurrentItem(hourOfDay - 1);
        }
        minuteWheel = (WheelView) findViewById(R.id.wv_alarmsetting_min);
        minuteWheel.setCyclic(true);
        minuteWheel.setVisibleItems(3);
        minuteWheel.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
        // Unit labels are only added in 24-hour mode, since on 12-hour systems the left label
        // holds AM or PM instead.
        if (is24Hour) {
            hourWheel.setLabel(getString(R.string.shijian_shi));
            minuteWheel.setLabel(getString(R.string.shijian_fen));
        }
        minuteWheel.setCurrentItem(minuteOfHour);
        // Listeners are attached after the starting items are set, so setting those items does not
        // trigger a countdown update before the time views exist.
        bindWheelListeners();
        timingView = (TextView) findViewById(R.id.tv_alarmsetting_timeing);
        ringView = (TextView) findViewById(R.id.tv_alarmsetting_ringchose);
        sleepTimeView = (TextView) findViewById(R.id.tv_alarmsetting_sleeptime);
        sleepTypeView = (TextView) findViewById(R.id.tv_alarmsetting_sleepchose);
        titleDateView = (TextView) findViewById(R.id.tv_alarmsetting_titletime);
        // currentMonth is already 1-based here (see initCurrentDate), so the header reads month,
        // day and the weekday name for today.
        String week = alarmBean.getWeek(currentYear, currentMonth, currentDay);
        titleDateView.setText(
                currentMonth + getString(R.string.str_month) + currentDay + getString(R.string.str_day) + " " + week);
        titleEdit = (EditText) findViewById(R.id.edt_alarmsetting_title);
        titleEdit.setText(initialTitle);

        ringLayout = (LinearLayout) findViewById(R.id.ll_alarmsetting_ringchose);
        ringLayout.setOnClickListener(this);
        sleepTimeLayout = (LinearLayout) findViewById(R.id.ll_alarmsetting_sleeptime);
        sleepTimeLayout.setOnClickListener(this);
        sleepTypeLayout = (LinearLayout) findViewById(R.id.ll_alarmsetting_sleepchose);
        sleepTypeLayout.setOnClickListener(this);
        repeatLayout = (LinearLayout) findViewById(R.id.ll_alarmsetting_repeat);
        repeatLayout.setOnClickListener(this);
        repeatView = (TextView) findViewById(R.id.tv_alarmsetting_repeat);
    }

    /**
     * Both wheels only refresh the countdown text; the time itself is read back from the wheels
     * whenever it is needed rather than kept in fields.
     */
    private void bindWheelListeners() {
        OnWheelChangedListener hourListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateTimingText();
            }
        };
        OnWheelChangedListener minuteListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateTimingText();
            }
        };
        hourWheel.addChangedListener(hourListener);
        minuteWheel.addChangedListener(minuteListener);
    }

    /**
     * Fills the snooze, ring and repeat views for a brand new alarm. The defaults are a snooze
     * type of 0 and 300 seconds (five minutes), and the JSON saved by the last saveAlarm overrides
     * them.
     */
    private void loadNewAlarmSettings() {
        int sleepType = 0;
        int sleepTime = 5 * 60;
        String data = alarmPrefs.getAlarmSetDate();
        // An empty string means nothing was saved yet. A JSON error partway through keeps whatever
        // keys were already read and the defaults for the rest.
        if (data.length() > 0) {
            JSONObject json;
            try {
                json = new JSONObject(data);
                sleepType = json.getInt("type");
                sleepTime = json.getInt("time");
                ringPath = json.getString("ring");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        sleepTypeIndex = sleepType;
        sleepTypeView.setText(sleepTypeLabels[sleepType]);
        int sleepMinutes = sleepTime / 60;
        String[] items = getResources().getStringArray(R.array.alarmsetting_time_chioce);
        // When opened from onCreate this method only runs with alarmId -1, so the second preset
        // label is shown; the other branch maps stored minutes to a label, using preset labels for
        // 0 and 60 and "N" plus the minute unit otherwise.
        if (alarmId == -1) {
            sleepTimeView.setText(items[1]);
        } else {
            if (sleepMinutes == 0) {
                sleepTimeView.setText(items[0]);
            } else if (sleepMinutes == 60) {
                sleepTimeView.setText(items[4]);
            } else {
                sleepTimeView.setText(sleepMinutes + getString(R.string.min));
            }
        }
        // The ring name is only shown when the file exists. For
        // "/sdcard/ring/MorningBirdsongLong.mp3" the name loses its directory and extension,
        // giving "MorningBirdsongLong", which is 19 characters and is cut to "MorningBirdsong..".
        File ring = new File(ringPath);
        if (ring.exists()) {
            if (ringPath.length() > 1) {
                ringName = ringPath.substring(ringPath.lastIndexOf("/") + 1);
                String ringTitle = ringName.lastIndexOf(".") >= 0 ? ringName.substring(0, ringName.lastIndexOf(".")) : ringName;
                if (ringTitle.length() > 15) {
                    ringView.setText(ringTitle.substring(0, 15) + "..");
                } else {
                    ringView.setText(ringTitle);
                }
            }
        } else {
            ringView.setText(getResources().getString(R.string.defaultRing));
        }
        // repeatType still holds its field default of 2 here, so new alarms start on the weekday
        // repeat rule.
        repeatView.setText(repeatLabels[repeatType]);
        updateTimingText();
    }

    /**
     * Works out the next ring time from the wheels and the repeat rule and shows how long until
     * then. It also refreshes hourOfDay in 24-hour form, which the no-repeat date choice below
     * depends on.
     */
    private void updateTimingText() {
        int curHour = hourWheel.getCurrentItem();
        // On 12-hour systems the item index plus one gives the displayed hour 1 to 12. PM adds 12
        // except at 12 (item 11 gives 12, noon), and AM 12 becomes 0 (midnight). For example, item
        // 7 with PM gives 20. The isScrolling branches apply the same conversion.
        if (!is24Hour) {
            curHour += 1;
            if (hourWheel.isScrolling()) {
                if (!amLabel.equals(hourWheel.getLeftLabel())) {
                    if (curHour != 12) {
                        curHour += 12;
                    }
                    hourOfDay = curHour;
                } else {
                    if (curHour + 12 == 24) {
                        hourOfDay = 0;
                    } else {
                        hourOfDay = curHour;
                    }
                }
            } else {
                if (!amLabel.equals(hourWheel.getLeftLabel())) {
                    if (curHour != 12) {
                        curHour += 12;
                    }
                    hourOfDay = curHour;
                } else {
                    if (curHour + 12 == 24) {
                        hourOfDay = 0;
                    } else {
                        hourOfDay = curHour;
                    }
                }
            }
        } else {
            hourOfDay = hourWheel.getCurrentItem();
        }
        int minute = minuteWheel.getCurrentItem();
        String timeString = hourOfDay + ":" + minute;
        // The seven-character code decides the path: all zeros means a one-off alarm, otherwise a
        // repeating one.
        String cycleWeek = weekFlagsToCode(repeatType, weekFlags);

        int noRepeatCode = CommonUtils.binaryStringToInt("0000000");
        int cycleWeekCode = CommonUtils.binaryStringToInt(cycleWeek);
        long time;
        int[] currentTime = currentDateTime();
        if (noRepeatCode == cycleWeekCode) {
            String dateString;
            // A one-off alarm whose time is earlier than now or equal to the current minute rings
            // tomorrow; otherwise it rings today. currentTime[1] is the zero-based Calendar month,
            // hence the +1 for today's date string.
            if (hourOfDay < currentTime[3] || (hourOfDay == currentTime[3] && minute <= currentTime[4])) {
                int[] nextDate = CommonUtils.getNextDayDate();
                dateString = nextDate[0] + "-" + nextDate[1] + "-" + nextDate[2];
            } else {
                dateString = currentTime[0] + "-" + (currentTime[1] + 1) + "-" + currentTime[2];
            }
            time = AlarmDataManager.calcAlarmTime(1, dateString, timeString, false);
        } else {
            // Skip-holiday alarms ask AlarmDataManager for the next working day. If it returns an
            // empty string they fall back to today or tomorrow, and here a time equal to the
            // current minute still counts as today because the test uses a strict less-than.
            if (repeatType == 3) {
                String nextDate = AlarmDataManager.getInstance(AlarmSettingActivity.this).getNextWorkdayDate(
                        currentTime[0], currentTime[1] + 1, currentTime[2], hourOfDay, minute);
                if (TextUtils.isEmpty(nextDate)) {
                    if (hourOfDay < currentTime[3] || (hourOfDay == currentTime[3] && minute < currentTime[4])) {
                        int[] nextDateTime = CommonUtils.getNextDayDate();
                        nextDate = nextDateTime[0] + "-" + nextDateTime[1] + "-" + nextDateTime[2];
                    } else {
                        nextDate = (currentTime[0] + "-" + (currentTime[1] + 1) + "-" + currentTime[2]);
                    }
                }
                time = AlarmDataManager.calcAlarmTime(1, nextDate, timeString, false);
            } else {
                // Other repeating rules pass a comma-separated list of day numbers, such as
                // "1,2,3,4,5", with mode 2 instead of a date with mode 1.
                time = AlarmDataManager.calcAlarmTime(2, weekFlagsToDayList(repeatType, weekFlags), timeString,
                        false);
            }
        }
        long timeLeft = time - System.currentTimeMillis();
        // One minute is added before formatting because formatCountdown drops partial minutes. A
        // wait of 270,000 ms becomes 330,000 ms and is shown as 5 minutes rather than 4.
        String timeText = formatCountdown(timeLeft + 60 * 1000);
        timingView.setText(timeText + getResources().getString(R.string.alarmsetting_timeing_title));
    }

    /**
     * Builds the alarm from the current views and writes it to the database. The snooze interval
     * and type are parsed back from the displayed labels, so those TextViews, not the index
     * fields, are what gets saved.
     */
    private void saveAlarm() {
        // Fixed category values are written on every save, so an edited alarm always ends up with
        // these line type, sub category, ring and normal flags.
        alarmBean.lineType = 5;
        alarmBean.sub_catid = 5001;
        alarmBean.isRing = 2;
        alarmBean.isNormal = 1;
        int[] nowTime = currentDateTime();
        alarmBean.syear = nowTime[0];
        // currentDateTime gives a zero-based month, so +1 stores it 1-based. The start date is
        // today unless updateCycleFields moves it to tomorrow.
        alarmBean.smonth = nowTime[1] + 1;
        alarmBean.sdate = nowTime[2];
        int itemHour = hourWheel.getCurrentItem();
        int itemMinute = minuteWheel.getCurrentItem();
        // Same 12-hour to 24-hour conversion as updateTimingText, kept in a local value: item 11
        // with AM gives 0, and item 2 with PM gives 15.
        if (!is24Hour) {
            itemHour += 1;
            if (hourWheel.isScrolling()) {
                if (!amLabel.equals(hourWheel.getLeftLabel())) {
                    if (itemHour != 12) {
                        itemHour += 12;
                    }
                } else {
                    if (itemHour + 12 == 24) {
                        itemHour = 0;
                    }
                }
            } else {
                if (!amLabel.equals(hourWheel.getLeftLabel())) {
                    if (itemHour != 12) {
                        itemHour += 12;
                    }
                } else {
                    if (itemHour + 12 == 24) {
                        itemHour = 0;
                    }
                }
            }
        }
        alarmBean.shour = itemHour;
        alarmBean.sminute = itemMinute;
        alarmBean.nhour = itemHour;
        alarmBean.nminute = itemMinute;
        // Must come after shour is set, because updateCycleFields compares alarmBean.shour with
        // the current time to decide whether a one-off alarm moves to tomorrow.
        updateCycleFields();

        DataAlarmBean alarmDataBean = new DataAlarmBean();
        // A custom label such as "45" plus the minute unit becomes 2700 seconds here; preset
        // labels map to 0, 300, 600, 1800 or 3600.
        int interval = intervalLabelToSeconds(sleepTimeView.getText().toString().trim());
        int type = sleepTypeLabelToIndex(sleepTypeView.getText().toString().trim());
        alarmDataBean.interval = interval;
        alarmDataBean.sleeptype = type;
        if (repeatType == 3) {
            alarmDataBean.skip_holiday = 1;
        } else {
            alarmDataBean.skip_holiday = 0;
        }
        // The data bean is attached before getAlarmDataStr is called so that the serialized data
        // string includes the new interval, snooze type and skip-holiday flag.
        alarmBean.dataAlarmBean = alarmDataBean;
        alarmBean.data = alarmBean.getAlarmDataStr();
        alarmBean.title = titleEdit.getText().toString().trim();
        // The click handler already rejects titles of 100 or more characters before calling this
        // method, and the title is trimmed here.
        if (alarmBean.title.length() > 100) {
            alarmBean.title = alarmBean.title.substring(0, 99);
        }

        alarmBean.ring = ringPath;
        // Saves the snooze type, ring and interval as defaults, so the next new alarm opens with
        // the same choices through loadNewAlarmSettings.
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("ring", ringPath);
            json.put("time", interval);
            alarmPrefs.setAlarmSetDate(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CalendarDbManager dbManager = CalendarDbManager.getInstance(getApplicationContext());
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, hence smonth - 1. Seconds and milliseconds keep the
        // values from the moment Calendar.getInstance was called.
        calendar.set(alarmBean.syear, alarmBean.smonth - 1, alarmBean.sdate, alarmBean.shour, alarmBean.sminute);
        alarmBean.time = calendar.getTimeInMillis();

        // Flag 5 with isSyn 0 marks a new row and flag 6 an edited one. On edit the id is set from
        // alarmId and otherData is cleared.
        if (alarmId == -1) {
            // add
            alarmBean.update_time = System.currentTimeMillis();
            alarmBean.flag = 5;
            alarmBean.isSyn = 0;
            dbManager.insertEvent(alarmBean);
        } else {
            // update
            alarmBean.id = alarmId;
            alarmBean.update_time = System.currentTimeMillis();
            alarmBean.flag = 6;
            alarmBean.isSyn = 0;
            alarmBean.otherData = "";
            dbManager.updateEvent(alarmBean);
        }

        // Passes the id, flag and category of the saved row so the notice for this alarm is
        // refreshed after the write.
        RefreshManager.getInstance(getApplicationContext()).updateNotice(alarmBean.id, alarmBean.flag,
                alarmBean.lineType, alarmBean.sub_catid);
    }

    /**
     * Sets the repeat fields and the next-ring date on alarmBean. For the fixed rules, the codes
     * "1111111", "0000000" and "1111100" read as binary are 127, 0 and 124, the values that the
     * load methods compare cycleWeek against.
     */
    private void updateCycleFields() {
        String cycleWeek = weekFlagsToCode(repeatType, weekFlags);
        int noRepeatCode = CommonUtils.binaryStringToInt("0000000");
        int cycleWeekCode = CommonUtils.binaryStringToInt(cycleWeek);
        int[] nowTime = currentDateTime();
        // shour is already in 24 hour form
        int hour = alarmBean.shour;
        int minute = minuteWheel.getCurrentItem();
        // A one-off alarm whose time is earlier than now or equal to the current minute gets both
        // its start and next date set to tomorrow, matching the day that updateTimingText counts
        // down to.
        if (noRepeatCode == cycleWeekCode && (hour < nowTime[3] || (hour == nowTime[3] && minute <= nowTime[4]))) {
            alarmBean.cycleWeek = noRepeatCode;
            alarmBean.cycle = 0;
            int[] tomorrow = CommonUtils.getNextDayDate();
            alarmBean.nyear = tomorrow[0];
            alarmBean.nmonth = tomorrow[1];
            alarmBean.ndate = tomorrow[2];
            alarmBean.syear = alarmBean.nyear;
            alarmBean.smonth = alarmBean.nmonth;
            alarmBean.sdate = alarmBean.ndate;
        } else {
            alarmBean.cycleWeek = cycleWeekCode;
            // Repeating alarms get cycle 3. A one-off alarm still later today takes this branch
            // too and gets cycle 0 with today as its next date.
            alarmBean.cycle = 3;
            if (noRepeatCode == cycleWeekCode) {
                alarmBean.cycle = 0;
            }
            alarmBean.nyear = alarmBean.syear;
            alarmBean.nmonth = alarmBean.smonth;
            alarmBean.ndate = alarmBean.sdate;
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void onClick(View v) {
        // Runs before the switch, so the keyboard closes for every button and row here.
        hideSoftInput();
        switch (v.getId()) {
        case R.id.bt_alarmsetting_save:
            // Guards against a second tap while a save is running. It is reset only when the title
            // check fails, because a successful save closes the activity.
            if (isSaving) {
                return;
            }
            isSaving = true;
            if (titleEdit.getText().toString().length() >= 100) {
                String errorText = getResources().getString(R.string.notice_title_err);
                // The error text is wrapped in a black font tag so it shows in black in the error
                // popup.
                titleEdit.setError(Html.fromHtml("<font color=\"#000000\">" + errorText + "</font>"));
                titleEdit.requestFocus();
                isSaving = false;
                return;
            }
            saveAlarm();
            if (isNewAlarm) {
                LoginNoticeDialog.showNoticeDialog(AlarmSettingActivity.this);
            }

            // When the screen was opened from guide data, a flagged Selection2 event for that
            // guide id is posted on the default EventBus after saving.
            if (hasPreloadData && guidePreloadData != null) {
                Selection2 event = new Selection2(guideId);
                event.flagged = true;
                EventBus.getDefault().post(event);
            }

            // There is no break here, so after a save control falls into the quit case and the
            // activity closes.
            setResult(RESULT_OK);
        case R.id.bt_alarmsetting_quit:
            closeActivity();
            break;
        case R.id.ll_alarmsetting_repeat:
            choiceDialog = new ChoiceDialog(this);
            // The current repeatType is passed as the preselected row. Positions 0 to 3 set fixed
            // week flags and copy them into weekBeans so the custom picker opens with the same
            // days; position 4 opens the custom picker without changing anything.
            choiceDialog.showList(repeatLabels, new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                    case 0:
                        repeatView.setText(repeatLabels[0]);
                        repeatType = 0;
                        weekFlags = new boolean[] { false, false, false, false, false, false, false };
                        for (int i = 0; i < weekFlags.length; i++) {
                            if (weekFlags[i]) {
                                weekBeans.get(i).isChecked = true;
                            } else {
                                weekBeans.get(i).isChecked = false;
                            }
                        }
                        updateTimingText();
                        break;
                    case 1:
                        repeatView.setText(repeatLabels[1]);
                        repeatType = 1;
                        weekFlags = new boolean[] { true, true, true, true, true, true, true };
                        for (int i = 0; i < weekFlags.length; i++) {
                            if (weekFlags[i]) {
                                weekBeans.get(i).isChecked = true;
                            } else {
                                weekBeans.get(i).isChecked = false;
                            }
                        }
                        updateTimingText();
                        break;
                    case 2:
                        repeatView.setText(repeatLabels[2]);
                        repeatType = 2;
                        weekFlags = new boolean[] { true, true, true, true, true, false, false };
                        for (int i = 0; i < weekFlags.length; i++) {
                            if (weekFlags[i]) {
                                weekBeans.get(i).isChecked = true;
                            } else {
                                weekBeans.get(i).isChecked = false;
                            }
                        }
                        updateTimingText();
                        break;
                    case 3:
                        repeatView.setText(repeatLabels[3]);
                        repeatType = 3;
                        // Skip-holidays marks all seven days here, but updateTimingText asks for
                        // the next working day instead of using these flags.
                        weekFlags = new boolean[] { true, true, true, true, true, true, true };
                        for (int i = 0; i < weekFlags.length; i++) {
                            if (weekFlags[i]) {
                                weekBeans.get(i).isChecked = true;
                            } else {
                                weekBeans.get(i).isChecked = false;
                            }
                        }
                        updateTimingText();
                        break;
                    case 4:
                        showWeekDialog();
                        break;
                    default:
                        break;
                    }
                    // The list dialog is cancelled after any choice, including position 4, whose
                    // week picker is a separate dialog.
                    choiceDialog.cancel();
                }
            }, repeatType);
            choiceDialog.show();
            break;
        case R.id.ll_alarmsetting_ringchose:
            Intent intent = new Intent(this, NewChooseRingActivity.class);
            intent.putExtra("selectedPath", ringPath);
            intent.putExtra("activityComeFrom", "AlarmSettingActivity");
            // Set before the picker starts so onResume, which runs when the user comes back, loads
            // the ring the picker stored in preferences.
            ringChanged = true;
            startActivity(intent);
            break;
        case R.id.ll_alarmsetting_sleeptime:
            showTimeChoiceDialog();
            break;
        case R.id.ll_alarmsetting_sleepchose:
            showSleepTypeDialog();
            break;
        default:
            break;
        }

    }

    /**
     * <p>
     * Title: sleepTypeLabelToIndex
     * </p>
     * <p>
     * Description: trans sleep type label to index
     * </p>
     */
    public int sleepTypeLabelToIndex(String label) {
        String[] types = ApplicationManager.appContext.getResources()
                .getStringArray(R.array.alarmsetting_sleeptype_chose);
        int index = 0;
        if (types[1].equals(label)) {
            index = 1;
        } else if (types[2].equals(label)) {
            index = 2;
        }
        return index;
    }

    /**
     * Besides returning the label, this updates sleepTypeIndex so the type dialog preselects it.
     * An index outside 0 to 2 returns an empty string and leaves the field unchanged.
     */
    public String sleepTypeIndexToLabel(int index) {
        String[] types = ApplicationManager.appContext.getResources()
                .getStringArray(R.array.alarmsetting_sleeptype_chose);
        String label = "";
        if (index == 0) {
            sleepTypeIndex = 0;
            label = types[0];
        } else if (index == 1) {
            sleepTypeIndex = 1;
            label = types[1];
        } else if (index == 2) {
            sleepTypeIndex = 2;
            label = types[2];
        }
        return label;
    }

    /**
     * <p>
     * Title: intervalLabelToSeconds
     * </p>
     * <p>
     * Description: trans sleep time label to seconds
     * </p>
     */
    public int intervalLabelToSeconds(String label) {
        String[] items = ApplicationManager.appContext.getResources().getStringArray(R.array.alarmsetting_time_chioce);
        int interval = 0;
        if (items[0].equals(label)) {
            interval = 0;
        } else if (items[1].equals(label)) {
            interval = 5 * 60;
        } else if (items[2].equals(label)) {
            interval = 10 * 60;
        } else if (items[3].equals(label)) {
            interval = 30 * 60;
        } else if (items[4].equals(label)) {
            interval = 60 * 60;
        } else {
            interval = Integer.parseInt(CommonUtils.extractNumber(label)) * 60;
        }
        return interval;
    }

    /**
     * <p>
     * Title: intervalToLabel
     * </p>
     * <p>
     * Description: trans sleep time seconds to string
     * </p>
     */
    public String intervalToLabel(int time) {
        String[] items = ApplicationManager.appContext.getResources().getStringArray(R.array.alarmsetting_time_chioce);
        String label = "";
        if (time == 0) {
            label = items[0];
            timeChoiceIndex = 0;
        } else if (time == 5 * 60) {
            label = items[1];
            timeChoiceIndex = 1;
        } else if (time == 10 * 60) {
            label = items[2];
            timeChoiceIndex = 2;
        } else if (time == 30 * 60) {
            label = items[3];
            timeChoiceIndex = 3;
        } else if (time == 60 * 60) {
            label = items[4];
            timeChoiceIndex = 4;
        } else {
            timeChoiceIndex = 5;
            label = time / 60 + getResources().getString(R.string.min);
        }
        return label;
    }

    /**
     * <p>
     * Title: weekFlagsToCode
     * </p>
     * <p>
     * Description: trans repeat type and week flags to a seven digit cycle code
     * </p>
     */
    public String weekFlagsToCode(int type, boolean[] weekFlags) {
        StringBuilder sb = new StringBuilder();
        if (type == 1 || type == 3) {
            return "1111111";
        } else if (type == 2) {
            return "1111100";
        } else if (type == 0) {
            return "0000000";
        } else if (type == 4) {
            for (int i = 0; i < weekFlags.length; i++) {
                sb.append(weekFlags[i] ? "1" : "0");
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    // trans repeat type and week flags to a comma separated day list
    public String weekFlagsToDayList(int type, boolean[] weekFlags) {
        switch (type) {
        case 1:
            return "1,2,3,4,5,6,7";
        case 3:
            return "1,2,3,4,5";
        case 2:
            return "1,2,3,4,5";
        default:
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < weekFlags.length; i++) {

                if (weekFlags[i]) {
                    sb.append((i + 1) + ",");
                }
            }
            return sb.toString().trim().substring(0, sb.toString().trim().length() - 1);
        }
    }

    /**
     * Positions 0 to 4 take a preset label. Position 5 opens a second dialog for a custom number
     * of minutes, and the custom label is later turned back into seconds by
     * intervalLabelToSeconds.
     */
    private void showTimeChoiceDialog() {
        final String[] items = getResources().getStringArray(R.array.alarmsetting_time_chioce);
        choiceDialog = new ChoiceDialog(this);
        choiceDialog.showList(items, new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                case 0:
                    sleepTimeView.setText(items[0]);
                    timeChoiceIndex = 0;
                    break;
                case 1:
                    sleepTimeView.setText(items[1]);
                    timeChoiceIndex = 1;
                    break;
                case 2:
                    sleepTimeView.setText(items[2]);
                    timeChoiceIndex = 2;
                    break;
                case 3:
                    sleepTimeView.setText(items[3]);
                    timeChoiceIndex = 3;
                    break;
                case 4:
                    sleepTimeView.setText(items[4]);
                    timeChoiceIndex = 4;
                    break;
                case 5:
                    // The custom index is recorded even if the user later cancels the minutes
                    // dialog, and the displayed label only changes on confirm.
                    timeChoiceIndex = 5;
                    final Dialog dialog = new ConfirmDialog(AlarmSettingActivity.this);
                    LinearLayout dialogView = (LinearLayout) LayoutInflater.from(AlarmSettingActivity.this)
                            .inflate(R.layout.alarmsetting_dialog1, null);
                    TextView promptText = (TextView) dialogView.findViewById(R.id.textView1);
                    promptText.setText(items[items.length - 1]);
                    final EditText minutesEdit = (EditText) dialogView.findViewById(R.id.edt_dialog1);
                    minutesEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    Button confirmButton = (Button) dialogView.findViewById(R.id.button1);
                    Button cancelButton = (Button) dialogView.findViewById(R.id.button2);
                    confirmButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(minutesEdit.getWindowToken(), 0);
                            String input = minutesEdit.getText().toString().trim();
                            // Empty input leaves the dialog open. Text that is not a number
                            // becomes 180, and values are clamped to 1 to 180, so "0" gives 1 and
                            // "500" gives 180.
                            if (!input.equals("")) {
                                int minutes;
                                try {
                                    minutes = Integer.parseInt(input);
                                } catch (NumberFormatException e) {
                                    minutes = 180;
                                }
                                if (minutes > 180) {
                                    minutes = 180;
                                } else if (minutes < 1) {
                                    minutes = 1;
                                }
                                sleepTimeView.setText(minutes + getResources().getString(R.string.min));
                                dialog.dismiss();
                            }
                        }
                    });
                    cancelButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(minutesEdit.getWindowToken(), 0);
                            dialog.dismiss();
                        }
                    });
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    final int screenWidth = dm.widthPixels;
                    // Sets the dialog content to the full screen width.
                    dialog.setContentView(dialogView, new LayoutParams(screenWidth, LayoutParams.WRAP_CONTENT));
                    minutesEdit.requestFocus();
                    // Waits 200 ms before forcing the keyboard open, after the dialog is shown;
                    // the timer cancels itself so it runs once.
                    final Timer keyboardTimer = new Timer();
                    keyboardTimer.schedule(new TimerTask() {
                        public void run() {
                            keyboardTimer.cancel();
                            InputMethodManager inputManager = (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            inputManager.showSoftInput(minutesEdit, InputMethodManager.SHOW_FORCED);
                            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        }
                    }, 200);
                    dialog.show();
                    break;
                default:
                    break;
                }
                choiceDialog.cancel();
            }
        }, timeChoiceIndex);
        choiceDialog.show();
    }

    /**
     * A new picker is created each time but works on the shared weekBeans list, so taps change the
     * beans directly and the buttons either accept them or undo them.
     */
    private void showWeekDialog() {
        weekDialog = new WeekPickerDialog(this);
        weekDialog.setWeekItems(weekBeans, weekItemListener());
        weekDialog.setOkListener(weekButtonListener());
        weekDialog.setCancelListener(weekButtonListener());
        weekDialog.show();
    }

    /**
     * Toggles the tapped day and records it for undo. Unchecking a day that was checked in this
     * session just drops it from checkedWeekDays. Checking a day that was unchecked in this
     * session removes it from both lists, so tapping one day twice leaves no undo entry.
     */
    private OnItemClickListener weekItemListener() {
        return new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (weekBeans.get(position).isChecked) {
                    weekBeans.get(position).isChecked = false;
                    if (!checkedWeekDays.contains(String.valueOf(position))) {
                        uncheckedWeekDays.add(String.valueOf(position));
                    }
                    if (checkedWeekDays.contains(String.valueOf(position))) {
                        checkedWeekDays.remove(String.valueOf(position));
                    }
                } else {
                    weekBeans.get(position).isChecked = true;
                    checkedWeekDays.add(String.valueOf(position));
                    if (uncheckedWeekDays.contains(String.valueOf(position))) {
                        uncheckedWeekDays.remove(String.valueOf(position));
                        checkedWeekDays.remove(String.valueOf(position));
                    }
                }
                weekDialog.refreshList();
            }
        };
    }

    /**
     * One listener serves both buttons and tells them apart by view id. OK copies the beans into
     * weekFlags and picks a repeat type; cancel reverts this session's taps. The dialog closes
     * either way.
     */
    private OnClickListener weekButtonListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                case R.id.btn_week_ok:
                    checkedWeekDays.clear();
                    uncheckedWeekDays.clear();
                    StringBuffer sb = new StringBuffer();
                    int weekDayCount = 0;
                    boolean weekendFree = true;
                    int count = 0;
                    // Counts checked days among indexes 0 to 4 and notes whether 5 or 6 is
                    // checked, so exactly the first five give type 2, all seven give type 1, any
                    // other non-empty set gives type 4 shown as the day names, and none gives type
                    // 0. OK never picks type 3.
                    for (int i = 0; i < 7; i++) {
                        if (i < 5) {
                            if (weekBeans.get(i).isChecked) {
                                weekDayCount++;
                            }
                        } else {
                            if (weekBeans.get(i).isChecked) {
                                weekendFree = false;
                            }
                        }
                        if (weekBeans.get(i).isChecked) {
                            count++;
                            weekFlags[i] = true;
                            sb.append(weekBeans.get(i).name + ",");
                        } else {
                            weekFlags[i] = false;
                        }
                    }
                    if (weekDayCount == 5 && weekendFree) {
                        repeatType = 2;
                        repeatView.setText(repeatLabels[2]);
                    } else if (count == 7) {
                        repeatType = 1;
                        repeatView.setText(repeatLabels[1]);
                    } else if (count != 0) {
                        repeatType = 4;
                        repeatView.setText(sb.toString().substring(0, sb.toString().length() - 1));
                    } else {
                        repeatType = 0;
                        repeatView.setText(repeatLabels[0]);
                    }
                    updateTimingText();
                    break;
                case R.id.btn_week_cancel:
                    // Undoes the session's taps in reverse: days checked are unchecked and days
                    // unchecked are checked again, then both lists are emptied for the next
                    // session.
                    for (int i = 0; i < checkedWeekDays.size(); i++) {
                        weekBeans.get(Integer.parseInt(checkedWeekDays.get(i))).isChecked = false;
                    }
                    for (int i = 0; i < uncheckedWeekDays.size(); i++) {
                        weekBeans.get(Integer.parseInt(uncheckedWeekDays.get(i))).isChecked = true;
                    }
                    checkedWeekDays.clear();
                    uncheckedWeekDays.clear();
                    break;
                }
                weekDialog.cancel();
            }
        };
    }

    /**
     * The current sleepTypeIndex is passed as the preselected row, and a choice updates both the
     * label and the index.
     */
    private void showSleepTypeDialog() {
        choiceDialog = new ChoiceDialog(this);
        choiceDialog.showList(sleepTypeLabels, new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                case 0:
                    sleepTypeView.setText(sleepTypeLabels[0]);
                    sleepTypeIndex = 0;
                    break;
                case 1:
                    sleepTypeView.setText(sleepTypeLabels[1]);
                    sleepTypeIndex = 1;
                    break;
                case 2:
                    sleepTypeView.setText(sleepTypeLabels[2]);
                    sleepTypeIndex = 2;
                    break;
                default:
                    break;
                }
                choiceDialog.cancel();
            }
        }, sleepTypeIndex);
        choiceDialog.show();
    }

    /**
     * Month is stored 1-based, for the title date text built in initViews.
     */
    public void initCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH) + 1;
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns year, zero-based month, day, 24-hour hour and minute, in that order. Callers add 1
     * to index 1 when they need a calendar month.
     */
    public int[] currentDateTime() {
        int[] nowTime = new int[5];
        Calendar calendar = Calendar.getInstance();
        nowTime[0] = calendar.get(Calendar.YEAR);
        nowTime[1] = calendar.get(Calendar.MONTH);
        nowTime[2] = calendar.get(Calendar.DAY_OF_MONTH);
        nowTime[3] = calendar.get(Calendar.HOUR_OF_DAY);
        nowTime[4] = calendar.get(Calendar.MINUTE);
        return nowTime;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarmsetting);
        Intent intent = getIntent();
        // Missing extras default to a new alarm id of -1, a null title and 8:00.
        isNewAlarm = intent.getBooleanExtra("new", false);
        alarmId = intent.getIntExtra("alarmId", -1);
        initialTitle = intent.getStringExtra("title");
        hourOfDay = intent.getIntExtra("hour", 8);
        minuteOfHour = intent.getIntExtra("minute", 0);
        repeatLabels = getResources().getStringArray(R.array.alarm_select_new);
        // The week beans are created before initViews and the loaders, which mark their isChecked
        // flags.
        weekBeans = CommonUtils.createWeekBeans();
        amLabel = getString(R.string.am);
        pmLabel = getString(R.string.pm);
        is24Hour = DateFormat.is24HourFormat(this);
        initCurrentDate();
        initViews();
        // Guide preload data takes priority, then a new alarm uses the stored defaults, and any
        // other id loads the existing row.
        if (hasPreloadData && guidePreloadData != null) {
            loadFromTaskInfo();
        } else if (alarmId == -1) {
            loadNewAlarmSettings();
        } else {
            loadAlarmFromDb();
        }
    }

    /**
     * Loads the row for alarmId into alarmBean by fixed column position, 0 to 30, then sets the
     * wheels, the repeat, snooze and ring views from it. If the query returns several rows, the
     * last one wins.
     */
    private void loadAlarmFromDb() {
        titleView.setText(getResources().getString(R.string.alarmsetting_updatetitle));
        CalendarDbManager dbManager = CalendarDbManager.getInstance(getApplicationContext());
        Cursor cursor = dbManager.queryEventById(alarmId);
        if (null != cursor && cursor.moveToFirst()) {
            do {
                alarmBean.id = cursor.getInt(0);
                alarmBean.sid = cursor.getString(1);
                alarmBean.flag = cursor.getInt(2);
                alarmBean.isSyn = cursor.getInt(3);
                alarmBean.tx = cursor.getLong(4);
                alarmBean.lineType = cursor.getInt(5);
                alarmBean.title = cursor.getString(6);
                alarmBean.note = cursor.getString(7);
                alarmBean.catId = cursor.getInt(8);
                alarmBean.isRing = cursor.getInt(9);
                alarmBean.ring = cursor.getString(10);
                alarmBean.isNormal = cursor.getInt(11);
                alarmBean.syear = cursor.getInt(12);
                alarmBean.smonth = cursor.getInt(13);
                alarmBean.sdate = cursor.getInt(14);
                alarmBean.shour = cursor.getInt(15);
                alarmBean.sminute = cursor.getInt(16);
                alarmBean.nyear = cursor.getInt(17);
                alarmBean.nmonth = cursor.getInt(18);
                alarmBean.ndate = cursor.getInt(19);
                alarmBean.nhour = cursor.getInt(20);
                alarmBean.nminute = cursor.getInt(21);
                alarmBean.advance = cursor.getLong(22);
                alarmBean.cycle = cursor.getInt(23);
                alarmBean.cycleWeek = cursor.getInt(24);
                // A stored day code of 0 forces cycle 0, so a one-off alarm is never treated as
                // repeating.
                if (alarmBean.cycleWeek == 0) {
                    // update the cycle field
                    alarmBean.cycle = 0;
                }
                alarmBean.data = cursor.getString(25);
                alarmBean.otherData = cursor.getString(26);
                alarmBean.time = cursor.getLong(27);
                alarmBean.sub_catid = cursor.getInt(28);
                alarmBean.format_versioncode = cursor.getInt(29);
                alarmBean.update_time = cursor.getLong(30);
            } while (cursor.moveToNext());
        }
        if (null != cursor) {
            cursor.close();
        }
        originalTime = alarmBean.time;
        // if system is not 24 hour clock, we should show correct time
        if (!is24Hour) {
            // 12 minus the stored hour is positive for AM. 0 shows as 12 AM; otherwise PM shows
            // the hour minus 12, so 15 gives 3 PM at item 2 and 12 gives 0, shown as 12 PM.
            int hour = 12 - alarmBean.nhour;
            if (hour > 0) {
                int newHour = alarmBean.nhour;
                if (newHour == 0) {
                    newHour = 12;
                }
                hourWheel.setLeftLabel(amLabel);
                hourWheel.setCurrentItem(newHour - 1);
            } else {
                int newHour = Math.abs(hour);
                if (newHour == 0) {
                    newHour = 12;
                }
                hourWheel.setLeftLabel(pmLabel);
                hourWheel.setCurrentItem(newHour - 1);
            }
        } else {
            hourWheel.setCurrentItem(alarmBean.nhour);
        }

        minuteWheel.setCurrentItem(alarmBean.nminute);
        // Turns the stored day code back into flags, marks the matching beans and collects their
        // names for the custom repeat label.
        weekFlags = CommonUtils.binaryStringToBooleans(alarmBean.getCycleWeekToString(alarmBean.cycleWeek));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < weekFlags.length; i++) {
            if (weekFlags[i]) {
                weekBeans.get(i).isChecked = true;
                sb.append(weekBeans.get(i).name + ",");
            }
        }
        titleEdit.setText(alarmBean.title);

        alarmBean.convert2DataBean(alarmBean.data);
        if (null != alarmBean.dataAlarmBean) {
            // The skip-holiday flag in the data string wins over the day code. Then 127 is every
            // day, 0 is none and 124 is the first five days, and anything else shows the collected
            // day names.
            if (alarmBean.dataAlarmBean.skip_holiday == 1) {
                // skip holiday
                repeatType = 3;
                repeatView.setText(repeatLabels[3]);
            } else if (alarmBean.cycleWeek == 127) {
                repeatType = 1;
                repeatView.setText(repeatLabels[1]);
            } else if (alarmBean.cycleWeek == 0) {
                repeatType = 0;
                repeatView.setText(repeatLabels[0]);
            } else if (alarmBean.cycleWeek == 124) {
                repeatType = 2;
                repeatView.setText(repeatLabels[2]);
            } else {
                repeatType = 4;
                repeatView.setText(sb.toString().substring(0, sb.toString().length() - 1));
            }
            sleepTimeView.setText(intervalToLabel(alarmBean.dataAlarmBean.interval));
            sleepTypeView.setText(sleepTypeIndexToLabel(alarmBean.dataAlarmBean.sleeptype));
        } else {
            // first load data as new alarm
            if (alarmBean.cycleWeek == 127) {
                repeatType = 1;
                repeatView.setText(repeatLabels[1]);
            } else if (alarmBean.cycleWeek == 0) {
                repeatType = 0;
                repeatView.setText(repeatLabels[0]);
            } else if (alarmBean.cycleWeek == 124) {
                repeatType = 2;
                repeatView.setText(repeatLabels[2]);
            } else {
                repeatType = 4;
                repeatView.setText(sb.toString().substring(0, sb.toString().length() - 1));
            }
            int sleepType = 0;
            int sleepTime = 5 * 60;
            String data = alarmPrefs.getAlarmSetDate();
            if (data.length() > 0) {
                JSONObject json;
                try {
                    json = new JSONObject(data);
                    sleepType = json.getInt("type");
                    sleepTime = json.getInt("time");
                    ringPath = json.getString("ring");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            sleepTypeIndex = sleepType;
            sleepTypeView.setText(sleepTypeLabels[sleepType]);
            int sleepMinutes = sleepTime / 60;
            String[] items = getResources().getStringArray(R.array.alarmsetting_time_chioce);
            // Maps the stored minutes to a preset row for the dialog: 0, 5, 10, 30 and 60 give
            // rows 0 to 4, and anything else is the custom row 5.
            if (sleepMinutes == 0) {
                timeChoiceIndex = 0;
            } else if (sleepMinutes == 5) {
                timeChoiceIndex = 1;
            } else if (sleepMinutes == 10) {
                timeChoiceIndex = 2;
            } else if (sleepMinutes == 30) {
                timeChoiceIndex = 3;
            } else if (sleepMinutes == 60) {
                timeChoiceIndex = 4;
            } else {
                timeChoiceIndex = 5;
            }
            if (sleepMinutes == 0) {
                sleepTimeView.setText(items[0]);
            } else if (sleepMinutes == 60) {
                sleepTimeView.setText(items[4]);
            } else {
                sleepTimeView.setText(sleepMinutes + getString(R.string.min));
            }
        }
        // The ring saved with the alarm replaces any ring path read from the defaults above.
        ringPath = alarmBean.ring;
        File ring = new File(ringPath);
        if (ring.exists()) {
            if (ringPath.length() > 1) {
                ringName = ringPath.substring(ringPath.lastIndexOf("/") + 1);
                String ringTitle = ringName.lastIndexOf(".") >= 0 ? ringName.substring(0, ringName.lastIndexOf(".")) : ringName;
                if (ringTitle.length() > 15) {
                    ringView.setText(ringTitle.substring(0, 15) + "..");
                } else {
                    ringView.setText(ringTitle);
                }
            }
        } else {
            ringView.setText(getResources().getString(R.string.defaultRing));
        }
        updateTimingText();
    }

    /**
     * Fills the screen from guide preload data, using 8:00 when no start time is given and 124
     * (the first five days) when no day code is given. Values that fail to parse are printed and
     * left as they were. The snooze type, interval and ring come from the stored defaults.
     */
    private void loadFromTaskInfo() {
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(guidePreloadData.title)) {
            alarmBean.title = guidePreloadData.title;
        }
        if (!TextUtils.isEmpty(guidePreloadData.start_time)) {
            try {
                // start_time is parsed as epoch milliseconds, and only its hour and minute in the
                // local time zone are used.
                calendar.setTimeInMillis(Long.parseLong(guidePreloadData.start_time));
                alarmBean.nhour = calendar.get(Calendar.HOUR_OF_DAY);
                alarmBean.nminute = calendar.get(Calendar.MINUTE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            alarmBean.nhour = 8;
            alarmBean.nminute = 0;
        }
        if (!TextUtils.isEmpty(guidePreloadData.cycle_week)) {
            try {
                alarmBean.cycleWeek = Integer.parseInt(guidePreloadData.cycle_week);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            alarmBean.cycleWeek = 124;
        }
        if (!TextUtils.isEmpty(guidePreloadData.cycle_type)) {
            try {
                alarmBean.cycle = Integer.parseInt(guidePreloadData.cycle_type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        originalTime = alarmBean.time;
        // if system is not 24 hour clock, we should show correct time
        if (!is24Hour) {
            int hour = 12 - alarmBean.nhour;
            if (hour > 0) {
                int newHour = alarmBean.nhour;
                if (newHour == 0) {
                    newHour = 12;
                }
                hourWheel.setLeftLabel(amLabel);
                hourWheel.setCurrentItem(newHour - 1);
            } else {
                int newHour = Math.abs(hour);
                if (newHour == 0) {
                    newHour = 12;
                }
                hourWheel.setLeftLabel(pmLabel);
                hourWheel.setCurrentItem(newHour - 1);
            }
        } else {
            hourWheel.setCurrentItem(alarmBean.nhour);
        }

        minuteWheel.setCurrentItem(alarmBean.nminute);
        weekFlags = CommonUtils.binaryStringToBooleans(alarmBean.getCycleWeekToString(alarmBean.cycleWeek));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < weekFlags.length; i++) {
            if (weekFlags[i]) {
                weekBeans.get(i).isChecked = true;
                sb.append(weekBeans.get(i).name + ",");
            }
        }
        titleEdit.setText(alarmBean.title);

        // Unlike loading from the database, there is no skip-holiday check here, so only the day
        // code decides the repeat type.
        if (alarmBean.cycleWeek == 127) {
            repeatType = 1;
            repeatView.setText(repeatLabels[1]);
        } else if (alarmBean.cycleWeek == 0) {
            repeatType = 0;
            repeatView.setText(repeatLabels[0]);
        } else if (alarmBean.cycleWeek == 124) {
            repeatType = 2;
            repeatView.setText(repeatLabels[2]);
        } else {
            repeatType = 4;
            repeatView.setText(sb.toString().substring(0, sb.toString().length() - 1));
        }

        int sleepType = 0;
        int sleepTime = 5 * 60;
        String data = alarmPrefs.getAlarmSetDate();
        if (data.length() > 0) {
            JSONObject json;
            try {
                json = new JSONObject(data);
                sleepType = json.getInt("type");
                sleepTime = json.getInt("time");
                ringPath = json.getString("ring");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        sleepTypeIndex = sleepType;
        sleepTypeView.setText(sleepTypeLabels[sleepType]);
        int sleepMinutes = sleepTime / 60;
        String[] items = getResources().getStringArray(R.array.alarmsetting_time_chioce);
        if (sleepMinutes == 0) {
            timeChoiceIndex = 0;
        } else if (sleepMinutes == 5) {
            timeChoiceIndex = 1;
        } else if (sleepMinutes == 10) {
            timeChoiceIndex = 2;
        } else if (sleepMinutes == 30) {
            timeChoiceIndex = 3;
        } else if (sleepMinutes == 60) {
            timeChoiceIndex = 4;
        } else {
            timeChoiceIndex = 5;
        }
        if (sleepMinutes == 0) {
            sleepTimeView.setText(items[0]);
        } else if (sleepMinutes == 60) {
            sleepTimeView.setText(items[4]);
        } else {
            sleepTimeView.setText(sleepMinutes + getString(R.string.min));
        }

        File ring = new File(ringPath);
        if (ring.exists()) {
            if (ringPath.length() > 1) {
                ringName = ringPath.substring(ringPath.lastIndexOf("/") + 1);
                String ringTitle = ringName.lastIndexOf(".") >= 0 ? ringName.substring(0, ringName.lastIndexOf(".")) : ringName;
                if (ringTitle.length() > 15) {
                    ringView.setText(ringTitle.substring(0, 15) + "..");
                } else {
                    ringView.setText(ringTitle);
                }
            }
        } else {
            ringView.setText(getResources().getString(R.string.defaultRing));
        }
        updateTimingText();
    }

    /**
     * <p>
     * Title: formatCountdown
     * </p>
     * <p>
     * Description: 将毫秒转化成几天几小时几分钟
     * </p>
     */
    public String formatCountdown(long time) {
        StringBuffer sb = new StringBuffer();
        long remaining = time;
        long dayCount = remaining / (1 * 24 * 60 * 60 * 1000);
        if (dayCount >= 1) {
            sb.append(dayCount + ApplicationManager.appContext.getString(R.string.day));
        }
        remaining = remaining - dayCount * (1 * 24 * 60 * 60 * 1000);
        long hourCount = remaining / (1 * 60 * 60 * 1000);
        if (hourCount >= 1) {
            sb.append(hourCount + ApplicationManager.appContext.getString(R.string.hour));
        }
        remaining = remaining - hourCount * (1 * 60 * 60 * 1000);
        long minuteCount = remaining / (1 * 60 * 1000);
        sb.append(minuteCount + ApplicationManager.appContext.getString(R.string.min));
        return sb.toString();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through closeActivity, the same path as the quit button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected boolean shouldTranslucentStatusBar() {
        return false;
    }

    @Override
    protected void onBeforeFinish() {
        // Closes the title keyboard before the base class finishes the activity.
        CommonUtils.hideSoftInput(titleEdit);
        super.onBeforeFinish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after the ring picker was opened. A picked path containing "/" is shown by its
        // stored title, cut to 15 characters plus "..". Any other value shows the default ring
        // label.
        if (ringChanged) {
            ringPath = preferences.getTempAlarmRingPath();
            ringName = preferences.getTempAlarmRingTitle();
            if (ringPath.contains("/")) {
                if (ringName.length() > 15) {
                    ringView.setText(ringName.subSequence(0, 15) + "..");
                } else {
                    ringView.setText(ringName);
                }
                alarmBean.ring = ringPath;
            } else {
                ringView.setText(getResources().getString(R.string.defaultRing));
                alarmBean.ring = getResources().getString(R.string.defaultRing);
            }
            ringChanged = false;
        }
    }
}
