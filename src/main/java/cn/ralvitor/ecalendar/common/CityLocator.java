/*
 * Resolves the device's position into the app's city keys and reports them to keyed listeners, and
 * also answers keyword city searches. requestLocation registers a LocationCallback and starts a
 * single-shot, battery-saving fix with background location. onLocationChanged receives the fix
 * and, on success, starts a worker thread that looks up the district through queryCity and stores
 * the result in the shared string fields. It then posts message 1 to handler, which saves the
 * location to CalendarSettings, calls onLocated on every callback and clears them. A failure at
 * any step calls onFailure on the registered callbacks instead.
 */
package cn.ralvitor.ecalendar.common;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import cn.ralvitor.ecalendar.bean.CityBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.push.NotificationChannelHelper;
import cn.weather.cool.R;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityLocator implements View.OnClickListener, AMapLocationListener {
    private static CityLocator instance;
    private AMapLocationClient locationClient;
    private AMapLocationClientOption clientOption;
    private Context context;
    private Random random = new Random();
    /**
     * Listeners keyed by a caller-chosen string; a second registration under the same key is
     * ignored, and all of them are cleared only after a successful onLocated round or by
     * clearCallbacks and release.
     */
    private Hashtable<String, LocationCallback> callbacks = new Hashtable<String, CityLocator.LocationCallback>();

    /**
     * Written by the location worker thread and read by handler when it processes message 1, so
     * their values persist from one fix to the next; all start as empty strings.
     */
    private String longitude = "", latitude = "", address = "", city = "", district = "", cityLevelKey = "", cityKey = "";

    private CityLocator(Context context) {
        this.context = context;
        initLocationClient();
    }

    /**
     * Keeps the application context rather than the passed one, so the long-lived singleton does
     * not hold an Activity; the instance is rebuilt only after release sets it back to null.
     */
    public static CityLocator getInstance(Context context) {
        if (instance == null) {
            instance = new CityLocator(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns null when the "data" array is missing or empty, or when the JSON is malformed;
     * otherwise returns one CityBean per entry in order. Fields missing from an entry become empty
     * strings through optString, e.g. {"data":[{"name":"A","cityid":"7"}]} gives one bean with
     * city "A", cityKey "7" and every other field "".
     */
    private ArrayList<CityBean> parseCityList(String response) {
        ArrayList<CityBean> cities;

        try {
            JSONObject jsonRoot = new JSONObject(response);
            JSONArray array = jsonRoot.optJSONArray("data");
            int length = array == null ? 0 : array.length();
            if (length == 0) {
                return null;
            }
            cities = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                JSONObject jsonData = array.getJSONObject(i);
                CityBean cityBean = new CityBean();
                cityBean.city = jsonData.optString("name");
                cityBean.country = jsonData.optString("country");
                cityBean.prov = jsonData.optString("prov");
                cityBean.cityKey = jsonData.optString("cityid");
                cityBean.city_level_Key = jsonData.optString("city_level_id");
                cities.add(cityBean);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return cities;
    }

    /**
     * Nulls callbacks after clearing them, so the old instance stops registering listeners and
     * every "callbacks != null" guard skips notification; the next getInstance call builds a fresh
     * instance.
     */
    public static void release() {
        if (instance != null) {
            instance.clearCallbacks();
            instance.callbacks = null;
        }
        instance = null;
    }

    public static String TYPE_SEARCH = "search";
    public static String TYPE_GPS = "gps";

    /**
     * 获取定位失败回调
     *
     * @param type     定位类型
     */
    private void notifyResult(final String type, final CityCallback callback) {
        // Failure is delivered on handler's thread: a search reports only to the given
        // CityCallback, a GPS lookup reports to every registered LocationCallback, and any other
        // type reports to nobody.
        handler.post(new Runnable() {

            @Override
            public void run() {

                if (type.equals(TYPE_SEARCH)) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                } else if (type.equals(TYPE_GPS)) {
                    if (callbacks != null && callbacks.size() > 0) {
                        for (LocationCallback cb : callbacks.values()) {
                            cb.onFailure();
                        }
                    }
                }
            }
        });
    }

    @SuppressLint("NewApi")
    private Notification buildNotification() {
        // Priority -2 is Notification.PRIORITY_MIN, so this background-location notification stays
        // as unobtrusive as the system allows.
        return NotificationChannelHelper.createBuilder(context, "channel_backgroud_lcoation")
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name3))
                .setContentText("正在获取位置中")
                .setWhen(System.currentTimeMillis())
                .setPriority(-2)
                .build();
    }

    private void initLocationClient() {
        //初始化定位
        locationClient = new AMapLocationClient(context);
        //初始化定位参数
        clientOption = new AMapLocationClientOption();
        //设置定位模式为低功耗模式
        clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        //设置是否返回地址信息
        clientOption.setNeedAddress(true);
        //设置是否只定位一次
        clientOption.setOnceLocation(true);
        //设置是否强制刷新WIFI
        clientOption.setWifiActiveScan(false);
        //设置是否允许模拟位置
        clientOption.setMockEnable(false);
        //设置定位间隔,单位毫秒
        clientOption.setInterval(2000);
        //给定位客户端对象设置定位参数
        locationClient.setLocationOption(clientOption);
        //设置定位监听
        locationClient.setLocationListener(this);
    }

    /**
     * 请求定位
     */
    public void requestLocation(String key, LocationCallback callback) {
        // A null callback still starts location; the fix result then reaches only callbacks
        // already registered.
        if (callback != null && callbacks != null) {
            if (!callbacks.containsKey(key)) {
                callbacks.put(key, callback);
            }
        }
        // After destroy has nulled locationClient, calls only register the callback and no fix is
        // started.
        if (locationClient != null) {
            //启动定位
            locationClient.startLocation();
            //启动后台定位，第一个参数为通知栏ID
            locationClient.enableBackgroundLocation(2001, buildNotification());
        }
    }

    /**
     * 根据经纬度/县区/城市名获取cityKey等
     *
     * @param type     区分是gps定位还是搜索
     */
    public String[] queryCity(final String type, final String keyword, String lat, String lon, final CityCallback callback) {

        // Blocks on the HTTP post, so callers run it off the main thread, as onLocationChanged
        // does with its worker thread.
        Hashtable<String, String> params = new Hashtable<>();
        params.put("app_key", "YOUR_APP_KEY");
        params.put("type", type);
        params.put("keyword", keyword);
        params.put("lat", lat);
        params.put("lon", lon);
        HttpManager.addCommonParams(context, params);
        String result = HttpManager.getInstance().postParams("http://api.example/calendar/api/city", params);
        try {
            JSONObject jsonObject = new JSONObject(result);
            // Only status 1000 counts as success; any other status, or a response that is not
            // JSON, goes to notifyResult.
            if (jsonObject.optInt("status") == 1000) {
                final ArrayList<CityBean> cityBeanList = parseCityList(result);

                // An empty or null city list is reported as a failure, to the search callback or
                // to all GPS callbacks depending on type; a non-empty list is delivered to a
                // search callback, while GPS results are handled synchronously below.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (cityBeanList == null) {
                            if (type.equals(TYPE_SEARCH)) {
                                if (callback != null) {
                                    callback.onFailure();
                                }
                            } else if (type.equals(TYPE_GPS)) {
                                if (callbacks != null && callbacks.size() > 0) {
                                    for (LocationCallback cb : callbacks.values()) {
                                        cb.onFailure();
                                    }
                                }
                            }
                            return;
                        }

                        if (type.equals(TYPE_SEARCH)) {
                            if (callback != null) {
                                callback.onSuccess(cityBeanList);
                            }
                        }
                    }
                });
                // For GPS, onCityResolved runs on the calling thread, over a snapshot of the
                // callbacks, before handler delivers onLocated. Only the first city is used, and
                // the returned array is {cityKey, city_level_Key, prov}.
                if (type.equals(TYPE_GPS)) {
                    if (cityBeanList != null && cityBeanList.size() > 0) {
                        if (callbacks != null && callbacks.size() > 0) {
                            for (LocationCallback cb : new ArrayList<>(callbacks.values())) {
                                cb.onCityResolved(cityBeanList.get(0));
                            }
                        }
                        return new String[]{cityBeanList.get(0).cityKey, cityBeanList.get(0).city_level_Key,
                                cityBeanList.get(0).prov};
                    }
                }

            } else {
                notifyResult(type, callback);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            notifyResult(type, callback);
        }
        // Reached for every search, and for GPS whenever no city was found or the request failed,
        // in which case the failure has already been posted.
        return null;
    }

    public void clearCallbacks() {
        if (callbacks != null) {
            callbacks.clear();
        }
    }

    /**
     * Nulling both fields makes this a one-way teardown for the singleton, because
     * initLocationClient runs only in the constructor.
     */
    public void destroy() {
        if (locationClient != null) {
            //停止定位
            locationClient.stopLocation();
            //关闭后台定位
            locationClient.disableBackgroundLocation(true);
            //销毁定位客户端
            locationClient.onDestroy();
            locationClient = null;
            clientOption = null;
        }
    }

    @Override
    public void onClick(View v) {


    }

    @Override
    public void onLocationChanged(final AMapLocation location) {
        // A null fix or a non-zero error code turns off background location and reports onFailure
        // synchronously on the listener's thread. The callbacks are not cleared, so they are
        // notified again on the next fix.
        if (location == null) {
            if (locationClient != null) {
                locationClient.disableBackgroundLocation(true);
            }
            if (callbacks != null && callbacks.size() > 0) {
                for (LocationCallback cb : callbacks.values()) {
                    cb.onFailure();
                }
            }
            return;
        }

        if (location.getErrorCode() == 0) {

            // The city lookup does network I/O, so it runs on a new thread, and the results come
            // back through handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    boolean queryFailed = false;
                    district = location.getDistrict();
                    // With an empty district the lookup is skipped, and the key fields keep their
                    // earlier values.
                    if (!TextUtils.isEmpty(district)) {
                        longitude = String.valueOf(location.getLongitude());
                        latitude = String.valueOf(location.getLatitude());
                        address = location.getAddress();
                        CommonUtils.log(latitude + "," + longitude + " " + district + " " + address);
                        //根据县区名称查询城市信息
                        if (!TextUtils.isEmpty(district)) {
                            String[] cityInfo = queryCity(TYPE_GPS, district, latitude, longitude, null);
                            // If the query fails, cityKey, cityLevelKey and city keep the values
                            // from the previous fix, and nothing more is reported below.
                            if (cityInfo != null) {
                                cityKey = cityInfo[0];
                                cityLevelKey = cityInfo[1];
                                city = cityInfo[2];
                            } else {
                                queryFailed = true;
                            }
                        }

                        // Each empty field is filled from its partner, e.g. cityKey "101" with
                        // cityLevelKey "" leaves both as "101".
                        if (TextUtils.isEmpty(city)) {
                            city = district;
                        }
                        if (TextUtils.isEmpty(district)) {
                            district = city;
                        }
                        if (TextUtils.isEmpty(cityLevelKey)) {
                            cityLevelKey = cityKey;
                        }
                        if (TextUtils.isEmpty(cityKey)) {
                            cityKey = cityLevelKey;
                        }
                    }

                    try {
                        if (locationClient != null) {
                            //关闭后台定位
                            locationClient.disableBackgroundLocation(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Unless the query failed, success is judged by cityKey alone, so a key
                        // left over from an earlier fix still counts as success.
                        if (queryFailed) {
                            // queryCity has already reported the failure.
                        } else if (!TextUtils.isEmpty(cityKey)) {
                            handler.sendEmptyMessage(1);
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callbacks != null && callbacks.size() > 0) {
                                        for (LocationCallback cb : callbacks.values()) {
                                            cb.onFailure();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }).start();
        } else {
            if (locationClient != null) {
                locationClient.disableBackgroundLocation(true);
            }
            if (callbacks != null && callbacks.size() > 0) {
                for (LocationCallback cb : callbacks.values()) {
                    cb.onFailure();
                }
            }
        }
    }

    /**
     * Built with no Looper argument, so it runs on the looper of the thread that first created the
     * instance through getInstance.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Reads the shared fields when the message is handled, persists them, then
                    // notifies and clears the callbacks, so each registered callback gets at most
                    // one onLocated per registration.
                    CalendarSettings.getInstance(context).setLocation(city, cityLevelKey, district, cityKey, latitude, longitude, address);
                    if (callbacks != null && callbacks.size() > 0) {
                        for (LocationCallback cb : callbacks.values()) {
                            cb.onLocated(city, cityLevelKey, district, cityKey, latitude, longitude, address);
                        }
                        callbacks.clear();
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * 定位回调接口
     */
    public interface LocationCallback {
        /**
         * Called on handler's thread. lat and lon are the String.valueOf forms of the fix's
         * doubles, and city holds the third element returned by queryCity.
         */
        void onLocated(String city, String cityLevelKey, String district, String cityKey, String lat, String lon, String addr);

        /**
         * Called from the GPS lookup thread, not through handler, with the first matched city,
         * before onLocated.
         */
        void onCityResolved(CityBean city);

        void onFailure();
    }

    /**
     * 搜索接口
     */
    public interface CityCallback {
        /**
         * @param cities 查询的数据
         */
        void onSuccess(ArrayList<CityBean> cities);

        /**
         * Called on handler's thread when the status is not 1000, the response is not JSON, or it
         * has no data entries.
         */
        void onFailure();
    }

}
