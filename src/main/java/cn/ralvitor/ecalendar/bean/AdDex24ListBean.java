/*
 * Parses a JSON array of entries into a list of AdDex24Bean, one bean per element, in array order.
 * It reads the server's key names directly rather than going through AdDex24Bean.stringToBean.
 * While parsing, it decides each entry's red point from the preferences and the current time. It
 * also copies selected values out of each entry's extJson into separate fields.
 */
package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.util.StringUtils;
import cn.ralvitor.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdDex24ListBean {
    /**
     * Starts empty; parseData replaces it with a fresh list when the array has elements.
     */
    public ArrayList<AdDex24Bean> adDex24Beans = new ArrayList<AdDex24Bean>();

    /**
     * Returns null for a null or empty string. Otherwise it returns a bean even when parsing
     * fails. A string that is not a JSON array yields an empty list. An error partway, such as a
     * non-object element or malformed extJson, ends the loop and keeps only the entries added
     * before it.
     */
    public static AdDex24ListBean parseData(String str, CalendarPreferences calendarPreferences) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        AdDex24ListBean listBean = null;
        try {
            listBean = new AdDex24ListBean();
            JSONArray dataArray = new JSONArray(str);
            int size = dataArray.length();
            if (size > 0)
                listBean.adDex24Beans = new ArrayList<AdDex24Bean>();
            for (int i = 0; i < size; i++) {
                JSONObject itemObj = dataArray.getJSONObject(i);
                AdDex24Bean adDex24Bean = new AdDex24Bean();
                adDex24Bean.id = itemObj.optLong("id");
                adDex24Bean.dexid = itemObj.optString("dexid");
                adDex24Bean.key = itemObj.optString("key");
                adDex24Bean.actionUrl = itemObj.optString("actionUrl");
                adDex24Bean.actionTitle = itemObj.optString("actionTitle");
                adDex24Bean.desc = itemObj.optString("desc");
                adDex24Bean.title = itemObj.optString("title");
                adDex24Bean.iconUrl = itemObj.optString("iconUrl");
                adDex24Bean.actionType = itemObj.optString("actionType");
                adDex24Bean.npath = itemObj.optString("npath");
                adDex24Bean.returnType = itemObj.optString("returnType");
                adDex24Bean.postId = itemObj.optInt("postId");
                adDex24Bean.requireUserid = itemObj.optInt("requireUserid");
                adDex24Bean.redRemindTime = itemObj.optLong("redRemindTime");
                if (itemObj.has("inbox")) {
                    adDex24Bean.inbox = itemObj.optInt("inbox");
                } else {
                    adDex24Bean.inbox = 1;
                }
                adDex24Bean.innerType = itemObj.optString("innerType");
                adDex24Bean.isHot = itemObj.optInt("isHot");
                adDex24Bean.keyName = itemObj.optString("keyName");
                adDex24Bean.banner = itemObj.optString("banner");
                adDex24Bean.sdk_type = itemObj.optString("sdk_type");
                // Only callbackData is read here, and only limitTime below, unlike stringToBean,
                // which also accepts the names beanToString writes.
                adDex24Bean.callBackData = itemObj.optString("callbackData");
                adDex24Bean.is_anchor = itemObj.optInt("is_anchor");
                adDex24Bean.advertiser = itemObj.optString("advertiser");
                adDex24Bean.postShare = itemObj.optString("postShare");
                adDex24Bean.bannerCArc = itemObj.optString("bannerCArc");
                adDex24Bean.bannerCBut = itemObj.optString("bannerCBut");
                adDex24Bean.limitHour = itemObj.optLong("limitTime", 0);
                adDex24Bean.limitView = itemObj.optInt("limitView", 0);
                adDex24Bean.music = itemObj.optString("music");
                adDex24Bean.delayTime = itemObj.optLong("delayTime", 0);
                adDex24Bean.startTime = itemObj.optLong("startTime");
                adDex24Bean.stopTime = itemObj.optLong("stopTime");
                adDex24Bean.category = itemObj.optString("category");
                adDex24Bean.fixOrder = itemObj.optInt("fixOrder");
                adDex24Bean.shape = itemObj.optString("shape");
                adDex24Bean.musicName = itemObj.optString("musicName");
                adDex24Bean.musicSinger = itemObj.optString("musicSinger");
                adDex24Bean.musicUrlAction = itemObj.optString("musicUrlAction");
                adDex24Bean.musicFrom = itemObj.optString("musicFrom");
                adDex24Bean.shapeJson = itemObj.optString("shapeJson");
                adDex24Bean.musicSourceUrl = itemObj.optString("musicSourceUrl");
                adDex24Bean.images = itemObj.optString("images");

                adDex24Bean.totalPage = itemObj.optInt("totalPage");
                adDex24Bean.page_size = itemObj.optInt("page_size");
                adDex24Bean.viewOther = itemObj.optString("viewOther");
                adDex24Bean.clickOther = itemObj.optString("clickOther");
                adDex24Bean.dspDownload = itemObj.optString("dspDownload");
                // flagNum comes from the flag key, defaulting to 1.
                adDex24Bean.flagNum = itemObj.optInt("flag", 1);
                adDex24Bean.subtitle = itemObj.optString("subtitle");
                adDex24Bean.extJson = itemObj.optString("extJson");
                adDex24Bean.order = itemObj.optInt("order");
                adDex24Bean.domain = itemObj.optString("domain");
                //角标 角标开关
                if (adDex24Bean.returnType.equals("native") && adDex24Bean.npath.equals("17")) {
                    adDex24Bean.isShowRedPoint = calendarPreferences.isGamesEnabled();
                } else {
                    if (System.currentTimeMillis() < adDex24Bean.redRemindTime) {
                        adDex24Bean.isShowRedPoint = false;
                    } else {
                        adDex24Bean.isShowRedPoint = calendarPreferences.isAdEnabled(adDex24Bean.id);
                    }
                }
                //对额外参数的补充
                if (!StringUtils.isEmptyOrNull(adDex24Bean.extJson)) {
                    JSONObject extObj = new JSONObject(adDex24Bean.extJson);
                    adDex24Bean.backupSdk = extObj.optString("backupSdk");
                    adDex24Bean.adId = extObj.optString("adId");
                    adDex24Bean.backupAdId = extObj.optString("backupAdId");
                    adDex24Bean.pkg = extObj.optString("pkg");
                    adDex24Bean.wake_up_link = extObj.optString("wake_up_link");
                }
                // The bean is added only after every field is set, so a failure above never leaves
                // a half-filled bean in the list.
                listBean.adDex24Beans.add(adDex24Bean);
            }
        } catch (JSONException e) {
            Logger.error(e.getMessage());
        }
        return listBean;
    }

}
