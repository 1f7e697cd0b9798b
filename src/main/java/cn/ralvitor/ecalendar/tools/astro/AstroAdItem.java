/*
 * Holds one tool entry (title, icon URL and the ad bean behind it) and, on open(), turns the bean
 * into an Intent for an in-app screen or a web page and starts it from the given activity. The
 * bean's returnType picks the branch: "inner" maps innerType codes to app activities and "url"
 * opens a web view or the apps list. Any other returnType, or an unknown inner code, starts
 * nothing.
 */
package cn.ralvitor.ecalendar.tools.astro;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.AdDex24Bean;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.settings.AppsAndGameActivity;
import cn.ralvitor.ecalendar.tools.almanac.AlmanacActivity;
import cn.ralvitor.ecalendar.tools.almanac.ChooseDayActivity;
import cn.ralvitor.ecalendar.tools.calculate.CalculateActivity;
import cn.ralvitor.ecalendar.tools.dream.DreamActivity;
import cn.ralvitor.ecalendar.tools.wongtaisin.WongTaiSinActivity;

import org.json.JSONObject;

public class AstroAdItem {
    public String title;
    public String iconUrl;
    public AdDex24Bean adBean;

    public AstroAdItem(String title, String iconUrl, AdDex24Bean adBean) {
        this.title = title;
        this.iconUrl = iconUrl;
        this.adBean = adBean;
    }

    /**
     * Each branch either assigns intent or returns, so startActivity is only reached with a
     * non-null intent.
     */
    public void open(Activity activity){
        Intent intent = null;
        if ("inner".equals(adBean.returnType)) {
            if ("ETStream".equals(adBean.innerType)) {
                intent = new Intent(activity, DreamActivity.class);
            } else if ("ETConstellation".equals(adBean.innerType)) {
                intent = new Intent(activity, AstroActivity.class);
            } else if ("ETHuangDaXian".equals(adBean.innerType)) {
                intent = new Intent(activity, WongTaiSinActivity.class);
            } else if ("ETHuangLi".equals(adBean.innerType)) {
                intent = new Intent(activity, AlmanacActivity.class);
            } else if ("ETGetDays".equals(adBean.innerType)) {
                intent = new Intent(activity, CalculateActivity.class);
            } else if ("ETZeRi".equals(adBean.innerType)) {
                intent = new Intent(activity, ChooseDayActivity.class);
            } else {
                return;
            }
        } else if ("url".equals(adBean.returnType)) {
            // When beanType is 1 and there is no actionUrl, the apps-and-games list opens, titled
            // after the bean. When there is a URL, it opens in the web view without an ad id.
            if (adBean.beanType == 1) {// 原生应用/网页
                if (TextUtils.isEmpty(adBean.actionUrl)) {
                    intent = new Intent(activity, AppsAndGameActivity.class);
                    intent.putExtra("title", adBean.title);
                } else {
                    intent = new Intent(activity, WebViewActivity.class);
                    intent.putExtra("webUrl", adBean.actionUrl);
                    intent.putExtra("requireUserid", adBean.requireUserid);
                }
            } else {
                intent = new Intent(activity, WebViewActivity.class);
                String url = adBean.actionUrl;
                // For URLs containing this host string, the saved location is appended as lon and
                // lat. The joiner is "&" when the URL already has a query and "?" otherwise: "a/b"
                // becomes "a/b?lon=…&lat=…" and "a/b?x=1" becomes "a/b?x=1&lon=…&lat=…". A missing
                // key gives an empty value.
                if (url.contains("58.com")) {
                    JSONObject locJson = CalendarSettings.getInstance(activity).getLocationJson();
                    url += (url.contains("?") ? "&" : "?") + "lon=" + locJson.optString("lon", "") + "&lat=" + locJson.optString("lat", "");
                }
                intent.putExtra("webUrl", url);
                intent.putExtra("requireUserid", adBean.requireUserid);
                intent.putExtra("adId", Long.valueOf(adBean.id));
            }
        } else {
            return;
        }
        activity.startActivity(intent);
    }
}
