/*
 * Holds one ad bean per weather ad slot key in a static map. The map is built lazily on the first
 * getAdBean call and dropped by clearAdCache, so the next lookup rebuilds it. Each slot's JSON is
 * fetched through PeacockManager and parsed, and only the first bean is kept. Outside the overseas
 * build, seven more slots are loaded.
 */
package cn.ralvitor.ecalendar.tools.weather;

import cn.ralvitor.ecalendar.bean.AdDex24Bean;
import cn.ralvitor.ecalendar.bean.AdDex24ListBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.util.StringUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.psea.sdk.PeacockManager;

import java.util.HashMap;

/**
 * 天气广告缓存类
 **/
public class WeatherAdCache {

	private static HashMap<String, AdDex24Bean> adCache;

	public static AdDex24Bean getAdBean(String key) {
		// Reloads only when the map is null. A built but empty map returns null without retrying
		// until clearAdCache runs.
		if (adCache == null) {
			initAdCache();
		}
		if (adCache == null || adCache.isEmpty()) {
			return null;
		}
		return adCache.get(key);
	}

	public static void clearAdCache() {
		if (adCache != null) {
			adCache.clear();
			adCache = null;
		}
	}

	/**
	 * 加载广告数据
	 * 
	 * @param peacockManager
	 *            广告manager
	 * @param dataSource
	 *            广告来源
	 * @param key
	 *            广告key
	 */
	private static void loadAd(PeacockManager peacockManager, int dataSource, String key) {
		String ad = peacockManager.getCommonADJSONData(ApplicationManager.appContext, dataSource, key);
		// An empty or null response leaves the key absent, so getAdBean returns null for it.
		if (StringUtils.isEmptyOrNull(ad)) {
			return;
		}

		AdDex24ListBean list = AdDex24ListBean.parseData(ad,
				CalendarPreferences.getInstance(ApplicationManager.appContext));
		if (list != null && list.adDex24Beans != null && !list.adDex24Beans.isEmpty()) {
			// loadAd is only called from initAdCache, after the map has been created.
			adCache.put(key, list.adDex24Beans.get(0));
		}
	}

	/**
	 * Always replaces the map, discarding earlier entries. Slots use data source 70, except
	 * weather_banner, which uses 29.
	 */
	public static HashMap<String, AdDex24Bean> initAdCache() {
		adCache = new HashMap<>();
		adCache.clear();

		PeacockManager peacockManagerIcon = PeacockManager.getInstance(ApplicationManager.appContext,
				AppConstants.exitPageDir);
		loadAd(peacockManagerIcon, 70, "weather_header_icon");
		loadAd(peacockManagerIcon, 70, "weather_right_icon");
		loadAd(peacockManagerIcon, 70, "weather_right_banner");
		// 左右小icon位
		loadAd(peacockManagerIcon, 70, "weather_small_icon_right");
		loadAd(peacockManagerIcon, 70, "weather_small_icon_left");
		// 海外版本不加载以下广告位
		if (!CommonUtils.isOverseas()) {
			loadAd(peacockManagerIcon, 70, "weather_24_hour");
			loadAd(peacockManagerIcon, 70, "weather_15_day");
			loadAd(peacockManagerIcon, 70, "weather_sunrise_sunset");
			loadAd(peacockManagerIcon, 29, "weather_banner");
			loadAd(peacockManagerIcon, 70, "weather_rainfall");
			loadAd(peacockManagerIcon, 70, "weather_alarm");
			loadAd(peacockManagerIcon, 70, "weather_anomaly");
		}

		return adCache;
	}
}
