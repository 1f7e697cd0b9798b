/*
 * Lets the user set an update interval and pick an app through ChooseAppActivity, whose returned
 * name is shown. The interval is chosen in a ChoiceDialog whose positions 0–5 map to -1 or to 1,
 * 3, 6, 12 or 24 hours in milliseconds, stored through CalendarSettings.setUpdateInterval.
 * loadCycleIndex maps a stored interval back to a position.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

public class WidgetSettingsActivity extends EFragmentActivity implements View.OnClickListener {
	private Button				backButton;
	private LinearLayout		weatherCycleLayout, weatherWidgetClickLayout, rootLayout;
	private TextView			weatherCycleText, weatherWidgetClickText;
	private int					cycleIndex;
	private String[]			cycleNames;
	ChoiceDialog				cycleDialog;
	private CalendarSettings settings;

	public WidgetSettingsActivity() {
		cycleDialog = null;
	}

	/**
	 * Each call builds a new listener, and each of the two rows gets its own, which switches on
	 * the view id. The cycle row reloads cycleIndex first so the dialog preselects the stored
	 * choice, and it creates a new ChoiceDialog on every tap.
	 */
	private android.view.View.OnClickListener createClickListener() {
		return new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.linearLayout_widgetSettings_weatherCycle:
						loadCycleIndex();
						cycleDialog = new ChoiceDialog(WidgetSettingsActivity.this);
						cycleDialog.showList(cycleNames, new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								weatherCycleText.setText(cycleNames[position]);
								// cycle
								long interval = -1;
								// Maps the position to an interval, e.g. position 2 gives
								// 3*60*60*1000 = 10,800,000 ms. Position 0, or any position
								// outside 1–5, keeps -1, which is stored as is. Every product fits
								// in int; the largest is 86,400,000.
								switch (position) {
									case 1:
										interval = 60 * 60 * 1000;
										break;
									case 2:
										interval = 3 * 60 * 60 * 1000;
										break;
									case 3:
										interval = 6 * 60 * 60 * 1000;
										break;
									case 4:
										interval = 12 * 60 * 60 * 1000;
										break;
									case 5:
										interval = 24 * 60 * 60 * 1000;
										break;
									default:
										break;
								}
								CommonUtils.log("e", "WidgetSettingsActivity", "cycle->" + interval);
								settings.setUpdateInterval(interval);
								cycleDialog.cancel();
							}
						}, cycleIndex);
						cycleDialog.show();
						break;
					case R.id.linearLayout_widgetSettings_weatherWidgetClick:
						Intent intent = new Intent(WidgetSettingsActivity.this, ChooseAppActivity.class);
						startActivityForResult(intent, 1);
						break;
				}
			}
		};
	}

	/**
	 * Inverse of the mapping in the dialog; any interval not in the list, -1 included, selects
	 * position 0.
	 */
	private void loadCycleIndex() {
		long interval = settings.getUpdateInterval();
		CommonUtils.log("e", "WidgetSettingsActivity", "temp->" + interval);
		if (interval == 60 * 60 * 1000) {
			cycleIndex = 1;
		} else if (interval == 3 * 60 * 60 * 1000) {
			cycleIndex = 2;
		} else if (interval == 6 * 60 * 60 * 1000) {
			cycleIndex = 3;
		} else if (interval == 12 * 60 * 60 * 1000) {
			cycleIndex = 4;
		} else if (interval == 24 * 60 * 60 * 1000) {
			cycleIndex = 5;
		} else {
			cycleIndex = 0;
		}
	}

	public void initViews() {
		rootLayout = (LinearLayout) findViewById(R.id.LinearLayout01);
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		weatherCycleLayout = (LinearLayout) findViewById(R.id.linearLayout_widgetSettings_weatherCycle);
		weatherWidgetClickLayout = (LinearLayout) findViewById(R.id.linearLayout_widgetSettings_weatherWidgetClick);
		weatherCycleText = (TextView) findViewById(R.id.textView_widgetSettings_weatherCycle);
		weatherWidgetClickText = (TextView) findViewById(R.id.textView_widgetSettings_weatherWidgetClick);
		weatherCycleLayout.setOnClickListener(createClickListener());
		weatherWidgetClickLayout.setOnClickListener(createClickListener());

		loadCycleIndex();

		// cycleNames needs at least six entries, since cycleIndex can reach 5.
		weatherCycleText.setText(cycleNames[cycleIndex]);
		weatherWidgetClickText.setText(settings.getWidgetClickAppName());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the ChooseAppActivity launch.
		if (resultCode == RESULT_OK) {
			// Only the chosen app's name from the result data is shown; nothing is stored here.
			switch (requestCode) {
				case 1:
					String appName = data.getStringExtra("appName");
					weatherWidgetClickText.setText(appName);
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		// Only the back button is routed here; the two rows use listeners from
		// createClickListener.
		switch (view.getId()) {
			case R.id.btn_back:
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_setings_activity);
		settings = CalendarSettings.getInstance(this);
		// Entry order must match positions 0–5 in the cycle switch and in loadCycleIndex.
		cycleNames = getResources().getStringArray(R.array.weatherCycle);
		// This assigns rootLayout, so applyTheme must come after it. cycleNames and settings
		// must already be set.
		initViews();
		applyTheme(rootLayout);
	}
}
