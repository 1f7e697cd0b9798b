/*
 * Person entry: uid is a long that starts at 0, and the other four fields are empty strings.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

public class PeopleItem {

    public String name = "";
    public String icon = "";
    public String phone = "";
    public String email = "";
    public long uid = 0;
}
