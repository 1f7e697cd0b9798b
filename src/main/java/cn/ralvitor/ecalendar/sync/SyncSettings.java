/*
 * Gives typed access to sync account values kept in PreSettingsManager under integer keys, through
 * one shared instance created on first use. String getters turn a missing value into "". Times are
 * stored as decimal strings, and missing or empty ones read as 0. Switches are stored as "1" or
 * "0". The app info has its own default, and getLastYunNum falls back to a separate preferences
 * file when the store has no value.
 */
package cn.ralvitor.ecalendar.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.manager.PreSettingsManager;

public class SyncSettings {

    /**
     * Created on the first getInstance call; the context of later calls is not used.
     */
    private static SyncSettings instance;
    private PreSettingsManager store = null;

    private SyncSettings(Context context) {
        store = PreSettingsManager.getInstance(context);
    }

    public static SyncSettings getInstance(Context context) {
        if (instance == null) {
            instance = new SyncSettings(context);
        }
        return instance;
    }

    public String getSyncId() {
        String s = store.getValue(1, true);
        return s == null ? "" : s;
    }

    public void setLastSyncTime(long milSeconds) {
        store.putValue(3, milSeconds + "", false);
    }

    public void setSyncId(String id) {
        store.putValue(1, id, true);
    }

    public void setAutoSync(boolean autoSync) {
        store.putValue(8, autoSync ? "1" : "0", false);
    }

    public String getSyncKey() {
        String s = store.getValue(2, true);
        return s == null ? "" : s;
    }

    /**
     * Returns the store value when it is not null, even if it is empty. Otherwise it returns the
     * "lastSynYunNum" entry of the private "eCalendarSync" file, or "" when that entry is absent.
     * The context parameter is used only for this fallback.
     */
    public String getLastYunNum(Context context) {
        String s = store.getValue(11, false);
        if (s == null) {
            SharedPreferences prefs = context.getSharedPreferences("eCalendarSync", Context.MODE_PRIVATE);
            s = prefs.getString("lastSynYunNum", "");
            if (!TextUtils.isEmpty(s)) {
                return s;
            } else {
                return "";
            }
        } else {
            return s;
        }
    }

    public void setLastFullSyncTime(long milSeconds) {
        store.putValue(4, milSeconds + "", false);
    }

    public void setSyncKey(String key) {
        store.putValue(2, key, true);
    }

    public void setSyncEnabled(boolean enabled) {
        store.putValue(9, enabled ? "1" : "0", false);

    }

    public long getLastSyncTime() {
        String value = store.getValue(3, false);
        if (TextUtils.isEmpty(value))
            return 0;
        // Long.valueOf throws NumberFormatException if the stored text is not a decimal number.
        return Long.valueOf(value);
    }

    public void setExtraToken(String extraToken) {
        store.putValue(68, extraToken, true);
    }

    public void setNotifyEnabled(boolean enabled) {
        store.putValue(75, enabled ? "1" : "0", false);
    }

    public long getLastFullSyncTime() {
        String value = store.getValue(4, false);
        if (TextUtils.isEmpty(value))
            return 0;
        return Long.valueOf(value);
    }

    public void setUserName(String name) {
        store.putValue(5, name, true);
    }

    public String getUserName() {
        String s = store.getValue(5, true);
        return s == null ? "" : s;
    }

    public void setDeviceId(String deviceId) {
        store.putValue(59, deviceId, true);
    }

    public String getDeviceId() {
        String s = store.getValue(59, true);
        return s == null ? "" : s;
    }

    public void setPassword(String password) {
        store.putValue(6, password, true);
    }

    public String getPassword() {
        String s = store.getValue(6, true);
        return s == null ? "" : s;
    }


    public void setSessionId(String sessionId) {
        store.putValue(7, sessionId, false);
    }

    public String getSessionId() {
        String s = store.getValue(7, false);
        return s == null ? "" : s;
    }

    public void setAppInfo(String appInfo) {
        store.putValue(10, appInfo, false);
    }

    public String getAppInfo() {
        String s = store.getValue(10, false);
        // Returned only when nothing has been stored under this key.
        return s == null ? "and;1.0.0;appchina" : s;
    }

    public void setLastYunNum(String lastYunNum) {
        store.putValue(11, lastYunNum, false);
    }

    public String getExtraInfo() {
        String s = store.getValue(74, true);
        return s == null ? "" : s;
    }

    public void setExtraInfo(String extInfo) {
        store.putValue(74, extInfo, true);

    }

    public void setServerTag(String tag) {
        store.putValue(78, tag, true);
    }
}
