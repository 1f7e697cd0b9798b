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

    private void postNoticeEvent(int gen, int cycle, int current) {
        ItemData id = new ItemData(0);
        id.setNoticeInfo(gen, cycle, current);
        de.greenrobot.event.EventBus.getDefault().post(id);
    }

    private void postNoticeEvent(int gen, int cycle, int current, String jbStr) {
        ItemData id = new ItemData(0, jbStr);
        id.setNoticeInfo(gen, cycle, current);
        de.greenrobot.event.EventBus.getDefault().post(id);
    }

    private void cancelAlarm(Context context, int id, boolean b) {
        if (b)
            CalendarDbManager.getInstance(context).updateOtherDataForSave(id);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Same intent and request code as AlarmsReceiver schedules the alarm with.
        Intent intent2 = BroadcastUtils.createBroadcastIntent(context, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_GETNEEDREMINDID");
        PendingIntent displayIntent2 = PendingIntent.getBroadcast(context, CommonUtils.getRequestCode(context, id, 1), intent2, 0);
        manager.cancel(displayIntent2);
    }

    public void refreshAll() {
        de.greenrobot.event.EventBus.getDefault().post(new ItemData(9));

        BroadcastUtils.sendBroadcastAction(appContext,
                "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ACTION_NOTEBOOKWIDGET_DBCHANGED");
        scheduleDbRefresh(5, -1);
        scheduleRefresh(5, -1);
        SynService.notifyDataChanged(appContext);
    }

    private final ExecutorService refreshExecutor = Executors.newSingleThreadExecutor();

    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 0) {
                final int lastUpdate_eid = msg.arg2;
                final int lastUpdate_type = msg.arg1;
                refreshExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.log("e", "RefreshManager", "Thread.start......");
                        Intent intent = new Intent();
                        intent.putExtra("noticeId", lastUpdate_eid);
                        String data = "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_AddOneNotice";
                        switch (lastUpdate_type) {
                            case 6:
                                data = "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_UpdateOneNotice";
                                break;
                            case 7:
                                data = "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_DelOneNotice";
                                break;
                        }
                        intent.setAction(data);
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

    public void scheduleRefresh(int id, int hdata) {
        CommonUtils.log("w", "@@@", "refresh:" + System.currentTimeMillis());
        if (id != 5)
            SnoozeNotifier.getInstance().cancelNotification(appContext, hdata);

        handler.removeMessages(0);
        android.os.Message message = handler.obtainMessage(0, id, hdata);
        handler.sendMessageDelayed(message, 1500);
    }

    public void updateNotice(int currentEvent, int genre, int Cycle, int currentEventType) {
        updateNoticeAndSync(currentEvent, genre, Cycle, currentEventType, false, "");
    }

    public void updateNoticeAndSync(int currentEvent, int genre, int Cycle, int currentEventType, boolean isSend,
                                    String currentUuid) {
        if (!isSend) {
            if (TextUtils.isEmpty(currentUuid))
                postNoticeEvent(genre, Cycle, currentEventType);
            else
                postNoticeEvent(genre, Cycle, currentEventType, currentUuid);
        }
        if (Cycle == 1) {
            BroadcastUtils.sendBroadcastAction(appContext,
                    "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ACTION_NOTEBOOKWIDGET_DBCHANGED");
        } else if (currentEventType == 5001) {
            scheduleDbRefresh(genre, currentEvent);
        } else {
            scheduleRefresh(genre, currentEvent);
            if (Cycle == 1)
                BroadcastUtils.sendBroadcastAction(appContext,
                        "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ACTION_NOTEBOOKWIDGET_DBCHANGED");
        }
        SynService.notifyDataChanged(appContext);


        if (genre == 7)
            de.greenrobot.event.EventBus.getDefault().post(new Marker());
    }

    public void scheduleDbRefresh(int id, int hdata) {
        if (hdata != -1 && id != 5) {
            SnoozeNotifier.getInstance().cancelNotification(appContext, hdata);
            cancelAlarm(appContext, hdata, true);
        }
        handler.removeMessages(1);
        android.os.Message message = handler.obtainMessage(1);
        handler.sendMessageDelayed(message, 1500);
    }
}
