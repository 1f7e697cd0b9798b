package cn.ralvitor.ecalendar.refactoring.bean.data;

import android.net.Uri;

/**
 * Where a record that mirrors a system calendar event lives: the event's content uri, its
 * calendar and that calendar's account, and the calendar colour (an ARGB int, negative when
 * opaque).
 */
public class SysCalendarDataBean {

    public Uri mUri;
    public long calendarId = -1;
    public String calendarAccount = "";
    public int colorIntValue = 0;
}
