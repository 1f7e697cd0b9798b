/*
 * Posts and removes the notification shown while a reminder or alarm is snoozed.
 * showSnoozeNotification builds an ongoing notification titled from the record and showing the
 * snooze time. Tapping it sends a cancel-snooze broadcast carrying the record id, and
 * cancelNotification removes it. Both derive the notification id from the record id through
 * getNotifyId, so the pair stays matched. The class holds no state beyond its single instance.
 */
package cn.ralvitor.ecalendar.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.push.NotificationChannelHelper;
import cn.weather.cool.R;

import java.util.Calendar;

public class SnoozeNotifier {

    private static SnoozeNotifier instance;

    private SnoozeNotifier() {

    }

    public static SnoozeNotifier getInstance() {
        if (instance == null) {
            instance = new SnoozeNotifier();
        }

        return instance;
    }


    /**
     * Follows the device's 12- or 24-hour setting: 19:05 reads "19:05" in 24-hour mode and "7:05"
     * with an AM/PM marker otherwise. A null time gives an empty string.
     */
    private String formatTime(final Context context, Calendar time) {
        String dateFormat = is24HourFormat(context) ? "HH:mm" : "h:mm aa";
        return null == time
                ? "" : (String) DateFormat.format(dateFormat, time);
    }

    private boolean is24HourFormat(Context context) {
        return DateFormat.is24HourFormat(context);
    }

    public NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void showSnoozeNotification(long alarmTime,
                                       EcalendarTableDataBean bean, Context context, boolean isAlarm) {

        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(alarmTime);

        Intent cancelSnooze = new Intent();
        // isAlarm picks both the broadcast action and the extra name, alarmId or noticeId, under
        // which the record id is sent.
        if (isAlarm) {
            cancelSnooze.setAction("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ALARMSNOOZE_CANCEL");
            cancelSnooze.putExtra("alarmId", bean.id);
        } else {
            cancelSnooze.setAction("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_NOTICESNOOZE_CANCEL");
            cancelSnooze.putExtra("noticeId", bean.id);
        }

        // Limits the broadcast to this app's own package.
        cancelSnooze.setPackage(context.getPackageName());
        // cancelNotification maps the id the same way.
        int notifyId = getNotifyId(context, bean.id);
        // The request code is the raw record id, separate from the mapped notification id, so each
        // record gets its own PendingIntent.
        PendingIntent content = PendingIntent.getBroadcast(context,
                bean.id, cancelSnooze, 0);

        // Update the notification.

        String title = bean.lineType
                == 8 ?
                !TextUtils.isEmpty(bean.note) ? bean.note :
                        CommonUtils.getCategoryName(context, bean.sub_catid)
                : !TextUtils.isEmpty(bean.title) ? bean.title :
                CommonUtils.getCategoryName(context, bean.sub_catid);
        // The title above uses the note for records with lineType 8 and the title for all others.
        // Either falls back to the category name when empty.
        NotificationCompat.Builder builder = NotificationChannelHelper.createBuilder(context);
        String snoozeTitle = context.getString(R.string.alarm_notify_snooze_text,
                formatTime(context, when));
        // Ongoing keeps the notification from being swiped away, while auto-cancel removes it once
        // tapped.
        builder.setContentTitle(title)
                .setContentText( snoozeTitle )
                .setSmallIcon(R.drawable.icon)
                .setAutoCancel(true)
                .setOngoing(true)
                .setTicker(snoozeTitle)
                .setContentIntent(content);
        getNotificationManager(context)
                .notify(notifyId, builder.build());
    }

    /**
     * Takes the record id, as showSnoozeNotification does, and cancels the notification posted
     * for it.
     */
    public void cancelNotification(Context context, int id) {
        getNotificationManager(context).cancel(getNotifyId(context, id));
    }

    /**
     * Positive ids are mapped through getRequestCode; zero or negative ids are used as they are.
     */
    public static int getNotifyId(Context context, int id) {
        return id > 0 ? CommonUtils.getRequestCode(context, id, 1) : id;
    }
}
