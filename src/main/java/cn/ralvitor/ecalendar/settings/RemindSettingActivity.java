/*
 * Settings screen for reminders. It toggles two notification flags in CalendarSettings and a
 * new-message flag in CalendarPreferences, picks a festival reminder time, and opens a ring
 * chooser. onCreate sets the layout and settings before initViews, which binds the rows and loads
 * saved state into the check boxes and labels. Each click goes through onClick, which saves the
 * change at once and updates its row. The reminder time is stored as one int, hour * 100 + minute,
 * or -1 when unset, and each chosen time is also written through
 * CalendarDbManager.updateCommonTimes.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.wheel.DateTimeWheelDialog;
import cn.weather.cool.R;

import java.io.File;
import java.util.Calendar;

public class RemindSettingActivity extends EFragmentActivity implements
		View.OnClickListener {
	private LinearLayout llRoot;
	private Button btnBack;

	private LinearLayout linearLayoutSystemFestival;
	private LinearLayout linearLayoutMeFestival;
	private LinearLayout linearLayoutMeRing;
	private LinearLayout linearLayoutMeFestivalTime;
	private LinearLayout linearLayoutNewMessage;

	private TextView tvMeRing;
	private TextView tvMeFestivalTime;

	private CheckBox cbSystemFestival;
	private CheckBox cbMeFestival;
	private CheckBox cbNewMessage;

	private boolean systemFestivalChecked;
	private boolean meFestivalChecked;
	/**
	 * Mirrors isLifeNewMsg, but its check box shows the opposite value, so a checked box means new
	 * messages are off.
	 */
	private boolean newMessageEnabled = true;

	private CalendarDbManager dbManager;

	private CalendarSettings settings;

	private CalendarPreferences remindPrefs;

	/**
	 * Kept in a field so the item listener can cancel the list after a choice.
	 */
	private ChoiceDialog listDialog;

	private DateTimeWheelDialog wheelDialog;

	/**
	 * Row preselected in the time list, where -1 selects none. It is recomputed by
	 * initSelectedTimeIndex each time the list opens.
	 */
	private int selectedTimeIndex = 0;

	/**
	 * Splits the encoded time into hour and minute, e.g. 930 gives 930 / 100 = 9 and 930 % 100 =
	 * 30.
	 */
	private void showRemindTime(int time) {
		tvMeFestivalTime.setText(CommonUtils.formatTime(time / 100,
				time % 100));
	}

	/**
	 * Binds views and loads saved state. It needs setContentView and
	 * settings to be set first, which onCreate does.
	 */
	private void initViews() {
		// Assigned first because refreshRemindTime and the new-message state below read it.
		remindPrefs = CalendarPreferences.getInstance(this);

		llRoot = (LinearLayout) findViewById(R.id.ll_root);

		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		linearLayoutSystemFestival = (LinearLayout) findViewById(R.id.linearLayout_system_festival);
		linearLayoutMeFestival = (LinearLayout) findViewById(R.id.linearLayout_me_festival);
		linearLayoutMeRing = (LinearLayout) findViewById(R.id.linearLayout_me_ring);
		linearLayoutMeFestivalTime = (LinearLayout) findViewById(R.id.linearLayout_me_festival_time);
		cbSystemFestival = (CheckBox) findViewById(R.id.cb_system_festival);
		cbMeFestival = (CheckBox) findViewById(R.id.cb_me_festival);
		linearLayoutSystemFestival.setOnClickListener(this);
		linearLayoutMeFestival.setOnClickListener(this);
		linearLayoutMeRing.setOnClickListener(this);
		linearLayoutMeFestivalTime.setOnClickListener(this);

		tvMeRing = (TextView) findViewById(R.id.tv_me_ring);
		tvMeRing.setTextColor(Color.rgb(120, 120, 120));
		tvMeFestivalTime = (TextView) findViewById(R.id.tv_me_festival_time);

		systemFestivalChecked = settings.isNotifyOn();
		cbSystemFestival.setChecked(systemFestivalChecked);

		meFestivalChecked = settings.isWeatherNotify();
		cbMeFestival.setChecked(meFestivalChecked);

		linearLayoutNewMessage = (LinearLayout) findViewById(R.id.linearLayout_new_message);
		linearLayoutNewMessage.setOnClickListener(this);
		cbNewMessage = (CheckBox) findViewById(R.id.cb_new_message);

		newMessageEnabled = remindPrefs.isLifeNewMsg();
		cbNewMessage.setChecked(!newMessageEnabled);

		refreshRingName();

		refreshRemindTime();
	}

	private void refreshRemindTime() {
		// A stored value of -1 means no time is set. In that case the time row is hidden.
		if (remindPrefs.getFestivalRemindTime() == -1) {
			tvMeFestivalTime.setVisibility(View.GONE);
		} else {
			tvMeFestivalTime.setVisibility(View.VISIBLE);
			showRemindTime(remindPrefs.getFestivalRemindTime());
		}
	}

	/**
	 * Maps the stored hour and minute to a list row: 10/0 is row 0, 9/0 row 1, 8/0 row 2, and
	 * anything else is the custom row 3. It is -1 when no time is set.
	 */
	private void initSelectedTimeIndex() {
		if (remindPrefs.getFestivalRemindTime() == -1) {
			selectedTimeIndex = -1;
		} else {
			int hour = remindPrefs.getFestivalRemindHour();
			int minute = remindPrefs.getFestivalRemindMinute();

			selectedTimeIndex = hour == 10 && minute == 0 ? 0
					: hour == 9 && minute == 0 ? 1
							: (hour == 8 && minute == 0 ? 2 : 3);
		}
	}

	/**
	 * Shows the saved ring name only when a file exists at the saved path; otherwise the label is
	 * blank.
	 */
	private void refreshRingName() {
		String path = settings.getRemindRingPath();
		String name = settings.getRemindRingName();
		if (!new File(path).exists()) {
			name = "";
			tvMeRing.setText(name);
		} else {
			tvMeRing.setText(name);
		}
	}

	public void finish() {
		super.finish();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		case R.id.linearLayout_system_festival:
			// Flips the flag, saves it, mirrors it on the check box, then sends the ring-state
			// action so receivers learn of the change; the next case does the same for the other
			// flag.
			systemFestivalChecked = !systemFestivalChecked;
			settings.setNotifyOn(systemFestivalChecked);
			cbSystemFestival.setChecked(systemFestivalChecked);
			BroadcastUtils
					.sendBroadcastAction(
							this,
							"cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_RingStateChanged");
			break;
		case R.id.linearLayout_me_festival: {
			meFestivalChecked = !meFestivalChecked;
			settings.setWeatherNotify(meFestivalChecked);
			cbMeFestival.setChecked(meFestivalChecked);
			BroadcastUtils
					.sendBroadcastAction(
							this,
							"cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_RingStateChanged");
		}
			break;

		case R.id.linearLayout_new_message: {
			// Flips the stored flag and sets the check box to its opposite, keeping the inverted
			// display.
			if (newMessageEnabled) {
				newMessageEnabled = false;
				remindPrefs.setLifeNewMsg(false);
				cbNewMessage.setChecked(true);
			} else {
				newMessageEnabled = true;
				remindPrefs.setLifeNewMsg(true);
				cbNewMessage.setChecked(false);
			}
		}
			break;

		case R.id.linearLayout_me_festival_time: {
			// Computed before the dialog is built, since its result is passed in as the
			// preselected row.
			initSelectedTimeIndex();

			// Fetched here because the list and wheel callbacks below read dbManager.
			dbManager = CalendarDbManager.getInstance(this);
			String reminderTimes[] = {
					getString(R.string.remind_time_1),
					getString(R.string.remind_time_2),
					getString(R.string.remind_time_3),
					getString(R.string.remind_time_4) };

			listDialog = new ChoiceDialog(this);
			listDialog.showList(reminderTimes, new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					switch (position) {
					// Each preset row writes the hour to the database and its encoded time to
					// preferences, e.g. 10:00 as 1000, then shows it.
					case 0:
						dbManager.updateCommonTimes(10, 0, 0);
						remindPrefs.setFestivalRemindTime(1000);
						showRemindTime(1000);
						break;
					case 1:
						dbManager.updateCommonTimes(9, 0, 0);
						remindPrefs.setFestivalRemindTime(900);
						showRemindTime(900);
						break;
					case 2:
						dbManager.updateCommonTimes(8, 0, 0);
						remindPrefs.setFestivalRemindTime(800);
						showRemindTime(800);
						break;
					// For the custom row nothing is saved until the wheel's OK button is pressed;
					// cancel keeps the old time.
					case 3:
						Calendar.getInstance();
						// The wheel opens at the stored hour and minute.
						wheelDialog = new DateTimeWheelDialog(RemindSettingActivity.this,
								remindPrefs.getFestivalRemindHour(),
								remindPrefs.getFestivalRemindMinute());
						wheelDialog.init();
						wheelDialog.setTitle(getResources().getString(
								R.string.select_time_title));
						wheelDialog.setPositiveButton(getResources().getString(
								R.string.btn_ok),
								new View.OnClickListener() {
									public void onClick(View v) {
										wheelDialog.cancel();
										dbManager.updateCommonTimes(
												wheelDialog.hour,
												wheelDialog.minute, 0);
										// Encodes the picked time, e.g. 7:45 as 7 * 100 + 45 =
										// 745.
										remindPrefs
												.setFestivalRemindTime(wheelDialog.hour
														* 100
														+ wheelDialog.minute);
										showRemindTime(wheelDialog.hour * 100
												+ wheelDialog.minute);
									}
								});
						wheelDialog.setNegativeButton(getResources().getString(
								R.string.btn_cancel), null);
						wheelDialog.show();
						break;
					}
					// Runs for every row, including the custom row before its wheel is confirmed,
					// so a hidden time label becomes visible once any row is picked.
					if (tvMeFestivalTime != null
							&& tvMeFestivalTime.getVisibility() != View.VISIBLE) {
						tvMeFestivalTime.setVisibility(View.VISIBLE);
					}
					listDialog.cancel();
				}
			}, selectedTimeIndex);
			listDialog.show();
		}
			break;

		case R.id.linearLayout_me_ring: {
			Intent intent = new Intent();
			intent.setClass(this, NewChooseRingActivity.class);
			// Passes the current ring path to the chooser; onResume refreshes the label when this
			// screen comes back.
			intent.putExtra("selectedPath", settings.getRemindRingPath());
			intent.putExtra("activityComeFrom", "RemindSettingActivity");
			startActivity(intent);
		}
			break;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remind_setting_activity);
		// This must come before initViews, which reads settings.
		settings = CalendarSettings.getInstance(this);
		initViews();
		// llRoot is only assigned inside initViews, so the theme is applied after
		// it.
		applyTheme(llRoot);
	}

	protected void onResume() {
		super.onResume();
		// Picks up a ring chosen in NewChooseRingActivity.
		refreshRingName();
	}
}
