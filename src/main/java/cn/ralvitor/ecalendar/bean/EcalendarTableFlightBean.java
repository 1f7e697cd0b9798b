/*
 * Holds a flight entry. It parses a flight JSON text into company, flight, status, city and
 * airport strings, and splits each millisecond time into year, 1-based month, day, hour and minute
 * in the default time zone.
 */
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
	 * Expects "name", "flight" and "status" at the top level, and "city", "airport" and "time"
	 * inside both "from" and "dst". A missing key or bad text stops parsing at that point: fields
	 * already set keep their new values, and the rest keep their previous ones. flight_name stays
	 * null until it is parsed.
	 */
	public void getaBeanData(String flightJson) {
		Calendar cal = Calendar.getInstance();
		try {
			JSONObject flight = new JSONObject(flightJson);
			JSONObject from = flight.getJSONObject("from");
			JSONObject dst = flight.getJSONObject("dst");
			flight_complany = flight.getString("name");
			flight_name = flight.getString("flight");
			status = flight.getString("status");
			flight_start_city = from.getString("city");
			flight_start_station = from.getString("airport");
			long startMillis = from.getLong("time");
			flight_end_city = dst.getString("city");
			flight_end_station = dst.getString("airport");
			long endMillis = dst.getLong("time");
			cal.setTimeInMillis(startMillis);
			start_year = cal.get(Calendar.YEAR);
			start_month = cal.get(Calendar.MONTH)+1;
			start_date = cal.get(Calendar.DATE);
			start_hour = cal.get(Calendar.HOUR_OF_DAY);
			start_min = cal.get(Calendar.MINUTE);
			cal.setTimeInMillis(endMillis);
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
