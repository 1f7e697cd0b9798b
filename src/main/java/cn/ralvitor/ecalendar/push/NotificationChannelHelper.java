/*
 * Builds notification builders tied to Android notification channels and posts the notifications
 * they produce. On Android O and later, createBuilder first registers the channel: it creates the
 * two channel groups once per process, then creates the channel. Each id gets an importance and a
 * group according to its kind. The builder is returned with that channel id, so callers only set
 * content and then pass the built notification to notify.
 */
package cn.ralvitor.ecalendar.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

public class NotificationChannelHelper {
    /**
     * This and the next constant are group ids, not channel ids; channels are attached to them by
     * setGroup.
     */
    public static final String CHANNEL_NOTICE_BAR = "group_notice_bar";
    public static final String CHANNEL_DEFAULT = "group_default";

    public static final String CHANNEL_MAIN = "channel_default";
    public static final String CHANNEL_MIN = "channel_min";
    public static final String CHANNEL_SWITCH_WEATHER = "channel_notice_bar_weather";       // 通知栏天气
    public static final String CHANNEL_SWITCH_CALENDAR = "channel_notice_bar_calendar";     // 通知栏日历
    public static final String CHANNEL_SWITCH_HUANGLI = "channel_notice_bar_huang_li";      // 通知栏黄历
    public static final String CHANNEL_BACKGROUND_LOCATION = "channel_backgroud_lcoation";  // 定位

    /**
     * Guards group creation for the life of the process; it is static, so it resets only when the
     * process restarts.
     */
    private static boolean channelGroupsCreated;

    public static NotificationCompat.Builder createBuilder(Context context) {
        return createBuilder(context, CHANNEL_MAIN);
    }

    /**
     * A null or empty id falls back to the main channel, so every builder has a channel id. For
     * example, createBuilder(ctx, "") is the same as createBuilder(ctx, CHANNEL_MAIN).
     */
    public static NotificationCompat.Builder createBuilder(Context context, String channelId) {
        if (TextUtils.isEmpty(channelId)) {
            channelId = CHANNEL_MAIN;
        }
        // Channels exist only from API 26, so older devices skip registration and the id given to
        // the builder goes unused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ensureChannel(context, channelId, ChannelNameResolver.channelName(channelId));
        }
        return new NotificationCompat.Builder(context, channelId);
    }

    public static void notify(Context context, int notifyId, Notification notify) {
        NotificationManagerCompat.from(context).notify(notifyId, notify);
    }

    /**
     * Runs on every createBuilder call. NotificationManager accepts a repeat create for an
     * existing id without resetting the user's choices, so importance and flags set here take
     * effect only when the channel is first made.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private static void ensureChannel(Context context, String channelId, String channelName) {
        createChannelGroups(context);

        switch (channelId) {
            case CHANNEL_MAIN:
                createDefaultChannel(context, channelId, channelName);
                break;

            case CHANNEL_MIN:
            case CHANNEL_SWITCH_WEATHER:
            case CHANNEL_SWITCH_CALENDAR:
            case CHANNEL_SWITCH_HUANGLI:
                createChannel(context, channelId, channelName, CHANNEL_NOTICE_BAR);
                break;

            // An empty group makes createChannel skip setGroup, so the location channel sits
            // outside both groups.
            case CHANNEL_BACKGROUND_LOCATION:
                createChannel(context, channelId, channelName, "");
                break;

            // Unknown ids get a high-importance channel in the default group, labelled with the
            // resolver's fallback name.
            default:
                createDefaultChannel(context, channelId, channelName);
                break;
        }
    }

    /**
     * Low importance means the notification is shown without a sound or a heads-up popup.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private static void createChannel(Context context, String id, String name,
                                      String group) {
        NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
                id,
                name,
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        if (!TextUtils.isEmpty(group)) {
            channel.setGroup(group);
        }
        // Lets the channel's notifications through Do Not Disturb, if the system grants the
        // request.
        channel.setBypassDnd(true);
        if (null != service) {
            service.createNotificationChannel(channel);
        }
    }

    /**
     * Both groups must exist before any channel refers to them by id, which is why ensureChannel
     * calls this first.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private static void createChannelGroups(Context context) {
        if (channelGroupsCreated) return;
        // The flag is set before the manager is looked up, so this method makes one attempt per
        // process whatever the outcome.
        channelGroupsCreated = true;
        NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != service) {
            service.createNotificationChannelGroup(new NotificationChannelGroup(CHANNEL_NOTICE_BAR, "通知栏"));
            service.createNotificationChannelGroup(new NotificationChannelGroup(CHANNEL_DEFAULT, "默认"));
        }
    }

    /**
     * High importance allows sound and heads-up display, and setShowBadge lets the launcher show a
     * badge for these notifications.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private static void createDefaultChannel(Context context, String id, String name) {
        NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
                id,
                name,
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.enableLights(true);
        channel.setBypassDnd(true);
        channel.enableLights(true);
        channel.setShowBadge(true);
        channel.setGroup(CHANNEL_DEFAULT);
        if (null != service) {
            service.createNotificationChannel(channel);
        }
    }

}
