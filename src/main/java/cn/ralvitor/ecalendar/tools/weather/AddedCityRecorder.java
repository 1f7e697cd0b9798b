package cn.ralvitor.ecalendar.tools.weather;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EventLogger;

/**
 * Reports a city the user has just added to the weather city list (a stats event named
 * weather_add_city whose value is "name|key").
 */
public class AddedCityRecorder {

    public static void record(String cityName, String cityKey) {
        EventLogger.logEventWithValue(ApplicationManager.appContext, "weather_add_city", cityName + "|" + cityKey);
    }
}
