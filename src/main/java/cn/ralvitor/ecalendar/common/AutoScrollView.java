/*
 * RelativeLayout that animates its own scroll position with a Scroller using a decelerating
 * interpolator. On each computeScroll pass it jumps to the scroller's current offset and asks for
 * another frame until the animation ends. If a cache clear is pending at that point, it turns off
 * the drawing cache of every child that is not GONE.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;

public class AutoScrollView extends RelativeLayout {

	private Context context;
	private Scroller scroller;
	private boolean pendingCacheClear = false;

	public AutoScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		scroller = new Scroller(context, new DecelerateInterpolator());
	}

	private void finishScrolling() {
		pendingCacheClear = false;
		setScrollingCacheEnabled(false);
	}

	private void applyScroll(int x, int y) {
		super.scrollTo(x, y);
	}

	private void setScrollingCacheEnabled(boolean enabled) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View layout = getChildAt(i);
			if (layout.getVisibility() != GONE) {
				layout.setDrawingCacheEnabled(enabled);
			}
		}
	}

	@Override
	public void computeScroll() {
		// Returning right after postInvalidate keeps the child caches while frames remain. The
		// pending clear only runs on a pass where the scroller has finished or reports no new
		// offset.
		if (!scroller.isFinished()) {
			if (scroller.computeScrollOffset()) {
				applyScroll(scroller.getCurrX(), scroller.getCurrY());
				postInvalidate();
				return;
			}
		}
		if (pendingCacheClear) {
			finishScrolling();
		}
	}

}
