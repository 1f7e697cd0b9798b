/*
 * Logs in with an account and password. buildParams packs the credentials and device details into
 * a JSON object, encrypts it into the single x parameter and adds the shared HTTP parameters.
 * After a successful LoginTask.login, saveUserInfo copies the parsed token, uid and profile fields
 * into a new UserInfoPrefs.
 */
package cn.ralvitor.ecalendar.sync.account.login;

import android.content.Context;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.libs.EcalendarLib;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.sync.UserInfoPrefs;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号密码登录
 */

public class EtouchLoginTask extends LoginTask {

    /**
     * The password kept here is stored later by saveLoginInfo, which does so only for this
     * subclass.
     */
    public EtouchLoginTask(String account, String password, Context context) {
        super(context);
        this.account = account;
        this.password = password;
        this.url = ApiUrls.loginUrl;
    }


    @Override
    public Hashtable<String, String> buildParams() {
        //构造json
        JSONObject jsonObject = new JSONObject();
        Hashtable<String, String> params = new Hashtable<>();
        params.put("app_key", "YOUR_APP_KEY");
        try {

            jsonObject.put("3", "ANDROID");
            jsonObject.put("4", CommonUtils.getDeviceInfo(context));
            jsonObject.put("5", "YOUR_APP_SIGN");
            // The account goes under key 1 and the password under key 2. If any put throws, the
            // exception is only printed, and the JSON built so far is still encrypted below.
            jsonObject.put("1", account);
            jsonObject.put("2", password);
            jsonObject.put("6", "ETOUCH");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("x", EcalendarLib.getInstance().doTheEncrypt(jsonObject.toString(), 1));

        HttpManager.addCommonParams(context, params);
        return params;
    }

    @Override
    public void saveUserInfo() {

        UserInfoPrefs userInfo = new UserInfoPrefs(context);

        // Token and uid come from loginBean, while the other profile fields come from userAccount;
        // login fills both from the same response.
        userInfo.setAcctk(loginBean.acctk);
        userInfo.setUid(loginBean.uid);

        userInfo.setPhone(userAccount.user_phone);
        userInfo.setSex(userAccount.user_sex);
        userInfo.setEmail(userAccount.user_email);
        userInfo.setNick(userAccount.user_nick);
        userInfo.setLogo(userAccount.user_logo);
        userInfo.setBirth(userAccount.user_birth);
        userInfo.setAddress(userAccount.user_address);
        userInfo.setEmailVerified(userAccount.user_email_verified);
        userInfo.setMobileVerified(userAccount.mobile_phone_verified);

    }

}
