package cn.ralvitor.ecalendar.common.customviews;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import cn.ralvitor.eloader.image.ETNetImageView;

/**
 * An auto-turning banner of pictures given by URL. It moves to the next picture every
 * setADLongTime milliseconds while started (wrapping to the first), tells its listener which
 * picture is showing and which was tapped, and keeps the given scrolling parents from taking a
 * sideways drag away from it.
 */
public class ETBannerView extends ViewPager {

	public interface IndicatorListener {
		void onScreenChanged(int index);

		void onScreenClicked(int index);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final GestureDetector tapDetector;
	private String[] urls = new String[0];
	private int intervalMs = 5000;
	private boolean scrolling = false;
	private IndicatorListener indicatorListener;
	private ViewGroup scrollParent;
	private ListView scrollList;

	private final Runnable turnPage = new Runnable() {
		@Override
		public void run() {
			if (!scrolling || urls.length < 2) {
				return;
			}
			setCurrentItem((getCurrentItem() + 1) % urls.length, true);
			handler.postDelayed(this, intervalMs);
		}
	};

	public ETBannerView(Context context) {
		this(context, null);
	}

	public ETBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (indicatorListener != null && urls.length > 0) {
					indicatorListener.onScreenClicked(getCurrentItem());
				}
				return false;
			}
		});
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (indicatorListener != null) {
					indicatorListener.onScreenChanged(position);
				}
			}
		});
	}

	/** Time each picture stays, in milliseconds. */
	public void setADLongTime(int millis) {
		this.intervalMs = millis;
	}

	public void setIndicatorListener(IndicatorListener listener) {
		this.indicatorListener = listener;
	}

	/** The pictures' URLs (or local paths); the banner goes back to the first one. */
	public void setADContent(String[] pictureUrls) {
		urls = pictureUrls == null ? new String[0] : pictureUrls;
		setAdapter(new BannerAdapter());
		setCurrentItem(0, false);
	}

	/** The scrolling views around the banner (for example a pull-to-refresh frame and its list). */
	public void setScrollParents(ViewGroup parent, ListView listView) {
		this.scrollParent = parent;
		this.scrollList = listView;
	}

	public int getmCurrentScreen() {
		return getCurrentItem();
	}

	public void startScroll() {
		scrolling = true;
		handler.removeCallbacks(turnPage);
		handler.postDelayed(turnPage, intervalMs);
	}

	public void stopScroll() {
		scrolling = false;
		handler.removeCallbacks(turnPage);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		tapDetector.onTouchEvent(ev);
		int action = ev.getActionMasked();
		boolean holding = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
		if (scrollParent != null) {
			scrollParent.requestDisallowInterceptTouchEvent(holding);
		}
		if (scrollList != null) {
			scrollList.requestDisallowInterceptTouchEvent(holding);
		}
		// The user's drag resets the timer, so a picture is not turned right after a swipe.
		if (scrolling) {
			handler.removeCallbacks(turnPage);
			if (!holding) {
				handler.postDelayed(turnPage, intervalMs);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(turnPage);
		super.onDetachedFromWindow();
	}

	private class BannerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return urls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ETNetImageView image = new ETNetImageView(container.getContext());
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			image.setImageUrl(urls[position], -1);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
