/*
 * Runs a queue of downloads as an Android service, with one worker thread per task and one
 * notification per task. The enqueue helpers add a task to the static TaskQueue and start the
 * service. processTasks starts a DownloadThread for each waiting task while TaskQueue.freeSlots is
 * above zero. Each thread reports back through the DownloadCallback, and the callback posts a
 * message to the main handler. The handler's arg1 code picks what happens next: 80 stops the
 * service, 81 is a progress tick, 82 handles a finished download, 83 a stopped one, 84 a failed
 * one, and 90 shows the dialog for a tapped notification. A PollHandler repeats the 81 tick while
 * any task is still downloading or unpacking. When the last task leaves the queue, processTasks
 * stops the service.
 */
package jallalor.mobi.market.download;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.util.SystemUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.push.NotificationChannelHelper;
import cn.ralvitor.ecalendar.update.UpdateManager;
import cn.ralvitor.ecalendar.update.UpdatePrefs;
import cn.weather.cool.R;

import java.io.File;

public class DownloadMarketService extends Service {
    private PollHandler pollHandler;
    /**
     * Index and title of the task processTasks is currently looking at.
     */
    public int currentIndex = 0;
    public String currentTitle = "";
    /**
     * True while a progress tick is pending. It is set false when a tick finds nothing in
     * progress, and processTasks reads it to decide whether to schedule a new tick.
     */
    private boolean pollingActive = false;
    private boolean stopRequested = false;
    private DownloadReceiver receiver;
    /**
     * Broadcast actions for tapping and swiping away a task notification. onCreate registers
     * DownloadReceiver for both, and updateNotification puts them into each notification's
     * PendingIntents.
     */
    private final String clickAction = "jallalor.mobo.download.notificationclick";
    private final String clearAction = "jallalor.mobo.download.notificationclear";
    private static TaskListener taskListener;
    private static CompleteListener completeListener;
    /**
     * Called on the DownloadThread, not the main thread. Each result is packed into a Message for
     * the main handler, and processTasks then runs again so the slot the thread freed can start
     * the next waiting task.
     */
    private DownloadCallback callback = new DownloadCallback() {
        public void onStarted(String url) {
        }
        // arg1 83 carries both the task id and the URL, because the task may already be gone from
        // the queue when the handler reads it.
        public void onStopped(int taskId, String url) {
            Message msg = new Message();
            msg.arg1 = 83;
            Bundle b = new Bundle();
            b.putInt("taskId", taskId);
            b.putString("netUrl", url);
            msg.setData(b);
            handler.sendMessage(msg);
            processTasks(DownloadMarketService.this);
        }
        public void onFinished(String path, String url) {
            Message msg = new Message();
            msg.arg1 = 82;
            Bundle b = new Bundle();
            b.putString("netUrl", url);
            b.putString("localPath", path);
            msg.setData(b);
            handler.sendMessage(msg);
            processTasks(DownloadMarketService.this);
        }
        public void onUnzipStarted(String url) {
        }
        // arg1 84 leaves the task in the queue. Its status has already been set to 404 by the
        // thread, so the notification can show the failure and offer a retry.
        public void onFailed(String url) {
            Message msg = new Message();
            msg.arg1 = 84;
            Bundle b = new Bundle();
            b.putString("netUrl", url);
            msg.setData(b);
            handler.sendMessage(msg);
            processTasks(DownloadMarketService.this);
        }
    };
    /**
     * Runs on the main thread and dispatches on msg.arg1. Notifications, dialogs, listener calls
     * and installer launches all happen here, never on a download thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                // A notification was tapped, and msg.obj holds the task URL. A task with status
                // 404 gets a retry dialog, and any other status gets a stop dialog. The window is
                // given an overlay type because a service has no activity to attach the dialog to.
                case 90:
                    String netUrl = (String) msg.obj;
                    final DownloadTask task = TaskQueue.getTask(netUrl);
                    final AlertDialog ad = new AlertDialog.Builder(DownloadMarketService.this).create();
                    ad.getWindow().setType(SystemUtils.overlayWindowType());
                    ad.setTitle("提示");
                    String content = "";
                    if (task.status != 404) {
                        content = "是否停止下载?";
                    } else {
                        content = "是否重新下载?";
                    }
                    ad.setMessage(content);
                    String okText = "";
                    if (task.status != 404) {
                        okText = "停止下载";
                    } else {
                        okText = "重新下载";
                    }
                    ad.setButton(okText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stopping removes the task from the queue. The running thread sees
                            // this through TaskQueue.setDownloadedBytes returning false and
                            // reports onStopped.
                            if (task.status != 404) {
                                TaskQueue.removeTask(task.netUrl);
                                cancelNotification(task.id);
                            } else {
                                // A retry removes the failed task and enqueues a fresh one, with a
                                // new id and status 0, from the stored fields. Type 1 goes back
                                // through enqueueZipTask with the title, unzip settings and
                                // extraData. Type 2 goes through enqueueSizedTask with its version
                                // data.
                                TaskQueue.removeTask(task.netUrl);
    							cancelNotification(task.id);
                                if (task.type == 1) {
                                	DownloadMarketService.enqueueZipTask(DownloadMarketService.this, task.title, task.unzipEnabled, task.unzipDir, task.netUrl, task.extraData);
                                } else if (task.type == 2) {
                                	DownloadMarketService.enqueueSizedTask(DownloadMarketService.this, task.versionCode, task.versionName, task.title, task.netUrl);
                                }
                            }
                        }
                    });
                    ad.setButton2("取消", new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel does nothing to a running download. On a failed task it
                            // dismisses the failure for good.
                            if (task.status == 404) {
                                TaskQueue.removeTask(task.netUrl);
                                cancelNotification(task.id);
                            }
                        }
                    });
                    Window win = ad.getWindow();
                    WindowManager.LayoutParams params = win.getAttributes();
                    Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    // In portrait the dialog takes the full width, and in landscape half of it.
                    // For example, 1080x1920 gives 1080 pixels and 1920x1080 gives 960.
                    if (d.getHeight() > d.getWidth()) {
                        params.width = (int) (d.getWidth() * 1);
                    } else {
                        params.width = (int) (d.getWidth() * 0.5);
                    }
                    win.setAttributes(params);
                    ad.show();
                    break;
                case 80:
                    DownloadMarketService.this.stopSelf();
                    break;
                // A progress tick. A task counts as active if it is downloading (1) or unzipping
                // (3), or if it is the only task and still waiting (0). In that last case
                // processTasks is retried so the task can start. The next tick is two seconds out,
                // and polling stops once no task is active.
                case 81:
                    boolean hasPolling = false;
                    for (DownloadTask tmpTask : TaskQueue.tasks) {
                        if ((TaskQueue.tasks.size() == 1 && tmpTask.status == 0) || tmpTask.status == 1 || tmpTask.status == 3) {
                            hasPolling = true;
                            updateNotification(tmpTask);
                            if (TaskQueue.tasks.size() == 1 && tmpTask.status == 0) {
                                processTasks(DownloadMarketService.this);
                            }
                        }
                    }
                    if (hasPolling) {
                        pollHandler.schedule(2000);
                    } else {
                        pollingActive = false;
                    }
                    break;
                // A download finished. The task is looked up before it is removed, so its
                // checksum, install and version fields are still available for the APK handling
                // below.
                case 82:
                    Bundle b = msg.getData();
                    String url = b.getString("netUrl");
                    DownloadTask t = TaskQueue.getTask(url);
                    cancelNotification(t.id);
                    TaskQueue.removeTask(url);
                    String localPath = b.getString("localPath");
                    if (taskListener != null) {
                        taskListener.onFinished(localPath, url);
                    }
                    if (!TextUtils.isEmpty(localPath) && localPath.toLowerCase().endsWith(".apk")) {
                        // A checksum check fails only when checking is on and a checksum was
                        // given. The bad file is then deleted, and the user sees a toast unless
                        // the install is silent.
                        if (t.verifyChecksum && !TextUtils.isEmpty(t.checksum) && !CommonUtils.verifyChecksum(localPath, t.checksum)) {
                            if (!t.silentInstall) {
                                CommonUtils.showToast(DownloadMarketService.this, DownloadMarketService.this.getResources().getString(R.string.apk_error));
                            }
                            new File(localPath).delete();
                        } else if (!t.silentInstall) {
                            // From Android 8 the app needs permission to install packages. Without
                            // it the user is sent to the settings screen, and the installer is not
                            // launched.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !DownloadMarketService.this.getPackageManager().canRequestPackageInstalls()) {
                                SystemUtils.openUnknownSourcesSettings(getApplicationContext());
                            } else {
                            // The installer receives a FileProvider content URI in place of a file
                            // path, plus NEW_TASK because it is started from a service.
                            Uri uri = FileProvider.getUriForFile(DownloadMarketService.this.getApplicationContext(), "cn.ralvitor.ecalendar.longshi.fileProvider", new File(localPath));

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setDataAndType(
                                    uri,
                                    "application/vnd.android.package-archive");
                            try {
                                startActivity(intent);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            }
                        } else {
                            // A silent download is not installed here. Its path and version are
                            // stored in UpdatePrefs for later use.
                            UpdatePrefs prefs = UpdatePrefs.getInstance(DownloadMarketService.this);
                            prefs.setDownApkPath(localPath);
                            prefs.setDownApkVersionCode(t.apkVersionCode);
                            prefs.setDownApkVersionName(t.apkVersionName);
                        }
                        // Only a file that parses as an APK gets a DownloadDatabase record with
                        // its package name and the task's version data.
                        PackageInfo info = getPackageManager().getPackageArchiveInfo(localPath, PackageManager.GET_ACTIVITIES);
                        if (info != null) {
                            DownloadDatabase.getInstance(DownloadMarketService.this).addRecord(url, info.packageName, t.versionCode,
                                    t.versionName, System.currentTimeMillis(), 0L);
                        }
                    }
                    if (completeListener != null) {
                        completeListener.onDownloadFinished(t.netUrl, t.extraData, t.unzippedPath);
                    }
                    break;
                // A stop reported by a thread. The task may already have been removed, for example
                // by the stop dialog, so a missing task gives empty extraData and unzippedPath.
                case 83:
                    Bundle stopData = msg.getData();
                    String stoppedUrl = stopData.getString("netUrl");
                    int taskId = stopData.getInt("taskId");
                    DownloadTask stoppedTask = TaskQueue.getTask(stoppedUrl);
                    TaskQueue.removeTask(stoppedUrl);
                    cancelNotification(taskId);
                    if (completeListener != null) {
                        completeListener.onDownloadRemoved(stoppedUrl, stoppedTask == null ? "" : stoppedTask.extraData, stoppedTask == null ? "" : stoppedTask.unzippedPath);
                    }
                    if (taskListener != null) {
                        taskListener.onCancelled(stoppedUrl);
                    }
                    break;
                case 84:
                    Bundle failData = msg.getData();
                    String failedUrl = failData.getString("netUrl");
                    DownloadTask failedTask = TaskQueue.getTask(failedUrl);
                    // The notification is refreshed so it shows the failure text. The task stays
                    // queued until the user retries or dismisses it.
                    updateNotification(failedTask);
                    if (taskListener != null) {
                        taskListener.onError(failedUrl);
                    }
                    break;
            }
        }
    };

    public static void setTaskListener(TaskListener listener) {
        taskListener = listener;
    }

    public static void setCompleteListener(CompleteListener listener) {
        completeListener = listener;
    }

    private void cancelNotification(int id) {
        NotificationManager nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    /**
     * Enqueues a type 2 task that never unzips, then starts the service, which picks the task up
     * in onStart.
     */
    public static void enqueueSizedTask(Context context, long versionCode, String versionName,
                                        String title, String url) {
        DownloadTask task = new DownloadTask();
        task.type = 2;
        task.id = TaskQueue.nextTaskId();
        task.title = title;
        task.netUrl = url;
        task.unzipEnabled = false;
        task.unzipDir = "";
        task.extraData = "";
        task.versionCode = versionCode;
        task.versionName = versionName;
        TaskQueue.addTask(task);
        startDownloadService(context);
    }

