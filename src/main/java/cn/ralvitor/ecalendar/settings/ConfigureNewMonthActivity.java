/*
 * Configures the new month widget's background transparency. A 4x4 preview over the wallpaper
 * follows a seek bar, and saving stores style and alpha under the widget id. The activity starts
 * with a cancelled result, so leaving by the back button reports no configuration. Only the save
 * button calls updateWidget, which pushes the layout, sends a broadcast and sets RESULT_OK.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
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

public class ConfigureNewMonthActivity extends Activity implements OnClickListener {
	private ImageButton backButton, saveButton;
	private ImageView bgView, bg2x1View, bg4x2View, bg4x3View, bg4x4View;
	private TextView percentText;
	private SeekBar alphaSeekBar;
	/**
	 * Opacity from 0 to 255; the seek bar listener replaces the initial 255 and onClick saves
	 * whatever it holds.
	 */
	private int alpha = 255;
	private int styleId = 1;
	private Context context;
	private int appWidgetId;
	private CalendarPreferences settings;

	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Sets a cancelled result even when the intent has no extras; with extras it is replaced
		// below by one that also carries the widget id.
		setResult(RESULT_CANCELED);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID,
					android.appwidget.AppWidgetManager.INVALID_APPWIDGET_ID);
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			setResult(RESULT_CANCELED, resultValue);
		}
		settings = CalendarPreferences.getInstance(context);
		setContentView(R.layout.configure_activity2);

		initViews();

	}

	private void initViews() {
		bgView = (ImageView) findViewById(R.id.img_bg);
		bgView.setVisibility(View.GONE);
		bg2x1View = (ImageView) findViewById(R.id.img_bg2x1);
		bg2x1View.setVisibility(View.GONE);
		bg4x2View = (ImageView) findViewById(R.id.img_bg4x2);
		bg4x2View.setVisibility(View.GONE);
		bg4x3View = (ImageView) findViewById(R.id.img_bg4x3);
		bg4x3View.setVisibility(View.GONE);
		bg4x4View = (ImageView) findViewById(R.id.img_bg4x4);
		// Only the 4x4 background is visible, and it is the view whose alpha the seek bar changes.
		bg4x4View.setVisibility(View.VISIBLE);

		bg4x4View.setImageResource(R.drawable.widget_b_10);
		((ImageView) findViewById(R.id.img_bg4x4_preview)).setImageResource(R.drawable.widget_4_4);

		backButton = (ImageButton) findViewById(R.id.btn_widgetset_back);
		saveButton = (ImageButton) findViewById(R.id.btn_widgetset_save);
		saveButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		percentText = (TextView) findViewById(R.id.tv_widgetset_num);
		alphaSeekBar = (SeekBar) findViewById(R.id.sb_widgetset_seekBar);
		alphaSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The percentage is transparency, so alpha falls as it rises: 60% gives (100 - 60)
				// * 255 / 100 = 102.
				percentText.setText(progress + "%");
				// progress is the transparency in percent; turn it into an alpha of 0..255
				alpha = (100 - progress) * 255 / 100;
				bg4x4View.setAlpha(alpha);
			}
		});

		((ImageView) findViewById(R.id.img_widgetset_bg)).setImageDrawable(WallpaperManager.getInstance(this)
				.getDrawable());
		// Setting 100 runs the listener when the value changes, so the preview opens fully
		// transparent and alpha becomes 0.
		alphaSeekBar.setProgress(100);
	}

	public void updateWidget() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Pushes the widget_newmonth layout with no view actions, then broadcasts the new month
		// update action.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_newmonth);
		appWidgetManager.updateAppWidget(appWidgetId, views);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		BroadcastUtils.sendBroadcastAction(this, "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.NEWMONTHWIDGET.UPDATE");
		// Unlike the month screen, this does not finish; onClick calls finish right after.
		setResult(RESULT_OK, resultValue);
	}

	@Override
	public void onClick(View v) {
		if (v == saveButton) {
			// Stored as style followed by alpha with no separator, for example "1102" for style 1
			// and alpha 102.
			settings.setPreferenceString("widget" + appWidgetId, "" + styleId + alpha);
			updateWidget();
			finish();
		} else if (v == backButton) {
			finish();
		}
	}
}
