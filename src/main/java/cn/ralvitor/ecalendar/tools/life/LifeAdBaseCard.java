/*
 * Base class for life-tool ad cards. It holds the host activity and a PeacockManager obtained from
 * the application context and the exit-page directory. Through that manager it reports UGC ad
 * events under the "zhwnl_daily" key. Subclasses call addAdUgc with their card index and tag; a
 * non-empty url is also fired off on a background thread.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.manager.UrlParamBuilder;
import cn.psea.sdk.PeacockManager;

/**
 * 生活工具ugc广告
 */
public class LifeAdBaseCard {
    protected Activity activity;
    protected PeacockManager adManager;
    protected boolean adShown = false;


    public LifeAdBaseCard(Activity activity){
        this.activity=activity;
        adManager = PeacockManager.getInstance(this.activity.getApplicationContext(), AppConstants.exitPageDir);
    }

    /**
     * An action of 0 reports only event type 0. Any other action reports type 1, and also type 2
     * when the network is connected. For example, action 1 while offline makes a single call with
     * type 1.
     */
    protected void addAdUgc(int cardIndex, int action, String tag, String url) {
        if (action == 0)
            adManager.addAdUGCZhwnl(activity, cardIndex, 0, "zhwnl_daily", tag);
        else {
            adManager.addAdUGCZhwnl(activity, cardIndex, 1, "zhwnl_daily", tag);
            if (HttpManager.isNetworkConnected(activity))
                adManager.addAdUGCZhwnl(activity, cardIndex, 2, "zhwnl_daily", tag);
        }
        // The url request runs after the reports, and only when url is neither null nor empty;
        // both callers in LifeAdCard pass null.
        if (!TextUtils.isEmpty(url)) {
            requestInBackground(url);
        }
    }

    /**
     * Each call starts a new thread and discards the response, so the caller never waits on the
     * network and never sees a result or error.
     */
    public void requestInBackground(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpManager.getInstance().request(url, new UrlParamBuilder());
            }
        }).start();
    }


}
