/*
 * Email registration screen: it checks the typed email and password, registers the account on a
 * worker thread through AccountHelper, and, if the server says the name exists, offers to log in
 * with the same details. onCreate fills the email field with a cached account from SyncSettings
 * or, if there is none, with the first Google or email account on the device. Each worker thread
 * stores its result in the shared loginResult field before posting message 4 (register) or 5
 * (login), and the handler reads that field on the main thread. The text watchers also go through
 * the handler to show or hide the clear buttons. Back, the old-user link and the system back key
 * all open RegistAndLoginActivity and finish this screen.
 */
package cn.ralvitor.ecalendar.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.SynLoginBean;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.EmailAutoCompleteTextView;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.weather.cool.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 邮箱注册页
 */
public class EmailRegistActivity extends EFragmentActivity.EFragmentWrapper implements View.OnClickListener {
    private Button backButton;//返回按钮
    private Button registButton;//注册按钮
    private EditText passwordInput;//密码输入框
    private EmailAutoCompleteTextView emailInput;//邮箱输入框
    private TextView phoneRegistText;//手机注册文本
    private TextView titleText;// 标题栏
    private ImageView clearNameButton;//清楚邮箱text的按钮
    private ImageView clearPasswordButton;//清楚密码text的按钮
    private TextView oldUserLoginText;//已有账号，前去登录

    /**
     * Set by the register and login worker threads and read by handler cases 4 and 5. It must be
     * assigned before the matching message is sent.
     */
    private SynLoginBean loginResult;//注册或登录的结果
    private SyncSettings userSession;//用户信息缓存类
    /**
     * Comes from userSession.getDeviceId; the four codes checked in onCreate count as no cached
     * account.
     */
    private String cachedAccount;//缓存用户
    //对话框
    private ConfirmDialog dialog;
    private ViewGroup rootView;//根布局

    /**
     * Holds the prefilled address until the register button overwrites it with the typed, trimmed
     * email. The login offered by the dialog uses it.
     */
    private String accountName;//帳號
    private String password;//密碼
    private LoadingView loadingView;//加载框

