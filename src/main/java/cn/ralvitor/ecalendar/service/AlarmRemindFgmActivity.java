/*
 * A full-screen alarm reminder that can show over the lock screen. onCreate loads the alarm by id,
 * builds a plain, quiz or shake dismissal UI, starts RingService and registers a receiver for
 * close and snooze-cancel broadcasts. RemindHandler acts as the shared timer: message 10
 * auto-snoozes, 1 runs snooze(), 11 saves an early snooze time, and 0 ticks a countdown to the
 * next reminder. Snoozing and closing write to CalendarDbManager and announce themselves by
 * broadcast. The flags isSnoozed, isClosed and isAutoSnoozed decide whether the back key and the
 * go-to-app button work and whether ringing must still be stopped.
 */
package cn.ralvitor.ecalendar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.log.Logger;
import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.AlarmDataManager;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DefaultBgManager;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.AlarmTableDataBean;
import cn.ralvitor.ecalendar.view.CycleView;
import cn.ralvitor.ecalendar.view.RemindAnimView;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;

import java.util.Calendar;
import java.util.Date;

public class AlarmRemindFgmActivity extends EFragmentActivity implements View.OnClickListener {
    private long remindTimeMills = 0;
    /**
     * Id from the launching intent or from the saved state; -1 when neither has it. Incoming
     * broadcasts are matched against it.
     */
    private int alarmId = -1;
    private TextView titleText, timeText, dateText, snoozeText;
    private LinearLayout snoozeLayout, knowLayout, contentLayout, animLayout, bottomLayout;
    private AlarmTableDataBean alarm = null;
    /**
     * Set only by closeActivity; stops further countdown ticks and unlocks the back key and the
     * go-to-app button.
     */
    private boolean isClosed = false;
    private RemindHandler handler = new RemindHandler();
    private ETNetworkImageView adImage;
    private DefaultBgManager imageLoader;
    private RemindAnimView animView;
    private CycleView cycleView;
    private FrameLayout remindArea;
    private MathQuizView remindContentView;
    private ShakeView shakeView;
    private TextView shakeNumText;
    private View shakeLayout;
    private FrameLayout adLayout;
    private FrameLayout topArea;
    private boolean adAdded;
    private PeacockManager peacockManager;
    private int shakeCount = 0;
    /**
     * Number of shakes needed to dismiss in shake mode; used only to compute the "还需摇动N次" text.
     */
    private final int shakeTimes = 3;
    private ActionReceiver actionReceiver;

