/*
 * Sends community actions on posts and comments (praise, tread, comment like, reply, report,
 * delete) and turns URLs in text into clickable link spans. Each request method builds a JSON
 * token of sync key, "ANDROID" and session id, byte-encodes it into auth_token, and hashes IMEI +
 * MAC + IMSI with MD5 into devid. It then fills a Hashtable with app key, timestamp, uid, locale
 * and the action's ids, lets HttpManager add common parameters, and returns the server's response
 * string. The two linkify methods use the same regex and split text into plain pieces and link
 * spans for the caller to join.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.ByteEncoder;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.sync.SyncSettings;


import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("static-access")
public class LifeCommentService {
	// 图文评论
	private final String LOCALE = "zh_CN";
	private final String APP_KEY = "YOUR_APP_KEY";
	/**
	 * Created lazily on the first getInstance call and reused for every later call.
	 */
	private static LifeCommentService instance;

	public static LifeCommentService getInstance() {
		if (instance == null) {
			instance = new LifeCommentService();
		}
		return instance;
	}

	/**
	 * 点赞
	 * 
	 * @param context
	 * @param postId
	 * @param isPraised
	 *            喜欢
	 * */
	public String praisePost(Context context, String postId, boolean isPraised) {
		// Settings are read from the context passed in, while common parameters below come from
		// ApplicationManager.appContext.
		SyncSettings syncSettings = SyncSettings.getInstance(context);
		CalendarSettings calendarSettings = CalendarSettings.getInstance(context);
		try {
			JSONObject tokenJson = new JSONObject();
			tokenJson.put("acctk", syncSettings.getSyncKey());
			tokenJson.put("up", "ANDROID");
			tokenJson.put("device", syncSettings.getSessionId());
			// auth_token is the byte-encoded UTF form of the JSON text, for example
			// {"acctk":...,"up":"ANDROID","device":...}.
			String authToken = ByteEncoder.encode(tokenJson.toString().getBytes());
			// The three identifiers are joined with no separator before hashing, so only the MD5
			// of the joined string is sent.
			String devid = new StringBuilder().append(calendarSettings.getImei())
					.append(calendarSettings.getMacAddress()).append(calendarSettings.getImsi()).toString();
			String uid = syncSettings.getSyncId();
			String devidValue = CommonUtils.md5Hex(devid.getBytes());
			String serviceVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode
					+ "";
			// Hashtable rejects null values. A null postId or a null uid makes put throw, and the
			// catch below turns that into an empty result.
			Hashtable<String, String> data = new Hashtable<String, String>();
			data.put("app_key", APP_KEY);
			data.put("app_ts", System.currentTimeMillis() + "");
			data.put("devid", devidValue);
			data.put("local_svc_version", serviceVersion);
			data.put("auth_token", authToken);
			data.put("uid", uid);
			data.put("post_id", postId);
			data.put("locale", LOCALE);
			// Adds common parameters after the action fields, so any key it shares with them ends
			// up with its value.
			HttpManager.addCommonParams(ApplicationManager.appContext, data);
			String url = ApiUrls.postPraiseUrl;
			// true sends to the praise endpoint and false to the cancel endpoint, with the same
			// parameters.
			if (!isPraised)
				url = ApiUrls.postPraiseCancelUrl;
			return HttpManager.getInstance().postData(url, data);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// Reached on any exception; "" means no response, and callers must not parse it as JSON.
		return "";
	}

	/**
	 * 不喜欢
	 * 
	 * @param context
	 * @param postId
	 * @param isTreaded
	 * */
	public String postTread(Context context, String postId, boolean isTreaded) {
		SyncSettings syncSettings = SyncSettings.getInstance(context);
		CalendarSettings calendarSettings = CalendarSettings.getInstance(context);
		try {
			JSONObject tokenJson = new JSONObject();
			tokenJson.put("acctk", syncSettings.getSyncKey());
			tokenJson.put("up", "ANDROID");
			tokenJson.put("device", syncSettings.getSessionId());
			String authToken = ByteEncoder.encode(tokenJson.toString().getBytes());
			String devid = new StringBuilder().append(calendarSettings.getImei())
					.append(calendarSettings.getMacAddress()).append(calendarSettings.getImsi()).toString();
			String uid = syncSettings.getSyncId();
			String devidValue = CommonUtils.md5Hex(devid.getBytes());
			String serviceVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode
					+ "";
			Hashtable<String, String> data = new Hashtable<String, String>();
			data.put("app_key", APP_KEY);
			data.put("app_ts", System.currentTimeMillis() + "");
			data.put("devid", devidValue);
			data.put("local_svc_version", serviceVersion);
			data.put("auth_token", authToken);
			data.put("uid", uid);
			data.put("post_id", postId);
			data.put("locale", LOCALE);
			HttpManager.addCommonParams(ApplicationManager.appContext, data);
			String url = ApiUrls.postTreadUrl;
			if (!isTreaded)
				url = ApiUrls.postTreadCancelUrl;
			return HttpManager.getInstance().postData(url, data);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return "";
	}

	/**
	 * 评论点赞
	 * 
	 * @param context
	 * @param commentId
	 * @param isLiked
	 * 
	 * */
	public String likeComment(Context context, String commentId, boolean isLiked) {
		SyncSettings syncSettings = SyncSettings.getInstance(context);
		CalendarSettings calendarSettings = CalendarSettings.getInstance(context);
		try {
			JSONObject tokenJson = new JSONObject();
			tokenJson.put("acctk", syncSettings.getSyncKey());
			tokenJson.put("up", "ANDROID");
			tokenJson.put("device", syncSettings.getSessionId());
			String authToken = ByteEncoder.encode(tokenJson.toString().getBytes());
			String devid = new StringBuilder().append(calendarSettings.getImei())
					.append(calendarSettings.getMacAddress()).append(calendarSettings.getImsi()).toString();
			String uid = syncSettings.getSyncId();
			String devidValue = CommonUtils.md5Hex(devid.getBytes());
			String serviceVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode
					+ "";
			Hashtable<String, String> data = new Hashtable<String, String>();
			data.put("app_key", APP_KEY);
			data.put("app_ts", System.currentTimeMillis() + "");
			data.put("devid", devidValue);
			data.put("local_svc_version", serviceVersion);
			data.put("auth_token", authToken);
			data.put("uid", uid);
			data.put("comments_id", commentId);
			data.put("locale", LOCALE);
			HttpManager.addCommonParams(ApplicationManager.appContext, data);
			String url = ApiUrls.commentPraiseUrl;
			if (!isLiked) {
				url = ApiUrls.commentPraiseCancelUrl;
			}
			return HttpManager.getInstance().postData(url, data);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return "";
	}

	/**
	 * 评论
	 * 
	 * @param context
	 * @param content
	 * @param postId
	 * @param commentId
	 * */
	public String postReply(Context context, String content, String postId, String commentId) {
		SyncSettings syncSettings = SyncSettings.getInstance(context);
		CalendarSettings calendarSettings = CalendarSettings.getInstance(context);
		try {
			JSONObject tokenJson = new JSONObject();
			tokenJson.put("acctk", syncSettings.getSyncKey());
			tokenJson.put("up", "ANDROID");
			tokenJson.put("device", syncSettings.getSessionId());
			String authToken = ByteEncoder.encode(tokenJson.toString().getBytes());
			String devid = new StringBuilder().append(calendarSettings.getImei())
					.append(calendarSettings.getMacAddress()).append(calendarSettings.getImsi()).toString();
			String uid = syncSettings.getSyncId();
			String devidValue = CommonUtils.md5Hex(devid.getBytes());
			String serviceVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode
					+ "";
			Hashtable<String, String> data = new Hashtable<String, String>();
			data.put("app_key", APP_KEY);
			data.put("app_ts", System.currentTimeMillis() + "");
			data.put("devid", devidValue);
			data.put("local_svc_version", serviceVersion);
			data.put("auth_token", authToken);
			data.put("uid", uid);
			data.put("post_id", postId);
			data.put("comment_id", commentId);
			data.put("content", content);
			data.put("is_anonymous", "0");
			data.put("locale", LOCALE);
			HttpManager.addCommonParams(ApplicationManager.appContext, data);
			return HttpManager.getInstance().postData(ApiUrls.commentReplyUrl, data);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return "";
	}

	/**
	 * 举报评论
	 * 
	 * */
	public String reportComment(Context context, String commentId, int reportReason) {
		SyncSettings syncSettings = SyncSettings.getInstance(context);
		CalendarSettings calendarSettings = CalendarSettings.getInstance(context);
		try {
			JSONObject tokenJson = new JSONObject();
			tokenJson.put("acctk", syncSettings.getSyncKey());
			tokenJson.put("up", "ANDROID");
			tokenJson.put("device", syncSettings.getSessionId());
			String authToken = ByteEncoder.encode(tokenJson.toString().getBytes());
			String devid = new StringBuilder().append(calendarSettings.getImei())
					.append(calendarSettings.getMacAddress()).append(calendarSettings.getImsi()).toString();
			String uid = syncSettings.getSyncId();
			String devidValue = CommonUtils.md5Hex(devid.getBytes());

			Hashtable<String, String> data = new Hashtable<String, String>();
			data.put("app_key", APP_KEY);
			data.put("app_ts", System.currentTimeMillis() + "");
			data.put("devid", devidValue);
			data.put("uid", uid);
			data.put("auth_token", authToken);
			data.put("comments_id", commentId);
			data.put("report_reason", reportReason + "");
			data.put("locale", LOCALE);
			HttpManager.addCommonParams(ApplicationManager.appContext, data);
			return HttpManager.getInstance().postData(ApiUrls.reportCommentUrl, data);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return "";
	}

	/**
	 * 举报帖子
	 * 
	 * */
	public String reportPost(Context context, String postId, int reportReason) {
		SyncSettings syncSettings = SyncSettings.getInstance(context);
		CalendarSettings calendarSettings = CalendarSettings.getInstance(context);
		try {
			JSONObject tokenJson = new JSONObject();
			tokenJson.put("acctk", syncSettings.getSyncKey());
			tokenJson.put("up", "ANDROID");
			tokenJson.put("device", syncSettings.getSessionId());
			String authToken = ByteEncoder.encode(tokenJson.toString().getBytes());
			String devid = new StringBuilder().append(calendarSettings.getImei())
					.append(calendarSettings.getMacAddress()).append(calendarSettings.getImsi()).toString();
			String uid = syncSettings.getSyncId();
			String devidValue = CommonUtils.md5Hex(devid.getBytes());

			Hashtable<String, String> data = new Hashtable<String, String>();
			data.put("app_key", APP_KEY);
			data.put("app_ts", System.currentTimeMillis() + "");
			data.put("devid", devidValue);
			data.put("uid", uid);
			data.put("auth_token", authToken);
			data.put("post_id", postId);
			data.put("report_reason", reportReason + "");
			data.put("locale", LOCALE);
			HttpManager.addCommonParams(ApplicationManager.appContext, data);
			return HttpManager.getInstance().postData(ApiUrls.reportPostUrl, data);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return "";
	}

	/**
	 * 删除评论
	 * 
	 * @param context
	 * @param commentId
	 * */
	public String deleteComment(Context context, String commentId) {
		SyncSettings syncSettings = SyncSettings.getInstance(context.getApplicationContext());
		CalendarSettings calendarSettings = CalendarSettings.getInstance(context.getApplicationContext());
		String devid = calendarSettings.getImei() + calendarSettings.getMacAddress() + calendarSettings.getImsi();
		devid = CommonUtils.md5Hex(devid.getBytes());
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			// A NameNotFoundException is only printed, which leaves packageInfo null for the
			// versionCode read below.
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException exception) {
			exception.printStackTrace();
		}
		try {
			JSONObject tokenJson = new JSONObject();
			tokenJson.put("acctk", syncSettings.getSyncKey());
			tokenJson.put("up", "ANDROID");
			tokenJson.put("device", syncSettings.getSessionId());
			String authToken = ByteEncoder.encode(tokenJson.toString().getBytes());
			String uid = syncSettings.getSyncId();

			Hashtable<String, String> data = new Hashtable<String, String>();
			data.put("app_key", APP_KEY);
			data.put("app_ts", System.currentTimeMillis() + "");
			data.put("devid", devid);
			data.put("auth_token", authToken);
			data.put("uid", uid);
			data.put("locale", LOCALE);
			data.put("local_svc_version", packageInfo.versionCode + "");
			data.put("comments_id", commentId);
			HttpManager.addCommonParams(ApplicationManager.appContext, data);
			return HttpManager.getInstance().postData(ApiUrls.commentDeleteUrl, data);
		} catch (JSONException exception) {
			exception.printStackTrace();
		}
		return "";
	}

	/**
	 * 删除帖子
	 * 
	 * @param context
	 * @param postId
	 * */
	public String deletePost(Context context, String postId) {
		SyncSettings syncSettings = SyncSettings.getInstance(context);
		CalendarSettings calendarSettings = CalendarSettings.getInstance(context);
		try {
			JSONObject tokenJson = new JSONObject();
			tokenJson.put("acctk", syncSettings.getSyncKey());
			tokenJson.put("up", "ANDROID");
			tokenJson.put("device", syncSettings.getSessionId());
			String authToken = ByteEncoder.encode(tokenJson.toString().getBytes());
			String devid = new StringBuilder().append(calendarSettings.getImei())
					.append(calendarSettings.getMacAddress()).append(calendarSettings.getImsi()).toString();
			String uid = syncSettings.getSyncId();
			String devidValue = CommonUtils.md5Hex(devid.getBytes());
			String serviceVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode
					+ "";
			Hashtable<String, String> data = new Hashtable<String, String>();
			data.put("app_key", APP_KEY);
			data.put("app_ts", System.currentTimeMillis() + "");
			data.put("devid", devidValue);
			data.put("auth_token", authToken);
			data.put("uid", uid);
			data.put("post_id", postId);
			data.put("locale", LOCALE);
			data.put("local_svc_version", serviceVersion);
			HttpManager.addCommonParams(ApplicationManager.appContext, data);
			return HttpManager.getInstance().postData(ApiUrls.postDeleteUrl, data);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return "";
	}

	/**
	 * 匹配url
	 * */
	public ArrayList<CharSequence> linkifyUrls(Context context, String content, String webUrl) {
		ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		// Matches http, ftp or https followed by "://" and a host with at least one dot-separated
		// part, plus an optional path that must not end in "." or ",".
		Pattern p = Pattern
				.compile("(http|ftp|https):\\/\\/[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?");
		Matcher m = p.matcher(content);
		CharSequence textBefore = "";
		int end = 0;
		while (m.find()) {
			String urlString = m.group();
			SpannableString spanString = new SpannableString("网页链接\ue9cb");
			spanString.setSpan(new WebLinkSpan(context, urlString), 0, spanString.toString().length(),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			textBefore = content.subSequence(end, m.start());
			items.add(textBefore);
			items.add(" ");
			items.add(spanString);
			end = m.end();
		}
		// Keeps any text after the last match; when the content ends exactly at a URL, nothing
		// more is added.
		if (end < content.length()) {
			items.add(content.substring(end, content.length()));
		}
		// When webUrl is non-empty, one more space and label span pointing to it are appended
		// after all of the content.
		if (!TextUtils.isEmpty(webUrl)) {
			SpannableString spanString = new SpannableString("网页链接\ue9cb");
			spanString.setSpan(new WebLinkSpan(context, webUrl), 0, spanString.toString().length(),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			items.add(" ");
			items.add(spanString);
		}
		return items;
	}

	/**
	 * Same split as linkifyUrls, but each span shows the given label plus the same trailing
	 * character; a null label is shown as the text "null" because of string concatenation.
	 */
	public ArrayList<CharSequence> linkifyUrlsWithLabel(Context context, String content, String webUrl, String label) {
		ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		Pattern p = Pattern
				.compile("(http|ftp|https):\\/\\/[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?");
		Matcher m = p.matcher(content);
		CharSequence textBefore = "";
		int end = 0;
		while (m.find()) {
			String urlString = m.group();
			SpannableString spanString = new SpannableString(label + "\ue9cb");
			spanString.setSpan(new WebLinkSpan(context, urlString), 0, spanString.toString().length(),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			textBefore = content.subSequence(end, m.start());
			items.add(textBefore);
			items.add(" ");
			items.add(spanString);
			end = m.end();
		}
		if (end < content.length()) {
			items.add(content.substring(end, content.length()));
		}
		if (!TextUtils.isEmpty(webUrl)) {
			SpannableString spanString = new SpannableString(label + "\ue9cb");
			spanString.setSpan(new WebLinkSpan(context, webUrl), 0, spanString.toString().length(),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			items.add(" ");
			items.add(spanString);
		}
		return items;
	}

}
