package cn.ralvitor.ecalendar.refactoring.bean.data;

/**
 * Alarm settings; every field is an int and starts at 0.
 */
public class DataAlarmBean extends DataBaseBean {

    public int interval = 0;
    public int sleeptimes = 0;
    public int sleeptype = 0;
    public int skip_holiday = 0;
}
