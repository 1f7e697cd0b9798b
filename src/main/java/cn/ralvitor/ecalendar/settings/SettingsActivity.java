/*
 * Drives the app's settings screen: onCreate inflates the layout, stores the CalendarSettings
 * instance and then calls initViews, which binds every row and checkbox. Checkbox changes are
 * written straight to CalendarSettings and announced by broadcast, and most row clicks in onClick
 * open another activity or a dialog. The update check, the duplicate-reminder cleanup and the
 * cache clearing each run on a plain worker thread and report back to the UI only by posting
 * integer message codes to handler. The alive flag, progressDialog, versionInfo and packageInfo
 * are shared between those threads, the handler and the dialogs.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.EcalendarNoticeLightBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.EventLogger;
import cn.ralvitor.ecalendar.common.ListDialog;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.CacheCleaner;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HolidayManager;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.model.FestivalChangedEvent;
import cn.ralvitor.ecalendar.model.ItemData;
import cn.ralvitor.ecalendar.settings.skin.DiySkinActivity;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.sync.SynService;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.ralvitor.ecalendar.sync.account.OauthManagerActivity;
import cn.ralvitor.ecalendar.sync.oauth.RenrenOAuth;
import cn.ralvitor.ecalendar.tools.history.HelpActivity;
import cn.ralvitor.ecalendar.tools.locked.CreateGesturePasswordActivity;
import cn.ralvitor.ecalendar.tools.systemcalendar.SelectSystemCalendarActivity;
import cn.ralvitor.ecalendar.tools.systemcalendar.under4.SelectSystemCalendarActivityUnder4;
import cn.ralvitor.ecalendar.update.UpdateChecker;
import cn.ralvitor.ecalendar.update.UpdateInfo;
import cn.ralvitor.ecalendar.update.UpdateManager;
import cn.ralvitor.ecalendar.update.UpdateNoticeDialog;
import cn.ralvitor.ecalendar.update.UpdatePrefs;
import cn.weather.cool.R;


import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for every plain row bound in initViews, so each new row needs both
 * a setOnClickListener call there and a case in onClick.
 */
public class SettingsActivity extends EFragmentActivity implements OnClickListener {
    private TextView aboutUsText;
    /**
     * Created on the first festival-row click and reused after that.
     */
    private ChoiceDialog festivalDialog;
    private TextView festivalWhereText;
    private Button backButton;
    private CalendarSettings calendarSettings;
    private CheckBox weekFirstCheckBox, landscapeWeekCheckBox;
    private LinearLayout systemCalendarLayout, backupLayout, importBirthdayLayout, clearCacheLayout;
    private TextView privateText;
    private TextView helpText;
    private LinearLayout chooseRingLayout;
    private LinearLayout weatherCycleLayout;
    private LinearLayout noteBookLayout;
    private LinearLayout weatherNoticeLayout;
    private LinearLayout bindSnsLayout;
    private LinearLayout checkUpdateLayout;
    private TextView newVersionText;
    private TextView newVersionCodeText;
    private UpdatePrefs updateStore;
    private UpdateInfo versionInfo;
    private Activity activity;
    private PackageInfo packageInfo;
    private ProgressDialog progressDialog;
    private SyncSettings accountManager;
    private TextView deleteNowText;
    private ListDialog optionsDialog;
    private CheckBox recordCheckBox;
    private TextView userAgreementText;
    private TextView userPrivacyText;
    private TextView cacheSizeText;
    /**
     * Parallel to festivalCodes: festivalNames[i] is the label shown for festivalCodes[i].
     */
    private String[] festivalNames;
    private String[] festivalCodes;
    private LinearLayout rootLayout;
    /**
     * Set to true in onCreate and false in onDestroy; handler, showTipDialog and showUpdateDialog
     * drop their work when it is false, so worker threads that finish after the screen closes
     * touch no views.
     */
    private boolean alive = false;

    private TextView calendarShowTypeText;

    private LinearLayout festivalLayout;

    /**
     * Index 0 holds the skin row and index 1 the weather-notification row; both go to onClick.
     */
    private View[] layoutSelects = new View[2];

    /**
     * Position of the current region in festivalNames and festivalCodes, passed to the choice
     * dialog as the preselected entry.
     */
    private int selectedIndex = 0;

