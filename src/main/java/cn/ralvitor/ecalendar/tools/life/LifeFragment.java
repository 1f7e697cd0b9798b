/*
 * Runs the life screen as a two-page ViewPager: page 0 holds threadPage and page 1 holds
 * commentPage. Both are LifeFeedView instances that the pager adapter creates lazily and keeps
 * until onDestroy. The tab labels switch pages. Once a swipe or tab switch settles, the tab
 * styling is updated, the pull-to-refresh layout is pointed at the visible page's list, and the
 * pages get their pause and stop calls. Pulling down refreshes whichever page is current. A page
 * reporting its index through indexListener collapses the refresh header only if that page is
 * current. The root view is inflated once in onCreate and reused by onCreateView.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.common.BaseFragment;
import cn.ralvitor.ecalendar.common.MenuPopup;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.weather.cool.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class LifeFragment extends BaseFragment {

    private Context appContext;
    private ViewPager viewPager;
    private TextView tabThread;
    private TextView tabComment;
    private Button publishButton;
    private Button backButton;
    private Button moreButton;
    private View rootView;
    private PullToRefreshRelativeLayout pullRefresh;

    /**
     * Built each time the more button is clicked; menuItemClickListener checks positions against
     * it.
     */
    private String[] menuItems;
    private MainActivity.MainPageListener mainCallback = null;
    /**
     * Optional. updateTabs calls it on every settled page change, before restyling the tabs.
     */
    private RefreshCallback refreshCallback = null;

    private LifeFeedView threadPage;
    private LifeFeedView commentPage;

    private MenuPopup popupMenu;

    static class PageState {
        int viewType = 2;
        int adId = 0;
        String adCallbackData = "";
        LifeItemData data = null;
    }

    /**
     * Post model. json holds the post object that toJson updates in place with the current like
     * flags and counts.
     */
    static class LifeItemData {
        int id = 0;
        String content = "";
        String avatarUrl = "";
        String lastUserNick = "";
        String createTime = "";
        String timeLabel = "";
        String coverImageUrl = "";

        int coverImageWidth = 0;
        int coverImageHeight = 0;

        String bodyText = "";
        ArrayList<CharSequence> textParts = null;

        String shareUrl = "";
        String goOutUrl = "";
        String timeOrDistance = "";
        protected ArrayList<String> imageUrls = new ArrayList<String>();
        int isLike = 0;
        int isUnlike = 0;
        int likeCount = 0;
        int unlikeCount = 0;
        int shareCount = 0;
        int commentCount = 0;
        int myPostFlag = 0;
        int gdtDisplay = 0;

        protected String type = "PHOTO";
        protected String callbackData = "";
        protected JSONObject json;

        // The my-posts list (LifeMyThreadActivity) parses the same post JSON into these fields.
        String avatar = "";
        String nick = "";
        String coverUrl = "";
        int coverWidth = 0;
        int coverHeight = 0;
        ArrayList<String> images = new ArrayList<String>();
        String shareLink = "";
        String goOut = "";
        ArrayList<CharSequence> contentText = null;
        int isMyPost = 0;

        /**
         * Writes the current like/unlike flags and the like, unlike, share and comment counts back
         * into the stored JSON, in place. A "stats" object is created if it is missing. Returns ""
         * when json is null or a put throws. myPostFlag and gdtDisplay are not written.
         */
        public String toJson() {
            try {
                if (json != null) {
                    json.put("is_like", isLike);
                    json.put("is_unlike", isUnlike);
                    JSONObject stats = json.optJSONObject("stats");
                    if (stats == null) {
                        stats = new JSONObject();
                    }
                    stats.put("like", likeCount);
                    stats.put("unlike", unlikeCount);
                    stats.put("share", shareCount);
                    stats.put("comments", commentCount);
                    json.put("stats", stats);
                    return json.toString();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    interface RefreshCallback {
        void refresh();
    }

    public interface IndexChangeListener {
        void onIndexChanged(int index);
    }

    /**
     * Fixed two-page adapter: position 0 is threadPage and position 1 is commentPage. Each
     * LifeFeedView is created on first use and reused afterwards.
     */
    class LifePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pageView = null;
            switch (position) {
            case 0:
                // Only the thread page is connected to pullRefresh when first created, since page
                // 0 is current at start. The comment page is connected when it becomes current in
                // pageChangeListener.
                if (threadPage == null) {
                    threadPage = new LifeFeedView(getActivity(), 0, viewPager, indexListener, 0);
                    pullRefresh.setListView(threadPage.getListView());
                }
                pageView = threadPage.getRootView();
                break;
            case 1:
                if (commentPage == null) {
                    commentPage = new LifeFeedView(getActivity(), 1, viewPager, indexListener, 0);
                }
                pageView = commentPage.getRootView();
                break;
            }
            // destroyItem leaves views in place, so instantiateItem can be asked again for a page
            // whose view is still a child of container. addView then throws, and the catch removes
            // the view and adds it again.
            try {
                container.addView(pageView);
            } catch (Exception e) {
                container.removeView(pageView);
                container.addView(pageView);
            }
            return pageView;
        }

        /**
         * Views are neither removed nor released here; both pages stay alive until onDestroy
         * unregisters them.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

    }

    /**
     * One listener serves all header controls and tells them apart by identity. The tab branches
     * animate only when the pager is not already on that page, and the more button builds a fresh
     * menu on each click.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == publishButton) {
                Intent it = new Intent(getActivity(), LifePublishActivity.class);
                getActivity().startActivity(it);
            } else if (v == tabThread) {
                if (viewPager.getCurrentItem() != 0) {
                    viewPager.setCurrentItem(0, true);
                }
            } else if (v == tabComment) {
                if (viewPager.getCurrentItem() != 1) {
                    viewPager.setCurrentItem(1, true);
                }
            } else if (v == backButton) {
                getActivity().finish();
            } else if (v == moreButton) {
                menuItems = new String[] { getActivity().getResources().getString(R.string.life_mythread_title),
                        getActivity().getResources().getString(R.string.life_comment_title) };

                popupMenu = new MenuPopup(getActivity(), menuItems, menuItemClickListener);
                popupMenu.show(moreButton);
            }
        }

    };

    /**
     * Called whenever paging settles, even if the page did not change, so refreshCallback runs on
     * every settle. Indices 0 and 1 swap the selected background and the white text colour; any
     * other value only runs the callback.
     */
    private void updateTabs(int tabIndex) {
        if (refreshCallback != null)
            refreshCallback.refresh();

        switch (tabIndex) {

        case 0:
            tabThread.setBackgroundResource(R.drawable.bottom_tab_sel_white);
            tabThread.setTextColor(Color.WHITE);
            tabComment.setBackgroundResource(R.drawable.blank);
            tabComment.setTextColor(getResources().getColor(R.color.white_50));

            break;

        case 1:
            tabThread.setBackgroundResource(R.drawable.blank);
            tabThread.setTextColor(getResources().getColor(R.color.white_50));
            tabComment.setBackgroundResource(R.drawable.bottom_tab_sel_white);
            tabComment.setTextColor(Color.WHITE);
            break;
        }
    }

    /**
     * Positions follow the order of menuItems built in tabClickListener, so reordering those
     * strings means reordering these cases.
     */
    AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position >= menuItems.length)
                return;
            Intent it = null;
            switch (position) {
            case 0: {
                it = new Intent(getActivity(), LifeMyThreadActivity.class);
            }
                break;

            case 1: {
                it = new Intent(getActivity(), LifeCommentActivity.class);
            }
                break;

            default:
                break;
            }

            if (it != null) {
                getActivity().startActivity(it);
            }
        }
    };
    /**
     * Receives a page index from the LifeFeedView pages. Only a match with the current item
     * collapses a running refresh header, so a report from the hidden page leaves the visible
     * page's refresh alone.
     */
    private IndexChangeListener indexListener = new IndexChangeListener() {

        @Override
        public void onIndexChanged(int index) {
            if (index == viewPager.getCurrentItem()) {
                if (pullRefresh.isRefreshing()) {
                    pullRefresh.collapseHeader();
                }
            }
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
        }

        // Work is done only when scrolling settles, not in onPageSelected, so a swipe is handled
        // once, after it ends. pullRefresh then follows the new page's list. The visible page gets
        // onStop and the other page gets onPause, the same call onResume makes for the visible
        // page. Any refresh header still shown is collapsed.
        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                int tabIndex = viewPager.getCurrentItem();
                updateTabs(tabIndex);
                switch (tabIndex) {
                case 0:
                    pullRefresh.setListView(threadPage.getListView());
                    if (threadPage != null) {
                        threadPage.onStop();
                    }
                    if (commentPage != null) {
                        commentPage.onPause();
                    }
                    break;
                case 1:
                    pullRefresh.setListView(commentPage.getListView());
                    if (threadPage != null) {
                        threadPage.onPause();
                    }
                    if (commentPage != null) {
                        commentPage.onStop();
                    }
                    break;
                }
                if (pullRefresh.isRefreshing()) {
                    pullRefresh.collapseHeader();
                }
            }
        }
    };

    /**
     * Returns 0 before initViews has created the pager.
     */
    public int getCurrentPage() {
        if (viewPager != null)
            return viewPager.getCurrentItem();
        else
            return 0;
    }

    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
            case -2:
                break;

            case -1:
                break;

            case 0:

                break;

            }
        };
    };

    /**
     * updateTabs skips the callback while none is set.
     */
    public void setRefreshCallback(RefreshCallback cb) {
        refreshCallback = cb;
    }

    /**
     * Must run after rootView is inflated. It wires every control and the pager, and all later
     * listener and lifecycle code assumes these fields are set.
     */
    private void initViews() {

        pullRefresh = (PullToRefreshRelativeLayout) rootView.findViewById(R.id.ll_root);
        pullRefresh.setTextColorType(1);
        pullRefresh.setOnRefreshListener(new PullToRefreshRelativeLayout.RefreshListener() {

            // Refreshes the page that is current when the pull completes; any position other than
            // 0 or 1 is ignored.
            @Override
            public void onRefresh() {

                LifeFeedView p = null;
                switch (viewPager.getCurrentItem()) {
                case 0:
                    p = threadPage;
                    break;
                case 1:
                    p = commentPage;
                    break;
                default:
                    return;
                }

                p.refresh();
            }

            @Override
            public void onRefreshCancelled() {

            }
        });
        tabThread = (TextView) rootView.findViewById(R.id.textView1);
        tabComment = (TextView) rootView.findViewById(R.id.textView2);
        tabThread.setOnClickListener(tabClickListener);
        tabComment.setOnClickListener(tabClickListener);
        publishButton = (Button) rootView.findViewById(R.id.button1);
        publishButton.setOnClickListener(tabClickListener);
        backButton = (Button) rootView.findViewById(R.id.btn_back);
        backButton.setOnClickListener(tabClickListener);
        moreButton = (Button) rootView.findViewById(R.id.btn_more);
        moreButton.setOnClickListener(tabClickListener);

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        viewPager.setOnPageChangeListener(pageChangeListener);
        LifePagerAdapter adapter = new LifePagerAdapter();
        viewPager.setAdapter(adapter);
    }

    /**
     * The view tree is inflated here rather than in onCreateView. It therefore exists once per
     * fragment instance, and the pager is already set when onPause and onResume read it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getActivity().getApplicationContext();

        rootView = getActivity().getLayoutInflater().inflate(R.layout.life_fragment, null);
        initViews();
    }

    /**
     * onCreateView can run again for the same instance, for example after its view was destroyed
     * and recreated. The cached rootView is detached from its previous parent first, because a
     * view that still has a parent cannot be added to another.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup p = (ViewGroup) rootView.getParent();
        if (p != null) {
            p.removeView(rootView);
        }

        return rootView;
    }

    /**
     * Both pages are unregistered before the base class is destroyed; a page that was never
     * instantiated is skipped.
     */
    @Override
    public void onDestroy() {
        if (threadPage != null) {
            threadPage.unregister();
        }
        if (commentPage != null) {
            commentPage.unregister();
        }
        super.onDestroy();
    }

    /**
     * Only the visible page is paused; the hidden page already received onPause when paging last
     * settled.
     */
    @Override
    public void onPause() {
        super.onPause();
        switch (viewPager.getCurrentItem()) {
        case 0:
            if (threadPage != null) {
                threadPage.onPause();
            }
            break;
        case 1:
            if (commentPage != null) {
                commentPage.onPause();
            }
            break;
        }
    }

    /**
     * Makes the same call for the visible page that pageChangeListener makes when that page
     * becomes current.
     */
    @Override
    public void onResume() {
        super.onResume();
        switch (viewPager.getCurrentItem()) {
        case 0:
            if (threadPage != null) {
                threadPage.onStop();
            }
            break;
        case 1:
            if (commentPage != null) {
                commentPage.onStop();
            }
            break;

        }
    }

}
