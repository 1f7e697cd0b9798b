/*
 * Downloads one URL into a directory on its own thread, and can unpack a zip afterwards. Status,
 * total bytes and progress go into TaskQueue, keyed by the task URL. Each write to TaskQueue
 * doubles as a check that the task is still queued. On every exit path the thread gives back its
 * TaskQueue slot, capped at totalSlots, before telling the DownloadCallback that it stopped,
 * failed or finished.
 */
package jallalor.mobi.market.download;

import android.content.Context;


import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Download thread to handle single download task
 *
 */
public class DownloadThread extends Thread {
    private Context context;
    private int taskId = 0;
    private String saveDir = "";
    private String url = "";
    private boolean unzipEnabled = false;
    private String unzipDir = "";
    private DownloadMarketService.DownloadCallback callback = null;

    public DownloadThread(Context context, int id, boolean unzipEnabled, String unzipDir,
                          String url, DownloadMarketService.DownloadCallback callback, String path) {
        this.context = context;
        this.taskId = id;
        this.unzipEnabled = unzipEnabled;
        this.unzipDir = unzipDir;
        this.url = url;
        this.saveDir = path;
        this.callback = callback;
    }

    public void run() {
        // Status 1 means downloading.
        TaskQueue.setStatus(this.url, 1);
        HttpURLConnection conn = null;
        InputStream is = null;
        PushbackInputStream inStream = null;
        BufferedOutputStream bos = null;
        try {
            conn = (HttpURLConnection) new URL(this.url)
                    .openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            // Asking for no compression keeps the content length equal to the bytes read.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.connect();
            // Reading the response code makes the request happen, so getURL gives the address
            // after any redirects.
            conn.getResponseCode();
            String finalUrl = conn.getURL().toString();
            int fileLength = conn.getContentLength();
            // If TaskQueue refuses the total, the task is treated as stopped: the connection
            // closes, the slot comes back and onStopped is called.
            if (!TaskQueue.setTotalBytes(this.url, fileLength)) {
                conn.disconnect();
                if (TaskQueue.freeSlots < TaskQueue.totalSlots) {
                    TaskQueue.freeSlots++;
                }
                if (callback != null) {
                    callback.onStopped(this.taskId, this.url);
                }
                return;
            }
            is = conn.getInputStream();
            inStream = new PushbackInputStream(
                    new BufferedInputStream(is, 256));
            File dir = new File(saveDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (finalUrl.contains("?")) {
                finalUrl = finalUrl.substring(0, finalUrl.indexOf("?"));
            }
            // The file name is the last path segment of the final URL with the query removed. For
            // example, ".../a/b.apk?x=1" gives "b.apk".
            String fileName = finalUrl.substring(finalUrl.lastIndexOf("/") + 1);
            String filePath = saveDir + fileName;
            File file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Write to local buffer
            bos = new BufferedOutputStream(
                    new FileOutputStream(file), 256);
            byte[] data = new byte[128];
            int total = 0;
            int nRead = 0;
            if (callback != null) {
                callback.onStarted(this.url);
            }
            while ((nRead = inStream.read(data)) != -1) {
                bos.write(data, 0, nRead);
                total += nRead;
                // Progress is reported after every chunk of up to 128 bytes. A false return means
                // the task left the queue, so the streams close and onStopped is called with the
                // partial file left on disk.
                if (!TaskQueue.setDownloadedBytes(this.url, total)) {
                    // Stop current task
                    inStream.close();
                    is.close();
                    conn.disconnect();
                    bos.close();
                    if (TaskQueue.freeSlots < TaskQueue.totalSlots) {
                        TaskQueue.freeSlots++;
                    }
                    if (callback != null) {
                        callback.onStopped(this.taskId, this.url);
                    }
                    return;
                }
            }
            inStream.close();
            is.close();
            conn.disconnect();
            bos.close();
            // Unpacks only when the name ends in .zip, unzipping is enabled and a target directory
            // is set. The status shows 3 while unpacking, and the result path goes to TaskQueue.
            if (fileName.toLowerCase().endsWith(".zip") && this.unzipEnabled
                    && !this.unzipDir.equals("")) {
                TaskQueue.setStatus(this.url, 3);
                if (callback != null) {
                    callback.onUnzipStarted(this.url);
                }
                String unzippedPath = ZipUtil.unzip(file.getAbsolutePath(),
                        this.unzipDir);
                TaskQueue.setLocalPath(this.url, unzippedPath);
            }
            // The slot is returned before status 2 and onFinished, so the processTasks call that
            // the callback triggers can use it.
            if (TaskQueue.freeSlots < TaskQueue.totalSlots) {
                TaskQueue.freeSlots++;
            }
            TaskQueue.setStatus(this.url, 2);
            if (callback != null) {
                callback.onFinished(file.getAbsolutePath(), this.url);
            }
        } catch (MalformedURLException e) {
            // Any error, including a bad URL, closes what is open, returns the slot and marks the
            // task 404, which the service shows as a failure with a retry offer.
            releaseQuietly(conn, bos, inStream, is);
            if (TaskQueue.freeSlots < TaskQueue.totalSlots) {
                TaskQueue.freeSlots++;
            }
            TaskQueue.setStatus(this.url, 404);
            if (callback != null) {
                callback.onFailed(this.url);
            }
            e.printStackTrace();
        } catch (Exception e) {
            releaseQuietly(conn, bos, inStream, is);
            if (TaskQueue.freeSlots < TaskQueue.totalSlots) {
                TaskQueue.freeSlots++;
            }
            TaskQueue.setStatus(this.url, 404);
            if (callback != null) {
                callback.onFailed(this.url);
            }
            e.printStackTrace();
        }
    }

    /**
     * Closes each stream that is not null, ignores errors while closing, then disconnects.
     */
    private static void releaseQuietly(HttpURLConnection conn, Closeable... streams) {
        for (Closeable c : streams) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception ignored) {
                }
            }
        }
        if (conn != null) {
            conn.disconnect();
        }
    }
}
