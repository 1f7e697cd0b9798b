package cn.ralvitor.ecalendar.common.helper.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

import cn.ralvitor.ecalendar.common.BitmapLoader;

/**
 * The app's ImageLoader. Network pictures go through the download cache of
 * manager.ImageLoader; file paths are decoded on a worker thread, scaled to the screen. A view
 * that was given another URL meanwhile is left alone when an older load finishes.
 */
public class GlideLoader implements ImageLoader {
	private static GlideLoader instance;
	private cn.ralvitor.ecalendar.manager.ImageLoader downloader;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** The URL each view was last given (touched on the main thread only). */
	private final Map<ImageView, String> requested = new WeakHashMap<ImageView, String>();

	private GlideLoader() {
	}

	public static synchronized GlideLoader getInstance() {
		if (instance == null) {
			instance = new GlideLoader();
		}
		return instance;
	}

	@Override
	public void loadImage(Context context, ImageView view, String url) {
		displayImage(context, view, url, new Options(0, 0));
	}

	@Override
	public void displayImage(Context context, final ImageView view, final String url, final Options options) {
		if (view == null) {
			return;
		}
		requested.put(view, url);
		if (options.placeholderRes != 0) {
			view.setImageResource(options.placeholderRes);
		}
		if (TextUtils.isEmpty(url)) {
			showResult(view, url, null, options);
			return;
		}
		if (url.startsWith("http://") || url.startsWith("https://")) {
			synchronized (this) {
				if (downloader == null) {
					downloader = new cn.ralvitor.ecalendar.manager.ImageLoader(context.getApplicationContext());
				}
			}
			downloader.loadBitmapAsync(url, new cn.ralvitor.ecalendar.manager.ImageLoader.BitmapCallback() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap, String imageUrl) {
					showResult(view, url, bitmap, options);
				}
			});
			return;
		}
		final String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
		final int maxSide = context.getResources().getDisplayMetrics().widthPixels;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = new BitmapLoader().loadBitmap(path, maxSide, maxSide);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						showResult(view, url, bitmap, options);
					}
				});
			}
		}, "GlideLoader").start();
	}

	private void showResult(ImageView view, String url, Bitmap bitmap, Options options) {
		if (!TextUtils.equals(url, requested.get(view))) {
			return;
		}
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else if (options.errorRes != 0) {
			view.setImageResource(options.errorRes);
		}
	}
}
