/*
 * Plain date-time holder whose five parts all default to 0.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

public class DateItem {
    public int year = 0;
    public int month = 0;
    public int date = 0;
    public int hour = 0;
    public int minute = 0;
}
