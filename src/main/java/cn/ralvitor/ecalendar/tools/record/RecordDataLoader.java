/*
 * Runs record queries on one background thread fed by a blocking queue, so UI code only enqueues
 * work and gets results back through DataCallback. enqueueLoad and enqueueRefresh wrap their
 * arguments in a LoadTask, and LoaderThread takes tasks in FIFO order and executes them. Every
 * callback fires on the loader thread, not on the caller's thread. Nothing runs until startLoader
 * is called, and stopLoader queues a StopTask that ends the thread once the tasks ahead of it are
 * done.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.content.Context;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;


import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class RecordDataLoader {

    public interface DataCallback {
        void onNextMonthLoaded(ArrayList<EcalendarTableDataBean> results);

        void onMonthLoaded(ArrayList<EcalendarTableDataBean> results);

        void onSearchResult(ArrayList<EcalendarTableDataBean> results);
    }

    private LoaderThread loaderThread;
    /**
     * Created once per loader and handed to every LoaderThread, so tasks queued while no thread
     * runs wait here and are processed after the next startLoader.
     */
    private LinkedBlockingQueue<Task> taskQueue;
    private Context context;
    private DataCallback callback;
    /**
     * Shared by all LoadTasks and read when a task executes, not when it is queued, so a task uses
     * the helper stored by the most recent enqueueLoad.
     */
    private MonthRecordLoader dataHelper;

    public RecordDataLoader(Context context, DataCallback callback) {
        this.context = context;
        taskQueue = new LinkedBlockingQueue<>();
        this.callback = callback;
    }

    public void startLoader() {
        // Each call builds a new thread on the same queue; the controller pairs it with stopLoader
        // through onResume and onPause.
        loaderThread = new LoaderThread(taskQueue, this);
        loaderThread.start();
    }

    public void enqueueRefresh(int id, int type) {
        // The two-argument constructor puts the task in search mode, so its result arrives through
        // onSearchResult.
        LoadTask task = new LoadTask(id, type);
        try {
            CommonUtils.log("refreshList····onContentChanged··········");
            taskQueue.put(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enqueueLoad(int year, int month, int categoryId, int viewType, String tag, MonthRecordLoader dataHelper) {
        this.dataHelper = dataHelper;

        // viewType 0 sends the result to onMonthLoaded; any other value routes it to
        // onNextMonthLoaded.
        LoadTask task = new LoadTask(year, month, categoryId, viewType);
        try {
            taskQueue.put(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopLoader() {
        // The stop request joins the queue behind pending tasks, so those still run before the
        // thread exits; if startLoader was never called, nothing is queued.
        if (loaderThread != null) loaderThread.sendStop();
    }

    private interface Task {
        void execute(RecordDataLoader loader);
    }

    @SuppressWarnings("InnerClassMayBeStatic")
    private class LoadTask implements Task {
        public int year;
        public int month;
        public int key;
        public int type;
        public int viewType;
        // a task either loads a month or searches records
        private final int modeLoad = 0;
        private final int modeSearch = 1;
        private int mode = modeLoad;

        private LoadTask(int year, int month, int categoryId, int viewType) {
            this.year = year;
            this.month = month;
            this.key = categoryId;
            this.viewType = viewType;
            mode = modeLoad;
        }

        private LoadTask(int categoryId, int cacheId) {
            key = categoryId;
            type = cacheId;
            mode = modeSearch;
        }

        @Override
        public void execute(RecordDataLoader loader) {
            // Both load branches run the same query with the same flags; only the callback that
            // receives the result differs.
            if (mode == modeLoad) {
                if (viewType == 0) {
                    ArrayList<EcalendarTableDataBean> resultData = dataHelper.queryMonthRecords(year, month, key, viewType, true, false);
                    if (callback != null) {
                        callback.onMonthLoaded(resultData);
                        return;
                    }
                } else {
                    ArrayList<EcalendarTableDataBean> resultData = dataHelper.queryMonthRecords(year, month, key, viewType, true, false);
                    if (callback != null) {
                        callback.onNextMonthLoaded(resultData);
                        return;
                    }
                }
            } else if (mode == modeSearch) {
                // In search mode key holds the category id and type holds the second constructor
                // argument.
                ArrayList<EcalendarTableDataBean> resultData = RecordLoader.getInstance(context).loadRecords(key, type);
                if (callback != null) {
                    callback.onSearchResult(resultData);
                }
            }

        }
    }

    /**
     * Marker only: LoaderThread checks for it before executing, so its empty execute is never
     * reached.
     */
    private static class StopTask implements Task {
        @Override
        public void execute(RecordDataLoader loader) {
        }
    }

    private static class LoaderThread extends Thread {
        LinkedBlockingQueue<Task> taskQueue;
        RecordDataLoader owner;

        public LoaderThread(LinkedBlockingQueue<Task> taskQueue, RecordDataLoader owner) {
            this.owner = owner;
            this.taskQueue = taskQueue;
        }

        public void sendStop() {
            try {
                CommonUtils.logInfo("往队列塞消息····结束线程消息··········");
                taskQueue.put(new StopTask());
            } catch (InterruptedException | NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            CommonUtils.logInfo("DataLoader working...");

            while (true) {
                try {
                    CommonUtils.log("---refreshList---runLoaderThread");
                    // take blocks until a task arrives, so an idle thread waits here; an interrupt
                    // is printed and the loop goes back to waiting.
                    Task task = taskQueue.take();

                    if (task instanceof LoadTask) {
                        CommonUtils.logInfo("取消息，LoadUGC");
                    }
                    if (task instanceof StopTask) {
                        CommonUtils.logInfo("DataLoader stop working");
                        return;
                    }
                    task.execute(owner);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
