/*
 * Hosts a two-page game center: a ViewPager shows a GameCenterView and a RecommendGamesView, with
 * two tab headers kept in step with the pager. onCreate builds the PeacockManager first, because
 * initViews passes it to both page views and then starts loadGameCenterData. That background
 * thread reads cached JSON and fetches fresh data through PeacockManager. It stores the result in
 * mainData and sends message 0 to handler, which feeds the first page, feeds the second page 200
 * ms later and hides the loading view. onResume and onPause start and stop the manager's UGC
 * thread and forward the same calls to both page views.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.manager.CacheDatabase;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;


import org.json.JSONObject;

public class AppsAndGameActivity extends EFragmentActivity implements View.OnClickListener {
    private RelativeLayout rootLayout;
    private Button backButton;
    private Button createButton;
    private TextView titleView;
    private PeacockManager peacockManager;

    /**
     * Per-tab views indexed by tab position 0 and 1; selectTab and onClick work through these
     * arrays.
     */
    private LinearLayout[] tabLayouts = new LinearLayout[2];
    private ImageView[] tabIcons = new ImageView[2];
    private TextView[] tabTexts = new TextView[2];
    private TextView[] tabIndicators = new TextView[2];
    /**
     * Holds two icons per tab: index i*2 is the normal icon and i*2+1 the selected one, so tab 1
     * uses entries 2 and 3.
     */
    private int[] tabIconResIds = new int[4];
    /**
     * -1 means no tab is selected yet, so the first selectTab(0) in initViews is never skipped by
     * the same-tab check.
     */
    private int currentTab = -1;
    private ViewPager viewPager;
    private GameCenterView appsView;
    private RecommendGamesView gamesView;
    /**
     * Latest parsed game center JSON, written by the loader thread and read by the handler and by
     * onPageSelected.
     */
    private JSONObject mainData = null;
    private LoadingView loadingView;

    private final String gameCenterUrl = "http://games.example/peacock/games/index.html";

    /**
     * Serves the two long-lived page views instead of creating new ones; position 0 is the apps
     * view and 1 the games view.
     */
    class AppsPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        /**
         * Nothing is removed here, so a page's view can stay attached to the container after it
         * scrolls away.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            if (position == 0) {
                view = appsView.getRootView();
            } else if (position == 1) {
                view = gamesView.getRootView();
            }
            // If adding the view fails, it is removed from the container and added once more; the
            // second add sits outside any try.
            try {
                container.addView(view);
            } catch (Exception e) {
                container.removeView(view);
                container.addView(view);
            }
            return view;
        }
    }

    private void selectTab(int position) {
        // The same-tab check also stops a loop: setCurrentItem below can fire onPageSelected,
        // which calls back into this method with the tab already set.
        if (currentTab == position)
            return;
        currentTab = position;
        for (int i = 0; i < tabLayouts.length; i++) {
            if (i == currentTab) {
                // Example: selecting tab 1 gives tab 1 tabIconResIds[3] with red text and
                // indicator, and gives tab 0 tabIconResIds[0] with the card_desc1 colour and a
                // transparent indicator.
                tabIcons[i].setImageResource(tabIconResIds[i * 2 + 1]);
                tabTexts[i].setTextColor(getResources().getColor(R.color.red));
                tabIndicators[i].setBackgroundColor(getResources().getColor(R.color.red));
            } else {
                tabIcons[i].setImageResource(tabIconResIds[i * 2]);
                tabTexts[i].setTextColor(getResources().getColor(R.color.card_desc1));
                tabIndicators[i].setBackgroundColor(0);
            }
        }

        viewPager.setCurrentItem(currentTab);
    }

    private void initViews() {
        tabIconResIds = new int[]{
                R.drawable.gamecenter_jx,
                R.drawable.gamecenter_jx_select,
                R.drawable.gamecenter_tj,
                R.drawable.gamecenter_tj_select
        };
        rootLayout = (RelativeLayout) findViewById(R.id.ll_root);
        applyTheme(rootLayout);
        loadingView = (LoadingView) findViewById(R.id.loadingView1);
        backButton = (Button) findViewById(R.id.btn_back);
        createButton = (Button) findViewById(R.id.btn_create);
        backButton.setOnClickListener(this);
        createButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.tv_title);
        // The screen title comes from the title extra and falls back to the game center string
        // when the extra is missing or empty.
        String title = getIntent().getStringExtra("title");
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.game_center);
        }
        titleView.setText(title);

        tabLayouts[0] = (LinearLayout) findViewById(R.id.linearLayout_tab1);
        tabLayouts[1] = (LinearLayout) findViewById(R.id.linearLayout_tab2);
        tabIcons[0] = (ImageView) findViewById(R.id.imageView_tab1);
        tabIcons[1] = (ImageView) findViewById(R.id.imageView_tab2);
        tabTexts[0] = (TextView) findViewById(R.id.textView_tab1);
        tabTexts[1] = (TextView) findViewById(R.id.textView_tab2);
        tabIndicators[0] = (TextView) findViewById(R.id.textview_line1);
        tabIndicators[1] = (TextView) findViewById(R.id.textview_line2);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        tabLayouts[0].setOnClickListener(this);
        tabLayouts[1].setOnClickListener(this);

        selectTab(0);

        // Both page views must exist before the adapter is set, because instantiateItem reads
        // their root views.
        appsView = new GameCenterView(this, peacockManager, viewPager);
        gamesView = new RecommendGamesView(this, peacockManager, viewPager);

        viewPager.setAdapter(new AppsPagerAdapter());
        viewPager.setOnPageChangeListener(pageChangeListener);

        loadGameCenterData();
    }

    private void showShareDialog() {
        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.setShareInfo(getString(R.string.game_center),
                getString(R.string.game_share),
                "",
                gameCenterUrl);
        shareDialog.markSuccess();
        shareDialog.show();
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Each page loads from mainData only if it has not loaded yet, then refreshes. Gesture
            // handling is turned on for the first page and off for the second.
            selectTab(position);
            switch (position) {
                case 0:
                    if (!appsView.isDataLoaded()) {
                        appsView.loadGames(mainData);
                    }
                    appsView.refresh();
                    setGestureEnabled(true);
                    break;
                case 1:
                    if (!gamesView.isDataLoaded()) {
                        gamesView.parseGameCenterData(mainData);
                    }
                    gamesView.refreshExposureAndList();
                    setGestureEnabled(false);
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private final int initialTab = 0;

    // Shows cached data first, then fetches fresh data; a stale or empty cache triggers a second refresh
    private void loadGameCenterData() {

        new Thread() {
            public void run() {
                try {
                    String jsonStr = "";
                    boolean needReload = false;
                    CacheDatabase cdb = CacheDatabase.getInstance(getApplicationContext());
                    // In the cache row, index 2 holds the JSON text and index 3 the save time in
                    // milliseconds.
                    Cursor c = cdb.queryHistory("AppsAndGameActivityCache");
                    if (c != null && c.moveToFirst()) {
                        jsonStr = c.getString(2);
                        long time = c.getLong(3);
                        // The cache counts as stale after one hour (3600 * 1000 ms): saved at time
                        // T, it is stale once the clock passes T + 3,600,000.
                        if (time + 3600 * 1000 < System.currentTimeMillis()) {
                            needReload = true;
                        }
                        c.close();
                    } else {
                        if (c != null) {
                            c.close();
                        }
                    }
                    try {
                        // An empty cache also asks for a reload. Parsing the empty string then
                        // throws, so nothing is shown from the cache, and the inner catch lets the
                        // thread go on to the network fetch.
                        if (TextUtils.isEmpty(jsonStr)) {
                            needReload = true;
                        }
                        mainData = new JSONObject(jsonStr);
                        handler.sendEmptyMessage(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The fetched JSON is cached with the current time and replaces mainData even
                    // when it is not redrawn. Only a stale or empty cache triggers the second
                    // message 0. With a fresh cache, the screen keeps the cached content while
                    // mainData already holds the new data for any page that has not loaded yet.
                    jsonStr = peacockManager.getGameCenterMainData();
                    if (!TextUtils.isEmpty(jsonStr)) {
                        cdb.saveHistory("AppsAndGameActivityCache", jsonStr, System.currentTimeMillis());
                        mainData = new JSONObject(jsonStr);

                        if (needReload) {
                            handler.sendEmptyMessage(0);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Created as a field, so it handles messages on the thread that constructed the activity,
     * which lets the loader thread's results reach the views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    appsView.loadGames(mainData);
                    // The second page is parsed 200 ms after the first, and only if it has not
                    // already loaded, for example through onPageSelected.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!gamesView.isDataLoaded()) {
                                gamesView.parseGameCenterData(mainData);
                            }
                        }
                    }, 200);
                    loadingView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);
        peacockManager = PeacockManager.getInstance(getApplicationContext(), AppConstants.exitPageDir);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The UGC thread runs only while the screen is resumed; onPause stops it before the page
        // views pause.
        peacockManager.startUGCThread(getApplicationContext());
        if (appsView != null) {
            appsView.onResume();
        }
        if (gamesView != null) {
            gamesView.onResume();
        }
    }

    @Override
    protected void onPause() {
        peacockManager.stopUGCThread();
        if (appsView != null) {
            appsView.onPause();
        }
        if (gamesView != null) {
            gamesView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            // Without the main screen behind it, the main calendar screen is started and this
            // screen stays on the back stack.
            if (ApplicationManager.getInstance().isMainActivityAlive()) {
                finish();
            } else {

                Intent intent = new Intent(this, ECalendar.class);
                startActivity(intent);
            }
        } else if (v == createButton) {
            showShareDialog();
        } else if (v == tabLayouts[0] || v == tabLayouts[1] || v == tabLayouts[2]) {
            int index = 0;
            if (v == tabLayouts[1]) {
                index = 1;
            } else if (v == tabLayouts[2]) {
                index = 2;
            }
            selectTab(index);
        }
    }

    public int getCurrentPage() {
        // Returns -1 before initViews has created the pager.
        if (viewPager != null)
            return viewPager.getCurrentItem();
        else
            return -1;
    }
}
