package jallalor.mobi.market.download;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The download tasks of DownloadMarketService, shared with its DownloadThreads. A task is found by
 * its net url; a task that was removed makes setTotalBytes and setDownloadedBytes answer false,
 * which tells the thread to stop.
 */
public class TaskQueue {
    public static final int totalSlots = 3;
    public static int freeSlots = totalSlots;
    public static final List<DownloadTask> tasks = new CopyOnWriteArrayList<DownloadTask>();
    private static int lastTaskId = 2000;

    /** Adds the task unless one with the same url is queued already. */
    public static synchronized void addTask(DownloadTask task) {
        if (getTask(task.netUrl) == null) {
            tasks.add(task);
        }
    }

    public static synchronized void removeTask(String url) {
        DownloadTask task = getTask(url);
        if (task != null) {
            tasks.remove(task);
        }
    }

    public static DownloadTask getTask(String url) {
        for (DownloadTask task : tasks) {
            if (task.netUrl != null && task.netUrl.equals(url)) {
                return task;
            }
        }
        return null;
    }

    /** A new notification id for a task. */
    public static synchronized int nextTaskId() {
        return ++lastTaskId;
    }

    public static void setStatus(String url, int status) {
        DownloadTask task = getTask(url);
        if (task != null) {
            task.status = status;
        }
    }

    /** Stores the length; a length the server did not send counts as 1. False when the task is gone. */
    public static boolean setTotalBytes(String url, int totalBytes) {
        DownloadTask task = getTask(url);
        if (task == null) {
            return false;
        }
        task.totalBytes = totalBytes > 0 ? totalBytes : 1;
        return true;
    }

    /** False when the task was removed (stopped by the user). */
    public static boolean setDownloadedBytes(String url, int downloadedBytes) {
        DownloadTask task = getTask(url);
        if (task == null) {
            return false;
        }
        task.downloadedBytes = downloadedBytes;
        if (task.totalBytes < downloadedBytes) {
            task.totalBytes = downloadedBytes;
        }
        return true;
    }

    /** The unpacked place of a zip task, handed to the CompleteListener as unzippedPath. */
    public static void setLocalPath(String url, String path) {
        DownloadTask task = getTask(url);
        if (task != null) {
            task.unzippedPath = path;
        }
    }
}
