/*
 * Lets the user edit text and an optional image passed in by intent and share them to one
 * platform, SINA or TENCENT, either at once or at a chosen clock time. onCreate reads the extras,
 * then initViews binds the views, restores a saved delayed share whose stored content and platform
 * match, and starts OAuth if the platform has no token yet. An immediate send goes through the
 * ShareHelper2 singleton, whose callback posts message 6 or 7 to uiHandler; background threads
 * also report only through uiHandler message codes. A delayed share is written to the database and
 * scheduled as an AlarmManager broadcast at its trigger time.
 */
package cn.ralvitor.ecalendar.tools.share;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import cn.ralvitor.ecalendar.bean.SynLoginBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.BitmapLoader;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.InputDialog;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.ralvitor.ecalendar.sync.account.OauthManagerActivity;
import cn.ralvitor.ecalendar.sync.account.ThirdPartyAuth;
import cn.ralvitor.ecalendar.sync.oauth.QQOAuth;
import cn.weather.cool.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ShareToSnsActivity extends EFragmentActivity implements View.OnClickListener {
	/** 分享内容 */
	private String content = null;
	/** 要分享的图片 */
	private String imageUrl = null;
	private Bitmap imageBitmap = null;
	private EditText editContent;
	private ImageView imagePreview;
	private Button sendButton;
	private Button delayButton;
	private Toast toast = null;
	private Dialog progressDialog = null;
	/**
	 * Set to false in onDestroy; uiHandler reads it to decide whether a message may still touch
	 * views.
	 */
	private boolean active = true;
	ThirdPartyAuth accountManager = null;
	private FrameLayout imageLayout;
	private ImageView previewImage;
	private Button deleteImageButton;
	private Button backButton;
	private ConfirmDialog deleteDialog;
	private InputDialog timePicker;
	/**
	 * Trigger time in epoch milliseconds. It also names the cached image copy and, cast to int,
	 * serves as the PendingIntent request code, so it must be set before saveImageToCache runs.
	 */
	private long delayTimeMillis;

	private String contentId ="";
	private SyncSettings syncManager = null;
	private String platform ="";
	private String syncUserId = "";
	private Date delayDate;
	private boolean delayNextDay = false;
	private String dateText = "";
	private CalendarDbManager dbManager;
	/**
	 * Id of the restored delayed-share row; case 9 of uiHandler deletes the row by this id.
	 */
	private String recordId = "";
	private String sendCategory = "";
	/**
	 * True only when initViews found a saved row for this content and platform; it makes the
	 * picker start at delayDate and lets onDelete act.
	 */
	private boolean hasDelay  = false;
	private FrameLayout rootLayout;
	private ShareHelper2 shareSender;
	/**
	 * Read from the "shareTpye" extra; value 1 makes TENCENT posts get a download line appended.
	 */
	private int shareType = -1;
	private int delayHour;
	private int delayMinute;
	/**
	 * 获取字符串长度，英文字符记半个，其余字符记一个
	 */
	private long getWeightedLength(CharSequence s) {
		// Characters 1 to 126 add 0.5 and every other character, including 0 and 127, adds 1, then
		// Math.round rounds half up. For example, "abc" gives 1.5, which becomes 2; 280 ASCII
		// characters give exactly 140 and pass the limit, while 281 give 140.5, which becomes 141
		// and is rejected.
		double len = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c > 0 && c < 127) {// 英文以及英文标点
				len += 0.5;
			} else {
				len += 1;
			}
		}
		return Math.round(len);
	}
	
	/**
	 * Message codes: 1 shows a reused toast, 2 opens the loading dialog, 5 refills the editor, 6
	 * closes the dialog and finishes, 7 only closes the dialog, 8 shows an application-context
	 * toast, 9 clears the delay, 10 reports text that is too long, and 3333 broadcasts a user
	 * change.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared in onDestroy, so messages that arrive after the activity is destroyed are
			// dropped instead of touching dead views, except message 8, which needs no views.
			if(!active && msg.what != 8) return;
			
			switch (msg.what) {
			case 1:
				// One Toast is kept and its text replaced, so rapid messages update a single toast
				// instead of queueing several.
				if (toast == null) {
					toast = Toast.makeText(ShareToSnsActivity.this, (String) msg.obj,
							Toast.LENGTH_SHORT);
				}
				toast.setText((String) msg.obj);
				toast.show();
				break;
			case 2:
				progressDialog = CommonUtils.createLoadingDialog(ShareToSnsActivity.this,
						getResources().getString(R.string.more_share_12),false);
                progressDialog.show();
				break;
			case 5:
				editContent.setText(content);
				editContent.setSelection(editContent.getText()
						.toString().length());
				break;
			case 6:
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.cancel();
				finish();
				break;
			case 7:
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.cancel();
				break;
			case 8:
				// Application context is used because this message is sent by the delay thread
				// after finish() and must still show once the activity is gone.
				CommonUtils.showToast(getApplicationContext(), (String) msg.obj);
				break;
			case 9:
				CommonUtils.showToast(ShareToSnsActivity.this, getResources().getString(R.string.more_share_37));
				delayButton.setText(getString(R.string.btn_delay));
				// Only a row restored by initViews has an id; without one there is nothing stored
				// to remove.
				if(!TextUtils.isEmpty(recordId)){
					dbManager.deleteDelayedShare(recordId);
				}
				break;
			case 10:
				Toast toast = Toast.makeText(ShareToSnsActivity.this, 
						getResources().getString(R.string.more_share_24),Toast.LENGTH_SHORT);
				toast.show();
				break;
				// 登录成功，通知用户信息已变更
			case 3333:
				BroadcastUtils.sendBroadcastAction(ShareToSnsActivity.this, "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.USER.CHANGED");
				break;
			default:
				break;
			}
		}
	};
	/**
	 * The login runs off the main thread. Only a non-null result with status "1000" triggers the
	 * user-changed broadcast; any other result is dropped without a message.
	 */
	private void loginAndShare(final int type, final String token, final String openid){
		new Thread(){
			@Override
			public void run() {
				SynLoginBean result = AccountHelper.loginByType(type, token, openid, ShareToSnsActivity.this);
				if(result != null && result.status.equals("1000")){
					uiHandler.sendEmptyMessage(3333);
				}
			}
		}.start();
	}

	/**
	 * The request code equals oauthType, 1 for SINA and 2 for TENCENT, and onActivityResult
	 * branches on it. Any other platform, or one already authorized, starts nothing.
	 */
	private void startOauthIfNeeded(){
		int type = 0;
		Intent intent ;
		if(platform.equals("SINA") && !accountManager.checkAuthorized(ThirdPartyAuth.sinaTokenKey)){
			intent = new Intent(this,OauthManagerActivity.class);
			type = 1;
			intent.putExtra("oauthType", type);
			startActivityForResult(intent, type);
		}else if(platform.equals("TENCENT") && !accountManager.checkAuthorized(ThirdPartyAuth.qqTokenKey)){
			intent = new Intent(this,OauthManagerActivity.class);
			type = 2;
			intent.putExtra("oauthType", type);
			startActivityForResult(intent, type);
		}
		
	}

	/**
	 * The picker starts at the restored delay time if there is one, otherwise five minutes from
	 * now. For example, at 14:58 it presets 15:03, because Calendar carries the minutes over into
	 * the hour.
	 */
	private void showDelayPicker() {
		Calendar now = Calendar.getInstance();
		if(hasDelay){
			now.setTime(delayDate);
		}else{
			now.add(Calendar.MINUTE, 5);
		}
		
		delayHour = now.get(Calendar.HOUR_OF_DAY);
		delayMinute = now.get(Calendar.MINUTE);
		if(timePicker == null)
		{
			timePicker = new InputDialog(this);
		}
		timePicker.setPickerMode(2);
		timePicker.setTime(delayHour, delayMinute);
		timePicker.setTitle(R.string.btn_delay);
		timePicker.setListener(new InputDialog.InputDialogListener() {
			
			@Override
			public void onDelete() {
				if(hasDelay){
					uiHandler.sendEmptyMessage(9);
				}
			}
			
			@Override
			public void onConfirm(final String dateString) {
				// The parsing, file copy, database write and alarm all run on a new thread, and
				// finish() is called right after starting it. The thread reports back only through
				// message 8, which uiHandler lets through after onDestroy.
				new Thread() {
					@Override
			        public void run() {
						String path = "";
						final SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmm");

						try {
							// The picker returns a yyyyMMddHHmm string; if parsing fails,
							// delayTimeMillis keeps whatever value it held before.
							final Date date = sdf.parse(dateString);
							delayTimeMillis = date.getTime();
							Date now = new Date(System.currentTimeMillis());
							int chosenHour = date.getHours();
							int chosenMinute = date.getMinutes();
							int nowHour = now.getHours();
							int nowMinute = now.getMinutes();
							// 选择的时间早于当前时间则顺延到明天
							if(chosenHour > nowHour){
					            delayNextDay = false;
							}else if(chosenHour == nowHour){
								if(chosenMinute < nowMinute){
						            delayTimeMillis += 24*60*60*1000;
						            delayNextDay = true;
								}else{
						            delayNextDay = false;
								}
							}else if(chosenHour < nowHour){
					             delayTimeMillis += 24*60*60*1000;
					            delayNextDay = true;
							}
							
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// The path is "" when there is no image or the copy fails, so the saved
						// row then carries no image.
						path = saveImageToCache();
						content = editContent.getText().toString().trim();
						
						// The content and platform stored here are what initViews
						// matches on to restore the delay button.
						CalendarDbManager.getInstance(getApplicationContext()).saveDelayedShare(content, delayTimeMillis, path,platform);
						Intent intent = new Intent("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.DELAY_SHARE");
						intent.putExtra("time", delayTimeMillis);
						intent.setPackage(getPackageName());
				        // Using the trigger time as the request code gives shares at different
				        // times separate PendingIntents; setPackage limits the broadcast to this
				        // app.
				        PendingIntent sender = PendingIntent.getBroadcast(ShareToSnsActivity.this,(int)delayTimeMillis, intent,0);
				        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				        // RTC_WAKEUP fires at the wall-clock time and wakes the device if it is
				        // asleep.
				        alarm.set(AlarmManager.RTC_WAKEUP, delayTimeMillis, sender);
				        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
				        Date sendDate = new Date(delayTimeMillis);
				        String timeString = format.format(sendDate);
				        String suffix = "";
				        if(delayNextDay){
				        	suffix = getString(R.string.tomorrow);
				        }
				        
				        Message msg = new Message();
				        msg.what = 8;
				        // The confirmation text is a prefix, an optional "tomorrow" word, the
				        // HH:mm time and a closing string, joined in that order.
				        msg.obj = getString(R.string.more_share_36)+suffix+timeString+getString(R.string.task_send_msg_ok);
						uiHandler.sendMessage(msg);
					}
				}.start();
				finish();
			}
		});
		
		timePicker.show();
	}

	/**
	 * Copies the image at imageUrl into the delay directory as <delayTimeMillis>.jpg, using a
	 * 1444-byte buffer. It returns the copy's absolute path on success, and "" when imageUrl is
	 * empty, the source file is missing or the copy throws.
	 */
	private String saveImageToCache() {
		if(!TextUtils.isEmpty(imageUrl)){
			File dir = new File(AppConstants.delayDir);
			if(!dir.exists()){
				dir.mkdirs();
			}
			// The file name is appended directly to AppConstants.delayDir with no separator added
			// here.
			File file = new File(AppConstants.delayDir+delayTimeMillis+".jpg");
			File source = new File(imageUrl);
			if(source.exists()){
				FileInputStream in = null;
				FileOutputStream out = null;
				try{                  
					in = new FileInputStream(source);
					out = new FileOutputStream(file);
					byte[] buffer = new byte[1444];
					int count;
					while((count=in.read(buffer))!=-1){
						out.write(buffer,0,count);
					}
					// The finally block still closes both streams after this return.
					return file.getAbsolutePath();
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					try {
						if(in != null){							
							in.close();
						}
						if(out != null)
						{
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return "";
	}

	/**
	 * 初始化界面，并读取已保存的延时分享
	 */
	public void initViews() {

		// Must run after onCreate has set content, platform and shareSender, because the query,
		// the platform match and the callback registration below all use them.
		accountManager= new ThirdPartyAuth(this);
		delayButton = (Button)findViewById(R.id.btnDelay);
		dbManager = CalendarDbManager.getInstance(getApplicationContext());
		// Saved delays are looked up by the exact share text, so an edited text will not find its
		// earlier row.
		Cursor delayCursor = dbManager.queryDelayedShareByContent(content);
		if(delayCursor != null && delayCursor.getCount()>0){
			delayCursor.moveToFirst();
			while (!delayCursor.isAfterLast()) {
				// dateText and sendCategory end up holding the last row read; recordId holds the
				// last row whose sendCat equals platform. hasDelay
				// is set only when a row's sendCat equals platform. If rows exist but none match,
				// the button text is left unchanged.
				dateText = delayCursor.getString(delayCursor.getColumnIndexOrThrow("date"));
				sendCategory = delayCursor.getString(delayCursor.getColumnIndexOrThrow("sendCat"));
				SimpleDateFormat format = new SimpleDateFormat("HH:mm");
				if(!TextUtils.isEmpty(dateText) && platform.equals(sendCategory)){
					recordId = delayCursor.getString(delayCursor.getColumnIndexOrThrow("id"));
					// The date column holds epoch milliseconds as a string, which is parsed back
					// into delayDate here.
					delayDate = new Date(Long.parseLong(dateText));
					delayButton.setText(format.format(delayDate));
					hasDelay = true;
				}
				delayCursor.moveToNext();
			}
		}else{
			hasDelay = false;
			delayButton.setText(getString(R.string.btn_delay));
		}
		if(delayCursor != null){
			delayCursor.close();
		}
		editContent = (EditText) findViewById(R.id.edit);
		imagePreview = (ImageView) findViewById(R.id.image);
		sendButton = (Button) findViewById(R.id.btnSend);
		backButton = (Button) findViewById(R.id.button_back);
		rootLayout = (FrameLayout) findViewById(R.id.frameLayout2);
		applyTheme(rootLayout);
		sendButton.setOnClickListener(this);
		delayButton.setOnClickListener(this);
		imagePreview.setOnClickListener(this);
		backButton.setOnClickListener(this);
		
		// With a platform given, the login screen appears as soon as the activity opens, if no
		// token is stored.
		if(!TextUtils.isEmpty(platform)){
			startOauthIfNeeded();
		}

		if (imageUrl != null && !imageUrl.equals("")) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// The preview is decoded at no more than half the screen size in each dimension to
			// limit memory use.
			imageBitmap = new BitmapLoader().loadBitmap(imageUrl,
					dm.widthPixels / 2, dm.heightPixels / 2);
			imagePreview.setImageBitmap(imageBitmap);
			imagePreview.setVisibility(View.VISIBLE);
		}
		imageLayout= (FrameLayout) findViewById(R.id.linearLayout1);
		previewImage= (ImageView) findViewById(R.id.imageView1);
		deleteImageButton = (Button) findViewById(R.id.button1);
		deleteImageButton.setOnClickListener(this);
		imageLayout.setOnClickListener(this);
		// The callback is set on a shared singleton, so each new instance of this activity
		// replaces the previous one's callback.
		shareSender.setCallback(new ShareHelper2.ShareCallback() {

			@Override
			public void onSuccess() {
				uiHandler.sendEmptyMessage(6);
			}

			@Override
			public void onFailure() {
				uiHandler.sendEmptyMessage(7);
			}
		});
	}

	/**
	 * Checks the content field, not the editor, so callers must copy the editor text into content
	 * first, as onClick does.
	 */
	public boolean checkContentNotEmpty() {
		if (TextUtils.isEmpty(content)) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = getResources().getString(
					R.string.more_share_4);
			uiHandler.sendMessage(msg);
			return false;
		}

		return true;
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If a sync user is signed in, the new token is only saved to that account; otherwise the
		// app logs in with it through loginAndShare.
		if(resultCode == RESULT_OK){
			if(requestCode == 1){
				HashMap<String, String>  map = accountManager.getPlatformTokens(ThirdPartyAuth.sinaTokenKey);
				if(!TextUtils.isEmpty(syncUserId)){
					accountManager.saveToken(map, ThirdPartyAuth.sinaTokenKey, null);
				}else{
					String token = map.get("Sina_access_token");
					String uid = map.get("Sina_uid");
					loginAndShare(1, token, uid);
				}
			}else if(requestCode == 2){
				HashMap<String, String>  map = accountManager.getPlatformTokens(ThirdPartyAuth.qqTokenKey);
				if(!TextUtils.isEmpty(syncUserId)){
					accountManager.saveToken(map, ThirdPartyAuth.qqTokenKey, null);
				}else{
					QQOAuth qqOAuth = QQOAuth.getInstance(getApplicationContext());
					// With no QQOAuth instance there is no token to log in with, so the result is
					// ignored.
					if(qqOAuth == null)
						return;
						String accessToken = qqOAuth.getAccessToken();
						String openid = qqOAuth.getOpenid();
						loginAndShare(2, accessToken, openid);
					
				}
			}
		}else if(resultCode == RESULT_CANCELED){
			CommonUtils.showToast("\u53d6\u6d88\u767b\u5f55\u3001\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002");
		}
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSend:
			// The text is trimmed before the length check. If the platform is empty or neither
			// SINA nor TENCENT, the send button does nothing.
			content = editContent.getText().toString().trim();
			long contentLength = getWeightedLength(content);
			if (contentLength > 140) {
				uiHandler.sendEmptyMessage(10);
				break;
			}
			if(!TextUtils.isEmpty(platform)){
				if(platform.equals("SINA")){
					if (accountManager.checkAuthorized(ThirdPartyAuth.sinaTokenKey)) {
						if (!checkContentNotEmpty()) {
							return;
						}
						// The loading dialog shown here is closed by message 6 or 7, which the
						// share callback posts.
						uiHandler.sendEmptyMessage(2);
						shareSender.setShareParamsDefault(content, platform, imageUrl, false, "");
					} else {	
						startOauthIfNeeded();
					}
				}else if(platform.equals("TENCENT")){
					if (accountManager.checkAuthorized(ThirdPartyAuth.qqTokenKey)) {
						if (!checkContentNotEmpty()) {
							return;
						}
						uiHandler.sendEmptyMessage(2);
						// The download line is added after the 140 check, so it does not count
						// toward the limit.
						if(shareType == 1){
							content += getString(R.string.one_key_download)+"http://www.zhwnl.cn/";
						}
						shareSender.setShareParamsDefault(content, platform, imageUrl, false, "");
						
					}else {	
						startOauthIfNeeded();
					}
				}
				
			}
			break;
		case R.id.btnDelay:
			// The editor text is measured directly because content is only refreshed by the send
			// path.
			long delayContentLength = getWeightedLength(editContent.getText().toString().trim());
			if (delayContentLength > 140) {
				uiHandler.sendEmptyMessage(10);
				break;
			}
			showDelayPicker();
			break;
		case R.id.image:
			imageLayout.setVisibility(View.VISIBLE);
			if (imageBitmap != null) {
				previewImage.setImageBitmap(imageBitmap);
			}
			break;
		case R.id.button1:
			// Stops a second confirm dialog from stacking on one that is already open.
			if(deleteDialog != null && deleteDialog.isShowing()){
				return;
			}
			deleteDialog = new ConfirmDialog(this);
			deleteDialog.setTitle(R.string.notice);
			deleteDialog.setMessage("是否删除图片？");
			deleteDialog.setPositiveButton(R.string.btn_ok, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					imageBitmap = null;
					// Clearing imageUrl makes later sends and saveImageToCache go ahead without
					// the image.
					imageUrl = "";
					imagePreview.setVisibility(View.GONE);
					imageLayout.setVisibility(View.GONE);
				}
			});
			deleteDialog.setNegativeButton(R.string.btn_cancel, null);
			deleteDialog.show();
			
			break;
		case R.id.linearLayout1:
			imageLayout.setVisibility(View.GONE);
			break;
		case R.id.button_back:
			finish();
			break;
		default:
			break;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_to_sns);
		syncManager = SyncSettings.getInstance(this);
		
		// The content and image extras are turned into "" when missing so later isEmpty and equals
		// checks work; contentId and platform are left as delivered.
		content = this.getIntent().getStringExtra("context");
		imageUrl = this.getIntent().getStringExtra("icon_url");
		contentId = this.getIntent().getStringExtra("contentId");
		platform = this.getIntent().getStringExtra("sendByWhat");
		shareType = this.getIntent().getIntExtra("shareTpye", -1);
		syncUserId = syncManager.getUserName();
		shareSender = ShareHelper2.getInstance(this);
		
		if(content == null){
			content = "";
		}
		if(imageUrl == null){
			imageUrl = "";
		}

		 // Must come before setText because editContent is only bound inside initViews.
		 initViews();
		editContent.setText(content);
		editContent.setSelection(editContent.getText()
				.toString().length());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (imageBitmap != null) {
			// Frees the preview bitmap's pixel memory once the activity is destroyed.
			imageBitmap.recycle();
			imageBitmap = null;
		}
		active = false;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the full-size image overlay first and only leaves the screen when the
		// overlay is hidden.
		if(keyCode==KeyEvent.KEYCODE_BACK && imageLayout.getVisibility()==View.VISIBLE){
			imageLayout.setVisibility(View.GONE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
