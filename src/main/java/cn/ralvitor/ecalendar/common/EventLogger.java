/*
 * Builds event ids for usage statistics and offers static report calls that take a Context plus an
 * event id, page name or card name.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;

/**
 * 统计埋点，各上报方法当前为空实现
 */
public class EventLogger {

    /**
     * The source decides the prefix, e.g. ("OTA_ITEM_CARDS_Android", "click", "x") gives
     * "card-click-x" and any other source, null included, gives "tool-click-x"; equals is called
     * on the literal, so a null source does not throw.
     */
    public static String buildEventId(String source, String type, String name) {
        return "OTA_ITEM_CARDS_Android".equals(source) ? "card-" + type + "-" + name : "tool-" + type + "-" + name;
    }

    /**
     * The context and id are unused, so null arguments are accepted.
     */
    public static void logEvent(Context context, String eventId) {
    }

    public static void logEventWithValue(Context context, String eventId, String value) {
    }

    public static void logPageStart(Context context, String pageName) {
    }

    public static void logPageEnd(Context context, String pageName) {
    }

    public static void logClick(Context context, String cardName) {
    }

    public static void logExpose(Context context, String cardName) {
    }

    public static void logError(Context context, String cardName) {
    }
}
