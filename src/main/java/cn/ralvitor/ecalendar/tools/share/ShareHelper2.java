/*
 * Posts a text status to Weibo on a background thread, optionally with a local image file or an
 * image URL, and reports the outcome by toast or by notification. setShareParams stores the title,
 * text, image source and notification mode in fields and then calls share. The worker thread in
 * share picks a plain status update, uploadPicture or postStatusWithUrl. Each request maps the
 * response text to a result code and posts it to the handler, which shows the matching message and
 * calls the ShareCallback. getInstance hands out one shared instance, so every caller shares these
 * fields and a later setShareParams overwrites the earlier values.
 */
package cn.ralvitor.ecalendar.tools.share;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import org.network.http.NetHelper;
import cn.weather.cool.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;

public class ShareHelper2{
	public static ShareHelper2 instance;
	private Context context;
	/**
	 * Code of the last request as the handler reads it: 1000 success, 1008 repeated content
	 * (server code 20019), 20012 for that server error code, 1005 for an unrecognised
	 * status-update reply, 1011 for other failures.
	 */
	private int resultCode = 0;
	private String contentId;
	private boolean showNotification = false;
	/**
	 * Raised after each notification, so each one gets its own notification ID and PendingIntent
	 * request code and does not replace the previous one.
	 */
	private int notificationId = 0;
	private Toast toast = null;
	private ProgressDialog progressDialog = null;
	// The delayed shares that NoticesReceiver sends set no callback; they report by notification.
	private ShareCallback callback = new ShareCallback() {
		public void onSuccess() {}
		public void onFailure() {}
	};
	private String imagePath,imageUrl;
	private String shareText;
	private String defaultTitle;

	/**
	 * Created without a Looper, so it handles messages on the Looper of the thread that built this
	 * helper; the worker thread in share only posts result codes to it.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				progressDialog = new ProgressDialog((Activity) context);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage(context.getResources().getString(
						R.string.more_share_12));
				progressDialog.show();
				break;
			// Success. In notification mode the stored delayed share with contentId is removed
			// before the callback runs.
			case 1000:
				if (msg.arg1 == 2222) {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.more_share_13), Toast.LENGTH_SHORT)
							.show();
				}
				if(showNotification){
					CalendarDbManager.getInstance(context).deleteDelayedShare(contentId);
				}
				callback.onSuccess();
				break;
			// Sent by share when no network is available, or when the plain status update throws,
			// for example on a null response.
			case 1010:
				if (showNotification) {
					showNotification(context.getResources().getString(
							R.string.more_share_23), "");
				} else {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.more_share_23), Toast.LENGTH_SHORT)
							.show();
				}
				callback.onFailure();
				break;
			// Only the plain status-update path in share produces 1005: the reply is non-empty but
			// matches neither the success fields nor a known error code.
			case 1005:
				if (msg.arg1 == 2222) {
					if (showNotification) {
						showNotification(context.getResources().getString(
								R.string.more_share_19), "");
					} else {
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.more_share_19),
								Toast.LENGTH_SHORT).show();
					}
				} else if (msg.arg1 == 1111) {
					if (showNotification) {
						// msg.obj holds the shared content, so it becomes the notification title
						// and, through showNotification, the text passed to ShareToSnsActivity.
						showNotification(context.getResources().getString(
								R.string.more_share_20), msg.obj.toString());
					} else {
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.more_share_20),
								Toast.LENGTH_SHORT).show();
					}
				}
				callback.onFailure();
				break;
			case 1011:
				if (msg.arg1 == 2222) {
					if (showNotification) {
						showNotification(context.getResources().getString(
								R.string.more_share_38), "");
					} else {
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.more_share_38),
								Toast.LENGTH_SHORT).show();
					}
				} else if (msg.arg1 == 1111) {
					if (showNotification) {
						showNotification(context.getResources().getString(
								R.string.more_share_38), msg.obj.toString());
					} else {
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.more_share_38),
								Toast.LENGTH_SHORT).show();
					}
				}
				callback.onFailure();
				break;

			// Repeated-content rejection: the reply contained "repeat content!" together with code
			// 20019.
			case 1008:
				if (msg.arg1 == 2222) {
					if (showNotification) {
						showNotification(context.getResources().getString(
								R.string.more_share_21), "");
					} else {
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.more_share_21),
								Toast.LENGTH_SHORT).show();
					}
				} else if (msg.arg1 == 1111) {
					if (showNotification) {
						showNotification(context.getResources().getString(
								R.string.more_share_22), msg.obj.toString());
					} else {
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.more_share_22),
								Toast.LENGTH_SHORT).show();
					}
				}
				callback.onFailure();
				break;

			// Every sender in this class that posts 20012 sets msg.obj to the content, so
			// toString() here has a value.
			case 20012:
				if (showNotification) {
					showNotification(context.getResources().getString(
							R.string.more_share_16), msg.obj.toString());
				} else {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.more_share_16), Toast.LENGTH_SHORT)
							.show();
				}
				callback.onFailure();
				break;

			default:
				break;
			}
		}
	};

	private void showNotification(String text,String title) {
		// Failures reported with an empty title, such as the 2222 variants, fall back to the title
		// from setShareParams.
		if(TextUtils.isEmpty(title))title=defaultTitle;
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon, text,
				System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(context, ShareToSnsActivity.class);
		intent.putExtra("sendByWhat",shareText);
		String weiboText = title;
		// Cuts the text at the last "@". For example, "Nice day @bob" has its "@" at index 9 and
		// becomes "Nice day ". An "@" at index 0 is left in place, because the check needs an
		// index above 0.
		int atIndex = weiboText.lastIndexOf("@");
		if(atIndex>0){
			weiboText = title.substring(0, atIndex);
		}
		intent.putExtra("context", weiboText);
		intent.putExtra("icon_url", this.imagePath);
		intent.putExtra("contentId","");
		 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				 Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 
		// The request code differs for each notification, so FLAG_UPDATE_CURRENT only refreshes
		// extras of a matching earlier intent and does not overwrite those of other pending
		// notifications.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,  
                notificationId,  
                intent,  
                PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = pendingIntent;
		notificationManager.notify(notificationId, notification);
		notificationId++;
	}

	/**
	 * Separates the multipart parts in uploadPicture. The same string must appear in the
	 * Content-Type header and in every delimiter.
	 */
	private static final String BOUNDARY = "---------------------------7d4a6d158c9"; // 数据分隔线

