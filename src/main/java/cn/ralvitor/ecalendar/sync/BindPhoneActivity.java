/*
 * Collects a phone number and an SMS verification code, asks the server to send the code, verifies
 * it, then either binds the phone at once or hands the number and code to a second binding screen.
 * Each network call runs on its own new thread and reports back by posting a numeric message to
 * uiHandler, which hides the loading view, shows a toast and moves the flow on. The identify
 * button triggers requestIdentifyCode, and success there starts a one-minute SmsCountDownTimer.
 * The next button then calls verifyIdentifyCode, whose success either calls bindPhone when
 * directBind is set or opens BindingPhoneSecondActivity. The static activeInstance lets other
 * screens finish this one.
 */
package cn.ralvitor.ecalendar.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.log.Logger;
import cn.ralvitor.ecalendar.bean.UserAccountBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.libs.EcalendarLib;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.settings.UserInfoSettingsActivity;
import cn.ralvitor.eloader.image.ETImageView;
import cn.weather.cool.R;


import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BindPhoneActivity extends EFragmentActivity implements
		View.OnClickListener {
	private ViewGroup rootLayout;
	private EditText phoneInput, codeInput;
	private Button nextButton, backButton, identifyButton;
	private LoadingView loadingView; // 载入view
	private LinearLayout stepOneLayout;
	private TextView skipView;
	private boolean fromQAuth = false;

	private ETNetworkImageView avatarView;
	private TextView nickNameView;
	private TextView nickTypeView;
	private LinearLayout changePhoneLayout;
	private LinearLayout titleLayout;
	private LinearLayout jumpLayout;
	private TextView titleView;
	private String nickName;
	private String avatarUrl;
	private String accountType;
	private UserInfoPrefs userInfoStore;
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this instance, so a
	 * newer instance's reference is not wiped; BindingPhoneJumpActivity uses it to close this
	 * screen.
	 */
	public static Activity activeInstance = null;
	private SmsCountDownTimer countDownTimer;// 重新获取验证码倒计时
	/**
	 * Written by the request and verify worker threads from the parsed JSON; handler cases 3 and 4
	 * use a local of the same name read from the message bundle instead.
	 */
	String status = ""; // 取返回json数据的状态用
	String spare = "";
	/**
	 * Normalized number with spaces and +86 removed, set in onClick; the identify path encrypts a
	 * separate copy for the request, while verify and bind send this plain value.
	 */
	String phoneNumber = "";
	private boolean fromBind = false,fromChange = false;	//是否是从绑定，修改手机号过来的
	private SyncSettings accountStore;
	/**
	 * Set by initViews when fromChange, or when fromBind with account type "0"; it also keeps the
	 * loading view up through case 4 so the overlay spans the bind request.
	 */
	private boolean directBind = false;	//为true时验证码通过后直接绑定
	private String bindType = "bind" ;	//bind为绑定手机号,replace为更改手机号

	/**
	 * Parses the bind response through UserAccountBean and copies only the phone, email and the
	 * two verification flags into userInfoStore; bindPhone calls it from its worker thread with an
	 * empty acctk.
	 */
	public void saveAccountInfo(String jsonStr, String acctk) {
		UserAccountBean account = new UserAccountBean();
		account.stringToBean(jsonStr, acctk);
		userInfoStore.setPhone(account.user_phone);
		userInfoStore.setEmail(account.user_email);
		userInfoStore.setEmailVerified(account.user_email_verified);
		userInfoStore.setMobileVerified(account.mobile_phone_verified);
	}
	/**
	 * Posts the bind request on a new thread with the sync key, id and session from accountStore
	 * plus the phone, pwd, key and type. Status 1000 saves the account info and posts 1009, 1005
	 * posts 1005, any other status posts 1002, an empty response posts 1001 and any exception
	 * posts 1015.
	 */
	public void bindPhone(final String phone,final String pwd,final String key,final String type){
		new Thread(){
			public void run() {
				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("app_key", "YOUR_APP_KEY");
				params.put("acctk", accountStore.getSyncKey());
				params.put("uid", accountStore.getSyncId());
				params.put("up", "ANDROID");
				params.put("device", accountStore.getSessionId());
				params.put("phone", phone);
				params.put("pwd", pwd);
				params.put("key", key);
				params.put("type", type);
				HttpManager.addCommonParams(ApplicationManager.appContext, params);
				try {
					String resultStr = HttpManager.getInstance().postData(ApiUrls.bindPhoneUrl, params);
					CommonUtils.log("d", "jdoe", resultStr);
					if (!TextUtils.isEmpty(resultStr)) {
						JSONObject json = new JSONObject(resultStr);
						// A local, so this thread leaves the shared status field alone; a response
						// without a status field stays empty and falls into the 1002 branch.
						String status = "";
						if (json.has("status")) {
							status = json.getString("status");
						}
						if (status.equals("1000")) {	// 绑定成功
							//保存返回的账号信息
							saveAccountInfo(resultStr, "");
							Message msg = uiHandler.obtainMessage(1009);
							uiHandler.sendMessage(msg);
						}else if(status.equals("1005")){
							uiHandler.sendEmptyMessage(1005);
						} else { // 接口异常
							uiHandler.sendEmptyMessage(1002);
						}
					} else {
						uiHandler.sendEmptyMessage(1001);
					}
				} catch (Exception e) {
					e.printStackTrace();
					uiHandler.sendEmptyMessage(1015);
				}

			}
		}.start();
	}
	/**
	 * Created as a field on the main thread, so it handles messages there and every view update
	 * from the worker threads goes through it. Messages that arrive after finish() are dropped, so
	 * a closing screen gets no toast or navigation.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (BindPhoneActivity.this.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case 0:
				loadingView.setText(getResources().getString(R.string.pleaseWait));
				loadingView.setVisibility(View.VISIBLE);
				break;
			case 1001:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(BindPhoneActivity.this, getString(R.string.checknet));
				break;
			case 1002:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(BindPhoneActivity.this, getString(R.string.binding_fail));
				break;
			case 1005:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(BindPhoneActivity.this, getString(R.string.phone_has_binding));
				break;
			case 1009:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(BindPhoneActivity.this, getString(R.string.bindSuccess));
				// CLEAR_TOP with SINGLE_TOP returns to an existing UserInfoSettingsActivity in the
				// back stack and finishes the screens above it, rather than stacking a new copy.
				Intent intent = new Intent(BindPhoneActivity.this,
						UserInfoSettingsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				break;
			// 1012 and 1013 come from requestIdentifyCode, so besides the toast they re-enable the
			// identify button that onClick disabled; 1014 and 1015 come from the verify and bind
			// paths and leave the button alone.
			case 1012:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(BindPhoneActivity.this, getString(R.string.connectServerFailed));
				identifyButton.setClickable(true);
				identifyButton.setText(getString(R.string.identify_again));
				break;
			case 1013:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(BindPhoneActivity.this, getString(R.string.server_error));
				identifyButton.setClickable(true);
				identifyButton.setText(getString(R.string.identify_again));
				break;
			case 1014:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(BindPhoneActivity.this, getString(R.string.connectServerFailed));
				break;
			case 1015:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(BindPhoneActivity.this, getString(R.string.server_error));
				break;
			// Fills codeInput with the code extracted from the message's "content" text and moves
			// the cursor to its end.
			case 1011:
				loadingView.setVisibility(View.GONE);
				String content = msg.getData().getString("content");
				if(!TextUtils.isEmpty(content)){
					codeInput.setText(CommonUtils.extractVerifyCode(content));
					codeInput.requestFocus();
					codeInput.setSelection(CommonUtils.extractVerifyCode(content).length());
				}
				break;
			case 3:		//获取验证码后
				loadingView.setVisibility(View.GONE);
				String status = msg.getData().getString("status");
				content = msg.getData().getString("content");
				CommonUtils.showToast(BindPhoneActivity.this, content);
				// Only status 1000 starts the countdown, which keeps the identify button disabled
				// for 60 s (60 * 1000 ms, ticking every 1000 ms); 1002 and 1005 re-enable it at
				// once with the retry label.
				if (status.equals("1000")) { // 发送短信成功
					countDownTimer = new SmsCountDownTimer(
							1 * 60 * 1000, 1 * 1000);
					countDownTimer.start();
				} else {
					identifyButton.setClickable(true);
					identifyButton.setText(getString(R.string.identify_again));

				}
				break;

			case 4:	//点击下一步后
				// With directBind the loading view stays visible, because a successful check goes
				// straight into bindPhone, whose result message hides it.
				if(!directBind){
					loadingView.setVisibility(View.GONE);
				}
				status = msg.getData().getString("status");
				content = msg.getData().getString("content");
				CommonUtils.showToast(BindPhoneActivity.this, content);
				if (status.equals("1000")) { // 验证验证码成功成功，跳下一步
					if(directBind){
						// Binds with an empty pwd, the trimmed code as key and bindType as type.
						bindPhone(phoneNumber, "", codeInput.getText().toString().trim(), bindType);
					}else{
						intent = new Intent(BindPhoneActivity.this,
								BindingPhoneSecondActivity.class);
						intent.putExtra("phone", phoneNumber);
						intent.putExtra("yanzhengma", codeInput.getText()
								.toString().trim());
						intent.putExtra("fromChange", fromChange);
						intent.putExtra("fromBind", fromBind);	//判断是否来自于绑定手机号
						startActivity(intent);
					}
				} else {
					/** 验证码验证失败:只要是没成功，验证码就是失效，于是停止倒计时 **/
					loadingView.setVisibility(View.GONE);
					if (countDownTimer != null) {
						countDownTimer.cancel();
						// cancel() does not call onFinish, so it is called directly to restore the
						// identify button and let the user request a new code.
						countDownTimer.onFinish();
					}
				}
				break;
			    case 2:
			    	loadingView.setVisibility(View.GONE);
					CommonUtils.showToast(BindPhoneActivity.this, getResources().getString(R.string.connectServerFailed));
				break;

			default:
				break;
			}
		}
	};

	/**
	 * phoneNumber arrives already encrypted by the caller. Any status other than 1000, 1002 or
	 * 1005 posts 1013.
	 */
	private void requestIdentifyCode(final Context context,
			final String phoneNumber,final String type) {
		// Unlike verifyIdentifyCode it posts no message 0, so the loading view is not shown; the
		// identify button label set in onClick is the only progress cue.
		new Thread() {
			@Override
			public void run() {
				super.run();
				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("usr", phoneNumber);
				params.put("app_key", "YOUR_APP_KEY");
				params.put("type", type);
				HttpManager.addCommonParams(ApplicationManager.appContext, params);
				String resultStr = HttpManager.getInstance().postData(ApiUrls.verifyCodeUrl, params);

				try {
					// A null or empty response posts 1012, which restores the identify button.
					if (resultStr == null || resultStr.equals("")) {
						uiHandler.sendEmptyMessage(1012);
						return;
					}
					JSONObject json = new JSONObject(resultStr);
					status = "";
					if (json.has("status")) {
						status = json.getString("status");
					}
					Message msg = null;
					// Each recognised status goes to case 3 with a toast text resolved here on the
					// worker thread; the status string travels in the bundle for the handler to
					// test.
					if (status.equals("1000")) {
						msg = uiHandler.obtainMessage(3);
						msg.getData().putString("content",
								getString(R.string.identify_send_ok));
						msg.getData().putString("status", "1000");
						uiHandler.sendMessage(msg);
					} else if (status.equals("1002")) {
						msg = uiHandler.obtainMessage(3);
						msg.getData().putString("content",
								getString(R.string.errorPhoneNum));
						msg.getData().putString("status", "1002");
						uiHandler.sendMessage(msg);
					} else if(status.equals("1005")) {
						msg = uiHandler.obtainMessage(3);
						msg.getData().putString("content",
								getString(R.string.phone_has_binding));
						msg.getData().putString("status", "1005");
						uiHandler.sendMessage(msg);
					} else {
						uiHandler.sendEmptyMessage(1013);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					uiHandler.sendEmptyMessage(1013);
				}
			}
		}.start();

	}

	/**
	 * Shows the loading view through message 0, then posts the plain number, code and uid to the
	 * same verifyCodeUrl the request step uses, but through postParams. Every parsed status,
	 * including unknown ones with their raw value, goes to case 4, where anything but 1000 also
	 * stops the countdown. onClick passes an empty uid.
	 */
	private void verifyIdentifyCode(final Context context,
			final String phoneNumber, final String identifyCode,final String uid) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				uiHandler.sendEmptyMessage(0);
				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("usr", phoneNumber);
				params.put("key", identifyCode);
				params.put("app_key", "YOUR_APP_KEY");
				params.put("uid", uid);	//用户Id
				HttpManager.addCommonParams(ApplicationManager.appContext, params);
				String resultStr = HttpManager.getInstance().postParams(ApiUrls.verifyCodeUrl, params);
				CommonUtils.log(resultStr);
				try {
					if (TextUtils.isEmpty(resultStr)) {
						uiHandler.sendEmptyMessage(1014);
						return;
					}
					JSONObject json = new JSONObject(resultStr);
					status = "";
					if (json.has("status")) {
						status = json.getString("status");
					}
					Message msg = null;
					if (status.equals("1000")) {
						msg = uiHandler.obtainMessage(4);
						msg.getData().putString("content",
								getString(R.string.goto_next));
						msg.getData().putString("status", "1000");
						uiHandler.sendMessage(msg);
					} else if (status.equals("1002")) {
						msg = uiHandler.obtainMessage(4);
						msg.getData().putString("content",
								getString(R.string.errorPhoneNum));
						msg.getData().putString("status", "1002");
						uiHandler.sendMessage(msg);
					} else if (status.equals("1005")) {
						msg = uiHandler.obtainMessage(4);
						msg.getData().putString("content",
								getString(R.string.errorYanzma));
						msg.getData().putString("status", "1005");
						uiHandler.sendMessage(msg);
					} else {
						msg = uiHandler.obtainMessage(4);
						msg.getData().putString("content",
								getString(R.string.server_error));
						msg.getData().putString("status", status);
						uiHandler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure posts 1015 instead of case 4, so the countdown keeps running
					// in that case.
					uiHandler.sendEmptyMessage(1015);
				}
			}
		}.start();
	}

	/**
	 * Focuses the view now but asks for the soft keyboard 300 ms later on a Timer thread, giving
	 * the layout time to attach and take focus first; the timer cancels itself after the one run
	 * so its thread ends.
	 */
	private void showKeyboard(final View view) {
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) BindPhoneActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(view, 0);
				timer.cancel();
			}
		}, 300);
	}

	/**
	 * Binds views and adapts the screen to the intent flags, so onCreate must set fromBind,
	 * fromChange and both stores before calling it. Either flag hides the avatar, title and jump
	 * rows and shows the change hint; fromChange picks replace mode with directBind, fromBind
	 * picks bind mode.
	 */
	private void initViews() {
		rootLayout = (ViewGroup) findViewById(R.id.linearLayout_root);
		phoneInput = (EditText) findViewById(R.id.et_phone);
		codeInput = (EditText) findViewById(R.id.et_identify_code);
		phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
		codeInput.setInputType(InputType.TYPE_CLASS_PHONE);
		showKeyboard(phoneInput);
		nextButton = (Button) findViewById(R.id.btn_next);
		backButton = (Button) findViewById(R.id.btn_back);
		identifyButton = (Button) findViewById(R.id.btn_identify);
		stepOneLayout = (LinearLayout) findViewById(R.id.ll_step1);
		skipView = (TextView) findViewById(R.id.tv_skip1);
		
		avatarView = (ETNetworkImageView) findViewById(R.id.iv_user_style);
		nickNameView = (TextView) findViewById(R.id.text_nickName);
		nickTypeView = (TextView) findViewById(R.id.text_nickType);
		changePhoneLayout = (LinearLayout) findViewById(R.id.ll_change_hind);
		titleLayout = (LinearLayout) findViewById(R.id.ll_title);
		jumpLayout = (LinearLayout) findViewById(R.id.ll_jump);
		titleView = (TextView) findViewById(R.id.text_title);
		if(fromChange){
			avatarView.setVisibility(View.GONE);
			changePhoneLayout.setVisibility(View.VISIBLE);
			titleLayout.setVisibility(View.GONE);
			jumpLayout.setVisibility(View.GONE);
			titleView.setText(getString(R.string.change_phone_number));
			bindType = "replace" ;
			directBind = true;
		}
		if(fromBind){
			avatarView.setVisibility(View.GONE);
			changePhoneLayout.setVisibility(View.VISIBLE);
			titleLayout.setVisibility(View.GONE);
			jumpLayout.setVisibility(View.GONE);
			titleView.setText(getString(R.string.bind_phone));
			bindType = "bind";
		}
		avatarView.setDisplayMode(ETImageView.DisplayMode.CIRCLE);
		
		skipView.setOnClickListener(this);
		backButton.setOnClickListener(this);
		identifyButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);

		nickName = userInfoStore.getNick();
		avatarUrl = userInfoStore.getLogo();
		accountType = accountStore.getExtraInfo();
		if (!TextUtils.isEmpty(nickName)) {
			nickNameView.setText(nickName);
		}
		if (!TextUtils.isEmpty(avatarUrl)) {
			avatarView.loadImage(avatarUrl, R.drawable.person_default);
		} else {
			avatarView.setImageResource(R.drawable.person_default);
		}
		// Types "1" to "5" pick a label. "0" sets no label and only turns on directBind when
		// fromBind, so that bind skips the second screen. Any other value keeps the label from the
		// layout.
		if(!TextUtils.isEmpty(accountType)){
			if("1".equals(accountType)){
				nickTypeView.setText(getString(R.string.account_sina));
			}else if("2".equals(accountType)){
				nickTypeView.setText(getString(R.string.account_qq));
			}else if("3".equals(accountType)){
				nickTypeView.setText(getString(R.string.account_renren));
			}else if("4".equals(accountType)){
				nickTypeView.setText(getString(R.string.account_baidu));
			}else if("5".equals(accountType)){
				nickTypeView.setText(getString(R.string.account_weixin));
			}else if ("0".equals(accountType)){
				if(fromBind){
					directBind = true ;
				}
			} 
		}
		loadingView = (LoadingView) findViewById(R.id.ll_progress);
		// Passing null still marks the view clickable, so taps on the visible loading overlay are
		// consumed instead of reaching the controls underneath.
		loadingView.setOnClickListener(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			// Strips spaces and any "+86", so "+86 123 4567 8901" becomes "12345678901" before the
			// format check. An empty phone is reported before an empty code.
			String phone = phoneInput.getText().toString().trim().replaceAll(" ", "").replaceAll("\\+86", "");
			String code = codeInput.getText().toString().trim();
			if (TextUtils.isEmpty(phone)) {
				phoneInput.setError(CommonUtils.getErrorText(BindPhoneActivity.this,R.string.canNotNull));
				phoneInput.requestFocus();
			}else if(TextUtils.isEmpty(code)){
				codeInput.setError(CommonUtils.getErrorText(BindPhoneActivity.this,R.string.canNotNull));
				codeInput.requestFocus();
			} else if (CommonUtils.isPhoneNumber(phone)) {
				// Only a number that passes isPhoneNumber is stored and sent for verification.
				phoneNumber = phone;
				verifyIdentifyCode(
   		    			getApplicationContext(), phoneNumber,
   		    			code,"");
			}else {
				phoneInput.setError(CommonUtils.getErrorText(BindPhoneActivity.this,R.string.errorPhoneNum));
			}
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_identify:
			phoneNumber = phoneInput.getText()
			.toString().trim().replaceAll(" ", "").replaceAll("\\+86", "");
			if (CommonUtils.isPhoneNumber(phoneNumber)) {
				// Disabled until case 3 with a non-1000 status, 1012, 1013 or the countdown's
				// onFinish re-enables it, which blocks duplicate requests.
				identifyButton.setClickable(false);
				identifyButton.setText(getString(R.string.identify_ing));
				String encryptedPhone = EcalendarLib.getInstance().doTheEncrypt(phoneNumber, 1);
				requestIdentifyCode(getApplicationContext(),encryptedPhone,"sms");
			} else {
				phoneInput.setError(CommonUtils.getErrorText(BindPhoneActivity.this,R.string.errorPhoneNum));
			}
			break;
		case R.id.tv_skip1:
			startActivity(new Intent(BindPhoneActivity.this, BindingPhoneJumpActivity.class));
			break;
		}
	}

	/**
	 * Order matters: the stores and intent flags are set before initViews reads them. Afterwards
	 * the device's own line number, if TelephonyManager reports one, prefills the phone field; any
	 * exception from that lookup, such as a denied permission, is only logged.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_account_phone);
		userInfoStore = UserInfoPrefs.getInstance(getApplicationContext());
		accountStore = SyncSettings.getInstance(getApplicationContext());
		activeInstance = this;
		fromBind = getIntent().getBooleanExtra("fromBind", false);
		fromChange = getIntent().getBooleanExtra("fromChange", false);
		fromQAuth = getIntent().getBooleanExtra("fromQAuth", false);
		initViews();
		applyTheme(rootLayout);
		try {
			TelephonyManager telephonyManager = ((TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE));
			String phone = telephonyManager.getLine1Number();
			if (!TextUtils.isEmpty(phone)) {
				phoneInput.setText(phone);
				phoneInput.setSelection(phone.length());
			}
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
	}

	@Override
	protected void onDestroy() {
		// Stops further onTick calls from touching the button once the screen is being destroyed.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		if (activeInstance == this) {
			activeInstance = null;
		}
		super.onDestroy();
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/** 发送短信验证码后倒计时 **/
	class SmsCountDownTimer extends CountDownTimer {// 参数依次为总时长,和计时的时间间隔
		public SmsCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Runs when the 60 s run out, and directly from case 4 after a failed check,
			// re-enabling identify with the retry label.
			identifyButton.setText(getString(R.string.identify_again));
			identifyButton.setClickable(true);
			identifyButton.setEnabled(true);
			nextButton.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			identifyButton.setClickable(false);
			identifyButton.setEnabled(false);
			// Shows whole seconds left by integer division, for example 42500 ms shows 42 followed
			// by the re_jihuoma text.
			identifyButton.setText(millisUntilFinished / 1000
					+ getString(R.string.re_jihuoma));
		}
	}
}
