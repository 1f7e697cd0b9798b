/*
 * Second step of binding or changing a phone number: it shows the number passed in by the previous
 * screen, asks for the account password, and posts both with the verification code to the bind
 * endpoint. onCreate must read the intent extras before initViews, because initViews uses the
 * number and the mode flags to fill the text, the labels and bindType. When the password is valid
 * and the agreement is checked, onClick calls bindPhone. bindPhone sends the request on a worker
 * thread and reports each outcome to messageHandler as a numeric code, and the handler updates the
 * loading view and shows toasts on the main thread. On success the account fields are saved before
 * the success code is posted, so the next screen already sees the new values.
 */
package cn.ralvitor.ecalendar.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.UserAccountBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.libs.EcalendarLib;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.settings.UserInfoSettingsActivity;
import cn.weather.cool.R;


import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 *
 * 绑定手机号、修改手机号用同一个类实现
 *
 * isChangeMode 修改模式
 *
 * isBindMode 绑定模式
 *
 */
public class BindingPhoneSecondActivity extends EFragmentActivity implements View.OnClickListener {

    /**
     * Assigned to this instance in onCreate so other screens can reach it; cleared in onDestroy
     * if it still refers to this instance.
     */
    public static Activity currentActivity;//当前Activity实例

    /**
     * Filled once in initViews with the number taken from the "phone" extra.
     */
    private TextView phoneNumberText;//手机号码文本
    private EditText passwordInput;//密码输入框

    private LinearLayout rootLayout;//根布局
    private LinearLayout agreementLayout;//用户协议
    private CheckBox agreementCheckBox;//用户协议选中框
    private Button bindButton;//绑定用户
    private Button backButton;//返回
    private LoadingView loadingView;//加载框

    private TextView jumpText;//跳过按钮
    private LinearLayout jumpLayout;//跳过文本框
    private TextView titleText;//标题文字
    private TextView hintText;//文本提示内容

    private String phone = "";//手机号码
    /**
     * Read from the "yanzhengma" extra and sent unchanged as the request's "key" field.
     */
    private String verifyCode;//動態驗證碼
    /**
     * Sent to the server as the "type" field. initViews sets it to "replace" in
     * change mode; if both mode flags are true, bind mode is checked second and leaves it as
     * "bind".
     */
    private String bindType = "bind";//绑定模式，bind是绑定，replace是修改
    /**
     * Read from the "fromChange" extra; it picks the labels, the loading text and the screen that
     * follows success.
     */
    private boolean isChangeMode = false;//修改模式
    /**
     * Read from the "fromBind" extra; if neither flag is set, success only closes this screen and
     * the first bind screen.
     */
    private boolean isBindMode = false;//绑定模式

    /**
     * Supplies the acctk, uid and device values of the bind request.
     */
    private SyncSettings userSession;//用户信息工具类
    /**
     * Written only by saveAccountInfo after the server reports success.
     */
    UserInfoPrefs accountUpdater;//用户账户更新工具类
    private HttpManager requestHelper;//服務器请求类

