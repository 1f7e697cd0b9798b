/*
 * Connects a WeatherRainDetailActivity to the views of its layout. The constructor finds the nine
 * required views in source by id, checks each type and stores it in the activity's field, then
 * sends taps on the back image to onViewClicked() with no arguments. unbind clears every field and
 * the back listener and works once; a second call throws IllegalStateException.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.weather.cool.R;

public class WeatherRainDetailActivity_ViewBinding implements Unbinder {
	private WeatherRainDetailActivity target;

	private View backView;

	@UiThread
	public WeatherRainDetailActivity_ViewBinding(final WeatherRainDetailActivity target, View source) {
		this.target = target;

		target.mParentLayout = Utils.findRequiredViewAsType(source, R.id.weather_rain_parent_layout, "field 'mParentLayout'", RelativeLayout.class);
		target.mWeatherRainBgImg = Utils.findRequiredViewAsType(source, R.id.weather_rain_bg_img, "field 'mWeatherRainBgImg'", ImageView.class);
		target.mWeatherRainTopLayout = Utils.findRequiredViewAsType(source, R.id.weather_rain_top_layout, "field 'mWeatherRainTopLayout'", RelativeLayout.class);
		target.mRainTitleTxt = Utils.findRequiredViewAsType(source, R.id.rain_title_txt, "field 'mRainTitleTxt'", TextView.class);
		target.mRainView = Utils.findRequiredViewAsType(source, R.id.rain_view, "field 'mRainView'", WeatherRainView.class);
		target.mRainContentTitleTxt = Utils.findRequiredViewAsType(source, R.id.rain_content_title_txt, "field 'mRainContentTitleTxt'", TextView.class);
		target.mRainContentDetailTxt = Utils.findRequiredViewAsType(source, R.id.rain_content_detail_txt, "field 'mRainContentDetailTxt'", TextView.class);
		target.mRainCityTxt = Utils.findRequiredViewAsType(source, R.id.weather_rain_city_txt, "field 'mRainCityTxt'", TextView.class);
		target.mRainAdLayout = Utils.findRequiredViewAsType(source, R.id.rain_ad_layout, "field 'mRainAdLayout'", WeatherBigAdLayout.class);
		View view;
		// The back image has no field; it is only a click source, so just the listener is wired
		// and the view is kept in backView for unbind.
		view = Utils.findRequiredView(source, R.id.weather_rain_back_img, "method 'onViewClicked'");
		backView = view;
		// DebouncingOnClickListener ignores a tap that arrives before the main thread has run the
		// re-enable step posted after the previous tap, so a quick double tap calls onViewClicked
		// once.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onViewClicked();
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		WeatherRainDetailActivity target = this.target;
		// The first call nulls target, so a null here means the bindings are already cleared.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mParentLayout = null;
		target.mWeatherRainBgImg = null;
		target.mWeatherRainTopLayout = null;
		target.mRainTitleTxt = null;
		target.mRainView = null;
		target.mRainContentTitleTxt = null;
		target.mRainContentDetailTxt = null;
		target.mRainCityTxt = null;
		target.mRainAdLayout = null;

		backView.setOnClickListener(null);
		backView = null;
	}
}
