package cn.ralvitor.ecalendar.tools.life.bean;

import org.json.JSONObject;

/**
 * One promoted item of the notification bar ("today hot"). actionType "webview" opens webUrl,
 * "post" opens the post tid.
 */
public class AdItemBean {
    public int itemId;
    public String callbackData = "";
    public String viewStatsUrl = "";
    public String actionType = "";
    public int requireUserId;
    public int requireLoc;
    public String title = "";
    public String iconUrl = "";
    public String webUrl = "";
    public String thirdStatsClick = "";
    public String tid = "";

    /**
     * Keys as the fields are named, except requireUserid. Missing keys leave the defaults.
     */
    public void parseJson(JSONObject json) {
        itemId = json.optInt("itemId");
        callbackData = json.optString("callbackData");
        viewStatsUrl = json.optString("viewStatsUrl");
        actionType = json.optString("actionType");
        requireUserId = json.optInt("requireUserid");
        requireLoc = json.optInt("requireLoc");
        title = json.optString("title");
        iconUrl = json.optString("iconUrl");
        webUrl = json.optString("webUrl");
        thirdStatsClick = json.optString("thirdStatsClick");
        tid = json.optString("tid");
    }
}
