/*
 * Holds three display strings, empty by default, and an int icon id.
 */
package cn.ralvitor.ecalendar.bean;

public class WeatherInfoBean {
	public String city = "",weather= "", howAndLow = "";
	public int weather_icon_id = 0;

	public WeatherInfoBean() {
	} 
}
