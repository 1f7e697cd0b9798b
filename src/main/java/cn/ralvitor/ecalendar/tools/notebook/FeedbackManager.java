/*
 * Loads and publishes posts in a feedback feed over HTTP. requestFeedList builds a parameter table
 * on a new thread and posts it. The table holds a hashed device id, an encoded auth token, the
 * uid, the page and the app version. If the response status is 1000, parseFeedList turns the JSON
 * into FeedbackItem objects, and the result goes to the callback through the shared handler.
 * submitFeedback builds a similar table with the post content and cover data, posts it on the
 * calling thread and returns the raw response. The single shared instance keeps page and total,
 * which every parse overwrites.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.ByteEncoder;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.tools.life.LifeCommentService;

import java.util.ArrayList;
import java.util.Hashtable;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackManager {

	private String cacheKey = "feedBackList";
	/**
	 * Built in the static initialiser, so the instance and its handler exist as soon as the class
	 * is loaded.
	 */
	private static FeedbackManager instance = new FeedbackManager();

    /**
     * Set by the latest parseFeedList.
     */
    private int page = 0;
    /**
     * Overwritten together with page on every parse. Both default to 1 when the response leaves
     * them out.
     */
    private int total = 0;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds it. Here that is the
     * thread that first initialises this class, so every callback from requestFeedList runs on
     * that thread.
     */
    private Handler handler = new Handler();

    /**
     * 反馈列表中的一条帖子
     */
    public static class FeedbackItem {
    	
    	/**
    	 * The post's own JSON object, attached just before the item is added to the result list.
    	 */
    	protected JSONObject raw;
    	
    	public int id = 0;
    	public String userAvatar = "";
    	public String userNick = "";
    	public String lastUserNick = "";
    	public String lastUserAvatar = "";
    	public String lastUserTag = "";
    	public String coverUrl = "";
    	public String content = "";
    	/**
    	 * Built by linkifyUrls from content and goOut once both have been parsed.
    	 */
    	public ArrayList<CharSequence> richText = null;
    	public String shareLink = "";
    	public String goOut = "";
    	public String createTime = "";
    	/**
    	 * Image strings from the attachment's "img" array. When that array yields none and a cover
    	 * URL exists, the cover URL alone.
    	 */
    	public ArrayList<String> images = new ArrayList<>();
    	public int commentCount = 0;
    	public int isMyPost = 0;
    	public int gdtDisplay = 0;
    	/**
    	 * After parsing this holds only "RTEXT" or "PHOTO", because posts of any other type are
    	 * skipped.
    	 */
    	public String type = "PHOTO";
        public String callbackData = "";
    }

    /**
     * onLoaded gets back the tag given to requestFeedList. onFailed gets the server status, or -1
     * when an exception was thrown.
     */
    public static interface FeedbackCallback {
        void onLoaded(int tag, ArrayList<FeedbackItem> items, int page, int total);
        void onFailed(int tag, int errorCode);
    }

    public static FeedbackManager getInstance() {
        if(instance == null)
            instance = new FeedbackManager();
        return instance;
    }

    /**
     * Returns an empty list when the input is not JSON, the status is not 1000 or "data" is
     * missing. If an exception is thrown partway through, the items parsed so far are still
     * returned, because the catch only logs.
     */
    private ArrayList<FeedbackItem> parseFeedList(String resultStr){
    	ArrayList<FeedbackItem> feedList = new ArrayList<FeedbackItem>();
    	JSONObject jsonData = null;
    	try {
			jsonData = new JSONObject(resultStr);
			// page and total are stored before the status check, so a response with a status other
			// than 1000 still updates them.
			page = jsonData.optInt("page", 1);
            total = jsonData.optInt("total", 1);
            
		    int status = jsonData.optInt("status");
		    if (status == 1000) {
		    	JSONArray dataArray = jsonData.optJSONArray("data");
		    	if (dataArray != null) {
                    int length = 0;
                    if (dataArray != null) {
                        length = dataArray.length();
                    }
		    		for (int i = 0; i < length; i++) {
		    			JSONObject data = dataArray.getJSONObject(i);
		    			String type = data.optString("type", "");
		    			FeedbackItem item = new FeedbackItem();
                        item.id = data.optInt("id", 0);
                        item.type = type;
		    			// An RTEXT post takes its text from "summary" and a PHOTO post from
		    			// "content". Any other type hits continue, so the list can be shorter than
		    			// the data array.
		    			if (item.type.equals("RTEXT")) {
		    				item.content = data.optString("summary", "");
		    			}else if (item.type.equals("PHOTO")) {
		    				item.content = data.optString("content", "");
		    			}else {
		    				continue;
		    			}

		    			
		    			JSONObject userObject = data.optJSONObject("user");
		    			if (userObject != null) {
		    				item.userNick = userObject.optString("nick","");
		    				item.userAvatar = userObject.optString("avatar","");
		    				item.lastUserNick = userObject.optString("last_user_nick","");
		    				item.lastUserAvatar = userObject.optString("last_user_avatar", "");
		    				item.lastUserTag = userObject.optString("last_user_tag", "");
						}
		    			JSONObject coverObject = data.optJSONObject("cover");
		    			if (coverObject != null) {
		    				item.coverUrl = coverObject.optString("url", "");
						}
		    			
		    			// attachment_address holds a JSON string that is parsed again. A malformed
		    			// value throws, which ends the whole loop and keeps only the earlier
		    			// items.
		    			String attachmentJson = data.optString("attachment_address", "");
		    			if (!TextUtils.isEmpty(attachmentJson)) {
							JSONObject imgObj = new JSONObject(attachmentJson);
							if (imgObj != null) {
				    			JSONArray attachmentArray = imgObj.optJSONArray("img");
                                int imageCount = 0;
                                if (attachmentArray != null) {
                                    imageCount = attachmentArray.length();
                                }
				    			for (int j = 0; j < imageCount; j++) {
									item.images.add(attachmentArray.getString(j));
								}
							}
						}

		    			item.shareLink  = data.optString("share_link","");
		    			item.goOut  = data.optString("go_out","");
		    			item.createTime  = data.optString("create_time","");

                        // Must come after content and goOut are set, since it reads both.
                        item.richText = LifeCommentService.getInstance().linkifyUrls(ApplicationManager.appContext, item.content, item.goOut);
		    			
		    			JSONObject statsObject = data.optJSONObject("stats");
		    			if (statsObject != null) {
		    				item.commentCount  = statsObject.optInt("comments", 0);
						}
		    			
		    			item.isMyPost = data.optInt("is_my_post", 0);
		    			item.gdtDisplay = data.optInt("gdt_display", 0);

                        item.callbackData = data.optString("callbackData", "");
		    			// Example: with no "img" entries and cover url "c.jpg", images becomes
		    			// ["c.jpg"]. A post with attachments keeps only its attachments.
		    			if (item.images.size() == 0 && !TextUtils.isEmpty(item.coverUrl)) {
		    				item.images.add(item.coverUrl);
						}
		    			item.raw = data;
		    			feedList.add(item);
		    		}
		    	}
		    }

		} catch (Exception e) {
			e.printStackTrace();
		}
    	return feedList;
    }

	/**
	 * Posts on the calling thread and returns the response body. Returns "" only when building the
	 * auth JSON throws.
	 */
	public String submitFeedback(Context context, String content, String cover, String coverWidth, String coverHeight, String attachment) {
		SyncSettings syncSettings = SyncSettings.getInstance(context.getApplicationContext());
        CalendarSettings settings = CalendarSettings.getInstance(context.getApplicationContext());
        // The device id is the MD5 hex of the IMEI, MAC address and IMSI joined in that order.
        String deviceIds = settings.getImei() + settings.getMacAddress() + settings.getImsi();
        String devid = CommonUtils.md5Hex(deviceIds.getBytes());
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
		try {
			JSONObject authJson = new JSONObject();
			authJson.put("acctk", syncSettings.getSyncKey());
			authJson.put("up", "ANDROID");
			authJson.put("device", syncSettings.getSessionId());
			// The token is the byte encoding of a JSON object holding the sync key, the platform
			// and the session id.
			String authToken = ByteEncoder.encode(authJson.toString()
					.getBytes());
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("app_key", "YOUR_APP_KEY");
			params.put("app_ts", System.currentTimeMillis()+"");
			params.put("devid", devid);
			params.put("auth_token", authToken);
			params.put("uid", syncSettings.getSyncId());
			params.put("content", content);
			params.put("cover", cover);
			params.put("cover_width",""+coverWidth);
			params.put("cover_height",""+coverHeight);
			params.put("attachment_address",attachment);
			params.put("locale", "zh_CN");
			params.put("local_svc_version",""+pi.versionCode);
			params.put("client_info", CommonUtils.getDeviceInfo(ApplicationManager.appContext));
			// Shared request parameters are added to the same table, after the feed-specific ones.
			HttpManager.addCommonParams(ApplicationManager.appContext, params);
			return HttpManager.getInstance().postData(ApiUrls.feedbackPublishUrl, params);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
    /**
     * Starts a new thread for each call. Every outcome, whether loaded, a failing status or an
     * exception, is posted through handler, so the callback never runs on the worker thread.
     */
    public void requestFeedList(final int tag, final Context context, final int pageNo, final FeedbackCallback callback, boolean isUpdateSvrData){
    	new Thread(){
    		public void run() {
    			try {
                    SyncSettings syncSettings = SyncSettings.getInstance(context.getApplicationContext());
    				
    				CalendarSettings settings = CalendarSettings.getInstance(context.getApplicationContext());
    	            String deviceIds = settings.getImei() + settings.getMacAddress() + settings.getImsi();
    	            String devid = CommonUtils.md5Hex(deviceIds.getBytes());
    	            
    	    		PackageManager pm = context.getPackageManager();
    				// This runs inside the try, so a missing package ends in onFailed with -1.
    				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
    				
    				JSONObject authJson = new JSONObject();
    				authJson.put("acctk", syncSettings.getSyncKey());
    				authJson.put("up", "ANDROID");
    				authJson.put("device", syncSettings.getSessionId());
    				String authToken = ByteEncoder.encode(authJson.toString()
    						.getBytes());
    				
    				final Hashtable<String, String> params = new Hashtable<String, String>();
    				params.put("app_key", "YOUR_APP_KEY");
    				params.put("app_ts", System.currentTimeMillis()+"");
    				params.put("devid", devid);
    				params.put("auth_token", authToken);
    				params.put("uid", syncSettings.getSyncId());
    				params.put("page", pageNo+"");
    				params.put("locale", "zh_CN");
    				params.put("local_svc_version",""+pi.versionCode);
    				HttpManager.addCommonParams(ApplicationManager.appContext, params);
    				String strResult = HttpManager.getInstance().postParams(ApiUrls.feedbackListUrl, params);
    				// The body is parsed here only to read the status. parseFeedList parses it
    				// again to build the items.
    				JSONObject resultObject = new JSONObject(strResult);
    				int status = resultObject.optInt("status", 0);

                    if (status == 1000){
                        final ArrayList<FeedbackItem> feedList = parseFeedList(strResult);
                        // page and total are read from this response with the same defaults of 1
                        // that parseFeedList uses.
                        final int resultPage = resultObject.optInt("page", 1);
                        final int resultTotal = resultObject.optInt("total", 1);
    				
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                callback.onLoaded(tag, feedList, resultPage, resultTotal);
                            }
                        });
                    } else {
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                callback.onFailed(tag, status);
                            }
                        });
                    }
    			} catch (Exception e) {
    				// Covers a non-JSON body as well as network errors. Both report -1.
    				e.printStackTrace();
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            callback.onFailed(tag, -1);
                        }
                    });
    			}
    		};
    	}.start();
    }
}
