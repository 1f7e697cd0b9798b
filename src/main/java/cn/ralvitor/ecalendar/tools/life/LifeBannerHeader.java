/*
 * Builds the banner header shown at the top of a list. loadFromJson keeps only the banners whose
 * time window covers the current time, passes their image URLs to an ETBannerView and adds one
 * indicator dot per banner. The banner view calls back on page changes and on clicks: a page
 * change updates the dots and the title text, and a click opens the banner's target through
 * openItem. Both callbacks index into items, so its positions must match the URL array given to
 * the banner view. Every banner that is shown or clicked is recorded through
 * PeacockManager.addAdUGCToDB.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.customviews.ETBannerView;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.settings.AppsAndGameActivity;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LifeBannerHeader {

    /**
     * Holds one banner's parsed fields; the defaults stand for any key missing from the JSON.
     */
    class BannerAdItem {
        int id = 0;
        String title = "";
        String bannerUrl = "";
        String returnType = "";
        String postId = "";
        String actionUrl = "";
        int requireUserId = 0;
        int npath = 0;
    }

    /**
     * Filled only by loadFromJson, in the same order as the URLs given to bannerView, so position
     * i is the banner at screen index i.
     */
    private ArrayList<BannerAdItem> items = new ArrayList<BannerAdItem>();

    private View headerView;
    private ETBannerView bannerView;

    private LinearLayout indicatorLayout;
    private TextView titleView;

    private Activity activity;

    private PeacockManager peacock;

    public LifeBannerHeader(Activity act, PeacockManager peacock) {
        activity = act;
        this.peacock = peacock;

        headerView = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.life_fragment_headview,
                null);
        titleView = (TextView) headerView.findViewById(R.id.textView_title);
        indicatorLayout = (LinearLayout) headerView.findViewById(R.id.apps_indicator);
        bannerView = (ETBannerView) headerView.findViewById(R.id.apps_banner);

        // Header height is a third of AppConstants.screenWidth; for example, 1080 gives 360px.
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AppConstants.screenWidth / 3));

        bannerView.setADLongTime(5000);
        bannerView.setIndicatorListener(new ETBannerView.IndicatorListener() {

            @Override
            public void onScreenChanged(int index) {
                // The index is checked against items, so a callback that arrives after items has
                // shrunk or been cleared does nothing.
                int sz = items.size();
                if (index >= sz)
                    return;

                for (int i = 0; i < sz; i++) {
                    ImageView dot = (ImageView) indicatorLayout.getChildAt(i);
                    // showBanners adds dots only when there are two or more banners. With a single
                    // banner, getChildAt(0) is null and the method returns here before it sets the
                    // title or records the view.
                    if (dot == null)
                        return;

                    dot.setImageResource(i == index ? R.drawable.banner_point_g_sel : R.drawable.banner_point_g_bg);
                }

                titleView.setText(items.get(index).title);
                peacock.addAdUGCToDB(activity, items.get(index).id, 0);
            }

            @Override
            public void onScreenClicked(int index) {
                if (index >= items.size())
                    return;
                openItem(items.get(index));
            }

        });


    }

    /**
     * Opens the activity that matches returnType: "native" only for npath 7, "post" only with a
     * non-empty postId, and "url" only with a non-empty actionUrl; any other type or missing value
     * opens nothing. The click is still recorded with 1 in every case, and also with 2 when the
     * network is connected.
     */
    private void openItem(BannerAdItem item) {
        Intent it = null;
        if (item.returnType.equals("native")) {
            if (item.npath == 7) {
                it = new Intent(activity, AppsAndGameActivity.class);
                it.putExtra("title", item.title);
                activity.startActivity(it);
            }
        } else if (item.returnType.equals("post")) {
            if (TextUtils.isEmpty(item.postId) == false) {
                it = new Intent(activity, LifeDetailsActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.putExtra("tid", item.postId);
                it.putExtra("title", item.title);
                activity.startActivity(it);
            }
        } else if (item.returnType.equals("url")) {
            if (TextUtils.isEmpty(item.actionUrl) == false) {
                it = new Intent(activity, WebViewActivity.class);
                it.putExtra("requireUserid", item.requireUserId);
                it.putExtra("webTitle", item.title);
                it.putExtra("iconNetUrl", item.bannerUrl);
                it.putExtra("webUrl", item.actionUrl);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(it);
            }
        }

        peacock.addAdUGCToDB(activity, item.id, 1);
        if (HttpManager.isNetworkConnected(activity))
            peacock.addAdUGCToDB(activity, item.id, 2);
    }

    /**
     * Precondition: array was built from items in the same order, so array.length equals
     * items.size(). The first banner's title is shown and recorded here, to match the dot at index
     * 0 that starts out selected.
     */
    private void showBanners(String[] array) {
        bannerView.setADContent(array);
        int sz = array.length;

        if (sz > 0) {
            titleView.setText(items.get(0).title);
            peacock.addAdUGCToDB(activity, items.get(0).id, 0);
        }

        // Old dots are removed before new ones are added, so a reload never leaves extra dots. For
        // example, three banners give three dots with the first selected, while one banner gives
        // none.
        indicatorLayout.removeAllViews();
        if (sz > 1) {
            for (int i = 0; i < sz; i++) {
                ImageView imageView = new ImageView(activity);
                imageView.setImageResource(i == 0 ? R.drawable.banner_point_g_sel : R.drawable.banner_point_g_bg);
                imageView.setPadding(2, 0, 2, 0);
                indicatorLayout.addView(imageView);
            }
        }
    }

    public View getHeaderView() {
        return headerView;
    }

    public void attachToList(ViewGroup scrollParent, ListView listView) {
        bannerView.setScrollParents(scrollParent, listView);
    }

    /**
     * items is cleared first. Each array entry is then kept only if startTime < now < stopTime,
     * with both times read with a default of 0. For example, startTime 1000, stopTime 2000 and now
     * 1500 keeps the entry; now 2000 drops it, and an entry without stopTime is never kept. Any
     * exception is printed and swallowed, which leaves items holding the entries parsed so far.
     */
    public void loadFromJson(String jsonString) {
        try {
            items.clear();
            long curTimeLong = System.currentTimeMillis();
            JSONArray array = new JSONArray(jsonString);
            int sz = array != null ? array.length() : 0;
            for (int i = 0; i < sz; i++) {
                JSONObject bannerJson = array.getJSONObject(i);
                long startTime = bannerJson.optLong("startTime", 0);
                long endTime = bannerJson.optLong("stopTime", 0);
                if (startTime < curTimeLong && curTimeLong < endTime) {
                    BannerAdItem item = new BannerAdItem();
                    item.id = bannerJson.optInt("id", 0);
                    item.title = bannerJson.optString("title", "");
                    item.bannerUrl = bannerJson.optString("banner", "");
                    item.postId = bannerJson.optString("postId", "");
                    item.returnType = bannerJson.optString("returnType", "");
                    item.actionUrl = bannerJson.optString("actionUrl", "");
                    item.requireUserId = bannerJson.optInt("requireUserid", 0);
                    item.npath = bannerJson.optInt("npath", 0);

                    items.add(item);
                }
            }

            sz = items.size();
            // With no active banner, showBanners is skipped. The banner view and the dots then
            // keep their previous content while items is empty, and the index checks make both
            // callbacks return early.
            if (sz > 0) {
                String[] bannerUrls = new String[sz];
                for (int i = 0; i < sz; i++) {
                    bannerUrls[i] = items.get(i).bannerUrl;
                }

                showBanners(bannerUrls);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the banner currently on screen again; nothing is recorded when the banner view's
     * index lies beyond the current items.
     */
    public void reportCurrentAd() {
        int idx = bannerView.getmCurrentScreen();
        if (idx < items.size()) {
            peacock.addAdUGCToDB(activity, items.get(idx).id, 0);
        }
    }

    public boolean hasItems() {
        return items.size() > 0;
    }

    public void startBanner() {
        bannerView.startScroll();
    }

    public void stopBanner() {
        bannerView.stopScroll();
    }
}
