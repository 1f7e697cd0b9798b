/*
 * Drives the credits features against the server: daily check-in, paged credit history, the task
 * list, and credit exchange through a partner app or a web page. Network work runs on a cached
 * thread pool. Each loader first reports the cached reply through its callback, then posts
 * parameters built from device and sync-account data, and on status 1000 saves the fresh reply via
 * CacheDatabase under the bean's name. Most callbacks run on pool threads, and the exchange launch
 * is posted to a main-looper handler. The singleton keeps the most recent context passed to
 * getInstance.
 */
package cn.ralvitor.ecalendar.sign;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.ByteEncoder;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.channel.AppInfo;
import cn.ralvitor.ecalendar.manager.CacheDatabase;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.weather.cool.R;


import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignManager {

    private ExecutorService executor;
    private static SignManager instance;
    private String versionCode = "";
    private String channel = "";
    private boolean signedToday = false;
    /**
     * True once the login notice has been dismissed or its checkbox ticked; non-forced
     * showLoginDialog calls then return without showing anything. It is seeded from preferences
     * for the current sync id.
     */
    private boolean noticeChecked = false;
    /**
     * Set when a history page comes back empty; further loadHistory calls report an error until
     * setHistoryOver clears it.
     */
    private boolean historyOver = false;

    private CalendarSettings deviceInfo;
    private SyncSettings userInfo;
    private CalendarPreferences settings;
    /**
     * Guards loadHistory so that only one history request runs at a time; it is cleared at the end
     * of the pool task, including after an exception.
     */
    private boolean querying = false;
    /**
     * Paging cursor sent with history requests. The value 0 means the first page, which is the
     * only page read from and written to the cache.
     */
    long timestamp = 0;
    private Context context;
    private ConfirmDialog dialog;

    /**
     * Message 0 shows a toast telling the user that the installed partner app must be upgraded
     * before exchanging credits.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    CommonUtils.showToast(context, "当前米购版本不支持兑换，请升级后使用");
                    break;
            }
        }
    };


    /**
     * The boolean returned by onSign is ignored by sign.
     */
    public interface SignCallback {
        boolean onSign(boolean success, SignBean result);
    }

    public interface LoginTokenCallback {
        void onSuccess(LoginResult result);

        void onError(String error);
    }

    /**
     * Prefilled with status 0 and empty strings, so an instance made without a reply carries an
     * empty token.
     */
    public class LoginResult {
        public int status;
        public String desc = "";
        public LoginData data = new LoginData();

        public class LoginData {
            public String loginToken = "";
        }
    }

    public interface QueryCallback {
        /**
         * cache is true when content comes from the local cache and false for a fresh server
         * reply.
         */
        boolean onResult(String content, boolean cache);

        void onError(String error);
    }

    private SignManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        // A failure here leaves versionCode and channel as empty strings, which are still sent as
        // parameters.
        try {
            versionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            channel = AppInfo.getChannel(context);
        } catch (Exception e) {
        }
        // An unbounded cached pool: each request may run on a new thread, so calls can overlap.
        executor = Executors.newCachedThreadPool();
        deviceInfo = CalendarSettings.getInstance(context);
        userInfo = SyncSettings.getInstance(context);
        settings = CalendarPreferences.getInstance(context);
        noticeChecked = settings.isLoginDialogShown(userInfo.getSyncId());
    }

    /**
     * Each call replaces the stored context, so dialogs and activity launches use whichever
     * context was passed last.
     */
    public static synchronized SignManager getInstance(Context context) {
        if (instance == null) {
            instance = new SignManager(context);
        }
        instance.setContext(context);
        return instance;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Reports the cached check-in first with success false, then posts to the check-in URL, where
     * status 1000 marks success. The reply's data object is parsed, handed to the callback,
     * cached, and sets signedToday, but only when both data and callback are non-null. An empty
     * reply or any exception yields onSign(false, null).
     */
    public void sign(SignCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (callback != null) {
                        String cache = instance.getCache(SignBean.getBeanName(), "");
                        SignBean signBean = SignBean.parse(cache);
                        callback.onSign(false, signBean);
                    }
                    //1.准备基础参数
                    String deviceId = CommonUtils.md5Hex((deviceInfo.getImei() + deviceInfo.getMacAddress() + deviceInfo.getImsi()).getBytes());
                    // The device id above is the MD5 hex of IMEI, MAC address and IMSI joined in
                    // that order. The auth token below is the sync key, platform and session id as
                    // JSON, encoded by ByteEncoder.
                    Hashtable<String, String> params = new Hashtable<String, String>();
                    params.put("app_key", "YOUR_APP_KEY");
                    params.put("app_ts", String.valueOf(System.currentTimeMillis()));
                    params.put("devid", deviceId);
                    params.put("uid", userInfo.getSyncId());
                    params.put("platform", "android");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("acctk", userInfo.getSyncKey());
                    jsonObject.put("up", "ANDROID");
                    jsonObject.put("device", userInfo.getSessionId());
                    params.put("auth_token", ByteEncoder.encode(jsonObject.toString().getBytes()));
                    params.put("channel", channel);
                    params.put("local_svc_version", versionCode);
                    params.put("locale", Locale.getDefault().getLanguage());
                    HttpManager.addCommonParams(ApplicationManager.appContext, params);

                    // The reply may be empty; that case is handled below as a failure rather than
                    // parsed.
                    String result = HttpManager.getInstance().postData(ApiUrls.checkinUrl, params);
                    CommonUtils.log("result:" + result);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject resultJo = new JSONObject(result);
                        int status = resultJo.optInt("status");
                        boolean success = status == 1000;
                        JSONObject data = resultJo.optJSONObject("data");
                        if (data != null && callback != null) {
                            SignBean signBean = SignBean.parse(data.toString());
                            callback.onSign(success, signBean);
                            saveCache(SignBean.getBeanName(), data.toString());
                            signedToday = true;
                        }
                    } else {
                        if (callback != null) {
                            callback.onSign(false, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onSign(false, null);
                    }
                }
            }
        });
    }

    /**
     * Requires the partner app to be installed. If the app is missing, onSuccess runs at once on
     * the caller's thread with an empty LoginResult (status 0, empty token). With no sync id, the
     * login dialog is forced and no callback runs. Otherwise the token request runs on the pool;
     * the token is stored in preferences whatever the status, and only status 1000 reaches
     * onSuccess.
     */
    public void fetchLoginToken(LoginTokenCallback callback) {
        try {
            // Throws NameNotFoundException when the partner package is absent, which jumps to the
            // final catch before any request is built.
            context.getPackageManager().getPackageInfo("cn.ralvitor.taoyouhui", 0);
            if (TextUtils.isEmpty(userInfo.getSyncId())) {
                showLoginDialog(true);
                CommonUtils.log(" empty uid getLoginToken");
                return;
            }
            //1.准备基础参数
            String deviceId = CommonUtils.md5Hex((deviceInfo.getImei() + deviceInfo.getMacAddress() + deviceInfo.getImsi()).getBytes());
            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("app_key", "YOUR_APP_KEY");
            params.put("uid", userInfo.getSyncId());
            params.put("acctk", userInfo.getSyncKey());
            params.put("up", "ANDROID");
            params.put("device", userInfo.getSessionId());
            params.put("devid", deviceId);
            params.put("channel", channel);
            HttpManager.addCommonParams(ApplicationManager.appContext, params);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        LoginResult result = new LoginResult();
                        String url = ApiUrls.userApiHost + "/auth/logintoken";
                        String resultStr = HttpManager.getInstance().postParams(url, params);
                        JSONObject resultJo = new JSONObject(resultStr);
                        result.desc = resultJo.optString("desc");
                        result.status = resultJo.optInt("status");
                        JSONObject data = resultJo.optJSONObject("data");
                        // A reply without a data object throws here, and the catch turns that into
                        // onError with the exception text.
                        result.data.loginToken = data.optString("loginToken");
                        settings.setLoginToken(userInfo.getSyncId(), result.data.loginToken);
                        if (callback != null) {
                            if (result.status == 1000) {
                                callback.onSuccess(result);
                            } else {
                                callback.onError("");
                            }
                        }
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onError(e.toString());
                        }
                        e.printStackTrace();
                    }
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onSuccess(new LoginResult());
            }
        }
    }

    /**
     * Returns at once, without calling back, while a request is running; after the last page it
     * reports "history isOver". On the first page (timestamp 0) the cached reply is delivered
     * first and a successful reply replaces the cache; later pages bypass the cache.
     */
    public void loadHistory(final QueryCallback callback) {
        if (querying) {
            return;
        }
        if (historyOver) {
            if (callback != null) {
                callback.onError("history isOver");
            }
            return;
        }
        querying = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (timestamp == 0){
                        String cache = getCache(RecordBean.getBeanName(), "");
                        if (callback != null) {
                            callback.onResult(cache, true);
                        }
                    }

                    //1.准备基础参数
                    String deviceId = CommonUtils.md5Hex((deviceInfo.getImei() + deviceInfo.getMacAddress() + deviceInfo.getImsi()).getBytes());
                    Hashtable<String, String> params = new Hashtable<String, String>();
                    params.put("app_key", "YOUR_APP_KEY");
                    params.put("app_ts", String.valueOf(System.currentTimeMillis()));
                    params.put("devid", deviceId);
                    params.put("uid", userInfo.getSyncId());
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("acctk", userInfo.getSyncKey());
                    jsonObject.put("up", "ANDROID");
                    jsonObject.put("device", userInfo.getSessionId());
                    params.put("auth_token", ByteEncoder.encode(jsonObject.toString().getBytes()));
                    params.put("timestamp", String.valueOf(timestamp));
                    params.put("channel", channel);
                    params.put("local_svc_version", versionCode);
                    params.put("locale", Locale.getDefault().getLanguage());
                    HttpManager.addCommonParams(ApplicationManager.appContext, params);
                    String result = HttpManager.getInstance().postParams(ApiUrls.creditHistoryUrl, params);
                    // A null or non-JSON reply throws here and reaches onError.
                    JSONObject resultJo = new JSONObject(result);
                    int status = resultJo.optInt("status");
                    if (status == 1000) {
                        JSONArray data = resultJo.optJSONArray("data");
                        // An empty data array marks the end, but the page is still delivered to
                        // the callback.
                        if (data.length() == 0) {
                            historyOver = true;
                        }
                        if (timestamp == 0){
                            saveCache(RecordBean.getBeanName(), result);
                        }
                        CommonUtils.log("result:" + result);
                        if (callback != null) {
                            callback.onResult(result, false);
                        }
                    } else if (callback != null) {
                        callback.onError(resultJo.optString("desc"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(e.toString());
                    }
                }
                querying = false;
            }
        });
    }

    /**
     * The credits screens' exchange button: a login token is fetched, then exchangeCredits runs
     * with it on the main thread. A failed fetch does nothing.
     */
    public void exchangeCredits() {
        fetchLoginToken(new LoginTokenCallback() {
            @Override
            public void onSuccess(final LoginResult result) {
                // onSuccess may arrive on a pool thread, so the activity launch is posted to the
                // main looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        exchangeCredits(result.data.loginToken);
                    }
                });
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Opens the partner app's credits exchange page through a deep link when possible, and
     * otherwise the web exchange page. If the app is installed but has no launch intent, the web
     * page opens and the upgrade toast is shown. With the app installed but no sync id, nothing is
     * started. A non-empty token adds token, uid and scheme query parameters; an empty token opens
     * the bare link.
     */
    public void exchangeCredits(String loginToken) {
        Intent webViewIntent = new Intent(context, WebViewActivity.class);
        webViewIntent.putExtra("webUrl", "http://hd.sign.example/home/credits_exchange?require_id=wnl_web_uid");
        try {
            context.getPackageManager().getPackageInfo("cn.ralvitor.taoyouhui", 0);
            // getLaunchIntentForPackage returns null when the package has no launcher activity.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("cn.ralvitor.taoyouhui");
            if (intent == null) {
                context.startActivity(webViewIntent);
                handler.sendEmptyMessage(0);
                return;
            }
            if (!TextUtils.isEmpty(userInfo.getSyncId())) {
                String url;
                if (!TextUtils.isEmpty(loginToken))
                    url = "migou://m.shop.example/CreditsConvert?token=" + loginToken +
                            "&uid=" + userInfo.getSyncId() + "&schemes=zhwnl";
                else
                    url = "migou://m.shop.example/CreditsConvert";
                Uri uri = Uri.parse(url);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Reached when the app is absent. For example, exchangeCredits() gets an empty
            // LoginResult from the token fetch and lands here, so the web exchange page opens
            // instead.
            e.printStackTrace();
            context.startActivity(webViewIntent);
        }
    }

    /**
     * Stores the content under beanName with the current time; any failure is swallowed, so a lost
     * cache write goes unreported.
     */
    public void saveCache(String beanName, String content) {
        CommonUtils.log("key" + beanName + " content:" + content);
        try {
            CacheDatabase cacheDatabase = CacheDatabase.getInstance(context);
            cacheDatabase.saveHistory(beanName, content, new Date().getTime());
        } catch (Exception e) {
        }
    }

    /**
     * Always returns false. Shows nothing when the notice was already handled and force is false,
     * when a sync id exists, or when the context is not a live Activity. The positive button
     * starts the login screen with request code 4097. The dismiss listener sets noticeChecked, so
     * later non-forced calls stay silent.
     */
    public boolean showLoginDialog(boolean force) {
        if (noticeChecked && !force){
            return false;
        }
        if (TextUtils.isEmpty(userInfo.getSyncId()) && context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog = new ConfirmDialog(context);
            dialog.setTitle(R.string.notice2);
            dialog.setMessage("登录才可以兑换积分哦");
            dialog.setPositiveButton(context.getString(R.string.btn_ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) context).startActivityForResult(new Intent(context, RegistAndLoginActivity.class), 4097);
                }
            });
            dialog.setAutoDismiss(false);
            dialog.setNegativeButton(context.getString(R.string.dialog_login_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dialog.getMessageView().getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL;
            dialog.getMessageView().setLayoutParams(params);
            dialog.getMessageView().setGravity(Gravity.CENTER);
            dialog.getMessageView().requestLayout();
            // The checkbox row is hidden, but its listener still stores the choice per sync id if
            // the box is toggled.
            dialog.getContentView().findViewById(R.id.ckb_notice_dialog_layout).setVisibility(View.GONE);
            ((CheckBox) dialog.getContentView().findViewById(R.id.ckb_notice_dialog_set)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    settings.setLoginDialogShown(userInfo.getSyncId(), isChecked);
                    noticeChecked = isChecked;
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog1) {
                    noticeChecked = true;
                }
            });
            dialog.show();
        }
        return false;
    }

    /**
     * Returns the third column of the first row stored for beanName, or defcontent when no row
     * exists or the lookup throws.
     */
    public String getCache(String beanName, String defcontent) {
        String content = defcontent;
        try {
            CacheDatabase cacheDatabase = CacheDatabase.getInstance(context);
            Cursor cursor = cacheDatabase.queryHistory(beanName);
            if (cursor != null && cursor.moveToFirst()) {
                content = cursor.getString(2);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
        }
        CommonUtils.log("key" + beanName + " defContent:" + content);
        return content;
    }


    /**
     * Delivers the cached task list under the TaskBean key first, then posts to the task URL.
     * Status 1000 caches and delivers the reply, another status reports its desc, and any
     * exception, including unparsable JSON, reports the exception text. Unlike loadHistory,
     * concurrent calls are not guarded.
     */
    public void loadSignInfo(final QueryCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //1.准备基础参数
                    String deviceId = CommonUtils.md5Hex((deviceInfo.getImei() + deviceInfo.getMacAddress() + deviceInfo.getImsi()).getBytes());
                    String cache = getCache(TaskBean.getBeanName(), "");
                    if (callback != null) {
                        callback.onResult(cache, true);
                    }
                    Hashtable<String, String> params = new Hashtable<String, String>();
                    params.put("app_key", "YOUR_APP_KEY");
                    params.put("app_ts", String.valueOf(System.currentTimeMillis()));
                    params.put("devid", deviceId);
                    params.put("uid", userInfo.getSyncId());
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("acctk", userInfo.getSyncKey());
                    jsonObject.put("up", "ANDROID");
                    jsonObject.put("device", userInfo.getSessionId());
                    params.put("auth_token", ByteEncoder.encode(jsonObject.toString().getBytes()));
                    params.put("channel", channel);
                    params.put("local_svc_version", versionCode);
                    params.put("locale", Locale.getDefault().getLanguage());
                    HttpManager.addCommonParams(ApplicationManager.appContext, params);
                    String result = HttpManager.getInstance().postParams(ApiUrls.creditTaskUrl, params);
                    JSONObject resultJo = new JSONObject(result);
                    int status = resultJo.optInt("status");
                    if (status == 1000) {
                        saveCache(TaskBean.getBeanName(), result);
                        if (callback != null) {
                            callback.onResult(result, false);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(resultJo.optString("desc"));
                        }
                    }
                    CommonUtils.log("result:" + result);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(e.toString());
                    }
                }
            }
        });
    }

    /**
     * Clearing this flag lets loadHistory request pages again.
     */
    public void setHistoryOver(boolean historyOver) {
        this.historyOver = historyOver;
    }
}
