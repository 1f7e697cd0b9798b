package cn.ralvitor.ecalendar.tools.locked;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.List;

/**
 * The notebook's gesture lock: whether it is on and the pattern that opens it. The pattern is
 * stored as the cells' indexes (row * 3 + column), e.g. an L of 0,3,6,7 as "0367".
 */
public class LockScreenManager {
	private static final String PREFS_NAME = "gesture_lock";
	private static final String KEY_ENABLED = "enabled";
	private static final String KEY_PATTERN = "pattern";

	private SharedPreferences prefs;

	public LockScreenManager(Application application) {
		prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * On only when it was switched on and a pattern has been saved, so a setup left half-way
	 * locks nothing.
	 */
	public boolean isLockEnabled() {
		return prefs.getBoolean(KEY_ENABLED, false) && !TextUtils.isEmpty(prefs.getString(KEY_PATTERN, ""));
	}

	/** Switches the lock on; it takes effect once a pattern is saved. */
	public void enableLock() {
		prefs.edit().putBoolean(KEY_ENABLED, true).apply();
	}

	public void saveLockPattern(List<LockPatternView.Cell> pattern) {
		prefs.edit().putString(KEY_PATTERN, patternToString(pattern)).putBoolean(KEY_ENABLED, true).apply();
	}

	public boolean checkPattern(List<LockPatternView.Cell> pattern) {
		String saved = prefs.getString(KEY_PATTERN, "");
		return !TextUtils.isEmpty(saved) && saved.equals(patternToString(pattern));
	}

	/** Forgets the pattern and switches the lock off. */
	public void clearPassword() {
		prefs.edit().remove(KEY_PATTERN).putBoolean(KEY_ENABLED, false).apply();
	}

	private static String patternToString(List<LockPatternView.Cell> pattern) {
		if (pattern == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (LockPatternView.Cell cell : pattern) {
			sb.append(cell.getRow() * 3 + cell.getColumn());
		}
		return sb.toString();
	}
}
