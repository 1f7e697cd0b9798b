/*
 * Counts user-created notes, schedules, to-dos, festivals and alerts on the device, together with
 * recorded promo installs, and posts them with device and version details to a stats endpoint.
 * upload() sets the uploading flag and starts a background thread. That thread stores the version
 * code and tracking info (channel plus cached weather city keys) in CalendarSettings, reads them
 * back, builds the encrypted data payload and posts it. The response is saved in the cache
 * database under one history key, and a reply containing status 1000 records the upload time in
 * the download database. A single lazily created instance holds the application context, and
 * reset() drops it.
 */
package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.channel.AppInfo;
import cn.ralvitor.ecalendar.common.libs.EcalendarLib;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.psea.sdk.PeacockManager;
import jallalor.mobi.market.download.DownloadDatabase;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 离线UGC笔记、提醒、事项日程上传
 */
public class OfflineStatsManager {
    /**
     * Always the application context, because getInstance converts whatever context it receives.
     */
    private Context context;
    private CalendarDbManager dbHelper;
    /**是否已开始上传*/
    public boolean uploading = false;
    private static OfflineStatsManager instance;

    private OfflineStatsManager(Context context){
        this.context = context;
        dbHelper = CalendarDbManager.getInstance(context);
    }

    /**
     * Not synchronized. Only the first caller's context is used; later calls ignore their
     * argument.
     */
    public static OfflineStatsManager getInstance(Context context){
        if(instance == null){
            instance = new OfflineStatsManager(context.getApplicationContext());
        }
        return instance;
    }

    public static int[] getTypeCodes(String typeName){
        int big_code = 5;
        int small_code = 5014;
        if("FESTIVAL".equals(typeName)){
            big_code = 2;
            small_code = 999;
        }else if("ALERT".equals(typeName)){
            big_code = 5;
            small_code = 5014;
        }else if("TODO".equals(typeName)){
            big_code = 4;
            small_code = 4001;
        }else if("NOTE".equals(typeName)){
            big_code = 1;
            small_code = -1;
        }else if("EVENT".equals(typeName)){
            big_code = 3;
            small_code = 1000;
        }
        return new int[]{big_code,small_code};
    }

    /**
     * Returns the installed package's versionCode as a string, or an empty string if the package
     * lookup throws.
     */
    private String getVersionCode(Context context) {
        String textVersion = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            textVersion = pi.versionCode + "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return textVersion;
    }

    /**
     * Only clears the static reference; a thread already started by upload keeps running with the
     * old instance.
     */
    public static void reset(){
        if(null != instance){
            instance = null;
        }
    }

    /**
     * Counts categories from the non-preloaded events query, skipping rows whose column 2 equals
     * 7. It then puts those counts and the promo install list into one JSON object and encrypts
     * its text. Returns an empty string if building or encrypting throws.
     */
    private String buildStatsData(Context context){
        int[] ugcCounts = new int[7]; // 总笔记、日程、事项、节日生日、节日纪念、节日倒数、提醒
        CalendarDbManager db = CalendarDbManager.getInstance(context);
        Cursor cursor = db.queryEventsNotPreload();
        if(cursor != null){
            if(cursor.moveToFirst()){
                do{
                    if(cursor.getInt(2) != 7){
                        // Column 5 picks the counter: 1 note, 2 festival, 3 schedule, 4 to-do, 5
                        // alert. Festivals are split by column 8, so line type 2 with sub-category
                        // 1004 counts as an anniversary, while a festival with any other
                        // sub-category is not counted at all.
                        int lineType = cursor.getInt(5);
                        int subCatId = cursor.getInt(8);
                        if(lineType == 1){
                            ugcCounts[0] ++ ;
                        }else if(lineType == 2){
                            if(subCatId == 1003){ //节日生日
                                ugcCounts[3] ++ ;
                            }else if(subCatId == 1004){ //节日纪念
                                ugcCounts[4] ++ ;
                            }else if(subCatId == 1005){ //节日倒数
                                ugcCounts[5] ++ ;
                            }
                        }else if(lineType == 3){
                            ugcCounts[1] ++ ;
                        }else if(lineType == 4){
                            ugcCounts[2] ++ ;
                        }else if(lineType == 5){
                            ugcCounts[6] ++ ;
                        }
                    }
                }while(cursor.moveToNext());
            }
            cursor.close();
        }
        JSONObject data = new JSONObject();
        JSONObject ugc = new JSONObject();
        JSONArray promoInstalls = new JSONArray();
        String result = "";
        try{
            ugc.put("note", ugcCounts[0]);
            ugc.put("event", ugcCounts[1]);
            ugc.put("todo", ugcCounts[2]);
            ugc.put("festival_sr", ugcCounts[3]);
            ugc.put("festival_jn", ugcCounts[4]);
            ugc.put("festival_ds", ugcCounts[5]);
            ugc.put("alert", ugcCounts[6]);
            data.put("ugc", ugc);
            // Each install row adds {type: column 4, id: column 3}; a null or empty cursor leaves
            // promo_install as an empty array.
            Cursor installs = DownloadDatabase.getInstance(context).queryInstalls();
            if(installs != null){
                if(installs.moveToFirst()){
                    do{
                        JSONObject item = new JSONObject();
                        item.put("type", installs.getString(4));
                        item.put("id", installs.getInt(3));
                        promoInstalls.put(item);
                    }while (installs.moveToNext());
                }
            }
            if(installs != null){
                installs.close();
            }
            data.put("promo_install", promoInstalls);
            // The encrypted string, produced with mode 1, is what gets returned and posted; the
            // plain JSON only appears in the log below.
            result = EcalendarLib.getInstance().doTheEncrypt(data.toString(), 1);
        }catch(Exception e){
            e.printStackTrace();
        }
        CommonUtils.log(data.toString()+"\n"+result);
        return result;
    }

