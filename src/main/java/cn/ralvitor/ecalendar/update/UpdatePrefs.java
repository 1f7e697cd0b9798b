/*
 * A lazily created singleton over a private SharedPreferences file that holds update state. It
 * stores the last check time, the forced-check flag, the offered version name, and the downloaded
 * APK's path and version. Each setter writes through one shared Editor and commits synchronously
 * before returning.
 */
package cn.ralvitor.ecalendar.update;

import android.content.Context;
import android.content.SharedPreferences;

public class UpdatePrefs {
	private Context context;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	// 文件名
	private String prefsName = "Update.db";

	// 单例
	private static UpdatePrefs instance;

	private UpdatePrefs(Context context) {
		this.context = context;
		prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public static UpdatePrefs getInstance(Context context) {
		if (instance == null) {
			// The application context is kept so the singleton does not hold an Activity; the
			// first caller's context serves every later call.
			instance = new UpdatePrefs(context.getApplicationContext());
		}
		return instance;
	}

	// 系统最后一次更新时间
	public long getUpdateTime() {
		// A default of 0 means never checked, so the first check always passes the three-hour
		// throttle.
		return prefs.getLong("updateTime", 0);
	}

	public void setDownApkVersionCode(int code) {
		editor.putInt("DownApkVersionCode", code);
		// commit writes to disk before returning, so a read right after sees the value.
		editor.commit();
	}

	public void setUpdateTime(long time) {
		editor.putLong("updateTime", time);
		editor.commit();
	}

	public void setIsNeedUpdateCode(String code) {
		editor.putString("IsNeedUpdateCode_new", code);
		editor.commit();
	}

	public void setIsNeedCheckUpdate(boolean isUpdate) {
		editor.putBoolean("IsNeedCheckUpdate_new", isUpdate);
		editor.commit();
	}

	public String getIsNeedUpdateCode() {
		return prefs.getString("IsNeedUpdateCode_new", "");
	}

	public void setDownApkPath(String path) {
		editor.putString("DownApkPath", path);
		editor.commit();
	}

	public void setDownApkVersionName(String versionName) {
		editor.putString("DownApkVersionName", versionName);
		editor.commit();
	}

	public boolean isNeedCheckUpdate() {
		// Defaults to false, so without a stored forced update the throttle applies.
		return prefs.getBoolean("IsNeedCheckUpdate_new", false);
	}

	public String getDownApkPath() {
		return prefs.getString("DownApkPath", "");
	}

	public String getDownApkVersionName() {
		return prefs.getString("DownApkVersionName", "");
	}

	public int getDownApkVersionCode() {
		return prefs.getInt("DownApkVersionCode", 0);
	}
}
