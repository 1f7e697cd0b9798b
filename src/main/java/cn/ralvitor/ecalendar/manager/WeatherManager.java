/*
 * Fetches weather for one city or a list of cities on a single background worker and reports
 * progress through callbacks on the caller's thread. Each request posts onStart, then either
 * onSuccess or onError, and finally onComplete. Results come from WeatherLoader. A null result,
 * whether from pausing, no network or an exception, counts as an error, as does an error flag of 1
 * from the server. A shared paused flag cancels list requests that have not run yet.
 */
package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.os.Handler;

import cn.ralvitor.ecalendar.bean.CityBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.weather.WeatherLoader;


import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WeatherManager {
    private static WeatherManager instance;
    /**
     * One core and one maximum thread over an unbounded queue, so all requests run one at a time
     * in the order submitted.
     */
    public ThreadPoolExecutor executor;
    private BlockingQueue<Runnable> taskQueue;
    private CalendarSettings settings;
    private Context context;
    private boolean paused = false;

    private WeatherManager(Context context) {
        this.context = context;
        settings = CalendarSettings.getInstance(context);
        taskQueue = new LinkedBlockingQueue<>();
        if (executor == null)
            executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, taskQueue);
    }

    /**
     * The first Context passed is kept for the singleton's whole life, and later arguments are
     * ignored.
     */
    public static WeatherManager getInstance(Context context) {
        if (instance == null)
            instance = new WeatherManager(context);

        return instance;
    }

    public synchronized void requestWeather(final String cityKey, final String city, final int index, final WeatherCallback callback) {
        // Created on the caller's thread, so every callback posted through it runs there, and the
        // caller needs a Looper.
        final Handler handler = new Handler();
        if (executor == null)
            executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, taskQueue);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStart(cityKey, index);
                    }
                });

                final WeathersBean bean = fetchWeather(context, city, cityKey);
                if (bean == null) {
                    CommonUtils.log("获取出现异常");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(cityKey, index);
                            callback.onComplete(cityKey, index);
                        }
                    });
                    return;
                }

                if (bean.error == 1) {
                    CommonUtils.log("服务器返回错误");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(cityKey, index);
                            callback.onComplete(cityKey, index);
                        }
                    });
                    return;
                }

                // A blank or literal "null" city name from the server is replaced with the name
                // that was requested.
                if (bean.city.equals("") || bean.city.equals("null") || bean.city.equals("NULL")) {
                    bean.city = city;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(cityKey, index, bean);
                        callback.onComplete(cityKey, index);
                    }
                });
            }
        });
    }

    /**
     * Queues one task per city. index is the city's position, and onComplete uses -1 to mean the
     * whole list has finished. An empty list queues nothing and produces no callback.
     */
    public void requestWeatherList(final ArrayList<CityBean> cities, final WeatherCallback callback) {

        final Handler handler = new Handler();
        final int size = cities.size();

        if(executor==null)
            executor = new ThreadPoolExecutor(1,1,60, TimeUnit.SECONDS,taskQueue);
        for (int i = 0; i < size; i++) {
            final int index = i;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // While paused, the first task to run empties the whole executor queue,
                    // including tasks from other requests, and posts a single onComplete(-1) in
                    // place of the remaining cities.
                    if(paused){
                        executor.getQueue().clear();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onComplete(cities.get(index).cityKey, -1);
                            }
                        });
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStart(cities.get(index).cityKey, index);
                        }
                    });

                    final WeathersBean bean = fetchWeather(context, cities.get(index).city, cities.get(index).cityKey);
                    if (bean == null) {
                        CommonUtils.log("获取出现异常");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(cities.get(index).cityKey, index);
                                // Only the last city reports list completion, after its own
                                // success or error. With 3 cities, index 2 posts onComplete(-1).
                                if (index == size - 1) {
                                    callback.onComplete(cities.get(index).cityKey, -1);
                                }
                            }
                        });
                        return;
                    }

                    if (bean.error == 1) {
                        CommonUtils.log("服务器返回错误");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(cities.get(index).cityKey, index);
                                if (index == size - 1) {
                                    callback.onComplete(cities.get(index).cityKey, -1);
                                }
                            }
                        });
                        return;
                    }

                    if (bean.city.equals("") || bean.city.equals("null") || bean.city.equals("NULL")) {
                        bean.city = cities.get(index).city;
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(cities.get(index).cityKey, index, bean);
                            if (index == size - 1) {
                                callback.onComplete(cities.get(index).cityKey, -1);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns null when paused, when no network connection is detected, or when the loader throws.
     * Callers treat each of these as an error.
     */
    private WeathersBean fetchWeather(Context context, String city, String cityKey) {
        if (paused)
            return null;

        if(!HttpManager.isNetworkConnected(context)){
            if(!HttpManager.isNetworkConnected(context))
                return null;
        }
        try {
            return WeatherLoader.fetchWeather(context, city, cityKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes effect for tasks that have not yet checked the flag, and a fetch already in progress
     * is not interrupted.
     */
    public void setPaused(boolean paused){
        this.paused = paused;
    }

    public boolean isPaused(){
        return paused;
    }

    /**
     * Callbacks run on the thread that made the request. index is the city's position, and -1 in
     * onComplete means the list request has ended.
     */
    public interface WeatherCallback {
        void onStart(String cityKey, int index);
        void onSuccess(String cityKey, int index, WeathersBean bean);
        void onError(String cityKey, int index);
        void onComplete(String cityKey, int index);
    }
}
