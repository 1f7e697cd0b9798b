/*
 * Shows the signed-in user's profile (nickname, sex, address, avatar, phone binding, email and
 * sync status), saves edits to it and handles logout. onCreate sets up the preference singletons
 * and an empty UserAccountBean, then initViews fills the screen from cached UserInfoPrefs data and
 * asks the server for fresh data through refreshAccount. Each edit sets a changed flag on
 * userAccount and calls saveAccountInfo. That method runs a background thread that may upload an
 * avatar and then sends the whole bean to the server. Background results reach the views only
 * through numbered handler messages. The shared flags logoPending and finishOnSave are read by
 * that thread and its callbacks, so callers set both before each saveAccountInfo call.
 */
package cn.ralvitor.ecalendar.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.UserAccountBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.InputDialog;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.ImageUploader;
import cn.ralvitor.ecalendar.push.PushHelper;
import cn.ralvitor.ecalendar.sync.BindPhoneActivity;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.sync.UserInfoPrefs;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.ralvitor.ecalendar.sync.account.ThirdPartyAuth;
import cn.ralvitor.ecalendar.sync.oauth.BaiduOAuth;
import cn.ralvitor.ecalendar.sync.oauth.QQOAuth;
import cn.ralvitor.ecalendar.sync.oauth.RenrenOAuth;
import cn.ralvitor.ecalendar.sync.oauth.SinaAuthManager;
import cn.ralvitor.ecalendar.sync.oauth.ReminderSyncHandler;
import cn.ralvitor.ecalendar.tools.notebook.imagelvjing.DealImageActivity;
import cn.weather.cool.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class UserInfoSettingsActivity extends EFragmentActivity implements
		View.OnClickListener {
	private ThirdPartyAuth thirdPartyAuth;
	private Context appContext;

	private Button backButton;
	private ImageView emailDivider;

	private TextView logoutText;

	private TextView synNumText;
	private TextView synTimeText;

	private TextView sexText;

	private LinearLayout rootLayout;
	private LinearLayout sexLayout;
	private LinearLayout avatarLayout;
	private LinearLayout nickNameLayout;
	private LinearLayout addressLayout;
	private LinearLayout emailLayout;
	private LinearLayout bindPhoneLayout;
	private LinearLayout bindPhoneYesLayout;
	private LinearLayout bindPhoneNoLayout;

	private CheckBox sexCheckBox;

	private TextView nickText, addressText, emailText, phoneText;

	private ChoiceDialog sexPickerDialog;
	private SyncSettings syncSettings;
	private UserAccountBean userAccount;
	private UserInfoPrefs userInfoPrefs;
	private InputDialog inputDialog;

	private ETNetworkImageView avatarImage;
	/**
	 * Destination file for the cropped avatar, in the form tempDir + current millis + ".jpg".
	 * Message 4 replaces it after a successful upload, so the next crop writes a fresh file.
	 */
	private String photoPath = "";
	private Dialog loadingDialog = null;
	private String avatarUrl = "";
	/**
	 * True when refreshViews found no logo URL. Only saveAccountInfo reads it, to decide whether
	 * the upload needs the cropped file to exist first.
	 */
	private boolean isDefaultLogo = false;

	private boolean hasBoundPhone = false;
	/**
	 * Preselected row of the sex picker: 0 when user_sex is 1, and 1 for any other value.
	 */
	private int sexIndex = 0;

	/**
	 * Sync credentials read by loadAccountInfo. The logout click does nothing beyond clearing
	 * loginNote when any of the three is empty.
	 */
	String syncUserId = "";
	String syncToken = "";
	String syncSecret = "";
	String loginNote = "";

	/**
	 * Count taken from the "synNum_yes" intent extra. updateSyncInfo shows it only when it is
	 * positive.
	 */
	private int synNum = 0;

	/**
	 * Set when the pending save includes an avatar upload. It changes both the first step of the
	 * save thread and which messages its callbacks send.
	 */
	private boolean logoPending = false;
	/**
	 * Set when a non-avatar save fails. It makes the back button ask before leaving.
	 */
	private boolean infoUnsaved = false;
	/**
	 * After a non-avatar save, a true value closes the screen on success (message 18) or shows a
	 * failure toast (message 17).
	 */
	private boolean finishOnSave = false;
	/**
	 * Created during construction on the main thread, so the no-argument Handler binds to that
	 * looper. Worker threads and callbacks post UI work here by number: 1/2 show or hide the
	 * upload dialog, 4 follows an avatar upload, 7 redraws from prefs, 8 handles a fetch failure,
	 * 12/13 ask for relogin, 14 to 16 drive logout, and 17/18 end a save-and-close.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				loadingDialog = CommonUtils.createLoadingDialog(
						UserInfoSettingsActivity.this,
						getString(R.string.uploading_photo), false);
				loadingDialog.show();
				break;
			case 2:
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				break;
			case 3:
				CommonUtils.showToast(appContext,
						getString(R.string.uploaderr));
				break;
			case 4:
				// user_logo now holds the URL that saveAccountInfo stored from the upload
				// response.
				avatarImage
						.loadImage(userAccount.user_logo, R.drawable.person_default);
				photoPath = AppConstants.tempDir + System.currentTimeMillis()
						+ ".jpg";
				CommonUtils.showToast(appContext,
						getString(R.string.uploadsuccess_photo));
				break;
			case 5:
				CommonUtils.showToast(appContext,
						getString(R.string.netException));
				break;
			case 6:
				CommonUtils.showToast(appContext,
						getString(R.string.uploadlogoerr));
				break;
			case 7:
				fillAccountFromPrefs();
				refreshViews();
				break;
			case 8:
				// Status placed in the data bundle by refreshAccount's onFailure. It falls back to
				// "-1" when absent, which takes the toast branch.
				String status = msg.getData().getString("status", "-1");
				if (status.equals("1004")) {
					// Only one login-status check runs at a time. Repeated "1004" failures while a
					// check is running are dropped. A "1000" result fetches the profile again; any
					// other result posts 13 for the relogin dialog.
					if (!isReloginPending) {
						isReloginPending = true;
						new Thread() {
							public void run() {
								super.run();
								// The empty-string concatenation makes a null return become
								// "null", so it falls to the relogin branch.
								String result = ""
										+ AccountHelper
												.checkLoginStatus(getApplicationContext());
								isReloginPending = false;
								if ("1000".equals(result)) {
									refreshAccount();
								} else {
									handler.sendEmptyMessage(13);
								}
							};
						}.start();
					}
				} else {
					CommonUtils.showToast(UserInfoSettingsActivity.this, getString(R.string.read_fail));
				}
				break;
			case 9:
				CommonUtils.showToast(UserInfoSettingsActivity.this,
						getString(R.string.email_repeat));
				break;
			case 10:
				CommonUtils.showToast(UserInfoSettingsActivity.this, getString(R.string.user_info_noChange));
				finish();
				break;
			case 11:
				if(!loadAccountInfo()){
					AccountHelper.showReloginDialog(UserInfoSettingsActivity.this);
				}
				break;
			case 12:
				AccountHelper.showReloginDialog(UserInfoSettingsActivity.this);
				break;
			case 13:
				AccountHelper.showReloginDialog(getApplicationContext());
				break;
			case 14:
				// obj is the boxed login type posted by the logout click. Confirming clears the
				// saved tokens of the helper matching types 1 to 5, then logs out. Type 0 or any
				// other value clears no tokens but still logs out.
				final int type = (Integer) msg.obj;
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.cancel();
				}
				ConfirmDialog dialog = new ConfirmDialog(
						UserInfoSettingsActivity.this);
				dialog.setTitle(getResources().getString(R.string.warn));
				// The text is loginNote plus the login-type note, followed by a fixed warning
				// string.
				dialog.setMessage(msg.getData().getString("msg")
						+ getResources().getString(
								R.string.manager_login_user_dialogMsg));
				dialog.setPositiveButton(
						getResources().getString(R.string.manager_continue),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (type == 2) { // QQ登录
									QQOAuth.getInstance(getApplicationContext())
											.clear();
								} else if (type == 1) { //新浪登录
									SinaAuthManager.getInstance(
											getApplicationContext())
											.clearSavedTokens();
								}else if(type == 3){ //人人登录
									RenrenOAuth.getInstance(getApplicationContext()).clearTokens();
								}else if(type == 4){ //百度登录
									BaiduOAuth.getInstance(getApplicationContext()).clearTokens();
								}else if(type == 5){ //微信登录
									ReminderSyncHandler.getInstance(getApplicationContext()).clearTokens();
								}
								clearDataAndLogout(getApplicationContext());
							}
						});
				dialog.setNegativeButton(
						getResources().getString(R.string.btn_cancel), null);
				dialog.show();
				break;
			case 15:
				// Returns early if a loading dialog is already showing, so a second message 15
				// does not stack another dialog.
				if (loadingDialog != null && loadingDialog.isShowing()) {
					return;
				}
				loadingDialog = CommonUtils.createLoadingDialog(
						UserInfoSettingsActivity.this,
						getResources()
								.getString(R.string.clearDataing), false);
				loadingDialog.show();
				break;
			case 16:
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.cancel();
				}
				
				// Logout has finished: these broadcasts let other screens refresh, then the login
				// screen opens and this one closes.
				BroadcastUtils.sendBroadcastAction(appContext, "cn.ralvitor.ecalendar.longshi_CN_ETOUCH_USERINFO_CHANGED");
				BroadcastUtils.sendBroadcastAction(appContext, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA");
				
				startActivity(new Intent(UserInfoSettingsActivity.this, RegistAndLoginActivity.class));
				finish();
				break;
			case 17:
				CommonUtils.showToast(appContext, "上传失败，请检查网络再次尝试");
				break;
			case 18:
				CommonUtils.showToast(appContext, "上传成功");
				finish();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Maps the edit-dialog type codes to title strings: 666 phone, 444 email, 333 nickname, 555
	 * address. Any other code gives 0.
	 */
	private int getTitleResId(int type) {
		switch (type) {
			case 666:
				return R.string.user_phone;
			case 444:
				return R.string.user_email;
			case 333:
				return R.string.user_nick;
			case 555:
				return R.string.user_address;
			default:
				return 0;
		}
	}

	/**
	 * One InputDialog is reused across edits. The listener is replaced on every call, so onConfirm
	 * always sees the type of the current edit. Only 333 and 555 change data; 666 and 444 close
	 * without effect.
	 */
	private void showEditDialog(final int type, final String content) {
		if (inputDialog == null) {
			inputDialog = new InputDialog(UserInfoSettingsActivity.this);
		}
		inputDialog.setInputType(InputType.TYPE_NULL);

		inputDialog.setText(content);
		inputDialog.setTitle(getTitleResId(type));
		inputDialog.setListener(new InputDialog.InputDialogListener() {
			@Override
			public void onConfirm(String input) {
				switch (type) {
					case 666:
						break;
					case 444:
						break;
					case 333:
						// Checks run in order: 20 or more characters is rejected, then empty input
						// is rejected. For example, a 19-character name passes the first check.
						// The static hasError flag reports the rejection to InputDialog.
						if(input.length()>=20){
							inputDialog.showError(getResources()
									.getString(R.string.wrongName));
							InputDialog.hasError=true;
							return;
						}else if(TextUtils.isEmpty(input)){
							inputDialog.showError(getResources()
									.getString(R.string.canNotNull));
							InputDialog.hasError=true;
							return;
						}else if (!input.equals(nickBeforeEdit)) {
							userAccount.is_nick_changed = true;
							userAccount.user_nick = input;
							nickText.setText(userAccount.user_nick);
							// A false logoPending makes the save thread skip the upload and go
							// straight to the account update.
							logoPending = false;
							finishOnSave = false;
							saveAccountInfo();
						}else {
							nickText.setText(userAccount.user_nick);
						}
						InputDialog.hasError=false;
						break;
					case 555:
						// Address input has no length or emptiness check, so an empty address is
						// saved if it differs from the previous one.
						if (!input.equals(addressBeforeEdit)) {
							userAccount.is_address_changed = true;
							userAccount.user_address = input;
							addressText.setText(userAccount.user_address);
							logoPending = false;
							finishOnSave = false;
							saveAccountInfo();
						}else {
							addressText.setText(userAccount.user_address);
						}
						break;
				}
			}

			@Override
			public void onCancel() {}
		});

		inputDialog.show();
	}

	/**
	 * Binds views and click listeners. It then loads cached account data synchronously and asks
	 * the server for fresh data, so userInfoPrefs, syncSettings and userAccount must already be
	 * set, as onCreate does.
	 */
	private void initViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		rootLayout = (LinearLayout) findViewById(R.id.ll_root);
		avatarLayout = (LinearLayout) findViewById(R.id.ll_touxiang);
		nickNameLayout = (LinearLayout) findViewById(R.id.ll_nickName);
		addressLayout = (LinearLayout) findViewById(R.id.ll_address);
		nickText = (TextView) findViewById(R.id.tv_nickName);
		sexCheckBox = (CheckBox) findViewById(R.id.ckb_sex);
		avatarImage = (ETNetworkImageView) findViewById(R.id.img_touxiang);
		addressText = (TextView) findViewById(R.id.tv_address);
		phoneText = (TextView) findViewById(R.id.textView_phone);
		sexLayout = (LinearLayout) findViewById(R.id.ll_sex);
		sexLayout.setOnClickListener(this);
		sexText = (TextView) findViewById(R.id.text_sex);

		// 登出按钮
		logoutText = (TextView) findViewById(R.id.ll_logout);
		logoutText.setOnClickListener(this);

		backButton.setOnClickListener(this);
		avatarLayout.setOnClickListener(this);
		nickNameLayout.setOnClickListener(this);
		addressLayout.setOnClickListener(this);
		emailLayout = (LinearLayout) findViewById(R.id.ll_email);
		emailText = (TextView) findViewById(R.id.text_email);
		emailDivider = (ImageView) findViewById(R.id.iv_line_email);

		bindPhoneLayout = (LinearLayout) findViewById(R.id.ll_binding_phone);
		bindPhoneYesLayout = (LinearLayout) findViewById(R.id.ll_binding_phone_yes);
		bindPhoneNoLayout = (LinearLayout) findViewById(R.id.ll_binding_phone_no);
		bindPhoneLayout.setOnClickListener(this);

		phoneText = (TextView) findViewById(R.id.textView_phone);

		synNumText = (TextView) findViewById(R.id.text_syn_num);
		
		synTimeText = (TextView) findViewById(R.id.text_syn_time);
		
		loadAccountInfo();
		refreshAccount();
	}

	private boolean isReloginPending = false;

	/**
	 * Fetches the profile with the cached uid and token. Success posts 7, which rebuilds
	 * userAccount from UserInfoPrefs and redraws, and broadcasts a user-info change. Failure
	 * passes its status to message 8 in the data bundle.
	 */
	private void refreshAccount(){
		AccountHelper.fetchUserInfo(userInfoPrefs.getUid(), userInfoPrefs.getAcctk(), new AccountHelper.LoginCallback() {
			
			@Override
			public void onSuccess() {
				handler.sendEmptyMessage(7);
				BroadcastUtils.sendBroadcastAction(appContext, "cn.ralvitor.ecalendar.longshi_CN_ETOUCH_USERINFO_CHANGED");
			}
			
			@Override
			public void onFailure(String status) {
				Message msg = handler.obtainMessage(8);
				msg.getData().putString("status", status);
				handler.sendMessage(msg);
			}
		}, this);
	}
	
	/**
	 * A synNum of 0 or less hides the count. A last full sync time of 0 shows the never-synced
	 * text; any other value is formatted as "yyyy-MM-dd HH:mm" in the default time zone.
	 */
	private void updateSyncInfo(){
		if(synNum <= 0){
			synNumText.setVisibility(View.GONE);
		}else {
			synNumText.setVisibility(View.VISIBLE);
			synNumText.setText(String.format(getResources().getString(R.string.user_center_message_num),synNum));
		}
		
		long lastSyncTime = syncSettings.getLastFullSyncTime();
		if(lastSyncTime == 0){
			synTimeText.setText(getResources().getString(R.string.noTongbu));
		}else {
			Date lastSyncDate = new Date(lastSyncTime);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			synTimeText.setText(getResources().getString(R.string.lastTongbuTime) + sdf.format(lastSyncDate));
		}
	}
	
	/**
	 * Reads the three sync values. When the sync id is non-empty it fills userAccount from prefs,
	 * redraws and returns false. When the id is empty it returns true and leaves the views
	 * untouched.
	 */
	private boolean loadAccountInfo() {
		syncUserId = syncSettings.getUserName();
		syncToken = syncSettings.getSyncId();
		syncSecret = syncSettings.getSyncKey();
		if (!TextUtils.isEmpty(syncToken)) {
			fillAccountFromPrefs();
			refreshViews();
			return false;
		}else {
			return true;
		}
	}

	/**
	 * Copies every cached field into userAccount without touching the is_*_changed flags.
	 * loginNote restarts as the nickname because it is the prefix of the logout note.
	 */
	private void fillAccountFromPrefs() {
		userAccount.user_uid = userInfoPrefs.getUid();
		userAccount.user_acctk = userInfoPrefs.getAcctk();
		userAccount.user_nick = userInfoPrefs.getNick();
		loginNote = userInfoPrefs.getNick();
		userAccount.user_logo = userInfoPrefs.getLogo();
		userAccount.user_sex = userInfoPrefs.getSex();
		userAccount.user_birth = userInfoPrefs.getBirth();
		userAccount.user_email = userInfoPrefs.getEmail();
		userAccount.user_phone = userInfoPrefs.getPhone();
		userAccount.user_address = userInfoPrefs.getAddress();
		userAccount.user_isnormal = userInfoPrefs.getIsNormal();
		userAccount.mobile_phone_verified = userInfoPrefs
				.getMobileVerified();
	}

	/**
	 * Redraws every row from userAccount and resets sexBeforeEdit to the shown value. user_sex 1
	 * shows male at index 0; any other value, including 0 or -1, shows female at index 1. The
	 * phone appears only when mobile_phone_verified is 1, and the email row is hidden when the
	 * email is empty.
	 */
	private void refreshViews() {
		nickText.setText(userAccount.user_nick);
		sexBeforeEdit = userAccount.user_sex;
		if(userAccount.user_sex==1){
			sexText.setText("男");
			sexIndex=0;
		}else{
			sexIndex=1;
			sexText.setText("女");
		}
		sexCheckBox.setChecked(userAccount.user_sex == 1);
		addressText.setText(userAccount.user_address);
		if (!TextUtils.isEmpty(userAccount.user_logo)) {
			isDefaultLogo = false;
			avatarImage.loadImage(userAccount.user_logo,
					R.drawable.person_default);
		} else {
			avatarImage.setImageResource(R.drawable.person_default);
			isDefaultLogo = true;
		}

		if (userAccount.mobile_phone_verified != 1) {
			bindPhoneNoLayout.setVisibility(View.VISIBLE);
			bindPhoneYesLayout.setVisibility(View.GONE);
			hasBoundPhone = false;
		} else {
			bindPhoneNoLayout.setVisibility(View.GONE);
			bindPhoneYesLayout.setVisibility(View.VISIBLE);
			phoneText.setText(userAccount.user_phone);
			hasBoundPhone = true;
		}

		if (TextUtils.isEmpty(userAccount.user_email)) {
			emailLayout.setVisibility(View.GONE);
			emailDivider.setVisibility(View.GONE);
		} else {
			emailLayout.setVisibility(View.VISIBLE);
			emailDivider.setVisibility(View.VISIBLE);
			emailText.setText(userAccount.user_email);
		}
		updateSyncInfo();
	}

	/**
	 * Runs off the main thread. When logoPending is set, it first uploads photoPath and accepts
	 * the result only if "status" is "1000"; a non-empty "url" then replaces user_logo. Any
	 * exception posts 2 and 6, but the account update below still runs with the previous logo.
	 */
	private void saveAccountInfo() {
		new Thread() {
			public void run() {
				super.run();

				try {
					if (logoPending) {
						handler.sendEmptyMessage(1);
						// With the default logo the upload is attempted only if the cropped file
						// exists. Otherwise it is attempted unconditionally.
						if (isDefaultLogo) {
							if (new File(photoPath).exists()) {
								ImageUploader imageUploader = new ImageUploader(
										appContext);
								JSONObject result = imageUploader.uploadImage(photoPath);
								if (!result.has("status") || !result.getString("status").equals("1000")) {
									handler.sendEmptyMessage(6);
								} else {
									avatarUrl = result.getString("url");
									if (!TextUtils.isEmpty(avatarUrl)) {
										userAccount.user_logo = avatarUrl;
									}
								}
							} 
						} else {
							ImageUploader imageUploader = new ImageUploader(
									appContext);
							JSONObject result = imageUploader.uploadImage(photoPath);
							if (!result.has("status") || !result.getString("status").equals("1000")) {
								handler.sendEmptyMessage(6);
							} else {
								avatarUrl = result.getString("url");
								if (!TextUtils.isEmpty(avatarUrl)) {
									userAccount.user_logo = avatarUrl;
								}
							}
						}
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(2);
					handler.sendEmptyMessage(6);
					e.printStackTrace();
				}
				AccountHelper.updateUserAccount(userAccount, new AccountHelper.LoginCallback() {
					
					@Override
					public void onSuccess() {
						// After the server accepts the bean, the cached prefs are rewritten from
						// it so later fillAccountFromPrefs calls keep the edit.
						userInfoPrefs.setAcctk(userAccount.user_acctk);
						userInfoPrefs.setUid(userAccount.user_uid);
						userInfoPrefs.setPhone(userAccount.user_phone);
						userInfoPrefs.setSex(userAccount.user_sex);
						userInfoPrefs.setEmail(userAccount.user_email);
						userInfoPrefs.setNick(userAccount.user_nick);
						userInfoPrefs.setLogo(userAccount.user_logo);
						userInfoPrefs.setBirth(userAccount.user_birth);
						userInfoPrefs.setAddress(userAccount.user_address);
						
						// An avatar save hides the dialog and shows the new image. Any other save
						// clears infoUnsaved and closes the screen when finishOnSave is set.
						if (logoPending) {
							handler.sendEmptyMessage(2);
							handler.sendEmptyMessage(4);
						} else {
							infoUnsaved = false;
							if (finishOnSave) {
								handler.sendEmptyMessage(18);
							}
						}
						BroadcastUtils.sendBroadcastAction(appContext, "cn.ralvitor.ecalendar.longshi_CN_ETOUCH_USERINFO_CHANGED");
					}
					
					@Override
					public void onFailure(String status) {
						if (logoPending) {
							handler.sendEmptyMessage(2);
							handler.sendEmptyMessage(6);
						} else {
							infoUnsaved = true;
							if (finishOnSave) {
								handler.sendEmptyMessage(17);
							}
						}
						// A "1004" status also posts 12 for the relogin dialog, on top of the
						// messages above.
						if (status.equals("1004")) {
							handler.sendEmptyMessage(12);
						}
					}
				}, UserInfoSettingsActivity.this);
			}
		}.start();
	}

	/**
	 * Runs on a worker thread. Message 15 shows progress, then the account is logged out and the
	 * clear-data broadcast sent. The push alias is resynced, and message 16 closes this screen.
	 * The context parameter is used only for the broadcast.
	 */
	public void clearDataAndLogout(final Context context) {
		new Thread() {
			@Override
			public void run() {
				handler.sendEmptyMessage(15);
				
				AccountHelper.logout(UserInfoSettingsActivity.this);
				
				BroadcastUtils.sendBroadcastAction(context, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA");
				PushHelper.getInstance(getApplicationContext()).syncAliasIfStale();
				
				handler.sendEmptyMessage(16);
			}

		}.start();
	}

	/**
	 * Sends the picked image, as a FileProvider content URI, to the system crop action. It asks
	 * for a square 400x400 result written to photoPath, and the result arrives as request code 1.
	 * The read-grant flag lets the crop app open that URI. If no crop activity exists,
	 * startActivityForResult throws and the exception is only printed.
	 */
	public void cropAvatar(String imagePath) {
		try {
			Intent intent = new Intent("com.android.camera.action.CROP");  
	        intent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), "cn.ralvitor.ecalendar.longshi.fileProvider", new File(imagePath)), "image/*");  
	        intent.putExtra("crop", "true");  
	        intent.putExtra("aspectX", 1);  
	        intent.putExtra("aspectY", 1); 
	        intent.putExtra("outputX", 400);  
	        intent.putExtra("outputY", 400);  
	        intent.putExtra(MediaStore.EXTRA_OUTPUT,  
	                Uri.parse("file://" + photoPath));  
	        intent.putExtra("noFaceDetection", true);  
	        intent.putExtra("return-data", false);
		    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        startActivityForResult(intent, 1);  
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the image picker for the avatar. Its result arrives as request code 0.
	 */
	protected void pickAvatarImage() {
		// Creates photoPath's directory first so the later crop can write its output there.
		try {
			File file = new File(photoPath).getParentFile();
			if (!file.exists())
				file.mkdirs();
			
			Intent intent = new Intent(this,DealImageActivity.class); 
			intent.putExtra("actionType", 2);
			intent.putExtra("only", true);
			startActivityForResult(intent, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled. Code 0 crops the first path of the "pictures" list and
		// ignores a null or empty list. Code 1 means the crop finished, so the logo is marked
		// changed and saved with an upload.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0:
				if (data != null) {
					ArrayList<String> dataList = data.getStringArrayListExtra("pictures");
					if (dataList != null&& dataList.size() > 0) {
						cropAvatar(dataList.get(0));
					}
				}
				break;
			case 1:
				userAccount.is_logo_changed = true;
				logoPending = true;
				finishOnSave = false;
				saveAccountInfo();
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private String pendingFieldA = "";

	final private int defaultMode = 0;
	final private int altMode = 1;

	/**
	 * Captured when the nickname or address row is tapped, for the unchanged-input check in
	 * showEditDialog.
	 */
	private String nickBeforeEdit = "";
	/**
	 * Stays -1 until refreshViews first runs, and follows each sex change that triggers a save.
	 */
	private int sexBeforeEdit = -1;
	private String pendingFieldB = "", pendingFieldC = "";
	private String addressBeforeEdit = "";

	@Override
	public void onClick(View v) {
		// Leaves at once unless the last non-avatar save failed. Otherwise the dialog offers to
		// retry with finishOnSave set, so success closes the screen through 18 and failure toasts
		// through 17, or to give up and close.
		if (v == backButton) {
			if (!infoUnsaved) {
				finish();
			} else {

				ConfirmDialog dialog = new ConfirmDialog(
						UserInfoSettingsActivity.this);
				dialog.setTitle(getResources().getString(R.string.warn));
				dialog.setMessage(getResources().getString(R.string.unsave_setting_warming));
				dialog.setPositiveButton(
						getResources().getString(R.string.syn_go_on),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								logoPending = false;
								finishOnSave = true;
								saveAccountInfo();
							}
						});
				dialog.setNegativeButton(
						getResources().getString(R.string.giveUp),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						});
				dialog.show();

			}
		} else if (v == nickNameLayout) {
			nickBeforeEdit = nickText.getText().toString();
			showEditDialog(333, userAccount.user_nick);
		} else if (v == avatarLayout) {
			pickAvatarImage();
		} else if (v == addressLayout) {
			addressBeforeEdit = addressText.getText().toString();
			showEditDialog(555, userAccount.user_address);
		} else if (v==sexLayout) {
			// A new picker is built on each tap. Position 0 sets user_sex to 1 and position 1 sets
			// it to 0, matching refreshViews.
			final String[] items=new String[]{"男","女"};
			sexPickerDialog =new ChoiceDialog(this);
			AdapterView.OnItemClickListener sexListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					switch (position) {
					case 1:
						userAccount.user_sex = 0;
						sexText.setText("女");
						sexIndex=1;
						break;
					case 0:
						userAccount.user_sex = 1;
						sexText.setText("男");
						sexIndex=0;
						break;
					}
					
					// Saves only when the choice differs from sexBeforeEdit, the value captured in
					// refreshViews or at the last save. Picking the same option again does nothing.
					if (sexBeforeEdit != userAccount.user_sex) {
						sexBeforeEdit = userAccount.user_sex;
						userAccount.is_sex_changed = true;
						logoPending = false;
						finishOnSave = false;
						saveAccountInfo();
					}
					sexPickerDialog.cancel();
				}
			};
			sexPickerDialog.showList(items, sexListener, sexIndex);
			sexPickerDialog.show();
		} else if (v == logoutText) {
			// If any sync value is empty, nothing is shown. Otherwise the stored extra info must
			// be a decimal integer string for Integer.valueOf. Types 0 to 5 append their note,
			// other numbers append nothing, and message 14 is posted either way.
			if (TextUtils.isEmpty(syncToken) || TextUtils.isEmpty(syncSecret)
					|| TextUtils.isEmpty(syncUserId)) {
				loginNote = "";
			} else {
				String type = syncSettings.getExtraInfo();
				if (!TextUtils.isEmpty(type)) {
					String note = loginNote;
					int loginType = Integer.valueOf(type);
					switch (loginType) {
					case 0:
						note += getResources().getString(
								R.string.loginNote_zhwnl);
						break;
					case 1:
						note += getResources().getString(
								R.string.loginNote_sina);
						break;
					case 2:
						note += getResources().getString(
								R.string.loginNote_qq);
						break;
					case 3:
						note += getResources().getString(R.string.loginNote_renren);
						break;
					case 4:
						note += getResources().getString(R.string.loginNote_baidu);
						break;
					case 5:
						note += getResources().getString(R.string.loginNote_weixin);
						break;
					}
					Message msg = handler.obtainMessage(14, loginType);
					msg.getData().putString("msg", note);
					handler.sendMessage(msg);
				}
			}
		} else if (v == bindPhoneLayout) {
			Intent intent = null;
			// hasBoundPhone, set in refreshViews, decides whether to open the bound-phone screen
			// with the current number or the binding flow.
			if (hasBoundPhone) {
				intent = new Intent(UserInfoSettingsActivity.this,
						MyBindingPhone.class);
				intent.putExtra("phone", userAccount.user_phone);
			} else {
				intent = new Intent(UserInfoSettingsActivity.this,
						BindPhoneActivity.class);
				intent.putExtra("fromBind", true);
			}
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: prefs, the bean and photoPath must exist before initViews, which loads
		// and draws account data immediately.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_setting_activity);
		appContext = getApplicationContext();
		thirdPartyAuth = new ThirdPartyAuth(appContext);
		syncSettings = SyncSettings.getInstance(appContext);
		userInfoPrefs = UserInfoPrefs.getInstance(appContext);
		userAccount = new UserAccountBean();
		photoPath = AppConstants.tempDir + System.currentTimeMillis() + ".jpg";
		synNum = getIntent().getIntExtra("synNum_yes", 0);
		initViews();
		applyTheme(rootLayout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycles any bitmap held by the bean and clears the reference so it is not reused after
		// destruction.
		if (userAccount.user_icon_bitmap != null) {
			userAccount.user_icon_bitmap.recycle();
			userAccount.user_icon_bitmap = null;
		}
	};
	
	@Override
	protected void onNewIntent(Intent intent) {
		// A relaunch into the existing instance reloads only account data. synNum keeps the value
		// from the creating intent.
		super.onNewIntent(intent);
		loadAccountInfo();
		refreshAccount();
	}
	
}
