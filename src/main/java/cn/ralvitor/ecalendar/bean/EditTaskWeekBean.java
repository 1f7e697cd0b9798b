/*
 * Pairs a display name with a checked flag that starts unchecked.
 */
package cn.ralvitor.ecalendar.bean;

public class EditTaskWeekBean {
    public String name;
    public boolean isChecked = false;
}
