/*
 * Schedules an action for a view's next frame: PostOnAnimationCompat on API 17 and up, otherwise
 * postDelayed by 16 ms.
 */
package cn.ralvitor.ecalendar.common.customviews.imageviewer;

import android.os.Build;
import android.view.View;

public class AnimationCompat {
	public static void postOnNextFrame (View view, Runnable action) {
		if (Build.VERSION.SDK_INT >= 17) {
			PostOnAnimationCompat.postOnAnimation(view, action);
		} else {
			view.postDelayed(action, 16);
		}
	}
}
