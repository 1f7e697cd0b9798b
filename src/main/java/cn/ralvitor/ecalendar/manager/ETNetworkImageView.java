/*
 * Image view that turns each requested URL into a thumbnail path sized to the view's current
 * width, then passes it to the parent's setImageUrl. It also gives the parent the loader held by
 * an ImageCacheHelper that is fetched lazily on first use.
 */
package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import cn.ralvitor.eloader.image.ETNetImageView;
import cn.ralvitor.ecalendar.manager.ImageLoader;

public class ETNetworkImageView extends ETNetImageView {

	private ImageCacheHelper netImageHelper;

	public ETNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ETNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ETNetworkImageView(Context context) {
		super(context);
	}

	/**
	 * Null or empty URLs pass through unchanged and never touch the helper. Otherwise the
	 * thumbnail path is built from the current view width and also stored as the view tag, so the
	 * tag holds the URL actually loaded.
	 */
	private String resolveUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return url;
		}
		int width = getViewWidth();
		if (netImageHelper == null) {
			netImageHelper = ImageCacheHelper.getInstance(getContext());
		}
		url = netImageHelper.getThumbPath(url, width);
		setTag(url);
		return url;
	}

	public void loadImage(String url, int defId) {
		try {
			// Any exception from resolving or loading is printed and swallowed, so callers never
			// see it.
			super.setImageUrl(resolveUrl(url), defId, null, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadImageWithListener(String url, int defId, ImageLoadListener listener) {
		try {
			super.setImageUrl(resolveUrl(url), defId, listener, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected ImageLoader getImageLoader() {
		// The helper is created lazily here as well, so whichever of this method and resolveUrl
		// runs first obtains it.
		if (netImageHelper == null) {
			netImageHelper = ImageCacheHelper.getInstance(getContext());
		}
		return netImageHelper.getLoader();
	}

}
