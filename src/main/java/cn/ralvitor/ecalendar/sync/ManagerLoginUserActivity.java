/*
 * Runs the account screen of the calendar's sync feature: it shows the signed-in user's name and
 * avatar, local counts of notes, reminders, events and to-dos, the number of items waiting to
 * sync, a cloud total and the last full sync time. The activity binds SynService in onStart and
 * talks to it through a Messenger. Service replies and the results of worker threads all come back
 * as messages to uiHandler, which updates the views, shows dialogs and toasts, and starts logout
 * or the login screen. Local counts come from CalendarDbManager. Cloud counts come from a stats
 * request made on a worker thread and are cached as JSON in SyncSettings, so the cached figures
 * can still be shown when the request fails. A broadcast receiver reloads the screen when the user
 * info changes, when the user changes or when a sync completes.
 */
package cn.ralvitor.ecalendar.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainCalendarFragment;
import cn.ralvitor.ecalendar.bean.SynLoginBean;
import cn.ralvitor.ecalendar.bean.SynUGCBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.push.PushHelper;
import cn.ralvitor.ecalendar.settings.UserInfoSettingsActivity;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.ralvitor.ecalendar.sync.account.ThirdPartyAuth;
import cn.ralvitor.ecalendar.sync.oauth.BaiduOAuth;
import cn.ralvitor.ecalendar.sync.oauth.QQOAuth;
import cn.ralvitor.ecalendar.sync.oauth.ReminderSyncHandler;
import cn.ralvitor.ecalendar.sync.oauth.RenrenOAuth;
import cn.ralvitor.ecalendar.sync.oauth.SinaAuthManager;
import cn.ralvitor.eloader.image.ETImageView;
import cn.weather.cool.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * The HandlerLeak suppression covers uiHandler, an anonymous Handler subclass. Every message it
 * handles first checks isAlive, which onDestroy clears, so messages that worker threads send after
 * destruction change nothing.
 */
@SuppressLint("HandlerLeak")
public class ManagerLoginUserActivity extends EFragmentActivity implements OnClickListener {
    private TextView tvUserName, tvUserStatus, tvJishi, tvTixing, tvHuodong, tvDaiban, tvLastSyncTime, tvCloudData;
    private RelativeLayout rlTixing, rlHuodong, rlDaiban;
    private Button loginButton, backButton, syncButton;
    private ViewGroup rootLayout;
    /**
     * Set from outside. onResume consumes it by calling reloadCounts(false) and then clears it.
     */
    public static boolean needsReload = false;
    private RelativeLayout rlJishi;
    private LinearLayout loadingLayout;
    private ProgressBar loadingBar;
    private ETNetworkImageView avatarView;
    private TextView tvNeedSynNum;
    private SyncSettings syncSettings;
    private UserInfoPrefs accountPrefs;
    /**
     * Filled by CalendarDbManager.countEventStats. refreshItemCounts reads only indexes 0, 2, 4
     * and 6, for notes, events, reminders and to-dos.
     */
    private int[] itemCounts;
    /**
     * Written by the login thread in loginThirdParty and read by case 103 of uiHandler. That
     * thread sends 103 only after the assignment.
     */
    private SynLoginBean loginBean;
    private LinearLayout errorLayout;
    private LinearLayout overlayLayout;
    private TextView overlayText;
    private ProgressBar progressBar;
    /**
     * Created in initViews. onActivityResult reads the Sina, Renren and Baidu tokens it has
     * stored.
     */
    ThirdPartyAuth thirdPartyAuth = null;
    /**
     * The loading dialog created by cases 1 and 3 of uiHandler and cancelled by cases 0 and 2.
     */
    Dialog progressDialog = null;
    /**
     * Set when the service connects and cleared on disconnect or after unbinding in onStop.
     * onStart binds only while this is false.
     */
    private boolean serviceBound;
    private UserChangeReceiver userChangeReceiver;
    /**
     * Broadcast by case 103 after a successful third-party login. This activity's own receiver
     * also listens for it, so a login ends with the screen cleared and reloaded.
     */
    private final String userChangedAction = "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.USER.CHANGED";

    /**
     * Holds the bean most recently created by requestUgcData. The MSG_SYNC_RESULT handler uses the
     * bean carried by its message instead.
     */
    SynUGCBean ugcBean;
    /**
     * Copied from SyncSettings and UserInfoPrefs by loadUserInfo. onClick treats an empty sync id,
     * key or user name as "no account signed in".
     */
    String storedUserName = "", storedSyncId = "", storedSyncKey = "", loginNote = "", avatarUrl = "";
    /**
     * Set by refreshItemCounts and shown again by the MSG_SYNC_DONE_PREP and MSG_SYNC_RESULT
     * handlers.
     */
    int unsynCount = 0;
    /**
     * Cloud counts per kind. Their sum is the figure shown in tvCloudData.
     */
    int noteCount, eventCount, todoCount, noticeCount;
    /**
     * Sent whenever fresh cloud stats cannot be fetched. The handler then shows the cached counts,
     * or the error view when none are cached.
     */
    public final int MSG_SYNC_DONE_PREP = 11;
    /**
     * Carries a SynUGCBean with freshly fetched cloud counts in msg.obj.
     */
    public final int MSG_SYNC_RESULT = 12;

