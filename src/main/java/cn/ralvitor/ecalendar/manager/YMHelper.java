package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.database.Cursor;

import cn.ralvitor.ecalendar.service.NoticesReceiver;

import java.util.Calendar;

/**
 * Date helpers of the holiday update: today's date, two-digit padding, and clearing the reminders
 * of the default festival events before they are generated again.
 */
public class YMHelper {

    /**
     * Today as {year, month (1-12), day}.
     */
    public static int[] getTodayDate() {
        Calendar calendar = Calendar.getInstance();
        return new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)};
    }

    /**
     * 7 gives "07", 12 gives "12".
     */
    public static String toTwoDigits(int n) {
        return CommonUtils.formatTwoDigits(n);
    }

    /**
     * Cancels the pending notices of the default festival events, which the caller deletes and
     * inserts again from the new festival data.
     */
    public static void prepareFestivalRefresh(Context context) {
        Cursor cursor = CalendarDbManager.getInstance(context).queryDefaultEventIds();
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                NoticesReceiver.cancelNotice(context, cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
    }
}
