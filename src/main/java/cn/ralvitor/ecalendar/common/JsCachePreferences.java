package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Caches the toolkit script that ETWebView injects into pages, with the time it expires.
 */
public class JsCachePreferences {
	private static final String PREFS_NAME = "JsCache";
	private static JsCachePreferences instance;

	private final SharedPreferences preferences;

	private JsCachePreferences(Context context) {
		preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized JsCachePreferences getInstance(Context context) {
		if (instance == null) {
			instance = new JsCachePreferences(context.getApplicationContext());
		}
		return instance;
	}

	/** "" until a script was saved. */
	public String getScript() {
		return preferences.getString("script", "");
	}

	/** 0 until a script was saved, so the first check always fetches. */
	public long getScriptExpireTime() {
		return preferences.getLong("expireTime", 0);
	}

	public void saveScript(long expireTime, String script) {
		preferences.edit().putLong("expireTime", expireTime).putString("script", script).apply();
	}
}
