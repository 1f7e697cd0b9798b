/*
 * Configuration screen for the 4x4 weather trend widget. It reads the appWidgetId from the
 * launching intent and, if extras are present, preloads a canceled result carrying it. It shows
 * configure_activity2 with only the 4x4 background and its weather preview visible over the
 * current wallpaper. A seek bar maps transparency percent to that background's alpha. Save stores
 * style and alpha under "widget" plus the id, pushes a widget_weathertrendwidget4x4 RemoteViews,
 * broadcasts a fixed update action, sets RESULT_OK and finishes. Back finishes with the preloaded
 * result.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.weather.cool.R;

public class ConfigureWeatherTrendWidget4x4Activity extends Activity implements OnClickListener {
	private Context context;

	private int widgetId;
	private CalendarPreferences widgetPrefs;

	private ImageButton backButton, saveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = this;
		Bundle extras = getIntent().getExtras();
		// If the intent has no extras, no result is set and widgetId remains 0, so the default
		// cancel is returned.
		if (extras != null) {
			// A missing appWidgetId extra becomes INVALID_APPWIDGET_ID.
			this.widgetId = extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
			Intent resultValue = new Intent();
			resultValue.putExtra("appWidgetId", this.widgetId);
			this.setResult(RESULT_CANCELED, resultValue);
		}

		// Must be ready before the save button is clickable, since onClick writes through it.
		widgetPrefs = CalendarPreferences.getInstance(this.context);

		setContentView(R.layout.configure_activity2);
		initViews();
	}

	/**
	 * Alpha from 0 to 255 applied to the 4x4 background; saved together with the style.
	 */
	private int alpha = 255;
	/**
	 * Never changed on this screen, so saved values always start with 1.
	 */
	private int styleId = 1;

	private void initViews() {
		bgImage = (ImageView) findViewById(R.id.img_bg);
		bgImage.setVisibility(View.GONE);
		bgImage2x1 = (ImageView) findViewById(R.id.img_bg2x1);
		bgImage2x1.setVisibility(View.GONE);

		bgImage4x2 = (ImageView) findViewById(R.id.img_bg4x2);
		bgImage4x2.setVisibility(View.GONE);
		bgImage4x3 = (ImageView) findViewById(R.id.img_bg4x3);
		bgImage4x3.setVisibility(View.GONE);

		bgImage4x4 = (ImageView) findViewById(R.id.img_bg4x4);
		// Only the 4x4 background is shown; the other four are hidden so the transparency slider
		// affects just this preview.
		bgImage4x4.setVisibility(View.VISIBLE);
		bgImage4x4.setImageResource(R.drawable.widget_b_10);

		ImageView bgImage4x4Preview = (ImageView) findViewById(R.id.img_bg4x4_preview);
		bgImage4x4Preview.setImageResource(R.drawable.widget_4_4_weather);

		// 保存取消按钮
		backButton = (ImageButton) findViewById(R.id.btn_widgetset_back);
		saveButton = (ImageButton) findViewById(R.id.btn_widgetset_save);
		saveButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		numberText = (TextView) findViewById(R.id.tv_widgetset_num);
		alphaSeekBar = (SeekBar) findViewById(R.id.sb_widgetset_seekBar);
		alphaSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				numberText.setText(progress + "%");
				// 进度为透明百分比，换算成 0~255 的 alpha
				alpha = (100 - progress) * 255 / 100;
				bgImage4x4.setAlpha(alpha);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		ImageView currentBgImage = (ImageView) findViewById(R.id.img_widgetset_bg);
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
		Drawable wallpaperDrawable = wallpaperManager.getDrawable();
		currentBgImage.setImageDrawable(wallpaperDrawable);
		// When this changes the progress it fires the listener, so the screen opens at 100% with
		// alpha 0.
		alphaSeekBar.setProgress(100);
	}

	/**
	 * Pushes a bare widget_weathertrendwidget4x4 layout to widgetId, broadcasts a fixed update
	 * action and sets RESULT_OK with the id; it leaves finishing to the caller.
	 */
	public void updateWidget() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weathertrendwidget4x4);
		appWidgetManager.updateAppWidget(widgetId, views);

		Intent resultValue = new Intent();
		resultValue.putExtra("appWidgetId", widgetId);
		BroadcastUtils.sendBroadcastAction(ConfigureWeatherTrendWidget4x4Activity.this, "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHERTRENDWIDGET4x4.UPDATE");
		setResult(RESULT_OK, resultValue);
	}

	private ImageView bgImage2x1, bgImage4x2, bgImage4x3, bgImage4x4, bgImage;

	private TextView numberText;
	private SeekBar alphaSeekBar;

	@Override
	public void onClick(View v) {
		if (v == saveButton) {
			// Saved as concatenated decimal text with no separator, e.g. style 1 with alpha 127
			// gives "1127".
			widgetPrefs.setPreferenceString("widget" + widgetId, "" + styleId + alpha);
			updateWidget();
			finish();
		} else if (v == backButton) {
			// Closes with the canceled result preloaded in onCreate, if extras were present.
			finish();
		}
	}
}
