/*
 * Handles push messages that arrive as JSON payloads, stores each message once, and turns it into
 * a notification or a background action. handleMessage parses the payload, drops duplicates and
 * unwanted life-news pushes, records the message in CalendarDbManager and then calls
 * showNotification. showNotification either runs a holiday update or a sync notice, or builds a
 * single custom-layout notification through NotificationChannelHelper. syncAlias fetches a device
 * alias and tag keys from the server on a worker thread. It then binds the alias in the push SDK
 * and passes the keys to uploadTags, which turns them into SDK tags. syncAliasIfStale rate-limits
 * syncAlias using the last alias time kept in UmengPreferences.
 */
package cn.ralvitor.ecalendar.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.ralvitor.logger.Logger;
import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.SplashAdView;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.UmengPreferences;
import cn.ralvitor.ecalendar.common.RootChecker;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.channel.AppInfo;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HolidayManager;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.model.RefreshEvent;
import cn.ralvitor.ecalendar.sync.SynService;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.weather.cool.R;

import de.greenrobot.event.EventBus;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushHelper {
    private Context appContext;
    /**
     * Lazily created singleton; it only serves syncAliasIfStale, since the other methods are
     * static.
     */
    private static PushHelper instance;

    private PushHelper(Context context) {
        this.appContext = context;
    }

    /**
     * Keeps the application context, not the caller's, so the long-lived instance holds no
     * Activity.
     */
    public static synchronized PushHelper getInstance(Context context) {
        if (null == instance) {
            instance = new PushHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The payload is expected to carry "A" as the title, "B" as the text and "C" as an object of
     * message fields. A payload that is not JSON, or has no "C" object, throws JSONException,
     * which is caught, and nothing is stored or shown.
     */
    public static void handleMessage(Context context, String payload, String taskid, String messageid) {
        BroadcastUtils.sendBroadcastAction(context, "cn.ralvitor.ecalendar.longshi_ACTION_RECEIVE_SYS_FEEDBACK_MSG");
        CalendarPreferences pref = CalendarPreferences.getInstance(context);
        // Read before parsing; when it is false, pushes whose "f" field is 2 are dropped below.
        boolean follow_life_news = pref.isLifeNewMsg();

        int msgType = 0;
        int type = 0;
        int pushType = 0;
        String messageUuid = "";
        try {
            JSONObject object = new JSONObject(payload);
            // The raw text of "C" is kept so showNotification can parse it again on its own.
            String cStr = object.optString("C");
            JSONObject c_obj = object.getJSONObject("C");
            messageUuid = c_obj.optString("e");
            msgType = c_obj.optInt("d");
            type = c_obj.optInt("a");
            pushType = c_obj.optInt("f");

            if (!follow_life_news && pushType == 2) {
                return;
            }
            CalendarDbManager db = CalendarDbManager.getInstance(context);

            // A message with no uuid is treated the same as one already handled. This keeps one
            // record per uuid and stops the same push from showing twice.
            if (TextUtils.isEmpty(messageUuid) || db.getMessageReadState(messageUuid)[0]) {
                CommonUtils.log("小米推送---这消息已经处理过啦");
                return;
            }
            // Types above 3 (such as 4 and 5, which trigger background work in showNotification)
            // are stored with state 1 and no payload. Lower types are stored with state 0 and the
            // full payload.
            if (type > 3) {
                db.insertMessage(messageUuid, 1, msgType, pushType, "");
            } else {
                db.insertMessage(messageUuid, 0, msgType, pushType, payload);
            }

            String title = object.optString("A");
            String msg = object.optString("B");
            showNotification(context, title, msg, cStr, taskid,messageid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * cJson is the "C" object of a push. If "C" fails to parse, every field keeps its default (d =
     * 0, e = "", a = 0), so the check below passes and a plain notification is still shown.
     */
    public static void showNotification(Context context, String title, String msg, String cJson, String taskid, String messageid) {
        // Posted before any check, so subscribers refresh even when no notification ends up being
        // shown.
        EventBus.getDefault().post(new RefreshEvent());
        String messageUuid = "";
        int msgType = 0;
        int type = 0;
        try {
            JSONObject object = new JSONObject(cJson);
            messageUuid = object.optString("e");
            msgType = object.optInt("d");
            type = object.optInt("a");
            // A message of type d = 1 must carry a uuid; without one it produces neither a
            // notification nor an action.
            if (msgType == 1 && TextUtils.isEmpty(messageUuid)) {
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (msgType == 1 && TextUtils.isEmpty(messageUuid)) {
                return;
            }
        } finally {
            if (msgType == 1 && TextUtils.isEmpty(messageUuid)) {
                return;
            }
        }

        // Type 4 starts a holiday data update and type 5 notifies the sync service. Both return
        // without showing anything.
        switch (type) {
            case 4:
                // the update blocks on the network, so it runs off the receiver's thread
                ApplicationManager.getInstance().executeTask(() -> HolidayManager.checkHolidayUpdate(ApplicationManager.appContext, true));
                return;
            case 5:
                SynService.notifyDataChanged(context);
                return;
            default:
                break;
        }

        // When more than one unread message is stored, the specific title and text give way to a
        // generic app-name title and an unread-messages text.
        if (CalendarDbManager.getInstance(context).countUnreadMessages() > 1) {
            title = context.getString(R.string.app_name3);
            msg = context.getResources().getString(R.string.you_have_unread_msg);
        }

        NotificationCompat.Builder mBuilder = NotificationChannelHelper.createBuilder(context);
        mBuilder.setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(R.drawable.icon)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        CalendarPreferences pref = CalendarPreferences.getInstance(context);
        long lastNotifyTime = pref.getLastPushNotifyTime();
        // The time is stored before the check, so every push resets the window. Pushes at 0, 2 and
        // 4 minutes alert only once. A push 5 minutes after the previous one alerts again.
        pref.setLastPushNotifyTime(System.currentTimeMillis());
        // 300000 ms is 5 minutes; only then are sound, vibration and lights turned on.
        if (System.currentTimeMillis() - lastNotifyTime >= 300000) {
            mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        }
        Intent defaultIntent = new Intent(context, ECalendar.class);
        defaultIntent.putExtra(ECalendar.KEY_FROM_CLASS, PushHelper.class.getName());
        defaultIntent.putExtra(PushInitializer.notificationKey, true);
        defaultIntent.putExtra(PushInitializer.messageIdKey, messageid);
        defaultIntent.putExtra(PushInitializer.taskIdKey, taskid);
        // Tells the launched activity whether the app was already running: -1 if it was, 1 if it
        // was not.
        defaultIntent.putExtra(SplashAdView.EXTRA_START_ACTIVITY_WHEN_FINISH, CommonUtils.isAppRunning(context) ? -1 : 1);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so the newest push's
        // extras replace the earlier ones.
        PendingIntent resultIntent = PendingIntent.getActivity(context, 0, defaultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultIntent);
        // The custom layout supplies the visible title and text. An empty title falls back to the
        // app name, while the content text is shown even if empty.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_alarm);
        mBuilder.setContent(remoteViews);
        remoteViews.setTextViewText(R.id.tv_alarm_title, TextUtils.isEmpty(title) ? context.getString(R.string.app_name3) : title);
        mBuilder.setTicker(msg);
        remoteViews.setTextViewText(R.id.tv_alarm_content, msg);
        // The fixed id makes each push replace the previous notification rather than stack a new
        // one.
        NotificationChannelHelper.notify(context, -90400, mBuilder.build());
    }


    /**
     * Each key in tagKeys either names a device attribute from the table below, in which case its
     * value becomes the tag, or is used as a literal tag. For example, keys ["city_key", "vip"]
     * with a city key of "abc" give the tags "abc,vip". Any exception inside is caught and only
     * printed.
     */
    public static void uploadTags(Context context, ArrayList<String> tagKeys) {
        try {
            String cityKey1 = CalendarSettings.getInstance(context).getCityKey1();

            AppInfo appInfo = new AppInfo(context.getApplicationContext());
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            String channel_str = AppInfo.getChannel(context.getApplicationContext());
            String operator = AppInfo.getCarrier(context);
            String network = conn.getActiveNetworkInfo().getTypeName();
            String mobile_type = AppInfo.getModel();
            String os_version = appInfo.getOsVersion();
            String client_version = appInfo.getVersionName();
            String is_root = RootChecker.isRooted() ? "root" : "unroot";
            Hashtable<String, String> ht = new Hashtable<>();

            ht.put("city_key", cityKey1);
            ht.put("channel", channel_str);
            ht.put("operator", operator);
            ht.put("network", network);
            ht.put("mobile", mobile_type);
            ht.put("os_version", os_version);
            ht.put("client_version", client_version);
            ht.put("is_root", is_root);
            // Constant value, so the key "server_push" always yields the tag "startserver".
            ht.put("server_push", "startserver");


            // A null or empty key list leaves both the stored tags and the SDK tags untouched.
            if (tagKeys != null && tagKeys.size() > 0) {
                int net_tags_List_size = tagKeys.size();

                ArrayList<Tag> list_tag = new ArrayList<>();

                for (int i = 0; i < net_tags_List_size; i++) {
                    String key = tagKeys.get(i);
                    if (ht.containsKey(key)) {
                        String value = ht.get(key);
                        // An attribute key with an empty value adds no tag, so it is skipped
                        // rather than sent as its key name.
                        if (!TextUtils.isEmpty(value)) {
                            if (key.equals("w_city_key")) {
                                JSONArray array = new JSONArray(value);
                                for (int m = 0; m < array.length(); m++) {
                                    Tag tag = new Tag();
                                    tag.setName(array.optString(m));
                                    list_tag.add(tag);
                                }
                            } else {
                                Tag tag = new Tag();
                                tag.setName(value);
                                list_tag.add(tag);
                            }
                        }
                    } else {
                        Tag tag = new Tag();
                        tag.setName(key);
                        list_tag.add(tag);
                    }
                }
                StringBuilder tag_builder = new StringBuilder();
                int list_tag_size = list_tag.size();

                Tag tags[] = new Tag[list_tag_size];

                for (int f = 0; f < list_tag_size; f++) {
                    tags[f] = list_tag.get(f);
                    tag_builder.append(tags[f].getName());
                    // A comma goes between names only, so the joined string has no trailing
                    // separator.
                    if (f != list_tag_size - 1) tag_builder.append(",");
                }
                CommonUtils.log("tag_net2:" + tag_builder.toString());

                CalendarPreferences pTags = CalendarPreferences.getInstance(context);
                String strTags = tag_builder.toString();
                String oldTag = pTags.getPushTags();
                // The SDK is called only when the joined string differs from the stored one. The
                // new string is saved before the call.
                if (!TextUtils.equals(strTags, oldTag)) {
                    pTags.setPushTags(strTags);
                    PushManager.getInstance().setTag(context, tags, "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * No network means no request and no change to the registered flag. The request itself runs on
     * a new thread because postParams blocks.
     */
    public static void syncAlias(final Context context) {
        final SyncSettings setting = SyncSettings.getInstance(context);
        final String uid = setting.getSyncId();
        final UmengPreferences umengPrefs = new UmengPreferences(context);
        if (!HttpManager.isNetworkConnected(context)) {
            return;
        }
        if (!HttpManager.isNetworkConnected(context)) {
            umengPrefs.setAliasRegistered(false);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    CalendarSettings calendarSettings = CalendarSettings.getInstance(context);
                    // The device id is the MD5 of the IMEI, MAC address and Android id joined
                    // together, so it stays the same while those values do.
                    String devid = calendarSettings.getImei() + calendarSettings.getMacAddress() + calendarSettings.getAndroidId();
                    devid = CommonUtils.md5Hex(devid.getBytes());

                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    String version_number = "" + info.versionCode;

                    Hashtable<String, String> ht = new Hashtable<>();
                    long timestamp = System.currentTimeMillis();
                    ht.put("app_key", "YOUR_APP_KEY");
                    ht.put("app_ts", timestamp + "");
                    ht.put("uid", uid);
                    ht.put("devid", devid);
                    ht.put("locale", "zh_CN");
                    ht.put("local_svc_version", version_number);
                    String cid = PushManager.getInstance().getClientid(ApplicationManager.appContext);
                    ht.put("cid", TextUtils.isEmpty(cid) ? "" : cid);
                    HttpManager.addCommonParams(context, ht);
                    String result = HttpManager.getInstance().postParams(ApiUrls.plistenUrl, ht);

                    Logger.debug("push get alias result " + result);
                    CalendarPreferences.getInstance(context);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject object = new JSONObject(result);
                        String deviceAlias = null;
                        ArrayList<String> tags_List = new ArrayList<>();
                        // Only status "1000" counts as success; any other status, or none, marks
                        // the alias as not registered.
                        if (object.has("status") && object.getString("status").equals("1000")) {
                            JSONObject obj_data = object.getJSONObject("data");
                            if (obj_data != null) {
                                // getString throws if "device_alias" or "tags" is missing. The
                                // catch below then swallows it, leaving the registered flag as it
                                // was.
                                deviceAlias = obj_data.getString("device_alias");
                                // "tags" is read twice: as text it is saved in CalendarSettings,
                                // and as an array its entries become the keys passed to
                                // uploadTags.
                                String net_tags = obj_data.getString("tags");
                                if (!TextUtils.isEmpty(net_tags))
                                    calendarSettings.setNetTags(net_tags);
                                JSONArray net_tags_List = obj_data.optJSONArray("tags");
                                if (net_tags_List != null) {
                                    int array_size = net_tags_List.length();
                                    for (int i = 0; i < array_size; i++) {
                                        String key = net_tags_List.optString(i);
                                        tags_List.add(key);
                                    }
                                }
                            } else {
                                umengPrefs.setAliasRegistered(false);
                                CommonUtils.log("Push 请求接口失败 （obj_data为null）result = " + result);
                                return;
                            }
                            CommonUtils.log("tag_net:" + tags_List.toString());
                        } else {
                            umengPrefs.setAliasRegistered(false);
                            CommonUtils.log("Push 获取别名错误 result= = " + result);
                            return;
                        }
                        // The alias is marked registered and its time recorded only after a
                        // non-empty alias has been bound and the tags uploaded.
                        if (!TextUtils.isEmpty(deviceAlias)) {
                            CommonUtils.log("Push 别名获取成功  注册中...  device_alias:" + deviceAlias);
                            PushManager.getInstance().bindAlias(ApplicationManager.appContext, deviceAlias);
                            uploadTags(context, tags_List);
                            umengPrefs.setLastAliasTime(System.currentTimeMillis());
                            umengPrefs.setAliasRegistered(true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Runs syncAlias only if more than 3 seconds have passed since the last recorded alias time.
     * The time is written before the call, so a second call 2 seconds later is skipped even if the
     * first sync fails.
     */
    public void syncAliasIfStale() {
        UmengPreferences umengPrefs = new UmengPreferences(ApplicationManager.appContext);
        long lastSyncTime = umengPrefs.getLastAliasTime();
        long now = System.currentTimeMillis();
        long seconds = (now - lastSyncTime) / 1000;
        if (seconds > 3) {
            umengPrefs.setLastAliasTime(System.currentTimeMillis());
            syncAlias(appContext);
        }
    }
}
