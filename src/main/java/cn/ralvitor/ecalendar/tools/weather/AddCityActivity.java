/*
 * Shows the saved weather cities as a grid of up to 9 tiles, plus one extra "+" tile when there is
 * room. Tapping a city selects it through WeatherCityManager and returns its name and key as the
 * result. A long press or the edit button shows delete buttons. The "+" tile opens
 * ChooseCityActivity, and the chosen city is cached, appended and fetched on its own. The refresh
 * button fetches every city, or cancels a running fetch. Weather callbacks find tile views by tags
 * built from each city key, and isRefreshing blocks most other actions while a fetch runs.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.CityBean;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.WeatherIconMapper;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.WeatherCityManager;
import cn.ralvitor.ecalendar.manager.WeatherManager;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Calendar;

public class AddCityActivity extends EFragmentActivity implements View.OnClickListener {

	private LinearLayout linear;

	private GridView gv_city;

	private ImageView back_iv, edit_iv, refresh_iv;

	// 编辑模式 false非编辑模式，true编辑模式
	private boolean isEditMode = false;

	// 是否正在刷新天气
	private boolean isRefreshing = false;

	/**
	 * Read once in initViews; the day icon is used for hours 7 to 17, so tiles keep the hour the
	 * screen opened with.
	 */
	private int currentHour = 0;

	private ArrayList<CityBean> cityList;

	/**
	 * Position of the city being fetched, set by onStart and reset to -1 by onComplete; getView
	 * shows the spinner on that tile when it rebinds.
	 */
	public int current_position = -1;

	private CityListAdapter cityListAdapter;
	private WeatherCityManager cityManager;

	/**
	 * When true, onBeforeFinish returns RESULT_OK even if no city was picked.
	 */
	private boolean cityListChanged = false; // 是否有添加/删除城市操作

	private CalendarDbManager calendarDbManager;

	private WeatherManager weatherManager;

	private void initViews() {
		linear = (LinearLayout) findViewById(R.id.linear);
		applyTheme(linear);
		currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		cityManager = WeatherCityManager.getInstance(getApplicationContext());
		// Cities are loaded before getCities, and cityList is the manager's list, so removeCity
		// and add change what the adapter shows.
		cityManager.loadCities();
		cityList = cityManager.getCities();
		weatherManager = WeatherManager.getInstance(getApplicationContext());
		// 初始化GridView
		initGrid();

		// 初始化toolsbar
		back_iv = (ImageView) findViewById(R.id.btn_back);
		back_iv.setOnClickListener(this);
		edit_iv = (ImageView) findViewById(R.id.btn_city_edit);
		edit_iv.setOnClickListener(this);
		refresh_iv = (ImageView) findViewById(R.id.btn_refresh);
		refresh_iv.setOnClickListener(this);
	}

	private void initGrid() {
		gv_city = (GridView) findViewById(R.id.gv_city);
		gv_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (isRefreshing) {
					CommonUtils.showToast(getApplicationContext(), R.string.getweathering);
					return;
				}

				// Position equal to the size is the "+" tile, which has its own click listener and
				// is not a city.
				if (cityList.size() <= position) {
					return;
				}

				cityManager.selectCity(position);

				// 返回所选城市
				Intent data = new Intent();
				data.putExtra("cityname", cityList.get(position).city);
				data.putExtra("citykey", cityList.get(position).cityKey);
				AddCityActivity.this.setResult(RESULT_OK, data);
				finish();
			}

		});

		// Returning true consumes the long press so that the item click does not also fire.
		gv_city.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (!isRefreshing) {
					toggleEditMode();
				}
				return true;
			}
		});

		// Built through the handler so that the adapter is created or refreshed by handleMessage.
		messageHandler.sendEmptyMessage(INIT_LIST);
	}

	public class CityListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private CityViewHolder viewHolder;
		/**
		 * Together with enableDeletion this decides whether the "+" tile is counted: 3 cities
		 * outside edit mode give 4 items, and in edit mode they give 3.
		 */
		private boolean showAddCity = true;
		public boolean enableDeletion = false;
		private StringBuffer sb;

		public CityListAdapter() {
			if (sb == null)
				sb = new StringBuffer();
			else
				sb.delete(0, sb.length());
		}

		public void setShowAddItem(boolean showItem) {
			showAddCity = showItem;
		}

		@Override
		public int getCount() {
			// Returns 0 before the city list is loaded.
			if (cityList != null) {
				// 编辑模式不显示+ button
				return (enableDeletion || !showAddCity) ? cityList.size() : cityList.size() + 1;
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return cityList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			inflater = LayoutInflater.from(AddCityActivity.this);

			if (convertView == null) {
				viewHolder = new CityViewHolder();
				convertView = inflater.inflate(R.layout.city_item, null);
				viewHolder.tv_city = (TextView) convertView.findViewById(R.id.tv_cityitem_cityName);
				viewHolder.tv_weather = (TextView) convertView.findViewById(R.id.tv_cityitem_weather);
				viewHolder.tv_dayTemper = (TextView) convertView.findViewById(R.id.tv_cityitem_dayTemp);
				viewHolder.tv_nightTemper = (TextView) convertView.findViewById(R.id.tv_cityitem_nightTemp);
				viewHolder.iv_weather = (ImageView) convertView.findViewById(R.id.iv_cityitem_weather);
				viewHolder.ll_content = (LinearLayout) convertView.findViewById(R.id.ll_cityitem_content);
				viewHolder.plus_ll = (LinearLayout) convertView.findViewById(R.id.ll_cityitem_plus);
				viewHolder.progressbar_ll = (LinearLayout) convertView.findViewById(R.id.ll_cityitem_loading);
				viewHolder.ibtn_delcity = (Button) convertView.findViewById(R.id.btn_city_delete);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (CityViewHolder) convertView.getTag();
			}

			// Any position at or past the list size binds the "+" tile. Its spinner tag is
			// replaced with a string resource so that a recycled view does not keep an older city
			// key and get found by findViewWithTag.
			if (cityList.size() <= 0 || position >= cityList.size()) {
				// 最后一个item
				viewHolder.progressbar_ll.setTag(getString(R.string.more));// 为了刷新显示进度
				viewHolder.progressbar_ll.setVisibility(View.GONE);
				viewHolder.ll_content.setVisibility(View.GONE);
				viewHolder.plus_ll.setVisibility(View.VISIBLE);
				viewHolder.plus_ll.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isRefreshing) {
							return;
						}

						// Passes the current keys to ChooseCityActivity; request code 2 is the one
						// onActivityResult acts on.
						ArrayList<String> cityKeyList = new ArrayList<>();
						for (CityBean city : cityList) {
							cityKeyList.add(city.cityKey);
						}

						// 启动添加城市界面
						Intent intent = new Intent(AddCityActivity.this, ChooseCityActivity.class);
						intent.putStringArrayListExtra("cityKeyList", cityKeyList);
						startActivityForResult(intent, 2);
					}
				});
				viewHolder.ibtn_delcity.setVisibility(View.GONE);
				return convertView;
			}
			CityBean cityBean = cityList.get(position);
			// The tags are the city key and the key plus a suffix, so weatherCallback can find
			// these views with findViewWithTag. The buffer is cleared again after use.
			sb.append(cityBean.cityKey);
			viewHolder.progressbar_ll.setTag(sb.toString().trim());// 为了刷新显示进度
			viewHolder.tv_weather.setTag(sb.toString().trim() + "tv_weather");
			viewHolder.tv_dayTemper.setTag(sb.toString().trim() + "tv_hightemper");
			viewHolder.tv_nightTemper.setTag(sb.toString().trim() + "tv_lowtemper");
			viewHolder.iv_weather.setTag(sb.toString().trim() + "iv_weather");
			sb.delete(0, sb.length());

			// Keeps the spinner on the tile being fetched when the grid rebinds during a refresh.
			viewHolder.progressbar_ll.setVisibility(current_position == position ? View.VISIBLE : View.GONE);
			viewHolder.ll_content.setVisibility(View.VISIBLE);
			viewHolder.plus_ll.setVisibility(View.GONE);

			viewHolder.tv_city.setText(cityBean.city);

			if (position < cityList.size() && cityBean != null) {
				if (cityBean.weather_type.equals("")) {
					viewHolder.tv_weather.setText(getString(R.string.nodata));
					viewHolder.iv_weather.setImageResource(R.drawable.weather_no);
				} else {
					viewHolder.tv_weather.setText(cityBean.weather_current_type);
					// Hours 7 to 17 count as day: with currentHour 18, isDay is false and the
					// night icon is used.
					boolean isDay = currentHour > 6 && currentHour < 18;

					viewHolder.iv_weather.setImageResource(WeatherIconMapper.weatherIcons[WeatherIconMapper.getWeatherCode(
							(isDay ? cityBean.dayicon : cityBean.nighticon), cityBean.weather_type, isDay)]);
				}

				if (cityBean.high_temp.equals(""))
					viewHolder.tv_dayTemper.setText("--");
				else {
					viewHolder.tv_dayTemper.setVisibility(View.VISIBLE);
					viewHolder.tv_dayTemper.setText(cityBean.high_temp + "°");
				}

				if (cityBean.low_temp.equals(""))
					viewHolder.tv_nightTemper.setText("--");
				else {
					viewHolder.tv_nightTemper.setVisibility(View.VISIBLE);
					viewHolder.tv_nightTemper.setText(cityBean.low_temp + "°");
				}

			} else {
				viewHolder.tv_weather.setText("");
				viewHolder.tv_dayTemper.setText("");
				viewHolder.tv_nightTemper.setText("");
			}

			viewHolder.ibtn_delcity.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The last remaining city cannot be deleted.
					if (cityList.size() == 1) {
						CommonUtils.showToast(AddCityActivity.this, R.string.oneCityCantBeDel);
						return;
					}

					// 从数据库中删除缓存
					try {
						calendarDbManager = CalendarDbManager.getInstance(getApplicationContext());
						// Removes the cache row before removing the city, because the key is read
						// from the list at that position. Any exception skips both steps silently.
						if (position < cityList.size()) {
							calendarDbManager.deleteWeatherCacheByKey(cityList.get(position).cityKey);
							cityManager.removeCity(position);
						}
					} catch (Exception e) {
					}

					cityListChanged = true;

					// Sets the "+" tile from the new count: 9 hides it and any other count shows
					// it.
					if (cityList.size() == 9) {
						cityListAdapter.setShowAddItem(false);
					} else {
						cityListAdapter.setShowAddItem(true);
					}

					notifyDataSetChanged();
				}
			});
			// The location city never gets a delete button, and other cities show one only in edit
			// mode.
			viewHolder.ibtn_delcity.setVisibility(cityBean.isLocation ? View.GONE
					: (enableDeletion ? View.VISIBLE : View.GONE));

			return convertView;
		}

		class CityViewHolder {
			LinearLayout plus_ll;
			LinearLayout progressbar_ll;
			LinearLayout ll_content;
			TextView tv_city;
			TextView tv_weather;
			TextView tv_dayTemper;
			TextView tv_nightTemper;
			ImageView iv_weather;
			Button ibtn_delcity;

		}
	}

	/**
	 * Message codes for messageHandler; the refresh icon is switched through these messages.
	 */
	private static final int INIT_LIST = 0;
	private static final int SHOW_REFRESH_TO_CANCEL = 9;
	private static final int RESET_REFRESH_UI = 10;

	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case INIT_LIST:
				// The first INIT_LIST creates and attaches the adapter, and later ones only
				// refresh it. At exactly 9 cities the "+" tile is hidden.
				if (cityListAdapter == null) {
					cityListAdapter = new CityListAdapter();
					gv_city.setAdapter(cityListAdapter);
				} else {
					cityListAdapter.notifyDataSetChanged();
				}
				// 最大9个城市
				if (cityList.size() == 9) {
					cityListAdapter.setShowAddItem(false);
				}
				break;
			case RESET_REFRESH_UI:
				refresh_iv.setImageResource(R.drawable.ic_fun_refresh);
				break;
			case SHOW_REFRESH_TO_CANCEL:
				refresh_iv.setImageResource(R.drawable.icon_cancle);
				break;
			default:
				break;
			}
		}
	};

	// 切换编辑模式
	private void toggleEditMode() {
		// Only the button image and the adapter's enableDeletion follow the flag; onClick and the
		// long press refuse to toggle while refreshing.
		isEditMode = !isEditMode;
		edit_iv.setImageResource(isEditMode ? R.drawable.btn_ic_ok_w : R.drawable.ic_fun_edit);

		if (cityListAdapter != null) {
			cityListAdapter.enableDeletion = isEditMode;
			cityListAdapter.notifyDataSetChanged();
		}
	}

	private void clearLoadingState() {
		messageHandler.sendEmptyMessage(RESET_REFRESH_UI);
		// Hides the spinner of each city found by its key tag; tiles that are not on screen return
		// null and are skipped.
		for (CityBean city : cityList) {
			LinearLayout loading_ll = (LinearLayout) gv_city.findViewWithTag(city.cityKey);
			if (loading_ll != null)
				loading_ll.setVisibility(View.GONE);
		}
	}

	public void requestWeather(boolean refreshAll, String cityKey, String city) {
		// A single-city request passes size - 1 as its position, because onActivityResult appends
		// the new city to the end.
		if (refreshAll)
			weatherManager.requestWeatherList(cityList, weatherCallback);
		else
			weatherManager.requestWeather(cityKey, city, cityList.size() - 1, weatherCallback);
	}

	/**
	 * Set only for the single fetch of a newly added city; it changes which broadcast onSuccess
	 * and onError send.
	 */
	private boolean pendingRefresh = false;
	WeatherManager.WeatherCallback weatherCallback = new WeatherManager.WeatherCallback() {
		@Override
		public void onStart(String cityKey, int position) {
			current_position = position;
			LinearLayout loading_ll = (LinearLayout) gv_city.findViewWithTag(cityKey);
			if (loading_ll != null)
				loading_ll.setVisibility(View.VISIBLE);
		}

		@Override
		public void onSuccess(String cityKey, int position, WeathersBean weathers) {
			CommonUtils.log("cityKey:" + cityKey + "__cityName:" + (weathers != null ? weathers.city : null));
			LinearLayout loading_ll = (LinearLayout) gv_city.findViewWithTag(cityKey);
			TextView tv_weather = (TextView) gv_city.findViewWithTag(cityKey + "tv_weather");
			TextView tv_dayTemper = (TextView) gv_city.findViewWithTag(cityKey + "tv_hightemper");
			TextView tv_nightTemper = (TextView) gv_city.findViewWithTag(cityKey + "tv_lowtemper");
			ImageView iv_weather = (ImageView) gv_city.findViewWithTag(cityKey + "iv_weather");

			// A scratch bean built only for display. When the manager is paused after a cancel, no
			// tile text or icon is changed and only the spinner is hidden.
			CityBean cityBean = new CityBean();
			if (weathers != null) {
				if (!weatherManager.isPaused()) {
					int index = weathers.getTodayPosition();
					boolean isDay = currentHour > 6 && currentHour < 18;
					// An out-of-range today index leaves the bean's weather fields at their
					// defaults, and those are what gets displayed.
					if (index < weathers.weatherList.size()) {
						WeatherBean weather = weathers.weatherList.get(index);
						cityBean.weather_type = isDay ? weather.daytype : weather.nighttype;
						cityBean.high_temp = weather.high;
						cityBean.low_temp = weather.low;

						cityBean.dayicon = weather.dayicon;
						cityBean.nighticon = weather.nighticon;
					}

					if (tv_weather != null) {
						tv_weather.setText(cityBean.weather_type);
					}

					if (tv_dayTemper != null) {
						tv_dayTemper.setText(cityBean.high_temp + "°");
					}

					if (tv_nightTemper != null) {
						tv_nightTemper.setText(cityBean.low_temp + "°");
					}

					if (iv_weather != null) {
						int drawableIndex = WeatherIconMapper.getWeatherCode(isDay ? cityBean.dayicon : cityBean.nighticon, cityBean.weather_type, isDay);
						iv_weather.setImageResource(WeatherIconMapper.weatherIcons[drawableIndex]);
					}
				}
			}

			if (loading_ll != null) {
				loading_ll.setVisibility(View.GONE);
			}

			// A new city's success sends broadcast (-1, 1) and returns; a normal refresh sends
			// (position, 2) for that city.
			if (pendingRefresh) { // 新添加城市的天气
				pendingRefresh = false;
				cityManager.refreshCity(cityKey);
				cityManager.sendPositionBroadcast(-1, 1);
				return;
			}

			cityManager.refreshCity(cityKey);
			cityManager.sendPositionBroadcast(position, 2);
		}

		@Override
		public void onError(String cityKey, int position) {
			LinearLayout loading_ll = (LinearLayout) gv_city.findViewWithTag(cityKey);
			if (loading_ll != null)
				loading_ll.setVisibility(View.GONE);

			// An error ends the refreshing state but does not reset current_position or the
			// refresh icon; onComplete does that.
			isRefreshing = false;

			if (pendingRefresh) {
				pendingRefresh = false;
				cityManager.sendPositionBroadcast(-1, 1);
			}
		}

		@Override
		public void onComplete(String cityKey, int position) {
			CommonUtils.log("全部获取了" + cityKey);
			messageHandler.sendEmptyMessage(RESET_REFRESH_UI);
			isRefreshing = false;

			// Clears the spinner position and unpauses the manager so that the next fetch updates
			// tiles again.
			current_position = -1;
			weatherManager.setPaused(false);
		}
	};

	@Override
	protected void onBeforeFinish() {
		// Leaving during a fetch cancels it the same way the refresh button does, by pausing the
		// manager and hiding the spinners.
		if (isRefreshing) {
			isRefreshing = false;
			CommonUtils.showToast(getApplicationContext(), R.string.cancal_refresh);
			weatherManager.setPaused(true);
			clearLoadingState();
		}
		if (cityListChanged) {
			setResult(RESULT_OK, new Intent());
		}
		super.onBeforeFinish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		CommonUtils.logError("xujun you are a good boy" + resultCode);
		// Only results from the "+" tile, request code 2, are handled here.
		if (resultCode == RESULT_OK && requestCode == 2) {
			String cityName = data.getStringExtra("cityname");
			String cityKey = data.getStringExtra("citykey");

			// 记录新添加的城市
			AddedCityRecorder.record(cityName, cityKey);

			// 把城市天气添加到数据库缓存中
			calendarDbManager = CalendarDbManager.getInstance(AddCityActivity.this.getApplicationContext());
			// Saves an empty cache row for the new key, with an empty payload and time 0.
			calendarDbManager.saveWeatherCache(cityKey, cityName, "", 0L);

			cityListChanged = true;
			CityBean newCity = new CityBean();
			newCity.city = cityName;
			newCity.cityKey = cityKey;
			// Appending to the manager's list adds the tile at the end, at position size - 1.
			cityList.add(newCity);

			// The two branches differ only in the flag: the "+" tile is hidden once there are 9 or
			// more cities. The adapter is created here if it does not exist yet.
			boolean isShowAdd;

			// 更新UI
			if (cityList.size() >= 9) { // 总共9个城市
				isShowAdd = false;
				if (cityListAdapter != null) {
					cityListAdapter.setShowAddItem(isShowAdd);
					cityListAdapter.notifyDataSetChanged();
				} else {
					cityListAdapter = new CityListAdapter();
					cityListAdapter.setShowAddItem(isShowAdd);
					gv_city.setAdapter(cityListAdapter);
				}
			} else {
				isShowAdd = true;
				if (cityListAdapter != null) {
					cityListAdapter.setShowAddItem(isShowAdd);
					cityListAdapter.notifyDataSetChanged();
				} else {
					cityListAdapter = new CityListAdapter();
					cityListAdapter.setShowAddItem(isShowAdd);
					gv_city.setAdapter(cityListAdapter);
				}
			}
			WeathersBean weathers = new WeathersBean();
			weathers.city = cityName;
			weathers.CacheKey = cityKey;
			// Adds a matching WeathersBean entry with the same key and name to the manager.
			cityManager.getWeathers().add(weathers);
			cityListAdapter.notifyDataSetChanged();

			// 只更新新添加的城市
			pendingRefresh = true;
			// Marks the state as refreshing before the request so that taps are blocked until the
			// fetch ends.
			isRefreshing = true;
			requestWeather(false, cityKey, cityName);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.closeActivity();
			break;
		case R.id.btn_city_edit:
			if (isRefreshing) {
				CommonUtils.showToast(getApplicationContext(), R.string.getweathering);
				return;
			}
			toggleEditMode();
			break;
		case R.id.btn_refresh:
			// The network check comes first, so without a network even a running fetch cannot be
			// cancelled from this button.
			if (!CommonUtils.isNetworkAvailable(this)) {
				CommonUtils.showToast(this, R.string.syn_nonetwork);
				return;
			}

			// A second press during a fetch cancels it by pausing the manager; later successes
			// then leave the tiles unchanged.
			if (isRefreshing) {
				CommonUtils.showToast(getApplicationContext(), "取消更新");
				isRefreshing = false;
				weatherManager.setPaused(true);
				clearLoadingState();
				return;
			}

			if (isEditMode)
				toggleEditMode();
			// Edit mode is turned off first, then the icon switches to cancel and all cities are
			// requested.
			isRefreshing = true;
			messageHandler.sendEmptyMessage(SHOW_REFRESH_TO_CANCEL);
			requestWeather(true, "", "");

			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_city);
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first leaves edit mode, then cancels a running fetch, and only after that
			// closes the screen. In every case the key is consumed.
			if (cityListAdapter != null && cityListAdapter.enableDeletion) {
				cityListAdapter.enableDeletion = false;
				cityListAdapter.notifyDataSetChanged();

				toggleEditMode();
				return true;
			}

			if (isRefreshing) {
				isRefreshing = false;
				CommonUtils.showToast(getApplicationContext(), R.string.cancal_refresh);
				weatherManager.setPaused(true);
				clearLoadingState();
				return true;
			}
			this.closeActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
