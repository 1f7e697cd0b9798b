/*
 * Loads thumbnails for TuKuImageView rows on a pool of five worker threads and caches the bitmaps
 * in memory, keyed by path. display records which path each view is bound to, keyed by the view's
 * hashCode. It then shows a cached bitmap, or a default resource while a LoadTask runs. LoadTask
 * fetches, shrinks and caches the bitmap under a per-path lock, then posts a DisplayTask through
 * the handler. Both threads check isStale, so a view rebound to another path never receives the
 * older image. release shuts the pool and clears the singleton, so the next getInstance builds a
 * fresh loader.
 */
package cn.ralvitor.ecalendar.tools.notebook.imagelvjing;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import cn.ralvitor.ecalendar.common.BitmapLoader;
import cn.ralvitor.ecalendar.manager.BitmapMemoryCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 本地图片加载器</br>
 * 主要功能：加载本地图片，并缓存</br>
 */
public class ThumbnailLoader {
	private ExecutorService executor;
	private Map<Integer, String> viewUrls;
	private Map<ImageView, Future> viewTasks;
	private Map<String, ReentrantLock> fileLocks;
	private ContentResolver contentResolver;
	private Context context;
	public static ThumbnailLoader instance;
	private BitmapMemoryCache memoryCache = new BitmapMemoryCache();
	int thumbnailKind=MediaStore.Images.Thumbnails.MICRO_KIND;
	Handler handler = new Handler();
	private BitmapLoader fallbackLoader;

	private ThumbnailLoader(Context context, boolean initExecutor) {
		if (initExecutor) {
			executor = Executors.newFixedThreadPool(5);
		}
		this.context = context;
		this.contentResolver = this.context.getContentResolver();
		this.memoryCache = new BitmapMemoryCache();
		this.viewUrls = Collections.synchronizedMap(new HashMap<Integer, String>());
		this.viewTasks = Collections.synchronizedMap(new HashMap<ImageView, Future>());
		this.fileLocks = new WeakHashMap<String, ReentrantLock>();
		//根据屏幕尺寸选择缩略图类型
		DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Both comparisons are strict: a 720x1280 screen gets MINI_KIND, while exactly 480x800
		// stays on MICRO_KIND.
		if(width > 480 && height>800){
			thumbnailKind=MediaStore.Images.Thumbnails.MINI_KIND;
		}
		else{
			thumbnailKind=MediaStore.Images.Thumbnails.MICRO_KIND;
		}
	}

	/**
	 * 获取ThumbnailLoader单例</br>
	 */
	public static ThumbnailLoader getInstance(Context context) {
		// The context of the first call is kept; later contexts are ignored until release clears
		// the instance.
		if (instance == null) {
			instance = new ThumbnailLoader(context, true);
		}
		return instance;
	}

	/**
	 * Tasks for the same path share one lock, so their fetch-and-cache steps run one after
	 * another.
	 */
	private ReentrantLock getLock(String url) {
		ReentrantLock lock = fileLocks.get(url);
		if (lock == null) {
			lock = new ReentrantLock();
			fileLocks.put(url, lock);
		}
		return lock;
	}

	private void submitLoad(String url, TuKuImageView iv, long id) {
		LoadRequest request = new LoadRequest(url, iv, getLock(url), id);
		// cancel(true) interrupts an unfinished earlier task for this view, so each view has at
		// most one live load tracked.
		Future runningTask = viewTasks.get(iv);
		if (runningTask != null && !runningTask.isCancelled() && !runningTask.isDone())
			runningTask.cancel(true);
		// After release the pool is shut down, so nothing is submitted and viewTasks keeps its old
		// entry.
		if (!executor.isShutdown()) {
			Future task = executor.submit(new LoadTask(request));
			viewTasks.put(iv, task);
		}
	}

	private void shutdownExecutor(ExecutorService executor) {
		executor.shutdown();
		executor.shutdownNow();
	}

	/**
	 * 清空所有缓存
	 */
	public void clearCache() {
		memoryCache.clear();
	}