    //消息頭
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Code 0 shows the loading view with optional text, 1 hides it, 4 and 5 handle the
            // register and login results, 6 to 9 toggle the clear buttons, and 10 sends three
            // user-changed broadcasts.
            switch (msg.what) {
                case 0://开启加载框
                    loadingView.setVisibility(View.VISIBLE);
                    // When no "text" extra is set, the loading view keeps its previous label.
                    String text = msg.getData().getString("text");
                    if (!TextUtils.isEmpty(text)) {
                        loadingView.setText(text);
                    }
                    break;
                case 1://关闭加载框
                    hideLoading();
                    break;
                case 4:////注册后，显示是否登陆帳號dialog對話框
                    hideLoading();
                    // Status "1000" means success and closes the screen. "1005" means the name is
                    // taken and opens the login offer.
                    if (loginResult.status.equals("1000")) { //注册成功
                        finish();
                    } else if (loginResult.status.equals("1005")) { //用户名已存在
                        // If the offer is already on screen, a repeated result does not stack a
                        // second dialog.
                        if (dialog != null && dialog.isShowing()) {
                            return;
                        }
                        if (dialog == null) {
                            dialog = new ConfirmDialog(EmailRegistActivity.this);
                        }
                        dialog.setTitle(getResources()
                                .getString(R.string.notice));
                        dialog.setMessage(getResources()
                                .getString(R.string.register_already_exists_username));
                        dialog.setPositiveButton(getResources().getString(
                                R.string.manager_continue), new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The login uses accountName and password as they are when the
                                // button is tapped, which is the pair just used to register.
                                loginAccount(EmailRegistActivity.this,
                                        accountName, password);
                            }
                        });
                        dialog.setNegativeButton(getResources().getString(
                                R.string.btn_cancel), null);
                        dialog.show();
                    } else { //注册失败
                        // Only an empty status or "1002" shows a toast; any other failure status
                        // leaves the user with no message.
                        if (TextUtils.isEmpty(loginResult.status)) { //状态为空
                            CommonUtils.showToast(EmailRegistActivity.this, getString(R.string.registerFailed));
                        } else if (loginResult.status.equals("1002")) { //用户名或密码格式错误
                            CommonUtils.showToast(EmailRegistActivity.this, getString(R.string.login_userName_or_pwd_format_err));
                        }
                    }
                    break;
                case 5://登录后刷新
                    hideLoading();
                    if (loginResult.status.equals("1000")) {
                        finish();
                    } else if (loginResult.status.equals("1005")) { //用户名或密码错误
                        // Wrong credentials clear the password and move focus there for a retry;
                        // the email is kept.
                        passwordInput.setText("");
                        passwordInput.requestFocus();
                        CommonUtils.showToast(EmailRegistActivity.this, R.string.login_userName_or_pwd_err);
                    } else {
                        // Any other non-success status shows nothing; only an empty status shows
                        // the connection toast.
                        if (TextUtils.isEmpty(loginResult.status)) { //状态为空
                            CommonUtils.showToast(EmailRegistActivity.this, R.string.connectServerFailed);
                        }
                    }
                    break;
                case 6://显示清楚邮箱text的按钮
                    clearNameButton.setVisibility(View.VISIBLE);
                    break;
                case 7://取消邮箱按钮
                    // INVISIBLE keeps the button's space in the row, and focus goes back to the
                    // emptied field.
                    clearNameButton.setVisibility(View.INVISIBLE);
                    emailInput.requestFocus();
                    break;
                case 8://显示清楚密碼按钮
                    clearPasswordButton.setVisibility(View.VISIBLE);
                    break;
                case 9://取消密碼按钮
                    clearPasswordButton.setVisibility(View.INVISIBLE);
                    passwordInput.requestFocus();
                    break;
                case 10://发送个人用户信息变更广播
                    BroadcastUtils.sendBroadcastAction(EmailRegistActivity.this, "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.USER.CHANGED");
                    BroadcastUtils.sendBroadcastAction(EmailRegistActivity.this, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA");
                    BroadcastUtils.sendBroadcastAction(EmailRegistActivity.this, "cn.ralvitor.ecalendar.longshi_CN_ETOUCH_USERINFO_CHANGED");
                    break;
            }
        }

        ;
    };

    //注册请求
    private void registAccount(final Context context, final String username,
                               final String pwd) {
        // With no network, the method shows a toast and returns before any thread or loading view
        // is started.
        if (!CommonUtils.isNetworkAvailable(context)) {
            CommonUtils.showToast(context, R.string.connectServerFailed);
            return;
        }
        new Thread() {
            public void run() {
                // The loading label travels in the message's data Bundle, and case 0 reads it as
                // "text".
                Message msg = messageHandler.obtainMessage(0);
                msg.getData().putString("text", getString(R.string.regis_ing_text));
                messageHandler.sendMessage(msg);
                // A blocking call on this worker thread; its result is published through
                // loginResult before message 4.
                loginResult = AccountHelper.registerAccount(username, pwd, context);
                messageHandler.sendEmptyMessage(4);
            }
        }.start();
    }

    //显示键盘
    private void showKeyboard(final View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(view, 0);
                timer.cancel();
            }

        }, 300);
    }

    //判断输入密码是否符合要求：6-20位非空白字符
    private boolean isValidPassword(String pwd) {
        // matches() tests the whole string, so the password needs 6 to 20 characters with no
        // whitespace: "abcdef" passes, while "abc 123" and "abc12" fail.
        String pwdRegex = "(\\S){6,20}";
        Pattern pattern = Pattern.compile(pwdRegex);
        Matcher matcher = pattern.matcher(pwd);
        return matcher.matches();
    }

    /**
     * 登陆帳號
     *
     * @param context
     * @param username
     * @param pwd
     */
    private void loginAccount(final Context context, final String username,
                              final String pwd) {
        // Same order as registAccount: network check, then loading text, then the blocking call,
        // then the result code, here 5.
        if (!CommonUtils.isNetworkAvailable(EmailRegistActivity.this)) {
            CommonUtils.showToast(EmailRegistActivity.this, R.string.connectServerFailed);
            return;
        }

        new Thread() {
            public void run() {
                Message msg = messageHandler.obtainMessage(0);
                msg.getData().putString("text", getString(R.string.login_ing_text));
                messageHandler.sendMessage(msg);
                loginResult = AccountHelper.loginByAccount(username, pwd,
                        context);
                messageHandler.sendEmptyMessage(5);
            }
        }.start();
    }

    //页面初始化
    private void initViews() {
        rootView = (ViewGroup) findViewById(R.id.ll_root);
        loadingView = (LoadingView) findViewById(R.id.ll_progress);
        // A null listener still makes the view clickable, so the visible loading view blocks taps
        // on the form beneath it.
        loadingView.setOnClickListener(null);
        titleText = (TextView) findViewById(R.id.tv_title);
        phoneRegistText = (TextView) findViewById(R.id.tv_phone_regist);
        passwordInput = (EditText) findViewById(R.id.edt_password);
        emailInput = (EmailAutoCompleteTextView) findViewById(R.id.autocompletetv_account);
        backButton = (Button) findViewById(R.id.btn_back);
        registButton = (Button) findViewById(R.id.btn_regist);
        clearNameButton = (ImageView) findViewById(R.id.iv_clear_name);
        clearPasswordButton = (ImageView) findViewById(R.id.iv_clear_psw);
        oldUserLoginText = (TextView) findViewById(R.id.text_old_user_login);
        oldUserLoginText.setOnClickListener(this);

        //邮箱输入框光标监听
        emailInput.addTextChangedListener(emailWatcher);
        //密碼输入框光标监听
        passwordInput.addTextChangedListener(passwordWatcher);
        registButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        clearNameButton.setOnClickListener(this);
        clearPasswordButton.setOnClickListener(this);
        phoneRegistText.setOnClickListener(this);
        titleText.setText(getResources().getString(R.string.login_activity_5));
        registButton.setVisibility(View.VISIBLE);

        // The keyboard request runs 300 ms later on a Timer thread, after the focus set in
        // showKeyboard.
        showKeyboard(emailInput);

        emailInput.setupSuggestions();

        // The clear button starts hidden for an empty field; from then on emailWatcher controls it
        // through codes 6 and 7.
        if (TextUtils.isEmpty(emailInput.getText().toString())) {
            clearNameButton.setVisibility(View.GONE);
        }
    }

    //隐藏加载框
    private void hideLoading() {
        // INVISIBLE rather than GONE keeps the loading view's space in the layout.
        if (loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 根据帳號管理框架获取附近绑定到设备Gmail或者Emai帐户信息。
     */
    private void loadDeviceAccount() {
        // Accounts are checked in the order AccountManager returns them. The first one of type
        // com.google or com.android.email sets accountName, and if none matches, accountName is
        // left as it was.
        AccountManager accManager = AccountManager.get(getApplicationContext());
        Account[] accounts = accManager.getAccounts();
        if (accounts != null && accounts.length > 0) {
            Account curAccount = null;
            for (int i = 0; i < accounts.length; ++i) {
                if ("com.google".equals(accounts[i].type)) {
                    curAccount = accounts[i];
                } else if ("com.android.email".equals(accounts[i].type)) {
                    curAccount = accounts[i];
                } else {
                    continue;
                }

                accountName = curAccount.name;
                return;
            }
        }
    }

    /**
     * 隐藏键盘
     */
    @Override
    protected void onBeforeFinish() {
        // Any view's window token will do here, because the keyboard belongs to the whole window.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        super.onBeforeFinish();
    }

    //开启邮箱自动补齐功能
    public void startAccountSuggestions() {
        // Attached in onResume and detached in onPause.
        emailInput.attachTextWatcher();
    }

    //关闭邮箱自动补齐功能
    public void stopAccountSuggestions() {
        // Paired with startAccountSuggestions; onPause detaches the watcher so suggestions run
        // only while the screen is resumed.
        emailInput.detachTextWatcher();
    }

    //点击事件
    @Override
    public void onClick(View v) {
        if (v == backButton) {
            //隐藏键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
            startActivity(new Intent(this, RegistAndLoginActivity.class));
            finish();
        } else if (v == registButton) {
            //隐藏键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
            // Both fields are trimmed. The checks run in this order: empty email, email format,
            // empty password, password format. The first failing field gets the error and the
            // focus.
            password = passwordInput.getText()
                    .toString().trim();

            accountName = emailInput.getText().toString()
                    .trim();
            if (TextUtils.isEmpty(accountName)) {
                emailInput.setError(Html.fromHtml("<font color=\"#000000\">"
                        + getResources().getString(R.string.canNotNull) + "</font>"));
                emailInput.requestFocus();
            } else if (!CommonUtils.isEmailValid(accountName)) {
                emailInput.setError(Html.fromHtml("<font color=\"#000000\">"
                        + getResources().getString(R.string.wrongEmailAddress) + "</font>"));
                emailInput.requestFocus();
            } else if (password.equals("")) {
                passwordInput.setError(Html.fromHtml("<font color=\"#000000\">"
                        + getResources().getString(R.string.canNotNull) + "</font>"));
                passwordInput.requestFocus();
            } else if (!isValidPassword(password)) {
                passwordInput.setError(Html.fromHtml("<font color=\"#000000\">"
                        + getResources().getString(R.string.wrongPwd) + "</font>"));
                passwordInput.requestFocus();
            } else {
                // Registration starts only after every check passes, and the application context
                // is passed to the worker thread and AccountHelper.
                registAccount(getApplicationContext(), accountName,
                        password);
            }
        } else if (v == clearNameButton) {
            emailInput.setText("");
        } else if (v == clearPasswordButton) {
            passwordInput.setText("");
        } else if (v == phoneRegistText) {
            // Switching to phone registration also finishes this screen, so back does not return
            // here.
            startActivity(new Intent(this, PhoneRegistActivity.class));
            finish();
        } else if (v == oldUserLoginText) {
            startActivity(new Intent(this, RegistAndLoginActivity.class));
            finish();
        }
    }

    //activity初始化
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_regist_activity);

        userSession = SyncSettings.getInstance(getApplicationContext());
        cachedAccount = userSession.getDeviceId();
        // Any of these four codes is treated as no cached account, so the device account lookup
        // runs instead.
        if (cachedAccount.equals("1001") || cachedAccount.equals("1002") || cachedAccount.equals("1003") || cachedAccount.equals("1004")) {
            cachedAccount = "";
        }

        // A cached account takes priority, and the device accounts are read only when it is empty.
        if (!TextUtils.isEmpty(cachedAccount)) {
            this.accountName = cachedAccount;
        } else {
            loadDeviceAccount();// 尝试读取系统邮箱信息
        }

        initViews();
        // Must run after initViews, which looks up emailInput. setText also fires emailWatcher,
        // which shows the clear button.
        if (!TextUtils.isEmpty(accountName)) {
            emailInput.setText(accountName);
        }
        // The theme is applied last, after every view has been looked up and filled.
        applyTheme(rootView);
    }

    //键盘点击事件监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the login screen and finishes, then still passes the key to super, so the
        // default back handling also runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, RegistAndLoginActivity.class));
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    // 邮箱输入框光标监听
    TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable text) {
            // The watcher only posts a code, and the handler changes the button's visibility.
            if (!TextUtils.isEmpty(text)) { //显示清楚按钮
                messageHandler.sendEmptyMessage(6);
            } else { //取消清楚按钮
                messageHandler.sendEmptyMessage(7);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };

    // 密碼输入框光标监听
    TextWatcher passwordWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable text) {
            // Same pattern as emailWatcher, using codes 8 and 9 for the password's clear button.
            if (!TextUtils.isEmpty(text)) { //显示清楚按钮
                messageHandler.sendEmptyMessage(8);
            } else { //取消清楚按钮
                messageHandler.sendEmptyMessage(9);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

    };

    @Override
    protected void onResume() {
        super.onResume();
        // Suggestions are attached on every resume, including the first one after onCreate.
        startAccountSuggestions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAccountSuggestions();
    }
}
