package cn.ralvitor.ecalendar.common;

import android.os.SystemClock;

/**
 * Drops a second tap that comes too soon after the last accepted one.
 */
public class ClickGuard {
	private static final long MIN_INTERVAL_MS = 500;
	private static long lastClickTime = 0;

	/**
	 * Returns true when this tap follows the last accepted tap within 500 ms; otherwise records it
	 * as the last accepted tap and returns false.
	 */
	public static synchronized boolean isFastClick() {
		long now = SystemClock.elapsedRealtime();
		if (lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL_MS) {
			return true;
		}
		lastClickTime = now;
		return false;
	}
}
