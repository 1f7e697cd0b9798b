/*
 * Runs a sync between local calendar records and the server, either started as a service or bound
 * through a Messenger. `onStart` or a bind message calls `tryStartSync`, which checks the network
 * and login and then hands off to `startOneSyncTask`. That method resets state and, on a
 * background thread, collects pending records, stops to ask the user if media would upload without
 * Wi-Fi, and then runs `performSync`. `performSync` does a full pull, uploads media, and runs an
 * incremental push. The main handler turns progress added by those threads into timed ticks,
 * reports them to the bound client, and on completion reports totals, resets the fields and stops
 * the service. A token result code instead triggers a re-login and a restarted sync.
 */
package cn.ralvitor.ecalendar.sync;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.bean.SynCategoryBean;
import cn.ralvitor.ecalendar.bean.SynTongBuBean;
import cn.ralvitor.ecalendar.bean.SynTongBuListBean;
import cn.ralvitor.ecalendar.bean.SynTongErrorBean;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.common.util.SystemUtils;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.manager.ImageUploader;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.MediaItem;
import cn.ralvitor.ecalendar.push.NotificationChannelHelper;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.ralvitor.ecalendar.sync.account.AccountLoginUtil;
import cn.ralvitor.ecalendar.weather.SyncFetcher;
import cn.weather.cool.R;


import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 同步服务。
 * <p>
 * 通过 {@link SyncFetcher} 与服务器推拉日历数据。
 * </p>
 */
public class SynService extends Service {

    // ==================== 核心常量 ====================

    /** 每次同步请求发送给服务器的最大记录数 */
    private final int batchSize = 20;

    /** 进度条最大值 */
    private int progressMax = 10000;

    /** 服务最后一次返回的结果码，1000=成功 */
    private static String resultCode = "1000";

    /** 是否正在同步中 */
    private boolean syncing = false;

    /** 本次同步中实际发起重试登录的次数 */
    private int retryCount;

    // ==================== 同步队列 ====================

    /** 待上传的同步数据JSON队列 */
    private ArrayList<JSONObject> pendingJsons = new ArrayList<>();

    /** 含媒体附件、需要先上传媒体再组装 data 的本地记录 */
    private ArrayList<EcalendarTableDataBean> pendingResources = new ArrayList<>();

    // ==================== 进度追踪 ====================

    /** 上传进度初始化标记，首次循环时计算进度比例 */
    private boolean progressInitialized = false;

    /** 当前进度值，达到 {@link #progressMax} 时同步完成 */
    private int progressValue = 0;

    /** 剩余待更新至进度值的进度量，由 {@link #handler} 的 MSG_TICK 消费 */
    private int progressRemaining = 0;

    /** 每次回调至主线程时更新的单位进度量 */
    private int progressStep = 1;

    /** 每次服务器返回N条数据时，对应进度值增加的比例（6400 / 总项数） */
    private float progressRatio = 1;

    /** 本次同步已上传的记录数（用于完成后的统计通知） */
    private int uploadCount = 0;

    /** 本次同步已下载的新记录数（用于完成后的统计通知） */
    private int downloadCount = 0;

    // ==================== 媒体附件同步 ====================

    /** 待上传图片数量 */
    private int pendingPicCount = 0;

    /** 待上传语音数量 */
    private int pendingVoiceCount = 0;

    /** 待上传附件数量 */
    private int pendingAttachmentCount = 0;

    /** 本次同步下发的笔记uuid列表 */
    private StringBuffer noteUuids = null;

    /** 流量确认对话框的用户选择，1=同意、0=稍后 */
    private int continueChoice = 0;

    /**
     * Application context assigned in onCreate; the network, Wi-Fi and login checks and the sync
     * settings lookups read it, so it must be set before any sync starts.
     */
    private Context context;

    // ==================== Messenger IPC ====================

    /** 由 {@link #handler} 的 MSG_BIND（-1）写入，用于向客户端进程推送进度消息 */
    private Messenger replyMessenger = null;

    // ==================== 消息类型定义 ====================

    private final int MSG_PROGRESS     = 1;
    /**
     * Sent once `progressValue` reaches `progressMax`, or sent directly when a run fails, is
     * declined or cannot re-login.
     */
    private final int MSG_FINISH       = 2;
    /**
     * Self-reposting every 50 ms while `progressRemaining` is positive; any code that adds
     * progress must post it again, because the chain stops when the remainder runs out.
     */
    private final int MSG_TICK         = 3;
    /**
     * Carries the client's reply Messenger in replyTo and starts a sync with the traffic dialog
     * enabled.
     */
    private final int MSG_BIND         = -1;
    private final int MSG_UNBIND       = -2;
    /**
     * Its obj is the `int[]` of picture, voice and attachment counts returned by
     * `collectPendingSync`.
     */
    private final int MSG_SHOW_DIALOG  = 41;
    /**
     * Posted from the re-login thread with the outcome of `AccountHelper.checkLoginStatus`.
     */
    private final int MSG_RELOGIN_OK   = 51;
    private final int MSG_RELOGIN_FAIL = 52;
    private final int MSG_SERVER_ERR   = 53;

