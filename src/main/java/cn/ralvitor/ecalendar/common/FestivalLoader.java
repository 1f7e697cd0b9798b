/*
 * Seeds the calendar database with festival events read from the bundled festivals.txt asset.
 * loadFestivals deletes the default events and, only when the pending-events query comes back null
 * or empty, feeds every asset line to insertFestival. It then stores the festival version from a
 * string resource under "sysFestivalsVersion" in "mySP" and resets the saved remind time to -1.
 * insertFestival turns one slash-separated line into an event bean and inserts it, and a remind
 * time of exactly 10:00 is replaced by a jittered time from setDefaultTime.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.weather.cool.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Calendar;

public class FestivalLoader {
	private Context context;

	public FestivalLoader(Context context) {
		this.context = context;
	}
	
	/**
	 * The start and n-time fields get the same value. Math.ceil of random()*10 gives a minute
	 * count of at most 10; for example 7 turns 9:55 into 10:02, with the add rolling the hour
	 * over.
	 */
	private void setDefaultTime(EcalendarTableDataBean bean) {
		// 在9:55的基础上加上1-10之间的随机分钟数
		int extraMinutes = (int) Math.ceil(Math.random() * 10);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 9);
		c.set(Calendar.MINUTE, 55);
		c.add(Calendar.MINUTE, extraMinutes);
		bean.shour = c.get(Calendar.HOUR_OF_DAY);
		bean.sminute = c.get(Calendar.MINUTE);
		bean.nhour = bean.shour;
		bean.nminute = bean.sminute;
	}
	
	/**
	 * Fields by index are: 0 calendar kind, 1-3 year, month and day, 4 title, 5 flag. Fewer than
	 * six fields, or non-numeric fields 1-3, throw out of this method. Returns the inserted row id
	 * cast to int.
	 */
	public int insertFestival(String line, int remindHour, int remindMinute) {
		CalendarDbManager mDbManager = CalendarDbManager.getInstance(context);
		String[] s = line.split("/");
		int isNormal = 0;
		if (s[0].equals("阳历")) {
			isNormal = 1;
		}
		int subcatid = 998;
		// A sixth field of "1" selects sub-category 999 with isRing 2; any other value gives 998
		// with isRing 0.
		if (s[5].equals("1")) {
			subcatid = 999;
		}
		EcalendarTableDataBean bean = new EcalendarTableDataBean();
		bean.sid = "";
		bean.flag = 5;
		bean.isSyn = 1;
		bean.tx = 0;
		
		bean.lineType = 2;
		bean.title = s[4];
		bean.note = "";
		bean.sub_catid = subcatid;
		if(subcatid == 999){
		    bean.isRing = 2;
		}else {
		    bean.isRing = 0; //新建的节日提醒都是默认不提醒
        }
		bean.ring = "";
		bean.isNormal = isNormal;
		bean.syear = Integer.valueOf(s[1]);
		bean.smonth = Integer.valueOf(s[2]);
		bean.sdate = Integer.valueOf(s[3]);
		bean.nyear  = bean.syear;
		bean.nmonth = bean.smonth;
		bean.ndate = bean.sdate;
		// 10:00 is treated as the untouched default, so festivals get a spread of times just after
		// 9:55 instead.
		if (remindHour == 10 && remindMinute == 0) {
			setDefaultTime(bean);
		} else {
			bean.shour = remindHour;
			bean.sminute = remindMinute;
			bean.nhour = bean.shour;
			bean.nminute = bean.sminute;
		}
		bean.advance = 0;
		bean.cycle = 1;
		bean.cycleWeek = 0;
		bean.data = "";
		bean.otherData = "";
		bean.time = 0;
		
		return (int) mDbManager.insertEvent(bean);
	}

	/**
	 * Any exception is printed and ends the method early, so the version and the remind-time reset
	 * are then not written.
	 */
	public void loadFestivals() {
		try {
			CalendarDbManager db = CalendarDbManager.getInstance(context);
			CalendarPreferences aSettings = CalendarPreferences.getInstance(context);
			int remindHour = aSettings.getFestivalRemindHour();
			int remindMinute = aSettings.getFestivalRemindMinute();
			db.deleteDefaultEvents();
			Cursor c = db.queryPendingEvents();
			if(c == null || (c != null && c.getCount() < 1)){
			    if(c != null){
			        c.close();
			    }
				BufferedReader reader = new BufferedReader(new InputStreamReader(this.context.getAssets().open("festivals.txt")));
				String line;
				while ((line = reader.readLine()) != null) {
					insertFestival(line, remindHour, remindMinute);
				}
				reader.close();
			}
			if (c != null) {
				c.close();
			}
			SharedPreferences sharedpreferences = context.getSharedPreferences("mySP", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putInt("sysFestivalsVersion", Integer.parseInt(context.getString(R.string.sysFestivalVersion)));
			editor.commit();
			aSettings.setFestivalRemindTime(-1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
