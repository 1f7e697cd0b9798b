/*
 * Re-verifies the signed-in account before the caller goes on. Startup reads the saved uid,
 * nickname, avatar and login type, then shows either a password form for a local account or the
 * third-party identity. Tapping relogin either runs a local login on a worker thread or starts a
 * third-party authorization, whose outcome arrives in onActivityResult or, for WeChat, in onResume
 * behind the static wxAuthPending flag. Most outcomes become a what-code sent to messageHandler,
 * which closes with RESULT_OK and a "uid" extra when the new identity matches the saved one, or
 * with a toast and no extra when it differs.
 */
package cn.ralvitor.ecalendar.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.SynLoginBean;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.oauth.BaiduOAuth;
import cn.ralvitor.ecalendar.sync.oauth.QQOAuth;
import cn.ralvitor.ecalendar.sync.oauth.RenrenOAuth;
import cn.ralvitor.ecalendar.sync.oauth.SinaAuthManager;
import cn.ralvitor.ecalendar.sync.oauth.ReminderSyncHandler;
import cn.ralvitor.ecalendar.sync.account.OauthManagerActivity;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.ralvitor.ecalendar.sync.account.ThirdPartyAuth;
import cn.ralvitor.eloader.image.ETImageView;
import cn.weather.cool.R;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

