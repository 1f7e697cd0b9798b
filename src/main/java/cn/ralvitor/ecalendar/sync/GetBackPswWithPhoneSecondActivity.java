/*
 * Runs the second step of the phone-based password reset. The phone and the already verified code
 * arrive in the "phone" and "yanZhengMa" extras, and the screen shows the phone and focuses the
 * password field with the keyboard raised. On submit, the password is checked, passed through
 * doTheEncrypt and posted on a background thread, and the result comes back through
 * messageHandler. On success, the handler opens the login screen and then finishes the first phone
 * step, the email reset screen if one is active, and itself.
 */
package cn.ralvitor.ecalendar.sync;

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

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.libs.EcalendarLib;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.weather.cool.R;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBackPswWithPhoneSecondActivity extends EFragmentActivity.EFragmentWrapper implements View.OnClickListener{
	
	private TextView phoneText;
	private Button backButton,registButton;
	private LinearLayout agreementLayout,rootLayout;
	private CheckBox agreementCheckBox;
	private EditText passwordEdit;
	private LoadingView loadingView;
	/**
	 * The empty defaults are replaced from the intent extras in onCreate before initViews runs.
	 */
	private String phone="",verifyCode="";

    /**
     * Requests focus at once, then asks the input method to show the keyboard on a Timer thread
     * 300 ms later. The timer is cancelled in finally, so its one-shot thread ends even if
     * showSoftInput throws.
     */
    private void focusAndShowKeyboard(final View view) {
        /**
         * 必须让这个view获得焦点并且可聚焦。
         */
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        final Timer timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(view, 0);
                } finally {
                    timer.cancel();
                }
            }
        },300);
    }
	
	private void initViews() {
		phoneText=(TextView) findViewById(R.id.text_tel_number);
		phoneText.setText(phone);
		passwordEdit=(EditText) findViewById(R.id.et_pws);
        focusAndShowKeyboard(passwordEdit);
		rootLayout=(LinearLayout)findViewById(R.id.linearLayout_root);
		// applyTheme needs rootLayout, so it is called only after that lookup.
		applyTheme(rootLayout);
		agreementLayout=(LinearLayout) findViewById(R.id.ll_xieyi);
		agreementCheckBox=(CheckBox) findViewById(R.id.checkBox_xieyi);
		registButton=(Button) findViewById(R.id.btn_phone_regist);
		backButton=(Button) findViewById(R.id.btn_back);
		agreementLayout.setOnClickListener(this);
		backButton.setOnClickListener(this);
		registButton.setOnClickListener(this);
		loadingView=(LoadingView) findViewById(R.id.ll_progress);
		loadingView.setOnClickListener(null);
	}
	
	
	/**
	 * The caller passes the password already encrypted. Status "1000" sends 1009 with a "status"
	 * key, which completes the reset. Status "1005" and every other status send 1009 with only a
	 * toast text. An empty reply sends 1014, and unparsable JSON sends 1015.
	 */
	public void resetPassword(final String mobile,final String verifyCode,final String password)
	{
		new Thread()
		{
			@Override
			public void run() {
				super.run();
				messageHandler.sendEmptyMessage(0);	
				Hashtable<String, String> postParams=new Hashtable<String, String>();
				postParams.put("phone", mobile);
				postParams.put("key", verifyCode);
				postParams.put("pwd", password);
                HttpManager.addCommonParams(ApplicationManager.appContext, postParams);
                String responseStr = HttpManager.getInstance().postData(ApiUrls.resetPwdUrl, postParams);
				try {
					if(!TextUtils.isEmpty(responseStr)) {
						JSONObject result = new JSONObject(responseStr);
						// This status is a local variable, unlike the shared field on the first
						// screen.
						String status = result.has("status") ? result.getString("status") : "";
						
						if (status.equals("1000")) {
							Message msg = messageHandler.obtainMessage(1009);
							msg.getData().putString("content", "密码修改成功");
							msg.getData().putString("status", "1000");
							messageHandler.sendMessage(msg);

						} else if (status.equals("1005")) {
							Message msg = messageHandler.obtainMessage(1009);
							msg.getData().putString("content", "验证码错误");
							messageHandler.sendMessage(msg);
						} else {
							Message msg = messageHandler.obtainMessage(1009);
							msg.getData().putString("content", "修改密码失败，稍候请重试");
							messageHandler.sendMessage(msg);
						}
					}else{
						messageHandler.sendEmptyMessage(1014);
					}
				} catch (JSONException e) {
		            e.printStackTrace();
					messageHandler.sendEmptyMessage(1015);
				}
			}
		}.start();
	}


	@Override
	public void onClick(View v) {
		if (v==backButton) {
			GetBackPswWithPhoneSecondActivity.this.finish();
		}else if (v==registButton) {
			// Checks run in order: empty first, then the format check, then the agreement box. Only a
			// password that passes them is sent, and it is passed through doTheEncrypt with mode 1
			// rather than sent as typed.
			String psw=passwordEdit.getText().toString().trim();
			if (TextUtils.isEmpty(psw)) {
				passwordEdit.setError(CommonUtils.getErrorText(this, R.string.enter_psw_empty));
				return;
			}else if(!CommonUtils.isValidPassword(psw)){
				String info = getResources().getString(R.string.wrongPwd);
				passwordEdit.setError(Html.fromHtml("<font color=\"" + "#000000" + "\">"  +info + "</font>"));
				passwordEdit.requestFocus();
				return;
			}else if (!agreementCheckBox.isChecked()) {
				CommonUtils.showToast(this, getString(R.string.login_agree_tip));
				return;
			}
			// Reads the field again instead of reusing psw, but applies the same trim, so the text
			// that passed the checks is what gets encrypted.
			resetPassword(phone, verifyCode, EcalendarLib.getInstance().doTheEncrypt(passwordEdit.getText().toString().trim(), 1));
		}else if (v==agreementLayout) {
			// A tap anywhere on the agreement row flips the checkbox.
			if (agreementCheckBox.isChecked()) {
				agreementCheckBox.setChecked(false);
			}else {
				agreementCheckBox.setChecked(true);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_getback_psw_phone_second);
		// The intent must carry extras with both keys, or getExtras() returns null and this line
		// throws.
		phone=getIntent().getExtras().getString("phone");
		verifyCode=getIntent().getExtras().getString("yanZhengMa");
		initViews();
	}
	
	/**
	 * Created at construction on the main thread, so it handles the worker thread's messages on
	 * the UI thread and ignores them once the screen is finishing.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(isFinishing()){
				return;
			}
			switch (msg.what) {
			// loading
			case 0:
				loadingView.setText(getString(R.string.pleaseWait));
				loadingView.setVisibility(View.VISIBLE);
				break;
			case 1009:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(GetBackPswWithPhoneSecondActivity.this, msg.getData().getString("content"));
				// Only the success reply carries the "status" key. Failure replies show their text
				// as a toast and keep this screen open for another try.
				if (msg.getData().containsKey("status")&&"1000".equals(msg.getData().getString("status"))) {
					Intent intent = new Intent(GetBackPswWithPhoneSecondActivity.this,RegistAndLoginActivity.class);
					intent.putExtra("fromLogin",true);
					startActivity(intent);
					// The static references may be null when their screens are not open, so each
					// is checked before finish. This screen is finished last, after the login
					// screen has been started.
					if (GetBackPswWithPhoneActivity.activeInstance!=null) {
						GetBackPswWithPhoneActivity.activeInstance.finish();
					}
					if (GetBackPswWithEmailActivity.currentActivity != null) {
                        GetBackPswWithEmailActivity.currentActivity.finish();
                    }
                    GetBackPswWithPhoneSecondActivity.this.finish();
				}
				break;
			case 1014:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(GetBackPswWithPhoneSecondActivity.this, getString(R.string.connectServerFailed));
				break;
			case 1015:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(GetBackPswWithPhoneSecondActivity.this, "非常抱歉，服务器异常，稍后请重试");
				break;
			default:
				break;
			}
		}
	};
}
