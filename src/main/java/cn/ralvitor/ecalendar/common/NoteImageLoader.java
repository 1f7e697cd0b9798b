/*
 * Produces a screen-sized Drawable for a note image and wraps it in an ImageSpan for use in text.
 * load resolves the path through NoteImageHelper. A local file is decoded at once on the calling
 * thread; otherwise an ImageLoadTask downloads the image in the background and decodes it before
 * notifying the listener. decodeScaledBitmap does the sized decode on both routes, and
 * getImageSpan has something to return only once drawable is set. release recycles the bitmap and
 * clears both drawable and span, so getImageSpan returns null until load runs again.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ImageLoader;
import cn.ralvitor.ecalendar.tools.notebook.NoteImageHelper;
import cn.weather.cool.R;

public class NoteImageLoader {
    private Context context;
    private String path;
    private Drawable drawable;
    private ImageSpan imageSpan;
    private DisplayMetrics displayMetrics = null;
    private ImageLoader imageUrlResolver = null;

    /**
     * Background load of a remote image; the listener is told only when a Drawable came back.
     */
    public class ImageLoadTask extends AsyncTask<String, Integer, Drawable> {
        OnImageLoadedListener listener = null;
        String key = "";

        public ImageLoadTask(OnImageLoadedListener listener) {
            this.listener = listener;
        }

        /**
         * Creates the shared ImageLoader on first use, then decodes the path its downloadImage
         * returns; runs on the worker thread.
         */
        public Drawable loadDrawable(String key, String imageUrl) {
            if (NoteImageLoader.this.imageUrlResolver == null) {
                NoteImageLoader.this.imageUrlResolver = new ImageLoader(AppConstants.iconDir);
            }
            String path = NoteImageLoader.this.imageUrlResolver.downloadImage(key, imageUrl);
            return decodeScaledBitmap(path);
        }

        protected Drawable loadDrawableFromArgs(String... args) {
            // args must hold the key first and the URL second, as load passes them.
            return loadDrawable(args[0], args[1]);
        }

        /**
         * A null result leaves the current drawable unchanged and skips the listener.
         */
        protected void applyDrawable(Drawable drawable) {
            if (drawable == null) {
                return;
            }
            NoteImageLoader.this.drawable = drawable;
            listener.onImageLoaded(NoteImageLoader.this);
        }

        @Override
        protected Drawable doInBackground(String... args) {
            return this.loadDrawableFromArgs(args);
        }

        /**
         * Runs on the UI thread, so the listener is called there.
         */
        @Override
        protected void onPostExecute(Drawable result) {
            this.applyDrawable(result);
        }


    }

    /**
     * Takes the application context from ApplicationManager instead of one supplied by the caller.
     */
    public NoteImageLoader(String path) {
        this.path = path;
        this.context = ApplicationManager.appContext;
    }
    /**
     * 图片加载完成后的回调
     */
    public interface OnImageLoadedListener {
        void onImageLoaded(NoteImageLoader loader);
    }

    /**
     * Decodes in two passes: bounds only, then with inSampleSize set to the longer side divided by
     * its limit. The limit is screen width × 3/4 for a wider-than-tall image, or screen width
     * minus 40dp for height otherwise. Example: a 4000×3000 file on a 1080-pixel-wide screen gets
     * a width limit of 810 and scale 4000/810 = 4, decodes near 1000×750, then scales to 810×607.
     * Any exception or OutOfMemoryError is printed, and the method returns whatever drawable was
     * set, possibly null.
     */
    private Drawable decodeScaledBitmap(String path){
        Drawable drawable=null;
        try {
            if(displayMetrics == null){
                displayMetrics = context.getResources().getDisplayMetrics();
            }

            int max_height = displayMetrics.widthPixels - CommonUtils.dipToPx(context, 40);
            int max_width = displayMetrics.widthPixels*3/4;
            Bitmap bmpOrg = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int scale = 1;
            if (options.outWidth > options.outHeight) {
                scale = options.outWidth / max_width;
            } else {
                scale = options.outHeight / max_height;
            }
            options.inJustDecodeBounds = false;
            // A scale of 0 means the image is already under the limit; it becomes 1.
            options.inSampleSize = (scale <= 0) ? 1 : scale;
            bmpOrg = BitmapFactory.decodeFile(path, options);
            if (bmpOrg != null) {
                // Images under the limit keep their size and only larger ones shrink, keeping the
                // aspect ratio; a 500×300 bitmap stays 500×300.
                if (bmpOrg.getWidth() > bmpOrg.getHeight()) {
                    if (bmpOrg.getWidth() <= max_width) {
                        max_width = bmpOrg.getWidth();
                    }
                    max_height = bmpOrg.getHeight() * max_width
                            / bmpOrg.getWidth();
                } else {
                    if (bmpOrg.getHeight() <= max_height) {
                        max_height = bmpOrg.getHeight();
                    }
                    max_width = bmpOrg.getWidth() * max_height
                            / bmpOrg.getHeight();
                }

                Bitmap bitmap = Bitmap.createScaledBitmap(bmpOrg, max_width,
                        max_height, true);
                drawable = new BitmapDrawable(context.getResources(), bitmap);
            } else {
                // A failed decode falls back to the loading placeholder at its intrinsic size.
                drawable=context.getResources().getDrawable(R.drawable.note_pic_loading);
                max_width=drawable.getIntrinsicWidth();
                max_height=drawable.getIntrinsicHeight();
            }

            // The top edge starts 2dp down, so the drawn height is the computed height minus 2dp.
            drawable.setBounds(0, CommonUtils.dipToPx(context, 2), max_width,max_height);

        } catch (Exception| OutOfMemoryError e) {
            e.printStackTrace();
        }
        return drawable;
    }

    public ImageSpan getImageSpan(){
        // The span is built once and cached; it is rebuilt only after release clears it.
        if(imageSpan==null&&drawable!=null){
            imageSpan = new ImageSpan(drawable, path);
        }
        return imageSpan;
    }
    public void load(OnImageLoadedListener listener){
        if(displayMetrics==null){
            displayMetrics = ApplicationManager.appContext.getResources().getDisplayMetrics();
        }

        String[] paths=NoteImageHelper.getInstance().resolveImage(path.replace("file://", "").replaceAll("\\.w.*?\\.jpg", "").replaceAll("!w.*?\\.jpg", ""),
                AppConstants.iconDir, displayMetrics.widthPixels);
        String imagePath=paths[0];
        // An empty first entry means there is no local copy, so entries 1 and 2 go to the task as
        // key and URL. A local copy is decoded right away and the listener runs synchronously,
        // even when decoding gave null.
        if(imagePath.equals("")){
            ImageLoadTask imageTask= new ImageLoadTask(listener);
            imageTask.execute(new String[]{paths[1],paths[2]});
        }else {
            drawable=decodeScaledBitmap(imagePath);
            listener.onImageLoaded(NoteImageLoader.this);
        }
    }

    public String getSource() {
        return path;
    }

    /**
     * Recycles the bitmap unless it is the placeholder resource's own bitmap, which the resources
     * may share with other drawables. It then detaches the callback and drops both drawable and
     * span.
     */
    public void release(){
        if(drawable!=null){
            if(drawable instanceof BitmapDrawable){
                Bitmap bitmap=((BitmapDrawable)drawable).getBitmap();
                Drawable placeholder=context.getResources().getDrawable(R.drawable.note_pic_loading);
                boolean shared=placeholder instanceof BitmapDrawable
                        &&((BitmapDrawable)placeholder).getBitmap()==bitmap;
                if(bitmap!=null&&!bitmap.isRecycled()&&!shared){
                    bitmap.recycle();
                }
            }
            drawable.setCallback(null);
        }
        drawable=null;
        imageSpan=null;
    }
}
