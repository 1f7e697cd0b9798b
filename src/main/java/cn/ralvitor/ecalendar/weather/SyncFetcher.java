/*
 * Sends a sync request to a URL built from the user's sync id and turns the JSON reply into a
 * SynTongBuListBean. The constructor reads the device token once, and parsing strips that token
 * from every uuid it finds. Data is read only when status is "1000": the full category list from
 * data.cats, then from data.sync the remaining count, the synced records and the error records.
 */
package cn.ralvitor.ecalendar.weather;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.SynCategoryBean;
import cn.ralvitor.ecalendar.bean.SynTongBuBean;
import cn.ralvitor.ecalendar.bean.SynTongBuListBean;
import cn.ralvitor.ecalendar.bean.SynTongErrorBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.sync.SyncSettings;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncFetcher {

	private Context context;
	/**
	 * Filled from CalendarSettings in the constructor and removed from uuids during parsing. For
	 * example, with a token of "T", a uuid "abcT" becomes "abc".
	 */
	private String deviceId = "";

	public SyncFetcher(Context context) {
		this.context = context;
		deviceId =  CalendarSettings.getInstance(context).getDeviceToken();
	}

	private SynTongBuListBean parseSyncResponse(String response)
			throws Exception {
		CommonUtils.log("同步数据:" + response);
		SynTongBuListBean listBean = new SynTongBuListBean();
		// An empty reply throws a message-less Exception instead of returning an empty bean.
		if (TextUtils.isEmpty(response)) {
			throw new Exception();
		} else {
			JSONObject object = new JSONObject(response);

			if (object.has("status")) {
				listBean.resultCode = object.getString("status");
			}

			// Any status other than "1000" returns the bean without reading data.
			if (listBean.resultCode.equals("1000")) {
				JSONObject jsonObject = object.getJSONObject("data");
				if (jsonObject.has("cats")) {
					JSONObject catsObject = jsonObject.getJSONObject("cats");
					if (catsObject.has("full")) {
						JSONArray fullCategoryArray = catsObject
								.getJSONArray("full");
						int fullCategoryCount = fullCategoryArray.length();
						// categoryListFull is created only when cats.full exists; otherwise it
						// stays as the bean constructs it.
						listBean.categoryListFull = new ArrayList<SynCategoryBean>();
						for (int jFull = 0; jFull < fullCategoryCount; jFull++) {
							JSONObject jsonObjFull = fullCategoryArray
									.getJSONObject(jFull);
							SynCategoryBean categoryBeanFull = new SynCategoryBean();
							categoryBeanFull.catImage = jsonObjFull
									.getString("catimage");
							categoryBeanFull.catid = jsonObjFull
									.getString("catid");
							categoryBeanFull.catname = jsonObjFull
									.getString("catname");
							if (jsonObjFull.has("uuid")) {
								// replace removes every occurrence of the device token, not only a
								// trailing one.
								categoryBeanFull.uuid = jsonObjFull.getString(
										"uuid").replace(deviceId, "");
							}
							listBean.categoryListFull.add(categoryBeanFull);
						}
					}
				}
				if (jsonObject.has("sync")) {
					// jsonObject is reassigned to the sync object here, so cats must be read
					// before this point.
					jsonObject = jsonObject.getJSONObject("sync");
					// A missing left count becomes 0, and negative values are clamped to 0.
					listBean.leftNum = jsonObject.has("left") ? jsonObject.getInt("left") : 0;
					if(listBean.leftNum<0){
						listBean.leftNum = 0;
					}
					if (jsonObject.has("synced")) {
						JSONArray listArr = jsonObject.getJSONArray("synced");
						int listlength = listArr.length();
						for (int i = 0; i < listlength; i++) {
							JSONObject item = listArr.getJSONObject(i);
							SynTongBuBean tongBuBean = new SynTongBuBean();
							tongBuBean.id = item.getString("id");
							// tx arrives as a string and is parsed to Long; a non-numeric value
							// throws out of requestSync.
							tongBuBean.tx = Long.valueOf(item
									.getString("tx"));
							tongBuBean.act = item.getString("act");
							tongBuBean.type = item.getString("type");
							tongBuBean.catId = item.getString("catid");
							if (item.has("content"))
								tongBuBean.content = item
										.getString("content");
							tongBuBean.actTime = item.getString("actTime");
							if (item.has("uuid")) {
								tongBuBean.uuid = item
										.getString("uuid").replace(deviceId,"");
							}
							listBean.list.add(tongBuBean);
						}
					}
					if (jsonObject.has("error")) {
						if (jsonObject.has("error"))
						{
							JSONArray listArr = jsonObject.getJSONArray("error");
							int listlength = listArr.length();
							if (listlength > 0) {
								// errorList is created only for a non-empty error array; an empty
								// array leaves it as the bean constructs it.
								listBean.errorList = new ArrayList<SynTongErrorBean>();
								for (int i = 0; i < listlength; i++) {
									JSONObject item = listArr
											.getJSONObject(i);
									SynTongErrorBean tongErrorBean = new SynTongErrorBean();
									tongErrorBean.id = item
											.getString("id");
									tongErrorBean.act = item
											.getString("act");
									tongErrorBean.type = item
											.getString("type");
									tongErrorBean.errorCode = item
											.getString("errorcode");
									listBean.errorList.add(tongErrorBean);
								}
							}
						}
					}

				}
			}
		}
		return listBean;
	}

	/**
	 * 请求同步
	 */
	public SynTongBuListBean requestSync(Hashtable<String, String> params)
			throws Exception {
		HttpManager httpManager = HttpManager.getInstance();
		params.put("app_key", "YOUR_APP_KEY");
		HttpManager.addCommonParams(ApplicationManager.appContext, params);
		SyncSettings settings = SyncSettings.getInstance(context);
		String userSyncId = settings.getSyncId();
		// The sync id is read from SyncSettings on every request and appended directly to
		// syncAuthUrl.
		String url = ApiUrls.syncAuthUrl + userSyncId;
		String response = httpManager.postData(url, params);
		return parseSyncResponse(response);
	}
}
