/*
 * Shows the advanced settings: toggles for the weather status-bar item and for automatic location,
 * plus entries for backup and birthday import. initViews must run first, because it sets context
 * and settingsManager and syncs both checkboxes with the stored CalendarSettings values that
 * onClick later flips. A successful birthday import comes back through onActivityResult under
 * request code 1010, which closes this screen and opens MainActivity, asking it to show the
 * imported birthdays.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.weather.cool.R;

public class AdvanceSettingsActivity extends EFragmentActivity
		implements View.OnClickListener {
	private LinearLayout weatherStatusLayout;	
	private LinearLayout autoLocationLayout;
	private LinearLayout backupLayout;
	private LinearLayout importBirthdayLayout;
	private CheckBox weatherStatusCheckBox;
	private CheckBox autoLocationCheckBox;
	private CalendarSettings settingsManager;
	private Context context;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1010 is the request code used when starting ImportBirthdayActivity; other codes or a
		// cancelled result leave this screen open.
		if (resultCode == RESULT_OK && requestCode == 1010) {
			finish();
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("showImportedBirth", true);
			startActivity(intent);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == weatherStatusLayout) {
			// Flips the value read by isWeatherStatusBarOn, which also drives the weather-status
			// checkbox. Turning it off broadcasts the hide action. Turning it on opens the
			// configuration screen.
			boolean weatherState = !settingsManager.isWeatherStatusBarOn();
			settingsManager.setWeatherStatusBarOn(weatherState);
			weatherStatusCheckBox.setChecked(weatherState);
			if (!weatherState) {
				BroadcastUtils.sendBroadcastAction(this, "cn.ralvitor.ecalendar.longshi_CC_ETOUCH_ECALENDAR_viewHideNotification");
			} else {
				Intent intent = new Intent(this, ConfigureStatusBarWeatherActivity.class);
				startActivity(intent);
			}
		} else if (v == autoLocationLayout) {
			// The checkbox is set from the value read back after writing it. The location
			// broadcast goes out whether the setting was turned on or off; only turning it on
			// shows the notice dialog.
			settingsManager.setLocationOn(!settingsManager.isLocationOn());
			autoLocationCheckBox.setChecked(settingsManager.isLocationOn());
			if (autoLocationCheckBox.isChecked()) {
				ConfirmDialog dialog = new ConfirmDialog(context);
				dialog.setTitle(R.string.notice);
				dialog.setMessage(getResources().getString(R.string.settings_widgetIsUseAutoLocation_notice));
				dialog.show();
			}
			BroadcastUtils.sendBroadcastAction(this, "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.OPEN_OR_CLOSE_AUTO_LOCATION");
		} else if (v == backupLayout) {
			Intent intent = new Intent(context, BackupAndRecoveryActivity.class);
			startActivity(intent);
		} else if (v == importBirthdayLayout) {
			// Build.VERSION.SDK is the API level as a string; levels below 5 get an error toast
			// instead of the import screen.
			if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
				Intent intent = new Intent(context, ImportBirthdayActivity.class);
				startActivityForResult(intent, 1010);
			} else {
				Toast.makeText(context, R.string.import_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advance_setings_activity);
		initViews();

	}

	private void initViews() {
		// context must be set before any click, since onClick uses it for the intents, the dialog
		// and the toast.
		context = this;
		settingsManager = CalendarSettings.getInstance(context);
        
        weatherStatusLayout = (LinearLayout) findViewById(R.id.linearLayout_settings_weahterStatus);
        autoLocationLayout = (LinearLayout) findViewById(R.id.linearLayout_settings_autoLocation);
        backupLayout = (LinearLayout) findViewById(R.id.linearLayout_settings_backupAndRecovery);
        importBirthdayLayout = (LinearLayout) findViewById(R.id.LinearLayout_import_birthday);
        
        weatherStatusLayout.setOnClickListener(this);
        autoLocationLayout.setOnClickListener(this);
        backupLayout.setOnClickListener(this);
        importBirthdayLayout.setOnClickListener(this);

        weatherStatusCheckBox = (CheckBox) findViewById(R.id.checkBox_settings_weahterStatus);
        autoLocationCheckBox = (CheckBox) findViewById(R.id.checkBox_settings_autoLocation);            
        // Checkbox states are read from the stored settings each time the screen is created, so
        // they match the values onClick will flip.
        weatherStatusCheckBox.setChecked(settingsManager.isWeatherStatusBarOn());
        autoLocationCheckBox.setChecked(settingsManager.isLocationOn());
    }
}
