/*
 * Each public call does its provider work on a fresh thread and posts the answer to the main
 * looper through mainHandler. queryCalendarEvent chains the event read, eventLength and
 * loadReminders before a single post. saveEvent, setReminders and removeReminders build operations
 * through toValues and addReminderOps on the calling thread and send them in one applyBatch. The
 * only fields are the resolver and the handler, and since every call runs on its own thread,
 * answers from different calls may arrive in any order.
 */
package cn.ralvitor.ecalendar.tools.task.util;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;

import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Reads and writes events of the system calendar (CalendarContract) for the record editor and
 * detail screens. Each call runs on its own thread; answers come back on the main thread through
 * TaskReminderCallback. Failures (no provider, no permission) answer with null or "not found".
 */
public class TaskReminderHelper {

    /**
     * queryReminder reads the access-level column by name, so the column order here is free.
     */
    static final String[] CALENDAR_PROJECTION = new String[] { CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.CALENDAR_COLOR,
            CalendarContract.Calendars.VISIBLE, CalendarContract.Calendars.OWNER_ACCOUNT,
            CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL };

    /**
     * The event cursor goes to onEventLoaded; DTSTART, DTEND and DURATION are read from it by name
     * in queryCalendarEvent and eventLength.
     */
    static final String[] EVENT_PROJECTION = new String[] { CalendarContract.Events._ID,
            CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.TITLE, CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
            CalendarContract.Events.DURATION, CalendarContract.Events.ALL_DAY, CalendarContract.Events.RRULE,
            CalendarContract.Events.EVENT_TIMEZONE, CalendarContract.Events.HAS_ALARM,
            CalendarContract.Events.ACCOUNT_NAME, CalendarContract.Events.DISPLAY_COLOR };

    private final ContentResolver resolver;
    /**
     * Bound to the main looper, so every posted answer runs on the main thread whichever thread
     * posts it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TaskReminderHelper(Context context) {
        resolver = context.getContentResolver();
    }

    /**
     * Each job gets a new thread with no pool or queue, so jobs from different calls run at once
     * and finish in any order.
     */
    private void runInBackground(Runnable job) {
        new Thread(job).start();
    }

