/*
 * Shows the minute-level rain forecast for the saved city, with an ad below it. onCreate binds the
 * views, makes the status bar transparent and picks a background. It then fills the title, tip
 * texts and rain chart from the weather data cached in ApplicationManager, and closes at once when
 * there is no minute data. Each onResume records ad view positions and loads the
 * "weather_rainfall" ad; when the ad layout reports it is done, onFinish records positions again
 * half a second later. The back image closes the screen.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.ralvitor.log.Logger;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.advert.AdFinishListener;
import cn.ralvitor.ecalendar.common.advert.AdTimeCache;
import cn.ralvitor.ecalendar.common.helper.StatusBarHelper;
import cn.ralvitor.ecalendar.common.util.ScreenUtils;
import cn.ralvitor.ecalendar.common.util.StringUtils;
import cn.weather.cool.R;

import java.io.File;

public class WeatherRainDetailActivity extends EFragmentActivity implements AdFinishListener {

	@BindView(R.id.weather_rain_parent_layout)
	RelativeLayout mParentLayout;
	@BindView(R.id.weather_rain_bg_img)
	ImageView mWeatherRainBgImg;
	@BindView(R.id.weather_rain_top_layout)
	RelativeLayout mWeatherRainTopLayout;
	@BindView(R.id.rain_title_txt)
	TextView mRainTitleTxt;
	@BindView(R.id.rain_view)
	WeatherRainView mRainView;
	@BindView(R.id.rain_content_title_txt)
	TextView mRainContentTitleTxt;
	@BindView(R.id.rain_content_detail_txt)
	TextView mRainContentDetailTxt;
	@BindView(R.id.weather_rain_city_txt)
	TextView mRainCityTxt;
	@BindView(R.id.rain_ad_layout)
	WeatherBigAdLayout mRainAdLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weather_rain_detail);
		// Binding must come before the two calls below, which read the bound view fields.
		ButterKnife.bind(this);
		initWindowAndBackground();
		showRainInfo();
	}

	private void initWindowAndBackground() {
		StatusBarHelper.setStatusBarColor(this, ContextCompat.getColor(this, R.color.trans), false);
		// With a translucent status bar the content draws under it, so the top bar is pushed down
		// by the status bar height.
		if (StatusBarHelper.isTranslucentStatusSupported()) {
			mWeatherRainTopLayout.setPadding(0, ScreenUtils.getStatusBarHeight(this), 0, 0);
		}
		// The background setting holds the file path of the weather background picture. A cached
		// background bitmap wins, then the decoded file, and cyan is the fallback when the path is
		// empty, missing or fails to decode.
		String sessionid = CalendarSettings.getInstance(getApplicationContext()).getBackground();
		if (!StringUtils.isEmptyOrNull(sessionid) && new File(sessionid).exists()) {
			if (ApplicationManager.getInstance().getBackgroundBitmap() != null) {
				mWeatherRainBgImg.setImageBitmap(ApplicationManager.getInstance().getBackgroundBitmap());
			} else {
				Drawable drawable;
				if ((drawable = Drawable.createFromPath(sessionid)) != null) {
					Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					// Only a freshly decoded file goes through processBitmap; the cached bitmap
					// above is shown as it is.
					WeatherBgUtils.processBitmap(bitmap);
					mWeatherRainBgImg.setImageBitmap(bitmap);
				} else {
					mWeatherRainBgImg.setBackgroundColor(AppConstants.colorCyan);
				}
			}
		} else {
			mWeatherRainBgImg.setBackgroundColor(AppConstants.colorCyan);
		}
		// Lets the ad layout call onFinish once its ad is done.
		mRainAdLayout.setAdLoadListener(this);
	}

	private void showRainInfo() {
		WeathersBean weathersBean = ApplicationManager.getInstance().getWeatherData();
		if (weathersBean != null && weathersBean.weatherMinuteBean != null) {
			mRainCityTxt.setText(CalendarSettings.getInstance(ApplicationManager.appContext).getCityName());
			mRainTitleTxt.setText(weathersBean.weatherMinuteBean.desc);
			mRainView.setRainInfo(weathersBean.weatherMinuteBean.datas);
			// The tip is optional; without it the two content texts keep whatever the layout gave
			// them.
			if (weathersBean.weatherMinuteBean.tip != null) {
				mRainContentTitleTxt.setText(weathersBean.weatherMinuteBean.tip.title);
				mRainContentDetailTxt.setText(weathersBean.weatherMinuteBean.tip.content);
			}
		} else {
			finish();
		}
	}

	public void trackAdViews() {
		// Tracking covers the parent layout from y 0 to the screen height; any exception is only
		// logged so the screen keeps running.
		try {
			if (mRainAdLayout != null) {
				AdTimeCache.trackViews(mParentLayout, 0, AppConstants.screenHeight);
			}
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		trackAdViews();
		if (mRainAdLayout != null) {
			// The ad is requested again on every resume, not only the first time the screen shows.
			mRainAdLayout.loadAd("weather_rainfall");
		}
	}

	@OnClick(R.id.weather_rain_back_img)
	public void onViewClicked() {
		finish();
	}

	@Override
	public void onFinish() {
		// Runs trackAdViews on the UI thread 500 ms after the ad layout reports it is done.
		mRainAdLayout.postDelayed(this::trackAdViews, 500);
	}
}