    /**
     * Type 1 shows a single OK button and type 2 adds a retry button that runs checkUpdate again;
     * any other value shows the dialog with none of these texts or buttons set. The alive check
     * keeps a dialog from being shown on an activity that has already been destroyed, which
     * Android rejects.
     */
    private void showTipDialog(int type) {
        if (!alive) {
            return;
        }
        // Errors while building or showing the dialog are caught and logged instead of crashing
        // the settings screen.
        try {
            UpdateNoticeDialog tipDialog = new UpdateNoticeDialog(this);
            tipDialog.setCancelable(false);
            tipDialog.setCanceledOnTouchOutside(false);
            if (type == 1) {
                tipDialog.setTitle(getResources().getString(R.string.settingsActivity_9));
                tipDialog.setMessage(getResources().getString(R.string.settingsActivity_7));
                tipDialog.setNegativeButton(getResources().getString(R.string.btn_ok), null);
            } else if (type == 2) {
                tipDialog.setTitle(getResources().getString(R.string.notice));
                tipDialog.setMessage(getResources().getString(R.string.settingsActivity_8));
                tipDialog.setNegativeButton(getResources().getString(R.string.settingsActivity_6), null);
                tipDialog.setPositiveButton(getResources().getString(R.string.settingsActivity_10), new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        checkUpdate(getApplicationContext());
                    }
                });
            }
            tipDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the login on a bare thread and reports nothing back to this screen; callers pass 3
     * together with the token and user id read from the RenrenOAuth preferences.
     */
    private void bindAccountAsync(final int type, final String accessToken, final String uid) {
        new Thread() {
            public void run() {
                AccountHelper.loginByType(type, accessToken, uid, SettingsActivity.this);
            };
        }.start();
    }

