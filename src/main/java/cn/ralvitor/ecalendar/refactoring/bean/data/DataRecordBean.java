/*
 * Record payload that combines weather, media, place, people, reminder advances, colour and
 * several long date fields.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

import java.util.ArrayList;

public class DataRecordBean extends DataBaseBean{

    /**
     * Unlike every other object field here, refer starts null, so readers must check it before
     * use.
     */
    public ReferItem refer;

    /** 天气 */
    public String city = "";
    public String weather = "";
    public String templ = "";
    public String temph = "";

    public ArrayList<MediaItem> medias = new ArrayList<>();

    public PlaceItem place = new PlaceItem();

    public long[] advances = new long[0];

    /**
     * end_date and stop_date are longs that start at 0, like last_happen_date below.
     */
    public long end_date = 0;

    public long stop_date = 0;

    /**
     * is_allday is an int flag here; DataTaskBean uses a boolean for the same idea.
     */
    public int is_allday = 0;

    public ArrayList<PeopleItem> peoples = new ArrayList<>();
    public String color = "";

    /** 最后一次发生时间*/
    public long last_happen_date =0;

}
