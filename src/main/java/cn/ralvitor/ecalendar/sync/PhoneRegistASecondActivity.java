/*
 * Second step of registration by phone: shows the number received in the "phone" extra, takes a
 * password and the agreement check, and registers the account. regist runs
 * AccountHelper.registerAccount on a new thread and reports through handler, sending 1000 first to
 * show the loading view, then 1009 with the returned status or 1001 when the result is null. The
 * handler hides the loading view, and on status 1000 finishes both this screen and
 * PhoneRegistActivity.currentActivity.
 */
package cn.ralvitor.ecalendar.sync;

import android.content.Context;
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

import cn.ralvitor.ecalendar.bean.SynLoginBean;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.weather.cool.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 手机注册
 *
 */
public class PhoneRegistASecondActivity extends EFragmentActivity.EFragmentWrapper implements View.OnClickListener {
    private TextView telNumberText;
    private EditText pwdEdit;
    private Button registBtn, backBtn;
    private LinearLayout rootLayout, xieyiLayout;
    private CheckBox xieyiCheck;
    private String phone = "";
    private LoadingView progressView;

    /**
     * The no-argument Handler uses the looper of the thread that builds the activity, so
     * handleMessage runs on the main thread and may touch views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages can arrive after the screen was closed; they are dropped once the activity
            // is finishing.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                // registration result
                case 1009: {
                    progressView.setVisibility(View.GONE);
                    // Status 1005 shows the phone_has_regist_and_longin toast, 1000 closes the
                    // flow, and any other status, or none, shows the failure toast.
                    if (msg.getData().containsKey("status") && "1005".equals(msg.getData().getString("status"))) {
                        CommonUtils.showToast(PhoneRegistASecondActivity.this,
                                PhoneRegistASecondActivity.this.getString(R.string.phone_has_regist_and_longin));
                    } else if (msg.getData().containsKey("status") && "1000".equals(msg.getData().getString("status"))) {
                        // currentActivity is a static reference to the first step; finishing it as
                        // well keeps back navigation from returning there.
                        if (PhoneRegistActivity.currentActivity != null) {
                            PhoneRegistActivity.currentActivity.finish();
                        }
                        finish();
                    } else {
                        CommonUtils.showToast(PhoneRegistASecondActivity.this, getString(R.string.regist_fail));
                    }
                }
                break;
                // no response
                case 1001: {
                    // 1001 is sent when registerAccount returns null.
                    progressView.setVisibility(View.GONE);
                    CommonUtils.showToast(PhoneRegistASecondActivity.this, getString(R.string.checknet));
                }
                break;
                // registration started
                case 1000: {
                    progressView.setText(getResources().getString(R.string.regist_ing));
                    progressView.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    };

    /**
     * Focus is taken at once, but the soft keyboard is requested 300 ms later from the Timer's own
     * thread; cancelling inside the task ends that thread after its single run.
     */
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

    private void initViews() {
        telNumberText = (TextView) this.findViewById(R.id.text_tel_number);
        telNumberText.setText(phone);
        pwdEdit = (EditText) this.findViewById(R.id.et_pws);
        showKeyboard(pwdEdit);
        rootLayout = (LinearLayout) this.findViewById(R.id.linearLayout_root);
        applyTheme(rootLayout);
        xieyiLayout = (LinearLayout) this.findViewById(R.id.ll_xieyi);
        xieyiCheck = (CheckBox) this.findViewById(R.id.checkBox_xieyi);
        registBtn = (Button) this.findViewById(R.id.btn_phone_regist);
        backBtn = (Button) this.findViewById(R.id.btn_back);
        xieyiLayout.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        registBtn.setOnClickListener(this);
        progressView = (LoadingView) findViewById(R.id.ll_progress);
        // Setting even a null listener makes the view clickable, so the visible loading view
        // absorbs taps meant for the views under it.
        progressView.setOnClickListener(null);
    }

    /**
     * 1000 is sent before the blocking call so the loading view appears while registration runs.
     */
    public void regist(final String phone, final String password) {
        new Thread() {
            public void run() {
                super.run();
                handler.sendEmptyMessage(1000);
                SynLoginBean loginBean = AccountHelper.registerAccount(phone,password,getApplicationContext());
                if (loginBean != null) {
                    // getData creates the message's Bundle on first use; it carries the status
                    // string to the handler.
                    Message msg = handler.obtainMessage(1009);
                    msg.getData().putString("status", loginBean.status);
                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(1001);
                }
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        if (v == backBtn) {
            finish();
        } else if (v == registBtn) {
            // The password is trimmed before validation and again when passed to regist, so
            // surrounding spaces never reach registerAccount.
            String pws = pwdEdit.getText().toString().trim();
            if (TextUtils.isEmpty(pws)) {
                pwdEdit.setError(CommonUtils.getErrorText(this, R.string.enter_psw_empty));
            } else if (!CommonUtils.isValidPassword(pws)) {
                // The error text is wrapped in a black font tag before being shown on the field.
                pwdEdit.setError(Html
                        .fromHtml("<font color=\"#000000\">" + getResources().getString(R.string.wrongPwd) + "</font>"));
                pwdEdit.requestFocus();
            } else if (xieyiCheck.isChecked()) {
                regist(phone, pwdEdit.getText().toString().trim());
            } else {
                CommonUtils.showToast(this, getString(R.string.login_agree_tip));
            }
        } else if (v == xieyiLayout) {
            // Tapping anywhere on the agreement row flips the checkbox.
            xieyiCheck.setChecked(xieyiCheck.isChecked() ? false : true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_regist_second);
        // The launching intent must carry extras with a "phone" string; it is read before
        // initViews, which displays it.
        phone = getIntent().getExtras().getString("phone");
        initViews();
    }

}
