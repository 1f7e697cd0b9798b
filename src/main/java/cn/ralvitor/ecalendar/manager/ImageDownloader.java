/*
 * Loads images by URL through a file cache in a directory the caller chooses. It also copies a
 * bundled share icon to external storage once, and reports whether external storage is mounted, a
 * check AdDatabase.getInstance also relies on. loadBitmap is synchronized on the class, so only
 * one load runs at a time.
 */
package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.weather.cool.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

public class ImageDownloader {
    public synchronized static Bitmap loadBitmap(String url, String dirPath) {
        if (url != null && (url == null || !url.equals(""))) {
            Bitmap bitmap = null;
            InputStream inputStream = null;
            FileOutputStream fOut = null;
            File saveFile = null;

            if (url.contains("?"))
                url = url.substring(0, url.indexOf("?"));
            String fileUrl = URLDecoder.decode(url);
            String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
            File dir = new File(dirPath);
            if (!dir.exists()) dir.mkdirs();
            saveFile = new File(dirPath + fileName);
            if (saveFile.exists() && saveFile.length() != 0) {
                return BitmapFactory.decodeFile(dirPath + fileName);
            }
            try {
                // The decoded URL, not the original, is the one fetched.
                URL imageUrl = new URL(fileUrl);
                URLConnection conn = imageUrl.openConnection();
                conn.connect();
                inputStream = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
                // The cache file is written only when storage is mounted. URLs ending in .png are
                // saved as PNG, all others as JPEG at quality 100.
                if (isSdCardMounted()) {
                    fOut = new FileOutputStream(saveFile);
                    if (fileUrl.toLowerCase().endsWith(".png")) {
                        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)) {
                            fOut.flush();
                        }
                    } else {
                        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)) {
                            fOut.flush();
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including a null decode result reaching compress, deletes the cache
                // file so the next call fetches again; the method then returns whatever bitmap was
                // decoded, possibly null.
                if (saveFile != null)
                    saveFile.delete();
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (fOut != null) {
                        fOut.close();
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            return bitmap;
        } else {
            return null;
        }
    }

    /**
     * Does nothing when storage is not mounted or the icon file already exists. It copies the raw
     * resource in 8 KB chunks, the nested finally blocks close both streams, and I/O errors reach
     * the caller.
     */
    public static void copyShareIcon(Context context) throws Exception {
        File destFile = new File(AppConstants.rootDir + "wnlIcon4share.jpg");
        if (!isSdCardMounted()) return;
        if (destFile.exists()) {
            return;
        }
        InputStream in = context.getResources().openRawResource(R.drawable.icon_share);
        try {
            FileOutputStream out = new FileOutputStream(destFile);
            try {
                byte buffer[] = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static boolean isSdCardMounted() {
        // Only MEDIA_MOUNTED counts; a card mounted read-only reports false.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

}
