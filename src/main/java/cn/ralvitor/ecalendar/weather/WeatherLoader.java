/*
 * Loads a city's weather as a WeathersBean, either from the local database cache or from two HTTP
 * requests whose JSON is parsed into beans. getWeather is the entry point. It first asks
 * getCachedWeather for the stored row. It goes to the network through fetchWeather and
 * requestWeather only when no usable cache exists, or when both the bean's update time and the
 * row's modify time are older than the configured update interval. requestWeather posts the
 * forecast request and the minute-precipitation request, hands both bodies to parseWeather, and
 * writes the result back under cityKey only when parsing succeeded and named a city. A successful
 * fetch also records the poll time in CalendarSettings.
 */
package cn.ralvitor.ecalendar.weather;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.WeatherAlarmBean;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeatherEnvironmentBean;
import cn.ralvitor.ecalendar.bean.WeatherHourBean;
import cn.ralvitor.ecalendar.bean.WeatherXianHaoBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.bean.ZhishuBean;
import cn.ralvitor.ecalendar.bean.weather.WeatherAnomalyBean;
import cn.ralvitor.ecalendar.bean.weather.WeatherMoonBean;
import cn.ralvitor.ecalendar.bean.weather.WeatherRainBean;
import cn.ralvitor.ecalendar.bean.weather.WeatherUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.util.GsonUtils;
import cn.ralvitor.ecalendar.common.util.StringUtils;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.log.AppLog;
import cn.weather.cool.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no fields; all shared state lives in the database
 * cache and the settings singletons.
 */
