package cn.ralvitor.ecalendar.bean;


import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class EcalendarTableFlightBean extends EcalendarTableDataBean {

	public int start_year = 2014;
	public int start_month = 1;
	public int start_date = 1;
	public int start_hour = 0;
	public int start_min = 0;

	public int end_year = 2014;
	public int end_month = 1;
	public int end_date = 1;
	public int end_hour = 0;
	public int end_min = 0;
	
	public String flight_name;
	public String flight_complany = "";
	public String flight_start_city = "";
	public String flight_end_city = "";
	
	public String flight_start_station  = "";
	public String flight_end_station = "";


	public String status = "";
	public EcalendarTableFlightBean() {

	}

	/**
	 * Expects "name", "flight", "status" and objects "from"/"dst", each with "city", "airport" and
	 * "time" in epoch milliseconds. Times are split in the device's default time zone. A missing
	 * key stops parsing, so later fields keep their previous values (the 2014-01-01 00:00
	 * defaults).
	 */
	public void getaBeanData(String zhishu) {
		Calendar cal = Calendar.getInstance();
		try {
			JSONObject obj = new JSONObject(zhishu);
			JSONObject from = obj.getJSONObject("from");
			JSONObject dst = obj.getJSONObject("dst");
			flight_complany = obj.getString("name");
			flight_name = obj.getString("flight");
			status = obj.getString("status");
			flight_start_city = from.getString("city");
			flight_start_station = from.getString("airport");
			long start_stamp = from.getLong("time");
			flight_end_city = dst.getString("city");
			flight_end_station = dst.getString("airport");
			long end_stamp = dst.getLong("time");
			cal.setTimeInMillis(start_stamp);
			start_year = cal.get(Calendar.YEAR);
			start_month = cal.get(Calendar.MONTH)+1;
			start_date = cal.get(Calendar.DATE);
			start_hour = cal.get(Calendar.HOUR_OF_DAY);
			start_min = cal.get(Calendar.MINUTE);
			cal.setTimeInMillis(end_stamp);
			end_year = cal.get(Calendar.YEAR);
			end_month = cal.get(Calendar.MONTH)+1;
			end_date = cal.get(Calendar.DATE);
			end_hour = cal.get(Calendar.HOUR_OF_DAY);
			end_min = cal.get(Calendar.MINUTE);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
