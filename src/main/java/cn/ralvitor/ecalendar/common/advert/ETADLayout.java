/*
 * Wraps an ad or card view, reports its view and click events to PeacockManager and fires exposure
 * callbacks on its AdData, with optional rounded-corner clipping. A scroll owner calls
 * AdTimeCache.trackViews, which reaches trackView here. trackView schedules an exposure check, and
 * when at least half the view is inside the range it applies the 10-second throttles kept in
 * AdTimeCache. If those pass, reportEvent and reportCardView build ADEventBean records. Tracking
 * stays off until setAdInfo or setIsNeedTongji enables it.
 */
package cn.ralvitor.ecalendar.common.advert;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.manager.UrlParamBuilder;
import cn.ralvitor.ecalendar.tools.life.bean.AdData;
import cn.psea.sdk.ADEventBean;
import cn.psea.sdk.PeacockManager;


import java.lang.ref.WeakReference;
import java.util.Date;

public class ETADLayout extends RelativeLayout {
	/**
	 * An adId of -10000 suppresses the ad view event in trackView while still allowing the card
	 * event.
	 */
	private long adId = -1;
	private int roundRadius;
	private RectF roundRect;
	private int adMode = 1;
	private int adType = 0;
	private String campaignMark = "";
	private String pos = "";
	private String args = "";
	private String tongjiUrl = "";
	private int tongjiType = 0;
	private int pvAddType = 0;
	private String thirdViewStats = "";
	private String thirdClickStats = "";
	private boolean needTongji = false;
	private Context context;
	private int exposureStartY;
	private int exposureEndY;
	public AdData adData;
	/**
	 * -1000 means no card is attached, so no card view is reported.
	 */
	private int cardId = -1000;
	private String cardPos = "";
	private String cardArgs = "";
	private View selfView;
	private int storeType = 0;
	private PeacockManager peacockManager;
	private String cardEventId;

	private Path clipPath;
	private String viewEventType = "view";
	private String clickEventType = "click";
	private boolean showShare = true;

	/**
	 * Held weakly so the layout does not keep the listener alive.
	 */
	private WeakReference<OnDestroyListener> destroyListener;

