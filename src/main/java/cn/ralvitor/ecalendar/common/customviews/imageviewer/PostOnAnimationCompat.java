package cn.ralvitor.ecalendar.common.customviews.imageviewer;

import android.annotation.TargetApi;
import android.view.View;

/** Runs an action on the view's next animation frame (API 16 and up). */
@TargetApi(16)
public class PostOnAnimationCompat {
	public static void postOnAnimation(View view, Runnable action) {
		view.postOnAnimation(action);
	}
}