public class ReLoginAcitivity extends EFragmentActivity.EFragmentWrapper implements
		View.OnClickListener {

	private UserInfoPrefs userInfoManager;
	private SyncSettings loginInfoManager;

	private LinearLayout rootLayout; // 父布局
	private LinearLayout passwordLayout; // 密码框布局
	private Button btnBack; // 返回按钮
	private Button btnRelogin;// 重新登陆按钮
	private ETNetworkImageView ivUserStyle;// 头像
	private TextView nickNameText;// 第三方登录昵称
	private TextView nickNameSysText;// 本地登录昵称（即登录的用户名）
	private TextView nickTypeText;// 第三方登录类型
	private TextView hintText;// 提示语
	private EditText passwordEdit;// 本地登录密码
	private TextView forgetPswText;// 忘记密码

	/**
	 * Stays -1 unless initViews maps a non-empty login type: 0 is the local account and 1 to 5 are
	 * the third-party platforms. At -1 the relogin button does nothing.
	 */
	private int accountType = -1;
	private ThirdPartyAuth oauthHelper = null;
	/**
	 * Uid recorded by the platform at the original login. After re-authorization it is compared
	 * with the matching "_second" value to decide between what-codes 11 and 12.
	 */
	private String thirdPartyUid = "";// 第三方uid

	private String localAccountName = "";// 本地登录的用户名
	/**
	 * Uid saved at startup; a local relogin counts as the same account only if the server returns
	 * this uid.
	 */
	private String localUid;// 当前登录账户的uid
	
	private LoadingView loadingView;

	/**
	 * Written by the worker thread in loginAccount and read by messageHandler case 5. The
	 * assignment comes before message 5 is sent, so the handler sees the new value.
	 */
	private SynLoginBean loginBean;// 本地登录返回的数据
	private String loginType;// 登录类型
	private String nickName; // 昵称
	private String avatarUrl;// 头像地址

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_re_login);

		loginInfoManager = SyncSettings.getInstance(this
				.getApplicationContext());
		userInfoManager = UserInfoPrefs.getInstance(this
				.getApplicationContext());
		oauthHelper = new ThirdPartyAuth(this);
		// The flag is static and shared by every instance, so it is cleared here so a leftover
		// value cannot trigger the WeChat check in onResume.
		ReLoginAcitivity.wxAuthPending = false;
		initViews();
	}

	/**
	 * 加载视图
	 */
	private void initViews() {
		rootLayout = (LinearLayout) findViewById(R.id.linearLayout_root);
		passwordLayout = (LinearLayout) findViewById(R.id.linearLayout_password);
		applyTheme(rootLayout);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		btnRelogin = (Button) findViewById(R.id.btn_relogin);
		btnRelogin.setOnClickListener(this);
		ivUserStyle = (ETNetworkImageView) findViewById(R.id.iv_user_style);
		ivUserStyle.setDisplayMode(ETImageView.DisplayMode.CIRCLE);
		nickNameText = (TextView) findViewById(R.id.text_nickName);
		nickTypeText = (TextView) findViewById(R.id.text_nickType);
		nickNameSysText = (TextView) findViewById(R.id.text_nickName_sys);
		forgetPswText=(TextView) findViewById(R.id.tv_forget_psw);
		forgetPswText.setOnClickListener(this);
		hintText = (TextView) findViewById(R.id.text_hint);
		passwordEdit = (EditText) findViewById(R.id.et_password);

		// 数据初始化
		localUid = userInfoManager.getUid();
		nickName = userInfoManager.getNick();
		avatarUrl = userInfoManager.getLogo();
		// "1" to "5" select a platform; any other non-empty value falls to the local-login branch
		// below.
		loginType = loginInfoManager.getExtraInfo();
		localAccountName = loginInfoManager.getUserName();

		// 网络加载图片失败后显示默认图标
		if (!TextUtils.isEmpty(avatarUrl)) {
			ivUserStyle.loadImage(avatarUrl,
					R.drawable.person_default);
		} else {
			ivUserStyle.setImageResource(R.drawable.person_default);
		}
		// With an empty login type no branch runs, the views keep their layout state and
		// accountType stays -1.
		if (!TextUtils.isEmpty(loginType)) {
			if ("1".equals(loginType)) {
				// 新浪
				nickNameSysText.setVisibility(View.GONE);
				nickNameText.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(nickName))
					nickNameText.setText(nickName);
				accountType = 1;
				// Sina keeps its uid in a saved token map under "Sina_uid".
				HashMap<String, String> tokens = SinaAuthManager.getInstance(
						getApplicationContext()).getSavedTokens();
				thirdPartyUid = tokens.get("Sina_uid");
				passwordLayout.setVisibility(View.GONE);
				nickTypeText.setVisibility(View.VISIBLE);
				hintText.setVisibility(View.VISIBLE);
				nickTypeText.setText(getString(R.string.account_sina_now));
			} else if ("2".equals(loginType)) {
				// QQ
				nickNameSysText.setVisibility(View.GONE);
				nickNameText.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(nickName))
					nickNameText.setText(nickName);
				accountType = 2;
				QQOAuth qqAuth = QQOAuth.getInstance(getApplicationContext());
				thirdPartyUid = qqAuth.getOpenid();
				passwordLayout.setVisibility(View.GONE);
				nickTypeText.setVisibility(View.VISIBLE);
				hintText.setVisibility(View.VISIBLE);
				nickTypeText.setText(getString(R.string.account_QQ_now));
			} else if ("3".equals(loginType)) {
				// 人人
				nickNameSysText.setVisibility(View.GONE);
				nickNameText.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(nickName))
					nickNameText.setText(nickName);
				accountType = 3;
				RenrenOAuth auth = RenrenOAuth.getInstance(getApplicationContext());
				thirdPartyUid = auth.getSavedTokens().get(
						"Ren_user_id");
				passwordLayout.setVisibility(View.GONE);
				nickTypeText.setVisibility(View.VISIBLE);
				hintText.setVisibility(View.VISIBLE);
				nickTypeText.setText(getString(R.string.account_renren_now));
			} else if ("4".equals(loginType)) {
				nickNameSysText.setVisibility(View.GONE);
				nickNameText.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(nickName))
					nickNameText.setText(nickName);
				accountType = 4;
				
				BaiduOAuth auth = BaiduOAuth.getInstance(getApplicationContext());
				thirdPartyUid = auth.getSavedTokens().get("Baidu_uid");
				passwordLayout.setVisibility(View.GONE);
				nickTypeText.setVisibility(View.VISIBLE);
				hintText.setVisibility(View.VISIBLE);
				nickTypeText.setText(getString(R.string.account_baidu_now));
			} else if("5".equals(loginType)){
				nickNameSysText.setVisibility(View.GONE);
				nickNameText.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(nickName))
					nickNameText.setText(nickName);
				accountType = 5;
				
				ReminderSyncHandler wxHandler = ReminderSyncHandler.getInstance(getApplicationContext());
				HashMap<String, String> tokens = wxHandler.getSavedTokens();
				thirdPartyUid = tokens.get("openid");
				passwordLayout.setVisibility(View.GONE);
				nickTypeText.setVisibility(View.VISIBLE);
				hintText.setVisibility(View.VISIBLE);
				nickTypeText.setText(getString(R.string.account_weixin_now));
			} else if (!"5".equals(loginType)) {
				// 本地登录
				nickNameSysText.setVisibility(View.VISIBLE);
				nickNameText.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(localAccountName))
					nickNameSysText.setText(localAccountName);
				accountType = 0;
				passwordLayout.setVisibility(View.VISIBLE);
				nickTypeText.setVisibility(View.GONE);
				hintText.setVisibility(View.GONE);
				// Only the local account needs typing, so the keyboard opens straight away.
				CommonUtils.showSoftInput(passwordEdit);
			}
		}

		loadingView = (LoadingView) findViewById(R.id.ll_progress);
		// Registering even a null listener makes the overlay clickable, so taps while it is shown
		// do not reach the views beneath it.
		loadingView.setOnClickListener(null);

	}

	@Override
	protected void onBeforeFinish() {
		// Hides the keyboard before the window goes away.
		CommonUtils.hideSoftInput(passwordEdit);
		super.onBeforeFinish();
	}
	
	// 微信授权登录
	public static boolean wxAuthPending = false;

	/**
	 * Picks the app id by variant (0 or 1, otherwise empty) and sends a SendAuth request with
	 * scope snsapi_userinfo. No activity result comes back, so onResume reads the saved tokens
	 * instead.
	 */
	public void startWxLogin() {
		String wxAppId = "";
		int type = CommonUtils.getAppVariant(this);
		if (type == 0) {
			wxAppId = "WX_APP_ID_PLACEHOLDER_0";
		} else if (type == 1) {
			wxAppId = "WX_APP_ID_PLACEHOLDER_1";
		}
		IWXAPI msgApi = WXAPIFactory.createWXAPI(this, wxAppId, true);
		if (msgApi.isWXAppInstalled()) {
			msgApi.registerApp(wxAppId);
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "qweqweqwe";
			msgApi.sendReq(req);
		} else {
			// Without WeChat there is nothing to wait for, so the pending flag is cleared before
			// the toast.
			ReLoginAcitivity.wxAuthPending = false;
			CommonUtils.showToast(this, R.string.WXNotInstalled);
		}

	}

	// 消息处理者，处理接收的请求
	Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			Intent intent = new Intent();
			switch (msg.what) {

			case 0:// 显示等待框
				loadingView.setText(getResources().getString(R.string.pleaseWait));
				loadingView.setVisibility(View.VISIBLE);
				break;
			case 1:// 关闭等待框
				loadingView.setVisibility(View.GONE);
				break;
			case 5:// 账户登录返回
				loadingView.setVisibility(View.GONE);
				// Status "1000" means success, and then only an equal uid adds the "uid" extra.
				// For example, a saved uid "42" and a returned uid "42" close with uid=42, while a
				// returned "57" shows relogin_not_same. "1005" means a wrong password. An empty
				// status means a network error, and any other status only hides the overlay.
				if (loginBean.status.equals("1000")) {
					intent = new Intent();
					if (localUid.equals(loginBean.uid)) {// 当前来源uid与目标账号的uid是否相等
						intent.putExtra("uid", loginBean.uid);
						setResult(RESULT_OK, intent);
						closeActivity();
					} else {
						CommonUtils.showToast(ReLoginAcitivity.this,
								getString(R.string.relogin_not_same));
						// Still RESULT_OK, but with no "uid" extra; the missing extra is what
						// separates a mismatch from a match.
						setResult(RESULT_OK, intent);
						closeActivity();
					}
				} else if (loginBean.status.equals("1005")) {
					// Clears the rejected password and refocuses the field so the user can type
					// again.
					passwordEdit.setText("");
					passwordEdit.requestFocus();
					CommonUtils.showToast(ReLoginAcitivity.this,
							R.string.login_userName_or_pwd_err);
				} else if (TextUtils.isEmpty(loginBean.status)) {
					CommonUtils.showToast(ReLoginAcitivity.this,
							R.string.netException);
				}
				break;
			case 10:

				break;
			case 11:// 第三方登录成功后,该第三方账号并非登录时的第三方账号
				loadingView.setVisibility(View.GONE);
				intent = new Intent();
				CommonUtils.showToast(ReLoginAcitivity.this,
						getString(R.string.relogin_not_same));
				setResult(RESULT_OK, intent);
				closeActivity();
				break;
			case 12:// 第三方登录成功后，与登录账号的uid一致
				loadingView.setVisibility(View.GONE);
				intent = new Intent();
				intent.putExtra("uid", localUid);
				setResult(RESULT_OK, intent);
				closeActivity();
				break;

			}
		};
	};

	/**
	 * 本地登录
	 */
	private void loginAccount(final Context context, final String account,
			final String password) {
		// Checks the network on the UI thread before any thread is started, so no wait overlay
		// appears when offline.
		if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showToast(this, R.string.checknet);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				Message msg = messageHandler.obtainMessage(0);
				msg.getData().putString("text",
						getString(R.string.login_ing_text));
				messageHandler.sendMessage(msg);
				// Blocking network call; it runs here to keep it off the UI thread.
				loginBean = AccountHelper.loginByAccount(
						account, password, context);
				messageHandler.sendEmptyMessage(5);
			}
		}.start();
	}

	// 接受登录数据后进行相应处理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 10 goes straight to the local-login result handling.
		if (requestCode == 10) {
			messageHandler.sendEmptyMessage(5);
			return;
		}
		// On cancel only the wait overlay is hidden; the screen stays open for another try.
		if (resultCode == RESULT_CANCELED) {// 取消授权
			messageHandler.sendEmptyMessage(1);
		}
		// Each platform branch compares the saved uid with the "_second" uid from the new
		// authorization. A match sends 12 and returns; a mismatch falls through to 11 below;
		// missing tokens return silently.
		if (resultCode == RESULT_OK) {// 授权成功
			if (requestCode == 1) {// sina
				HashMap<String, String> sinaTokens = oauthHelper
						.getPlatformTokens(ThirdPartyAuth.sinaTokenKey);
				if (sinaTokens == null) {
					return;
				} else if (thirdPartyUid.equals(sinaTokens.get("Sina_uid_second"))) {
					messageHandler.sendEmptyMessage(12);
					return;
				}
			} else if (requestCode == 2) {// QQ
				QQOAuth qqAuth = QQOAuth.getInstance(getApplicationContext());
				if (qqAuth == null) {
					return;
				} else if (thirdPartyUid.equals(qqAuth.getOpenidSecond())) {
					messageHandler.sendEmptyMessage(12);
					return;
				}
			} else if (requestCode == 3) {// renren
				HashMap<String, String> tokens = oauthHelper
						.getPlatformTokens(ThirdPartyAuth.renrenTokenKey);
				if (tokens == null) {
					return;
				} else {
					CommonUtils.log(
							"d",
							"jdoe",
							"------------->>"
									+ thirdPartyUid
									+ "========="
									+ tokens
											.get("Ren_user_id_second"));
					if (thirdPartyUid.equals(tokens
							.get("Ren_user_id_second"))) {
						messageHandler.sendEmptyMessage(12);
						return;
					}
				}
			}else if(requestCode == 4){
				HashMap<String, String> tokens = oauthHelper
						.getPlatformTokens(ThirdPartyAuth.baiduTokenKey);
				if (tokens == null) {
					return;
				} else {
					CommonUtils.log(
							"d",
							"jdoe",
							"------------->>"
									+ thirdPartyUid
									+ "========="
									+ tokens
											.get("Baidu_uid_second"));
					if (thirdPartyUid.equals(tokens
							.get("Baidu_uid_second"))) {
						messageHandler.sendEmptyMessage(12);
						return;
					}
				}
			} else {
				// Request codes other than 1 to 4 are ignored, except ADD_OAUTH, which closes with
				// RESULT_OK and no extra.
				if (requestCode == ADD_OAUTH) {
					this.setResult(RESULT_OK);
					this.closeActivity();
				}
				return;
			}
			// Reached only by a mismatch in branches 1 to 4.
			messageHandler.sendEmptyMessage(11);
		}
	}

	// 授权登录
	public static final int ADD_OAUTH = 1050;

	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			this.closeActivity();
		} else if (v == btnRelogin) {

			Intent intent;
			if (accountType == 2) {
				intent = new Intent(this, OauthManagerActivity.class);
				intent.putExtra("oauthType", 2);
				// Each platform uses its accountType as the request code, so onActivityResult can
				// branch on the same numbers 1 to 4.
				this.startActivityForResult(intent, 2);
			} else if (accountType == 1) {
				intent = new Intent(this, OauthManagerActivity.class);
				intent.putExtra("oauthType", 1);
				this.startActivityForResult(intent, 1);
			} else if (accountType == 3) {
				intent = new Intent(this, OauthManagerActivity.class);
				intent.putExtra("oauthType", 3);
				this.startActivityForResult(intent, 3);
			}else if(accountType == 4){
				intent = new Intent(this, OauthManagerActivity.class);
				intent.putExtra("oauthType", 4);
				this.startActivityForResult(intent, 4);
			} else if(accountType == 5){
				// WeChat is started through its SDK rather than an activity, and its result is
				// checked in onResume.
				startWxLogin();
			} else if (accountType == 0) {// 本地登录
				// The password is trimmed, so input made only of spaces counts as empty.
				String password = passwordEdit.getText().toString().trim();
				if (TextUtils.isEmpty(password)) {
					// Shows the error inline in black text and keeps focus on the field instead of
					// sending a request.
					passwordEdit.setError(Html.fromHtml("<font color=\"#000000\">"
							+ getResources().getString(R.string.canNotNull)+ "</font>"));
					passwordEdit.requestFocus();
					return;
				}
				InputMethodManager imm = (InputMethodManager) this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						passwordEdit.getWindowToken(),
						0);
				loginAccount(this.getApplicationContext(),
						localAccountName, password);
			}
		} else if(v.getId() == R.id.tv_forget_psw) {
			Intent intent = new Intent(this, GetBackPswWithEmailActivity.class);
			// The extra key "uesrName" is used as it stands; the receiving activity must read the
			// same key.
			intent.putExtra("uesrName", localAccountName.trim());// 用户名
			this.startActivity(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through closeActivity, the same exit as the back button, and the event is
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before the tokens are read, so each authorization is checked only
		// once. A saved "openid_second" equal to the original openid sends 12; any other value
		// sends 11; no saved tokens does nothing.
		if (ReLoginAcitivity.wxAuthPending) {
			ReLoginAcitivity.wxAuthPending = false;
			HashMap<String, String> savedTokens = oauthHelper.getPlatformTokens(ThirdPartyAuth.wxTokenKey);
			if(savedTokens == null){
				return;
			} else if (thirdPartyUid.equals(savedTokens.get("openid_second"))) {
				messageHandler.sendEmptyMessage(12);
			} else {
				messageHandler.sendEmptyMessage(11);
			}
		}
	}
}
