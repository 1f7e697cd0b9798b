/*
 * Shows the user's feedback posts as a paged list with pull-to-refresh, a load-more footer, a
 * back-to-top button and a per-row delete menu. requestFeedList is called with type 1 to replace
 * the list with page 1, or type 2 to append the next page. Replies reach onLoaded or onFailed, and
 * lists go on to the Handler, which updates feedList, notifies the adapter and sets the empty
 * state. feedList, currentPage, totalPage and isLoadingMore are shared by the scroll listener,
 * adapter, handler and callbacks. A deletion goes from the row menu through a confirm dialog and a
 * worker thread, then back through the handler as a ThreadEvent that onEvent uses to drop the row.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.model.ThreadEvent;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.ShareMenuPopup;
import cn.ralvitor.ecalendar.common.ShareMenuPopup.ItemSelectListener;
import cn.ralvitor.ecalendar.common.customviews.ETListView;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout.RefreshListener;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.LifeCommentService;
import cn.ralvitor.ecalendar.tools.life.LifeUrlTextView;
import cn.ralvitor.ecalendar.tools.notebook.FeedbackManager;
import cn.ralvitor.ecalendar.tools.notebook.FeedbackManager.FeedbackCallback;
import cn.ralvitor.ecalendar.tools.notebook.FeedbackManager.FeedbackItem;
import cn.weather.cool.R;

import de.greenrobot.event.EventBus;


import java.util.ArrayList;

import org.json.JSONObject;

public class FeedBackListActivity extends EFragmentActivity implements OnClickListener, FeedbackCallback {

    private Button backButton;
    private ETListView listView;
    private TextView headerView;

    private LoadingViewBottom bottomLoadingView;
    private LoadingView loadingView;
    private LinearLayout noDataLayout;

    private RelativeLayout titleLayout;
    private PullToRefreshRelativeLayout refreshLayout;

    private ImageView backTopImage;

    private FeedbackManager feedbackManager;

    /**
     * feedList is the one list that the adapter, scroll listener, popup, handler and event handler
     * all read. Every change made outside the handler is followed by a handler message that
     * notifies the adapter.
     */
    private ArrayList<FeedbackItem> feedList;
    private FeedBackAdapter feedAdapter;
    /**
     * These are updated on every scroll callback. onScrollStateChanged reads them when scrolling
     * stops to decide on paging and on the back-to-top button.
     */
    private int firstVisibleItem;
    private int lastVisibleItem;
    /**
     * Both are set by each onLoaded call. currentPage < totalPage means more pages exist, which
     * shows the footer spinner and allows a load-more request.
     */
    private int currentPage;
    private int totalPage;
    private Context context;
    private ShareMenuPopup popupMenu;
    private final int deleteType = 1;
    private final int replyType = 2;
    private int selectedPosition;
    /**
     * Set when a next-page request is sent and cleared in onLoaded and onFailed, so the scroll
     * listener sends no second next-page request while one is pending.
     */
    private boolean isLoadingMore = false;

    /**
     * Side length of each thumbnail, computed once in initViews so that three thumbnails fit
     * across the screen.
     */
    private float itemWidth = 0;
    private float itemHeight = 0;

    /**
     * Result codes that onActivityResult compares against for request code 2000.
     */
    private final int commentResultCode = 1983;
    private final int editResultCode = 1984;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitvity_feedback_list);
        initViews();

        // Registering lets onEvent receive ThreadEvent posts, including the one this screen posts
        // itself after a deletion. onDestroy unregisters it.
        EventBus.getDefault().register(this);

        // loadingView is assigned in initViews, so that call must come first or this
        // line throws.
        loadingView.setVisibility(View.VISIBLE);
        // Type 1 with page 1 asks for a full replace; the reply arrives in onLoaded or onFailed.
        feedbackManager.requestFeedList(1, ApplicationManager.appContext, 1, this, true);

    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * This method creates the loader, the list and all views. Everything
     * in onCreate after it depends on it.
     */
    private void initViews() {
        context = ApplicationManager.appContext;
        // Three thumbnails share the screen width minus 28dp of margins. Example: on a 1080px
        // screen where dipToPx returns 84 for 28dp, (1080 - 84) / 3 gives 332, used for both width
        // and height.
        itemWidth = (AppConstants.screenWidth - CommonUtils.dipToPx(context, 28f)) / 3;
        itemHeight = itemWidth;

        feedbackManager = new FeedbackManager();
        feedList = new ArrayList<FeedbackItem>();
        titleLayout = (RelativeLayout) findViewById(R.id.ll_root);
        applyTheme(titleLayout);
        backButton = (Button) findViewById(R.id.button_back);
        listView = (ETListView) findViewById(R.id.listView1);

        refreshLayout = (PullToRefreshRelativeLayout) findViewById(R.id.ll_refresh);
        refreshLayout.setTextColorType(1);

        backTopImage = (ImageView) findViewById(R.id.imageView_backTop);
        loadingView = (LoadingView) findViewById(R.id.loadingView1);
        noDataLayout = (LinearLayout) findViewById(R.id.ll_nodata);

        // A one-pixel text view is added as the list header, so list positions run one higher than
        // feedList indexes.
        headerView = new TextView(context);
        headerView.setHeight(1);
        listView.addHeaderView(headerView);

        // The footer stays attached, but its spinner starts hidden; the handler shows it only
        // while more pages remain.
        bottomLoadingView = new LoadingViewBottom(context);
        bottomLoadingView.dialogView.setVisibility(View.GONE);
        listView.addFooterView(bottomLoadingView);
        refreshLayout.setListView(listView);

        backTopImage.setOnClickListener(this);
        backButton.setOnClickListener(this);

        feedAdapter = new FeedBackAdapter();
        listView.setAdapter(feedAdapter);

        refreshLayout.setOnRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads page 1 as a replace (type 1). onLoaded or onFailed then
                // collapses the pull header.
                feedbackManager.requestFeedList(1, context, 1, FeedBackListActivity.this, true);
            }

            @Override
            public void onRefreshCancelled() {

            }
        });

        listView.setOnScrollListener(new OnScrollListener() {

            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                FeedBackListActivity.this.firstVisibleItem = firstVisibleItem;
                // lastVisibleItem is one past the last visible list position, counted with the
                // header included.
                lastVisibleItem = FeedBackListActivity.this.firstVisibleItem + visibleItemCount;
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    // Paging starts when the list stops with its end in view. Example: with 20
                    // items plus header and footer, a first visible position of 12 and 10 visible
                    // rows gives 22 >= 20; with currentPage 1 of 3 and no pending request, page 2
                    // is requested as type 2.
                    if (lastVisibleItem >= feedList.size() && currentPage < totalPage && !isLoadingMore) {
                        isLoadingMore = true;
                        feedbackManager.requestFeedList(2, context, currentPage + 1, FeedBackListActivity.this, true);
                    }

                    // The back-to-top button shows only once more than five positions have
                    // scrolled off the top.
                    if (firstVisibleItem > 5) {
                        backTopImage.setVisibility(View.VISIBLE);
                    } else {
                        backTopImage.setVisibility(View.GONE);
                    }
                }
            }
        });

        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }

        });

    }

    /**
     * Binds feedList entries to feed_back_item rows and reuses each inflated row through the
     * ViewHolder stored in its tag.
     */
    private class FeedBackAdapter extends BaseAdapter {
        class ViewHolder {
            RelativeLayout rootLayout;
            TextView nickText;
            LifeUrlTextView descText;
            ImageView moreIcon;
            TextView picNumText;
            ETNetworkImageView avatarImage;
            RelativeLayout picLayout;
            ETNetworkImageView picImage1;
            ETNetworkImageView picImage2;
            ETNetworkImageView picImage3;
            TextView timeText;
            LinearLayout actionLayout;
            TextView commentText;
        }

        ViewHolder holder;

        @Override
        public int getCount() {
            return feedList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the FeedbackItem; the listeners read
            // feedList by index instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.feed_back_item, parent, false);
                holder = new ViewHolder();

                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout1);
                holder.nickText = (TextView) convertView.findViewById(R.id.textView_nick);
                holder.descText = (LifeUrlTextView) convertView.findViewById(R.id.textView_desc);
                holder.moreIcon = (ImageView) convertView.findViewById(R.id.iv_more);
                holder.picNumText = (TextView) convertView.findViewById(R.id.textView_picNum);
                holder.avatarImage = (ETNetworkImageView) convertView.findViewById(R.id.imageView2);
                holder.picLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout_pic);
                holder.picImage1 = (ETNetworkImageView) convertView.findViewById(R.id.imageView_1);
                holder.picImage2 = (ETNetworkImageView) convertView.findViewById(R.id.imageView_2);
                holder.picImage3 = (ETNetworkImageView) convertView.findViewById(R.id.imageView_3);

                // Row sizing runs once per inflated view: the picture strip is one thumbnail tall,
                // and each of the three thumbnails is itemWidth by itemHeight.
                RelativeLayout.LayoutParams picLayoutParams = (RelativeLayout.LayoutParams) holder.picLayout
                        .getLayoutParams();
                picLayoutParams.height = (int) (itemHeight);
                holder.picLayout.setLayoutParams(picLayoutParams);

                RelativeLayout.LayoutParams plParams1 = (RelativeLayout.LayoutParams) holder.picImage1.getLayoutParams();
                plParams1.width = (int) itemWidth;
                plParams1.height = (int) itemHeight;
                holder.picImage1.setLayoutParams(plParams1);
                RelativeLayout.LayoutParams plParams2 = (RelativeLayout.LayoutParams) holder.picImage2.getLayoutParams();
                plParams2.width = (int) itemWidth;
                plParams2.height = (int) itemHeight;
                holder.picImage2.setLayoutParams(plParams2);
                RelativeLayout.LayoutParams plParams3 = (RelativeLayout.LayoutParams) holder.picImage3.getLayoutParams();
                plParams3.width = (int) itemWidth;
                plParams3.height = (int) itemHeight;
                holder.picImage3.setLayoutParams(plParams3);

                holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
                holder.actionLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout_action3);
                holder.commentText = (TextView) convertView.findViewById(R.id.tv_pinglun);

                holder.moreIcon.setOnClickListener(moreClickListener);
                holder.actionLayout.setOnClickListener(actionClickListener);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A binding error is printed and the row is still returned, so one bad entry leaves a
            // partly filled row instead of stopping the list.
            try {
                FeedbackItem thread = feedList.get(position);

                holder.nickText.setText(thread.userNick);
                holder.avatarImage.loadImage(thread.userAvatar, R.drawable.person_default);

                // Visibility is decided by content, but the text shown comes from richText.
                if (TextUtils.isEmpty(thread.content)) {
                    holder.descText.setVisibility(View.GONE);
                } else {
                    holder.descText.setVisibility(View.VISIBLE);
                    holder.descText.setText(thread.richText);
                }

                holder.timeText.setText(CommonUtils.formatTime(thread.createTime, "yyyy-MM-dd HH:mm"));

                // The image count decides the layout. With none, the strip is hidden and the
                // description gets six lines. With one to three, that many thumbnails are filled
                // and the rest are hidden. With more than three, all three are filled and the
                // total is shown. Example: 5 images shows three thumbnails and "5".
                int imgNum = thread.images.size();
                if (imgNum < 1) {
                    holder.picLayout.setVisibility(View.GONE);
                    holder.descText.setMaxLines(6);
                } else {
                    holder.descText.setMaxLines(3);
                    holder.picLayout.setVisibility(View.VISIBLE);
                    holder.picImage1.loadImage(thread.images.get(0), -1);
                    if (imgNum > 1) {
                        holder.picImage2.setVisibility(View.VISIBLE);
                        holder.picImage2.loadImage(thread.images.get(1), -1);
                        if (imgNum > 2) {
                            holder.picImage3.setVisibility(View.VISIBLE);
                            holder.picImage3.loadImage(thread.images.get(2), -1);
                        } else {
                            holder.picImage3.setVisibility(View.GONE);
                        }
                    } else {
                        holder.picImage2.setVisibility(View.GONE);
                        holder.picImage3.setVisibility(View.GONE);
                    }
                    if (imgNum > 3) {
                        holder.picNumText.setText("" + imgNum);
                        holder.picNumText.setVisibility(View.VISIBLE);
                    } else {
                        holder.picNumText.setVisibility(View.GONE);
                    }
                }

                // A count below 1 shows a single space, so the label stays present but blank; any
                // other count goes through formatCount.
                holder.commentText.setText(thread.commentCount < 1 ? " " : CommonUtils.formatCount(thread.commentCount));

                // Each click target carries the row's feedList index in its tag, and
                // moreClickListener reads it back.
                holder.moreIcon.setTag(position);
                holder.actionLayout.setTag(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Opens the row menu. The popup is built once, limited to delete, and reused for every row;
     * the row index is passed to show and handed back to onItemSelected.
     */
    private OnClickListener moreClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                int position = Integer.valueOf(v.getTag().toString());
                if (popupMenu == null) {
                    popupMenu = new ShareMenuPopup(FeedBackListActivity.this, new ItemSelectListener() {
                        @Override
                        public void onItemSelected(int position, int type) {
                            // The index is checked against the current list size because the list
                            // can shrink between opening the menu and choosing an item.
                            if (position < feedList.size()) {
                                switch (type) {
                                    case deleteType:
                                        ConfirmDialog dialog = new ConfirmDialog(FeedBackListActivity.this);
                                        dialog.setMessage(R.string.delete_my_feed_back);
                                        dialog.setPositiveButton(R.string.btn_delete, new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The id is read from feedList when the user
                                                // confirms, then sent to the server on a worker
                                                // thread.
                                                deleteFeedBack(feedList.get(position).id);
                                            }
                                        });
                                        dialog.setNegativeButton(R.string.btn_cancel, null);
                                        dialog.show();
                                        break;
                                    default:
                                        break;
                                }
                            }

                        }
                    });
                    popupMenu.showDeleteOnly(true);
                }
                popupMenu.show(v, position);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private OnClickListener actionClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    // 默认刷新
    private final int MSG_LOAD_FIRST = 1;
    // 加载更多
    private final int MSG_LOAD_MORE = 2;
    // 加载失败
    private final int MSG_LOAD_FAILED = 3;
    // 刷新无数据状态
    private final int MSG_REFRESH_EMPTY = 4;
    // 显示Toast
    private final int MSG_SHOW_TOAST = 5;
    // 删除成功
    private final int MSG_DELETED = 7;
    @SuppressWarnings("unchecked")
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_LOAD_FIRST:
                    try {
                        ArrayList<FeedbackItem> threads = (ArrayList<FeedbackItem>) msg.obj;
                        // A first-page load replaces the whole list, so a refresh drops any pages
                        // loaded earlier.
                        feedList.clear();
                        feedList.addAll(threads);
                        if (feedAdapter == null) {
                            feedAdapter = new FeedBackAdapter();
                            listView.setAdapter(feedAdapter);
                        } else {
                            feedAdapter.notifyDataSetChanged();
                        }

                        // The footer is re-added only if more pages exist and none is attached.
                        // The spinner is then shown exactly while currentPage < totalPage.
                        if (currentPage < totalPage) {
                            if (listView.getFooterViewsCount() < 1) {
                                listView.addFooterView(bottomLoadingView);
                            }
                        }
                        bottomLoadingView.dialogView.setVisibility(currentPage < totalPage ? View.VISIBLE : View.GONE);

                        loadingView.setVisibility(View.GONE);
                        // MSG_REFRESH_EMPTY notifies the adapter again and toggles the empty-state
                        // layout.
                        handler.sendEmptyMessage(MSG_REFRESH_EMPTY);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_LOAD_MORE:
                    try {
                        ArrayList<FeedbackItem> threads = (ArrayList<FeedbackItem>) msg.obj;
                        // Later pages are appended and never replace rows already loaded.
                        feedList.addAll(threads);
                        feedAdapter.notifyDataSetChanged();

                        bottomLoadingView.dialogView.setVisibility(currentPage < totalPage ? View.VISIBLE : View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_LOAD_FAILED:
                    // Status 1000 suppresses the network-failure toast; any other status shows it.
                    if (msg.arg1 != 1000) {
                        CommonUtils.showToast(context, "加载失败，请检查网络后重试");
                    }
                    if (feedAdapter == null) {
                        feedAdapter = new FeedBackAdapter();
                        listView.setAdapter(feedAdapter);
                    }
                    loadingView.setVisibility(View.GONE);

                    if (feedList.size() == 0) {
                        handler.sendEmptyMessage(MSG_REFRESH_EMPTY);
                    }
                    break;
                case MSG_REFRESH_EMPTY:
                    if (feedAdapter != null) {
                        feedAdapter.notifyDataSetChanged();
                    }
                    if (feedList.size() <= 0) {
                        // An empty list also records setFirstFeedBack(true) in
                        // CalendarPreferences.
                        CalendarPreferences.getInstance(getApplicationContext()).setFirstFeedBack(true);
                        noDataLayout.setVisibility(View.VISIBLE);
                    } else {
                        noDataLayout.setVisibility(View.GONE);
                    }
                    break;

                case MSG_SHOW_TOAST:
                    try {
                        String toastStr = (String) msg.obj;
                        CommonUtils.showToast(context, toastStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_DELETED:
                    // The deletion is announced as a ThreadEvent with action 2. This activity's
                    // own onEvent receives it and removes the row, and any other registered
                    // subscriber receives the same event.
                    ThreadEvent deletedEvent = new ThreadEvent();
                    deletedEvent.action = 2;
                    deletedEvent.threadId = msg.arg1;
                    CommonUtils.showToast(context, R.string.delete_my_thread_success);
                    EventBus.getDefault().post(deletedEvent);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageView_backTop:
                // Jumps to the first position, the header, and hides the button until the list
                // scrolls past five positions again.
                listView.setSelection(0);
                backTopImage.setVisibility(View.GONE);
                break;
            case R.id.button_back:
                finish();
                break;
        }
    }

    private void deleteFeedBack(final int feedId) {
        new Thread() {
            @Override
            public void run() {
                // status stays 0 when the reply is empty, is not JSON or the call throws, so only
                // a reply with status 1000 counts as deleted.
                int status = 0;
                try {
                    String result = LifeCommentService.getInstance().deletePost(context, feedId + "");
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject obj = new JSONObject(result);
                        status = obj.optInt("status", 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The worker never touches views; it only hands the outcome to the handler.
                Message msg = handler.obtainMessage();
                if (status == 1000) {
                    msg.what = MSG_DELETED;
                    msg.arg1 = feedId;
                } else {
                    msg.what = MSG_SHOW_TOAST;
                    msg.obj = context.getString(R.string.delete_my_thread_failed);
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    @Override
    public void onLoaded(int type, ArrayList<FeedbackItem> feedList, int currentPage, int totalPage) {
        // The page counters and the loading flag are updated before the type check, so even an
        // ignored type clears isLoadingMore.
        this.currentPage = currentPage;
        this.totalPage = totalPage;
        isLoadingMore = false;
        int what;
        // Type 1 is a first load or refresh and also collapses the pull header. Type 2 is a next
        // page. Any other type returns without touching the list.
        if (type == 1) {
            refreshLayout.collapseHeader();
            what = MSG_LOAD_FIRST;
        } else if (type == 2) {
            what = MSG_LOAD_MORE;
        } else {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.obj = feedList;
        // The list travels to the handler as msg.obj and is copied into feedList there, not here.
        handler.sendMessage(msg);
    }

    @Override
    public void onFailed(int type, int status) {
        // Clearing the flag lets the scroll listener request the next page again at the next idle
        // stop.
        isLoadingMore = false;
        loadingView.setVisibility(View.INVISIBLE);
        CommonUtils.showToast(context, "加载失败，请检查网络后重试");
        loadingView.setVisibility(View.GONE);
        refreshLayout.collapseHeader();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1000 returning RESULT_OK shows the loading view and reloads page 1.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            loadingView.setVisibility(View.VISIBLE);
            feedbackManager.requestFeedList(1, context, 1, FeedBackListActivity.this, true);
        } else if (requestCode == 2000 && resultCode == editResultCode) {
            // Result 1984 removes the row at selectedPosition from the local list without a server
            // call.
            feedList.remove(selectedPosition);
            handler.sendEmptyMessage(MSG_REFRESH_EMPTY);
        }

        // This check runs apart from the chain above. It reads strResult from the bundle extra and
        // stores it as the comment count of the row at selectedPosition. Because the result codes
        // differ, at most one of the two request-2000 branches runs.
        if (requestCode == 2000 && resultCode == commentResultCode) { // 评论
            Bundle extras = data.getBundleExtra("bundle");
            String newCommentCount = extras.getString("strResult");
            feedList.get(selectedPosition).commentCount = Integer.parseInt(newCommentCount);
            handler.sendEmptyMessage(MSG_REFRESH_EMPTY);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onEvent(ThreadEvent event) {
        if (event == null || event.threadId <= 0) {
            return;
        }
        switch (event.action) {
            case 1: // 评论
                // Action 1 copies the new comment count into the first row with that id and
                // refreshes once.
                for (FeedbackItem f : feedList) {
                    if (f.id == event.threadId) {
                        f.commentCount = event.commentCount;
                        handler.sendEmptyMessage(MSG_REFRESH_EMPTY);
                        break;
                    }
                }
                break;
            case 2:
                int size = feedList.size();
                FeedbackItem item;
                for (int i = 0; i < size; i++) {
                    item = feedList.get(i);
                    if (item.id == event.threadId) {
                        // The loop returns right after the removal, so the size captured before
                        // the loop is never used against the shortened list.
                        feedList.remove(i);
                        handler.sendEmptyMessage(MSG_REFRESH_EMPTY);
                        return;
                    }
                }
                break;

            default:
                break;
        }
    }
}
