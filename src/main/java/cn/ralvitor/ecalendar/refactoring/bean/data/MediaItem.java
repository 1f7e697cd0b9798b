/*
 * Media entry in which type is an int and every other field is a string that defaults to empty.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

public class MediaItem {
    public String path = "";
    public String text = "";
    public String size = "";
    public String media_id = "";
    public int type = 0;
    public String action = "";

    public String name = "";
}
