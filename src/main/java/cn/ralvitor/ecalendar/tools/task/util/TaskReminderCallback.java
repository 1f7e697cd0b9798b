package cn.ralvitor.ecalendar.tools.task.util;

import android.content.ContentProviderResult;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Answers of TaskReminderHelper, delivered on the main thread. Cursors are closed by the helper
 * after the call returns, except the calendar list of onCalendarsLoaded, which the receiver owns.
 */
public interface TaskReminderCallback {

    /**
     * A batch write (an event or its reminders) finished; results is null when it failed.
     */
    void onOperationComplete(int token, Object cookie, ContentProviderResult[] results);

    /**
     * The writable calendars: columns _id, calendar_displayName, calendar_color, visible,
     * ownerAccount, account_name. Null when the provider can't be read.
     */
    void onCalendarsLoaded(Cursor cursor);

    /**
     * The event row of queryCalendarEvent, positioned on its row when found; startMillis and
     * endMillis are the occurrence's times.
     */
    void onEventLoaded(Cursor cursor, Uri uri, long startMillis, long endMillis, boolean found);

    /**
     * The calendar row of queryReminder; editable is true when the calendar's access level lets
     * this app change its events.
     */
    void onEventQueried(Cursor cursor, boolean editable);

    /**
     * The reminders of the event loaded by queryCalendarEvent, sorted by minutes.
     */
    void onRemindersLoaded(ArrayList<TaskReminderBean.ReminderItem> reminderItems);
}
