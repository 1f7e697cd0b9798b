/*
 * Note payload: city and weather strings, an int mood and a media list, with no field null by
 * default.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

import java.util.ArrayList;

public class DataNoteBean extends DataBaseBean{

    /** 天气 */
    public String city = "";
    public String weather = "";
    public String templ = "";
    public String temph = "";
    public int mood = 0;

    public ArrayList<MediaItem> medias = new ArrayList<>();

}
