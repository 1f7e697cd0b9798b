/*
 * Holds one set of text and score results for a date and type, and converts it to and from JSON
 * under identical keys. As a result, beanToString output read by stringToBean restores all 21
 * serialized fields. isToday is fixed at construction and only chooses the cache key. Neither it
 * nor isTomorrowSelected is serialized.
 */
package cn.ralvitor.ecalendar.bean;


import org.json.JSONException;
import org.json.JSONObject;

public class AstroBean {
	public int statue = 0;
	public int zonghe;
	public int aiqing;
	public int gongzuo;
	public int licai;
	public String date = "";
	public String type = "";
	public String jiangkang = "";
	public String xinyunyanse = "";
	public String xingyunshuzi = "";
	public String supei = "";
	public String yunshi = "";
	public String aiqingyun = "";
	public String shiyeyun = "";
	public String caiyun = "";
	public String websiteTitle = "";
	public String websiteUrl = "";
	
	public String kaiyunfangwei = "";
	public String benyueyoushi = "";
	public String benyuelieshi = "";
	public String xingyunyuefen = "";
	
	public boolean isTomorrowSelected = false;
	private boolean isToday = false; // 当天运势（或者明天）
	
	public AstroBean(boolean isToday){
		this.isToday = isToday;
	}

	public AstroBean stringToBean(String str) {
		// Only null is skipped. An empty or malformed string throws from the JSONObject
		// constructor, is caught, and leaves all fields as they were.
		if (str != null) {
			try {
				JSONObject object = new JSONObject(str);
				// The opt getters do not throw on missing keys: absent numbers become 0 and absent
				// strings become empty. Parsing therefore overwrites existing values with those
				// defaults.
				statue = object.optInt("statue");
				zonghe = object.optInt("zonghe");
				aiqing = object.optInt("aiqing");
				gongzuo = object.optInt("gongzuo");
				licai = object.optInt("licai");
				date = object.optString("date");
				type = object.optString("type");
				jiangkang = object.optString("jiangkang");
				xinyunyanse = object.optString("xinyunyanse");
				xingyunshuzi = object.optString("xingyunshuzi");
				supei = object.optString("supei");
				yunshi = object.optString("yunshi");
				aiqingyun = object.optString("aiqingyun");
				shiyeyun = object.optString("shiyeyun");
				caiyun = object.optString("caiyun");
				kaiyunfangwei = object.optString("kaiyunfangwei");
				benyueyoushi = object.optString("benyueyoushi");
				benyuelieshi = object.optString("benyuelieshi");
				xingyunyuefen = object.optString("xingyunyuefen");
				websiteTitle = object.optString("websiteTitle");
				websiteUrl = object.optString("websiteUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}

	public String beanToString() {
		JSONObject object = new JSONObject();
		try {
			object.put("statue", statue);
			object.put("zonghe", zonghe);
			object.put("aiqing", aiqing);
			object.put("gongzuo", gongzuo);
			object.put("licai", licai);
			object.put("date", date);
			object.put("type", type);
			object.put("jiangkang", jiangkang);
			object.put("xinyunyanse", xinyunyanse);
			object.put("xingyunshuzi", xingyunshuzi);
			object.put("supei", supei);
			object.put("yunshi", yunshi);
			object.put("aiqingyun", aiqingyun);
			object.put("shiyeyun", shiyeyun);
			object.put("caiyun", caiyun);
			object.put("kaiyunfangwei", kaiyunfangwei);
			object.put("benyueyoushi", benyueyoushi);
			object.put("benyuelieshi", benyuelieshi);
			object.put("xingyunyuefen", xingyunyuefen);
			object.put("websiteTitle", websiteTitle);
			object.put("websiteUrl", websiteUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}
	
	/**
	 * Gives "astroBean" when isToday is true and "astroBean_2" otherwise, so beans built with true
	 * and false are cached under separate keys. This class does not extend BaseBean, so this is
	 * its own method.
	 */
	public String getCacheKey(){
		return "astroBean" + (isToday ? "" : "_2");
	}
}
