/*
 * Computes dates of movable observances, builds the highlighted observance list for a month by
 * region, and keeps holiday rows and festival events in step with downloaded or bundled JSON.
 * fetchHolidays downloads and parses a HolidayInfoBean and, when its update stamp differs or an
 * update is forced, replaces every region's holiday rows inside a transaction. It then stores the
 * forbidden words and the festival JSON in preferences, and refreshFestivalEvents turns that
 * stored JSON into calendar events through getFestivalBeans and insertFestivalEvent.
 * checkHolidayUpdate limits fetches to one per calendar date once festival data exists. The static
 * forbiddenWords array is the only state held here.
 */
package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.EcalendarNoticeLightBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.model.FestivalChangedEvent;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.HolidayDatabase;
import cn.ralvitor.ecalendar.common.WeatherNotifier;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.gson.bean.FestivalBean;
import cn.ralvitor.ecalendar.refactoring.gson.bean.HolidayBean;
import cn.ralvitor.ecalendar.refactoring.gson.bean.HolidayInfoBean;
import cn.weather.cool.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HolidayManager {

	/**
	 * Filled by containsForbiddenWord on its first call that finds a non-empty preference, split
	 * on '#', and reused after that; nothing in this class resets it.
	 */
	static String[] forbiddenWords;

	/* 母亲节: 五月的第二个周日 */
	public static int getMotherDay(int year, int month) {
		// Calendar counts Sunday as 1, so the distance from the first weekday to the next Sunday
		// is 8 - weekDay. Example: May 1, 2024 is a Wednesday (4), giving 8 + 4 = 12. Any month
		// other than 5 yields -1.
		if (month == 5) {
			Calendar c = Calendar.getInstance();
			c.set(year, month - 1, 1); // 将日期设置成当月的第一天
			int weekDay = c.get(Calendar.DAY_OF_WEEK);
			if (weekDay <= 1) { // 当月的第一天若为周日，则第二个周日设为8
				return 8;
			} else { // 当月的第一天为周一(2)至周六(7)
				return 8 + (8 - weekDay);
			}
		} else {
			return -1;
		}
	}

	/**
	 * where is a region code such as "cn", "hk", "tw" or "ma", passed straight to the database
	 * query.
	 */
	public static int getHolidayStatus(Context context, int year, int month, int day, String where) {
		return HolidayDatabase.getInstance(context).queryHolidayStatus(year, month, day, where);
	}

	/**
	 * Copies one server festival into a new event row: cal == 1 gives sub_catid 999 and any other
	 * value 998, and pop == 1 turns ringing on (2). The row id returned by insertEvent is narrowed
	 * to int.
	 */
	private static int insertFestivalEvent(Context mContext, FestivalBean festivalBean, int startHour, int startMin) {
		CalendarDbManager dbManager = CalendarDbManager.getInstance(mContext);
		EcalendarTableDataBean event = new EcalendarTableDataBean();
		event.sid = ("");
		event.flag = (5);
		event.isSyn = (1);
		event.tx = (0);
		event.lineType = (2);
		event.title = festivalBean.n;
		event.note = festivalBean.desc;
		event.sub_catid = festivalBean.cal == 1 ? 999 : 998;
		event.isRing = (festivalBean.pop == 1 ? 2 : 0);
		event.ring = "";
		event.isNormal = (festivalBean.gl);
		event.syear = festivalBean.y;
		event.smonth = festivalBean.m;
		event.sdate = festivalBean.d;
		event.nyear = event.syear;
		event.nmonth = event.smonth;
		event.ndate = event.sdate;

		// A reminder time of exactly 10:00 makes the bean's own fire time win. fire is split on
		// ':' and both parts parsed as integers, and delta is divided by 60 with integer division,
		// so a delta of 90 allows an offset of up to 1 minute.
		if (startHour == 10 && startMin == 0) {
			String fires[] = festivalBean.fire.split(":");
			setRandomStartTime(event, Integer.parseInt(fires[0]), Integer.parseInt(fires[1]), festivalBean.delta / 60 );
		} else {
			event.shour = startHour;
			event.sminute = startMin;
			event.nhour = event.shour;
			event.nminute = event.sminute;
		}
		event.advance = (0);
		event.cycle = (1);
		event.cycleWeek = (0);
		// The extra data JSON is written only when both u and t are non-empty; otherwise data is
		// an empty string.
		if (!TextUtils.isEmpty(festivalBean.u) && !TextUtils.isEmpty(festivalBean.t)) {
			try {
				JSONObject obj = new JSONObject();
				obj.put("u", festivalBean.u);
				obj.put("t", festivalBean.t);
				event.data = obj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			event.data = "";
		}
		event.otherData = "";
		event.time = 0;
		return (int) dbManager.insertEvent(event);
	}

	/**
	 * 获取指定月份的需要加粗显示的节日
	 */
	public static ArrayList<EcalendarNoticeLightBean> getNoticeLightBeans(Context mContext, int year, int month) {
		ArrayList<EcalendarNoticeLightBean> list = null;
		String where = CalendarPreferences.getInstance(mContext).getWhereFes();

		// This is the union of every month that any region marks. The result is null, not an empty
		// list, for other months, for an unknown region, and for an hk/ma March that has neither
		// Easter nor the day one week before it.
		if (month != 3 && month != 4 && month != 5 && month != 6 && month != 8 && month != 11)
			return list;

		// where comes from preferences and is compared by equals, so it must not be null here. Ids
		// used: -100 Qingming, -101 Father's Day, -102 Mother's Day, -103 Thanksgiving.
		if (where.equals("cn")) {
			if (month != 4 && month != 5 && month != 6 && month != 11)
				return list;
			EcalendarNoticeLightBean festival = null;
			list = new ArrayList<EcalendarNoticeLightBean>();

			if (month == 11) {
				festival = createNoticeBean(mContext, -103, year);
			} else {
				switch (month) {
					case 4:
						festival = createNoticeBean(mContext, -100, year);
						break;
					case 5:
						festival = createNoticeBean(mContext, -102, year);
						break;
					case 6:
						festival = createNoticeBean(mContext, -101, year);
						break;
					default:
						return list;
				}
			}
			list.add(festival);
		} else if (where.equals("hk") || where.equals("ma")) {
			if (month != 3 && month != 4 && month != 5 && month != 6 && month != 11)
				return list;
			list = new ArrayList<EcalendarNoticeLightBean>();
			EcalendarNoticeLightBean festival = null;

			if (month == 11) {
				festival = createNoticeBean(mContext, -103, year);
				list.add(festival);
			} else {
				switch (month) {
					case 3:
					case 4:
						// Both Easter and Palm Sunday are built for March and for April and kept
						// only if they land in the requested month. For 2024, Easter is March 31
						// and Palm Sunday March 24, so March gets both and April gets only
						// Qingming.
						EcalendarNoticeLightBean easter = createNoticeBean(mContext, -106, year); // 复活节
						EcalendarNoticeLightBean palmSunday = createNoticeBean(mContext, -105, year); // 棕叶主日
						if (easter.smonth == month)
							list.add(easter);
						if (palmSunday.smonth == month)
							list.add(palmSunday);
						if (month == 4)
							list.add(createNoticeBean(mContext, -100, year));
						if (list.size() == 0)
							return null;
						break;
					case 5:
						festival = createNoticeBean(mContext, -102, year);
						list.add(festival);
						break;
					case 6:
						festival = createNoticeBean(mContext, -101, year);
						list.add(festival);
						break;
					default:
						return list;
				}
			}
		} else if (where.equals("tw")) {
			// For tw, June passes the shared month check above but fails here, so the result is
			// null. August gives Grandparents' Day only, although createNoticeBean dates tw
			// Father's Day on August 8.
			if (month != 4 && month != 5 && month != 11 && month != 8)
				return list;
			EcalendarNoticeLightBean festival = null;
			list = new ArrayList<EcalendarNoticeLightBean>();
			if (month == 8) {
				festival = createNoticeBean(mContext, -104, year); // 祖父母节
			} else if (month == 11) {
				festival = createNoticeBean(mContext, -103, year); // 感恩节
			} else {
				switch (month) {
					case 4:
						festival = createNoticeBean(mContext, -100, year); // 清明节
						break;
					case 5:
						festival = createNoticeBean(mContext, -102, year); // 母亲节
						break;
					default:
						return list;
				}
			}
			list.add(festival);
		} else {
			list = null;
		}

		return list;
	}

	/**
	 * 数据库中尚无放假信息时，从assets中的holidays.json导入
	 */
	public static void loadHolidaysFromAssets(Context mContext) {
		final HolidayDatabase db = HolidayDatabase.getInstance(mContext);
		// A non-zero stored update time means holiday rows already exist, so the bundled file is
		// read only when that time is zero.
		if (db.queryUpdateTime() != 0) {
			// holiday database already exists, no need to import from assets
			return;
		}

		String tmpJson = "";
		try {
			// The asset is read on the caller's thread. An IOException leaves tmpJson empty, which
			// ends the method at the emptiness check.
			InputStream is = mContext.getAssets().open("holidays.json");
			tmpJson = FileDownloader.readStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		}

		final String json = tmpJson;
		if (TextUtils.isEmpty(json))
			return;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HolidayInfoBean info = HolidayInfoBean.convert2DataBean(json);
					// Old rows are deleted before the transaction opens, then all four regions are
					// inserted and an update value of "1" is saved in one transaction.
					db.deleteHolidays();
					db.beginTransaction();
					saveHolidays(info.holidays.cn, db, "cn");
					saveHolidays(info.holidays.hk, db, "hk");
					saveHolidays(info.holidays.tw, db, "tw");
					saveHolidays(info.holidays.ma, db, "ma");
					db.saveUpdateInfo("update", "1");
					db.setTransactionSuccessful();
					db.endTransaction();
					// Posted only after the transaction ends, so listeners that reload see the new
					// rows.
					de.greenrobot.event.EventBus.getDefault().post(new FestivalChangedEvent());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * 检查更新节日和放假信息
	 */
	public static void checkHolidayUpdate(Context mContext, boolean forceUpdate) {
		// 首次获取不做节日判断
		if (TextUtils.isEmpty(CalendarPreferences.getInstance(mContext).getFestivalsData()) || forceUpdate) {
		} else {
			// Builds a yyyyMMdd key, for example 2024, 3, 5 gives "20240305". A stored key equal
			// to it means today's check already ran.
			int[] today = YMHelper.getTodayDate();
			String dateStr = today[0] + YMHelper.toTwoDigits(today[1]) + YMHelper.toTwoDigits(today[2]);
			if (dateStr.equals(CalendarPreferences.getInstance(mContext).getTodayInfo())) {
				return;
			}
			CalendarPreferences.getInstance(mContext).setTodayInfo(dateStr);
		}
		// With empty festival data or forceUpdate, the date gate is skipped and no date is
		// recorded here; fetchHolidays records it when festivals arrive.
		fetchHolidays(mContext, forceUpdate);
	}

	private static void setRandomStartTime(EcalendarTableDataBean event, int startHour, int startMin, int maxOffsetMinutes) {
		// Math.random is below 1, so the offset is 0 to maxOffsetMinutes. Only the hour and minute
		// are kept, so a time that crosses midnight wraps to the early morning while the date
		// fields stay as they are.
		double randomMin = Math.random() * maxOffsetMinutes;
		// Rounding up means a zero offset occurs only when Math.random returns exactly 0. Example:
		// start 9:30, maximum 30, random 0.5 gives 15 and a start of 9:45.
		int randomMinInt = (int) Math.ceil(randomMin);

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, startHour);
		calendar.set(Calendar.MINUTE, startMin);
		calendar.add(Calendar.MINUTE, randomMinInt);

		event.shour = calendar.get(Calendar.HOUR_OF_DAY);
		event.sminute = calendar.get(Calendar.MINUTE);
		event.nhour = event.shour;
		event.nminute = event.sminute;
	}

	/**
	 * 检查给定文本是否包含禁用词
	 */
	public static boolean containsForbiddenWord(String text, Context mContext) {
		// A null preferences object or an empty forbidden string returns false without caching, so
		// later calls try again.
		if (forbiddenWords == null) {
			CalendarPreferences prefs = CalendarPreferences.getInstance(mContext);
			if (prefs == null) {
				return false;
			}
			String forbidden = prefs.getForbidden();
			if (TextUtils.isEmpty(forbidden)) {
				return false;
			}
			forbiddenWords = forbidden.split("#");
		}
		if (forbiddenWords != null) {
			if (forbiddenWords.length == 0) {
				return false;
			}
			// Plain substring match: the first word found anywhere in text returns true.
			for (String word : forbiddenWords) {
				if (text.contains(word)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 通过网络获取放假信息
	 */
	public static void fetchHolidays(final Context mContext, final boolean forceUpdate) {
		// Without a connection nothing is requested and no state changes.
		if (!HttpManager.isNetworkConnected(mContext)) {
			return;
		}

		CalendarPreferences.getInstance(mContext);
		String url = "https://static.calendar-app.example/apis/holiday-in-law.json";
		try {
			// The response is used right away as a String, so the request completes before
			// parsing. Any exception from here on is caught by the outer catch and only printed.
			String result = HttpManager.getInstance().get(url).trim();

			HolidayInfoBean holidayInfo = HolidayInfoBean.convert2DataBean(result);
			if (holidayInfo == null) {
				return;
			}
			if (holidayInfo.holidays == null) {
				return;
			}

			HolidayDatabase db = HolidayDatabase.getInstance(mContext);
			long updateTime = 0;
			try {
				// A missing or non-numeric stamp leaves updateTime at 0, which still triggers
				// replacement when the stored time is non-zero.
				updateTime = Long.parseLong(holidayInfo.update);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			if (updateTime != db.queryUpdateTime() || forceUpdate) {

				//保存天气通知的信息
				if (!TextUtils.isEmpty(holidayInfo.client_local_alert)) {
					// optBoolean and optInt fall back to false and 0 when open, start or end is
					// absent. The notice is rescheduled right after the new values are saved.
					JSONObject jsonObject = new JSONObject(holidayInfo.client_local_alert);
					//保存是否打开通知
					CalendarPreferences.getInstance(mContext).setWeatherNoticeFromNet(jsonObject.optBoolean("open"));
					//通知开始和结束时间
					CalendarPreferences.getInstance(mContext).setWeatherNoticeTimeFromNet(jsonObject.optInt("start"), jsonObject.optInt("end"));
					WeatherNotifier.getInstance(mContext).scheduleNotice();
				}

				// Same order as loadHolidaysFromAssets, but the real stamp is saved, so the next
				// call with the same stamp skips all of this unless forced.
				db.deleteHolidays();
				db.beginTransaction();
				saveHolidays(holidayInfo.holidays.cn, db, "cn");
				saveHolidays(holidayInfo.holidays.hk, db, "hk");
				saveHolidays(holidayInfo.holidays.tw, db, "tw");
				saveHolidays(holidayInfo.holidays.ma, db, "ma");
				db.saveUpdateInfo("update", "" + updateTime);
				db.setTransactionSuccessful();
				db.endTransaction();

				// Joins the words with '#' and drops the trailing separator, so ["a", "b"] becomes
				// "a#b", the form containsForbiddenWord splits.
				StringBuilder forbidden = new StringBuilder();
				for (String word : holidayInfo.forbidden) {
					forbidden.append(word).append("#");
				}
				if (forbidden.length() > 0) {
					forbidden.deleteCharAt(forbidden.length() - 1);
				}
				CalendarPreferences.getInstance(mContext).setForbidden(forbidden.toString());

			/*
			 * 如服务器返回节日信息，则保存并重新生成节日事件，
			 * 并记录当日日期
			 */
				if (!TextUtils.isEmpty(holidayInfo.festivals)) {
					// Saved before refreshFestivalEvents because getFestivalBeans reads the
					// festivals from preferences, not from holidayInfo.
					CalendarPreferences.getInstance(mContext).setFestivalsData(holidayInfo.festivals);
					// 根据服务器的节日数据重新生成节日事件
					refreshFestivalEvents(mContext);

					int[] today = YMHelper.getTodayDate();
					String dateStr = today[0] + YMHelper.toTwoDigits(today[1]) + YMHelper.toTwoDigits(today[2]);
					CalendarPreferences.getInstance(mContext).setTodayInfo(dateStr);
				}

				de.greenrobot.event.EventBus.getDefault().post(new FestivalChangedEvent());
				// The flag is cleared only on this path, where rows were actually replaced.
				CalendarPreferences.getInstance(mContext).setNeedQiangzhiRefreshHolidaysInfo(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void saveHolidays(ArrayList<HolidayBean> holidays, HolidayDatabase db, String area) {
		// A null or empty list inserts nothing; each row is tagged with the area code.
		if (holidays != null && holidays.size() > 0) {
			for (HolidayBean holiday : holidays) {
				db.insertHoliday(holiday, area);
			}
		}
	}

	/* 感恩节: 为每年11月的第四个周四 */
	public static int getThanksgivingDay(int year, int month) {
		// Moves to the first Thursday (DAY_OF_WEEK 5), then adds three weeks. Example: November 1,
		// 2024 is a Friday (6), so it adds 7 - 6 + 5 = 6 days to reach November 7, then 21 more to
		// reach November 28.
		if (month == 11) {
			Calendar c = Calendar.getInstance();
			c.set(year, month - 1, 1); // 将日期设置成当月的第一天
			int weekDay = c.get(Calendar.DAY_OF_WEEK);
			if (weekDay <= 5) { // 加上5号小于或等于周四的情况
				c.add(Calendar.DAY_OF_MONTH, 5 - weekDay);
			} else {
				c.add(Calendar.DAY_OF_MONTH, 7 - weekDay + 5);
			}
			c.add(Calendar.DAY_OF_MONTH, 21); // 往后推3个星期
			return c.get(Calendar.DAY_OF_MONTH);
		} else {
			return -1;
		}
	}

	/* 清明: 取四月的节气日期 */
	public static int getQingmingDay(int year, int month) {
		if (month == 4) {
			// For April the term index passed is (4 - 1) * 2 = 6. Any other month yields -1.
			return new CnNongLiManager().getJieqi(year, (month - 1) * 2);
		} else {
			return -1;
		}
	}


	public static EcalendarNoticeLightBean createNoticeBean(Context context, int id, int year) {
		EcalendarNoticeLightBean festival = new EcalendarNoticeLightBean();
		festival.id = id;

		// Ringing needs both the global notify setting and a per-observance preference keyed by
		// the id as text, such as "-100", which defaults to true.
		boolean isnoticeOn = CalendarSettings.getInstance(context).isNotifyOn();
		if (isnoticeOn) {
			festival.isRing = CalendarPreferences.getInstance(context).getBooleanPreferenceOrTrue("" + festival.id) ? 2 : 0;

		} else {
			festival.isRing = 0;
		}

		festival.cycle = (0);
		festival.lineType = (2);
		festival.sub_catid = (999);
		festival.isNormal = (1);
		CalendarPreferences prefs = CalendarPreferences.getInstance(context);
		// Every observance reminds at the user's festival reminder time, whatever its date.
		festival.shour = (prefs.getFestivalRemindHour());
		festival.nhour = festival.shour;
		festival.sminute = (prefs.getFestivalRemindMinute());
		festival.nminute = festival.sminute;
		/* 设置节日细节 */
		switch (id) {
			case -100: // 清明节
				festival.title = (context.getString(R.string.qingmingday));
				festival.syear = (year);
				festival.smonth = (4);
				festival.sdate = (getQingmingDay(festival.syear, festival.smonth));
				break;
			case -101: // 父亲节
				festival.title = (context.getString(R.string.fatherday));
				festival.syear = (year);
				// For region tw, Father's Day is fixed at August 8; other regions use the third
				// Sunday of June.
				if (CalendarPreferences.getInstance(context).getWhereFes().equals("tw")) { // 台湾父亲节
					festival.smonth = (8);
					festival.sdate = (8);
				} else {
					festival.smonth = (6);
					festival.sdate = (getFathersDay(festival.syear, festival.smonth));
				}
				break;
			case -102: // 母亲节
				festival.title = (context.getString(R.string.motherday));
				festival.syear = (year);
				festival.smonth = (5);
				festival.sdate = (getMotherDay(festival.syear, festival.smonth));
				break;
			case -103: // 感恩节
				festival.title = (context.getString(R.string.thanksgivingday));
				festival.syear = (year);
				festival.smonth = (11);
				festival.sdate = (getThanksgivingDay(festival.syear, festival.smonth));
				break;
			case -104: // 祖父母节
				festival.title = (context.getString(R.string.grandparents_day));
				// Week numbering follows the default locale's first day of week. With Sunday-first
				// weeks, August 1, 2024 is a Thursday, so week 5's Sunday is August 25, the fourth
				// Sunday; if August 1 is itself a Sunday, week 4 is used.
				Calendar c = Calendar.getInstance();
				c.set(year, 7, 1);
				if (c.get(Calendar.DAY_OF_WEEK) > 1) { // 8月1日不是周日
					c.set(Calendar.WEEK_OF_MONTH, 5);
				} else {
					c.set(Calendar.WEEK_OF_MONTH, 4);
				}
				c.set(Calendar.DAY_OF_WEEK, 1); // 周日
				festival.syear = (year);
				festival.smonth = (8);
				festival.sdate = (c.get(Calendar.DAY_OF_MONTH));
				break;
			case -105: // 棕叶主日
				festival.title = (context.getString(R.string.passion_sunday));
				festival.syear = (year);
				int[] dateInfo = getEasterDate(year); // 获得复活节日期
				Calendar palmSunday = Calendar.getInstance();
				// Easter is moved back seven days with Calendar.add, so the result can fall in the
				// previous month: an Easter of April 1 gives March 25. This is why the hk/ma
				// branch checks smonth against the requested month.
				palmSunday.set(year, dateInfo[0] - 1, dateInfo[1]); // 设置为复活节日期
				palmSunday.add(Calendar.DATE, -7); // 设置为棕叶主日日期
				festival.smonth = (palmSunday.get(Calendar.MONTH) + 1);
				festival.sdate = (palmSunday.get(Calendar.DATE));
				break;
			case -106: // 复活节日期
				festival.title = (context.getString(R.string.easter_day));
				festival.syear = (year);
				int[] dateArray = getEasterDate(year);
				festival.smonth = (dateArray[0]);
				festival.sdate = (dateArray[1]);
				break;
			default:
				// An unknown id returns early with no title or date, and the n-fields are not
				// copied.
				return festival;
		}

		festival.nyear = festival.syear;
		festival.nmonth = festival.smonth;
		festival.ndate = festival.sdate;
		return festival;
	}

	/* 父亲节: 6月的第三个周日 */
	public static int getFathersDay(int year, int month) {
		// Same counting as getMotherDay, shifted one week. Example: June 1, 2024 is a Saturday
		// (7), giving 15 + 1 = 16. Any month other than 6 yields -1.
		if (month == 6) {
			Calendar c = Calendar.getInstance();
			c.set(year, month - 1, 1); // 将日期设置成当月的第一天
			int weekDay = c.get(Calendar.DAY_OF_WEEK);
			if (weekDay <= 1) { // 当月的第一天若为周日，则第三个周日设为15
				return 15;
			} else { // 当月的第一天为周一(2)至周六(7)
				return 15 + (8 - weekDay);
			}
		} else {
			return -1;
		}
	}

	/* 复活节：每年的春分月圆后第一个星期天 */
	public static int[] getEasterDate(int year) {
		int m, d, g, month, day, c;
		// Returns null outside 1901 to 2099, and createNoticeBean indexes the result without a
		// check, so ids -105 and -106 need a year in that range. Example for 2024: g=10, m=0, d=1,
		// c=4, day=4+22+5=31, giving March 31.
		if (year > 1900 && year < 2100) {
			g = year % 19; // 在19年中，某年处于哪一个位置
			m = year % 4; // 闰年
			d = year % 7; // 星期数

			c = (19 * g + 24) % 30;
			month = 4;
			day = c + 22 + (2 * m + 4 * d + 6 * c + 5) % 7; // 以3月计的复活节日期

			// The March-based day is turned into an April date when it passes 31; for example, 32
			// becomes April 1.
			if (day > 31) { // 超过3月31日则为4月
				day -= 31;
			} else {
				month = 3;
			}

			return new int[] { month, day };
		}
		return null;
	}

	/**
	 * Reads the shared "pub" array, then the region's own array. A JSONException stops the reading
	 * but keeps the beans already added, so a missing region key still leaves the pub festivals,
	 * and empty stored data gives an empty list.
	 */
	private static ArrayList<FestivalBean> getFestivalBeans(String where, Context mContext) {
		String festivalsJSONData = CalendarPreferences.getInstance(mContext).getFestivalsData();
		ArrayList<FestivalBean> beans = new ArrayList<FestivalBean>();
		try {
			JSONObject data = new JSONObject(festivalsJSONData);
			JSONArray pub = data.getJSONArray("pub");
			int len = pub.length();
			for (int i = 0; i < len; i++) {
				FestivalBean bean = FestivalBean.convert2DataBean(pub.optString(i));
				beans.add(bean);
			}
			JSONArray special = data.getJSONArray(where);
			for (int i = 0, len1 = special.length(); i < len1; i++) {
				FestivalBean bean = FestivalBean.convert2DataBean(special.optString(i));
				beans.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return beans;
	}

	/**
	 * Existing default events are deleted before the new ones are inserted, so an empty bean list
	 * leaves no festival events. The refresh is posted to the main handler after all inserts have
	 * run on the caller's thread.
	 */
	public static void refreshFestivalEvents(final Context mContext) {
		ArrayList<FestivalBean> festivalBeans = getFestivalBeans(CalendarPreferences.getInstance(mContext).getWhereFes(), mContext);
		YMHelper.prepareFestivalRefresh(mContext);
		CalendarDbManager.getInstance(mContext).deleteDefaultEvents();
		int startHour = CalendarPreferences.getInstance(mContext).getFestivalRemindHour();
		int startMin = CalendarPreferences.getInstance(mContext).getFestivalRemindMinute();
		for (FestivalBean bean : festivalBeans) {
			insertFestivalEvent(mContext, bean, startHour, startMin);
		}
		ApplicationManager.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				RefreshManager.getInstance(mContext).scheduleRefresh(5, -1);
			}
		});
	}

}
