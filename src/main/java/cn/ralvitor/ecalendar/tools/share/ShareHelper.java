/*
 * Keeps the data for one share at a time in a single process-wide instance that callers fill and
 * hand to ShareProcessor objects. A caller gets the instance, sets the text, image source, share
 * URL or content id, registers processors under integer keys and starts one with shareTo.
 * prepareShare fills in what a processor needs: it loads the share link from the event's stored
 * otherData JSON or requests it from the server and saves it back. It then turns the image source
 * into a remote URL, a local file or both. The image helpers all write the same temp file,
 * share.jpg. reset clears the per-share fields, and release drops the instance.
 */
package cn.ralvitor.ecalendar.tools.share;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.manager.ImageDownloader;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.tools.share.processor.ShareProcessor;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareHelper {
	/**
	 * Created on the first getInstance call; release sets it to null so the next getInstance
	 * builds a new one.
	 */
	static ShareHelper instance;
	public boolean sharing;
	public boolean pending;
	public boolean finished;
	public Context context;
	/**
	 * Keyed by a caller-chosen id; a second addTask with the same key replaces the earlier
	 * processor.
	 */
	public Hashtable<Integer, ShareProcessor> tasks = new Hashtable<Integer, ShareProcessor>();
	public String subject = "";
	public String comment = "";
	public String description;
	public IWXAPI wxApi;
	/**
	 * Variant 0 or 1 selects the WeChat app id; any other value leaves appId null.
	 */
	public int platform = 0;
	
	public Tencent tencent ;
	public String shareUrl;
	public String title;
	public String content;
	public String imagePath;
	public String imageUrl;
	public String sourceImageUrl;
	public int imageResId;
	public Handler handler;
	public String appId;
	/**
	 * Set during setShareData and by prepareShare before a link lookup; prepareShare never clears
	 * it, only reset does.
	 */
	boolean busy;
	public CalendarDbManager dbManager;
	public String contentId;
	public Activity activity;
	
	/**
	 * Context, platform, SDK objects and dbManager are set only on the first call, while activity
	 * is replaced on every call so it tracks the latest caller.
	 */
	public static ShareHelper getInstance(Activity activity){
		if(instance == null){
			instance = new ShareHelper();
			instance.context = activity.getApplicationContext();
			instance.platform = CommonUtils.getAppVariant(instance.context);
			instance.platform = CommonUtils.getAppVariant(instance.context);
			if(instance.platform == 0){
				instance.appId =  "YOUR_WECHAT_APP_ID";
			} else if(instance.platform == 1){
				instance.appId =  "YOUR_WECHAT_APP_ID_ALT";
			}
			instance.wxApi = WXAPIFactory.createWXAPI(instance.context, instance.appId, true);
			instance.wxApi.registerApp(instance.appId);
			instance.tencent = Tencent.createInstance("YOUR_QQ_APP_ID",instance.context);
	        instance.dbManager = CalendarDbManager.getInstance(activity.getApplicationContext());
		}
		instance.activity = activity;
		return instance;
	}
	
	/**
	 * The event row is found by sid. Its otherData JSON's shareUrl is used when present. A missing
	 * row, empty otherData or JSON without shareUrl triggers a server request instead; the
	 * existing otherData is passed so the new link can be merged into it. Malformed JSON only
	 * prints the stack trace and leaves shareUrl unchanged. The elapsed milliseconds are logged.
	 */
	private void loadShareUrl(Context context,String id){
		long time = System.currentTimeMillis();
    	Cursor cursor = CalendarDbManager.getInstance(this.context).queryOtherDataBySid(id);
    	if(cursor != null && cursor.getCount() > 0){
    		try {
    		if(cursor.moveToFirst()){
    			String otherData = cursor.getString(cursor.getColumnIndexOrThrow("otherData"));
 				if(!TextUtils.isEmpty(otherData)){
 					try {
						JSONObject json = new JSONObject(otherData);
						String cachedShareUrl = json.optString("shareUrl");
						if(!TextUtils.isEmpty(cachedShareUrl)){
							shareUrl = cachedShareUrl;
						} else {
	 						requestShareLink(context, id, otherData);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
 				} else {
 					requestShareLink(context, id, otherData);
 				}
    		}
    		} finally {
    			cursor.close();
    		}
    	} else {
    		if(cursor != null) cursor.close();
    		requestShareLink(context, id, "");
    	}
    	CommonUtils.log(""+(System.currentTimeMillis() - time));
	}
	
	/**
	 * Posts the account and device identity for the content id. A non-empty data field's link is
	 * written into the event's otherData so later loads find it cached. Any exception leaves
	 * shareUrl as it was.
	 */
	private void requestShareLink(Context context,String id,String otherData){
		SyncSettings syncSettings = SyncSettings.getInstance(this.context);
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("app_key", "YOUR_APP_KEY");
		params.put("uid", syncSettings.getSyncId());
		params.put("acctk", syncSettings.getSyncKey());
		params.put("content_id", id);
		params.put("up", "ANDROID");
		params.put("device", syncSettings.getSessionId());
		params.put("share_type", "1");
		params.put("share_target", "");
		HttpManager.addCommonParams(ApplicationManager.appContext, params);
		String url = ApiUrls.shareRequestUrl;
		HttpManager httpManager = HttpManager.getInstance();
		String link = "";
		try {
			String result = httpManager.postParams(url,params);
			if(!TextUtils.isEmpty(result)){
				JSONObject response = new JSONObject(result);
				response.getString("desc");
				String status = response.getString("status");
				final String data = response.getString("data");
				if(data==null || data.equals("")){
					
				}else{
		 			JSONObject dataJson = new JSONObject(data);
		 			link = dataJson.getString("link");
		 			dbManager.updateEventOtherDataBySid(id, EcalendarTableDataBean.getOtherDataContent2Save(link, otherData, 1));
				}
				
				// Only status "1000" publishes the link to shareUrl.
				if("1000".equals(status)){
					shareUrl = link;
				}
			}
		}catch(Exception e) {}
 	
	}

	/**
	 * Clearing activity first drops the reference held through the old instance; the next
	 * getInstance creates and registers the SDK objects again.
	 */
	public static void release(){
		if(instance != null){
			instance.activity = null;
		}
		instance = null;
	}

	/**
	 * Copies the raw resource into tempDir/share.jpg in 8192-byte chunks. Without a mounted SD
	 * card it returns before setting imagePath; otherwise imagePath is set even if the copy
	 * failed.
	 */
	private void saveImageResource(int resourceId) {
		File outFile = new File(AppConstants.tempDir + "share.jpg");
		if (!ImageDownloader.isSdCardMounted())
			return;
		// Delete and recreate so an older share.jpg, which downloadImage also writes, is not kept.
		if (outFile.exists())
			outFile.delete();
		try {
			outFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = context.getResources().openRawResource(resourceId);
			out = new FileOutputStream(outFile);
			byte[] buffer = new byte[0x2000];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		imagePath = AppConstants.tempDir + "share.jpg";
	}

	/**
	 * Uploads the local sourceImageUrl path or, when empty, the icon under rootDir. It returns
	 * data.url on status "1000" and "" otherwise. An empty response leaves json null, and the
	 * resulting exception is caught, so "" is returned.
	 */
	private String uploadImage() {
		String url = "";
		try {
			String icon = "";
			if (!TextUtils.isEmpty(this.sourceImageUrl)) {
				icon = this.sourceImageUrl;
			} else {
				icon = AppConstants.rootDir + "wnlIcon4share.jpg";
			}
			HttpManager httpManager = HttpManager.getInstance();
			String result = httpManager.upload(icon, null);
			JSONObject json = null;
			if (!TextUtils.isEmpty(result)) {
				json = new JSONObject(result);
			}
			String status = json.optString("status", "-1");
			if (status.equals("1000")) {
				JSONObject data = json.optJSONObject("data");
				if (data != null) {
					url = data.optString("url", "");
				} 
				CommonUtils.log("上传share  img 成功。。" + url + "---" + json.toString());
				return url;
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Makes tempDir if needed, replaces share.jpg and copies sourceImageUrl into it one byte at a
	 * time. The path is returned even when opening or reading fails, so the file can be empty or
	 * partial.
	 */
	private String downloadImage() {
		String path = AppConstants.tempDir;
		File fileDir = new File(path);
		if (!fileDir.exists())
			fileDir.mkdirs();
		File file = new File(AppConstants.tempDir, "share.jpg");
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
		}

		InputStream input = null;
		try {
			input = new URL(sourceImageUrl).openStream();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if ((input != null) && (output != null)) {
			try {

				while (true) {
					int nextByte = input.read();
					if (nextByte == -1)
						break;
					output.write(nextByte);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return AppConstants.tempDir + "share.jpg";
	}

	/**
	 * Clears only the per-share data and flags; tasks, context, SDK objects and dbManager stay.
	 */
	public void reset() {
		this.busy = false;
		this.contentId = "";
		this.title = "";
		this.content = "";
		this.sourceImageUrl = "";
		this.shareUrl = "";
		this.imagePath = "";
		this.imageUrl = "";
		this.imagePath = "";
		this.imageUrl = "";
		this.description = "";
		this.imageResId = 0;
		this.sharing = false;
		this.pending = false;
		this.finished = false;
	}

	/**
	 * Starts the share of the processor registered under taskId. Unknown ids are ignored.
	 */
	public void shareTo(int taskId) {
		ShareProcessor processor = tasks.get(taskId);
		if (processor != null) {
			processor.startShareThread();
		}
	}

	public void addTask(int key, ShareProcessor processor) {

		// A duplicate key is only logged; put still overwrites it.
		if (tasks.containsKey(key)) {
			CommonUtils.log("e", "share", "重复add  相同分享");
		}

		tasks.put(key, processor);
	}

	/**
	 * A resource image is saved first so that getImagePath finds imagePath already set and does
	 * not download. The link lookup runs only when no shareUrl was given and a contentId exists.
	 * For example, with shareType 2 and imageResId set, imagePath becomes tempDir/share.jpg and
	 * getImagePath returns it unchanged.
	 */
	public void prepareShare(ShareProcessor processor) {
		try {
			ImageDownloader.copyShareIcon(instance.context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (this.imageResId != 0) {
			saveImageResource(this.imageResId);
		}
		if (TextUtils.isEmpty(shareUrl) && !TextUtils.isEmpty(contentId)) {
			this.busy = true;
			loadShareUrl(this.context,this.contentId);
		}

		// share type 1 needs a remote image url, 2 a local image path, 3 both
		if (processor.shareType == 1) {
			imageUrl = getImageUrl();
		} else if (processor.shareType == 2) {
			imagePath = getImagePath();
		} else if (processor.shareType == 3) {
			imageUrl = getImageUrl();
			imagePath = getImagePath();
		} else if (!(sourceImageUrl.startsWith("http://") || sourceImageUrl.startsWith("https://"))) {
			imagePath = sourceImageUrl;
		} else {
			imageUrl = sourceImageUrl;
		}
	}

	public void setImageUrl(String url) {
		this.imageUrl = url;
	}

	/**
	 * Null or empty title and content become "", while sourceImageUrl and shareUrl are stored as
	 * given. sourceImageUrl must be non-null before prepareShare, getImagePath or getImageUrl run.
	 */
	public void setShareData(String title, String content,
			String sourceImageUrl, String shareUrl) {
		this.busy = true;
		this.content = TextUtils.isEmpty(content) ? "" : content;
		this.title = TextUtils.isEmpty(title) ? "" : title;
		this.sourceImageUrl = sourceImageUrl;
		this.shareUrl = shareUrl;
		this.busy = false;
	}

	public void setContentId(String id) {
		this.contentId = id;
	}

	/**
	 * Returns the cached path if set. Otherwise a remote source is downloaded to share.jpg and a
	 * local source is used as is.
	 */
	public String getImagePath() {
		if (!TextUtils.isEmpty(imagePath))
			return imagePath;
		imagePath = (sourceImageUrl.startsWith("http://") || sourceImageUrl.startsWith("https://")) ? downloadImage()
				: sourceImageUrl;
		return imagePath;
	}

	/**
	 * A remote source is used directly and a local one is uploaded. A failed upload returns "",
	 * which is not cached, so the next call uploads again.
	 */
	public String getImageUrl() {
		if (!TextUtils.isEmpty(imageUrl))
			return imageUrl;
		imageUrl = (sourceImageUrl.startsWith("http://") || sourceImageUrl.startsWith("https://")) ? sourceImageUrl
				: uploadImage();
		return imageUrl;
	}

	/**
	 * Asks each live worker to stop; the processors stay registered in tasks.
	 */
	public void cancelAll() {
		for (ShareProcessor processor : tasks.values()) {
			if (processor != null && processor.worker != null && processor.worker.isAlive()) {
				processor.worker.requestStop();
			}
		}
	}
}
