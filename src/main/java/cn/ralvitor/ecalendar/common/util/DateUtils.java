/*
 * Converts between epoch milliseconds and text with SimpleDateFormat in the default locale and
 * time zone, and compares instants by local calendar day through getDayNumber.
 */
package cn.ralvitor.ecalendar.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import cn.ralvitor.log.Logger;

public class DateUtils {

    public final static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public static long getDayNumber(long timeInMillis) {
        final TimeZone tz = TimeZone.getDefault();

        // Adds the zone offset in force at that instant, then integer-divides by 86,400,000 ms to
        // get a local day index. For example, at UTC+8 the instant 57,600,000 (16:00 UTC) becomes
        // 86,400,000, which is day 1.
        return (timeInMillis + tz.getOffset(timeInMillis)) / (1000 * 60 * 60 * 24);
    }

    public static long parseTime(String time, final String format) {
        try {
            SimpleDateFormat dfs = new SimpleDateFormat(format, Locale.getDefault());
            Date date = dfs.parse(time);

            return date.getTime();
        } catch (ParseException e) {
            Logger.d(e.getMessage());
        }

        // -1 signals a parse failure, whose message is logged.
        return -1;
    }

    public static String getCurrentDate() {
        return formatTime(System.currentTimeMillis(), "yyyy-MM-dd");
    }

    public static String formatTime(long utcTime, final String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return formatWithFormat(utcTime, format);
    }

    public static String formatWithFormat(long utcTime, SimpleDateFormat simpleDateFormat) {
        return simpleDateFormat.format(new Date(utcTime));
    }

    /**
     * 根据毫秒数据比较是否为同一天数据
     * </br>
     * 小于一天的差值判断是否过夜
     */
    public static boolean isSameDay(long time1, long time2) {
        long diff = time1 - time2;

        // Both instants must be under 24 hours apart and share a local day number, so 23:00 and
        // 01:00 the next day differ by only 2 hours yet give false.
        return diff < 24 * 60 * 60 * 1000L && diff > -24 * 60 * 60 * 1000L && getDayNumber(time1) == getDayNumber(time2);
    }
}
