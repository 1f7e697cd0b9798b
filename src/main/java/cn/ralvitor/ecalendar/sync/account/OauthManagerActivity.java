package cn.ralvitor.ecalendar.sync.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.oauth.BaiduOAuth;
import cn.ralvitor.ecalendar.sync.oauth.OAuthTokenStore;
import cn.ralvitor.ecalendar.sync.oauth.QQOAuth;
import cn.ralvitor.ecalendar.sync.oauth.RenrenOAuth;
import cn.ralvitor.ecalendar.sync.oauth.SinaAuthManager;
import cn.ralvitor.ecalendar.tools.share.ShareFlag;
import cn.weather.cool.R;

import java.util.UUID;

import de.greenrobot.event.EventBus;

/**
 * 第三方授权: extra "oauthType" 1 新浪, 2 QQ, 3 人人, 4 百度. The platforms' sign-in pages are not
 * reachable here, so this screen stands in for them: the user names the platform account, the
 * platform's token store keeps a token issued for that account, and the screen answers RESULT_OK.
 * Callers then log in with the saved token through AccountHelper.loginByType. With "isFromShare"
 * the outcome is also posted as a ShareFlag for the share that asked.
 */
public class OauthManagerActivity extends EFragmentActivity implements View.OnClickListener {
	/** Seconds a token stays valid (30 days). */
	static final long TOKEN_LIFETIME = 30L * 24 * 3600;

	private int oauthType;
	private boolean fromShare;
	private EditText accountEdit;
	private Button authorizeButton, backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_oauth_manager);
		Intent intent = getIntent();
		oauthType = intent.getIntExtra("oauthType", getDefaultType());
		fromShare = intent.getBooleanExtra("isFromShare", false);
		applyTheme((LinearLayout) findViewById(R.id.linearLayout_root));
		TextView title = (TextView) findViewById(R.id.tv_oauth_title);
		String[] names = getResources().getStringArray(R.array.oauth_platforms);
		if (oauthType >= 1 && oauthType <= names.length) {
			title.setText(getString(R.string.oauth_title, names[oauthType - 1]));
		}
		accountEdit = (EditText) findViewById(R.id.et_oauth_account);
		authorizeButton = (Button) findViewById(R.id.btn_oauth_authorize);
		authorizeButton.setOnClickListener(this);
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
	}

	/** The platform when no "oauthType" extra is given (the token screens fix theirs). */
	protected int getDefaultType() {
		return 0;
	}

	static OAuthTokenStore storeFor(android.content.Context context, int type) {
		switch (type) {
		case 1:
			return SinaAuthManager.getInstance(context);
		case 2:
			return QQOAuth.getInstance(context);
		case 3:
			return RenrenOAuth.getInstance(context);
		case 4:
			return BaiduOAuth.getInstance(context);
		default:
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finishWith(RESULT_CANCELED);
		} else if (v == authorizeButton) {
			String account = accountEdit.getText().toString().trim();
			OAuthTokenStore store = storeFor(getApplicationContext(), oauthType);
			if (TextUtils.isEmpty(account)) {
				accountEdit.setError(getString(R.string.canNotNull));
				return;
			}
			if (store == null) {
				CommonUtils.showToast(this, R.string.sinaOauthErr);
				finishWith(RESULT_CANCELED);
				return;
			}
			store.saveAuthorization(UUID.randomUUID().toString().replace("-", ""), account, account, TOKEN_LIFETIME);
			finishWith(RESULT_OK);
		}
	}

	@Override
	public void onBackPressed() {
		finishWith(RESULT_CANCELED);
	}

	private void finishWith(int result) {
		setResult(result);
		if (fromShare) {
			EventBus.getDefault().post(new ShareFlag(result == RESULT_OK));
		}
		finish();
	}
}
