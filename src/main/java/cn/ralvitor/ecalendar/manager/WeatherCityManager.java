/*
 * Keeps an in-memory list of cached weather cities and a parallel list of their parsed forecasts,
 * both loaded from the weather cache table, plus the index of the city currently shown. Index i in
 * cities and in weathers always refers to the same city, so loading and removal change both lists
 * together. Selecting or deleting a city writes the chosen city back to CalendarSettings and
 * notifies views by broadcast. The single instance is created lazily, and every getInstance call
 * recomputes the current index from the city key stored in settings.
 */
package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.CityBean;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.tools.weather.WeatherFragment;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 城市天气管理器
 *
 */
public class WeatherCityManager {
    /**当前显示城市的索引*/
    private int currentIndex = -1;
    /**
     * cities and weathers are parallel lists, index for index; cityIds is filled only by
     * loadCityIds and is not aligned with them.
     */
    private ArrayList<CityBean> cities = new ArrayList<CityBean>();
    private ArrayList<WeathersBean> weathers = new ArrayList<WeathersBean>();
    private ArrayList<String> cityIds = new ArrayList<String>();
    private Context context;
    private static WeatherCityManager instance;
    private CalendarSettings settings;
    public boolean needsRefresh = false;
    public int selectedIndex = -1;
    public ArrayList<Integer> idList = new ArrayList<Integer>();
    public int count = 0;

    public String lastCity = "";

    private WeatherCityManager(Context context){
        this.context = context;
        settings = CalendarSettings.getInstance(context);
        loadCities();
    }

    /**
     * Not synchronized, and the context from the first call is the one kept. currentIndex is
     * recomputed on every call and becomes -1 when the stored key matches no loaded city.
     */
    public static WeatherCityManager getInstance(Context context){
        if(null == instance){
            instance = new WeatherCityManager(context);
        }
        instance.currentIndex = instance.findCityIndex(instance.settings.getCityKey1());
        return instance;
    }

