package cn.ralvitor.ecalendar.manager;

import java.io.File;

/**
 * Empties cache directories (the settings screen's "clear cache").
 */
public class CacheCleaner {

	/**
	 * Deletes everything inside the directory at path, keeping the directory itself. A missing
	 * path or a plain file is left alone.
	 */
	public static void clearDirectory(String path) {
		if (path == null) {
			return;
		}
		deleteChildren(new File(path));
	}

	private static void deleteChildren(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				deleteChildren(f);
			}
			f.delete();
		}
	}
}
