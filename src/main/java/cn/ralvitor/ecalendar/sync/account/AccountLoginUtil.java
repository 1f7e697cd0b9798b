package cn.ralvitor.ecalendar.sync.account;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.sync.SyncSettings;

public class AccountLoginUtil {

  /**
   * 是否已登录: a login stores the server's uid as the sync id, and logout blanks it.
   */
  public static boolean isLoggedIn(Context context) {
    return !TextUtils.isEmpty(SyncSettings.getInstance(context).getSyncId());
  }
}
