/*
 * Works out where a note image lives and how tall it will be when scaled to the screen width.
 * getImageHeight strips any earlier width suffix from the value and passes it to resolveImage on
 * the shared instance. It then reads only the bounds of the local file and scales its height by
 * screen width over image width. When no local file exists, it falls back to the loading
 * drawable's height. resolveImage builds the width-suffixed file name, checks the local directory,
 * and returns the local path, the suffixed URL and the file name.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.manager.ImageSizeManager;
import cn.weather.cool.R;


import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 此类用于获取图片路径，并根据屏幕宽度等比缩放，
 * 本地保存时文件名会自动添加缩放后缀
 */

public class NoteImageHelper {
	private static NoteImageHelper instance = null;

	public static int getImageHeight(Context context, String value) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int height = 0;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		Drawable loadingPic = ApplicationManager.appContext.getResources().getDrawable(
				R.drawable.note_pic_loading);

		int imageWidth = 0;
		int imageHeight = 0;
		value = value.replace("file://", "");
		// 去除尾巴
		value = value.replaceAll("\\.w.*?\\.jpg", "");
		value = value.replaceAll("!w.*?\\.jpg", "");

		String[] imgRes = NoteImageHelper.getInstance().resolveImage(value, AppConstants.iconDir,
				dm.widthPixels);
		String path = imgRes[0];
		if (path.equals("")) {
			height = loadingPic.getIntrinsicHeight();
		} else {
			BitmapFactory.decodeFile(path, options);
			imageWidth = options.outWidth;
			imageHeight = options.outHeight;

			// Example: on a screen 1080 pixels wide, an image of 540x300 gives a scale of 2.0 and
			// a height of 600.
			float scale = (float) dm.widthPixels / imageWidth;

			height = (int) (imageHeight * scale);
		}
		return height;
	}

	/**
	 * Creates the shared instance on the first call and returns the same one afterwards.
	 */
	public static NoteImageHelper getInstance() {
		if (instance == null) {
			instance = new NoteImageHelper();
		}
		return instance;
	}

	/**
	 * 通过值获取网络图片的URL <br>
	 * 生成的时候，根据显示宽度加上相应的图片缩放参数
	 *
	 * @param fw
	 *            用于显示的屏幕宽度
	 * @param url
	 *            图片URL
	 * @param rpathPrefix
	 *            本地文件前缀
	 * @return 返回图片的相关路径 0: 本地文件全路径 , 没有则为空字符<br>
	 *         1: 对应缩放为 fw 的图片路径 <br>
	 *         2: 图片名称
	 */
	public String[] resolveImage(String url, String rpathPrefix, int fw) {
		String local = "";

		String fileUrl = url;
		// Drops the query string so it plays no part in the file name, e.g. 'a/b.jpg?x=1' becomes
		// 'a/b.jpg'.
		if (fileUrl.contains("?")) {
			int queryStart = fileUrl.indexOf("?");
			fileUrl = fileUrl.substring(0, queryStart);
		}
		String sizeSuffix = "";
		File file = null;
		try {
			try {
				fileUrl = URLDecoder.decode(fileUrl, "utf-8");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			// The local name is the part after the last slash; with no slash, lastIndexOf gives -1
			// and the whole string is used.
			int slashIndex = fileUrl.lastIndexOf("/");
			String fileName = fileUrl.substring(slashIndex + 1);
			// Only the two image hosts get a width suffix, checked against the original url; for
			// any other URL sizeSuffix stays empty, so the local name is the bare file name.
			if (url.startsWith("http://images.example")) {
				sizeSuffix = ".w" + ImageSizeManager.getImageWidth(fw) + ".jpg";
			} else if (url.contains(".images.example")) {
				sizeSuffix = "!w" + ImageSizeManager.getImageWidth(fw) + ".jpg";
			}
			String path = "";
			if (rpathPrefix == null) {
				path = AppConstants.iconDir;
			} else {
				path = rpathPrefix;
			}
			file = new File(path + fileName + sizeSuffix);
			// A remote URL with no cached file yields an empty local path, which getImageHeight
			// treats as not yet available; a non-HTTP value is returned as its own local path.
			if (file.exists()) {
				local = file.getAbsolutePath();
			} else {
				if (url.startsWith("http:") || url.startsWith("https:")) {
					local = "";
				} else {
					local = url;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return new String[] { local, url + sizeSuffix, file.getName() };
	}
}
