/*
 * Displays one post and its paged comment list. loadThreadDetail, or a JSON string passed in the
 * intent, fills threadInfo through parseThreadDetail, and loadComments builds comment pages; both
 * run on worker threads and report back through handler messages. The handler runs on the main
 * thread and is the only place that changes the comments list or calls bindThreadData.
 * bindThreadData picks a rich-text WebView, an external-page WebView or a text-and-picture layout
 * by post type, then adds ads and reminder cards. Likes, dislikes, comment praise, posting,
 * reporting and deletion call LifeCommentService off the main thread and post results back, and
 * count changes collected in threadEvent go out on EventBus when the screen finishes.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.EcalendarTableNoteBook;
import cn.ralvitor.ecalendar.bean.NoteBookMediaBean;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.model.RefreshEvent;
import cn.ralvitor.ecalendar.model.ThreadEvent;
import cn.ralvitor.ecalendar.common.AdEventTracker;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.ItemPopupMenu;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.MenuPopup;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.EventLogger;
import cn.ralvitor.ecalendar.common.ByteEncoder;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.common.util.StringUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconTextView;
import cn.ralvitor.ecalendar.common.customviews.ETWebView;
import cn.ralvitor.ecalendar.common.customviews.KeyboardListenRelativeLayout;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.common.customviews.imageviewer.ImageViewer;
import cn.ralvitor.ecalendar.manager.CacheDatabase;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ImageCacheHelper;
import cn.ralvitor.ecalendar.push.PushHelper;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.sync.UserInfoPrefs;
import cn.ralvitor.ecalendar.tools.notebook.NoteBookGroupActivity;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.ecalendar.weather.WeatherLoader;
import cn.ralvitor.eloader.image.ETImageView;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 贴子详情
 */
public class LifeDetailsActivity extends EFragmentActivity {

    /**
     * Application context assigned in onCreate and captured by the worker threads for string
     * lookups, service calls and toasts.
     */
    private Context context;
    /**
     * Post id from the "tid" extra; onCreate turns a missing extra into an empty string, since the
     * Hashtable used for request parameters rejects null values.
     */
    private String threadId = null;// 帖子id
    /**
     * Detail JSON from the "objstring" extra; when it is non-empty, initViews parses it directly
     * and skips the detail request.
     */
    private String presetDetailJson = null;// 帖子详情信息，如果能直接得到就不需要请求网络了
    private boolean showKeyboardOnStart = false;// 打开页面就弹出键盘
    private boolean fromActionBar = false;

    /**
     * JavaScript run after a rich-text page finishes: it builds an anchor whose href is "webh:"
     * plus document.body.scrollHeight and clicks it after 100 ms, so the page height arrives in
     * shouldOverrideUrlLoading as a fake URL.
     */
    private String measureHeightScript = "javascript:var a=document.createElement('a');a.href='webh:'+document.body.scrollHeight;setTimeout(function() {var e = document.createEvent('MouseEvents');e.initEvent('click', true, true);a.dispatchEvent(e);}, 100);";
    /**
     * Last accepted height in pixels, or -1 when none is remembered; the webh: handler uses it to
     * decide whether to measure again, settle on a small height or let the view grow.
     */
    private int webHeight = -1;
    /**
     * Upper and lower bounds for the rich-text WebView, set in onCreate to 80% and two thirds of
     * the screen height; on a 1920 px tall screen they are 1536 and 1280.
     */
    private int webMaxHeight;
    private int webMinHeight;
    /**
     * Set by the scroll listener once the header has moved up by at least webMaxHeight; after that
     * the webh: handler stops resizing the WebView, and nothing in this class sets it back to
     * false.
     */
    private boolean webScrolledPastTop = false;

    /**
     * Mutable state of the shown post, filled by parseThreadDetail and changed by the like,
     * dislike, share and comment handlers from both worker threads and the main thread.
     */
    private ThreadInfo threadInfo = new ThreadInfo();
    /**
     * Comments currently in the list; the handler replaces it for page 1 and appends later pages,
     * and the adapter reads it by position.
     */
    private ArrayList<CommentItem> comments = new ArrayList<>();// 评论列表

    private SyncSettings userSession;
    /**
     * Shared formatter for post and comment times; callers lock on it because formatting runs on
     * worker threads and SimpleDateFormat is not thread-safe.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

    private String zanLabel;
    private String caiLabel;

    /**
     * Paging state from the last successful comment response ("page" and "total"); the scroll
     * listener requests currentPage + 1 while it is below totalPages.
     */
    private int currentPage;
    private int totalPages;
    /**
     * True while a comment request runs; it starts true, so no load-more can fire before the first
     * page has arrived.
     */
    private boolean commentLoading = true;

    //handler msgs
    private final int msgLoaded = 1;
    /**
     * Handler message codes; each worker thread reports through one of them and handleMessage
     * dispatches on msg.what.
     */
    private final int msgCommentPosted = 2;
    private final int msgCommentsLoaded = 3;
    private final int msgCommentsAppended = 4;
    private final int msgRefreshStats = 5;
    private final int msgToast = 6;
    private final int msgThreadDeleted = 7;
    private final int msgCommentDeleted = 8;
    private final int msgError = 9;
    private final int msgNotifyDataChanged = 10;
    /**
     * Request code passed by saveToNote to startActivityForResult and checked in onActivityResult.
     */
    private final int requestNoteBook = 100;
    /**
     * Posted to run measureHeightScript; senders remove any queued copy first so only one
     * measurement is pending.
     */
    private final int msgLoadWebHeight = 102;

    /**
     * Updated on every scroll; lastVisibleItem is the first visible position plus the visible
     * count and is compared with comments.size() to detect the bottom of the list.
     */
    private int firstVisibleItem = 0;
    private int lastVisibleItem = 0;
    /**
     * Picture sizes computed in onCreate from the screen width: maxImageSize bounds a single
     * picture, halfImageSize is the side of each of two pictures, and singleImageWidth is used for
     * a single picture without a cover size.
     */
    int maxImageSize;
    int halfImageSize;
    int singleImageWidth;

    private String[] commentHints;
    private String[] shareTips;
    private String[] menuItems;
    /**
     * Built on the first tap of the more button and reused afterwards, so its items reflect
     * threadInfo as it was at that moment.
     */
    private MenuPopup actionMenu;
    private ETWebView detailWebView;
    private String pushSource;
    private ShareDialog shareDialog;

    //views
    private PullToRefreshRelativeLayout pullRefreshLayout;
    private Button backButton;
    private ImageView moreButton;
    private View keyboardMaskView;
    private RelativeLayout rootLayout;
    private TextView titleText;
    private ListView listView;
    private TextView footerView;
    private LoadingView loadingView;
    private LoadingViewBottom bottomLoadingView;
    private ImageView backTopButton;
    private EditText commentEditText;
    private TextView commentButton;
    private TextView replyButton;
    /**
     * Comment id the next reply targets; empty means a top-level comment. A row tap sets it, and
     * the comment button or a delete key on an empty field clears it.
     */
    private String replyToId = "";

    //head comps
    private TextView nickText;
    private TextView cityText;
    private LifeUrlTextView descText;
    private TextView timeText;
    private ETNetworkImageView avatarImage;
    private LinearLayout pictureLayout;
    private LinearLayout webViewLayout;
    private View headerView;
    private LinearLayout shareLayout;
    private LinearLayout action1Layout;
    private LinearLayout action2Layout;
    private TextView zanText;
    private TextView caiText;
    private ETIconTextView caiIcon;
    private ETIconTextView zanIcon;
    private TextView shareCountText;
    private TextView shareTipText;
    private ImageView wxIcon;
    private ImageView wxMomentIcon;
    private ImageView weiboIcon;
    private ImageView copyLinkIcon;
    private ImageView moreIcon;

    private TextView commentCountText;
    private TextView commentsLabel;
    private LinearLayout titleLayout;
    private KeyboardListenRelativeLayout keyboardLayout;
    /**
     * Ad card in the header; set to null when ads are off or the user closes the ad, which also
     * stops the refresh triggered from adapter position 7.
     */
    private LifeAdHeaderCard threadAdLoader;
    private LinearLayout gdtLayout;
    private LinearLayout remindLayout;
    private CommentAdapter commentAdapter;

    /**
     * Change record for other screens: action 1 after any stats refresh, action 2 after deleting
     * the post; onBeforeFinish posts it only when action is non-zero and the id is positive.
     */
    private ThreadEvent threadEvent = new ThreadEvent();

