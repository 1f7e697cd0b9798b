package cn.ralvitor.ecalendar.tools.notebook;

import cn.ralvitor.ecalendar.manager.ImageLoader;

import java.io.File;

/**
 * Brings a network picture into a local folder at the size used for the given display width
 * (NoteImageHelper.resolveImage names and sizes it), reusing a copy downloaded before.
 */
public class ImageDownloadManager {
	private static ImageDownloadManager instance;

	public static synchronized ImageDownloadManager getInstance() {
		if (instance == null) {
			instance = new ImageDownloadManager();
		}
		return instance;
	}

	/**
	 * @return 0: the local file ("" when the download failed), 1: the sized URL, 2: the file name
	 */
	public String[] download(String url, String dir, int width) {
		String[] resolved = NoteImageHelper.getInstance().resolveImage(url, dir, width);
		if (resolved[0].length() > 0 && new File(resolved[0]).exists()) {
			return resolved;
		}
		String path = new ImageLoader(dir).downloadImage(resolved[1], resolved[2]);
		File file = new File(path);
		resolved[0] = file.exists() && file.length() > 0 ? path : "";
		return resolved;
	}
}
