/*
 * Handles the weather-notice check broadcast by asking WeatherNotifier to fetch the weather and
 * post the notice.
 */
package cn.ralvitor.ecalendar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import cn.ralvitor.ecalendar.common.WeatherNotifier;

public class CheckWeatherNoticeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("cn.ralvitor.ecalendar.longshi_ACTION_CHECK_WEATHER_NOTICE".equals(action)) {
            // The new Handler binds to the looper of the thread running onReceive.
            WeatherNotifier.getInstance(context).fetchWeatherAndNotify(false, new Handler());
        }
    }

}
