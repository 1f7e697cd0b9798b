/*
 * Downloads images from network URLs into the app's record directory and copies or renames local
 * files, naming each file after the last path segment of a URL. loadImage turns the URL into a
 * file name and returns an existing copy right away. For a local path it looks up the matching
 * network copy in the database. For any other URL it starts a background download, and the result
 * reaches the listener through a Handler. The shared downloadingUrls list holds each URL while its
 * download thread runs.
 */
package cn.ralvitor.ecalendar.manager;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConstants;


import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;

public class FileDownloader {
    /**
     * URLs whose download thread is running. Each thread adds its URL on entry and removes it at
     * the end, and both steps lock on the list itself.
     */
    public static ArrayList<String> downloadingUrls = new ArrayList<String>();

    /**
     * Reads the stream to its end with the platform default charset and returns all lines joined
     * with their line breaks removed. On an IOException it returns whatever was read before the
     * error, and the stream is closed in every case.
     */
    public static String readStream(InputStream is) {
        InputStreamReader isr;
        BufferedReader br = null;
        String result = "";

        try {
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                result += line;
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Returns a local path when the file already exists or the URL is not http. Otherwise it
     * returns null at once and later reports the downloaded path, or "" on failure, through
     * listener. A null or empty url returns null without calling the listener.
     */
    public static String loadImage(final String url, final DownloadListener listener) {
        if (url == null)
            return null;
        if (url != null && url.equals(""))
            return null;
        String filename = null;
        String path = null;
        String cleanUrl = url;
        if (cleanUrl.contains("?"))
            cleanUrl = cleanUrl.substring(0, cleanUrl.indexOf("?"));
        cleanUrl = URLDecoder.decode(cleanUrl);
        filename = cleanUrl.substring(cleanUrl.lastIndexOf("/") + 1);
        File dirFile = new File(AppConstants.recordDir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File imageFile = new File(AppConstants.recordDir + filename);
        // A file already saved under the same name counts as downloaded, so no request is made and
        // the listener is not called.
        if(imageFile.exists()){
            path = AppConstants.recordDir + filename;
            return path;
        }

        String localPath = path;
        final File tempFile = imageFile;
        final String tempfilename = filename;
        // A Handler built without a Looper binds to the calling thread's Looper, so onImageLoaded
        // runs on the thread that called loadImage. That thread must have a Looper.
        final Handler uihandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (listener != null) {
                    listener.onImageLoaded((String) msg.obj, url);
                }
            }
        };

        if (!url.startsWith("http")) {
            // Local path: resolve the stored copy of the network URL recorded for it
            Cursor cursor = CalendarDbManager.getInstance(ApplicationManager.appContext).queryUploadImages(AppConstants.recordDir + filename);
            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    int type = cursor.getInt(cursor.getColumnIndex("flag"));
                    String neturl = cursor.getString(cursor.getColumnIndex("neturl"));
                    if (type == 1 && neturl != null && !neturl.equals("")) {
                        localPath = AppConstants.recordDir + neturl.substring(neturl.lastIndexOf("/") + 1);
                    }
                }
                cursor.close();
            }
            // localPath is still null here unless the lookup matched, so an unknown local path
            // gives null.
            return localPath;
        }
        new Thread() {
            private BufferedOutputStream out;

            public void run() {
                synchronized (downloadingUrls) {
                    downloadingUrls.add(url);
                }
                boolean completed = false;
                URLConnection urlConnection = null;
                PushbackInputStream pushbackInputStream = null;
                InputStream inputStream = null;
                try {
                    URL downloadUrl = new URL(url);
                    urlConnection = downloadUrl.openConnection();
                    urlConnection.connect();
                    inputStream = urlConnection.getInputStream();
                    // Copies the response body into the target file in 128-byte chunks until read
                    // returns -1.
                    pushbackInputStream = new PushbackInputStream(new BufferedInputStream(inputStream, 0x100));
                    out = new BufferedOutputStream(new FileOutputStream(tempFile), 0x100);
                    byte[] outBytes = new byte[128];
                    int length = 0;
                    while ((length = pushbackInputStream.read(outBytes)) != -1) {
                        out.write(outBytes, 0, length);
                    }
                    out.flush();
                    completed = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {

                    try {
                        if (null != inputStream) {
                            inputStream.close();
                        }
                        if (null != pushbackInputStream) {
                            pushbackInputStream.close();
                        }
                        if (null != out) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // A failed transfer may have left a partial file, and removing it keeps the
                // existence check above from treating it as a finished download later.
                if (!completed) {
                    tempFile.delete();
                }
                // The message object is the saved path on success or "" on failure, and
                // handleMessage passes it to the listener.
                Message msg = uihandler.obtainMessage(0, completed ? AppConstants.recordDir + tempfilename : "");
                uihandler.sendMessage(msg);
                synchronized (downloadingUrls) {
                    downloadingUrls.remove(url);
                }
            }
        }.start();
        return null;
    }

    /**
     * Copies oldPath into toPath under the file name taken from url, using the same query-strip
     * and decode rule as loadImage. toPath is joined to the name directly, so it must end with a
     * separator. A missing source or an existing target returns without copying, and I/O errors
     * propagate after both streams are closed.
     */
    public static void copyFile(String oldPath, String url, String toPath) throws IOException {
        File sourcefile = new File(oldPath);
        if(!sourcefile.exists()){
            return;
        }
        String filename = null;
        String cleanUrl = url;
        if (cleanUrl.contains("?"))
            cleanUrl = cleanUrl.substring(0, cleanUrl.indexOf("?"));
        cleanUrl = URLDecoder.decode(cleanUrl);
        filename = cleanUrl.substring(cleanUrl.lastIndexOf("/") + 1);
        File dirFile = new File(toPath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File imageFile = new File(toPath + filename);
        if(imageFile.exists()){
            return;
        }
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(sourcefile));
            outputStream = new BufferedOutputStream(new FileOutputStream(imageFile));

            byte[] outBytes = new byte[1024 * 5];
            int length = 0;
            while ((length = inputStream.read(outBytes)) != -1) {
                outputStream.write(outBytes, 0, length);
            }
            outputStream.flush();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Renames the file in its own directory to the name derived from url. Returns false if the
     * source is missing, otherwise the result of File.renameTo.
     */
    public static boolean renameFile(String oldPath, String url){
        File sourcefile = new File(oldPath);
        if(!sourcefile.exists()){
            return false;
        }
        String filename = null;
        String cleanUrl = url;
        if (cleanUrl.contains("?"))
            cleanUrl = cleanUrl.substring(0, cleanUrl.indexOf("?"));
        cleanUrl = URLDecoder.decode(cleanUrl);
        filename = cleanUrl.substring(cleanUrl.lastIndexOf("/") + 1);
        return sourcefile.renameTo(new File(sourcefile.getParent() + "/" + filename));
    }

    /**
     * Receives the saved path, or "" after a failed download, together with the URL that was
     * requested.
     */
    public interface DownloadListener {
        void onImageLoaded(String path, String url);
    }
}