    //消息更新頭
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // bindPhone sends these codes from a worker thread. Code 0 shows the loading view,
            // 1009 handles success, and 1001, 1002, 1005 and 1010 hide the loading view and show a
            // toast. Any other code is ignored.
            switch (msg.what) {
                case 0://开启加载框
                    // The loading text follows the mode, so the change flow never shows the
                    // binding text.
                    if (isChangeMode) {
                        loadingView.setText(getString(R.string.change_ing));
                    } else {
                        loadingView.setText(getString(R.string.binding_ing));
                    }
                    loadingView.setVisibility(View.VISIBLE);
                    break;
                case 1001://请求返回信息空白或无响应
                    loadingView.setVisibility(View.GONE);
                    CommonUtils.showToast(BindingPhoneSecondActivity.this, getString(R.string.checknet));
                    break;
                case 1002://绑定失败
                    loadingView.setVisibility(View.GONE);
                    CommonUtils.showToast(BindingPhoneSecondActivity.this, getString(R.string.binding_fail));
                    break;
                case 1005://手机号码已经被绑定
                    loadingView.setVisibility(View.GONE);
                    CommonUtils.showToast(BindingPhoneSecondActivity.this, getString(R.string.phone_has_binding));
                    break;
                case 1009://绑定成功
                    loadingView.setVisibility(View.GONE);
                    Intent intent;
                    // Change mode and bind mode both go to UserInfoSettingsActivity; only the flow
                    // with neither flag set skips navigation.
                    if (isChangeMode) {
                        intent = new Intent(BindingPhoneSecondActivity.this, UserInfoSettingsActivity.class);
                    } else if (isBindMode) {
                        intent = new Intent(BindingPhoneSecondActivity.this, UserInfoSettingsActivity.class);
                    } else {
                        // The first bind screen is closed only if its static reference is still
                        // set, then this screen closes, so the user lands on whatever was below
                        // both.
                        if (BindPhoneActivity.activeInstance != null) {
                            BindPhoneActivity.activeInstance.finish();
                        }
                        finish();
                        return;
                    }

                    // CLEAR_TOP removes the screens above an existing settings instance, including
                    // this one, and SINGLE_TOP reuses that instance instead of stacking a new
                    // copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    startActivity(intent);
                    break;
                case 1010://网络请求错误
                    loadingView.setVisibility(View.GONE);
                    CommonUtils.showToast(BindingPhoneSecondActivity.this, getString(R.string.server_error));
                    break;
            }
        }
    };

    //显示键盘
    private void showKeyboard(final View view) {
        // The view is made focusable and focused first, because showSoftInput works on the focused
        // view.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // The keyboard request waits 300 ms on a Timer thread so the window can attach first, and
        // the timer cancels itself after its single run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(view, 0);
                timer.cancel();
            }

        }, 300);
    }

    /**
     * Needs phone, isChangeMode and isBindMode to be set first, which onCreate does before calling
     * it.
     */
    private void initViews() {
        //页面控件初始化
        phoneNumberText = (TextView) findViewById(R.id.text_tel_number);
        phoneNumberText.setText(phone);
        passwordInput = (EditText) findViewById(R.id.et_pws);
        showKeyboard(passwordInput);
        rootLayout = (LinearLayout) findViewById(R.id.linearLayout_root);
        applyTheme(rootLayout);
        agreementLayout = (LinearLayout) findViewById(R.id.ll_xieyi);
        agreementCheckBox = (CheckBox) findViewById(R.id.checkBox_xieyi);
        bindButton = (Button) findViewById(R.id.btn_phone_bind);
        backButton = (Button) findViewById(R.id.btn_back);
        jumpText = (TextView) findViewById(R.id.tv_jump);
        jumpLayout = (LinearLayout) findViewById(R.id.ll_jump);
        titleText = (TextView) findViewById(R.id.text_title);
        hintText = (TextView) findViewById(R.id.text_hint);

        //如果是修改迈手机号操作
        if (isChangeMode) {
            jumpLayout.setVisibility(View.GONE);
            titleText.setText(getString(R.string.change_phone_number));
            hintText.setText(getString(R.string.change_hint));
            bindButton.setText(getString(R.string.btn_ok));
            bindType = "replace";
        }

        //如果是绑定操作
        if (isBindMode) {
            jumpLayout.setVisibility(View.GONE);
            titleText.setText(getString(R.string.bind_phone));
            hintText.setText(getString(R.string.binding_hint));
            bindButton.setText(getString(R.string.bind));
            bindType = "bind";
        }

        //添加点击事件
        jumpText.setOnClickListener(this);
        agreementLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        bindButton.setOnClickListener(this);

        loadingView = (LoadingView) findViewById(R.id.ll_progress);
        // Passing a null listener still marks the view clickable, so the visible loading view
        // takes taps meant for the controls beneath it.
        loadingView.setOnClickListener(null);
    }

    //保存用户账号信息
    public void saveAccountInfo(String response, String acctk) {
        UserAccountBean userAccountBean = new UserAccountBean();
        userAccountBean.stringToBean(response, acctk);

        accountUpdater.setPhone(userAccountBean.user_phone);
        accountUpdater.setEmail(userAccountBean.user_email);
        accountUpdater.setEmailVerified(userAccountBean.user_email_verified);
        accountUpdater.setMobileVerified(userAccountBean.mobile_phone_verified);
    }

    //绑定手机号
    public void bindPhone(final String phoneNumber, final String pwd, final String key, final String type) {
        new Thread() {
            public void run() {
                // Code 0 is posted first so the loading view appears before postData blocks this
                // thread.
                messageHandler.sendEmptyMessage(0);
                // Hashtable rejects null values, so the session values and the verification code
                // must all be non-null here.
                Hashtable<String, String> params = new Hashtable<String, String>();
                params.put("app_key", "YOUR_APP_KEY");
                params.put("acctk", userSession.getSyncKey());
                params.put("uid", userSession.getSyncId());
                params.put("up", "ANDROID");
                params.put("device", userSession.getSessionId());
                params.put("phone", phoneNumber);
                params.put("pwd", pwd);
                params.put("key", key);
                params.put("type", type);


                // Adds the shared request parameters to params before posting.
                HttpManager.addCommonParams(ApplicationManager.appContext, params);
                try {
                    // postData blocks until the server answers; it runs on this worker thread, not
                    // the main thread.
                    String response = requestHelper.postData(ApiUrls.bindPhoneUrl, params);
                    CommonUtils.log("d", "jdoe", response);
                    // A null or empty response becomes code 1001, the "check network" toast.
                    if (!TextUtils.isEmpty(response)) {
                        String status = "";
                        // A body that is not valid JSON throws into the catch block, which sends
                        // code 1010.
                        JSONObject object = new JSONObject(response);
                        // If "status" is missing it stays "", which matches neither branch and
                        // ends as code 1002.
                        if (object.has("status")) {
                            status = object.getString("status");
                        }
                        if (status.equals("1000")) { //绑定成功
                            // Saving comes before code 1009 so the account store already holds the
                            // new phone when the handler starts the settings screen.
                            saveAccountInfo(response, "");
                            Message msg = messageHandler.obtainMessage(1009);
                            messageHandler.sendMessage(msg);
                        } else if (status.equals("1005")) {  //已经被绑定
                            messageHandler.sendEmptyMessage(1005);
                        } else { //绑定失败
                            messageHandler.sendEmptyMessage(1002);
                        }
                    } else { //请求出错
                        messageHandler.sendEmptyMessage(1001);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    messageHandler.sendEmptyMessage(1010);
                }
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) { //点击返回按钮
            finish();
        } else if (v == bindButton) { //点击下一步按钮
            // The checks run in order: empty password, then password format, then the agreement
            // box. Only the first failure is reported.
            String password = passwordInput.getText()
                    .toString().trim();
            if (TextUtils.isEmpty(password)) {
                passwordInput.setError(CommonUtils.getErrorText(this, R.string.enter_psw_empty));
            } else if (!CommonUtils.isValidPassword(password)) {
                passwordInput.setError(Html.fromHtml("<font color=\"#000000\">" + getResources().getString(R.string.wrongPwd) + "</font>"));
                passwordInput.requestFocus();
            } else if (agreementCheckBox.isChecked()) {
                CommonUtils.log("d", "jdoe", phone + "<>" + bindType);
                // The trimmed password is passed through EcalendarLib's encryption before sending,
                // so the request carries the encrypted result and not the typed text.
                bindPhone(phone, EcalendarLib.getInstance().doTheEncrypt(passwordInput.getText().toString()
                        .trim(), 1), verifyCode, bindType);
            } else {
                CommonUtils.showToast(this, getString(R.string.login_agree_tip));
            }
        } else if (v == agreementLayout) { //点击《同意协议...》
            // Tapping anywhere on the agreement row flips the checkbox.
            if (agreementCheckBox.isChecked()) {
                agreementCheckBox.setChecked(false);
            } else {
                agreementCheckBox.setChecked(true);
            }
        } else if (v == jumpText) { //跳过手机绑定
            // Skipping opens BindingPhoneJumpActivity and leaves this screen on the back stack.
            Intent intent = new Intent(this, BindingPhoneJumpActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_phone_second);
        //初始化手机号，验证码
        phone = getIntent().getExtras().getString("phone");
        verifyCode = getIntent().getExtras().getString("yanzhengma");
        // Published so other screens can reach this instance; onDestroy clears it.
        currentActivity = this;
        //初始化用户信息工具类、服务器请求工具类
        userSession = SyncSettings.getInstance(getApplicationContext());
        accountUpdater = UserInfoPrefs.getInstance(getApplicationContext());
        requestHelper = HttpManager.getInstance();
        //初始化各情况的标记
        isChangeMode = getIntent().getExtras().getBoolean("fromChange", false);
        isBindMode = getIntent().getExtras().getBoolean("fromBind", false);

        initViews();
    }

    @Override
    protected void onDestroy() {
        // The field is cleared only if it still points here, so a newer instance that already
        // replaced it stays reachable.
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }
}
