/*
 * Builds a recommendation screen: a ListView whose header holds an auto-scrolling banner with
 * indicator dots, and whose rows list games with install, upgrade or open buttons.
 * parseGameCenterData and loadGamesPage parse JSON on new threads into pendingBanners and
 * pendingGames. They then post MSG_REFRESH or MSG_APPEND to handler, which moves the pending items
 * into banners and games and adds or removes the header and the loading footer. The scroll
 * listener requests the next page when scrolling stops at the list end. The loading flag and
 * currentPage/totalPages, shared across these threads, keep requests from overlapping. Clicks open
 * a detail or web activity or queue a download, and exposures and clicks are reported through
 * peacockManager.addAdUGC.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.GamesBean;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.SelectableAdapter;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import jallalor.mobi.market.download.DownloadMarketService;

public class RecommendGamesView {

    private Activity activity;
    private PeacockManager peacockManager;
    /**
     * Handed to the banner as a linked view together with listView.
     */
    private ViewGroup container;
    private View rootView;
    // 列表
    private ListView listView;
    private View footerView;
    private View headerView;

    // banner
    // 是否已加载过数据
    private boolean dataLoaded = false;
    /**
     * Banners currently shown; the banner view and the click and page callbacks all index into
     * this list.
     */
    private ArrayList<GamesBean> banners = new ArrayList<GamesBean>();
    /**
     * Filled by a parse thread, then drained into banners by updateBanners.
     */
    private ArrayList<GamesBean> pendingBanners = new ArrayList<GamesBean>();
    /**
     * Matched against each layout entry's "key" field to find the banner items.
     */
    private String bannerKey = "recommend_banner";
    private BannerAppsView banner;
    private LinearLayout indicatorLayout;
    // 游戏列表
    private int currentPage = 0;
    private int totalPages = 1;
    /**
     * Rows shown by GamesAdapter; the handler copies pendingGames into it.
     */
    private ArrayList<GamesBean> games = new ArrayList<GamesBean>();
    private ArrayList<GamesBean> pendingGames = new ArrayList<GamesBean>();
    private String listKey = "recommend_list";
    private GamesAdapter adapter;
    // 是否正在加载
    private boolean loading = false;

    /**
     * Single-thread executor passed to the banner in updateBanners.
     */
    private ExecutorService executor;

    /**
     * Starts true; onPause clears it, so banner exposures are not reported while paused.
     */
    private boolean resumed = true;

    /**
     * The handler's message codes: 0 is a full reload with banners, 1
     * appends one more list page.
     */
    private final int MSG_REFRESH = 0;
    private final int MSG_APPEND = 1;

    /**
     * Bound to the Looper of the thread that constructs this object, so both message cases run
     * there and may touch the views.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH:
                    // A refresh replaces the banners first, then replaces the game list outright
                    // instead of appending.
                    updateBanners();
                    games.clear();
                    games.addAll(pendingGames);
                    pendingGames.clear();
                    // The header is kept only when there are banners, and the header count check
                    // keeps it from being added twice.
                    int headerCount = listView.getHeaderViewsCount();
                    if (banners.size() > 0) {
                        if (headerCount < 1) {
                            listView.addHeaderView(headerView);
                        }
                    } else {
                        if (headerCount > 0) {
                            listView.removeHeaderView(headerView);
                        }
                    }
                    // A new adapter is made on every refresh; adapter is null until this point,
                    // and MSG_APPEND and the scroll listener depend on it existing.
                    adapter = new GamesAdapter();
                    listView.setAdapter(adapter);
                    // The footer stays only while more pages remain: page 1 of 3 keeps it, page 3
                    // of 3 removes it.
                    if (currentPage < totalPages) {
                        if (listView.getFooterViewsCount() < 1) {
                            listView.addFooterView(footerView);
                        }
                    } else {
                        if (listView.getFooterViewsCount() > 0) {
                            listView.removeFooterView(footerView);
                        }
                    }
                    // Cleared only after the list is updated, so the scroll listener cannot
                    // request another page in between.
                    loading = false;
                    break;
                case MSG_APPEND:
                    // An append keeps existing rows and only notifies the adapter, so it needs an
                    // earlier MSG_REFRESH to have created adapter.
                    games.addAll(pendingGames);
                    pendingGames.clear();
                    adapter.notifyDataSetChanged();
                    if (currentPage < totalPages) {
                        if (listView.getFooterViewsCount() < 1) {
                            listView.addFooterView(footerView);
                        }
                    } else {
                        if (listView.getFooterViewsCount() > 0) {
                            listView.removeFooterView(footerView);
                        }
                    }
                    loading = false;
                    break;
            }
        }

    };

    public RecommendGamesView(Activity context, PeacockManager manager, ViewGroup viewGroup) {
        activity = context;
        peacockManager = manager;
        container = viewGroup;
        executor = Executors.newSingleThreadExecutor();
        initViews();
    }
    /**
     * ListView position of the last visible row, counting header and footer rows.
     */
    private int lastVisibleIndex = 0;
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // For example, firstVisibleItem 18 with 4 visible rows gives 21.
            lastVisibleIndex = (firstVisibleItem + visibleItemCount) - 1;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // The adapter counts games only. With 20 games and one header, games sit at
                    // positions 1 to 20 and the footer at 21, so a last visible index of 20 or
                    // more means the end of the list is on screen.
                    if (adapter != null && lastVisibleIndex >= adapter.getCount()) {
                        // A fetch already in flight blocks a second one.
                        if (loading) {
                            return;
                        }
                        if (currentPage < totalPages) {
                            loadGamesPage(currentPage + 1);
                        }
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    break;
            }
        }
    };

    /**
     * 上报banner的曝光
     *
     * @param index
     */
    private void reportBannerExposure(int index) {
        if (banners == null || index >= banners.size()) {
            return;
        }
        // An exposure is counted only while resumed, with the first row (the banner) visible, and
        // when the activity's getCurrentPage returns 1. The activity must be an
        // AppsAndGameActivity or the cast throws.
        if (resumed && isListAtTop() && ((AppsAndGameActivity) activity).getCurrentPage() == 1) {
            peacockManager.addAdUGC(activity.getApplicationContext(), banners.get(index).id, 0, null);
        }
    }

    private void initViews() {
        rootView = LayoutInflater.from(activity).inflate(R.layout.gamecenter_tuijian_view, null);
        listView = (ListView) rootView.findViewById(R.id.listView1);
        headerView = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.adapter_header_appsandgamesview, null);
        // The header is half the screen width tall: a 1080-pixel-wide screen gives a 540-pixel
        // banner.
        headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.getResources().getDisplayMetrics().widthPixels / 2));
        // Added before any data arrives; MSG_REFRESH removes it again when no banners come back.
        listView.addHeaderView(headerView);
        banner = (BannerAppsView) headerView.findViewById(R.id.apps_banner);
        indicatorLayout = (LinearLayout) headerView.findViewById(R.id.apps_indicator);
        // Stays blank until updateBanners hands the banner its list.
        banner.showBlankPage();
        banner.setADLongTime(3000 * 2);
        banner.setLinkedViews(container, listView);
        banner.setIndicatorListener(new BannerAppsView.IndicatorListener() {

            @Override
            public void onPageShown(int index) {
                // Stops if the index is outside the banner list. Dot updates end early when the
                // indicator has fewer dots than banners, and a single banner builds no dots.
                int count = banners.size();
                if (index >= count) {
                    return;
                }
                for (int i = 0; i < count; i++) {
                    ImageView point = (ImageView) indicatorLayout.getChildAt(i);
                    if (point == null) {
                        break;
                    }
                    point.setImageResource(i == index ? R.drawable.banner_point_g_sel: R.drawable.banner_point_g_bg);
                }
                reportBannerExposure(index);
            }

            @Override
            public void onPageClicked(int index) {
                if (index >= banners.size()) {
                    return;
                }
                // An empty url, or one ending in .apk, opens the detail screen with the bean
                // serialized by beanToString; any other url opens the web view. Code 1 is sent for
                // every valid click, and code 2 only on the web path with a network connection.
                String actionUrl = banners.get(index).actionUrl.trim();
                peacockManager.addAdUGC(activity.getApplicationContext(), banners.get(index).id, 1, null);
                if (TextUtils.isEmpty(actionUrl) || actionUrl.endsWith(".apk")) {
                    Intent intent = new Intent(activity, AppsGamesDetailActivity.class);
                    intent.putExtra("AppsGamesData", banners.get(index).beanToString());
                    activity.startActivity(intent);
                    return;
                }
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("webUrl", actionUrl);
                intent.putExtra("isNeedHandleUrl", false);
                intent.putExtra("requireUserid", 0);
                activity.startActivity(intent);
                if (HttpManager.isNetworkConnected(activity.getApplicationContext())) {
                    peacockManager.addAdUGC(activity.getApplicationContext(), banners.get(index).id, 2, null);
                }
            }
        });

        // Starts attached but invisible; MSG_REFRESH and MSG_APPEND then add or remove it by
        // paging state.
        footerView = new LoadingViewBottom(activity);
        footerView.setVisibility(View.INVISIBLE);
        listView.addFooterView(footerView);
        listView.setOnScrollListener(scrollListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include header rows, so subtract them to index into games. The header
                // and the loading footer are no games.
                int index = position - listView.getHeaderViewsCount();
                if (index < 0 || index >= games.size()) {
                    return;
                }
                GamesBean bean = games.get(index);
                String actionUrl = bean.actionUrl.trim();
                // Same routing as a banner click, except that code 1 is reported after the new
                // activity starts.
                if (TextUtils.isEmpty(actionUrl) || actionUrl.endsWith(".apk")) {
                    Intent intent = new Intent(activity, AppsGamesDetailActivity.class);
                    intent.putExtra("AppsGamesData", bean.beanToString());
                    activity.startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, WebViewActivity.class);
                    intent.putExtra("webUrl", actionUrl);
                    intent.putExtra("isNeedHandleUrl", false);
                    intent.putExtra("requireUserid", 0);
                    activity.startActivity(intent);
                    if (HttpManager.isNetworkConnected(activity.getApplicationContext())) {
                        peacockManager.addAdUGC(activity.getApplicationContext(), bean.id, 2, null);
                    }
                }
                peacockManager.addAdUGC(activity, bean.id, 1, null);
            }
        });
    }

    /**
     * Returns true when the activity is finishing or listView is null. Otherwise it returns true
     * only when position 0, the header row when one is present, is the first visible row.
     */
    private boolean isListAtTop() {
        boolean atTop = true;
        if (!activity.isFinishing() && listView != null) {
            if (listView.getFirstVisiblePosition() == 0) {
                return true;
            }
            atTop = false;
        }
        return atTop;
    }

    /**
     * The view is built in the constructor; the caller attaches it to its own layout.
     */
    public View getRootView() {
        return rootView;
    }

    /**
     * Fetches one page on a new thread and appends it through a MSG_APPEND message. Only the
     * layout entry keyed listKey is read, and its total_page and page overwrite the paging state.
     * On any exception nothing is posted to the handler.
     */
    public void loadGamesPage(final int page) {
        // Set on the calling thread before the worker starts, so an idle scroll during the fetch
        // returns early.
        loading = true;
        new Thread() {

            @Override
            public void run() {
                try {
                    // The page number is sent as a decimal string.
                    String response = peacockManager.getGameCenterDataByPage(listKey, "" + page);
                    JSONObject json = new JSONObject(response);
                    if (json == null) {
                        return;
                    }
                    if (json.has("data")) {
                        JSONObject data = json.getJSONObject("data");
                        if (data.has("layout")) {
                            JSONArray layout = data.getJSONArray("layout");
                            int count = layout.length();
                            for (int i = 0; i < count; i++) {
                                JSONObject item = layout.getJSONObject(i);
                                if (item.has("key") && item.getString("key").equals(listKey)) {
                                    if (item.has("ads")) {
                                        JSONArray ads = item.getJSONArray("ads");
                                        int adCount = ads.length();
                                        for (int j = 0; j < adCount; j++) {
                                            GamesBean bean = new GamesBean();
                                            bean.parserTheJsonResult(activity, ads.getJSONObject(j));
                                            pendingGames.add(bean);
                                        }
                                    }
                                    if (item.has("total_page")) {
                                        totalPages = item.getInt("total_page");
                                    }
                                    if (item.has("page")) {
                                        // If the response omits page, currentPage stays the same
                                        // and the next idle scroll asks for that page again.
                                        currentPage = item.getInt("page");
                                    }
                                }
                            }
                        }
                    }
                    // Sent even when no listKey entry matched, so the handler still clears
                    // loading.
                    handler.sendEmptyMessage(MSG_APPEND);
                } catch (Exception e) {
                    loading = false;
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Parses a full response: banners from the bannerKey entry, and games plus paging from the
     * listKey entry. dataLoaded is set before parsing and cleared again if there is no json or
     * parsing fails, so a later call parses again.
     */
    public void parseGameCenterData(final JSONObject json) {
        // Set on the calling thread, so isDataLoaded already returns true while parsing runs.
        dataLoaded = true;
        new Thread() {

            @Override
            public void run() {
                loading = true;
                try {
                    if (json == null) {
                        loading = false;
                        dataLoaded = false;
                        return;
                    }
                    // Without a "data" key nothing is cleared, and the refresh still runs with
                    // whatever pending items were left.
                    if (json.has("data")) {
                        pendingBanners.clear();
                        pendingGames.clear();
                        // Paging resets to page 0 of 0; if the listKey entry lacks total_page, the
                        // list shows no footer and never pages.
                        totalPages = 0;
                        currentPage = 0;
                        JSONObject data = json.getJSONObject("data");
                        if (data.has("layout")) {
                            JSONArray layout = data.getJSONArray("layout");
                            int count = layout.length();
                            for (int i = 0; i < count; i++) {
                                JSONObject item = layout.getJSONObject(i);
                                if (item.has("key")) {
                                    String key = item.getString("key");
                                    if (key.equals(bannerKey)) {
                                        if (item.has("ads")) {
                                            JSONArray ads = item.getJSONArray("ads");
                                            int adCount = ads.length();
                                            for (int j = 0; j < adCount; j++) {
                                                GamesBean bean = new GamesBean();
                                                bean.parserTheJsonResult(activity, ads.getJSONObject(j));
                                                pendingBanners.add(bean);
                                            }
                                        }
                                    } else if (key.equals(listKey)) {
                                        if (item.has("ads")) {
                                            JSONArray ads = item.getJSONArray("ads");
                                            int adCount = ads.length();
                                            for (int j = 0; j < adCount; j++) {
                                                GamesBean bean = new GamesBean();
                                                bean.parserTheJsonResult(activity, ads.getJSONObject(j));
                                                pendingGames.add(bean);
                                            }
                                        }
                                        if (item.has("total_page")) {
                                            totalPages = item.getInt("total_page");
                                        }
                                        if (item.has("page")) {
                                            currentPage = item.getInt("page");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    handler.sendEmptyMessage(MSG_REFRESH);
                } catch (Exception e) {
                    loading = false;
                    dataLoaded = false;
                    e.printStackTrace();
                }
            }

        }.start();
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    /**
     * Replaces the shown banners with the pending ones and rebuilds one indicator dot per banner.
     */
    public void updateBanners() {
        banners.clear();
        banners.addAll(pendingBanners);
        pendingBanners.clear();
        banner.setBanners(banners, executor);
        indicatorLayout.setVisibility(View.VISIBLE);
        int count = banners.size();
        indicatorLayout.removeAllViews();
        // One banner gets no dots, and the indicator area is hidden when that banner has no title.
        // Zero banners leave the indicator visible but empty. Three banners give three dots, with
        // the first one selected.
        if (count == 1) {
            if (TextUtils.isEmpty(banners.get(0).title)) {
                indicatorLayout.setVisibility(View.GONE);
            }
        } else {   // 底部加入点点
            for (int i = 0; i < count; i++) {
                ImageView image = new ImageView(activity);
                image.setImageResource(i == 0 ? R.drawable.banner_point_g_sel : R.drawable.banner_point_g_bg);
                image.setPadding(2, 0, 2, 0);
                indicatorLayout.addView(image);
            }
        }
    }

    /**
     * Restarts banner scrolling and rebinds the rows, which reports exposures again for the ids
     * cleared in onPause.
     */
    public void onResume() {
        resumed = true;
        if (banner != null) {
            banner.startAutoScroll();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void onPause() {
        resumed = false;
        if (banner != null) {
            banner.stopAutoScroll();
        }
        // Clearing the record lets each game row report its exposure again once it is shown after
        // resume.
        exposedIds.clear();
        if (peacockManager != null) {
            peacockManager.onPause();
        }
    }

    /**
     * Ids of games already reported as exposed since the last clear; only whether a key is present
     * matters.
     */
    private HashMap<Integer, Boolean> exposedIds = new HashMap<Integer, Boolean>();

    /**
     * 重置曝光记录并刷新列表
     */
    public void refreshExposureAndList() {
        // Does nothing before the first refresh has created the adapter.
        if (adapter != null) {
            exposedIds.clear();
            adapter.notifyDataSetChanged();
        }
    }

    class GamesAdapter extends SelectableAdapter {

        /**
         * One holder shared by the adapter and reassigned on every getView.
         */
        private GameItemHolder holder;

        @Override
        public int getCount() {
            return games.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the GamesBean, so the click handlers read games directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                holder = new GameItemHolder();
                view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.gamecenter_tuijian_item, null);
                holder.icon = (ETNetworkImageView) view.findViewById(R.id.appicon1);
                holder.title = (TextView) view.findViewById(R.id.apptitle1);
                holder.install = (TextView) view.findViewById(R.id.appinstall1);
                holder.size = (TextView) view.findViewById(R.id.appsize1);
                holder.desc = (TextView) view.findViewById(R.id.appdesc);
                // 加入标签中
                view.setTag(holder);
            } else {
                holder = (GameItemHolder) view.getTag();
            }

            if (position < games.size()) {

                final GamesBean game = games.get(position);

                holder.icon.loadImage(game.icon, -1);
                holder.title.setText(game.title);
                holder.size.setText(game.size);
                holder.desc.setText(game.desc);

                // A launch intent means the package is installed. If the installed versionCode is
                // lower than game.vercode, for example 5 against 6, the button offers an upgrade
                // download; an equal or higher code opens the app. An error while reading the
                // package info also falls back to open.
                final Intent launchIntentForPackage = activity.getPackageManager().getLaunchIntentForPackage(game.pkg);
                boolean toDownload = false;
                if (launchIntentForPackage != null) {
                    try {
                        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(game.pkg, 0);
                        if (packageInfo.versionCode < game.vercode) {
                            // 不是最新版本
                            toDownload = true;
                            holder.install.setText(activity.getApplicationContext().getResources().getString(R.string.apps_upgrade));
                        } else {
                            holder.install.setText(activity.getApplicationContext().getResources().getString(R.string.apps_open));
                        }
                    } catch (Exception e) {
                        holder.install.setText(activity.getApplicationContext().getResources().getString(R.string.apps_open));
                        e.printStackTrace();
                    }
                } else {
                    toDownload = true;
                    holder.install.setText(activity.getApplicationContext().getResources().getString(R.string.apps_install));
                }
                // The listener is set on every bind because a recycled row still carries the
                // previous game's listener.
                if (!toDownload) {
                    holder.install.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            activity.startActivity(launchIntentForPackage);
                            peacockManager.addAdUGC(activity, game.id, 1, null);
                        }
                    });
                } else {
                    holder.install.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // With a network connection the trimmed url is queued for download and
                            // code 2 is sent; without one a toast is shown. Code 1 is sent in both
                            // cases.
                            String actionUrl = game.actionUrl;
                            if (HttpManager.isNetworkConnected(activity)) {
                                actionUrl = actionUrl.trim();
                                DownloadMarketService.enqueueSizedTask(activity, game.id, "", game.title, actionUrl);
                                peacockManager.addAdUGC(activity.getApplicationContext(), game.id, 2, null);
                            } else {
                                CommonUtils.showToast(activity, R.string.netException);
                            }
                            peacockManager.addAdUGC(activity, game.id, 1, null);
                        }
                    });
                }

                // Exposure is sent once per id until exposedIds is cleared, and only when
                // getCurrentPage returns 1.
                if (exposedIds.get(game.id) == null && ((AppsAndGameActivity) activity).getCurrentPage() == 1) {
                    peacockManager.addAdUGC(activity, game.id, 0, null);
                    exposedIds.put(game.id, true);
                }
            }
            return view;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // A null observer is ignored instead of being passed to super.
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }

    }

    /**
     * View lookups cached on each row through setTag.
     */
    class GameItemHolder {
        ETNetworkImageView icon;
        TextView title;
        TextView size;
        TextView desc;
        TextView install;
    }
}
