package cn.ralvitor.ecalendar.common.customviews.imageviewer;

import android.view.View;

/** Tap callbacks of PhotoView. */
public class PhotoTapHelper {
	public interface OnViewTapListener {
		/** A single tap at (x, y) in the view's coordinates. */
		void onViewTap(View view, float x, float y);
	}
}
