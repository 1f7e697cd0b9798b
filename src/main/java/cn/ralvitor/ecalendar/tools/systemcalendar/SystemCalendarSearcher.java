package cn.ralvitor.ecalendar.tools.systemcalendar;

import android.content.Context;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Finds device calendar event instances whose title, description or place holds a keyword, through
 * CalendarContract.Instances' search URI, over the year before and the year after today.
 */
public class SystemCalendarSearcher {
    private static final long YEAR_MILLIS = 366L * 24 * 60 * 60 * 1000;

    private Context context;

    public SystemCalendarSearcher(Context context) {
        this.context = context;
    }

    public ArrayList<SystemCalendarEvent> searchEvents(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return new ArrayList<SystemCalendarEvent>();
        }
        long now = System.currentTimeMillis();
        String like = "%" + keyword + "%";
        return SystemCalendarReader.query(context.getContentResolver(),
                CalendarContract.Instances.CONTENT_URI.buildUpon()
                        .appendPath(String.valueOf(now - YEAR_MILLIS))
                        .appendPath(String.valueOf(now + YEAR_MILLIS)).build(),
                CalendarContract.Instances.TITLE + " LIKE ? OR " + CalendarContract.Instances.DESCRIPTION + " LIKE ? OR "
                        + CalendarContract.Instances.EVENT_LOCATION + " LIKE ?",
                new String[]{like, like, like});
    }
}