	public ETADLayout(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Each URL gets a new thread, which keeps the network call off the UI thread.
	 */
	private void uploadAsync(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpManager.getInstance().request(url, new UrlParamBuilder());
			}
		}).start();
	}

	/**
	 * Stamps the event with the current time and this layout's ad fields, narrowing adId to int.
	 * The bean is queued through PeacockManager, and a non-empty third-party URL is also
	 * requested; any exception is printed and dropped.
	 */
	private void reportEvent(String eventType, String thirdStats) {
		try {
			ADEventBean adBean = new ADEventBean(eventType, System.currentTimeMillis(), (int) adId, adMode, adType);
			adBean.c_m = campaignMark;
			adBean.pos = pos;
			adBean.args = args;
			adBean.tongji_url = tongjiUrl;
			adBean.tongji_type = tongjiType;
			adBean.store_type = storeType;
			if (peacockManager == null) {
				peacockManager = PeacockManager.getInstance(context.getApplicationContext(), AppConstants.exitPageDir);
			}
			peacockManager.addAdEventUGC(ApplicationManager.appContext, adBean);
			if (!TextUtils.isEmpty(thirdStats)) {
				uploadAsync(thirdStats);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void reportCardView() {
		try {
			if (shouldReportCard()) {
				ADEventBean adBean;
				// Without a custom event id the card event is named card_view; in this method the
				// ad type is always 0 and the campaign mark empty.
				if (TextUtils.isEmpty(cardEventId)) {
					adBean = new ADEventBean("card_view", System.currentTimeMillis(), cardId, adMode, 0);
				} else {
					adBean = new ADEventBean(cardEventId, System.currentTimeMillis(), cardId, adMode, 0);
				}
				adBean.c_m = "";
				adBean.pos = cardPos;
				adBean.args = cardArgs;
				if (peacockManager == null) {
					peacockManager = PeacockManager.getInstance(context.getApplicationContext(), AppConstants.exitPageDir);
				}
				peacockManager.addAdEventUGC(ApplicationManager.appContext, adBean);
				CommonUtils.log("peacock---->event_type:" + adBean.e + "----card_id:" + cardId + "----pos:" + cardPos);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Notifies the ad data of an exposure, at most once every 10 seconds unless it wants every one
	private Runnable visibilityChecker = new Runnable() {
		// Runs on the UI thread via post, with the vertical range passed to checkExposure.
		@Override
		public void run() {
			// Visibility and position are checked again when the runnable runs, so a view scrolled
			// away during the 1.5 s delay records nothing.
			if (getVisibility() == View.VISIBLE && isOnScreen(exposureStartY, exposureEndY)) {
				try {
					if (adData != null) {
						// Always-expose data bypasses the throttle and leaves lastExposureTime
						// unchanged; that timestamp lives on the AdData, not on the layout.
						if (adData.shouldAlwaysExpose()) {
							adData.onExposure(ETADLayout.this);
						} else if (System.currentTimeMillis() - adData.lastExposureTime > 10 * 1000) {
							adData.onExposure(ETADLayout.this);
							adData.lastExposureTime = System.currentTimeMillis();
							CommonUtils.log("peacock---->event_type: ad --> " + adId);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Does nothing until adData is set. Removing the pending runnable first keeps only the latest
	 * range, so repeated scroll calls collapse into one check. With check true the check waits
	 * 1500 ms; otherwise it is posted at once, as trackView does.
	 */
	public void checkExposure(int startY, int endY, boolean check) {
		if (adData != null) {
			this.exposureStartY = startY;
			this.exposureEndY = endY;
			this.removeCallbacks(visibilityChecker);
			if (check && (adData == null || !adData.shouldAlwaysExpose()))
				this.postDelayed(visibilityChecker, 1500);
			else
				this.post(visibilityChecker);
		}
	}

	/**
	 * Switches tracking on and clears adData and the card fields, so a reused layout carries no
	 * previous card or exposure target.
	 */
	public void setAdInfo(long id, int md, int type) {
		this.adId = id;
		this.adMode = md;
		this.adType = type;
		needTongji = true;
		adData = null;
		cardId = -1000;
		cardPos = "";
	}

	public ETADLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ETADLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context mcontext) {
		context = mcontext;
		selfView = this;
		peacockManager = PeacockManager.getInstance(context.getApplicationContext(), AppConstants.exitPageDir);
	}

	public void setIsNeedTongji(boolean isNeed) {
		needTongji = isNeed;
	}

	public int getMd() {
		return this.adMode;
	}

	/**
	 * Date.getMonth is zero-based, hence the +1; March 5 gives 3-5, with no zero padding.
	 */
	public String getNowDateStr() {
		Date date = new Date();
		return (date.getMonth() + 1) + "-" + date.getDate();
	}

	public String getPos() {
		return pos;
	}

	public void setItemPvAddType(int pvType) {
		this.pvAddType = pvType;
	}

	// Card views are reported at most once every 10 seconds per card id
	public boolean shouldReportCard() {
		if (AdTimeCache.getCardTimes().containsKey(cardId)) {
			long time = AdTimeCache.getCardTimes().get(cardId);
			if (System.currentTimeMillis() - time > 10 * 1000) {
				AdTimeCache.getCardTimes().put(cardId, System.currentTimeMillis());
			} else {
				return false;
			}
		} else {
			AdTimeCache.getCardTimes().put(cardId, System.currentTimeMillis());
		}
		return true;
	}

	// Ad views are reported at most once every 10 seconds per ad, mode, position, args and card
	public boolean shouldReportView() {
		// For adId 5, mode 1, pos home, empty args and no card, the key is 5#1#home##-1000. When
		// pvAddType is 100, the same key is also stamped in the pv table.
		String keyStr = adId + "#" + adMode + "#" + pos + "#" + args + "#" + cardId;
		if (AdTimeCache.getViewTimes().containsKey(keyStr)) {
			long time = AdTimeCache.getViewTimes().get(keyStr);
			if (System.currentTimeMillis() - time > 10 * 1000) {
				AdTimeCache.getViewTimes().put(keyStr, System.currentTimeMillis());
				if (pvAddType == 100) {
					AdTimeCache.getPvTimes().put(keyStr, System.currentTimeMillis());
				}
			} else {
				return false;
			}
		} else {
			AdTimeCache.getViewTimes().put(keyStr, System.currentTimeMillis());
			if (pvAddType == 100) {
				AdTimeCache.getPvTimes().put(keyStr, System.currentTimeMillis());
			}
		}
		return true;
	}

	// True when at least half of the view lies within the given vertical range and the screen width
	public boolean isOnScreen(int startY, int endY) {
		try {
			int[] location = new int[2];
			getLocationOnScreen(location);
			// location holds the top-left corner in screen pixels. For a 200 px tall view with
			// range 100 to 1000, the top must lie strictly between 0 and 900. The horizontal test
			// uses the same half-size margin against AppConstants.screenWidth.
			return location[1] > startY - getHeight() / 2 && location[1] < endY - getHeight() / 2 && location[0] > -getWidth() / 2 && location[0] < (AppConstants.screenWidth - getWidth() / 2);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void trackView(int startY, int endY) {
		if (!needTongji)
			return;
		// A view whose window lacks focus, such as one behind a dialog, is not tracked.
		if (!hasWindowFocus()) {
			return;
		}
		// The exposure check is scheduled before the view throttle, so exposure callbacks do not
		// depend on whether a view event gets reported.
		checkExposure(startY, endY, false);
		if (isOnScreen(startY, endY)) {
			// One passing check covers both events; the card event then also faces its own
			// per-card throttle in shouldReportCard.
			if (shouldReportView()) {
				if (adId != -10000) {
					CommonUtils.log("peacock---->event_type:" + viewEventType + "---c_id:" + adId + "---md:" + adMode + "---pos:" + pos + "---args:" + args + "---c_m:" + campaignMark + "----third_stats_view:" + thirdViewStats);
					reportEvent(viewEventType, thirdViewStats);
				}
				if (cardId != -1000) {
					reportCardView();
				}
			}
		}
	}

	public void trackClick() {
		if (!needTongji) {
			return;
		}
		CommonUtils.log("peacock---->event_type:" + clickEventType + "---c_id:" + adId + "---md:" + adMode + "---pos:" + pos + "---args:" + args + "---c_m:" + campaignMark + "----third_stats_click" + thirdClickStats);
		reportEvent(clickEventType, thirdClickStats);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The clip path is rebuilt at the measured size on each layout, so the rounded corners
		// follow size changes.
		if (clipPath != null && roundRect != null) {
			roundRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
			clipPath.reset();
			clipPath.addRoundRect(roundRect, roundRadius, roundRadius, Path.Direction.CW);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// The listener is told before super runs, while the view is still attached.
		if (destroyListener != null && destroyListener.get() != null) {
			destroyListener.get().onDestroy();
		}
		super.onDetachedFromWindow();
	}

	public interface OnDestroyListener {
		void onDestroy();
	}

	public void setOnDestroyListener(OnDestroyListener listener) {
		this.destroyListener = new WeakReference<>(listener);
	}

	public void setRoundLayoutRadius(int roundRadius) {
		// A positive radius turns on clipping with a software layer so the path clip is applied. A
		// zero or negative radius drops the clip objects, and draw no longer clips.
		if (roundRadius > 0) {
			if (Build.VERSION.SDK_INT > 11) {
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			this.roundRadius = roundRadius;
			clipPath = new Path();
			roundRect = new RectF();
			postInvalidate();
		} else {
			roundRect = null;
			clipPath = null;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		try {
			// Clipping before super.draw covers the background and every child.
			if (clipPath != null && roundRect != null)
				canvas.clipPath(clipPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.draw(canvas);
	}

	public void setShowShare(boolean showShare) {
		this.showShare = showShare;
	}
}
