/*
 * Configuration screen for the weather widget. It reads the appWidgetId from the launching intent
 * and preloads a canceled result carrying that id. If a location name is already stored, it pushes
 * a widget_weather RemoteViews, broadcasts a fixed action, marks the result OK and finishes.
 * Otherwise it shows configure_activity2, with only the 4x2 background over the current wallpaper
 * and a seek bar that sets that background's transparency. Save stores style and alpha under
 * "widget" plus the id and then runs the same update; back finishes with the preloaded cancel.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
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
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.weather.cool.R;

public class ConfigureWeatherActivity extends Activity implements OnClickListener{
	private Context context;

	private int widgetId;
	private CalendarPreferences widgetPrefs;

	private ImageButton backButton,saveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setting cancel first means the host gets a cancel if the screen closes before any save;
		// when extras exist, it is replaced by a cancel that carries the widget id.
		setResult(RESULT_CANCELED);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		CalendarSettings settings = CalendarSettings.getInstance(this);
		String locationName = settings.getLocationName();
		this.context = this;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without the extra, widgetId is INVALID_APPWIDGET_ID; with no extras at all it keeps
			// the int default of 0.
			this.widgetId = extras.getInt("appWidgetId",
					AppWidgetManager.INVALID_APPWIDGET_ID);
			Intent resultValue = new Intent();
			resultValue.putExtra("appWidgetId", this.widgetId);
			this.setResult(RESULT_CANCELED, resultValue);
		}
		
		// 已有城市时直接更新小部件并结束
		if(!TextUtils.isEmpty(locationName)){
			// updateWidget sets RESULT_OK before finish, so the widget is accepted without showing
			// the screen.
			updateWidget();
			// finish does not return from onCreate, so the preferences and layout below are still
			// set up before the activity closes.
			finish();
		}

		widgetPrefs = CalendarPreferences.getInstance(this.context);

		setContentView(R.layout.configure_activity2);
		initViews();
	}
	/**
	 * Background alpha in the 0..255 range; it is updated by the seek bar listener and written out
	 * on save.
	 */
	private int alpha = 255;
	/**
	 * Nothing on this screen changes the style, so 1 is always the value saved.
	 */
	private int styleId = 1;
	private void initViews(){
		bgImage = (ImageView) findViewById(R.id.img_bg);
		bgImage.setVisibility(View.GONE);
		bgImage2x1 = (ImageView) findViewById(R.id.img_bg2x1);
		bgImage2x1.setVisibility(View.GONE);

		bgImage4x2 = (ImageView) findViewById(R.id.img_bg4x2);
		bgImage4x2.setVisibility(View.VISIBLE);
		
		bgImage4x3 = (ImageView) findViewById(R.id.img_bg4x3);
		bgImage4x3.setVisibility(View.GONE);
		
		bgImage4x4 = (ImageView) findViewById(R.id.img_bg4x4);
		bgImage4x4.setVisibility(View.GONE);
		
		bgImage4x2.setImageResource(R.drawable.widget_b_10);
		ImageView bgImage4x2Preview = (ImageView) findViewById(R.id.img_bg4x2_preview);
		bgImage4x2Preview.setImageResource(R.drawable.widget_4_2);
		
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
				bgImage4x2.setAlpha(alpha);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		ImageView currentBgImage = (ImageView) findViewById(R.id.img_widgetset_bg);
		WallpaperManager wallpaperManager = WallpaperManager
				.getInstance(this);
		Drawable wallpaperDrawable = wallpaperManager.getDrawable();
		currentBgImage.setImageDrawable(wallpaperDrawable);
		// When this changes the progress it fires the listener, so the preview starts at 100% with
		// alpha 0.
		alphaSeekBar.setProgress(100);
	}

	/**
	 * Pushes a plain widget_weather layout to widgetId, broadcasts a fixed action and sets
	 * RESULT_OK with the widget id; it does not finish, so the callers finish afterwards.
	 */
	public void updateWidget() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_weather);
		appWidgetManager.updateAppWidget(widgetId, views);

		Intent resultValue = new Intent();
		resultValue.putExtra("appWidgetId", widgetId);
		BroadcastUtils.sendBroadcastAction(ConfigureWeatherActivity.this,
				"cn.ralvitor.ecalendar.longshi_ACTION_ETOUCH_WIDGETNOTE4X2_STARDIALOG");
		setResult(RESULT_OK, resultValue);

	}

	private ImageView bgImage2x1, bgImage4x2, bgImage4x3, bgImage4x4,bgImage;
	private TextView numberText;
	private SeekBar alphaSeekBar;

	@Override
	public void onClick(View v) {
		if (v == saveButton) {
			// The two numbers are concatenated as decimal text with no separator, so style 1 and
			// alpha 153 store "1153" and full opacity stores "1255".
			widgetPrefs.setPreferenceString("widget" + widgetId, "" + styleId+  alpha);
			updateWidget();
			finish();
		}else if (v == backButton) {
			// Leaves the preloaded canceled result in place.
			finish();
		}
	}
}