    /**
     * Handles the two actions registered in onCreate. A broadcast carrying another alarm's id is
     * ignored.
     */
    private class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Another screen for the same alarm is starting. This one drops its pending
            // auto-snooze (10) and early snooze (11) messages and finishes without writing the
            // close state.
            if (action.equals(alarmAction)) {
                int id = intent.getIntExtra("alarmId", -1);
                if (id == alarmId) {
                    handler.removeMessages(10);
                    handler.removeMessages(11);
                    finish();
                }
            } else if (action.equals("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ALARMSNOOZE_CANCEL")) {
                int id = intent.getIntExtra("alarmId", -1);
                if (id == alarmId) {
                    handler.removeMessages(10);
                    handler.removeMessages(11);
                    closeActivity();
                }
            }
        }

    }

    class RemindHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Whole seconds left until the snoozed reminder, e.g. 125 s gives minutes 2
                    // and seconds 5, shown as 02:05.
                    long delta = (alarm.nextRemindTimeMills - System.currentTimeMillis()) / 1000;
                    long minutes = delta / 60;
                    long seconds = delta % 60;

                    if (!isClosed && !isFinishing()) {
                        // For delta 0 or negative, both parts are at most zero (e.g. -5 gives 0
                        // and -5), so the countdown ends and the screen finishes with the snooze
                        // flags cleared.
                        if (minutes <= 0 && seconds <= 0) {
                            snoozeLayout.setVisibility(View.VISIBLE);
                            isSnoozed = false;
                            isAutoSnoozed = false;
                            finish();
                        } else {
                            timeText.setText(CommonUtils.formatTwoDigits((int) minutes) + ":" + CommonUtils.formatTwoDigits((int) seconds));
                            // Re-arms itself every second; scheduleCountdown removes any queued
                            // tick first, so only one tick is ever pending.
                            scheduleCountdown(1000);
                        }
                    } else {
                        return;
                    }
                    break;
                case 1:
                    snooze();
                    break;
                case 538182183:
                    // Only arg1 == 0 leads to reportAlertShow; other arg1 values are ignored.
                    if (msg.arg1 == 0) {
                        DefaultBgManager.getInstance(AlarmRemindFgmActivity.this).reportAlertShow(peacockManager);
                    }
                    break;
                // Auto snooze, queued by startAutoSnoozeTimer one minute after an in-time start.
                // It hides the snooze button, drops the quiz or shake view, and runs snooze() a
                // second later through message 1.
                case 10:
                    CommonUtils.log("自动小睡");
                    isAutoSnoozed = true;
                    isSnoozed = true;
                    snoozeLayout.setVisibility(View.GONE);
                    removeRemindViews();
                    sendEmptyMessageDelayed(1, 1000);
                    break;
                case 11:
                    // Early snooze from onCreate: saves the next reminder time without
                    // broadcasting.
                    scheduleSnooze(true);
                    break;
            }
        }

        public void scheduleCountdown(long millis) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), millis);
        }
    }

    /**
     * Minutes between the alarm's shour:sminute today and now; computed by refreshTimeAndLate.
     */
    public int minutesLate;
    /**
     * Sent by onCreate and also listened for, so that a newer screen for the same alarm id can
     * close an older one.
     */
    public String alarmAction = "ACTION_ECALENDAR_NEED_CLOSEALARMACT";

    /**
     * sleeptype 2 shows the shake challenge, 1 shows the math quiz, and 0 only shows the snooze
     * button when the alarm has a non-zero interval. Other values add nothing.
     */
    private void setupRemindViewByType(int type) {
        switch (type) {
            case 2:
                refreshTimeAndLate();
                showShakeView(getApplicationContext());
                LinearLayout.LayoutParams frameParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                frameParam.gravity = Gravity.CENTER;
                remindArea.addView(shakeLayout, frameParam);
                break;

            case 1:
                refreshTimeAndLate();
                createQuizView(getApplicationContext());
                if (remindContentView != null) {
                    LinearLayout.LayoutParams frameAnswerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    frameAnswerParam.gravity = Gravity.CENTER;
                    remindArea.addView(remindContentView.getView(), frameAnswerParam);
                } else {
                    // No quiz view was created, so fall back to the plain layout and the snooze
                    // button rule in removeRemindViews.
                    removeRemindViews();
                }
                break;

            case 0:
                snoozeLayout.setVisibility(alarm.dataAlarmBean.interval != 0 ? View.VISIBLE : View.GONE);
                break;
        }
    }

    /**
     * The source text only goes into the log record; every caller ends up stopping RingService.
     */
    private void stopRinging(String source) {
        CommonUtils.recordLog("关闭铃声" + source, "alarm");
        this.stopService(new Intent(this, RingService.class));
    }

    /**
     * Must run after alarm is loaded, because it reads the alarm's sleep type, interval, title,
     * category and calendar type.
     */
    private void initViews() {
        cycleView = (CycleView) findViewById(R.id.cv_cycle);
        cycleView.setColor(AppConstants.colorCyan);
        animLayout = (LinearLayout) findViewById(R.id.ll_anim);
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        applyStatusBarPadding(contentLayout);
        topArea = (FrameLayout) findViewById(R.id.fl_topArea);

        adLayout = (FrameLayout) findViewById(R.id.fl_ad);
        adImage = (ETNetworkImageView) findViewById(R.id.iv_ad);
        // Both the ad frame and the top area are made a square with a side equal to the display
        // width.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(AlarmRemindFgmActivity.this.getWindowManager().getDefaultDisplay().getWidth(),
                AlarmRemindFgmActivity.this.getWindowManager().getDefaultDisplay().getWidth());
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(AlarmRemindFgmActivity.this.getWindowManager().getDefaultDisplay().getWidth(),
                AlarmRemindFgmActivity.this.getWindowManager().getDefaultDisplay().getWidth());
        adLayout.setLayoutParams(frameLayoutParams);
        topArea.setLayoutParams(layoutParams);

        if (imageLoader == null) {
            imageLoader = DefaultBgManager.getInstance(getApplicationContext());
        }
        imageLoader.loadBgInto(adImage, 4);
        titleText = (TextView) findViewById(R.id.tv_title);
        timeText = (TextView) findViewById(R.id.tv_time);
        dateText = (TextView) findViewById(R.id.tv_date);
        snoozeText = (TextView) findViewById(R.id.tv_snooze);
        knowLayout = (LinearLayout) findViewById(R.id.ll_ikonw);
        titleText.setTextColor(AppConstants.colorTeal);
        snoozeLayout = (LinearLayout) findViewById(R.id.ll_snooze);
        bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
        remindArea = (FrameLayout) findViewById(R.id.layout_alarmRemindArea);
        // Adds the quiz or shake view before the snooze text and click listeners are set up below.
        setupRemindViewByType(alarm.dataAlarmBean.sleeptype);
        peacockManager = PeacockManager.getInstance(this.getApplicationContext(), AppConstants.exitPageDir);

        // interval is counted in seconds, so 600 shows "推迟10分钟".
        snoozeText.setText("推迟" + (alarm.dataAlarmBean.interval / 60) + "分钟");
        titleText.setText(TextUtils.isEmpty(alarm.title) ? CommonUtils.getCategoryName(AlarmRemindFgmActivity.this, alarm.sub_catid) : alarm.title);
        int[] today = CommonUtils.getTodayDate();
        // isNormal 1 shows today's solar date. Otherwise today is converted to a lunar date and
        // formatted with mode 0.
        if (alarm.isNormal == 1) {
            dateText.setText(CommonUtils.formatDate(today[0], today[1], today[2], 1));
        } else {
            CnNongLiManager nongLiManager = new CnNongLiManager();
            long[] lunarDate = nongLiManager.calGongliToNongli(today[0], today[1], today[2]);
            dateText.setText(CommonUtils.formatDate((int) lunarDate[0], (int) lunarDate[1], (int) lunarDate[2], 0));
        }
        // Elements 3 and 4 of getTodayDate are passed as the hour and minute.
        timeText.setText(CommonUtils.formatTime(today[3], today[4]));
        adImage.setOnClickListener(this);
        snoozeLayout.setOnClickListener(this);
        knowLayout.setOnClickListener(this);
        contentLayout.setBackgroundColor(ApplicationManager.appContext.getResources().getColor(R.color.white));
        bottomLayout.setBackgroundColor(ApplicationManager.appContext.getResources().getColor(R.color.white));
        animView = new RemindAnimView(this);
        animLayout.addView(animView.getView());

        setViewSelector(getWindow().getDecorView().getRootView());

    }

    /**
     * Shows the alarm's own time and computes minutesLate. It stays 0 when no next reminder time
     * is stored.
     */
    private void refreshTimeAndLate() {
        timeText.setText(alarm.getHourAndMinute());
        int lateMinutes = 0;
        if (alarm.nextRemindTimeMills != 0) {
            long beginTime = System.currentTimeMillis();
            Date date = new Date();
            date.setHours(alarm.shour);
            date.setMinutes(alarm.sminute);
            date.setSeconds(0);
            // Now is truncated to whole seconds and then one second is added. For shour 8, sminute
            // 0 and a current time of 08:03:30, that is 211 s, which gives 3 late minutes by
            // integer division.
            beginTime = beginTime - beginTime % 1000;
            lateMinutes = (int) (beginTime + 1000 - date.getTime()) / 60000;
        }
        minutesLate = lateMinutes;
    }

    //去摇晃和挑战取消
    private void removeRemindViews() {
        // While finishing, views are left as they are.
        if (isFinishing()) {
            return;
        }
        if (shakeView != null) {
            shakeView.pauseShake();
            remindArea.removeAllViews();
            shakeView = null;
        }

        if (remindContentView != null) {
            remindArea.removeAllViews();
            remindContentView = null;
        }
        // Once auto snooze has run, the button stays hidden, because snooze() is already queued.
        snoozeLayout.setVisibility(!isAutoSnoozed && alarm.dataAlarmBean.interval != 0 ? View.VISIBLE : View.GONE);
    }

    private boolean isAutoSnoozed = false;

    /**
     * Gives the user one minute to react before message 10 snoozes automatically. Alarms with
     * interval 0 never auto-snooze.
     */
    private void startAutoSnoozeTimer() {
        if (alarm.dataAlarmBean.interval != 0) {
            handler.sendEmptyMessageDelayed(10, 60 * 1000);
        }
    }

    /**
     * Runs only once per instance. adAdded is set even when no ad view comes back, so there is no
     * retry.
     */
    private void addAdView() {
        if (adAdded) {
            return;
        }
        int transCatId = 0;
        // Category ids 999 and 998 request the "sys" ad kind; all others request "ugc".
        if ((alarm.catId == 999) || (alarm.catId == 998)) {
            transCatId = 1;
        }

        Calendar cal = Calendar.getInstance();
        View contentAdView = peacockManager.getAlarmADView(handler, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }, (transCatId == 1) ? "sys" : "ugc", cal.getTimeInMillis(), true);
        CommonUtils.log("加入广告view：" + contentAdView);
        if (contentAdView != null) {
            adLayout.addView(contentAdView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        adAdded = true;
    }

    /**
     * Milliseconds before the first countdown tick after a snooze.
     */
    private final int snoozeDelay = 100;

    /**
     * Computes the next reminder time, stores it in the alarm's other data, and broadcasts it
     * unless the call comes from onCreate.
     */
    private void scheduleSnooze(boolean isFromCreate) {
        long currentTime = System.currentTimeMillis();
        long snoozeTimeDelta = alarm.dataAlarmBean.interval * 1000;
        //不超过60s时加60s
        if (isFromCreate && snoozeTimeDelta <= 1000 * 60) {
            snoozeTimeDelta += 1000 * 60;
        }

        AlarmsReceiver.cancelAlarm(getApplicationContext(), alarm.id, false);
        // 按整分钟计算下次提醒时间
        currentTime = currentTime + 5000;
        currentTime = currentTime - (currentTime % 60000);
        alarm.nextRemindTimeMills = currentTime + snoozeTimeDelta;

        CalendarDbManager dbManager = CalendarDbManager.getInstance(getApplicationContext());
        dbManager.updateEventOtherData(alarm.id, EcalendarTableDataBean.getOtherDataContent2Save(alarm.nextRemindTimeMills + "", alarm.otherData, 0));

        // Receivers get the new time only for a real snooze, not for the silent pre-save from
        // message 11.
        if (!isFromCreate) {
            Intent intent = new Intent("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_SNOOZE");
            intent.putExtra("alarmId", alarmId);
            intent.putExtra("remindTimeMills", alarm.nextRemindTimeMills);
            BroadcastUtils.sendBroadcast(AlarmRemindFgmActivity.this, intent);
        }
    }

    /**
     * Called from the snooze button and from auto snooze. Either way it stops ringing, starts the
     * countdown and posts the snooze notification.
     */
    public void snooze() {
        // Cancels a pending auto snooze so that it cannot run snooze() a second time.
        handler.removeMessages(10);
        animView.hide();
        isSnoozed = true;
        Logger.c("isReCreate " + isRecreated);
        // After a recreation, the first snooze reuses the time already stored instead of moving
        // it, and then clears the flag.
        if (!isRecreated) {
            scheduleSnooze(false);
        } else {
            isRecreated = false;
        }
        stopRinging("snooze");
        handler.scheduleCountdown(snoozeDelay);
        SnoozeNotifier.getInstance().showSnoozeNotification(alarm.nextRemindTimeMills, alarm, AlarmRemindFgmActivity.this.getApplicationContext(), true);
    }

    /**
     * Set by snooze or auto snooze; unlocks the back key and the go-to-app button.
     */
    private boolean isSnoozed = false;
    /**
     * Set in onCreate when restoring from saved state; read and cleared by snooze().
     */
    private boolean isRecreated = false;
    /**
     * Set by closeActivity; onSaveInstanceState finishes the activity when it is set.
     */
    private boolean closeRequested = false;

    @Override
    public void closeActivity() {
        // Checked before removal: true when auto snooze has queued snooze() but it has not run
        // yet.
        boolean snoozePending = handler.hasMessages(1);
        handler.removeMessages(10);
        handler.removeMessages(1);
        // If auto snooze has already run snooze(), ringing has already been stopped. In every
        // other case, close must stop it here.
        if (!isAutoSnoozed || snoozePending) {
            stopRinging("close");
        }
        SnoozeNotifier.getInstance().cancelNotification(AlarmRemindFgmActivity.this.getApplicationContext(), alarm.id);
        closeRequested = true;
        isSnoozed = false;
        CalendarDbManager dbManager = CalendarDbManager.getInstance(getApplicationContext());
        // Writes the alarm's close state through updateOtherDataForSave before the close broadcast
        // goes out.
        dbManager.updateOtherDataForSave(alarm.id);

        Intent intent = new Intent("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_CLOSE");
        intent.putExtra("alarmId", alarmId);
        BroadcastUtils.sendBroadcast(AlarmRemindFgmActivity.this, intent);

        isSnoozed = false;
        isClosed = true;
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_go2App:
                // Leaving for the main calendar screen is allowed only after the alarm has been
                // closed or snoozed; otherwise a toast asks the user to close it first.
                if (isClosed || isSnoozed) {
                    startActivity(new Intent(AlarmRemindFgmActivity.this, ECalendar.class));
                    finish();
                } else {
                    CommonUtils.showToast(getApplicationContext(), "请先关闭闹铃");
                }
                break;

            case R.id.ll_ikonw:
                closeActivity();
                break;

            case R.id.ll_snooze:
                Logger.c("onClick snooze ");
                // The snooze button is hidden after use, so one screen cannot snooze twice by
                // button.
                snooze();
                snoozeLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * True during the one-second wait after the final shake; further shakes are ignored until
     * resetShakeRunnable runs.
     */
    private boolean isShakeDelaying = false;
    /**
     * Given to the math quiz as its answer listener: a correct answer silences the ring and brings
     * back the plain layout with the snooze button.
     */
    private View.OnClickListener adCloseListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            stopRinging("onSuccessCallback");
            removeRemindViews();
        }
    };

    /**
     * Runs one second after the third shake: stops the ring, removes the shake view and resets the
     * counter for any later use.
     */
    Runnable resetShakeRunnable = new Runnable() {

        @Override
        public void run() {
            stopRinging("shakeView");
            removeRemindViews();
            shakeCount = 0;
            isShakeDelaying = false;
        }
    };

    public void createQuizView(Context context) {
        remindContentView = new MathQuizView(getApplicationContext());
        remindContentView.setOnAnswerListener(adCloseListener);
    }

    /**
     * Inflates the shake layout and wires the counter; setupRemindViewByType adds it to remindArea
     * afterwards.
     */
    public void showShakeView(Context context) {
        LayoutInflater shakeInflater = LayoutInflater.from(context);
        shakeLayout = shakeInflater.inflate(R.layout.shake_layout, null);
        shakeView = (ShakeView) shakeLayout.findViewById(R.id.sv_shake);
        shakeNumText = (TextView) shakeLayout.findViewById(R.id.tv_shakeNum);
        shakeNumText.setText("还需摇动3次");
        shakeView.setOnShakeListener(new ShakeView.OnShakeListener() {

            @Override
            public void onShake() {
                // With shakeTimes 3, the first two shakes raise the count to 1 and 2 and update
                // the text. The third schedules the dismissal instead of counting, so the text
                // never reads 0.
                if (shakeCount == 2 && !isShakeDelaying) {
                    isShakeDelaying = true;
                    handler.postDelayed(resetShakeRunnable, 1000);
                } else if (!isShakeDelaying) {
                    shakeCount++;
                    shakeNumText.setText("还需摇动" + (shakeTimes - shakeCount) + "次");
                }
            }
        });
    }

    @Override
    public boolean useGestureView() {
        return false;
    }

    private boolean fromNotification = false;
    private boolean isInTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // These flags let the reminder appear over the lock screen and switch the screen on.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        CommonUtils.recordLog("跳出闹钟提醒的界面", "alarm");
        setContentView(R.layout.fgmactivity_alarmremind);
        fromNotification = getIntent().getBooleanExtra("isFromNotificationBar", false);
        // Opened from the notification bar, so the ring is stopped straight away.
        if (fromNotification) {
            stopRinging("notifycation进来");
        }
        // On recreation the saved id wins over the intent extra.
        alarmId = savedInstanceState != null ? savedInstanceState.getInt("alarmId", -1) : getIntent().getIntExtra("alarmId", -1);
        // This instance's own receiver is registered only later, so this send reaches an earlier
        // screen for the same alarm, which then finishes.
        Intent intent = new Intent(alarmAction);
        intent.putExtra("alarmId", alarmId);
        BroadcastUtils.sendBroadcast(AlarmRemindFgmActivity.this, intent);
        remindTimeMills = getIntent().getLongExtra("remindTimeMills", 0);

        alarm = AlarmDataManager.getAlarm(getApplicationContext(), alarmId);
        Calendar alarmCal = Calendar.getInstance();
        alarmCal.set(Calendar.YEAR, alarm.nyear);
        alarmCal.set(Calendar.MONTH, alarm.nmonth - 1);
        alarmCal.set(Calendar.DATE, alarm.ndate);
        alarmCal.set(Calendar.HOUR_OF_DAY, alarm.nhour);
        alarmCal.set(Calendar.MINUTE, alarm.nminute);
        alarmCal.set(Calendar.SECOND, 0);
        long alarmTime = alarmCal.getTimeInMillis();
        // The reminder counts as in time for 30 minutes after the alarm's n-date and time; for
        // example, 20 minutes late gives 1200 s < 1800 s. A start more than 30 minutes late gets
        // neither the auto snooze nor the early snooze save.
        long inTimeLimitSeconds = 30 * 60;
        long delta = (System.currentTimeMillis() - alarmTime) / 1000;
        isInTime = delta < inTimeLimitSeconds;
        initViews();
        if (savedInstanceState != null) {
            isRecreated = true;

        }
        if (isInTime) {
            startAutoSnoozeTimer();
        }
        // Only a fresh start of an alarm that has a snooze interval saves the next reminder time
        // early through message 11.
        if (savedInstanceState == null && alarm.dataAlarmBean.interval != 0) {
            if (isInTime) {
                handler.sendEmptyMessage(11);
            }
        }
        peacockManager = PeacockManager.getInstance(this.getApplicationContext(), AppConstants.exitPageDir);
        actionReceiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter(alarmAction);
        IntentFilter snoozeCancelFilter = new IntentFilter("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ALARMSNOOZE_CANCEL");
        registerReceiver(actionReceiver, filter);
        registerReceiver(actionReceiver, snoozeCancelFilter);
        Intent ringIntent = new Intent(AlarmRemindFgmActivity.this, RingService.class);
        ringIntent.putExtra("ringPath", alarm.ring);
        // The extra is true when the alarm has a snooze interval.
        ringIntent.putExtra("isNotNeedSnooze", alarm.dataAlarmBean.interval != 0);
        ringIntent.putExtra("ringState", alarm.isRing);
        // From Android O onward, a background start of the ring service must be a
        // foreground-service start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(ringIntent);
        } else {
            startService(ringIntent);
        }
        addAdView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // One unregister call removes both filters that were registered for this receiver in
        // onCreate.
        if (actionReceiver != null) {
            unregisterReceiver(actionReceiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed until the alarm has been snoozed or closed, so the ringing screen
        // cannot simply be dismissed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (isSnoozed || isClosed) {
                return super.onKeyDown(keyCode, event);
            }
            // 屏蔽返回键
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean shouldTranslucentStatusBar() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (shakeView != null) {
            // Shake detection is paused while the screen is not in front and resumed in onResume
            // with the vibrator service.
            shakeView.pauseShake();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        applyWindowFlags();
        if (shakeView != null) {
            shakeView.startListening((Vibrator) AlarmRemindFgmActivity.this.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
        }
        animView.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this id back on recreation and sets isRecreated.
        outState.putInt("alarmId", alarmId);
        // A close that is already requested is not kept alive through a save or restore cycle.
        if (closeRequested) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        // The animation is hidden here and shown again in onResume.
        animView.hide();
        super.onStop();
    }
}
