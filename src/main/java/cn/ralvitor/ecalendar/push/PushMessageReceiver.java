package cn.ralvitor.ecalendar.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

/**
 * Receives the Getui SDK's broadcast: an "action" of 10001 (a pass-through message) carries the
 * payload bytes and the task and message ids, which go to PushHelper.handleMessage.
 */
public class PushMessageReceiver extends BroadcastReceiver {
    public static final int GET_MSG_DATA = 10001;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null || bundle.getInt("action") != GET_MSG_DATA) {
            return;
        }
        byte[] payload = bundle.getByteArray("payload");
        if (payload != null) {
            PushHelper.handleMessage(context, new String(payload, StandardCharsets.UTF_8), bundle.getString(PushInitializer.taskIdKey),
                    bundle.getString(PushInitializer.messageIdKey));
        }
    }
}
