/*
 * Handles WeChat SDK callbacks: onCreate and onNewIntent pass the intent to the IWXAPI, which
 * calls onReq or onResp. A message request from WeChat stores its transaction in
 * ShareDialog.pendingText and opens LoadingActivity. A successful login response starts a
 * background token request, and its result is posted to handler. On success the handler sets the
 * static wxAuthPending flags of RegistAndLoginActivity and ReLoginAcitivity to true, and every
 * failure path clears them. The activity finishes itself once a result is final, except after a
 * network failure.
 */
package cn.ralvitor.ecalendar.longshi2.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.LoadingActivity;
import cn.ralvitor.ecalendar.bean.WeiXinUserBean;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.sync.ReLoginAcitivity;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.UserInfoPrefs;
import cn.ralvitor.ecalendar.sync.oauth.ReminderSyncHandler;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.weather.cool.R;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends EFragmentActivity implements IWXAPIEventHandler {
	private IWXAPI wxApi;
	public String appId;
	public String appSecret;
	/**
	 * Written by the token thread and sent as the payload of message 1000; it is reused, so a key
	 * missing from a later reply keeps the earlier value.
	 */
	public WeChatTokenInfo tokenInfo = new WeChatTokenInfo();
	private UserInfoPrefs userInfoPrefs;
	public WeiXinUserBean userBean = new WeiXinUserBean();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userInfoPrefs = UserInfoPrefs.getInstance(getApplicationContext());
		appId = "YOUR_WECHAT_APP_ID";
		appSecret = "YOUR_WECHAT_APP_SECRET";
		wxApi = WXAPIFactory.createWXAPI(this, appId, false);
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Needed because onReq reads getIntent().getExtras(); without it a later WeChat request
		// would be parsed from the first launch intent's extras.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		case 3: // get message from WeChat
			Intent intent = new Intent(this, LoadingActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Built from the current intent's extras, not from req; the transaction goes into a
			// static field so it outlives this activity after finish.
			GetMessageFromWX.Req wxReq = new GetMessageFromWX.Req(this.getIntent().getExtras());
			ShareDialog.pendingText = wxReq.transaction;
			startActivity(intent);
			finish();
			break;
		case 4: // show message from WeChat
			break;
		default:
			break;
		}
	}

	// 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp) {
			SendAuth.Resp sendAuthResp = (SendAuth.Resp) resp;
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				RegistAndLoginActivity.wxAuthPending = false;
				ReLoginAcitivity.wxAuthPending = false;
				CommonUtils.showToast(this, R.string.errcode_deny);
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				RegistAndLoginActivity.wxAuthPending = false;
				ReLoginAcitivity.wxAuthPending = false;
				CommonUtils.showToast(this, "取消微信登录");
				break;
			case BaseResp.ErrCode.ERR_OK:
				// Returns instead of breaking, so the activity stays open while the token request
				// runs and the handler decides when to finish.
				requestAccessToken(appId, appSecret, sendAuthResp.code, "authorization_code");
				return;
			default:
				RegistAndLoginActivity.wxAuthPending = false;
				ReLoginAcitivity.wxAuthPending = false;
				CommonUtils.showToast(this, R.string.errcode_unknown);
				break;
			}
		} else {
			// Any other response type only toasts its result code; the login flags stay unchanged.
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				CommonUtils.showToast(this, R.string.errcode_deny);
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				CommonUtils.showToast(this, R.string.errcode_cancel);
				break;
			case BaseResp.ErrCode.ERR_OK:
				CommonUtils.showToast(this, R.string.errcode_success);
				break;
			default:
				CommonUtils.showToast(this, R.string.errcode_unknown);
				break;
			}
		}
		finish();
	}

	private void requestAccessToken(final String appId, final String appSecret, final String code,
			final String grantType) {
		// Android forbids network calls on the main thread, so the request runs here and reports
		// back only through handler messages.
		new Thread() {
			@Override
			public void run() {
				super.run();
				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("appid", appId);
				params.put("secret", appSecret);
				params.put("code", code);
				params.put("grant_type", grantType);
				String tokenUrl = "https://api.weixin.qq.com/sns/oauth2/access_token?";
				String response = HttpManager.getInstance().postParams(tokenUrl, params);
				CommonUtils.log(response);
				if (!TextUtils.isEmpty(response)) {
					try {
						// The raw reply reaches ReminderSyncHandler before the token fields are
						// checked, so it is called even for replies that end in 1003.
						ReminderSyncHandler.getInstance(WXEntryActivity.this).handleResponse(response);
						JSONObject json = new JSONObject(response);
						if (json.has("access_token")) {
							tokenInfo.accessToken = json.getString("access_token");
						}
						if (json.has("expires_in")) {
							tokenInfo.expiresIn = json.getString("expires_in");
						}
						if (json.has("refresh_token")) {
							tokenInfo.refreshToken = json.getString("refresh_token");
						}
						if (json.has("openid")) {
							tokenInfo.openId = json.getString("openid");
						}
						if (json.has("scope")) {
							tokenInfo.scope = json.getString("scope");
						}
						// Both access_token and openid are required; for example, a reply carrying
						// only an error code and message sets neither, so 1003 is sent.
						if (TextUtils.isEmpty(tokenInfo.accessToken) || TextUtils.isEmpty(tokenInfo.openId)) {
							handler.sendEmptyMessage(1003);
							return;
						}
						handler.obtainMessage(1000, tokenInfo).sendToTarget();
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(1003);
					}
				} else {
					handler.sendEmptyMessage(1001);
				}
			}

		}.start();
	}

	/**
	 * Built during construction on the main thread, so toasts and finish run there; codes 1000,
	 * 1002 and 1003 finish the activity, while 1001 and unknown codes return first.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1000:
				ReLoginAcitivity.wxAuthPending = true;
				RegistAndLoginActivity.wxAuthPending = true;
				break;
			case 1001:
				RegistAndLoginActivity.wxAuthPending = false;
				ReLoginAcitivity.wxAuthPending = false;
				CommonUtils.showToast(WXEntryActivity.this, getString(R.string.checknet));
				return;
			case 1002:
				break;
			case 1003:
				CommonUtils.showToast(WXEntryActivity.this, "服务器请求错误");
				RegistAndLoginActivity.wxAuthPending = false;
				ReLoginAcitivity.wxAuthPending = false;
				break;
			default:
				return;
			}
			WXEntryActivity.this.finish();
		}
	};
}
