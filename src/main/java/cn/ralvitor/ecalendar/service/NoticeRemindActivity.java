/*
 * Shows a full-screen reminder for one calendar event or holiday, turning the screen on over the
 * lock screen and starting RingService to sound the alert. onCreate reads the event id from the
 * launching intent and loads the bean. It then broadcasts a close request so an earlier screen for
 * the same id finishes, and, unless opened from its own notification, reposts the reminder as a
 * notification. After that it builds the views, registers the stop and close receiver, and loads
 * an ad. The buttons stop the ringing and then open the event editor, schedule a ten-minute snooze
 * alarm, or just dismiss; each of the three finishes the screen.
 */
package cn.ralvitor.ecalendar.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarEventLoader;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.EventLogger;
import cn.ralvitor.ecalendar.common.EventReminderUtil;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.common.util.SystemUtils;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CalendarItemActions;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DefaultBgManager;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.HolidayManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.push.NotificationChannelHelper;
import cn.ralvitor.ecalendar.refactoring.bean.FestivalTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.view.CycleView;
import cn.ralvitor.ecalendar.view.RemindAnimView;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;


import java.util.Calendar;

import org.json.JSONObject;

public class NoticeRemindActivity extends EFragmentActivity implements View.OnClickListener {

    private TextView timeText;
    private TextView dateText;
    private TextView titleText;

    private LinearLayout contentLayout;
    private LinearLayout snoozeLayout;
    private LinearLayout confirmLayout;
    private LinearLayout bottomLayout;
    private LinearLayout animLayout;
    private FrameLayout adLayout;
    private FrameLayout topAreaLayout;

    /**
     * The reminder shown here; loaded in onCreate and read by every click, text and ad step, so it
     * must be non-null before initViews runs.
     */
    private EcalendarTableDataBean festival;
    private CycleView cycleView;
    private TextView snoozeText;
    private TextView closeText;
    private ETNetworkImageView adImage;
    private DefaultBgManager imageManager;
    private PeacockManager peacockManager;
    /**
     * Set after the first loadAd call even when no ad view came back, so the ad is requested at
     * most once per screen instance.
     */
    private boolean adLoaded;
    private RemindAnimView noticeAnimView;
    /**
     * True when this screen was reopened from the notification that showNotification posts; it
     * then skips the next-notice broadcast and does not repost the notification.
     */
    private boolean fromNotification = false;

    //停止铃声与关闭页面的广播接收器
    private NoticeBroadcastReceiver receiver;

    /**
     * Delay in milliseconds between onResume and the start of the reminder animation.
     */
    private final int defaultDelay = 100;


    /**
     * Posted from onResume and paired with noticeAnimView.hide() in onStop, so the animation
     * restarts each time the screen returns to the foreground.
     */
    private Runnable animRunnable = new Runnable() {
        @Override
        public void run() {
            noticeAnimView.show();
        }
    };

