/*
 * Reads the server-supplied default background list, which is cached as a JSON array in
 * CalendarPreferences. It builds a DefaultBgBean for each of the my-day (0), cover (1), alert (2)
 * and home (3) slots; each bean is parsed on first request and then kept in a field. loadBgInto
 * fills an ETNetworkImageView from these beans, and treats type 4 as the alert slot with a
 * fallback image. The report methods use the same beans to record shows and clicks with
 * PeacockManager, plus an analytics event for the alert slot.
 */
package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.DefaultBgBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultBgManager {
	/**
	 * Shared instance; getInstance keeps the context from the first call until clearInstance sets
	 * this back to null.
	 */
	private static DefaultBgManager instance = null;
	private DefaultBgBean coverBg;// 封面背景
	private DefaultBgBean alertBg;// 提醒背景
	private DefaultBgBean myDayBg;// 我的天背景
	private DefaultBgBean homeBg;// 首页背景
	private Context context;

	private DefaultBgManager(Context context) {
		this.context = context;
	}

	public static DefaultBgManager getInstance(Context context) {
		if (instance == null) {
			instance = new DefaultBgManager(context);
		}
		return instance;
	}

	public static void clearInstance() {
		instance = null;
	}

	private String getCachedJson() {
		return CalendarPreferences.getInstance(context).getDefaultBgInfoFromNet();
	}

	/**
	 * Same checks and records as reportShow with type 2, plus a log line: the show counts only
	 * when the alert banner file already exists locally.
	 */
	public void reportAlertShow(PeacockManager peacockManager) {
		if (peacockManager == null) {
			return;
		}
		DefaultBgBean bean = DefaultBgManager.getInstance(context).getBgBean(2);
		if (bean != null && isImageCached(bean.banner)) {
			CommonUtils.log("---TYPE_ALERT-----统计默认图片");
			peacockManager.addAdUGCToDB(context.getApplicationContext(), bean.id, 0);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("remind_view", String.valueOf(bean.id)); // 提醒展示
			MobclickAgent.onEvent(context, "stats_verify", map);
		}
	}

	/**
	 * Records a show with code 0. Type 3 goes to reportHomeBanner before the null check, since
	 * that method does its own check. Other types count only when the bean exists and
	 * isImageCached finds its banner, and only type 2 also sends the analytics event.
	 */
	public void reportShow(PeacockManager peacockManager, int type) {
		if (type == 3) {
			reportHomeBanner(peacockManager);
			return;
		}
		if (peacockManager == null) {
			return;
		}
		DefaultBgBean bean = DefaultBgManager.getInstance(context).getBgBean(type);
		if (bean != null && isImageCached(bean.banner)) {
			switch (type) {
			case 2:
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("remind_view", String.valueOf(bean.id)); // 提醒展示
				MobclickAgent.onEvent(context, "stats_verify", map);
				break;

			default:
				break;
			}
			peacockManager.addAdUGCToDB(context.getApplicationContext(), bean.id, 0);
		}
	}

	private void reportHomeBanner(PeacockManager peacockManager) {
		if (peacockManager == null) {
			return;
		}
		// No home banner show is recorded while a wallpaper key is set.
		if (!TextUtils.isEmpty(CalendarSettings.getInstance(context).getWallpaperKey())) {
			return;
		}
		// The home show counts only when this stored value equals the home bean's banner exactly.
		String serverBanner = CalendarPreferences.getInstance(context).getServerDefaultBg();
		if (TextUtils.isEmpty(serverBanner)) {
			return;
		}
		DefaultBgBean bean = DefaultBgManager.getInstance(context).getBgBean(3);
		if (bean != null && serverBanner.equals(bean.banner)) {
			peacockManager.addAdUGCToDB(context.getApplicationContext(), bean.id, 0);
		}
	}

	/**
	 * Beans already parsed keep their old values; only a fresh instance after clearInstance reads
	 * the new JSON.
	 */
	public void saveBannerJson(String json) {
		if (json != null) {
			CalendarPreferences.getInstance(context).setDefaultBgInfoFromNet(json);
		}
	}

	/**
	 * Same flow as reportClick with type 2; nothing happens unless the alert bean has an action
	 * URL.
	 */
	public void reportAlertClick(PeacockManager peacockManager) {
		if (peacockManager == null) {
			return;
		}
		DefaultBgBean bean = DefaultBgManager.getInstance(context).getBgBean(2);
		if (bean != null && !TextUtils.isEmpty(bean.actionUrl)) {
			Intent intent = new Intent(context, WebViewActivity.class);
			intent.putExtra("webTitle", bean.title);
			intent.putExtra("webUrl", bean.actionUrl);
			intent.putExtra("requireUserid", bean.requireUserid);
			// Required because context need not be an Activity, and starting an activity from
			// another context needs a new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			// Code 1 is written for every click, and code 2 is added only when a network
			// connection is present.
			peacockManager.addAdUGCToDB(context.getApplicationContext(), bean.id, 1);
			if (HttpManager.isNetworkConnected(context.getApplicationContext())) {
				peacockManager.addAdUGCToDB(context.getApplicationContext(), bean.id, 2);
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("remind_click", String.valueOf(bean.id)); // 提醒点击
			MobclickAgent.onEvent(context, "stats_verify", map);
		}
	}

	/**
	 * Fetches and re-encodes the image into the one fixed file AppConstants.defaultBgPath,
	 * overwriting it. Returns false for a null or empty URL, for any exception, or when closing a
	 * stream fails. Otherwise it returns true, even if nothing was written because the card is
	 * unmounted.
	 */
	public static boolean downloadImage(String imageUrl) {
		if (imageUrl == null || imageUrl.equals("")) {
			return false;
		}
		File imageFile = new File(AppConstants.defaultBgPath);
		Bitmap imageBitmap = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(imageUrl);
			URLConnection conn = url.openConnection();
			conn.connect();
			is = conn.getInputStream();
			imageBitmap = BitmapFactory.decodeStream(is);
			// The image is only written when the SD card is mounted
			if (ImageDownloader.isSdCardMounted()) {
				fos = new FileOutputStream(imageFile);
				// Format follows the URL suffix case-insensitively: "x/B.PNG" gives PNG, but
				// "x/b.png?v=1" gives JPEG.
				if (imageBitmap.compress(imageUrl.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, fos)) {
					fos.flush();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Maps a banner URL to the file name the icon cache would use and reports whether that file
	 * exists. As a side effect, it creates iconDir if it is missing.
	 */
	private boolean isImageCached(String url) {
		File iconDir = new File(AppConstants.iconDir);
		if (!iconDir.exists()) {
			iconDir.mkdirs();
		}
		File bmpFile = null;
		// Anything not starting with "http:" or "https:" is taken as a local file path.
		if (!url.startsWith("http:") && !url.startsWith("https:")) {
			bmpFile = new File(url);
		} else {
			if (url.contains("?")) {
				url = url.substring(0, url.indexOf("?"));
			}
			try {
				url = URLDecoder.decode(url, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			String fileName = url.substring(url.lastIndexOf("/") + 1);
			bmpFile = new File(AppConstants.iconDir + fileName);
		}
		return bmpFile.exists();
	}

	/**
	 * Clicks on cover (1) and home (3) do nothing here. For other types the slot's action URL
	 * opens in WebViewActivity, but getBgBean returns a bean only for types 0 and 2, so only those
	 * can act.
	 */
	public void reportClick(PeacockManager peacockManager, int type) {
		if (type == 1) {
			return;
		}
		if (type == 3) {
			return;
		}
		if (peacockManager == null) {
			return;
		}
		DefaultBgBean bean = DefaultBgManager.getInstance(context).getBgBean(type);
		if (bean != null && !TextUtils.isEmpty(bean.actionUrl)) {
			Intent intent = new Intent(context, WebViewActivity.class);
			intent.putExtra("webTitle", bean.title);
			intent.putExtra("webUrl", bean.actionUrl);
			intent.putExtra("requireUserid", bean.requireUserid);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			peacockManager.addAdUGCToDB(context.getApplicationContext(), bean.id, 1);
			if (HttpManager.isNetworkConnected(context.getApplicationContext())) {
				peacockManager.addAdUGCToDB(context.getApplicationContext(), bean.id, 2);
			}
			switch (type) {
			case 2:
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("remind_click", String.valueOf(bean.id)); // 提醒点击
				MobclickAgent.onEvent(context, "stats_verify", map);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Returns null when no JSON is cached (even if a bean was built before) and for types outside
	 * 0 to 3. On the first call for a type, it creates an empty bean and caches it. Every entry
	 * whose "key" matches the slot is passed to json2Bean in array order, and entries without a
	 * key are skipped. With no match, the cached bean stays non-null but unfilled. A JSONException
	 * stops the scan and keeps whatever was filled so far.
	 */
	public DefaultBgBean getBgBean(int type) {
		String json = getCachedJson();
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		switch (type) {
		case 1:
			if (coverBg == null) {
				coverBg = new DefaultBgBean();
				try {
					JSONArray array = new JSONArray(json);
					for (int i = 0; i < array.length(); ++i) {
						JSONObject obj = array.getJSONObject(i);
						String key = "";
						if (obj.has("key")) {
							key = obj.getString("key");
						}
						if (key.equals("skin_cover")) {
							coverBg.json2Bean(obj);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return coverBg;
		case 2:
			if (alertBg == null) {
				alertBg = new DefaultBgBean();
				try {
					JSONArray array = new JSONArray(json);
					for (int i = 0; i < array.length(); ++i) {
						JSONObject obj = array.getJSONObject(i);
						String key = "";
						if (obj.has("key")) {
							key = obj.getString("key");
						}
						if (key.equals("skin_alert")) {
							alertBg.json2Bean(obj);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return alertBg;
		case 0:
			if (myDayBg == null) {
				myDayBg = new DefaultBgBean();
				try {
					JSONArray array = new JSONArray(json);
					for (int i = 0; i < array.length(); ++i) {
						JSONObject obj = array.getJSONObject(i);
						String key = "";
						if (obj.has("key")) {
							key = obj.getString("key");
						}
						if (key.equals("skin_myday")) {
							myDayBg.json2Bean(obj);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return myDayBg;
		case 3:
			if (homeBg == null) {
				homeBg = new DefaultBgBean();
				try {
					JSONArray array = new JSONArray(json);
					for (int i = 0; i < array.length(); ++i) {
						JSONObject obj = array.getJSONObject(i);
						String key = "";
						if (obj.has("key")) {
							key = obj.getString("key");
						}
						if (key.equals("skin_home")) {
							homeBg.json2Bean(obj);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return homeBg;
		}
		return null;
	}

	/**
	 * getBgBean is called only to fill homeBg. The empty string comes back only when no home bean
	 * has ever been built.
	 */
	public String getHomeBannerUrl() {
		getBgBean(3);
		if (homeBg == null) {
			return "";
		}
		return homeBg.banner;
	}

	public void loadBgInto(ETNetworkImageView iv, int type) {
		// Type 4 shares the alert bean, so slot 2 is parsed for it.
		getBgBean(type == 4 ? 2 : type);
		switch (type) {
		// Cover and alert leave the view unchanged when the bean is missing and pass R.color.trans
		// to loadImage. My-day passes -1 and falls back to a blank drawable, while type 4 falls
		// back to the bundled alert image and always makes the view visible.
		case 1:
			if (coverBg == null) {
				return;
			}
			iv.loadImage(coverBg.banner, R.color.trans);
			break;
		case 2:
			if (alertBg == null) {
				return;
			}
			iv.loadImage(alertBg.banner, R.color.trans);
			break;
		case 0:
			if (myDayBg == null) {
                iv.setImageResource(R.drawable.blank);
                return;
			}
			iv.loadImage(myDayBg.banner, -1);
			break;
		case 4:
			if (alertBg == null) {
				iv.setImageResource(R.drawable.alert_default);
				iv.setVisibility(View.VISIBLE);
			}else{
				iv.setVisibility(View.VISIBLE);
				iv.loadImage(alertBg.banner, R.color.trans);
			}
			break;
		}
	}
}
