/*
 * Holds one day's weather: the date texts, high and low temperatures, an icon, a weather-type
 * resource, and float x/y positions for the high and low points, all zero until set.
 */
package cn.ralvitor.ecalendar.bean;

import android.graphics.Bitmap;

public class TemperatureBean {
	public String date = "";
	public int high = 0;
	public int low = 0;
	public String dateText = "";
	public String weatherText = "";
	public Bitmap icon;
	public float draw_high_x=0;
	public float draw_high_y=0;
	public float draw_low_x=0;
	public float draw_low_y=0;
	public int weatherTypeResId=0;
}
