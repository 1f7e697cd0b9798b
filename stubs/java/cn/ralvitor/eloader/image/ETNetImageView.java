// Stand-in for the maker's image-view library (not served by any registry): loads an http(s) URL (HttpURLConnection on a background thread, kept in the app's cache dir) or a local file path into the view.
package cn.ralvitor.eloader.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ETNetImageView extends ETImageView {
    public interface ImageLoadListener {
        void onLoadCompleted(ETNetImageView view);

        void onLoadFailed(ETNetImageView view, String url);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private String currentUrl;

    public ETNetImageView(Context context) {
        super(context);
    }

    public ETNetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ETNetImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected Object getImageLoader() {
        return null;
    }

    public int getViewWidth() {
        if (getWidth() > 0) {
            return getWidth();
        }
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null && lp.width > 0) {
            return lp.width;
        }
        return getResources().getDisplayMetrics().widthPixels;
    }

    public void setImageUrl(String url, int defId) {
        setImageUrl(url, defId, null, false);
    }

    // defId <= 0 keeps the current picture while loading; reload skips the cached download.
    public void setImageUrl(final String url, int defId, final ImageLoadListener listener, final boolean reload) {
        currentUrl = url;
        if (defId > 0) {
            setImageResource(defId);
        }
        if (TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onLoadFailed(this, url);
            }
            return;
        }
        final int maxWidth = getViewWidth();
        final Context context = getContext().getApplicationContext();
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = decode(readBytes(context, url, reload), maxWidth);
            } catch (Exception | OutOfMemoryError e) {
                android.util.Log.w("ETNetImageView", "load " + url + ": " + e);
            }
            final Bitmap result = bitmap;
            MAIN.post(() -> {
                if (!url.equals(currentUrl)) {
                    return;
                }
                if (result != null) {
                    setImageBitmap(result);
                }
                if (listener != null) {
                    if (result != null) {
                        listener.onLoadCompleted(this);
                    } else {
                        listener.onLoadFailed(this, url);
                    }
                }
            });
        }, "ETNetImageView").start();
    }

    // Where a downloaded URL is kept; exists() once it has loaded.
    public static File getCachedFile(Context context, String url) {
        return new File(new File(context.getCacheDir(), "eloader"), Integer.toHexString(url.hashCode()) + "_" + url.length());
    }

    private static byte[] readBytes(Context context, String url, boolean reload) throws Exception {
        boolean remote = url.startsWith("http://") || url.startsWith("https://");
        File file = remote ? getCachedFile(context, url) : new File(url.startsWith("file://") ? url.substring(7) : url);
        if (remote && (reload || !file.exists())) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                byte[] data = copy(conn.getInputStream());
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                }
                return data;
            } finally {
                conn.disconnect();
            }
        }
        return file.exists() ? copy(new java.io.FileInputStream(file)) : null;
    }

    private static byte[] copy(InputStream in) throws Exception {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static Bitmap decode(byte[] data, int maxWidth) {
        if (data == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        int sample = 1;
        while (maxWidth > 0 && opts.outWidth / (sample * 2) >= maxWidth) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }
}
