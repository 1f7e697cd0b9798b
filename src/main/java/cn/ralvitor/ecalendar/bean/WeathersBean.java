/*
 * Holds one city's weather snapshot and moves it to and from a JSON string. The snapshot has
 * current readings plus lists of daily, weatherAllList, hourly, xianhao, index, alarm and moon
 * entries. beanToString writes each nested bean through that bean's own serializer and stores the
 * result as a string element. stringToBean reads the same keys back with getString and hands each
 * string to a fresh bean, so the key names in the two methods must stay in step. The position
 * lookups build a date string and compare it with each entry's date after
 * CommonUtils.normalizeDate, and each lookup returns its own value when nothing matches.
 */
package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.weather.WeatherAnomalyBean;
import cn.ralvitor.ecalendar.bean.weather.WeatherMinuteBean;
import cn.ralvitor.ecalendar.bean.weather.WeatherMoonBean;
import cn.ralvitor.ecalendar.bean.weather.WeatherRainBean;
import cn.ralvitor.ecalendar.bean.weather.WeatherUrls;
import cn.ralvitor.ecalendar.common.DateUtils;
import cn.ralvitor.ecalendar.common.util.GsonUtils;
import cn.ralvitor.ecalendar.common.util.StringUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;


import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeathersBean {
	/**
	 * Not written by beanToString or read by stringToBean; it changes only through setCacheKey or
	 * direct assignment.
	 */
	public String CacheKey = "";
	/**
	 * Neither serialized nor restored, so it keeps its value across a stringToBean call.
	 */
	public int error = 0;// 返回状态
	public String city = "";// city
	public String time = "";// 更新日期时间
	/**当前温度**/
	public String wendu = "";// 当前气温 37
	public String fengli = "";
	public String shidu = "";// 湿度 69
	public String fengxiang = "";// 当前风向
	public String tigan = "";
	public String upper = "";
	public String dayBgPic = "";
	public String daySmPic = "";
	public String nightBgPic = "";
	public String nightSmPic = "";
	public int observeIcon = 0;
	public String observeType = "";
	public long updatetime = 0;
	
	public String source_title = "";
	public String source_url = "";
	public String share_url = "";
	public String source_icon = "";
	public String post_id = "";
	public int post_count = 0;
	public String desc = "";
	public int circle_count;
	public String wcity = "";

	public ArrayList<WeatherBean> weatherList = new ArrayList<>();// 未来多天的天气
	public ArrayList<ZhishuBean> zhishuList = new ArrayList<>();// 未来多天的天气指数
	public ArrayList<WeatherHourBean> hourBeansList = new ArrayList<>();// 未来24小时
	public ArrayList<WeatherXianHaoBean> xianHaoBeansList = new ArrayList<>();// 天气线
	/**
	 * After stringToBean finds no "weathersall" array, this field is the same list object as
	 * weatherList, so a change to one shows in the other.
	 */
	public ArrayList<WeatherBean> weatherAllList = new ArrayList<>(); // 40天的天气
	public ArrayList<WeatherMoonBean> moonList = new ArrayList<>(); // 月相信息集合
	/**
	 * Set by stringToBean to the first moon entry whose isToday() is true; null when none is.
	 */
	public WeatherMoonBean todayMoonBean; //今天的月相信息
	/**
	 * Keyed by each moon entry's raw date string. Entries with an empty or null date are left out,
	 * and a later entry with the same date replaces an earlier one.
	 */
	public HashMap<String, WeatherMoonBean> moonMap = new HashMap<>();//月相对象集合Map
	public ArrayList<WeatherAlarmBean> alarmList = new ArrayList<>();
	public WeatherAlarmBean alarmBean = null;//通用预警
	public WeatherEnvironmentBean environment = null;//通用环境
	public WeatherMinuteBean weatherMinuteBean;//分钟级降雨
	public WeatherAnomalyBean weatherAnomalyBean;//天气异常
	/**
	 * Like error, this is neither written by beanToString nor restored by stringToBean.
	 */
	public long cacheModifyTime = 0;
	public WeatherUrls weatherUrls = new WeatherUrls();
	
	/**
	 * 获取温度的显示内容（如果温度不存在就显示"--/--˚C"）
	 */
	public static String getTemperatureRangeText(String temHigh, String temLow){
		// Each side falls back to "--" on null or empty input, e.g. ("30", "") gives "30/--˚C" and
		// ("30", "20") gives "30/20˚C".
		StringBuilder builder = new StringBuilder();
		if(!TextUtils.isEmpty(temHigh)){
			builder.append(temHigh).append("/");
		}else{
			builder.append("--/");
		}
		if(!TextUtils.isEmpty(temLow)){
			builder.append(temLow).append("˚C");
		}else{
			builder.append("--˚C");
		}
		return builder.toString();
	}
	
	/**
	 * Same fallback rules as getTemperatureRangeText, but puts a degree sign after each value and
	 * no C: ("30", "20") gives "30˚/20˚" and (null, null) gives "--˚/--˚".
	 */
	public static String getTemperatureRangeTextNew(String temHigh, String temLow){
		StringBuilder builder = new StringBuilder();
		if(!TextUtils.isEmpty(temHigh)){
			builder.append(temHigh).append("˚/");
		}else{
			builder.append("--˚/");
		}
		if(!TextUtils.isEmpty(temLow)){
			builder.append(temLow).append("˚");
		}else{
			builder.append("--˚");
		}
		return builder.toString();
	}
	
	/**
	 * Returns the index of the first entry in weatherList that matches today, or 0 when nothing
	 * matches or the list is empty, so a miss looks the same as a match at the first entry.
	 */
	public int getTodayPosition() {
		int ret = 0;

		Calendar calendar = Calendar.getInstance();
		// The year plus month and day padded with CommonUtils.formatTwoDigits. It must match what
		// normalizeDate produces for the bean dates. Calendar months start at 0, hence the +1.
		String dateString = String.valueOf(calendar.get(Calendar.YEAR)) + CommonUtils.formatTwoDigits(calendar.get(Calendar.MONTH) + 1)
				+ CommonUtils.formatTwoDigits(calendar.get(Calendar.DAY_OF_MONTH));

		int size = weatherList.size();
		for (int i = 0; i < size; i++) {
			WeatherBean weather = weatherList.get(i);
			if (CommonUtils.normalizeDate(weather.date).equals(dateString)) {
				ret = i;
				break;
			}
		}

		return ret;
	}
	
	/**
	 * Searches xianHaoBeansList for today's date the same way getTodayPosition searches
	 * weatherList, but returns -1 when nothing matches.
	 */
	public int getTodayXianhaoPosition() {
		int ret = -1;

		ArrayList<WeatherXianHaoBean> xianhaoList = xianHaoBeansList;

		Calendar calendar = Calendar.getInstance();
		String dateString = String.valueOf(calendar.get(Calendar.YEAR)) + CommonUtils.formatTwoDigits(calendar.get(Calendar.MONTH) + 1)
				+ CommonUtils.formatTwoDigits(calendar.get(Calendar.DAY_OF_MONTH));

		int size = xianhaoList.size();
		for (int i = 0; i < size; i++) {
			WeatherXianHaoBean xianhao = xianhaoList.get(i);
			if (CommonUtils.normalizeDate(xianhao.f_date).equals(dateString)) {
				ret = i;
				break;
			}
		}

		return ret;
	}
	
	/**
	 * 找不到对应日期时返回列表长度
	 */
	public int getFixeddayPosition(int year, int month, int day) {
		ArrayList<WeatherBean> list = this.weatherList;

		// month is expected as 1 to 12, the same form getTodayPosition builds after adding 1,
		// because the string is compared as is with the normalized bean date; e.g. (year, 3, 7)
		// gives the year followed by "03" and "07".
		String dateString = String.valueOf(year) + CommonUtils.formatTwoDigits(month) + CommonUtils.formatTwoDigits(day);

		int size = list.size();
		int ret = size;
		for (int i = 0; i < size; i++) {
			WeatherBean weather = list.get(i);
			if (CommonUtils.normalizeDate(weather.date).equals(dateString)) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	/**
	 * 找不到对应日期时返回列表长度
	 */
	public int getFixed40Position(int year, int month, int day) {
		// Same search as getFixeddayPosition but over weatherAllList, which may be the very same
		// list as weatherList after stringToBean.
		ArrayList<WeatherBean> list = this.weatherAllList;

		String dateString = String.valueOf(year) + CommonUtils.formatTwoDigits(month) + CommonUtils.formatTwoDigits(day);

		int size = list.size();
		int ret = size;
		for (int i = 0; i < size; i++) {
			WeatherBean weather = list.get(i);
			if (CommonUtils.normalizeDate(weather.date).equals(dateString)) {
				ret = i;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Returns -1 on a miss, unlike getFixeddayPosition, which returns the list size.
	 */
	public int getFixeddayXianhaoPosition(int year, int month, int day) {
		int ret = -1;

		ArrayList<WeatherXianHaoBean> xianhaoList = xianHaoBeansList;

		String dateString = String.valueOf(year) + CommonUtils.formatTwoDigits(month) + CommonUtils.formatTwoDigits(day);

		int size = xianhaoList.size();
		for (int i = 0; i < size; i++) {
			WeatherXianHaoBean xianhao = xianhaoList.get(i);
			if (CommonUtils.normalizeDate(xianhao.f_date).equals(dateString)) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	/**
	 * 月相集合中对应日期的位置，集合为空时返回0，找不到时返回集合长度
     */
	public int getFixedMoonPosition(int year, int month, int day) {
		int ret = 0;

		ArrayList<WeatherMoonBean> moons = this.moonList;

		// stringToBean leaves moonList non-null, so null here can come only from direct assignment
		// to the public field.
		if (moons == null || moons.isEmpty()) {
			return ret;
		}

		String dateString = String.valueOf(year) + CommonUtils.formatTwoDigits(month) + CommonUtils.formatTwoDigits(day);

		int size = moons.size();
		// Starting at size means a miss returns size, e.g. 30 entries with no match give 30, one
		// past the last valid index.
		ret = size;
		for (int i = 0; i < size; i++) {
			WeatherMoonBean moon = moons.get(i);
			if (CommonUtils.normalizeDate(moon.date).equals(dateString)) {
				ret = i;
				break;
			}
		}
		return ret;
	}
	
	public String getWeekDayString(String time) {
		try {
			// time is read as one integer in yyyyMMdd form and split by division, e.g. 12345678
			// gives year 1234, month (12345678 - 12340000) / 100 = 56 and day 78.
			int date = Integer.parseInt(time);
			int year = date / 10000;
			int month = (date - year * 10000) / 100;
			int day = date - year * 10000 - month * 100;

			String newdate = year + "-" + month + "-" + day;

			Date datemain = new SimpleDateFormat("yyyy-MM-dd").parse(newdate);

			Calendar calendar_main = Calendar.getInstance();
			calendar_main.setTime(datemain);
			
			// Calendar has seven day-of-week values, so the default branch receives only Saturday.
			switch (calendar_main.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				return "周日";
			case Calendar.MONDAY:
				return "周一";
			case Calendar.TUESDAY:
				return "周二";
			case Calendar.WEDNESDAY:
				return "周三";
			case Calendar.THURSDAY:
				return "周四";
			case Calendar.FRIDAY:
				return "周五";
			default:
				return "周六";
			}
		} catch (Throwable e) {
			return "";
		}

	}
	
	/**
	 * 返回一个数组，分别是紫外线的名字和等级
	 */
	public String[] getZaiWaiXian() {

		// Both slots stay null when no index name contains the search text; only the first
		// matching entry is used.
		String[] nameAndLevel = new String[2];

		for (ZhishuBean zhishu : zhishuList) {
			if (zhishu.name.contains("紫外线")) {
				nameAndLevel[0] = zhishu.name;
				nameAndLevel[1] = zhishu.value;
				break;
			}
		}
		return nameAndLevel;
	}
	
	/**
	 * 返回一个数组，分别是舒适度的名字和等级
	 */
	public String[] getShuShiDu() {

		// Same search as getZaiWaiXian with a different name fragment; both slots are null on a
		// miss.
		String[] nameAndLevel = new String[2];

		for (ZhishuBean zhishu : zhishuList) {
			if (zhishu.name.contains("舒适度")) {
				nameAndLevel[0] = zhishu.name;
				nameAndLevel[1] = zhishu.value;
				break;
			}
		}
		return nameAndLevel;
	}

	public String beanToString() {

		// Only keys written here can be restored by stringToBean; CacheKey, error and
		// cacheModifyTime are never put.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("city", city);
			jsonObject.put("time", time);
			jsonObject.put("wendu", wendu);
			jsonObject.put("fengli", fengli);
			jsonObject.put("shidu", shidu);
			jsonObject.put("tigan", tigan);
			jsonObject.put("fengxiang", fengxiang);
			jsonObject.put("updatetime", updatetime);
			jsonObject.put("dayBgPic", dayBgPic);
			jsonObject.put("daySmPic", daySmPic);
			jsonObject.put("nightBgPic", nightBgPic);
			jsonObject.put("nightSmPic", nightSmPic);
			jsonObject.put("observeIcon", observeIcon);
			jsonObject.put("observeType", observeType);
			jsonObject.put("upper", upper);

			JSONArray weathers = new JSONArray();
			for (WeatherBean weather : weatherList) {
				// Each element is the nested bean's own JSON text stored as a string, which is why
				// stringToBean reads elements with getString and parses them again.
				weathers.put(weather.beanToString());
			}
			jsonObject.put("weathers", weathers);

			// Written only when non-empty; when the key is missing on reading, weatherAllList is
			// made to share weatherList.
			if (weatherAllList != null && !weatherAllList.isEmpty()) {
				JSONArray weathersall = new JSONArray();
				for (WeatherBean weather : weatherAllList) {
					weathersall.put(weather.beanToString());
				}
				jsonObject.put("weathersall", weathersall);
			}

			JSONArray zhishus = new JSONArray();
			for (ZhishuBean zhishu : zhishuList) {
				zhishus.put(zhishu.beanToString());
			}
			jsonObject.put("zhishus", zhishus);

			JSONArray hourfcs = new JSONArray();
			for (WeatherHourBean hourBean : hourBeansList) {
				hourfcs.put(hourBean.beanToString());
			}

			jsonObject.put("hourfc", hourfcs);

			JSONArray xianhaos = new JSONArray();
			for (WeatherXianHaoBean xianhaoBean : xianHaoBeansList) {
				xianhaos.put(xianhaoBean.beanToString());
			}

			jsonObject.put("xianhao", xianhaos);

			JSONArray alarms = new JSONArray();
			if (alarmList != null && !alarmList.isEmpty()) {
				for (WeatherAlarmBean alarmBean : alarmList) {
					alarms.put(alarmBean.toJsonString());
				}
			}
			
			jsonObject.put("alarms", alarms);
			//天气异常
			if(weatherAnomalyBean!=null){
				// Stored as one JSON string value; stringToBean parses it back with
				// GsonUtils.fromJsonGeneric.
				String anomalyString = DateUtils.toJson(weatherAnomalyBean);
				jsonObject.put("anomaly", anomalyString);
			}
			
			//浮层预警，环境数据
			if (alarmBean != null) {
				jsonObject.put("alarm", alarmBean.toJsonString());
			}
			if (environment != null) {
				jsonObject.put("environment", environment.toJsonString());
			}
			
			//月相数据
			if (moonList != null && !moonList.isEmpty()) {
				JSONArray moonPhases = new JSONArray();
				for (WeatherMoonBean moonBean : moonList) {
					moonPhases.put(moonBean.beanToString());
				}
				jsonObject.put("moon_phases", moonPhases);
			}
			
			jsonObject.put("source_title", source_title);
			jsonObject.put("source_icon", source_icon);
			jsonObject.put("source_url", source_url);
			jsonObject.put("share_url", share_url);
			jsonObject.put("post_id", post_id);
			jsonObject.put("desc", desc);
			jsonObject.put("circle_count", circle_count);
			jsonObject.put("post_count", post_count);
			jsonObject.put("wcity", wcity);
			jsonObject.put("weatherUrls", weatherUrls.BeanToString());
			//分钟级降雨相关内容
			if(weatherMinuteBean!=null){
			    // The minute data goes in as the data field of a WeatherRainBean before
			    // serializing, and stringToBean unwraps rain_detail through the same wrapper.
			    WeatherRainBean rainBean = new WeatherRainBean();
			    rainBean.data = weatherMinuteBean;
			    String rainBeanString = DateUtils.toJson(rainBean);
	            jsonObject.put("rain_detail", rainBeanString);
			}
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

    public void stringToBean(String jsonString) {
		// Null or empty input returns without touching any field.
		if (TextUtils.isEmpty(jsonString)) {
			return;
		}
		try {
			// Fields are assigned in order, so a JSONException part way stops parsing there:
			// earlier fields hold new values, later ones keep old values, and the exception is
			// only printed.
			JSONObject jsonObject = new JSONObject(jsonString);
			city = jsonObject.optString("city", "");
			time = jsonObject.optString("time", "");
			wendu = jsonObject.optString("wendu", "");
			fengli = jsonObject.optString("fengli", "");
			shidu = jsonObject.optString("shidu", "");
			tigan = jsonObject.optString("tigan", "");
			fengxiang = jsonObject.optString("fengxiang", "");
			updatetime = jsonObject.optLong("updatetime", 0);
			dayBgPic = jsonObject.optString("dayBgPic", "");
			daySmPic = jsonObject.optString("daySmPic", "");
			nightBgPic = jsonObject.optString("nightBgPic", "");
			nightSmPic = jsonObject.optString("nightSmPic", "");
			observeType = jsonObject.optString("observeType", "");
			observeIcon = jsonObject.optInt("observeIcon", 0);
			upper = jsonObject.optString("upper", "");

			// The list is emptied before refilling so old entries are not mixed with parsed ones;
			// the same holds for the other list fields below.
			weatherList.clear();
			JSONArray weathers = jsonObject.optJSONArray("weathers");
			if (weathers != null) {
				for (int i = 0; i < weathers.length(); i++) {
					WeatherBean weather = new WeatherBean();
					weather.stringToBean(weathers.getString(i));
					weatherList.add(weather);
				}
			}
			
			// A fresh list replaces any earlier one, which ends an alias left by a previous call.
			// When the key is absent the field is pointed at weatherList instead, so both name one
			// list.
			weatherAllList = new ArrayList<>();
			JSONArray weathersall = jsonObject.optJSONArray("weathersall");
			if (weathersall != null) {
				for (int i = 0; i < weathersall.length(); i++) {
					WeatherBean weather = new WeatherBean();
					weather.stringToBean(weathersall.getString(i));
					weatherAllList.add(weather);
				}
			} else {
				weatherAllList = weatherList;
			}

			zhishuList.clear();
			JSONArray zhishus = jsonObject.optJSONArray("zhishus");
			if (zhishus != null) {
				for (int i = 0; i < zhishus.length(); i++) {
					ZhishuBean zhishu = new ZhishuBean();
					zhishu.stringToBean(zhishus.getString(i));
					zhishuList.add(zhishu);
				}
			}

			hourBeansList.clear();
			JSONArray hourfcs = jsonObject.optJSONArray("hourfc");
			if (hourfcs != null) {
				for (int i = 0; i < hourfcs.length(); i++) {
					WeatherHourBean hourBean = new WeatherHourBean();
					hourBean.stringToBean(hourfcs.getString(i));
					hourBeansList.add(hourBean);
				}
			}

			xianHaoBeansList.clear();
			JSONArray xianhaos = jsonObject.optJSONArray("xianhao");
			if (xianhaos != null) {
				for (int i = 0; i < xianhaos.length(); i++) {
					WeatherXianHaoBean xianhaoBean = new WeatherXianHaoBean();
					xianhaoBean.stringToBean(xianhaos.getString(i));
					xianHaoBeansList.add(xianhaoBean);
				}
			}
			//老预警数据
			alarmList.clear();
			JSONArray alarms = jsonObject.optJSONArray("alarms");
			if (alarms != null && alarms.length() > 0) {
				for (int i = 0; i < alarms.length(); i++) {
					WeatherAlarmBean alarmBean = new WeatherAlarmBean();
					alarmBean.toAlarmBean(alarms.getString(i));
					alarmList.add(alarmBean);
				}
			}
			
			//天气异常
			String anomaly = jsonObject.optString("anomaly");
			if(anomaly!=null){
				weatherAnomalyBean = GsonUtils.fromJsonGeneric(anomaly,WeatherAnomalyBean.class);
			}
			//浮层预警，环境数据
			if (jsonObject.has("alarm")) {
				alarmBean = new WeatherAlarmBean();
				alarmBean.toAlarmBean(jsonObject.optString("alarm", ""));
			} else {
				alarmBean = null;
			}
			if (jsonObject.has("environment")) {
				environment = new WeatherEnvironmentBean();
				environment.toWeatherEnvironmentBean(jsonObject.optString("environment", ""));
			} else {
				environment = null;
			}
			
			//月相数据
			moonList.clear();
			moonMap.clear();
			todayMoonBean = null;
			if (jsonObject.has("moon_phases")) {
				
				JSONArray moon_phases = jsonObject.optJSONArray("moon_phases");
				if (moon_phases != null && moon_phases.length() > 0) {
					moonList = new ArrayList<>();
					moonMap = new HashMap<>();
					for (int i = 0; i < moon_phases.length(); i++) {
						WeatherMoonBean moonBean = new WeatherMoonBean();
						moonBean.stringToBean(moon_phases.getString(i));
						// Only the first entry that reports isToday() becomes todayMoonBean.
						if (todayMoonBean == null && moonBean.isToday()) {
							todayMoonBean = moonBean;
						}
						moonList.add(moonBean);
						//日期和对象添加到集合
						if (!StringUtils.isEmptyOrNull(moonBean.date)) {
							moonMap.put(moonBean.date, moonBean);
						}
					}
				}
			}

			source_title = jsonObject.optString("source_title", "");
			source_icon = jsonObject.optString("source_icon", "");
			source_url = jsonObject.optString("source_url", "");
			share_url = jsonObject.optString("share_url", "");
			post_id = jsonObject.optString("post_id", "");
			desc = jsonObject.optString("desc", "");
			// optInt without a fallback yields 0 for a missing or non-numeric value.
			circle_count = jsonObject.optInt("circle_count");
			post_count = jsonObject.optInt("post_count");
			wcity = jsonObject.optString("wcity");
			weatherUrls.StringToBean(jsonObject.optString("weatherUrls"));
			//获取分钟级降雨内容
			if(jsonObject.has("rain_detail")){
			    String rain = jsonObject.optString("rain_detail");
	            WeatherRainBean rainBean = (WeatherRainBean) GsonUtils.fromJson(rain, WeatherRainBean.class);
			    if(rainBean!=null){
                    weatherMinuteBean = rainBean.data;
			    }
			}
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

	public String getCacheKey() {
		return CacheKey;
	}


	public void setCacheKey(String cacheKey) {
		CacheKey = cacheKey;
	}

}
