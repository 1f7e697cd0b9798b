/*
 * Captures the current activity window and saves it as shot.jpg under AppConstants.tempDir.
 * getDecorBitmap crops the decor view's drawing cache below the status bar. saveBitmap then writes
 * the result at JPEG quality 100 on a background thread, reloads it through BitmapLoader with 720
 * and 1920, and overwrites the file at quality 75. The three-argument overload also stores a
 * Handler and message code in static fields, and the thread sends that empty message once both
 * writes are done.
 */
package cn.ralvitor.ecalendar.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;


import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenShot {
    /**
     * Static, and only the three-argument overload assigns them, so a later single-argument call
     * still notifies the Handler left by an earlier call.
     */
    private static Handler handler;
    private static int messageWhat;

    public static void saveScreenshot(Activity activity) {
        saveBitmap(getDecorBitmap(activity), AppConstants.tempDir + "shot.jpg");
    }

    public static void saveScreenshot(Activity activity, Handler mHandler, int what) {
        handler = null;
        String fileName = AppConstants.tempDir + "shot.jpg";
        handler = mHandler;
        messageWhat = what;
        saveBitmap(getDecorBitmap(activity), fileName);
    }

    private static void saveBitmap(final Bitmap bitmap, final String fileName) {
        // A failed capture returns here before any thread starts, so no message is sent.
        if (bitmap == null)
            return;
        new Thread() {
            @Override
            public void run() {
                // Creates the target directory first, since FileOutputStream cannot create missing
                // parent folders.
                File shotDir = new File(fileName).getParentFile();
                if (shotDir != null && !shotDir.exists())
                    shotDir.mkdirs();
                try {
                    FileOutputStream out = new FileOutputStream(fileName);
                    if (out != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Reload the full-quality file scaled down, then rewrite it with lower JPEG quality
                BitmapLoader mLoader = new BitmapLoader();
                Bitmap bitmap720 = mLoader.loadBitmap(fileName, 720, 1920);

                File f = new File(fileName);
                File dirs = f.getParentFile();
                if (!dirs.exists())
                    dirs.mkdirs();
                // Deletes the full-quality file before the smaller re-encode is written under the
                // same name.
                if (f.exists()) {
                    f.delete();
                }
                try {
                    FileOutputStream out = new FileOutputStream(fileName);
                    if (out != null && bitmap720 != null) {
                        bitmap720.compress(Bitmap.CompressFormat.JPEG, 75, out);
                        out.flush();
                        out.close();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (bitmap720 != null && !bitmap720.isRecycled())
                        bitmap720.recycle();
                }
                // Read when the thread finishes, so a newer three-argument call may already have
                // replaced it. The message is sent even if a write threw, which means it signals
                // completion, not success.
                if (handler != null)
                    handler.sendEmptyMessage(messageWhat);
            }
        }.start();
    }

    /**
     * Crops from the top of the visible frame down, using the display width; for example, a
     * 1080x1920 cache with frame.top 72 yields createBitmap(bmp, 0, 72, 1080, 1848). Returns null
     * when the decor view or its drawing cache is unavailable.
     */
    private static Bitmap getDecorBitmap(Activity activity) {
        View rootView = activity.getWindow().getDecorView();
        if (rootView == null) {
            return null;
        }
        rootView.setDrawingCacheEnabled(true);
        rootView.buildDrawingCache();
        Bitmap bmp = rootView.getDrawingCache();
        if (bmp == null) {
            return null;
        }
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        activity.getWindowManager().getDefaultDisplay().getHeight();
        Bitmap shot = Bitmap.createBitmap(bmp, 0, statusBarHeight, width, bmp.getHeight() - statusBarHeight);
        // The drawing cache is released once the crop has been made.
        rootView.destroyDrawingCache();
        bmp.recycle();
        return shot;
    }

}
