/*
 * Keeps two push records in their own preferences file, opened with MODE_MULTI_PROCESS from API
 * level 11 and MODE_PRIVATE below it. The records are the last alias time and whether the alias is
 * registered.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class UmengPreferences {
	private String prefsName = "Umeng";

	private Context context;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;

	public UmengPreferences(Context context) {
		this.context = context;
		this.preferences = context.getSharedPreferences(prefsName,
				(Build.VERSION.SDK_INT >= 11) ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
		this.editor = preferences.edit();
	}

	public long getLastAliasTime() {
		// Returns 0 when no time is stored; isAliasRegistered returns false while unset.
		return preferences.getLong("LastRegisterPushTimeMills", 0);
	}

	public void setLastAliasTime(long mills) {
		editor.putLong("LastRegisterPushTimeMills", mills);
		editor.commit();
	}

	public boolean isAliasRegistered() {
		return preferences.getBoolean("IsUmengPushRegisterWithAppInfo", false);
	}

	public void setAliasRegistered(boolean need) {
		editor.putBoolean("IsUmengPushRegisterWithAppInfo", need);
		editor.commit();
	}
}
