/*
 * Persists the calendar app's preferences and device identifiers as strings in PreSettingsManager
 * slots, behind one lazily created shared instance. Getters read a slot, return a per-field
 * default when it is unset, and parse numbers or flags. Setters format the value and write it
 * back, and every store call passes false as the third argument. The IMEI, IMSI and MAC getters
 * resolve in three steps, in order: the slot, then the JSON in DeviceInfoCache, then the system
 * service. They write the result back so later calls stop at the slot. Location fields share one
 * JSON object in slot 81.
 */
package cn.ralvitor.ecalendar.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import cn.ralvitor.ecalendar.common.helper.DeviceInfoCache;
import cn.ralvitor.ecalendar.common.util.StringUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.PreSettingsManager;

/**
 * Typed accessors over PreSettingsManager slots, each addressed by a numeric key and stored as a
 * string. Flags use "1"/"0", except the daytime flag, which stores "true"/"false". Numbers are
 * stored as their decimal text.
 */
public class CalendarSettings {
    /**
     * Set once in the constructor; every accessor reads and writes through it.
     */
    private PreSettingsManager store = null;
    /**
     * Application context, used by getImei, getImsi and getAndroidId; getMacAddress uses
     * ApplicationManager.appContext instead.
     */
    private Context context;
    private static CalendarSettings instance;
    private CalendarSettings(Context context){
        this.context = context;
        this.store = PreSettingsManager.getInstance(context);
    }
    /**
     * The first call builds the instance from the caller's application context, so later calls
     * ignore their argument and a passed Activity is never held.
     */
    public static CalendarSettings getInstance(Context context){
        if(instance == null){
            instance = new CalendarSettings(context.getApplicationContext());
        }
        return instance;
    }
    public  String getCityKey(){
        // Slot 36 is separate from getCityKey1's slot 19 and from the cityKey2 field inside the
        // location JSON.
        String str = store.getValue(36, false);
        return str == null ? "" : str;
    }
    /**
     * Unset defaults to true here, as it does for the extra status bar, notify, weather notify,
     * weather warnings and ads. Any stored value other than "1" reads as false.
     */
    public  boolean isWeatherStatusBarOn(){
        String str = store.getValue(37, false);
        if(TextUtils.isEmpty(str)) return true;
        return str.equals("1");
    }
    public  boolean isExtraStatusBarOn(){
        String str = store.getValue(76, false);
        if(TextUtils.isEmpty(str)) return true;
        return str.equals("1");
    }
    public  boolean isWeeklyStatusBarOn(){
        String str = store.getValue(73, false);
        // Unlike the weather status bar, the weekly one defaults to off when unset.
        if(TextUtils.isEmpty(str)) return false;
        return str.equals("1");
    }
    public  int getWeatherTextColorIndex(){
        String str = store.getValue(38, false);
        // Returns -1 when unset, while the weekly index defaults to 0. Integer.valueOf throws
        // NumberFormatException on non-numeric text; only getLastDate catches it, and the other
        // numeric getters let it propagate.
        if(TextUtils.isEmpty(str)) return -1;
        return Integer.valueOf(str);
    }
    public  int getWeeklyTextColorIndex(){
        String str = store.getValue(77, false);
        if(TextUtils.isEmpty(str)) return 0;
        return Integer.valueOf(str);
    }
    public  boolean isNotifyOn(){
        String str = store.getValue(41, false);
        if(TextUtils.isEmpty(str)) return true;
        return str.equals("1");
    }
    public  boolean isWeatherNotify(){
        String str = store.getValue(42, false);
        if(TextUtils.isEmpty(str)) return true;
        return str.equals("1");
    }
    public  long getPollTime(){
        String str = store.getValue(44, false);
        // Returns 0 when unset; otherwise the decimal text written by setPollTime.
        if(TextUtils.isEmpty(str)) return 0;
        return Long.valueOf(str);
    }
    public  String getWidgetSkinName(){
        String str = store.getValue(46, false);
        return str == null ? "" : str;
    }
    public  String getChosenWidgetSkinDir(){
        String str = store.getValue(71, false);
        return str == null ? "" : str;
    }
    public  String getWidgetSkinDir(){
        String str = store.getValue(22, false);
        return str == null ? "" : str;
    }
    public  int getTimeOffset(){
        String str = store.getValue(47, false);
        if(TextUtils.isEmpty(str)) return 0;
        return Integer.valueOf(str);
    }
    public  int getPeriod(){
        String str = store.getValue(48, false);
        if(TextUtils.isEmpty(str)) return 0;
        return Integer.valueOf(str);
    }
    public  String getVersionInfo(){
        String str = store.getValue(52, false);
        return str == null ? "" : str;
    }
    public  int getLastDate(){
        // Reads the yyyymmdd number written by setLastDate; returns 0 both when unset and when the
        // text does not parse.
        String str = store.getValue(56, false);
        if(TextUtils.isEmpty(str)) return 0;
        int date = 0;
        try{
            date = Integer.valueOf(str);
        }catch(Exception e){};
        return date;
    }
    public  boolean isDaytime(){
        String str = store.getValue(55, false);
        if(TextUtils.isEmpty(str)) return false;
        // Boolean.valueOf is used because setDaytime stores "true"/"false", not "1"/"0". Any
        // other text reads as false.
        return Boolean.valueOf(str);
    }
    public  boolean isWeatherWarn(){
        String str = store.getValue(60, false);
        if(TextUtils.isEmpty(str)) return true;
        return str.equals("1");
    }
    public  String getBackground(){
        // May return null when unset, with no empty-string default; getHotCityJson behaves the same
        // way.
        return store.getValue(65, false);
    }
    public  String getDeviceToken(){
        String str = store.getValue(70, false);
        if(TextUtils.isEmpty(str)){
            // Lazily create a random token of 15 lowercase letters
            StringBuffer buffer = new StringBuffer();
            Random rand = new Random();
            for(int i = 0; i < 15; i++){
                // nextInt(26) gives 0 to 25, and adding 97 ('a') maps that onto 'a' to 'z'.
                char c = (char)(rand.nextInt(26) + 97);
                buffer.append(c);
            }
            // Saved before returning, so later calls find the slot filled and return the same
            // token rather than a new random one.
            store.putValue(70, buffer.toString(), false);
            str = buffer.toString();
        }
        return str;
    }
    public  int getStartPage(){
        String str = store.getValue(54, false);
        if(TextUtils.isEmpty(str)) return 0;
        return Integer.valueOf(str);
    }
    public JSONObject getLocationJson(){
        try{
            String json = store.getValue(81, false);
            // An unset slot yields an empty object, so getLat, getLon and getCityKey2 return empty
            // strings; only malformed JSON yields null.
            if(!TextUtils.isEmpty(json)) return new JSONObject(json);
            return new JSONObject();
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
    public  String getLat(){
        JSONObject json = getLocationJson();
        // optString returns "" for a missing key, so a null result and an empty object both give
        // "".
        return json != null ? json.optString("lat") : "";
    }

    public  String getLon(){
        JSONObject json = getLocationJson();
        return json != null ? json.optString("lon") : "";
    }
    public  String getCityKey2(){
        JSONObject json = getLocationJson();
        return json != null ? json.optString("cityKey2") : "";
    }
    public  int getCalendarShowType(){
        String str = store.getValue(82, false);
        if(TextUtils.isEmpty(str)) return 0;
        return Integer.valueOf(str);
    }
    public  String getImei(){
        // Slot 12 is tried first, then the imei field of the cached device JSON, then
        // TelephonyManager.
        String imeiStr = store.getValue(12, false);
        if(TextUtils.isEmpty(imeiStr)){
            String data = DeviceInfoCache.getCache();
            if(!TextUtils.isEmpty(data)){
                try {
                    imeiStr = new JSONObject(data).optString("imei");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(TextUtils.isEmpty(imeiStr)){
                TelephonyManager phoneMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

                // Without READ_PHONE_STATE this returns "" before anything is written, so the
                // whole lookup runs again on the next call.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return "";
                }
                if(phoneMgr != null){

                    imeiStr = phoneMgr.getDeviceId();
                    if(TextUtils.isEmpty(imeiStr)){
                        // Fall back to a random IMEI-like value
                        Random r = new Random();
                        // "01" plus 13 random digits makes a 15-character value.
                        imeiStr = "01";
                        for(int i = 0; i < 13; i++){
                            imeiStr += r.nextInt(10);
                        }
                    }
                    // Also cached in DeviceInfoCache, which later lookups consult before reaching
                    // the permission check.
                    DeviceInfoCache.setCache("imei", imeiStr);
                }
            }

             // Written even when still empty (for example when phoneMgr is null). The read treats
             // empty as unset, so the lookup is retried on the next call.
             store.putValue(12, imeiStr, false);
        }
        return imeiStr;
    }
    public  String getImsi(){
        // Same three-step lookup and permission gate as getImei, using slot 13 and the imsi field.
        String imsiStr = store.getValue(13, false);
        if(TextUtils.isEmpty(imsiStr)){
            String data = DeviceInfoCache.getCache();
            if(!TextUtils.isEmpty(data)){
                try {
                    imsiStr = new JSONObject(data).optString("imsi");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(TextUtils.isEmpty(imsiStr)){
                TelephonyManager phoneMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return "";
                }
                if(phoneMgr != null){
                    imsiStr = phoneMgr.getSubscriberId();
                    if(TextUtils.isEmpty(imsiStr)){
                        // Fall back to a random IMSI-like value
                        Random r = new Random();
                        // "46001" plus 10 random digits makes a 15-character value.
                        imsiStr = "46001";
                        for(int i = 0; i < 10; i++){
                            imsiStr += r.nextInt(10);
                        }
                    }
                    DeviceInfoCache.setCache("imsi", imsiStr);
                }
            }

            store.putValue(13, imsiStr, false);
        }
        return imsiStr;
    }
    /**
     * Same lookup order as getImei, but without a permission check and using
     * ApplicationManager.appContext. If WifiInfo is null the value stays empty and is looked up again
     * next time.
     */
    public  String getMacAddress(){
        String macStr = store.getValue(80, false);
        if(TextUtils.isEmpty(macStr)){
            String data = DeviceInfoCache.getCache();
            if(!TextUtils.isEmpty(data)){
                try {
                    macStr = new JSONObject(data).optString("mac");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(TextUtils.isEmpty(macStr)){
                WifiManager mgr = (WifiManager)ApplicationManager.appContext.getSystemService(Context.WIFI_SERVICE);
                if(mgr != null){
                    WifiInfo info = mgr.getConnectionInfo();
                    if(info != null){
                        macStr = info.getMacAddress();
                        // A null address becomes "" before it is cached.
                        if(TextUtils.isEmpty(macStr)) macStr = "";
                        DeviceInfoCache.setCache("mac", macStr);
                    }
                }
            }
            // Stored even when empty; as with IMEI, an empty slot makes the next call look the
            // value up again.
            store.putValue(80, macStr, false);
        }
        return macStr;
    }
    public  String getSessionId(){
        String str = store.getValue(90, false);
        return str == null ? "" : str;
    }
    public  String getWallpaperKey(){
        String str = store.getValue(86, false);
        return str == null ? "" : str;
    }
    public  int getPrimaryColor(){
        String str = store.getValue(83, false);
        // Only null selects the built-in color, so an empty stored string still goes to
        // parseColor. The stored value omits the leading '#', which is added here.
        if(str == null) return Color.rgb(27,163,179);
        return CommonUtils.parseColor("#" + str, "FF");
    }
    public  int getAccentColor(){
        String str = store.getValue(84, false);
        if(str == null) return Color.rgb(30, 186, 204);
        return CommonUtils.parseColor("#" + str, "FF");
    }
    public  String getRemindRingPath(){
        String str = store.getValue(15, false);
        return str == null ? "" : str;
    }
    public  String getRemindRingName(){
        String str = store.getValue(16, false);
        return str == null ? "" : str;
    }
    public  String getAstroIndex(){
        String str = store.getValue(17, false);
        return str == null ? "" : str;
    }
    public  String getCityName(){
        String str = store.getValue(18, false);
        return str == null ? "" : str;
    }
    public  String getCityKey1(){
        String str = store.getValue(19, false);
        return str == null ? "" : str;
    }
    public  long getUpdateInterval(){
        String str = store.getValue(20, false);
        // The default is 21600*1000 = 21,600,000 ms, which is six hours. The product fits in an
        // int before it widens to long.
        if(TextUtils.isEmpty(str)) return 21600*1000;
        return Long.valueOf(str);
    }

    public  int getPinnedNoticeId(){
        String str = store.getValue(21, false);
        if(TextUtils.isEmpty(str)) return 0;
        return Integer.valueOf(str);
    }
    public  String getLocationName(){
        // Reads the same slot 22 as getWidgetSkinDir, so setWidgetSkinDir changes both.
        String str = store.getValue(22, false);
        return str == null ? "" : str;
    }
    public  String getNotebookPassword(){
        String str = store.getValue(23, false);
        return str == null ? "" : str;
    }
    public  String getNotebookPasswordEmail(){
        String str = store.getValue(24, false);
        return str == null ? "" : str;
    }
    public  String getWidgetClickAppName(){
        String str = store.getValue(25, false);
        // These defaults apply only to null, not to an empty string, unlike the TextUtils checks
        // used elsewhere.
        return str == null ? "未设置" : str;
    }
    public  String getWidgetClickAppPackage(){
        String str = store.getValue(26, false);
        // An unset package reads as the literal "default", not as an empty string.
        return str == null ? "default" : str;
    }
    public  String getWidgetClickAppActivity(){
        String str = store.getValue(27, false);
        return str == null ? "" : str;
    }
    public  boolean isWidgetUse24Hours(){
        String str = store.getValue(32, false);
        if(TextUtils.isEmpty(str)) return false;
        return str.equals("1");
    }
    public  boolean isLocationOn(){
        String str = store.getValue(33, false);
        if(TextUtils.isEmpty(str)) return false;
        return str.equals("1");
    }

    public  int getWeekStartMode(){
        String str = store.getValue(34, false);
        if(TextUtils.isEmpty(str)) return 0;
        return Integer.valueOf(str);
    }
    public  boolean isVibrate(){
        String str = store.getValue(35, false);
        if(TextUtils.isEmpty(str)) return false;
        return str.equals("1");
    }
    @Deprecated
    public  boolean isLegacyFlag(){
        return false;
    }
    @Deprecated
    public  boolean isLegacyOverride(){
        return false;
    }

    public  String getHotCityJson(){
        return store.getValue(87, false);
    }
    public  boolean isAdEnabled() {
        String str = store.getValue(91, false);
        if(TextUtils.isEmpty(str)) return true;
        return str.equals("1");
    }
    public  String getSyncTimeText(){
        String str = store.getValue(94, false);
        return StringUtils.isEmptyOrNull(str) ? "" : str;
    }
    public  int getLandscapeMode(){
        String str = store.getValue(85, false);
        // Returns -2 when unset; setLandscapeMode stores any int unchanged.
        if(TextUtils.isEmpty(str)) return -2;
        return Integer.valueOf(str);
    }
    public  void setPinnedNoticeId(int id){
        store.putValue(21, id + "", false);
    }
    /**
     * month*100 + day fills the last four digits, so month 7, day 4 of year Y gives Y*10000 + 704.
     * A month or day above 99 would spill into the next field.
     */
    public  void setLastDate(int year, int month, int day){
        // Stored as a single yyyymmdd number
        store.putValue(56, String.valueOf(year*10000 + month*100 + day), false);
    }
    public  void setUpdateInterval(long v){
        store.putValue(20, v + "", false);
    }
    public  void setSessionId(String str){
        store.putValue(90, str, false);
    }
    /**
     * Writes the pair read by getCityName and getCityKey1; the location JSON keeps its own city
     * fields.
     */
    public  void setCityInfo(String cityName, String cityKey){
        store.putValue(18, cityName, false);
        store.putValue(19, cityKey, false);
    }
    /**
     * Writes slots 25 to 27, which the three getWidgetClickApp getters read back.
     */
    public  void setWidgetClickApp(String appName, String packageName, String activityName){
        store.putValue(25, appName, false);
        store.putValue(26, packageName, false);
        store.putValue(27, activityName, false);
    }
    /**
     * Replaces the whole slot 81 object, so every field must be passed on each call. The values
     * are read back through getLocationJson.
     */
    public  void setLocation(String city1, String cityKey1, String city2, String cityKey2, String lat, String lon, String address){
        try{
            JSONObject json = new JSONObject();
            json.put("city1", city1);
            json.put("cityKey1", cityKey1);
            json.put("city2", city2);
            json.put("cityKey2", cityKey2);
            json.put("lat", lat);
            json.put("lon", lon);
            json.put("address", address);
            store.putValue(81, json.toString(), false);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public  void setLocationOn(boolean on){
        store.putValue(33, on ? "1" : "0", false);
        // The event is logged after the flag is stored, using the same key for both states apart
        // from the on or off suffix.
        EventLogger.logEvent(ApplicationManager.appContext, on ? "permission_location_on" : "permission_location_off");
    }

    public  void setWallpaperKey(String key){
        store.putValue(86, key, false);
    }
    public  void setVibrate(boolean v){
        store.putValue(35, v ? "1" : "0", false);
    }
    public  void setWeekStartMode(int mode){
        store.putValue(34, mode + "", false);
    }
    public  void setPollTime(long time){
        store.putValue(44, time + "", false);
    }
    public  void setRemindRingPath(String path){
        store.putValue(15, path, false);
    }
    public  void setWeatherTextColorIndex(int index){
        store.putValue(38, index + "", false);
    }
    @Deprecated
    public  void setLegacyFlag(boolean flag){
    }
    public  void setSyncTime(long time){
        store.putValue(94, String.valueOf(time), false);
    }
    public  void setRemindRingName(String name){
        store.putValue(16, name, false);
    }
    @Deprecated
    public  void setLegacyAlpha(boolean flag){
    }
    public  void setWeeklyTextColorIndex(int index){
        store.putValue(77, index + "", false);
    }
    public  void setAstroIndex(String token){
        store.putValue(17, token, false);
    }
    public  void setWeatherStatusBarOn(boolean flag){
        store.putValue(37, flag ? "1" : "0", false);
    }
    public  void setTimeOffset(int i){
        store.putValue(47, i + "", false);
    }
    public  void setNotebookPassword(String password){
        store.putValue(23, password, false);
    }
    public  void setExtraStatusBarOn(boolean flag){
        store.putValue(76, flag ? "1" : "0", false);
    }
    public  void setPeriod(int i){
        store.putValue(48, i + "", false);
    }
    public  void setNotebookPasswordEmail(String email){
        store.putValue(24, email, false);
    }
    public  void setWeeklyStatusBarOn(boolean flag){
        store.putValue(73, flag ? "1" : "0", false);
    }
    public  void setLandscapeMode(int mode){
        store.putValue(85, mode + "", false);
        // Only mode 1 logs landscape_on; every other value, including 0 and the unset default -2,
        // logs landscape_off.
        EventLogger.logEvent(ApplicationManager.appContext, mode == 1 ?
                "landscape_on"
                : "landscape_off");
    }
    public  void setCityKey(String key){
        store.putValue(36, key, false);
    }
    public  void setNotifyOn(boolean flag){
        store.putValue(41, flag ? "1" : "0", false);
    }
    public  void setWidgetSkinName(String name){
        store.putValue(46, name, false);
    }
    public  void setWeatherNotify(boolean flag){
        store.putValue(42, flag ? "1" : "0", false);
    }
    public  void setChosenWidgetSkinDir(String dir){
        store.putValue(71, dir, false);
    }
    public  void setSdCardMounted(boolean flag){
        store.putValue(45, flag ? "1" : "0", false);
    }
    public  void setWidgetSkinDir(String dir){
        store.putValue(22, dir, false);
    }
    public  void setDaytime(boolean flag){
        store.putValue(55, flag + "", false);
    }
    public  void setVersionInfo(String json){
        store.putValue(52, json, false);
    }
    public  void setWeatherWarn(boolean flag){
        store.putValue(60, flag ? "1" : "0", false);
    }
    public  void setBackground(String str){
        store.putValue(65, str, false);
    }
    public  void setAdEnabled(boolean flag){
        store.putValue(91, flag ? "1" : "0", false);
    }
    public  void setHotCityJson(String json){
        store.putValue(87, json, false);
    }
    public  void setThemeName(String str){
        store.putValue(101, str, false);
    }
    public  void setNetTags(String tags){
        store.putValue(102, tags, false);
    }
    /**
     * The cycle tracker's JSON {cycle, period, lastDate}, in a slot of its own so that it leaves
     * the weather city key alone.
     */
    public  String getMcData(){
        String str = store.getValue(103, false);
        return str == null ? "" : str;
    }
    public  void setMcData(String json){
        store.putValue(103, json, false);
    }
    public  String getAndroidId(){
        // Read from the system on every call and never copied into a slot.
        String str = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        return str == null ? "" : str;
    }
}
