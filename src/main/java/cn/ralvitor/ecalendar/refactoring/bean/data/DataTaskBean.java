/*
 * Task payload in which every object field (people, place, date, media, refer and advances) is
 * created non-null.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

import java.util.ArrayList;

public class DataTaskBean extends DataBaseBean {

    public ArrayList<PeopleItem> peoples = new ArrayList<>();

    public PlaceItem place = new PlaceItem();

    /**
     * Both flags in this class are booleans that start false.
     */
    public boolean isSmsNotice = false;

    public DateItem nDate = new DateItem();

    public boolean isAllDayTask = false;

    public String color = "";

    public String cover = "";
    public ArrayList<MediaItem> medias = new ArrayList<>();

    public ReferItem refer = new ReferItem();

    /**
     * advances holds longs here, while the festival payloads use an int array.
     */
    public long[] advances = new long[0];
}
