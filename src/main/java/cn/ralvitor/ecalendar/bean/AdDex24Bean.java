/*
 * Carries one entry of a configurable list (title, icon, action url, display limits, ad flags) in
 * public fields. beanToString turns the instance into a JSON string, and stringToBean fills the
 * same instance back from such a string or from server-shaped JSON. Where the two key names
 * differ, stringToBean accepts either, so a string written by beanToString can be read back.
 * Fields that beanToString skips either come back as 0 or keep their current value after that
 * round trip. getIsAd reads an is_ad flag out of the extJson string each time it is called.
 */
package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;

import cn.ralvitor.ecalendar.tools.life.bean.AdData;


import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AdDex24Bean implements Serializable {

    /**
     * -1 marks an id that was never set; stringToBean and AdDex24ListBean.parseData store 0 when
     * the JSON has no id.
     */
    public long id = -1;
    public String dexid = "";
    public String key = "";
    public String actionUrl = "";
    public String desc = "";
    public String title = "";
    public String iconUrl = "";
    public String actionType = "";
    public String actionTitle = "";
    public String npath = "";

    /**
     * AdDex24ListBean.parseData treats returnType "native" together with npath "17" specially when
     * it sets isShowRedPoint.
     */
    public String returnType = "";

    public int beanType = 0;
    public int postId = 0;//文章id
    public int requireUserid = 0;//是否需要登录
    /**
     * AdDex24ListBean.parseData keeps the red point hidden while the current time in milliseconds
     * is before this value.
     */
    public long redRemindTime = 0;//角标提醒时间
    public boolean isShowRedPoint = false;//是否显示红点

    /**
     * Starts at 1, and both parsers check for the key and write 1 when it is absent, because
     * optInt alone would give 0.
     */
    public int inbox = 1;
    public int local = 0;
    public int sequence = 0;//排序
    public int show = 0;
    public int flag = 0;
    public int change = 0;// 是否变化
    public long startTime = 0;
    /**
     * Long.MAX_VALUE leaves the end open, but both parsers call optLong without a fallback, so
     * JSON lacking stopTime sets it to 0.
     */
    public long stopTime = Long.MAX_VALUE;

    public String innerType = ""; // 内部广告 Type
    public int isHot = 0;// 热点
    public String keyName = "";
    public String banner = "";
    public String sdk_type;
    public int is_anchor = 0;
    public long limitHour = 0;//限制时间
    public int limitView = 0;// 限制查看次数
    public long delayTime = 0;//延迟时间
    public String category = "";
    public String callBackData;
    public String advertiser = "";
    //分享描述
    public String postShare = "";
    public String bannerCArc = "";
    public String bannerCBut = "";
    public String music = ""; // 广告音乐
    public int fixOrder = 0;
    public String shape = "";
    public String musicName = "";
    public String musicSinger = "";
    public String musicUrlAction = "";
    public String musicFrom = "";
    public String musicSourceUrl = "";
    public String images = "";

    public int totalPage = 0;
    public int page_size = 0;
    public String shapeJson = "";
    public String viewOther = "";
    public String clickOther = "";
    public String dspDownload = "";
    public boolean isUGCData = false;
    /**
     * Starts at 1; stringToBean reads it from the flagNum key and AdDex24ListBean.parseData from
     * the flag key, each with 1 when the key is missing.
     */
    public int flagNum = 1;//标签
    public String subtitle = "";//子标题
    public String extJson = "";//额外标示位
    public String domain = "";//广告域名
    /**
     * adId, backupSdk, backupAdId, pkg and wake_up_link are set only by AdDex24ListBean.parseData
     * from extJson; beanToString does not write them and stringToBean does not read them.
     */
    public String adId = "";//广告id
    public String backupSdk = "";//从extJson中获取的sdk参数
    public String backupAdId = "";//从extJson中获取的adId参数
    public String hasLoadBottomAdSdk = "";
    public int order = 0;
    public String pkg;
    public String wake_up_link;
    /**
     * noticeLightBean and adBaseBean are not written by beanToString.
     */
    public EcalendarNoticeLightBean noticeLightBean;
    public AdData adBaseBean;

    public AdDex24Bean() {
    }

    /**
     * Sets only the id and the local, sequence, show, flag and change fields; every other field
     * keeps its initializer.
     */
    public AdDex24Bean(long id, int local, int sequence, int show, int flag, int change) {
        this.id = id;
        this.local = local;
        this.sequence = sequence;
        this.show = show;
        this.flag = flag;
        this.change = change;
    }

    /**
     * Some keys differ from the server's names: actionUrl is written as clickUrl, limitHour as
     * limitHour (limitTime from the server) and callBackData as callBackData (callbackData);
     * stringToBean reads both names of each. startTime, stopTime, fixOrder, category,
     * local, sequence, show, flag, change and the extJson-derived fields are not written.
     */
    public String beanToString() {
        // put with a null value removes the key, so a null sdk_type or callBackData is left out of
        // the string and stringToBean then reads it back as an empty string.
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("dexid", dexid);
            json.put("key", key);
            json.put("desc", desc);
            json.put("clickUrl", actionUrl);
            json.put("actionTitle", actionTitle);
            json.put("title", title);
            json.put("iconUrl", iconUrl);
            json.put("actionType", actionType);
            json.put("npath", npath);
            json.put("postId", postId);
            json.put("returnType", returnType);
            json.put("requireUserid", requireUserid);
            json.put("redRemindTime", redRemindTime);
            json.put("isShowRedPoint", isShowRedPoint);
            json.put("inbox", inbox);
            json.put("innerType", innerType);
            json.put("isHot", isHot);
            json.put("keyName", keyName);
            json.put("banner", banner);
            json.put("sdk_type", sdk_type);
            json.put("callBackData", callBackData);
            json.put("is_anchor", is_anchor);
            json.put("advertiser", advertiser);
            json.put("postShare", postShare);
            json.put("bannerCArc", bannerCArc);
            json.put("bannerCBut", bannerCBut);
            json.put("music", music);
            json.put("limitHour", limitHour);
            json.put("limitView", limitView);
            json.put("delayTime", delayTime);
            json.put("shape", shape);
            json.put("musicName", musicName);
            json.put("musicSinger", musicSinger);
            json.put("musicUrlAction", musicUrlAction);
            json.put("musicFrom", musicFrom);
            json.put("shapeJson", shapeJson);
            json.put("musicSourceUrl", musicSourceUrl);
            json.put("images", images);
            json.put("totalPage", totalPage);
            json.put("page_size", page_size);
            json.put("viewOther", viewOther);
            json.put("clickOther", clickOther);
            json.put("dspDownload", dspDownload);
            json.put("flagNum", flagNum);
            json.put("subtitle", subtitle);
            json.put("extJson", extJson);
            json.put("order",order);
            json.put("domain", domain);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Returns true only when extJson parses as an object whose is_ad is 1. optInt also accepts a
     * numeric string, so {"is_ad":"1"} counts. Empty or malformed extJson, or a missing key, gives
     * false.
     */
    public boolean getIsAd() {
        if (!TextUtils.isEmpty(extJson)) {
            try {
                JSONObject jsonObject = new JSONObject(extJson);
                int isAd = jsonObject.optInt("is_ad");
                if (isAd == 1) {
                    return true;
                } else {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Overwrites this instance and returns it. If data is not a JSON object, the constructor
     * throws before any field is assigned, and the instance comes back unchanged. Missing keys
     * become 0 or "", except inbox and flagNum, which become 1. isShowRedPoint, category, local,
     * sequence, show, flag, change and the extJson-derived fields are never read, so they keep
     * their current values.
     */
    public AdDex24Bean stringToBean(String data) {
        try {
            JSONObject json = new JSONObject(data);
            this.id = json.optLong("id");
            this.dexid = json.optString("dexid");
            this.key = json.optString("key");
            // Prefers actionUrl and falls back to clickUrl, the key beanToString writes; for
            // {"clickUrl":"u"}, actionUrl becomes u.
            this.actionUrl = json.optString("actionUrl", json.optString("clickUrl"));
            this.actionTitle = json.optString("actionTitle");
            this.desc = json.optString("desc");
            this.title = json.optString("title");
            this.iconUrl = json.optString("iconUrl");
            this.actionType = json.optString("actionType");
            this.npath = json.optString("npath");
            this.returnType = json.optString("returnType");

            this.postId = json.optInt("postId");
            this.requireUserid = json.optInt("requireUserid");
            this.redRemindTime = json.optLong("redRemindTime");
            if (json.has("inbox"))
                this.inbox = json.optInt("inbox");
            else this.inbox = 1;
            this.innerType = json.optString("innerType");
            this.isHot = json.optInt("isHot");
            this.keyName = json.optString("keyName");
            this.banner = json.optString("banner");
            this.sdk_type = json.optString("sdk_type");
            // Prefers the server key callbackData over callBackData, the spelling beanToString
            // writes.
            this.callBackData = json.optString("callbackData", json.optString("callBackData"));
            this.is_anchor = json.optInt("is_anchor");
            this.advertiser = json.optString("advertiser");
            this.postShare = json.optString("postShare");
            this.bannerCArc = json.optString("bannerCArc");
            this.bannerCBut = json.optString("bannerCBut");
            // limitHour is read from the limitTime key, or from limitHour as beanToString writes it.
            this.limitHour = json.optLong("limitTime", json.optLong("limitHour", 0));
            this.limitView = json.optInt("limitView", 0);
            this.music = json.optString("music");
            this.delayTime = json.optLong("delayTime", 0);
            // beanToString writes neither time, so a string it produced sets both startTime and
            // stopTime to 0.
            this.startTime = json.optLong("startTime");
            this.stopTime = json.optLong("stopTime");
            this.fixOrder = json.optInt("fixOrder");
            this.shape = json.optString("shape");
            this.musicName = json.optString("musicName");
            this.musicSinger = json.optString("musicSinger");
            this.musicUrlAction = json.optString("musicUrlAction");
            this.musicFrom = json.optString("musicFrom");
            this.shapeJson = json.optString("shapeJson");
            this.musicSourceUrl = json.optString("musicSourceUrl");
            this.images = json.optString("images");

            this.totalPage = json.optInt("totalPage");
            this.page_size = json.optInt("page_size");
            this.viewOther = json.optString("viewOther");
            this.clickOther = json.optString("clickOther");
            this.dspDownload = json.optString("dspDownload");
            this.flagNum = json.optInt("flagNum", 1);
            this.subtitle = json.optString("subtitle");
            this.extJson = json.optString("extJson");
            this.order = json.optInt("order");
            this.domain = json.optString("domain");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Lists a subset of fields for logging; the music fields, extJson, order and domain are among
     * those left out.
     */
    @Override
    public String toString() {
        return "AdDex24Bean{" + "id=" + id + ", dexid='" + dexid + '\'' + ", key='" + key + '\'' + ", actionUrl='" + actionUrl + '\'' + ", actionTitle='" + actionTitle + '\'' + ", desc='" + desc + '\'' + ", title='" + title + '\'' + ", iconUrl='" + iconUrl + '\'' + ", actionType='" + actionType + '\'' + ", npath='" + npath + '\'' + ", returnType='" + returnType + '\'' + ", postId='" + postId + '\'' + ", requireUserid=" + requireUserid + ", redRemindTime=" + redRemindTime + ", isShowRedPoint=" + isShowRedPoint + ", inbox=" + inbox + ", local=" + local + ", sequence=" + sequence + ", show=" + show + ", flag=" + flag + ", change=" + change + ", innerType='" + innerType + '\'' + ", isHot=" + isHot + ", keyName='" + keyName + '\'' + ", banner='" + banner + '\'' + ", sdk_type='" + sdk_type + '\'' + ", limitHour='" + limitHour + '\'' + ", limitView='" + limitView + '\'' + ", delayTime=" + delayTime + "', shape=" + shape + "', shapeJson=" + shapeJson + "', viewOther=" + viewOther + "', clickOther=" + clickOther + "', dspDownload=" + dspDownload + '\'' + '}';
    }
}
