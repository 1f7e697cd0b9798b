/*
 * Holds a page of AppsGamesBean entries, serializes the page numbers and every bean into one JSON
 * object, and splits the beans by key suffix into banner and list groups. The two group lists hold
 * the same bean objects as beansList. They are refilled only when their getter is called, so they
 * can be out of date until then.
 */
package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;


import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取应用/游戏列表返回的数据  返回列表控制器
 */
public class AppsGamesListBean {
	public static final String PARAMS_PAGE = "page";
	public static final String PARAMS_KEY = "key";
	public static final String PARAMS_DEXID = "dexid";
	public static final String DEXID_APPS = "7";

	public static final String APPSGAMES = "AppsGames";
	public static final String KEY_LIST_APPS = "more_app_list";
	public static final String KEY_BANNER_APPS = "more_app_banner";
	public static final String KEY_ONLY_URL = "single_ad";
	public static final String SUFFIX_BANNER = "banner";
	public static final String SUFFIX_LIST = "list";

	/**
	 * bannerList and listArray are both derived from this list by the two getters below.
	 */
	public ArrayList<AppsGamesBean> beansList = new ArrayList<>();//所有bean
	public ArrayList<AppsGamesBean> bannerList = new ArrayList<>();//banner
	public ArrayList<AppsGamesBean> listArray = new ArrayList<>();//应用列表
	public int page = 1;
	public int totalPage = 1;

	public AppsGamesListBean() {
	}

	/**
	 * Keeps the caller's list object itself, so later changes made through either reference are
	 * shared.
	 */
	public AppsGamesListBean(ArrayList<AppsGamesBean> beansList) {
		this.beansList = beansList;
	}

	public String beanToString() {
		JSONObject object = new JSONObject();
		try {
			object.put("page",page);
			object.put("totalPage",totalPage);
			JSONArray listArray = new JSONArray();
			for (AppsGamesBean bean : beansList) {
				// Each bean goes into the array as a JSON string, not a nested object.
				// stringToBean reverses this by reading each element with getString.
				listArray.put(bean.beanToString());
			}
			object.put("list", listArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	public String beansListToJsonArray() {
		JSONArray array = new JSONArray();
		for (AppsGamesBean bean : beansList) {
			array.put(bean.beanToString());
		}
		return array.toString();
	}

	/**
	 * 获取banner
	 */
	public ArrayList<AppsGamesBean> getBannerBeanList(){
		// bannerList is cleared first, so each call rebuilds it from beansList.
		bannerList.clear();
		for (AppsGamesBean bean:beansList){
			// A key such as KEY_BANNER_APPS ("more_app_banner") matches here and KEY_LIST_APPS
			// ("more_app_list") matches in getListBeanList. KEY_ONLY_URL ("single_ad") matches
			// neither, so such a bean stays only in beansList.
			if(bean.key.endsWith(SUFFIX_BANNER)){
				bannerList.add(bean);
			}
		}
		return bannerList;
	}

	/**
	 * 获取应用列表
	 */
	public ArrayList<AppsGamesBean> getListBeanList(){
		// Like getBannerBeanList, this clears listArray first and rebuilds it on every call.
		listArray.clear();
		for (AppsGamesBean bean:beansList){
			if(bean.key.endsWith(SUFFIX_LIST)){
				listArray.add(bean);
			}
		}
		return listArray;
	}

	/**
	 * 回收所有图片
	 */
	public void recycle() {
		for (AppsGamesBean bean : beansList) {
			bean.recycle();
		}
		// The group lists share beans with beansList. AppsGamesBean.recycle nulls bmp after the
		// first release, so these loops only do work for beans not already in beansList.
		for (AppsGamesBean bean : bannerList) {
			bean.recycle();
		}
		for (AppsGamesBean bean : listArray) {
			bean.recycle();
		}
	}

	public AppsGamesListBean stringToBean(String str) {
		// Returns null for null or empty input but returns this for anything else, even when
		// parsing fails.
		if (TextUtils.isEmpty(str))
			return null;
		try {
			JSONObject object = new JSONObject(str);
			page = object.getInt("page");
			totalPage = object.getInt("totalPage");
			// The "list" value is read as a string and parsed again, matching what beanToString
			// writes. A missing "page", "totalPage" or "list" key throws before any bean is added.
			JSONArray array = new JSONArray(object.getString("list"));
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					AppsGamesBean bean = new AppsGamesBean();
					bean.stringToBean(array.getString(i));
					// Beans are appended without clearing beansList, so parsing twice into the
					// same instance duplicates entries.
					beansList.add(bean);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
}
