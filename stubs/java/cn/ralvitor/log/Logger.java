// Stand-in for the maker's logging library (not served by any registry): every name writes through LogUtil.
package cn.ralvitor.log;

import android.util.Log;

public class Logger {
    public static void d(String msg) {
        LogUtil.write(Log.DEBUG, null, msg);
    }

    public static void debug(String msg) {
        LogUtil.write(Log.DEBUG, null, msg);
    }

    public static void c(String msg) {
        LogUtil.write(Log.DEBUG, null, msg);
    }

    public static void log(String msg) {
        LogUtil.write(Log.DEBUG, null, msg);
    }

    public static void log(String msg, String tag) {
        LogUtil.write(Log.DEBUG, tag, msg);
    }

    public static void e(String msg) {
        LogUtil.write(Log.ERROR, null, msg);
    }

    public static void error(String msg) {
        LogUtil.write(Log.ERROR, null, msg);
    }
}
