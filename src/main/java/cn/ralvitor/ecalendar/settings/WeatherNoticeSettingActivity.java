/*
 * Lets the user switch a daily weather notice on or off and pick its time, stored in
 * CalendarPreferences as minutes after midnight. onCreate reads the stored switch and minutes into
 * fields and maps the minutes to one of four list choices. initViews then wires the checkbox, the
 * time row and a ChoiceDialog whose fourth choice opens a DateTimeWheelDialog for any time. Each
 * change is written to preferences at once: a new time also calls WeatherNotifier.scheduleNotice,
 * turning the notice off calls cancelAlarm, and onBeforeFinish schedules again on the way out. A
 * stored value of -1 is shown, and offered in the picker, as 8:00.
 */
package cn.ralvitor.ecalendar.settings;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.EventLogger;
import cn.ralvitor.ecalendar.common.WeatherNotifier;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.wheel.DateTimeWheelDialog;
import cn.weather.cool.R;

import java.util.Calendar;

/**
 * 天气通知设置页面
 */
public class WeatherNoticeSettingActivity extends EFragmentActivity {

    private CheckBox        noticeCheckBox;
    private LinearLayout    remindTimeLayout, rootLayout;
    private TextView        remindTimeText;
    private boolean         noticeEnabled;
    /**
     * Minutes after midnight, as hour*60+minute; -1 is read as 8:00 by updateRemindTimeText and
     * the picker.
     */
    private int             remindMinutes;
    private int             remindOptionIndex = 0;
    private String[]        remindTimeOptions;
    private DateTimeWheelDialog        //
                            timePicker;
    private ChoiceDialog    remindDialog;
    private CalendarPreferences settingsManager;
    private Button          backButton;

    @Override
    protected void onBeforeFinish() {
        super.onBeforeFinish();
        // Leaving the screen reschedules with the switch and time last stored, including a switch
        // turned on, which the checkbox listener does not schedule itself.
        WeatherNotifier.getInstance(ApplicationManager.appContext).scheduleNotice();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_notice_setting);
        // load settings
        settingsManager = CalendarPreferences.getInstance(this);
        noticeEnabled = settingsManager.isWeatherNotice();
        remindMinutes = settingsManager.getWeatherNoticeTime();
        // Fixed times map to list positions 600→0, 540→1 and 480→2. Any other value, -1 included,
        // lands on 3, the custom choice; for example 510 (8:30) selects 3.
        remindOptionIndex = (remindMinutes == 600) ? 0 : (remindMinutes == 540) ? 1 : (remindMinutes == 480) ? 2 : 3;
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key calls closeActivity, and the event is still passed on to the default
        // handling afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            closeActivity();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initViews() {
        rootLayout = (LinearLayout) findViewById(R.id.LinearLayout01);
        applyTheme(rootLayout);
        // ui init
        backButton = (Button) findViewById(R.id.btn_back);
        noticeCheckBox = (CheckBox) findViewById(R.id.ckb_notice);
        remindTimeLayout = (LinearLayout) findViewById(R.id.ll_time);
        remindTimeText = (TextView) findViewById(R.id.tv_time);

