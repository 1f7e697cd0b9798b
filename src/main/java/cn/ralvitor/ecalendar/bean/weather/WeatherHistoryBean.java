/*
 * Holds one day of past weather: date, high, low, aqi and wthr as strings, plus an int type.
 */
package cn.ralvitor.ecalendar.bean.weather;

public class WeatherHistoryBean {

    public String date;
    public String high;
    public String aqi;
    public String low;
    public String wthr;
    public int type;

}
