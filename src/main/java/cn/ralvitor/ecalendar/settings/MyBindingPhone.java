/*
 * Shows the user's bound phone number and asks for the login password before allowing a change.
 * Confirming the dialog runs a login on a worker thread with the shown phone and the typed
 * password. The result returns to the UI thread as message 1008 carrying the status. Status 1000
 * opens BindPhoneActivity with fromChange true, and any other outcome shows a failure toast. The
 * instance is also exposed through the static currentActivity.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.SynLoginBean;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.InputDialog;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.BindPhoneActivity;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.weather.cool.R;

public class MyBindingPhone extends EFragmentActivity implements View.OnClickListener {
    private LinearLayout rootLayout;
    private TextView phoneNumberText;
    private Button changePhoneButton;

    private Button backButton;
    public static Activity currentActivity;
    private String phone;
    private InputDialog passwordDialog;
    /**
     * Messages are ignored once the activity is finishing, so a late login result starts nothing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing())
                return;
            switch (msg.what) {
                case 1008:
                    // A null login result leaves no status key and is treated like a wrong
                    // password.
                    if (msg.getData().containsKey("status") && "1000".equals(msg.getData().getString("status"))) {
                        CommonUtils.showToast(MyBindingPhone.this, "验证通过");
                        Intent intent = new Intent(MyBindingPhone.this, BindPhoneActivity.class);
                        intent.putExtra("fromChange", true);
                        startActivity(intent);
                    } else {
                        CommonUtils.showToast(MyBindingPhone.this, "验证未通过，密码不正确");
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * One dialog is created and reused across clicks, with reset called before each new tip and
     * listener are set.
     */
    private void showPasswordDialog(String hint1, String hint2) {
        if (passwordDialog == null)
            passwordDialog = new InputDialog(MyBindingPhone.this);

        passwordDialog.reset();
        passwordDialog.setInputType(InputType.TYPE_NULL);
        passwordDialog.setTipText(hint1);
        passwordDialog.setListener(new InputDialog.InputDialogListener() {

            @Override
            public void onCancel() {
                passwordDialog.dismiss();
            }

            @Override
            public void onConfirm(String password) {
                verifyLogin(phone, password);
            }
        });
        passwordDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_binding_phone);
        // The phone number must arrive as the phone extra; it is both displayed and used as the
        // login name.
        phone = getIntent().getExtras().getString("phone");
        currentActivity = MyBindingPhone.this;
        initViews();
    }

    private void initViews() {
        rootLayout = (LinearLayout) findViewById(R.id.ll_root);
        applyTheme(rootLayout);
        phoneNumberText = (TextView) findViewById(R.id.textView_phone_number);
        phoneNumberText.setText(phone);
        backButton = (Button) findViewById(R.id.btn_back);
        changePhoneButton = (Button) findViewById(R.id.btn_change_phone);
        changePhoneButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    /**
     * 验证密码
     */
    public void verifyLogin(final String username, final String password) {
        // The login call runs off the UI thread and reports back only through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SynLoginBean loginBean = AccountHelper.loginByAccount(username, password, getApplicationContext());
                Message msg = handler.obtainMessage(1008);
                if (loginBean != null) {
                    msg.getData().putString("status", loginBean.status);
                }
                handler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == changePhoneButton) {
            showPasswordDialog("为保证你的数据安全，更换手机号前，请输入登录密码", "");
        }
    }

}