        // enable back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        // notice switch
        noticeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning on only shows the time row and stores the flag; scheduling is left to
                // the time choices and onBeforeFinish. Turning off also cancels the pending alarm
                // at once.
                if (isChecked) {
                    remindTimeLayout.setVisibility(View.VISIBLE);
                    noticeEnabled = true;
                    settingsManager.setWeatherNotice(noticeEnabled);
                    EventLogger.logClick(ApplicationManager.appContext, "t3_open_weahtherreminder");
                } else {
                    remindTimeLayout.setVisibility(View.GONE);
                    noticeEnabled = false;
                    settingsManager.setWeatherNotice(noticeEnabled);
                    WeatherNotifier.getInstance(ApplicationManager.appContext).cancelAlarm();
                    EventLogger.logClick(ApplicationManager.appContext, "t3_close_weahtherreminder");
                }
            }
        });
        // The listener is attached first, so if this call changes the box's state the listener
        // runs and sets the time row's visibility from the stored flag. If the state does not
        // change, the row keeps its layout visibility.
        noticeCheckBox.setChecked(noticeEnabled);

        // remind time setting
        remindTimeOptions = new String[] { getString(R.string.remind_time_1), getString(R.string.remind_time_2),
                getString(R.string.remind_time_3), getString(R.string.remind_time_4) };
        remindTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Created on the first tap and reused; each tap shows the list again with the
                // current remindOptionIndex preselected.
                if (remindDialog == null) {
                    remindDialog = new ChoiceDialog(WeatherNoticeSettingActivity.this);
                }
                remindDialog.showList(remindTimeOptions, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Positions 0–2 store a fixed time and reschedule straight away. Position
                        // 3 opens the wheel picker and stores nothing until its positive button is
                        // pressed.
                        switch (position) {
                            case 0:
                                remindMinutes = 600;
                                remindOptionIndex = 0;
                                settingsManager.setWeatherNoticeTime(remindMinutes);
                                updateRemindTimeText();
                                WeatherNotifier.getInstance(ApplicationManager.appContext).scheduleNotice();
                                break;
                            case 1:
                                remindMinutes = 540;
                                remindOptionIndex = 1;
                                settingsManager.setWeatherNoticeTime(remindMinutes);
                                updateRemindTimeText();
                                WeatherNotifier.getInstance(ApplicationManager.appContext).scheduleNotice();
                                break;
                            case 2:
                                remindMinutes = 480;
                                remindOptionIndex = 2;
                                settingsManager.setWeatherNoticeTime(remindMinutes);
                                updateRemindTimeText();
                                WeatherNotifier.getInstance(ApplicationManager.appContext).scheduleNotice();
                                break;
                            case 3:
                                Calendar.getInstance();
                                // The picker starts at the stored time split into hours and
                                // minutes, e.g. 510 gives 8 and 30, or at 8:00 when -1 is stored.
                                if (remindMinutes == -1) {
                                    timePicker = new DateTimeWheelDialog(WeatherNoticeSettingActivity.this, 8, 0);
                                } else {
                                    timePicker = new DateTimeWheelDialog(WeatherNoticeSettingActivity.this, remindMinutes / 60, remindMinutes % 60);
                                }
                                timePicker.init();
                                timePicker.setTitle(getResources().getString(R.string.select_time_title));
                                timePicker.setPositiveButton(getResources().getString(R.string.btn_ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Combines the wheel's hour and minute back into minutes,
                                        // e.g. 7:15 gives 435. Picking 10:00 here stores 600,
                                        // which onCreate later maps back to position 0 rather than
                                        // 3.
                                        remindMinutes = timePicker.hour * 60 + timePicker.minute;
                                        remindOptionIndex = 3;
                                        settingsManager.setWeatherNoticeTime(remindMinutes);
                                        updateRemindTimeText();
                                        timePicker.cancel();
                                        WeatherNotifier.getInstance(ApplicationManager.appContext).scheduleNotice();
                                    }
                                });
                                timePicker.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
                                timePicker.show();
                                break;
                        }
                        // Closes the list for every choice, including 3, where the picker has
                        // already been shown over it.
                        remindDialog.cancel();

                    }
                }, remindOptionIndex);
                remindDialog.show();

            }
        });

        updateRemindTimeText();
    }

    private void updateRemindTimeText() {
        // Shows -1 as 8:00, matching the picker's default. Otherwise it splits the minutes, e.g.
        // 540 becomes 9 and 0, for CommonUtils.formatTime.
        if (remindMinutes == -1) {
            remindTimeText.setText(CommonUtils.formatTime(8,0));
        } else {
            remindTimeText.setText(CommonUtils.formatTime(remindMinutes/60, remindMinutes%60));
        }
    }
}
