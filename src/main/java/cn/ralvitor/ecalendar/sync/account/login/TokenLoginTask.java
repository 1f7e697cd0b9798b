/*
 * Logs in with a third-party login token. buildParams sends the token, the device details, a
 * hashed device id and, when it can be read, the distribution channel. After a successful login,
 * saveUserInfo parses the reply again into a local bean and copies its fields to userInfoStore.
 * LoginTask.saveLoginInfo stores an empty user name for this subclass.
 */
package cn.ralvitor.ecalendar.sync.account.login;

import android.content.Context;

import cn.ralvitor.ecalendar.bean.UserAccountBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.channel.AppInfo;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;

import java.util.Hashtable;

/**
 * 第三方token登录
 */
public class TokenLoginTask extends LoginTask {

    private String loginToken = "";

    public TokenLoginTask(Context context, String loginToken) {
        super(context);
        this.loginToken = loginToken;
        this.url = ApiUrls.thirdLoginUrl;
    }


    @Override
    public Hashtable<String, String> buildParams() {
        Hashtable<String, String> params = new Hashtable<>();
        params.put("app_key", "YOUR_APP_KEY");
        params.put("up", "ANDROID");
        params.put("device", CommonUtils.getDeviceInfo(context));
        params.put("login_token", loginToken);
        // IMEI, MAC address and IMSI are joined in that order with no separator, so the same three
        // values always give the same hashed devid.
        String deviceKey = CalendarSettings.getInstance(context).getImei() + CalendarSettings.getInstance(context).getMacAddress() + CalendarSettings.getInstance(context).getImsi();

        // The MD5 hex digest of the joined bytes becomes the devid parameter.
        String uniId = CommonUtils.md5Hex(deviceKey.getBytes());
        params.put("devid", uniId);
        // Any failure while reading the channel only leaves channel out, and the request still
        // goes ahead.
        try {
            String channel = AppInfo.getChannel(context);
            params.put("channel", channel);
        } catch (Exception e) {
            // 获取渠道失败时不带channel参数
        }
        HttpManager.addCommonParams(ApplicationManager.appContext, params);
        return params;
    }

    @Override
    public void saveUserInfo() {
        userInfoStore.setAcctk(loginBean.acctk);
        userInfoStore.setUid(loginBean.uid);

        //解析response
        UserAccountBean userAccountBean = new UserAccountBean();
        // The reply is parsed again into a fresh bean with the access token, separately from
        // userAccount.
        userAccountBean.stringToBean(response, loginBean.acctk);

        userInfoStore.setPhone(userAccountBean.user_phone);

        userInfoStore.setSex(userAccountBean.user_sex);
        userInfoStore.setEmail(userAccountBean.user_email);
        userInfoStore.setNick(userAccountBean.user_nick);
        userInfoStore.setLogo(userAccountBean.user_logo);
        userInfoStore.setBirth(userAccountBean.user_birth);
        userInfoStore.setAddress(userAccountBean.user_address);
        userInfoStore.setEmailVerified(userAccountBean.user_email_verified);
        userInfoStore.setMobileVerified(userAccountBean.mobile_phone_verified);

    }
}