    /**
     * One instance is registered in initViews for two actions: one stops the ringing service, the
     * other closes this screen when its noticeId matches the shown reminder.
     */
    class NoticeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("Action_stopNoticeMusic".equals(action)) {
                stopRinging("接收到广播造成.");
            } else if ("Action_closeCurrentActivity".equals(action)) {
                // A missing extra yields -1; the screen then stays open unless the shown
                // reminder's id is itself -1.
                int currentNoticeID = intent.getIntExtra("noticeId", -1);

                if (festival.id == currentNoticeID) {
                    finish();
                }
            }

        }
    }

    @Override
    public boolean useGestureView() {
        // Returns false to turn off the gesture view that the EFragmentActivity base offers, so a
        // swipe cannot close the reminder.
        return false;
    }

    @Override
    protected boolean shouldTranslucentStatusBar() {
        return true;
    }


    /**
     * Negative ids stand for holiday reminders built by HolidayManager for the current year; other
     * ids are read from the events table by fixed column index. Returns null when no row is found,
     * and onCreate then closes the screen.
     */
    private EcalendarTableDataBean loadFestival(int id) {
        EcalendarTableDataBean bean = null;

        if (id < 0) {
            // 查询是否有节假日信息
            int[] today = CommonUtils.getTodayDate();
            CalendarEventLoader loader = new CalendarEventLoader();
            bean = HolidayManager.createNoticeBean(getApplicationContext(), id, Calendar.getInstance().get(Calendar.YEAR));
        } else {
            // 查询提醒时间表
            Cursor festivalCursor = CalendarDbManager.getInstance(this).queryEventById(id);
            // The loop visits every row, so if several rows came back the last one would win; each
            // pass builds a fresh bean of the subclass that newBeanForType picks for the line type
            // and sub-category.
            if (festivalCursor != null && festivalCursor.moveToFirst()) {
                do {
                    int lineType = festivalCursor.getInt(5);
                    int sub_catid = festivalCursor.getInt(28);
                    bean = EventReminderUtil.newBeanForType(lineType, sub_catid);
                    bean.id = festivalCursor.getInt(0);
                    bean.sub_catid = sub_catid;
                    bean.lineType = lineType;
                    bean.title = festivalCursor.getString(6);
                    bean.note = festivalCursor.getString(7);
                    bean.isNormal = festivalCursor.getInt(11);
                    bean.syear = festivalCursor.getInt(12);
                    bean.smonth = festivalCursor.getInt(13);
                    bean.sdate = festivalCursor.getInt(14);
                    bean.shour = festivalCursor.getInt(15);
                    bean.sminute = festivalCursor.getInt(16);
                    bean.cycle = festivalCursor.getInt(23);
                    bean.cycleWeek = festivalCursor.getInt(24);
                } while (festivalCursor.moveToNext());
            }
            // The cursor is closed even when it had no rows, so a miss does not leak it.
            if (festivalCursor != null) {
                festivalCursor.close();
            }
        }

        return bean;
    }

    /**
     * Reposts the reminder as a notification that reopens this screen. Every reminder keeps its own
     * entry and a repost replaces the earlier one.
     */
    private void showNotification(EcalendarTableDataBean bean, Context cxt) {
        Intent reopenIntent = new Intent(cxt, NoticeRemindActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("festvial_id", bean.id);
        reopenIntent.putExtras(bundle);
        reopenIntent.putExtra("isFromNotifycation", true);
        // Using the event id as the request code keeps one PendingIntent per reminder, so two
        // reminders do not overwrite each other's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(cxt, bean.id, reopenIntent, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, bean.nhour);
        calendar.set(Calendar.MINUTE, bean.nminute);

        String contentTitle = null;
        // Notes (line type 8) show their note text; other events show their title. Either falls
        // back to the category name when empty.
        if (bean.lineType == 8) {
            contentTitle = !TextUtils.isEmpty(bean.note) ? bean.note :
                    CommonUtils.getCategoryName(this, bean.sub_catid);
        } else {
            contentTitle = !TextUtils.isEmpty(bean.title) ? bean.title :
                    CommonUtils.getCategoryName(this, bean.sub_catid);
        }

        Notification notification = NotificationChannelHelper.createBuilder(cxt)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(contentTitle)
                .setContentText(cxt.getString(R.string.notice_notify_text))
                .setTicker(contentTitle)
                .setWhen(System.currentTimeMillis() - System.currentTimeMillis() % 1000)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS) // 默认闪光
                .build();
        NotificationManager notificationManager = SnoozeNotifier.getInstance().getNotificationManager(cxt);
        // The id the snooze notification takes and SnoozeNotifier.cancelNotification removes.
        notificationManager.notify(SnoozeNotifier.getNotifyId(cxt, bean.id), notification);
    }

    /**
     * Stops the RingService that initViews started; the reason text is not passed on.
     */
    private void stopRinging(String reason) {
        // 停止提醒铃声服务
        Intent intent = new Intent(this, RingService.class);
        stopService(intent);
    }

    private void initViews() {
        // 注册广播接收
        receiver = new NoticeBroadcastReceiver();
        IntentFilter filter1 = new IntentFilter("Action_stopNoticeMusic");
        IntentFilter filter2 = new IntentFilter("Action_closeCurrentActivity");
        registerReceiver(receiver, filter1);
        registerReceiver(receiver, filter2);

        cycleView = (CycleView) findViewById(R.id.cv_cycle);
        cycleView.setColor(AppConstants.colorCyan);
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);

        applyStatusBarPadding(contentLayout);
        snoozeLayout = (LinearLayout) findViewById(R.id.ll_snooze);
        confirmLayout = (LinearLayout) findViewById(R.id.ll_ikonw);
        bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
        animLayout = (LinearLayout) findViewById(R.id.ll_anim);
        contentLayout.setOnClickListener(this);

        adLayout = (FrameLayout) findViewById(R.id.fl_ad);
        topAreaLayout = (FrameLayout) findViewById(R.id.fl_topArea);
        //1.设置顶部view的高度
        RelativeLayout.LayoutParams topAreaLayoutParams = new RelativeLayout.LayoutParams
                (getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getWidth());
        FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(
                getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getWidth());
        adLayout.setLayoutParams(adLayoutParams);
        topAreaLayout.setLayoutParams(topAreaLayoutParams);
        //2.设置view
        adImage = (ETNetworkImageView) findViewById(R.id.iv_ad);
        timeText = (TextView) this.findViewById(R.id.tv_time);
        dateText = (TextView) this.findViewById(R.id.tv_date);
        titleText = (TextView) this.findViewById(R.id.tv_title);
        snoozeText = (TextView) this.findViewById(R.id.tv_snooze);
        closeText = (TextView) this.findViewById(R.id.tv_close);

        styleConfirmButton();

        titleText.setTextColor(AppConstants.colorTeal);
        snoozeLayout.setOnClickListener(this);
        confirmLayout.setOnClickListener(this);
        adImage.setOnClickListener(this);
        // Also fills the date, time and title texts, so festival must already be loaded here.
        refreshAdImage();
        //启动提醒铃声服务
        Intent ringIntent = new Intent(NoticeRemindActivity.this, RingService.class);
        ringIntent.putExtra("isNotice", true);
        // From API 26 a service started while the app may be in the background has to be started
        // as a foreground service.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(ringIntent);
        } else {
            startService(ringIntent);
        }

        contentLayout.setBackgroundColor(ApplicationManager.appContext.getResources().getColor(R.color.white));
        bottomLayout.setBackgroundColor(ApplicationManager.appContext.getResources().getColor(R.color.white));
        //3.提醒动画
        noticeAnimView = new RemindAnimView(this);
        animLayout.addView(noticeAnimView.getView());

        // Runs after every view is added, so setViewSelector sees the whole tree, including the
        // animation view.
        setViewSelector(getWindow().getDecorView().getRootView());

    }


    /**
     * Passed to getAlarmADView in loadAd. Once the screen is finishing it ignores every message,
     * and an ad show is reported only for the one code handled below with arg1 equal to 0.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (NoticeRemindActivity.this.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 538182183:
                    if (msg.arg1 == 0) {
                        DefaultBgManager.getInstance(NoticeRemindActivity.this).reportAlertShow(peacockManager);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Creates the background manager lazily with the application context, loads image slot 4 into
     * the ad image, then refreshes the texts.
     */
    private void refreshAdImage() {
        if (imageManager == null) {
            imageManager = DefaultBgManager.getInstance(getApplicationContext());
        }
        imageManager.loadBgInto(adImage, 4);
        updateTexts();
    }

    /**
     * Writes the current date in the reminder's calendar system, the current time and the title.
     * Solar reminders (isNormal 1) get a Gregorian date; others get today converted to the lunar
     * calendar and formatted with the other style flag.
     */
    private void updateTexts() {
        Calendar now;
        int[] today;
        if (festival.isNormal == 1) {
            today = CommonUtils.getTodayDate();
            dateText.setText(CommonUtils.formatDate(today[0], today[1], today[2], 1));
        } else {
            CnNongLiManager nongLiManager = new CnNongLiManager();
            today = CommonUtils.getTodayDate();
            long[] lunarDate = nongLiManager.calGongliToNongli(today[0], today[1], today[2]);

            dateText.setText(CommonUtils.formatDate((int) lunarDate[0], (int) lunarDate[1], (int) lunarDate[2], 0));
        }
        // Elements 3 and 4 of getTodayDate feed formatTime in both branches, so the time line is
        // the same for solar and lunar reminders.
        timeText.setText(CommonUtils.formatTime(today[3], today[4]));
        String contentTitle;


        // Sub-categories 1003 and 1004 get a count appended to the title: element 1 of the next
        // occurrence minus the start year, followed by a label string. If element 1 is 30 more
        // than syear, " 30" plus the label is added. A start year of 0 skips the count.
        if (festival.sub_catid == 1003 || festival.sub_catid == 1004) {
            StringBuilder titleBuilder = new StringBuilder();
            titleBuilder.append(festival.title);

            now = Calendar.getInstance();
            int nongliYear = now.get(Calendar.YEAR);
            int nongliMonth = now.get(Calendar.MONTH) + 1;
            int nongliDate = now.get(Calendar.DATE);
            CnNongLiManager nongLiManager = new CnNongLiManager();
            long[] lunarDate = nongLiManager.calGongliToNongli(nongliYear, nongliMonth, nongliDate);
            nongliYear = (int) lunarDate[0];
            nongliMonth = (int) lunarDate[1];
            nongliDate = (int) lunarDate[2];
            int leapmonth = (int) lunarDate[6];
            int[] nextDate;
            // The next occurrence is found in the same calendar system as the reminder: Gregorian
            // today for solar events, and today's lunar date with its leap-month flag for lunar
            // events.
            if (festival.isNormal == 1) {
                nextDate = EventReminderUtil.calcNextOccurrence(true, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                        now.get(Calendar.DATE), false, festival.syear, festival.smonth, festival.sdate, festival.cycle, festival.cycleWeek);
            } else {
                nextDate = EventReminderUtil.calcNextOccurrence(false, (int) lunarDate[0], (int) lunarDate[1],
                        (int) lunarDate[2], leapmonth == 1, festival.syear, festival.smonth, festival.sdate, festival.cycle, festival.cycleWeek);
            }

            if (festival.sub_catid == 1003 && festival.syear != 0) {
                // The cast relies on every sub-category 1003 bean being built as a
                // FestivalTableDataBean by newBeanForType; that class also supplies the zodiac
                // text and the astrological sign name.
                FestivalTableDataBean festivalBean = (FestivalTableDataBean) festival;
                titleBuilder.append(" " + (nextDate[1] - festival.syear));
                titleBuilder.append(getString(R.string.festival_zhousui));
                titleBuilder.append(" ");
                titleBuilder.append(getString(R.string.shu) + festivalBean.getFestivalText(this));
                titleBuilder.append(" [" + festivalBean.getAstroName(this) + "]");
            } else if (festival.sub_catid == 1004 && festival.syear != 0) {
                titleBuilder.append("  " + (nextDate[1] - festival.syear));
                titleBuilder.append(getString(R.string.festival_zhouyear));
            }
            contentTitle = titleBuilder.toString();
        } else if (this.festival.lineType == 8) {
            // fillNote(true) runs before the title is read; the shown text is the note's title, or
            // its note body when the title is empty.
            NoteTableDataBean noteBean = (NoteTableDataBean) this.festival;
            noteBean.fillNote(true);
            contentTitle = TextUtils.isEmpty(noteBean.title) ?
                    noteBean.note : noteBean.title;
        } else {
            // The category-name fallback is written back into festival.title, so later users of
            // the bean, such as the editor opened from onClick, see the filled title.
            festival.title = TextUtils.isEmpty(festival.title) ?
                    CommonUtils.getCategoryName(this, festival.sub_catid) : festival.title;
            contentTitle = festival.title;
        }

        titleText.setText(contentTitle);
    }

    private void loadAd() {
        if (adLoaded) return;
        // Sub-categories 999 and 998 are system reminders and ask for "sys" ads; all others ask
        // for "ugc" ads. The same split picks the exposure event name in onCreate.
        boolean isNative = (festival.sub_catid == 999
                || festival.sub_catid == 998);
        Calendar now = Calendar.getInstance();
        View adView = peacockManager.getAlarmADView(handler, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ad view's tag must hold a JSON string. Only a returnType of "url" with a
                // non-empty actionUrl opens the web page; a missing tag or bad JSON throws inside
                // the try and is only printed.
                if (v == null) return;
                try {
                    CommonUtils.log("广告点击发生：" + v.getTag());
                    String tagContent = v.getTag().toString();
                    JSONObject tagJson = new JSONObject(tagContent);
                    if (tagJson.has("returnType") && "url".equals(tagJson.getString("returnType"))) {
                        String url = tagJson.getString("actionUrl");
                        if (!TextUtils.isEmpty(url)) {
                            Intent intent = new Intent(NoticeRemindActivity.this, WebViewActivity.class);
                            intent.putExtra("webUrl", url);
                            if (tagJson.has("title")) {
                                intent.putExtra("webTitle", tagJson.getString("title"));
                            }
                            intent.putExtra("isNeedHandleUrl", false);
                            // Defaults to 0 when the tag has no requireUserid field.
                            int requireUserid = 0;
                            if (tagJson.has("requireUserid")) {
                                requireUserid = tagJson.getInt("requireUserid");
                            }
                            intent.putExtra("requireUserid", requireUserid);
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, isNative ? "sys" : "ugc", now.getTimeInMillis(), true);
        CommonUtils.log("加入广告view：" + adView);
        // A null ad view leaves the frame empty; adLoaded is still set below, so no second request
        // is made.
        if (adView != null) {
            adLayout.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        adLoaded = true;
    }

    /**
     * Draws the confirm button as a teal rectangle with 3 dp corners. setBackground is used only
     * above API 16; API 16 and lower use the older setBackgroundDrawable.
     */
    public void styleConfirmButton() {
        GradientDrawable background = new GradientDrawable();//创建drawable
        background.setColor(AppConstants.colorTeal);
        background.setCornerRadius(CommonUtils.dipToPx(this, 3));
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            confirmLayout.setBackground(background);
        } else {
            confirmLayout.setBackgroundDrawable(background);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the content stops the alert and opens the event editor. The bean's
            // cnb_normal fields are set to today first, giving the editor today's date as the
            // occurrence being edited.
            case R.id.ll_content:


                SnoozeNotifier.getInstance().cancelNotification(getApplicationContext(), festival.id);

                stopRinging("关闭提醒导致铃声关闭");
                // The broadcast also reaches any other open reminder screen, so the ringing stops
                // there as well, not only through this screen's stopService call.
                BroadcastUtils.sendBroadcastAction(NoticeRemindActivity.this, "Action_stopNoticeMusic");

                Calendar cNow = Calendar.getInstance();
                festival.cnb_normalYear = cNow.get(Calendar.YEAR);
                festival.cnb_normalMonth = cNow.get(Calendar.MONTH) + 1;
                festival.cnb_normalDate = cNow.get(Calendar.DATE);
                new CalendarItemActions(this).onItemEdit(festival);

                finish();
                break;
            case R.id.ll_snooze:
                // Snoozes to ten minutes from now with seconds cleared. Calendar is lenient, so a
                // minute past 59 rolls into the next hour: 14:55:37 becomes 15:05:00.
                stopRinging("延迟5分钟导致铃声关闭");

                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                Intent intent = BroadcastUtils.createBroadcastIntent(this, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_ShowNotice");
                // The alarm carries the serialized bean and its id, so the receiver can rebuild
                // the reminder without a database read.
                intent.putExtra("festvial", festival.beanToString());
                intent.putExtra("id", festival.id);
                // The request code NoticesReceiver schedules and cancels this reminder with, so
                // FLAG_CANCEL_CURRENT replaces any alarm already pending for it.
                PendingIntent pintent = PendingIntent.getBroadcast(this, CommonUtils.getRequestCode(this, festival.id, 1), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                Calendar snoozeTime = Calendar.getInstance();
                snoozeTime.set(Calendar.SECOND, 0);
                snoozeTime.set(Calendar.MINUTE, snoozeTime.get(Calendar.MINUTE) + 10);
                SystemUtils.setExactAlarm(alarmManager, AlarmManager.RTC_WAKEUP, snoozeTime.getTimeInMillis(), pintent);
                // Posts the snooze notification under the same id that showNotification used, so
                // it replaces the reminder notification for this event.
                SnoozeNotifier.getInstance().showSnoozeNotification(snoozeTime.getTimeInMillis(), festival, getApplicationContext(), false);

                CommonUtils.showToast(ApplicationManager.appContext, ApplicationManager.appContext.getString(R.string.next_noticetime_is)
                        + CommonUtils.formatDate(ApplicationManager.appContext,
                        snoozeTime.get(Calendar.YEAR),
                        snoozeTime.get(Calendar.MONTH) + 1,
                        snoozeTime.get(Calendar.DATE), true)
                        + CommonUtils.formatTime(snoozeTime.get(Calendar.HOUR_OF_DAY),
                        snoozeTime.get(Calendar.MINUTE)));
                finish();
                break;
            // Dismisses the reminder without editing: the notification is cancelled, the ringing
            // stops here and on other screens, and the screen closes.
            case R.id.ll_ikonw:
                SnoozeNotifier.getInstance().cancelNotification(getApplicationContext(), festival.id);
                stopRinging("关闭提醒导致铃声关闭");
                BroadcastUtils.sendBroadcastAction(NoticeRemindActivity.this, "Action_stopNoticeMusic");
                finish();
                break;
            case R.id.iv_ad:
                // Only reports the click; opening the ad's page is left to the listener given in
                // loadAd.
                DefaultBgManager.getInstance(this).reportAlertClick(peacockManager);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // These flags let the reminder show above the lock screen and switch the display on.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        setContentView(R.layout.activty_noticeremind);
        // Set by showNotification's intent; when absent the screen was started by the alarm, so
        // the next reminder is requested.
        fromNotification = getIntent().getBooleanExtra("isFromNotifycation", false);
        if (!fromNotification) {
            BroadcastUtils.sendBroadcastAction(this, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_GetNextNotice");
        }
        Bundle extras = getIntent().getExtras();
        // The key spelling "festvial_id" must match the key that showNotification writes.
        festival = loadFestival(extras.getInt("festvial_id"));
        // A reminder that no longer exists closes the screen before any receiver, service or view
        // is set up, so onDestroy then finds receiver still null.
        if (festival == null) {
            finish();
            return;
        }
        try {
            if (extras != null) {
                // Asks any other open reminder screen with the same id to finish, so one reminder
                // shows on a single screen.
                Intent intent = new Intent("Action_closeCurrentActivity");
                intent.putExtra("noticeId", festival.id);
                BroadcastUtils.sendBroadcast(this, intent);
                if (!fromNotification) {
                    showNotification(festival, getApplicationContext());
                }
            }
        } catch (NullPointerException e) {
        }
        initViews();
        // peacockManager is assigned only after initViews, so the view setup must not use it;
        // loadAd, which needs it, runs next.
        peacockManager = PeacockManager.getInstance(getApplicationContext(), AppConstants.exitPageDir);
        loadAd();
        EventLogger.logExpose(ApplicationManager.appContext, (festival.sub_catid == 999 || festival.sub_catid == 998) ? "start_via_sys_reminder" : "start_via_ugc_reminder");
    }

    /**
     * receiver stays null when onCreate finished early, and then nothing is unregistered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        //销毁广播接收器
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {// 响应按键事件
        // The back key is swallowed, so the reminder can only be closed through its buttons or a
        // close broadcast.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN))  // 按下
        {
            return true;// 拦截事件
        }
        return super.onKeyDown(keyCode, event);// 传递事件
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen returns to the foreground, the window flags are applied again and
        // the animation is scheduled defaultDelay (100 ms) later.
        applyWindowFlags();
        handler.postDelayed(animRunnable, defaultDelay);
    }

    @Override
    protected void onStop() {
        // Hides the animation that animRunnable showed; a finish from onCreate skips onStop, so
        // noticeAnimView is always set when this runs.
        noticeAnimView.hide();
        super.onStop();
    }
}
