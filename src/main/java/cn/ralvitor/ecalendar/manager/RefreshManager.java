/*
 * Turns changes to notices and calendar data into refreshes: EventBus events for in-app listeners,
 * broadcasts for widgets and reminder components, and a sync notification. Broadcast refreshes are
 * debounced through a Handler bound to the looper of the thread that first calls getInstance. Each
 * schedule call removes the pending message of its kind and posts a new one 1.5 seconds later, so
 * a burst of changes collapses into one refresh. The broadcasts then run in order on a single
 * background thread. getInstance must be called before any other method, because that is where
 * appContext is set.
 */
package cn.ralvitor.ecalendar.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.model.ItemData;
import cn.ralvitor.ecalendar.model.Marker;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.service.SnoozeNotifier;
import cn.ralvitor.ecalendar.sync.SynService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RefreshManager {
    private static RefreshManager instance;
    /**
     * Reassigned on every getInstance call and used by every method that sends broadcasts or
     * cancels alarms.
     */
    private static Context appContext;

    private RefreshManager(Context context) {
    }

    public static RefreshManager getInstance(Context context) {
        if (instance == null) {
            instance = new RefreshManager(context);
        }
        appContext = context.getApplicationContext();
        return instance;
    }

    private void postNoticeEvent(int flag, int lineType, int subCatId) {
        ItemData event = new ItemData(0);
        event.setNoticeInfo(flag, lineType, subCatId);
        de.greenrobot.event.EventBus.getDefault().post(event);
    }

    private void postNoticeEvent(int flag, int lineType, int subCatId, String text) {
        ItemData event = new ItemData(0, text);
        event.setNoticeInfo(flag, lineType, subCatId);
        de.greenrobot.event.EventBus.getDefault().post(event);
    }

    /**
     * When updateOtherData is set, CalendarDbManager is updated for the item before its reminder
     * alarm is cancelled. The request code derives from the item id with type 1.
     */
    private void cancelAlarm(Context context, int id, boolean updateOtherData) {
        if (updateOtherData)
            CalendarDbManager.getInstance(context).updateOtherDataForSave(id);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Same intent and request code as AlarmsReceiver schedules the alarm with.
        Intent intent = BroadcastUtils.createBroadcastIntent(context, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_GETNEEDREMINDID");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, CommonUtils.getRequestCode(context, id, 1), intent, 0);
        manager.cancel(pendingIntent);
    }

    /**
     * Posts ItemData(9), refreshes the notebook widget, and queues both debounced refreshes with
     * flag 5 and id -1, so no notification or alarm is cancelled, then asks sync to run.
     */
    public void refreshAll() {
        de.greenrobot.event.EventBus.getDefault().post(new ItemData(9));

        BroadcastUtils.sendBroadcastAction(appContext,
                "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ACTION_NOTEBOOKWIDGET_DBCHANGED");
        scheduleDbRefresh(5, -1);
        scheduleRefresh(5, -1);
        SynService.notifyDataChanged(appContext);
    }

    /**
     * A single thread keeps the broadcast groups of successive refreshes from interleaving.
     */
    private final ExecutorService refreshExecutor = Executors.newSingleThreadExecutor();

    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // For message 0, arg1 carries the flag and arg2 the notice id. Flag 6 broadcasts an
            // update, 7 a delete, and any other flag an add, followed by the widget and festival
            // broadcasts.
            if (msg.what == 0) {
                final int noticeId = msg.arg2;
                final int flag = msg.arg1;
                refreshExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.log("e", "RefreshManager", "Thread.start......");
                        Intent intent = new Intent();
                        intent.putExtra("noticeId", noticeId);
                        String action = "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_AddOneNotice";
                        switch (flag) {
                            case 6:
                                action = "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_UpdateOneNotice";
                                break;
                            case 7:
                                action = "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_DelOneNotice";
                                break;
                        }
                        intent.setAction(action);
                        BroadcastUtils.sendBroadcast(appContext, intent);
                        BroadcastUtils.sendBroadcastAction(appContext,
                                "cn.ralvitor.ecalendar.longshi_CC_ETOUC_CALENDAR_WIDGET_UPDATE");
                        BroadcastUtils.sendBroadcastAction(appContext,
                                "cn.ralvitor.ecalendar.longshi_CC_ETOUCH_ECALENDAR_WIDGET_MONTH_UPDATE");
                        BroadcastUtils.sendBroadcastAction(appContext,
                                "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.FESTIVAL_TASK_HAS_CHANGED");
                        CommonUtils.log("e", "RefreshManager", "Thread.end......");
                    }
                });
            } else if (msg.what == 1) {
                // Message 1 carries no id: it broadcasts a general data change plus the same
                // widget and festival updates.
                refreshExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        BroadcastUtils.sendBroadcastAction(appContext,
                                "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_DBCHANGED");
                        BroadcastUtils.sendBroadcastAction(appContext,
                                "cn.ralvitor.ecalendar.longshi_CC_ETOUC_CALENDAR_WIDGET_UPDATE");
                        BroadcastUtils.sendBroadcastAction(appContext,
                                "cn.ralvitor.ecalendar.longshi_CC_ETOUCH_ECALENDAR_WIDGET_MONTH_UPDATE");
                        BroadcastUtils.sendBroadcastAction(appContext,
                                "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.FESTIVAL_TASK_HAS_CHANGED");
                    }
                });
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Flag 5 skips cancelling the snoozed notification. Because the pending message is dropped,
     * calls at 0 s (flag 6, id 3) and 1 s (flag 7, id 4) produce one delete broadcast, for id 4,
     * at 2.5 s.
     */
    public void scheduleRefresh(int flag, int noticeId) {
        CommonUtils.log("w", "@@@", "refresh:" + System.currentTimeMillis());
        if (flag != 5)
            SnoozeNotifier.getInstance().cancelNotification(appContext, noticeId);

        handler.removeMessages(0);
        android.os.Message message = handler.obtainMessage(0, flag, noticeId);
        handler.sendMessageDelayed(message, 1500);
    }

    /**
     * Posts the EventBus event with no uuid and always takes the local path of
     * updateNoticeAndSync.
     */
    public void updateNotice(int noticeId, int flag, int lineType, int subCatId) {
        updateNoticeAndSync(noticeId, flag, lineType, subCatId, false, "");
    }

    /**
     * isSend suppresses the EventBus event, and a non-empty currentUuid is attached to it. Line
     * type 1 only refreshes the notebook widget; otherwise sub-category 5001 goes through the
     * database refresh with alarm cancellation, and anything else goes through the notice refresh.
     * Sync is notified in every case, and flag 7 also posts a Marker.
     */
    public void updateNoticeAndSync(int noticeId, int flag, int lineType, int subCatId, boolean isSend,
                                    String currentUuid) {
        if (!isSend) {
            if (TextUtils.isEmpty(currentUuid))
                postNoticeEvent(flag, lineType, subCatId);
            else
                postNoticeEvent(flag, lineType, subCatId, currentUuid);
        }
        if (lineType == 1) {
            BroadcastUtils.sendBroadcastAction(appContext,
                    "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ACTION_NOTEBOOKWIDGET_DBCHANGED");
        } else if (subCatId == 5001) {
            scheduleDbRefresh(flag, noticeId);
        } else {
            scheduleRefresh(flag, noticeId);
            if (lineType == 1)
                BroadcastUtils.sendBroadcastAction(appContext,
                        "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ACTION_NOTEBOOKWIDGET_DBCHANGED");
        }
        SynService.notifyDataChanged(appContext);


        if (flag == 7)
            de.greenrobot.event.EventBus.getDefault().post(new Marker());
    }

    /**
     * A real id with a flag other than 5 cancels the item's notification and its alarm, updating
     * its data first. The debounce uses message 1, independent of scheduleRefresh's message 0, so
     * one pending refresh of each kind can coexist.
     */
    public void scheduleDbRefresh(int flag, int noticeId) {
        if (noticeId != -1 && flag != 5) {
            SnoozeNotifier.getInstance().cancelNotification(appContext, noticeId);
            cancelAlarm(appContext, noticeId, true);
        }
        handler.removeMessages(1);
        android.os.Message message = handler.obtainMessage(1);
        handler.sendMessageDelayed(message, 1500);
    }
}
