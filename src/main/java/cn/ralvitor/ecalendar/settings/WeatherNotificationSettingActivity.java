/*
 * Shows and edits notification options: on/off toggles for the weather, weekly and extra
 * status-bar rows and for weather warnings, plus text colours for the weather and weekly rows,
 * which are chosen in separate activities. onCreate handles the launch intent, loads
 * CalendarSettings and the colour names, and then initViews copies stored values into the
 * checkboxes and labels. onClick flips a stored flag, mirrors it in the checkbox and label, and
 * sends an action broadcast. The colour rows start an activity for a result, and onActivityResult
 * rereads the stored index. The confirm button finishes the screen, starting MainActivity first
 * when needed.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.weather.cool.R;

/**
 * Settings for the status-bar weather and weekly notifications, an extra notification, weather
 * warnings and the two text colours. The weather row is stored through
 * isWeatherStatusBarOn/setWeatherStatusBarOn, the weekly row through
 * isWeeklyStatusBarOn/setWeeklyStatusBarOn, and the extra row through
 * isExtraStatusBarOn/setExtraStatusBarOn. Keep each read paired with its write.
 */
public class WeatherNotificationSettingActivity extends EFragmentActivity implements View.OnClickListener {
	private LinearLayout weatherStatusLayout, weeklyStatusLayout, weatherTextColorLayout, weeklyTextColorLayout,
            weatherWarnLayout, extraStatusLayout;
	private TextView weatherStatusText, weeklyStatusText, extraStatusText, weatherTextColorText, weeklyTextColorText;
	private CheckBox weatherStatusCheckBox, weeklyStatusCheckBox, weatherWarnCheckBox,extraStatusCheckBox;
	private Button confirmButton;
	private CalendarSettings settings;

	/**
	 * Both are read from the same array. A stored colour index i is shown as element i+1, so index
	 * -1 maps to element 0.
	 */
	private String[] weatherTextColorNames, weeklyTextColorNames;

