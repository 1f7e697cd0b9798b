/*
 * Maps a notification channel id to the label shown for that channel in the system settings. Ids
 * it does not know get the same label as the main channel.
 */
package cn.ralvitor.ecalendar.push;

public class ChannelNameResolver {
    public static String channelName(String id) {
        switch (id) {
            case NotificationChannelHelper.CHANNEL_MAIN:
                return "消息提醒";
            case NotificationChannelHelper.CHANNEL_MIN:
                return "默认通知";
            case NotificationChannelHelper.CHANNEL_SWITCH_WEATHER:
                return "通知栏天气";
            case NotificationChannelHelper.CHANNEL_SWITCH_CALENDAR:
                return "通知栏日历";
            case NotificationChannelHelper.CHANNEL_SWITCH_HUANGLI:
                return "通知栏黄历";
            case NotificationChannelHelper.CHANNEL_BACKGROUND_LOCATION:
                return "定位";
            // Any other id falls back to the main channel's label, so a caller-made id still gets
            // a readable name.
            default:
                return "消息提醒";
        }
    }
}