    /**
     * 记录最新一次的版本号和 城市列表
     */
    private void uploadVersionInfo(){
        // The JSON stored here through setVersionInfo is read back by upload() through
        // getVersionInfo, so this must run first.
        CalendarSettings settings = CalendarSettings.getInstance(context);
        JSONObject versionInfo = new JSONObject();
        try {
            versionInfo.put("vercode", getVersionCode(context));
            versionInfo.put("track", buildTrackInfo());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        settings.setVersionInfo(versionInfo.toString());
    }

    /**
     * Builds JSON with the publish channel and every cached weather city key, each followed by a
     * comma. For example, keys 101 and 102 give "101,102,". If anything throws, the JSON keeps
     * only the fields put before the failure.
     */
    private String buildTrackInfo(){
        JSONObject trackInfo = new JSONObject();
        try {
            trackInfo.put("pub_channel", AppInfo.getChannel(context));

            StringBuffer cityIdList = new StringBuffer();
            CalendarDbManager dbManager = CalendarDbManager.getInstance(context);
            Cursor cursor =dbManager.queryWeatherCacheAll();
            if(null != cursor){
                if(cursor.moveToFirst()){
                    do {
                        cityIdList.append(cursor.getString(1)).append(",");
                    } while (cursor.moveToNext());
                }
            }
            if (cursor!=null) {
                cursor.close();
            }
            trackInfo.put("city_id_list", cityIdList.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return trackInfo.toString();
    }

    /**
     * 上传离线UGC统计
     */
    public void upload(){
        uploading = true;
        final CacheDatabase cacheDatabase = CacheDatabase.getInstance(context);
        new Thread(){
            public void run() {
                uploadVersionInfo();
                HttpManager httpManager = HttpManager.getInstance();
                String url = "http://marketing.calendar-stats.example/api/client";
                String response = "";
                // The previously saved response is read here, but response is cleared before the
                // post, so a post that throws before replying is stored as "" in finally.
                Cursor cursor = cacheDatabase.queryHistory("OfflineStatsUGC");
                if(null != cursor){
                    if(cursor.moveToFirst()){
                        response = cursor.getString(2);
                        cursor.getLong(3);
                    }
                    cursor.close();
                }
                response = "";
                // Taken before the post, so the saved upload time marks when the attempt started
                // rather than when the reply arrived.
                long currentTime = System.currentTimeMillis();
                try {
                    SyncSettings syncSettings = SyncSettings.getInstance(context);
                    Hashtable<String, String> postParams = new Hashtable<String, String>();
                    postParams.put("rtp", "OfflineStats");
                    String syncId = syncSettings.getSyncId();
                    // A sync id equal to the empty string is sent as uid -1.
                    postParams.put("uid", syncId.equals("")?"-1":syncId);

                    // Reads back the JSON just stored by uploadVersionInfo. A missing vercode
                    // falls back to "1" and a missing track to an empty string; unparsable JSON
                    // jumps to the catch with response still empty.
                    String versionJson = CalendarSettings.getInstance(context).getVersionInfo();
                    JSONObject versionInfo = new JSONObject(versionJson);
                    postParams.put("dev", "android_phone");
                    postParams.put("devid", CalendarSettings.getInstance(context).getImei());
                    postParams.put("didtp", "imei");
                    postParams.put("epid", "YOUR_EPID");
                    postParams.put("pkg",context.getPackageName());
                    postParams.put("vercode",versionInfo.has("vercode") ? versionInfo.getString("vercode") : "1");
                    postParams.put("track",versionInfo.has("track") ? versionInfo.getString("track") : "");
                    postParams.put("data", buildStatsData(context));
                    postParams.put("app_key","YOUR_APP_KEY");
                    HttpManager.addCommonParams(ApplicationManager.appContext,postParams);
                    response = httpManager.postData(url, postParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }finally{
                    // Runs whether or not the post succeeded, so the history row is overwritten on
                    // every attempt and a null response is stored as an empty string. The upload
                    // time is recorded only when the reply contains the status 1000 tag.
                    cacheDatabase.saveHistory("OfflineStatsUGC", response == null ? "" : response, System.currentTimeMillis());
                    if(!TextUtils.isEmpty(response) && response.contains("<status>1000</status>")){
                        DownloadDatabase.getInstance(context).saveUploadTime(currentTime);
                    }
                }
            }
        }.start();
    }

    /**
     * adUGC日历展示统计c7
     */
    public void addAdStats(int year, int month, int day, PeacockManager pm){
        // For each event id cached in ApplicationManager for the given day, records a UGC ad
        // display through the PeacockManager, with 0 as the last argument. Nothing is recorded
        // when pm is null. Each id is parsed with Integer.parseInt, so a non-numeric id throws out
        // of this method.
        CommonUtils.log("" + ApplicationManager.dayEventsCache.size());
        if(ApplicationManager.hasDayEvents(year, month, day)){
            List<String> ids = ApplicationManager.getDayEvents(year, month, day);
            for(String id:ids){
                if(null != pm){
                    CommonUtils.log("展示统计c7----"+year + "年" + month + "月" + day + "日-->" + id);
                    pm.addAdUGCToDB(context, Integer.parseInt(id), 0);
                }
            }
        }
    }
}
