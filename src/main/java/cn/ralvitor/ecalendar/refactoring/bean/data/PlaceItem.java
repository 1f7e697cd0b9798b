/*
 * Place entry in which every field is a string, the x and y coordinates included, and each starts
 * empty.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

public class PlaceItem {

    public String x = "";
    public String y = "";
    public String address = "";
    public String cityKey = "";
    public String name = "";
    public String icon = "";
    public String url = "";

    public String mapPicPath = "";

}
