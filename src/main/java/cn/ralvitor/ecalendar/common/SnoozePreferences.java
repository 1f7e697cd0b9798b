/*
 * Reads snooze settings from the preferences file named by prefsName; the only value read here is
 * whether silent mode is ignored.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SnoozePreferences {
	private String prefsName = "Suisent_snooze";

	private Context context;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;

	public SnoozePreferences(Context context) {
		this.context = context;
		this.preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		this.editor = preferences.edit();
	}

	public boolean isIgnoreSilent() {
		// Returns true while the key is unset.
		return preferences.getBoolean("isIgnoreSlient", true);
	}
}
