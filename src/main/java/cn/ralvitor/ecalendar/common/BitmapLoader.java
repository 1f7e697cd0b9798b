package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Decodes pictures scaled down to a size, and writes scaled copies of them as JPEG files.
 */
public class BitmapLoader {
	/** Longest side of a picture stored with a note or a post. */
	public static final int MAX_SIDE = 1280;
	private static final int JPEG_QUALITY = 85;

	/**
	 * Decodes the file so that it fits within maxWidth x maxHeight, keeping its shape. Returns null
	 * when the file cannot be decoded.
	 */
	public Bitmap loadBitmap(String path, int maxWidth, int maxHeight) {
		return loadBitmap(path, maxWidth, maxHeight, false);
	}

	/**
	 * As loadBitmap(path, w, h), but with exact the picture is stretched to exactly w x h (for
	 * share thumbnails).
	 */
	public Bitmap loadBitmap(String path, int width, int height, boolean exact) {
		if (path == null) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null) {
				return null;
			}
			if (exact) {
				return replace(bitmap, Bitmap.createScaledBitmap(bitmap, width, height, true));
			}
			return fitWithin(bitmap, width, height);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Decodes a drawable resource stretched to width x height (weather icons in charts). */
	public static Bitmap loadBitmap(Context context, int resId, int width, int height) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		return replace(bitmap, Bitmap.createScaledBitmap(bitmap, width, height, true));
	}

	/**
	 * Prepares a chosen picture for a note or post: turned upright by orientation (degrees),
	 * scaled to at most MAX_SIDE on its longest side and written as a JPEG into
	 * AppConstants.iconDir, under a name made from the source path and orientation (so preparing
	 * the same picture twice gives the same file). A source that is already an upright JPEG of a
	 * fitting size is returned as it is, unless copy is set: pictures that belong to another app
	 * are always copied, since their file may go away. Returns null when the file cannot be read
	 * or written.
	 */
	public String compressImage(String path, int orientation, boolean copy) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		boolean fits = Math.max(options.outWidth, options.outHeight) <= MAX_SIDE;
		boolean jpeg = "image/jpeg".equals(options.outMimeType);
		if (!copy && fits && jpeg && orientation % 360 == 0) {
			return path;
		}
		String target = AppConstants.iconDir + CommonUtils.md5Hex((path + "#" + orientation).getBytes()) + ".jpg";
		Bitmap bitmap = loadBitmap(path, MAX_SIDE, MAX_SIDE);
		if (bitmap == null) {
			return null;
		}
		if (orientation % 360 != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			bitmap = replace(bitmap, Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
		}
		boolean saved = save(bitmap, target);
		bitmap.recycle();
		return saved ? target : null;
	}

	/**
	 * Writes the picture at src, scaled to at most width pixels wide, as a JPEG at dst (which may
	 * be src itself). Returns dst, or null on failure.
	 */
	public String compressImage(String src, String dst, int width) {
		return saveScaledBitmap(dst, src, width, Integer.MAX_VALUE) ? dst : null;
	}

	/**
	 * Writes the picture at src, scaled to fit within width x height, as a JPEG at dst (a chosen
	 * wallpaper scaled to the screen). Returns whether it was written.
	 */
	public boolean saveScaledBitmap(String dst, String src, float width, float height) {
		Bitmap bitmap = loadBitmap(src, (int) width, (int) height);
		if (bitmap == null) {
			return false;
		}
		boolean saved = save(bitmap, dst);
		bitmap.recycle();
		return saved;
	}

	/** The picture as PNG bytes (share thumbnails); with recycle the bitmap is freed afterwards. */
	public byte[] toByteArray(Bitmap bitmap, boolean recycle) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (recycle) {
			bitmap.recycle();
		}
		return out.toByteArray();
	}

	private static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
		int sample = 1;
		if (maxWidth <= 0 || maxHeight <= 0) {
			return sample;
		}
		while (width / (sample * 2) >= maxWidth && height / (sample * 2) >= maxHeight) {
			sample *= 2;
		}
		return sample;
	}

	private static Bitmap fitWithin(Bitmap bitmap, int maxWidth, int maxHeight) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (maxWidth <= 0 || maxHeight <= 0 || (w <= maxWidth && h <= maxHeight)) {
			return bitmap;
		}
		float scale = Math.min((float) maxWidth / w, (float) maxHeight / h);
		int nw = Math.max(1, Math.round(w * scale));
		int nh = Math.max(1, Math.round(h * scale));
		return replace(bitmap, Bitmap.createScaledBitmap(bitmap, nw, nh, true));
	}

	/** Frees old when a new bitmap was made from it. */
	private static Bitmap replace(Bitmap old, Bitmap made) {
		if (made != old) {
			old.recycle();
		}
		return made;
	}

	private static boolean save(Bitmap bitmap, String path) {
		File file = new File(path);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
