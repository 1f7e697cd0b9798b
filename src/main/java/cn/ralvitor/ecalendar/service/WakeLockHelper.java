package cn.ralvitor.ecalendar.service;

import android.content.Context;
import android.os.PowerManager;

/**
 * Manages a simple static {@link PowerManager.WakeLock} to allow components to hold the CPU
 * for brief periods.
 * 
 * @see PowerManager.WakeLock
 */
class WakeLockHelper {

	/**
	 * At most one lock is held at a time. The field is shared by every caller in the process.
	 */
	private static PowerManager.WakeLock wakeLock;

	/**
	 * A partial lock keeps the CPU running while the screen may turn off.
	 */
	static PowerManager.WakeLock createWakeLock(Context context) {
		return ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlarmClock");
	}

	/**
	 * Does nothing when no lock is held. Clearing the field lets the next acquire create a new
	 * lock.
	 */
	static void releaseWakeLock() {
		if (null != wakeLock) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	static void acquireWakeLock(Context context) {
		// A repeat acquire is a no-op, so one release undoes any number of acquires.
		if (null != wakeLock) {
			return;
		}

		wakeLock = createWakeLock(context);
		wakeLock.acquire();
	}
}
