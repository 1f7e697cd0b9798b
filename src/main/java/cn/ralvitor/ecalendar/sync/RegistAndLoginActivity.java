/*
 * Runs the sign-in screen: it takes an account and password or starts an OAuth, SMS or WeChat
 * login, runs the network login on a worker thread and handles the result on the UI thread. Each
 * background step reports back through numbered messages to the single handler field. The handler
 * shows or hides the loading view, toggles the clear icons and turns the shared loginResult into
 * an activity result. Third-party flows leave through startActivityForResult and return through
 * onActivityResult, where the request code picks the token source. The WeChat flow instead resumes
 * in onResume through the static wxAuthPending flag, and password and OAuth logins first require
 * the protocol checkbox.
 */
package cn.ralvitor.ecalendar.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.event.EventDispatcher;
import cn.ralvitor.ecalendar.event.EventMessage;
import cn.ralvitor.ecalendar.event.LoginRouteHandler;
import cn.ralvitor.ecalendar.bean.SynLoginBean;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.EmailAutoCompleteTextView;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.SpannableStringUtils;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.settings.UserProtocolActivity;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.ralvitor.ecalendar.sync.account.OauthManagerActivity;
import cn.ralvitor.ecalendar.sync.account.ThirdPartyAuth;
import cn.ralvitor.ecalendar.sync.oauth.QQOAuth;
import cn.weather.cool.R;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

/**
 * Login screen activity; it is its own click listener, and onClick tells the source widgets apart
 * by reference.
 */
@SuppressLint("NewApi")
@TargetApi(5)
public class RegistAndLoginActivity extends EFragmentActivity.EFragmentWrapper implements View.OnClickListener {
    /**
     * Holds the running instance from onCreate until onDestroy, and is null outside that span.
     */
    public static Activity activeInstance = null;
    private ViewGroup rootLayout;
    private LoadingView loadingView;
    private TextView titleText;
    private TextView reloginNoticeText;
    private TextView reloginText;
    private EditText passwordEdit;
    private EmailAutoCompleteTextView accountEdit;
    private Button loginButton;
    private Button backButton;

    private Button tencentLoginButton;
    private Button sinaLoginButton;
    private Button renrenLoginButton;
    private Button baiduLoginButton;
    private Button weixinLoginButton;
    private TextView smsLoginText;

    private TextView registerText;
    private TextView forgetPasswordText;
    private ImageView clearNameIcon, clearPasswordIcon;
    private AppCompatCheckBox protocolCheckBox;
    private TextView protocolText;
    
    /**
     * username and password keep the last values typed before a password login, so the status
     * "1005" dialog in handler message 4 can retry with them; savedUsername is only a scratch
     * value for onCreate.
     */
    private String username, password, savedUsername;
    private SyncSettings syncSettings;
    private CalendarPreferences settings;
    /**
     * Static so it survives leaving this activity; onResume calls loginWithWeixinTokens while it
     * is true, and every WeChat path (onCreate, loginWithWeixinTokens, the app-not-installed
     * branch) resets it to false.
     */
    public static boolean wxAuthPending;

