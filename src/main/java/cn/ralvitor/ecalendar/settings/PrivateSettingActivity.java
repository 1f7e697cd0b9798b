/*
 * Lists six permission categories (phone, location, camera, storage, microphone and calendar),
 * each as a row with a status label. Tapping any row calls openAppSettings, which sends the user
 * to the system screen for this app. When the user comes back, onResume rewrites the labels.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.weather.cool.R;

public class PrivateSettingActivity extends EFragmentActivity implements View.OnClickListener {
    private View backButton;
    private RelativeLayout phoneLayout;
    private TextView phoneTextView;
    private RelativeLayout locationLayout;
    private TextView locationTextView;
    private RelativeLayout cameraLayout;
    private TextView cameraTextView;
    private RelativeLayout sdLayout;
    private TextView sdTextView;
    private RelativeLayout microLayout;
    private TextView microTextView;
    private RelativeLayout calendarLayout;
    private TextView calendarTextView;

    private void initViews() {

        // The theme is applied to the root layout first, before any of the child views are looked
        // up.
        applyTheme((ViewGroup) findViewById(R.id.ll_root));
        backButton = findViewById(R.id.button_back);

        phoneLayout = (RelativeLayout) findViewById(R.id.rl_phone);
        phoneTextView = (TextView) findViewById(R.id.tv_phone);

        locationLayout = (RelativeLayout) findViewById(R.id.rl_location);
        locationTextView = (TextView) findViewById(R.id.tv_location);

        cameraLayout = (RelativeLayout) findViewById(R.id.rl_camera);
        cameraTextView = (TextView) findViewById(R.id.tv_camera);

        sdLayout = (RelativeLayout) findViewById(R.id.rl_sd);
        sdTextView = (TextView) findViewById(R.id.tv_sd);

        microLayout = (RelativeLayout) findViewById(R.id.rl_micro);
        microTextView = (TextView) findViewById(R.id.tv_micro);

        calendarLayout = (RelativeLayout) findViewById(R.id.rl_calendar);
        calendarTextView = (TextView) findViewById(R.id.tv_calendar);

        backButton.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        locationLayout.setOnClickListener(this);
        cameraLayout.setOnClickListener(this);
        sdLayout.setOnClickListener(this);
        microLayout.setOnClickListener(this);
        calendarLayout.setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        // Every permission row leads to the same destination; the rows differ only in how they are
        // labelled.
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.rl_phone:
            case R.id.rl_location:
            case R.id.rl_camera:
            case R.id.rl_sd:
            case R.id.rl_micro:
            case R.id.rl_calendar:
                openAppSettings(this);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_setting);
        initViews();
    }

    /**
     * Runs on each return from the system settings screen, but it sets all six labels to the same
     * hadSet text and does not read any permission state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        phoneTextView.setText(getResources().getString(R.string.hadSet));
        locationTextView.setText(getResources().getString(R.string.hadSet));
        cameraTextView.setText(getResources().getString(R.string.hadSet));
        sdTextView.setText(getResources().getString(R.string.hadSet));
        microTextView.setText(getResources().getString(R.string.hadSet));
        calendarTextView.setText(getResources().getString(R.string.hadSet));
    }

    /**
     * Static and taking any Context, so it can be called from outside this activity. It first
     * tries the app-details screen for this package. If starting that throws, it falls back to the
     * general settings screen, and if that also fails the error is only printed, so the caller
     * never sees an exception.
     */
    public static void openAppSettings(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(appDetailsSettingsIntent(packageName));
        } catch (Exception e) {
            e.printStackTrace();
            // Fall back to the general settings screen
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_SETTINGS);
                // FLAG_ACTIVITY_NEW_TASK lets the start succeed when the context passed in is not
                // an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Builds an intent whose data is "package:" followed by the app's own package name, which is
     * the form the application-details settings action expects.
     */
    private static Intent appDetailsSettingsIntent(String packageName) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
