/*
 * Makes the app's message and posting server calls and turns JSON message lists into
 * LifeMessageBean objects. Each network method builds the same base parameter table: an MD5 device
 * id from IMEI, MAC and IMSI, an auth token that is a ByteEncoder-encoded JSON of sync key,
 * platform and device id, plus the user id, locale and the app version code. It then lets
 * HttpManager add its common parameters and posts. List responses are parsed only when "status" is
 * 1000, and each item's create_time is turned into a display string through formatDate. The first
 * page of the message list and of the comment list is stored in CacheDatabase under "msgList" and
 * "commentList". parseLifeMessageList reads the same response shape as getCommentMessages.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.LifeMessageBean;
import cn.ralvitor.ecalendar.bean.LifeMessageListsBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.ByteEncoder;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.manager.CacheDatabase;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.sync.SyncSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifeMessageApi {
    private static LifeMessageApi instance;

    /**
     * Created on the first call and reused after that. The class keeps no other state, so all
     * callers share one stateless object.
     */
    public static LifeMessageApi getInstance(){
        if(instance==null){
            instance=new LifeMessageApi();
        }
        return instance;
    }

    /**
     * Returns null for a null or empty string, for a "status" other than 1000, or when the JSON
     * fails to parse. If "status" is missing, it returns a bean with only page and total and
     * nothing added to the list. With status 1000 but no "data", it returns page and total and
     * adds no items.
     */
    public LifeMessageListsBean parseLifeMessageList(String str){
        try{
            if(!TextUtils.isEmpty(str)){
                LifeMessageListsBean lifeMessageListsBean=new LifeMessageListsBean();
                JSONObject json=new JSONObject(str);
                // optInt gives 0 when the key is absent, so a missing page or total reads as 0.
                lifeMessageListsBean.page=json.optInt("page");
                lifeMessageListsBean.total=json.optInt("total");
                if(json.has("status")){
                    switch(json.getInt("status")){
                        case 1000:
                            if(json.has("data")){
                                // "data" is fetched as a string and parsed again. getString on an
                                // array value returns its JSON text, so this works whether the
                                // server sends an array or a string that holds one.
                                JSONArray dataArray=new JSONArray(json.getString("data"));
                                for(int i=0;i<dataArray.length();i++){
                                    LifeMessageBean lifeMessageBean=new LifeMessageBean();
                                    JSONObject jsonObject=dataArray.getJSONObject(i);
                                    lifeMessageBean.id=jsonObject.optLong("id");
                                    lifeMessageBean.msg_status=jsonObject.optInt("msg_status");
                                    lifeMessageBean.msg_type=jsonObject.optInt("msg_type");
                                    lifeMessageBean.create_time=jsonObject.optLong("create_time");
                                    // The current year is read before setTimeInMillis overwrites
                                    // the calendar, so it reflects "now" and not the message time.
                                    Calendar cal=Calendar.getInstance();
                                    int curYear=cal.get(Calendar.YEAR);
                                    cal.setTimeInMillis(lifeMessageBean.create_time);
                                    String dateStr;
                                    // Passing year 0 when the message falls in the current year
                                    // makes formatDate leave the year out. Calendar.MONTH is
                                    // zero-based, so a MONTH of 2 becomes month 3. A message from
                                    // the current year gives month-day, and one from an earlier
                                    // year Y gives Y-month-day.
                                    dateStr=formatDate(cal.get(Calendar.YEAR)==curYear?0:cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH),true);
                                    // The time part is hour of day (0 to 23) and minute, each
                                    // passed through formatTwoDigits and joined with a colon after
                                    // a space.
                                    lifeMessageBean.timeStr=dateStr+" "+CommonUtils.formatTwoDigits(cal.get(Calendar.HOUR_OF_DAY))+":"+CommonUtils.formatTwoDigits(cal.get(Calendar.MINUTE));
                                    // The per-message detail fields are all read from this nested
                                    // "msg" object. Any key missing from it falls back to opt
                                    // defaults (0 or an empty string).
                                    lifeMessageBean.msg=jsonObject.optJSONObject("msg");
                                    lifeMessageBean.uid=lifeMessageBean.msg.optLong("uid");
                                    lifeMessageBean.from=lifeMessageBean.msg.optString("from");
                                    lifeMessageBean.avatar=lifeMessageBean.msg.optString("avatar");
                                    lifeMessageBean.nick=lifeMessageBean.msg.optString("nick");
                                    lifeMessageBean.time_stamp=lifeMessageBean.msg.optLong("time_stamp");
                                    lifeMessageBean.postSummary=lifeMessageBean.msg.optString("postSummary");
                                    lifeMessageBean.coverWidth=lifeMessageBean.msg.optInt("coverWidth");
                                    lifeMessageBean.coverHeight=lifeMessageBean.msg.optInt("coverHeight");
                                    lifeMessageBean.coverUrl=lifeMessageBean.msg.optString("coverUrl");
                                    lifeMessageBean.postId=lifeMessageBean.msg.optLong("postId");
                                    lifeMessageBean.commentId=lifeMessageBean.msg.optLong("commentId");
                                    lifeMessageBean.toCommentId=lifeMessageBean.msg.optLong("toCommentId");
                                    lifeMessageBean.toCommentUid=lifeMessageBean.msg.optLong("toCommentUid");
                                    lifeMessageBean.toCommentNick=lifeMessageBean.msg.optString("toCommentNick");
                                    lifeMessageBean.toComment=lifeMessageBean.msg.optString("toComment");
                                    lifeMessageBean.comment=lifeMessageBean.msg.optString("comment");
                                    lifeMessageBean.toast=lifeMessageBean.msg.optString("toast");
                                    lifeMessageListsBean.lifeMessageBeans.add(lifeMessageBean);
                                }
                            }
                            break;
                        // Any status other than 1000 discards the page and total already read and
                        // returns null.
                        default:
                            return null;
                    }
                }
                return lifeMessageListsBean;
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

        return null;
    }


    /**
     * With numeric true it builds month-day, or year-month-day when year is not 0, joined by
     * hyphens. With numeric false it builds lunar names: month and day index the CnNongLiManager
     * arrays at month-1 and dayOfMonth-1, so both must be at least 1 and within those arrays. A
     * month or day of 0 returns an empty string, and a non-zero year is joined with an em dash
     * instead of a hyphen. numeric is a boxed Boolean and is unboxed here, so it must not be null.
     */
    public String formatDate(int year,int month,int dayOfMonth,Boolean numeric){
        if(numeric){
            if(year==0){
                return CommonUtils.formatTwoDigits(month)+"-"+CommonUtils.formatTwoDigits(dayOfMonth);
            }else{
                return ""+year+"-"+CommonUtils.formatTwoDigits(month)+"-"+CommonUtils.formatTwoDigits(dayOfMonth);
            }
        }else{
            if(month==0||dayOfMonth==0){
                return "";
            }else{
                if(year==0){
                    return CnNongLiManager.lunarMonth[month-1] + CnNongLiManager.lunarDate[dayOfMonth-1];
                }else{
                    return year+"—"+ CnNongLiManager.lunarMonth[month-1] + CnNongLiManager.lunarDate[dayOfMonth-1];
                }
            }
        }
    }

    /**
     * Sends deleteType as "del_type" and id as "msg_id" and returns the raw response string. It
     * returns an empty string only if building the auth JSON throws.
     */
    public String deleteMessage(Context context,String deleteType,String id){
        SyncSettings syncSettings=SyncSettings.getInstance(context.getApplicationContext());
        CalendarSettings settings=CalendarSettings.getInstance(context.getApplicationContext());
        // The device id is the MD5 hex of IMEI, MAC address and IMSI joined together with no
        // separator.
        String devid=CommonUtils.md5Hex((settings.getImei()+settings.getMacAddress()+settings.getImsi()).getBytes());
        PackageManager pm=context.getPackageManager();
        PackageInfo pi=null;
        try{
            // Flags 0 asks only for basic package info, which is enough for the versionCode sent
            // below.
            pi=pm.getPackageInfo(context.getPackageName(),0);
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        String result="";
        try{
            // The auth token wraps the sync key ("acctk"), the platform "ANDROID" and the sync
            // device id in JSON, then encodes the JSON text's bytes with ByteEncoder.
            JSONObject authJson=new JSONObject();
            authJson.put("acctk",syncSettings.getSyncKey());
            authJson.put("up","ANDROID");
            authJson.put("device",syncSettings.getDeviceId());
            String authToken=ByteEncoder.encode(authJson.toString().getBytes());
            // Hashtable rejects null keys and values with a NullPointerException, so every value
            // put below has to be non-null.
            Hashtable<String,String> params=new Hashtable<>();
            params.put("app_key","YOUR_APP_KEY");
            params.put("app_ts",System.currentTimeMillis()+"");
            params.put("devid",devid);
            params.put("auth_token",authToken);
            params.put("uid",syncSettings.getSyncId());
            params.put("locale","zh_CN");
            params.put("local_svc_version",pi.versionCode+"");
            params.put("del_type", deleteType);
            params.put("msg_id", id);
            // The same table is passed in before the post, so whatever addCommonParams puts in it
            // is sent too.
            HttpManager.addCommonParams(ApplicationManager.appContext,params);
            result= HttpManager.getInstance().postData(ApiUrls.msgDeleteUrl,params);
            CommonUtils.log("result------>"+result);
        }catch(JSONException e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Publishes a post of thread type "PHOTO" with an empty tag list and returns the server's raw
     * response. The attachement_address argument is sent under the key "attachment_address".
     * content, cover, lat, lon, citykey and address go into the Hashtable unchanged, so they must
     * be non-null.
     */
    public String publishPhotoPost(Context context,String attachement_address,String cover,String cover_width,String cover_height,String content, String lat,String lon,String address,String citykey){
        SyncSettings syncSettings=SyncSettings.getInstance(context.getApplicationContext());
        CalendarSettings settings=CalendarSettings.getInstance(context.getApplicationContext());
        String deviceIds=settings.getImei()+settings.getMacAddress()+settings.getImsi();
        String devid=CommonUtils.md5Hex(deviceIds.getBytes());
        PackageManager pm=context.getPackageManager();
        PackageInfo pi=null;
        try{
            pi=pm.getPackageInfo(context.getPackageName(),0);
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        try{
            JSONObject authJson=new JSONObject();
            authJson.put("acctk",syncSettings.getSyncKey());
            authJson.put("up","ANDROID");
            authJson.put("device",syncSettings.getDeviceId());
            String authToken=ByteEncoder.encode(authJson.toString().getBytes());
            Hashtable<String,String> params=new Hashtable<>();
            params.put("app_key","YOUR_APP_KEY");
            params.put("app_ts",System.currentTimeMillis()+"");
            params.put("devid",devid);
            params.put("auth_token",authToken);
            params.put("uid",syncSettings.getSyncId());
            params.put("thread_type", "PHOTO");
            params.put("content",content);
            params.put("cover", cover);
            // Appending "" to a String leaves it unchanged, except that a null width or height
            // becomes the text "null" instead of failing in the Hashtable.
            params.put("cover_width", cover_width+"");
            params.put("cover_height", cover_height+"");
            params.put("attachment_address", attachement_address);
            params.put("tags","");
            params.put("lat",lat);
            params.put("lon",lon);
            params.put("citykey",citykey);
            params.put("address",address);
            params.put("locale","zh_CN");
            params.put("local_svc_version",pi.versionCode+"");
            HttpManager.addCommonParams(ApplicationManager.appContext, params);
            // Returns whatever postData gives back. The trailing empty string is reached only when
            // building the auth JSON throws.
            return HttpManager.getInstance().postData(ApiUrls.postingUrl, params);
        }catch(JSONException e){
            e.printStackTrace();
        }

        return "";

    }


    /**
     * Fetches the message list and returns its items as a plain list, with no page or total. It
     * returns null for an empty response, a missing or non-1000 status, a missing "data", or a
     * JSON error. timestamp goes into the Hashtable, so it must be non-null. An empty string marks
     * the first load, which is the only case that gets cached.
     */
    public ArrayList<LifeMessageBean> getLifeMessages(Context context,String timestamp){
        SyncSettings syncSettings=SyncSettings.getInstance(context.getApplicationContext());
        CalendarSettings settings=CalendarSettings.getInstance(context.getApplicationContext());
        String deviceIds=settings.getImei()+settings.getMacAddress()+settings.getImsi();
        String devid=CommonUtils.md5Hex(deviceIds.getBytes());
        PackageManager pm=context.getPackageManager();
        PackageInfo pi=null;
        try{
            pi=pm.getPackageInfo(context.getPackageName(),0);
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        try{
            JSONObject authJson=new JSONObject();
            authJson.put("acctk",syncSettings.getSyncKey());
            authJson.put("up","ANDROID");
            authJson.put("device",syncSettings.getDeviceId());
            String authToken=ByteEncoder.encode(authJson.toString().getBytes());
            Hashtable<String,String> params=new Hashtable<>();
            params.put("app_key","YOUR_APP_KEY");
            params.put("app_ts",System.currentTimeMillis()+"");
            params.put("devid",devid);
            params.put("auth_token",authToken);
            params.put("uid",syncSettings.getSyncId());
            params.put("locale","zh_CN");
            params.put("local_svc_version",pi.versionCode+"");
            params.put("timestamp", timestamp);
            HttpManager.addCommonParams(ApplicationManager.appContext,params);
            // This request goes through postParams, while the delete and publish calls use
            // postData.
            String response = HttpManager.getInstance().postParams(ApiUrls.msgListUrl, params);
            if(!TextUtils.isEmpty(response)){
                JSONObject jsonObject = new JSONObject(response);
                if(jsonObject.has("status")){
                    int status = jsonObject.getInt("status");
                    if(status == 1000){
                        //缓存消息列表
                        if(TextUtils.isEmpty(timestamp)) CacheDatabase.getInstance(context).saveHistory("msgList", response, System.currentTimeMillis());
                        if(jsonObject.has("data")){
                            // Parsed the same way as in parseLifeMessageList: the text of "data"
                            // is read again as an array.
                            JSONArray dataArray=new JSONArray(jsonObject.getString("data"));
                            ArrayList<LifeMessageBean> list=new ArrayList<LifeMessageBean>();
                            for(int i=0;i<dataArray.length();i++){
                                LifeMessageBean lifeMessageBean=new LifeMessageBean();
                                JSONObject itemJson=dataArray.getJSONObject(i);
                                lifeMessageBean.id=itemJson.optLong("id");
                                lifeMessageBean.msg_status=itemJson.optInt("msg_status");
                                lifeMessageBean.msg_type=itemJson.optInt("msg_type");
                                lifeMessageBean.create_time=itemJson.optLong("create_time");
                                Calendar cal=Calendar.getInstance();
                                int curYear=cal.get(Calendar.YEAR);
                                cal.setTimeInMillis(lifeMessageBean.create_time);
                                String dateStr;
                                // Same date rule as in parseLifeMessageList: year 0 (left out) for
                                // the current year, otherwise the full year, with Calendar's
                                // zero-based month plus one.
                                dateStr=formatDate(cal.get(Calendar.YEAR)==curYear?0:cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH),true);
                                lifeMessageBean.timeStr=dateStr+" "+CommonUtils.formatTwoDigits(cal.get(Calendar.HOUR_OF_DAY))+":"+CommonUtils.formatTwoDigits(cal.get(Calendar.MINUTE));
                                lifeMessageBean.msg=itemJson.optJSONObject("msg");
                                lifeMessageBean.uid=lifeMessageBean.msg.optLong("uid");
                                lifeMessageBean.from=lifeMessageBean.msg.optString("from");
                                lifeMessageBean.avatar=lifeMessageBean.msg.optString("avatar");
                                lifeMessageBean.nick=lifeMessageBean.msg.optString("nick");
                                lifeMessageBean.time_stamp=lifeMessageBean.msg.optLong("time_stamp");
                                lifeMessageBean.postSummary=lifeMessageBean.msg.optString("postSummary");
                                lifeMessageBean.coverWidth=lifeMessageBean.msg.optInt("coverWidth");
                                lifeMessageBean.coverHeight=lifeMessageBean.msg.optInt("coverHeight");
                                lifeMessageBean.coverUrl=lifeMessageBean.msg.optString("coverUrl");
                                lifeMessageBean.postId=lifeMessageBean.msg.optLong("postId");
                                lifeMessageBean.commentId=lifeMessageBean.msg.optLong("commentId");
                                lifeMessageBean.toCommentId=lifeMessageBean.msg.optLong("toCommentId");
                                lifeMessageBean.toCommentUid=lifeMessageBean.msg.optLong("toCommentUid");
                                lifeMessageBean.toCommentNick=lifeMessageBean.msg.optString("toCommentNick");
                                lifeMessageBean.toComment=lifeMessageBean.msg.optString("toComment");
                                lifeMessageBean.comment=lifeMessageBean.msg.optString("comment");
                                lifeMessageBean.toast=lifeMessageBean.msg.optString("toast");
                                list.add(lifeMessageBean);
                            }
                            // A status-1000 response whose "data" array is empty returns an empty
                            // list, not null.
                            return list;
                        }
                    }
                }
            }


        }catch(JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * pageNo is the page number as a string. It must be non-null, both for the Hashtable and for the
     * equals check below. A response without "status" yields a bean with only page and total and
     * an empty list.
     */
    public LifeMessageListsBean getCommentMessages(Context context,String pageNo){
        SyncSettings syncSettings=SyncSettings.getInstance(context.getApplicationContext());
        CalendarSettings settings=CalendarSettings.getInstance(context.getApplicationContext());
        String deviceIds=settings.getImei()+settings.getMacAddress()+settings.getImsi();
        String devid=CommonUtils.md5Hex(deviceIds.getBytes());
        PackageManager pm=context.getPackageManager();
        PackageInfo pi=null;
        try{
            pi=pm.getPackageInfo(context.getPackageName(),0);
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        try{
            JSONObject authJson=new JSONObject();
            authJson.put("acctk",syncSettings.getSyncKey());
            authJson.put("up","ANDROID");
            authJson.put("device",syncSettings.getDeviceId());
            String authToken=ByteEncoder.encode(authJson.toString().getBytes());
            Hashtable<String,String> params=new Hashtable<>();
            params.put("app_key","YOUR_APP_KEY");
            params.put("app_ts",System.currentTimeMillis()+"");
            params.put("devid",devid);
            params.put("auth_token",authToken);
            params.put("uid",syncSettings.getSyncId());
            params.put("locale","zh_CN");
            params.put("local_svc_version",pi.versionCode+"");
            params.put("page",pageNo);
            HttpManager.addCommonParams(ApplicationManager.appContext,params);
            String response= HttpManager.getInstance().postParams(ApiUrls.myCommentsUrl, params);
            // The raw response is logged before parsing, including when it is empty.
            CommonUtils.log("response------>"+response);
            if(!TextUtils.isEmpty(response)){
                LifeMessageListsBean listsBean=new LifeMessageListsBean();
                JSONObject jsonObject=new JSONObject(response);
                // page and total are read before "status", so they come from the response whether
                // or not it carries a status.
                listsBean.page=jsonObject.optInt("page");
                listsBean.total=jsonObject.optInt("total");
                if(jsonObject.has("status")){
                    int status=jsonObject.getInt("status");
                    switch(status){
                        case 1000:
                            //缓存消息列表
                            if(pageNo.equals("1")){
                                CacheDatabase.getInstance(context).saveHistory("commentList", response, System.currentTimeMillis());
                            }
                            // A missing "data" leaves the list empty but still returns the bean
                            // with page and total.
                            if(jsonObject.has("data")){
                                JSONArray dataArray=new JSONArray(jsonObject.getString("data"));
                                for(int i=0;i<dataArray.length();i++){
                                    LifeMessageBean lifeMessageBean=new LifeMessageBean();
                                    JSONObject itemJson=dataArray.getJSONObject(i);
                                    lifeMessageBean.id=itemJson.optLong("id");
                                    lifeMessageBean.msg_status=itemJson.optInt("msg_status");
                                    lifeMessageBean.msg_type=itemJson.optInt("msg_type");
                                    lifeMessageBean.create_time=itemJson.optLong("create_time");
                                    Calendar cal=Calendar.getInstance();
                                    int curYear=cal.get(Calendar.YEAR);
                                    cal.setTimeInMillis(lifeMessageBean.create_time);
                                    String dateStr;
                                    dateStr=formatDate(cal.get(Calendar.YEAR)==curYear?0:cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH),true);
                                    // The timeStr format matches the other two parsers: month-day,
                                    // with the year when it is not the current one, then hour and
                                    // minute.
                                    lifeMessageBean.timeStr=dateStr+" "+CommonUtils.formatTwoDigits(cal.get(Calendar.HOUR_OF_DAY))+":"+CommonUtils.formatTwoDigits(cal.get(Calendar.MINUTE));
                                    lifeMessageBean.msg=itemJson.optJSONObject("msg");
                                    lifeMessageBean.uid=lifeMessageBean.msg.optLong("uid");
                                    lifeMessageBean.from=lifeMessageBean.msg.optString("from");
                                    lifeMessageBean.avatar=lifeMessageBean.msg.optString("avatar");
                                    lifeMessageBean.nick=lifeMessageBean.msg.optString("nick");
                                    lifeMessageBean.time_stamp=lifeMessageBean.msg.optLong("time_stamp");
                                    lifeMessageBean.postSummary=lifeMessageBean.msg.optString("postSummary");
                                    lifeMessageBean.coverWidth=lifeMessageBean.msg.optInt("coverWidth");
                                    lifeMessageBean.coverHeight=lifeMessageBean.msg.optInt("coverHeight");
                                    lifeMessageBean.coverUrl=lifeMessageBean.msg.optString("coverUrl");
                                    lifeMessageBean.postId=lifeMessageBean.msg.optLong("postId");
                                    lifeMessageBean.commentId=lifeMessageBean.msg.optLong("commentId");
                                    lifeMessageBean.toCommentId=lifeMessageBean.msg.optLong("toCommentId");
                                    lifeMessageBean.toCommentUid=lifeMessageBean.msg.optLong("toCommentUid");
                                    lifeMessageBean.toCommentNick=lifeMessageBean.msg.optString("toCommentNick");
                                    lifeMessageBean.toComment=lifeMessageBean.msg.optString("toComment");
                                    lifeMessageBean.comment=lifeMessageBean.msg.optString("comment");
                                    lifeMessageBean.toast=lifeMessageBean.msg.optString("toast");
                                    listsBean.lifeMessageBeans.add(lifeMessageBean);
                                }
                            }
                            break;
                        default:
                            // A status other than 1000 returns null, even though page and total
                            // have already been read.
                            return null;
                    }
                }
                return listsBean;
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return null;
    }
}
