/*
 * Runs the shared flow for every login variant. A subclass sets url and its inputs in its
 * constructor and supplies buildParams and saveUserInfo. login posts the parameters and parses the
 * reply into loginBean and userAccount. On success it saves the profile data, stores the sync
 * credentials and broadcasts the change. The fields are package-visible, so subclasses and
 * saveLoginInfo read and write the same state.
 */
package cn.ralvitor.ecalendar.sync.account.login;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.ValueHolder;
import cn.ralvitor.ecalendar.bean.SynLoginBean;
import cn.ralvitor.ecalendar.bean.UserAccountBean;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.push.PushHelper;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.sync.UserInfoPrefs;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.weather.cool.R;

import java.util.Hashtable;

public abstract class LoginTask {

    UserAccountBean userAccount;
    Context context;
    SyncSettings accountPrefs;
    UserInfoPrefs userInfoStore;
    //请求url
    String url = "";
    /**
     * Raw reply text, kept so that subclasses can parse it again in saveUserInfo.
     */
    String response;
    String account;
    String password;
    SynLoginBean loginBean;


    protected LoginTask(Context context) {
        this.userAccount = new UserAccountBean();
        this.loginBean = new SynLoginBean();
        this.context = context;
        accountPrefs = SyncSettings.getInstance(context);
        // accountPrefs holds the sync credentials written by saveLoginInfo, and userInfoStore
        // holds the profile fields written by some saveUserInfo overrides.
        userInfoStore = UserInfoPrefs.getInstance(context);

    }

    /**
     * 真正发起登陆的地方
     */
    private String sendRequest(String url, Hashtable<String, String> params) {
        return HttpManager
                .getInstance()
                .postData(url, params);
    }

    /**
     * 判断切换的是不是同一用户,同一用户
     *
     * @return true:同一用户
     */
    private boolean isCurrentUser(String response) {
        // Parses the reply again into a fresh bean and compares its uid with the stored sync id. A
        // nonempty uid against an empty stored id therefore counts as a different user.
        String currentUid = SyncSettings.getInstance(context).getSyncId();
        SynLoginBean bean = new SynLoginBean().StringToBean(response);
        return bean.uid.equals(currentUid);
    }

    public SynLoginBean login() {
        response = sendRequest(url, buildParams());
        if (!TextUtils.isEmpty(response)) {
            // Both beans are filled only when the reply is not empty, and userAccount also
            // receives the access token taken from loginBean.
            loginBean.StringToBean(response);
            userAccount.stringToBean(response, loginBean.acctk);
        }
        // Status 1000 takes the success path; any other status only shows the error message before
        // loginBean is returned.
        if (loginBean.status.equals("1000")) {// 返回结果成功
            // When the returned uid differs from the stored sync id, the old account is logged out
            // and a broadcast is sent before any of the new user's data is written.
            if (!isCurrentUser(response)) {
                //需要注销
                AccountHelper.logout(context);
                //退出成功广播
                BroadcastUtils.sendBroadcastAction(context, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA");
            }
            //保存用户字段
            saveUserInfo();

            //保存登陆信息
            saveLoginInfo();

            //发送相关广播
            notifyUserChanged();
        } else {
            showLoginError(loginBean.status);
        }

        return loginBean;
    }

    /**
     * 显示登录错误
     *
     * @param status 错误码
     */
    public void showLoginError(String status) {
        // The status code is not used here, so every failed login shows the same localized message
        // unless a subclass overrides this method.
        CommonUtils.showToast(context.getString(R.string.login_error));
    }

    /**
     * 构造发送参数
     */
    public abstract Hashtable<String, String> buildParams();

    /**
     * 保存用户信息
     */
    public abstract void saveUserInfo();

    /**
     * 发送有关广播
     */
    public void notifyUserChanged() {

        PushHelper.getInstance(context.getApplicationContext()).syncAliasIfStale();
        // 发送登陆了新用户的广播action
        BroadcastUtils.sendBroadcastAction(context, "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.USER.CHANGED");
        // 发送用户信息改变的广播
        BroadcastUtils.sendBroadcastAction(context, "cn.ralvitor.ecalendar.longshi_CN_ETOUCH_USERINFO_CHANGED");


    }

    /**
     * 保存登陆信息
     */
    public void saveLoginInfo() {
        // Order matters: the extra token set at the end of this method copies the sync id written
        // here.
        accountPrefs.setSyncId(loginBean.uid);
        accountPrefs.setSyncKey(loginBean.acctk);
        // 设置通知可见为true
        accountPrefs.setNotifyEnabled(true);
        // 密码
        if (this instanceof EtouchLoginTask) {
            accountPrefs.setPassword(password);
        }
        // 设置额外信息
        if (this instanceof SocialLoginTask) {
            // Social logins record the platform number as the extra info and as the user name
            // prefixed with 100, so snsType 5 gives extra info 5 and user name 1005. Every other
            // task records 0.
            accountPrefs.setExtraInfo(((SocialLoginTask) this).snsType + "");
            account = "100" + ((SocialLoginTask) this).snsType;
        } else {
            accountPrefs.setExtraInfo(0 + "");
        }
        // Token logins store an empty user name, replacing any account value.
        if (this instanceof TokenLoginTask) {
            account = "";
        }
        //设置用户名称
        accountPrefs.setUserName(account);

        if (!TextUtils.isEmpty(accountPrefs.getSyncId())) {
            accountPrefs.setExtraToken(accountPrefs.getSyncId());
        }
        //发送登录事件
        de.greenrobot.event.EventBus.getDefault().post(new ValueHolder(1001));
    }


}
