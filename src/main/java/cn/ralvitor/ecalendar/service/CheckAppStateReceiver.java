/*
 * Drives a repeating app-state check. The first STARTALARM broadcast in a process arms a 20-second
 * repeating alarm, and each tick of that alarm calls CommonUtils.checkAppState. The static
 * isAppRunning flag stops later STARTALARM broadcasts from arming it again.
 */
package cn.ralvitor.ecalendar.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;

public class CheckAppStateReceiver extends BroadcastReceiver {
    private Context context;

    private final String checkAction = "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.CHECKAPPISRUN";

    public static boolean isAppRunning = false;

    public CheckAppStateReceiver() {
    }

    public void scheduleCheck(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = BroadcastUtils.createBroadcastIntent(context, checkAction);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        // The first tick lands on the next 10-second boundary of wall-clock time: at 3,400 ms past
        // a boundary it fires 6,600 ms from now. ELAPSED_REALTIME does not wake a sleeping device.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                + (10 * 1000 - System.currentTimeMillis() % (10 * 1000)), 20 * 1000, sender);
    }

    public void cancelCheck(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = BroadcastUtils.createBroadcastIntent(context, checkAction);
        // Uses the same action, request code 0 and flags as scheduleCheck, so it finds the alarm
        // set there.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        am.cancel(sender);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        String action = intent.getAction();
        if (action.equals("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.STARTALARM")) {
            CommonUtils.log("检查接收器启动  isRun--" + isAppRunning);

            if (!isAppRunning) {
                // Cancelling before scheduling leaves exactly one repeating alarm.
                cancelCheck(context);
                scheduleCheck(context);
                isAppRunning = true;
                return;
            }
        } else if (action.equals(checkAction)) {
            CommonUtils.log("20s 自动检查");
            // A tick also sets the flag, so if the alarm restarts the process, a later STARTALARM
            // does not arm it again.
            isAppRunning = true;
            CommonUtils.checkAppState(context);
        }
    }

}
