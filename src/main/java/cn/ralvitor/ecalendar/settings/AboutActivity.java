/*
 * Shows the about screen: the installed version name, a rating link to an app market, a web page
 * link, the user agreement and the privacy page, plus a back button. onCreate finds each view and
 * registers this activity as the one click listener for all of them, so onClick tells the source
 * apart by comparing the clicked view with the stored fields. Tapping the logo several times in
 * quick succession opens a dialog with package, channel, version, OS and sync-id details.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.channel.AppInfo;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.weather.cool.R;


public class AboutActivity extends EFragmentActivity implements View.OnClickListener {
    TextView versionText;
    /**
     * Start time of the current tap burst on the logo. It only moves when a tap comes more than
     * clickIntervalMillis after it, so the window is measured from the first tap of a burst, not
     * from the previous tap.
     */
    long lastClickTime = 0;
    /**
     * Taps counted after the first one in the current burst; the dialog appears only when this
     * reaches exactly 4.
     */
    int clickCount = 0;
    final long clickIntervalMillis = 1000;
    ImageView logoImage;
    LinearLayout ratingLayout;
    private LinearLayout qqLayout;
    private LinearLayout rootLayout;
    private Button backButton;
    private TextView userProtocolText;
    private TextView privacyText;

    @Override
    public void onClick(View v) {
        if (v == logoImage) {
            // Repeated quick taps on the logo show package and build details
            long currentClickTime = System.currentTimeMillis();
            // Example: taps at 0, 200, 400, 600 and 800 ms give counts 0, 1, 2, 3 and 4, so the
            // fifth tap opens the dialog. A sixth tap in the same second makes 5 and opens
            // nothing, and a tap after 1000 ms starts a new burst at 0.
            if (currentClickTime - lastClickTime > clickIntervalMillis) {
                lastClickTime = currentClickTime;
                clickCount = 0;
            } else {
                ++clickCount;
            }

            if (clickCount == 4) {
                // The dialog has only a confirm button that dismisses it, and it does not close on
                // outside touches; each detail sits on its own line of the message.
                final ConfirmDialog dialog = new ConfirmDialog(this);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setHasCancelButton(false);
                dialog.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setTitle("信息");
                AppInfo appInfo = new AppInfo(getApplicationContext());
                dialog.setMessage("pkg：" + getPackageName() + "\nchannel：" +
                        AppInfo.getChannel(getApplicationContext()) +
                        "\nversionName:" + appInfo.getVersionName() +
                        "\nversionCode:" + appInfo.getVersionCode() +
                        "\nOS_version:" + appInfo.getOsVersion() +
                        "\nuid:" + SyncSettings.getInstance(this).getSyncId());
                dialog.show();
            }
        } else if (v == backButton) {
            finish();
        } else if (v == ratingLayout) {
            // If no installed app handles the market URI, starting the activity throws and a
            // no-market toast is shown instead; NEW_TASK lets the market open in its own task.
            try {
                Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                CommonUtils.showToast(ApplicationManager.appContext, getString(R.string.sorry_has_no_market));
            }
        } else if (v == qqLayout) {
            // Opens a fixed web address inside WebViewActivity, passed through the webUrl extra.
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("webUrl", "http://jq.qq.com/?_wv=1027&k=aw3bua");
            startActivity(intent);
        } else if (v == userProtocolText) {
            Intent intent = new Intent(this, UserProtocolActivity.class);
            startActivity(intent);
        } else if (v == privacyText) {
            WebViewActivity.start(this, CommonUtils.getPrivacyUrl(this));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us);
        rootLayout = (LinearLayout) findViewById(R.id.ll_root);
        applyTheme(rootLayout);
        ratingLayout = (LinearLayout) findViewById(R.id.ll_about_pingfen);
        ratingLayout.setOnClickListener(this);
        versionText = (TextView) findViewById(R.id.TextView_version);
        PackageManager manager = getPackageManager();
        PackageInfo info = null;
        // If the package lookup fails, info stays null and the version label is set to an empty
        // string.
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        versionText.setText(info != null ? "天气V" + info.versionName : "");

        logoImage = (ImageView) findViewById(R.id.imageView2);
        logoImage.setOnClickListener(this);

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        qqLayout = (LinearLayout) findViewById(R.id.ll_qq_send);
        qqLayout.setOnClickListener(this);
        userProtocolText = (TextView) findViewById(R.id.text_user_xieyi);
        userProtocolText.setOnClickListener(this);
        privacyText = (TextView) findViewById(R.id.text_privacy);
        privacyText.setOnClickListener(this);
    }
}