	/**
	 * 显示本地图片</br> 先查缓存，未命中时显示默认图，skipLoad为false时异步加载
	 */
	public void display(TuKuImageView iv, String url, int defaultResId,long id,boolean skipLoad) {
		// An empty or null path returns without updating viewUrls or submitting a load.
		if (TextUtils.isEmpty(url)) {
			if (defaultResId != -1) 
				iv.setImageResource(defaultResId);
			return;
		}
		// The binding is recorded before the cache lookup, so any in-flight task for an earlier
		// path becomes stale.
		viewUrls.put(iv.hashCode(), url);
		Bitmap bitmap = memoryCache.getBitmap(url);
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
		} else {
			if (defaultResId != -1) 
				iv.setImageResource(defaultResId);
			// With skipLoad true only the default shows, but the binding stays recorded for a
			// later call that does load.
			if (skipLoad) {
				return;
			}
			submitLoad(url, iv,id);
		}
	}


	boolean isStale(LoadRequest request) {
		// Stale means the view has no current binding, or is bound to a different path than the
		// request carries.
		String bindUrl = viewUrls.get(request.view.hashCode());
		if (bindUrl == null || !bindUrl.equals(request.path)) {
			return true;
		}
		return false;
	}

	/**
	 * 关闭线程池并释放单例</br>
	 */
	public void release() {
		shutdownExecutor(executor);
		instance = null;
	}

	private class LoadRequest {
		public String path;
		public TuKuImageView view;
		public ReentrantLock lock;
		/**
		 * With the default -1, LoadTask fetches nothing and no bitmap is cached or shown.
		 */
		public long mediaId=-1;

		public LoadRequest(String url, TuKuImageView view, ReentrantLock lock,long mediaId) {
			this.path = url;
			this.view = view;
			this.lock = lock;
			this.mediaId = mediaId;
		}
	}

	class DisplayTask implements Runnable{
		
		LoadRequest request;
		Bitmap bitmap;
		public DisplayTask(Bitmap bitmap, LoadRequest request) {
			this.bitmap=bitmap;
			this.request=request;
		}

		@Override
		public void run() {
			// Runs on the handler's thread, so the binding is checked again in case it changed
			// between post and run. A null bitmap leaves the default image in place.
			if(isStale(request)){
    			return;
    		}
    		if (bitmap != null) {
    			request.view.setImageBitmap(bitmap);
    		}
		}
		
	}
	class LoadTask implements Runnable {

		LoadRequest request;

		LoadTask(LoadRequest request) {
			this.request = request;
		}

		@Override
		public void run() {
			ReentrantLock lock = request.lock;
			// The lock is taken before the try, so the finally block also releases it when the
			// stale check returns early.
			lock.lock();
			Bitmap tempBitmap = null;
			int width=request.view.getCustomWidth();
			try {
				if (isStale(request)) {
					return;
				}
				if(request.mediaId!=-1){
					tempBitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, request.mediaId, thumbnailKind, null);
					if(null==tempBitmap){
						if(fallbackLoader==null){
							fallbackLoader=new BitmapLoader();
						}
						// Used only when MediaStore has no thumbnail for the id. It is called with
						// 100 and 100 as its size arguments.
						tempBitmap=fallbackLoader.loadBitmap(request.path, 100, 100);
					}
					//缩放
					if(null!=tempBitmap){
						int w=tempBitmap.getWidth();
						int h=tempBitmap.getHeight();
						// The width is capped at three quarters of the view's custom width,
						// keeping the aspect ratio. For width 400 the cap is 300, and a 512x384
						// bitmap becomes 300 by 300*384/512 = 225. The original is recycled once
						// scaled.
						if(w>width *3/4){
							w=width * 3/4;
							h=w*h/tempBitmap.getWidth();
							Bitmap realBitmap=Bitmap.createScaledBitmap(tempBitmap, w, h, false);
							tempBitmap.recycle();
							tempBitmap=realBitmap;
						}
					}	
				}
				if (tempBitmap != null) {
					// The bitmap is cached under the path, not the media id, matching the lookup
					// in display.
					memoryCache.putBitmap(request.path, tempBitmap);
				}
			} catch (Exception e) {

			} finally {
				lock.unlock();
			}
			// Checked again after unlocking: a view rebound during the load gets nothing, though
			// the bitmap stays cached.
			if(isStale(request)){
    			return ;
    		}
			DisplayTask task = new DisplayTask(tempBitmap, request);
			handler.post(task);
		}
	}
}