	/**
	 * Shares with an image given by URL as a form POST. The reply is classified the same way as in
	 * uploadPicture, and the code is posted with arg1 1111 and the content as obj.
	 */
	private void postStatusWithUrl(String accessToken, String content,
			String photoUrl) {
		NetHelper api = NetHelper.getInstance(context);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("status", content);
		map.put("access_token", accessToken);
		map.put("url", photoUrl);
		try {
			String result = api.postForm("https://api.weibo.com/2/statuses/upload_url_text.json",map);
			CommonUtils.log("jdoe--->result:" + result);
			// The checks run in order. For example, a reply containing "created_at", "id" and
			// "user" counts as success even if it also mentions an error code.
			if (result.contains("created_at") && result.contains("id")
					&& result.contains("user")) {
				resultCode = 1000;
			} else if(result.contains("error") && result.contains("repeat content!") && result.contains("20019")){
				resultCode = 1008;
			} else if(result.contains("error") && result.contains("error_code") && result.contains("20012")){
				resultCode = 20012;
			} else {
				resultCode = 1011;
			}
			Message msg = new Message();
			msg.arg1 = 1111;
			msg.obj = content;
			msg.what = resultCode;
			handler.sendMessage(msg);
		} catch (Exception e) {
			callback.onFailure();
			e.printStackTrace();
		}
	}

	/**
	 * Builds a multipart/form-data body by hand with three parts: access_token, status, and pic
	 * with the raw file bytes. The response is classified into a result code for the handler.
	 */
	private void uploadPicture(String accessToken, String content,
			String fileUrl) {
		try {
			URL url = new URL("https://upload.api.weibo.com/2/statuses/upload.json");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(5 * 1000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			StringBuffer header = new StringBuffer();
			OutputStream out;
			// 分隔符
			header.append("--");
			header.append(BOUNDARY);
			header.append("\r\n");

			header.append("Content-Disposition: form-data; name=\"access_token\"\r\n\r\n");
			header.append(accessToken + "\r\n");
			// 分隔符
			header.append("--");
			header.append(BOUNDARY);
			header.append("\r\n");
			header.append("Content-Disposition: form-data; name=\"status\"\r\n\r\n");
			header.append(content + "\r\n");
			header.append("--");
			header.append(BOUNDARY);
			header.append("\r\n");
			
			// fileUrl is a local file path. It serves as the part's filename and is also opened
			// below to stream the image bytes.
			header.append("Content-Disposition: form-data; name=\"pic\";filename=\""
					+ fileUrl + "\"\r\n");
			header.append("Content-Type:image/*\r\n\r\n");

			byte[] headerBytes = header.toString().getBytes("utf-8");
			// The closing delimiter carries the extra trailing "--" that ends a multipart body. It
			// is written after the file bytes.
			byte[] endBytes = ("\r\n--" + BOUNDARY + "--\r\n").getBytes();// 定义最后数据分隔线
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			conn.setRequestProperty("connection", "keep-alive");

			out = conn.getOutputStream();
			out.write(headerBytes);
			FileInputStream imageIn = new FileInputStream(fileUrl);
			byte[] buffer = new byte[1024];
			int length = -1;
			while ((length = imageIn.read(buffer, 0, 1024)) > 0) {
				out.write(buffer, 0, length);
			}
			out.write(endBytes);
			out.flush();
			out.close();
			imageIn.close();

			InputStream in = null;

			// For a non-200 status the error stream is read instead, so the server's error JSON
			// can still be matched against 20019 and 20012.
			if (200 == conn.getResponseCode()) {
				in = conn.getInputStream();
			} else {
				in = conn.getErrorStream();
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in,
					 "utf-8"));
			Message msg = new Message();
			msg.arg1 = 1111;
			msg.obj = content;
			// Only the first line of the reply is examined; a missing line counts as failure 1011.
			String line = reader.readLine();
			if (line != null) {
				if (line.contains("created_at") && line.contains("id")
						&& line.contains("user")) {
					resultCode = 1000;
				} else if(line.contains("error") && line.contains("repeat content!") && line.contains("20019")){
					resultCode = 1008;
				} else if(line.contains("error") && line.contains("error_code") && line.contains("20012")){
					resultCode = 20012;
				} else {
					resultCode = 1011;
				}
			} else {
				resultCode = 1011;
			}
			msg.what = resultCode;
			handler.sendMessage(msg);
			if (null != in) {
				in.close();
			}
			if (null != reader) {
				reader.close();
			}
		} catch (Exception e) {
			CommonUtils.logError("新浪微博Exception===》" + e.getMessage());
			resultCode = 1011;
			Message msg = new Message();
			msg.arg1 = 1111;
			msg.obj = content;
			msg.what = resultCode;
			handler.sendMessage(msg);
			e.printStackTrace();
		}

	}