    /**
     * Selects which label resources getItemText wraps around a number.
     */
    enum SyncItemType {
        jishi, tixing, huodong, daiban, unsyn, cloudnum
    };

    /**
     * Set to true just before each sync request and cleared only by message 1002. While it is
     * true, the sync button does nothing, and both the login button and logout show a wait toast
     * instead of acting.
     */
    private boolean syncing = false;
    /**
     * Taken from the "isFirstEnter" extra. When true, leaving by either back path or after a
     * successful sync sets RESULT_OK.
     */
    private boolean finishOnBack = false;
    /**
     * Displayed by case 101 and recycled in onDestroy.
     */
    private Bitmap avatarBitmap = null;
    /**
     * Set from outside. onResume consumes it once: it resets the count labels while keeping the
     * displayed name, then clears the flag.
     */
    public static boolean resetOnResume;
    /**
     * Sum of the festival and notice cloud counts, copied into noticeCount.
     */
    private int noticeTotal = 0;

    /**
     * serviceMessenger reaches SynService. replyMessenger wraps uiHandler and is attached as
     * replyTo on each sync request.
     */
    private Messenger serviceMessenger = null;
    private Messenger replyMessenger = null;

    /**
     * Maps the empty string to 0 and otherwise parses a decimal int, so "12" gives 12. Other
     * non-numeric text throws NumberFormatException.
     */
    private int parseCount(String text) {
        if ("".equals(text))
            return 0;
        else
            return Integer.parseInt(text);
    }

    /**
     * The zero-count form, used by clearUserData to reset every label.
     */
    private String getItemText(SyncItemType type) {
        return getItemText(type, 0);
    }

    /**
     * Builds a label as prefix resource, then the number, then suffix resource. For example, jishi
     * with 5 gives the manager_login_jishi text followed by "5" and the tiao text. The unsyn type
     * uses its own pre/end pair. A type matching no branch returns "0".
     */
    private String getItemText(SyncItemType type, int number) {

        String text = "0";
        if (type == SyncItemType.jishi) {
            text = getResources().getString(R.string.manager_login_jishi) + number
                    + getResources().getString(R.string.tiao);
        } else if (type == SyncItemType.tixing) {
            text = getResources().getString(R.string.manager_login_tixing) + number
                    + getResources().getString(R.string.tiao);
        } else if (type == SyncItemType.huodong) {
            text = getResources().getString(R.string.manager_login_huodong) + number
                    + getResources().getString(R.string.tiao);
        } else if (type == SyncItemType.daiban) {
            text = getResources().getString(R.string.manager_login_daiban) + number
                    + getResources().getString(R.string.tiao);
        } else if (type == SyncItemType.unsyn) {
            text = getResources().getString(R.string.manager_login_unsyn_pre) + number
                    + getResources().getString(R.string.manager_login_unsyn_end);
        } else if (type == SyncItemType.cloudnum) {
            text = getResources().getString(R.string.manager_login_clound) + number
                    + getResources().getString(R.string.tiao);
        }

        return text;
    }

    /**
     * Both button paths and the fromLogin path check serviceMessenger for null, so sync requests
     * are ignored until this connection arrives.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            replyMessenger = new Messenger(uiHandler);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
            replyMessenger = null;
            serviceBound = false;
        }

    };

    /**
     * Performs the blocking AccountHelper login off the main thread. Message 102 shows the loading
     * views before the call, and message 103 lets the handler read loginBean afterwards.
     */
    private void loginThirdParty(final int thirdType, final String token, final String uid) {
        new Thread() {
            @Override
            public void run() {
                uiHandler.sendEmptyMessage(102);
                loginBean = AccountHelper.loginByType(thirdType, token, uid, ManagerLoginUserActivity.this);
                uiHandler.sendEmptyMessage(103);
            }
        }.start();
    }

