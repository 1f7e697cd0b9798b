package cn.ralvitor.ecalendar.tools.weather;

import android.graphics.Point;

public class WeatherLayoutInfo {
    public String tip = "";
    public String label;
    public Point point;
    public int temperature;
    /**
     * The drawable id of the icon that starts here; -1 means no icon.
     */
    public int iconRes = -1;
}
