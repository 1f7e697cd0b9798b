/*
 * Configuration screen for the 4x1 weather widget. It takes the appWidgetId from the launching
 * intent and preloads a canceled result with it. It shows configure_activity2 with only the
 * generic img_bg background visible over the current wallpaper and a seek bar that sets that
 * background's transparency. Save writes style and alpha under "widget" plus the id, pushes a
 * widget_weather4x1 RemoteViews, sends the dialog action defined by myWidget_weather4x1, sets
 * RESULT_OK and finishes. Back finishes with the preloaded result.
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
import cn.ralvitor.ecalendar.widget.myWidget_weather4x1;
import cn.weather.cool.R;

public class ConfigureWeatherActivity4x1 extends Activity implements OnClickListener {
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
		// Without extras no result is set here, leaving the default cancel and a widgetId of 0.
		if (extras != null) {
			// INVALID_APPWIDGET_ID is used when the intent lacks this extra.
			this.widgetId = extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
			Intent resultValue = new Intent();
			resultValue.putExtra("appWidgetId", this.widgetId);
			this.setResult(RESULT_CANCELED, resultValue);
		}

		// Loaded before the layout so onClick can write the choice once the buttons are live.
		widgetPrefs = CalendarPreferences.getInstance(this.context);

		setContentView(R.layout.configure_activity2);
		initViews();
	}

	/**
	 * Background alpha in the range 0..255; the listener updates it and onClick saves it.
	 */
	private int alpha = 255;
	/**
	 * Always 1 on this screen; it only becomes the first part of the saved string.
	 */
	private int styleId = 1;

	private void initViews() {
		bgImage = (ImageView) findViewById(R.id.img_bg);
		// Unlike the other configuration screens, this one shows the generic img_bg and hides
		// every size-specific background.
		bgImage.setVisibility(View.VISIBLE);

		bgImage2x1 = (ImageView) findViewById(R.id.img_bg2x1);
		bgImage2x1.setVisibility(View.GONE);
		
		bgImage4x2 = (ImageView) findViewById(R.id.img_bg4x2);
		bgImage4x2.setVisibility(View.GONE);
		
		bgImage4x3 = (ImageView) findViewById(R.id.img_bg4x3);
		bgImage4x3.setVisibility(View.GONE);
		
		bgImage4x4 = (ImageView) findViewById(R.id.img_bg4x4);
		bgImage4x4.setVisibility(View.GONE);
		
		bgImage.setImageResource(R.drawable.widget_b_10);
		ImageView bgImagePreview = (ImageView) findViewById(R.id.img_bg_preview);
		bgImagePreview.setImageResource(R.drawable.widget_weather_4_1);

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
				bgImage.setAlpha(alpha);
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
		// When this changes the progress it runs the listener, which starts the preview at 100%
		// and alpha 0.
		alphaSeekBar.setProgress(100);
	}

	/**
	 * Pushes an empty widget_weather4x1 layout to widgetId, sends the action string that
	 * myWidget_weather4x1 exposes, and sets RESULT_OK with the id; callers finish.
	 */
	public void updateWidget() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather4x1);
		appWidgetManager.updateAppWidget(widgetId, views);

		Intent resultValue = new Intent();
		resultValue.putExtra("appWidgetId", widgetId);
		BroadcastUtils.sendBroadcastAction(ConfigureWeatherActivity4x1.this, myWidget_weather4x1.dialogAction);
		setResult(RESULT_OK, resultValue);

	}

	private ImageView bgImage2x1, bgImage4x2, bgImage4x3, bgImage4x4, bgImage;
	private TextView numberText;
	private SeekBar alphaSeekBar;

	@Override
	public void onClick(View v) {
		if (v == saveButton) {
			// Style and alpha are joined as text, so 1 and 51 become "151"; the value has no
			// separator between the two parts.
			widgetPrefs.setPreferenceString("widget" + widgetId, "" + styleId + alpha);
			updateWidget();
			finish();
		} else if (v == backButton) {
			// Finishing here keeps the result that was preloaded in onCreate.
			finish();
		}
	}
}
