/*
 * Wraps a list of WeatherHistoryBean days in a data field.
 */
package cn.ralvitor.ecalendar.bean.weather;

import java.util.List;

public class WeatherHistoryResultBean {

    public List<WeatherHistoryBean> data;

}
