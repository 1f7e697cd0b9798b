package cn.ralvitor.ecalendar.manager;

import android.content.Context;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.tools.notebook.NoteImageHelper;

/**
 * Resolves network pictures against the local picture cache (AppConstants.iconDir).
 */
public class ImageCacheHelper {
	private static ImageCacheHelper instance;
	private ImageLoader loader;

	private ImageCacheHelper(Context context) {
		loader = new ImageLoader(context);
		loader.savePath = AppConstants.iconDir;
	}

	public static synchronized ImageCacheHelper getInstance(Context context) {
		if (instance == null) {
			instance = new ImageCacheHelper(context.getApplicationContext());
		}
		return instance;
	}

	/** The loader that downloads into the picture cache. */
	public ImageLoader getLoader() {
		return loader;
	}

	/**
	 * The picture to show at the given width: the cached file when the scaled picture was
	 * downloaded before, otherwise the URL asking the server for that width. Local paths come
	 * back unchanged.
	 */
	public String getThumbPath(String url, int width) {
		if (url == null || url.length() == 0) {
			return url;
		}
		String[] resolved = NoteImageHelper.getInstance().resolveImage(url, AppConstants.iconDir, width);
		return resolved[0].length() > 0 ? resolved[0] : resolved[1];
	}
}
