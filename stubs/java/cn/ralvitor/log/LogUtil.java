// Stand-in for the maker's logging library (not served by any registry): writes to android.util.Log under one tag; setDebug(false) drops all but errors.
package cn.ralvitor.log;

import android.util.Log;

public class LogUtil {
    private static String tag = "ECalendar";
    private static boolean debug = true;

    public static void setTag(String t) {
        tag = t;
    }

    public static void setDebug(boolean on) {
        debug = on;
    }

    static void write(int level, String tagOrNull, String msg) {
        if (debug || level >= Log.ERROR) {
            Log.println(level, tagOrNull == null ? tag : tagOrNull, String.valueOf(msg));
        }
    }

    public static void v(String msg) {
        write(Log.VERBOSE, null, msg);
    }

    public static void i(String msg) {
        write(Log.INFO, null, msg);
    }

    public static void debug(String msg) {
        write(Log.DEBUG, null, msg);
    }
}