    /**
     * Enqueues a type 1 APK task. Message 82 later reads its checksum, silent-install flag and
     * version fields.
     */
    public static void enqueueApkTask(Context context, String title, String url, boolean verifyChecksum, String checksum, boolean silentInstall,
                                      int apkVersionCode, String apkVersionName) {
        DownloadTask task = new DownloadTask();
        task.type = 1;
        task.id = TaskQueue.nextTaskId();
        task.title = title;
        task.netUrl = url;
        task.verifyChecksum = verifyChecksum;
        task.checksum = checksum;
        task.silentInstall = silentInstall;
        task.apkVersionCode = apkVersionCode;
        task.apkVersionName = apkVersionName;
        TaskQueue.addTask(task);
        startDownloadService(context);
    }

    /**
     * Enqueues a type 1 task that can be unzipped into unzipDir after download. extraData comes
     * back through CompleteListener.
     */
    public static void enqueueZipTask(Context context, String title, boolean unzipEnabled, String unzipDir,
                                      String url, String extraData) {
        DownloadTask task = new DownloadTask();
        task.type = 1;
        task.id = TaskQueue.nextTaskId();
        task.title = title;
        task.netUrl = url;
        task.unzipEnabled = unzipEnabled;
        task.unzipDir = unzipDir;
        task.extraData = extraData;
        TaskQueue.addTask(task);
        startDownloadService(context);
    }

