/*
 * Runs the first step of phone-number registration: the user enters a number, asks for an SMS
 * verification code, then submits the number and code. Each network call runs on its own new
 * thread, stores the server's status code in the shared status field, and posts a numbered message
 * to handler, which updates the loading overlay, toasts and the code button. On success it opens
 * PhoneRegistASecondActivity with the number. A successful code request starts a 60-second
 * SmsCountdownTimer that keeps the code button disabled, and onDestroy cancels it.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.log.Logger;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.libs.EcalendarLib;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.weather.cool.R;


import java.util.Hashtable;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneRegistActivity extends EFragmentActivity.EFragmentWrapper implements View.OnClickListener {
	/**
	 * Status string from the latest server reply; written by the worker threads and read right
	 * after on the same thread.
	 */
	String status = "";
	/**
	 * Read only in the 1005 branch of handler to pick a toast; any value other than the three
	 * listed shows error4.
	 */
	String bindState = "";
	/**
	 * Cleaned number from the last valid code request or submission; passed as the "phone" extra
	 * to the second step.
	 */
	String phoneNumber = "";
	private ViewGroup rootLayout;
	private EditText phoneEdit, identifyCodeEdit;
	private Button identifyButton, backButton, nextButton;
	private RelativeLayout step1Layout;
	private SyncSettings syncSettings;
	/**
	 * Static handle to the live instance, set in onCreate and cleared in onDestroy only while it
	 * still points to this instance.
	 */
	public static Activity currentActivity;
	private TextView oldUserLoginText;
	private LoadingView loadingView;
	/**
	 * Turns message codes posted by the worker threads into UI changes on the thread that created
	 * the activity.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages can arrive after the user has left, so a finishing activity skips all view
			// updates.
			if (isFinishing())
				return;
			switch (msg.what) {
			// Posted at the start of a submission to show the wait overlay.
			case 0:
				loadingView.setText(getResources().getString(R.string.pleaseWait));
				loadingView.setVisibility(View.VISIBLE);
				break;
			case 2:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(PhoneRegistActivity.this, getResources().getString(R.string.connectServerFailed));
				break;
			case 1000:
				loadingView.setVisibility(View.GONE);
				break;
			case 1005:
				loadingView.setVisibility(View.GONE);
				if (bindState.equals("none-bind")) {
					CommonUtils.showToast(PhoneRegistActivity.this, getResources().getString(R.string.error1));
				} else if (bindState.equals("un-match")) {
					CommonUtils.showToast(PhoneRegistActivity.this, getResources().getString(R.string.error2));
				} else if (bindState.equals("no-user")) {
					CommonUtils.showToast(PhoneRegistActivity.this, getResources().getString(R.string.error3));
				} else {
					CommonUtils.showToast(PhoneRegistActivity.this, getResources().getString(R.string.error4));
				}
				break;
			case 1007:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(PhoneRegistActivity.this, getResources().getString(R.string.error4));
				break;
			case 1011:
				// The content holds raw message text; the extracted code fills the field and the
				// cursor is placed after its last character.
				String code = msg.getData().getString("content");
				if (!TextUtils.isEmpty(code)) {
					identifyCodeEdit.setText(CommonUtils.extractVerifyCode(code));
					identifyCodeEdit.requestFocus();
					identifyCodeEdit.setSelection(CommonUtils.extractVerifyCode(code).length());
				}
				break;
			// Result of a submission; every outcome toasts, but only status "1000" opens the
			// second step with phoneNumber.
			case 1010:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(PhoneRegistActivity.this, msg.getData().getString("content"));
				if (msg.getData().containsKey("status") && "1000".equals(msg.getData().getString("status"))) {
					Intent intent = new Intent(PhoneRegistActivity.this, PhoneRegistASecondActivity.class);
					intent.putExtra("phone", phoneNumber);
					startActivity(intent);
				}
				break;
			// Empty reply to a code request; the button is made clickable again so the user can
			// retry.
			case 1012:
				CommonUtils.showToast(PhoneRegistActivity.this, getString(R.string.connectServerFailed));
				identifyButton.setClickable(true);
				identifyButton.setText(getString(R.string.identify_again));
				break;
			// Unknown status or unparsable JSON from a code request; also restores the button for
			// a retry.
			case 1013:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(PhoneRegistActivity.this, getString(R.string.server_error));
				identifyButton.setClickable(true);
				identifyButton.setText(getString(R.string.identify_again));
				break;
			// Result of a code request. Only the "1000" reply sets the status key, which starts a
			// 60000 ms countdown ticking every 1000 ms; replies 1002 and 1005 re-enable the button
			// at once.
			case 1008:
				CommonUtils.showToast(PhoneRegistActivity.this, msg.getData().getString("content"));
				if (msg.getData().containsKey("status") && "1000".equals(msg.getData().getString("status"))) {
					smsCountdownTimer = new SmsCountdownTimer(60 * 1000, 1000);
					smsCountdownTimer.start();
				} else {
					identifyButton.setClickable(true);
					identifyButton.setText(getString(R.string.identify_again));
				}
				break;
			// Empty reply to a submission; unlike 1012, the code button is left as it is.
			case 1014:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(PhoneRegistActivity.this, getString(R.string.connectServerFailed));
				break;
			// Unknown status or unparsable JSON from a submission.
			case 1015:
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(PhoneRegistActivity.this, getString(R.string.server_error));
				break;
			default:
				break;
			}
		}
	};
	private SmsCountdownTimer smsCountdownTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_regist_activity);
		currentActivity = this;
		initViews();
		// Runs after initViews because rootLayout is only assigned there.
		applyTheme(rootLayout);
		// getLine1Number can throw, for example a SecurityException when phone-state permission is
		// missing, or return null or empty; any exception is logged and the field stays blank.
		try {
			TelephonyManager telephonyManager = (TelephonyManager) PhoneRegistActivity.this
					.getSystemService(TELEPHONY_SERVICE);
			// This local shadows the phoneNumber field, so prefilling the field does not set it.
			String phoneNumber = telephonyManager.getLine1Number();
			if (!TextUtils.isEmpty(phoneNumber)) {
				phoneEdit.setText(phoneNumber);
				phoneEdit.setSelection(phoneNumber.length());
			}
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}

	}

	/** 请求验证码 **/
	private void requestIdentifyCode(final Context context, final String phone, final String type) {
		// postData returns the reply body directly, so the request runs on a new thread and
		// reaches the UI only through handler.
		new Thread() {
			@Override
			public void run() {
				super.run();
				Hashtable<String, String> hashtable = new Hashtable<String, String>();
				hashtable.put("usr", phone);
				hashtable.put("app_key", "YOUR_APP_KEY");
				hashtable.put("type", type);
				// Adds the shared request fields into the same table before posting.
				HttpManager.addCommonParams(ApplicationManager.appContext, hashtable);
				String json = HttpManager.getInstance().postData(ApiUrls.verifyCodeUrl, hashtable);
				CommonUtils.log("d", "tester", "------------->" + json);
				try

				{
					// A null or empty reply counts as a connection failure and is posted as 1012.
					if (!TextUtils.isEmpty(json)) {
						JSONObject jsonObj = new JSONObject(json);
						// A reply without a status key yields "", which falls through to the 1013
						// branch.
						status = jsonObj.has("status") ? jsonObj.getString("status") : "";
						if (status.equals("1000")) {
							// Only this branch adds the status key, which is what makes handler
							// start the countdown.
							Message msg = handler.obtainMessage(1008);
							msg.getData().putString("status", "1000");
							msg.getData().putString("content", getString(R.string.identify_send_ok));
							handler.sendMessage(msg);
						} else if (status.equals("1002")) {
							Message msg = handler.obtainMessage(1008);
							msg.getData().putString("content", getString(R.string.errorPhoneNum));
							handler.sendMessage(msg);
						} else if (status.equals("1005")) {
							Message msg = handler.obtainMessage(1008);
							msg.getData().putString("content", getString(R.string.phone_has_regist));
							handler.sendMessage(msg);
						} else {
							handler.sendEmptyMessage(1013);
						}
					} else {
						handler.sendEmptyMessage(1012);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1013);
				}
			}
		}.start();

	}

	/**
	 * The keyboard is requested 300 ms later through a one-shot java.util.Timer whose task cancels
	 * the timer after it runs.
	 */
	private void showKeyboardFor(final View view) {
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		final java.util.Timer timer = new java.util.Timer();
		TimerTask showKeyboardTask = new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) PhoneRegistActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(view, 0);
				timer.cancel();
			}
		};
		timer.schedule(showKeyboardTask, 300);
	}

	/**
	 * Must run before applyTheme and before onCreate prefills phoneEdit, since both rely on the
	 * views found here.
	 */
	private void initViews() {
		syncSettings = SyncSettings.getInstance(PhoneRegistActivity.this);
		rootLayout = (ViewGroup) findViewById(R.id.linearLayout_root);
		phoneEdit = (EditText) findViewById(R.id.et_phone);
		identifyCodeEdit = (EditText) findViewById(R.id.et_identify_code);
		// Both fields use the phone keypad, so the code field also accepts only dial-pad
		// characters.
		phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		identifyCodeEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		showKeyboardFor(phoneEdit);
		identifyButton = (Button) findViewById(R.id.btn_identify);
		nextButton = (Button) findViewById(R.id.btn_next);
		backButton = (Button) findViewById(R.id.btn_back);
		step1Layout = (RelativeLayout) findViewById(R.id.ll_step1);
		oldUserLoginText = (TextView) findViewById(R.id.text_old_user_login);
		oldUserLoginText.setOnClickListener(this);
		backButton.setOnClickListener(this);
		identifyButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		loadingView = (LoadingView) findViewById(R.id.ll_progress);
		// Setting a listener, even null, makes the overlay clickable, so it absorbs taps on the
		// views beneath it while shown.
		loadingView.setOnClickListener(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back: {
			// The keyboard is hidden from both fields' windows before leaving, whichever field had
			// focus.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(identifyCodeEdit.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(phoneEdit.getWindowToken(), 0);
			Intent intent = new Intent(this, RegistAndLoginActivity.class);
			startActivity(intent);
			finish();
			break;
		}
		case R.id.btn_identify:
			// Removes spaces and every "+86" occurrence; for example " +86 130 0000 0000" becomes
			// "13000000000".
			phoneNumber = phoneEdit.getText().toString().trim().replaceAll(" ", "").replaceAll("\\+86", "");
			boolean isPhoneNumber = CommonUtils.isPhoneNumber(phoneNumber);
			if (isPhoneNumber) {
				CommonUtils.log("d", "tester", EcalendarLib.getInstance().doTheEncrypt(phoneNumber, 1));
				// The button stays disabled until a 1008 error reply, 1012, 1013 or the
				// countdown's onFinish re-enables it, which blocks duplicate requests.
				identifyButton.setClickable(false);
				identifyButton.setText(getString(R.string.identify_ing));
				// The number is passed through doTheEncrypt before sending, with request type
				// "sms".
				requestIdentifyCode(getApplicationContext(), EcalendarLib.getInstance()
						.doTheEncrypt(phoneNumber, 1), "sms");
			} else {
				phoneEdit.setError(CommonUtils.getErrorText(this, R.string.errorPhoneNum));
			}

			break;
		case R.id.btn_next:
			// Cleaned the same way as for the code request, so both steps check the same form of
			// the number.
			String phone = phoneEdit.getText().toString().trim().replaceAll(" ", "").replaceAll("\\+86", "");
			String identifyCode = identifyCodeEdit.getText().toString().trim();
			// Empty checks run in field order and focus the first blank field; the format check
			// runs only when both are filled.
			if (TextUtils.isEmpty(phone)) {
				phoneEdit.setError(CommonUtils.getErrorText(this, R.string.canNotNull));
				phoneEdit.requestFocus();
			} else if (TextUtils.isEmpty(identifyCode)) {
				identifyCodeEdit.setError(CommonUtils.getErrorText(this, R.string.canNotNull));
				identifyCodeEdit.requestFocus();
			} else {
				boolean isPhoneNum = CommonUtils.isPhoneNumber(phone);
				if (isPhoneNum) {
					phoneNumber = phone;
					// Sends the cleaned number as typed, with an empty uid.
					submitPhoneRegistration(getApplicationContext(), phoneNumber, identifyCode, "");
				} else {
					phoneEdit.setError(CommonUtils.getErrorText(this, R.string.errorPhoneNum));
				}

			}
			break;
		case R.id.text_old_user_login:
			Intent intent = new Intent(this, RegistAndLoginActivity.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	/** 提交注册 **/
	private void submitPhoneRegistration(final Context context, final String phone, final String identifyCode,
			final String uid) {

		new Thread() {
			@Override
			public void run() {
				super.run();
				// Shows the overlay before the request; every later branch posts a code that hides
				// it again.
				handler.sendEmptyMessage(0);
				Hashtable<String, String> hashtable = new Hashtable<String, String>();
				hashtable.put("usr", phone);
				hashtable.put("key", identifyCode);
				hashtable.put("app_key", "YOUR_APP_KEY");
				hashtable.put("uid", uid);
				HttpManager.addCommonParams(ApplicationManager.appContext, hashtable);
				// Uses postParams rather than postData, with the same URL as the code request.
				String json = HttpManager.getInstance().postParams(ApiUrls.verifyCodeUrl, hashtable);
				try

				{
					// A null or empty reply maps to 1014; statuses 1000, 1002 and 1005 map to 1010
					// with different texts, and anything else or bad JSON maps to 1015.
					if (!TextUtils.isEmpty(json)) {
						JSONObject jsonObj = new JSONObject(json);
						status = jsonObj.has("status") ? jsonObj.getString("status") : "";
						if (status.equals("1000")) {
							Message msg = handler.obtainMessage(1010);
							msg.getData().putString("content", getString(R.string.goto_next));
							msg.getData().putString("status", "1000");
							handler.sendMessage(msg);
						} else if (status.equals("1002")) {
							Message msg = handler.obtainMessage(1010);
							msg.getData().putString("content", getString(R.string.errorPhoneNum));
							handler.sendMessage(msg);
						} else if (status.equals("1005")) {
							Message msg = handler.obtainMessage(1010);
							msg.getData().putString("content", getString(R.string.errorYanzma));
							handler.sendMessage(msg);
						} else {
							handler.sendEmptyMessage(1015);
						}
					} else {
						handler.sendEmptyMessage(1014);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1015);
				}
			}
		}.start();

	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so onTick and onFinish no longer touch this activity's buttons after
		// it is destroyed.
		if (smsCountdownTimer != null) {
			smsCountdownTimer.cancel();
		}
		if (currentActivity == this) {
			currentActivity = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Opens the login screen and finishes this one, then still passes the key event to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, RegistAndLoginActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Keeps the code button disabled while it runs and shows the seconds left on it.
	 */
	class SmsCountdownTimer extends CountDownTimer {
		public SmsCountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Restores the code button for a new request and enables nextButton.
			identifyButton.setText(getString(R.string.identify_again));
			identifyButton.setClickable(true);
			identifyButton.setEnabled(true);
			nextButton.setEnabled(true);
		}

		@Override
		public void onTick(long msUntilFinished) {
			identifyButton.setClickable(false);
			identifyButton.setEnabled(false);
			// Whole seconds left, rounded down by integer division; for example 45500 ms shows 45
			// followed by the suffix text.
			identifyButton.setText((msUntilFinished / 1000) + getString(R.string.re_jihuoma));// 设置倒计时时间
		}
	}
}