    /**
     * Wires views and listeners, adds the header and footer to the list, then starts loading from
     * either the preset JSON or the network. Relies on commentHints, shareTips, the picture sizes
     * and userSession being set by onCreate first.
     */
    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.ll_root);
        backButton = (Button) findViewById(R.id.button1);
        backButton.setOnClickListener(mainClickListener);
        moreButton = (ImageView) findViewById(R.id.btn_more);
        moreButton.setOnClickListener(mainClickListener);
        keyboardMaskView = findViewById(R.id.v_forkeyboard);
        keyboardMaskView.setOnClickListener(mainClickListener);
        shareCountText = (TextView) findViewById(R.id.tv_share);

        titleText = (TextView) findViewById(R.id.textView1);
        pullRefreshLayout = (PullToRefreshRelativeLayout) findViewById(R.id.pull_to_refresh_layout);
        listView = (ListView) findViewById(R.id.listView1);
        pullRefreshLayout.setListView(listView);
        // Pull-to-refresh reloads both the detail and the first comment page; the handler
        // collapses the refresh header when the detail message arrives.
        pullRefreshLayout.setOnRefreshListener(new PullToRefreshRelativeLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                loadThreadDetail(threadId);
                loadComments(LifeDetailsActivity.this, threadId, 1);
            }

            @Override
            public void onRefreshCancelled() {
            }
        });
        commentButton = (TextView) findViewById(R.id.tv_comment);
        commentButton.setOnClickListener(mainClickListener);
        keyboardLayout = (KeyboardListenRelativeLayout) findViewById(R.id.rl_comment_input);
        keyboardLayout.setFocusable(true);
        keyboardLayout.setOnKeyboardStateChangedListener(new KeyboardListenRelativeLayout.KeyboardStateListener() {
            @Override
            public void onKeyboardStateChanged(int state) {
                // Only state -2 is handled: it drops focus and hides the mask, and it hides the
                // input bar unless the post is a feedback post, where the bar stays visible.
                switch (state) {
                    case -2:
                        commentEditText.clearFocus();

                        if (threadInfo.isFeedback == 0) {
                            keyboardLayout.setVisibility(View.GONE);
                            setViewSelector(commentButton);
                        }

                        keyboardMaskView.setVisibility(View.GONE);
                        break;
                }
            }
        });
        backTopButton = (ImageView) findViewById(R.id.imageView_backTop);
        backTopButton.setOnClickListener(mainClickListener);
        loadingView = (LoadingView) findViewById(R.id.loadingView1);
        replyButton = (TextView) findViewById(R.id.button_reply);
        replyButton.setOnClickListener(mainClickListener);
        commentEditText = (EditText) findViewById(R.id.editText1);
        // Random placeholder hint; Random.nextInt needs a positive bound, so the hint array must
        // not be empty.
        commentEditText.setHint(commentHints[new Random().nextInt(commentHints.length)]);

        //初始化头部view
        headerView = getLayoutInflater().inflate(R.layout.life_details_activity_headview, null);
        nickText = (TextView) headerView.findViewById(R.id.textView_nick);
        cityText = (TextView) headerView.findViewById(R.id.textView_city);
        descText = (LifeUrlTextView) headerView.findViewById(R.id.textView_desc);
        timeText = (TextView) headerView.findViewById(R.id.textView_time);

        avatarImage = (ETNetworkImageView) headerView.findViewById(R.id.imageView2);
        avatarImage.setDisplayMode(ETImageView.DisplayMode.CIRCLE);
        pictureLayout = (LinearLayout) headerView.findViewById(R.id.linearLayout_picture);
        webViewLayout = (LinearLayout) headerView.findViewById(R.id.linearLayout_webview);

        shareTipText = (TextView) headerView.findViewById(R.id.tv_share_tip);
        shareTipText.setText(shareTips[new Random().nextInt(shareTips.length)]);

        wxIcon = (ImageView) headerView.findViewById(R.id.iv_wxpy);
        wxMomentIcon = (ImageView) headerView.findViewById(R.id.iv_wxpyq);
        weiboIcon = (ImageView) headerView.findViewById(R.id.iv_weibo);
        copyLinkIcon = (ImageView) headerView.findViewById(R.id.iv_cplnk);
        moreIcon = (ImageView) headerView.findViewById(R.id.iv_more);

        wxIcon.setOnClickListener(shareClickListener);
        wxMomentIcon.setOnClickListener(shareClickListener);
        weiboIcon.setOnClickListener(shareClickListener);
        copyLinkIcon.setOnClickListener(shareClickListener);
        moreIcon.setOnClickListener(shareClickListener);

        commentCountText = (TextView) headerView.findViewById(R.id.tv_num);
        commentsLabel = (TextView) headerView.findViewById(R.id.tv_comments);
        titleLayout = (LinearLayout) headerView.findViewById(R.id.linearLayout_title);

        action1Layout = (LinearLayout) findViewById(R.id.linearLayout_action1);
        action2Layout = (LinearLayout) findViewById(R.id.linearLayout_action2);
        zanText = (TextView) findViewById(R.id.tv_zan);
        caiText = (TextView) findViewById(R.id.tv_cai);
        caiIcon = (ETIconTextView) findViewById(R.id.ettv_cai);
        zanIcon = (ETIconTextView) findViewById(R.id.ettv_zan);
        action1Layout.setOnClickListener(mainClickListener);
        action2Layout.setOnClickListener(mainClickListener);

        gdtLayout = (LinearLayout) headerView.findViewById(R.id.linearLayout_gdt);
        remindLayout = (LinearLayout) headerView.findViewById(R.id.linearLayout_remind_me);
        shareLayout = (LinearLayout) findViewById(R.id.ll_share);
        shareLayout.setOnClickListener(mainClickListener);

        // Kept invisible until bindThreadData shows it, so empty header fields are not displayed
        // while loading.
        headerView.setVisibility(View.INVISIBLE);

        //初始化ListView底部添加的View
        bottomLoadingView = new LoadingViewBottom(context);
        bottomLoadingView.setBackground(R.drawable.blank);
        // The header is added before the adapter is set; footerView is added here first, so the
        // later bottomLoadingView becomes the second footer that msgCommentsLoaded counts.
        listView.addHeaderView(headerView);
        footerView = new TextView(this);
        footerView.setHeight(CommonUtils.dipToPx(this, 30.0F));
        listView.addFooterView(footerView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                // When scrolling stops, loads the next page if the bottom is reached, more pages
                // exist and no load is running; e.g. with 20 comments, first visible 15 and 6
                // visible gives 21 >= 20. Also shows the back-to-top button once past the fifth
                // row.
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

                    // Load more when the last item is visible and there is more
                    if (lastVisibleItem >= comments.size() && currentPage < totalPages && !commentLoading) {
                        loadComments(context, threadId, currentPage + 1);
                    }

                    if (firstVisibleItem > 5) {
                        backTopButton.setVisibility(View.VISIBLE);
                    } else {
                        backTopButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
                firstVisibleItem = firstVisible;
                lastVisibleItem = firstVisible + visibleCount;

                if (headerView != null) {
                    // Marks the WebView as scrolled past once the header top is at least
                    // webMaxHeight above the top of the list.
                    if (Math.abs(headerView.getTop()) >= webMaxHeight) {
                        webScrolledPastTop = true;
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Converts the list position to a comment index by subtracting header rows; taps
                // on the header or footers fall outside the range and are ignored.
                position = position - listView.getHeaderViewsCount();
                if (position >= 0 && position < comments.size()){
                    CommentItem item = comments.get(position);
                    replyToId = "" + item.id;
                    commentEditText.setHint("回复" + item.nick);
                    keyboardLayout.setVisibility(View.VISIBLE);
                    showCommentInput();
                }
            }
        });

        commentEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Delete on an already empty field cancels the reply target and restores a random
                // hint; returning false lets the EditText still handle the key.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN){
                    if (TextUtils.isEmpty(commentEditText.getText().toString())){
                        replyToId = "";
                        commentEditText.setHint(commentHints[new Random().nextInt(commentHints.length)]);
                    }
                }
                return false;
            }
        });

        commentAdapter = new CommentAdapter();
        listView.setAdapter(commentAdapter);

        //如果已经存在内容，不需要重新加载
        if (!TextUtils.isEmpty(presetDetailJson)) { // 有传详情过来
            // Preset JSON is parsed on the main thread, then msgLoaded binds it and, because
            // firstLoad is still true, loads the first comment page.
            parseThreadDetail(presetDetailJson);
            Message msg = handler.obtainMessage();
            msg.what = msgLoaded;
            handler.sendMessage(msg);
        } else {
            // Network path; for feedback launches, comments load immediately here, since onCreate
            // cleared firstLoad and the handler will not start them.
            loadThreadDetail(threadId);

            if (isFeedback) {
                loadComments(LifeDetailsActivity.this, threadId, 1);
            }
        }

        // Opens the input bar and keyboard right away; selection 2 scrolls the list past the
        // header toward the comments.
        if (showKeyboardOnStart) {
            keyboardLayout.setVisibility(View.VISIBLE);
            listView.setSelection(2);
            showCommentInput();
        }
    }

    // 获取帖子详情
    private void loadThreadDetail(final String threadId) {
        // Fetches the post detail on a new thread. statusCode stays 0 on any exception, so only a
        // 4010 response leads to msgError; everything else, failures included, sends msgLoaded and
        // binds whatever threadInfo holds.
        new Thread() {
            @Override
            public void run() {
                int statusCode = 0;

                try {
                    // Session values are packed into JSON and passed through ByteEncoder to form
                    // auth_token; devid is CommonUtils.md5Hex over the concatenated device
                    // identifiers.
                    JSONObject json = new JSONObject();
                    json.put("acctk", userSession.getSyncKey());
                    json.put("up", "ANDROID");
                    json.put("device", userSession.getSessionId());

                    String authToken = ByteEncoder.encode(json.toString().getBytes());
                    String deviceToken = CommonUtils.md5Hex((userSettings.getImei() + userSettings.getMacAddress() + userSettings.getImsi()).getBytes());
                    String localSvcVersion = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

                    Hashtable<String, String> params = new Hashtable<String, String>();
                    // Request table; HttpManager.addCommonParams adds shared fields before
                    // posting. Because Hashtable rejects null values, a null session or post id
                    // throws and ends in the catch.
                    params.put("app_key", "92408001");
                    params.put("app_ts", "" + System.currentTimeMillis());
                    params.put("devid", deviceToken);
                    params.put("local_svc_version", localSvcVersion);
                    params.put("auth_token", authToken);
                    params.put("uid", userSession.getSyncId());
                    params.put("post_id", threadId);
                    params.put("locale", "zh_CN");
                    HttpManager.addCommonParams(ApplicationManager.appContext, params);

                    String result = HttpManager.getInstance().postParams(ApiUrls.postDetailUrl, params);
                    JSONObject root = new JSONObject(result);
                    // Status 1000 is the only one whose data object is parsed into threadInfo.
                    statusCode = root.optInt("status", 0);
                    CommonUtils.log("details desc=" + root.optString("desc"));

                    if (statusCode == 1000) {
                        JSONObject data = root.optJSONObject("data");
                        parseThreadDetail(data.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Message msg;
                // 4010 routes to msgError, which toasts, closes the screen and then continues into
                // the msgLoaded work.
                if (statusCode == 4010) {
                    msg = handler.obtainMessage();
                    msg.what = msgError;
                } else {
                    msg = handler.obtainMessage();
                    msg.what = msgLoaded;
                }

                handler.sendMessage(msg);
            }
        }.start();
    }

    // 解析帖子详情
    private void parseThreadDetail(String json) {
        // Copies fields from the detail JSON into threadInfo, with defaults for missing keys. An
        // exception stops the copy midway, leaving earlier fields updated and later ones
        // unchanged.
        try {
            JSONObject root = new JSONObject(json);
            threadInfo.type = root.optString("type", "");
            threadInfo.id = root.optInt("id", 0);
            threadInfo.content = root.optString("content", "");
            threadInfo.shareLink = root.optString("share_link", "");
            threadInfo.goOutLink = root.optString("go_out", "");
            threadInfo.city = root.optString("city", "");
            threadInfo.isFeedback = root.optInt("is_feedback", 0);

            // attachment_address is itself a JSON string whose "img" array lists picture URLs;
            // images keeps its previous value when the array is missing or empty.
            String attachment = root.optString("attachment_address", "");
            if (!TextUtils.isEmpty(attachment)) {
                JSONArray images = new JSONObject(attachment).optJSONArray("img");
                if (images != null && images.length() > 0) {
                    int length = images.length();
                    threadInfo.images = new String[length];
                    for (int i = 0; i < length; i++) {
                        threadInfo.images[i] = images.getString(i);
                        CommonUtils.log(threadInfo.images[i]);
                    }
                }
            }

            // create_time is in milliseconds; a missing value gives 0, which formats as the epoch
            // in the device time zone.
            synchronized (dateFormat) {
                threadInfo.createTime = dateFormat.format(new Date(root.optLong("create_time", 0L)));
            }

            JSONObject user = root.optJSONObject("user");
            if (user != null) {
                threadInfo.authorUid = user.optString("uid", "");
                threadInfo.authorAvatar = user.optString("avatar", "");
                threadInfo.authorNick = user.optString("nick", "");
                threadInfo.lastUserNick = user.optString("last_user_nick", "");
                threadInfo.lastUserAvatar = user.optString("last_user_avatar", "");
            }

            JSONObject cover = root.optJSONObject("cover");
            if (cover != null) {
                threadInfo.coverUrl = cover.optString("url", "");
                threadInfo.coverWidth = cover.optInt("width", 0);
                threadInfo.coverHeight = cover.optInt("height", 0);
            }

            threadInfo.isLiked = root.optInt("is_like", 0);
            threadInfo.isUnliked = root.optInt("is_unlike", 0);

            JSONObject stats = root.optJSONObject("stats");
            if (stats != null) {
                threadInfo.likeCount = stats.optInt("like", 0);
                threadInfo.unlikeCount = stats.optInt("unlike", 0);
                threadInfo.shareCount = stats.optInt("share", 0);
                threadInfo.commentCount = stats.optInt("comments", 0);
            }

            threadInfo.isMyPost = root.optInt("is_my_post", 0);
            threadInfo.gdtDisplay = root.optInt("gdt_display", 0);
            threadInfo.extUrl = root.optString("ext_url", "");
            threadInfo.alertsArray = root.optString("alerts_array", "");

            String text;
            // Share text is the summary for RTEXT posts and the raw content otherwise;
            // shareContent gets the same value.
            if (threadInfo.type.equals("RTEXT")) {
                threadInfo.summary = root.optString("summary", "");
                text = threadInfo.summary;
            } else {
                text = root.optString("content", "");
            }
            shareTitle = text;
            shareContent = shareTitle;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取帖子的评论
    private void loadComments(final Context context, final String threadId, final int page) {
        // Fetches one comment page on a new thread with order_type 1 and posts it as
        // msgCommentsLoaded when currentPage is below 2, otherwise as msgCommentsAppended. On
        // failure the page list is empty and currentPage keeps its previous value, so the message
        // kind follows the last successful page.
        new Thread() {
            @Override
            public void run() {
                ArrayList<CommentItem> pageComments = new ArrayList<>();

                try {
                    // Blocks the scroll listener's load-more until this thread has sent its
                    // result.
                    commentLoading = true;

                    JSONObject json = new JSONObject();
                    json.put("acctk", userSession.getSyncKey());
                    json.put("up", "ANDROID");
                    json.put("device", userSession.getSessionId());

                    String authToken = ByteEncoder.encode(json.toString().getBytes());
                    String deviceToken = CommonUtils.md5Hex((userSettings.getImei() + userSettings.getMacAddress() + userSettings.getImsi()).getBytes());
                    String localSvcVersion = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

                    Hashtable<String, String> params = new Hashtable<>();
                    params.put("app_key", "92408001");
                    params.put("app_ts", "" + System.currentTimeMillis());
                    params.put("auth_token", authToken);
                    params.put("uid", userSession.getSyncId());
                    params.put("devid", deviceToken);
                    params.put("local_svc_version", localSvcVersion);
                    params.put("post_id", threadId);
                    params.put("order_type", "1");
                    params.put("page", page + "");
                    params.put("locale", "zh_CN");
                    HttpManager.addCommonParams(ApplicationManager.appContext, params);

                    String result = HttpManager.getInstance().postParams(ApiUrls.commentListUrl, params);
                    JSONObject response = new JSONObject(result);

                    if (response.optInt("status") == 1000) {
                        // Both values come from the response; a missing "page" or "total" counts
                        // as 1, which is treated as the last page.
                        currentPage = response.optInt("page", 1);
                        JSONArray theList = response.optJSONArray("data");

                        totalPages = response.optInt("total", 1);

                        int listSize = theList != null ? theList.length() : 0;

                        for (int i = 0; i < listSize; i++) {
                            JSONObject item = theList.getJSONObject(i);
                            CommentItem comment = new CommentItem();
                            comment.id = item.optInt("id", 0);

                            JSONObject user = item.optJSONObject("user");
                            if (user != null) {
                                comment.avatar = user.optString("avatar", "");
                                comment.nick = user.optString("nick", "");
                                comment.lastUserNick = user.optString("last_user_nick", "");
                                comment.lastUserAvatar = user.optString("last_user_avatar", "");
                            }

                            JSONObject replyTo = item.optJSONObject("reply_to");
                            if (replyTo != null) {
                                comment.replyNick = replyTo.optString("reply2comments_nick", "");
                            }

                            comment.content = item.optString("content", "");
                            synchronized (dateFormat) {
                                comment.time = CommonUtils.formatTime(item.optLong("create_time", 0), dateFormat);
                            }
                            comment.gotSelf = item.optInt("own", 0);
                            comment.hasPraised = item.optInt("has_praised", 0);
                            comment.praiseNum = item.optInt("praise_num", 0);
                            pageComments.add(comment);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Message msg;
                // Page 1 replaces the list and later pages append; e.g. a response for page 3 of 5
                // is appended.
                if (currentPage < 2) {
                    msg = handler.obtainMessage();
                    msg.what = msgCommentsLoaded;
                } else {
                    msg = handler.obtainMessage();
                    msg.what = msgCommentsAppended;
                }

                msg.obj = pageComments;
                handler.sendMessage(msg);
                commentLoading = false;
            }
        }.start();
    }

    // 将评论提交到服务器
    private void postComment(final Context context, final String comment, final String threadId, final String replyId) {
        // Requires a logged-in user: without a uid it toasts and opens the login screen instead of
        // posting. An empty replyId posts a top-level comment.
        UserInfoPrefs userInfo = UserInfoPrefs.getInstance(context);

        if (StringUtils.isEmptyOrNull(userInfo.getUid())){

            CommonUtils.showToast(LifeDetailsActivity.this, "请先登录");

            Intent intent = new Intent(LifeDetailsActivity.this, RegistAndLoginActivity.class);
            startActivity(intent);
            return;
        }

        new Thread() {
            @Override
            public void run() {
                int status = 0;

                try {
                    // commentBusy drops a second submission while one is in flight; every path
                    // past this check resets it before the thread ends.
                    if (commentBusy) {
                        return;
                    }

                    commentBusy = true;

                    String response = LifeCommentService.getInstance().postReply(context, comment, threadId, replyId);

                    if (!TextUtils.isEmpty(response)) {
                        JSONObject root = new JSONObject(response);
                        status = root.optInt("status");

                        // On 1000 the comment count is raised locally, and the stats refresh also
                        // records the change in threadEvent.
                        if (status == 1000) {
                            Message msg = handler.obtainMessage();
                            msg.what = msgCommentPosted;
                            msg.arg1 = 1000;
                            handler.sendMessage(msg);

                            threadInfo.commentCount++;
                            handler.sendEmptyMessage(msgRefreshStats);
                            commentBusy = false;
                            return;

                        } else if (status == 1204){//该用户不是手机注册用户，无法回复评论

                            // Status 1204 shows a fixed toast instead of the generic failure
                            // message.
                            Message msg = handler.obtainMessage();
                            msg.what = msgToast;
                            msg.obj = "仅手机号注册用户可以评论";
                            handler.sendMessage(msg);

                            commentBusy = false;
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Any other status, or 0 after an exception, goes in arg1 for the handler to map
                // to a message.
                Message msg = handler.obtainMessage();
                msg.what = msgCommentPosted;
                msg.arg1 = status;
                handler.sendMessage(msg);
                commentBusy = false;
            }
        }.start();
    }


    /**
     * Called when the header ad is closed: stores a close record through CacheDatabase with this
     * post's id, the passed id and the current time, then removes the ad and drops the loader.
     */
    private ReplyCallback adCallback = new ReplyCallback() {
        @Override
        public void onReply(int id, String threadId) {
            try {
                //保存记录
                CacheDatabase.getInstance(context).saveCloseAd(LifeDetailsActivity.this.threadId, threadId, System.currentTimeMillis());

                //隐藏广告
                gdtLayout.removeAllViews();
                threadAdLoader = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Each picture's tag holds its index in threadInfo.images; the viewer gets the whole array and
     * starts at that index.
     */
    private View.OnClickListener picClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                int pos = Integer.valueOf(v.getTag().toString());
                Intent intent = new Intent(LifeDetailsActivity.this, ImageViewer.class);
                intent.putExtra("pic_paths", threadInfo.images);
                intent.putExtra("position", pos);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //事件处理
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread; all view updates and every change to the comments list
            // happen here.
            switch (msg.what) {
                // Sent for a 4010 detail status and for host-lookup or 404 errors in the rich-text
                // WebView.
                case msgError:
                    CommonUtils.showToast(LifeDetailsActivity.this, R.string.life_publish_error_6);
                    closeActivity();
                    // 之后继续执行加载完成的处理
                case msgLoaded:
                    if (pullRefreshLayout.isRefreshing()) {
                        pullRefreshLayout.collapseHeader();
                    }

                    bindThreadData();

                    // Only the first detail load starts comment loading here; pull-to-refresh
                    // loads comments itself, and launches carrying is_feedback clear firstLoad in
                    // onCreate.
                    if (firstLoad) {
                        firstLoad = false;
                        loadComments(LifeDetailsActivity.this, threadId, 1);
                    }
                    break;
                case msgCommentPosted:
                    // Success hides the keyboard, reloads page 1 so the new comment appears, and
                    // notifies other screens through RefreshEvent.
                    if (msg.arg1 == 1000) {
                        CommonUtils.showToast(LifeDetailsActivity.this, "回复成功");
                        InputMethodManager imm = (InputMethodManager) ApplicationManager.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
                        loadComments(LifeDetailsActivity.this, threadId, 1);

                        EventBus.getDefault().post(new RefreshEvent());
                        return;
                    } else {
                        // Known error codes map to string resources; every branch returns, so
                        // control never falls into msgCommentsLoaded.
                        switch (msg.arg1) {
                            case 4000:
                                CommonUtils.showToast(LifeDetailsActivity.this, context.getString(R.string.life_publish_error_5));
                                return;

                            case 4001:
                                CommonUtils.showToast(LifeDetailsActivity.this, context.getString(R.string.life_publish_error_2));
                                return;

                            case 4002:
                                CommonUtils.showToast(LifeDetailsActivity.this, context.getString(R.string.life_publish_error_3));
                                return;

                            case 4010:
                                CommonUtils.showToast(LifeDetailsActivity.this, context.getString(R.string.life_publish_error_6));
                                return;

                            case 4011:
                                CommonUtils.showToast(LifeDetailsActivity.this, context.getString(R.string.life_publish_error_7));
                                return;

                            default:
                                CommonUtils.showToast(LifeDetailsActivity.this, "回复失败");
                                return;
                        }
                    }

                case msgCommentsLoaded:
                    try {
                        // Replaces the list with page 1; the unchecked cast holds because
                        // loadComments is the only sender and always stores an
                        // ArrayList<CommentItem> in obj.
                        comments.clear();
                        comments.addAll((ArrayList<CommentItem>) msg.obj);
                        commentAdapter.notifyDataSetChanged();

                        // Adds the loading footer when more pages exist and only footerView is
                        // attached, so repeated reloads do not stack it.
                        if (currentPage < totalPages && listView.getFooterViewsCount() < 2) {
                            listView.addFooterView(bottomLoadingView);
                        }

                        // The spacer footer shows only when the last page has been loaded.
                        footerView.setVisibility(currentPage >= totalPages ? View.VISIBLE : View.GONE);

                        //刷新评论个数
                        if (currentPage == totalPages && threadInfo.commentCount != comments.size()) {
                            // Reconciles the local count with what is loaded: on the last page the
                            // loaded size wins, e.g. a count of 25 with 23 loaded becomes 23;
                            // otherwise the count is only raised, e.g. 15 with 20 loaded becomes
                            // 20.
                            threadInfo.commentCount = comments.size();
                        } else if (comments.size() > threadInfo.commentCount) {
                            threadInfo.commentCount = comments.size();
                        }

                        refreshCommentCount();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case msgCommentsAppended:
                    try {
                        // Appends a later page; the loading footer is removed once the last page
                        // is reached.
                        comments.addAll((ArrayList<CommentItem>) msg.obj);
                        commentAdapter.notifyDataSetChanged();

                        if (currentPage < totalPages) {
                            bottomLoadingView.setVisibility(View.VISIBLE);
                            footerView.setVisibility(View.GONE);
                        } else {
                            listView.removeFooterView(bottomLoadingView);
                            footerView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //刷新评论个数
                    if (currentPage == totalPages && threadInfo.commentCount != comments.size()) {
                        // Same reconciliation as for page 1, but outside the try, so it runs even
                        // if the append threw.
                        threadInfo.commentCount = comments.size();
                    } else if (comments.size() > threadInfo.commentCount) {
                        threadInfo.commentCount = comments.size();
                    }

                    refreshCommentCount();
                    break;

                // Redraws like, dislike and share counts and copies them into threadEvent with
                // action 1.
                case msgRefreshStats:
                    refreshActionStats();

                    threadEvent.action = 1;
                    threadEvent.threadId = threadInfo.id;
                    threadEvent.isLike = threadInfo.isLiked;
                    threadEvent.isUnlike = threadInfo.isUnliked;
                    threadEvent.likeCount = threadInfo.likeCount;
                    threadEvent.unlikeCount = threadInfo.unlikeCount;
                    threadEvent.commentCount = threadInfo.commentCount;
                    break;

                case msgToast:
                    try {
                        String toast = (String) msg.obj;
                        CommonUtils.showToast(context, toast);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Marks the event as a deletion, tells other screens to refresh and closes.
                case msgThreadDeleted:
                    threadEvent.action = 2;
                    threadEvent.threadId = threadInfo.id;
                    CommonUtils.showToast(LifeDetailsActivity.this, R.string.delete_my_thread_success);
                    EventBus.getDefault().post(new RefreshEvent());
                    closeActivity();
                    break;

                case msgCommentDeleted:
                    // arg1 is the list index captured when the delete was confirmed.
                    comments.remove(msg.arg1);
                    commentAdapter.notifyDataSetChanged();
                    CommonUtils.showToast(LifeDetailsActivity.this, R.string.delete_my_thread_success);
                    EventBus.getDefault().post(new RefreshEvent());
                    break;

                case msgNotifyDataChanged:
                    commentAdapter.notifyDataSetChanged();
                    break;

                // Runs the height script in the rich-text WebView; the result comes back as a
                // webh: URL.
                case msgLoadWebHeight:
                    if(detailWebView != null){
                        detailWebView.loadUrl(measureHeightScript);
                    }
                    break;
            }
        }
    };

    /**
     * Counts a successful share locally and redraws the share count.
     */
    private ShareDialog.ShareListener shareCallback = new ShareDialog.ShareListener() {
        @Override
        public void onSuccess() {
            threadInfo.shareCount++;
            refreshActionStats();
        }
    };

    /**
     * Direct share from a header icon: prepares a dialog without showing it, fills the share data,
     * then sends to the channel matching the tapped icon; only the more icon shows the dialog.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            shareDialog = new ShareDialog(LifeDetailsActivity.this);
            shareDialog.setShareListener(shareCallback);
            shareDialog.markContentLoaded();
            shareDialog.dismiss();
            shareDialog.prepareShow();

            //缩略图需要
            String thumbUrl = "";

            //尺寸需要
            int dim = (AppConstants.screenWidth - CommonUtils.dipToPx(getApplicationContext(), 36.0F)) / 3;

            // Thumbnail size defaults to a third of the screen width less 36 dp; with one or two
            // pictures the first picture view's actual width is used instead.
            if (pictureLayout.getChildCount() > 0) {
                if (threadInfo.images.length <= 2) {
                    try {
                        ETNetworkImageView img = (ETNetworkImageView) pictureLayout.getChildAt(0);
                        dim = img.getViewWidth();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            //原图地址
            String imageUrl = "";

            // The first picture is shared when there are pictures, otherwise the cover; with
            // neither, imageUrl stays empty and setImageUrl is skipped.
            if (threadInfo.images != null && threadInfo.images.length > 0){
                imageUrl = threadInfo.images[0];
                thumbUrl = ImageCacheHelper.getInstance(context).getThumbPath(threadInfo.images[0], dim);
            } else if (!TextUtils.isEmpty(threadInfo.coverUrl)){
                imageUrl = threadInfo.coverUrl;
                thumbUrl = ImageCacheHelper.getInstance(context).getThumbPath(threadInfo.coverUrl, dim);
            }

            shareDialog.setShareInfo(
                    getString(R.string.app_name3),
                    shareTitle,
                    thumbUrl,
                    threadInfo.shareLink);

            if (!TextUtils.isEmpty(imageUrl)){
                ShareDialog.shareManager.setImageUrl(imageUrl);
            }

            // Each icon maps to a fixed channel number passed to ShareDialog.shareManager.shareTo.
            switch (v.getId()) {
                case R.id.iv_wxpy:
                    ShareDialog.shareManager.shareTo(1);
                    break;
                case R.id.iv_wxpyq:
                    ShareDialog.shareManager.shareTo(2);
                    break;
                case R.id.iv_weibo:
                    ShareDialog.shareManager.shareTo(3);
                    break;
                case R.id.iv_cplnk:
                    ShareDialog.shareManager.shareTo(6);
                    break;
                case R.id.iv_more:
                    shareDialog.show();
                    break;
            }
        }
    };

    /**
     * Share text set by parseThreadDetail; shareTitle is the value the share calls use.
     */
    private String shareContent = "";
    private String shareTitle = "";
    private boolean firstLoad = true; // 第一次加载评论
    /**
     * True when launched with is_feedback 1; together with threadInfo.isFeedback it hides ads and
     * loads comments directly from initViews.
     */
    private boolean isFeedback = false;

    /**
     * Hides each counter below 1, formats the others with CommonUtils.formatCount, colors the
     * icons by the user's own like and dislike state, and refreshes the comment count as well.
     */
    private void refreshActionStats() {
        if (threadInfo.likeCount < 1) {
            zanText.setVisibility(View.GONE);
        } else {
            zanText.setVisibility(View.VISIBLE);
            zanText.setText(CommonUtils.formatCount(threadInfo.likeCount));
        }

        if (threadInfo.unlikeCount < 1) {
            caiText.setVisibility(View.GONE);
        } else {
            caiText.setVisibility(View.VISIBLE);
            caiText.setText(CommonUtils.formatCount(threadInfo.unlikeCount));
        }
        if (threadInfo.shareCount < 1) {
            shareCountText.setVisibility(View.GONE);
        } else {
            shareCountText.setVisibility(View.VISIBLE);
            shareCountText.setText(CommonUtils.formatCount(threadInfo.shareCount));
        }

        // Inactive icons use translucent black (alpha 68 of 255) and active ones
        // AppConstants.colorTeal, and the glyph switches between two characters.
        zanIcon.setTextColor(threadInfo.isLiked == 0 ? Color.argb(68, 0, 0, 0) : AppConstants.colorTeal);
        caiIcon.setTextColor(threadInfo.isUnliked == 0 ? Color.argb(68, 0, 0, 0) : AppConstants.colorTeal);
        zanIcon.setText(threadInfo.isLiked == 0 ? "\ue609" : "\ue611");
        caiIcon.setText(threadInfo.isUnliked == 0 ? "\ue608" : "\ue610");

        zanText.setTextColor(threadInfo.isLiked == 0 ? Color.argb(68, 0, 0, 0) : AppConstants.colorTeal);
        caiText.setTextColor(threadInfo.isUnliked == 0 ? Color.argb(68, 0, 0, 0) : AppConstants.colorTeal);

        refreshCommentCount();
    }

    // 点赞
    private void togglePraise(final int position) {
        // Likes or unlikes one comment on a new thread. The new state is written to the
        // CommentItem only after the server returns 1000, then the list redraws; a failure only
        // toasts.
        new Thread() {

            public void run() {
                // actionBusy is shared by comment praise, post like and post dislike, so one such
                // request runs at a time; the check and set happen under the activity lock.
                synchronized (LifeDetailsActivity.this) {
                    if (actionBusy) {
                        return;
                    }

                    actionBusy = true;
                }
                CommentItem item = comments.get(position);
                // The direction comes from the item's current state: 0 means praise, anything else
                // means remove the praise.
                boolean doPraise = item.hasPraised == 0;
                boolean success = false;

                try {
                    String result = LifeCommentService.getInstance().likeComment(context, "" + item.id, doPraise);

                    if (!TextUtils.isEmpty(result)) {
                        JSONObject root = new JSONObject(result);

                        if (root.optInt("status", 0) == 1000) {
                            success = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (success) {
                    if (doPraise) {
                        item.hasPraised = 1;
                        item.praiseNum++;
                    } else {
                        item.hasPraised = 0;
                        item.praiseNum--;
                    }

                    handler.sendEmptyMessage(msgNotifyDataChanged);
                } else {
                    Message msg;

                    if (doPraise) {
                        msg = handler.obtainMessage();
                        msg.what = msgToast;
                        msg.obj = context.getString(R.string.praise_failed);
                        handler.sendMessage(msg);
                    } else {
                        msg = handler.obtainMessage();
                        msg.what = msgToast;
                        msg.obj = context.getString(R.string.unpraise_failed);
                        handler.sendMessage(msg);
                    }
                }

                actionBusy = false;
            }
        }.start();
    }

    // 赞
    private void praiseThread() {
        // Toggles the user's like on the post. Counts change before the request and are rolled
        // back if it fails; the screen is redrawn once, after the outcome is known.
        new Thread() {
            @Override
            public void run() {
                synchronized (LifeDetailsActivity.this) {
                    if (actionBusy) {
                        return;
                    }

                    actionBusy = true;
                }
                boolean doLike = threadInfo.isLiked == 0;
                boolean success = false;
                int oldUnlikeStatus = threadInfo.isUnliked;

                // Liking also removes an existing dislike; e.g. like 3 and dislike 2 with the
                // dislike set becomes like 4 and dislike 1.
                if (doLike) {
                    threadInfo.isLiked = 1;
                    threadInfo.likeCount++;

                    if (threadInfo.isUnliked == 1) { // 另一个是踩，则取消
                        threadInfo.isUnliked = 0;
                        threadInfo.unlikeCount--;
                    }
                } else {
                    threadInfo.isLiked = 0;
                    threadInfo.likeCount--;
                }

                try {
                    String response = LifeCommentService.getInstance().praisePost(context, "" + threadInfo.id, doLike);
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject root = new JSONObject(response);

                        if (root.optInt("status", 0) == 1000) {
                            success = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Rollback restores the exact earlier state, including a dislike that liking had
                // removed.
                if (!success) {
                    Message msg;

                    if (doLike) {
                        msg = handler.obtainMessage();
                        msg.what = msgToast;
                        msg.obj = context.getString(R.string.praise_failed);
                        handler.sendMessage(msg);

                        threadInfo.isLiked = 0;
                        threadInfo.likeCount--;

                        if (oldUnlikeStatus == 1) { // 另一个是踩，则恢复
                            threadInfo.isUnliked = 1;
                            threadInfo.unlikeCount++;
                        }
                    } else {
                        msg = handler.obtainMessage();
                        msg.what = msgToast;
                        msg.obj = context.getString(R.string.unpraise_failed);
                        handler.sendMessage(msg);

                        threadInfo.isLiked = 1;
                        threadInfo.likeCount++;
                    }
                }

                // Sent on success and on failure, so threadEvent records action 1 either way.
                handler.sendEmptyMessage(msgRefreshStats);

                actionBusy = false;
            }
        }.start();
    }

    // 踩
    private void dislikeThread() {
        // Counterpart of praiseThread for dislikes, except that the optimistic state is drawn
        // before the request and redrawn only on failure.
        new Thread() {
            @Override
            public void run() {
                synchronized (LifeDetailsActivity.this) {
                    if (actionBusy) {
                        return;
                    }

                    actionBusy = true;
                }
                boolean doDislike = threadInfo.isUnliked == 0;
                boolean success = false;
                int oldLikeStatus = threadInfo.isLiked;

                if (doDislike == true) {
                    threadInfo.isUnliked = 1;
                    threadInfo.unlikeCount++;

                    if (threadInfo.isLiked == 1) { // 另一个是赞，则取消
                        threadInfo.isLiked = 0;
                        threadInfo.likeCount--;
                    }
                } else {
                    threadInfo.isUnliked = 0;
                    threadInfo.unlikeCount--;
                }

                // Shows the optimistic state at once, before the server answers.
                handler.sendEmptyMessage(msgRefreshStats);

                try {
                    String response = LifeCommentService.getInstance().postTread(context, "" + threadInfo.id, doDislike);
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject root = new JSONObject(response);

                        if (root.optInt("status", 0) == 1000) {
                            success = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Rollback restores the previous dislike state and, when disliking had cleared a
                // like, the like too.
                if (!success) {
                    Message msg;

                    if (doDislike == true) {
                        msg = handler.obtainMessage();
                        msg.what = msgToast;
                        msg.obj = context.getString(R.string.tread_failed);
                        handler.sendMessage(msg);
                        threadInfo.isUnliked = 0;
                        threadInfo.unlikeCount--;

                        if (oldLikeStatus == 1) { // 另一个是赞，则恢复
                            threadInfo.isLiked = 1;
                            threadInfo.likeCount++;
                        }
                    } else {
                        msg = handler.obtainMessage();
                        msg.what = msgToast;
                        msg.obj = context.getString(R.string.untread_failed);
                        handler.sendMessage(msg);
                        threadInfo.isUnliked = 1;
                        threadInfo.unlikeCount++;
                    }

                    handler.sendEmptyMessage(msgRefreshStats);
                }

                actionBusy = false;
            }
        }.start();
    }

    /**
     * Shared listener for the toolbar, action bar, input and mask views; hideCommentInput at the
     * end runs after the reply button and the keyboard mask, and every other branch returns first.
     */
    private View.OnClickListener mainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When appManager.isActive() is false, MainActivity is started before this screen
            // closes.
            if (v == backButton) {
                if (!appManager.isActive()) {
                    Intent intent = new Intent(LifeDetailsActivity.this, MainActivity.class);
                    startActivity(intent);
                }

                closeActivity();
                return;
            } else if (v == backTopButton) {
                listView.setSelectionFromTop(0, 0);
                backTopButton.setVisibility(View.GONE);
                return;
            } else if (v == commentButton) {
                // Opens the input for a top-level comment, clearing any reply target left from an
                // earlier row tap.
                keyboardLayout.setVisibility(View.VISIBLE);
                listView.setSelection(2);
                showCommentInput();

                replyToId = "";
                return;
            } else if (v == replyButton) {
                // Empty or whitespace-only text shows a hint toast; otherwise the field is cleared
                // before posting, so the text is not restored if the post fails.
                String commentText = commentEditText.getText().toString().trim();

                if (!TextUtils.isEmpty(commentText)) {
                    commentEditText.setText("");
                    commentEditText.setHint(commentHints[new Random().nextInt(commentHints.length)]);
                    postComment(LifeDetailsActivity.this, commentText, threadInfo.id + "", replyToId);
                } else {
                    CommonUtils.showToast(context, getResources().getString(R.string.life_msg_comment_temp));
                }
            } else if (v == action1Layout) {
                praiseThread();
                return;
            } else if (v == action2Layout) {
                dislikeThread();
                return;
            } else if (v == moreButton) {
                // Menu items depend on ownership and feedback status: for isFeedback 0 or 1, own
                // posts get delete, non-feedback posts get report and share, and every variant
                // gets save.
                if(actionMenu == null){
                    if(threadInfo.isMyPost == 1){
                        if(threadInfo.isFeedback == 0){
                            menuItems = new String[]{
                                    getString(R.string.life_jubao),
                                    getString(R.string.life_del),
                                    getString(R.string.life_share),
                                    getString(R.string.life_save)
                            };

                        }else if(threadInfo.isFeedback == 1){
                            menuItems = new String[]{
                                    getString(R.string.life_del),
                                    getString(R.string.life_save)
                            };
                        }
                    }else{
                        if(threadInfo.isFeedback == 0){
                            menuItems = new String[]{
                                    getString(R.string.life_jubao),
                                    getString(R.string.life_share),
                                    getString(R.string.life_save)
                            };
                        }else if(threadInfo.isFeedback == 1){
                            menuItems = new String[]{
                                    getString(R.string.life_save)
                            };
                        }
                    }

                    actionMenu = new MenuPopup(LifeDetailsActivity.this, menuItems, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Items are matched by label text rather than position, because
                            // position differs between menu variants.
                            if(TextUtils.equals(menuItems[position], getString(R.string.life_jubao))){

                                reportThread();
                            }else if(TextUtils.equals(menuItems[position], getString(R.string.life_del))){

                                ConfirmDialog confirmDialog = new ConfirmDialog(LifeDetailsActivity.this);
                                confirmDialog.setMessage(R.string.delete_my_thread_notice);
                                confirmDialog.setPositiveButton(R.string.btn_delete, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        deleteThread();
                                    }
                                });
                                confirmDialog.setNegativeButton(R.string.btn_cancel, null);
                                confirmDialog.show();
                            }else if(TextUtils.equals(menuItems[position], getString(R.string.life_share))){

                                // Share reuses the share-bar path by calling this listener with
                                // shareLayout.
                                onClick(shareLayout);
                            }else if(TextUtils.equals(menuItems[position], getString(R.string.life_save))){

                                saveToNote();
                            }
                        }
                    });
                }
                actionMenu.show(moreButton);
                return;
            } else if (v == shareLayout) {
                // Share bar: builds the same share data as the header icons but always shows the
                // dialog, so the user picks the channel.
                shareDialog = new ShareDialog(LifeDetailsActivity.this);
                shareDialog.setShareListener(shareCallback);

                //缩略图需要
                String thumbUrl = "";

                //尺寸需要
                int dim = (AppConstants.screenWidth - CommonUtils.dipToPx(getApplicationContext(), 36.0F)) / 3;

                if (pictureLayout.getChildCount() > 0) {
                    if (threadInfo.images.length <= 2) {
                        try {
                            ETNetworkImageView img = (ETNetworkImageView) pictureLayout.getChildAt(0);
                            dim = img.getViewWidth();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                //原图地址
                String imageUrl = "";

                if (threadInfo.images != null && threadInfo.images.length > 0){
                    imageUrl = threadInfo.images[0];
                    thumbUrl = ImageCacheHelper.getInstance(context).getThumbPath(threadInfo.images[0], dim);
                } else if (!TextUtils.isEmpty(threadInfo.coverUrl)){
                    imageUrl = threadInfo.coverUrl;
                    thumbUrl = ImageCacheHelper.getInstance(context).getThumbPath(threadInfo.coverUrl, dim);
                }

                shareDialog.setShareInfo(
                        getString(R.string.app_name3),
                        shareTitle,
                        thumbUrl,
                        threadInfo.shareLink);

                if (!TextUtils.isEmpty(imageUrl)){
                    ShareDialog.shareManager.setImageUrl(imageUrl);
                }

                shareDialog.markContentLoaded();
                shareDialog.show();
                return;
            } else if (v != keyboardMaskView) {
                return;
            }
            hideCommentInput();
        }
    };

    // 点击评论事件
    private ItemPopupMenu commentMenu;

    /**
     * Handles the per-row more button and praise area; both read the row position from the view
     * tag set in getView.
     */
    private View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {
                    case R.id.imageView_more:
                        // 显示举报或删除
                        final int position = Integer.valueOf(v.getTag().toString());

                        // Created once and reused; show receives the row position, and
                        // onItemSelected acts on comments.get(index).
                        if(commentMenu == null){
                            commentMenu = new ItemPopupMenu(LifeDetailsActivity.this, new ItemPopupMenu.ItemSelectListener() {
                                @Override
                                public void onItemSelected(final int index, int itemPosition) {
                                    // Item 0 reports the comment; item 1 deletes it after a
                                    // confirmation dialog.
                                    if(itemPosition == 0){

                                        reportComment("" + comments.get(index).id);
                                    }else if(itemPosition == 1){

                                        final ConfirmDialog confirmDialog = new ConfirmDialog(LifeDetailsActivity.this);
                                        confirmDialog.setMessage(R.string.delete_my_comment_notice);
                                        confirmDialog.setPositiveButton(R.string.btn_delete, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                deleteComment(comments.get(index).id, index);
                                            }
                                        });
                                        confirmDialog.setNegativeButton(R.string.btn_cancel, null);
                                        confirmDialog.show();
                                    }
                                }
                            });
                        }

                        // Own comments (gotSelf 1) get the delete option through updateVisibility.
                        commentMenu.updateVisibility(comments.get(position).gotSelf == 1);
                        commentMenu.show(v, position);
                        break;

                    case R.id.ll_zan:

                        // Praise toggles the tapped row through togglePraise.
                        final int commentPosition = Integer.valueOf(v.getTag().toString());
                        togglePraise(commentPosition);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // 举报
    private void reportThread() {
        // Reports the post on a new thread, passing the fixed value 6, and turns the resulting
        // status into a toast.
        new Thread() {
            @Override
            public void run() {
                int status = 0;

                try {
                    String response = LifeCommentService.getInstance().reportPost(context, "" + threadInfo.id, 6);

                    if (!TextUtils.isEmpty(response)) {
                        JSONObject root = new JSONObject(response);
                        status = root.optInt("status", 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Message msg = handler.obtainMessage();
                msg.what = msgToast;

                // Each known status has its own string resource; anything else, including 0 after
                // an exception, uses jubao_failed.
                switch (status) {
                    case 1000:
                        msg.obj = context.getString(R.string.jubao_success);
                        break;
                    case 1005:
                        msg.obj = context.getString(R.string.jubao_exist);
                        break;
                    case 4010:
                        msg.obj = context.getString(R.string.jubao_thread_delete);
                        break;
                    default:
                        msg.obj = context.getString(R.string.jubao_failed);
                }

                handler.sendMessage(msg);
            }
        }.start();
    }

    // 删除评论
    private void deleteComment(final int commentId, final int listIndex) {
        // Deletes a comment by id; on success the handler removes the row at listIndex, and the
        // count is lowered with a stats refresh.
        new Thread() {
            @Override
            public void run() {
                boolean success = false;

                try {
                    String response = LifeCommentService.getInstance().deleteComment(context, "" + commentId);

                    if (TextUtils.isEmpty(response) == false) {
                        JSONObject root = new JSONObject(response);

                        if (root.optInt("status", 0) == 1000) {
                            success = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Message msg = handler.obtainMessage();

                // msgCommentDeleted is queued before msgRefreshStats, so the row disappears before
                // the counts are redrawn.
                if (success) {
                    msg.what = msgCommentDeleted;
                    msg.arg1 = listIndex;
                    handler.sendMessage(msg);

                    threadInfo.commentCount--;
                    handler.sendEmptyMessage(msgRefreshStats);
                } else {
                    msg.what = msgToast;
                    msg.obj = context.getString(R.string.delete_my_thread_failed);
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Shows the count and its label only when the count is positive.
     */
    private void refreshCommentCount() {
        if (threadInfo.commentCount > 0) {
            commentCountText.setVisibility(View.VISIBLE);
            commentsLabel.setVisibility(View.VISIBLE);
            commentCountText.setText(CommonUtils.formatCount(threadInfo.commentCount));
        } else {
            commentCountText.setVisibility(View.GONE);
            commentsLabel.setVisibility(View.GONE);
        }
    }


    //删除帖子
    private void deleteThread() {
        // Deletes the post; success closes the screen through msgThreadDeleted, failure only
        // toasts.
        new Thread() {
            public void run() {
                boolean success = false;

                try {
                    String response = LifeCommentService.getInstance().deletePost(context, "" + threadInfo.id);

                    if (!TextUtils.isEmpty(response)) {
                        JSONObject root = new JSONObject(response);

                        if (root.optInt("status", 0) == 1000) {
                            success = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Message msg = handler.obtainMessage();

                if (success) {
                    msg.what = msgThreadDeleted;
                } else {
                    msg.what = msgToast;
                    msg.obj = context.getString(R.string.delete_my_thread_failed);
                }

                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Fills the header from threadInfo. It runs on every detail load, so each branch redraws what
     * it owns: the WebView branches load the page again and the plain branch rebuilds or hides
     * pictureLayout.
     */
    private void bindThreadData() {
        headerView.setVisibility(View.VISIBLE);
        avatarImage.loadImage(threadInfo.authorAvatar, R.drawable.person_default);
        nickText.setText(threadInfo.authorNick);
        timeText.setText(threadInfo.createTime);
        cityText.setText(threadInfo.city);

        // RTEXT content is HTML rendered in the shared WebView.
        if (threadInfo.type.equals("RTEXT")) // 富文本
        {
            titleLayout.setVisibility(View.VISIBLE);
            descText.setVisibility(View.GONE);
            pictureLayout.setVisibility(View.GONE);
            webViewLayout.setVisibility(View.VISIBLE);

            cn.ralvitor.log.LogUtil.debug("init webview");
            initDetailWebView();
            detailWebView.userNavigated = false;
            detailWebView.touchPending = false;

            // Wraps the content in a page with a device-width viewport and a rule that shrinks
            // images to the view width.
            StringBuffer sbHtml = new StringBuffer();
            sbHtml.append("<html><head>");
            sbHtml.append("<meta name=\"viewport\" content=\"initial-scale=1.0,width=device-width\" />");
            sbHtml.append("<style>img{max-width:100%;height:auto !important;}</style>");
            sbHtml.append("</head><body>");
            sbHtml.append(threadInfo.content);
            sbHtml.append("</body></html>");

            // The base URL is empty and no history URL is passed.
            detailWebView.loadDataWithBaseURL("", sbHtml.toString(), "text/html", "UTF-8", null);
            loadingView.setVisibility(View.GONE);
        } else if (threadInfo.type.equals("EXT_URL")) // 外链
        {
            titleLayout.setVisibility(View.GONE);
            descText.setVisibility(View.GONE);
            pictureLayout.setVisibility(View.GONE);
            webViewLayout.setVisibility(View.VISIBLE);

            // EXT_URL creates the WebView with its own client only when none exists;
            // initDetailWebView also checks for null, so whichever branch runs first decides which
            // client the view keeps.
            if (detailWebView == null) {
                detailWebView = new ETWebView(context);
                webViewLayout.setMinimumHeight(webMinHeight);
                detailWebView.setIsNeedLoadRemoveAdJs(true);
                webViewLayout.addView(detailWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                detailWebView.setWebViewClient(new WebViewClient() {
                    // App links are handled in the app; other URLs load in place until
                    // userNavigated is set, after which they open in WebViewActivity. Returning
                    // true means the view only navigates through the explicit loadUrl call.
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (!TextUtils.isEmpty(url)) {
                            if (url.startsWith(CommonUtils.appUrlPrefix) && CommonUtils.handleAppUrl(LifeDetailsActivity.this, url)) {
                                return true;
                            }
                            if (detailWebView.userNavigated) {
                                Intent intent = new Intent(LifeDetailsActivity.this, WebViewActivity.class);
                                intent.putExtra("webUrl", url);
                                startActivity(intent);
                            } else {
                                view.loadUrl(url);
                            }
                        }
                        return true;
                    }
                });
                detailWebView.setWebChromeClient(new WebChromeClient() {
                    public void onProgressChanged(WebView view, int newProgress) {
                        // Hides the loading view once progress passes 98.
                        if (newProgress > 98) {
                            loadingView.setVisibility(View.GONE);
                        }

                        super.onProgressChanged(view, newProgress);
                    }
                });
            }

            // Both flags are cleared before each load of the external URL.
            detailWebView.userNavigated = false;
            detailWebView.touchPending = false;
            detailWebView.loadUrl(threadInfo.extUrl);
        } else // 普通贴
        {
            titleLayout.setVisibility(View.VISIBLE);
            webViewLayout.setVisibility(View.GONE);

            // Plain post: content is shown with links made clickable by linkifyUrls, using
            // goOutLink.
            if (!TextUtils.isEmpty(threadInfo.content)) {
                descText.setVisibility(View.VISIBLE);
                descText.setText(LifeCommentService.getInstance().linkifyUrls(context, threadInfo.content, threadInfo.goOutLink));
            } else {
                descText.setVisibility(View.GONE);
            }

            if (threadInfo.images != null && threadInfo.images.length > 0) {
                int length = threadInfo.images.length;
                pictureLayout.removeAllViews();
                pictureLayout.setVisibility(View.VISIBLE);

                // One or two pictures go in a single horizontal row; three or more go in a grid
                // with rows of three.
                if (length <= 2) {
                    pictureLayout.setOrientation(LinearLayout.HORIZONTAL);

                    if (length == 1) {

                        int width, height;

                        // Without a cover size, a single picture is singleImageWidth wide and
                        // maxImageSize tall.
                        if(threadInfo.coverHeight == 0 || threadInfo.coverWidth == 0){

                            width = singleImageWidth;
                            height = maxImageSize;
                        }else{

                            width = threadInfo.coverWidth;
                            height = threadInfo.coverHeight;

                            if (width > maxImageSize) {
                                width = maxImageSize;
                            }

                            if (height > maxImageSize) {
                                height = maxImageSize;
                            }

                            // Fits the cover aspect ratio inside the clamped box; e.g.
                            // maxImageSize 756 and a 1200x800 cover clamp to 756x756, and since
                            // 800*756 < 1200*756 the height becomes 756*800/1200 = 504.
                            if (threadInfo.coverWidth > 0 && threadInfo.coverHeight > 0) {
                                if (threadInfo.coverHeight * width > threadInfo.coverWidth * height) {
                                    width = height * threadInfo.coverWidth / threadInfo.coverHeight;
                                } else {
                                    height = width * threadInfo.coverHeight / threadInfo.coverWidth;
                                }
                            }
                        }

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
                        lp.setMargins(0, 0, CommonUtils.dipToPx(this, 4.0F), 0);

                        ETNetworkImageView img = new ETNetworkImageView(this);
                        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        img.setLayoutParams(lp);
                        pictureLayout.addView(img);
                        img.loadImage(threadInfo.images[0], -1);
                        img.setTag(0);
                        img.setOnClickListener(picClickListener);
                    }

                    // Two pictures are square halfImageSize tiles; only the first has a right
                    // margin.
                    if (length == 2) { // two image
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(halfImageSize, halfImageSize);
                        lp.setMargins(0, 0, CommonUtils.dipToPx(this, 4.0F), 0);

                        ETNetworkImageView img1 = new ETNetworkImageView(this);
                        img1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        img1.setLayoutParams(lp);
                        pictureLayout.addView(img1);
                        img1.loadImage(threadInfo.images[0], -1);
                        img1.setTag(0);
                        img1.setOnClickListener(picClickListener);

                        lp = new LinearLayout.LayoutParams(halfImageSize, halfImageSize);

                        ETNetworkImageView img2 = new ETNetworkImageView(this);
                        img2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        img2.setLayoutParams(lp);
                        pictureLayout.addView(img2);
                        img2.loadImage(threadInfo.images[1], -1);
                        img2.setTag(1);
                        img2.setOnClickListener(picClickListener);
                    }
                } else { // more than 2 images
                    // The row count is the ceiling of length/3, e.g. 5 pictures give 5/3 = 1 plus
                    // 1 = 2 rows; tiles are a third of the screen width less 36 dp, with a 1 dp
                    // margin on every side.
                    pictureLayout.setOrientation(LinearLayout.VERTICAL);

                    //向上取整，得到行数
                    int rowCount = length / 3 + ((length % 3 != 0) ? 1 : 0);
                    int imgSize = (AppConstants.screenWidth - CommonUtils.dipToPx(this, 36)) / 3;

                    //只有一张图片时，高度取宽度的2/3
                    int imgHeight = length == 1 ? imgSize * 2 / 3 : imgSize;

                    int pixel = CommonUtils.dipToPx(this, 1.0F);

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imgSize, imgHeight);
                    lp.setMargins(pixel, pixel, pixel, pixel);

                    int index;
                    for (int i = 0; i < rowCount; i++) {
                        LinearLayout rowLayout = new LinearLayout(this);
                        rowLayout.setOrientation(LinearLayout.HORIZONTAL);

                        for (int j = 0; j < 3; j++) {
                            index = i * 3 + j;

                            // The last row stops at the final picture instead of reading past the
                            // array.
                            if (index < length) { //防止数组越界
                                ETNetworkImageView img = new ETNetworkImageView(this);
                                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                rowLayout.addView(img, lp);
                                img.loadImage(threadInfo.images[index], -1);
                                img.setTag(index);
                                img.setOnClickListener(picClickListener);
                            } else {
                                break;
                            }
                        }

                        pictureLayout.addView(rowLayout);
                    }
                }
            } else {
                pictureLayout.setVisibility(View.GONE);
            }

            loadingView.setVisibility(View.GONE);
        }

        refreshActionStats();

        // Hides the ad area for feedback posts.
        if (threadInfo.isFeedback == 1 || isFeedback) {
            gdtLayout.setVisibility(View.GONE);
        }

        // With gdt_display 1 the ad is shown unless a close record for this post exists that is
        // under 12 hours old.
        if (threadInfo.gdtDisplay == 1) {
            if (threadAdLoader == null) {
                threadAdLoader = new LifeAdHeaderCard(LifeDetailsActivity.this, 2, adCallback);
            }

            Cursor cursor = CacheDatabase.getInstance(context).queryCloseAd(threadId, "TieziDetailAd");

            // No cursor, or a cursor without rows, means no close record, so the ad is shown and
            // refreshed.
            if (cursor == null) { // 说明不存在记录，直接采用
                gdtLayout.removeAllViews();
                gdtLayout.addView(threadAdLoader.getView());
                threadAdLoader.refreshAd();
            } else {
                if (cursor.moveToNext()) {
                    // Column 3 holds the close time; e.g. closed at time T, the ad returns only
                    // after T plus 12 hours, and the record is then deleted.
                    long saveTime = cursor.getLong(3);
                    long refreshTime = 12 * DateUtils.HOUR_IN_MILLIS; //配置12小时后要刷新

                    if (System.currentTimeMillis() > saveTime + refreshTime) { // 超过刷新时间，需要刷新
                        // 删除记录
                        gdtLayout.removeAllViews();
                        gdtLayout.addView(threadAdLoader.getView());
                        threadAdLoader.refreshAd();
                        CacheDatabase.getInstance(context).deleteCloseAd(threadId, "TieziDetailAd");
                    }
                } else { // 不存在记录
                    gdtLayout.removeAllViews();
                    gdtLayout.addView(threadAdLoader.getView());
                    threadAdLoader.refreshAd();
                }

                cursor.close();
            }
        } else {
            gdtLayout.removeAllViews();
            threadAdLoader = null;
        }

        // Feedback posts keep the comment input bar visible.
        if (threadInfo.isFeedback == 1) {
            keyboardLayout.setVisibility(View.VISIBLE);
        }

        //生活事件——提醒
        try{
            // Each element of alerts_array becomes a RemindCardView; a JSONException stops the
            // loop and keeps the cards already added.
            remindLayout.removeAllViews();
            if (!TextUtils.isEmpty(threadInfo.alertsArray)){
                JSONArray array = new JSONArray(threadInfo.alertsArray);

                if (array != null){
                    for (int i=0; i<array.length(); i++){
                        JSONObject alertJson = (JSONObject) array.get(i);

                        //创建事件
                        LifeEvent event = new LifeEvent(alertJson);
                        RemindCardView view = new RemindCardView(this, event, threadInfo.shareLink);
                        remindLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                }
            }
        }catch (JSONException e){

        }
    }

    /**
     * Binds comments to rows; positions are comment indexes because ListView removes the header
     * offset before calling the adapter.
     */
    class CommentAdapter extends BaseAdapter {

        class ViewHolder {
            TextView nickText;
            TextView descText;
            TextView timeText;
            TextView zanNumText;
            ETNetworkImageView avatarImage;
            ImageView moreButton;
            ETIconTextView zanIcon;
            LinearLayout zanLayout;
        }

        /**
         * Holder of the row being bound, kept as a field and reassigned on every getView call.
         */
        ViewHolder holder;

        public int getCount() {
            return comments.size();
        }

        /**
         * Returns the position itself; callers read the comments list directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is given; click listeners are attached only at inflation and
         * read the position from tags that are updated on every bind.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.life_details_activity_item, null);
                holder = new ViewHolder();
                holder.nickText = (TextView) convertView.findViewById(R.id.textView_nick);
                holder.descText = (TextView) convertView.findViewById(R.id.textView_desc);
                holder.timeText = (TextView) convertView.findViewById(R.id.textView_time);
                holder.avatarImage = (ETNetworkImageView) convertView.findViewById(R.id.imageView2);
                holder.avatarImage.setDisplayMode(ETImageView.DisplayMode.CIRCLE);

                holder.moreButton = (ImageView) convertView.findViewById(R.id.imageView_more);
                holder.moreButton.setOnClickListener(commentClickListener);

                holder.zanNumText = (TextView) convertView.findViewById(R.id.tv_zan_num);
                holder.zanIcon = (ETIconTextView) convertView.findViewById(R.id.ettv_zan);

                holder.zanLayout = (LinearLayout) convertView.findViewById(R.id.ll_zan);
                holder.zanLayout.setOnClickListener(commentClickListener);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                CommentItem item = comments.get(position);

                // A non-empty lastUserNick replaces the commenter's nick and avatar.
                if (!TextUtils.isEmpty(item.lastUserNick)) {
                    holder.nickText.setText(item.lastUserNick);
                    holder.avatarImage.loadImage(item.lastUserAvatar, R.drawable.person_default);
                } else {
                    holder.nickText.setText(item.nick);
                    holder.avatarImage.loadImage(item.avatar, R.drawable.person_default);
                }

                // Praise count and icon are hidden for feedback posts but keep their space.
                if(threadInfo.isFeedback == 1){

                    holder.zanNumText.setVisibility(View.INVISIBLE);
                    holder.zanIcon.setVisibility(View.INVISIBLE);
                }else {

                    holder.zanNumText.setVisibility(View.VISIBLE);
                    holder.zanIcon.setVisibility(View.VISIBLE);
                }

                //添加回复对象的@昵称
                holder.descText.setText("");

                // A reply target is shown as a colored "@nick:" prefix before the content.
                if (!TextUtils.isEmpty(item.replyNick))
                    holder.descText.append(Html.fromHtml("<font color='#5cb8e6'>@" + item.replyNick + ":</font>"));

                // Zero praises show a single space instead of a number.
                holder.zanNumText.setText(item.praiseNum > 0 ? ("" + item.praiseNum) : " ");
                holder.descText.append(item.content);
                holder.timeText.setText(item.time);
                holder.moreButton.setTag(position);
                holder.zanLayout.setTag(position);

                holder.zanNumText.setTextColor(item.hasPraised == 0 ? Color.argb(50, 0, 0, 0) : AppConstants.colorTeal);
                holder.zanIcon.setTextColor(item.hasPraised == 0 ? Color.argb(50, 0, 0, 0) : AppConstants.colorTeal);
                holder.zanIcon.setText(item.hasPraised == 0 ? "\ue609" : "\ue611");

                // Binding position 7 refreshes the header ad while one is loaded.
                if (position == 7 && threadAdLoader != null) {
                    threadAdLoader.refreshAd();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Creates the rich-text WebView once. Its client measures the page after load, reports
     * host-lookup and 404 errors through msgError, sends every real link out of the view, and
     * resizes the view from the webh: height reports.
     */
    private void initDetailWebView() {

        if (detailWebView == null) {

            try {

                detailWebView = new ETWebView(context);
                webViewLayout.setMinimumHeight(webMinHeight);
                detailWebView.setIsNeedLoadRemoveAdJs(true);
                webViewLayout.addView(detailWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                detailWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        // Measures only when the user has not navigated; a queued measurement is
                        // dropped first, so one runs per finished load.
                        if(detailWebView != null && !detailWebView.userNavigated){

                            if(handler.hasMessages(msgLoadWebHeight)){
                                handler.removeMessages(msgLoadWebHeight);
                            }

                            handler.sendEmptyMessage(msgLoadWebHeight);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);

                        // Load errors of these two kinds close the screen through msgError.
                        if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == 404) {
                            handler.obtainMessage(msgError, 1).sendToTarget();
                        }
                    }

                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Real links go to the app handler or to WebViewActivity, never into this
                        // WebView.
                        if (!TextUtils.isEmpty(url) && !url.startsWith("webh:")) {

                            if (url.startsWith(CommonUtils.appUrlPrefix) && CommonUtils.handleAppUrl(LifeDetailsActivity.this, url)) {
                                return true;
                            }

                            Intent it = new Intent(LifeDetailsActivity.this, WebViewActivity.class);
                            it.putExtra("webUrl", url);
                            startActivity(it);
                        } else if (url != null && url.startsWith("webh:")) {
                            CommonUtils.log("theHeight url:" + url);
                            // 打开， 则计算输出
                            try {
                                // Height reports are ignored once the user has scrolled past the
                                // WebView; the reported CSS height is treated as dp and converted
                                // to pixels.
                                if(!webScrolledPastTop){

                                    int scrollHeight = Integer.valueOf(url.trim().replace("webh:", ""));
                                    int theHeight = CommonUtils.dipToPx(context, scrollHeight);

                                    CommonUtils.log("theHeight:" + theHeight);

                                    // Below webMinHeight the page may still be loading: the first
                                    // such report schedules another measurement in 500 ms, and a
                                    // second one accepts the height, raising anything under 150 px
                                    // to webMinHeight.
                                    if (theHeight < webMinHeight) {// 可能是 未加载出来 -1
                                        // E.g. with webMinHeight 1280, a first report of 900
                                        // measures again, and a second report of 900 sets the view
                                        // to 900 px, while a second report of 100 sets it to 1280.
                                        if (webHeight == -1) {

                                            if(handler.hasMessages(msgLoadWebHeight)){
                                                handler.removeMessages(msgLoadWebHeight);
                                            }

                                            handler.sendEmptyMessageDelayed(msgLoadWebHeight, 500);
                                        } else {

                                            if(theHeight < 150){
                                                theHeight = webMinHeight;
                                            }

                                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) detailWebView.getLayoutParams();
                                            params.height = theHeight;
                                            detailWebView.setLayoutParams(params);
                                            webViewLayout.setMinimumHeight(theHeight);
                                            detailWebView.requestLayout();
                                        }

                                        webHeight = theHeight;

                                        // 刷新以获得js结果
                                        return true;
                                    }

                                    // Heights above webMaxHeight are capped to it.
                                    if (theHeight > webMaxHeight && webMaxHeight > 0){

                                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) detailWebView.getLayoutParams();
                                        params.height = webMaxHeight;
                                        detailWebView.setLayoutParams(params);
                                        webViewLayout.setMinimumHeight(webMaxHeight);
                                        detailWebView.requestLayout();
                                    }else if (webHeight != -1 && theHeight > webHeight + 30){// 可能是 未加载出来 -1
                                        // Growth of more than 30 px over the remembered height
                                        // switches to WRAP_CONTENT with a minimum of half the new
                                        // height; e.g. remembered 900 and a new 1400 give a
                                        // minimum of 700.
                                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) detailWebView.getLayoutParams();
                                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                        detailWebView.setLayoutParams(params);
                                        detailWebView.setMinimumHeight(theHeight / 2);
                                        detailWebView.requestLayout();
                                    }

                                    // A report at or above webMinHeight clears the remembered
                                    // height.
                                    webHeight = -1;
                                }
                            } catch (Exception e) {
                            }
                        }

                        return true;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the keyboard and the mask together; showCommentInput below does the reverse.
     */
    private void hideCommentInput() {
        CommonUtils.hideSoftInput(commentEditText);
        keyboardMaskView.setVisibility(View.GONE);
    }

    private void showCommentInput() {
        CommonUtils.showSoftInput(commentEditText);
        keyboardMaskView.setVisibility(View.VISIBLE);
    }

    /**
     * Same flow as reportThread, but for one comment id.
     */
    private void reportComment(final String commentId) {
        new Thread() {
            @Override
            public void run() {
                int status = 0;

                try {
                    String response = LifeCommentService.getInstance().reportComment(context, commentId, 6);
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject root = new JSONObject(response);
                        status = root.optInt("status", 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Message msg = handler.obtainMessage();
                msg.what = msgToast;
                switch (status) {
                    case 1000:
                        msg.obj = context.getString(R.string.jubao_success);
                        break;
                    case 1005:
                        msg.obj = context.getString(R.string.jubao_exist);
                        break;
                    case 4010:
                        msg.obj = context.getString(R.string.jubao_thread_delete);
                        break;
                    default:
                        msg.obj = context.getString(R.string.jubao_failed);
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Busy flags for votes and comment posting, read and written from worker threads.
     */
    private boolean actionBusy = false; // 表态(赞、踩等)进行中
    private boolean commentBusy = false; // 评论提交中

    // =========== 生命周期 begin ===========
    private RelativeLayout themedRootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the layout, reads intent extras and screen-derived sizes, then calls initViews,
        // which depends on all of them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.life_details_activity);
        context = this.getApplicationContext();
        themedRootLayout = (RelativeLayout) findViewById(R.id.ll_root);
        themedRootLayout.setOnClickListener(mainClickListener);

        // Computed before initViews so the scroll listener and WebView sizing see real bounds.
        webMinHeight = AppConstants.screenHeight * 2 / 3;
        webMaxHeight = (int) (AppConstants.screenHeight * 0.8f);

        applyTheme(themedRootLayout);

        if (getIntent().hasExtra("tid")) {
            threadId = getIntent().getStringExtra("tid");
        }
        if (getIntent().hasExtra("objstring")) {
            presetDetailJson = getIntent().getStringExtra("objstring");
        }
        if (getIntent().hasExtra("showSoftKeyboard")) {
            showKeyboardOnStart = getIntent().getBooleanExtra("showSoftKeyboard", false);
        }

        if (null == threadId) {
            threadId = "";
        }

        // Any is_feedback extra, even 0, clears firstLoad, so the handler will not start the first
        // comment load; initViews starts it directly only when the value is 1.
        if(getIntent().hasExtra("is_feedback")){
            isFeedback = getIntent().getIntExtra("is_feedback", 0) == 1;
            firstLoad = false;
        }

        fromActionBar = getIntent().getBooleanExtra("isFromActionBar", false);

        // Launch from the action bar advances the stored action-bar index, broadcasts the click,
        // and reports the ad click and the launch event.
        if (fromActionBar) {
            int hotIndex = CalendarPreferences.getInstance(this).getActionBarTodayHotIndex();
            CalendarPreferences.getInstance(this).setActionBarTodayHotIndex(hotIndex + 1);
            BroadcastUtils.sendBroadcastAction(this, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_clickedActionBarTodayHot");

            //track adver clik
            AdEventTracker.trackAdClick(context,
                    getIntent().getIntExtra("ad_item_id", -1),
                    getIntent().getStringExtra("callbackData"),
                    getIntent().getStringExtra("third_stats_click"));
            EventLogger.logEvent(ApplicationManager.appContext, "start_via_notificationnews");
        }

        userSession = SyncSettings.getInstance(context);
        getResources().getDisplayMetrics();
        commentHints = getResources().getStringArray(R.array.life_comment_arr);
        shareTips = getResources().getStringArray(R.array.life_share_arr);

        zanLabel = context.getString(R.string.zan);
        caiLabel = context.getString(R.string.cai);
        // E.g. at 1080 px wide and density 3: max (1080 - 72) * 3/4 = 756, half (1080 - 84)/2 =
        // 498, single (1080 - 72)/2 = 504.
        maxImageSize = (AppConstants.screenWidth - CommonUtils.dipToPx(this, 24.0F)) * 3 / 4;
        halfImageSize = (AppConstants.screenWidth - CommonUtils.dipToPx(this, 28.0F)) / 2;
        singleImageWidth = (AppConstants.screenWidth - CommonUtils.dipToPx(this, 24.0F)) / 2;

        initViews();

        // A missing extras bundle or start key throws inside the try and is ignored; only a launch
        // from PushHelper is logged.
        try {
            //start_via_push
            Bundle bundle = getIntent().getExtras();
            pushSource = bundle.getString(ECalendar.KEY_START_FROM);
            if (pushSource.equals(PushHelper.class.getName())) EventLogger.logEvent(ApplicationManager.appContext, "start_via_push");
        } catch (Exception e) {

        }
    }

    /**
     * Unregisters the event subscriptions of the share dialog held in shareDialog.
     */
    @Override
    protected void onDestroy() {
        if (shareDialog != null){
            shareDialog.unregisterEvents();
        }

        super.onDestroy();
    }


    // 收藏到笔记
    private void saveToNote() {
        // After one successful save, later taps only toast; otherwise a notebook group picker
        // opens and onActivityResult writes the note.
        if (noteSaved) {
            CommonUtils.showToast(context, "已保存");
        } else {
            Intent intent = new Intent(this, NoteBookGroupActivity.class);
            intent.putExtra("choose", true);
            intent.putExtra("isAdd", true);
            startActivityForResult(intent, requestNoteBook);
        }
    }

    private boolean noteSaved = false;// 是否保存到笔记了？收藏

    @Override
    protected void onBeforeFinish() {
        // Posts the collected change only if an action happened on a post with a positive id.
        if (threadEvent.action != 0 && threadEvent.threadId > 0) {
            EventBus.getDefault().post(threadEvent);
        }
        CommonUtils.hideSoftInput(commentEditText);
        super.onBeforeFinish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On a confirmed pick, the post text becomes a note stamped with the current time in both
        // the start and the "n" fields and filed under the returned catid, or 0 without data.
        if (requestCode == requestNoteBook && resultCode == Activity.RESULT_OK) { // 保持到笔记
            EcalendarTableNoteBook note = new EcalendarTableNoteBook();
            note.flag = 5;
            note.isSyn = 0;
            note.lineType = 1;
            note.title = threadInfo.content;
            note.isRing = 0;

            //明确 时间
            Calendar calendar = Calendar.getInstance();

            note.isNormal = 1;
            note.syear = calendar.get(Calendar.YEAR);
            note.smonth = calendar.get(Calendar.MONTH) + 1;
            note.sdate = calendar.get(Calendar.DATE);
            note.shour = calendar.get(Calendar.HOUR_OF_DAY);
            note.sminute = calendar.get(Calendar.MINUTE);

            note.nyear = note.syear;
            note.nmonth = note.smonth;
            note.ndate = note.sdate;
            note.nhour = note.shour;
            note.nminute = note.sminute;
            note.advance = 0;

            note.time = calendar.getTimeInMillis();
            note.catId = data != null ? data.getIntExtra("catid", 0) : 0;
            note.sub_catid = 0;
            note.update_time = System.currentTimeMillis();

            // 内容
            if (threadInfo.type.equals("PHOTO") && threadInfo.images != null) // 照片
            {
                // PHOTO posts attach each picture URL as a new media entry with action "A".
                if (note.picList == null) {
                    note.picList = new ArrayList<>();
                }

                // 新增
                for (String path : threadInfo.images) {
                    NoteBookMediaBean newMedia = new NoteBookMediaBean();
                    newMedia.path = path;
                    newMedia.action = "A";
                    note.picList.add(newMedia);
                }
            }

            // 地点
            note.city = userSettings.getCityName();

            // Today's cached weather fills the note; any exception leaves the weather fields
            // unset.
            try { // 天气
                String cityKey = userSettings.getCityKey1();

                if (!TextUtils.isEmpty(cityKey)) {
                    WeathersBean weathers = WeatherLoader.getCachedWeather(context, cityKey);

                    int todayIndex = weathers.getTodayPosition();

                    // The index is bounds-checked against the cached list before use, and the day
                    // or night type is chosen by CommonUtils.isDaytime.
                    if (todayIndex > -1 && todayIndex < weathers.weatherList.size()) { // 客户端判断
                        WeatherBean todayWeather = weathers.weatherList.get(todayIndex);
                        boolean isDay = CommonUtils.isDaytime(todayWeather);
                        note.temph = todayWeather.high;
                        note.templ = todayWeather.low;
                        note.weather = isDay ? todayWeather.daytype : todayWeather.nighttype;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 内容需要处理
            note.data = note.beanToJsonString();

            // The new row id is passed to the notice update; noteSaved then blocks a second save.
            int noteId = (int) (CalendarDbManager.getInstance(context).insertEvent(note));
            RefreshManager.getInstance(context).updateNotice(noteId, note.flag, note.lineType, note.sub_catid);
            CommonUtils.showToast(context, "保存成功");
            noteSaved = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through closeActivity and is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            closeActivity();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Holder for the shown post; flags such as isLiked, isUnliked, isFeedback and isMyPost use 1
     * for true and 0 for false.
     */
    class ThreadInfo {
        protected String type = "PHOTO";
        protected String extUrl = "";
        int id = 0;
        String authorAvatar = "";
        String authorUid = "";
        String authorNick = "";
        String coverUrl = "";
        String content = "";
        String summary = "";
        String createTime = "";
        String city = "";
        String lastUserNick = "";
        String lastUserAvatar = "";
        String[] images = null;
        String shareLink = "";
        String goOutLink = "";
        int coverWidth = 0, coverHeight = 0;
        int isMyPost = 0;
        /**
         * praiseThread and dislikeThread keep isLiked and isUnliked from both being 1.
         */
        int isLiked = 0, isUnliked = 0, isFeedback = 0;
        int likeCount = 0, unlikeCount = 0, commentCount = 0, shareCount = 0;
        int gdtDisplay = 0;
        String alertsArray = "";
    }

    /**
     * Row data built by loadComments; gotSelf 1 marks the user's own comment and hasPraised 1 the
     * user's praise.
     */
    class CommentItem {
        int id = 0;
        String avatar = "";
        String nick = "";
        String replyNick = "";
        String content = "";
        String time = "";
        int gotSelf = 0;
        int hasPraised = 0;
        int praiseNum = 0;
        String lastUserNick = "";
        String lastUserAvatar = "";
    }
}
