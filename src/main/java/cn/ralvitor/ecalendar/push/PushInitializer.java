/*
 * Starts the push SDK and routes its debug output to the app logger. It also holds the intent
 * extra keys that PushHelper puts on notification intents.
 */
package cn.ralvitor.ecalendar.push;

import android.content.Context;

import cn.ralvitor.logger.Logger;

import com.igexin.sdk.PushManager;

public class PushInitializer {
    public static String messageIdKey = "messageid";
    public static String taskIdKey = "taskid";
    public static String notificationKey = "notification";

    public static void initPush(Context context) {
        // Initialization comes first so the debug logger is attached to a started push client.
        PushManager.getInstance().initialize(context);
        PushManager.getInstance().setDebugLogger(context, s -> Logger.debug("push log s, " + s));
    }
}
