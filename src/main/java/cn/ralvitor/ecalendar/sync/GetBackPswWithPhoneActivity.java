/*
 * Runs the first step of a phone-based password reset. The phone number arrives in the "phone"
 * intent extra, and the screen lets the user ask for an SMS code and then submit the code they
 * typed. Each network call runs on its own background thread and reports back by posting a
 * numbered message to messageHandler, which updates the views on the main thread. A 60-second
 * resend countdown starts in onCreate and again after each accepted code request, and it keeps the
 * identify button disabled while it ticks. When the server accepts the code, the handler opens the
 * second step with the phone and the code, and activeInstance lets that step close this screen.
 */
package cn.ralvitor.ecalendar.sync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.weather.cool.R;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBackPswWithPhoneActivity extends EFragmentActivity.EFragmentWrapper implements View.OnClickListener {

	/**
	 * Written by the worker threads with the last parsed server status. The handler reads the
	 * status from the message bundle instead of this field.
	 */
	String status = "";
	String checkResult = "";
	private Button backButton,identifyButton,nextButton;
	private SyncSettings syncSettings;
	
	private EditText  identifyCodeEdit;
	String phone = "";
	private ResendCountDownTimer resendTimer;
	private LoadingView loadingView;
	private ViewGroup rootLayout;

    /**
     * Set in onCreate so the second step can finish this screen after a successful reset. It is
     * cleared in onDestroy.
     */
    public static Activity activeInstance = null;
    
	
	/**
	 * Posts the user name, email and phone, plus the common params, to the reset-request URL.
	 * Status "1000" sends message 1008 with a "status" key, so the handler restarts the countdown.
	 * Status "1002" or "1005" sends 1008 without that key, so the handler re-enables the button.
	 * Any other status, or unparsable JSON, sends 1013, and an empty response sends 1012. No
	 * loading message (0) is sent on this path.
	 */
	private void requestVerifyCode(final String userName, final String email,final String number)
	{
		new Thread()
		{
			@Override
			public void run() {
				super.run();

				Hashtable<String, String> postParams=new Hashtable<String, String>();
                postParams.put("user_name", userName);
				postParams.put("email", email);
				postParams.put("phone", number);
                HttpManager.addCommonParams(ApplicationManager.appContext, postParams);
                String responseStr = HttpManager.getInstance().postData(ApiUrls.resetPwdRequestUrl, postParams);
				try {
					
					// TextUtils.isEmpty treats both null and "" as no response, and both lead to
					// message 1012.
					if(!TextUtils.isEmpty(responseStr)){
						JSONObject result = new JSONObject(responseStr);
						// A reply without a "status" key gives "", which falls through to the
						// final else and sends 1013.
						status = result.has("status") ? result.getString("status") : "";

						if (status.equals("1000")) {
							Message msg = messageHandler.obtainMessage(1008);
							msg.getData().putString("status", "1000");
							msg.getData().putString("content", "验证码已发出，请注意查收");
							messageHandler.sendMessage(msg);

						} else if (status.equals("1002")) {
							Message msg = messageHandler.obtainMessage(1008);
							msg.getData().putString("content", "手机号码格式错误");
							messageHandler.sendMessage(msg);
						} else if (status.equals("1005")) {
							Message msg = messageHandler.obtainMessage(1008);
							msg.getData().putString("content", "手机号码已被注册");
							messageHandler.sendMessage(msg);
						} else {
							messageHandler.sendEmptyMessage(1013);
						}
					}else{
						messageHandler.sendEmptyMessage(1012);
					}
					
					
				} catch (JSONException e) {
		            e.printStackTrace();
					messageHandler.sendEmptyMessage(1013);
				}
			}
		}.start();

	}
	
	/**
	 * Shows the loading view through message 0 first, then posts to the verify URL with postParams
	 * rather than postData. Status "1000" sends 1010 with a "status" key, which moves on to the
	 * next screen. Status "1002" or "1005" sends 1010 with only a toast text, other statuses or a
	 * JSON error send 1015, and a null or empty reply sends 1014.
	 */
	private void checkVerifyCode(final String user, final String key,final String uid)
	{
		new Thread()
		{
			@Override
			public void run() {
				super.run();
				messageHandler.sendEmptyMessage(0);
				Hashtable<String,String> postParams=new Hashtable<String, String>();
				postParams.put("usr", user);
				postParams.put("key", key);
				postParams.put("app_key", "YOUR_APP_KEY");
				postParams.put("uid", uid);
                HttpManager.addCommonParams(ApplicationManager.appContext, postParams);
                String responseStr = HttpManager.getInstance().postParams(ApiUrls.verifyCodeUrl, postParams);
				try {
					
					if (responseStr==null||responseStr.equals("")) {
						messageHandler.sendEmptyMessage(1014);
						return;
					}else{
						JSONObject result = new JSONObject(responseStr);
						status = result.has("status") ? result.getString("status") : "";
						
						if(status.equals("1000")){
							Message msg = messageHandler.obtainMessage(1010);
							msg.getData().putString("content", "进入下一步");
							msg.getData().putString("status", "1000");
							messageHandler.sendMessage(msg);
						}else if (status.equals("1002")) {
							Message msg = messageHandler.obtainMessage(1010);
							msg.getData().putString("content", "手机号格式错误");
							messageHandler.sendMessage(msg);
						} else if (status.equals("1005")) {
							Message msg = messageHandler.obtainMessage(1010);
							msg.getData().putString("content", "验证码错误");
							messageHandler.sendMessage(msg);
						} else {
							messageHandler.sendEmptyMessage(1015);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					messageHandler.sendEmptyMessage(1015);
				}
			}
		}.start();
	}


	/**
	 * Must run after setContentView, because every view here is looked up with findViewById.
	 * Passing null to setOnClickListener still makes the loading view clickable, so while it is
	 * visible it takes touches that would otherwise reach the buttons beneath it.
	 */
	private void initViews() {
		syncSettings=SyncSettings.getInstance(this);
		rootLayout=(ViewGroup)findViewById(R.id.linearLayout_root);
		identifyCodeEdit=(EditText) findViewById(R.id.et_identify_code);
		identifyButton=(Button) findViewById(R.id.btn_identify);
		nextButton=(Button) findViewById(R.id.btn_next);
		backButton=(Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		identifyButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		loadingView=(LoadingView) findViewById(R.id.ll_progress);
		loadingView.setOnClickListener(null);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_identify:
			// If the phone number fails the format check, the click does nothing and no request or
			// message is sent.
			if (CommonUtils.isPhoneNumber(phone)) {
				// The button stays unclickable until the handler re-enables it on failure or the
				// countdown finishes.
				identifyButton.setClickable(false);
				identifyButton.setText(getString(R.string.identify_ing));
				requestVerifyCode("","",phone);
				
			}
			break;
		case R.id.btn_next:
			String verifyCode=identifyCodeEdit.getText().toString().trim();
			// An empty trimmed code shows an inline error and returns before any request is made.
			if (TextUtils.isEmpty(verifyCode)) {
				identifyCodeEdit.setError(CommonUtils.getErrorText(this, R.string.canNotNull));
				identifyCodeEdit.requestFocus();
				return;
			}
			// The uid is always sent as an empty string from this screen.
			checkVerifyCode(phone, verifyCode,"");
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.getback_psw_phone);
		activeInstance = this;
		// The intent must carry extras. Without them, getExtras() returns null and this line
		// throws.
		phone=getIntent().getExtras().getString("phone");
		initViews();
		applyTheme(rootLayout);
		// Starts a 60000 ms countdown with 1000 ms ticks right away, so the identify button starts
		// out disabled and counting.
		resendTimer = new ResendCountDownTimer(60000L, 1000L);
		resendTimer.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops later ticks from touching the views of a destroyed screen.
		if (resendTimer != null) {
			resendTimer.cancel();
		}
		// The field is cleared only if it still points to this instance, so a newer instance that
		// overwrote it keeps its reference.
		if (activeInstance == this) {
			activeInstance = null;
		}
	}

	/**
	 * Created during construction on the main thread, so the handler uses the main looper and
	 * every case below runs on the UI thread.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Replies that arrive after the screen has started finishing are dropped.
			if(isFinishing()){
				return;
			}
			switch (msg.what) {
			// loading
			case 0:
				loadingView.setText(getResources().getString(R.string.pleaseWait));
				loadingView.setVisibility(View.VISIBLE);
				break;
			case 2:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(GetBackPswWithPhoneActivity.this, getResources().getString(R.string.netException));
				break;
			case 1005:
				loadingView.setVisibility(View.GONE);
				if (checkResult.equals("none-bind")) {
					CommonUtils.showToast(GetBackPswWithPhoneActivity.this, getResources().getString(R.string.error1));
				} else if (checkResult.equals("un-match")) {
					CommonUtils.showToast(GetBackPswWithPhoneActivity.this, getResources().getString(R.string.error2));
				} else if (checkResult.equals("no-user")) {
					CommonUtils.showToast(GetBackPswWithPhoneActivity.this, getResources().getString(R.string.error3));
				}else {
					CommonUtils.showToast(GetBackPswWithPhoneActivity.this, getResources().getString(R.string.error4));
				}
				break;
			case 1007:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(GetBackPswWithPhoneActivity.this, getResources().getString(R.string.error4));
				break;
			case 1008:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(GetBackPswWithPhoneActivity.this, msg.getData().getString("content"));
				// Only a successful request carries the "status" key. On success a fresh countdown
				// replaces the reference to the old one. Otherwise, a second toast is shown and
				// the button is made clickable again, labelled for a retry.
				if (msg.getData().containsKey("status")&&"1000".equals(msg.getData().getString("status"))) {
					resendTimer=new ResendCountDownTimer(60000L, 1000L);
					resendTimer.start();
				}else{
					CommonUtils.showToast(GetBackPswWithPhoneActivity.this.getApplicationContext(), GetBackPswWithPhoneActivity.this.getString(R.string.identify_fail));
					identifyButton.setClickable(true);
					identifyButton.setText(getString(R.string.identify_again));
				}
				break;
			case 1011:
				loadingView.setVisibility(View.GONE);
				String smsContent=msg.getData().getString("content");
				if (!TextUtils.isEmpty(smsContent)) {
					// Fills the field with the code pulled from the SMS text and puts the cursor
					// after it. The code is extracted twice: once to set the text and once to
					// measure its length.
					identifyCodeEdit.setText(CommonUtils.extractVerifyCode(smsContent));
					identifyCodeEdit.requestFocus();
					identifyCodeEdit.setSelection(CommonUtils.extractVerifyCode(smsContent).length());
				}
				break;
				
			case 1010:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(GetBackPswWithPhoneActivity.this, msg.getData().getString("content"));
				// On success, the next screen receives the phone and the trimmed code from the
				// field as it reads now.
				if (msg.getData().containsKey("status")&&"1000".equals(msg.getData().getString("status"))) {
					Intent intent=new Intent(GetBackPswWithPhoneActivity.this,GetBackPswWithPhoneSecondActivity.class);
					intent.putExtra("phone", phone);
					intent.putExtra("yanZhengMa", identifyCodeEdit.getText().toString().trim());
					GetBackPswWithPhoneActivity.this.startActivity(intent);
					if (resendTimer!=null) {
						resendTimer.cancel();
						// CountDownTimer.cancel does not call onFinish. Calling onFinish directly
						// restores the buttons at once instead of leaving them disabled.
						resendTimer.onFinish();
					}
				}
				break;
			case 1012:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(GetBackPswWithPhoneActivity.this, getString(R.string.connectServerFailed));
				// Message 1012 comes from the code-request path, so it re-enables the identify
				// button. Message 1014, from the verify path, leaves the button as it is.
				identifyButton.setClickable(true);
				identifyButton.setText(getString(R.string.identify_again));
				break;
			case 1013:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(GetBackPswWithPhoneActivity.this, "非常抱歉，服务器异常，稍后请重试");
				identifyButton.setClickable(true);
				identifyButton.setText(getString(R.string.identify_again));
				break;
			case 1014:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(GetBackPswWithPhoneActivity.this, getString(R.string.connectServerFailed));
				break;
			case 1015:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(GetBackPswWithPhoneActivity.this, "非常抱歉，服务器异常，稍后请重试");
				break;
			case 1000:
				loadingView.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * onTick disables the identify button and shows the seconds left. onFinish restores both its
	 * clickable and enabled state and makes the next button clickable.
	 */
	class ResendCountDownTimer extends CountDownTimer {
		public ResendCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			identifyButton.setText(getString(R.string.identify_again));
			identifyButton.setClickable(true);
			identifyButton.setEnabled(true);
			nextButton.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			identifyButton.setClickable(false);
			identifyButton.setEnabled(false);
			// Integer division truncates the seconds. For example, 45500 ms left shows 45 before
			// the suffix string.
			identifyButton.setText((millisUntilFinished / 1000L)
					+ getString(R.string.re_jihuoma));
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
