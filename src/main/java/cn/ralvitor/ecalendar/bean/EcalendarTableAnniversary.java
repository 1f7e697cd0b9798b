/*
 * An anniversary record (lineType 2) that adds a place and related people. Both are kept in one
 * JSON string with "peoples" and "place" keys, written by beanToAnniversaryString and read by
 * stringToAnniversaryBean. For reminders, getAdvanceTime maps advance codes to seconds, and
 * getAlarmName maps seconds to labels. getReminderTime computes the n* reminder date as the start
 * date minus the advance, and it goes through CnNongLiManager for lunar dates.
 */
package cn.ralvitor.ecalendar.bean;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.weather.cool.R;


import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据库中的纪念日表类
 * 
 */
public class EcalendarTableAnniversary extends EcalendarTableDataBean {
	public double x = 0;
	public double locationY = 0;
	public String address = "";
	public String mapPicPath = "";

	public JSONArray itemsPeople = null;// 用于存储纪念日-相关人物信息

	public EcalendarTableAnniversary() {
		lineType = 2;
	}
	
	/** 获得纪念日json格式 */
	public String beanToAnniversaryString() {
		JSONObject json = new JSONObject();
		try {
			// If itemsPeople is null, org.json drops the key. Reading the string back then finds
			// no "peoples".
			json.put("peoples", itemsPeople);
			json.put("place", getLocationString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "" + json;
	}

	// 根据不同值 返回不同的时间差（秒），  
	public long getAdvanceTime(int advance){
		long alarmAddTime = 0;
		if( advance == 1 ){// 准时
			alarmAddTime = 0;
		} else  if( advance == 2 ){// 1天前
			alarmAddTime = 86400L;
		} else  if( advance == 3 ){// 2天前
			alarmAddTime = 172800L;
		}else if(advance == 4 ){//3天前
			alarmAddTime = 259200L;
		}else if( advance == 5 ){// 1周前
			alarmAddTime = 604800L;
		}else if( advance == 6 ){// 半月前
			alarmAddTime = 1296000L;
		}else if( advance == 7 ){// 月前
			alarmAddTime = 2592000L;
		}
		return alarmAddTime;
	}
	
	/*
	 * 根据advance范围在advanceTime数组中获取相应的提醒名 advanceTime.length为8 range==》0-7
	 * //"不提醒","准时","1天前","2天前","3天前","1周前","半月前","1个月前"
	 * 
	 * @return String 提醒名
	 */
	public String getAlarmName(long advance, String[] advanceTime) {
		// isRing 0 always selects label 0, whatever advance is. Otherwise the seconds from
		// getAdvanceTime map back to labels 1–7. An unmatched value returns "". advanceTime needs
		// at least 8 entries.
		String alarmName = "";
		if (isRing == 0) {
			alarmName = advanceTime[0];
		} else if (advance == 0) {
			alarmName = advanceTime[1];
		} else if (advance == 86400L) {
			alarmName = advanceTime[2];
		} else if (advance == 172800L) {
			alarmName = advanceTime[3];
		} else if (advance == 259200L) {
			alarmName = advanceTime[4];
		} else if(advance == 604800L){
			alarmName = advanceTime[5];
		}else if( advance == 1296000L )
			alarmName = advanceTime[6];
		else if( advance == 2592000L )
			alarmName = advanceTime[7];
		return alarmName;
	}

	/* 设置提醒初始化值 */
	public void getInitTime(int noticeNormalOrChina_year, int noticeNormalOrChina_month,int noticeNormalOrChina_date,
			long advance, int cycleType, int isRing) {
		
		Calendar now = Calendar.getInstance();
		
		// All three parts zero means no date was given, so today becomes the start date.
		if(noticeNormalOrChina_year==0&&noticeNormalOrChina_month==0&&noticeNormalOrChina_date==0){
			syear = now.get(Calendar.YEAR);// 阳历起始时间
			smonth = now.get(Calendar.MONTH) +1;
			sdate = now.get(Calendar.DAY_OF_MONTH) ;
		}else{
			syear = noticeNormalOrChina_year;// 阳历起始时间
			smonth = noticeNormalOrChina_month;
			sdate = noticeNormalOrChina_date;
		}
		
		// New reminders default to 10:00.
		shour = 10;
		sminute = 0;

		// The n* date is set to today and is not shifted by advance.
		nyear = now.get(Calendar.YEAR);
		nmonth = now.get(Calendar.MONTH) +1;
		ndate = now.get(Calendar.DAY_OF_MONTH) ;
		nhour = 10;
		nminute = 0;
		
		this.isRing = isRing;
		this.advance = advance;
		cycle = cycleType;

		flag = 5;
		isSyn = 0;
	}

	/* 将地址和地图位图地址转为Json格式 */
	public JSONObject getLocationString() {
		JSONObject json = new JSONObject();
		try {
			// locationY is written under "y", the key getLocationToBean reads it from.
			json.put("x", x);
			json.put("y", locationY);
			json.put("address", address);
			json.put("mapPicPath", mapPicPath);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/** 将“place”里的数据取出存入 */
	public void getLocationToBean(String str) {
		// Null or empty input is ignored. All four keys are required: a missing key stops parsing
		// there and leaves the later fields unchanged.
		if (str == null) {
			return;
		} else if ("".equals(str)) {
			return;
		}
		try {
			JSONObject json = new JSONObject(str);
			x = json.getDouble("x"); 
			locationY = json.getDouble("y");
			address = json.getString("address");
			mapPicPath = json.getString("mapPicPath");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void clearPlace() {
		x = 0;
		locationY = 0;
		address = "";
		mapPicPath = "";
	}
	
	/**本地阳历转农历，公历，通过提醒的规则进行一定的时间差转换*/
	public void getReminderTime(EcalendarTableDataBean bean)
	{
		syear = bean.syear;
		smonth = bean.smonth;
		sdate = bean.sdate;
		shour = bean.shour;
		sminute = bean.sminute;
		isNormal = bean.isNormal;
		cycle = bean.cycle;
		cycleWeek = bean.cycleWeek;
				
		// advance is copied only when ringing is on, so a source bean with ringing off does not
		// overwrite the advance already stored here.
		if (bean.isRing != 0) {
			advance = bean.advance;
		}
		isRing = bean.isRing;
		
		Calendar calendar;
		
		if( isNormal == 1 )// 阳历
		{
			calendar = Calendar.getInstance();
			calendar.set(syear, smonth-1 , sdate, shour,sminute); 
			
			// Solar with ringing off returns here, before any n* field is set.
			if(isRing == 0)
				return ;
			
			// Each advance in seconds becomes a day offset of seconds/86400 (1, 2, 3, 7, 15 or
			// 30). For example, a start on the 10th with advance 604800 gives the 3rd. A value of
			// 0 or any unlisted value leaves the date unshifted.
			if( advance == 86400L )// 提醒时间为一天前
				calendar.add(Calendar.DAY_OF_MONTH, -1) ;
			else if( advance == 172800L )
				calendar.add(Calendar.DAY_OF_MONTH, -2);
			else if( advance == 259200L )
				calendar.add(Calendar.DAY_OF_MONTH, -3);
			else if(advance == 604800L )
				calendar.add(Calendar.DAY_OF_MONTH, -7);
			else if(advance == 1296000L )
				calendar.add(Calendar.DAY_OF_MONTH, -15);
			else if(advance == 2592000L)
				calendar.add(Calendar.DAY_OF_MONTH, -30);
			
			nyear = calendar.get(Calendar.YEAR);
			nmonth = calendar.get(Calendar.MONTH) + 1;
			ndate = calendar.get(Calendar.DAY_OF_MONTH);
		}else{ // 农历
			// 将农历转换成通历
			calendar = Calendar.getInstance();
			// Here syear/smonth/sdate are lunar. They are converted to a Gregorian year, month and
			// day, month being 1-based (hence the -1), then shifted by the same day table, then
			// converted back to lunar for n*. Unlike the solar branch, ringing off still fills n*
			// with the start's own lunar date.
			long[] gongli = new CnNongLiManager().nongliToGongli(syear , smonth, sdate, false);
		
			calendar.set((int)gongli[0], (int)gongli[1] - 1, (int)gongli[2] ,shour,sminute );
			
			if( isRing != 0 && advance != 0 )
			{
				if( advance == 86400L )
					calendar.add(Calendar.DAY_OF_MONTH, -1) ;
				else if( advance == 172800L )
					calendar.add(Calendar.DAY_OF_MONTH, -2) ;
				else if( advance == 259200L )
					calendar.add(Calendar.DAY_OF_MONTH, -3) ;
				else if(advance == 604800L )
					calendar.add(Calendar.DAY_OF_MONTH, -7);
				else if(advance == 1296000L )
					calendar.add(Calendar.DAY_OF_MONTH, -15);
				else if(advance == 2592000L)
					calendar.add(Calendar.DAY_OF_MONTH, -30);
			}
			
			{
				// 将公历转换成农历
				long[] nongli = new CnNongLiManager().calGongliToNongli(calendar.get(Calendar.YEAR) , calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)); 
				nyear = (int) nongli[0];
				nmonth = (int) nongli[1];
				ndate = (int) nongli[2];
			}
		}
		// The day shifts never change the time of day, so this is always shour:sminute.
		nhour = calendar.get(Calendar.HOUR_OF_DAY);
		nminute = calendar.get(Calendar.MINUTE);
		
	}
	// 返回 年-月 提醒时间格式
	public String getYearAndMonth()
	{
		String yearAndMonth = "";
		
		if (isNormal == 1) {// 阳历
			// A syear of 0 marks a date with no year, so only month and day are formatted.
			if (syear == 0)
				yearAndMonth += CommonUtils.formatTwoDigits(smonth) + "-";
			else
				yearAndMonth += syear + "-" + CommonUtils.formatTwoDigits(smonth) + "-";
			yearAndMonth += CommonUtils.formatTwoDigits(sdate);
		} else {
			// smonth and sdate serve as 1-based indexes into the lunar name tables, so a 0 in
			// either returns "" instead.
			if(smonth == 0 || sdate == 0)
				return "";
			yearAndMonth = syear + ApplicationManager.appContext.getResources().getString(R.string.str_year) + CnNongLiManager.lunarMonth[smonth - 1]
					+ CnNongLiManager.lunarDate[sdate - 1];
		}
		
		return yearAndMonth;
	}

	/**
	 * The place is parsed before the people. A missing "place" throws before anything is updated.
	 * A missing "peoples" keeps the parsed place and leaves itemsPeople unchanged.
	 */
	public void stringToAnniversaryBean(String anniversaryJson) {
		try {
			JSONObject json = new JSONObject(anniversaryJson);
			getLocationToBean(json.getString("place"));
			itemsPeople = json.getJSONArray("peoples");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
