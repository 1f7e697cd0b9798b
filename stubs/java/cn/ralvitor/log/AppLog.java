// Stand-in for the maker's logging library (not served by any registry): writes through LogUtil.
package cn.ralvitor.log;

import android.util.Log;

public class AppLog {
    public static void error(String msg) {
        LogUtil.write(Log.ERROR, null, msg);
    }
}
