/*
 * Provides static account operations for sync login. Several login routes each delegate to a login
 * task and return its SynLoginBean. Profile update and fetch requests run on a worker thread and
 * report back through LoginCallback. Logout notifies the server, then wipes sync settings, the
 * stored profile, caches and user database rows. A synchronous re-login check uses stored
 * credentials, and a dialog prompts the user to log in again. SyncSettings is the shared store:
 * logout empties it, checkLoginStatus reads the stored user name and password from it, and
 * showReloginDialog reads the stored name to choose its message.
 */
package cn.ralvitor.ecalendar.sync.account;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import cn.ralvitor.ecalendar.bean.SynLoginBean;
import cn.ralvitor.ecalendar.bean.UserAccountBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.util.SystemUtils;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.manager.CacheDatabase;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.model.ItemData;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.sync.UserInfoPrefs;
import cn.ralvitor.ecalendar.sync.account.login.EtouchLoginTask;
import cn.ralvitor.ecalendar.sync.account.login.PhoneLoginTask;
import cn.ralvitor.ecalendar.sync.account.login.SocialLoginTask;
import cn.ralvitor.ecalendar.sync.account.login.TokenLoginTask;
import cn.ralvitor.ecalendar.sync.account.login.UsernameLoginTask;
import cn.weather.cool.R;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountHelper {

  /**
   * Result callback for updateUserAccount and fetchUserInfo; both invoke it from their own worker
   * thread, not the caller's, so implementations that touch views must switch threads themselves.
   */
  public interface LoginCallback {
    void onSuccess();

    /**
     * Depending on the caller, msg is a localized string, a raw status string or an exception
     * message, and it can be empty.
     */
    void onFailure(String msg);
  }

  /**
   * 根据类型登录
   */
  public static SynLoginBean loginByType(int snsType, String loginToken, String loginName,
      Context context) {
    // Each login helper here builds one task and calls its login() on the caller's thread,
    // returning whatever SynLoginBean that task produces.
    return new SocialLoginTask(snsType, loginToken, loginName, context).login();
  }

  public static SynLoginBean loginByToken(Context context, String urlToken) {
    return new TokenLoginTask(context, urlToken).login();
  }

  public static SynLoginBean loginByPhone(String phone, String ticket, Context context) {
    return new PhoneLoginTask(phone, ticket, context).login();
  }

  public static SynLoginBean registerAccount(String userName, String password, Context context) {
    return new UsernameLoginTask(userName, password, context).login();
  }

  public static SynLoginBean loginByAccount(String userName, String password, Context context) {
    return new EtouchLoginTask(userName, password, context).login();
  }

  /**
   * 更新用户帐户信息
   */
  public static void updateUserAccount(UserAccountBean userAccountBean,
      final LoginCallback callback, final Context context) {
    // The map is built on the caller's thread and is final so the worker thread can read it;
    // Hashtable rejects null values, so the session id, the serialized bean, uid and acctk must
    // all be non-null.
    final Hashtable<String, String> params = new Hashtable<String, String>();
    params.put("app_key", "YOUR_APP_KEY");
    params.put("up", "ANDROID");
    params.put("device", SyncSettings.getInstance(context).getSessionId());
    params.put("info_json", userAccountBean.beanToString(userAccountBean));
    params.put("uid", userAccountBean.user_uid);
    params.put("acctk", userAccountBean.user_acctk);
    HttpManager.addCommonParams(ApplicationManager.appContext, params);
    // The POST and its parsing run off the caller's thread, so callback methods run on this worker
    // thread.
    new Thread() {
      @Override
      public void run() {
        super.run();
        String url = ApiUrls.userInfoUrl;
        String result = HttpManager.getInstance().postData(url, params);
        try {
          // A response that is not valid JSON throws JSONException and ends in onFailure with the
          // exception message.
          JSONObject json = new JSONObject(result);
          String status = json.optString("status");
          String msg = "";
          // Only "1000" is success; "1005" and "1004" map to the email_repeat and relogin_notice
          // strings, and a missing or other status reaches onFailure with an empty message.
          // Example: {"status":"1005"} gives onFailure(getString(R.string.email_repeat)).
          if (!TextUtils.isEmpty(status)) {
            if ("1000".equals(status)) {
              callback.onSuccess();
              return;
            } else if ("1005".equals(status)) {
              msg = context.getString(R.string.email_repeat);
            } else if ("1004".equals(status)) {
              msg = context.getString(R.string.relogin_notice);
            }
          }
          callback.onFailure(msg);
        } catch (JSONException e) {
          e.printStackTrace();
          callback.onFailure(e.getMessage().toString());
        }
      }
    }.start();
  }

  /**
   * 根据ＩＤ获取用户信息
   */
  public static void fetchUserInfo(final String uid, final String accessToken,
      final LoginCallback callback, final Context context) {
    // Same request fields as updateUserAccount minus info_json; because this is a Hashtable, uid
    // and accessToken must be non-null.
    final Hashtable<String, String> params = new Hashtable<String, String>();
    params.put("app_key", "YOUR_APP_KEY");
    params.put("up", "ANDROID");
    params.put("device", SyncSettings.getInstance(context).getSessionId());
    params.put("uid", uid);
    params.put("acctk", accessToken);
    HttpManager.addCommonParams(ApplicationManager.appContext, params);

    new Thread() {
      @Override
      public void run() {
        super.run();
        String url = ApiUrls.userInfoUrl;
        // Unlike updateUserAccount this uses postParams, and an empty result skips parsing and
        // reports onFailure with an empty status.
        String result = HttpManager.getInstance().postParams(url, params);
        try {
          String status = "";
          if (!TextUtils.isEmpty(result)) {
            JSONObject json = new JSONObject(result);
            status = json.optString("status");
            // On status "1000" the whole response plus the access token fill a new
            // UserAccountBean, whose fields are copied into UserInfoPrefs before onSuccess, so a
            // callback can read the stored profile right away.
            if (!TextUtils.isEmpty(status) && "1000".equals(status)) {
              UserAccountBean userAccountBean = new UserAccountBean();
              userAccountBean.stringToBean(result, accessToken);
              UserInfoPrefs userInfoPrefs = UserInfoPrefs.getInstance(context);
              if (userAccountBean != null) {
                userInfoPrefs.setAcctk(userAccountBean.user_acctk);
                userInfoPrefs.setUid(userAccountBean.user_uid);
                userInfoPrefs.setPhone(userAccountBean.user_phone);
                userInfoPrefs.setSex(userAccountBean.user_sex);
                userInfoPrefs.setEmail(userAccountBean.user_email);
                userInfoPrefs.setNick(userAccountBean.user_nick);
                userInfoPrefs.setLogo(userAccountBean.user_logo);
                userInfoPrefs.setBirth(userAccountBean.user_birth);
                userInfoPrefs.setAddress(userAccountBean.user_address);
                userInfoPrefs.setEmailVerified(userAccountBean.user_email_verified);
                userInfoPrefs.setIsNormal(userAccountBean.user_isnormal);
              }
              callback.onSuccess();
              return;
            }
          }
          // Every non-success path passes the raw status string as the message, for example
          // "1004", or "" when no status was read.
          callback.onFailure(status);
        } catch (JSONException e) {
          callback.onFailure(e.getMessage().toString());
          e.printStackTrace();
        }
      }
    }.start();
  }

  /**
   * 用户注销
   */
  public static void logout(final Context context) {
    // Runs entirely on the caller's thread, including the logout POST, and returns before touching
    // anything when no one is logged in.
    final Hashtable<String, String> params = new Hashtable<String, String>();
    SyncSettings settings = SyncSettings.getInstance(context);
    if (!AccountLoginUtil.isLoggedIn(context)) {
      return;
    }
    // The server logout is built while the sync key and id are still stored; they are emptied
    // further down.
    params.put("acctk", settings.getSyncKey());
    params.put("app_key", "YOUR_APP_KEY");
    params.put("device", settings.getSessionId());
    params.put("uid", settings.getSyncId());
    params.put("up", "ANDROID");
    HttpManager.addCommonParams(ApplicationManager.appContext, params);
    HttpManager.getInstance().postData(ApiUrls.logoutUrl, params);
    CalendarDbManager dbManager = CalendarDbManager.getInstance(context);
    // Event clearing and logo removal also read the sync id and user name, so they must stay above
    // the resets below.
    CommonUtils.clearUserEvents(dbManager, settings.getSyncId());
    // 清除用户的头像缓存
    ThirdPartyAuth thirdPartyAuth = new ThirdPartyAuth(context);
    thirdPartyAuth.deleteUserLogo(settings.getUserName(), settings.getSyncId());
    // The outgoing sync id and user name are copied into the extra token and device id before
    // their own fields are emptied.
    settings.setExtraToken(
        settings.getSyncId());
    settings.setDeviceId(settings
        .getUserName());
    settings.setSyncId("");
    settings.setSyncKey("");
    settings.setUserName("");
    settings.setPassword("");
    // Zeroing both sync times and clearing the last yun num and server tag make the next account's
    // sync start from empty state.
    settings.setLastSyncTime(0);
    settings.setLastFullSyncTime(0);
    settings.setLastYunNum("");
    settings.setNotifyEnabled(false);
    settings.setServerTag("");
    // 删除用户信息
    UserInfoPrefs userInfoPrefs = UserInfoPrefs.getInstance(context);
    userInfoPrefs.clear();
    CommonUtils.clearUserCache();
    CommonUtils.clearCaches(context);
    CalendarSettings calendarSettings = CalendarSettings.getInstance(context);
    if (!TextUtils.isEmpty(calendarSettings.getNotebookPassword())) {
      calendarSettings.setNotebookPassword("");
    }
    // 清空笔记本组
    dbManager.beginTransaction();
    try {
      dbManager.clearNoteBookGroups();
      dbManager.clearDelayedShares();
      dbManager.deleteNonDefaultEvents();
      dbManager.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      dbManager.endTransaction();
    }
    // 干掉缓存
    try {
      CacheDatabase cacheDb = CacheDatabase.getInstance(context);
      cacheDb.deleteHistory("msgList");
      cacheDb.deleteHistory("commentList");
      cacheDb.deleteHistory("task_bean");
      cacheDb.deleteHistory("sign_bean");
      cacheDb.deleteHistory("record_bean");
    } catch (Exception e) {
      e.printStackTrace();
    }
    ApplicationManager.getInstance().getLockScreenManager().clearPassword();
    // Subscribers on the default EventBus receive an ItemData built with 3 only after all local
    // state above is cleared.
    de.greenrobot.event.EventBus.getDefault().post(new ItemData(3));
  }

  /**
   * 检查用户登录状态，并返回登录成功或失败
   */
  public static int checkLoginStatus(Context context) {
    // Stays -1 when no re-login is tried or the task returns no bean; otherwise the trimmed status
    // string is parsed, so a non-numeric status throws NumberFormatException.
    int status = -1;
    SyncSettings settings = SyncSettings.getInstance(context);
    // Like logout, this copies the current sync id into the extra token before anything else.
    settings.setExtraToken(
        settings.getSyncId());
    // The stored user name serves both as the login type checked below and as the account name
    // passed to loginByAccount.
    String loginType = settings.getUserName();
    String phoneOrUrlToken = settings.getUserName();
    String password = settings.getPassword();
    // 3方登录
    if (!TextUtils.isEmpty(loginType)) {
      if (loginType.equals("1001") || loginType.equals("1002") || loginType.equals("1003") || loginType.equals("1004")) {
        return -1;
      }
      if (loginType.equals("1005")) {
        return -1;
      }
    } else {
      return -1;
    }
    SynLoginBean bean = loginByAccount(phoneOrUrlToken, password, context);
    if (bean != null) {
      status = Integer.valueOf(bean.status.trim());
    }
    return status;
  }

  /**
   * 显示重新登录对话框
   */
  public static void showReloginDialog(final Context context) {
    SyncSettings syncSettings = SyncSettings.getInstance(context);
    String loginType = syncSettings.getUserName();
    // Codes "1001" to "1004" switch the message to oauth_expired; any other stored name keeps
    // relogin_notice.
    String msg = context.getString(R.string.relogin_notice);
    if (loginType.equals("1001") || loginType.equals("1002") || loginType.equals("1003") || loginType.equals(
        "1004")) {
      msg = context.getString(R.string.oauth_expired);
    }
    ConfirmDialog confirmDialog = new ConfirmDialog(context);
    // The overlay window type must be set before show() for the dialog to use it.
    confirmDialog.getWindow().setType(SystemUtils.overlayWindowType());
    confirmDialog.setMessage(msg);
    confirmDialog.setNegativeButton(context.getString(R.string.notice_later), null);
    confirmDialog.setPositiveButton(context.getString(R.string.relogin), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(context, RegistAndLoginActivity.class);
        intent.putExtra("fromSynservice", true);
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an Activity;
        // the fromSynservice extra is set to true for RegistAndLoginActivity to read.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        CommonUtils.recordEvent(
            "relogin");
      }
    });
    confirmDialog.show();
  }
}
