/*
 * Holds one calendar entry as public fields, with defaults set by the constructor and a start date
 * that is solar when isNormal is 1 and lunar otherwise. beanToString and stringToBean move the
 * stored fields to and from a flat JSON object, and getOtherDataContent2Save adds one key to a
 * separate JSON string. Display helpers turn the start fields into a lunar month-day name, a solar
 * date, a weekday or a weekly-cycle name, converting through CnNongLiManager for lunar entries.
 * getInitTime prepares a new entry five minutes ahead, with its reminder fields. Building an
 * instance reads string arrays from the application resources.
 */
package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.weather.cool.R;


import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class EcalendarTableDataBean implements Cloneable {

	/** 日历表id */
	public int id;
	/** 日历表唯一标识 */
	public String sid;
	/** 本地日历标志 */
	public int flag;
	/** 是否为同步数据 */
	public int isSyn;
	/** 同步时间戳 */
	public long tx;
	/** 日程类型（5为月循环日程） */
	public int lineType;
	/** 标题 */
	public String title;
	/** 标题原文 */
	public String sourceTitle;
	/** 内容 */
	public String note;
	/** 内容原文 */
	public String sourceNote;
	/** 标签id */
	public int catId;
	/** 是否提醒:0不提醒 */
	public int isRing;
	/** 铃声名称 */
	public String ring;
	/** 是否阳历:1，阳历 0，阴历 */
	public int isNormal;

	/** 开始年（阴历时为农历年） */
	public int syear;
	/** 开始月（阴历时为农历月） */
	public int smonth;
	/** 开始日（阴历时为农历日） */
	public int sdate;
	/** 开始时 */
	public int shour;
	/** 开始分 */
	public int sminute;
	/**
	 * Reminder moment in separate fields: getInitTime fills them from the start moment minus
	 * advance seconds, e.g. a start of 10:05 with advance 3600 gives 09:05 here.
	 */
	public int nyear;
	public int nmonth;
	public int ndate;
	public int nhour;
	public int nminute;
	/** 特殊数据 */
	public String data;
	/** 提前提醒时间(秒) */
	public long advance;
	/** 循环类型 0单次 2按月 3按周 */
	public int cycle;
	/** 按周循环时的具体周 */
	public int cycleWeek;
	/** 当前条目的时间 */
	public long time;
	public int cnb_chinaDate_cyl_int;
	public int cnb_chinaMonth_cyl_int;
	public String cnb_chinaYear_cyl_str;
	public int cnb_normalYear;
	public int cnb_normalMonth;
	public int cnb_normalDate;
	public String cnb_chinaMonth_str;
	public int[] jiangGeDays;
	public String noteLabelName = "";// 备考标签名称
	public boolean isNeedShowTime = false;// 备考是否显示时间
	public boolean isNeedShowNow = false;// 仅提醒时间
	public boolean isAdC7 = false;
	public String adc7_id = "";
	public String actionUrl = "";
	public int needShowViewType = 1;

	public static final int FROM_RECORD_TAB = 0;// 备考tab fragment传值
	public static final int FROM_SEARCH = 1;// 搜索界面传值
	public static final int FROM_RECORD_ACT = 2;// 备考详情界面传值
	public boolean isSysCalendar = false;// 是否是手机系统日历
	public boolean isAllDayTask = false;// 仅任务使用，用于区分有提醒时间的全天任务和备考
	public boolean isPassReminderOrEvent = false;// 事件或任务是否过期
	public int dateType4Recent = -1;// 用于最近的这一天，纪念日的分类显示（例如：0，今天
									// 1，本月 2，下个月 3，以后）
	public boolean isTodayData = false;

	public boolean isJieQi = false;// 是否是节气
	/**
	 * Loaded from resources whenever an instance is built. ApplicationManager.appContext must be
	 * non-null before any bean, or any subclass, is constructed.
	 */
	private String[] cycles = ApplicationManager.appContext.getResources()
			.getStringArray(R.array.festivalCycles);
	public int sub_catid = 0;// 标签等级2
	public int format_versioncode = 38;// 格式统一后，版本号为 38
	public long update_time = 0;
	/** 置顶倒计时卡片 */
	public boolean isNeedShowDate = false;
	/** 是否可编辑 true为可编辑 false为不可编辑 */
	public boolean isCanEdit = true;
	/** 是否要显示底部分割线 true显示 false不显示 */
	public boolean isNeedShowBottomLine = true;
	/**
	 * 该条数据来自哪个界面<br>
	 * 0： 备考的tab fragment<br>
	 * 1： 搜索frm<br>
	 * 2： 备考列表界面 <br>
	 */
	public int dataFromWhere = 0;

	/** 数据创建的时间 */
	public String createDateStr = "";
	/** 是否显示最近入口的标题 */
	public boolean isShowRecentTitle = false;
	/** 数据所在位置的背景颜色 */
	public int viewBgState = 1;// 1为白色 2为灰色
	public boolean isFutureData = false;// 今天之后的日程为 true 不为 false
	public boolean isWidget = false;
	public int isLeapMonth = 0;

	/**
	 * Field initializers, including the resource reads for cycles and weekStr, run before this
	 * body. stringToBean uses different fallbacks for some missing keys (lineType 2, catId 0,
	 * isRing 0, isNormal 0).
	 */
	public EcalendarTableDataBean() {

		id = -1;
		sid = "";
		flag = 5;
		isSyn = 0;
		tx = 0;
		lineType = 1;
		title = "";
		sourceTitle = "";
		note = "";
		sourceNote = "";
		catId = -1;
		isRing = 2;
		ring = "";
		isNormal = 1;
		advance = 0;
		cycle = 0;
		cycleWeek = 0;
		data = "";
		otherData = "";
		time = 0;
		noteLabelName = "";
		isNeedShowTime = false;
		isNeedShowNow = false;
		isAdC7 = false;
		adc7_id = "";
		actionUrl = "";
		needShowViewType = 1;
		isSysCalendar = false;
		isAllDayTask = false;
		isPassReminderOrEvent = false;
		dateType4Recent = -1;
		isTodayData = false;
		isJieQi = false;
		sub_catid = 0;
		format_versioncode = 38;
		update_time = 0;
		isNeedShowDate = false;
		isCanEdit = true;
		isNeedShowBottomLine = true;
		dataFromWhere = 0;
		createDateStr = "";
		isShowRecentTitle = false;
		viewBgState = 1;
		isFutureData = false;
		isWidget = false;
		isLeapMonth = 0;
	}

	/**
	 * Object.clone makes a shallow copy, so arrays such as jiangGeDays, cycles and weekStr are
	 * shared by the copy and the original. The catch path returns null, but the class implements
	 * Cloneable, so super.clone does not take it.
	 */
	@Override
	public Object clone() {
		EcalendarTableDataBean bean = null;
		try {
			bean = (EcalendarTableDataBean) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return bean;

	}

	/**
	 * Adds or replaces one key in a JSON object string and returns the new text: type 0 writes
	 * snoozeAtTime, type 1 writes shareUrl, and any other type writes the empty key. oldData must
	 * be non-null because trim is called on it. Example: value "x", a blank oldData and type 1
	 * give {"shareUrl":"x"}.
	 */
	public static String getOtherDataContent2Save(String value, String oldData,
			int type) {

		String key = "";
		switch (type) {
		case 0:
			key = "snoozeAtTime";
			break;
		case 1:
			key = "shareUrl";
			break;

		default:
			break;
		}
		if (TextUtils.isEmpty(oldData.trim())) {
			JSONObject obj = new JSONObject();
			try {
				obj.put(key, value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return obj.toString();
		} else {
			try {
				JSONObject obj = new JSONObject(oldData);
				obj.put(key, value);
				return obj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				return "";
			}
		}
	}

	/**
	 * 数据（杂记数据 or 倒计时）有没有区别
	 * 
	 * @param newData
	 *            要保存的数据
	 * @param oldData
	 *            数据库里的数据
	 * @param isComparingLoopTitle
	 *            是否比较数据（data字段）
	 * @return true 一样，false 不一样
	 */
	public static boolean isTwoDataContentSame(EcalendarTableDataBean newData,
			EcalendarTableDataBean oldData, boolean isComparingLoopTitle) {

		// Start hour and minute are not compared, so entries that differ only in time count as the
		// same. The string fields of newData must be non-null.
		boolean isSame = false;
		if (isComparingLoopTitle) {
			isSame = newData.title.equals(oldData.title)
					&& newData.syear == oldData.syear
					&& newData.smonth == oldData.smonth
					&& newData.sdate == oldData.sdate
					&& newData.note.equals(oldData.note)
					&& newData.data.equals(oldData.data);
		} else {
			isSame = newData.title.equals(oldData.title)
					&& newData.syear == oldData.syear
					&& newData.smonth == oldData.smonth
					&& newData.sdate == oldData.sdate
					&& newData.note.equals(oldData.note);
		}

		return isSame;
	}

	/**
	 * Null or empty input leaves the bean untouched. A key is read only if present, and a missing
	 * key gets the fallback shown. A value of the wrong type stops parsing at that key: fields
	 * already assigned from this string keep their new values, and the rest keep their old ones.
	 */
	public void stringToBean(String str) {
		if (str != null) {

			if (str != null && str.equals("")) {
				return;
			} else {
				try {
					JSONObject json = new JSONObject(str);
					id = json.has("id") ? json.getInt("id") : -1;
					sid = json.has("sid") ? json.getString("sid") : "";
					flag = json.has("flag") ? json.getInt("flag") : 5;
					isSyn = json.has("isSyn") ? json.getInt("isSyn") : 0;
					tx = json.has("tx") ? json.getLong("tx") : 0;
					lineType = json.has("lineType") ? json
							.getInt("lineType") : 2;
					title = json.has("title") ? json
							.getString("title") : "";
					note = json.has("note") ? json.getString("note")
							: "";
					catId = json.has("catId") ? json.getInt("catId")
							: 0;
					isRing = json.has("isRing") ? json.getInt("isRing")
							: 0;
					ring = json.has("ring") ? json
							.getString("ring") : "";
					isNormal = json.has("isNormal") ? json
							.getInt("isNormal") : 0;
					syear = json.has("syear") ? json.getInt("syear")
							: 0;
					smonth = json.has("smonth") ? json
							.getInt("smonth") : 0;
					sdate = json.has("sdate") ? json.getInt("sdate")
							: 0;
					shour = json.has("shour") ? json.getInt("shour")
							: 0;
					sminute = json.has("sminute") ? json
							.getInt("sminute") : 0;
					nyear = json.has("nyear") ? json.getInt("nyear")
							: 0;
					nmonth = json.has("nmonth") ? json
							.getInt("nmonth") : 0;
					ndate = json.has("ndate") ? json.getInt("ndate")
							: 0;
					nhour = json.has("nhour") ? json.getInt("nhour")
							: 0;
					nminute = json.has("nminute") ? json
							.getInt("nminute") : 0;
					advance = json.has("advance") ? json
							.getLong("advance") : 0;
					cycle = json.has("cycle") ? json.getInt("cycle")
							: 0;
					cycleWeek = json.has("cycleWeek") ? json
							.getInt("cycleWeek") : 0;
					data = json.has("data") ? json.getString("data")
							: "";
					otherData = json.has("otherData") ? json
							.getString("otherData") : "";
					time = json.has("time") ? json.getLong("time") : 0;
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Writes exactly the 28 keys that stringToBean reads, so these fields round-trip through the
	 * two methods. sourceTitle, sourceNote and the display-only fields are not written.
	 */
	public String beanToString() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("sid", sid);
			json.put("flag", flag);
			json.put("isSyn", isSyn);
			json.put("tx", tx);
			json.put("lineType", lineType);
			json.put("title", title);
			json.put("note", note);
			json.put("catId", catId);
			json.put("isRing", isRing);
			json.put("ring", ring);
			json.put("isNormal", isNormal);
			json.put("syear", syear);
			json.put("smonth", smonth);
			json.put("sdate", sdate);
			json.put("shour", shour);
			json.put("sminute", sminute);
			json.put("nyear", nyear);
			json.put("nmonth", nmonth);
			json.put("ndate", ndate);
			json.put("nhour", nhour);
			json.put("nminute", nminute);
			json.put("advance", advance);
			json.put("cycle", cycle);
			json.put("cycleWeek", cycleWeek);
			json.put("data", this.data);
			json.put("otherData", otherData);
			json.put("time", time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public void convert2DataBean(String otherStrData) {
	}

	/** 其它数据（非数据表格数据） */
	public String otherData = "";
	public String nongli_date;
	public String nongli_month;

	/** 得到农历的月日字符串 */
	public String getNongLiMonthDate() {
		// The nongli_date field is never set here.
		String monthDate = "";

		// Solar entry: the start date is converted to lunar. The month and day at indexes 1 and 2
		// are 1-based, hence the minus one when indexing the name arrays. A leap month gets the
		// R.string.run text in front.
		if (isNormal == 1) {
			long[] nongli = new CnNongLiManager().calGongliToNongli(syear,
					smonth, sdate);
			// 下标6为闰月标志
			if (nongli[6] == 1) {
				monthDate = ApplicationManager.appContext.getResources()
						.getString(R.string.run)
						+ CnNongLiManager.lunarMonth[(int) nongli[1] - 1]
						+ CnNongLiManager.lunarDate[(int) nongli[2] - 1];
			} else {
				monthDate = CnNongLiManager.lunarMonth[(int) nongli[1] - 1]
						+ CnNongLiManager.lunarDate[(int) nongli[2] - 1];
			}

		} else {
			// Lunar entry: the date goes to solar and back to lunar, and the month and day come
			// from the second conversion. This branch reads no leap flag.
			long[] gongli = new CnNongLiManager().nongliToGongli(syear,
					smonth, sdate, false);
			long[] nongli = new CnNongLiManager().calGongliToNongli(
					(int) gongli[0], (int) gongli[1],
					(int) gongli[2]);
			monthDate = CnNongLiManager.lunarMonth[(int) nongli[1] - 1]
					+ CnNongLiManager.lunarDate[(int) nongli[2] - 1];
		}
		return monthDate;
	}

	public String getGongLiYearMonthDate() {

		String yearMonthDate = "";
		// Solar start fields are used as stored, while a lunar start is converted to its solar
		// date first. Either way the year is not padded, and month and day go through
		// formatTwoDigits.
		if (isNormal == 1) {

			yearMonthDate = syear + "-" + CommonUtils.formatTwoDigits(smonth) + "-"
					+ CommonUtils.formatTwoDigits(sdate);

		} else {

			long[] gongli = new CnNongLiManager().nongliToGongli(syear,
					smonth, sdate, false);

			yearMonthDate = (int) gongli[0] + "-"
					+ CommonUtils.formatTwoDigits((int) gongli[1]) + "-"
					+ CommonUtils.formatTwoDigits((int) gongli[2]);
		}
		return yearMonthDate;

	}

	/**
	 * Returns an empty string when nowYear is 0. For a solar entry it uses the weekday of the
	 * passed date, reading nowMonth as 1-based. For a lunar entry the passed date is ignored, and
	 * it uses the weekday of the solar form of the start date.
	 */
	public String getWeek(int nowYear, int nowMonth, int nowDate) {
		String week = "";
		Calendar cal = Calendar.getInstance();
		if (nowYear == 0) {
			return week;
		}
		if (isNormal == 1) {
			cal.set(nowYear, nowMonth - 1, nowDate, shour, sminute);
		} else {
			long[] gongli = new CnNongLiManager().nongliToGongli(syear,
					smonth, sdate, false);
			nowYear = (int) gongli[0];
			nowMonth = (int) gongli[1] - 1;
			nowDate = (int) gongli[2];
			cal.set(nowYear, nowMonth, nowDate, shour, sminute);
		}

		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and the chain maps it to weekStr[day -
		// 1], so the resource array is read in Sunday-first order.
		int day = cal.get(Calendar.DAY_OF_WEEK);
		if (day == 1) {
			week = weekStr[0];
		} else if (day == 2) {
			week = weekStr[1];
		} else if (day == 3) {
			week = weekStr[2];
		} else if (day == 4) {
			week = weekStr[3];
		} else if (day == 5) {
			week = weekStr[4];
		} else if (day == 6) {
			week = weekStr[5];
		} else if (day == 7) {
			week = weekStr[6];
		}

		return week;
	}

	private String[] weekStr = ApplicationManager.appContext.getResources()
			.getStringArray(R.array.zhouX);

	public String getHourAndMinute() {
		return CommonUtils.formatTime(shour, sminute);
	}

	/**
	 * Left-pads the binary form of the argument (not the field) to seven digits and keeps the last
	 * seven. Example: 5 gives "101", then "0000101". Bits above the seventh are dropped.
	 */
	public String getCycleWeekToString(int cycleWeek) {
		String curWeek = "0000000"
				+ Integer.toBinaryString(cycleWeek);

		return curWeek.substring(
				(curWeek.length() - 7), curWeek.length());
	}

	public String getCycleWeekName() {
		String weekName = "";
		// Only cycle 3 gets a name, and other cycles return an empty string. A one-character
		// description gets the R.string.str_week text in front.
		if (cycle == 3) {
			int binary = cycleWeek;

			String weekbinary = Integer.toBinaryString(binary);
			weekbinary = CommonUtils.formatWeekBinary(weekbinary);
			weekName = CommonUtils.getCycleWeekDesc(weekbinary);
			if (weekName.length() == 1) {
				weekName = ApplicationManager.appContext.getResources()
						.getString(R.string.str_week)
						+ weekName;
			}
		}
		return weekName;
	}

	/**
	 * The start is now plus five minutes. calendar.set leaves seconds and milliseconds unchanged,
	 * so time keeps the current seconds. The advance is cast to int and subtracted in seconds; for
	 * example, 86400 makes the n* fields one day earlier than the s* fields. The flags go back to
	 * the constructor's defaults.
	 */
	public void getInitTime(long advance, int cycle) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, 5);
		syear = calendar.get(Calendar.YEAR);
		smonth = calendar.get(Calendar.MONTH) + 1;
		sdate = calendar.get(Calendar.DATE);
		shour = calendar.get(Calendar.HOUR_OF_DAY);
		sminute = calendar.get(Calendar.MINUTE);

		calendar.set(syear, smonth - 1, sdate, shour, sminute);
		time = calendar.getTimeInMillis();
		calendar.add(Calendar.SECOND, (int) -advance);
		nyear = calendar.get(Calendar.YEAR);
		nmonth = calendar.get(Calendar.MONTH) + 1;
		ndate = calendar.get(Calendar.DATE);
		nhour = calendar.get(Calendar.HOUR_OF_DAY);
		nminute = calendar.get(Calendar.MINUTE);

		isRing = 2;
		this.advance = advance;
		this.cycle = cycle;
		flag = 5;
		isSyn = 0;
	}

}
