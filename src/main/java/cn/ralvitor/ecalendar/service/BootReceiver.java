/*
 * Starts MyService 15 seconds after boot completes, using a Timer that runs one task and then
 * cancels itself.
 */
package cn.ralvitor.ecalendar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

public class BootReceiver extends BroadcastReceiver {
    private Context context;

    private Timer startServiceTimer;

    private final String bootAction = "android.intent.action.BOOT_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if (intent.getAction().equals(bootAction)) {
            startServiceTimer = new Timer();
            startServiceTimer.schedule(startServiceTask, 15000);
        }

    }

    /**
     * Reads the context saved in onReceive. A failure to start the service is printed, and the
     * timer is still cancelled, which ends its thread.
     */
    TimerTask startServiceTask = new TimerTask() {

        @Override
        public void run() {
            if (null != context) {
                try {
                    MyService.start(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            startServiceTimer.cancel();
        }
    };

}
