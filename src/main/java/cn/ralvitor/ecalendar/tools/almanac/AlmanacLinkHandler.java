/*
 * Turns a link tile's data into a screen launch. One constructor wraps a link key in a new ad bean
 * marked "inner"; the other takes a loaded ad bean plus an image URL. jump reads the bean's
 * returnType, innerType, beanType and actionUrl to choose the target activity and its extras, then
 * starts it from the given activity. label, imageUrl and placeholderRes are display data that jump
 * never reads.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.AdDex24Bean;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.settings.AppsAndGameActivity;
import cn.ralvitor.ecalendar.tools.astro.AstroActivity;
import cn.ralvitor.ecalendar.tools.calculate.CalculateActivity;
import cn.ralvitor.ecalendar.tools.dream.DreamActivity;
import cn.ralvitor.ecalendar.tools.wongtaisin.WongTaiSinActivity;
import cn.weather.cool.R;

import org.json.JSONObject;

public class AlmanacLinkHandler {

    public String label;
    public String imageUrl;
    public AdDex24Bean ad;
    /**
     * Default placeholder drawable; both constructors overwrite it with the value passed in.
     */
    public int placeholderRes = R.drawable.ic_img_default;

    // -------inner link-----------
    public AlmanacLinkHandler(String link, int placeholderRes, String label) {
        // A fresh bean lets jump read inner links the same way as loaded ads; imageUrl stays null
        // on this path.
        this.ad = new AdDex24Bean();
        this.ad.innerType = link;
        this.ad.returnType = "inner";
        this.label = label;
        this.placeholderRes = placeholderRes;
    }

    // -----outter link----------
    public AlmanacLinkHandler(String url, String label, AdDex24Bean ad, int holderRes) {
        this.imageUrl = url;
        this.label = label;
        this.ad = ad;
        this.placeholderRes = holderRes;
    }

    public void jump(Activity activity) {
        // check out link or inner link
        Intent intent = null;
        // Only an exact "inner" returnType takes the built-in route; any other value, including
        // null, is handled as an outside link.
        if ("inner".equals(ad.returnType)) {
            if ("ETStream".equals(ad.innerType)) {
                intent = new Intent(activity, DreamActivity.class);
            } else if ("ETConstellation".equals(ad.innerType)) {
                intent = new Intent(activity, AstroActivity.class);
            } else if ("ETHuangDaXian".equals(ad.innerType)) {
                intent = new Intent(activity, WongTaiSinActivity.class);
            } else if ("ETHuangLi".equals(ad.innerType)) {
                intent = new Intent(activity, AlmanacActivity.class);
            } else if ("ETGetDays".equals(ad.innerType)) {
                intent = new Intent(activity, CalculateActivity.class);
            } else if ("ETZeRi".equals(ad.innerType)) {
                intent = new Intent(activity, ChooseDayActivity.class);
            } else {
                // An unknown inner key starts nothing, so a new tool screen needs its own branch
                // here.
                return;
            }
        } else {
            // beanType 1 without an action URL opens the app list titled from the ad; with a URL
            // it opens the web view, and no ad id is passed.
            if (ad.beanType == 1) {
                if (TextUtils.isEmpty(ad.actionUrl)) {
                    intent = new Intent(activity, AppsAndGameActivity.class);
                    intent.putExtra("title", ad.title);
                } else {
                    intent = new Intent(activity, WebViewActivity.class);
                    intent.putExtra("webUrl", ad.actionUrl);
                    intent.putExtra("requireUserid", ad.requireUserid);
                }
            } else {
                // 跳转到内置浏览器
                intent = new Intent(activity, WebViewActivity.class);
                String analysisUrl = ad.actionUrl;
                // For URLs containing this host string, the stored location is appended: a URL
                // that already has "?" gets "&lon=…&lat=…", one without gets "?lon=…&lat=…".
                // Missing keys become empty values through optString.
                if (analysisUrl.contains("58.com")) {
                    JSONObject locJson = CalendarSettings.getInstance(activity).getLocationJson();
                    String param;
                    if (analysisUrl.contains("?")) {
                        param = "&lon=";
                    } else {
                        param = "?lon=";
                    }
                    analysisUrl = analysisUrl + param + locJson.optString("lon", "") + "&lat="
                            + locJson.optString("lat", "");
                }
                intent.putExtra("webUrl", analysisUrl);
                intent.putExtra("requireUserid", ad.requireUserid);
                // Only this branch passes the ad id to the web view.
                intent.putExtra("adId", Long.valueOf(ad.id));
            }

        }

        // Every path that does not return has assigned intent by this point.
        activity.startActivity(intent);
    }
}