    /**
     * Null stands for any failure, and every caller checks for it.
     */
    private Cursor query(Uri uri, String[] projection, String selection, String[] args) {
        try {
            return resolver.query(uri, projection, selection, args, null);
        } catch (Exception e) {
            // no calendar provider or no READ_CALENDAR permission
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The calendars whose events this app may change (access level contributor or higher).
     */
    public void loadCalendars(final TaskReminderCallback callback) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // Only calendars at or above contributor access are returned, and the cursor is
                // handed over unclosed.
                final Cursor cursor = query(CalendarContract.Calendars.CONTENT_URI, CALENDAR_PROJECTION,
                        CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=?",
                        new String[] { String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) });
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCalendarsLoaded(cursor);
                    }
                });
            }
        });
    }

    /**
     * Tells through onEventQueried whether events of the calendar can be changed.
     */
    public void queryReminder(final TaskReminderCallback callback, final long calendarId) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                final Cursor cursor = query(CalendarContract.Calendars.CONTENT_URI, CALENDAR_PROJECTION,
                        CalendarContract.Calendars._ID + "=?", new String[] { String.valueOf(calendarId) });
                boolean editable = false;
                // No cursor or no row leaves editable false.
                if (cursor != null && cursor.moveToFirst()) {
                    int level = cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL));
                    editable = level >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR;
                }
                // Copied into a final local so the posted Runnable can capture it.
                final boolean canEdit = editable;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The cursor is closed in finally even if the callback throws, so the
                        // callback must not keep it.
                        try {
                            callback.onEventQueried(cursor, canEdit);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads the event and then its reminders. startMillis is the occurrence shown to the user;
     * -1 takes the event's own start. The occurrence's end keeps the event's length.
     */
    public void queryCalendarEvent(final TaskReminderCallback callback, final long eventId, final long startMillis) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // This uri goes to the callback; the query itself selects the row by _ID on the
                // events table.
                final Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
                final Cursor cursor = query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION,
                        CalendarContract.Events._ID + "=?", new String[] { String.valueOf(eventId) });
                // moveToFirst both checks for a row and leaves the cursor on it for the callback.
                final boolean found = cursor != null && cursor.moveToFirst();
                long start = startMillis;
                // When the event is missing, start and end both stay at the passed startMillis.
                long end = startMillis;
                if (found) {
                    long dtStart = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART));
                    long length = eventLength(cursor, dtStart);
                    // Example: for an hour-long event and an occurrence at S a week later, start
                    // is S and end S + 3600000; with -1 they are the event's DTSTART and DTSTART +
                    // 3600000.
                    if (start < 0) {
                        start = dtStart;
                    }
                    end = start + length;
                }
                final long occurrenceStart = start;
                final long occurrenceEnd = end;
                // Reminders are read here on the background thread before posting, so the main
                // thread never queries.
                final ArrayList<TaskReminderBean.ReminderItem> reminders = found ? loadReminders(eventId) : null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onEventLoaded(cursor, uri, occurrenceStart, occurrenceEnd, found);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        // onRemindersLoaded follows onEventLoaded in the same main-thread run,
                        // only for a found event and after the cursor is closed.
                        if (found) {
                            callback.onRemindersLoaded(reminders);
                        }
                    }
                });
            }
        });
    }

    /**
     * The length of the event in milliseconds: DTEND - DTSTART, else its RFC 2445 DURATION
     * ("P1D", "PT3600S", "P2W"...), else one hour.
     */
    static long eventLength(Cursor cursor, long dtStart) {
        int endIndex = cursor.getColumnIndex(CalendarContract.Events.DTEND);
        // DTEND counts only when present and after the start; repeating events written by toValues
        // have a null DTEND and fall through to DURATION.
        if (!cursor.isNull(endIndex) && cursor.getLong(endIndex) > dtStart) {
            return cursor.getLong(endIndex) - dtStart;
        }
        String duration = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DURATION));
        long length = parseDuration(duration);
        // A missing, unreadable or zero duration falls back to one hour.
        return length > 0 ? length : DateUtils.HOUR_IN_MILLIS;
    }

    static long parseDuration(String duration) {
        // Null or empty gives 0, which eventLength turns into an hour.
        if (TextUtils.isEmpty(duration)) {
            return 0;
        }
        long total = 0;
        long number = 0;
        // Digits build up a number; each unit letter adds that number times its unit and resets
        // it, while 'P', 'T' and other characters only reset it, and 'M' always means minutes.
        // Example: "P1DT2H" gives 86400000 + 7200000 = 93600000, and "PT5400S" gives 5400000.
        for (char c : duration.toCharArray()) {
            if (Character.isDigit(c)) {
                number = number * 10 + (c - '0');
                continue;
            }
            switch (c) {
                case 'W':
                    total += number * DateUtils.WEEK_IN_MILLIS;
                    break;
                case 'D':
                    total += number * DateUtils.DAY_IN_MILLIS;
                    break;
                case 'H':
                    total += number * DateUtils.HOUR_IN_MILLIS;
                    break;
                case 'M':
                    total += number * DateUtils.MINUTE_IN_MILLIS;
                    break;
                case 'S':
                    total += number * DateUtils.SECOND_IN_MILLIS;
                    break;
                default:
                    break;
            }
            number = 0;
        }
        return total;
    }

    /**
     * Runs on the caller's thread, a background one when called from queryCalendarEvent.
     */
    private ArrayList<TaskReminderBean.ReminderItem> loadReminders(long eventId) {
        ArrayList<TaskReminderBean.ReminderItem> items = new ArrayList<TaskReminderBean.ReminderItem>();
        Cursor cursor = query(CalendarContract.Reminders.CONTENT_URI,
                new String[] { CalendarContract.Reminders.MINUTES, CalendarContract.Reminders.METHOD },
                CalendarContract.Reminders.EVENT_ID + "=?", new String[] { String.valueOf(eventId) });
        // A null cursor gives an empty list.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                items.add(TaskReminderBean.ReminderItem.create(cursor.getInt(0), cursor.getInt(1)));
            }
            cursor.close();
        }
        // Sorted by minutes through ReminderItem.compareTo, so 30, 10, 0 become 0, 10, 30.
        Collections.sort(items);
        return items;
    }

    /**
     * Replaces the event's reminders with the given ones and sets its alarm flag.
     */
    public void setReminders(long eventId, ArrayList<TaskReminderBean.ReminderItem> reminders, TaskReminderCallback callback) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // -1 marks an existing event, so its old reminders are deleted and HAS_ALARM rewritten
        // before the inserts.
        addReminderOps(ops, eventId, reminders, -1);
        applyBatch(ops, callback);
    }

    public void removeReminders(long eventId, TaskReminderCallback callback) {
        // An empty list deletes every reminder and sets HAS_ALARM to 0.
        setReminders(eventId, new ArrayList<TaskReminderBean.ReminderItem>(), callback);
    }

    /**
     * Deletes the event's reminders and inserts the given ones; with eventIdBackRef >= 0 the event
     * is the one inserted by that earlier operation of the batch.
     */
    private void addReminderOps(ArrayList<ContentProviderOperation> ops, long eventId,
            ArrayList<TaskReminderBean.ReminderItem> reminders, int eventIdBackRef) {
        // A newly inserted event has no reminders yet, so the delete and flag update apply only to
        // an existing one; the delete comes before the inserts so it can't remove the new rows.
        if (eventIdBackRef < 0) {
            ops.add(ContentProviderOperation.newDelete(CalendarContract.Reminders.CONTENT_URI)
                    .withSelection(CalendarContract.Reminders.EVENT_ID + "=?", new String[] { String.valueOf(eventId) })
                    .build());
            // HAS_ALARM follows the list: 1 when any reminder is given, else 0.
            ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId))
                    .withValue(CalendarContract.Events.HAS_ALARM, reminders.isEmpty() ? 0 : 1).build());
        }
        for (TaskReminderBean.ReminderItem item : reminders) {
            ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(CalendarContract.Reminders.CONTENT_URI)
                    .withValue(CalendarContract.Reminders.MINUTES, item.getMinutes())
                    .withValue(CalendarContract.Reminders.METHOD, item.getMethod());
            if (eventIdBackRef >= 0) {
                // Takes the event id from the result of operation eventIdBackRef in the same
                // batch, the event insert at index 0 when called from saveEvent.
                b.withValueBackReference(CalendarContract.Reminders.EVENT_ID, eventIdBackRef);
            } else {
                b.withValue(CalendarContract.Reminders.EVENT_ID, eventId);
            }
            ops.add(b.build());
        }
    }

    private void applyBatch(final ArrayList<ContentProviderOperation> ops, final TaskReminderCallback callback) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                ContentProviderResult[] results = null;
                try {
                    // All operations go to the calendar authority in one applyBatch call; any
                    // exception leaves results null, which the callback receives as failure.
                    results = resolver.applyBatch(CalendarContract.AUTHORITY, ops);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final ContentProviderResult[] answer = results;
                // Without a callback a failure is only logged.
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The token is always 0 and the cookie always null.
                            callback.onOperationComplete(0, null, answer);
                        }
                    });
                }
            }
        });
    }

    static ContentValues toValues(TaskReminderBean model) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, model.calendarData.calendarId);
        values.put(CalendarContract.Events.TITLE, model.title);
        values.put(CalendarContract.Events.DESCRIPTION, model.description);
        values.put(CalendarContract.Events.EVENT_LOCATION, model.location);
        values.put(CalendarContract.Events.DTSTART, model.startMillis);
        values.put(CalendarContract.Events.ALL_DAY, model.allDay ? 1 : 0);
        // All-day events are stored in UTC, matching the UTC-midnight times the model holds for
        // them.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, model.allDay ? "UTC" : model.timezone);
        values.put(CalendarContract.Events.HAS_ALARM, model.hasAlarm ? 1 : 0);
        // Single events get DTEND and nulls for RRULE and DURATION; on an update these nulls clear
        // a former repeat rule, and the other branch clears DTEND the same way.
        if (TextUtils.isEmpty(model.rrule)) {
            values.putNull(CalendarContract.Events.RRULE);
            values.putNull(CalendarContract.Events.DURATION);
            values.put(CalendarContract.Events.DTEND, model.endMillis);
        } else {
            // a repeating event has a duration instead of an end
            values.put(CalendarContract.Events.RRULE, model.rrule);
            // Example: a 90-minute event, endMillis - startMillis = 5400000, gives "P5400S"; an
            // end at or before the start gives "P1S".
            values.put(CalendarContract.Events.DURATION, "P" + Math.max(1, (model.endMillis - model.startMillis) / DateUtils.SECOND_IN_MILLIS) + "S");
            values.putNull(CalendarContract.Events.DTEND);
        }
        return values;
    }

    /**
     * Writes model to the provider: an insert when it has no uri yet, else an update of the whole
     * event (modifyWhich 0, the only kind the editor offers). Reminders are rewritten only when
     * they differ from original's. callback's onOperationComplete then tells whether it was written.
     */
    public void saveEvent(TaskReminderBean model, TaskReminderBean original, int modifyWhich, TaskReminderCallback callback) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentValues values = toValues(model);
        // With no uri the event is new: operation 0 is its insert, and its reminders refer to it
        // through back reference 0.
        if (model.calendarData.mUri == null) {
            ops.add(ContentProviderOperation.newInsert(CalendarContract.Events.CONTENT_URI).withValues(values).build());
            addReminderOps(ops, -1, model.reminderItems, 0);
        } else {
            // The event id is the last path segment of the event's uri.
            long eventId = ContentUris.parseId(model.calendarData.mUri);
            ops.add(ContentProviderOperation.newUpdate(model.calendarData.mUri).withValues(values).build());
            // ArrayList.equals compares items in order by minutes and method, so the same
            // reminders in another order count as changed. With unchanged reminders HAS_ALARM
            // comes from model.hasAlarm in values; when they are rewritten, the later update in
            // addReminderOps sets it from the list instead.
            if (original == null || !model.reminderItems.equals(original.reminderItems)) {
                addReminderOps(ops, eventId, model.reminderItems, -1);
            }
        }
        applyBatch(ops, callback);
    }

    /**
     * Deletes the event (all its occurrences) and then runs done on the main thread.
     */
    public void deleteEvent(final SystemCalendarEvent event, final Runnable done) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Deletes by eventId, the event row, so every occurrence goes; a failure is
                    // only logged.
                    resolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.eventId), null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // done is posted whether or not the delete succeeded.
                if (done != null) {
                    mainHandler.post(done);
                }
            }
        });
    }
}
