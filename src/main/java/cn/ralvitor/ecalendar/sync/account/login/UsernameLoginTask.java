/*
 * Builds a username-and-password request that is posted to ApiUrls.registerUrl. buildParams
 * derives a session id from the device model and IMEI and stores it in SyncSettings. It then packs
 * the credentials, the session id and the PUBLISHER metadata into JSON, encrypts that into the x
 * parameter and adds the shared HTTP parameters. After a successful login, saveUserInfo derives a
 * nickname from the account and copies the uid, token and profile fields from userAccount into
 * userInfoStore.
 */
package cn.ralvitor.ecalendar.sync.account.login;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.libs.EcalendarLib;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.sync.SyncSettings;

import java.util.Hashtable;

import org.json.JSONObject;

public class UsernameLoginTask extends LoginTask {
    public UsernameLoginTask(String account, String password, Context context) {
        super(context);
        this.url = ApiUrls.registerUrl;
        this.password = password;
        this.account = account;


    }


    @Override
    public Hashtable<String, String> buildParams() {
        Hashtable<String, String> params = new Hashtable<>();
        params.put("app_key", "YOUR_APP_KEY");

        JSONObject postParams = new JSONObject();
        SyncSettings syncSettings = SyncSettings.getInstance(context);
        // x参数用的IMEI
        String device_type = android.os.Build.MODEL;// 获取机型
        String imei = CalendarSettings.getInstance(context.getApplicationContext()).getImei();// 获取IMEI
        // Spaces are removed from the model before the IMEI is appended, so model A B with IMEI
        // 123 gives session id AB123. The id is saved first and then read back for key 5.
        syncSettings.setSessionId(device_type.replace(" ", "") + imei);// 将sessionId保存到本地
        try {
            postParams.put("1", account);
            postParams.put("2", password);
            // Key 3 repeats the account only when CommonUtils.isPhoneNumber accepts it; otherwise
            // it is empty.
            postParams.put("3", CommonUtils.isPhoneNumber(account) ? account : "");
            postParams.put("4", "ANDROID");
            postParams.put("5", syncSettings.getSessionId());
            postParams.put("6", "YOUR_APP_SIGN");
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Reads the PUBLISHER value from the manifest metadata. Any exception here, including
            // a missing key, skips the x parameter, because the put below sits in the same try
            // block.
            postParams.put("7", appInfo.metaData.get("PUBLISHER").toString());

            String encrypted = EcalendarLib.getInstance().doTheEncrypt(
                    postParams.toString(), 1);
            params.put("x", encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpManager.addCommonParams(ApplicationManager.appContext, params);
        return params;
    }


    @Override
    public void saveUserInfo() {
        // The nickname is the text before the first @, so abc@def gives abc; an account without @
        // is used whole.
        String nick = account.contains("@") ? account.split("@")[0]
                : account;
        userInfoStore.setNick(nick);
        // Uid and token come from userAccount here, not from loginBean as in the other subclasses.
        userInfoStore.setUid(userAccount.user_uid);
        userInfoStore.setAcctk(userAccount.user_acctk);
        userInfoStore.setPhone(userAccount.user_phone);
        userInfoStore.setSex(userAccount.user_sex);
        userInfoStore.setEmail(userAccount.user_email);
        userInfoStore.setLogo(userAccount.user_logo);
        userInfoStore.setBirth(userAccount.user_birth);
        userInfoStore.setAddress(userAccount.user_address);
        userInfoStore.setEmailVerified(userAccount.user_email_verified);
        userInfoStore.setMobileVerified(userAccount.mobile_phone_verified);
    }
}