    /**
     * Rebuilds both lists from the cache table: column 1 key, 2 city name, 3 serialized forecast,
     * 4 update time. The optional location column marks the located city only when the table has
     * it.
     */
    public void loadCities(){
        if(weathers.size() > 0){
            weathers.clear();
        }
        if(cities.size() > 0){
            cities.clear();
        }
        Cursor cursor = CalendarDbManager.getInstance(context).queryWeatherCacheAll();
        if(cursor != null){
            if(cursor.moveToFirst()){
                // The hour is read once per load, so every city in one pass gets the same day or
                // night choice for weather_type.
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                do{
                    CityBean cityBean = new CityBean();
                    cityBean.city = cursor.getString(2);
                    cityBean.cityKey = cursor.getString(1);
                    cityBean.updatetime = cursor.getLong(4);
                    int locationIndex = cursor.getColumnIndex("location");
                    if(locationIndex != -1){
                        cityBean.isLocation = cursor.getInt(locationIndex) == 1 ? true : false;
                    }
                    WeathersBean weather = new WeathersBean();
                    weather.stringToBean(cursor.getString(3));
                    weather.city = cityBean.city;
                    weather.CacheKey = cityBean.cityKey;
                    weather.updatetime = cityBean.updatetime;
                    if(weather != null){
                        // Summary fields are filled only when today's position lies inside the
                        // forecast list. Otherwise the city keeps its default fields but is still
                        // added, which keeps the two lists aligned.
                        int index = weather.getTodayPosition();
                        if(index < weather.weatherList.size()){
                            WeatherBean today = weather.weatherList.get(index);
                            boolean isDay = CommonUtils.isDaytime(today);
                            // Prefers the observed type when present. Otherwise it asks
                            // CommonUtils.isDaytime about today's entry, unlike weather_type
                            // below, which uses the clock hour.
                            cityBean.weather_current_type = !TextUtils.isEmpty(weather.observeType) ? weather.observeType : (isDay ? today.daytype : today.nighttype);
                            cityBean.weather_type = hour < 18 ? today.daytype : today.nighttype;//18点前取白天天气，否则取夜间天气
                            cityBean.high_temp = today.high;
                            cityBean.low_temp = today.low;
                            cityBean.dayicon = today.dayicon;
                            cityBean.nighticon = today.nighticon;
                        }
                    }
                    weathers.add(weather);
                    cities.add(cityBean);
                }while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Removes the entry at index from both lists and adjusts the selection. Deleting the shown
     * city moves selection to 0, and deleting one before it shifts the selection down, e.g. shown
     * 3, remove 1 gives 2. With no selection, the removed index counts as the shown one, so the
     * selection also becomes 0. The new current city is saved unless the list is now empty, and a
     * delete broadcast (type 0) always follows.
     */
    public void removeCity(int index){
        if(currentIndex == -1){
            currentIndex = index;
        }
        cities.remove(index);
        weathers.remove(index);
        if(index == currentIndex){
            //删除当前显示城市时，则显示第一个
            currentIndex = 0;
        }else if (currentIndex > index) {
            //删除选取城市之前的城市，选中城市索引减1
            --currentIndex;
        }
        if(!cities.isEmpty()){
            CityBean cityBean = cities.get(currentIndex);
            settings.setCityInfo(cityBean.city, cityBean.cityKey);
        }
        sendPositionBroadcast(index, 0);
    }

    /**
     * 因城市变化引起的城市个数变化，发送广播通知view更改
     * @param position 被操作的位置
     * @param opType 操作类型，0删除
     */
    public void sendPositionBroadcast(int position, int opType){
        Intent intent = new Intent(WeatherFragment.cityNumChangedAction);
        intent.putExtra("type", opType);
        intent.putExtra("position", position);
        BroadcastUtils.sendBroadcast(context, intent);
    }

    /**
     * Reparses the cached row for key into the existing beans at the same index, updating them in
     * place, and ignores unknown keys. Unlike loadCities, it leaves updatetime, isLocation and
     * weather_current_type unchanged.
     */
    public void refreshCity(String key){
        int index = findCityIndex(key);
        if(index < 0){
            return;
        }
        Cursor cursor = CalendarDbManager.getInstance(context).queryWeatherCache(key);
        if(cursor != null){
            if(cursor.moveToFirst()){
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                do{
                    // If the query returns several rows, each one overwrites the same entry, so
                    // the last row wins.
                    CityBean cityBean = cities.get(index);
                    cityBean.city = cursor.getString(2);
                    cityBean.cityKey = cursor.getString(1);
                    WeathersBean weather = weathers.get(index);
                    weather.stringToBean(cursor.getString(3));
                    weather.city = cityBean.city;
                    weather.CacheKey = cityBean.cityKey;
                    if(weather != null){
                        int todayIndex = weather.getTodayPosition();
                        if(todayIndex < weather.weatherList.size()){
                            WeatherBean today = weather.weatherList.get(todayIndex);
                            cityBean.weather_type = hour < 18 ? today.daytype : today.nighttype;
                            cityBean.high_temp = today.high;
                            cityBean.low_temp = today.low;
                            cityBean.dayicon = today.dayicon;
                            cityBean.nighticon = today.nighticon;
                        }
                    }
                }while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Matches by cityKey and returns -1 when no city matches.
     */
    public int findCityIndex(String key){
        int index = -1;
        if(cities == null || cities.size() == 0){
            return index;
        }
        int len = cities.size();
        for (index = 0; index < len; index++) {
            CityBean cityBean = cities.get(index);
            if (cityBean.cityKey.equals(key)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Replaces cityIds with the IdKey column of every weather key row.
     */
    public void loadCityIds(){
        if(cityIds.size() > 0){
            cityIds.clear();
        }
        Cursor cursor = CalendarDbManager.getInstance(context).queryWeatherKeys();
        if(cursor != null){
            if(cursor.moveToFirst()){
                do{
                    cityIds.add(cursor.getString(cursor.getColumnIndex("IdKey")));
                }while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * currentIndex is set even for an out-of-range position. Settings and the update broadcast
     * change only for a valid position whose key differs from the stored one, so reselecting the
     * same city sends nothing.
     */
    public void selectCity(int position){
        currentIndex = position;
        if(position >= 0 && position < cities.size()){
            CityBean bean = cities.get(position);
            if(!settings.getCityKey1().equals(bean.cityKey)){
                BroadcastUtils.sendBroadcastAction(context,"cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE");
                settings.setCityInfo(bean.city, bean.cityKey);
            }
        }
    }


    /**
     * These getters return the live lists, not copies, so any change a caller makes alters this
     * manager's state.
     */
    public ArrayList<CityBean> getCities() {
        return cities;
    }

    public ArrayList<String> getCityIds() {
        return cityIds;
    }

    public ArrayList<WeathersBean> getWeathers() {
        return weathers;
    }

}
