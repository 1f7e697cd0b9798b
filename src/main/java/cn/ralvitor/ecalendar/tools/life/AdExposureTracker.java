/*
 * Keeps up to three shared trackers for ad display, chosen by a type number, and posts expose and
 * click events to a collection endpoint on a background thread. getInstance creates each slot
 * lazily, and releaseAll releases and clears all three so the next call builds fresh ones.
 * obtainItem hands back the caller's previous ad until it has been shown twice. Otherwise it takes
 * the head of the pending queue while the time is before expireTime and reports an expose, and
 * failing that it records the listener and returns null. Reporting is gated by a preference that a
 * server response can switch off.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.view.View;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.tools.life.bean.AdData;


import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class AdExposureTracker {
	/**
	 * One instance per slot: type 0, type 1, and every other type share the third slot.
	 */
	private static AdExposureTracker sExposeInstance;
	private static AdExposureTracker sClickInstance;
	private static AdExposureTracker sOtherInstance;

	/**
	 * 3 minutes (180000 ms), compared with the time since startTime in startTimer; longInterval is
	 * 20 minutes (1200000 ms).
	 */
	private static long shortInterval = 1000 * 60 * 3;// 最小时间间隔
	private static long longInterval = 1000 * 60 * 20;

	/**
	 * Set on the first startTimer call made while the network is available; 0 means it is not yet
	 * set.
	 */
	private long startTime;// 开始时间
	/**
	 * Pending items are handed out only while the current time is below this value; it starts at
	 * 0.
	 */
	private long expireTime;// 过期时间
	/**
	 * Set by the constructor and cleared by the first obtainItem call that finds nothing to
	 * return, so that call skips startTimer.
	 */
	private boolean firstTime = false;

	public interface ExposeListener {
	}

	private final String exposeType = "expose";
	private final String clickType = "click";


	private ApplicationManager appManager;
	private Activity activity = null;
	private List<AdData> pendingItems;
	private ArrayList<ExposeListener> waitingListeners = null;

	/**
	 * The activity is stored only here; types 0 to 2 start the timer at once.
	 */
	private AdExposureTracker(Activity activity, int type) {
		firstTime = true;
		this.activity = activity;

		appManager = ApplicationManager.getInstance();

		pendingItems = new ArrayList<AdData>();

    if (type == 0 || type == 1 || type == 2) {
			startTimer();
		}
	}

	/**
	 * 
	 * @param activity
	 * @param type 广告类别
	 */
	public static AdExposureTracker getInstance(Activity activity, int type) {
		// An existing instance is returned as is, so a later call with another activity keeps the
		// first caller's activity.
		if (type == 0) {
			if (sExposeInstance == null) {
				sExposeInstance = new AdExposureTracker(activity, type);
			}
			return sExposeInstance;

		} else if (type == 1) {
			if (sClickInstance == null) {
				sClickInstance = new AdExposureTracker(activity, type);
			}
			return sClickInstance;
		}
		if (sOtherInstance == null) {
			sOtherInstance = new AdExposureTracker(activity, type);
		}
		return sOtherInstance;

	}

	/**
	 * Clearing the static slots after release lets the next getInstance build a new tracker
	 * instead of returning a released one whose lists are null.
	 */
	public static void releaseAll() {
		if (sExposeInstance != null) {
			sExposeInstance.release();
		}
		if (sClickInstance != null) {
			sClickInstance.release();
		}
		if (sOtherInstance != null) {
			sOtherInstance.release();
		}
		sExposeInstance = null;
		sClickInstance = null;
		sOtherInstance = null;
	}

	// 在后台线程上报广告事件，仅在开关打开时执行
	private void reportAd(final AdData data, final String event) {
		// Checked on the calling thread; when the preference is off, no thread is started.
		if (CalendarPreferences.getInstance(ApplicationManager.appContext).isNeedTongjiAdContent()) {
			new Thread() {

				public void run() {
					super.run();
					try {
						Hashtable<String, String> params = new Hashtable<String, String>();
						params.put("app_type", "android");
						params.put("time", "" + System.currentTimeMillis());
						JSONObject json = new JSONObject();
						json.put("uuid", UUID.randomUUID().toString());
						json.put("event", event);
						// The regex removes every backslash from the JSON text, such as escaped
						// slashes.
						String adContent = json.toString().replaceAll("\\\\", "");
						params.put("ad", adContent);

						CommonUtils.log("jdoe " + params.toString());

						String tongjiAdContent = HttpManager.getInstance().postParams(
								"http://pclog.calendar.example/collect/gdt/ad", params);

						CommonUtils.log("jdoe tongjiAdContent " + tongjiAdContent);
						json = new JSONObject(tongjiAdContent);
						// A status of 3000 turns the preference off, so later reportAd calls
						// return without posting.
						if (json.has("status") && json.optInt("status") == 3000) {
							CalendarPreferences.getInstance(ApplicationManager.appContext).setNeedTongjiAdContent(false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	private void startTimer() {
		if (CommonUtils.isNetworkAvailable(ApplicationManager.appContext)) {
			if (startTime == 0) { // 首次显示时
				startTime = System.currentTimeMillis();
			} else {
				long currentTime = System.currentTimeMillis();
				if (currentTime - startTime >= shortInterval) {
				}
			}
		}

	}

	/**
	 * 获取要展示的广告，没有可用广告时返回null
	 */
	public AdData obtainItem(AdData old, ExposeListener listener) {
		try {
			// Example: an old ad with showCount 1 becomes 2 and is returned; passing it again with
			// 2 moves on to the queue.
			if (old != null) {
				// 展示次数不足2次时继续使用旧广告
				if (old.showCount < 2) {
					old.showCount = old.showCount + 1;
					return old;
				}
			}

			// pendingItems is null after release, so the size falls back to 0.
			int pendingSize = pendingItems != null ? pendingItems.size() : 0;
			if (pendingSize > 0 && System.currentTimeMillis() < expireTime) {
				AdData item = pendingItems.remove(0);
				reportAd(item, exposeType);
				item.showCount = 1;
				// Emptying the queue restarts the timer.
				if (pendingItems.size() == 0) {
					startTimer();
				}
				return item;
			}
			// Listeners are kept until release; the same listener can be added more than once.
			if (listener != null) {
				if (waitingListeners == null) {
					waitingListeners = new ArrayList<AdExposureTracker.ExposeListener>();
				}
				waitingListeners.add(listener);
			}

			if (firstTime) { // 首次调用时不启动计时
				firstTime = false;
			} else {
				startTimer();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void onExpose(AdData data, View contentView) {
	}

	/**
	 * 当广告被用户点击时调用
	 */
	public void reportClick(AdData data, View contentView) {
		// reportAd still checks the preference, so a click may send nothing.
		try {
			reportAd(data, clickType);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Leaves the static slot pointing at this instance; releaseAll clears the slots as well.
	 */
	public void release() {
		activity = null;
		if (pendingItems != null) {
			pendingItems.clear();
			pendingItems = null;
		}
		if (waitingListeners != null) {
			waitingListeners.clear();
			waitingListeners = null;
		}
	}

}
