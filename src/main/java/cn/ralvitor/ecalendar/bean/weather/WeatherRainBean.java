/*
 * Wraps a single WeatherMinuteBean in a data field.
 */
package cn.ralvitor.ecalendar.bean.weather;

public class WeatherRainBean {

    public WeatherMinuteBean data;

}
