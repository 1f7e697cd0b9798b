/*
 * Supplies images to Html text for a MyRichEditText. Each image source is mapped to a local file,
 * which is either decoded at once or, when no local copy exists yet, answered with a placeholder
 * while an AsyncTask downloads it. When the download finishes on the UI thread, the placeholder
 * receives the new drawable. The handler then re-sets the edit text's own text so the spans are
 * laid out again. createDrawable serves both paths and fits each bitmap to limits derived from the
 * screen width.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ImageLoader;
import cn.ralvitor.ecalendar.tools.notebook.NoteImageHelper;
import cn.weather.cool.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RichEditImageGetter implements Html.ImageGetter {

	Context context;
	ImageLoader downloader = null;
	DisplayMetrics displayMetrics = null;
	/**
	 * Access-ordered (third argument true) and wrapped so each call is synchronized;
	 * recycleBitmaps empties it.
	 */
	private Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
	MyRichEditText editText;
	/**
	 * Built with no Looper argument, so it runs on the thread that constructs the getter, and that
	 * thread must have a Looper. Message 1 re-sets the text, so the edit text redraws with the
	 * downloaded image.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 1:
				editText.setText(editText.getText());
				break;
			default:
				break;
			}
		}
	};

	public RichEditImageGetter(Context context, MyRichEditText editText) {
		this.context = context;
		this.editText = editText;
	}

	@Override
	public Drawable getDrawable(String source) {
		if (displayMetrics == null) {
			displayMetrics = context.getResources().getDisplayMetrics();
		}
		String sourceString = source.replace("file://", "").replaceAll("\\.w.*?\\.jpg", "").replaceAll("!w.*?\\.jpg", "");
		String img[] = NoteImageHelper.getInstance().resolveImage(sourceString, AppConstants.iconDir, displayMetrics.widthPixels);
		String path = img[0];
		// An empty path means no local copy exists. img[1] and img[2] are then passed on as the
		// download url and the label for ImageLoader.
		if (path.equals("")) {
			CommonUtils.log("i", "MyRichEditTextImageGetter", "ImageGetterAsyncTask");
			PlaceholderDrawable placeholder = new PlaceholderDrawable(context);
			ImageDownloadTask task = new ImageDownloadTask(placeholder);
			task.execute(new String[] { img[1], img[2] });
			return placeholder;
		} else {
			CommonUtils.log("i", "MyRichEditTextImageGetter", "getTheDrawable");
			return createDrawable(path);
		}
	}

	private Drawable createDrawable(String path) {
		Drawable drawable = null;
		try {
			if (displayMetrics == null) {
				displayMetrics = new DisplayMetrics();
				displayMetrics = context.getResources().getDisplayMetrics();
			}
			// For a 1080 px wide screen at density 3: maxHeight = 1080 - 120 = 960 and maxWidth =
			// 810.
			int maxHeight = displayMetrics.widthPixels - CommonUtils.dipToPx(context, 40.0F);
			int maxWidth = displayMetrics.widthPixels * 3 / 4;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass reads only the dimensions, without allocating pixels, so
			// inSampleSize can be chosen before the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// The longer side is divided by its limit. A 3240 × 2160 image with maxWidth 810 gives
			// scale 4. Any image within its limit gives 0, which is raised to 1 below.
			int scale = 0;
			if (options.outWidth > options.outHeight) {
				scale = options.outWidth / maxWidth;
			} else {
				scale = options.outHeight / maxHeight;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = (scale <= 0) ? 1 : scale;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			int width = 0;
			int height = 0;
			if (bitmap != null) {
				// Landscape images are capped by maxWidth and the rest by maxHeight, with the
				// other side scaled to keep the ratio. A 1600 × 1200 bitmap with maxWidth 810
				// becomes 810 × 607.
				if (bitmap.getWidth() > bitmap.getHeight()) {
					width = (bitmap.getWidth() > maxWidth) ? maxWidth : bitmap.getWidth();
					height = width * bitmap.getHeight() / bitmap.getWidth();
				} else {
					height = (bitmap.getHeight() > maxHeight) ? maxHeight : bitmap.getHeight();
					width = height * bitmap.getWidth() / bitmap.getHeight();
				}
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
				drawable = new BitmapDrawable(context.getResources(), scaled);
			} else {
				// When the file cannot be decoded, the loading image is used at its intrinsic size
				// instead.
				drawable = context.getResources().getDrawable(R.drawable.note_pic_loading);
				width = drawable.getIntrinsicWidth();
				height = drawable.getIntrinsicHeight();
			}
			int left = 0;
			int top = CommonUtils.dipToPx(context, 2.0F);
			int right = width + left;
			int bottom = height;
			drawable.setBounds(left, top, right, bottom);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return drawable;
	}

	/**
	 * doInBackground runs the download off the UI thread, and onPostExecute passes the result to
	 * onDownloadFinished on the UI thread.
	 */
	public class ImageDownloadTask extends AsyncTask {
		PlaceholderDrawable placeholder;
		String label = "";

		public ImageDownloadTask(PlaceholderDrawable placeholder) {
			this.placeholder = placeholder;
		}

		public Drawable downloadImage(String url, String label) {
			// The ImageLoader is made on first use and kept on the getter, so later tasks reuse
			// it.
			if (downloader == null) {
				downloader = new ImageLoader(AppConstants.iconDir);
			}
			String path = downloader.downloadImage(url, label);
			CommonUtils.log("下载jieshu..." + url);
			return createDrawable(path);
		}

		protected Drawable downloadFromUrls(String... url) {
			String urlString = url[0];
			String label = url[1];
			CommonUtils.log("开始下载..." + urlString);
			return downloadImage(urlString, label);
		}

		protected void onDownloadFinished(Drawable result) {
			// A null result leaves the placeholder unchanged.
			if (result == null) {
				return;
			}
			CommonUtils.log("i", "MyRichEditTextImageGetter", "download is finish");
			// The placeholder takes the downloaded image's intrinsic size and is invalidated
			// before the text is re-set.
			placeholder.setBounds(0, 0, 0 + result.getIntrinsicWidth(), 0 + result.getIntrinsicHeight());
			placeholder.drawable = result;

			placeholder.invalidateSelf();

			handler.sendEmptyMessage(1);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return downloadFromUrls((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onDownloadFinished((Drawable) result);
		}
	}

	/**
	 * Recycles each cached bitmap that is still live, then empties the cache; a recycled bitmap
	 * must not be drawn again.
	 */
	public void recycleBitmaps() {
		for (Map.Entry<String, Bitmap> entry : bitmapCache.entrySet()) {
			Bitmap b = entry.getValue();
			if (b != null && !b.isRecycled()) {
				b.recycle();
			}
		}
		bitmapCache.clear();
	}
}
