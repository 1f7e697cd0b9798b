/*
 * Shows one city's weather as a pull-to-refresh ListView whose rows are a fixed set of section
 * views plus three ad layouts. setCity stores the city and reads cached weather. A pull refresh,
 * or becoming visible while the data is missing or at least 300000 ms old, fetches on a worker
 * thread and falls back to the cache. Every load ends in msgLoadLocal on the handler, which waits
 * until the section views exist, rebuilds the row list and binds or notifies the adapter. Each row
 * fills its section view once per rebuild through its selected flag. The chosen background picture
 * goes to RefreshWeatherListener.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainCalendarFragment;
import cn.ralvitor.ecalendar.bean.AdDex24Bean;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.advert.AdFinishListener;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.weather.WeatherLoader;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class WeatherView extends PullToRefreshRelativeLayout {
    /**
     * getItemViewType returns the row type directly, and ListView needs every type to be below
     * this count. The types used are 0 to 9.
     */
    private final int viewTypeCount = 11;
    public Context context;// 上下文环境
    private CalendarSettings settings;// 配置
    /**视图集合*/
    private ArrayList<ItemInfo> items = new ArrayList<>();
    private HashMap<String, AdDex24Bean> adBeanMap;// 广告集合
    private ImageView refreshIcon;// 刷新图标
    private WeathersBean weatherData;// 天气对象
    //本地城市唯一标示和名称
    private String cityKey;
    private String cityName;
    
    private RefreshWeatherListener backgroundListener;
    private ListView listView;
    private WeatherAdapter adapter;
    //子视图是否已创建
    private boolean dataLoaded = false;
    //首页显示，天气才请求数据
    private boolean visible = false;
    //是否已构建过列表项
    private boolean itemsBuilt = false;
    //视图创建时间
    private long createTime = 0;
    //刷新监听
    private PullToRefreshRelativeLayout.RefreshListener pullRefreshListener = new PullToRefreshRelativeLayout.RefreshListener() {

        @Override
        public void onRefreshCancelled() {

        }

        @Override
        public void onRefresh() {
            // Pull refresh always goes to the server (type 1) and also reloads all three ads.
            loadWeather(1, null);
            loadAds();
        }
    };

    //各个视图
    private TodayWeatherView todayView;
    private AirQualityView environmentView;
    private WeatherHourView indexView;
    private TrendWeatherView dressView;
    private WeatherZhishuView bannerView;
    private SunriseViewHolder sunView;
    private WeatherSourceView sourceView;
    private WeatherSmallAdLayout smallAdView;
    private WeatherBigAdLayout forecastAdView;
    private WeatherBigAdLayout sunAdView;

    //handle msg
    private final int msgLoadLocal = 0;
    private final int msgSetCity = 10;
    private final int msgUpdate = 11;
    private final int msgRefreshView = 12;
    private final int msgShowUpdated = 13;
    private final int msgRefreshAd = 14;
    /**
     * Runs on the thread that built the view, so worker-thread loads reach the list here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgLoadLocal:
                    // The section views exist only after initViews. Until then this message is
                    // re-posted every 100 ms. The rest of this case still runs, so an adapter can
                    // be bound while items is empty.
                    if (!dataLoaded) {
                        handler.sendEmptyMessageDelayed(msgLoadLocal, 100);
                    } else if (weatherData != null) {
                        try {
                            buildItems();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (refreshIcon != null) {
                        refreshIcon.clearAnimation();
                    }

                    // 刷新通知
                    if (isRefreshing()) {
                        collapseHeader();
                        handler.sendEmptyMessageDelayed(msgRefreshView, 310);
                    } else if (adapter == null) {
                        adapter = new WeatherAdapter();
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                    // The ads are shown 500 ms later, after the list has had time to lay out.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishScroll();
                        }
                    }, 500);
                    break;
                // Deferred first load for a city that is not the current one: build the section
                // views, then read the cache.
                case msgSetCity:
                    initViews();
                    loadWeather(0, null);
                    break;
                case msgUpdate:
                    checkUpdate();
                    break;
                case msgRefreshView:
                    if (adapter == null) {
                        adapter = new WeatherAdapter();
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case msgShowUpdated:
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BroadcastUtils.sendBroadcastAction(context,
                                    "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE");
                        }
                    }, 1000);
                    break;
                case msgRefreshAd:
                    todayView.showAlarm();
                    break;
            }
        }
    };

    public WeatherView(Context context) {
        super(context);
        init(context);
    }

    public WeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * createTime is only used to log how long construction took.
     */
    private void init(Context context) {
        this.context = context;
        settings = CalendarSettings.getInstance(context);
        createTime = System.currentTimeMillis();
        // 添加布局
        listView = new ListView(context);
        listView.setDividerHeight(0);
        listView.setHeaderDividersEnabled(false);
        listView.setCacheColorHint(0);
        listView.setSelector(R.drawable.blank);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        addView(listView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        setListView(listView);
        setOnRefreshListener(pullRefreshListener);
        setTextColorType(1);
        // A one-pixel header view is added, so every weather row sits after one header position in
        // the ListView.
        TextView textView = new TextView(context);
        textView.setHeight(1);
        listView.addHeaderView(textView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Ads are shown again each time scrolling stops.
                if (scrollState == SCROLL_STATE_IDLE) {
                    finishScroll();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        CommonUtils.log("weatherView onCreate cost " + (System.currentTimeMillis() - createTime) + "ms");
    }

    /**
     * 初始化view
     */
    private void initViews() {
        // Setting dataLoaded here releases the msgLoadLocal wait loop. It must run before
        // buildItems, which uses sunView, and before the adapter binds rows.
        dataLoaded = true;
        todayView = new TodayWeatherView(context);
        environmentView = new AirQualityView(context);
        indexView = new WeatherHourView(context);
        dressView = new TrendWeatherView(context);
        bannerView = new WeatherZhishuView(context);
        sunView = new SunriseViewHolder(context);
        sourceView = new WeatherSourceView(context);
        smallAdView = new WeatherSmallAdLayout(context);
        smallAdView.setAdLoadListener(new AdFinishListener() {

            @Override
            public void onFinish() {
                //广告加载完成后延迟刷新广告显示
                smallAdView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishScroll();
                    }
                }, 100);
            }
        });
        forecastAdView = new WeatherBigAdLayout(context);
        sunAdView = new WeatherBigAdLayout(context);
    }

    private void updateBackground() {
        // This only does something when a listener is set, the view is visible and data exists.
        if (backgroundListener != null && visible && weatherData != null) {
            int index = weatherData.getTodayPosition();
            // A missing today position falls back to the first entry. Example: -1 with seven
            // entries uses entry 0, while a position at or past the list size returns without
            // notifying.
            if (index == -1) {
                index = 0;
            }
            if (index >= weatherData.weatherList.size()) {
                return;
            }
            WeatherBean today = weatherData.weatherList.get(index);
            String pic = today.dayBgPic;
            // By day the entry's dayBgPic is used unless the city-level dayBgPic is non-empty. By
            // night the same rule applies to nightBgPic.
            if (CommonUtils.isDaytime(today)) {
                if (!TextUtils.isEmpty(weatherData.dayBgPic)) {
                    pic = weatherData.dayBgPic;
                }
            } else {
                pic = today.nightBgPic;
                if (!TextUtils.isEmpty(weatherData.nightBgPic)) {
                    pic = weatherData.nightBgPic;
                }
            }
            backgroundListener.onRefreshWeather(visible, pic);
        }
    }

    private void buildItems() {
        if (weatherData == null) {
            return;
        }
        // Every rebuild creates new ItemInfo objects with selected false, so each section view is
        // filled again on its next bind.
        items.clear();
        // The first build skips the background update; later rebuilds refresh it.
        if (itemsBuilt) {
            updateBackground();
        }
        itemsBuilt = true;

        // Row order: type 0, then 1 if environment exists, then 7, 2, 3 and 8. Next come 4 and 9
        // when zhishuList is non-empty, then 5 when today has both sun times, then 6 when
        // source_title is set. Example: no environment, empty zhishuList, sun times present and no
        // source title gives 0, 7, 2, 3, 8, 5.
        ItemInfo info = new ItemInfo();
        info.selected = false;
        info.type = 0;
        items.add(info);

        if (weatherData.environment != null) {
            ItemInfo itemInfo = new ItemInfo();
            itemInfo.selected = false;
            itemInfo.type = 1;
            items.add(itemInfo);
        }

        ItemInfo itemInfo = new ItemInfo();
        itemInfo.selected = false;
        itemInfo.type = 7;
        items.add(itemInfo);

        ItemInfo itemInfo2 = new ItemInfo();
        itemInfo2.selected = false;
        itemInfo2.type = 2;
        items.add(itemInfo2);

        ItemInfo itemInfo3 = new ItemInfo();
        itemInfo3.selected = false;
        itemInfo3.type = 3;
        items.add(itemInfo3);

        ItemInfo itemInfo4 = new ItemInfo();
        itemInfo4.selected = false;
        itemInfo4.type = 8;
        items.add(itemInfo4);

        if (weatherData.zhishuList != null && !weatherData.zhishuList.isEmpty()) {
            ItemInfo itemInfo5 = new ItemInfo();
            itemInfo5.selected = false;
            itemInfo5.type = 4;
            items.add(itemInfo5);

            ItemInfo itemInfo6 = new ItemInfo();
            itemInfo6.selected = false;
            itemInfo6.type = 9;
            items.add(itemInfo6);
        }

        if (weatherData.weatherList != null) {
            int index = weatherData.getTodayPosition();
            if (index == -1) {
                index = 0;
            }
            if (index >= weatherData.weatherList.size()) {
                // When today's position is past the list end, no sunrise row is added.
                index = -1;
            }
            WeatherBean today = index < 0 ? null : weatherData.weatherList.get(index);
            if (today != null) {
                String sunrise = today.sunrise;
                String sunset = today.sunset;
                if (!TextUtils.isEmpty(sunrise) && !TextUtils.isEmpty(sunset)) {
                    sunView.setSunTimes(sunrise, sunset);
                    ItemInfo itemInfo7 = new ItemInfo();
                    // sunView is filled right here, so this row starts as selected and its adapter
                    // case does no binding.
                    itemInfo7.selected = true;
                    itemInfo7.type = 5;
                    items.add(itemInfo7);
                }
            }
        }

        if (!TextUtils.isEmpty(weatherData.source_title)) {
            ItemInfo itemInfo8 = new ItemInfo();
            itemInfo8.selected = false;
            itemInfo8.type = 6;
            items.add(itemInfo8);
        }
    }

    /**
     * 检测更新
     */
    private void checkUpdate() {
        boolean update = false;
        // A server load is needed when nothing is loaded or the last update is at least 300000 ms
        // old. Otherwise only the background is refreshed.
        if (weatherData == null || System.currentTimeMillis() - weatherData.updatetime >= 300000L) {
            update = true;
        }
        if (update) {
            loadWeather(1, null);
        } else {
            updateBackground();
        }
        // Ads are reloaded on every check, stale or not.
        loadAds();
    }

    /**
     * 开始请求天气信息
     * @param type 0:从缓存中读取  1:从服务器获取
     * @param refreshIcon 刷新图标
     */
    public synchronized void loadWeather(int type, ImageView refreshIcon) {
        // The icon is stored even when null and is cleared in msgLoadLocal. Type 0 reads the cache
        // on the calling thread; any other type starts a worker. synchronized covers only starting
        // the worker, not its later write to weatherData.
        this.refreshIcon = refreshIcon;
        // 从缓存获取天气数据
        if (type == 0) {
            if (!TextUtils.isEmpty(cityName)) {
                try {
                    // A read failure is treated the same as no city, and weatherData becomes null.
                    weatherData = WeatherLoader.getCachedWeather(context, cityName);
                } catch (Exception e) {
                    e.printStackTrace();
                    weatherData = null;
                }
            } else {
                weatherData = null;
            }
            handler.sendEmptyMessage(msgLoadLocal);
        } else {
            //从服务器获取，子线程处理
            new Thread() {
                @Override
                public void run() {
                    // 获取天气数据
                    WeathersBean data = null;
                    if (!TextUtils.isEmpty(cityName)) {
                        try {
                            data = WeatherLoader.fetchWeather(context, cityKey, cityName);
                            // A null result or a non-zero error falls back to the cached weather,
                            // as does an exception. If the cache read also throws, data stays
                            // null.
                            if (data == null || data.error != 0) {
                                data = WeatherLoader.getCachedWeather(context, cityName);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                data = WeatherLoader.getCachedWeather(context, cityName);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    } else {
                        data = null;
                    }
                    // The field is written on the worker thread, and the handler messages below
                    // rebuild the list from it on the handler's thread.
                    weatherData = data;
                    MainCalendarFragment.needWeatherReload = true;
                    handler.sendEmptyMessage(msgLoadLocal);
                    // Sends the update broadcast one second after the load finishes, whether the
                    // data came from the server or the cache.
                    handler.sendEmptyMessage(msgShowUpdated);
                }
            }.start();
        }
    }

    /**
     * 设置城市
     */
    public void setCity(String cityKey, String cityName) {
        // When cityName equals the value from getCityKey1, the section views are built at once.
        // For any other city the first call defers by 500 to 699 ms (nextInt(200) gives 0 to 199)
        // and returns; msgSetCity then builds the views and loads. Once dataLoaded is true, every
        // call reads the cache directly.
        this.cityKey = cityKey;
        this.cityName = cityName;
        //如果是当前城市
        if (settings.getCityKey1().equals(cityName)) {
            if (!dataLoaded) {
                initViews();
            }
        } else {
            if (!dataLoaded) {
                handler.sendEmptyMessageDelayed(msgSetCity, new Random().nextInt(200) + 500);
                return;
            }
        }
        loadWeather(0, null);
    }

    /**
     * 切换visible状态
     */
    public void setVisible(boolean visible) {
        // Hiding cancels a pending update check and collapses the pull header. Showing runs
        // checkUpdate 100 ms later and shows the ads.
        this.visible = visible;
        if (!visible) {
            handler.removeMessages(msgUpdate);
            collapseHeader();
        } else {
            handler.sendEmptyMessageDelayed(msgUpdate, 100);
            finishScroll();
        }
    }

    /**
     * 滚动结束，或者visible设置显示
     */
    public void finishScroll() {
        // Each ad view is null until initViews runs, hence the checks.
        if (smallAdView != null) {
            smallAdView.showAdAnimation();
        }

        if (sunAdView != null) {
            sunAdView.showAd();
        }

        if (forecastAdView != null) {
            forecastAdView.showAd();
        }
    }

    /**
     * 加载广告
     */
    public void loadAds() {
        // Each ad layout loads the ad for its own position key.
        if (sunAdView != null) {
            sunAdView.loadAd("weather_sunrise_sunset");
        }
        if (smallAdView != null) {
            smallAdView.loadAd("weather_24_hour");
        }
        if (forecastAdView != null) {
            forecastAdView.loadAd("weather_15_day");
        }
    }

    /**
     * 获取天气信息
     */
    public WeathersBean getWeatherData() {
        return weatherData;
    }

    public interface RefreshWeatherListener {
        /**
         * backgroundPic is the chosen background picture string, which may be null or empty.
         */
        void onRefreshWeather(Boolean visible, String backgroundPic);
    }

    public void setAdBeanMap(HashMap<String, AdDex24Bean> adBeanMap) {
        this.adBeanMap = adBeanMap;
    }

    public void setRefreshWeatherListener(RefreshWeatherListener listener) {
        this.backgroundListener = listener;
    }

    /**
     * 子视图在首次显示时填充数据
     */
    public class WeatherAdapter extends BaseAdapter {

        @Override
        public int getViewTypeCount() {
            // Must not be lower than the largest type plus one; see the field.
            return viewTypeCount;
        }

        @Override
        public int getItemViewType(int position) {
            ItemInfo info = items.get(position);
            return info.type;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each type returns a single shared view instance and ignores convertView, so one row
            // never shows two copies of a section.
            View v = convertView;
            try {
                ItemInfo info = items.get(position);
                switch (getItemViewType(position)) {
                    case 0:// 今天天气
                        // The selected flag makes each section view be filled once per buildItems,
                        // not on every scroll bind.
                        if (!info.selected) {
                            info.selected = true;
                            todayView.updateData(weatherData,
                                    adBeanMap.get("weather_icon_up"), adBeanMap.get("weather_icon_down"));
                        }
                        v = todayView.getView();
                        break;
                    case 1:// 环境指数
                        if (!info.selected) {
                            info.selected = true;
                            environmentView.setData(weatherData.environment);
                        }
                        v = environmentView.getView();
                        break;
                    case 2:
                        if (!info.selected) {
                            info.selected = true;
                            indexView.setData(weatherData);
                        }
                        v = indexView.getView();
                        break;
                    case 3:
                        if (!info.selected) {
                            info.selected = true;
                            dressView.setData(weatherData);
                        }
                        v = dressView.getView();
                        break;
                    case 4:// 指数
                        if (!info.selected) {
                            info.selected = true;
                            bannerView.setData(weatherData, adBeanMap.get("weather_banner"));
                        }
                        v = bannerView.getView();
                        break;
                    case 5:// 日出日落
                        // Already filled in buildItems before this row was added.
                        v = sunView.getView();
                        break;
                    case 6:// 来源
                        if (!info.selected) {
                            info.selected = true;
                            sourceView.bindData(weatherData);
                        }
                        v = sourceView.getView();
                        break;
                    case 7:// 24小时天气广告
                        // Ad rows return the ad layouts themselves; their content is loaded
                        // through loadAds and shown through finishScroll.
                        v = smallAdView;
                        break;
                    case 8:// 15日天气广告
                        v = forecastAdView;
                        break;
                    case 9:// 日出日落广告
                        v = sunAdView;
                        break;
                }
            } catch (Exception e) {
                // An exception leaves v as it was, usually convertView. Only a null result is
                // replaced below.
                e.printStackTrace();
            } finally {
                if (v == null) {
                    // A one-pixel TextView stands in for a row that produced no view, because
                    // ListView cannot accept a null row view.
                    TextView emptyView = new TextView(context);
                    emptyView.setHeight(1);
                    v = emptyView;
                }
            }
            return v;
        }

    }

    /**
     * 列表项信息
     */
    private class ItemInfo {
        /**
         * type selects the section (0 to 9). selected records whether that section's view has been
         * filled since the last rebuild.
         */
        public int type = 0;
        public boolean selected = false;
    }
}
