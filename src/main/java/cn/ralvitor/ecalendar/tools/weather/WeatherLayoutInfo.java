package cn.ralvitor.ecalendar.tools.weather;

import android.graphics.Point;

public class WeatherLayoutInfo {
    public String tip = "";
    public String label;
    public Point point;
    public int count;
    /**
     * -1 means nothing is selected.
     */
    public int selectedIndex = -1;
}
