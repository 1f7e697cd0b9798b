/*
 * Fetches images by URL, keeping a copy on disk under savePath so later requests for the same URL
 * are read from the file instead of the network. The cache file name comes from the URL with its
 * query removed and percent-decoding applied, or is one fixed name when useThemeIcon is set. A
 * miss downloads on a background thread, writes the decoded bitmap to the cache if external
 * storage is mounted, then hands it back through a Handler to a BitmapCallback. downloadImage does
 * the same download synchronously under a caller-given name.
 */
package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.AppConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageLoader {
	public String savePath = "";
	private boolean useThemeIcon = false;

	public ThreadPoolExecutor executor;
	/**
	 * Told the full cache path of each request before the cache is checked.
	 */
	private PathListener pathListener;

	public interface BitmapCallback {
		void onBitmapLoaded(Bitmap bitmap, String imageUrl);
	}

	public interface PathListener {
		void onPathResolved(String imagePath);
	}

	public void shutdown() {
		if (null != executor) {
			executor.shutdown();
			executor = null;
		}
	}

	private int maxWidth = 100;
	private int maxHeight = 100;
	private boolean busy = false;
	private BlockingQueue<Runnable> workQueue;

	/**
	 * Only this constructor creates the pool; with the other two, executor stays null and runTask
	 * starts a plain thread per download. Because the queue is unbounded, tasks wait once two
	 * threads are busy rather than starting a third.
	 */
	public ImageLoader(Context context) {
		savePath = AppConstants.tempDir;
		workQueue = new LinkedBlockingQueue<Runnable>();
		if (null == executor) {
			executor = new ThreadPoolExecutor(2, 3, 60, TimeUnit.SECONDS, workQueue);
		}
	}

	public ImageLoader(String savePath) {
		this.savePath = savePath;
	}

	public ImageLoader() {
		savePath = AppConstants.tempDir;
	}

	/**
	 * Returns the cached bitmap directly on a hit, without calling the callback; on a miss it
	 * returns null and the callback later receives the downloaded bitmap, or null if the download
	 * or decode failed.
	 */
	public Bitmap loadBitmap(final String url, final BitmapCallback callback) {
		if (null != url) {
			if (url == null || (url != null && url.equals("")))
				return null;
			String urlWithoutQuery = url;
			if (url.contains("?")) {
				urlWithoutQuery = url.substring(0, url.indexOf("?"));
			}
			final String decodeUrl = URLDecoder.decode(urlWithoutQuery);
			String filename = null;
			if (useThemeIcon) {
				// Every URL then maps to the same file, so once it exists it is returned for any
				// URL.
				filename = "themeicon.jpg";
			} else {
				filename = decodeUrl.substring(decodeUrl.lastIndexOf("/") + 1);
			}
			File dirFile = new File(savePath);
			if (!dirFile.exists())
				dirFile.mkdirs();
			// The name is appended to savePath directly, so savePath "/x/cache/" with "b.png"
			// gives "/x/cache/b.png".
			final File saveFile = new File(savePath + filename);
			if (null != pathListener)
				pathListener.onPathResolved(savePath + filename);
			if (saveFile.exists()) {
				Bitmap bitmap = null;
				try {
					FileInputStream in = new FileInputStream(saveFile);
					bitmap = BitmapFactory.decodeStream(in);
					if (null != in)
						in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return bitmap;
			} else {
				// A no-argument Handler binds to the calling thread's Looper, so this method must
				// be called on a thread that has one; the callback then runs on that thread.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Bitmap bmpDownload = (Bitmap) msg.obj;
						callback.onBitmapLoaded(bmpDownload, url);
					}
				};
				Thread thread = new Thread() {
					@Override
					public void run() {
						// 进行图片下载的逻辑代码...
						URL myFileUrl = null;
						Bitmap bmp = null;
						InputStream is = null;
						FileOutputStream out = null;
						try {
							myFileUrl = new URL(url);
							URLConnection conn = myFileUrl.openConnection();
							conn.connect();
							is = conn.getInputStream();
							bmp = BitmapFactory.decodeStream(is);
							if (isSdCardMounted()) {
								if (bmp != null) {
									out = new FileOutputStream(saveFile);
									// PNG is kept for URLs ending in ".png" in any case;
									// everything else is saved as JPEG at quality 100.
									if (bmp.compress(decodeUrl.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out)) {
										out.flush();
									}
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							try {
								if (is != null) {
									is.close();
								}
								if (out != null) {
									out.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// Sent even when bmp is null, so the callback always fires after a cache
						// miss.
						Message msg = handler.obtainMessage(0, bmp);
						handler.sendMessage(msg);
					}
				};
				thread.start();
			}
		}
		return null;
	}

	/**
	 * 获得路径返回地址
	 */
	public String downloadImage(String url, String filename) {
		URL myFileUrl = null;
		Bitmap bmp = null;

		File dirFile = new File(savePath);
		if (!dirFile.exists())
			dirFile.mkdirs();
		// Blocks the caller for the whole download and returns this path whether or not the file
		// was written, so callers should check that it exists.
		File saveFile = new File(savePath + filename);

		InputStream is = null;
		FileOutputStream out = null;
		try {
			myFileUrl = new URL(url);
			URLConnection conn = myFileUrl.openConnection();
			conn.connect();
			is = conn.getInputStream();
			bmp = BitmapFactory.decodeStream(is);
			if (isSdCardMounted() && bmp != null) {
				out = new FileOutputStream(saveFile);
				if (bmp.compress(filename.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out)) {
					out.flush();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The bitmap is only needed for writing the file, so it is freed here.
			if (bmp != null)
				bmp.recycle();
		}
		return saveFile.getAbsolutePath();
	}

	private void runTask(Runnable task) {
		// The field is read once so the null check and the call see the same pool even if shutdown
		// runs in between.
		ThreadPoolExecutor pool = executor;
		if (null != pool) {
			pool.execute(task);
		} else {
			new Thread(task).start();
		}
	}

	/**
	 * 判断SD卡是否可用
	 */
	public boolean isSdCardMounted() {
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {// 已加载SDcard
			return true;
		}
		return false;
	}

	public void loadBitmapAsync(final String url, final BitmapCallback callback) {
		if (TextUtils.isEmpty(url))
			return;
		String urlWithoutQuery = url;
		if (url.contains("?")) {
			urlWithoutQuery = url.substring(0, url.indexOf("?"));
		}
		final String decodeUrl = URLDecoder.decode(urlWithoutQuery);
		String filename = null;
		if (useThemeIcon) {
			filename = "themeicon.jpg";
		} else {
			filename = decodeUrl.substring(decodeUrl.lastIndexOf("/") + 1);
		}
		File dirFile = new File(savePath);
		if (!dirFile.exists())
			dirFile.mkdirs();
		final File saveFile = new File(savePath + filename);
		if (null != pathListener)
			pathListener.onPathResolved(savePath + filename);
		if (saveFile.exists()) {
			try {
				FileInputStream in = new FileInputStream(saveFile);
				// decodeStream gives null for an unreadable file, and that null reaches the
				// callback.
				callback.onBitmapLoaded(BitmapFactory.decodeStream(in), url);
				if (null != in)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0:
						Bitmap bmpDownload = (Bitmap) msg.obj;
						callback.onBitmapLoaded(bmpDownload, url);
						break;
					default:
						break;
					}
				}
			};
			try {
				runTask(new Runnable() {
					public void run() {
						URL myFileUrl = null;
						Bitmap bmp = null;
						InputStream is = null;
						FileOutputStream out = null;
						try {
							myFileUrl = new URL(url);
							URLConnection conn = myFileUrl.openConnection();
							conn.connect();
							is = conn.getInputStream();
							bmp = BitmapFactory.decodeStream(is);
							// When storage is not mounted the bitmap is still delivered but not
							// cached, so the next request downloads again.
							if (isSdCardMounted()) {
								if (bmp != null) {
									out = new FileOutputStream(saveFile);
									if (bmp.compress(decodeUrl.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out)) {
										out.flush();
									}
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							try {
								if (is != null) {
									is.close();
								}
								if (out != null) {
									out.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						Message msg = handler.obtainMessage(0, bmp);
						msg.sendToTarget();
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