    /**
     * Tells the TaskListener first, so silent tasks still report progress even though they get no
     * notification.
     */
    private void updateNotification(DownloadTask task) {
        if (taskListener != null) {
            taskListener.onTaskChanged(task);
        }
        if (task.silentInstall) {
            return;
        }
        NotificationManager nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // The notification is built once per task and reused after that. Both PendingIntents use
        // task.id as their request code, so each task keeps its own click intent carrying its own
        // URL.
        if (task.notification == null) {

            task.notification = NotificationChannelHelper.createBuilder(this).build();
            task.notification.icon = android.R.drawable.stat_sys_download;
            task.notification.tickerText = "开始下载";
            Intent clickIntent = new Intent(clickAction);
            clickIntent.putExtra("netUrl", task.netUrl);
            task.notification.contentIntent = PendingIntent.getBroadcast(this, task.id, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent clearIntent = new Intent(clearAction);
            task.notification.deleteIntent = PendingIntent.getBroadcast(this, task.id, clearIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            task.notification.contentView = new RemoteViews(getPackageName(), R.layout.market_notification_layout);

        }
        task.notification.contentView.setProgressBar(R.id.progressbar_notification, task.totalBytes, task.downloadedBytes, false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.notification.contentView.setTextColor(R.id.tv_notification_appName, getResources().getColor(R.color.black));
            task.notification.contentView.setTextColor(R.id.tv_notification_progressValue, getResources().getColor(R.color.black));
        }
        // The status picks the label: 0 waiting, 1 and 2 the plain title, 3 unzipping, 404 failed.
        if (task.status == 0) {
            task.notification.contentView.setTextViewText(R.id.tv_notification_appName, task.title + "等待下载...");
        } else if (task.status == 1) {
            task.notification.contentView.setTextViewText(R.id.tv_notification_appName, task.title);
        } else if (task.status == 2) {
            task.notification.contentView.setTextViewText(R.id.tv_notification_appName, task.title);
        } else if (task.status == 3) {
            task.notification.contentView.setTextViewText(R.id.tv_notification_appName, "正在解压...");
        } else if (task.status == 404) {
            task.notification.contentView.setTextViewText(R.id.tv_notification_appName, task.title + "下载失败");
        }
        // The percentage uses long math and integer division. For example, 512 of 2048 bytes gives
        // 51200 / 2048 = 25%.
        task.notification.contentView.setTextViewText(R.id.tv_notification_progressValue, ((task.downloadedBytes * 100L) / task.totalBytes) + "%");
        nm.notify(task.id, task.notification);
    }

    /**
     * From Android 8 the service must be started as a foreground service, and promoteToForeground
     * in onStart then calls startForeground.
     */
    public static void startDownloadService(Context context) {
        Intent intent = new Intent(context, DownloadMarketService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Uses notification id 0 below Android 8 and 259 from Android 8. Any failure is logged and
     * ignored, so the downloads still run.
     */
    private void promoteToForeground() {
        try {
            int id = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                id = 259;
            }
            // a channel and an icon, which a foreground notification needs from Android 8
            Notification n = NotificationChannelHelper.createBuilder(this)
                    .setSmallIcon(android.R.drawable.stat_sys_download).build();
            n.flags |= Notification.FLAG_NO_CLEAR;
            n.flags |= Notification.FLAG_ONGOING_EVENT;
            startForeground(id, n);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the whole queue on each call. It is called from onStart, from progress ticks and from
     * download threads through the callback. A task starts only if it is waiting, has fewer bytes
     * downloaded than its total, and a free slot exists.
     */
    public void processTasks(Context context) {
        for (currentIndex = 0; currentIndex < TaskQueue.tasks.size(); currentIndex++) {
            DownloadTask task = TaskQueue.tasks.get(currentIndex);
            currentTitle = task.title;
            // waitingNotified makes sure a waiting task posts its notification only once, however
            // often processTasks runs.
            if (task.status == 0) {
                if (!task.waitingNotified) {
                    task.waitingNotified = true;
                    updateNotification(task);
                }
            }
            if (task.downloadedBytes < task.totalBytes) {
                if (TaskQueue.tasks.get(currentIndex).status == 0 && TaskQueue.freeSlots > 0) {
                    if (!pollingActive) {
                        pollHandler.schedule(1000);
                    }
                    String path = "";
                    // A silent install empties the APK directory before reusing it. Other
                    // downloads go to external storage's download folder, or to the download cache
                    // directory when external storage is not mounted. Both paths end in a slash
                    // because the thread appends the file name directly.
                    if (task.silentInstall) {
                        UpdateManager.deleteRecursively(new File(AppConstants.apksDir));
                        path = AppConstants.apksDir;
                    } else {
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            path = Environment.getExternalStorageDirectory().getPath() + "/download/";
                        } else {
                            path = Environment.getDownloadCacheDirectory().getPath() + "/";
                        }
                    }
                    DownloadThread dt = new DownloadThread(context, task.id, task.unzipEnabled, task.unzipDir, task.netUrl, callback, path);
                    // The slot is taken before the thread starts. The thread gives it back when it
                    // finishes, stops or fails.
                    TaskQueue.freeSlots -= 1;
                    dt.start();
                }
            }
        }
        if (stopRequested) {
            Message msg = new Message();
            msg.arg1 = 80;
            handler.sendMessage(msg);
        } else {
            // The service stops only when every slot is free and the queue is empty, meaning no
            // thread is running and no failed task is still waiting to be dismissed.
            if (TaskQueue.freeSlots == TaskQueue.totalSlots && TaskQueue.tasks.size() == 0) {
                Message msg = new Message();
                msg.arg1 = 80;
                handler.sendMessage(msg);
                CommonUtils.log("DownloadMarketService",">>>> STOP >>>>>>>>");
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.pollHandler = new PollHandler();
        this.pollHandler.schedule(1000);
        this.pollingActive = true;
        receiver = new DownloadReceiver();
        IntentFilter clickFilter = new IntentFilter(clickAction);
        this.registerReceiver(receiver, clickFilter);
        IntentFilter clearFilter = new IntentFilter(clearAction);
        this.registerReceiver(receiver, clearFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            this.unregisterReceiver(receiver);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Each startService call runs here, so new tasks from the enqueue helpers are picked up at
        // once.
        this.processTasks(this);
        super.onStart(intent, startId);
        promoteToForeground();
    }


    /**
     * Delays the progress tick and forwards it to the main handler as arg1 81.
     */
    class PollHandler extends Handler {
        public void schedule(long millis) {
            // Removes any pending tick first, so at most one tick is ever waiting.
            this.removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), millis);
        }

        public void handleMessage(Message msg) {
            Message mg = new Message();
            mg.arg1 = 81;
            handler.sendMessage(mg);
        }
    }

    class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A tap forwards the URL to the handler, which shows the stop or retry dialog on the
            // main thread.
            if (intent.getAction().equals(clickAction)) {
                String netUrl = intent.getStringExtra("netUrl");
                Message mg = new Message();
                mg.arg1 = 90;
                mg.obj = netUrl;
                handler.sendMessage(mg);
            } else if (clearAction.equals(intent.getAction())) {
                // Swiping away a notification removes every failed task. The loop runs backwards
                // so a removal does not shift the tasks still to be visited.
                for (int i = TaskQueue.tasks.size() - 1; i >= 0; i--) {
                    DownloadTask t = TaskQueue.tasks.get(i);
                    if (t.status == 404) {
                        TaskQueue.removeTask(t.netUrl);
                        cancelNotification(t.id);
                    }
                }
                // The remaining tasks get their notifications reposted, since a swiped-away
                // running task would otherwise lose its progress display.
                for (int i = 0; i < TaskQueue.tasks.size(); i++) {
                    DownloadTask t = TaskQueue.tasks.get(i);
                    updateNotification(t);
                }
                // Empty strings tell the listener that tasks were removed in bulk, without naming
                // one.
                if (completeListener != null) {
                    completeListener.onDownloadRemoved("", "", "");
                }
            }
        }
    }

    public interface DownloadCallback {

        void onStarted(String url);

        void onStopped(int taskId, String url);

        void onFinished(String localPath, String url);

        void onUnzipStarted(String url);

        void onFailed(String url);
    }

    public interface TaskListener {

        void onTaskChanged(DownloadTask task);

        void onCancelled(String url);

        void onFinished(String localPath, String url);

        void onError(String url);
    }

    public interface CompleteListener {

        void onDownloadFinished(String url, String extraData, String unzippedPath);

        void onDownloadRemoved(String url, String extraData, String unzippedPath);
    }
}
