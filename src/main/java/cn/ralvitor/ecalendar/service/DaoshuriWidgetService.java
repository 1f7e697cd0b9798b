/*
 * Relays a widget tap. Each start briefly goes to the foreground, sends a SEEDETAIL broadcast
 * carrying the widget id, and then stops itself.
 */
package cn.ralvitor.ecalendar.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.push.NotificationChannelHelper;
import cn.weather.cool.R;

public class DaoshuriWidgetService extends Service {
    /**
     * Stays -1 when the start intent has no appWidgetId.
     */
    int appWidgetId = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        promoteToForeground();
        appWidgetId = intent.getIntExtra("appWidgetId", -1);
        Intent seeDetailIntent = new Intent("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.DAOSHURI.SEEDETAIL");
        seeDetailIntent.putExtra("appWidgetId",appWidgetId);
        BroadcastUtils.sendBroadcast(DaoshuriWidgetService.this, seeDetailIntent);
        // Stopping at once means each start does one relay and nothing stays running.
        this.stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    private void promoteToForeground() {
        try {
            int notificationId = 0;
            // The notification id is 0 below Android 8.0 and 258 from 8.0 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                notificationId = 258;
            } // 兼容 Android 8.0
            Notification notification = NotificationChannelHelper.createBuilder(this, NotificationChannelHelper.CHANNEL_MIN)
                    .setSmallIcon(R.drawable.icon).build();
            // Marks the notification as ongoing and not clearable by the user.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            startForeground(notificationId, notification);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
