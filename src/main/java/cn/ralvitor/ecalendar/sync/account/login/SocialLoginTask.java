/*
 * Logs in with a token from a third-party platform. buildParams maps the platform number to its
 * snstype name and sends it with the token, the name and the device details. After a successful
 * login, saveUserInfo parses the reply again into a local bean and writes its fields to the shared
 * userInfoStore. LoginTask.saveLoginInfo reads snsType from this class to build the stored user
 * name and extra info.
 */
package cn.ralvitor.ecalendar.sync.account.login;

import android.content.Context;

import cn.ralvitor.ecalendar.bean.UserAccountBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;

import java.util.Hashtable;

/**
 * 社交平台登录,只不过封装在了此类
 */
public class SocialLoginTask extends LoginTask {
    /**
     * Platform number that selects the snstype name; LoginTask also reads it directly.
     */
    int snsType;//渠道
    String loginToken, loginName;

    /***
     * 实例化登录
     *
     * @param snsType    渠道
     * @param loginToken 登录Token
     * @param loginName  登录用户名
     */
    public SocialLoginTask(int snsType, String loginToken, String loginName, Context context) {
        super(context);
        this.snsType = snsType;
        this.loginToken = loginToken;
        this.loginName = loginName;
        this.url = ApiUrls.oauthLoginUrl;
    }


    @Override
    public Hashtable<String, String> buildParams() {
        Hashtable<String, String> params = new Hashtable<>();
        // Numbers 1 through 5 each select one platform name. Any other value sends no snstype at
        // all, so 0 posts only the token, the name and the device fields.
        switch (snsType) {
            case 1:
                params.put("snstype", "SINA_WB");
                break;
            case 2:
                params.put("snstype", "QQ");
                break;
            case 3:
                params.put("snstype", "RENREN");
                break;
            case 4:
                params.put("snstype", "BAIDU");
                break;
            case 5:
                params.put("snstype", "WEIXIN");
                break;
            default:
                break;
        }
        params.put("loginToken", loginToken);
        params.put("loginName", loginName);
        params.put("up", "ANDROID");
        // Asks for profile data in the reply, which saveUserInfo then parses.
        params.put("req_user_info", "1");
        params.put("device", CommonUtils.getDeviceInfo(context));
        params.put("app_key", "YOUR_APP_KEY");
        // The shared parameters are added with the application context rather than the task's own
        // context.
        HttpManager.addCommonParams(ApplicationManager.appContext, params);
        return params;
    }

    @Override
    public void saveUserInfo() {
        userInfoStore.setAcctk(loginBean.acctk);
        userInfoStore.setUid(loginBean.uid);

        // A fresh bean is parsed from the stored response with the access token, instead of
        // reusing the userAccount that login already filled.
        UserAccountBean userAccountBean = new UserAccountBean();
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
