package cn.ralvitor.ecalendar.common.helper.glide;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loads a picture given by URL or file path into an ImageView.
 */
public interface ImageLoader {

	/** Pictures shown while loading and when loading fails; 0 for none. */
	class Options {
		public final int placeholderRes;
		public final int errorRes;

		public Options(int placeholderRes, int errorRes) {
			this.placeholderRes = placeholderRes;
			this.errorRes = errorRes;
		}
	}

	void loadImage(Context context, ImageView view, String url);

	void displayImage(Context context, ImageView view, String url, Options options);
}