    /**
     * The three flags below come from launch intent extras and are fixed after onCreate.
     * fromSyncService switches the form to relogin mode, and fromUnlockGesturePwd hides register
     * and forget-password and returns the uid as an intent extra.
     */
    private boolean fromSyncService = false;
    private boolean fromPwdLogin = false;
    private boolean fromUnlockGesturePwd = false;
    private ConfirmDialog noticeDialog;
    /**
     * Written by the login worker threads just before they post their result message; the handler
     * then reads it on the UI thread, so it always reflects the most recent request.
     */
    private SynLoginBean loginResult;
    private ThirdPartyAuth oauthHelper = null;
    private TextView syncLoginText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.registe_and_login_activity);
        // activeInstance is assigned before anything else can fail, so the static handle exists
        // even while the views are still being bound.
        activeInstance = this;
        
        syncSettings = SyncSettings.getInstance(this.getApplicationContext());
        settings = CalendarPreferences.getInstance(getApplicationContext());
        
        fromSyncService = getIntent().getBooleanExtra("fromSynservice", false);
        fromPwdLogin = getIntent().getBooleanExtra("isFromPwdLogin", false);
        fromUnlockGesturePwd = getIntent().getBooleanExtra("fromUnlockGesturePwd", false);
        // The values 1001 to 1005 tested below are the same codes showLastLoginType maps to
        // third-party token keys. They are blanked here so such a code is never pre-filled as an
        // account name.
        savedUsername = syncSettings.getDeviceId();
        if (savedUsername.equals("1001") || savedUsername.equals("1002") || savedUsername.equals("1003")
                || savedUsername.equals("1004") || savedUsername.equals("1005")) {
            savedUsername = "";
        }
        // With no usable saved id, the first matching device account is tried instead; username
        // may stay null, which initViews handles through TextUtils.isEmpty.
        if (!TextUtils.isEmpty(savedUsername)) {
            this.username = savedUsername;
        } else {
            loadAccountName();
        }
        
        // initViews must run after username is resolved, because it copies username into the
        // account field.
        initViews();
        this.applyTheme(rootLayout);
        // Clears any WeChat auth left pending by an earlier instance, so the first onResume does
        // not start a token login by itself.
        RegistAndLoginActivity.wxAuthPending = false;
    }
    
    /**
     * Created during construction on the main thread, so every message is handled on the UI
     * thread. Codes: 0 show loading, 1 hide it, 4 and 5 password-login results, 6 to 9 clear
     * icons, 10 user-changed broadcasts, 11 relogin text, 12 OAuth result.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Intent intent = null;
            switch (msg.what) {
                // An optional "text" bundle entry replaces the loading label; an empty or missing
                // one keeps whatever label was shown last.
                case 0:
                    loadingView.setVisibility(View.VISIBLE);
                    String loadingText = msg.getData().getString("text");
                    if (!TextUtils.isEmpty(loadingText)) {
                        loadingView.setText(loadingText);
                    }
                    break;
                case 1:
                    hideLoading();
                    break;
                // Same success handling as message 5, but status "1005" opens a confirm dialog
                // whose continue button retries with the stored username and password. Any other
                // non-empty status except "1002" shows nothing.
                case 4:
                    hideLoading();
                    // A null result means the login call returned nothing, which is shown as a
                    // network error.
                    if (loginResult == null) {
                        CommonUtils.showToast(RegistAndLoginActivity.this, R.string.netException);
                    } else {
                        if (loginResult.status.equals("1000")) {
                            // In gesture-unlock mode the uid is returned to the caller in the
                            // result intent; otherwise the activity finishes with a bare
                            // RESULT_OK.
                            if (fromUnlockGesturePwd) {
                                intent = new Intent();
                            } else {
                                Uri uri = getIntent().getData();
                                if (uri != null) {
                                    String address = uri.toString();
                                    if (address.startsWith("zhwnl://")) {
                                        EventMessage message = new EventMessage();
                                        message.setUrl(address);
                                        message.setActivity(RegistAndLoginActivity.this);
                                        EventDispatcher dispatcher = EventDispatcher.getInstance();
                                        dispatcher.clearHandlers();
                                        LoginRouteHandler handler = new LoginRouteHandler();
                                        dispatcher.addHandler(handler);
                                        dispatcher.handle(message);
                                        setResult(RESULT_OK);
                                        finish();
                                        return;
                                    }
                                }
                                setResult(RESULT_OK);
                                finish();
                                return;
                            }
                            intent.putExtra("uid", loginResult.uid);
                            setResult(RESULT_OK, intent);

                            finish();
                        } else if (loginResult.status.equals("1005")) {
                            // Returning early while the dialog is already showing stops a second
                            // result from stacking another dialog; the dialog instance is reused
                            // across results.
                            if (noticeDialog != null && noticeDialog.isShowing()) {
                                return;
                            }
                            if (noticeDialog == null) {
                                noticeDialog = new ConfirmDialog(RegistAndLoginActivity.this);
                            }
                            noticeDialog.setTitle(getResources().getString(R.string.notice));
                            noticeDialog.setMessage(getResources().getString(R.string.register_already_exists_username));
                            noticeDialog.setPositiveButton(getResources().getString(R.string.manager_continue), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loginWithPassword(RegistAndLoginActivity.this, username, password);
                                }
                            });
                            noticeDialog.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
                            noticeDialog.show();
                        } else {
                            if (TextUtils.isEmpty(loginResult.status)) {
                                CommonUtils.showToast(RegistAndLoginActivity.this, getString(R.string.registerFailed));
                            } else if (loginResult.status.equals("1002")) {
                                CommonUtils.showToast(RegistAndLoginActivity.this, getString(R.string.login_userName_or_pwd_format_err));
                            }
                        }
                    }
                    break;
                // Result of loginWithPassword, and also what onActivityResult posts after the
                // bind-phone screen returns, in which case it re-reads whatever loginResult the
                // OAuth login left.
                case 5: // 密码登录
                    hideLoading();
                    if (loginResult == null) {
                        CommonUtils.showToast(RegistAndLoginActivity.this, R.string.netException);
                    } else {
                        if (loginResult.status.equals("1000")) {
                            if (fromUnlockGesturePwd) {
                                intent = new Intent();
                            } else {
                                Uri uri = getIntent().getData();
                                if (uri != null) {
                                    String address = uri.toString();
                                    if (address.startsWith("zhwnl://")) {
                                        EventMessage message = new EventMessage();
                                        message.setUrl(address);
                                        message.setActivity(RegistAndLoginActivity.this);
                                        EventDispatcher dispatcher = EventDispatcher.getInstance();
                                        dispatcher.clearHandlers();
                                        LoginRouteHandler handler = new LoginRouteHandler();
                                        dispatcher.addHandler(handler);
                                        dispatcher.handle(message);
                                        setResult(RESULT_OK);
                                        finish();
                                        return;
                                    }
                                }
                                setResult(RESULT_OK);
                                finish();
                                return;
                            }
                            intent.putExtra("uid", loginResult.uid);
                            setResult(RESULT_OK, intent);

                            finish();
                        } else if (loginResult.status.equals("1005")) {
                            // On status "1005" only the password is wiped and refocused, so the
                            // user can retype it without re-entering the account.
                            passwordEdit.setText("");
                            passwordEdit.requestFocus();
                            CommonUtils.showToast(RegistAndLoginActivity.this, R.string.login_userName_or_pwd_err);
                        } else if (TextUtils.isEmpty(loginResult.status)) {
                            CommonUtils.showToast(RegistAndLoginActivity.this, R.string.connectServerFailed);
                        }
                    }
                    break;
                // Messages 6 to 9 come from the two text watchers. An emptied field hides its
                // clear icon and takes focus back.
                case 6:
                    clearNameIcon.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    clearNameIcon.setVisibility(View.INVISIBLE);
                    accountEdit.requestFocus();
                    break;
                case 8:
                    clearPasswordIcon.setVisibility(View.VISIBLE);
                    break;
                case 9:
                    clearPasswordIcon.setVisibility(View.INVISIBLE);
                    passwordEdit.requestFocus();
                    break;
                // Sends three app broadcasts for a changed user; receivers act on the action
                // strings, so they must match exactly.
                case 10:
                    BroadcastUtils.sendBroadcastAction(RegistAndLoginActivity.this, "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.USER.CHANGED");
                    BroadcastUtils.sendBroadcastAction(RegistAndLoginActivity.this, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA");
                    BroadcastUtils.sendBroadcastAction(RegistAndLoginActivity.this, "cn.ralvitor.ecalendar.longshi_CN_ETOUCH_USERINFO_CHANGED");
                    break;
                case 11:
                    reloginText.setVisibility(View.VISIBLE);
                    break;
                // Result of loginWithOauth. No status check happens here: any non-null result is
                // treated as a completed login.
                case 12: // 手动oauth登录
                    hideLoading();
                    if (loginResult == null) {
                        CommonUtils.showToast(RegistAndLoginActivity.this, R.string.netException);
                    } else {
                        if (fromUnlockGesturePwd) {
                            intent = new Intent();
                        } else {
                            // Offers phone binding at most once every three days per uid.
                            // 3*24*60*60*1000 is 259,200,000 ms; with the last tip two days ago
                            // (172,800,000 ms) the check fails and the screen just finishes. The
                            // tip time is saved before the bind screen opens, so cancelling it
                            // still restarts the three-day wait.
                            if (loginResult.is_ssy_binding.equals("0") && System.currentTimeMillis() - settings.getLastBindPhoneTipTime(loginResult.uid) >= 3 * 24 * 60 * 60 * 1000) {
                                settings.setLastBindPhoneTipTime(loginResult.uid, System.currentTimeMillis());
                                Intent bindIntent = new Intent(RegistAndLoginActivity.this, BindPhoneActivity.class);
                                bindIntent.putExtra("fromQAuth", true);
                                // Request code 10 sends onActivityResult back to message 5
                                // whatever the bind screen returns.
                                startActivityForResult(bindIntent, 10);
                                return;
                            }
                            setResult(RESULT_OK);
                            finish();
                            return;
                        }
                        intent.putExtra("uid", loginResult.uid);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The type argument matches the request code used for that platform's OauthManagerActivity (1
     * to 4) or 5 for WeChat. It must be called on the UI thread because of the toast on the
     * offline path.
     */
    private void loginWithOauth(final int type, final String accessToken, final String uid,
            final Context context) {
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showToast(this, R.string.checknet);
            return;
        }
        // The blocking AccountHelper call runs off the UI thread; loading is shown first and
        // message 12 is sent only after loginResult is set.
        new Thread() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
                loginResult = AccountHelper.loginByType(type, accessToken, uid, context);
                handler.sendEmptyMessage(12);
            }
        }.start();
    }

    /**
     * Gives up with a toast when offline; otherwise it posts a loading message with the login
     * label, calls AccountHelper synchronously on a new thread and then sends message 5.
     */
    private void loginWithPassword(final Context context, final String accountName, final String pass) {
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showToast(this, R.string.connectServerFailed);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                // obtainMessage plus getData lets the "text" extra ride along with code 0;
                // sendEmptyMessage could not carry it.
                Message message = handler.obtainMessage(0);
                message.getData().putString("text", getString(R.string.login_ing_text));
                handler.sendMessage(message);
                loginResult = AccountHelper.loginByAccount(accountName, pass, context);
                handler.sendEmptyMessage(5);
            }
        }.start();
    }
    
    /**
     * Binds views and listeners, then fills the form. The order matters: the watchers are attached
     * before setText, so a pre-filled account posts message 6 and its clear icon shows.
     */
    private void initViews() {
        oauthHelper = new ThirdPartyAuth(this);
        rootLayout = (ViewGroup) findViewById(R.id.ll_root);
        
        loadingView = (LoadingView) findViewById(R.id.ll_progress);
        // A null listener still makes the overlay clickable, so taps on it do not reach the form
        // underneath.
        loadingView.setOnClickListener(null);
        
        titleText = (TextView) findViewById(R.id.tv_title);
        reloginNoticeText = (TextView) findViewById(R.id.tv_relogin_notice);
        reloginText = (TextView) findViewById(R.id.tv_relogin);

        passwordEdit = (EditText) findViewById(R.id.edt_password);
        accountEdit = (EmailAutoCompleteTextView) findViewById(R.id.autocompletetv_account);
        loginButton = (Button) findViewById(R.id.btn_login);
        backButton = (Button) findViewById(R.id.btn_back);

        weixinLoginButton = (Button) findViewById(R.id.login_weixin);
        weixinLoginButton.setOnClickListener(this);
        tencentLoginButton = (Button) findViewById(R.id.login_tecent);
        sinaLoginButton = (Button) findViewById(R.id.login_sina);
        renrenLoginButton = (Button) findViewById(R.id.login_renren);
        baiduLoginButton = (Button) findViewById(R.id.login_baidu);

        registerText = (TextView) findViewById(R.id.text_finishRegister);
        forgetPasswordText = (TextView) findViewById(R.id.text_forget_password);
        // Registering and password recovery are hidden in gesture-unlock mode; the views keep
        // their space because INVISIBLE is used rather than GONE.
        if (fromUnlockGesturePwd) {
            registerText.setVisibility(View.INVISIBLE);
            forgetPasswordText.setVisibility(View.INVISIBLE);
        }
        smsLoginText = (TextView) findViewById(R.id.sms_login);

        smsLoginText.setOnClickListener(this);
        registerText.setOnClickListener(this);
        forgetPasswordText.setOnClickListener(this);
        tencentLoginButton.setOnClickListener(this);
        sinaLoginButton.setOnClickListener(this);
        renrenLoginButton.setOnClickListener(this);
        baiduLoginButton.setOnClickListener(this);

        clearNameIcon = (ImageView) findViewById(R.id.iv_clear_name);
        clearPasswordIcon = (ImageView) findViewById(R.id.iv_clear_psw);

        protocolCheckBox = (AppCompatCheckBox) findViewById(R.id.protocol_check);
        protocolText = (TextView) findViewById(R.id.protocol_txt);
        syncLoginText = (TextView) findViewById(R.id.tv_login_2syn);
        accountEdit.addTextChangedListener(accountWatcher);
        passwordEdit.addTextChangedListener(passwordWatcher);

        backButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        clearNameIcon.setOnClickListener(this);
        clearPasswordIcon.setOnClickListener(this);

        reloginNoticeText.setVisibility(View.GONE);
        // In sync-service mode the form is not pre-filled with username; showLastLoginType fills
        // in the relogin explanation instead, and sets the account field only for password logins.
        if (!fromSyncService) {
            if (!TextUtils.isEmpty(username)) {
                accountEdit.setText(username);
                passwordEdit.setFocusable(true);
                passwordEdit.setFocusableInTouchMode(true);
                passwordEdit.requestFocus();
            } else {
                accountEdit.setHint(R.string.login_activity_9);
            }
        } else {
            showLastLoginType();
        }

        accountEdit.setupSuggestions();
        // Hides the name clear icon at once when nothing was filled in; a non-empty fill has
        // already queued message 6, which shows it later.
        if (TextUtils.isEmpty(accountEdit.getText().toString())) {
            clearNameIcon.setVisibility(View.GONE);
        }
        initProtocolText();
        updateSyncLoginText();
    }

    /**
     * Builds one text of plain grey runs and two clickable blue runs, one opening
     * UserProtocolActivity and one the privacy page in a web view.
     */
    private void initProtocolText() {
        SpannableStringUtils.Builder builder = new SpannableStringUtils.Builder();
        builder.append(getText(R.string.login_agree_protocol)).setForegroundColor(ContextCompat.getColor(this, R.color.color_666666));
        builder.append(getText(R.string.common_user_protocol)).setClickSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(RegistAndLoginActivity.this, UserProtocolActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ContextCompat.getColor(RegistAndLoginActivity.this, R.color.color_52A5FF));
                ds.setUnderlineText(false);
            }
        });
        builder.append(getText(R.string.common_and)).setForegroundColor(ContextCompat.getColor(this, R.color.color_666666));
        builder.append(getText(R.string.common_privacy_policy)).setClickSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebViewActivity.start(RegistAndLoginActivity.this, CommonUtils.getPrivacyUrl(RegistAndLoginActivity.this));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ContextCompat.getColor(RegistAndLoginActivity.this, R.color.color_52A5FF));
                ds.setUnderlineText(false);
            }
        });
        protocolText.setText(builder.create());
        // Without LinkMovementMethod the TextView would not forward touches to the ClickableSpans,
        // and neither link could be tapped.
        protocolText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Explains why a relogin is needed. The stored login type 1001 to 1005 picks a third-party
     * name; any other non-empty value is treated as a password account and placed in the account
     * field. For type 1002 the text reads nick, the oauth_expired notice, then a new line with
     * last_login_type, login_activity_2 and the QQ user name in brackets.
     */
    private void showLastLoginType() {
        handler.sendEmptyMessage(11);
        StringBuffer buffer = new StringBuffer();
        String type = syncSettings.getUserName();
        String oauthName = "";
        // expire defaults to true, so an empty stored type still shows the OAuth-expired wording
        // with an empty type and name.
        boolean expire = true;
        ThirdPartyAuth auth = new ThirdPartyAuth(getApplicationContext());
        String accountName = UserInfoPrefs.getInstance(getApplicationContext()).getNick();
        if (!TextUtils.isEmpty(type)) {
            if (type.equals("1001")) {
                type = getString(R.string.login_activity_3);
                oauthName = auth.getUserName(ThirdPartyAuth.sinaTokenKey);
            } else if (type.equals("1002")) {
                type = getString(R.string.login_activity_2);
                oauthName = auth.getUserName(ThirdPartyAuth.qqTokenKey);
            } else if (type.equals("1003")) {
                type = getString(R.string.login_activity_1);
                oauthName = auth.getUserName(ThirdPartyAuth.renrenTokenKey);
            } else if (type.equals("1004")) {
                type = getString(R.string.login_activity_0);
                oauthName = auth.getUserName(ThirdPartyAuth.baiduTokenKey);
            } else if (type.equals("1005")) {
                type = getString(R.string.login_activity_14);
                oauthName = auth.getUserName(ThirdPartyAuth.wxTokenKey);
            } else {
                expire = false;
                type = getString(R.string.login_activity_11);
                accountEdit.setText(syncSettings.getUserName());
                oauthName = accountName;
            }
        }
        buffer.append(accountName).append(",  ").append(getString(expire ? R.string.oauth_expired : R.string.psw_change)).append("\n").append(getString(R.string.last_login_type)).append(type).append("  (")
                .append(oauthName).append(")");
        reloginText.setText(buffer.toString());
    }

    /**
     * Only a visible loading view is hidden, so repeated hide messages from several results do no
     * extra work.
     */
    private void hideLoading() {
        if (loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks for the first device account of type com.google or com.android.email in array order
     * and stops at the first match of either kind. With no match, username keeps its current
     * value.
     */
    @SuppressLint("NewApi")
    @TargetApi(5)
    private void loadAccountName() {
        AccountManager manager = AccountManager.get(this.getApplicationContext());
        Account[] accounts = manager.getAccounts();
        if (accounts != null && accounts.length > 0) {
            for (int i = 0; i < accounts.length; i++) {
                if ("com.google".equals(accounts[i].type)) {
                    this.username = accounts[i].name;
                    break;
                } else if ("com.android.email".equals(accounts[i].type)) {
                    this.username = accounts[i].name;
                    break;
                }
            }
        }
    }

    /**
     * Only afterTextChanged is used. It posts to the handler, so icon visibility changes on a
     * later UI pass instead of inside the text change itself.
     */
    TextWatcher accountWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!TextUtils.isEmpty(s)) {
                handler.sendEmptyMessage(6);
            } else {
                handler.sendEmptyMessage(7);
            }
        }
    };
    TextWatcher passwordWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!TextUtils.isEmpty(s)) {
                handler.sendEmptyMessage(8);
            } else {
                handler.sendEmptyMessage(9);
            }
        }
    };

    @Override
    protected void onBeforeFinish() {
        if (titleText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(titleText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        super.onBeforeFinish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activeInstance = null;
    }

    /**
     * Clears the pending flag first so the next onResume does not repeat the login. Stored
     * access_token and openid are passed as WeChat type 5, and nothing happens when no tokens are
     * stored.
     */
    public void loginWithWeixinTokens() {
        RegistAndLoginActivity.wxAuthPending = false;
        HashMap<String, String> auth = oauthHelper.getPlatformTokens(ThirdPartyAuth.wxTokenKey);
        if (auth != null) {
            loginWithOauth(5, auth.get("access_token"), auth.get("openid"), this);
        }
    }

    /**
     * Shows how many events are waiting for sync to encourage logging in; with, say, 3 such events
     * the login_to_syn string is formatted with 3, and a count of zero or less hides the line.
     */
    public void updateSyncLoginText() {
        int count = CalendarDbManager.getInstance(this.getApplicationContext()).countUnsyncedEvents();
        if (count <= 0) {
            syncLoginText.setVisibility(View.GONE);
        } else {
            syncLoginText.setVisibility(View.VISIBLE);
            syncLoginText.setText(getString(R.string.login_to_syn, count));
        }
    }

    /**
     * The app id depends on the app variant, 0 or 1. The request goes to the WeChat app with scope
     * snsapi_userinfo, and the result comes back through the token path run from onResume.
     */
    public void loginWithWeixin() {
        String app_id = "";
        int appVariant = CommonUtils.getAppVariant(this);
        if (appVariant == 0) {
            app_id = "YOUR_WX_APP_ID_0";
        } else if (appVariant == 1) {
            app_id = "YOUR_WX_APP_ID_1";
        }
        IWXAPI api = WXAPIFactory.createWXAPI(this, app_id, true);
        if (api.isWXAppInstalled()) {
            api.registerApp(app_id);
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "qweqweqwe";
            api.sendReq(req);
        } else {
            RegistAndLoginActivity.wxAuthPending = false;
            CommonUtils.showToast(this, R.string.WXNotInstalled);
        }
    }

    /**
     * Attach and detach follow the resume and pause cycle so the suggestion watcher only runs
     * while the screen is in the foreground.
     */
    public void enableAccountSuggest() {
        accountEdit.attachTextWatcher();
    }

    public void disableAccountSuggest() {
        accountEdit.detachTextWatcher();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        CommonUtils.log("请求requestCode:" + requestCode + "-------结果resultCode:" + resultCode);
        // Request 10 is the bind-phone screen. It is handled before resultCode is checked, so
        // every outcome, cancel included, goes through message 5.
        if (requestCode == 10) {
            handler.sendEmptyMessage(5);
            return;
        }
        // A cancelled third-party screen only hides the loading view; no login call is made.
        if (resultCode == RESULT_CANCELED) {
            handler.sendEmptyMessage(1);
        }

        if (resultCode == RESULT_OK) {
            // Request 1001 is the SMS login screen; its success counts as a login here, so this
            // screen closes with RESULT_OK.
            if (requestCode == 1001) {
                setResult(RESULT_OK);
                finish();
                return;
            }
            // Requests 1 to 4 match the oauthType extras sent from onClick. Each reads that
            // platform's stored token and id and passes the same number to loginWithOauth.
            if (requestCode == 1) {
                HashMap<String, String> auth = oauthHelper.getPlatformTokens(ThirdPartyAuth.sinaTokenKey);
                if (auth != null) {
                    loginWithOauth(1, auth.get("Sina_access_token"), auth.get("Sina_uid"), this);
                }
            } else if (requestCode == 2) {
                QQOAuth qqAuth = QQOAuth.getInstance(this.getApplicationContext());
                if (qqAuth != null) {
                    loginWithOauth(2, qqAuth.getAccessToken(), qqAuth.getOpenid(), this);
                }
            } else if (requestCode == 3) {
                // For Renren and Baidu the token read runs on a worker thread. The login is then
                // posted back to the handler so loginWithOauth's network check and toast run on
                // the UI thread.
                new Thread() {

                    @Override
                    public void run() {
                        super.run();
                        final HashMap<String, String> auth = oauthHelper.getPlatformTokens(ThirdPartyAuth.renrenTokenKey);
                        if (auth != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    loginWithOauth(3, auth.get("Ren_access_token"), auth.get("Ren_user_id"), RegistAndLoginActivity.this);

                                }
                            });
                        }
                    }

                }.start();
            } else if (requestCode == 4) {
                new Thread() {

                    @Override
                    public void run() {
                        super.run();
                        final HashMap<String, String> auth = oauthHelper.getPlatformTokens(ThirdPartyAuth.baiduTokenKey);
                        if (auth != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {

                                    loginWithOauth(4, auth.get("Baidu_access_token"), auth.get("Baidu_uid"), RegistAndLoginActivity.this);

                                }
                            });
                        }
                    }

                }.start();
            }
        }
    }

    /**
     * Back and register fall through to the finish at the end; every other branch returns.
     * Register sets RESULT_OK before finishing, so the caller sees success while the registration
     * screen opens.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        if (v == backButton) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
        } else if (v == registerText) {
            startActivity(new Intent(RegistAndLoginActivity.this, PhoneRegistActivity.class));
            setResult(RESULT_OK);
        } else if (v == forgetPasswordText) {
            intent = new Intent(this, GetBackPswWithEmailActivity.class);
            // The email recovery screen gets the trimmed account text under the key uesrName,
            // which must match the key it reads.
            intent.putExtra("uesrName", accountEdit.getText().toString().trim());
            startActivity(intent);
            return;
        } else if (v == loginButton) {
            // Login, the four OAuth buttons and WeChat require the protocol checkbox; register,
            // forgot password and SMS login do not.
            if (protocolCheckBox.isChecked()) {
                // Both values are trimmed before the empty checks, so an input of only spaces
                // counts as empty and gets the black-text error on that field.
                username = accountEdit.getText().toString().trim();
                password = passwordEdit.getText().toString().trim();
                if ("".equals(username)) {
                    accountEdit.setError(Html.fromHtml("<font color=\"#000000\">" + getResources().getString(R.string.canNotNull)
                            + "</font>"));
                    accountEdit.requestFocus();
                    return;
                }
                if ("".equals(password)) {
                    passwordEdit.setError(Html.fromHtml("<font color=\"#000000\">" + getResources().getString(R.string.canNotNull)
                            + "</font>"));
                    passwordEdit.requestFocus();
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                // The application context is passed so the worker thread's AccountHelper call
                // holds no reference to this activity.
                loginWithPassword(this.getApplicationContext(), username, password);
                return;
            } else {
                CommonUtils.showToast(RegistAndLoginActivity.this, R.string.login_agree_tip);
                return;
            }
        } else if (v == clearNameIcon) {
            accountEdit.setText("");
            return;
        } else if (v == clearPasswordIcon) {
            passwordEdit.setText("");
            return;
        } else if (v == tencentLoginButton) {
            if (protocolCheckBox.isChecked()) {
                intent = new Intent(this, OauthManagerActivity.class);
                intent.putExtra("oauthType", 2);
                startActivityForResult(intent, 2);
            } else {
                CommonUtils.showToast(RegistAndLoginActivity.this, R.string.login_agree_tip);
            }
            return;
        } else if (v == sinaLoginButton) {
            if (protocolCheckBox.isChecked()) {
                intent = new Intent(this, OauthManagerActivity.class);
                intent.putExtra("oauthType", 1);
                startActivityForResult(intent, 1);
            } else {
                CommonUtils.showToast(RegistAndLoginActivity.this, R.string.login_agree_tip);
            }
            return;
        } else if (v == renrenLoginButton) {
            if (protocolCheckBox.isChecked()) {
                intent = new Intent(this, OauthManagerActivity.class);
                intent.putExtra("oauthType", 3);
                startActivityForResult(intent, 3);
            } else {
                CommonUtils.showToast(RegistAndLoginActivity.this, R.string.login_agree_tip);
            }
            return;
        } else if (v == baiduLoginButton) {
            if (protocolCheckBox.isChecked()) {
                intent = new Intent(this, OauthManagerActivity.class);
                intent.putExtra("oauthType", 4);
                startActivityForResult(intent, 4);
            } else {
                CommonUtils.showToast(RegistAndLoginActivity.this, R.string.login_agree_tip);
            }
            return;
        } else if (v == weixinLoginButton) {
            if (protocolCheckBox.isChecked()) {
                loginWithWeixin();
            } else {
                CommonUtils.showToast(RegistAndLoginActivity.this, R.string.login_agree_tip);
            }
            return;
        } else if (v == smsLoginText) {
            // Request code 1001 marks the SMS login for onActivityResult, which closes this screen
            // when it succeeds.
            startActivityForResult(new Intent(this, LoginMobileActivity.class), 1001);
            return;
        } else {
            return;
        }
        finish();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        disableAccountSuggest();
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableAccountSuggest();
        // Finishes a WeChat authorization when the flag is still set on return to this screen.
        if (RegistAndLoginActivity.wxAuthPending) {
            loginWithWeixinTokens();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
   
}
