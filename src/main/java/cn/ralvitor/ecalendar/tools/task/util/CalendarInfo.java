package cn.ralvitor.ecalendar.tools.task.util;

/**
 * One calendar of the system calendar provider, as loaded for the calendar choice of an event.
 */
public class CalendarInfo {

    public long id;
    public String displayName = "";
    public int color;
    public boolean visible;
    public String ownerAccount = "";
    public String accountName = "";
}
