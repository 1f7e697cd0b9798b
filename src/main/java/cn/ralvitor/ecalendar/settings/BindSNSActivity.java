/*
 * Shows three third-party accounts with their bound state and lets the user bind or unbind each
 * one. Tapping an unbound row starts OauthManagerActivity, using the platform number 1 to 3 as the
 * request code. On a successful result the matching flag is set, and when boundType is empty the
 * platform's stored token is sent to AccountHelper.loginByType on a background thread. Every
 * change ends in handler messages: 0 redraws the status labels from the three flags, 1 broadcasts
 * a user change and then redraws, and 2 closes the screen with an error toast. Bound rows offer
 * unbinding through a reused confirmation dialog, except the row whose code equals boundType.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.SynLoginBean;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.ralvitor.ecalendar.sync.account.OauthManagerActivity;
import cn.ralvitor.ecalendar.sync.account.ThirdPartyAuth;
import cn.ralvitor.ecalendar.sync.oauth.QQOAuth;
import cn.ralvitor.ecalendar.sync.oauth.RenrenOAuth;
import cn.weather.cool.R;

import java.util.HashMap;

public class BindSNSActivity extends EFragmentActivity implements OnClickListener {
    private LinearLayout sinaLayout, tencentLayout, renrenLayout, rootLayout;
    private Button backButton;
    private TextView sinaStatus, tencentStatus, renrenStatus;
    private ThirdPartyAuth accountManager = null;
    private SyncSettings syncManager;
    /**
     * boundType is read from SyncSettings in onCreate and compared with the row codes "1001" to
     * "1003". When it is empty, onActivityResult takes the login path instead of only redrawing.
     */
    private String boundType = "", noBindText;
    /**
     * These flags are the only input for the status labels in message 0. Each one is set on an OK
     * result and cleared on unbind.
     */
    private boolean sinaBound, tencentBound, renrenBound;
    private ConfirmDialog confirmDialog;
    /**
     * Runs the login call off the UI thread and reports back through the handler. A bean whose
     * status equals "1000" counts as success and sends message 1; a null bean or any other status
     * sends message 2.
     */
    private void bindAccountAsync(final int platform, final String token, final String secret) {
        new Thread() {
            @Override
            public void run() {
                SynLoginBean bean = AccountHelper.loginByType(platform, token, secret, BindSNSActivity.this);
                if (bean != null && bean.status.equals("1000")) {
                    handler.sendEmptyMessage(1);
                } else {
                    handler.sendEmptyMessage(2);
                }
            }
        }.start();
    }

    /**
     * Only RESULT_OK is handled, so a cancelled authorization leaves every flag unchanged. The
     * request codes 1 to 3 match the oauthType set in the row listener.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    sinaBound = true;
                    // In the login path the method returns early without message 0, because the
                    // label refresh comes later from message 1.
                    if (TextUtils.isEmpty(boundType)) {
                        // The uid read from the token map is passed in the secret position of
                        // bindAccountAsync.
                        HashMap<String, String> tokens = accountManager.getPlatformTokens(ThirdPartyAuth.sinaTokenKey);
                        String sinaToken = tokens.get("Sina_access_token");
                        String sinaOpenid = tokens.get("Sina_uid");
                        bindAccountAsync(1, sinaToken, sinaOpenid);
                        return;
                    }
                    break;

                case 2:
                    tencentBound = true;
                    if (TextUtils.isEmpty(boundType)) {
                        QQOAuth oauth = QQOAuth.getInstance(getApplicationContext());
                        String qqToken = oauth.getAccessToken();
                        String qqOpenid = oauth.getOpenid();
                        bindAccountAsync(2, qqToken, qqOpenid);
                        return;
                    }
                    break;

                case 3:
                    renrenBound = true;
                    if (TextUtils.isEmpty(boundType)) {
                        // Missing preference entries arrive as empty strings rather than null.
                        SharedPreferences mPrefs = getSharedPreferences(RenrenOAuth.tokenPrefsName, MODE_PRIVATE);
                        String rrToken = mPrefs.getString("Ren_access_token", "");
                        String rrOpenid = mPrefs.getString("Ren_user_id", "");
                        bindAccountAsync(3, rrToken, rrOpenid);
                        return;
                    }
                    break;

                // An unknown request code returns without any refresh.
                default:
                    return;
            }
            // Reached only when boundType was not empty, after the flag has been set.
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * The dialog and its texts are built once. The positive button is replaced on each call so
     * that its listener captures the current platform code, then logs that platform out, clears
     * its flag and redraws.
     */
    private void confirmUnbind(final String platform) {
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(this);
            confirmDialog.setTitle(getString(R.string.unbind_confirm));
            confirmDialog.setMessage(getString(R.string.unbind_confirm_msg));
        }
        confirmDialog.setPositiveButton(getResources().getString(R.string.manager_continue), new OnClickListener() {
            public void onClick(View v) {
                accountManager.logoutPlatform(platform);
                if ("1001".equals(platform)) {
                    sinaBound = false;
                } else if ("1002".equals(platform)) {
                    tencentBound = false;
                } else if ("1003".equals(platform)) {
                    renrenBound = false;
                }
                handler.sendEmptyMessage(0);
            }
        });
        confirmDialog.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
        confirmDialog.show();
    }

    private void initViews() {
        rootLayout = (LinearLayout) findViewById(R.id.ll_root);
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        noBindText = getResources().getString(R.string.noBind);
        sinaLayout = (LinearLayout) findViewById(R.id.linearLayout_bindsns_sina);
        tencentLayout = (LinearLayout) findViewById(R.id.linearLayout_bindsns_tencent);
        renrenLayout = (LinearLayout) findViewById(R.id.linearLayout_bindsns_renren);
        sinaStatus = (TextView) findViewById(R.id.textView_isbound_sina);
        tencentStatus = (TextView) findViewById(R.id.textView_isbound_tencent);
        renrenStatus = (TextView) findViewById(R.id.textView_isbound_renren);
        // Each row gets its own listener instance, but every instance branches on which row was
        // clicked, so they behave identically.
        sinaLayout.setOnClickListener(createTabClickListener());
        tencentLayout.setOnClickListener(createTabClickListener());
        renrenLayout.setOnClickListener(createTabClickListener());
    }

    private OnClickListener createTabClickListener() {
        return new OnClickListener() {
            public void onClick(View v) {
                Intent intent = null;
                // oauthType is both the request code and the "oauthType" extra, so onActivityResult
                // can tell which platform returned.
                int oauthType = 0;
                // A bound platform may be unbound unless it is the one used to log in
                if (v == sinaLayout) {
                    if (sinaBound) {
                        if (boundType.equals("1001")) {
                            return;
                        } else {
                            confirmUnbind("1001");
                            return;
                        }
                    } else {
                        intent = new Intent(BindSNSActivity.this, OauthManagerActivity.class);
                        oauthType = 1;
                    }
                } else if (v == tencentLayout) {
                    if (tencentBound) {
                        if (boundType.equals("1002")) {
                            return;
                        } else {
                            confirmUnbind("1002");
                            return;
                        }
                    } else {
                        intent = new Intent(BindSNSActivity.this, OauthManagerActivity.class);
                        oauthType = 2;
                    }
                } else if (v == renrenLayout) {
                    if (renrenBound) {
                        if (boundType.equals("1003")) {
                            return;
                        } else {
                            confirmUnbind("1003");
                            return;
                        }
                    } else {
                        intent = new Intent(BindSNSActivity.this, OauthManagerActivity.class);
                        oauthType = 3;
                    }
                }
                // intent stays null for a view that is none of the three rows, and also when a
                // bound row returns early.
                if (intent != null) {
                    intent.putExtra("oauthType", oauthType);
                    startActivityForResult(intent, oauthType);
                }
            }
        };
    }

    /**
     * Created during construction, so its messages run on the main thread and may touch views.
     * Bound rows show the platform user name in red; unbound rows show the noBind text in grey.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (sinaBound) {
                        sinaStatus.setTextColor(Color.RED);
                        sinaStatus.setText(accountManager.getUserName(ThirdPartyAuth.sinaTokenKey));
                    } else {
                        sinaStatus.setTextColor(getResources().getColor(R.color.grey));
                        sinaStatus.setText(noBindText);
                    }
                    if (tencentBound) {
                        tencentStatus.setTextColor(Color.RED);
                        tencentStatus.setText(accountManager.getUserName(ThirdPartyAuth.qqTokenKey));
                    } else {
                        tencentStatus.setTextColor(getResources().getColor(R.color.grey));
                        tencentStatus.setText(noBindText);
                    }
                    if (renrenBound) {
                        renrenStatus.setTextColor(Color.RED);
                        renrenStatus.setText(accountManager.getUserName(ThirdPartyAuth.renrenTokenKey));
                    } else {
                        renrenStatus.setTextColor(getResources().getColor(R.color.grey));
                        renrenStatus.setText(noBindText);
                    }
                    break;
                case 1:
                    // Notifies other components of the changed user before the labels are redrawn.
                    BroadcastUtils.sendBroadcastAction(getApplicationContext(),
                            "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.USER.CHANGED");
                    handler.sendEmptyMessage(0);
                    break;
                case 2:
                    // A failed bind closes the screen and then shows the login error toast.
                    finish();
                    CommonUtils.showToast(BindSNSActivity.this,R.string.login_error);
                    break;
            }
        };
    };

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    /**
     * accountManager must exist before the three checkAuthorized calls, and initViews must run
     * before applyTheme because it assigns rootLayout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_sns_activity);
        accountManager = new ThirdPartyAuth(this);
        syncManager = SyncSettings.getInstance(this);
        boundType = syncManager.getUserName();
        sinaBound = accountManager.checkAuthorized(ThirdPartyAuth.sinaTokenKey);
        tencentBound = accountManager.checkAuthorized(ThirdPartyAuth.qqTokenKey);
        renrenBound = accountManager.checkAuthorized(ThirdPartyAuth.renrenTokenKey);
        initViews();
        applyTheme(rootLayout);
    }

    /**
     * Redraws the labels every time the screen returns to the foreground, including after the
     * OAuth activity finishes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        handler.sendEmptyMessage(0);
    }
}
