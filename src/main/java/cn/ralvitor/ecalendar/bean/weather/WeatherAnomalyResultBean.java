/*
 * Wraps a single WeatherAnomalyBean in a data field.
 */
package cn.ralvitor.ecalendar.bean.weather;

public class WeatherAnomalyResultBean {

    public WeatherAnomalyBean data;

}
