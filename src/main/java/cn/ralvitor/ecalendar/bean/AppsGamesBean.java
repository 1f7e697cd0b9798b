/*
 * Holds one recommended app or game entry and converts it to and from a flat JSON string.
 * beanToString and stringToBean use the same keys, so a bean survives a round trip. The exception
 * is bmp, which is never serialized and is released by recycle. calculateDownCount does not touch
 * the fields and formats whatever count string it is given.
 */
package cn.ralvitor.ecalendar.bean;

import android.graphics.Bitmap;
import android.text.TextUtils;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐
 */
public class AppsGamesBean {
	/**
	 * None of these three returnType-style constants is read anywhere in this class.
	 */
	public static final String TYPE_NATIVE = "native";
	public static final String TYPE_APK = "apk";
	public static final String TYPE_URL = "url";

	public int id;
	public String key = "";
	public String keyName = "";
	public String title = "";
	public String pkg = "";//包名
	public String iconUrl = "";
	public String actionUrl = "";
	public String banner = "";
	public String size = "";//大小
	public String downCount = "";//下载量
	public String desc = "";//描述
	public String details = "";//文本详情
	public String images = "";//图片集
	public String vername = "";//版本名
	public String vercode = "";//版本号
	public String returnType = "";//跳转类型
	public String npath = "";//具体跳转
	public int requireUserid = 0;
	/**
	 * Held only in memory: beanToString and stringToBean skip it, so a bitmap must be set again
	 * after restoring a bean from a string.
	 */
	public Bitmap bmp;
	/**
	 * Starts at 1, and stringToBean also restores 1 when the "page" key is absent.
	 */
	public int page = 1;

	public AppsGamesBean() {
	}

	/**
	 * recycle bmp
	 */
	public void recycle() {
		// Setting bmp to null after recycling lets a second call skip the work. The isRecycled
		// check also covers a bitmap that was recycled elsewhere.
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
			bmp = null;
		}
	}

	/**
	 * 计算下载次数，两万次以上按万取整
	 */
	public String calculateDownCount(String downCount) {
		// Null or empty input returns an empty string rather than the input itself.
		if (TextUtils.isEmpty(downCount))
			return "";
		try {
			int count = Integer.parseInt(downCount);
			// Integer division truncates. For example, "25000" and "29999" both give "2万", while
			// "19999" gives tenThousands 1 and is returned unchanged.
			int tenThousands = count / 10000;
			// The test needs at least two units of 10000, so 20000 is the smallest count shown in
			// 万. Negative counts also fall through unchanged.
			if (tenThousands > 1) {
				return tenThousands + "万";
			} else {
				return downCount;
			}
		} catch (NumberFormatException e) {
			// Non-numeric text, or a number outside int range such as "3000000000", lands here,
			// and the original string is returned as is.
			e.printStackTrace();
		}
		return downCount;
	}

	public String beanToString() {
		JSONObject object = new JSONObject();
		try {
			object.put("id", id);
			object.put("key", key);
			object.put("keyName", keyName);
			object.put("title", title);
			object.put("pkg", pkg);
			object.put("iconUrl", iconUrl);
			object.put("actionUrl", actionUrl);
			object.put("banner", banner);
			object.put("size", size);
			object.put("downCount", downCount);
			object.put("desc", desc);
			object.put("details", details);
			object.put("images", images);
			object.put("vername", vername);
			object.put("vercode", vercode);
			object.put("returnType", returnType);
			object.put("npath", npath);
			object.put("page", page);
			object.put("requireUserid", requireUserid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	public void stringToBean(String str) {
		if (TextUtils.isEmpty(str))
			return;
		try {
			// Each absent key falls back to the field's starting default, so a partial JSON object
			// still gives a usable bean. If a present value has the wrong type, for example a
			// non-numeric "id", getInt throws and the catch ends parsing. The fields after that
			// point keep their previous values.
			JSONObject object = new JSONObject(str);
			this.id = object.has("id") ? object.getInt("id") : 0;
			this.key = object.has("key") ? object.getString("key") : "";
			this.keyName = object.has("keyName") ? object.getString("keyName") : "";
			this.title = object.has("title") ? object.getString("title") : "";
			this.pkg = object.has("pkg") ? object.getString("pkg") : "";
			this.iconUrl = object.has("iconUrl") ? object.getString("iconUrl") : "";
			this.actionUrl = object.has("actionUrl") ? object.getString("actionUrl") : "";
			this.banner = object.has("banner") ? object.getString("banner") : "";
			this.size = object.has("size") ? object.getString("size") : "";
			this.downCount = object.has("downCount") ? object.getString("downCount") : "";
			this.desc = object.has("desc") ? object.getString("desc") : "";
			this.details = object.has("details") ? object.getString("details") : "";
			this.images = object.has("images") ? object.getString("images") : "";
			this.vername = object.has("vername") ? object.getString("vername") : "";
			this.vercode = object.has("vercode") ? object.getString("vercode") : "";
			this.returnType = object.has("returnType") ? object.getString("returnType") : "";
			this.npath = object.has("npath") ? object.getString("npath") : "";
			this.page = object.has("page") ? object.getInt("page") : 1;
			this.requireUserid = object.has("requireUserid") ? object.getInt("requireUserid") : 0;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
