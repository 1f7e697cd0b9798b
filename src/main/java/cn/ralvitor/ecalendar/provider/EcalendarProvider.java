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
	
	public String describeEvents(int nyear, int oyear, ArrayList<EcalendarTableDataBean> events) {
		/*
		 * 提醒描述
		 * 08:15-测试提醒
		 * 生日周岁 ：   xx的生日 [周岁]
		 * 周年纪念：  xx周年纪念 [周年]
		 * 其他节日：加班
		 * */
		StringBuffer buff = new StringBuffer();
		for(int i = events.size()-1; i>=0; i--){
			EcalendarTableDataBean temp = events.get(i);
			if( temp.catId == 1003 || temp.catId == 1004 || temp.catId == 1005 ){
				if( temp.catId == 1003 ){
					int offset = temp.isNormal == 1 ? nyear : oyear;
					buff.append( temp.title );
					if( temp.syear <= 0 ){
						buff.append(" ");
					}else{
						buff.append( "["+ (offset - temp.syear ) + "周岁] " );
					}
				}else if( temp.catId == 1004 ){
					int offset = temp.isNormal == 1 ? nyear : oyear;
					buff.append( temp.title ).append( "["+ (offset - temp.syear ) + "周年] " );
				}else{
					buff.append( temp.title ).append( " " );
				}
			}else{//普通提醒或纪念日
				buff.append( CommonUtils.formatTwoDigits( temp.shour ) +":"+ CommonUtils.formatTwoDigits( temp.sminute ) ).append( "-" ).append( temp.title ).append( " " );
			}
		}
		return buff.toString();
	}

	public String buildDaySummary(Context context, int year, int month, int day ){
		if( lunarManager == null )
			lunarManager = new CnNongLiManager();
		int oyear = (int)lunarManager.calGongliToNongli(year, month, day)[0];
		
		StringBuffer buff = new StringBuffer();
		CalendarEventLoader eventloader = new CalendarEventLoader();
		CnJieQiManager jqManager = new CnJieQiManager( year, month );
		ArrayList<EcalendarTableDataBean> dayevents = eventloader.getDayEvents(context, year, month, day);
		String jieQi = jqManager.getJieQi( day );
		if( dayevents.isEmpty() && jieQi.equals("") ){
			String[] sj = jqManager.getShuJiuOrShufu( day );
			if( sj != null && sj.length > 1 && !sj[1].equals("") ){
				buff.append("今天是:").append( sj[1] ).append( " " );
			}
		}else{
			buff.append( "今天:" ).append( new StringBuilder().append( jieQi.equals("") ? "" : jieQi + " " ) ).append( describeEvents( year, oyear, dayevents ) ).append( " " );
		}
		
		//明天 
		Calendar caltem = Calendar.getInstance();
		caltem.set( year, month-1, day );
		caltem.add(Calendar.DAY_OF_MONTH, 1);
		ArrayList<EcalendarTableDataBean> tdayevents = eventloader.getDayEvents(context, caltem.get(Calendar.YEAR), caltem.get(Calendar.MONTH) + 1, caltem.get(Calendar.DAY_OF_MONTH));
		CnJieQiManager tjqManager = ( caltem.get( Calendar.MONTH ) + 1 == month ) ? jqManager : new CnJieQiManager( caltem.get( Calendar.YEAR ), caltem.get( Calendar.MONTH ) + 1 );
		String tjieQi = tjqManager.getJieQi( caltem.get( Calendar.DAY_OF_MONTH ) );
		if( !tdayevents.isEmpty() || !tjieQi.equals("") ){
			buff.append( "明天:" ).append( new StringBuilder().append( tjieQi.equals("") ? "" : tjieQi + " " ) ).append( describeEvents( caltem.get( Calendar.YEAR ), (int)lunarManager.calGongliToNongli( caltem.get( Calendar.YEAR ), caltem.get( Calendar.MONTH ) + 1, caltem.get( Calendar.DAY_OF_MONTH ) )[0], tdayevents ) ).append( " " );
		}
		
		//后天
		int tclMonth = caltem.get( Calendar.MONTH ) + 1;
		caltem.add(Calendar.DAY_OF_MONTH, 1);
		ArrayList<EcalendarTableDataBean> tttdayevents = eventloader.getDayEvents(context, caltem.get(Calendar.YEAR), caltem.get(Calendar.MONTH) + 1, caltem.get(Calendar.DAY_OF_MONTH));
		CnJieQiManager ttjqManager = ( ( caltem.get( Calendar.MONTH ) + 1 == tclMonth ) ? tjqManager : new CnJieQiManager( caltem.get( Calendar.YEAR ), caltem.get( Calendar.MONTH ) + 1 ) );
		String ttjieQi = ttjqManager.getJieQi( caltem.get( Calendar.DAY_OF_MONTH ) );
		if( !tttdayevents.isEmpty() || !ttjieQi.equals("") ){
			buff.append( "后天:" ).append( new StringBuilder().append( ttjieQi.equals("") ? "" : ttjieQi + " " ) ).append( describeEvents( caltem.get( Calendar.YEAR ), (int)lunarManager.calGongliToNongli( caltem.get( Calendar.YEAR ), caltem.get( Calendar.MONTH ) + 1, caltem.get( Calendar.DAY_OF_MONTH ) )[0], tttdayevents ) );
		}
		
		return buff.toString();
	}
	
	public String buildJsonResponse(Uri uri) throws JSONException {
		if( uri == null )return null;
		String path = uri.getPath();
		if(path.startsWith( "/nongli/" ) 
				&& path.length() >= 16 
				&& path.substring( 8, 16 ).matches( "[0-9]*" ) ){
			int year = Integer.valueOf( path.substring( 8, 12 ) );
			int month = Integer.valueOf( path.substring( 12, 14 ) );
			int day = Integer.valueOf( path.substring( 14, 16 ) );
			
			if( !CommonUtils.isSupportedYear( year ) )return null;
			
			if( lunarManager == null )
				lunarManager = new CnNongLiManager();
			long[] noli = lunarManager.calGongliToNongli(year, month, day);
			JSONObject json = new JSONObject();
			json.put("nong_year", String.valueOf( noli[0] ) );
			json.put("nong_month", (noli[6] == 1L ? "闰" : "") + CnNongLiManager.lunarMonth[(int)noli[1]-1] );
			json.put("nong_date", CnNongLiManager.lunarDate[(int)noli[2]-1] );
			
			json.put("nong_year_gz", lunarManager.cyclicalm((int)noli[3]) );
			json.put("nong_month_gz", lunarManager.cyclicalm((int)noli[4]) );
			json.put("nong_date_gz", lunarManager.cyclicalm( (int)noli[5] ) );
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
			int year = Integer.valueOf( path.substring( 9, 13 ) );
			int month = Integer.valueOf( path.substring( 13, 15 ) );
			int day = Integer.valueOf( path.substring( 15, 17 ) );

			{
				int cmd = 1;
				
				// /weather/01010212/2/
				if( path.length() >= 9 + 10
						&& path.substring( 18, 19 ).matches( "[0-9]" ) ){
					cmd = Integer.valueOf( path.substring( 18, 19 ) );
				}
				{//验证城市是否一致
					
					if( cmd == 3 ){
						String cyunbCityName = CalendarSettings.getInstance(getContext()).getCityName();
						String cyunbCpyt = CalendarSettings.getInstance(getContext()).getCityKey1();
						Cursor wc = CalendarDbManager.getInstance(getContext()).queryWeatherCacheAll();
						boolean isReject = false;
						if( wc == null || !wc.moveToFirst() ){//未缓存任何城市
							isReject = false;
						} else if( wc.getCount() <= 1 ){
							isReject = true;
						} else {
							do {
								if( wc.getString(1).equals( cyunbCpyt ) ){//相同
									if( wc.moveToNext() || wc.moveToFirst() ){//向下移动一个城市
										//将设置城市改为当前城市
										CalendarSettings.getInstance(getContext()).setCityInfo( wc.getString( 2 ), wc.getString( 1 ));
									}
									break;
								}
							}while( wc.moveToNext()  );
						}
						if( wc != null )wc.close();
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
				
				WeathersBean wb = null;
				try{
					if( cmd == 2 ){
						wb = WeatherLoader.fetchWeather(getContext(), 
								CalendarSettings.getInstance(getContext()).getCityName(), 
								CalendarSettings.getInstance(getContext()).getCityKey1() );
					}else{
						wb = WeatherLoader.getWeather(getContext(), 
								CalendarSettings.getInstance(getContext()).getCityName(), 
								CalendarSettings.getInstance(getContext()).getCityKey1() );
					}
				}catch(Exception e){
					e.printStackTrace();
					wb = WeatherLoader.getCachedWeather(getContext(), 
							CalendarSettings.getInstance(getContext()).getCityKey1() );
				}
				if( wb == null )wb = new WeathersBean();

				if( wb.weatherList.size() > 0 ){
					// forecast dates are yyyyMMdd; the list's size means the day is not in it
					int idx = wb.getFixeddayPosition( year, month, day );
					if( idx < wb.weatherList.size() ){//have weather
						JSONObject json = new JSONObject();
						json.put("resultCode","1000");
						json.put("city", wb.city);
						json.put("nowTemp", idx <= 1 ? wb.wendu  : "" );
						json.put("weather", wb.weatherList.get( idx ).beanToString());
						return json.toString();
					}else{
						JSONObject json = new JSONObject();
						json.put("resultCode","1001");
						json.put("city", wb.city);
						json.put("nowTemp", "");
						json.put("weather", "");
						return json.toString();
					}
				}else{
					JSONObject json = new JSONObject();
					json.put("resultCode","1002");
					json.put("city", wb.city);
					json.put("nowTemp", "");
					json.put("weather", "");
					return json.toString();
				}
			}
		} else if(path.startsWith( "/widgetSettings" )){
			JSONObject json = new JSONObject();
			json.put("packageName", CalendarSettings.getInstance(getContext()).getProvinceKey());
			json.put("IsWidgetUse24Hours", CalendarSettings.getInstance(getContext()).isFirstRun());
			return json.toString();
		}
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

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

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
