/*
 * Shows the signed-in user's own posts as a paged card list with pull-to-refresh, like and unlike
 * toggles, sharing, and deletion. loadPage runs on a worker thread, parses the server JSON into
 * LifeFragment.LifeItemData items, and sends them to handler. handler runs on the main thread,
 * replaces or extends threads, and refreshes ThreadAdapter. The vote and delete workers also
 * change threads items and report back through handler with MSG_NOTIFY, MSG_TOAST or MSG_DELETED.
 * ThreadEvent messages on EventBus keep the list in step with changes made elsewhere, including
 * this screen's own deletions.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.model.RefreshEvent;
import cn.ralvitor.ecalendar.model.ThreadEvent;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ByteEncoder;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.ShareMenuPopup;
import cn.ralvitor.ecalendar.common.customviews.ETIconTextView;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ImageCacheHelper;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.eloader.image.ETImageView;
import cn.weather.cool.R;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class LifeMyThreadActivity extends EFragmentActivity {
    private SyncSettings userInfoManager;
    private LinearLayout rootLayout;
    private PullToRefreshRelativeLayout refreshLayout;
    private Button backButton;
    private ListView listView;
    private LoadingView loadingView;
    private LoadingViewBottom bottomLoadingView;
    private LinearLayout noDataLayout;
    /**
     * Formats each post's create_time as month-day hour:minute; it is used inside loadPage's
     * worker thread.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
    private Context context;
    /**
     * Sent as local_svc_version. It stays empty until onCreate reads the package versionCode, and
     * stays empty if that lookup throws.
     */
    private String localSvcVersion = "";
    /**
     * Backing list for ThreadAdapter. Because of the 1px header row, threads index i is shown at
     * ListView position i + 1.
     */
    private ArrayList<LifeFragment.LifeItemData> threads = new ArrayList<>();
    private ThreadAdapter adapter;
    /**
     * Blocks a second next-page request. The scroll listener sets it, and only MSG_APPEND or
     * MSG_LOAD_FAILED clear it.
     */
    private boolean loadingMore = false;
    private float thumbWidth = 0;
    private float thumbHeight = 0;
    private String zanLabel;
    private String caiLabel;
    /**
     * currentPage and totalPages come from the "page" and "total" fields of each response, both
     * defaulting to 1. More pages are assumed while currentPage < totalPages.
     */
    private int currentPage;
    private int totalPages;
    /**
     * One past the last visible ListView position, header row included, as last reported by
     * onScroll.
     */
    private int lastVisibleIndex = 0;
    /**
     * Pixel sizes computed once in onCreate and used by getView for cards with one, two, or three
     * or more images.
     */
    private int maxImageSize = 0;
    private int defaultImageWidth = 0;
    private int twoImageSize = 0;
    private int threeImageSize = 0;

    /**
     * Both dialogs are created on first use and reused afterwards.
     */
    private ShareDialog shareDialog;
    private ShareMenuPopup moreDialog;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list has a 1px header, so positions are shifted by one
            if (position < 1 || position > threads.size()) return;
            // Converts the ListView position to a threads index, so row 1 maps to threads[0].
            LifeFragment.LifeItemData item = threads.get(position - 1);
            Intent i = new Intent(LifeMyThreadActivity.this, LifeDetailsActivity.class);
            // The detail screen receives the post id as a String extra named tid.
            i.putExtra("tid", "" + item.id);
            startActivity(i);
        }
    };

    /**
     * Fetches one page of the user's posts on a new thread and reports the outcome to handler.
     * Page 1 produces MSG_REFRESH, MSG_LOAD_EMPTY or MSG_LOAD_FAILED. Any later page always
     * produces MSG_APPEND, even with an empty list, unless an exception produces MSG_LOAD_FAILED.
     */
    private void loadPage(final int page) {
        new Thread() {
            @Override
            public void run() {
                try {
                    ArrayList<LifeFragment.LifeItemData> data = new ArrayList<>();
                    // auth_token is this small JSON object, holding the sync key, platform and
                    // session id, passed through ByteEncoder.encode.
                    JSONObject json = new JSONObject();
                    json.put("acctk", userInfoManager.getSyncKey());
                    json.put("up", "ANDROID");
                    json.put("device", userInfoManager.getSessionId());
                    String authToken = ByteEncoder.encode(json.toString().getBytes());
                    // devid is the MD5 hex of the IMEI, MAC address and Android id concatenated in
                    // that order.
                    String devid = CommonUtils.md5Hex((userSettings.getImei() + userSettings.getMacAddress()
                            + userSettings.getAndroidId()).getBytes());
                    Hashtable<String, String> params = new Hashtable<>();
                    params.put("app_key", "92408001");
                    params.put("app_ts", "" + System.currentTimeMillis());
                    params.put("devid", devid);
                    params.put("local_svc_version", localSvcVersion);
                    params.put("auth_token", authToken);
                    params.put("uid", userInfoManager.getSyncId());
                    params.put("page", "" + page);
                    params.put("locale", "zh_CN");
                    // The parameter table goes through HttpManager.addCommonParams before it is
                    // posted to ApiUrls.myPostsUrl.
                    HttpManager.addCommonParams(ApplicationManager.appContext, params);
                    String response = HttpManager.getInstance().postParams(ApiUrls.myPostsUrl, params);
                    // A response that is not valid JSON throws here and ends in MSG_LOAD_FAILED
                    // from the catch block below.
                    json = new JSONObject(response);

                    // Paging fields are taken from the response before status is checked, so they
                    // are updated even when the request reports failure.
                    currentPage = json.optInt("page", 1);
                    totalPages = json.optInt("total", 1);
                    int status = json.optInt("status");
                    if (status == 1000) {
                        JSONArray arr = json.optJSONArray("data");
                        if (arr != null) {
                            int len = arr != null ? arr.length() : 0;
                            for (int i = 0; i < len; i++) {
                                JSONObject postJson = arr.getJSONObject(i);
                                LifeFragment.LifeItemData post = new LifeFragment.LifeItemData();
                                post.id = postJson.optInt("id", 0);
                                post.type = postJson.optString("type", "");
                                // Only RTEXT and PHOTO posts are kept. RTEXT shows the summary and
                                // PHOTO shows the full content, and every other type is skipped,
                                // so data can end up shorter than arr.
                                if (post.type.equals("RTEXT")) post.content = postJson.optString("summary", "");
                                else if (post.type.equals("PHOTO"))
                                    post.content = postJson.optString("content", "");
                                else
                                    continue;
                                JSONObject user = postJson.optJSONObject("user");
                                if (user != null) {
                                    post.avatar = user.optString("avatar", "");
                                    post.nick = user.optString("nick", "");
                                }
                                JSONObject cover = postJson.optJSONObject("cover");
                                if (cover != null) {
                                    post.coverUrl = cover.optString("url", "");
                                    post.coverWidth = cover.optInt("width");
                                    post.coverHeight = cover.optInt("height");
                                }
                                // attachment_address is itself a JSON string, and its img array
                                // lists image URLs. A malformed value throws and fails the whole
                                // page.
                                String attachmentAddress = postJson.optString("attachment_address", "");
                                if (!TextUtils.isEmpty(attachmentAddress)) {
                                    JSONObject attachmentJson = new JSONObject(attachmentAddress);
                                    JSONArray imgArr = attachmentJson.optJSONArray("img");
                                    int attLen = imgArr != null ? imgArr.length() : 0;
                                    for (int j = 0; j < attLen; j++) {
                                        post.images.add(imgArr.getString(j));
                                    }
                                }
                                post.shareLink = postJson.optString("share_link", "");
                                post.goOut = postJson.optString("go_out", "");
                                post.isLike = postJson.optInt("is_like", 0);
                                post.isUnlike = postJson.optInt("is_unlike", 0);
                                post.createTime = CommonUtils.formatTime(postJson.optLong("create_time", 0L), dateFormat);
                                // The linkified text is built here on the worker thread, so
                                // getView only has to set it.
                                post.contentText = LifeCommentService.getInstance().linkifyUrls(context, post.content, post.goOut);
                                JSONObject statistic = postJson.optJSONObject("stats");
                                if (statistic != null) {
                                    post.likeCount = statistic.optInt("like", 0);
                                    post.unlikeCount = statistic.optInt("unlike", 0);
                                    post.shareCount = statistic.optInt("share", 0);
                                    post.commentCount = statistic.optInt("comments", 0);
                                }
                                post.isMyPost = postJson.optInt("is_my_post", 0);

                                // Fall back to the cover image when there are no attachments
                                if (post.images.size() == 0 && !TextUtils.isEmpty(post.coverUrl))
                                    post.images.add(post.coverUrl);
                                // Keeps the raw post JSON on the item next to the parsed fields.
                                post.json = postJson;
                                data.add(post);
                            }
                        }
                    }

                    // On page 1 an empty result decides the screen state. Status 1000 means the
                    // user has no posts, and any other status is shown as a load failure.
                    if (page == 1) {
                        if (data.size() < 1) {
                            handler.sendEmptyMessage(status == 1000 ? MSG_LOAD_EMPTY : MSG_LOAD_FAILED);
                            return;
                        }
                        Message msg = handler.obtainMessage();
                        msg.what = MSG_REFRESH;
                        msg.obj = data;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = MSG_APPEND;
                        msg.obj = data;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    // Any exception, whether network or parsing, becomes MSG_LOAD_FAILED. That
                    // also clears loadingMore, so a later scroll can retry the page.
                    e.printStackTrace();
                    handler.sendEmptyMessage(MSG_LOAD_FAILED);
                }
            }
        }.start();
    }

    /**
     * The two checks are independent ifs. The back button closes the screen, and a tap on the
     * empty-state layout opens the publish screen.
     */
    private View.OnClickListener generalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                closeActivity();
            }

            if (v == noDataLayout) {
                Intent i = new Intent(LifeMyThreadActivity.this, LifePublishActivity.class);
                startActivity(i);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before the findViewById calls and initViews, since they look up
        // views in this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.life_mythread_activity);
        context = this;
        rootLayout = (LinearLayout) findViewById(R.id.ll_root);
        applyTheme(rootLayout);
        userInfoManager = SyncSettings.getInstance(this);
        thumbWidth = (AppConstants.screenWidth - CommonUtils.dipToPx(context, 32.0F)) / 3;
        thumbHeight = thumbWidth;
        zanLabel = context.getString(R.string.zan);
        caiLabel = context.getString(R.string.cai);

        // Integer division truncates. Example: with AppConstants.screenWidth 1080 and dip2px giving
        // 72 for 24dp, maxImageSize is 1008*3/4 = 756 and defaultImageWidth is 504. With 84 for
        // 28dp, twoImageSize is 498, and with 96 for 32dp, threeImageSize is 328.
        maxImageSize = (AppConstants.screenWidth - CommonUtils.dipToPx(this, 24.0F)) * 3 / 4;
        defaultImageWidth = (AppConstants.screenWidth - CommonUtils.dipToPx(this, 24.0F)) / 2;
        twoImageSize = (AppConstants.screenWidth - CommonUtils.dipToPx(this, 28.0F)) / 2;
        threeImageSize = (AppConstants.screenWidth - CommonUtils.dipToPx(this, 32.0F)) / 3;
        // A failed version lookup is ignored, and local_svc_version is then sent empty.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            localSvcVersion = "" + packageInfo.versionCode;
        } catch (Exception e) {
        }
        // Registering before initViews means ThreadEvents are received from the first load onward.
        // It pairs with the unregister in onDestroy.
        EventBus.getDefault().register(this);
        initViews();
    }

    @Override
    public void onDestroy() {
        // Unregistering here stops the bus from delivering events to a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * greenrobot EventBus finds onEvent by its name and parameter type and by default delivers on
     * the posting thread. Action 1 copies a post's vote and comment state, action 2 removes the
     * post, and events without a positive threadId are ignored.
     */
    public void onEvent(ThreadEvent event) {
        if (event == null || event.threadId <= 0) return;
        switch (event.action) {
            case 1:
                // Linear scan by post id that stops at the first match.
                for (int i = 0, size = threads.size(); i < size; i++) {
                    LifeFragment.LifeItemData item = threads.get(i);
                    if (item.id == event.threadId) {
                        item.isLike = event.isLike;
                        item.isUnlike = event.isUnlike;
                        item.likeCount = event.likeCount;
                        item.unlikeCount = event.unlikeCount;
                        item.commentCount = event.commentCount;
                        // The adapter refresh goes through handler, so it runs on the main thread
                        // whichever thread posted the event.
                        handler.sendEmptyMessage(MSG_NOTIFY);
                        break;
                    }
                }
                break;
            case 2:
                for (int i = 0, size = threads.size(); i < size; i++) {
                    LifeFragment.LifeItemData item = threads.get(i);
                    if (item.id == event.threadId) {
                        // The break after remove is required because size was cached when the loop
                        // started and later indices have shifted.
                        threads.remove(i);
                        handler.sendEmptyMessage(MSG_NOTIFY);
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Connects the buttons, pull-to-refresh, scroll-based paging and the header row, then requests
     * page 1.
     */
    private void initViews() {
        backButton = (Button) findViewById(R.id.button_back);
        backButton.setOnClickListener(generalClickListener);

        refreshLayout = (PullToRefreshRelativeLayout) findViewById(R.id.pullToRefreshRelativeLayout1);
        refreshLayout.setOnRefreshListener(new PullToRefreshRelativeLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always reloads page 1, and MSG_REFRESH then replaces the whole
                // list.
                loadPage(1);
            }

            @Override
            public void onRefreshCancelled() {
            }
        });

        listView = (ListView) findViewById(R.id.listView1);
        loadingView = (LoadingView) findViewById(R.id.loadingView1);
        noDataLayout = (LinearLayout) findViewById(R.id.linearLayou_nodata);
        noDataLayout.setOnClickListener(generalClickListener);
        // The footer spinner is created here but is attached to the list only in MSG_REFRESH, and
        // only when more pages remain.
        bottomLoadingView = new LoadingViewBottom(context);
        bottomLoadingView.setBackground(R.drawable.blank);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int first, int visibleItem, int total) {
                // Example: first 12 with 8 visible rows gives 20. Header and footer rows are
                // counted too.
                lastVisibleIndex = first + visibleItem;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Paging starts when scrolling stops near the end. With 20 threads and
                    // lastVisibleIndex 20, page 1 of 3 leads to loadPage(2). Nothing happens once
                    // currentPage reaches totalPages.
                    if (lastVisibleIndex >= threads.size()) {
                        if (currentPage < totalPages && !loadingMore) {
                            // The flag is set before loadPage, so further idle events cannot start
                            // the same page twice.
                            loadingMore = true;
                            loadPage(currentPage + 1);
                        }
                    }
                }
            }
        });
        // The header is added before any adapter is set, since the adapter is first attached in
        // MSG_REFRESH. This extra row is why item clicks subtract one from the position.
        TextView headerGap = new TextView(context);
        headerGap.setHeight(1);
        listView.addHeaderView(headerGap);
        refreshLayout.setListView(listView);
        // The first load. loadingView stays visible until handler receives a result.
        loadPage(1);
    }

    /**
     * Builds one card per entry in threads. Child views are cached in a ViewHolder stored as the
     * row's tag.
     */
    private class ThreadAdapter extends BaseAdapter {
        ViewHolder holder;

        @Override
        public int getCount() {
            return threads.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each new row is inflated once and its four click listeners are attached once. The
            // listeners find their post through the position tags set at the end of each bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.life_data_item_card_new, null);
                holder = new ViewHolder();
                holder.container = (LinearLayout) convertView.findViewById(R.id.relativeLayout1);
                holder.nickText = (TextView) convertView.findViewById(R.id.textView_nick);
                holder.descText = (LifeUrlTextView) convertView.findViewById(R.id.textView_desc);
                holder.timeText = (TextView) convertView.findViewById(R.id.textView_time);
                holder.moreIcon = (ImageView) convertView.findViewById(R.id.iv_more);
                holder.picCountText = (TextView) convertView.findViewById(R.id.textView_picNum);
                holder.avatarImage = (ETNetworkImageView) convertView.findViewById(R.id.imageView2);
                holder.avatarImage.setDisplayMode(ETImageView.DisplayMode.CIRCLE);
                holder.picContainer = (RelativeLayout) convertView.findViewById(R.id.relativeLayout_pic);
                holder.pic1Image = (ETNetworkImageView) convertView.findViewById(R.id.imageView_1);
                holder.pic2Image = (ETNetworkImageView) convertView.findViewById(R.id.imageView_2);
                holder.pic3Image = (ETNetworkImageView) convertView.findViewById(R.id.imageView_3);
                holder.zanLayout =  (LinearLayout) convertView.findViewById(R.id.linearLayout_action1);
                holder.caiLayout =  (LinearLayout) convertView.findViewById(R.id.linearLayout_action2);
                holder.commentLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout_action3);
                holder.zanText = (TextView) convertView.findViewById(R.id.tv_zan);
                holder.caiText = (TextView) convertView.findViewById(R.id.tv_cai);
                holder.commentText = (TextView) convertView.findViewById(R.id.tv_pinglun);
                holder.zanIcon = (ETIconTextView) convertView.findViewById(R.id.ettv_zan);
                holder.caiIcon = (ETIconTextView) convertView.findViewById(R.id.ettv_cai);
                holder.zanLayout.setOnClickListener(praiseClickListener);
                holder.caiLayout.setOnClickListener(treadClickListener);
                holder.commentLayout.setOnClickListener(commentClickListener);
                holder.moreIcon.setOnClickListener(moreClickListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                LifeFragment.LifeItemData item = threads.get(position);
                holder.nickText.setText(item.nick);
                holder.avatarImage.loadImage(item.avatar, R.drawable.person_default);
                // Visibility depends on the raw content, while the text shown is the linkified
                // contentText.
                if (TextUtils.isEmpty(item.content))
                    holder.descText.setVisibility(View.GONE);
                else {
                    holder.descText.setVisibility(View.VISIBLE);
                    holder.descText.setText(item.contentText);
                }
                holder.timeText.setText(item.createTime);

                int picCount = item.images.size();
                // With no images the text may take 6 lines, otherwise 3.
                if (picCount < 1) {
                    holder.picContainer.setVisibility(View.GONE);
                    holder.descText.setMaxLines(6);
                } else {
                    holder.descText.setMaxLines(3);
                    holder.picContainer.setVisibility(View.VISIBLE);
                    // The count badge is hidden first because a recycled row may still show it
                    // from a previous post.
                    holder.picCountText.setVisibility(View.GONE);
                    holder.pic1Image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (picCount == 1) {
                        holder.pic2Image.setVisibility(View.GONE);
                        holder.pic3Image.setVisibility(View.GONE);
                        int imageWidth;
                        int imageHeight;
                        // When a cover dimension is missing, a portrait box of defaultImageWidth
                        // by maxImageSize is used, for example 504 by 756.
                        if (item.coverHeight == 0 || item.coverWidth == 0) {
                            imageWidth = defaultImageWidth;
                            imageHeight = maxImageSize;
                        } else {
                            // Clamp to the maximum size while keeping the aspect ratio
                            imageWidth = item.coverWidth > maxImageSize ? maxImageSize : item.coverWidth;
                            imageHeight = item.coverHeight > maxImageSize ? maxImageSize : item.coverHeight;
                            if (item.coverWidth > 0 && item.coverHeight > 0) {
                                if (item.coverHeight * imageWidth > item.coverWidth * imageHeight)
                                    imageWidth = item.coverWidth * imageHeight / item.coverHeight;
                                else
                                    imageHeight = item.coverHeight * imageWidth / item.coverWidth;
                            }
                        }
                        // The single-image case installs a new params object with a 4dp right
                        // margin. The two- and three-image branches then change whatever params
                        // object pic1 carries after recycling.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
                        params.setMargins(0, 0, CommonUtils.dipToPx(LifeMyThreadActivity.this, 4.0F), 0);
                        holder.pic1Image.setLayoutParams(params);
                        holder.pic1Image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // The second argument of -1 is passed as the placeholder resource for post
                        // images.
                        holder.pic1Image.loadImage(item.images.get(0), -1);
                    } else if (picCount == 2) {
                        holder.pic2Image.setVisibility(View.VISIBLE);
                        holder.pic3Image.setVisibility(View.GONE);
                        // Here the existing params objects are reused, and only their width and
                        // height are changed to the square size.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.pic1Image.getLayoutParams();
                        params.width = twoImageSize;
                        params.height = twoImageSize;
                        params = (RelativeLayout.LayoutParams) holder.pic2Image.getLayoutParams();
                        params.width = twoImageSize;
                        params.height = twoImageSize;
                        holder.pic1Image.loadImage(item.images.get(0), -1);
                        holder.pic2Image.loadImage(item.images.get(1), -1);
                    } else if (picCount >= 3) {
                        holder.pic2Image.setVisibility(View.VISIBLE);
                        holder.pic3Image.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.pic1Image.getLayoutParams();
                        params.width = threeImageSize;
                        params.height = threeImageSize;
                        params = (RelativeLayout.LayoutParams) holder.pic2Image.getLayoutParams();
                        params.width = threeImageSize;
                        params.height = threeImageSize;
                        params = (RelativeLayout.LayoutParams) holder.pic3Image.getLayoutParams();
                        params.width = threeImageSize;
                        params.height = threeImageSize;
                        holder.pic1Image.loadImage(item.images.get(0), -1);
                        holder.pic2Image.loadImage(item.images.get(1), -1);
                        holder.pic3Image.loadImage(item.images.get(2), -1);
                    }
                    // Only three images are drawn. The badge shows the total count, for example 5.
                    if (picCount > 3) {
                        holder.picCountText.setText("" + picCount);
                        holder.picCountText.setVisibility(View.VISIBLE);
                    }
                }
                // A count below 1 shows the label text instead of a number.
                holder.zanText.setText(item.likeCount < 1 ? zanLabel : CommonUtils.formatCount(item.likeCount));
                holder.caiText.setText(item.unlikeCount < 1 ? caiLabel : CommonUtils.formatCount(item.unlikeCount));
                // Icons and counts for an unset vote use translucent black, alpha 68 out of 255,
                // and a set vote uses AppConstants.colorTeal.
                holder.zanIcon.setTextColor(item.isLike == 0 ? Color.argb(68, 0, 0, 0) : AppConstants.colorTeal);
                holder.caiIcon.setTextColor(item.isUnlike == 0 ? Color.argb(68, 0, 0, 0) : AppConstants.colorTeal);
                holder.zanIcon.setText(item.isLike == 0 ? "\ue609" : "\ue611");
                holder.caiIcon.setText(item.isUnlike == 0 ? "\ue608" : "\ue610");
                holder.zanText.setTextColor(item.isLike == 0 ? Color.argb(68, 0, 0, 0) : AppConstants.colorTeal);
                holder.caiText.setTextColor(item.isUnlike == 0 ? Color.argb(68, 0, 0, 0) : AppConstants.colorTeal);
                // A zero comment count shows a single space.
                holder.commentText.setText(item.commentCount < 1 ? " " : CommonUtils.formatCount(item.commentCount));
                // Tags hold the threads index, with no header offset, for praiseClickListener,
                // treadClickListener, commentClickListener and moreClickListener.
                holder.zanLayout.setTag(Integer.valueOf(position));
                holder.caiLayout.setTag(Integer.valueOf(position));
                holder.commentLayout.setTag(Integer.valueOf(position));
                holder.moreIcon.setTag(Integer.valueOf(position));
                return convertView;
            } catch (Exception e) {
                // A binding error is only logged, and the row keeps whatever views it already had.
                e.printStackTrace();
            }
            return convertView;
        }

        class ViewHolder {
            LinearLayout container;
            ETNetworkImageView avatarImage;
            TextView nickText, picCountText, timeText;
            LifeUrlTextView descText;
            RelativeLayout picContainer;
            ETNetworkImageView pic1Image, pic2Image, pic3Image;
            LinearLayout zanLayout;
            LinearLayout caiLayout;
            LinearLayout commentLayout;
            TextView zanText, caiText;
            TextView commentText;
            ETIconTextView zanIcon, caiIcon;
            ImageView moreIcon;
        }
    }

    private View.OnClickListener praiseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no network only a toast appears. Otherwise the position tag set in getView
            // selects the post for praise.
            if (!HttpManager.isNetworkConnected(context)) {
                CommonUtils.showToast(context, context.getString(R.string.checknet));
            } else
                try {
                    int position = Integer.valueOf(v.getTag().toString());
                    praise(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    };

    /**
     * One flag is shared by praise and tread. It is tested inside the worker thread, so a tap on
     * either vote while a request runs ends without any change.
     */
    private boolean requestPending = false;

    /**
     * Applies the vote locally, sends it, and undoes the local change if the server does not
     * return status 1000.
     */
    private void praise(final int position) {
        new Thread() {
            @Override
            public void run() {
                if (requestPending) return;
                requestPending = true;
                boolean success = false;
                LifeFragment.LifeItemData item = threads.get(position);
                // toZan is true when this tap adds the zan and false when it withdraws it. oldIsCai
                // keeps the earlier cai state so a failed add can restore it.
                boolean toZan = item.isLike == 0;
                int oldIsCai = item.isUnlike;

                // Update the UI first and roll back if the request fails
                if (toZan) {
                    item.isLike = 1;
                    item.likeCount += 1;
                    if (item.isUnlike == 1) {
                        item.isUnlike = 0;
                        item.unlikeCount -= 1;
                    }
                } else {
                    item.isLike = 0;
                    item.likeCount -= 1;
                }
                // The card is refreshed before the network call, so the tap is visible at once.
                handler.sendEmptyMessage(MSG_NOTIFY);

                try {
                    // An empty result, any other status or an exception all count as failure.
                    String result = LifeCommentService.getInstance().praisePost(context, "" + item.id, toZan);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject json = new JSONObject(result);
                        int status = json.optInt("status", 0);
                        if (status == 1000)
                            success = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The rollback reverses exactly the step taken above. A failed add turns 5/1 back
                // into 4/2 and marks cai again when oldIsCai was 1. A failed withdrawal puts the zan
                // back.
                if (!success) {
                    // On failure a toast is queued, the fields are restored, and the card is
                    // refreshed again.
                    if (toZan) {
                        Message msg = handler.obtainMessage();
                        msg.what = MSG_TOAST;
                        msg.obj = context.getString(R.string.praise_failed);
                        handler.sendMessage(msg);

                        item.isLike = 0;
                        item.likeCount -= 1;
                        if (oldIsCai == 1) {
                            item.isUnlike = 1;
                            item.unlikeCount += 1;
                        }
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = MSG_TOAST;
                        msg.obj = context.getString(R.string.unpraise_failed);
                        handler.sendMessage(msg);

                        item.isLike = 1;
                        item.likeCount += 1;
                    }
                    handler.sendEmptyMessage(MSG_NOTIFY);
                }
                // The flag is cleared on both the success and the failure path, so the next vote
                // is accepted.
                requestPending = false;
            }
        }.start();

    }

    private View.OnClickListener treadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!HttpManager.isNetworkConnected(context)) {
                CommonUtils.showToast(context, context.getString(R.string.checknet));
            } else
                try {
                    int position = Integer.valueOf(v.getTag().toString());
                    tread(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    };

    /**
     * Same optimistic flow as praise, with postTread and the cai fields.
     */
    private void tread(final int position) {
        new Thread() {
            @Override
            public void run() {
                if (requestPending) return;
                requestPending = true;
                boolean success = false;
                LifeFragment.LifeItemData item = threads.get(position);
                // This mirrors praise with the roles swapped: adding cai clears an existing zan,
                // and oldIsZan keeps the earlier zan state for the rollback.
                boolean toCai = item.isUnlike == 0;
                int oldIsZan = item.isLike;

                // Update the UI first and roll back if the request fails
                if (toCai) {
                    item.isUnlike = 1;
                    item.unlikeCount += 1;
                    if (item.isLike == 1) {
                        item.isLike = 0;
                        item.likeCount -= 1;
                    }
                } else {
                    item.isUnlike = 0;
                    item.unlikeCount -= 1;
                }
                handler.sendEmptyMessage(MSG_NOTIFY);

                try {
                    String result = LifeCommentService.getInstance().postTread(context, "" + item.id, toCai);
                    if (!TextUtils.isEmpty(result))
                        success = new JSONObject(result).optInt("status", 0) == 1000;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!success) {
                    if (toCai) {
                        Message msg = handler.obtainMessage();
                        msg.what = MSG_TOAST;
                        msg.obj = context.getString(R.string.tread_failed);
                        handler.sendMessage(msg);

                        // Restores the cai and, when oldIsZan was 1, the zan that the optimistic
                        // step cleared.
                        item.isUnlike = 0;
                        item.unlikeCount -= 1;
                        if (oldIsZan == 1) {
                            item.isLike = 1;
                            item.likeCount += 1;
                        }
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = MSG_TOAST;
                        msg.obj = context.getString(R.string.untread_failed);
                        handler.sendMessage(msg);

                        item.isUnlike = 1;
                        item.unlikeCount += 1;
                    }
                    handler.sendEmptyMessage(MSG_NOTIFY);
                }

                // Released here so either vote can be sent again.
                requestPending = false;
            }
        }.start();
    }

    private View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the same detail screen as an item click, but with showSoftKeyboard set so the
            // comment box can open straight away.
            try {
                int position = Integer.valueOf(v.getTag().toString());
                LifeFragment.LifeItemData item = threads.get(position);
                Intent i = new Intent(LifeMyThreadActivity.this, LifeDetailsActivity.class);
                i.putExtra("tid", "" + item.id);
                i.putExtra("showSoftKeyboard", true);
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                int position = Integer.valueOf(v.getTag().toString());
                LifeFragment.LifeItemData item = threads.get(position);
                // The popup is created once and reused. updateVisibility is told whether isMyPost
                // is 1, and show passes the position that comes back to onItemSelected.
                if (moreDialog == null)
                    moreDialog = new ShareMenuPopup(LifeMyThreadActivity.this, moreMenuListener);
                moreDialog.updateVisibility(item.isMyPost == 1);
                moreDialog.show(v, position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private ShareMenuPopup.ItemSelectListener moreMenuListener = new ShareMenuPopup.ItemSelectListener() {
        @Override
        public void onItemSelected(final int position, int type) {
            // Type 0 shares and type 1 asks to delete. The bounds check covers a list that shrank
            // while the popup was open.
            if (position < threads.size()) {
                switch (type) {
                    case 0:
                        share(threads.get(position));
                        break;
                    case 1:
                        ConfirmDialog dialog = new ConfirmDialog(LifeMyThreadActivity.this);
                        dialog.setMessage(R.string.delete_my_thread_notice);
                        dialog.setPositiveButton(R.string.btn_delete, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The post is looked up again when the user confirms, using the
                                // position captured when the menu was chosen.
                                LifeFragment.LifeItemData item = threads.get(position);
                                deleteThread(item.id);
                            }
                        });
                        dialog.setNegativeButton(R.string.btn_cancel, null);
                        dialog.show();
                        break;
                }
            }
        }
    };

    private void share(LifeFragment.LifeItemData item) {
        if (shareDialog == null)
            shareDialog = new ShareDialog(this);

        // The thumbnail path is asked from ImageCacheHelper only when the post has a cover, and
        // stays empty otherwise.
        String thumbPath = "";
        if (!TextUtils.isEmpty(item.coverUrl))
            thumbPath = ImageCacheHelper.getInstance(context).getThumbPath(item.coverUrl, AppConstants.screenWidth);

        // The share uses the app_name3 string as title, the post content as text, and the post's
        // share_link.
        shareDialog.setShareInfo(getString(R.string.app_name3),
                item.content,
                thumbPath,
                item.shareLink);
        shareDialog.show();
    }

    /**
     * Deletes the post on a worker thread. Only status 1000 counts as success, which sends
     * MSG_DELETED with the id in arg1, and anything else sends a failure toast.
     */
    private void deleteThread(final int threadId) {
        new Thread() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    String result = LifeCommentService.getInstance().deletePost(context, "" + threadId);
                    if (!TextUtils.isEmpty(result)) {
                        success = new JSONObject(result).optInt("status", 0) == 1000;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The message is taken from handler before branching, so one send covers both
                // outcomes.
                Message msg = handler.obtainMessage();
                if (success) {
                    msg.what = MSG_DELETED;
                    msg.arg1 = threadId;
                } else {
                    msg.what = MSG_TOAST;
                    msg.obj = context.getString(R.string.delete_my_thread_failed);
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * What codes for handler, sent by loadPage, onEvent, the vote workers and deleteThread.
     */
    private final int MSG_REFRESH = 1, MSG_APPEND = 2, MSG_LOAD_FAILED = 3, MSG_LOAD_EMPTY = 4, MSG_NOTIFY = 5, MSG_TOAST = 6, MSG_DELETED = 7;
    /**
     * Created during field initialisation on the main thread, so handleMessage runs there. Every
     * view change from the worker threads goes through it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH:
                    try {
                        ArrayList<LifeFragment.LifeItemData> data = (ArrayList<LifeFragment.LifeItemData>) msg.obj;
                        // The list is replaced, not merged. The adapter is created and attached on
                        // the first successful load, which is why MSG_NOTIFY checks it for null.
                        threads.clear();
                        threads.addAll(data);
                        if (adapter == null) {
                            adapter = new ThreadAdapter();
                            listView.setAdapter(adapter);
                        } else
                            adapter.notifyDataSetChanged();

                        if (refreshLayout.isRefreshing())
                            refreshLayout.collapseHeader();
                        // The footer is added at most once, because the count check stops later
                        // refreshes from adding another.
                        if (currentPage < totalPages && listView.getFooterViewsCount() < 1)
                            listView.addFooterView(bottomLoadingView);
                        // When no pages remain the footer is made invisible rather than removed,
                        // so it keeps its space.
                        bottomLoadingView.setVisibility(currentPage < totalPages ? View.VISIBLE : View.INVISIBLE);
                        loadingView.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_APPEND:
                    // Cleared first so the next page can be requested even if appending throws.
                    loadingMore = false;
                    try {
                        ArrayList<LifeFragment.LifeItemData> more = (ArrayList<LifeFragment.LifeItemData>) msg.obj;
                        threads.addAll(more);
                        adapter.notifyDataSetChanged();
                        bottomLoadingView.setVisibility(currentPage < totalPages ? View.VISIBLE : View.INVISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_LOAD_FAILED:
                    // Existing rows stay on screen. Only the spinners are stopped and a fixed
                    // failure toast appears, and the empty-state layout is not shown.
                    loadingMore = false;
                    CommonUtils.showToast(context, "加载失败，请检查网络后重试");
                    if (refreshLayout.isRefreshing())
                        refreshLayout.collapseHeader();
                    loadingView.setVisibility(View.GONE);
                    break;
                case MSG_LOAD_EMPTY:
                    if (refreshLayout.isRefreshing())
                        refreshLayout.collapseHeader();
                    loadingView.setVisibility(View.GONE);
                    // The empty-state layout is clickable and opens the publish screen through
                    // generalClickListener.
                    noDataLayout.setVisibility(View.VISIBLE);
                    break;
                case MSG_NOTIFY:
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    break;
                case MSG_TOAST:
                    try {
                        String content = (String) msg.obj;
                        CommonUtils.showToast(context, content);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_DELETED:
                    // The list is not changed here. A ThreadEvent with action 2 is posted, and
                    // this activity's own onEvent removes the row. A RefreshEvent is also posted
                    // to the bus.
                    ThreadEvent event = new ThreadEvent();
                    event.action = 2;
                    event.threadId = msg.arg1;
                    CommonUtils.showToast(context, R.string.delete_my_thread_success);
                    EventBus.getDefault().post(event);
                    EventBus.getDefault().post(new RefreshEvent());
                    break;
            }
        }
    };
}
