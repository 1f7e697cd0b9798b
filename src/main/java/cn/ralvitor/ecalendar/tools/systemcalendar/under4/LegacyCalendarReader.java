package cn.ralvitor.ecalendar.tools.systemcalendar.under4;

import android.content.Context;
import android.net.Uri;

import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarReader;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarSearcher;

import java.util.ArrayList;

/**
 * The device calendar on Android before 4.0, whose provider answers at
 * content://com.android.calendar/instances/when/begin/end with the same columns.
 */
public class LegacyCalendarReader {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private Context context;

    public LegacyCalendarReader(Context context) {
        this.context = context;
    }

    /** Instances over daysCount whole days from startTime (local midnight, in milliseconds). */
    public ArrayList<SystemCalendarEvent> queryEvents(int daysCount, long startTime) {
        Uri uri = Uri.parse("content://com.android.calendar/instances/when/" + startTime + "/"
                + (startTime + daysCount * DAY_MILLIS - 1));
        return SystemCalendarReader.query(context.getContentResolver(), uri, null, null);
    }

    public ArrayList<SystemCalendarEvent> searchEvents(String keyword) {
        return new SystemCalendarSearcher(context).searchEvents(keyword);
    }
}
