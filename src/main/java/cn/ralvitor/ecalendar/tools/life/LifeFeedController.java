/*
 * Builds and runs a paged feed list for one forum id, with its rows grouped by day. The
 * constructor inflates the layout and calls initViews. initViews wires the list, a spacer header,
 * the banner header and the scroll listener, then starts the first load. loadData runs on a new
 * thread: it reads a ten-minute cache or posts a request, turns the JSON into LifeFeedEntry
 * objects through parseFeed, and posts the result to handler, which alone changes the items list
 * and the list views. parseFeed carries state between calls through currentPage, totalPages,
 * timelineStart and lastItem, so pages must be parsed in order for the day grouping and the
 * next-page timeline to match.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.ByteEncoder;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.ClickGuard;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.ViewHolder;
import cn.ralvitor.ecalendar.common.channel.AppInfo;
import cn.ralvitor.ecalendar.common.customviews.ETListView;
import cn.ralvitor.ecalendar.manager.CacheDatabase;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.tools.life.bean.AdData;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LifeFeedController {
    private Activity activity;
    private View rootView;
    private ETListView listView;
    private LoadingView loadingView;
    private LinearLayout emptyView;
    private ImageView backToTopView;

    private LifeBannerHeader lifeHeader;
    private CalendarSettings settings;
    private SyncSettings syncManager;
    /**
     * Row key for the cache database, set in the constructor to a fixed prefix plus forumId, so
     * each forum keeps its own cached first page.
     */
    private String cacheKey = "";

    private LifeFeedAdapter adapter;
    /**
     * Rows shown by the adapter; replaced on MSG_RESET and extended on MSG_APPEND, both inside the
     * handler.
     */
    private ArrayList<LifeFeedEntry> items = new ArrayList<>();
    /**
     * True while a loadData thread is running; only the scroll listener checks it before asking
     * for the next page.
     */
    private boolean loading = false;
    /**
     * Copied from the page and total fields of the last parsed body, each defaulting to 1; further
     * pages are fetched and the footer spinner shown only while currentPage < totalPages.
     */
    private int currentPage;
    private int totalPages;
    /**
     * start_time of the last parsed entry, sent as last_timeline with the next request and cleared
     * to 0 for page 1.
     */
    private long timelineStart = 0;
    private long updateTime = 0;
    /**
     * Updated in onScroll; lastVisibleItem is the index just past the last visible row, with
     * header rows counted.
     */
    private int firstVisibleItem = 0;
    private int lastVisibleItem = 0;
    private String appVersion = "";
    private String channel = "";
    /**
     * Last entry parsed so far, kept across calls; parseFeed compares its day key with the next
     * entry's key and may change its viewType after it has already been posted to the handler.
     */
    private LifeFeedEntry lastItem = null;
    private LoadingViewBottom bottomLoadingView;
    /**
     * Pixel height given to the top card's image, computed at the end of initViews.
     */
    private int coverHeight = 0;
    private int forumId;

    protected PeacockManager adManager;

    private LifeFragment.IndexChangeListener loadListener;
    private ViewPager viewPager;

    /**
     * Stores the inputs, inflates the root layout with no parent and reads the app versionCode and
     * channel. It calls initViews last, because initViews starts the first load and needs
     * cacheKey, settings and syncManager already set. If reading the package info throws, the
     * channel is skipped too, and appVersion and channel stay empty strings.
     */
    public LifeFeedController(Activity activity, ViewPager pager, LifeFragment.IndexChangeListener listener, int forumId) {
        this.activity = activity;
        this.forumId = forumId;
        cacheKey = "shequ_more_list" + forumId;
        this.viewPager = pager;
        this.loadListener = listener;
        rootView = activity.getLayoutInflater().inflate(R.layout.life_fragment_view1, null);
        settings = CalendarSettings.getInstance(activity);
        syncManager = SyncSettings.getInstance(activity);

        adManager = PeacockManager.getInstance(activity.getApplicationContext(), AppConstants.exitPageDir);

        try {
            appVersion = "" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            channel = AppInfo.getChannel(activity);
        } catch (Exception ignored) {}
        initViews();
    }

    /**
     * One list row. viewType is 0 for the first row of a day, 2 for the last row of a day that is
     * followed by another day, and 1 otherwise. Ad rows of type GUANGDIANTONG use adId,
     * callbackData and adData, but parseFeed still gives them a detail object so that the date
     * fields can be filled.
     */
    static class LifeFeedEntry {
        String type;
        int viewType = 1;
        AdData adData;
        int adId = 0;
        String callbackData = "";
        LifeFeedContent detail = null;
    }

    /**
     * Post data for a row. dateText first takes last_user_tag from the user object, but the
     * formatted start_time always overwrites it. sortKey is start_time as a yyyyMMdd integer,
     * timeLabel is update_time as hour and minute, and spans is the summary with links added by
     * LifeCommentService.
     */
    static class LifeFeedContent {
        int id = 0;
        String avatarUrl = "";
        String nickName = "";
        String lastUserNick = "";
        String lastUserAvatar = "";
        String dateText = "";
        long updateTime;
        int sortKey;
        String timeLabel;
        String coverUrl = "";
        String summary = "";
        ArrayList<CharSequence> spans = null;
        String shareLink = "";
        String goOutUrl = "";
        String timeOrDistance = "";
        int likeCount = 0;
        int unlikeCount = 0;
        int commentCount = 0;
        int isMyPost = 0;
        int gdtDisplay = 0;
        int shareCount;
        protected JSONObject rawJson;
        protected String contentType = "PHOTO";
        protected String callbackData = "";
        protected ArrayList<String> imageUrls = new ArrayList<>();
    }

    /**
     * Turns one response body into entries. It returns an empty list when status is not 1000 or
     * data is missing. Because the catch sits outside the loop, any exception returns the entries
     * parsed up to that point. It sets currentPage and totalPages even when the status fails, and
     * advances timelineStart, updateTime and lastItem for each kept entry.
     */
    private ArrayList<LifeFeedEntry> parseFeed(String jsonStr) {
        ArrayList<LifeFeedEntry> result = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(jsonStr);
            currentPage = json.optInt("page", 1);
            totalPages = json.optInt("total", 1);
            if (json.optInt("status") == 1000) {
                JSONArray results = json.optJSONArray("data");
                if (results != null) {
                    // The formatters are made on each call because SimpleDateFormat is not
                    // thread-safe and parseFeed runs on loader threads.
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm ", Locale.getDefault());
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
                    SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                    int count = results.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject entry = results.getJSONObject(i);
                        LifeFeedEntry feedEntry = new LifeFeedEntry();
                        String type = entry.optString("type", "");
                        feedEntry.type = type;
                        feedEntry.detail = new LifeFeedContent();
                        // Ad rows keep only the id and callbackData, and every post field keeps
                        // its default, contentType "PHOTO" included.
                        if (type.equals("GUANGDIANTONG")) {
                            feedEntry.adId = entry.optInt("id", 0);
                            feedEntry.callbackData = entry.optString("callbackData", "");
                        } else {
                            feedEntry.detail.id = entry.optInt("id", 0);
                            feedEntry.detail.contentType = type;
                            // Only RTEXT, PHOTO and EXT_URL posts are kept. RTEXT reads summary
                            // and the other two read content. Any other type, the empty string
                            // included, is skipped by continue before the timeline and grouping
                            // fields change.
                            if (feedEntry.detail.contentType.equals("RTEXT")) {
                                feedEntry.detail.summary = entry.optString("summary", "");
                            } else if (feedEntry.detail.contentType.equals("PHOTO")) {
                                feedEntry.detail.summary = entry.optString("content", "");
                            } else if (feedEntry.detail.contentType.equals("EXT_URL")) {
                                feedEntry.detail.summary = entry.optString("content", "");
                            } else {
                                continue;
                            }

                            JSONObject user = entry.optJSONObject("user");
                            if (user != null) {
                                feedEntry.detail.nickName = user.optString("nick", "");
                                feedEntry.detail.avatarUrl = user.optString("avatar", "");
                                feedEntry.detail.lastUserNick = user.optString("last_user_nick", "");
                                feedEntry.detail.lastUserAvatar = user.optString("last_user_avatar", "");
                                feedEntry.detail.dateText = user.optString("last_user_tag", "");
                            }
                            JSONObject coverJson = entry.optJSONObject("cover");
                            if (coverJson != null) {
                                feedEntry.detail.coverUrl = coverJson.optString("url", "");
                            }

                            // attachment_address holds JSON inside a string. If it is not valid
                            // JSON the constructor throws and parsing stops for the whole body,
                            // keeping only the rows before this one.
                            String attachmentAddress = entry.optString("attachment_address", "");
                            if (!TextUtils.isEmpty(attachmentAddress)) {
                                JSONObject attachmentJson = new JSONObject(attachmentAddress);
                                JSONArray imgArray = attachmentJson.optJSONArray("img");
                                int imgCount = (imgArray != null ? imgArray.length() : 0);
                                for (int j = 0; j < imgCount; ++j) {
                                    String url = imgArray.getString(j);
                                    feedEntry.detail.imageUrls.add(url);
                                }
                            }
                            feedEntry.detail.shareLink = entry.optString("share_link", "");
                            feedEntry.detail.goOutUrl = entry.optString("go_out", "");
                            feedEntry.detail.timeOrDistance = entry.optString("time_or_distance", "");
                            feedEntry.detail.spans = LifeCommentService.getInstance().linkifyUrls(activity, feedEntry.detail.summary, feedEntry.detail.goOutUrl);
                            JSONObject statsJson = entry.optJSONObject("stats");
                            if (statsJson != null) {
                                feedEntry.detail.likeCount = statsJson.optInt("like", 0);
                                feedEntry.detail.unlikeCount = statsJson.optInt("unlike", 0);
                                feedEntry.detail.shareCount = statsJson.optInt("share", 0);
                                feedEntry.detail.commentCount = statsJson.optInt("comments", 0);
                            }
                            feedEntry.detail.isMyPost = entry.optInt("is_my_post", 0);
                            feedEntry.detail.gdtDisplay = entry.optInt("gdt_display", 0);
                            feedEntry.detail.callbackData = entry.optString("callbackData", "");

                            // Falls back to the cover so a post without attachments still has one
                            // image for its card; with no img array and a cover url, imageUrls
                            // becomes just that url.
                            if (feedEntry.detail.imageUrls.size() == 0 && !TextUtils.isEmpty(feedEntry.detail.coverUrl)) {
                                feedEntry.detail.imageUrls.add(feedEntry.detail.coverUrl);
                            }
                            feedEntry.detail.rawJson = entry;
                        }

                        // Runs for ads and posts alike. A missing start_time becomes 0, so the row
                        // is dated at the epoch and gets a smaller day key than any real post.
                        timelineStart = entry.optLong("start_time", 0);
                        updateTime = entry.optLong("update_time", 0);
                        feedEntry.detail.updateTime =  updateTime;
                        feedEntry.detail.sortKey = Integer.parseInt(dayFormat.format(new Date(timelineStart)));
                        feedEntry.detail.dateText = dateFormat.format(new Date(timelineStart));
                        feedEntry.detail.timeLabel = timeFormat.format(new Date(updateTime));
                        // Days are expected newest first. A drop in day key starts a new group:
                        // the new row becomes a top card (0) and the row before it becomes 2, so
                        // its card shows the bottom divider. Equal or higher keys give 1. For keys
                        // K, K and K-1 the rows end as 0, 2, 0. Because lastItem carries over, an
                        // appended page continues the last group.
                        if (lastItem == null || lastItem.detail.sortKey > feedEntry.detail.sortKey) {
                            feedEntry.viewType = 0;
                            if (lastItem != null) {
                                lastItem.viewType = 2;
                            }
                        } else {
                            feedEntry.viewType = 1;
                        }
                        lastItem = feedEntry;
                        result.add(feedEntry);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Loads one page on a new thread. With fetchLatest false it first shows the cached first page,
     * and goes to the network only if the cache is empty, gives no rows, or is at least ten
     * minutes old. With fetchLatest true it always sends the request. Results reach the handler as
     * MSG_RESET for page 1, MSG_APPEND for later pages, or MSG_ERROR when page 1 yields no rows.
     */
    private void loadData(final int page, final boolean fetchLatest) {
        new Thread() {
            @Override
            public void run() {
                loading = true;
                try {
                    boolean loadRemote = true;
                    if (!fetchLatest) {
                        Cursor cursor = CacheDatabase.getInstance(activity).queryHistory(cacheKey);
                        String cachedJson = "";
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                // Column 2 holds the cached body and column 3 its save time in
                                // milliseconds; the cache counts as stale after 10 * 60 * 1000 =
                                // 600000 ms.
                                cachedJson = cursor.getString(2);
                                loadRemote = TextUtils.isEmpty(cachedJson) || System.currentTimeMillis() - cursor.getLong(3) >= 10 * 60 * 1000;
                            }
                            cursor.close();
                        }

                        // A stale but non-empty cache is still shown first, so old rows are
                        // visible while the request runs and the network result then replaces them
                        // with a second MSG_RESET. Parsing the cache also sets the page counts and
                        // lastItem.
                        if (!TextUtils.isEmpty(cachedJson)) {
                            ArrayList<LifeFeedEntry> items = parseFeed(cachedJson);
                            if (items.size() > 0) {
                                Message msg = handler.obtainMessage();
                                msg.what = MSG_RESET;
                                msg.obj = items;
                                handler.sendMessage(msg);
                            } else {
                                loadRemote = true;
                            }
                        }
                    }

                    if (loadRemote) {
                        JSONObject tokenJson = new JSONObject();
                        tokenJson.put("acctk", syncManager.getSyncKey());
                        tokenJson.put("up", "ANDROID");
                        tokenJson.put("device", syncManager.getSessionId());
                        // The token is the JSON of sync key, platform and session id, turned into
                        // bytes and encoded by ByteEncoder.
                        String authToken = ByteEncoder.encode(tokenJson.toString().getBytes());
                        String deviceIds = settings.getImei() + settings.getMacAddress() + settings.getImsi();
                        // The device id is the MD5 hex of the IMEI, MAC address and IMSI joined
                        // with no separator.
                        String devId = CommonUtils.md5Hex(deviceIds.getBytes());
                        JSONObject locationJson = settings.getLocationJson();
                        // Page 1 restarts the timeline and the grouping, so the server gets
                        // last_timeline 0 and the first new row becomes a top card.
                        if (page < 2) {
                            timelineStart = 0;
                            lastItem = null;
                        }

                        // Hashtable rejects null values. If any value below is null, put throws
                        // and the load ends in the catch.
                        Hashtable<String, String> params = new Hashtable<>();
                        params.put("app_key", "YOUR_APP_KEY");
                        params.put("app_ts", "" + System.currentTimeMillis());
                        params.put("devid", devId);
                        params.put("local_svc_version", appVersion);
                        params.put("auth_token", authToken);
                        params.put("uid", syncManager.getSyncId());
                        params.put("lat", locationJson.optString("lat", ""));
                        params.put("lon", locationJson.optString("lon", ""));
                        params.put("citykey", locationJson.optString("cityKey2", ""));
                        params.put("last_timeline", "" + timelineStart);
                        params.put("page", "" + page);
                        params.put("channel", channel);
                        params.put("locale", CommonUtils.getLocale());
                        // The common parameters go in before forum_id, so a forum_id key from
                        // addCommonParams would be replaced by this one.
                        HttpManager.addCommonParams(ApplicationManager.appContext, params);
                        params.put("forum_id", String.valueOf(forumId));
                        String responseJson = HttpManager.getInstance().postParams(ApiUrls.postGroupUrl, params);
                        // Only non-empty first-page bodies are cached, whatever their status, so
                        // the cache holds page 1 of this forum.
                        if (page == 1 && !TextUtils.isEmpty(responseJson)) {
                            CacheDatabase.getInstance(activity).saveHistory(cacheKey, responseJson, System.currentTimeMillis());
                        }

                        // status stays 0 for an empty body, which makes MSG_ERROR show the failure
                        // toast; a status of 1000 with no rows gives MSG_ERROR without the toast.
                        int status = 0;
                        ArrayList<LifeFeedEntry> items;
                        if (!TextUtils.isEmpty(responseJson)) {
                            JSONObject json = new JSONObject(responseJson);
                            status = json.optInt("status", 0);
                            items = parseFeed(responseJson);
                        } else {
                            items = new ArrayList<>();
                        }
                        Message msg;
                        if (page == 1) {
                            if (items.size() >= 1) {
                                msg = handler.obtainMessage();
                                msg.what = MSG_RESET;
                                msg.obj = items;
                                handler.sendMessage(msg);
                            } else {
                                msg = handler.obtainMessage();
                                msg.what = MSG_ERROR;
                                msg.arg1 = status;
                                handler.sendMessage(msg);
                            }
                        } else {
                            // Later pages are appended even when they have no rows, so the footer
                            // spinner still follows the new page counts.
                            msg = handler.obtainMessage();
                            msg.what = MSG_APPEND;
                            msg.obj = items;
                            handler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A first page that fails (a body that is not JSON, a request that cannot be
                    // built) ends as MSG_ERROR with status 0, like an empty one.
                    if (page == 1) {
                        handler.sendEmptyMessage(MSG_ERROR);
                    }
                }
                // Reached both after success and after a caught exception, so the flag is cleared
                // either way.
                loading = false;
            }
        }.start();
    }

    /**
     * Binds items to the list. getItem returns the position, not the entry. View type 0 uses the
     * top card layout with a large image and the date; types 1 and 2 share the middle layout and
     * differ only in the bottom divider.
     */
    private class LifeFeedAdapter extends BaseAdapter {
        AdExposureTracker adHelper;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).viewType;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            final LifeFeedEntry entry = items.get(position);
            switch (getItemViewType(position)) {
                case 0:
                    holder = ViewHolder.get(activity, convertView, R.layout.life_data_item_card_top);
                    ETNetworkImageView imgView = (ETNetworkImageView) holder.findView(R.id.big_imageView);
                    TextView contentView = (TextView) holder.findView(R.id.big_textView);
                    // The cover height is set only when no recycled view is passed in; a recycled
                    // top card keeps the height from its first bind.
                    if (convertView == null) {
                        ViewGroup.LayoutParams lp = imgView.getLayoutParams();
                        lp.height = coverHeight;
                        imgView.setLayoutParams(lp);
                    }
                    TextView itemAd = (TextView) holder.findView(R.id.tv_tuiguang);
                    itemAd.setVisibility(View.GONE);
                    final View view = holder.getRootView();
                    // Ad rows ask AdExposureTracker for ad data and pass back any data they
                    // already hold. A null result hides the image area; otherwise the exposure is
                    // reported for this view. The promoted label is made visible only here.
                    if (entry.type.equals("GUANGDIANTONG")) {
                        if (adHelper == null) {
                            adHelper = AdExposureTracker.getInstance(activity, 0);
                        }
                        entry.adData = adHelper.obtainItem(entry.adData, new AdExposureTracker.ExposeListener() {
                        });
                        if (entry.adData == null) {
                            view.findViewById(R.id.fl_big).setVisibility(View.GONE);
                        } else {
                            view.findViewById(R.id.fl_big).setVisibility(View.VISIBLE);
                            adHelper.onExpose(entry.adData, view);
                        }
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if ("GUANGDIANTONG".equals(entry.type) && entry.adData != null) {
                                    adHelper.reportClick(entry.adData, v);
                                }
                            }
                        });
                        itemAd.setVisibility(View.VISIBLE);
                    } else if (entry.detail != null) {
                        view.findViewById(R.id.fl_big).setVisibility(View.VISIBLE);
                        if (entry.detail.imageUrls != null && !entry.detail.imageUrls.isEmpty()) {
                            imgView.loadImage(entry.detail.imageUrls.get(0), -1);
                        }
                        contentView.setText(entry.detail.summary);
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, LifeDetailsActivity.class);
                                intent.putExtra("tid", "" + entry.detail.id);
                                activity.startActivity(intent);
                                reportAdEvent(entry.detail.id, 1, entry.detail.callbackData);
                            }
                        });
                    }
                    // 日期
                    TextView dateView = (TextView) holder.findView(R.id.card_date);
                    // Ad rows reach this line too; their detail exists and carries the date from
                    // start_time, so the label is filled for both kinds.
                    dateView.setText(entry.detail.dateText);
                    break;
                case 1:
                case 2:
                    holder = ViewHolder.get(activity, convertView, R.layout.life_data_item_card_mid);
                    imgView = (ETNetworkImageView) holder.findView(R.id.card_img);
                    TextView titleView = (TextView) holder.findView(R.id.card_title);
                    TextView descView = (TextView) holder.findView(R.id.card_desc);
                    // descView is hidden at the start of each bind because views are recycled. It
                    // is shown again only for an ad with data or for a post with a non-zero
                    // update_time.
                    descView.setVisibility(View.GONE);
                    if (entry.viewType == 2) {
                        holder.findView(R.id.card_bottom_div).setVisibility(View.VISIBLE);
                    } else {
                        holder.findView(R.id.card_bottom_div).setVisibility(View.GONE);
                    }
                    final View rowView = holder.getRootView();
                    if (entry.type.equals("GUANGDIANTONG")) {
                        if (adHelper == null) {
                            adHelper = AdExposureTracker.getInstance(activity, 0);
                        }
                        entry.adData = adHelper.obtainItem(entry.adData, new AdExposureTracker.ExposeListener() {
                        });
                        if (entry.adData == null) {
                            rowView.findViewById(R.id.relativeLayout1).setVisibility(View.GONE);
                        } else {
                            descView.setVisibility(View.VISIBLE);
                            rowView.findViewById(R.id.relativeLayout1).setVisibility(View.VISIBLE);
                            descView.setText(R.string.ads_push);
                            adHelper.onExpose(entry.adData, rowView);
                        }
                        rowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (entry.type.equals("GUANGDIANTONG") && entry.adData != null) {
                                    adHelper.reportClick(entry.adData, v);
                                }
                            }
                        });
                    } else {
                        // A row without detail leaves the recycled view's content as it was.
                        if (entry.detail == null) {
                            break;
                        }
                        rowView.findViewById(R.id.relativeLayout1).setVisibility(View.VISIBLE);

                        if (entry.detail.imageUrls != null && !entry.detail.imageUrls.isEmpty()) {
                            imgView.loadImage(entry.detail.imageUrls.get(0), -1);
                        }
                        titleView.setText(entry.detail.summary);
                        if (entry.detail.updateTime != 0) {
                            descView.setVisibility(View.VISIBLE);
                            descView.setText(entry.detail.timeLabel);
                        }
                        rowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, LifeDetailsActivity.class);
                                intent.putExtra("tid", "" + entry.detail.id);
                                activity.startActivity(intent);
                                reportAdEvent(entry.detail.id, 1, entry.detail.callbackData);
                            }
                        });
                    }
                    break;
            }
            // holder is null only for a view type outside 0 to 2; then the passed view is returned
            // unchanged.
            return holder == null ? convertView : holder.getRootView();
        }

    }

    /**
     * Ignores clicks that ClickGuard reports as too fast, then turns the list position into an
     * items index by subtracting the header rows.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (ClickGuard.isFastClick()) {
                return;
            }

            final int viewIndex = position - listView.getHeaderViewsCount();
            final LifeFeedEntry entry = items.get(viewIndex);
            if (entry.detail.contentType.equals("GUANGDIANTONG")) {

            }
        }

    };

    /**
     * Shared by the back-to-top button and the footer view; only the button has an effect, jumping
     * to the first row and hiding itself.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backToTopView) {
                listView.setSelectionFromTop(0, 0);
                backToTopView.setVisibility(View.GONE);
            }
        }
    };

    // 消息常量
    private final int MSG_RESET = 1;
    private final int MSG_APPEND = 2;
    private final int MSG_ERROR = 3;
    private final int MSG_NOTIFY = 4;
    private final int MSG_TOAST = 5;
    private final int MSG_HEADER = 6;
    /**
     * A Handler made without a Looper binds to the looper of the thread that builds the
     * controller. The loader threads post here, so items, the adapter and the views change only on
     * that thread. Any exception while handling a message is printed and dropped.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_HEADER :
                        String json = (String) msg.obj;
                        lifeHeader.loadFromJson(json);
                        if (lifeHeader.hasItems()) {
                            // initViews adds a 1-pixel spacer as a header, so these counts treat a
                            // second header as the banner; that keeps the banner from being added
                            // twice or removed when it is absent.
                            if (listView.getHeaderViewsCount() < 2) {
                                listView.addHeaderView(lifeHeader.getHeaderView());
                            }
                        } else {
                            if (listView.getHeaderViewsCount() > 1) {
                                listView.removeHeaderView(lifeHeader.getHeaderView());
                            }
                        }
                        break;
                    case MSG_RESET :
                        // Replaces all rows. The adapter is created on the first result and only
                        // notified after that. The footer is added once, when more pages exist,
                        // and its spinner follows currentPage < totalPages. The loading and empty
                        // views are then hidden.
                        ArrayList<LifeFeedEntry> entries = (ArrayList<LifeFeedEntry>) msg.obj;
                        items.clear();
                        items.addAll(entries);
                        if (adapter == null) {
                            adapter = new LifeFeedAdapter();
                            listView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        if (loadListener != null) {
                            loadListener.onIndexChanged(2);
                        }
                        if (currentPage < totalPages && listView.getFooterViewsCount() < 1) {
                            listView.addFooterView(bottomLoadingView);
                        }
                        bottomLoadingView.dialogView.setVisibility(currentPage < totalPages ? View.VISIBLE
                                : View.GONE);
                        loadingView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                        break;
                    case MSG_APPEND :
                        // Expects the adapter created by an earlier MSG_RESET; a failure here is
                        // caught below.
                        ArrayList<LifeFeedEntry> moreEntries = (ArrayList<LifeFeedEntry>) msg.obj;
                        items.addAll(moreEntries);
                        adapter.notifyDataSetChanged();
                        bottomLoadingView.dialogView.setVisibility(currentPage < totalPages ? View.VISIBLE
                                : View.GONE);
                        break;
                    case MSG_NOTIFY :
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case MSG_TOAST :
                        String text = (String) msg.obj;
                        CommonUtils.showToast(activity, text);
                        break;
                    case MSG_ERROR :
                        // arg1 is the response status. 1000 means the server answered but sent no
                        // rows, so no toast is shown. An empty message carries arg1 0 and does
                        // show the toast.
                        if (msg.arg1 != 1000) {
                            CommonUtils.showToast(activity, "加载失败，请检查网络后重试");
                        }
                        if (loadListener != null) {
                            loadListener.onIndexChanged(2);
                        }
                        // The adapter is set even on failure, bound to whatever rows items already
                        // holds.
                        if (adapter == null) {
                            adapter = new LifeFeedAdapter();
                            listView.setAdapter(adapter);
                        }
                        loadingView.setVisibility(View.GONE);
                        // The empty view appears only when no rows exist, so a failure after
                        // cached rows keeps those rows on screen.
                        if (items.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void initViews() {
        listView = (ETListView) rootView.findViewById(R.id.listView1);
        emptyView = (LinearLayout) rootView.findViewById(R.id.ll_nodata);
        loadingView = (LoadingView) rootView.findViewById(R.id.loadingView1);
        backToTopView = (ImageView) rootView.findViewById(R.id.imageView_backTop);
        backToTopView.setOnClickListener(clickListener);

        listView.setOnItemClickListener(itemClickListener);

        bottomLoadingView = new LoadingViewBottom(activity);
        bottomLoadingView.dialogView.setVisibility(View.GONE);
        bottomLoadingView.setOnClickListener(clickListener);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                LifeFeedController.this.firstVisibleItem = firstVisibleItem;
                lastVisibleItem = firstVisibleItem + visibleItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

                    // 加载更多
                    if (lastVisibleItem >= items.size() && currentPage < totalPages && !loading) {
                        loadData(currentPage + 1, true);
                    }

                    // 当退到第6条数据以后，显示返回顶部按钮
                    backToTopView.setVisibility(firstVisibleItem > 5 ? View.VISIBLE : View.GONE);

                    // 列表回到顶部时通知头部
                    if (firstVisibleItem == 0 && lifeHeader != null) {
                        lifeHeader.reportCurrentAd();
                    }
                }
            }
        });

        // Uses a software layer on API levels 11 through 17 only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            listView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // A 1-pixel header added before the banner header; the header counts in MSG_HEADER rely on
        // it.
        TextView space = new TextView(activity);
        space.setHeight(1);
        listView.addHeaderView(space);

        lifeHeader = new LifeBannerHeader(activity, adManager);
        lifeHeader.attachToList(viewPager, listView);
        // First load: it shows a fresh cached page if one exists, otherwise it requests page 1.
        loadData(1, false);
        // A 16:9 cover height based on AppConstants.screenWidth minus 24dp. For example, 1080 minus
        // 72 (24dp at density 3) gives 1008, and 1008 * 9 / 16 = 567 px. It is set before any card
        // binds, because the adapter is only created once a load result reaches the handler.
        coverHeight = (AppConstants.screenWidth - CommonUtils.dipToPx(activity, 24)) * 9 / 16;
    }


    public View getRootView() {
        return rootView;
    }

    /**
     * Type 0 sends one event with code 0. Any other type sends code 1, then code 2 only while a
     * network is connected. Every call uses the same label and callbackData.
     */
    protected void reportAdEvent(int adId, int type, String callbackData) {
        if (type == 0) {
            adManager.addAdUGCZhwnl(activity, adId, 0, "zhwnl_lizhi", callbackData);
        } else {
            adManager.addAdUGCZhwnl(activity, adId, 1, "zhwnl_lizhi", callbackData);
            if (!HttpManager.isNetworkConnected(activity)) {
                return;
            }
            adManager.addAdUGCZhwnl(activity, adId, 2, "zhwnl_lizhi", callbackData);
        }
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Reloads page 1 from the network, skipping the cache and resetting the timeline and the
     * grouping.
     */
    public void refresh() {
        loadData(1, true);
    }

    /**
     * Stops the banner through lifeHeader when one exists.
     */
    public void onResume() {
        if (lifeHeader != null) {
            lifeHeader.stopBanner();
        }
    }

    /**
     * Starts the banner through lifeHeader and passes the pause on to adManager, checking each for
     * null first.
     */
    public void onPause() {
        if (lifeHeader != null) {
            lifeHeader.startBanner();
        }
        if (adManager != null) {
            adManager.onPause();
        }
    }
}