	/**
	 * Runs for the starting intent and for any later one passed in by onNewIntent, and does
	 * nothing unless the action is non-empty. The two notification actions also set the
	 * first-start-weather-from-notification preference to false. Every non-empty action sends both
	 * the weather and the weekly hide broadcasts.
	 */
	private void handleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (action.equals("notification_weather") || action.equals("notification_weekly")) {
                    CalendarPreferences.getInstance(this).setFirstStartWeatherFromNotification(false);
                }
                BroadcastUtils
                        .sendBroadcastAction(this, "cn.ralvitor.ecalendar.longshi_CC_ETOUCH_ECALENDAR_viewHideNotification");
                BroadcastUtils
                        .sendBroadcastAction(this, "cn.ralvitor.ecalendar.longshi_CC_ETOUCH_ECALENDAR_viewHideWeeklyNotification");
            }
		}
	}

	/**
	 * Needs settings and both colour arrays set first, which onCreate does. Clicks on every row
	 * and on the confirm button go to this activity's onClick.
	 */
	private void initViews() {
        weatherStatusLayout = (LinearLayout) findViewById(R.id.LinearLayout_weather_notification_status);
        weeklyStatusLayout = (LinearLayout) findViewById(R.id.LinearLayout_weekly_notification_status);
        extraStatusLayout = (LinearLayout) findViewById(R.id.LinearLayout_extra_notification_status);
		weatherTextColorLayout = (LinearLayout) findViewById(R.id.linearLayout_weather_text_color);
		weeklyTextColorLayout = (LinearLayout) findViewById(R.id.linearLayout_weekly_text_color);
        weatherWarnLayout = (LinearLayout) findViewById(R.id.linearLayout_weather_warn);
        weatherStatusText = (TextView) findViewById(R.id.tv_weather_status);
        weeklyStatusText = (TextView) findViewById(R.id.tv_weekly_status);
        extraStatusText = (TextView) findViewById(R.id.tv_extra_status);
		weatherTextColorText = (TextView) findViewById(R.id.tv_weather_text_color);
		weeklyTextColorText = (TextView) findViewById(R.id.tv_weekly_text_color);
        weatherStatusCheckBox = (CheckBox) findViewById(R.id.checkBox_settings_weahterStatus);
        weeklyStatusCheckBox = (CheckBox) findViewById(R.id.checkBox_settings_weeklyStatus);
        extraStatusCheckBox = (CheckBox) findViewById(R.id.checkBox_settings_extraStatus);
		weatherWarnCheckBox = (CheckBox) findViewById(R.id.checkBox_settings_weahterWarnStatus);
		confirmButton = (Button) findViewById(R.id.button1);
        weatherStatusLayout.setOnClickListener(this);
        weeklyStatusLayout.setOnClickListener(this);
        extraStatusLayout.setOnClickListener(this);
		weatherTextColorLayout.setOnClickListener(this);
		weeklyTextColorLayout.setOnClickListener(this);
        weatherWarnLayout.setOnClickListener(this);
		confirmButton.setOnClickListener(this);

        weatherStatusCheckBox.setChecked(settings.isWeatherStatusBarOn());
        weeklyStatusCheckBox.setChecked(settings.isWeeklyStatusBarOn());
        weatherWarnCheckBox.setChecked(settings.isWeatherWarn());
        extraStatusCheckBox.setChecked(settings.isExtraStatusBarOn());
		// The +1 offset means stored index 0 shows element 1 and -1 shows element 0.
		weatherTextColorText.setText(weatherTextColorNames[settings.getWeatherTextColorIndex() + 1]);
		weeklyTextColorText.setText(weeklyTextColorNames[settings.getWeeklyTextColorIndex() + 1]);

        // Above API 15 the extra row is made visible; on older versions it keeps whatever
        // visibility the layout gives it.
        if (Build.VERSION.SDK_INT > 15) {
            extraStatusLayout.setVisibility(View.VISIBLE);
        }
        // All three rows use the same on/off strings for their labels.
        if (settings.isWeatherStatusBarOn()) {
			weatherStatusText.setText(getString(R.string.weather_notification_on));
		} else {
			weatherStatusText.setText(getString(R.string.weather_notification_off));
		}
        if (settings.isWeeklyStatusBarOn()) {
			weeklyStatusText.setText(getString(R.string.weather_notification_on));
		} else {
			weeklyStatusText.setText(getString(R.string.weather_notification_off));
		}
        if (settings.isExtraStatusBarOn()) {
            extraStatusText.setText(getString(R.string.weather_notification_on));
        } else {
            extraStatusText.setText(getString(R.string.weather_notification_off));
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 comes from the weather colour screen and 2 from the weekly one. The new
		// index is read back from settings, not from data, and shown with the same +1 offset.
		if (resultCode == RESULT_OK && requestCode == 1) {
			int short_notification_color_pos = settings.getWeatherTextColorIndex();

			weatherTextColorText.setText(weatherTextColorNames[short_notification_color_pos + 1]);
		} else if (resultCode == RESULT_OK && requestCode == 2) {
			int long_notification_color_pos = settings.getWeeklyTextColorIndex();
			weeklyTextColorText.setText(weeklyTextColorNames[long_notification_color_pos + 1]);
		}
	}

	@Override
	public void onClick(View v) {
        String notificationBroadcastAction;
        // Each toggle row reads the stored flag, flips it and stores it, then updates the checkbox
        // and label from the new value. The checkbox therefore follows the stored state rather
        // than its own tap.
        if (v == weatherStatusLayout) {
            boolean newState = !settings.isWeatherStatusBarOn();
            settings.setWeatherStatusBarOn(newState);
            weatherStatusCheckBox.setChecked(newState);
            if (newState) {
                weatherStatusText.setText(getString(R.string.weather_notification_on));
            } else {
                weatherStatusText.setText(getString(R.string.weather_notification_off));
            }
            notificationBroadcastAction = "cn.ralvitor.ecalendar.longshi_CC_ETOUCH_ECALENDAR_viewHideNotification";
            BroadcastUtils.sendBroadcastAction(this, notificationBroadcastAction);
        } else if (v == weeklyStatusLayout) {
            boolean newState = !settings.isWeeklyStatusBarOn();
            settings.setWeeklyStatusBarOn(newState);
            weeklyStatusCheckBox.setChecked(newState);
            if (newState) {
                weeklyStatusText.setText(getString(R.string.weather_notification_on));
            } else {
                weeklyStatusText.setText(getString(R.string.weather_notification_off));
            }
            notificationBroadcastAction = "cn.ralvitor.ecalendar.longshi_CC_ETOUCH_ECALENDAR_viewHideWeeklyNotification";
            BroadcastUtils.sendBroadcastAction(this, notificationBroadcastAction);
        } else if (v == extraStatusLayout) {
            boolean newState = !settings.isExtraStatusBarOn();
            settings.setExtraStatusBarOn(newState);
            extraStatusCheckBox.setChecked(newState);
            if (newState) {
                extraStatusText.setText(getString(R.string.weather_notification_on));
            } else {
                extraStatusText.setText(getString(R.string.weather_notification_off));
            }
            // The extra row sends the same action as the weather row, not a separate one.
            notificationBroadcastAction = "cn.ralvitor.ecalendar.longshi_CC_ETOUCH_ECALENDAR_viewHideNotification";
            BroadcastUtils.sendBroadcastAction(this, notificationBroadcastAction);
        } else if (v == weatherTextColorLayout) {
            Intent intent = new Intent(WeatherNotificationSettingActivity.this,
                    ConfigureStatusBarWeatherActivity.class);
			startActivityForResult(intent, 1);

		} else if (v == weeklyTextColorLayout) {
            Intent intent = new Intent(WeatherNotificationSettingActivity.this, ConfigureStatusBarWeeklyActivity.class);
			startActivityForResult(intent, 2);

		} else if (v == weatherWarnLayout) {
            // Toggling warnings stores the flag and, in either direction, cancels the
            // notifications with ids -90099 and -90098.
            boolean newState = !settings.isWeatherWarn();
            settings.setWeatherWarn(newState);
            weatherWarnCheckBox.setChecked(newState);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(-90099);
            notificationManager.cancel(-90098);
		} else if (v == confirmButton) {
			// MainActivity is started first only when appManager reports that it is not alive;
			// finish runs either way.
			if (!appManager.isMainActivityAlive()) {
				Intent i = new Intent(this, MainActivity.class);
				startActivity(i);
			}
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// handleIntent touches no views, so it can run before the layout is set.
		handleIntent(getIntent());
		setContentView(R.layout.weather_noficition_setting_activity);
		LinearLayout rootView = (LinearLayout) findViewById(R.id.ll_rootview);
		applyTheme(rootView);
		// settings and both colour arrays must be ready before initViews, which reads them
		// straight away.
		settings = CalendarSettings.getInstance(this);

		weatherTextColorNames = getResources().getStringArray(R.array.weather_status_text_colors);
		weeklyTextColorNames = getResources().getStringArray(R.array.weather_status_text_colors);

		initViews();
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to an existing instance arrives here rather than in onCreate.
        // Without this call, its action would not update the preference or send the hide
        // broadcasts.
        handleIntent(intent);
    }
}
