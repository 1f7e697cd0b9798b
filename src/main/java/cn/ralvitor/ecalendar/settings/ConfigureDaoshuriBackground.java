/*
 * Lets the user set the transparency of a countdown widget's background over a preview drawn on
 * the current wallpaper. It saves the setting for the widget id passed as the mAppWidgetId extra.
 * Saving stores the setting and returns RESULT_OK, which ConfigureDaoshuriActivity uses to finish
 * widget setup; the back button closes with the default cancelled result.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.weather.cool.R;

public class ConfigureDaoshuriBackground extends Activity implements View.OnClickListener{

	/**
	 * Stays -1 when the extra is missing, and the saved key then becomes "widget-1".
	 */
	private int widgetId = -1;
	private ImageView bg2x1,bg4x2, bg4x3, bg4x4, bg;
	private ImageButton saveBtn,backBtn;
	private CalendarPreferences settings;
	private SeekBar seekBar;
	private TextView tvSeekBar;
	/**
	 * Background alpha from 0 to 255, derived from the seek bar.
	 */
	private int alpha = 255;
	private Context mContext;
	/**
	 * Fixed value written before the alpha in the saved string.
	 */
	int type = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.mContext = this;
		this.settings = CalendarPreferences.getInstance(this.mContext);
		this.widgetId = getIntent().getIntExtra("mAppWidgetId", -1);
		setContentView(R.layout.configure_activity2);
		bindViews();
	}

	private void bindViews() {
		bg = (ImageView)findViewById(R.id.img_bg);
		// Only the 2x1 preview is shown; the other sizes stay hidden.
		bg.setVisibility(View.GONE);
		bg2x1 = (ImageView) findViewById(R.id.img_bg2x1);
		bg2x1.setVisibility(View.VISIBLE);
		bg4x2 = (ImageView) findViewById(R.id.img_bg4x2);
		bg4x2.setVisibility(View.GONE);
		bg4x3 = (ImageView) findViewById(R.id.img_bg4x3);
		bg4x3.setVisibility(View.GONE);
		bg4x4 = (ImageView) findViewById(R.id.img_bg4x4);
		bg4x4.setVisibility(View.GONE);

		bg2x1.setImageResource(R.drawable.widget_b_10);
		
		ImageView preview2x1 = (ImageView) findViewById(R.id.img_bg2x1_preview);
		preview2x1.setImageResource(R.drawable.widget_2_1);

		backBtn = (ImageButton) findViewById(R.id.btn_widgetset_back);
		saveBtn = (ImageButton) findViewById(R.id.btn_widgetset_save);
		saveBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		tvSeekBar = (TextView) findViewById(R.id.tv_widgetset_num);
		seekBar = (SeekBar) findViewById(R.id.sb_widgetset_seekBar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				tvSeekBar.setText(""+progress+"%");
				// Progress is the transparency percentage: 40 gives 255*60/100 = 153, 100 gives 0,
				// and 0 gives 255.
				alpha = 255*(100-progress)/100;
				bg2x1.setAlpha(alpha);
			}
		});
		ImageView wallpaperImage = (ImageView) findViewById(R.id.img_widgetset_bg);
		Drawable drawable = WallpaperManager.getInstance(this)
				.getDrawable();
		wallpaperImage.setImageDrawable(drawable);
		// Moving from the initial 0 to 100 fires onProgressChanged, so the preview starts fully
		// transparent and the label reads 100%.
		seekBar.setProgress(100);
	}

	public void onClick(View v) {
		if (v == this.saveBtn) {
			// Type and alpha are joined as text with no separator, so type 1 with alpha 153 stores
			// "1153".
			settings.setPreferenceString("widget" + widgetId, "" + type+ alpha);
			setResult(RESULT_OK);
		} else if (v != this.backBtn)
			return;
		finish();
	}
}
