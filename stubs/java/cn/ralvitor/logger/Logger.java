// Stand-in for the maker's second logging package (not served by any registry): writes through cn.ralvitor.log.LogUtil.
package cn.ralvitor.logger;

import cn.ralvitor.log.LogUtil;

public class Logger {
    public static void info(String msg) {
        LogUtil.i(msg);
    }

    public static void debug(String msg) {
        LogUtil.debug(msg);
    }

    public static void error(String msg) {
        cn.ralvitor.log.Logger.error(msg);
    }
}
