/*
 * Answers other apps' requests for calendar data. Each request is encoded in a URI path, and the
 * answer is a JSON string returned from getType; query, insert, update and delete do nothing.
 * buildJsonResponse dispatches on the path prefix to one of four answers: a lunar-date conversion,
 * a text digest of reminders for today, tomorrow and the day after (built by buildDaySummary and
 * describeEvents), weather for the configured city, or widget settings. The lunar converter is
 * created lazily and kept in a field that later calls reuse.
 */
package cn.ralvitor.ecalendar.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.CalendarEventLoader;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.weather.WeatherLoader;
import cn.ralvitor.ecalendar.nongliManager.CnJieQiManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;


import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class EcalendarProvider extends ContentProvider {

	public static final Uri contentUri = Uri.parse("content://cn.ralvitor.ecalendar.provider/");
	
	//nong li xiang guan
	public CnNongLiManager lunarManager = null;
	
	/**
	 * Joins events into one space-separated line, walking the list from last to first, so the
	 * output is in reverse list order. Categories 1003, 1004 and 1005 get title-based text, and
	 * every other category is prefixed with its start time. Ages and anniversary counts subtract
	 * the event's syear from solarYear when isNormal is 1, and from lunarYear otherwise.
	 */
	public String describeEvents(int solarYear, int lunarYear, ArrayList<EcalendarTableDataBean> events) {
		/*
		 * 提醒描述
		 * 08:15-测试提醒
		 * 生日周岁 ：   xx的生日 [周岁]
		 * 周年纪念：  xx周年纪念 [周年]
		 * 其他节日：加班
		 * */
		StringBuffer summary = new StringBuffer();
		for(int i = events.size()-1; i>=0; i--){
			EcalendarTableDataBean event = events.get(i);
			if( event.catId == 1003 || event.catId == 1004 || event.catId == 1005 ){
				if( event.catId == 1003 ){
					int baseYear = event.isNormal == 1 ? solarYear : lunarYear;
					summary.append( event.title );
					// A birthday with no start year (syear 0 or below) shows the title alone;
					// otherwise a base year 30 above syear yields [30周岁].
					if( event.syear <= 0 ){
						summary.append(" ");
					}else{
						summary.append( "["+ (baseYear - event.syear ) + "周岁] " );
					}
				}else if( event.catId == 1004 ){
					int baseYear = event.isNormal == 1 ? solarYear : lunarYear;
					summary.append( event.title ).append( "["+ (baseYear - event.syear ) + "周年] " );
				}else{
					summary.append( event.title ).append( " " );
				}
			}else{//普通提醒或纪念日
				// Any other category renders as its start hour and minute, a dash and the title.
				summary.append( CommonUtils.formatTwoDigits( event.shour ) +":"+ CommonUtils.formatTwoDigits( event.sminute ) ).append( "-" ).append( event.title ).append( " " );
			}
		}
		return summary.toString();
	}

	/**
	 * Builds the reminder digest for the given day (month 1-based) and the next two days, labelled
	 * 今天, 明天 and 后天. Today falls back to the shu-jiu/fu label when it has neither events nor a
	 * solar term. Tomorrow and the day after appear only if they have events or a solar term, so
	 * the result can be empty.
	 */
	public String buildDaySummary(Context context, int year, int month, int day ){
		if( lunarManager == null )
			lunarManager = new CnNongLiManager();
		// Element 0 of the conversion is the lunar year, which describeEvents uses for events
		// whose isNormal is not 1.
		int lunarYear = (int)lunarManager.calGongliToNongli(year, month, day)[0];
		
		StringBuffer summary = new StringBuffer();
		CalendarEventLoader eventLoader = new CalendarEventLoader();
		CnJieQiManager jieQiManager = new CnJieQiManager( year, month );
		ArrayList<EcalendarTableDataBean> todayEvents = eventLoader.getDayEvents(context, year, month, day);
		String jieQi = jieQiManager.getJieQi( day );
		if( todayEvents.isEmpty() && jieQi.equals("") ){
			String[] shuJiuOrFu = jieQiManager.getShuJiuOrShufu( day );
			// Index 1 holds the label; a null, too-short or empty result adds nothing.
			if( shuJiuOrFu != null && shuJiuOrFu.length > 1 && !shuJiuOrFu[1].equals("") ){
				summary.append("今天是:").append( shuJiuOrFu[1] ).append( " " );
			}
		}else{
			summary.append( "今天:" ).append( new StringBuilder().append( jieQi.equals("") ? "" : jieQi + " " ) ).append( describeEvents( year, lunarYear, todayEvents ) ).append( " " );
		}
		
		//明天 
		Calendar calendar = Calendar.getInstance();
		// Calendar months are 0-based, hence month-1 here and +1 whenever the month is read back;
		// add() rolls over month and year ends.
		calendar.set( year, month-1, day );
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		ArrayList<EcalendarTableDataBean> tomorrowEvents = eventLoader.getDayEvents(context, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
		// A solar-term manager covers one month, so it is reused only while tomorrow is in the
		// same month. From the last day of a month, tomorrow is day 1 of the next month and a new
		// manager is built.
		CnJieQiManager tomorrowJieQiManager = ( calendar.get( Calendar.MONTH ) + 1 == month ) ? jieQiManager : new CnJieQiManager( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ) + 1 );
		String tomorrowJieQi = tomorrowJieQiManager.getJieQi( calendar.get( Calendar.DAY_OF_MONTH ) );
		if( !tomorrowEvents.isEmpty() || !tomorrowJieQi.equals("") ){
			summary.append( "明天:" ).append( new StringBuilder().append( tomorrowJieQi.equals("") ? "" : tomorrowJieQi + " " ) ).append( describeEvents( calendar.get( Calendar.YEAR ), (int)lunarManager.calGongliToNongli( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ) + 1, calendar.get( Calendar.DAY_OF_MONTH ) )[0], tomorrowEvents ) ).append( " " );
		}
		
		//后天
		int tomorrowMonth = calendar.get( Calendar.MONTH ) + 1;
		// The second increment reaches the day after tomorrow; tomorrowMonth was read first so the
		// same reuse test can compare against tomorrow's manager.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		ArrayList<EcalendarTableDataBean> dayAfterEvents = eventLoader.getDayEvents(context, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
		CnJieQiManager dayAfterJieQiManager = ( ( calendar.get( Calendar.MONTH ) + 1 == tomorrowMonth ) ? tomorrowJieQiManager : new CnJieQiManager( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ) + 1 ) );
		String dayAfterJieQi = dayAfterJieQiManager.getJieQi( calendar.get( Calendar.DAY_OF_MONTH ) );
		if( !dayAfterEvents.isEmpty() || !dayAfterJieQi.equals("") ){
			summary.append( "后天:" ).append( new StringBuilder().append( dayAfterJieQi.equals("") ? "" : dayAfterJieQi + " " ) ).append( describeEvents( calendar.get( Calendar.YEAR ), (int)lunarManager.calGongliToNongli( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ) + 1, calendar.get( Calendar.DAY_OF_MONTH ) )[0], dayAfterEvents ) );
		}
		
		return summary.toString();
	}
	
	/**
	 * Returns a JSON string, or null for a null URI, an unmatched path or an unsupported lunar
	 * year. Dated routes need exactly eight digits right after the prefix, read as yyyyMMdd.
	 * Because the digits are checked first, Integer.valueOf cannot fail.
	 */
	public String buildJsonResponse(Uri uri) throws JSONException {
		if( uri == null )return null;
		String path = uri.getPath();
		if(path.startsWith( "/nongli/" ) 
				&& path.length() >= 16 
				&& path.substring( 8, 16 ).matches( "[0-9]*" ) ){
			// The /nongli/ prefix is 8 characters, so the year is characters 8-11, the month 12-13
			// and the day 14-15.
			int year = Integer.valueOf( path.substring( 8, 12 ) );
			int month = Integer.valueOf( path.substring( 12, 14 ) );
			int day = Integer.valueOf( path.substring( 14, 16 ) );
			
			if( !CommonUtils.isSupportedYear( year ) )return null;
			
			if( lunarManager == null )
				lunarManager = new CnNongLiManager();
			// The array is read by index: 0 is the lunar year, 1 and 2 are the month and day
			// (1-based, used to index the name tables), and 3 to 5 are the cyclical indexes for
			// year, month and day. Index 6 equal to 1 marks a leap month, which gets the 闰 prefix.
			long[] lunar = lunarManager.calGongliToNongli(year, month, day);
			JSONObject json = new JSONObject();
			json.put("nong_year", String.valueOf( lunar[0] ) );
			json.put("nong_month", (lunar[6] == 1L ? "闰" : "") + CnNongLiManager.lunarMonth[(int)lunar[1]-1] );
			json.put("nong_date", CnNongLiManager.lunarDate[(int)lunar[2]-1] );
			
			json.put("nong_year_gz", lunarManager.cyclicalm((int)lunar[3]) );
			json.put("nong_month_gz", lunarManager.cyclicalm((int)lunar[4]) );
			json.put("nong_date_gz", lunarManager.cyclicalm( (int)lunar[5] ) );
			return json.toString();
		} else if( path.startsWith( "/tixing/" )
				&& path.length() >= 16 
				&& path.substring( 8, 16 ).matches( "[0-9]*" )
				){
			int year = Integer.valueOf( path.substring( 8, 12 ) );
			int month = Integer.valueOf( path.substring( 12, 14 ) );
			int day = Integer.valueOf( path.substring( 14, 16 ) );
			JSONObject json = new JSONObject();
			json.put("tixing", buildDaySummary( getContext(), year, month, day ));
			return json.toString();
		}//  /weather/01010212/2/  /weather/010102121
		else if( path.startsWith( "/weather/" )
				&& path.length() >= (9 + 8 )
				&& path.substring( 9, 17 ).matches( "[0-9]*" )
				){
			// The /weather/ prefix is 9 characters, shifting the date to characters 9-16; an
			// optional command digit may sit at 18, after one separator character.
			int year = Integer.valueOf( path.substring( 9, 13 ) );
			int month = Integer.valueOf( path.substring( 13, 15 ) );
			int day = Integer.valueOf( path.substring( 15, 17 ) );

			{
				// The default command is 1. Command 2 forces a fresh fetch, 3 first switches the
				// configured city to the next cached one, and any other digit reads weather
				// normally.
				int cmd = 1;
				
				// /weather/01010212/2/
				if( path.length() >= 9 + 10
						&& path.substring( 18, 19 ).matches( "[0-9]" ) ){
					cmd = Integer.valueOf( path.substring( 18, 19 ) );
				}
				{//验证城市是否一致
					
					if( cmd == 3 ){
						String cityName = CalendarSettings.getInstance(getContext()).getCityName();
						String cityKey = CalendarSettings.getInstance(getContext()).getCityKey1();
						Cursor cursor = CalendarDbManager.getInstance(getContext()).queryWeatherCacheAll();
						boolean isReject = false;
						// With no cached city nothing changes and weather is read for the current
						// city. With only one cached city there is nothing to switch to, so the
						// request is rejected with code 1003.
						if( cursor == null || !cursor.moveToFirst() ){//未缓存任何城市
							isReject = false;
						} else if( cursor.getCount() <= 1 ){
							isReject = true;
						} else {
							do {
								// Column 1 holds the city key and column 2 the name. On a match
								// the cursor steps to the next row, wrapping to the first past the
								// end, and that city becomes the configured one; if no row
								// matches, the setting is left unchanged.
								if( cursor.getString(1).equals( cityKey ) ){//相同
									if( cursor.moveToNext() || cursor.moveToFirst() ){//向下移动一个城市
										//将设置城市改为当前城市
										CalendarSettings.getInstance(getContext()).setCityInfo( cursor.getString( 2 ), cursor.getString( 1 ));
									}
									break;
								}
							}while( cursor.moveToNext()  );
						}
						if( cursor != null )cursor.close();
						if( isReject ){
							JSONObject json = new JSONObject();
							json.put("resultCode", "1003");
							json.put("city", "");
							json.put("nowTemp", "");
							json.put("weather", "");
							return json.toString();
						}
					}
				}
				
				WeathersBean weathers = null;
				// Any exception from the fetch falls back to the cached weather for the current
				// city key. A null result becomes an empty bean so the list checks below still
				// run.
				try{
					if( cmd == 2 ){
						weathers = WeatherLoader.fetchWeather(getContext(), 
								CalendarSettings.getInstance(getContext()).getCityName(), 
								CalendarSettings.getInstance(getContext()).getCityKey1() );
					}else{
						weathers = WeatherLoader.getWeather(getContext(), 
								CalendarSettings.getInstance(getContext()).getCityName(), 
								CalendarSettings.getInstance(getContext()).getCityKey1() );
					}
				}catch(Exception e){
					e.printStackTrace();
					weathers = WeatherLoader.getCachedWeather(getContext(), 
							CalendarSettings.getInstance(getContext()).getCityKey1() );
				}
				if( weathers == null )weathers = new WeathersBean();

				// Result codes: 1000 means the day has a forecast, 1001 means the city has
				// forecasts but none for this day, and 1002 means there are no forecasts at all.
				if( weathers.weatherList.size() > 0 ){
					// forecast dates are yyyyMMdd; the list's size means the day is not in it
					int idx = weathers.getFixeddayPosition( year, month, day );
					if( idx < weathers.weatherList.size() ){//have weather
						JSONObject json = new JSONObject();
						json.put("resultCode","1000");
						json.put("city", weathers.city);
						// The current temperature is included only when the matched index is 0 or
						// 1.
						json.put("nowTemp", idx <= 1 ? weathers.wendu  : "" );
						json.put("weather", weathers.weatherList.get( idx ).beanToString());
						return json.toString();
					}else{
						JSONObject json = new JSONObject();
						json.put("resultCode","1001");
						json.put("city", weathers.city);
						json.put("nowTemp", "");
						json.put("weather", "");
						return json.toString();
					}
				}else{
					JSONObject json = new JSONObject();
					json.put("resultCode","1002");
					json.put("city", weathers.city);
					json.put("nowTemp", "");
					json.put("weather", "");
					return json.toString();
				}
			}
		} else if(path.startsWith( "/widgetSettings" )){
			JSONObject json = new JSONObject();
			json.put("packageName", CalendarSettings.getInstance(getContext()).getWidgetClickAppPackage());
			json.put("IsWidgetUse24Hours", CalendarSettings.getInstance(getContext()).isWidgetUse24Hours());
			return json.toString();
		}
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * Every request is served through here: the JSON text is returned in place of a MIME type, and
	 * a JSONException yields null.
	 */
	@Override
	public String getType(Uri uri) {
		try {
			return buildJsonResponse(uri);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	/**
	 * Queries are not served; callers get null and must use getType.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
