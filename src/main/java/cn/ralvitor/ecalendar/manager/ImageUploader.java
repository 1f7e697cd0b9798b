package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.graphics.BitmapFactory;

import org.json.JSONObject;

/**
 * Uploads a local media file (picture, voice record or attachment) as a multipart "file" part to
 * ApiUrls.fileUploadUrl through HttpManager.upload. The reply is the server's JSON:
 * {status (1000 = OK), url, media_id, width, height}.
 */
public class ImageUploader {

	public ImageUploader(Context context) {
	}

	/**
	 * Uploads any of the three media kinds (the server tells them apart by the file). Never returns null: a failed request or an unreadable reply gives {"status":2002,"desc":…}.
	 * For pictures the reply's width and height are filled from the local file when the server
	 * left them out.
	 */
	public JSONObject uploadImage(String path) {
		try {
			String reply = HttpManager.getInstance().upload(path, null);
			JSONObject result = new JSONObject(reply);
			if (!result.has("width") || !result.has("height")) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				if (options.outWidth > 0 && options.outHeight > 0) {
					result.put("width", String.valueOf(options.outWidth));
					result.put("height", String.valueOf(options.outHeight));
				}
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			JSONObject failure = new JSONObject();
			try {
				failure.put("status", 2002);
				failure.put("desc", String.valueOf(e.getMessage()));
			} catch (Exception ignored) {
			}
			return failure;
		}
	}
}
