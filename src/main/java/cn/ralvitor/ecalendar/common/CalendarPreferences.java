/*
 * Wraps one SharedPreferences file, named by prefsName, behind typed getters and setters for
 * calendar, weather, widget, splash, push, ad and account settings. Callers get a fresh instance
 * from getInstance. Each instance reads through its preferences handle and writes through the
 * single Editor made in its constructor. Nearly every setter stages its keys and then calls
 * commit, which blocks until the file is written; setBooleanPreference is the exception and uses
 * apply. Some keys are built from a fixed prefix plus an argument, so per-account or per-item
 * values share the file, and clearPreferences relies on one of those prefixes to drop values in
 * bulk.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class CalendarPreferences {
	/**
	 * Name of the preferences file that every key in this class is read from and written to.
	 */
	private String prefsName = "ECalendarPreferences";

	Context context;
	SharedPreferences preferences;
	/**
	 * Made once per instance and reused by every setter. Staged puts and removes stay pending
	 * until the next commit or apply on it, and each setter issues that call itself.
	 */
	SharedPreferences.Editor editor;

	public CalendarPreferences(Context context) {
		this.context = context;
		// On API level 11 and above the file is opened with MODE_MULTI_PROCESS, which has the file
		// on disk checked for changes made by another process. Older levels fall back to
		// MODE_PRIVATE.
		this.preferences = context.getSharedPreferences(prefsName,
				(Build.VERSION.SDK_INT >= 11) ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
		this.editor = preferences.edit();
	}

	/**
	 * Returns a new instance on every call and caches nothing. A null context falls back to
	 * ApplicationManager.appContext. Otherwise the caller's application context is used, so an
	 * Activity passed in is not kept.
	 */
	public static CalendarPreferences getInstance(Context context) {
		if (null == context)
			return new CalendarPreferences(ApplicationManager.appContext);
		return new CalendarPreferences(context.getApplicationContext());
	}

	/**
	 * The key is "daoshuri" plus j, so each j has its own slot; for j = 3 the key is "daoshuri3".
	 * Returns -11 when that slot was never set or was cleared by removeDaoshuri.
	 */
	public int getDaoshuri(int j) {
		return preferences.getInt("daoshuri" + j, -11);
	}

	public void setDaoshuri(int j, int month) {
		editor.putInt("daoshuri" + j, month);
		editor.commit();
	}

	public void removeDaoshuri(int j) {
		editor.remove("daoshuri" + j);
		editor.commit();
	}

	// 获取当前版本信息
	public int getCurVersionCode() {
		// Returns 0 when no code has been stored yet; getNowVersionCode uses the same default.
		return preferences.getInt("curVersionCode", 0);
	}

	public int getNowVersionCode() {
		return preferences.getInt("nowVersionCode", 0);
	}

	// 更新当前版本号
	public void setCurVersionCode(int versionCode) {
		editor.putInt("curVersionCode", versionCode);
		editor.commit();
	}

	// 更新最新版本号
	public void setNowVersionCode(int versionCode) {
		editor.putInt("nowVersionCode", versionCode);
		editor.commit();
	}

	// 保存屏幕宽度与高度
	public void setDisplaySize(int displayWidth, int displayHeight) {
		// Both dimensions are staged first and then written by one commit, so they always land in
		// the same file update. Their getters return 0 until a size is saved.
		editor.putInt("displayWidth", displayWidth);
		editor.putInt("displayHeight", displayHeight);
		editor.commit();
	}

	// 获取宽度
	public int getDisplayWidth() {
		return preferences.getInt("displayWidth", 0);
	}

	// 获取高度
	public int getDisplayHeight() {
		return preferences.getInt("displayHeight", 0);
	}

	public void setFestivalsData(String data) {
		editor.putString("FestivalsData", data);
		editor.commit();
	}

	public String getFestivalsData() {
		return preferences.getString("FestivalsData", "");
	}

	public void setWhereFes(String where) {
		editor.putString("whereFes", where);
		editor.commit();
	}

	public String getWhereFes() {
		// Falls back to "cn" when nothing has been stored.
		return preferences.getString("whereFes", "cn");
	}

	public void setWeatherNotice(boolean isWeatherNotice) {
		editor.putBoolean("isWeatherNotice", isWeatherNotice);
		editor.commit();
	}

	public boolean isWeatherNotice() {
		// Defaults to true, so weather notices count as on until a false is saved.
		return preferences.getBoolean("isWeatherNotice", true);
	}

	public int getWeatherNoticeTime() {
		// Returns -1 when no time has been stored; the setter's parameter is named minutes.
		return preferences.getInt("WeatherNoticeTime", -1);
	}

	public void setWeatherNoticeTime(int minutes) {
		editor.putInt("WeatherNoticeTime", minutes);
		editor.commit();
		// Any change of notice time also resets the stored notice date to "", the same value its
		// getter returns when the key is unset.
		setWeatherHasNoticeDate("");
	}

	// 从服务器端获取的天气提醒信息
	public boolean isWeatherNoticeFromNet() {
		return preferences.getBoolean("isWeatherNoticeFromNet", false);
	}

	public void setWeatherNoticeFromNet(boolean isWeatherNoticeFromNet) {
		editor.putBoolean("isWeatherNoticeFromNet", isWeatherNoticeFromNet);
		editor.commit();
	}

	public int getWeatherNoticeTimeFromNetStart() {
		return preferences.getInt("WeatherNoticeTimeFromNet_start", -1);
	}

	public int getWeatherNoticeTimeFromNetEnd() {
		return preferences.getInt("WeatherNoticeTimeFromNet_end", -1);
	}

	/**
	 * Start and end go out in one commit, so they are never stored apart; both getters return -1
	 * when unset.
	 */
	public void setWeatherNoticeTimeFromNet(int start, int end) {
		editor.putInt("WeatherNoticeTimeFromNet_start", start);
		editor.putInt("WeatherNoticeTimeFromNet_end", end);
		editor.commit();
	}

	public String getWeatherHasNoticeDate() {
		return preferences.getString("WeatherHasNoticeDate", "");
	}

	public void setWeatherHasNoticeDate(String weatherHasNoticeDate) {
		editor.putString("WeatherHasNoticeDate", weatherHasNoticeDate);
		editor.commit();
	}

	public int getMonthWidget4x3Month() {
		return preferences.getInt("monthWidget4X3Month", 0);
	}

	public int getMonthWidget4x3Year() {
		return preferences.getInt("monthWidget4X3Year", 0);
	}

	/**
	 * Month and year have separate setters, each with its own commit, so changing both means two
	 * writes. Both getters default to 0.
	 */
	public void setMonthWidget4x3Month(int month) {
		editor.putInt("monthWidget4X3Month", month);
		editor.commit();
	}

	public void setMonthWidget4x3Year(int year) {
		editor.putInt("monthWidget4X3Year", year);
		editor.commit();
	}

	public long getLastOpenAppTime() {
		return preferences.getLong("LastOpenAppTime", 0);
	}

	public void setLastOpenAppTime(long mills) {
		editor.putLong("LastOpenAppTime", mills);
		editor.commit();
	}

	public long getInstallAppTime() {
		return preferences.getLong("InstallAppTime", 0);
	}

	public void setInstallAppTime(long mills) {
		editor.putLong("InstallAppTime", mills);
		editor.commit();
	}

	public boolean isShowAlmanacAndWeatherInMyday() {
		return preferences.getBoolean("isShowAlmanacAndWeatherInMyday", true);
	}

	public boolean isShowAlmanacInMyday() {
		return preferences.getBoolean("isShowAlmanacInMyday", true);
	}

	public void setNeedTongjiAdContent(boolean needTongji) {
		editor.putBoolean("NeedTongjiAdContent", needTongji);
		editor.commit();
	}

	public boolean isNeedTongjiAdContent() {
		return preferences.getBoolean("NeedTongjiAdContent", true);
	}

	public void setNeedQiangzhiRefreshHolidaysInfo(boolean need) {
		editor.putBoolean("isNeedQiangzhiRefreshHolidaysInfo", need);
		editor.commit();
	}

	public boolean isNeedQiangzhiRefreshHolidaysInfo() {
		return preferences.getBoolean("isNeedQiangzhiRefreshHolidaysInfo", true);
	}

	public String getLastGeTuiReportClientId() {
		if (preferences == null || editor == null) {
			CalendarPreferences.getInstance(ApplicationManager.appContext);
		}
		return preferences.getString("LastGeTuiReportClientID", "");
	}

	public void setLastGeTuiReportClientId(String clientId) {
		if (preferences == null || editor == null) {
			CalendarPreferences.getInstance(ApplicationManager.appContext);
		}
		editor.putString("LastGeTuiReportClientID", clientId);
		editor.commit();
	}

	public long getLastGeTuiClientIdReportTime() {
		if (preferences == null || editor == null) {
			CalendarPreferences.getInstance(ApplicationManager.appContext);
		}
		return preferences.getLong("LastGeTuiClientIDReportTime", 0);
	}

	public void setLastGeTuiClientIdReportTime(long mills) {
		if (preferences == null || editor == null) {
			CalendarPreferences.getInstance(ApplicationManager.appContext);
		}
		editor.putLong("LastGeTuiClientIDReportTime", mills);
		editor.commit();
	}

	public long getLastShowSplashSuccessId() {
		if (preferences == null || editor == null) {
			CalendarPreferences.getInstance(ApplicationManager.appContext);
		}
		return preferences.getLong("LastShowSplashSuccessIDV2", -1);
	}

	public void setLastShowSplashSuccessId(long id) {
		if (preferences == null || editor == null) {
			CalendarPreferences.getInstance(ApplicationManager.appContext);
		}
		editor.putLong("LastShowSplashSuccessIDV2", id);
		editor.commit();
	}

	public long getNetAdFetchTime() {
		if (preferences == null || editor == null) {
			CalendarPreferences.getInstance(ApplicationManager.appContext);
		}
		return preferences.getLong("SplashGetNetDataTime", 0);
	}

	public void setNetAdFetchTime(long time) {
		if (preferences == null || editor == null) {
			CalendarPreferences.getInstance(ApplicationManager.appContext);
		}
		editor.putLong("SplashGetNetDataTime", time);
		editor.commit();
	}

	public int getSplashLastIndex() {
		if (preferences == null || editor == null) {
			CalendarPreferences.getInstance(ApplicationManager.appContext);
		}
		return preferences.getInt("SplashLastIndex", -1);
	}

	public void setSplashLastIndex(int index) {
		if (preferences == null || editor == null) {
			CalendarPreferences.getInstance(ApplicationManager.appContext);
		}
		editor.putInt("SplashLastIndex", index);
		editor.commit();
	}

	public boolean isBlockLoadAds() {
		if (preferences == null || editor == null) {
			CalendarPreferences.getInstance(ApplicationManager.appContext);
		}
		// Defaults to false, so ad loading counts as not blocked until true is saved.
		return preferences.getBoolean("is_block_load_ads", false);
	}

	public void setBlockLoadAds(boolean isBlock) {
		if (preferences == null || editor == null) {
			CalendarPreferences.getInstance(ApplicationManager.appContext);
		}
		editor.putBoolean("is_block_load_ads", isBlock);
		editor.commit();
	}

	public String getPushTags() {
		if (preferences == null || editor == null) {
			CalendarPreferences.getInstance(ApplicationManager.appContext);
		}
		return preferences.getString("LastPushTagString", "");
	}

	public void setPushTags(String tag) {
		if (preferences == null || editor == null) {
			CalendarPreferences.getInstance(ApplicationManager.appContext);
		}
		editor.putString("LastPushTagString", tag);
		editor.commit();
	}

	public void setFirstFeedBack(boolean isFirst) {
		editor.putBoolean("isFirstFeedBack", isFirst);
		editor.commit();
	}

	public boolean isFirstStartWeatherFromNotification() {
		return preferences.getBoolean("isFirstStartWeatherFromNotification451", true);
	}

	public void setFirstStartWeatherFromNotification(boolean isFirstStartWeatherFromNotification) {
		editor.putBoolean("isFirstStartWeatherFromNotification451", isFirstStartWeatherFromNotification);
		editor.commit();
	}

	public boolean isUseWeatherBg() {
		return preferences.getBoolean("isUseWeatherBg", true);
	}

	public void setUseWeatherBg(boolean isUseWeatherBg) {
		editor.putBoolean("isUseWeatherBg", isUseWeatherBg);
		editor.commit();
	}

	// 游戏是否启用
	public boolean isGamesEnabled() {
		// Stored as an int: only 1 counts as enabled. The unset default of 0, and any other value,
		// read as disabled.
		return preferences.getInt("games", 0) == 1;
	}

	public boolean isShowWeatherInMyday() {
		return preferences.getBoolean("isShowWeatherInMyday", true);
	}

	/**
	 * Any int can be stored, but isPersonCenter treats only 1 as on. clearPreferences removes this
	 * key.
	 */
	public void setPersonCenter(int type) {
		editor.putInt("personcenter", type);
		editor.commit();
	}

	public boolean isPersonCenter() {
		return (preferences.getInt("personcenter", 0) == 1) ? true : false;
	}

	public long getHotcityRequestTime() {
		return preferences.getLong("hotcity_request_time", 0);
	}

	public void setHotcityRequestTime(long mills) {
		editor.putLong("hotcity_request_time", mills);
		editor.commit();
	}

	/**
	 * The key is "logindlg_" plus the account, so each account keeps its own flag. A null account
	 * becomes "logindlg_null" through string concatenation.
	 */
	public void setLoginDialogShown(String account, boolean flag) {
		editor.putBoolean("logindlg_" + account, flag);
		editor.commit();
	}

	public boolean isLoginDialogShown(String account) {
		return preferences.getBoolean("logindlg_" + account, false);
	}

	/**
	 * Stored under "loginToken_" plus the account; clearPreferences deletes every key with that
	 * prefix.
	 */
	public void setLoginToken(String account, String token) {
		editor.putString("loginToken_" + account, token);
		editor.commit();
	}

	/**
	 * The key is "more_red_time_" plus key; for key "tools" that is "more_red_time_tools".
	 */
	public void setMoreRedTime(String key, long mills) {
		editor.putLong("more_red_time_" + key, mills);
		editor.commit();
	}

	/**
	 * Stored under "lastMessageTime"; returns 0 when unset.
	 */
	public long getLastPushNotifyTime() {
		return preferences.getLong("lastMessageTime", 0);
	}

	public void setLastPushNotifyTime(long mills) {
		editor.putLong("lastMessageTime", mills);
		editor.commit();
	}

	/**
	 * Path and title use separate keys with separate commits. Both read back as "" when unset.
	 */
	public void setTempAlarmRingPath(String value) {
		editor.putString("tempAlarmRingPath", value);
		editor.commit();
	}

	public String getTempAlarmRingPath() {
		return preferences.getString("tempAlarmRingPath", "");
	}

	public void setTempAlarmRingTitle(String value) {
		editor.putString("tempAlarmRingTitle", value);
		editor.commit();
	}

	public String getTempAlarmRingTitle() {
		return preferences.getString("tempAlarmRingTitle", "");
	}

	/**
	 * Generic accessors for any key. A key written here is the same entry that a typed method
	 * reads or writes if the names match.
	 */
	public void setPreferenceString(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	public void setPreferenceLong(String key, long value) {
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * Returns 0 for a missing key; getStringPreference returns "". Per SharedPreferences, reading
	 * a key stored with another type throws ClassCastException.
	 */
	public long getLongPreference(String key) {
		return preferences.getLong(key, 0);
	}

	public String getStringPreference(String key) {
		return preferences.getString(key, "");
	}

	/**
	 * Uses apply rather than commit. The value is visible to getters in this process at once, but
	 * the disk write happens in the background and no success result is returned.
	 */
	public void setBooleanPreference(String key, boolean value) {
		if (preferences == null || editor == null) {
			CalendarPreferences.getInstance(ApplicationManager.appContext);
		}
		editor.putBoolean(key, value);
		editor.apply();
	}

	/**
	 * Same write as setBooleanPreference, but with commit, which blocks until the file is written.
	 */
	public void setBooleanPreferenceNow(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * The caller picks the value for a missing key; the OrFalse and OrTrue variants below fix it
	 * to false or true.
	 */
	public boolean getBooleanPreference(String key, boolean defaultValue) {
		if (preferences == null || editor == null) {
			CalendarPreferences.getInstance(ApplicationManager.appContext);
		}
		return preferences.getBoolean(key, defaultValue);
	}

	public boolean getBooleanPreferenceOrFalse(String key) {
		if (preferences == null || editor == null) {
			CalendarPreferences.getInstance(ApplicationManager.appContext);
		}
		return preferences.getBoolean(key, false);
	}

	public boolean getBooleanPreferenceOrTrue(String key) {
		return preferences.getBoolean(key, true);
	}

	public void setBooleanPreferenceChecked(String key, boolean value) {
		if (preferences == null || editor == null) {
			CalendarPreferences.getInstance(ApplicationManager.appContext);
		}
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * After removal, each typed getter for that key returns its own default again.
	 */
	public void removePreference(String key) {
		editor.remove(key);
		editor.commit();
	}

	public void setLifeGuideCardCloseId(int id) {
		editor.putInt("LifeGuideCardCloseId", id);
		editor.commit();
	}

	public int getLifeGuideCardCloseId() {
		return preferences.getInt("LifeGuideCardCloseId", -1);
	}

	public void setTodayInfo(String str) {
		editor.putString("todayInfo", str);
		editor.commit();
	}

	public String getTodayInfo() {
		return preferences.getString("todayInfo", "");
	}

	public String getGuideCardInfo() {
		return preferences.getString("guideCardInfoStr", "");
	}

	/**
	 * The getters below split this int into time / 100 and time % 100. They check for the unset
	 * default of -1 first, because Java would give -1 / 100 = 0 and -1 % 100 = -1. The check turns
	 * it into 10 and 0 instead.
	 */
	public void setFestivalRemindTime(int time) {
		editor.putInt("systemFestival", time);
		editor.commit();
	}

	public int getFestivalRemindTime() {
		return preferences.getInt("systemFestival", -1);
	}

	// 百位以上为类型，未设置时为 10
	public int getFestivalRemindHour() {
		// For example, a stored 205 gives hour 2.
		return (getFestivalRemindTime() == -1) ? 10 : (getFestivalRemindTime() / 100);
	}

	// 末两位为索引
	public int getFestivalRemindMinute() {
		// For example, a stored 205 gives minute 5. When unset, the minute is 0.
		return (getFestivalRemindTime() == -1) ? 0 : (getFestivalRemindTime() % 100);
	}

	public void setServerDefaultBg(String strjson) {
		editor.putString("ServerDefaultBg", strjson);
		editor.commit();
	}

	public String getServerDefaultBg() {
		return preferences.getString("ServerDefaultBg", "");
	}

	public void setLocalMoreToolsToDb(boolean localtodb) {
		editor.putBoolean("LocalMoreToolsToDB", localtodb);
		editor.commit();
	}

	public boolean isLocalMoreToolsToDb() {
		return preferences.getBoolean("LocalMoreToolsToDB", false);
	}

	public boolean isLifeNewMsg() {
		return preferences.getBoolean("lifeNewMsg", true);
	}

	public void setLifeNewMsg(boolean isNew) {
		editor.putBoolean("lifeNewMsg", isNew);
		editor.commit();
		// The event name follows the new value: true logs permission_notification_on and false
		// logs permission_notification_off.
		EventLogger.logEvent(ApplicationManager.appContext, isNew ? "permission_notification_on"
				: "permission_notification_off");
	}

	public void setActionBarTodayHotIndex(int index) {
		editor.putInt("ActionBarTodayHotIndex", index);
		editor.commit();
	}

	public int getActionBarTodayHotIndex() {
		return preferences.getInt("ActionBarTodayHotIndex", 0);
	}

	public void setForbidden(String str) {
		editor.putString("Forbidden", str);
		editor.commit();
	}

	public String getForbidden() {
		return preferences.getString("Forbidden", "");
	}

	public void setRecordSelectType(int type) {
		editor.putInt("RecordSelectType", type);
		editor.commit();
	}

	public int getRecordSelectType() {
		return preferences.getInt("RecordSelectType", 1);
	}

	public void setDefaultBgInfoFromNet(String defaultBgStr) {
		editor.putString("defaultBgInfoFromNet", defaultBgStr);
		editor.commit();
	}

	public String getDefaultBgInfoFromNet() {
		return preferences.getString("defaultBgInfoFromNet", "");
	}

	/**
	 * The caller supplies the new count; nothing here increments it. The getter returns 0 when
	 * unset.
	 */
	public void setAppLunchTime(int times) {
		editor.putInt("AppLunchTime", times);
		editor.commit();
	}

	public int getAppLunchTime() {
		return preferences.getInt("AppLunchTime", 0);
	}

	public void setWidgetDialogShow(boolean isShow) {
		editor.putBoolean("IsWidgetDialogShow", isShow);
		editor.commit();
	}

	public boolean isWidgetDialogShow() {
		return preferences.getBoolean("IsWidgetDialogShow", true);
	}

	public String getAlarmSetDate() {
		return preferences.getString("alarmSetDate", "");
	}

	public void setAlarmSetDate(String str) {
		editor.putString("alarmSetDate", str);
		editor.commit();
	}

	public void setShowGrade(boolean isShowGrade) {
		editor.putBoolean("isShowGrade", isShowGrade);
		editor.commit();
	}

	public boolean isShowGrade() {
		return preferences.getBoolean("isShowGrade", true);
	}

	public void setOpenApp2ShowGradeCount(int count) {
		editor.putInt("OpenApp2ShowGradeCount", count);
		editor.commit();
	}

	public int getOpenApp2ShowGradeCount() {
		return preferences.getInt("OpenApp2ShowGradeCount", 1);
	}

	/**
	 * Each ad id gets its own boolean key, built by adKey.
	 */
	public void setAdFlag(long adId, boolean showAd) {
		editor.putBoolean(adKey(adId), showAd);
		editor.commit();
	}

	public boolean isAdEnabled(long adId) {
		// Ids that were never set read as enabled, because the default is true.
		return preferences.getBoolean(adKey(adId), true);
	}

	/**
	 * For adId 42 the key is "ad42".
	 */
	private String adKey(long adId) {
		return "ad" + adId;
	}

	/**
	 * Time and script string are written in one commit, so the two stay paired in the file.
	 */
	public void setAdJs(long adJsTime, String adJsStr) {
		editor.putLong("ADJsTime", adJsTime);
		editor.putString("ADJsStr", adJsStr);
		editor.commit();
	}

	public long getAdJsTime() {
		return preferences.getLong("ADJsTime", 0);
	}

	public String getAdJsStr() {
		return preferences.getString("ADJsStr", "");
	}

	public void setNeedShowSystemCalendar(boolean need) {
		editor.putBoolean("IsNeedShowSystemCalendar", need);
		editor.commit();
	}

	public boolean isNeedShowSystemCalendar() {
		return preferences.getBoolean("IsNeedShowSystemCalendar", true);
	}
	
	/**
	 * Writes the same key that isTraditionalFestivalShown reads, then logs permission_calendar_on
	 * or permission_calendar_off according to the new value.
	 */
	public void setNeedShowTraditionalCalendar(boolean need) {
	  editor.putBoolean("IsNeedShowTraditionalCalendar", need);
	  editor.commit();
	  EventLogger.logEvent(ApplicationManager.appContext, need ? "permission_calendar_on"
      : "permission_calendar_off");
	}
	   
  public boolean isTraditionalFestivalShown() {
    return preferences.getBoolean("IsNeedShowTraditionalCalendar", true);
  }

	public void setShowAddDataDialog(boolean need) {
		editor.putBoolean("IsShowAddDataDialog", need);
		editor.commit();
	}

	public boolean isShowAddDataDialog() {
		return preferences.getBoolean("IsShowAddDataDialog", true);
	}

	public void setNeedShowMydayAdGuide(boolean isShow) {
		editor.putBoolean("IsNeedShowMydayAdGuide", isShow);
		editor.commit();
	}

	public boolean isNeedShowMydayAdGuide() {
		return preferences.getBoolean("IsNeedShowMydayAdGuide", true);
	}

	public void setGuideShowed(boolean isShow) {
		editor.putBoolean("IsGuideShowed", isShow);
		editor.commit();
	}

	public boolean isGuideShowed() {
		return preferences.getBoolean("IsGuideShowed", true);
	}

	public void setFirstStart4GuideAct(boolean isShow) {
		editor.putBoolean("IsFirstStart4GuideAct", isShow);
		editor.commit();
	}

	public boolean isShowWeatherIcon() {
		return preferences.getBoolean("isShowWeatherIcon", true);
	}

	/**
	 * Kept per account: the key is "lastBindPhoneTipTime_" plus the uid. Returns 0 when unset.
	 */
	public long getLastBindPhoneTipTime(String uid) {
		return preferences.getLong("lastBindPhoneTipTime_" + uid, 0);
	}

	public void setLastBindPhoneTipTime(String uid, long mills) {
		editor.putLong("lastBindPhoneTipTime_" + uid, mills);
		editor.commit();
	}

	/**
	 * Drops the signed-in account's state on logout: the stored login tokens and the message badge
	 * flag. Device-wide settings (widgets, reminders, ads) stay.
	 */
	public static void clearPreferences(Context context) {
		// Goes through getInstance, so a null context uses ApplicationManager.appContext.
		CalendarPreferences prefs = getInstance(context);
		// The loop only stages removals on the editor, so the key set it walks is not changed
		// while iterating. Every key starting with "loginToken_" is dropped, whatever account
		// follows the prefix.
		for (String key : prefs.preferences.getAll().keySet()) {
			if (key.startsWith("loginToken_"))
				prefs.editor.remove(key);
		}
		// Removing personcenter makes isPersonCenter return false afterwards. All of these
		// removals land together in the single commit below.
		prefs.editor.remove("personcenter");
		prefs.editor.commit();
	}
}
