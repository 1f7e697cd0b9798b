/*
 * Shows one pageable feed of community posts and inline ad cards inside a view that callers get
 * from getRootView. loadData fetches pages on worker threads and parseList turns each response
 * into LifeFragment.PageState rows. The results go as messages to messageHandler, which replaces
 * or extends items and updates the list widgets on the main thread, and FeedAdapter draws items.
 * Page 1 may come from a local cache row, and reaching the end of the list requests currentPage +
 * 1. Praise, tread, delete and report requests run on their own threads and answer through the
 * same handler, while EventBus events patch, remove or reload rows; the constructor registers with
 * EventBus, so unregister must be called when the view is dropped.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ByteEncoder;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.ClickGuard;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.ShareMenuPopup;
import cn.ralvitor.ecalendar.common.channel.AppInfo;
import cn.ralvitor.ecalendar.common.customviews.ETIconTextView;
import cn.ralvitor.ecalendar.common.customviews.ETListView;
import cn.ralvitor.ecalendar.manager.CacheDatabase;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ImageCacheHelper;
import cn.ralvitor.ecalendar.model.RefreshEvent;
import cn.ralvitor.ecalendar.model.ThreadEvent;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.eloader.image.ETImageView;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LifeFeedView {
    /**
     * The code constants are the Message.what values that messageHandler switches on; each worker
     * thread picks one to say what the main thread should do with msg.obj and msg.arg1.
     */
    private final int codeShowList = 1;
    private final int codeAppendPage = 2;
    private final int codeFirstPageFailed = 3;
    private final int codeRedrawAll = 4;
    private final int codeToast = 5;
    private final int codeBanner = 6;
    private final int codeThreadDeleted = 7;
    private final int codeRedrawVotes = 8;
    /**
     * Key of the cache row that holds the raw page-1 JSON for this list; the constructor sets it
     * per listType, and any other type leaves it as an empty string.
     */
    private String cacheKey = "";
    /**
     * 0 posts to ApiUrls.hotUrl, 1 to ApiUrls.nearbyUrl and 2 to ApiUrls.postGroupUrl with
     * forum_id; only type 0 requests banner data.
     */
    private int listType = 0;
    private Activity activity;
    /**
     * Rows behind FeedAdapter. messageHandler replaces or extends them, the vote threads and
     * onEvent change them in place, and the positions stored in row tags and popup callbacks index
     * this list directly.
     */
    private ArrayList<LifeFragment.PageState> items = new ArrayList<>();
    private ETListView listView;
    private FeedAdapter adapter;
    private LinearLayout emptyLayout;
    private LoadingView loadingView;
    private LoadingViewBottom bottomLoading;
    private ImageView backTopButton;
    private View rootView;
    private LifeFragment.IndexChangeListener indexListener;
    private CalendarSettings userSettings;
    private SyncSettings syncAccount;
    /**
     * True while a loadData thread runs; the scroll listener does not start another page load
     * while it is set.
     */
    private boolean loading = false;
    /**
     * create_time of the last parsed row with source_type 0. It is sent as last_timeline with the
     * next page request and reset to 0 before any page-1 request.
     */
    private long lastTimeline = 0;
    /**
     * Set from the page and total fields of every parsed response, cached or fetched; currentPage
     * < totalPages is the test for whether more pages exist.
     */
    private int currentPage;
    private int totalPages;
    private float itemWidth = 0;
    private float itemHeight = 0;
    /**
     * Written by onScroll and read when scrolling stops. lastVisibleItem is one past the last
     * visible list position, with headers and footer counted.
     */
    private int firstVisibleItem = 0;
    private int lastVisibleItem = 0;
    private ViewPager viewPager;
    private String versionName = "";
    private String channel = "";
    private ShareDialog shareDialog;
    /**
     * Set while a praise or tread request is in flight, so a second tap on either action is
     * dropped until the first request ends.
     */
    private boolean requesting = false;
    private String zanText;
    private String caiText;
    private int forumId;

    /**
     * Picture sizes in pixels, computed once in the constructor from AppConstants.screenWidth.
     * maxPicSize caps one-picture rows and singlePicWidth is their default width, while twoPicSize
     * and threePicSize are the square sides for two- and three-picture rows.
     */
    private int maxPicSize = 0;
    private int singlePicWidth = 0;
    private int twoPicSize = 0;
    private int threePicSize = 0;

    /**
     * Banner ad header, placed above the feed only when codeBanner finds items in the banner JSON,
     * which is requested only for list type 0.
     */
    private LifeBannerHeader headerBanner;
    protected PeacockManager peacockManager;

    /**
     * The order matters: fields, sizes and the EventBus registration are set before initViews,
     * because initViews ends by calling loadData, whose thread reads cacheKey, listType,
     * versionName and channel.
     */
    public LifeFeedView(Activity context, int listType, ViewPager viewPager, LifeFragment.IndexChangeListener indexListener, int forumId) {
        activity = context;
        this.forumId = forumId;
        this.listType = listType;
        switch (this.listType) {
            case 0:
                cacheKey = "shequ_hot_list";
                break;
            case 1:
                cacheKey = "shequ_nearby_list";
                break;
            case 2:
                cacheKey = "shequ_more_list" + forumId;
                break;
        }
        this.viewPager = viewPager;
        this.indexListener = indexListener;
        this.rootView = activity.getLayoutInflater().inflate(R.layout.life_fragment_view1, null);
        userSettings = CalendarSettings.getInstance(activity);
        syncAccount = SyncSettings.getInstance(activity);
        // Three columns after 28dp of total margins, with itemHeight equal to itemWidth so the
        // cells are square.
        itemWidth = (AppConstants.screenWidth - CommonUtils.dipToPx(activity, 28)) / 3;
        itemHeight = itemWidth;
        zanText = activity.getString(R.string.zan);
        caiText = activity.getString(R.string.cai);

        // Pixel sizes for picture rows. For example, if AppConstants.screenWidth is 1080 and 24dp is
        // 72px, maxPicSize is 1008*3/4 = 756 and singlePicWidth is 504.
        maxPicSize = (AppConstants.screenWidth - CommonUtils.dipToPx(activity, 24)) * 3 / 4;
        singlePicWidth = (AppConstants.screenWidth - CommonUtils.dipToPx(activity, 24)) / 2;

        // With the same 1080px screen at 3px per dp, twoPicSize is (1080 - 84) / 2 = 498 and
        // threePicSize is (1080 - 96) / 3 = 328.
        twoPicSize = (AppConstants.screenWidth - CommonUtils.dipToPx(activity, 28)) / 2;
        threePicSize = (AppConstants.screenWidth - CommonUtils.dipToPx(activity, 32)) / 3;
        // Ad manager used for banner JSON, per-row feed reports and the pause call in onPause.
        peacockManager = PeacockManager.getInstance(activity.getApplicationContext(), AppConstants.exitPageDir);

        // versionName holds the numeric versionCode as text and is sent as local_svc_version. If
        // the lookup throws, versionName and channel stay empty and requests still go out with
        // empty values.
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = "" + info.versionCode;
            channel = AppInfo.getChannel(activity);
        } catch (Exception e) {

        }
        // Registration lets onEvent and onEventMainThread receive ThreadEvent and RefreshEvent
        // posts; unregister undoes it.
        EventBus.getDefault().register(this);
        initViews();
    }

    /**
     * Turns one feed response into rows and, as a side effect, sets currentPage, totalPages and
     * possibly lastTimeline. The page fields are read before the status check, so a non-1000
     * response still updates them, but rows are built only for status 1000 with a data array. A
     * JSON error stops parsing and returns the rows built so far, so callers get a short or empty
     * list rather than an exception.
     */
    private ArrayList<LifeFragment.PageState> parseList(String json) {
        ArrayList<LifeFragment.PageState> list = new ArrayList<>();
        try {
            JSONObject response = new JSONObject(json);
            // A missing page or total defaults to 1, which makes currentPage < totalPages false
            // and stops further paging.
            currentPage = response.optInt("page", 1);
            totalPages = response.optInt("total", 1);
            if (response.optInt("status") == 1000) {
                JSONArray array = response.optJSONArray("data");
                if (array != null) {
                    JSONObject item;
                    LifeFragment.PageState state;
                    // Used only to build timeLabel from create_time when the server sent no
                    // last_user_tag.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    int len = array != null ? array.length() : 0;
                    JSONArray urls;
                    for (int i = 0; i < len; i++) {
                        item = array.getJSONObject(i);
                        state = new LifeFragment.PageState();
                        String type = item.optString("type", "");
                        // GUANGDIANTONG rows get viewType 1, which FeedAdapter uses as the ad-card
                        // view type. Their data stays null, and id and callbackData go into
                        // adId and adCallbackData.
                        if (type.equals("GUANGDIANTONG")) {
                            state.viewType = 1;
                            state.adId = item.optInt("id", 0);
                            state.adCallbackData = item.optString("callbackData", "");
                        } else {
                            // viewType 0 selects the post-card layout. getViewTypeCount returns 2,
                            // so viewType must stay 0 or 1.
                            state.viewType = 0;
                            state.data = new LifeFragment.LifeItemData();
                            state.data.id = item.optInt("id", 0);
                            state.data.type = type;
                            // Only RTEXT, PHOTO and EXT_URL posts are kept; any other non-ad type
                            // hits continue and is never added to the list.
                            if (state.data.type.equals("RTEXT")) {
                                state.data.bodyText = item.optString("summary", "");
                            } else if (state.data.type.equals("PHOTO")) {
                                state.data.bodyText = item.optString("content", "");
                            } else if (state.data.type.equals("EXT_URL")) {
                                state.data.bodyText = item.optString("content", "");
                            } else {
                                continue;
                            }
                            // nick and avatarUrl hold the poster's nick and avatar, while
                            // lastUserNick and createTime hold the latest user's nick and avatar
                            // (createTime is not a time here). getView prefers the latter pair
                            // when lastUserNick is set.
                            JSONObject user = item.optJSONObject("user");
                            if (user != null) {
                                state.data.nick = user.optString("nick", ""); // 用户名
                                state.data.avatarUrl = user.optString("avatar", "");// 小头像

                                state.data.lastUserNick = user.optString("last_user_nick", ""); // 最新用户名
                                state.data.createTime = user.optString("last_user_avatar", ""); // 最新用户头像

                                state.data.timeLabel = user.optString("last_user_tag", "");
                            }
                            // The cover's url, width and height go into coverImageUrl,
                            // coverImageWidth and coverImageHeight.
                            JSONObject imgObj = item.optJSONObject("cover");
                            if (imgObj != null) {
                                state.data.coverImageUrl = imgObj.optString("url", "");
                                state.data.coverImageWidth = imgObj.optInt("width");
                                state.data.coverImageHeight = imgObj.optInt("height");
                            }

                            // attachment_address is itself a JSON string whose img array lists the
                            // picture URLs in display order. A malformed value throws and ends
                            // parsing of the whole page at this row.
                            String attachmentAddress = item.optString("attachment_address", "");
                            if (!TextUtils.isEmpty(attachmentAddress)) {
                                urls = new JSONObject(attachmentAddress).optJSONArray("img");
                                int length = urls != null ? urls.length() : 0;
                                for (int s = 0; s < length; s++) {
                                    String purl = urls.getString(s);
                                    state.data.imageUrls.add(purl);
                                }
                            }

                            state.data.shareUrl = item.optString("share_link", "");
                            state.data.goOutUrl = item.optString("go_out", "");
                            state.data.isLike = item.optInt("is_like", 0);
                            state.data.isUnlike = item.optInt("is_unlike", 0);
                            state.data.timeOrDistance = item.optString("time_or_distance", "");

                            // textParts is the body split for LifeUrlTextView, built together with
                            // goOutUrl; getView shows textParts rather than bodyText.
                            state.data.textParts = LifeCommentService.getInstance().linkifyUrls(activity,
                                    state.data.bodyText, state.data.goOutUrl);

                            JSONObject statsObj = item.optJSONObject("stats");
                            if (statsObj != null) {
                                state.data.likeCount = statsObj.optInt("like", 0);
                                state.data.unlikeCount = statsObj.optInt("unlike", 0);
                                state.data.shareCount = statsObj.optInt("share", 0);
                                state.data.commentCount = statsObj.optInt("comments", 0);
                            }
                            // Only source_type 0 rows move lastTimeline, so after the loop it
                            // holds the create_time of the last such row. For example, rows with
                            // create_time 500, then 400, then a source_type 1 row leave
                            // lastTimeline at 400. create_time is read as milliseconds for the
                            // fallback label.
                            if (item.optInt("source_type", -1) == 0) {
                                lastTimeline = item.optLong("create_time", 0);
                                if (TextUtils.isEmpty(state.data.timeLabel)) {
                                    state.data.timeLabel = format.format(new Date(lastTimeline));
                                }
                            }
                            // myPostFlag holds is_my_post. The more-menu uses the value 1 to offer
                            // deletion.
                            state.data.myPostFlag = item.optInt("is_my_post", 0);
                            //添加广点通字段
                            state.data.gdtDisplay = item.optInt("gdt_display", 0);
                            state.data.callbackData = item.optString("callbackData", "");
                            // With no attachment pictures the cover becomes the single picture, so
                            // a post that has only a cover is drawn as a one-picture row sized
                            // from the cover's width and height.
                            if (state.data.imageUrls.isEmpty() && !TextUtils.isEmpty(state.data.coverImageUrl)) {
                                state.data.imageUrls.add(state.data.coverImageUrl);
                            }

                            state.data.json = item;
                        }

                        // Ad rows reach this point with data null; post rows reach it only for the
                        // three kept types.
                        list.add(state);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Status 1000 sends codeThreadDeleted with the id. Anything else, including no response,
     * toasts delete_my_thread_failed.
     */
    private void deleteThread(final int id) {
        // The request runs off the main thread, and all UI work is left to messageHandler.
        new Thread() {
            public void run() {
                int result = 0;
                try {
                    String json = LifeCommentService.getInstance().deletePost(activity, "" + id);
                    if (!TextUtils.isEmpty(json)) {
                        JSONObject response = new JSONObject(json);
                        int status = response.optInt("status", 0);
                        if (status == 1000) {
                            result = 1;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message msg = messageHandler.obtainMessage();
                if (result != 0) {
                    msg.what = codeThreadDeleted;
                    msg.arg1 = id;
                } else {
                    msg.what = codeToast;
                    msg.obj = activity.getString(R.string.delete_my_thread_failed);
                }
                messageHandler.sendMessage(msg);
            }

            ;
        }.start();
    }

    /**
     * position indexes items directly, with no header offset. view is the row's convertView taken
     * from the keyed tag, and codeRedrawVotes repaints just that row.
     */
    private void togglePraise(final int position, final View view) {
        new Thread() {
            public void run() {
                // The check and the set both run on the new thread, so a tap during a running
                // praise or tread request starts a thread that returns at once.
                if (requesting)
                    return;
                requesting = true;
                // The row is updated before the request is sent (optimistic update). The
                // codeRedrawVotes message redraws it at once, and the state is put back only if the
                // server does not answer with status 1000.
                final LifeFragment.PageState state = items.get(position);
                // 点赞时若已点踩，则自动取消点踩
                boolean isAdd = state.data.isLike == 0;
                // oldIsCai records whether the tread was on, because adding a like clears it and a
                // failed add must put it back. For example, likeCount 5 and unlikeCount 2 with
                // tread on become 6 and 1, and a failed request returns them to 5 and 2 with tread
                // on.
                int oldIsCai = state.data.isUnlike;
                if (isAdd) {
                    state.data.isLike = 1;
                    state.data.likeCount = state.data.likeCount + 1;
                    if (state.data.isUnlike == 1) {
                        state.data.isUnlike = 0;
                        state.data.unlikeCount = state.data.unlikeCount - 1;
                    }
                } else {
                    state.data.isLike = 0;
                    state.data.likeCount = state.data.likeCount - 1;
                }

                Message redrawMsg = messageHandler.obtainMessage();
                redrawMsg.obj = view;
                redrawMsg.what = codeRedrawVotes;
                redrawMsg.arg1 = position;
                messageHandler.sendMessage(redrawMsg);

                int result = 0;
                try {
                    // isAdd tells the server whether to add or remove the like, matching the local
                    // change above.
                    String json = LifeCommentService.getInstance().praisePost(activity, "" + state.data.id, isAdd);
                    CommonUtils.log("tester--->result:" + json);
                    if (!TextUtils.isEmpty(json)) {
                        JSONObject response = new JSONObject(json);
                        int status = response.optInt("status", 0);
                        if (status == 1000) {
                            result = 1;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // result stays 0 on an empty body, a status other than 1000 or any exception, and
                // each of these shows a failure toast and rolls the row back.
                if (result == 0) {
                    if (isAdd) {
                        Message msg = messageHandler.obtainMessage();
                        msg.what = codeToast;
                        msg.obj = activity.getString(R.string.praise_failed);
                        messageHandler.sendMessage(msg);
                        state.data.isLike = 0;
                        state.data.likeCount = state.data.likeCount - 1;
                        if (oldIsCai == 1) {
                            state.data.isUnlike = 1;
                            state.data.unlikeCount = state.data.unlikeCount + 1;
                        }
                    } else {
                        Message msg = messageHandler.obtainMessage();
                        msg.what = codeToast;
                        msg.obj = activity.getString(R.string.unpraise_failed);
                        messageHandler.sendMessage(msg);
                        state.data.isLike = 1;
                        state.data.likeCount = state.data.likeCount + 1;
                    }
                    Message undoRedrawMsg = messageHandler.obtainMessage();
                    undoRedrawMsg.obj = view;
                    undoRedrawMsg.what = codeRedrawVotes;
                    undoRedrawMsg.arg1 = position;
                    messageHandler.sendMessage(undoRedrawMsg);
                }
                // Cleared only after the result and any rollback, so the next tap sees the final
                // state of the row.
                requesting = false;
            }

            ;
        }.start();
    }

    /**
     * The dialog is created once and reused. The shared image is the cover URL sized to
     * AppConstants.screenWidth, or "" when there is no cover.
     */
    private void shareItem(LifeFragment.LifeItemData item) {
        if (shareDialog == null) {
            shareDialog = new ShareDialog(activity);
        }
        String imgUrl = "";
        if (!TextUtils.isEmpty(item.coverImageUrl)) {
            imgUrl = ImageCacheHelper.getInstance(activity).getThumbPath(item.coverImageUrl, AppConstants.screenWidth);
        }
        shareDialog.setShareInfo("", item.bodyText, imgUrl, item.shareUrl);
        shareDialog.prepareShow();
        shareDialog.show();
    }

    /**
     * The server status picks the toast. Statuses 1000, 1005 and 4010 each have their own text,
     * and anything else, including no body or an exception, gets jubao_failed.
     */
    private void reportThread(final int id) {
        new Thread() {
            public void run() {
                int result = 0;
                try {
                    String json = LifeCommentService.getInstance().reportPost(activity, "" + id, 6);
                    if (!TextUtils.isEmpty(json)) {
                        JSONObject response = new JSONObject(json);
                        // Unlike the other requests, the raw status is kept here so the switch can
                        // tell the cases apart; it stays 0 when the body is empty.
                        result = response.optInt("status", 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message msg = messageHandler.obtainMessage();
                msg.what = codeToast;
                switch (result) {
                    case 1000:
                        msg.obj = activity.getString(R.string.jubao_success);
                        break;
                    case 1005:
                        msg.obj = activity.getString(R.string.jubao_exist);
                        break;
                    case 4010:
                        msg.obj = activity.getString(R.string.jubao_thread_delete);
                        break;
                    default:
                        msg.obj = activity.getString(R.string.jubao_failed);
                        break;
                }
                messageHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Works like togglePraise for the tread state and shares the requesting flag with it. Adding a
     * tread clears an active like, and oldIsZan lets a failed add restore it: unlikeCount 0 and
     * likeCount 3 with like on become 1 and 2, and a failure returns them to 0 and 3 with like on.
     */
    private void toggleTread(final int position, final View view) {
        new Thread() {
            public void run() {
                if (requesting)
                    return;
                requesting = true;
                final LifeFragment.PageState state = items.get(position);
                boolean isAdd = state.data.isUnlike == 0;
                int oldIsZan = state.data.isLike;
                if (isAdd) {
                    state.data.isUnlike = 1;
                    state.data.unlikeCount = state.data.unlikeCount + 1;
                    if (state.data.isLike == 1) {
                        state.data.isLike = 0;
                        state.data.likeCount = state.data.likeCount - 1;
                    }
                } else {
                    state.data.isUnlike = 0;
                    state.data.unlikeCount = state.data.unlikeCount - 1;
                }
                Message redrawMsg = messageHandler.obtainMessage();
                redrawMsg.obj = view;
                redrawMsg.what = codeRedrawVotes;
                redrawMsg.arg1 = position;
                messageHandler.sendMessage(redrawMsg);

                int result = 0;
                try {
                    String json = LifeCommentService.getInstance().postTread(activity, "" + state.data.id, isAdd);
                    if (!TextUtils.isEmpty(json)) {
                        JSONObject response = new JSONObject(json);
                        int status = response.optInt("status", 0);
                        if (status == 1000) {
                            result = 1;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (result == 0) {
                    if (isAdd) {
                        Message msg = messageHandler.obtainMessage();
                        msg.what = codeToast;
                        msg.obj = activity.getString(R.string.tread_failed);
                        messageHandler.sendMessage(msg);
                        state.data.isUnlike = 0;
                        state.data.unlikeCount = state.data.unlikeCount - 1;
                        if (oldIsZan == 1) {
                            state.data.isLike = 1;
                            state.data.likeCount = state.data.likeCount + 1;
                        }
                    } else {
                        Message msg = messageHandler.obtainMessage();
                        msg.what = codeToast;
                        msg.obj = activity.getString(R.string.untread_failed);
                        messageHandler.sendMessage(msg);
                        state.data.isUnlike = 1;
                        state.data.unlikeCount = state.data.unlikeCount + 1;
                    }
                    Message undoRedrawMsg = messageHandler.obtainMessage();
                    undoRedrawMsg.obj = view;
                    undoRedrawMsg.what = codeRedrawVotes;
                    undoRedrawMsg.arg1 = position;
                    messageHandler.sendMessage(undoRedrawMsg);
                }
                requesting = false;
            }

            ;
        }.start();
    }

    /**
     * Looks up the widgets in rootView, wires the listeners, adds the headers and starts the first
     * load, so rootView must already be inflated. The first load uses isRefresh false, so a fresh
     * cache row can be shown without any request.
     */
    private void initViews() {
        listView = (ETListView) rootView.findViewById(R.id.listView1);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.ll_nodata);
        loadingView = (LoadingView) rootView.findViewById(R.id.loadingView1);
        backTopButton = (ImageView) rootView.findViewById(R.id.imageView_backTop);
        backTopButton.setOnClickListener(backTopListener);
        listView.setOnItemClickListener(itemClickListener);
        // Footer with a spinner. codeShowList adds it to the list only when more pages exist, and
        // its dialogView stays hidden until then.
        bottomLoading = new LoadingViewBottom(activity);
        bottomLoading.dialogView.setVisibility(View.GONE);
        // Shares backTopListener, whose v == backTopButton check means taps on the footer do
        // nothing.
        bottomLoading.setOnClickListener(backTopListener);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The work below runs only when scrolling stops, not on every onScroll call.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // lastVisibleItem counts headers and the footer while items.size() does not,
                    // so this fires once the visible range reaches about the last row. For
                    // example, with 20 rows and one header, firstVisible 15 and 6 visible give 21,
                    // which is at least 20, so page currentPage + 1 is requested with isRefresh
                    // true.
                    if (lastVisibleItem >= items.size() && currentPage < totalPages && !loading) {
                        loadData(currentPage + 1, true);
                    }
                    // The back-to-top button shows once more than five positions have scrolled off
                    // the top, and hides again otherwise.
                    if (firstVisibleItem > 5) {
                        backTopButton.setVisibility(View.VISIBLE);
                    } else {
                        backTopButton.setVisibility(View.GONE);
                    }
                    // When the list rests at the top, the banner header is asked to report its
                    // current ad.
                    if (firstVisibleItem == 0 && headerBanner != null) {
                        headerBanner.reportCurrentAd();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
                firstVisibleItem = firstVisible;
                lastVisibleItem = firstVisible + visibleCount;
            }
        });

        int currentVersion = android.os.Build.VERSION.SDK_INT;
        // Software layers are used only for API levels from HONEYCOMB up to, but not including,
        // JELLY_BEAN_MR2.
        if (currentVersion >= android.os.Build.VERSION_CODES.HONEYCOMB && currentVersion < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
            listView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        //顶部空view
        TextView topBlank = new TextView(activity);
        // This 1px header is always header 0. The codeBanner handler counts on it.
        topBlank.setHeight(1);
        listView.addHeaderView(topBlank);
        // banner 广告
        headerBanner = new LifeBannerHeader(activity, peacockManager);
        // The banner header is created for every list type, but codeBanner adds its view to the
        // list only when there are banner items.
        headerBanner.attachToList(viewPager, listView);
        // The first load is not a refresh, so it reads the cache row first and may skip the
        // network.
        loadData(1, false);
    }

    /**
     * The inflated layout holding the list and its overlays; callers place it in their own view
     * tree.
     */
    public View getRootView() {
        return rootView;
    }

    /**
     * Created on the first tap of a more button and reused for every row after that.
     */
    private ShareMenuPopup shareMenuPopup;
    /**
     * Reads the row position from the plain tag that getView set on moreButton. Deletion is
     * offered only when myPostFlag is 1, and the popup is anchored to the tapped button and given
     * the same position.
     */
    private View.OnClickListener moreActionCallback = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                int position = Integer.valueOf(view.getTag().toString());
                final LifeFragment.PageState item = items.get(position);
                if (shareMenuPopup == null) {
                    shareMenuPopup = new ShareMenuPopup(activity, moreActionCallbackListener);
                }
                shareMenuPopup.updateVisibility(item.data.myPostFlag == 1);
                shareMenuPopup.show(view, position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ;
    };

    /**
     * position is the value passed to show. Action 0 shares, 1 asks for confirmation and then
     * deletes, and 2 reports; the size check guards against a list that shrank while the popup was
     * open.
     */
    private ShareMenuPopup.ItemSelectListener moreActionCallbackListener = new ShareMenuPopup.ItemSelectListener() {
        @Override
        public void onItemSelected(final int position, int action) {
            if (position >= items.size())
                return;
            switch (action) {
                case 1:
                    ConfirmDialog dialog = new ConfirmDialog(activity);
                    dialog.setMessage(R.string.delete_my_thread_notice);
                    dialog.setPositiveButton(R.string.btn_delete, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // items is read again when the button is pressed, so the position from
                            // the popup must still point at the same row.
                            LifeFragment.PageState item = items.get(position);
                            deleteThread(item.data.id);
                        }
                    });
                    dialog.setNegativeButton(R.string.btn_cancel, null);
                    dialog.show();
                    break;
                case 2:
                    LifeFragment.PageState item = items.get(position);
                    reportThread(item.data.id);
                    break;
                case 0:
                    LifeFragment.PageState sharedItem = items.get(position);
                    shareItem(sharedItem.data);
                    break;
            }
        }
    };
    /**
     * Ignores rapid repeat clicks and then opens the detail screen for post rows. List positions
     * include the header views, so they are shifted before items is indexed.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (ClickGuard.isFastClick()) {
                return;
            }

            // There are 1 or 2 headers, depending on the banner. For example, with the banner
            // shown, list position 5 maps to items index 3.
            LifeFragment.PageState item = items.get(position - listView.getHeaderViewsCount());
            //gdt for feed
            if (item.data != null && !item.data.type.equals("GUANGDIANTONG")) {
                Intent intent = new Intent(activity, LifeDetailsActivity.class);
                intent.putExtra("tid", "" + item.data.id);
                intent.putExtra("objstring", item.data.toJson());
                activity.startActivity(intent);
                //cpc for feed
                reportAdUgc(item.data.id, 1, item.data.callbackData);
            }
        }
    };
    /**
     * Jumps to the very top, headers included, and hides the button at once instead of waiting for
     * the next scroll stop.
     */
    private View.OnClickListener backTopListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backTopButton) {
                listView.setSelectionFromTop(0, 0);
                backTopButton.setVisibility(View.GONE);
            }
        }
    };
    /**
     * When offline, a toast is shown and nothing changes. The plain tag holds the position and the
     * tag keyed by the view's own id holds the row view, both set in getView; a missing or
     * non-numeric tag is caught and ignored.
     */
    private View.OnClickListener praiseClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!HttpManager.isNetworkConnected(activity)) {
                CommonUtils.showToast(activity, R.string.checknet);
                return;
            }

            try {
                int position = Integer.valueOf(v.getTag().toString());
                final View view = (View) v.getTag(v.getId());
                togglePraise(position, view);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    private View.OnClickListener treadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!HttpManager.isNetworkConnected(activity)) {
                CommonUtils.showToast(activity, R.string.checknet);
                return;
            }
            try {
                int position = Integer.valueOf(v.getTag().toString());
                final View view = (View) v.getTag(v.getId());
                toggleTread(position, view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Opens the same detail screen as a row click, with showSoftKeyboard also passed as true. The
     * position from the tag needs no header offset.
     */
    private View.OnClickListener commentClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                int position = Integer.valueOf(v.getTag().toString());
                final LifeFragment.PageState item = items.get(position);
                Intent intent = new Intent(activity, LifeDetailsActivity.class);
                intent.putExtra("tid", "" + item.data.id);
                intent.putExtra("objstring", item.data.toJson());
                intent.putExtra("showSoftKeyboard", true);
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Type 0 sends one report with code 0. getView calls it each time a post row is bound, so a
     * row scrolled back into view is reported again. Any other type sends code 1 and, only with a
     * network connection, also code 2; every report uses the same fixed tag string and the row's
     * callbackData.
     */
    protected void reportAdUgc(int id, int type, String callbackData) {
        if (type == 0) {
            peacockManager.addAdUGCZhwnl(activity, id, 0, "zhwnl_lizhi", callbackData);
        } else {
            peacockManager.addAdUGCZhwnl(activity, id, 1, "zhwnl_lizhi", callbackData);
            if (!HttpManager.isNetworkConnected(activity)) {
                return;
            }
            peacockManager.addAdUGCZhwnl(activity, id, 2, "zhwnl_lizhi", callbackData);
        }
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Main-thread side of the worker threads. codeShowList replaces the list, codeAppendPage
     * appends a page, and codeFirstPageFailed handles an empty or failed first page. codeRedrawAll
     * redraws everything, codeToast toasts msg.obj, and codeBanner applies banner JSON.
     * codeThreadDeleted handles a deleted post, and codeRedrawVotes redraws one row's vote widgets.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case codeShowList:
                    try {
                        ArrayList<LifeFragment.PageState> list = (ArrayList<LifeFragment.PageState>) msg.obj;
                        // The whole list is replaced, so a fresh page 1 from the network
                        // overwrites the rows first shown from the cache.
                        items.clear();
                        items.addAll(list);
                        // The adapter is created on the first list or first failure message and
                        // reused after that.
                        if (adapter == null) {
                            adapter = new FeedAdapter();
                            listView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        // onIndexChanged receives listType after every first-page outcome, success
                        // or failure.
                        if (indexListener != null) {
                            indexListener.onIndexChanged(listType);
                        }
                        // The footer is added at most once; later codeShowList calls only switch
                        // its spinner on or off.
                        if (currentPage < totalPages && listView.getFooterViewsCount() < 1) {
                            listView.addFooterView(bottomLoading);
                        }
                        bottomLoading.dialogView.setVisibility(currentPage < totalPages ? View.VISIBLE : View.GONE);
                        loadingView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case codeAppendPage:
                    try {
                        ArrayList<LifeFragment.PageState> list = (ArrayList<LifeFragment.PageState>) msg.obj;
                        // An empty later page adds nothing but still updates the spinner from
                        // currentPage and totalPages.
                        items.addAll(list);
                        adapter.notifyDataSetChanged();
                        bottomLoading.dialogView.setVisibility(currentPage < totalPages ? View.VISIBLE : View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case codeFirstPageFailed:
                    int result = msg.arg1;
                    // Status 1000 with no rows means the server answered with an empty list. Only
                    // other statuses, including 0 for no body or an exception, show the network
                    // toast.
                    if (result != 1000) {
                        CommonUtils.showToast(activity, "加载失败，请检查网络后重试");
                    }
                    if (indexListener != null) {
                        indexListener.onIndexChanged(listType);
                    }
                    if (adapter == null) {
                        adapter = new FeedAdapter();
                        listView.setAdapter(adapter);
                    }
                    loadingView.setVisibility(View.GONE);
                    // The empty view shows only when there are no rows, so rows already shown from
                    // the cache stay visible after a failed fetch.
                    if (items.size() == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case codeRedrawAll:
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    break;
                case codeToast:
                    try {
                        String toast = (String) msg.obj;
                        CommonUtils.showToast(activity, toast);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case codeBanner:
                    //广点通数据
                    try {
                        String bannerJson = (String) msg.obj;
                        headerBanner.loadFromJson(bannerJson);
                        if (headerBanner.hasItems()) {
                            // Header 0 is the blank view, so fewer than two headers means the
                            // banner is not attached yet; this check keeps it from being added
                            // twice.
                            if (listView.getHeaderViewsCount() < 2) {
                                listView.addHeaderView(headerBanner.getHeaderView());
                            }
                        } else if (listView.getHeaderViewsCount() > 1) {
                            listView.removeHeaderView(headerBanner.getHeaderView());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case codeThreadDeleted:
                    // Action 2 is the delete case that onEvent handles, so this view removes the
                    // row through its own subscription. The RefreshEvent then reloads page 1
                    // through onEventMainThread.
                    ThreadEvent e = new ThreadEvent();
                    e.action = 2;
                    e.threadId = msg.arg1;
                    CommonUtils.showToast(activity, R.string.delete_my_thread_success);
                    EventBus.getDefault().post(e);
                    EventBus.getDefault().post(new RefreshEvent());
                    break;
                case codeRedrawVotes:
                    // Only the row view passed in msg.obj is updated, which avoids a full
                    // notifyDataSetChanged. An ad row has null data, so it falls back to a full
                    // redraw.
                    final LifeFragment.LifeItemData item = items.get(msg.arg1).data;
                    final View rowView = (View) msg.obj;
                    if (item == null) {
                        messageHandler.sendEmptyMessage(codeRedrawAll);
                        return;
                    }
                    try {
                        TextView zanView = (TextView) rowView.findViewById(R.id.tv_zan);
                        TextView caiView = (TextView) rowView.findViewById(R.id.tv_cai);
                        ETIconTextView zanIcon = (ETIconTextView) rowView.findViewById(R.id.ettv_zan);
                        ETIconTextView caiIcon = (ETIconTextView) rowView.findViewById(R.id.ettv_cai);
                        // A count below 1 shows the zan or cai label instead of a number. Inactive
                        // states use translucent black with alpha 68 and active ones
                        // AppConstants.colorTeal, the same as getView.
                        zanView.setText(item.likeCount < 1 ? zanText : CommonUtils.formatCount(item.likeCount));
                        caiView.setText(item.unlikeCount < 1 ? caiText : CommonUtils.formatCount(item.unlikeCount));
                        zanIcon.setTextColor(item.isLike == 0 ? Color.argb(68, 0, 0, 0) : AppConstants.colorTeal);
                        caiIcon.setTextColor(item.isUnlike == 0 ? Color.argb(68, 0, 0, 0) : AppConstants.colorTeal);
                        zanIcon.setText(item.isLike == 0 ? "\ue609" : "\ue611");
                        caiIcon.setText(item.isUnlike == 0 ? "\ue608" : "\ue610");
                        zanView.setTextColor(item.isLike == 0 ? Color.argb(68, 0, 0, 0) : AppConstants.colorTeal);
                        caiView.setTextColor(item.isUnlike == 0 ? Color.argb(68, 0, 0, 0) : AppConstants.colorTeal);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        // If the row view lacks these widgets, a full redraw is done instead.
                        messageHandler.sendEmptyMessage(codeRedrawAll);
                    }
                    break;
            }
        }

        ;
    };

    /**
     * Reloads page 1 from the network without reading the cache, and for list type 0 also fetches
     * the banner over the network.
     */
    public void refresh() {
        loadData(1, true);
    }

    public void onStop() {
        if (headerBanner != null) {
            headerBanner.stopBanner();
        }
    }

    public void onPause() {
        if (headerBanner != null) {
            headerBanner.startBanner();
        }

        if (peacockManager != null) {
            peacockManager.onPause();
        }
    }

    /**
     * Reverses the EventBus register call made in the constructor.
     */
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Action 1 copies vote and comment counts onto the first row with a matching id, and action 2
     * removes that row. Ids of 0 or less are ignored, and each case redraws through codeRedrawAll.
     */
    public void onEvent(ThreadEvent event) {
        if (event == null || event.threadId <= 0) {
            return;
        }
        switch (event.action) {
            case 1:
                // In EventBus 2, onEvent runs on the posting thread, so these changes to items can
                // happen off the main thread; the redraw itself always goes through
                // messageHandler.
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    LifeFragment.PageState item = items.get(i);
                    if (item.data != null && item.data.id == event.threadId) {
                        item.data.isLike = event.isLike;
                        item.data.isUnlike = event.isUnlike;
                        item.data.likeCount = event.likeCount;
                        item.data.unlikeCount = event.unlikeCount;
                        item.data.commentCount = event.commentCount;
                        messageHandler.sendEmptyMessage(codeRedrawAll);
                        return;
                    }
                }
                break;
            case 2: // 删除动作
                int sizeS = items.size();
                for (int i = 0; i < sizeS; i++) {
                    LifeFragment.PageState item = items.get(i);
                    if (item.data != null && item.data.id == event.threadId) {
                        // Only the first match is removed, and the loop stops right after, so the
                        // shifted indexes are never read.
                        items.remove(i);
                        messageHandler.sendEmptyMessage(codeRedrawAll);
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Posted after a post is published, deleted or commented on elsewhere: page 1 is fetched again
     * (the 10-minute cache would otherwise keep showing the old list).
     */
    public void onEventMainThread(RefreshEvent event) {
        refresh();
    }

    /**
     * Fetches one page on a new thread. Page 1 without isRefresh first tries the cache and the ad
     * manager's banner data. Page 1 with isRefresh goes straight to the network and fetches the
     * banner there, and later pages use only the network. Results reach the UI only as
     * codeShowList, codeAppendPage or codeFirstPageFailed messages.
     */
    private void loadData(final int page, final boolean isRefresh) {
        new Thread() {
            public void run() {
                loading = true;
                // needRefresh starts true. It is cleared only by a fresh, non-empty cache row, and
                // set again if that row parses to no rows.
                boolean needRefresh = true;
                try {
                    String json = "";
                    if (!isRefresh) {
                        if (page < 2) {
                            if (listType == 0) {
                                // Whatever banner JSON comes back is passed on, and codeBanner
                                // decides whether the header is shown.
                                String bannerJson = peacockManager.getCommonADJSONData(activity.getApplicationContext(),
                                        20, "wnl_top_banner");
                                Message msg = messageHandler.obtainMessage();
                                msg.what = codeBanner;
                                msg.obj = bannerJson;
                                messageHandler.sendMessage(msg);
                            }
                        }

                        // The cache row's columns 2 and 3 are read as the saved JSON and the save
                        // time in milliseconds.
                        Cursor c = CacheDatabase.getInstance(activity).queryHistory(
                                cacheKey);
                        if (c != null) {
                            if (c.moveToFirst()) {
                                json = c.getString(2);
                                if (!TextUtils.isEmpty(json)) {
                                    long time = c.getLong(3);
                                    // A row saved less than 600000 ms ago counts as fresh. Saved 4
                                    // minutes ago, 240000 < 600000, so no request is made. Saved
                                    // 12 minutes ago, the cached rows are still shown first and
                                    // then replaced by the network result.
                                    if (System.currentTimeMillis() - time < 600000L)
                                        needRefresh = false;
                                }
                            }
                            c.close();
                        }
                        if (!TextUtils.isEmpty(json)) {
                            ArrayList<LifeFragment.PageState> list = parseList(json);
                            // A cache row that parses to no rows, such as one saved from a
                            // non-1000 response, forces a network request.
                            if (list.size() > 0) {
                                Message msg = messageHandler.obtainMessage();
                                msg.what = codeShowList;
                                msg.obj = list;
                                messageHandler.sendMessage(msg);
                            } else {
                                needRefresh = true;
                            }
                        }
                    } else {
                        if (page < 2) {
                            if (listType == 0) {
                                // 刷新时 通过网络取广告数据
                                String bannerJson = peacockManager.getCommonADJSONDataNet(activity, 20);
                                Message msgBanner = messageHandler.obtainMessage();
                                msgBanner.what = codeBanner;
                                msgBanner.obj = bannerJson;
                                messageHandler.sendMessage(msgBanner);
                            }
                        }
                    }
                    if (needRefresh) {
                        // auth_token is this JSON of sync key, platform and session id, encoded by
                        // ByteEncoder. devid is the MD5 hex of the IMEI, MAC address and IMSI
                        // strings joined in that order.
                        JSONObject clientInfo = new JSONObject();
                        clientInfo.put("acctk", syncAccount.getSyncKey());
                        clientInfo.put("up", "ANDROID");
                        clientInfo.put("device", syncAccount.getSessionId());
                        String key = ByteEncoder.encode(clientInfo.toString().getBytes());
                        String device = CommonUtils.md5Hex((userSettings.getImei()
                                + userSettings.getMacAddress() + userSettings.getImsi()).getBytes());
                        JSONObject locationObj = userSettings.getLocationJson();
                        // A first page starts from timeline 0; later pages send the lastTimeline
                        // that parseList left from the previous page.
                        if (page < 2) {
                            lastTimeline = 0;
                        }
                        Hashtable<String, String> params = new Hashtable<>();
                        params.put("app_key", "YOUR_APP_KEY");
                        params.put("app_ts", "" + System.currentTimeMillis());
                        params.put("devid", device);
                        params.put("local_svc_version", versionName);
                        params.put("auth_token", key);
                        params.put("uid", syncAccount.getSyncId());
                        params.put("lat", locationObj.optString("lat", ""));
                        params.put("lon", locationObj.optString("lon", ""));
                        params.put("citykey", locationObj.optString("cityKey2", ""));
                        params.put("last_timeline", "" + lastTimeline);
                        params.put("page", "" + page);
                        params.put("channel", channel);
                        params.put("locale", CommonUtils.getLocale());
                        HttpManager.addCommonParams(ApplicationManager.appContext, params);
                        // listType picks the endpoint, and type 2 also sends forum_id. Any other
                        // value leaves json empty, which ends as codeFirstPageFailed with status 0
                        // on page 1.
                        if (listType == 0) {
                            json = HttpManager.getInstance().postParams(ApiUrls.hotUrl,
                                    params);
                        } else if (listType == 1) {
                            json = HttpManager.getInstance().postParams(ApiUrls.nearbyUrl,
                                    params);
                        } else if (listType == 2) {
                            params.put("forum_id", String.valueOf(forumId));
                            json = HttpManager.getInstance().postParams(ApiUrls.postGroupUrl, params);
                            CommonUtils.logInfo("result:" + json);
                        }
                        // Only a non-empty page 1 is cached, whatever its status. It replaces the
                        // row under cacheKey and is stamped with the current time.
                        if (page == 1 && !TextUtils.isEmpty(json)) {
                            CacheDatabase.getInstance(activity).saveHistory(cacheKey,
                                    json, System.currentTimeMillis());
                        }
                        ArrayList<LifeFragment.PageState> newItems;
                        int status = 0;
                        if (!TextUtils.isEmpty(json)) {
                            CommonUtils.logInfo("result：unEmpty");
                            // The status is read here because parseList does not return it, and
                            // codeFirstPageFailed needs it to choose whether to toast.
                            JSONObject response = new JSONObject(json);
                            status = response.optInt("status", 0);
                            newItems = parseList(json);
                        } else {
                            CommonUtils.logInfo("result：isEmpty");
                            newItems = new ArrayList<>();
                        }
                        CommonUtils.logInfo("data in net size：" + newItems.size());

                        // An empty first page goes to codeFirstPageFailed with the server status, or
                        // 0 when nothing came back. Later pages always go to codeAppendPage, even
                        // when empty.
                        if (page == 1) {
                            if (newItems.size() >= 1) {
                                Message msg = messageHandler.obtainMessage();
                                msg.what = codeShowList;
                                msg.obj = newItems;
                                messageHandler.sendMessage(msg);
                            } else {
                                Message msg = messageHandler.obtainMessage();
                                msg.what = codeFirstPageFailed;
                                msg.arg1 = status;
                                messageHandler.sendMessage(msg);
                            }
                        } else {
                            Message msg = messageHandler.obtainMessage();
                            msg.what = codeAppendPage;
                            msg.obj = newItems;
                            messageHandler.sendMessage(msg);
                        }

                    }
                } catch (Exception e) {
                    // A failure on page 1 always reaches the UI as codeFirstPageFailed with status
                    // 0. A failure on a later page sends nothing, so the list keeps its rows and
                    // the footer spinner as they were.
                    e.printStackTrace();
                    if (page == 1) {
                        Message msg = messageHandler.obtainMessage();
                        msg.what = codeFirstPageFailed;
                        msg.arg1 = 0;
                        messageHandler.sendMessage(msg);
                    }
                }
                // Cleared on every path, so scrolling can start a new page load after a failure.
                loading = false;
            }

            ;
        }.start();
    }

    /**
     * Draws items with two view types, so ListView recycles post cards only into post rows and ad
     * cards only into ad rows. holder is one field that each getView call reuses for the row being
     * bound.
     */
    private class FeedAdapter extends BaseAdapter {
        FeedViewHolder holder;

        @Override
        public int getCount() {
            // Counts rows only; ListView adds the header and footer positions around them.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the row; listeners read items directly
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // viewType is 0 for posts, 1 for ad cards.
            return items.get(position).viewType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions here exclude headers, so they index items directly and are the values
            // getView stores in the action tags.
            switch (getItemViewType(position)) {
                case 0:
                    // Listeners and the keyed row-view tags are set once per inflated card; on
                    // each bind only the plain position tags change.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(activity).inflate(R.layout.life_data_item_card_new, parent,
                                false);
                        holder = new FeedViewHolder();
                        holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.relativeLayout1);
                        holder.nickText = (TextView) convertView.findViewById(R.id.textView_nick);
                        holder.descText = (LifeUrlTextView) convertView.findViewById(R.id.textView_desc);
                        holder.timeText = (TextView) convertView.findViewById(R.id.textView_time);
                        holder.moreButton = (ImageView) convertView.findViewById(R.id.iv_more);
                        holder.picNumText = (TextView) convertView.findViewById(R.id.textView_picNum);
                        holder.avatarImage = (ETNetworkImageView) convertView.findViewById(R.id.imageView2);
                        holder.avatarImage.setDisplayMode(ETImageView.DisplayMode.CIRCLE);

                        holder.picLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout_pic);
                        holder.image1 = (ETNetworkImageView) convertView.findViewById(R.id.imageView_1);
                        holder.image2 = (ETNetworkImageView) convertView.findViewById(R.id.imageView_2);
                        holder.image3 = (ETNetworkImageView) convertView.findViewById(R.id.imageView_3);

                        holder.action1Layout = (LinearLayout) convertView.findViewById(R.id.linearLayout_action1);
                        holder.action2Layout = (LinearLayout) convertView.findViewById(R.id.linearLayout_action2);
                        holder.action3Layout = (LinearLayout) convertView.findViewById(R.id.linearLayout_action3);

                        holder.zanCountText = (TextView) convertView.findViewById(R.id.tv_zan);
                        holder.caiCountText = (TextView) convertView.findViewById(R.id.tv_cai);

                        holder.zanIcon = (ETIconTextView) convertView.findViewById(R.id.ettv_zan);
                        holder.caiIcon = (ETIconTextView) convertView.findViewById(R.id.ettv_cai);

                        holder.commentCountText = (TextView) convertView.findViewById(R.id.tv_pinglun);
                        holder.commentIcon = (ETIconTextView) convertView.findViewById(R.id.iv_pinglun);

                        // The keyed tag gives the praise and tread handlers the whole row view,
                        // which codeRedrawVotes searches for tv_zan, tv_cai and their icons.
                        holder.action1Layout.setTag(holder.action1Layout.getId(), convertView);
                        holder.action1Layout.setOnClickListener(praiseClickListener);
                        holder.action2Layout.setTag(holder.action2Layout.getId(), convertView);
                        holder.action2Layout.setOnClickListener(treadClickListener);
                        holder.action3Layout.setOnClickListener(commentClickListener);
                        holder.moreButton.setOnClickListener(moreActionCallback);

                        convertView.setTag(holder);
                    } else {
                        holder = (FeedViewHolder) convertView.getTag();
                    }
                    try {
                        LifeFragment.LifeItemData item = items.get(position).data;
                        if (!TextUtils.isEmpty(item.lastUserNick)) {
                            holder.nickText.setText(item.lastUserNick);
                            holder.avatarImage.loadImage(item.createTime, R.drawable.person_default);
                        } else {
                            holder.nickText.setText(item.nick);
                            holder.avatarImage.loadImage(item.avatarUrl, R.drawable.person_default);
                        }
                        if (TextUtils.isEmpty(item.bodyText)) {
                            holder.descText.setVisibility(View.GONE);
                        } else {
                            holder.descText.setVisibility(View.VISIBLE);
                            holder.descText.setText(item.textParts);
                        }
                        holder.timeText.setText(item.timeLabel);
                        int picCount = item.imageUrls.size();
                        // Rows without pictures allow six lines of body text, and rows with
                        // pictures allow three.
                        if (picCount < 1) {
                            holder.picLayout.setVisibility(View.GONE);
                            holder.descText.setMaxLines(6);

                        } else {
                            holder.descText.setMaxLines(3);
                            holder.picLayout.setVisibility(View.VISIBLE);
                            // picNumText is hidden first, so a recycled view that showed a count
                            // for a larger set does not keep it.
                            holder.picNumText.setVisibility(View.GONE);
                            holder.image1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            if (picCount == 1) {
                                holder.image2.setVisibility(View.GONE);
                                holder.image3.setVisibility(View.GONE);

                                int finalWidth;
                                int finalHeight;
                                // coverImageWidth and coverImageHeight come from the cover (see
                                // parseList). If either is 0 the fixed default box is used
                                // instead.
                                if (item.coverImageHeight != 0 && item.coverImageWidth != 0) {
                                    finalWidth = (item.coverImageWidth > maxPicSize) ? maxPicSize : item.coverImageWidth;
                                    finalHeight = (item.coverImageHeight > maxPicSize) ? maxPicSize : item.coverImageHeight;
                                    if (item.coverImageWidth > 0 && item.coverImageHeight > 0) {
                                        // Keeps the cover's aspect ratio inside the capped box.
                                        // With maxPicSize 756, an 800x600 cover starts at
                                        // 756x600; 600*756 is less than 800*600, so the height
                                        // becomes 756*600/800 = 567. A 400x1000 cover starts at
                                        // 400x756 and its width becomes 756*400/1000 = 302.
                                        if (item.coverImageHeight * finalWidth > item.coverImageWidth * finalHeight) {
                                            finalWidth = finalHeight * item.coverImageWidth / item.coverImageHeight;
                                        } else {
                                            finalHeight = finalWidth * item.coverImageHeight / item.coverImageWidth;
                                        }
                                    }
                                } else { //默认
                                    // The default box is singlePicWidth wide and maxPicSize tall,
                                    // for example 504 by 756 on the 1080px screen from the
                                    // constructor example.
                                    finalWidth = singlePicWidth;
                                    finalHeight = maxPicSize;
                                }

                                // New LayoutParams replace image1's, with a 4dp right margin. Two-
                                // and three-picture binds later resize this same object in place
                                // when the view is recycled.
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(finalWidth, finalHeight);
                                params.setMargins(0, 0, CommonUtils.dipToPx(activity, 4), 0);
                                holder.image1.setLayoutParams(params);
                                holder.image1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                holder.image1.loadImage(item.imageUrls.get(0), -1);
                            } else {
                                if (picCount == 2) {
                                    holder.image2.setVisibility(View.VISIBLE);
                                    holder.image3.setVisibility(View.GONE);

                                    // These branches change image1's and image2's existing params
                                    // in place, so sizes left by a one-picture bind are
                                    // overwritten here.
                                    RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) holder.image1.getLayoutParams();
                                    params1.width = twoPicSize;
                                    params1.height = twoPicSize;
                                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) holder.image2
                                            .getLayoutParams();
                                    params2.width = twoPicSize;
                                    params2.height = twoPicSize;

                                    holder.image1.loadImage(item.imageUrls.get(0), -1);
                                    holder.image2.loadImage(item.imageUrls.get(1), -1);
                                } else if (picCount >= 3) {
                                    holder.image2.setVisibility(View.VISIBLE);
                                    holder.image3.setVisibility(View.VISIBLE);

                                    RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) holder.image1.getLayoutParams();
                                    params1.width = threePicSize;
                                    params1.height = threePicSize;
                                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) holder.image2.getLayoutParams();
                                    params2.width = threePicSize;
                                    params2.height = threePicSize;
                                    RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) holder.image3.getLayoutParams();
                                    params3.width = threePicSize;
                                    params3.height = threePicSize;

                                    holder.image1.loadImage(item.imageUrls.get(0), -1);
                                    holder.image2.loadImage(item.imageUrls.get(1), -1);
                                    holder.image3.loadImage(item.imageUrls.get(2), -1);
                                }
                            }
                            // For example, 5 pictures show images 1 to 3 at threePicSize and the
                            // label 5.
                            if (picCount > 3) {
                                holder.picNumText.setText("" + picCount);
                                holder.picNumText.setVisibility(View.VISIBLE);
                            }
                        }
                        holder.zanCountText.setText(item.likeCount < 1 ? zanText : CommonUtils.formatCount(item.likeCount));
                        holder.caiCountText.setText(item.unlikeCount < 1 ? caiText : CommonUtils.formatCount(item.unlikeCount));
                        holder.zanIcon.setTextColor(item.isLike == 0 ? Color.argb(68, 0, 0, 0) : AppConstants.colorTeal);
                        holder.caiIcon.setTextColor(item.isUnlike == 0 ? Color.argb(68, 0, 0, 0) : AppConstants.colorTeal);
                        holder.zanIcon.setText(item.isLike == 0 ? "\ue609" : "\ue611");
                        holder.caiIcon.setText(item.isUnlike == 0 ? "\ue608" : "\ue610");
                        holder.zanCountText.setTextColor(item.isLike == 0 ? Color.argb(68, 0, 0, 0) : AppConstants.colorTeal);
                        holder.caiCountText.setTextColor(item.isUnlike == 0 ? Color.argb(68, 0, 0, 0) : AppConstants.colorTeal);
                        // With no comments the count text is a single space and the icon is
                        // hidden.
                        holder.commentCountText.setText(item.commentCount < 1 ? " " : CommonUtils.formatCount(item.commentCount) + "");
                        holder.commentIcon.setVisibility(item.commentCount < 1 ? View.GONE : View.VISIBLE);

                        // The plain tags carry the adapter position read by the click listeners.
                        // They are set on every bind because recycled views move between
                        // positions.
                        holder.action1Layout.setTag(position);
                        holder.action2Layout.setTag(position);
                        holder.moreButton.setTag(position);
                        holder.action3Layout.setTag(position);

                        //cpm for feed
                        reportAdUgc(item.id, 0, item.callbackData);

                    } catch (Exception e) {
                        // Binding errors are logged, and the view is returned as it stands.
                        e.printStackTrace();
                    }
                    return convertView;
                case 1:
                    LifeAdCard adCard;
                    if (convertView == null) {
                        // Ad rows keep their LifeAdCard in the view tag, so a recycled ad view is
                        // refilled through showAd with the row's ad id and callback data.
                        adCard = new LifeAdCard(activity, 1);
                        convertView = adCard.getView();
                        convertView.setTag(adCard);
                    } else {
                        adCard = (LifeAdCard) convertView.getTag();
                    }
                    final LifeFragment.PageState pageState = items.get(position);
                    adCard.showAd(pageState.adId, pageState.adCallbackData);
                    return convertView;

                // parseList only assigns view types 0 and 1, so rows built there never reach this
                // branch.
                default:
                    return convertView;
            }
        }

        /**
         * Views looked up once per inflated post card and kept in that card's tag.
         */
        class FeedViewHolder {
            LinearLayout contentLayout;
            RelativeLayout picLayout;
            LinearLayout action1Layout;
            LinearLayout action2Layout;
            LinearLayout action3Layout;

            TextView nickText;
            TextView timeText;
            TextView picNumText;

            ETIconTextView zanIcon;
            ETIconTextView caiIcon;
            TextView zanCountText;
            TextView caiCountText;
            TextView commentCountText;
            ETIconTextView commentIcon;

            LifeUrlTextView descText;

            ETNetworkImageView avatarImage;

            ETNetworkImageView image1;
            ETNetworkImageView image2;
            ETNetworkImageView image3;
            ImageView moreButton;
        }
    }
}
