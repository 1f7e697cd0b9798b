package cn.ralvitor.ecalendar.tools.systemcalendar;

/**
 * One event instance read from the system calendar (CalendarContract.Instances): id is the
 * instance row, eventId the event row. Times are epoch milliseconds; startJulian/endJulian are the
 * Julian day numbers of the instance's first and last day.
 */
public class SystemCalendarEvent {

    public long id;
    public long eventId;
    public long calendarId;
    public String title = "";
    public String description = "";
    public String location = "";
    public String timezone = "";
    public String rrule = "";
    public long startMillis;
    public long endMillis;
    public int startJulian;
    public int endJulian;
    public boolean allDay;
    public int color;
}