    /**
     * Loads every reminder of the queried category, finds rows that have the same title, isNormal
     * and start date, and keeps the first of each group. The cursor column indices below depend on
     * the column order returned by queryEventsByCategoryType.
     */
    private void removeDuplicateNotices() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                int removedCount = 0;
                final List<EcalendarNoticeLightBean> noticeList = new ArrayList<EcalendarNoticeLightBean>();
                CalendarDbManager dbManager = CalendarDbManager.getInstance(SettingsActivity.this);
                // 查询类型为 -4 的提醒数据
                Cursor cursor = dbManager.queryEventsByCategoryType(-4);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        EcalendarNoticeLightBean bean = new EcalendarNoticeLightBean();
                        bean.id = cursor.getInt(0);
                        bean.sid = cursor.getString(1);
                        bean.title = cursor.getString(2);
                        bean.isNormal = cursor.getInt(6);
                        bean.syear = cursor.getInt(7);
                        bean.smonth = cursor.getInt(8);
                        bean.sdate = cursor.getInt(9);
                        noticeList.add(bean);
                    } while (cursor.moveToNext());
                }
                if (cursor != null)
                    cursor.close();
                // 比较数据，找到重复项，保留靠前的一项；其余未同步的直接删除，已同步的标记为删除
                if (noticeList.size() > 1) {
                    // Pairwise O(n²) scan. Once an item is set to flag 7 it is skipped as both
                    // itemA and itemB, so a row that is already removed is never counted twice.
                    // Example: three equal rows A, B, C give removedCount = 2, and only A remains.
                    for (int i = 0; i < noticeList.size(); i++) {
                        EcalendarNoticeLightBean itemA = noticeList.get(i);
                        for (int j = i + 1; j < noticeList.size(); j++) {
                            EcalendarNoticeLightBean itemB = noticeList.get(j);
                            if (itemA.flag != 7
                                    && itemB.flag != 7
                                    && (itemA.title.equals(itemB.title) && itemA.isNormal == itemB.isNormal
                                            && itemA.syear == itemB.syear && itemA.smonth == itemB.smonth
                                            && itemA.sdate == itemB.sdate)) {
                                // A row with no sid is deleted outright. A row that has an sid
                                // gets flag 7 and sync value 0 instead, so the removal stays
                                // recorded for the sync service, which is notified afterwards.
                                if (TextUtils.isEmpty(itemB.sid)) {
                                    itemB.flag = 7;
                                    dbManager.deleteEventById(noticeList.get(j).id);
                                } else {
                                    itemB.flag = 7;
                                    dbManager.updateEventFlagAndSync(noticeList.get(j).id, itemB.flag, 0);
                                }
                                removedCount++;
                            }
                        }
                    }
                }
                // The count goes to the handler as arg1 of message 10; when nothing was removed,
                // message 9 hides the progress text and shows a toast.
                if (removedCount > 0) {
                    Message msg = handler.obtainMessage();
                    msg.what = 10;
                    msg.arg1 = removedCount;
                    handler.sendMessage(msg);
                    SynService.notifyDataChanged(SettingsActivity.this);
                } else {
                    handler.sendEmptyMessage(9);
                }
            }
        }).start();
    }

    /**
     * On confirmation a worker thread sends 14 to show a progress dialog, empties the temp, record
     * and delay directories and sends 15 when done. The icon directory is cleared only when a sync
     * id is stored.
     */
    private void showClearCacheDialog() {
        ConfirmDialog dialog = new ConfirmDialog(SettingsActivity.this);
        dialog.setTitle(getString(R.string.setting_clear_cache));
        dialog.setMessage(getString(R.string.settings_clear_content));
        dialog.setPositiveButton(getString(R.string.btn_ok), new OnClickListener() {

            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        handler.sendEmptyMessage(14);
                        CacheCleaner.clearDirectory(AppConstants.tempDir);
                        CacheCleaner.clearDirectory(AppConstants.recordDir);
                        CacheCleaner.clearDirectory(AppConstants.delayDir);
                        SyncSettings accountManager = SyncSettings.getInstance(SettingsActivity.this);
                        if (!TextUtils.isEmpty(accountManager.getSyncId()))
                            CacheCleaner.clearDirectory(AppConstants.iconDir);
                        handler.sendEmptyMessage(15);
                    }
                }).start();
            }
        });
        // 取消按钮
        dialog.setNegativeButton(getString(R.string.btn_cancel), new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        dialog.show();
    }

    private void refreshCacheSize() {
    }

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that builds the
     * activity (the main thread) and runs every case below on the UI thread. Each worker thread
     * sends its codes in order to this one queue, so within one update check 11 always creates
     * progressDialog before 10, 12 or 13 cancels it.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (!alive) {
                return;
            }
            switch (msg.what) {
            case 9:
                deleteNowText.setVisibility(View.GONE);
                Toast.makeText(SettingsActivity.this, getResources().getString(R.string.settings_nosamedata),
                        Toast.LENGTH_LONG).show();
                break;
            // checkUpdate sends 10 when the server version is newer: the version row is refreshed
            // first, then the update dialog opens with the fetched versionInfo.
            case 10:
                progressDialog.cancel();
                refreshUpdateInfo();
                showUpdateDialog();
                break;
            case 11:
                progressDialog = new ProgressDialog(SettingsActivity.this);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getResources().getString(R.string.settings_checking));
                progressDialog.show();
                break;
            // Sent when the check found no newer version (or got status 1000 without a version):
            // the row is refreshed and the "up to date" tip is shown.
            case 12:
                progressDialog.cancel();
                refreshUpdateInfo();
                showTipDialog(1);
                break;
            // Sent when the version info could not be fetched or the package lookup failed; the
            // tip offers a retry.
            case 13:
                progressDialog.cancel();
                showTipDialog(2);
                break;
            // If a progress dialog is already on screen it is kept and no second one is created.
            case 14:
                if (progressDialog != null && progressDialog.isShowing())
                    return;
                progressDialog = new ProgressDialog(SettingsActivity.this);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getResources().getString(R.string.clearDataing));
                progressDialog.show();
                break;
            case 15:
                CommonUtils.showToast(SettingsActivity.this, getResources().getString(R.string.setting_clear_cache_tips));
                refreshCacheSize();
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                break;
            case 16:
                String strCacheSize = (String) msg.obj;
                cacheSizeText.setText(strCacheSize);
                break;
            }
        }
    };

    /**
     * A non-empty stored update code means an earlier check found a newer version: its name is
     * shown in red and the "new version" label is visible. checkUpdate stores an empty string once
     * the app is up to date, which switches the row back to grey text with the installed
     * versionName.
     */
    private void refreshUpdateInfo() {
        String needUpdateCode = updateStore.getIsNeedUpdateCode();
        if (!TextUtils.isEmpty(needUpdateCode)) {
            newVersionText.setVisibility(View.VISIBLE);
            newVersionCodeText.setTextColor(getResources().getColor(R.color.red));
            newVersionCodeText.setText(needUpdateCode);
        } else {
            newVersionText.setVisibility(View.GONE);
            newVersionCodeText.setTextColor(getResources().getColor(R.color.color_999999));
            newVersionCodeText.setText(getResources().getString(R.string.visioncode_now) + packageInfo.versionName);
        }
    }

    /**
     * versionInfo stays null until a checkUpdate thread has stored the server reply, and in that
     * case nothing is shown.
     */
    private void showUpdateDialog() {
        if (!alive) {
            return;
        }
        if (versionInfo == null) {
            return;
        }
        UpdateManager updateManager = new UpdateManager();
        updateManager.showUpdateDialog(activity, versionInfo);
    }

    /**
     * Scans all codes and keeps the last match; with no match the index stays 0 and the first name
     * is shown. Example: a stored code of "tw" gives index 2 and shows the third name. The null
     * check covers calls made before initViews has filled the arrays.
     */
    private void refreshFestivalText() {
        if (festivalCodes == null) {
            return;
        }
        selectedIndex = 0;
        String whereFes = CalendarPreferences.getInstance(getApplicationContext()).getWhereFes();
        for (int i = 0; i < festivalCodes.length; i++) {
            if (festivalCodes[i].equals(whereFes)) {
                selectedIndex = i;
            }
        }
        festivalWhereText.setText(festivalNames[selectedIndex]);
    }

    /**
     * The check time is stored before the request, so it is saved even when the check fails. All
     * outcomes reach the UI only through handler messages 10, 12 or 13.
     */
    public void checkUpdate(final Context context) {
        new Thread() {
            public void run() {
                handler.sendEmptyMessage(11);
                final long updateTime = System.currentTimeMillis();
                updateStore.setUpdateTime(updateTime);
                try {
                    PackageManager manager = context.getPackageManager();
                    // packageInfo may be null here if the lookup in initViews
                    // failed. In that case it is fetched again.
                    if (packageInfo == null)
                        packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
                    UpdateChecker checker = new UpdateChecker();
                    checker.checkUpdate(context, packageInfo.packageName);
                    versionInfo = checker.getUpdateInfo();
                    // Version names are compared as integers after the dots are removed: "5.2.1"
                    // becomes 521 and "5.3.0" becomes 530. A name that is empty or does not parse
                    // leaves the value 0.
                    int localCode = 0;
                    try {
                        if (!TextUtils.isEmpty(packageInfo.versionName)) {
                            localCode = Integer.parseInt(packageInfo.versionName.trim().replaceAll("\\.", ""));
                        }
                    } catch (Exception e1) {
                    }
                    int serverCode = 0;
                    try {
                        if (!TextUtils.isEmpty(versionInfo.versionName)) {
                            serverCode = Integer.parseInt(versionInfo.versionName.trim().replaceAll("\\.", ""));
                        }
                    } catch (Exception e2) {
                    }
                    // 服务器版本较新时提示用户更新
                    if (versionInfo.versionCode > packageInfo.versionCode
                            || (versionInfo.versionCode == packageInfo.versionCode
                                    && !TextUtils.equals(versionInfo.versionName, packageInfo.versionName)
                                    && localCode < serverCode)) {
                        // forceUpdate equal to 1 stores the "must check" flag, and the server
                        // version name stored here is what refreshUpdateInfo later shows in red.
                        updateStore.setIsNeedCheckUpdate(versionInfo.forceUpdate == 1 ? true : false);
                        updateStore.setIsNeedUpdateCode(versionInfo.versionName);
                        handler.sendEmptyMessage(10);
                    } else {
                        // 判断升级信息是否获取失败
                        if (versionInfo.versionCode != 0) { // 获取成功
                            updateStore.setIsNeedCheckUpdate(false);
                            updateStore.setIsNeedUpdateCode("");
                            // Once the app is up to date, any package downloaded earlier at the
                            // stored path is deleted.
                            File file = new File(UpdatePrefs.getInstance(context).getDownApkPath());
                            if (file.exists()) {
                                file.delete();
                            }
                            handler.sendEmptyMessage(12);
                        } else { // 获取失败
                            if (versionInfo.status != 1000) {
                                handler.sendEmptyMessage(13);
                            } else {
                                handler.sendEmptyMessage(12);
                            }
                        }
                    }
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(13);
                }
            };
        }.start();
    }

    /**
     * Finds all views and attaches their listeners and checkbox
     * handlers. It relies on calendarSettings already being set, which onCreate does first.
     */
    public void initViews() {
        // The four names and the four codes must stay in the same order, because a position chosen
        // in the dialog indexes both arrays.
        festivalNames = new String[] { getString(R.string.dalu), getString(R.string.hk), getString(R.string.tw),
                getString(R.string.ma) };
        festivalCodes = new String[] { "cn", "hk", "tw", "ma" };
        accountManager = SyncSettings.getInstance(this);
        rootLayout = (LinearLayout) findViewById(R.id.LinearLayout_bg);
        festivalWhereText = (TextView) findViewById(R.id.tv_fes_where);
        weatherNoticeLayout = (LinearLayout) findViewById(R.id.linearLayout_settings_weather_notice);
        festivalLayout = (LinearLayout) findViewById(R.id.ll_choose_festival);
        checkUpdateLayout = (LinearLayout) findViewById(R.id.linearLayout_settings_checkUpdate);
        chooseRingLayout = (LinearLayout) findViewById(R.id.linearLayout_settings_chooseRing);
        weatherCycleLayout = (LinearLayout) findViewById(R.id.linearLayout_setting_weatherCycle);
        noteBookLayout = (LinearLayout) findViewById(R.id.linearLayout_settings_noteBook);
        backButton = (Button) findViewById(R.id.button_back);
        privateText = (TextView) findViewById(R.id.tv_private);
        privateText.setOnClickListener(this);
        weatherNoticeLayout.setOnClickListener(this);
        festivalLayout.setOnClickListener(this);
        checkUpdateLayout.setOnClickListener(this);
        chooseRingLayout.setOnClickListener(this);
        weatherCycleLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        noteBookLayout.setOnClickListener(this);
        aboutUsText = (TextView) findViewById(R.id.text_about_us);
        newVersionText = (TextView) findViewById(R.id.tv_more_isnewversion);
        newVersionCodeText = (TextView) findViewById(R.id.tv_more_isnewversion_code);
        aboutUsText.setOnClickListener(this);
        helpText = (TextView) findViewById(R.id.tv_help);
        helpText.setOnClickListener(this);
        weekFirstCheckBox = (CheckBox) findViewById(R.id.checkBox_settings_weekfirst);
        // The box starts checked when the stored week-start mode is 1.
        weekFirstCheckBox.setChecked(calendarSettings.getWeekStartMode() == 1);
        weekFirstCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new value flips the stored mode and ignores isChecked, then the box is set
                // to match what was saved. Example: stored 0 is written as 1 and the box ends
                // checked. Both broadcasts tell the month widget and the weekly notification to
                // redraw.
                int weekFirstValue = 0;
                if (calendarSettings.getWeekStartMode() == 0) {
                    weekFirstValue = 1;
                } else {
                    weekFirstValue = 0;
                }
                calendarSettings.setWeekStartMode(weekFirstValue);
                weekFirstCheckBox.setChecked(weekFirstValue == 1);
                BroadcastUtils.sendBroadcastAction(activity,
                        "cn.ralvitor.ecalendar.longshi_CC_ETOUCH_ECALENDAR_WIDGET_MONTH_UPDATE");
                BroadcastUtils.sendBroadcastAction(activity,
                        "cn.ralvitor.ecalendar.longshi_CC_ETOUCH_ECALENDAR_viewHideWeeklyNotification");
            }
        });
        landscapeWeekCheckBox = (CheckBox) findViewById(R.id.checkBox_settings_landscapeweek);
        landscapeWeekCheckBox.setChecked(calendarSettings.getLandscapeMode() == 1);
        landscapeWeekCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int landscapeMode = 0;
                if (isChecked) {
                    landscapeMode = 1;
                } else {
                    landscapeMode = 0;
                }
                calendarSettings.setLandscapeMode(landscapeMode);
            }
        });
        recordCheckBox = (CheckBox) findViewById(R.id.checkBox_settings_record);
        recordCheckBox.setChecked(calendarSettings.isAdEnabled());
        recordCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves the new state, asks the month widget to redraw and logs an open or close
                // event matching the new state.
                calendarSettings.setAdEnabled(isChecked);
                BroadcastUtils.sendBroadcastAction(activity,
                        "cn.ralvitor.ecalendar.longshi_CC_ETOUCH_ECALENDAR_WIDGET_MONTH_UPDATE");
                EventLogger.logClick(SettingsActivity.this, isChecked ? "t3_open_draw_events" : "t3_close_draw_events");
            }
        });
        systemCalendarLayout = (LinearLayout) findViewById(R.id.linearLayout_settings_system_calendar);
        backupLayout = (LinearLayout) findViewById(R.id.linearLayout_settings_backupAndRecovery);
        importBirthdayLayout = (LinearLayout) findViewById(R.id.LinearLayout_import_birthday);
        systemCalendarLayout.setOnClickListener(this);
        backupLayout.setOnClickListener(this);
        importBirthdayLayout.setOnClickListener(this);
        // updateStore and packageInfo must be set before refreshUpdateInfo runs, because it reads
        // both; a failed package lookup only prints the stack trace, and checkUpdate looks the
        // package up again.
        updateStore = UpdatePrefs.getInstance(this);
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        refreshUpdateInfo();
        bindSnsLayout = (LinearLayout) findViewById(R.id.linearLayout_settings_bindSns);
        bindSnsLayout.setOnClickListener(this);
        deleteNowText = (TextView) findViewById(R.id.textView_deletenow);
        userAgreementText = (TextView) findViewById(R.id.text_user_xieyi);
        userAgreementText.setOnClickListener(this);
        userPrivacyText = (TextView) findViewById(R.id.text_user_yinsi);
        userPrivacyText.setOnClickListener(this);
        // Runs after festivalWhereText has been found and both festival arrays are filled.
        refreshFestivalText();

        layoutSelects[0] = findViewById(R.id.layout_select1);
        layoutSelects[1] = findViewById(R.id.layout_select3);
        layoutSelects[0].setOnClickListener(this);
        layoutSelects[1].setOnClickListener(this);
        calendarShowTypeText = (TextView) findViewById(R.id.tv_calendar_show_type);

        clearCacheLayout = (LinearLayout) findViewById(R.id.linearLayout_settings_clear_cache);
        clearCacheLayout.setOnClickListener(this);

        cacheSizeText = (TextView) findViewById(R.id.tv_cache_size);
        refreshCacheSize();
    }

    /**
     * Called from onResume, so a show type changed on another screen is displayed when the user
     * comes back; value 1 shows the second label and any other value the first.
     */
    public void refreshCalendarShowType() {
        if (userSettings.getCalendarShowType() == 1) {
            calendarShowTypeText.setText(getString(R.string.calendar_show_type_2));
        } else {
            calendarShowTypeText.setText(getString(R.string.calendar_show_type_1));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent intent;
        // Request 2 returns from the OAuth screen started by the birthday-import option. If no
        // user name is stored, the saved token is used to bind an account in the background, and
        // the import screen then opens either way.
        if (resultCode == RESULT_OK && requestCode == 2) {
            if (TextUtils.isEmpty(SyncSettings.getInstance(getApplicationContext()).getUserName())) {
                SharedPreferences pre = SettingsActivity.this.getSharedPreferences(
                        RenrenOAuth.tokenPrefsName, Context.MODE_PRIVATE);
                String access_token = pre.getString("Ren_access_token", "");
                String uid = pre.getString("Ren_user_id", "");
                bindAccountAsync(3, access_token, uid);
            }
            intent = new Intent(this, ImportRenrenBirthActivity.class);
            this.startActivity(intent);
        } else if (resultCode == RESULT_OK && requestCode == 1010) {
            finish();
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("showImportedBirth", true);
            startActivity(intent);
        } else if (resultCode == RESULT_OK && 1050 == requestCode) {
            intent = new Intent(this, CreateGesturePasswordActivity.class);
            startActivity(intent);
        } else if (resultCode == RESULT_OK && requestCode == 3) {
            // Posts an ItemData(2) on the EventBus after the gesture password has been created.
            appManager.firstRun = true;
            de.greenrobot.event.EventBus.getDefault().post(new ItemData(2));
        }
    }

    @Override
    public void onClick(View v) {
        // Cases that open a dialog or call startActivityForResult leave intent null; only cases
        // that set it are started at the end.
        Intent intent = null;
        switch (v.getId()) {
        case R.id.button_back:
            finish();
            break;
        case R.id.text_about_us:
            intent = new Intent(this, AboutActivity.class);
            break;
        case R.id.tv_private:
            intent = new Intent(this, PrivateSettingActivity.class);
            break;
        case R.id.tv_help:
            intent = new Intent(getApplicationContext(), HelpActivity.class);
            break;
        case R.id.linearLayout_settings_weather_notice:
            intent = new Intent(this, WeatherNoticeSettingActivity.class);
            break;
        case R.id.ll_choose_festival:
            if (festivalDialog == null) {
                festivalDialog = new ChoiceDialog(SettingsActivity.this);
            }
            festivalDialog.showList(festivalNames, new android.widget.AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // With no cached festival data and no network the choice is refused and the
                    // stored region stays as it was, since the data could not be fetched.
                    if (TextUtils.isEmpty(CalendarPreferences.getInstance(ApplicationManager.appContext).getFestivalsData())
                            && !HttpManager.isNetworkConnected(ApplicationManager.appContext)) {
                        CommonUtils.showToast(ApplicationManager.appContext,
                                ApplicationManager.appContext.getString(R.string.please_connect_network));
                        return;
                    }
                    selectedIndex = position;
                    festivalWhereText.setText(festivalNames[position]);
                    CalendarPreferences.getInstance(getApplicationContext()).setWhereFes(festivalCodes[position]);
                    // Checked after the new region is saved: with no cached data the holidays are
                    // fetched, otherwise the festival events are rebuilt from the cache and a
                    // FestivalChangedEvent is posted. Both run on the shared thread pool, off the
                    // UI thread.
                    final boolean needInflated = TextUtils.isEmpty(CalendarPreferences.getInstance(ApplicationManager.appContext).getFestivalsData());
                    appManager.ensureThreadPool();
                    appManager.threadPool.execute(new Runnable() {

                        @Override
                        public void run() {
                            if (needInflated) {
                                HolidayManager.fetchHolidays(ApplicationManager.appContext, false);
                            } else {
                                HolidayManager.refreshFestivalEvents(getApplicationContext());
                                de.greenrobot.event.EventBus.getDefault().post(new FestivalChangedEvent());
                            }
                        }
                    });
                    festivalDialog.cancel();
                }
            }, selectedIndex);
            festivalDialog.show();
            break;
        case R.id.linearLayout_settings_checkUpdate:
            if (!HttpManager.isNetworkConnected(SettingsActivity.this)) {
                CommonUtils.showToast(SettingsActivity.this, getString(R.string.netException));
            } else {
                checkUpdate(getApplicationContext());
            }
            break;
        case R.id.linearLayout_setting_weatherCycle:
            intent = new Intent(SettingsActivity.this, WidgetSettingsActivity.class);
            break;
        case R.id.linearLayout_settings_chooseRing:
            intent = new Intent(this, RemindSettingActivity.class);
            break;
        case R.id.linearLayout_settings_noteBook:
            // With no sync id the user is asked to log in first, and the login result comes back
            // to onActivityResult as request 1050.
            if (TextUtils.isEmpty(SyncSettings.getInstance(this).getSyncId())) {
                // 未登录时提示登录
                final ConfirmDialog confirmDialog = new ConfirmDialog(this);
                confirmDialog.setTitle(R.string.notice2);
                confirmDialog.setMessage(this.getString(R.string.dialog_login_locked));
                confirmDialog.setPositiveButton(this.getString(R.string.notice_loginNow), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent intent = new Intent(SettingsActivity.this, RegistAndLoginActivity.class);
                        intent.putExtra("isFromPwdLogin", true);
                        startActivityForResult(intent, 1050);
                    }
                });
                confirmDialog.setNegativeButton(this.getString(R.string.dialog_login_cancel), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                confirmDialog.show();
            } else {
                // The first time, the lock is enabled before the gesture-password screen opens for
                // request 3; once the lock is on, the row opens the locked notebook screen
                // instead.
                if (!ApplicationManager.getInstance().getLockScreenManager().isLockEnabled()) {
                    ApplicationManager.getInstance().getLockScreenManager().enableLock();
                    startActivityForResult(new Intent(this, CreateGesturePasswordActivity.class), 3);
                } else {
                    intent = new Intent(this, NoteBookLockedActivity.class);
                }
            }
            break;
        case R.id.linearLayout_settings_system_calendar:
            // API level 14 and above use the main calendar picker; older devices get the separate
            // picker for those versions.
            if (Build.VERSION.SDK_INT >= 14) {
                intent = new Intent(this, SelectSystemCalendarActivity.class);
            } else {
                intent = new Intent(this, SelectSystemCalendarActivityUnder4.class);
            }
            break;
        case R.id.linearLayout_settings_backupAndRecovery:
            intent = new Intent(this, BackupAndRecoveryActivity.class);
            break;
        case R.id.linearLayout_settings_bindSns:
            intent = new Intent(this, BindSNSActivity.class);
            break;
        case R.id.LinearLayout_import_birthday:
            String[] options = new String[] { getString(R.string.import_from_renren),
                    getString(R.string.settings_deletebirthday) };
            optionsDialog = new ListDialog(this, options, new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    switch (position) {
                    case 0:
                        // A stored access token means authorization already happened: the import
                        // screen opens at once, with a background account bind when no user name
                        // is stored. Without a token the OAuth screen opens for request 2 and
                        // onActivityResult takes over from there.
                        SharedPreferences pre = SettingsActivity.this.getSharedPreferences(
                                RenrenOAuth.tokenPrefsName, Context.MODE_PRIVATE);
                        String access_token = pre.getString("Ren_access_token", "");
                        String uid = pre.getString("Ren_user_id", "");
                        if (pre != null && !TextUtils.isEmpty(access_token)) {
                            if (TextUtils.isEmpty(accountManager.getUserName())) {
                                bindAccountAsync(3, access_token, uid);
                            }
                            Intent importIntent = new Intent(SettingsActivity.this, ImportRenrenBirthActivity.class);
                            startActivity(importIntent);
                        } else {
                            Intent oauthIntent = new Intent(SettingsActivity.this, OauthManagerActivity.class);
                            oauthIntent.putExtra("oauthType", 3);
                            oauthIntent.putExtra("importBirth", true);
                            startActivityForResult(oauthIntent, 2);
                        }
                        break;
                    case 1:
                        final ConfirmDialog confirmDialog = new ConfirmDialog(SettingsActivity.this);
                        confirmDialog.setTitle(R.string.notice);
                        confirmDialog.setMessage(R.string.settings_isdeletesamedata);
                        confirmDialog.setPositiveButton(R.string.btn_ok, new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The progress text is shown before the worker thread starts, and
                                // handler message 9 hides it again when no duplicates were found.
                                deleteNowText.setVisibility(View.VISIBLE);
                                removeDuplicateNotices();
                            }
                        });
                        confirmDialog.setNegativeButton(R.string.btn_cancel, null);
                        confirmDialog.show();
                        break;
                    }
                }
            });
            optionsDialog.show();
            break;
        case R.id.text_user_xieyi:
            intent = new Intent(this, UserProtocolActivity.class);
            break;
        case R.id.text_user_yinsi:
            // Opens the privacy page in the web view directly instead of through intent.
            WebViewActivity.start(this, CommonUtils.getPrivacyUrl(this));
            break;
        case R.id.layout_select1:
            intent = new Intent(this, DiySkinActivity.class);
            break;
        case R.id.layout_select3:
            intent = new Intent(this, WeatherNotificationSettingActivity.class);
            break;
        case R.id.linearLayout_settings_clear_cache:
            showClearCacheDialog();
            break;
        default:
            break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // alive and calendarSettings are set before initViews, because the checkbox
        // setup and the handler depend on them.
        activity = this;
        setContentView(R.layout.settingsactivity);
        alive = true;
        calendarSettings = CalendarSettings.getInstance(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared after super.onDestroy so that later handler messages and tip dialogs are
        // ignored.
        alive = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The theme is applied to the root layout on every resume, together with a refresh of the
        // calendar show type.
        super.applyTheme(rootLayout);
        refreshCalendarShowType();
    }
}
