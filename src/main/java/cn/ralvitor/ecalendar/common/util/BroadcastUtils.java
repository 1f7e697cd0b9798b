/*
 * Sends broadcasts restricted to this app's own package by setting the package on each intent.
 */
package cn.ralvitor.ecalendar.common.util;

import android.content.Context;
import android.content.Intent;

public class BroadcastUtils {

    public static void sendBroadcast(Context context, Intent intent) {
        // A null context or intent is ignored without sending anything.
        if (context != null && intent != null) {
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    public static void sendBroadcastAction(Context context, String action) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Unlike the two senders, this method does no null check, so context must be non-null.
     */
    public static Intent createBroadcastIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        return intent;
    }

}
