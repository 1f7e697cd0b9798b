/*
 * Shows weather for the user's saved cities as horizontally swiped pages. Three WeatherView
 * instances (current, previous, next) are reused, and the neighbours are refilled as currentIndex
 * moves. The city list comes from the weather cache table, and the selected city is saved to
 * CalendarSettings. Each new selection sets a reload flag and sends an update broadcast through
 * the handler. onCreate builds the view tree and picks the starting city, initViews loads the list
 * and ads before the pages exist, and onResume and onActivityResult reload the list when the
 * chosen city changes.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainCalendarFragment;
import cn.ralvitor.ecalendar.bean.AdDex24Bean;
import cn.ralvitor.ecalendar.bean.AdDex24ListBean;
import cn.ralvitor.ecalendar.bean.CityBean;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.AdEventTracker;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.BaseFragment;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.MyFlowViewHorizontal;
import cn.ralvitor.ecalendar.common.ScreenShot;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DefaultBgManager;
import cn.ralvitor.ecalendar.model.Kind;
import cn.ralvitor.ecalendar.settings.AboutActivity;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class WeatherFragment extends BaseFragment implements View.OnClickListener {

	public static String cityNumChangedAction = "ACTION_WEATHERACT_CITYNUMCHANGED";

	private FragmentActivity activity;
	private RelativeLayout emptyView;
	private IndicatorView indicator;
	private ImageView moreButton;
	private ImageView refreshButton;
	private ImageView settingButton;
	private LinearLayout cityLayout;
	private TextView cityText;
	private ImageView localIcon;
	private MyFlowViewHorizontal flowView;
	private Animation refreshAnimation;
	private ShareDialog shareDialog;
	private View rootView;

	private CalendarSettings weatherPrefs;
	private CalendarDbManager cityDb;
	// 所有城市列表
	private ArrayList<CityBean> cities = new ArrayList<CityBean>();
	/**
	 * Filled by loadAdBeans in initViews before setupFlowView passes it to all three pages.
	 */
	private HashMap<String, AdDex24Bean> adBeans = new HashMap<>();
	/**
	 * The selected city's name and key. They are read from preferences in onCreate and updated by
	 * saveCityKey and onActivityResult. An empty key means no city is chosen, so the empty view is
	 * shown.
	 */
	private String cityName = "";
	private String cityKey = "";
	// 当前页的索引值
	private int currentIndex = 0;
	// 最后一次天气页面
	private String lastCityKey = "";
	// 天气页面更新广播
	public final int msgFlowShown = 1;
	/**
	 * Handled by the handler case of the same name. Its value 2 equals msgWeatherUpdated, just as
	 * msgFlowShown equals msgShowFlow.
	 */
	public final int msgUpdateBroadcast = 2;

	private RefreshListener externalListener;

	/**
	 * Builds the city, then today's weather and range, then tomorrow's, then the dress advice. For
	 * city C with today at index 0 of three days, the result is "C <today> Sunny 5~12°C;<tomorrow>
	 * Cloudy 6~14°C;" plus a newline and the advice when present.
	 */
	private String buildShareText(WeathersBean weathers) {
		if (weathers == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		String dress = "";
		sb.append(weathers.city + " ");
		int size = weathers.weatherList.size();
		int index = weathers.getTodayPosition();
		// index of today
		if (weathers != null && size > 0 && index < size) {
			WeatherBean weather = weathers.weatherList.get(index);
			sb.append(getString(R.string.today));
			sb.append(" ");
			Calendar c = Calendar.getInstance();
			int h = c.get(Calendar.HOUR_OF_DAY);
			// Today's condition follows CommonUtils.isDaytime, while tomorrow always shows the
			// daytime type.
			if (CommonUtils.isDaytime(weather)) {
				sb.append(weather.daytype);
			} else {
				sb.append(weather.nighttype);
			}

			sb.append(" ");
			sb.append(weather.low);
			sb.append("~");
			sb.append(weather.high);
			sb.append("°C");
			sb.append(";");
			// Needs at least three index entries so that get(2) is in range. The advice is only
			// taken when today's block ran.
			if (weathers.zhishuList.size() > 0 && weathers.zhishuList.size() > 2) {
				dress = weathers.zhishuList.get(2).detail;
			}
		}

		// index of tomorrow
		index += 1;
		// When today is out of range, tomorrow is too, which leaves just the city name after trim.
		if (weathers != null && weathers.weatherList.size() > 0 && index < weathers.weatherList.size()) {
			WeatherBean weather = weathers.weatherList.get(index);
			sb.append(getString(R.string.tomorrow));
			sb.append(" ");
			sb.append(weather.daytype);
			sb.append(" ");
			sb.append(weather.low);
			sb.append("~");
			sb.append(weather.high);
			sb.append("°C");
			sb.append(";");
		}
		if (!dress.equals("")) {
			sb.append("\n" + dress);
		}
		return sb.toString().trim();
	}

	/**
	 * Asks the selected page to finish any scroll in progress. Called from onResume and, 500 ms
	 * after a refresh, from the handler.
	 */
	private void refreshCurrentView() {
		if (flowView != null) {
			WeatherView view = (WeatherView) flowView.getNowSelectView();
			if (view != null) {
				view.finishScroll();
			}
		}
	}

	/**
	 * Needs activity, rootView and cityKey to be set by onCreate. loadCityList runs before the
	 * indicator calls because it sets currentIndex.
	 */
	private void initViews() {
		indicator = (IndicatorView) rootView.findViewById(R.id.indicatorView);
		moreButton = (ImageView) rootView.findViewById(R.id.btn_more);
		moreButton.setOnClickListener(this);
		refreshButton = (ImageView) rootView.findViewById(R.id.btn_refresh);
		refreshButton.setOnClickListener(this);
		settingButton = (ImageView) rootView.findViewById(R.id.btn_setting);
		settingButton.setOnClickListener(this);
		cityLayout = (LinearLayout) rootView.findViewById(R.id.layout_city);
		cityLayout.setOnClickListener(this);
		cityText = (TextView) rootView.findViewById(R.id.tv_city);
		localIcon = (ImageView) rootView.findViewById(R.id.iv_islocal);
		refreshAnimation = AnimationUtils.loadAnimation(activity, R.anim.rotate_cycle);
		refreshAnimation.setInterpolator(new LinearInterpolator());
		// A repeat count of -1 is Animation.INFINITE, so the refresh icon spins until its
		// animation is cleared.
		refreshAnimation.setRepeatCount(-1);

		flowView = (MyFlowViewHorizontal) rootView.findViewById(R.id.myflowview);
		emptyView = (RelativeLayout) rootView.findViewById(R.id.rl_empty_view);
		emptyView.setOnClickListener(this);
		// With no saved city, the empty view prompts for one, but the pages are still created
		// below.
		if (TextUtils.isEmpty(cityKey)) {
			emptyView.setVisibility(View.VISIBLE);
			flowView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			flowView.setVisibility(View.VISIBLE);
			loadCityList();
			int size = cities.size();
			indicator.setCount(size);
			indicator.setIndex(currentIndex);
			cityText.setText(cityName);
		}
		loadAdBeans();
		setupFlowView();
	}

	/**
	 * Every page gets the same refresh callback and ad map. showCurrentPage then fills the
	 * selected page and schedules its neighbours.
	 */
	private void setupFlowView() {
		flowView.setMyFlowViewHorizontalListener(flowListener);
		flowView.setIsUseAnimationWhenScroll(false);
		WeatherView initPage = new WeatherView(activity);
		initPage.setRefreshWeatherListener(refreshCallback);
		initPage.setAdBeanMap(adBeans);
		WeatherView rightPage = new WeatherView(activity);
		rightPage.setRefreshWeatherListener(refreshCallback);
		rightPage.setAdBeanMap(adBeans);
		WeatherView leftPage = new WeatherView(activity);
		leftPage.setRefreshWeatherListener(refreshCallback);
		leftPage.setAdBeanMap(adBeans);
		flowView.setViews(initPage, rightPage, leftPage);
		showCurrentPage();
	}

	/**
	 * Fetches three slots from data source 29 and one from source 30, and stores the first bean of
	 * each non-empty list. The source 30 request has an empty key and is stored as bottomAd.
	 */
	private void loadAdBeans() {
		CalendarPreferences prefs = CalendarPreferences.getInstance(activity);
		PeacockManager peacockManagerIcon = PeacockManager.getInstance(activity, AppConstants.exitPageDir);
		String up = peacockManagerIcon.getCommonADJSONData(activity, 29, "weather_icon_up");
		final AdDex24ListBean upList = AdDex24ListBean.parseData(up, prefs);
		String down = peacockManagerIcon.getCommonADJSONData(activity, 29, "weather_icon_down");
		final AdDex24ListBean downList = AdDex24ListBean.parseData(down, prefs);
		String banner = peacockManagerIcon.getCommonADJSONData(activity, 29, "weather_banner");
		final AdDex24ListBean bannerList = AdDex24ListBean.parseData(banner, prefs);
		String bottomAd = peacockManagerIcon.getCommonADJSONData(activity, 30, "");
		final AdDex24ListBean bottomAdList = AdDex24ListBean.parseData(bottomAd, prefs);

		if (upList != null && upList.adDex24Beans.size() > 0) {
			adBeans.put("weather_icon_up", upList.adDex24Beans.get(0));
		}
		if (downList != null && downList.adDex24Beans.size() > 0) {
			adBeans.put("weather_icon_down", downList.adDex24Beans.get(0));
		}
		if (bannerList != null && bannerList.adDex24Beans.size() > 0) {
			adBeans.put("weather_banner", bannerList.adDex24Beans.get(0));
		}
		if (bottomAdList != null && bottomAdList.adDex24Beans.size() > 0) {
			adBeans.put("bottomAd", bottomAdList.adDex24Beans.get(0));
		}
	}

	/**
	 * Forwards page refresh events to the listener set through setRefreshListener, and drops them
	 * when none is set.
	 */
	WeatherView.RefreshWeatherListener refreshCallback = new WeatherView.RefreshWeatherListener() {
		@Override
		public void onRefreshWeather(Boolean visible, String backgroundPic) {
			if (externalListener != null) {
				externalListener.onRefresh(visible, backgroundPic);
			}
		}

	};

	/**
	 * isLeft means a swipe toward the next city. With three cities at index 1, a left swipe sets
	 * index 2, and loadNextPage finds index 3 out of range and leaves the next page alone.
	 * updateFlowState then disables further left flips.
	 */
	private MyFlowViewHorizontal.FlowListener flowListener = new MyFlowViewHorizontal.FlowListener() {
		@Override
		public void onPageChanged(boolean isLeft) {
			if (isLeft) {
				currentIndex += 1;
				loadNextPage();
			} else {
				currentIndex -= 1;
				loadPrevPage();
			}
			updateFlowState();
			// The flip state is updated before this check, so flipping is still limited when the
			// index has left the list.
			if (currentIndex < 0 || currentIndex >= cities.size()) {
				return;
			}
			int index = currentIndex;
			CityBean city = cities.get(index);
			cityText.setText(city.city);
			indicator.setIndex(index);
			((WeatherView) flowView.getNowSelectView()).setVisible(true);
			((WeatherView) flowView.getPreView()).setVisible(false);
			((WeatherView) flowView.getNextView()).setVisible(false);
			saveCityKey();
		}
	};

	/**
	 * Fills the selected page for currentIndex and makes only that page visible. Neighbour loading
	 * is deferred 400 ms, and the pending message is removed first so that repeated calls load the
	 * neighbours once.
	 */
	private void showCurrentPage() {
		WeatherView currentView = (WeatherView) flowView.getNowSelectView();
		int size = cities.size();
		// An out-of-range index, as with an empty list, leaves the current page unchanged.
		if (currentIndex < 0 || currentIndex >= size) {
		} else {
			CityBean city = cities.get(currentIndex);
			currentView.setCity(city.city, city.cityKey);
		}
		updateFlowState();
		try {
			((WeatherView) flowView.getNowSelectView()).setVisible(true);
			((WeatherView) flowView.getPreView()).setVisible(false);
			((WeatherView) flowView.getNextView()).setVisible(false);
			saveCityKey();
			if (size > 0) {
				emptyView.setVisibility(View.GONE);
				flowView.setVisibility(View.VISIBLE);
			}
			handler.removeMessages(msgRefreshCurrent);
			handler.sendEmptyMessageDelayed(msgRefreshCurrent, 400);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads ads on the selected page now and refreshes that page 500 ms later through
	 * msgRefreshDelayed.
	 */
	public void onWeatherRefresh() {
		if (flowView != null) {
			WeatherView current = (WeatherView) flowView.getNowSelectView();
			if (current != null) {
				current.loadAds();
			}
		}
		if (handler != null) {
			handler.sendEmptyMessageDelayed(msgRefreshDelayed, 500);
		}
	}

	public void setRefreshListener(RefreshListener listener) {
		externalListener = listener;
	}

	public interface RefreshListener {
		void onRefresh(Boolean visible, String backgroundPic);
	}

	/**
	 * Fills the previous page with the city before currentIndex when one exists. At index 0 it
	 * does nothing.
	 */
	private void loadPrevPage() {
		WeatherView preView = (WeatherView) flowView.getPreView();
		int size = cities.size();
		if (currentIndex - 1 < 0 || currentIndex - 1 >= size) {
		} else {
			CityBean city = cities.get(currentIndex - 1);
			preView.setCity(city.city, city.cityKey);
		}
	}

	private void loadNextPage() {
		WeatherView nextView = (WeatherView) flowView.getNextView();
		int size = cities.size();
		if (currentIndex + 1 < 0 || currentIndex + 1 >= size) {
		} else {
			CityBean city = cities.get(currentIndex + 1);
			nextView.setCity(city.city, city.cityKey);
		}
	}

	/**
	 * Rebuilds cities from the weather cache, reading column 0 as the row id, 1 as the city key
	 * and 2 as the name. Rows without a key are deleted and not counted, so currentIndex matches
	 * list positions. For rows (5, empty), (6, k1, A), (7, k2, B) and cityKey k2, row 5 is
	 * deleted, cities is [A, B] and currentIndex becomes 1. When no row matches, currentIndex
	 * keeps its old value.
	 */
	private void loadCityList() {
		cities.clear();
		try {
			Cursor cursor = cityDb.queryWeatherCacheAll();
			if (cursor != null && cursor.moveToFirst()) {
				int index = 0;
				boolean setcurIndex = false;
				do {
					String cityKeyTemp = cursor.getString(1);
					if (!TextUtils.isEmpty(cityKeyTemp)) {
						CityBean cityTemp = new CityBean();
						cityTemp.city = cursor.getString(2);
						cityTemp.cityKey = cityKeyTemp;
						if (!setcurIndex && cityTemp.cityKey.equals(cityKey)) {
							currentIndex = index;
							setcurIndex = true;
						}
						index++;
						cities.add(cityTemp);
					} else {
						int id = cursor.getInt(0);
						cityDb.deleteWeatherCache(id);
					}
				} while (cursor.moveToNext());
			} else {
				// A null cursor returns here, while a cursor with no rows falls through and is
				// closed.
				if (cursor == null)
					return;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no city at currentIndex (an empty list) nothing is saved or broadcast.
	 */
	private void saveCityKey() {
		if (currentIndex < 0 || currentIndex >= cities.size()) {
			return;
		}
		try {
			CityBean city = cities.get(currentIndex);
			// Preferences are written only when the selection differs from the stored key.
			if (!city.cityKey.equals(cityKey)) {
				cityName = city.city;
				cityKey = city.cityKey;
				weatherPrefs.setCityInfo(cityName, cityKey);
			}

			// Broadcasts once per distinct key. lastCityKey starts as the saved key unless
			// onCreate took a city from the restart intent; in that case it starts empty and the
			// first save also broadcasts.
			if (!lastCityKey.equals(cityKey)) {
				lastCityKey = cityKey;
				MainCalendarFragment.needWeatherReload = true;
				handler.sendEmptyMessage(msgUpdateBroadcast);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新flowView的左右翻页状态，首页不能右翻，末页不能左翻
	 */
	public void updateFlowState() {
		// 同时控制左右翻页
		flowView.setFlipEnabled(true, true);
		// 控制左翻页还是右翻页
		if (currentIndex <= 0) {
			flowView.setIsCanRightFlip(false);
		}
		// With an empty list both checks pass (0 <= 0 and 0 >= -1), so both flip directions end up
		// disabled.
		if (currentIndex >= cities.size() - 1) {
			flowView.setIsCanLeftFlip(false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		// These locals shadow the fields, so the fields are assigned through this.
		String cityName = "";
		String cityKey = "";

		if (data != null) {
			cityName = data.getStringExtra("cityname");
			cityKey = data.getStringExtra("citykey");
		}

		// Request 1 comes from the city layout and re-reads the city from preferences. Request 2
		// comes from the empty view and takes the chosen city from the extras, saving it to the
		// cache table and to preferences.
		switch (requestCode) {
		case 1:
			this.cityName = weatherPrefs.getCityName();
			this.cityKey = weatherPrefs.getCityKey1();
			cityText.setText(this.cityName);
			break;
		case 2:
			if (TextUtils.isEmpty(cityKey)) {
				return;
			}
			this.cityName = cityName;
			this.cityKey = cityKey;
			cityDb.saveWeatherCache(this.cityKey, this.cityName, "", 0L);
			weatherPrefs.setCityInfo(this.cityName, this.cityKey);
			cityText.setText(this.cityName);
			// Message 1 is msgShowFlow, which hides the empty view and shows the pages.
			handler.sendEmptyMessage(1);
			break;
		default:
			return;
		}
		// Both accepted requests reload the list so that the new city gets its index before the
		// page is shown.
		loadCityList();
		indicator.setCount(cities.size());
		indicator.setIndex(currentIndex);
		showCurrentPage();
	}

	@Override
	public void onClick(View v) {
		// Share does nothing while the selected page has no data. Otherwise it opens the dialog
		// and schedules ScreenShot.saveScreenshot on the handler 100 ms later.
		if (v == moreButton) {
			WeatherView currentView = (WeatherView) flowView.getNowSelectView();
			WeathersBean weathers = currentView.getWeatherData();
			if (weathers == null) {
				return;
			}
			shareDialog = new ShareDialog(activity);
			shareDialog.setShareInfo("天气万年历——天气", buildShareText(weathers),
					AppConstants.tempDir + "shot.jpg", weathers.share_url);
			shareDialog.show();
			refreshButton.clearAnimation();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ScreenShot.saveScreenshot(activity, handler, 12);
				}
			}, 100);
		} else if (v == refreshButton) {
			try {
				WeatherView local = (WeatherView) flowView.getNowSelectView();
				// Reloads the selected page, passing the button along, then spins the button and
				// queues the delayed page refresh.
				local.loadWeather(1, refreshButton);
				refreshButton.startAnimation(refreshAnimation);
				onWeatherRefresh();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (v == cityLayout) {
			Intent intent = new Intent(activity, AddCityActivity.class);
			startActivityForResult(intent, 1);
		} else if (v == emptyView) {
			// The empty view only opens city selection while no city key is set.
			if (TextUtils.isEmpty(cityKey)) {
				Intent choose = new Intent(activity, ChooseCityActivity.class);
				startActivityForResult(choose, 2);
			}
		} else if (v == settingButton) {
			startActivity(new Intent(activity, AboutActivity.class));
		}
	}

	private final int msgRefreshCurrent = 0;
	private final int msgShowFlow = 1;
	private final int msgWeatherUpdated = 2;
	private final int msgRefreshDelayed = 3;
	/**
	 * Created without a Looper, so it handles messages on the thread that constructed the
	 * fragment.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msgRefreshCurrent:
				loadPrevPage();
				loadNextPage();
				break;
			case msgShowFlow:
				emptyView.setVisibility(View.GONE);
				flowView.setVisibility(View.VISIBLE);
				break;
			case msgUpdateBroadcast:
				// Announces the city change with a broadcast action and an EventBus event.
				BroadcastUtils.sendBroadcastAction(activity,
						"cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE");
				de.greenrobot.event.EventBus.getDefault().post(new Kind(Kind.Values.SECOND));
				break;
			case msgRefreshDelayed:
				refreshCurrentView();
				break;
			}
		}
	};

	/**
	 * rootView is inflated here rather than in onCreateView, so it lives as long as the fragment.
	 * A restart intent overrides the saved city and stores it. Otherwise lastCityKey is set to the
	 * saved key, so the first save does not broadcast an unchanged city.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		rootView = LayoutInflater.from(activity).inflate(R.layout.activity_weather, null);
		Intent intent = activity.getIntent();
		weatherPrefs = CalendarSettings.getInstance(activity);
		cityName = weatherPrefs.getCityName();
		cityKey = weatherPrefs.getCityKey1();
		cityDb = CalendarDbManager.getInstance(activity.getApplicationContext());
		if (intent != null && intent.getBooleanExtra("isNeedRestartActivity", false)) {
			cityName = intent.getStringExtra("cityname");
			cityKey = intent.getStringExtra("citykey");
			String address = "";
			cityDb.saveWeatherCache(cityKey, cityName, address, 0L);
			weatherPrefs.setCityInfo(cityName, cityKey);
		} else {
			lastCityKey = cityKey;
		}

		initViews();
		// 报送广告
		PeacockManager peacockManagerIcon = PeacockManager.getInstance(activity.getApplicationContext(),
				AppConstants.exitPageDir);
		DefaultBgManager.getInstance(activity).reportShow(peacockManagerIcon, 3);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Detaches the retained view from its earlier parent, because a view that already has a
		// parent cannot be added to another container.
		if (rootView != null && rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (shareDialog != null) {
			shareDialog.dismissProgress();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Compares the city name with preferences to catch a change made elsewhere, then reloads
		// the list around the saved key and shows that city.
		if (!cityName.equals(weatherPrefs.getCityName())) {
			cityKey = weatherPrefs.getCityKey1();
			loadCityList();
			indicator.setCount(cities.size());
			indicator.setIndex(currentIndex);
			if (currentIndex >= 0 && currentIndex < cities.size()) {
				CityBean city = cities.get(currentIndex);
				cityText.setText(city.city);
			}
			showCurrentPage();
		}
		AdEventTracker.reportEvent("page_view", -201L, 2);

		refreshCurrentView();
	}

}