	public ShareHelper2(Context context) {
		// The application context is stored so the shared instance does not keep an Activity
		// alive.
		this.context = context.getApplicationContext();
	}

	public static ShareHelper2 getInstance(Context context) {
		if (instance == null) {
			instance = new ShareHelper2(context);
		}
		return instance;
	}

	/**
	 * Runs the request on a new thread. Only a type of "SINA" sends anything: for any other type
	 * with network available, no message is posted and the callback is never called.
	 */
	public void share(final Context context, final String content,
			final String type) {
		Thread thread = new Thread() {
			public void run() {
				// A Looper is prepared on this worker thread. It is told to quit once the request
				// has been handled, so loop() handles what is queued and the thread then ends.
				Looper.prepare();
				HttpManager httpManager = HttpManager.getInstance();
				Hashtable<String, String> params = new Hashtable<String, String>();
				boolean isconnection = NetHelper.isNetworkAvailable(context);
				if (!isconnection) {
					handler.sendEmptyMessage(1010);
				}else {
					Message msg = new Message();
					String text = content;
					// When called from setShareParams, type is the shareText argument and content
					// is defaultTitle, so shareText must equal "SINA" to post.
					if (type.equals("SINA")) {
						msg.arg1 = 1111;
						msg.obj = content;
						SharedPreferences prefs = context.getSharedPreferences(
								"SinaToken", Activity.MODE_PRIVATE);
						String accessToken = prefs.getString("Sina_access_token",
								"");
						params.put("status", text);
						params.put("access_token", accessToken);
						try {
							String response = null;
							// The image URL takes precedence: imagePath is used only when imageUrl
							// is empty, and the plain update only when both are empty.
							if (TextUtils.isEmpty(imageUrl)) {
								if(TextUtils.isEmpty(imagePath)){
									response = httpManager.postData(
											"https://api.weibo.com/2/statuses/update.json",
											params);
									if (response.contains("created_at")
											&& response.contains("id")
											&& response.contains("user")) {
										resultCode = 1000;
									} else if(response.contains("error") && response.contains("repeat content!") && response.contains("20019")){
										resultCode = 1008;
									} else if(response.contains("error") && response.contains("error_code") && response.contains("20012")){
										resultCode = 20012;
									} else if (TextUtils.isEmpty(response)) {
										resultCode = 1011;
									} else {
										resultCode = 1005;
									}
									msg.what = resultCode;
									handler.sendMessage(msg);
								}else{
									uploadPicture(accessToken, text, imagePath);
								}
							}else{
								postStatusWithUrl(accessToken, text, imageUrl);
							}
						} catch (Exception e) {
							handler.sendEmptyMessage(1010);
							e.printStackTrace();
						}
					}
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};
		thread.start();
	}

	public interface ShareCallback {
		void onSuccess();

		void onFailure();
	}

	public void setCallback(ShareCallback callback) {
		this.callback = callback;
	}

	/**
	 * Every field must be set before share starts, because the worker thread reads imagePath and
	 * imageUrl from them.
	 */
	public void setShareParams(String defaultTitle,String shareText, String imagePath,String imageUrl,boolean showNotification,String contentId) {
		this.showNotification = showNotification;
		this.contentId = contentId;
		this.defaultTitle = defaultTitle;
		this.shareText = shareText;
		this.imagePath = imagePath;
		this.imageUrl = imageUrl;
		// With an empty shareText, the values are stored but no request is made and no callback
		// fires.
		if (!TextUtils.isEmpty(shareText)) {
			share(context, defaultTitle, shareText);
		}
	}
	public void setShareParamsDefault(String defaultTitle,String shareText, String imagePath,boolean showNotification,String contentId) {
		// Passing "" as imageUrl sends the image from imagePath, if one is given, as a multipart
		// upload.
		setShareParams(defaultTitle, shareText, imagePath, "", showNotification, contentId);
	}
}