    // ==================== 主 Handler ====================

    /** 主 Handler：处理进度、完成、对话框及重新登录消息 */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created with the default constructor while the service is built, so
            // it runs on the looper of that thread. Sync threads reach it only through sendMessage
            // calls, and every client report and every field reset happens here.
            switch (msg.what) {
                case MSG_BIND:
                    replyMessenger = msg.replyTo;
                    // A bound client gets a sync with the dialog allowed, unlike the plain start
                    // from onStart, which passes false.
                    tryStartSync(true);
                    break;
                case MSG_UNBIND:
                    replyMessenger = null;
                    break;
                case MSG_PROGRESS:
                    try {
                        if (replyMessenger != null) {
                            // Reply code 1001 carries the current value in arg1 and the maximum in
                            // arg2, so the client can scale its own bar.
                            Message progressMsg = Message.obtain(null, 1001, progressValue, progressMax);
                            replyMessenger.send(progressMsg);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } finally {
                        // Completion is detected here rather than by the sync thread. It runs in
                        // finally so that a failed send still lets a run that reached the maximum
                        // finish.
                        if (progressValue >= progressMax) {
                            handler.sendEmptyMessage(MSG_FINISH);
                        }
                    }
                    break;
                case MSG_FINISH:
                    // For this code the run is not reported. Ticks stop, and syncing is cleared so
                    // that `startOneSyncTask` can run again after re-login. `retryCount` is reset
                    // only in `tryStartSync`, so it caps attempts per run: the first and second
                    // occurrences re-login (count 1, then 2), and a third stops the service with
                    // "2002".
                    if (resultCode.equals("1004")) {
                        CommonUtils.logInfo(resultCode + "进入");
                        removeMessages(MSG_TICK);
                        syncing = false;
                        if (retryCount >= 2) {
                            resultCode = "2002";
                            stopSelf();
                        } else {
                            relogin();
                        }
                    } else {
                        CommonUtils.logInfo(resultCode + "不是1004");
                        try {
                            if (downloadCount < 0) {
                                downloadCount = 0;
                            }
                            if (replyMessenger != null) {
                                Message finishMsg = Message.obtain(null, 1002, progressValue, progressMax);
                                Bundle finishData = new Bundle();
                                // `fail` is the number of records left in `pendingResources`,
                                // which `performSync` only removes after all their media uploaded.
                                finishData.putInt("fail", pendingResources.size());
                                finishData.putInt("upload", uploadCount);
                                finishData.putInt("download", downloadCount);
                                finishData.putString("resultCode", resultCode);
                                finishMsg.setData(finishData);
                                replyMessenger.send(finishMsg);
                            }
                            // The completion broadcast and the last full sync time are written
                            // only for code "1000" and when at least one record was uploaded or
                            // downloaded.
                            if (resultCode.equals("1000") && uploadCount + downloadCount > 0) {
                                Intent intent = new Intent("cn.ralvitor.ecalendar.longshi_SynService_Complete");
                                SyncSettings.getInstance(getApplicationContext()).setLastFullSyncTime(System.currentTimeMillis());
                                intent.putExtra("upload", uploadCount);
                                intent.putExtra("download", downloadCount);
                                BroadcastUtils.sendBroadcast(SynService.this, intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Every per-run counter goes back to its initial value, and the reply
                            // Messenger is dropped, so a client must bind again to get further
                            // reports. The pending queues are cleared by `startOneSyncTask`
                            // instead.
                            removeMessages(MSG_TICK);
                            syncing = false;
                            replyMessenger = null;
                            resultCode = "1000";
                            progressInitialized = false;
                            progressMax = 10000;
                            progressValue = 0;
                            progressRemaining = 0;
                            progressStep = 1;
                            progressRatio = 1;
                            uploadCount = 0;
                            downloadCount = 0;

                        }
                        // Stops the service after any non-"1000"/"1004" or normal finish; the
                        // "1004" branch stops only when retries are used up.
                        stopSelf();
                    }
                    break;
                case MSG_TICK:
                    // 进度自增：按剩余量调整步长，每 50ms 推进一次
                    if (progressRemaining > 0) {
                        // This is the number of ticks left at the current step.
                        // Example: 6400 left at step 1 is 6400 ticks, so the step becomes 30. Then
                        // 6370 / 30 = 212 ticks, so the step becomes 900. When one step would
                        // overshoot, the step drops to a tenth of what remains, but never below
                        // 30.
                        int remainingTicks = progressRemaining / progressStep;
                        if (remainingTicks > 100) {
                            progressStep *= 30;
                        } else if (remainingTicks > 50) {
                            progressStep *= 10;
                        } else if (remainingTicks < 1) {
                            progressStep = progressRemaining / 10;
                            if (progressStep < 30) {
                                progressStep = 30;
                            }
                        }
                        progressValue += progressStep;
                        progressRemaining -= progressStep;
                    }
                    // Progress is sent even when nothing remains, so a value forced to
                    // `progressMax` by `performSync` is still reported and leads to `MSG_FINISH`.
                    sendEmptyMessage(MSG_PROGRESS);
                    // Once the remainder reaches zero or below (an over-large step can overshoot,
                    // e.g. 20 left gives step 30, leaving −10) no further tick is posted until new
                    // progress is added.
                    if (progressRemaining > 0) {
                        sendEmptyMessageDelayed(MSG_TICK, 50);
                    }
                    break;
                case MSG_SHOW_DIALOG:
                    // Reset before the dialog is built so that a choice from an earlier dialog
                    // cannot carry over; only the positive button sets it to 1.
                    continueChoice = 0;
                    int[] mediaCounts = (int[]) msg.obj;
                    // Parts are joined with "、" only between present ones; counts {2, 0, 1}
                    // produce the picture text, a separator, then the attachment text.
                    StringBuilder sb = new StringBuilder();
                    sb.append(getString(R.string.youJustHave));
                    if (mediaCounts[0] != 0) {
                        sb.append(getString(R.string.num_pic, mediaCounts[0]));
                    }

                    if (mediaCounts[1] != 0) {
                        if (mediaCounts[0] != 0) {
                            sb.append("、");
                        }
                        sb.append(getString(R.string.num_voice, mediaCounts[1]));
                    }

                    if (mediaCounts[2] != 0) {
                        if (mediaCounts[0] != 0 || mediaCounts[1] != 0) {
                            sb.append("、");
                        }
                        sb.append(getString(R.string.num_attachment, mediaCounts[2]));
                    }
                    sb.append(getString(R.string.youJustHave2));
                    ConfirmDialog dialog = new ConfirmDialog(SynService.this);
                    // A service has no activity window, so the dialog is shown as an overlay
                    // window type.
                    dialog.getWindow().setType(SystemUtils.overlayWindowType());
                    dialog.setTitle(R.string.notice);
                    dialog.setMessage(sb.toString());
                    dialog.setPositiveButton(R.string.syn_go_on, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            continueChoice = 1;
                        }
                    });
                    // The negative button has no listener and just dismisses; both buttons end in
                    // the dismiss listener, which reads `continueChoice`.
                    dialog.setNegativeButton(R.string.syn_later, null);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (continueChoice == 1) {
                                // The sync does network and database work, so it runs on a new
                                // thread instead of this handler's thread.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        performSync();
                                    }
                                }.start();
                            } else {
                                // Declining finishes the run with "2003", and the collected
                                // records stay unsent in the database for a later sync.
                                resultCode = "2003";
                                handler.sendEmptyMessage(MSG_FINISH);
                            }
                        }
                    });
                    dialog.show();
                    break;
                case MSG_RELOGIN_OK:
                    // Restarts without the dialog; `retryCount` keeps its value because
                    // `tryStartSync` is bypassed.
                    startOneSyncTask(false);
                    break;
                case MSG_RELOGIN_FAIL:
                    // Finishes the run with "2003" first, then asks the user to log in again.
                    resultCode = "2003";
                    handler.sendEmptyMessage(MSG_FINISH);
                    AccountHelper.showReloginDialog(SynService.this);
                    break;
                case MSG_SERVER_ERR:
                    CommonUtils.showToast(getApplicationContext(), getString(R.string.server_err));
                    break;

            }
            super.handleMessage(msg);
        }
    };

    // ==================== 同步请求 ====================


    /**
     * 发起一次同步请求
     *
     * @param fetcher      fetcher
     * @param isIncremental   false 为首次全量同步请求
     * @param startTx      起始事务ID
     * @param stopTx       结束事务ID
     * @param category     首次全量时传入笔记簿目录 JSON 数组
     * @param dataJson     待推送的同步数据 JSON
     * @return             解析后的同步结果列表
     */
    private SynTongBuListBean requestSyncList(SyncFetcher fetcher, boolean isIncremental, long startTx, long stopTx, JSONArray category, String dataJson) throws Exception {
        // Every request carries the account id, the key and the device session from
        // `SyncSettings`, together with the kinds of records the client accepts.
        SyncSettings syncSettings = SyncSettings.getInstance(context);
        Hashtable<String, String> params = new Hashtable<>();
        params.put("app_key", "YOUR_APP_KEY");
        params.put("uid", syncSettings.getSyncId());
        params.put("acctk", syncSettings.getSyncKey());
        params.put("up", "ANDROID");
        params.put("device", syncSettings.getSessionId());
        // The server flag is the inverse of `isIncremental`: "1" marks the first full request.
        params.put("full", isIncremental ? "0" : "1");
        params.put("category", category == null ? "" : category.toString());
        // A zero start transaction is sent as an empty string, which is how the first page of each
        // loop goes out.
        params.put("start_tx", startTx == 0 ? "" : startTx + "");
        params.put("stop_tx", stopTx + "");
        params.put("requires", "NOTE,EVENT,FESTIVAL,TODO,ALERT,REC");
        params.put("client", syncSettings.getAppInfo());
        // On the first full request `runSyncLoop` passes an empty string, so nothing is pushed
        // with it.
        params.put("data", dataJson);
        return fetcher.requestSync(params);
    }

    // ==================== 公共 API ====================


    /**
     * 数据变更通知入口，供其他模块在数据增删改后调用，触发一次增量同步。
     *
     * @param context 调用方上下文
     */
    public static void notifyDataChanged(Context context) {
        // Without both Wi-Fi and a login this returns silently and no sync is started.
        if (!(HttpManager.isWifi(context) && AccountLoginUtil.isLoggedIn(context))) {
            return;
        }
        CommonUtils.logInfo("数据改变-->我要同步..................................begin");
        Intent toStartService = new Intent(context, SynService.class);
        // The plain start reaches onStart, which runs `tryStartSync(false)` after a delay, so no
        // traffic dialog is shown.
        context.startService(toStartService);
    }

    /**
     * 数据变更通知（兼容旧版调用），内部转发给 {@link #notifyDataChanged(Context)}。
     *
     * @param context 调用方上下文
     * @param startId 未使用
     */
    @Deprecated
    public static void notifyDataChangedLegacy(Context context, int startId) {
        // `startId` is ignored; the call is the same as `notifyDataChanged(context)`.
        notifyDataChanged(context);
    }


    // ==================== 核心同步循环 ====================

    /**
     * 单次同步的核心循环：
     * <ol>
     *   <li>分页推送待上传数据，循环调用服务器直到返回数据不超过 5 条</li>
     *   <li>首次请求后重新收集待同步数据（collectPendingSync）</li>
     *   <li>推拉结果写入本地数据库，更新进度动画</li>
     * </ol>
     *
     * @param context              Context
     * @param isFullFirstSync      true=本次先拉取后推送（首次全量同步）
     */
    private void runSyncLoop(Context context, boolean isFullFirstSync) throws Exception {
        // Starts non-null so the first clear at the top of the loop has a list to act on.
        SynTongBuListBean result = new SynTongBuListBean();

        SyncSettings syncSettings = SyncSettings.getInstance(context);
        JSONArray category = null;
        boolean isIncremental = true;
        // The full pass adds a fixed 2000 progress units, which `startOneSyncTask`'s 1600 and the
        // 6400 spread over records bring to `progressMax`, 10000.
        if (isFullFirstSync) {
            isIncremental = false;
            category = SyncDataBuilder.getInstance(this).getNoteBookGroupsJson();
            progressRemaining += 400;
            progressRemaining += 1600;
        }
        // `stopTx` is the last saved sync time. `startTx` begins at 0 (sent empty) and then takes
        // each response's minimum transaction, so pages walk backwards from the newest.
        long startTx = 0, stopTx = syncSettings.getLastSyncTime();
        long maxSynTx = 0;
        SyncFetcher fetcher = new SyncFetcher(getApplicationContext());
        do {
            if (result != null) {
                result.list.clear();
            }

            JSONArray jsonArray = new JSONArray();
            int singleSynSize = 0;
            String data = "";
            // Takes up to 20 records from the head of the queue without removing them; they are
            // removed only after the response is stored, so a failure leaves them queued. For
            // example, 45 queued go out as 20, 20, 5 across pages that continue.
            if (isIncremental) {
                for (int i = 0; i < batchSize && singleSynSize < pendingJsons.size(); i++) {
                    jsonArray.put(pendingJsons.get(singleSynSize));
                    singleSynSize++;
                }
                data = jsonArray.toString();
            }
            // The first full request sends an empty data string, so it only pulls.
            result = requestSyncList(fetcher, isIncremental, startTx, stopTx, category, data);
            // After the full request the pending lists are rebuilt from the database (only when
            // notebook groups were sent). Every later page is incremental and sends no category.
            // The media counts from this rebuild are not read.
            if (!isIncremental) {
                if (category != null && category.length() != 0) {
                    pendingJsons.clear();
                    pendingResources.clear();
                    SyncDataBuilder.getInstance(this).collectPendingSync(pendingJsons, pendingResources);
                }
                isIncremental = true;
                category = null;
            }
            // Any code other than "1000" is kept in `resultCode` and thrown; `performSync`'s catch
            // leaves it unchanged, so `MSG_FINISH` sees it, and "1004" leads to re-login.
            if (!"1000".equals(result.resultCode)) {
                resultCode = result.resultCode;
                throw new Exception("sync Exception resultCode:" + resultCode);
            }
            // The full notebook list is applied in order: sync marks are reset, each category is
            // applied, and notebooks not marked by the list are cleared.
            if (result.categoryListFull != null) {
                CalendarDbManager dbManager = CalendarDbManager.getInstance(context);
                dbManager.resetNoteBookSync();
                for (SynCategoryBean categoryBean : result.categoryListFull) {
                    dbManager.applySyncCategory(categoryBean);
                }
                dbManager.clearUnsyncedNoteBooks();
                result.categoryListFull.clear();
                result.categoryListFull = null;
            }
            // Holds the largest transaction seen across all pages so far; `maxSynTx` is the value
            // from earlier pages.
            long theMaxSynTx = Math.max(result.getTheMaxSynTx(), maxSynTx);
            startTx = result.getTheMinSynTx();
            //数据库操作
            CalendarDbManager db = CalendarDbManager.getInstance(context);
            // Server records and error deletions are written in one transaction. If anything
            // throws, `endTransaction` runs without the success mark, and the exception leaves the
            // loop before the queue head is removed.
            try {
                db.beginTransaction();
                //处理服务器返回同步数据
                for (SynTongBuBean item : result.list) {
                    // Note uuids are gathered as a comma list for `stripMediaActions`: after "a"
                    // and "b" it holds "a,b".
                    if (!item.uuid.equals("") && item.type.equals("NOTE")) {
                        if (noteUuids == null) {
                            noteUuids = new StringBuffer();
                            noteUuids.append(item.uuid);
                        } else {
                            noteUuids.append("," + item.uuid);
                        }
                    }
                    db.applySyncEvent(item);
                }
                if (result.errorList != null) {
                    for (SynTongErrorBean error : result.errorList) {
                        // Only errors with code "40" and a non-empty id cause a local delete by
                        // server id; all others are dropped with the list.
                        if (error.errorCode.equals("40") && !error.id.equals("")) {
                            db.deleteEventsBySid(error.id);
                        }
                    }
                    result.errorList.clear();
                    result.errorList = null;
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw e;
            } finally {
                db.endTransaction();
            }
            // Drops exactly the records sent in this page, now that the response is committed.
            for (int i = 0; i < singleSynSize; i++) {
                pendingJsons.remove(0);
            }
            // Clears queued ticks so the post below starts a single chain.
            handler.removeMessages(MSG_TICK);
            // The ratio is computed once per run, on the first page. With 90 left plus 10
            // received, 20 queued and no media, 6400 / 120 ≈ 53.3 units per record.
            if (!progressInitialized) {
                progressInitialized = true;
                result.leftNum += result.list.size();
                float syncCount = result.leftNum + pendingJsons.size() + pendingResources.size() + pendingPicCount + pendingAttachmentCount + pendingVoiceCount;
                if (syncCount > 0) {
                    progressRatio = 6400 / syncCount;
                }
                handler.sendEmptyMessage(MSG_TICK);
            }
            // Uploads count the records sent. Downloads count only received items beyond that
            // number and never go negative: 20 sent and 25 received gives 5, while 20 sent and 15
            // received gives 0.
            uploadCount += jsonArray.length();
            downloadCount += (result.list.size() - jsonArray.length()) > 0 ? result.list.size() - jsonArray.length() : 0;
            resultCode = result.resultCode;
            // The compound assignment truncates the float to int; with ratio 53.3, 10 received
            // records add 533.
            progressRemaining += result.list.size() * progressRatio;
            handler.sendEmptyMessage(MSG_TICK);
            // A page with 5 or fewer records ends the loop whatever is still queued. The saved
            // sync time only moves forward, to the largest transaction seen.
            if (result.list.size() <= 5) {
                if (theMaxSynTx > stopTx) {
                    syncSettings.setLastSyncTime(theMaxSynTx);
                }
                break;
            }
            maxSynTx = theMaxSynTx;
        } while (true);
    }


    // ==================== 同步调度与任务启动 ====================

    /**
     * 尝试启动同步任务，执行网络/账号前置检查，不满足条件时通知客户端。
     *
     * @param showDialog true=检测到待上传媒体时弹出流量提示对话框
     */
    private void tryStartSync(boolean showDialog) {
        CommonUtils.logInfo("显示上传对话框:" + showDialog);
        // With no network the client gets code 1002 with "2001" and zero counts; the service is
        // not stopped here.
        if (!HttpManager.isNetworkConnected(context)) {
            if (replyMessenger != null) {
                Message finishMsg = Message.obtain(null, 1002, progressValue, progressMax);
                Bundle finishData = new Bundle();
                finishData.putInt("fail", 0);
                finishData.putInt("upload", 0);
                finishData.putInt("download", 0);
                finishData.putString("resultCode", "2001");//2001 网络问题
                finishMsg.setData(finishData);
                try {
                    replyMessenger.send(finishMsg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            CommonUtils.logInfo("同步没有网络");
            return;
        }

        // Not logged in: returns without telling the client.
        if (!AccountLoginUtil.isLoggedIn(context)) {
            return;
        }
        // An immediate progress report, so a client binding during a running sync sees the current
        // value.
        if (replyMessenger != null) {
            Message progressMsg = Message.obtain(null, 1001, progressValue, progressMax);
            try {
                replyMessenger.send(progressMsg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Only one run at a time; calls while syncing just get the report above. A fresh run
        // starts its re-login count from zero.
        if (!syncing) {
            retryCount = 0;
            startOneSyncTask(showDialog);
        }

    }

    // ==================== 媒体上传 ====================

    /**
     * 上传笔记附带的媒体资源（图片、语音、附件），将本地路径替换为服务器URL。
     *
     * @param imgUploader 上传器实例
     * @param record      目标笔记记录
     * @return true=全部上传成功，false=存在失败
     */
    private boolean uploadMedias(ImageUploader imgUploader, NoteTableDataBean record) {
        // Nothing to upload counts as success, and `record.data` is then not regenerated.
        if (record == null || record.recordData == null || record.recordData.medias == null) {
            return true;
        }
        boolean allSuccess = true;
        for (MediaItem media : record.recordData.medias) {
            // Empty paths and paths already starting with "http" are skipped, so media uploaded by
            // an earlier partial attempt is not sent again.
            if (media.path.equals("") || media.path.startsWith("http")) {
                continue;
            }
            JSONObject result = null;
            try {
                if (media.type == 1) {
                    result = imgUploader.uploadImage(media.path);
                } else if (media.type == 2) {
                    result = imgUploader.uploadImage(media.path);
                } else if (media.type == 3) {
                    result = imgUploader.uploadImage(media.path);
                }
                // A type outside 1–3 leaves result null; the call then throws, and the catch marks
                // the record failed.
                if (result.has("status") && result.getString("status").equals("1000")) {
                    String url = result.getString("url");
                    String media_id = result.getString("media_id");
                    if (record.lineType == 1) {
                        // Only the title's image tag gets the "!w320.jpg" suffix. media.path stores
                        // the plain URL.
                        record.title = replaceMediaTag(record.title, "file://" + media.path, url + (media.type == 1 ? "!w320.jpg" : ""), media_id, media.type);
                    }
                    // The media item is updated in place, so the `getDataStr` call below writes
                    // server URLs and ids into `record.data`.
                    media.media_id = media_id;
                    media.path = url;
                } else {
                    allSuccess = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                allSuccess = false;
            }
            //即使上传失败也会减少待上传计数
            if (media.type == 1) {
                pendingPicCount--;
            } else if (media.type == 2) {
                pendingVoiceCount--;
            } else if (media.type == 3) {
                pendingAttachmentCount--;
            }
            // Each attempted media adds one record's share of progress. A tick is posted only if
            // none is queued, so two chains do not run at once.
            progressRemaining += progressRatio;
            if (!handler.hasMessages(MSG_TICK)) {
                handler.sendEmptyMessage(MSG_TICK);
            }

        }
        record.data = record.recordData.getDataStr();
        return allSuccess;
    }

    // ==================== 前台服务 ====================

    /**
     * 以前台服务的方式启动。
     */
    private void startForegroundNotification() {
        // Any failure building or posting the notification is swallowed, so the sync still starts.
        try {
            int notificationId = 0;
            if (Build.VERSION.SDK_INT >= 26) {
                // Id 0 is used below API 26; 26 and later use 0x103.
                notificationId = 0x103;
            }
            // a channel and an icon, which a foreground notification needs from Android 8
            Notification notification = NotificationChannelHelper.createBuilder(this)
                    .setSmallIcon(android.R.drawable.stat_notify_sync).build();
            // Ongoing and no-clear keep the notification from being swiped away while the service
            // runs.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_NO_CLEAR;
            startForeground(notificationId, notification);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 适配 Android 26+ 前台服务的启动方式。
     *
     * @param context 调用方上下文
     */
    public static void startSyncService(Context context) {
        Intent intent = new Intent(context, SynService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 a service started this way must call `startForeground` soon after, which
            // onStart does through `startForegroundNotification`.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    // ==================== 同步任务执行 ====================

    /**
     * 初始化同步环境并启动后台线程执行同步任务。
     *
     * @param showDialog true=检测到待上传媒体时弹出流量提示对话框
     */
    private void startOneSyncTask(final boolean showDialog) {
        // Set before the thread starts, so `tryStartSync` calls that arrive meanwhile do not start
        // a second run.
        syncing = true;
        pendingJsons.clear();
        pendingResources.clear();
        pendingPicCount = 0;
        pendingVoiceCount = 0;
        pendingAttachmentCount = 0;
        noteUuids = null;
        // 重置进度
        progressMax = 10000;
        progressValue = 0;
        progressRemaining = 0;
        progressStep = 1;
        progressRatio = 1;
        uploadCount = 0;
        downloadCount = 0;

        CommonUtils.logInfo("同步startOneSynTask_step1");
        // 后台线程执行同步任务
        new Thread() {
            public void run() {
                Looper.prepare();
                // Fills both queues and returns media counts in the order picture, voice,
                // attachment; missing entries count as 0.
                int[] mediaCounts = SyncDataBuilder.getInstance(SynService.this).collectPendingSync(pendingJsons, pendingResources);
                pendingPicCount = mediaCounts.length > 0 ? mediaCounts[0] : 0;
                pendingVoiceCount = mediaCounts.length > 1 ? mediaCounts[1] : 0;
                pendingAttachmentCount = mediaCounts.length > 2 ? mediaCounts[2] : 0;
                // A fixed share of the progress total, matching the amounts added by the full pass
                // and by the records.
                progressRemaining += 1600;
                // The dialog is shown only when allowed, when records with media exist and when
                // there is no Wi-Fi. The thread then ends, and the dialog's dismiss either runs
                // `performSync` or finishes the run.
                if (showDialog && pendingResources.size() > 0 && !HttpManager.isWifi(context)) {
                    Message dialogMsg = new Message();
                    dialogMsg.what = MSG_SHOW_DIALOG;
                    dialogMsg.obj = mediaCounts;
                    handler.sendMessage(dialogMsg);
                    CommonUtils.logInfo("显示对话框！");
                    return;
                }
                CommonUtils.logInfo("startOneSynTask_step2");
                performSync();
            }
        }.start();
    }

    // ==================== 同步执行 ====================

    /**
     * 执行真正的三步同步流程：
     * <ol>
     *   <li>首次全量同步（推拉 + 分类同步）</li>
     *   <li>逐条上传含媒体的笔记，成功后组装data参数继续推送</li>
     *   <li>剥离临时媒体标记，完成回拨</li>
     * </ol>
     */
    private void performSync() {
        try {
            //数据库操作
            CalendarDbManager db = CalendarDbManager.getInstance(this);
            //首次同步，先要把数据全部下载，再上传
            runSyncLoop(this, true);
            if (pendingResources.size() > 0) {
                CommonUtils.logInfo("步骤2:上传资源" + pendingResources.size() + "条");
                ImageUploader imgUploader = new ImageUploader(context);
                int size = pendingResources.size();
                for (int i = 0; i < size; i++) {
                    EcalendarTableDataBean local = pendingResources.get(i);
                    NoteTableDataBean record = (NoteTableDataBean) local;
                    boolean isAllSuccess = uploadMedias(imgUploader, record);
                    // The database is written even after a partial failure, so URLs already
                    // uploaded are kept and those items are skipped next time.
                    if (record.lineType == 1) {
                        //记录上传后的媒体文件
                        db.updateEventTitleData(record.id + "", record.data, record.title);
                    } else {
                        db.updateEventData(record.id + "", record.data);
                    }
                    // After a full success the record's sync JSON is rebuilt with the new URLs and
                    // queued, and the record leaves `pendingResources`. Decrementing i and size
                    // keeps the loop on the next element: removing index 0 of 3 continues at index
                    // 0 of 2.
                    if (isAllSuccess) {//上传成功 重新生成同步数据
                        try {
                            JSONObject contentJson = SyncDataBuilder.getInstance(SynService.this).getContentJson(local.id);
                            if (null != contentJson) {
                                pendingJsons.add(contentJson);
                            }
                            pendingResources.remove(i);
                            i--;
                            size--;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
            // The second pass is incremental and adds no fixed progress; it runs only if something
            // is queued.
            if (pendingJsons.size() > 0) {
                //上传完资源 剩余数据继续同步
                runSyncLoop(this, false);
            }
            stripMediaActions(getApplicationContext());
            CommonUtils.saveSyncId(getApplication(), SyncSettings.getInstance(getApplicationContext()).getSyncId());
            // Forces completion: the tick sends `MSG_PROGRESS`, which sees the value at the
            // maximum and posts `MSG_FINISH`, covering any gap left by truncated progress.
            handler.removeMessages(MSG_TICK);
            progressValue = progressMax;
            progressRemaining = 0;
            handler.sendEmptyMessage(MSG_TICK);
        } catch (Exception e) {
            e.printStackTrace();
            // A server code set by `runSyncLoop` is kept; any other failure turns "1000" into
            // "2002".
            if (resultCode.equals("1000")) {
                resultCode = "2002";
            }
            stripMediaActions(getApplicationContext());
            // Finishes directly, because progress on a failed run may be short of the maximum.
            handler.sendEmptyMessage(MSG_FINISH);
        }
    }

    /**
     * 移除本次同步笔记媒体列表中的 action 字段。
     *
     * @param context 调用方上下文
     */
    private void stripMediaActions(Context context) {
        // Nothing to do when no note records were downloaded in this run.
        if (noteUuids == null) {
            return;
        }
        if (noteUuids.toString().equals("")) {
            return;
        }
        CalendarDbManager dbManager = CalendarDbManager.getInstance(context);
        // Queried with the comma list of uuids. Column 0 is the record id and column 1 the data
        // JSON.
        Cursor cursor = dbManager.queryEventDataById(noteUuids.toString());
        if (cursor != null && cursor.moveToFirst()) {
            do {
                try {
                    // Each row has "action" removed from every media entry and is written back;
                    // rows whose data fails to parse are skipped silently.
                    JSONObject dataJson = new JSONObject(cursor.getString(1));
                    JSONArray medias = dataJson.getJSONArray("medias");
                    int len = medias.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject media = medias.getJSONObject(i);
                        if (media.has("action")) {
                            media.remove("action");
                        }
                    }
                    dbManager.updateEventData(cursor.getInt(0) + "", dataJson.toString());
                } catch (Exception e) {
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    // ==================== Token过期 ====================

    /**
     * Token 过期后在子线程重新登录，成功后恢复同步任务。
     */
    private void relogin() {
        // Counted before the thread runs, so `MSG_FINISH` sees the attempt even though the result
        // arrives later.
        retryCount++;
        new Thread() {
            @Override
            public void run() {
                super.run();
                int result = AccountHelper.checkLoginStatus(getApplicationContext());
                CommonUtils.logInfo("relogin" + result);
                // 1000 resumes the sync; 1005 or -1 ends it. Any other code sends no message.
                if (result == 1000) { //成功
                    handler.sendEmptyMessage(MSG_RELOGIN_OK);
                } else if (result == 1005 || result == -1) {
                    handler.sendEmptyMessage(MSG_RELOGIN_FAIL);
                }
            }
        }.start();
    }


    // ==================== 媒体路径替换 ====================

    /**
     * 将HTML标签中的本地媒体路径替换为服务器上传后的URL。
     * <p>
     * 根据type识别图片/语音/文件标签，将src替换为服务器URL，并注入media_id属性。
     * </p>
     *
     * @param text     原始HTML文本
     * @param imgPath  需要替换的本地路径
     * @param newUrl   替换后的新url
     * @param media_id 服务器返回的media_id
     * @param type     媒体类型：1=图片，2=语音，3=文件
     * @return 替换后的HTML文本
     */
    public String replaceMediaTag(String text, String imgPath, String newUrl, String media_id, int type) {
        // Matches an opening tag whose src equals the path exactly, up to the first ">". The whole
        // match is replaced by a self-closing tag carrying the new URL and a media_id attribute.
        String reg = "<img\\ssrc=\"" + imgPath + "\".*?>";
        String regReplace = "<img src=\"" + newUrl + "\" media_id=\"" + media_id + "\"/>";
        if (type == 2) {//语音
            regReplace = "<source src=\"" + newUrl + "\" media_id=\"" + media_id + "\" type=\"video/mp3\"/>";
            reg = "<source\\ssrc=\"" + imgPath + "\".*?>";
        } else if (type == 1) {

        } else if (type == 3) {//文件
            regReplace = "<file src=\"" + newUrl + "\" media_id=\"" + media_id + "\"/>";
            reg = "<file\\ssrc=\"" + imgPath + "\".*?>";
        } else {
            // Any other type returns the text unchanged.
            return text;
        }
        text = text.replaceAll(reg, regReplace);
        return text;
    }


    //******************************************************************
    // IPC Service
    //******************************************************************

    private final Messenger messenger = new Messenger(handler);

    @Override
    public IBinder onBind(Intent intent) {
        // Clients talk to the handler through this binder: `MSG_BIND` with replyTo starts a sync
        // and receives reports, and `MSG_UNBIND` stops them.
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any handler message or start can run a sync that reads it.
        context = getApplicationContext();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Posted first, so that on API 26+ the start from `startForegroundService` is answered
        // before the sync begins.
        startForegroundNotification();
        // 延迟 500ms 后开始同步
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtils.logInfo("开始同步---hahahh--onStart");
                // Runs on the handler's thread; started syncs pass false, so media never triggers
                // the traffic dialog.
                tryStartSync(false);
            }
        }, 500L);
    }


}
