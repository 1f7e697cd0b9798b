/*
 * Logs in with a phone number and a ticket instead of a password. buildParams sends them as plain
 * form fields together with the device details and the shared HTTP parameters. After a successful
 * login, saveUserInfo copies the token, uid and profile fields into a new UserInfoPrefs.
 */
package cn.ralvitor.ecalendar.sync.account.login;

import android.content.Context;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.sync.UserInfoPrefs;

import java.util.Hashtable;

/**
 * 手机验证码登录
 */
public class PhoneLoginTask extends LoginTask {
    /**
     * Sent as the ticket parameter; nothing else in this class reads it.
     */
    private String ticket = "";

    public PhoneLoginTask(String account, String ticket, Context context) {
        super(context);
        this.account = account;
        this.ticket = ticket;
        // The phone number is also kept in account, which saveLoginInfo later stores as the user
        // name.
        url = ApiUrls.verifyCodeLoginUrl;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Hashtable<String, String> buildParams() {

        Hashtable<String, String> params = new Hashtable<>();
        params.put("phone", account);
        params.put("ticket", ticket);
        params.put("app_key", "YOUR_APP_KEY");
        params.put("up", "ANDROID");
        params.put("device", CommonUtils.getDeviceInfo(context));
        HttpManager.addCommonParams(context, params);

        return params;
    }


    @Override
    public void saveUserInfo() {
        UserInfoPrefs userInfo = new UserInfoPrefs(context);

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
