/*
 * Turns a range of days into millisecond bounds for the Instances URI and maps each returned row
 * into a SystemCalendarEvent. The static query and fromCursor also serve callers that build their
 * own URI and selection. INSTANCE_PROJECTION fixes the column positions that fromCursor reads by
 * number.
 */
package cn.ralvitor.ecalendar.tools.systemcalendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Reads the device calendar's event instances (repeats expanded) between two dates through
 * CalendarContract.Instances.
 */
public class SystemCalendarReader {

    /**
     * fromCursor reads these columns by position, so a column added, removed or moved here must be
     * matched there.
     */
    static final String[] INSTANCE_PROJECTION = new String[]{
            CalendarContract.Instances._ID,
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.DESCRIPTION,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.EVENT_TIMEZONE,
            CalendarContract.Instances.RRULE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.START_DAY,
            CalendarContract.Instances.END_DAY,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.DISPLAY_COLOR
    };

    private Context context;

    public SystemCalendarReader(Context context) {
        this.context = context;
    }

    /**
     * Instances that overlap the days from (sy, sm, sd) to (ey, em, ed), both whole days in local
     * time, ordered by start. Months are 1-based. An unreadable calendar gives an empty list.
     */
    public ArrayList<SystemCalendarEvent> queryEvents(int sy, int sm, int sd, int ey, int em, int ed) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, so begin is exactly local midnight of
        // the start day.
        c.clear();
        c.set(sy, sm - 1, sd, 0, 0, 0);
        long begin = c.getTimeInMillis();
        c.clear();
        c.set(ey, em - 1, ed, 0, 0, 0);
        // Adding a day rolls over month and year ends, so the last day of a month moves to the
        // first of the next; one millisecond less is the last moment of the end day.
        c.add(Calendar.DATE, 1);
        long end = c.getTimeInMillis() - 1;
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes begin and then end as path segments.
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);
        return query(context.getContentResolver(), builder.build(), null, null);
    }

    public static ArrayList<SystemCalendarEvent> query(ContentResolver resolver, Uri uri, String selection, String[] args) {
        ArrayList<SystemCalendarEvent> events = new ArrayList<SystemCalendarEvent>();
        Cursor cursor = null;
        try {
            // Rows come sorted by start; selection and args go straight to the provider and may be
            // null.
            cursor = resolver.query(uri, INSTANCE_PROJECTION, selection, args,
                    CalendarContract.Instances.BEGIN + " ASC");
            // A null cursor ends the loop at once and gives an empty list.
            while (cursor != null && cursor.moveToNext()) {
                events.add(fromCursor(cursor));
            }
        } catch (Exception e) {
            // No calendar provider or no permission: nothing to show.
            e.printStackTrace();
        } finally {
            // Closed in finally even when reading fails, in which case the events read before the
            // failure are returned.
            if (cursor != null) {
                cursor.close();
            }
        }
        return events;
    }

    static SystemCalendarEvent fromCursor(Cursor cursor) {
        SystemCalendarEvent event = new SystemCalendarEvent();
        event.id = cursor.getLong(0);
        event.eventId = cursor.getLong(1);
        event.calendarId = cursor.getLong(2);
        // Null text columns become empty strings, so callers need no null checks.
        event.title = nonNull(cursor.getString(3));
        event.description = nonNull(cursor.getString(4));
        event.location = nonNull(cursor.getString(5));
        event.timezone = nonNull(cursor.getString(6));
        event.rrule = nonNull(cursor.getString(7));
        event.startMillis = cursor.getLong(8);
        event.endMillis = cursor.getLong(9);
        event.startJulian = cursor.getInt(10);
        event.endJulian = cursor.getInt(11);
        // The provider gives ALL_DAY as an integer; any nonzero value means all-day.
        event.allDay = cursor.getInt(12) != 0;
        event.color = cursor.getInt(13);
        return event;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
