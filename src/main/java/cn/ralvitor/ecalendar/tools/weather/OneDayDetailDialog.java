/*
 * Shows one day's forecast in a dialog. The constructor inflates the layout and binds its views
 * once, and showWeather fills the day half, the night half and an optional sunrise/sunset row from
 * a WeatherBean. Touches go to the window's views first, and a handled ACTION_DOWN that lands
 * within the window bounds plus the touch slop cancels the dialog.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.common.WeatherIconMapper;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

public class OneDayDetailDialog extends Dialog {

	private LayoutInflater inflater;
	private Context context;
	private View contentView;
	private TextView titleText;
	private TextView dayWeatherText;
	private TextView dayTempText;
	private TextView dayWindText;
	private ImageView dayIcon;
	private TextView nightWeatherText;
	private TextView nightTempText;
	private TextView nightWindText;
	private ImageView nightIcon;
	private View sunLayout;
	private TextView sunriseText;
	private TextView sunsetText;

	public OneDayDetailDialog(Context context) {
		this(context, R.style.no_background_dialog);
	}

	/**
	 * Views are bound here, so showWeather can be called at any point after construction, before
	 * or after show(). Tapping outside the window also cancels the dialog.
	 */
	public OneDayDetailDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		inflater = LayoutInflater.from(context);
		contentView = inflater.inflate(R.layout.dialog_weather_onedaydetail, null);
		setContentView(contentView);
		bindViews(contentView);
		setCanceledOnTouchOutside(true);
	}

	private void bindViews(View v) {
		titleText = (TextView) v.findViewById(R.id.tv_title);
		dayWeatherText = (TextView) v.findViewById(R.id.tv_day_weather);
		dayTempText = (TextView) v.findViewById(R.id.tv_day_temp);
		dayWindText = (TextView) v.findViewById(R.id.tv_day_wind);
		dayIcon = (ImageView) v.findViewById(R.id.iv_day);
		nightWeatherText = (TextView) v.findViewById(R.id.tv_night_weather);
		nightTempText = (TextView) v.findViewById(R.id.tv_night_temp);
		nightWindText = (TextView) v.findViewById(R.id.tv_night_wind);
		nightIcon = (ImageView) v.findViewById(R.id.iv_night);
		sunLayout = v.findViewById(R.id.layout_sun);
		sunriseText = (TextView) v.findViewById(R.id.tv_sunrise);
		sunsetText = (TextView) v.findViewById(R.id.tv_sunset);
	}

	/**
	 * Returns true when the point lies within the decor view's bounds widened by the window touch
	 * slop on every side. With a width of 300 and a slop of 8, any x from -8 to 308 qualifies.
	 */
	private boolean isTouchOutside(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int touchSlop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
		View decorView = getWindow().getDecorView();
		CommonUtils.log("x:" + x + " y:" + y);
		return (x >= -touchSlop) && (y >= -touchSlop) && (x <= decorView.getWidth() + touchSlop)
				&& (y <= decorView.getHeight() + touchSlop);

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// superDispatchTouchEvent runs first, so every event reaches the content views. The
		// remaining checks run only when a view handled the event, and then a handled press within
		// the bounds cancels the dialog.
		if (getWindow().superDispatchTouchEvent(event) && event.getAction() == MotionEvent.ACTION_DOWN
				&& isTouchOutside(event) && isShowing()) {
			cancel();
			return true;
		}
		return super.dispatchTouchEvent(event);
	}

	public void showWeather(WeatherBean weather, String sunrise, String sunset) {
		// A null bean leaves the previous content on screen.
		if (weather == null) {
			return;
		}
		titleText.setText(weather.date);

		dayWeatherText.setText(weather.daytype);
		dayTempText.setText(weather.high);
		dayWindText.setText(weather.dayfx + weather.dayfl);
		// getWeatherCode turns the icon field and the type text into an index into weatherIcons,
		// and the boolean selects the daytime variant.
		int dayicon = WeatherIconMapper.getWeatherCode(weather.dayicon, weather.daytype, true);
		dayIcon.setImageResource(WeatherIconMapper.weatherIcons[dayicon]);

		nightWeatherText.setText(weather.nighttype);
		nightTempText.setText(weather.low);
		nightWindText.setText(weather.nightfx + weather.nightfl);
		int nicon = WeatherIconMapper.getWeatherCode(weather.nighticon, weather.nighttype, false);
		nightIcon.setImageResource(WeatherIconMapper.weatherIcons[nicon]);

		// The sun row is hidden unless both times are non-empty.
		if (TextUtils.isEmpty(sunrise) || TextUtils.isEmpty(sunset)) {
			sunLayout.setVisibility(View.GONE);
		} else {
			sunLayout.setVisibility(View.VISIBLE);
			sunriseText.setText(sunrise);
			sunsetText.setText(sunset);
		}
	}
}
