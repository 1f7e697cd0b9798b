/*
 * Holds minute-level precipitation data: descriptions, a tip with title and content, and a list of
 * entries. Each entry has a time, a precipitation amount and an android Point.
 */
package cn.ralvitor.ecalendar.bean.weather;

import android.graphics.Point;

import java.util.List;

public class WeatherMinuteBean {

    public String desc;
    public String short_desc;
    public TipsBean tip;
    public List<MinuteBean> datas;

    public static class TipsBean {

        public String title;
        public String content;
    }

    public static class MinuteBean {

        public Point point;
        public long time;
        public double precipitation;
    }
}