public class WeatherLoader {
    /**
     * Rebuilds the bean for cityKey from its cache row. It yields null when there is no row, when
     * the query throws before a bean is made, or when the first cached date contains the day
     * string. The row's column 3 supplies the serialized bean text and column 4 the modify time.
     */
    public static WeathersBean getCachedWeather(Context context, String cityKey){
        WeathersBean weathersBean = null;
        boolean foreigner = false;
        try {
            Cursor cursor = CalendarDbManager.getInstance(context).queryWeatherCache(cityKey);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    weathersBean = new WeathersBean();
                    weathersBean.setCacheKey(cityKey);
                    // The modify time comes from the row rather than from the bean's text, so
                    // getWeather can test it separately from the parsed updatetime.
                    weathersBean.cacheModifyTime = cursor.getLong(4);
                    // If stringToBean throws, the catch below only logs it, so the bean built so
                    // far is still returned.
                    weathersBean.stringToBean(cursor.getString(3));
                }
                cursor.close();
            }
            // A cached forecast whose first date contains the day string is discarded
            if (weathersBean != null && weathersBean.weatherList.size() > 0)
                foreigner = weathersBean.weatherList.get(0).date.contains(ApplicationManager.appContext.getString(R.string.str_day));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: a row whose first forecast date holds the day string gives null, which sends
        // getWeather straight to a network fetch.
        return foreigner ? null : weathersBean;
    }

    /**
     * A cached bean is refreshed only when the interval is positive and both ages exceed it.
     * Example with an interval of 3,600,000 ms: updatetime two hours old but cacheModifyTime
     * thirty minutes old fails the third test, so the cached bean is returned with no request. An
     * interval of zero or less never refreshes an existing cache.
     */
    public static WeathersBean getWeather(Context context, String cityId, String cityKey) throws Exception {
        WeathersBean weathersBean = getCachedWeather(context, cityKey);
        if (weathersBean != null) {
            CalendarSettings cs = CalendarSettings.getInstance(context);
            if (cs.getUpdateInterval() > 0
                    && System.currentTimeMillis() - weathersBean.updatetime > cs.getUpdateInterval()
                    && System.currentTimeMillis() - weathersBean.cacheModifyTime > cs.getUpdateInterval()) {
                // Only a null result keeps the cached bean; any non-null fetched bean replaces it,
                // including one whose error field is set.
                WeathersBean freshBean = fetchWeather(context, cityId, cityKey);
                if (freshBean != null)
                    weathersBean = freshBean;
            }
        } else {
            // With no usable cache, the caller gets whatever fetchWeather returns, which may be
            // null.
            weathersBean = fetchWeather(context, cityId, cityKey);
        }
        return weathersBean;
    }

    /**
     * Returns null when weatherStr is empty. It returns a bean with error set to 1 when meta is
     * missing, the status is not 1000, or any step below throws. Otherwise it returns a filled
     * bean stamped with the current time. rainStr is optional and only adds the
     * minute-precipitation data.
     */
    private static WeathersBean parseWeather(String weatherStr, String rainStr) {
        if(TextUtils.isEmpty(weatherStr)){
            return null;
        }
        WeathersBean weathersBean = new WeathersBean();
        try {
            JSONObject mainObject = new JSONObject(weatherStr);

            JSONObject metaObject = mainObject.optJSONObject("meta");
            if (metaObject == null) {
                weathersBean.error = 1;
                return weathersBean;
            }
            // The default of 0 makes a missing status count as a failure; only exactly 1000 is
            // accepted.
            if (metaObject.optInt("status", 0) != 1000) {
                weathersBean.error = 1;
                return weathersBean;
            }

            weathersBean.city = metaObject.optString("city", "");
            weathersBean.share_url = metaObject.optString("html_url", "");
            weathersBean.post_id = metaObject.optString("post_id", "");
            // optInt without a default yields 0 when the key is absent, so missing counts read as
            // zero.
            weathersBean.post_count = metaObject.optInt("post_count");
            weathersBean.desc = metaObject.optString("desc", "");
            weathersBean.circle_count = metaObject.optInt("circle_count");
            weathersBean.wcity = metaObject.optString("wcity");
            weathersBean.upper = metaObject.optString("upper", "");

            // Every observe field is optional; when the object is missing, the current-conditions
            // fields keep the bean's defaults.
            JSONObject observeObject = mainObject.optJSONObject("observe");
            if (observeObject != null) {
                weathersBean.wendu = observeObject.optString("temp", "");
                weathersBean.fengli = observeObject.optString("wp", "");
                weathersBean.shidu = observeObject.optString("shidu", "");
                weathersBean.tigan = observeObject.optString("tigan", "");
                weathersBean.fengxiang = observeObject.optString("wd", "");
                weathersBean.observeType = observeObject.optString("wthr", "");
                // A missing weather type code becomes 0, the same default the daily day and night
                // icons use.
                weathersBean.observeIcon = observeObject.optInt("type", 0);

                JSONObject bgPicObject = observeObject.optJSONObject("day");
                if (bgPicObject != null) {
                    weathersBean.dayBgPic = bgPicObject.optString("bgPic");
                    weathersBean.daySmPic = bgPicObject.optString("smPic");
                }
                bgPicObject = observeObject.optJSONObject("night");
                if (bgPicObject != null) {
                    weathersBean.nightBgPic = bgPicObject.optString("bgPic");
                    weathersBean.nightSmPic = bgPicObject.optString("smPic");
                }
            }

            JSONObject sourceObject = mainObject.optJSONObject("source");
            if (sourceObject != null) {
                weathersBean.source_title = sourceObject.optString("title", "");
                weathersBean.source_icon = sourceObject.optString("icon", "");
                weathersBean.source_url = sourceObject.optString("link", "");
            }
            // size stays 0 when forecast15 is absent, so the loop is skipped and weatherArray is
            // never dereferenced while null.
            int size = 0;
            JSONArray weatherArray = mainObject.optJSONArray("forecast15");
            if (weatherArray != null) {
                size = weatherArray.length();
            }

            for (int k = 0; k < size; k++) {
                WeatherBean weatherBean = new WeatherBean();

                JSONObject weathersItem = weatherArray.getJSONObject(k);
                weatherBean.date = weathersItem.optString("date", "");
                weatherBean.high = weathersItem.optString("high", "");
                weatherBean.low = weathersItem.optString("low", "");
                weatherBean.sunrise = weathersItem.optString("sunrise", "");
                weatherBean.sunset = weathersItem.optString("sunset", "");
                // aqi is assigned only when the key exists, so an absent value keeps WeatherBean's
                // own default instead of becoming an empty string.
                if (weathersItem.has("aqi"))
                    weatherBean.aqi = weathersItem.optString("aqi");
                weatherBean.forecastUrl = weathersItem.optString("forecastUrl");
                weatherBean.forecastAirUrl = weathersItem.optString("forecastAirUrl");
                JSONObject dayItem = weathersItem.optJSONObject("day");
                if (dayItem != null) {
                    weatherBean.daytype = dayItem.optString("wthr", "");
                    weatherBean.dayfx = dayItem.optString("wd", "");
                    weatherBean.dayfl = dayItem.optString("wp", "");
                    weatherBean.dayicon = dayItem.optInt("type", 0);
                    weatherBean.dayBgPic = dayItem.optString("bgPic");
                    weatherBean.daySmPic = dayItem.optString("smPic");
                    weatherBean.dayNotice = dayItem.optString("notice");
                }
                JSONObject nightItem = weathersItem.optJSONObject("night");
                if (nightItem != null) {
                    weatherBean.nighttype = nightItem.optString("wthr", "");
                    weatherBean.nightfx = nightItem.optString("wd", "");
                    weatherBean.nightfl = nightItem.optString("wp", "");
                    weatherBean.nighticon = nightItem.optInt("type", 0);
                    weatherBean.nightBgPic = nightItem.optString("bgPic");
                    weatherBean.nightSmPic = nightItem.optString("smPic");
                    weatherBean.nightNotice = nightItem.optString("notice");
                }

                weathersBean.weatherList.add(weatherBean);
            }

            // forecast40 entries are read field for field like forecast15 but go into
            // weatherAllList, the longer-range list.
            JSONArray weatherArrays = mainObject.optJSONArray("forecast40");
            if (weatherArrays != null && weatherArrays.length() > 0) {
                int sizes = weatherArrays.length();
                for (int k = 0; k < sizes; k++) {
                    WeatherBean weatherBean = new WeatherBean();
                    JSONObject weathersItem = weatherArrays.getJSONObject(k);
                    weatherBean.date = weathersItem.optString("date", "");
                    weatherBean.high = weathersItem.optString("high", "");
                    weatherBean.low = weathersItem.optString("low", "");
                    weatherBean.sunrise = weathersItem.optString("sunrise", "");
                    weatherBean.sunset = weathersItem.optString("sunset", "");
                    if (weathersItem.has("aqi"))
                        weatherBean.aqi = weathersItem.optString("aqi");
                    weatherBean.forecastUrl = weathersItem.optString("forecastUrl");
                    weatherBean.forecastAirUrl = weathersItem.optString("forecastAirUrl");
                    JSONObject dayItem = weathersItem.optJSONObject("day");
                    if (dayItem != null) {
                        weatherBean.daytype = dayItem.optString("wthr", "");
                        weatherBean.dayfx = dayItem.optString("wd", "");
                        weatherBean.dayfl = dayItem.optString("wp", "");
                        weatherBean.dayicon = dayItem.optInt("type", 0);
                        weatherBean.dayBgPic = dayItem.optString("bgPic");
                        weatherBean.daySmPic = dayItem.optString("smPic");
                        weatherBean.dayNotice = dayItem.optString("notice");
                    }
                    JSONObject nightItem = weathersItem.optJSONObject("night");
                    if (nightItem != null) {
                        weatherBean.nighttype = nightItem.optString("wthr", "");
                        weatherBean.nightfx = nightItem.optString("wd", "");
                        weatherBean.nightfl = nightItem.optString("wp", "");
                        weatherBean.nighticon = nightItem.optInt("type", 0);
                        weatherBean.nightBgPic = nightItem.optString("bgPic");
                        weatherBean.nightSmPic = nightItem.optString("smPic");
                        weatherBean.nightNotice = nightItem.optString("notice");
                    }
                    weathersBean.weatherAllList.add(weatherBean);
                }
            } else {
                // With no forecast40 data, weatherAllList becomes the same list object as
                // weatherList, so a later change to either list shows in both.
                weathersBean.weatherAllList = weathersBean.weatherList;
            }


            // Life indexes are read in order. An absent array leaves zhishuList with whatever the
            // bean starts with.
            int zhishusize = 0;
            JSONArray zhishuArray = mainObject.optJSONArray("indexes");
            if (zhishuArray != null) {
                zhishusize = zhishuArray.length();
            }
            for (int m = 0; m < zhishusize; m++) {
                ZhishuBean zhishubean = new ZhishuBean();
                JSONObject zhishuItem = zhishuArray.getJSONObject(m);
                zhishubean.name = zhishuItem.optString("name", "");
                zhishubean.value = zhishuItem.optString("value", "");
                zhishubean.detail = zhishuItem.optString("desc", "");
                zhishubean.link = zhishuItem.optString("link", "");
                zhishubean.valueV2 = zhishuItem.optString("valueV2", "");
                zhishubean.ext = zhishuItem.optString("ext");
                // ext is kept raw on the bean and also parsed for icon and statsKey. A non-empty
                // ext that is not a JSON object throws here, which abandons the whole parse and
                // marks the bean as an error.
                String ext = zhishuItem.optString("ext");
                if (!TextUtils.isEmpty(ext)) {
                    JSONObject extJson = new JSONObject(ext);
                    zhishubean.icon = extJson.optString("icon");
                    zhishubean.statsKey = extJson.optString("statsKey");
                }

                weathersBean.zhishuList.add(zhishubean);
            }


            // Air-quality data sits under the key evn. When it is absent, environment keeps the
            // bean's default.
            JSONObject environmentItem = mainObject.optJSONObject("evn");
            if (environmentItem != null) {
                WeatherEnvironmentBean environmentBean = new WeatherEnvironmentBean();
                environmentBean.aqi = environmentItem.optString("aqi", "");
                environmentBean.MajorPollutants = environmentItem.optString("mp", "");
                environmentBean.pm25 = environmentItem.optString("pm25", "");
                environmentBean.pm10 = environmentItem.optString("pm10", "");
                environmentBean.o3 = environmentItem.optString("o3", "");
                environmentBean.so2 = environmentItem.optString("so2", "");
                environmentBean.no2 = environmentItem.optString("no2", "");
                environmentBean.suggest = environmentItem.optString("suggest", "");
                environmentBean.time = environmentItem.optString("time", "");
                environmentBean.quality = environmentItem.optString("quality");
                environmentBean.co = environmentItem.optString("co");
                weathersBean.environment = environmentBean;
            }

            JSONObject anomalyItem = mainObject.optJSONObject("anomaly");
            if (anomalyItem != null) {
                // The anomaly object is converted back to text and mapped by Gson instead of field
                // by field.
                weathersBean.weatherAnomalyBean = GsonUtils.fromJsonGeneric(anomalyItem.toString(), WeatherAnomalyBean.class);
            }

            JSONObject alarmItem = mainObject.optJSONObject("alarm");
            if (alarmItem != null) {
                // The single alarm object leaves type at WeatherAlarmBean's default, while entries
                // from the alarms array below get type 1, which tells the two sources apart.
                WeatherAlarmBean alarmBean = new WeatherAlarmBean();
                alarmBean.alarmType = alarmItem.optString("type", "");
                alarmBean.alarmDegree = alarmItem.optString("degree", "");
                alarmBean.alarmText = alarmItem.optString("desc", "");
                alarmBean.detail = alarmItem.optString("details", "");
                alarmBean.cityName = alarmItem.optString("location", "");
                alarmBean.desc = alarmItem.optString("desc", "");
                alarmBean.imgUrl = alarmItem.optString("icon", "");
                alarmBean.time = alarmItem.optString("pub_time", "");
                alarmBean.icon_big = alarmItem.optString("icon_big", "");
                weathersBean.alarmBean = alarmBean;
            }

            JSONArray weatherAlarmArray = mainObject.optJSONArray("alarms");
            // alarmList is always replaced with a new list here, so a bean that gets this far has
            // an empty list rather than null when there are no alarms.
            weathersBean.alarmList = new ArrayList<>();
            if (weatherAlarmArray != null && weatherAlarmArray.length() > 0) {
                int len = weatherAlarmArray.length();
                for (int k = 0; k < len; k++) {
                    // optJSONObject returns null for entries that are not objects, so those
                    // entries are skipped instead of failing the parse.
                    JSONObject alarmsItem = weatherAlarmArray.optJSONObject(k);
                    if (alarmsItem != null) {
                        WeatherAlarmBean alarmBean = new WeatherAlarmBean();
                        alarmBean.type = 1;
                        alarmBean.alarmType = alarmsItem.optString("type", "");
                        alarmBean.alarmDegree = alarmsItem.optString("degree", "");
                        alarmBean.alarmText = alarmsItem.optString("desc", "");
                        alarmBean.detail = alarmsItem.optString("details", "");
                        alarmBean.cityName = alarmsItem.optString("location", "");
                        alarmBean.desc = alarmsItem.optString("desc", "");
                        alarmBean.imgUrl = alarmsItem.optString("icon", "");
                        alarmBean.time = alarmsItem.optString("pub_time", "");
                        alarmBean.icon_big = alarmsItem.optString("icon_big", "");
                        weathersBean.alarmList.add(alarmBean);
                    }
                }
            }

            int hourSize = 0;
            JSONArray hourArray = mainObject.optJSONArray("hourfc");
            if (hourArray != null) {
                hourSize = hourArray.length();
            }
            for (int n = 0; n < hourSize; n++) {
                WeatherHourBean weatherHourBean = new WeatherHourBean();
                JSONObject hourItem = hourArray.getJSONObject(n);
                weatherHourBean.time = hourItem.optString("time", "");
                weatherHourBean.wthr = hourItem.optString("wthr", "");
                weatherHourBean.shidu = hourItem.optString("shidu", "");
                weatherHourBean.wp = hourItem.optString("wp", "");
                weatherHourBean.wd = hourItem.optString("wd", "");
                // An hour with no type code gets 14 as its default.
                weatherHourBean.type = hourItem.optInt("type", 14);
                weatherHourBean.type_desc = hourItem.optString("type_desc");
                weatherHourBean.hourfcUrl = hourItem.optString("hourfcUrl");
                // Hours without cma still get an empty WeatherEnvironmentBean, so cma is set on
                // every parsed hour.
                if (hourItem.has("cma")) {
                    WeatherEnvironmentBean cma = new WeatherEnvironmentBean();
                    cma.cma2WeatherEnvironmentBean(hourItem.optJSONObject("cma").toString());
                    weatherHourBean.cma = cma;
                } else {
                    weatherHourBean.cma = new WeatherEnvironmentBean();
                }
                weathersBean.hourBeansList.add(weatherHourBean);
            }

            int xianhaoSize = 0;
            JSONArray xianhaoArray = mainObject.optJSONArray("xianhao");
            if (xianhaoArray != null) {
                xianhaoSize = xianhaoArray.length();
            }
            for (int n = 0; n < xianhaoSize; n++) {
                WeatherXianHaoBean xianhaoBean = new WeatherXianHaoBean();
                // Each xianhao entry is taken as a string and decoded by the bean itself.
                xianhaoBean.stringToBean(xianhaoArray.getString(n));
                weathersBean.xianHaoBeansList.add(xianhaoBean);
            }

            JSONObject weatherUrls = mainObject.optJSONObject("weatherUrls");
            if (weatherUrls != null) {
                WeatherUrls bean = new WeatherUrls();
                bean.w_life_index_more = weatherUrls.optString("w_life_index_more");
                bean.w_forecast_90 = weatherUrls.optString("w_forecast_90");
                bean.w_gradual_hour = weatherUrls.optString("w_gradual_hour");
                weathersBean.weatherUrls = bean;
            }

            // moonList and moonMap are created only when phases are present; otherwise they keep
            // the bean's defaults. The map is keyed by date, so when two phases share a date both
            // stay in the list but the later one wins in the map.
            JSONArray phases = mainObject.optJSONArray("moon_phases");
            if (phases != null && phases.length() > 0) {
                weathersBean.moonList = new ArrayList<>();
                weathersBean.moonMap = new HashMap<>();
                for (int i = 0; i < phases.length(); i++) {
                    WeatherMoonBean moonPhases = new WeatherMoonBean();
                    moonPhases.stringToBean(phases.getString(i));
                    weathersBean.moonList.add(moonPhases);
                    if (!StringUtils.isEmptyOrNull(moonPhases.date))
                        weathersBean.moonMap.put(moonPhases.date, moonPhases);
                }
            }



            // Rain data is parsed on its own with Gson. A null result leaves weatherMinuteBean
            // unchanged and does not mark the bean as an error.
            if (!StringUtils.isEmptyOrNull(rainStr)) {
                WeatherRainBean bean = (WeatherRainBean) GsonUtils.fromJson(rainStr, WeatherRainBean.class);
                if (bean != null)
                    weathersBean.weatherMinuteBean = bean.data;
            }


        } catch (Exception e) {
            // Any exception above ends parsing here with error set, and updatetime is not stamped.
            AppLog.error(e.getMessage());
            weathersBean.error = 1;
            return weathersBean;
        }

        // updatetime is set only on this success path; getWeather later compares it against the
        // update interval to decide whether to refresh.
        weathersBean.updatetime = System.currentTimeMillis();

        return weathersBean;
    }

    /**
     * Wraps requestWeather so that a failed request yields null, and records the poll time only
     * for a successful bean.
     */
    public static WeathersBean fetchWeather(Context context, String cityId, String cityKey) throws Exception{
        WeathersBean weathersBean = null;
        try {
            // If the request throws, null is returned instead of propagating the exception.
            weathersBean = requestWeather(context, cityId, cityKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A bean that carries an error does not update the poll time, although it is still
        // returned to the caller.
        if (weathersBean != null && weathersBean.error == 0) {
            CalendarSettings.getInstance(context).setPollTime(System.currentTimeMillis());
        }
        return weathersBean;
    }

    /**
     * Sends two requests one after the other on the calling thread, parses them together and
     * caches the result. The bean created first only matters if parseWeather were not reached,
     * because it is replaced below.
     */
    private static WeathersBean requestWeather(Context context, String cityId, String cityKey) throws Exception{
        WeathersBean weathersBean = new WeathersBean();
        weathersBean.setCacheKey(cityKey);
        HttpManager httpManager = HttpManager.getInstance();

        Hashtable<String, String> weatherParams = new Hashtable<>();
        weatherParams.put("app_key", "YOUR_APP_KEY");
        weatherParams.put("citykey", cityKey);
        // The date parameter is today's date in the device's default time zone, written as eight
        // digits: year, month, day.
        weatherParams.put("date", new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis())));
        String weatherJson = httpManager.postParams("https://api.weather.example/api/sign/weather", weatherParams);

        // The same table is cleared and reused, so the second request carries only city_key and
        // none of the first request's fields.
        weatherParams.clear();
        weatherParams.put("city_key", cityKey);
        String rainStr = httpManager.postParams("https://api.weather.example/api/sign/weather/minute_precipication", weatherParams);


        // parseWeather builds a new bean, discarding the one made above, so the cache key has to
        // be set again before saving.
        weathersBean = parseWeather(weatherJson, rainStr);
        // The null check covers an empty forecast body. A bean with an error or with no city name
        // is returned but never written to the cache.
        if (weathersBean != null && weathersBean.error != 1 && !TextUtils.isEmpty(weathersBean.city)) {
            weathersBean.setCacheKey(cityKey);
            // The current time saved with the row is what getCachedWeather later reads back as
            // cacheModifyTime.
            CalendarDbManager.getInstance(context).saveWeatherCache(cityKey, cityId, weathersBean.beanToString(), System.currentTimeMillis());
        }

        return weathersBean;
    }

}
