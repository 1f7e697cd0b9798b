/*
 * Imports an item shared by key from a remote query service into the local calendar database.
 * loadShare starts a background thread that sends message 10000 before calling saveSharedEvent and
 * 10001 after it. saveSharedEvent posts the key, parses the returned JSON, builds an event bean
 * and inserts it. The share's type decides the line type and sub-category, and for some types the
 * data field is rebuilt as a record JSON by buildScheduleJson or buildNoteJson. Both of these
 * attach current weather from buildWeatherJson when a cached forecast for today exists. After a
 * successful insert, a notice refresh for the new row is posted to the given handler or to the
 * main looper.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableNoteBook;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataRecordBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.MediaItem;
import cn.ralvitor.ecalendar.refactoring.bean.data.PeopleItem;
import cn.ralvitor.ecalendar.refactoring.bean.data.ReferItem;
import cn.ralvitor.ecalendar.weather.WeatherLoader;

import java.util.Calendar;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareImporter {
	/**
	 * Builds a record JSON from shared data, copying only weather, peoples and place. A parse
	 * failure is printed, and whatever was filled before it is still serialized.
	 */
	private String buildNoteJson(Context context, String json) {
		NoteTableDataBean note = new NoteTableDataBean();
		note.recordData = new DataRecordBean();
		try {
			JSONObject jsonWeather = buildWeatherJson(context);
			if (jsonWeather != null) {
				note.recordData.weather = jsonWeather.getString("w");
				note.recordData.temph = jsonWeather.getString("dt");
				note.recordData.templ = jsonWeather.getString("nt");
				note.recordData.city = jsonWeather.getString("city");
			}
			JSONObject jsonObj = new JSONObject(json);
			JSONArray jsonArray = jsonObj.optJSONArray("peoples");
			// A missing array gives count 0, so the loop is skipped.
			int count = jsonArray != null ? jsonArray.length() : 0;
			for (int i = 0; i < count; i++) {
				JSONObject o = jsonArray.getJSONObject(i);
				PeopleItem item = new PeopleItem();
				item.name = o.optString("name", "");
				item.icon = o.optString("icon", "");
				item.email = o.optString("email", "");
				item.phone = o.optString("phone", "");
				try {
					item.uid = o.optLong("uid", 0L);
				} catch (Exception e) {
				}
				note.recordData.peoples.add(item);
			}
			JSONObject place = jsonObj.optJSONObject("place");
			if (place != null) {
				note.recordData.place.x = place.optString("x", "");
				note.recordData.place.y = place.optString("y", "");
				note.recordData.place.name = place.optString("name", "");
				note.recordData.place.address = place.optString("address", "");
				note.recordData.place.mapPicPath = place.optString("mapPicPath", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return note.getRecordDataStr();
	}

	/**
	 * Returns null when no cached forecast exists, when no list entry's date starts with today's
	 * day number plus 日 (on the 5th, "5日"), or on any exception.
	 */
	private JSONObject buildWeatherJson(Context context) {
		JSONObject jsonObj = null;
		try {
			CalendarSettings settings = CalendarSettings.getInstance(context);
			String cityId = settings.getCityKey1();
			String cityName = settings.getCityName();
			WeathersBean weathers = WeatherLoader.getCachedWeather(context, cityId);

			if (weathers == null) {
				return null;
			}

			Calendar calendar = Calendar.getInstance();

			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int index = 0;

			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			String dayPrefix = day + "日";
			boolean isFound = false;
			// Scans the forecast list for the first entry for today; index ends at the match.
			while (index < weathers.weatherList.size()) {
				String date = weathers.weatherList.get(index).date;
				if (date.startsWith(dayPrefix)) {
					isFound = true;
					break;
				}
				index++;
			}
			if (isFound) {
				WeatherBean weather = weathers.weatherList.get(index);
				// 这里需要注意0点的情况
				if (6 < hour && hour < 18) {
					jsonObj = new JSONObject();
					jsonObj.put("w", weather.daytype);
					jsonObj.put("dt", weather.high.replace("°C", "").replace("℃", ""));
					jsonObj.put("nt", weather.low.replace("°C", "").replace("℃", ""));
					jsonObj.put("fx", weather.dayfx);
					jsonObj.put("fl", weather.dayfl);
					jsonObj.put("nowt", weathers.wendu);
					jsonObj.put("city", cityName);
				} else {
					jsonObj = new JSONObject();
					jsonObj.put("w", weather.nighttype);
					jsonObj.put("dt", weather.high.replace("°C", "").replace("℃", ""));
					jsonObj.put("nt", weather.low.replace("°C", "").replace("℃", ""));
					jsonObj.put("fx", weather.nightfx);
					jsonObj.put("fl", weather.nightfl);
					jsonObj.put("city", cityName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	/**
	 * Runs a blocking network query on the calling thread and returns the new row id. It returns
	 * -1 for an empty reply, a status other than 1000, a JSON error, an unknown type or an
	 * excluded alert category.
	 */
	private int saveSharedEvent(final Context context, final String shareKey, final Handler handler) {
		EcalendarTableDataBean eventbean = null;
		int ret = -1;
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("app_key", "YOUR_APP_KEY");
		params.put("share_key", shareKey);
		HttpManager.addCommonParams(context, params);
		// The key is posted together with the common params; an empty or null reply skips straight
		// to the -1 result.
		String jsonStr = HttpManager.getInstance().postParams("http://www.calendar-service.example/api/query_share", params);
		try {
			if (!TextUtils.isEmpty(jsonStr)) {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// A reply without a status counts as 0 and inserts nothing.
				int statusCode = jsonObj.has("status") ? jsonObj.getInt("status") : 0;
				if (statusCode == 1000) {
					Calendar calendar = Calendar.getInstance();
					int nowYear = calendar.get(Calendar.YEAR);
					int nowMonth = calendar.get(Calendar.MONTH) + 1;
					int nowDate = calendar.get(Calendar.DAY_OF_MONTH);
					int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
					int nowMinute = calendar.get(Calendar.MINUTE);

					eventbean = new EcalendarTableDataBean();
					eventbean.flag = 5;
					JSONObject data = jsonObj.getJSONObject("data");
					// content arrives as a JSON string inside data and is parsed a second time.
					JSONObject content = new JSONObject(data.getString("content"));
					eventbean.title = content.optString("title", "");
					eventbean.note = content.optString("note", "");
					eventbean.isRing = content.optInt("isRing", 0);
					eventbean.isNormal = content.optInt("isNormal", 1);
					// Any missing date or time field falls back to now; months are 1-based, hence
					// the +1 above.
					eventbean.syear = content.optInt("syear", nowYear);
					eventbean.smonth = content.optInt("smonth", nowMonth);
					eventbean.sdate = content.optInt("sdate", nowDate);
					eventbean.shour = content.optInt("shour", nowHour);
					eventbean.sminute = content.optInt("sminute", nowMinute);
					eventbean.nyear = content.optInt("nyear", nowYear);
					eventbean.nmonth = content.optInt("nmonth", nowMonth);
					eventbean.ndate = content.optInt("ndate", nowDate);
					eventbean.nhour = content.optInt("nhour", nowHour);
					eventbean.nminute = content.optInt("nminute", nowMinute);
					eventbean.advance = content.optInt("advance", 0);
					eventbean.cycle = content.optInt("cycle", 0);
					eventbean.cycleWeek = content.optInt("cycleWeek", 0);
					eventbean.data = content.optString("data", "");
					eventbean.otherData = content.optString("otherData", "");
					// Months go back to 0-based here, so smonth 3 becomes March. Seconds and
					// milliseconds keep the current clock's values.
					calendar.set(eventbean.syear, eventbean.smonth - 1, eventbean.sdate, eventbean.shour, eventbean.sminute);
					eventbean.time = calendar.getTimeInMillis();
					eventbean.update_time = System.currentTimeMillis();

					int catid = 0;
					try {
						// A non-integer catid is printed and leaves 0.
						catid = Integer.valueOf(data.optString("catid", "0"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					String type = "";
					if (data.has("type")) {
						type = data.getString("type");
					}
					// NOTE keeps the shared data plus current weather, but resets every start and
					// n field to now and clears ring and advance.
					if (type.equals("NOTE")) {
						eventbean.lineType = 1;
						JSONObject jsonWeather = buildWeatherJson(context);
						if (jsonWeather != null) {
							EcalendarTableNoteBook bean = new EcalendarTableNoteBook();
							bean.jsonStringToBean(eventbean.data);
							bean.weather = jsonWeather.getString("w");
							bean.temph = jsonWeather.getString("dt");
							bean.templ = jsonWeather.getString("nt");
							bean.city = jsonWeather.getString("city");
							eventbean.data = bean.beanToJsonString();
						}
						eventbean.isRing = 0;
						eventbean.syear = nowYear;
						eventbean.smonth = nowMonth;
						eventbean.sdate = nowDate;
						eventbean.shour = nowHour;
						eventbean.sminute = nowMinute;
						eventbean.nyear = nowYear;
						eventbean.nmonth = nowMonth;
						eventbean.ndate = nowDate;
						eventbean.nhour = nowHour;
						eventbean.nminute = nowMinute;
						eventbean.advance = 0;
					} else if (type.equals("FESTIVAL")) {
						// FESTIVAL keeps the shared data and takes catid as its sub-category.
						eventbean.lineType = 2;
						eventbean.sub_catid = catid;
					} else if (type.equals("EVENT")) {
						// EVENT becomes line type 8 with sub-category 8001, and its data is
						// rebuilt into a schedule record.
						eventbean.lineType = 8;
						eventbean.sub_catid = 8001;
						eventbean.data = buildScheduleJson(context, eventbean.data);
					} else if (type.equals("ALERT")) {
						// 5001类型的提醒按原样保存
						if (catid == 5002 || catid == 5017 || catid == 5019) {
							// Alerts in categories 5002, 5017 and 5019 are dropped before insert,
							// so no notice is posted.
							return -1;
						} else if (catid != 5001) {
							// Alert categories other than 5001 become line type 8 with
							// sub-category 8001 and a note record. Category 5001 keeps its shared
							// data and the bean's own line type and sub-category.
							eventbean.lineType = 8;
							eventbean.sub_catid = 8001;
							eventbean.data = buildNoteJson(context, eventbean.data);
						}
					} else if (type.equals("TODO")) {
						eventbean.lineType = 4;
						eventbean.sub_catid = catid;
					} else if (type.equals("REC")) {
						eventbean.lineType = 8;
						eventbean.sub_catid = catid;
					} else {
						// A missing or unrecognized type inserts nothing.
						return -1;
					}
					CalendarDbManager db = CalendarDbManager.getInstance(context);
					ret = (int) db.insertEvent(eventbean);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Values are copied into finals because the notice refresh runs later on the handler's
		// thread, or on the main looper when no handler was given.
		if (ret != -1 && eventbean != null) {
			final int id = ret;
			final int flag = eventbean.flag;
			final int lineType = eventbean.lineType;
			final int subCatId = eventbean.sub_catid;
			(handler != null ? handler : new Handler(Looper.getMainLooper())).post(new Runnable() {

				@Override
				public void run() {
					RefreshManager.getInstance(context).updateNotice(id, flag, lineType, subCatId);
				}
			});
		}
		return ret;
	}

	/**
	 * Works like buildNoteJson but also copies medias (type defaulting to 1), the end time, the
	 * all-day flag, refer and advances.
	 */
	private String buildScheduleJson(Context context, String json) {
		NoteTableDataBean note = new NoteTableDataBean();
		note.recordData = new DataRecordBean();
		try {
			JSONObject jsonWeather = buildWeatherJson(context);
			if (jsonWeather != null) {
				note.recordData.weather = jsonWeather.getString("w");
				note.recordData.temph = jsonWeather.getString("dt");
				note.recordData.templ = jsonWeather.getString("nt");
				note.recordData.city = jsonWeather.getString("city");
			}
			JSONObject jsonObj = new JSONObject(json);
			JSONArray jsonArray = jsonObj.optJSONArray("medias");
			int count = jsonArray != null ? jsonArray.length() : 0;
			for (int i = 0; i < count; i++) {
				JSONObject o = jsonArray.getJSONObject(i);
				MediaItem item = new MediaItem();
				item.path = o.optString("path", "");
				item.text = o.optString("text", "");
				item.size = o.optString("size", "");
				item.media_id = o.optString("media_id", "");
				item.type = o.optInt("type", 1);
				item.action = o.optString("action", "");
				item.name = o.optString("name", "");
				note.recordData.medias.add(item);
			}
			jsonArray = jsonObj.optJSONArray("peoples");
			count = jsonArray != null ? jsonArray.length() : 0;
			for (int i = 0; i < count; i++) {
				JSONObject o = jsonArray.getJSONObject(i);
				PeopleItem item = new PeopleItem();
				item.name = o.optString("name", "");
				item.icon = o.optString("icon", "");
				item.email = o.optString("email", "");
				item.phone = o.optString("phone", "");
				try {
					item.uid = o.optLong("uid", 0L);
				} catch (Exception e) {
				}
				note.recordData.peoples.add(item);
			}
			JSONObject place = jsonObj.optJSONObject("place");
			if (place != null) {
				note.recordData.place.x = place.optString("x", "");
				note.recordData.place.y = place.optString("y", "");
				note.recordData.place.name = place.optString("name", "");
				note.recordData.place.address = place.optString("address", "");
				note.recordData.place.mapPicPath = place.optString("mapPicPath", "");
			}
			JSONObject nDate = jsonObj.optJSONObject("nDate");
			if (nDate != null) {
				int year = nDate.optInt("year", 0);
				int month = nDate.optInt("month", 0);
				int date = nDate.optInt("date", 0);
				int hour = nDate.optInt("hour", 0);
				int minute = nDate.optInt("minute", 0);
				// The end time is set only when year, month and date are all nonzero; month is
				// 1-based, so 12 means December.
				if (date != 0 && month != 0 && year != 0) {
					Calendar endDate = Calendar.getInstance();
					endDate.set(year, month - 1, date, hour, minute);
					note.recordData.end_date = endDate.getTimeInMillis();
				}
			}
			// An absent isAllDayTask means 0.
			note.recordData.is_allday = jsonObj.optInt("isAllDayTask", 0);
			JSONObject refer = jsonObj.optJSONObject("refer");
			if (refer != null) {
				note.recordData.refer = new ReferItem();
				note.recordData.refer.ref_type = refer.optString("ref_type", "");
				note.recordData.refer.ref_user_id = refer.optString("ref_user_id", "");
				note.recordData.refer.ref_data_id = refer.optString("ref_data_id", "");
			}
			JSONArray advances = jsonObj.optJSONArray("advances");
			count = advances != null ? advances.length() : 0;
			// advances stays untouched when the array is missing or empty. A non-numeric entry
			// throws and is printed, which drops the rest.
			if (count > 0) {
				note.recordData.advances = new long[count];
				for (int i = 0; i < count; i++) {
					note.recordData.advances[i] = advances.getLong(i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return note.getRecordDataStr();
	}

	/**
	 * Returns at once. The handler gets 10000 before the query and 10001 after it, with arg1
	 * holding the row id or -1. An empty key sends only 10001 with -1.
	 */
	public void loadShare(final Context context, final String shareKey, final Handler handler) {
		new Thread() {

			@Override
			public void run() {
				if (TextUtils.isEmpty(shareKey)) {
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 10001;
						msg.arg1 = -1;
						handler.sendMessage(msg);
					}
					return;
				}
				// A null handler is allowed; the import still runs, just without progress
				// messages.
				if (handler != null)
					handler.sendEmptyMessage(10000);
				int ret = saveSharedEvent(context, shareKey, handler);
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = 10001;
					msg.arg1 = ret;
					handler.sendMessage(msg);
				}
			}

		}.start();
	}
}