    /**
     * Each request code stands for one platform and becomes the login type: 1 Sina tokens, 2
     * QQOAuth, 3 Renren tokens, 4 Baidu tokens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result hides the overlay. Any other non-OK result returns and leaves the
        // overlay as it is.
        if (resultCode == Activity.RESULT_CANCELED) {
            overlayLayout.setVisibility(View.GONE);
        }
        if (resultCode != Activity.RESULT_OK)
            return;
        int thirdType = -1;
        String token = "";
        String uid = "";
        if (requestCode == 1) {
            thirdType = 1;
            HashMap<String, String> tokens = thirdPartyAuth.getPlatformTokens(ThirdPartyAuth.sinaTokenKey);
            // No stored Sina tokens means no login attempt.
            if (tokens == null)
                return;
            token = tokens.get("Sina_access_token");
            uid = tokens.get("Sina_uid");
            loginThirdParty(thirdType, token, uid);
        } else if (requestCode == 2) {
            thirdType = 2;
            QQOAuth qqOAuth = QQOAuth.getInstance(getApplicationContext());
            if (qqOAuth == null)
                return;
            token = qqOAuth.getAccessToken();
            uid = qqOAuth.getOpenid();
            loginThirdParty(thirdType, token, uid);
        } else if (requestCode == 3) {
            // The Renren tokens are read on a worker thread. The login is then posted back to the
            // main thread, and loginThirdParty starts its own thread from there.
            new Thread() {
                public void run() {
                    super.run();
                    final HashMap<String, String> tokens = thirdPartyAuth
                            .getPlatformTokens(ThirdPartyAuth.renrenTokenKey);
                    if (tokens != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loginThirdParty(3, tokens.get("Ren_access_token"),
                                        tokens.get("Ren_user_id"));
                            }
                        });
                    }
                };
            }.start();
            return;
        } else if (requestCode == 4) {
            // Same pattern as the Renren branch, using the Baidu token keys.
            new Thread() {
                public void run() {
                    super.run();
                    final HashMap<String, String> tokens = thirdPartyAuth
                            .getPlatformTokens(ThirdPartyAuth.baiduTokenKey);
                    if (tokens != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loginThirdParty(4, tokens.get("Baidu_access_token"),
                                        tokens.get("Baidu_uid"));
                            }
                        });
                    }
                };
            }.start();
        }
    }

    /**
     * Registers this activity as the click listener of the four count rows, the three buttons, the
     * avatar and the error view. onClick tells them apart by comparing view identity.
     */
    private void initViews() {
        thirdPartyAuth = new ThirdPartyAuth(ManagerLoginUserActivity.this);
        rootLayout = (ViewGroup) findViewById(R.id.LinearLayout_root);
        loadingLayout = (LinearLayout) findViewById(R.id.linearLayout01);
        tvUserName = (TextView) findViewById(R.id.textViewmingcheng);
        tvUserStatus = (TextView) findViewById(R.id.textViewzhuangtai);
        loadingBar = (ProgressBar) findViewById(R.id.pb);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        tvJishi = (TextView) findViewById(R.id.tv_js);
        tvTixing = (TextView) findViewById(R.id.tv_tx);
        tvHuodong = (TextView) findViewById(R.id.tv_hd);
        tvDaiban = (TextView) findViewById(R.id.tv_db);
        tvNeedSynNum = (TextView) findViewById(R.id.tv_need_syn_num);
        tvLastSyncTime = (TextView) findViewById(R.id.tv_lastTongbuTime);
        tvCloudData = (TextView) findViewById(R.id.tv_cloud_data);
        rlJishi = (RelativeLayout) findViewById(R.id.rl_js);
        rlJishi.setOnClickListener(this);
        rlTixing = (RelativeLayout) findViewById(R.id.rl_tx);
        rlTixing.setOnClickListener(this);
        rlHuodong = (RelativeLayout) findViewById(R.id.rl_hd);
        rlHuodong.setOnClickListener(this);
        rlDaiban = (RelativeLayout) findViewById(R.id.rl_db);
        rlDaiban.setOnClickListener(this);
        errorLayout = (LinearLayout) findViewById(R.id.tv_getUgcErr);
        avatarView = (ETNetworkImageView) findViewById(R.id.iv_user_style);
        avatarView.setDisplayMode(ETImageView.DisplayMode.CIRCLE);
        loginButton = (Button) findViewById(R.id.button1);
        backButton = (Button) findViewById(R.id.btn_back);
        syncButton = (Button) findViewById(R.id.button_tongbu);
        loginButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        syncButton.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        errorLayout.setOnClickListener(this);
        // Opening this screen switches both sync and auto-sync on in SyncSettings, which is why
        // onCreate sets syncSettings before calling here.
        syncSettings.setSyncEnabled(true);
        syncSettings.setAutoSync(true);

        // Builds a full-screen translucent layer in code, with a 100x100 spinner above a centered
        // blue label. overlayText is later set by message 102, and the layer is hidden on cancel
        // and by message 103.
        overlayLayout = new LinearLayout(ManagerLoginUserActivity.this);
        LayoutParams overlayParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        overlayLayout.setLayoutParams(overlayParams);
        overlayLayout.setBackgroundColor(getResources().getColor(R.color.white_trans));
        overlayLayout.setOrientation(LinearLayout.VERTICAL);
        overlayLayout.setGravity(Gravity.CENTER);

        ProgressBar overlayProgress = new ProgressBar(ManagerLoginUserActivity.this);
        LayoutParams progressParams = new LayoutParams(100, 100);
        overlayProgress.setLayoutParams(progressParams);
        overlayProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.dialog_style_xml_color));
        overlayText = new TextView(ManagerLoginUserActivity.this);
        overlayText.setTextSize(16);
        overlayText.setTextColor(getResources().getColor(R.color.blue));
        overlayText.setGravity(Gravity.CENTER);

        overlayLayout.addView(overlayProgress);
        overlayLayout.addView(overlayText);
    }

    /**
     * Reloads the credentials, nickname and avatar URL. An empty nickname leaves whatever name is
     * already shown, and an empty URL shows the default avatar. It also refreshes the last-sync
     * line and the status and login-button texts.
     */
    private void loadUserInfo() {
        storedUserName = this.syncSettings.getUserName();
        storedSyncId = this.syncSettings.getSyncId();
        storedSyncKey = this.syncSettings.getSyncKey();
        loadingLayout.setVisibility(View.VISIBLE);
        refreshLastSyncTime();
        loginNote = accountPrefs.getNick();
        avatarUrl = accountPrefs.getLogo();
        CommonUtils.log("log" + accountPrefs.getLogo());
        if (!TextUtils.isEmpty(loginNote)) {
            tvUserName.setText(loginNote);
        }
        if (!TextUtils.isEmpty(avatarUrl)) {
            avatarView.loadImage(avatarUrl, R.drawable.person_default);
        } else {
            avatarView.setImageResource(R.drawable.person_default);
        }
        tvUserStatus.setText(getResources().getString(R.string.jallalor));
        loginButton.setText(getResources().getString(R.string.manager_login_user_1));
    }

    /**
     * A stored time of 0 means no full sync has happened yet. Any other value is epoch
     * milliseconds, formatted as year-month-day hour:minute in the device's default time zone.
     */
    private void refreshLastSyncTime() {
        long lastSyncTime = this.syncSettings.getLastFullSyncTime();
        if (lastSyncTime == 0) {
            tvLastSyncTime.setText(getResources().getString(R.string.noTongbu));
        } else {
            Date date = new Date(lastSyncTime);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            tvLastSyncTime.setText(getResources().getString(R.string.lastTongbuTime)
                    + df.format(date));
        }
    }

    /**
     * Handles four actions. A user-info change reloads only the profile. A user change clears the
     * screen and reloads it. Sync completion refetches the cloud counts. The finish action closes
     * the activity if it is still alive.
     */
    class UserChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            CommonUtils.log("action===>" + action);
            if (action
                    .equals("cn.ralvitor.ecalendar.longshi_CN_ETOUCH_USERINFO_CHANGED")) {
                loadUserInfo();
            } else if (action.equals(ManagerLoginUserActivity.this.userChangedAction)) {
                clearUserData();
                loadUserInfo();
                String syncId = syncSettings.getSyncId();
                // With a sync id, the cloud counts are refetched. Without one, no account is
                // signed in, so only the local counts are reloaded.
                if (!TextUtils.isEmpty(syncId)) {
                    reloadCounts(true);
                } else {
                    reloadCounts(false);
                }
            } else if (action.equals("cn.ralvitor.ecalendar.longshi_SynService_Complete")) {
                reloadCounts(true);
            } else if (action
                    .equals("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.FINISH.ACTIVITY")) {
                if (isAlive)
                    finish();
            }
        }

    }

    /**
     * 向同步服务发送消息，服务的回复发往 uiHandler。
     */
    private void sendSyncRequest() {
        if (serviceMessenger != null) {
            // What code -1 with zero arguments is the sync request. onStop sends -2. A
            // RemoteException is only logged.
            Message msg = Message.obtain(null, -1, 0, 0);
            msg.replyTo = replyMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets the view to a signed-out state: blank name, default avatar, zero counts and the
     * never-synced text. It also empties the cached cloud counts, so a later failed fetch shows
     * the error view instead of stale figures.
     */
    private void clearUserData() {
        this.tvUserName.setText("");
        this.avatarView.setImageResource(R.drawable.person_default);
        this.tvJishi.setText(getItemText(SyncItemType.jishi));
        this.tvTixing.setText(getItemText(SyncItemType.tixing));
        this.tvHuodong.setText(getItemText(SyncItemType.huodong));
        this.tvDaiban.setText(getItemText(SyncItemType.daiban));
        this.tvNeedSynNum.setText(getItemText(SyncItemType.unsyn));
        this.tvCloudData.setText(getItemText(SyncItemType.cloudnum));
        tvLastSyncTime.setText(getResources().getString(R.string.noTongbu));
        syncSettings.setLastYunNum("");
    }

    /**
     * Blocks on a network call, so it is only started from worker threads here (reloadCounts and
     * the retry click). Without a network, or on any status other than "1000", it falls back to
     * the cached counts via MSG_SYNC_DONE_PREP.
     */
    private void requestUgcData() {
        // The request is skipped only when both checks report no connection.
        if (!HttpManager.isNetworkConnected(this) && !HttpManager.isWifi(this)) {
            uiHandler.sendEmptyMessage(MSG_SYNC_DONE_PREP);
            return;
        }
        // The request identifies the account by sync id and key, plus the session id as the
        // device.
        SyncSettings settings = SyncSettings.getInstance(getApplicationContext());
        Hashtable<String, String> params = new Hashtable<String, String>();
        // Each call fills its own bean, which MSG_SYNC_RESULT reads from the message on the main
        // thread.
        SynUGCBean bean = new SynUGCBean();
        ugcBean = bean;
        params.put("app_key", "YOUR_APP_KEY");
        params.put("uid", settings.getSyncId());
        params.put("acctk", settings.getSyncKey());
        params.put("up", "ANDROID");
        params.put("device", settings.getSessionId());
        // Blocks until the server answers. An empty result and a status other than 1000 are both
        // treated as failure.
        String jsonResult = HttpManager.getInstance().postParams(ApiUrls.ugcStatsUrl, params);
        if (!TextUtils.isEmpty(jsonResult)) {
            bean.stringToBean(jsonResult);
            if (bean.status == 1000) {
                uiHandler.obtainMessage(MSG_SYNC_RESULT, bean).sendToTarget();
            } else {
                uiHandler.sendEmptyMessage(MSG_SYNC_DONE_PREP);
            }
        } else {
            uiHandler.sendEmptyMessage(MSG_SYNC_DONE_PREP);
        }
    }

    /**
     * The running-sync check happens on the worker thread. If a sync is running, only the wait
     * toast (22) is shown. Otherwise message 1 shows the loading dialog before the logout work,
     * and message 2 is sent after the logout, the push alias update and the data broadcast, so the
     * handler finishes the screen last.
     */
    public void logoutAsync(final Context context) {

        new Thread() {
            @Override
            public void run() {

                if (syncing) {
                    uiHandler.sendEmptyMessage(22);
                } else {
                    uiHandler.sendEmptyMessage(1);

                    AccountHelper.logout(ManagerLoginUserActivity.this);
                    PushHelper.getInstance(getApplicationContext()).syncAliasIfStale();
                    BroadcastUtils.sendBroadcastAction(context, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA");
                    uiHandler.sendEmptyMessage(2);
                }

            }
        }.start();

    }

    /**
     * Queries the database on the calling thread and rewrites the four local labels and the
     * unsynced count. With resetCloud false it stops there. With true it also recomputes the cloud
     * total from the cached JSON.
     */
    public void refreshItemCounts(boolean resetCloud) {
        long start = System.currentTimeMillis();
        CalendarDbManager dbm = CalendarDbManager.getInstance(getApplicationContext());
        itemCounts = dbm.countEventStats();
        unsynCount = dbm.countUnsyncedEvents();

        tvJishi.setText(getItemText(SyncItemType.jishi, itemCounts[0]));
        tvHuodong.setText(getItemText(SyncItemType.huodong, itemCounts[2]));
        tvTixing.setText(getItemText(SyncItemType.tixing, itemCounts[4]));
        tvDaiban.setText(getItemText(SyncItemType.daiban, itemCounts[6]));
        tvNeedSynNum.setText(getItemText(SyncItemType.unsyn, unsynCount));

        if (!resetCloud) {
            return;
        }

        String jsonStr = this.syncSettings.getLastYunNum(getApplicationContext());
        if (!TextUtils.isEmpty(jsonStr)) {
            JSONObject cloudCounts = null;
            try {
                cloudCounts = new JSONObject(jsonStr);
                noticeTotal = parseCount(cloudCounts.getString("festival")) + parseCount(cloudCounts.getString("notice"));
                noteCount = cloudCounts.getString("note").equals("") ? 0 : Integer.valueOf(cloudCounts.getString("note")).intValue();
                eventCount = cloudCounts.getString("event").equals("") ? 0 : Integer.valueOf(cloudCounts.getString("event")).intValue() + cloudCounts.optInt("rec");
                noticeCount = noticeTotal;
                todoCount = cloudCounts.getString("todo").equals("") ? 0 : Integer.valueOf(cloudCounts.getString("todo")).intValue();

                tvCloudData.setText(getItemText(SyncItemType.cloudnum, noteCount + noticeCount + eventCount + todoCount));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        dbm.close();
        CommonUtils.log((System.currentTimeMillis() - start) + "  init");
    }

    @Override
    public void onClick(View v) {
        // The login button acts only when an account is signed in. It asks uiHandler, via message
        // 0, to confirm logout with a text naming the login platform.
        if (v == loginButton) {
            if (syncing) {

                CommonUtils.showToast(ManagerLoginUserActivity.this,
                        getResources().getString(R.string.syn_ing_wait));

                return;
            } else {
                if (TextUtils.isEmpty(storedSyncId) || TextUtils.isEmpty(storedSyncKey) || TextUtils.isEmpty(storedUserName)) {
                    loginNote = "";
                } else {
                    // The extra info holds the login type as text, 0 to 5. Other numbers append no
                    // platform label, but message 0 is still sent.
                    String loginType = syncSettings.getExtraInfo();
                    if (!TextUtils.isEmpty(loginType)) {
                        Message msg;
                        String loginInfo = loginNote;
                        int type = Integer.valueOf(loginType);
                        switch (type) {
                            case 0:
                                loginInfo += getResources().getString(R.string.loginNote_zhwnl);
                                break;
                            case 1:
                                loginInfo += getResources().getString(R.string.loginNote_sina);
                                break;
                            case 2:
                                loginInfo += getResources().getString(R.string.loginNote_qq);
                                break;
                            case 3:
                                loginInfo += getResources().getString(R.string.loginNote_renren);
                                break;
                            case 4:
                                loginInfo += getResources().getString(R.string.loginNote_baidu);
                                break;
                            case 5:
                                loginInfo += getResources().getString(R.string.loginNote_weixin);
                                break;
                        }

                        msg = uiHandler.obtainMessage(0, Integer.valueOf(type));
                        Bundle bundle = msg.getData();
                        bundle.putString("msg", loginInfo);
                        uiHandler.sendMessage(msg);
                    }
                }
            }
        } else if (v == backButton) {
            // Matches onKeyDown, so the on-screen back button and the hardware back key give the
            // same result.
            if (finishOnBack) {
                setResult(RESULT_OK);
            }
            finish();
        } else if (v == syncButton) {
            // A tap while a sync runs, or before the service connects, is ignored.
            if (!syncing && serviceMessenger != null) {
                syncing = true;
                sendSyncRequest();
            }
        } else if (v == avatarView) {
            Intent intent = new Intent(ManagerLoginUserActivity.this, UserInfoSettingsActivity.class);
            startActivity(intent);
        } else if (v == errorLayout) {
            loadingBar.setVisibility(View.VISIBLE);
            new Thread() {
                @Override
                public void run() {
                    requestUgcData();
                }
            }.start();
        }
    }

    /**
     * Runs on the main thread and is the only place where worker-thread and service results reach
     * the views.
     */
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isAlive) {
                return;
            }
            switch (msg.what) {
                // Message 0 asks for logout confirmation. Continuing clears the stored tokens of
                // the platform in obj and then runs logoutAsync. Cancel only closes the dialog.
                case 0:
                    final int type = (Integer) msg.obj;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        MainCalendarFragment.needSyncReload = true;
                        progressDialog.cancel();
                    }
                    ConfirmDialog dialog = new ConfirmDialog(ManagerLoginUserActivity.this);
                    dialog.setTitle(getResources().getString(R.string.warn));
                    dialog.setMessage(msg.getData().getString("msg")
                            + getResources().getString(R.string.manager_login_user_dialogMsg));
                    dialog.setPositiveButton(
                            getResources().getString(R.string.manager_continue),
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    if (type == 2) {
                                        QQOAuth.getInstance(getApplicationContext()).clear();
                                    } else if (type == 1) {
                                        SinaAuthManager.getInstance(getApplicationContext()).clearSavedTokens();
                                    } else if (type == 3) {
                                        RenrenOAuth.getInstance(getApplicationContext()).clearTokens();
                                    } else if (type == 4) {
                                        BaiduOAuth.getInstance(getApplicationContext()).clearTokens();
                                    } else if (type == 5) {
                                        ReminderSyncHandler.getInstance(getApplicationContext()).clearTokens();
                                    }
                                    logoutAsync(getApplicationContext());

                                }
                            });
                    dialog.setNegativeButton(
                            getResources().getString(R.string.btn_cancel), null);
                    dialog.show();
                    break;
                // If the loading dialog is already showing, nothing more happens. Otherwise case 1
                // falls through to case 3 and creates and shows a new one.
                case 1:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        break;
                    }
                case 3:
                    progressDialog = CommonUtils.createLoadingDialog(ManagerLoginUserActivity.this, getResources()
                            .getString(R.string.clearDataing), false);
                    progressDialog.show();
                    break;
                // Message 2 ends logout: it clears calendar preferences, closes the dialog,
                // broadcasts the user-info and data-cleared actions, flags the calendar for
                // reload, opens RegistAndLoginActivity and finishes this screen.
                case 2:
                    CalendarPreferences.clearPreferences(getApplicationContext());

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }


                    BroadcastUtils.sendBroadcastAction(ManagerLoginUserActivity.this, "cn.ralvitor.ecalendar.longshi_CN_ETOUCH_USERINFO_CHANGED");
                    BroadcastUtils.sendBroadcastAction(ManagerLoginUserActivity.this, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA");
                    MainCalendarFragment.needSyncReload = true;
                    startActivity(new Intent(ManagerLoginUserActivity.this, RegistAndLoginActivity.class));
                    finish();
                    break;
                case 102:
                    loadingLayout.setVisibility(View.VISIBLE);
                    overlayText.setText(getResources().getString(
                            R.string.loading));
                    break;
                // A status of "1000" means the third-party login succeeded. A sync is then started
                // if none is running and the service is connected. On failure, a toast is shown
                // and the previous user info is restored. The overlay is hidden in both cases.
                case 103:
                    if (loginBean != null && loginBean.status.equals("1000")) {
                        BroadcastUtils.sendBroadcastAction(ManagerLoginUserActivity.this, userChangedAction);
                        MainCalendarFragment.needSyncReload = true;
                        if (!syncing && serviceMessenger != null) {
                            syncing = true;
                            sendSyncRequest();
                        }
                    } else {
                        CommonUtils.showToast(getApplicationContext(), R.string.login_error);
                        loadUserInfo();
                    }
                    overlayLayout.setVisibility(View.GONE);
                    break;
                case 101:
                    avatarView.setImageBitmap(avatarBitmap);
                    break;
                // Progress is arg1 out of arg2 as a whole percentage. For example, 30 of 120 gives
                // 25. An arg2 of 0 shows 100.
                case 1001:
                    progressBar.setVisibility(View.VISIBLE);
                    int progress;
                    if (msg.arg2 != 0)
                        progress = msg.arg1 * 100 / msg.arg2;
                    else
                        progress = 100;
                    progressBar.setProgress(progress);
                    break;
                // Message 1002 is the sync result. It clears syncing first so a new sync can
                // start. On "1000" the toast reports uploaded and downloaded counts, plus the
                // failed count when it is above zero. With finishOnBack set, the screen closes
                // with RESULT_OK before any toast or broadcast. "2003" ends silently. Counts
                // reload only when some item moved, and the data broadcast goes out only when
                // something was downloaded.
                case 1002:
                    syncing = false;
                    progressBar.setVisibility(View.INVISIBLE);
                    Bundle data = msg.getData();
                    final String resultCode = data.getString("resultCode");
                    int failCount = 0, upCount = 0, downloadCount = 0;
                    String toastString = null;
                    if (resultCode.equals("1000")) {
                        failCount = data.getInt("fail");
                        upCount = data.getInt("upload");
                        downloadCount = data.getInt("download");
                        toastString = (failCount <= 0 ? String.format(getResources()
                                .getString(R.string.tongbuSuccess_2), upCount, downloadCount) : String
                                .format(getResources().getString(R.string.tongbuSuccess_1), upCount, downloadCount, failCount));
                        syncSettings.setLastFullSyncTime(System
                                .currentTimeMillis());
                        refreshLastSyncTime();
                        if (finishOnBack) {
                            setResult(RESULT_OK);
                            finish();
                            return;
                        }
                    } else if (resultCode.equals("2001")) {
                        toastString = getResources().getString(R.string.syn_nonetwork);
                    } else if (resultCode.equals("2002")) {
                        toastString = getResources().getString(R.string.syn_readdataerror);
                    } else if (resultCode.equals("2003")) {
                        break;
                    } else {
                        toastString = getResources().getString(R.string.syn_fail);
                    }

                    if ((upCount + downloadCount + failCount) > 0) {
                        reloadCounts(true);
                        if (downloadCount > 0) {
                            BroadcastUtils.sendBroadcastAction(ManagerLoginUserActivity.this, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA");
                        }
                    }
                    CommonUtils.showToast(ManagerLoginUserActivity.this, toastString);
                    BroadcastUtils.sendBroadcastAction(ManagerLoginUserActivity.this, "cn.ralvitor.ecalendar.longshi_SynService_Complete");
                    break;
                case 22:
                    CommonUtils.showToast(ManagerLoginUserActivity.this, getString(R.string.wait_tongbu));
                    break;
                // The "init" extra defaults to false when the message carries no data, as with
                // sendEmptyMessage. In that case an empty cache shows the error view.
                case MSG_SYNC_DONE_PREP:
                    boolean init = msg.getData().getBoolean("init", false);
                    String yunNum = syncSettings.getLastYunNum(getApplicationContext());
                    if (!TextUtils.isEmpty(yunNum)) {
                        try {
                            JSONObject cloudCounts = new JSONObject(yunNum);
                            noticeTotal = parseCount(cloudCounts.getString("festival")) + parseCount(cloudCounts.getString("notice"));
                            noteCount = cloudCounts.getString("note").equals("") ? 0 : Integer.valueOf(cloudCounts.getString("note")).intValue();
                            eventCount = cloudCounts.getString("event").equals("") ? 0 : Integer.valueOf(cloudCounts.getString("event")).intValue() + cloudCounts.optInt("rec");
                            noticeCount = noticeTotal;
                            todoCount = cloudCounts.getString("todo").equals("") ? 0 : Integer.valueOf(cloudCounts.getString("todo")).intValue();

                            tvCloudData.setText(getItemText(SyncItemType.cloudnum, noteCount + noticeCount + eventCount + todoCount));
                            tvNeedSynNum.setText(getItemText(SyncItemType.unsyn, unsynCount));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (!init) {
                            errorLayout.setVisibility(View.VISIBLE);
                        }
                        loadingBar.setVisibility(View.GONE);
                    }
                    break;
                case MSG_SYNC_RESULT:

                    errorLayout.setVisibility(View.GONE);
                    final SynUGCBean ugcBean = (SynUGCBean) msg.obj;
                    if (ugcBean != null) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("note", ugcBean.note);
                            jsonObject.put("festival", ugcBean.festival);
                            jsonObject.put("event", ugcBean.event);
                            jsonObject.put("notice", ugcBean.notice);
                            jsonObject.put("todo", ugcBean.todo);
                            jsonObject.put("rec", ugcBean.rec);

                            syncSettings.setLastYunNum(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        refreshItemCounts(false);
                        noticeTotal = ugcBean.festival + ugcBean.notice;
                        noteCount = ugcBean.note;
                        eventCount = ugcBean.event + ugcBean.rec;
                        noticeCount = noticeTotal;
                        todoCount = ugcBean.todo;
                        tvCloudData.setText(getItemText(SyncItemType.cloudnum, noteCount + noticeCount + eventCount + todoCount));
                        tvNeedSynNum.setText(getItemText(SyncItemType.unsyn, unsynCount));
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manager_activity);

        // syncSettings must be set before initViews, which writes sync flags through
        // it. rootLayout must be found there before applyTheme.
        syncSettings = SyncSettings.getInstance(ManagerLoginUserActivity.this);
        accountPrefs = UserInfoPrefs.getInstance(getApplicationContext());

        // Read before initViews so that every back path and the sync result see the flag.
        finishOnBack = getIntent().getBooleanExtra("isFirstEnter", false);

        initViews();
        applyTheme(rootLayout);

        // One receiver is registered under four filters. The single unregisterReceiver call in
        // onDestroy removes all of them.
        userChangeReceiver = new UserChangeReceiver();
        IntentFilter filter1 = new IntentFilter(userChangedAction);
        IntentFilter filter2 = new IntentFilter(
                "cn.ralvitor.ecalendar.longshi_CN_ETOUCH_USERINFO_CHANGED");
        IntentFilter filter3 = new IntentFilter(
                "cn.ralvitor.ecalendar.longshi_SynService_Complete");
        IntentFilter filter4 = new IntentFilter("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.FINISH.ACTIVITY");
        this.registerReceiver(userChangeReceiver, filter4);
        this.registerReceiver(userChangeReceiver, filter3);
        this.registerReceiver(userChangeReceiver, filter1);
        this.registerReceiver(userChangeReceiver, filter2);

        // refreshItemCounts(true) shows the cached cloud total at once, and reloadCounts(true)
        // then fetches fresh counts on a worker thread.
        loadUserInfo();
        refreshItemCounts(true);

        reloadCounts(true);

        // Binding starts in onStart, after onCreate returns, so serviceMessenger is still null
        // here. The sync request is posted 300 ms later and is skipped if the connection has not
        // arrived by then.
        if (getIntent().getBooleanExtra("fromLogin", false)) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!syncing && serviceMessenger != null) {
                        syncing = true;
                        sendSyncRequest();
                    }
                }
            }, 300);
        }
    }

    /**
     * With false, the local counts are reloaded on the calling thread and no cloud request is
     * made. With true, the count request runs on a new thread.
     */
    private void reloadCounts(final boolean resetCloud) {
        CalendarDbManager.getInstance(getApplicationContext());
        if (!resetCloud) {
            refreshItemCounts(false);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (resetCloud) {
                    requestUgcData();
                }
            }
        }).start();
    }

    /**
     * Clears isAlive last, so any message still queued for uiHandler is ignored once the activity
     * is gone. The soft keyboard is hidden through tvUserName's window token.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (userChangeReceiver != null) {
            unregisterReceiver(userChangeReceiver);
        }
        if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
            avatarBitmap.recycle();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tvUserName.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        isAlive = false;
    }

    /**
     * Only sets the result. The default handling then finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 监控/捕获back键
            if (finishOnBack) {
                setResult(RESULT_OK);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Both static flags are consumed once and cleared. The name is saved around clearUserData
     * because that method blanks it.
     */
    @Override
    protected void onResume() {
        if (resetOnResume) {
            String name = tvUserName.getText().toString();
            clearUserData();
            tvUserName.setText(name);
            resetOnResume = false;
        }
        if (needsReload) {
            reloadCounts(false);
            needsReload = false;
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        // BIND_AUTO_CREATE starts SynService if it is not running. The connection callbacks then
        // set serviceMessenger.
        super.onStart();
        if (!serviceBound) {
            bindService(new Intent(getApplicationContext(), SynService.class),
                    serviceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        // Sends code -2 to the service before unbinding, as the counterpart of the -1 sync
        // request. onStart binds again when the activity returns.
        super.onStop();
        if (serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null,
                        -2, 0, 0);
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }
}
