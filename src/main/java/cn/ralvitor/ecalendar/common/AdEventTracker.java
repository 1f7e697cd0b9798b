/*
 * Sends ad analytics events to the PeacockManager singleton, which is obtained with the shared
 * exit-page directory. Both reportEvent overloads build an ADEventBean stamped with the current
 * time, fill in pos and args, hand it to addAdEventUGC and then log the same fields. trackAdClick
 * records a click through addAdUGCZhwnl: once with 1 as its third argument, and a second time with
 * 2 only while the network is connected. It then optionally requests a third-party statistics URL
 * on a separate thread.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.psea.sdk.ADEventBean;
import cn.psea.sdk.PeacockManager;


/**
 * Forwards ad events to PeacockManager. Any exception is printed and dropped, so reporting never
 * throws into the caller.
 */
public class AdEventTracker {
    /**
     * Short form: passes 0 as the last constructor argument (the rid slot in the longer overload)
     * and empty pos and args.
     */
    public static void reportEvent(String evt, long ad_id, int landing_style) {
        try {
            ADEventBean bean = new ADEventBean(evt, System.currentTimeMillis(), ad_id, landing_style, 0);
            bean.pos = "";
            bean.args = "";
            PeacockManager.getInstance(ApplicationManager.appContext, AppConstants.exitPageDir).addAdEventUGC(ApplicationManager.appContext, bean);
            CommonUtils.log("peacock---->event_type:" + evt + "---c_id:" + ad_id + "---md:" + landing_style + "---pos:" + "" + "---args:" + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Full form: rid, pos and args go into the bean unchanged and are echoed in the log line.
     */
    public static void reportEvent(String evt, long ad_id, int landing_style, int rid, String pos, String args) {
        try {
            ADEventBean bean = new ADEventBean(evt, System.currentTimeMillis(), ad_id, landing_style, rid);
            bean.pos = pos;
            bean.args = args;
            PeacockManager.getInstance(ApplicationManager.appContext, AppConstants.exitPageDir).addAdEventUGC(ApplicationManager.appContext, bean);
            CommonUtils.log("peacock---->event_type:" + evt + "---c_id:" + ad_id + "---md:" + landing_style + "---pos:" + pos + "---args:" + args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 统计广告点击
    public static void trackAdClick(Context context, int adItemId, String callbackData, final String thirdStatsUrl) {
        // Uses the caller's application context here, while reportEvent uses
        // ApplicationManager.appContext.
        PeacockManager peacockManager = PeacockManager.getInstance(context.getApplicationContext(), AppConstants.exitPageDir);
        peacockManager.addAdUGCZhwnl(context, adItemId, 1, "zhwnl_daily", callbackData);
        if (HttpManager.isNetworkConnected(context)) {
            peacockManager.addAdUGCZhwnl(context, adItemId, 2, "zhwnl_daily", callbackData);
        }
        if (!TextUtils.isEmpty(thirdStatsUrl)) {
            // Started on a new thread, so the caller never waits for the request, and the response
            // is discarded.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpManager.getInstance().get(thirdStatsUrl);
                }
            }).start();
        }
    }
}
