/*
 * Holds one weather anomaly: descriptions, icons, a link, detail text, a list of weekly anomaly
 * entries and a list of defense advice items.
 */
package cn.ralvitor.ecalendar.bean.weather;

import java.io.Serializable;
import java.util.ArrayList;

public class WeatherAnomalyBean implements Serializable{

    public String icon;
    public String desc;
    public String short_desc;
    public String anomaly_url;
    public String big_icon;
    public String detail;
    public ArrayList<WeeklyAnomaly> weekly_anomaly;
    public ArrayList<Defense> defenses;

    /**
     * One weekly entry with a type, name, icon and int value.
     */
    public static class WeeklyAnomaly {

        public String type;
        public String name;
        public String icon;
        public int value;
    }

    /**
     * One advice item made of a title and a suggestion.
     */
    public static class Defense {

        public String title;
        public String suggest;
    }
}
