/*
 * Shows the horoscope detail for one of twelve signs and lays five AstroView pages into a
 * ViewPager after a 100 ms delay. The sign index comes from CalendarSettings in onCreate, or from
 * today's date if none is stored. Tab taps, pager swipes and the sign dialog all route through
 * onClick, setPage and selectTab, while onScrollChanged keeps the header, the tab strip and atTop
 * in step with the scrolling page. Because the header is shared, a page about to come into view is
 * first scrolled to 0 or scrollThreshold so it lines up with it. On finish a changed sign is saved
 * and announced on EventBus.
 */
package cn.ralvitor.ecalendar.tools.astro;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.model.ItemState;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import com.nineoldandroids.view.ViewHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Horoscope detail screen for the sign in selectedIndex. It shows a five-page ViewPager (today,
 * tomorrow, week, month, year) under a header that collapses as a page scrolls. As the
 * ScrollListener, it moves that shared header for whichever page is scrolling.
 */
public class AstroActivity extends EFragmentActivity implements View.OnClickListener, ScrollListener {
    private Button  backButton, shareButton;
    private TextView todayTab, tomorrowTab, weekTab, monthTab, yearTab;
    private TextView todayTopTab, tomorrowTopTab, weekTopTab, monthTopTab, yearTopTab; // 滚动栏tab, Api < 11
    private LinearLayout rootLayout, contentLayout, topScrollLayout, titleLayout;
    private RelativeLayout headerLayout;
    private ImageView logoImage;
    private TextView titleView, astroTitleView, astroDateView;
    private String[] nameArray,dateArray,shuxiangArray;

    private FrameLayout contentFrame;
    private ViewPager viewPager;
    private LinearLayout scrollContent;

    private AstroPagerAdapter pagerAdapter;
    private ArrayList<AstroView> pages = new ArrayList<AstroView>();
    private AstroStarBgView starBgView;

    private ConstellationSwitchDialog popupDialog;

    private int selectedIndex; // 当前选中
    /**
     * Holds the index read or derived at startup; onBeforeFinish compares selectedIndex against it
     * to decide whether anything must be persisted.
     */
    private int savedIndex; // 默认值
    /**
     * Header collapse distance in pixels, 128 dp; at density 2 that is 256 px, and any page scroll
     * at or beyond it hides the header.
     */
    private int scrollThreshold;
    /**
     * Set true once a page scrolls back to 0 or above, false once a page reaches scrollThreshold;
     * offsets in between leave it unchanged. It picks the offset for pages brought into view.
     */
    private boolean atTop = true;
    /**
     * Whether viewPager currently sits in front of contentLayout inside contentFrame, so the child
     * order is swapped only when the state actually changes.
     */
    private boolean contentInFront = false;

    /**
     * Runs the delayed page setup posted from initViews on the main thread.
     */
    private Handler handler = new Handler();

    /**
     * Indexed by sign index in the same order as the astro_name, astro_date and astro_shuxiang
     * arrays, so every index used with them must lie in 0..11.
     */
    private int[] logoArray = {R.drawable.astro_detail_logo_baiyang, R.drawable.astro_detail_logo_jinniu, R.drawable.astro_detail_logo_shuangzi
            , R.drawable.astro_detail_logo_juxie, R.drawable.astro_detail_logo_shizi, R.drawable.astro_detail_logo_chunv
            , R.drawable.astro_detail_logo_tianping, R.drawable.astro_detail_logo_tianxie, R.drawable.astro_detail_logo_sheshou
            , R.drawable.astro_detail_logo_mojie, R.drawable.astro_detail_logo_shuiping, R.drawable.astro_detail_logo_shuangyu};


    /**
     * Serves the fixed pages list rather than building views. Each page's root view is both what
     * is added to the container and the key returned, which is why isViewFromObject is a plain
     * identity check.
     */
    private class AstroPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            container.removeView(pages.get(position).getRootView());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            AstroView page = pages.get(position);
            // The page takes its period from its position, so page 0 is today and page 4 is year,
            // matching the tab order in selectTab.
            page.switchPeriod(position);
            container.addView(page.getRootView());
            return page.getRootView();
        }
    }

    /**
     * Highlights the tab at index 0..4 and dims the other four; any other index changes nothing.
     */
    private void selectTab(int index) {
        switch (index) {
            case 0:
                highlightTab(todayTab);
                dimTab(tomorrowTab);
                dimTab(weekTab);
                dimTab(monthTab);
                dimTab(yearTab);
                break;
            case 1:
                dimTab(todayTab);
                highlightTab(tomorrowTab);
                dimTab(weekTab);
                dimTab(monthTab);
                dimTab(yearTab);
                break;
            case 2:
                dimTab(todayTab);
                dimTab(tomorrowTab);
                highlightTab(weekTab);
                dimTab(monthTab);
                dimTab(yearTab);
                break;
            case 3:
                dimTab(todayTab);
                dimTab(tomorrowTab);
                dimTab(weekTab);
                highlightTab(monthTab);
                dimTab(yearTab);
                break;
            case 4:
                dimTab(todayTab);
                dimTab(tomorrowTab);
                dimTab(weekTab);
                dimTab(monthTab);
                highlightTab(yearTab);
                break;
            default:
                break;
        }
    }

    /**
     * The selected tab is drawn at 14 sp in fake bold black, one size smaller than the dimmed tabs
     * at 15 sp in gray.
     */
    private void highlightTab(TextView tab) {
        tab.setTextSize(14);
        tab.getPaint().setFakeBoldText(true);
        tab.setTextColor(getResources().getColor(R.color.black));
    }

    private void dimTab(TextView tab) {
        tab.setTextSize(15);
        tab.getPaint().setFakeBoldText(false);
        tab.setTextColor(getResources().getColor(R.color.gray2));
    }

    /**
     * A request for the page already shown is ignored. Otherwise the target page is scrolled to
     * match the header before an unanimated jump, so it appears already aligned; the tab highlight
     * follows through onPageSelected.
     */
    private void setPage(int index) {
        if (index == viewPager.getCurrentItem()) {
            return;
        }
        animatePage(index);
        viewPager.setCurrentItem(index, false);
    }

    /**
     * Scrolls the page at index to 0 while the header is expanded, or to scrollThreshold while it
     * is collapsed.
     */
    private void animatePage(int index) {
        pages.get(index).scrollToY(atTop ? 0 : scrollThreshold);
    }

    /**
     * Fills the header from selectedIndex, so onCreate must set it before calling this. Pages and
     * the adapter are built only after a 100 ms post, so until then pages is empty and the pager
     * has no adapter.
     */
    private void initViews() {
        scrollThreshold = CommonUtils.dipToPx(this, 128);
        nameArray = getResources().getStringArray(R.array.astro_name);
        dateArray = getResources().getStringArray(R.array.astro_date);
        shuxiangArray = getResources().getStringArray(R.array.astro_shuxiang);
        starBgView = (AstroStarBgView) findViewById(R.id.astroStarBgView);

        logoImage = (ImageView) findViewById(R.id.ItemImage);
        astroTitleView = (TextView) findViewById(R.id.textView_astro_title);
        astroDateView = (TextView) findViewById(R.id.textView_astro_date);
        titleView = (TextView) findViewById(R.id.title);
        backButton = (Button) findViewById(R.id.button_back);
        shareButton = (Button) findViewById(R.id.btn_share);
        titleLayout = (LinearLayout) findViewById(R.id.ll_title);
        rootLayout = (LinearLayout) findViewById(R.id.layout_root);
        todayTab = (TextView) findViewById(R.id.tv_today);
        tomorrowTab = (TextView) findViewById(R.id.tv_tomorrow);
        weekTab = (TextView) findViewById(R.id.tv_week);
        monthTab = (TextView) findViewById(R.id.tv_month);
        yearTab = (TextView) findViewById(R.id.tv_year);
        todayTopTab = (TextView) findViewById(R.id.tv_today_top);
        tomorrowTopTab = (TextView) findViewById(R.id.tv_tomorrow_top);
        weekTopTab = (TextView) findViewById(R.id.tv_week_top);
        monthTopTab = (TextView) findViewById(R.id.tv_month_top);
        yearTopTab = (TextView) findViewById(R.id.tv_year_top);
        topScrollLayout = (LinearLayout) findViewById(R.id.ll_scroll_top);
        // The fixed top tab row starts hidden; onScrollChanged shows it on pre-Honeycomb devices
        // once the header collapses.
        topScrollLayout.setVisibility(View.GONE);
        scrollContent = (LinearLayout) findViewById(R.id.ll_scroll);
        contentLayout = (LinearLayout) findViewById(R.id.ll_astro_content);
        headerLayout = (RelativeLayout) findViewById(R.id.linearLayout3);
        contentFrame = (FrameLayout) findViewById(R.id.fl_content);

        applyStatusBarPadding(rootLayout);

        // 标题
        titleView.setText(nameArray[selectedIndex]);
        logoImage.setImageDrawable(getResources().getDrawable(logoArray[selectedIndex]));
        // The heading reads as the sign name followed by its shuxiang text in full-width
        // parentheses.
        astroTitleView.setText(nameArray[selectedIndex] + "（" + shuxiangArray[selectedIndex] + "）");
        astroDateView.setText(dateArray[selectedIndex]);

        // init pager views
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                // only animate adjacent pages
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    animateAdjacentPages();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //nothing to do here
            }

            @Override
            public void onPageSelected(int position) {
                // Gestures stay enabled only while page 0 is current.
                updateGestureEnabled();
                //highlight current page tab
                selectTab(position);
            }
        });

        titleLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        todayTab.setOnClickListener(this);
        tomorrowTab.setOnClickListener(this);
        weekTab.setOnClickListener(this);
        monthTab.setOnClickListener(this);
        yearTab.setOnClickListener(this);
        // Top-row tab listeners are attached only below Honeycomb, the only case in which
        // onScrollChanged ever makes that row visible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	todayTopTab.setOnClickListener(this);
        	tomorrowTopTab.setOnClickListener(this);
        	weekTopTab.setOnClickListener(this);
        	monthTopTab.setOnClickListener(this);
        	yearTopTab.setOnClickListener(this);
        }
        headerLayout.setOnClickListener(this);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Five pages, one per tab from today through year.
                for (int i = 0; i < 5; i++) {
                    AstroView page = new AstroView(AstroActivity.this);
                    page.setScrollListener(AstroActivity.this);
                    pages.add(page);
                }

                // keep every page alive while swiping
                viewPager.setOffscreenPageLimit(pages.size() - 1);

                pagerAdapter = new AstroPagerAdapter();
                viewPager.setAdapter(pagerAdapter);

                // Callers can pass isTomorrowSelected to open on page 1. setCurrentItem(1) moves
                // off item 0, so onPageSelected fires and updates gestures; setCurrentItem(0)
                // leaves the item unchanged, so updateGestureEnabled is called directly instead.
                if (getIntent().getBooleanExtra("isTomorrowSelected", false)) {
                    viewPager.setCurrentItem(1, false);
                    selectTab(1);
                } else {
                    viewPager.setCurrentItem(0, false);
                    selectTab(0);
                    updateGestureEnabled();
                }

                // The star animation starts only once the pages exist. starBgView.start can run
                // just once, because it starts a Thread.
                starBgView.start();
            }

        }, 100);
    }

    /**
     * Derives the sign index from today's month and day; Calendar.MONTH is zero-based, hence the
     * +1. The result is written back to settings as a string so later launches read it.
     */
    private void computeCurrentIndex() {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(System.currentTimeMillis());

        savedIndex = CommonUtils.getAstroIndex(date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));// 初始选中
        CalendarSettings.getInstance(this).setAstroIndex(savedIndex + "");
    }

    /**
     * Runs when a drag starts. It scrolls the pages on either side of the current one to match the
     * header and skips neighbors past the ends, since page 0 has no left one and page 4 no right
     * one.
     */
    private void animateAdjacentPages() {
        int currentPosition = viewPager.getCurrentItem();
        if (pages.size() > 0) {
            if (currentPosition + 1 < pages.size()) {
                pages.get(currentPosition + 1).scrollToY(atTop ? 0 : scrollThreshold);
            }
            if (currentPosition - 1 >= 0) {
                pages.get(currentPosition - 1).scrollToY(atTop ? 0 : scrollThreshold);
            }
        }
    }

    /**
     * 页面内容滚动时，同步移动上部头部和标签栏
     * @param yPos 滚动的y
     */
    @Override
    public void onScrollChanged(View v, int l, int yPos, int oldl, int oldt) {
        // Three cases by yPos. With scrollThreshold at 256 px: yPos 100 brings viewPager in front
        // and lifts scrollContent by 100. yPos 0 or less puts contentLayout back in front, resets
        // the lift and sets atTop. yPos 300 hides the header, pins scrollContent at -256 and
        // clears atTop.
        if (yPos < scrollThreshold) {
            if (yPos > 0) {
                if (!contentInFront) {
                    contentFrame.bringChildToFront(viewPager);
                    contentFrame.updateViewLayout(viewPager, viewPager.getLayoutParams());
                    contentInFront = true;
                }
                headerLayout.setVisibility(View.VISIBLE);
                ViewHelper.setTranslationY(scrollContent, -yPos);
            } else {
                atTop = true;
                if (contentInFront) {
                    contentFrame.bringChildToFront(contentLayout);
                    contentFrame.updateViewLayout(contentLayout, contentLayout.getLayoutParams());
                    contentInFront = false;
                }
                headerLayout.setVisibility(View.VISIBLE);
                ViewHelper.setTranslationY(scrollContent, 0);
            }
            // Below Honeycomb, scrollContent is shown and the separate top tab row hidden while
            // the header is visible; past the threshold the two swap.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                topScrollLayout.setVisibility(View.GONE);
                scrollContent.setVisibility(View.VISIBLE);
            }
        } else {
            atTop = false;
            if (contentInFront) {
                contentFrame.bringChildToFront(contentLayout);
                contentFrame.updateViewLayout(contentLayout, contentLayout.getLayoutParams());
                contentInFront = false;
            }
            headerLayout.setVisibility(View.GONE);
            ViewHelper.setTranslationY(scrollContent,- scrollThreshold);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                topScrollLayout.setVisibility(View.VISIBLE);
                scrollContent.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onBeforeFinish() {
        // Releases every page before deciding whether to persist the sign.
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).release();
        }
        // Saves the sign and posts an ItemState with selected set, only when a different sign was
        // picked during this visit.
        if (savedIndex != selectedIndex) {
            CalendarSettings.getInstance(this).setAstroIndex(selectedIndex + "");
            ItemState item = new ItemState();
            item.selected = true;
            EventBus.getDefault().post(item);
        }
        // Ends the animation thread's loop.
        starBgView.stop();
        super.onBeforeFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.astro_activity);
        // Settings hold the index as a string; an empty or unparseable value falls back to the
        // date-derived sign.
        String index = CalendarSettings.getInstance(this).getAstroIndex();
        if (TextUtils.isEmpty(index)) {
            computeCurrentIndex();
        } else {
            try {
            	savedIndex = Integer.parseInt(index);
            } catch (Exception e) {
            	computeCurrentIndex();
            }
        }
        // Both start equal, so onBeforeFinish persists only a sign chosen from the dialog.
        selectedIndex = savedIndex;
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and routed to closeActivity, like the back button but without
        // starting ECalendar.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /*
     * 仅在第一页时允许手势滑动
     */
    public void updateGestureEnabled() {
        setGestureEnabled(viewPager.getCurrentItem() == 0);
    }

    @Override
    public void onClick(View v) {
        // Tapping the title or header opens the sign dialog; a tap while it is already showing is
        // ignored, so dialogs never stack.
        if (v == titleLayout || v == headerLayout) {
            if (popupDialog != null && popupDialog.isShowing()) {
                return;
            }

            popupDialog = new ConstellationSwitchDialog(this, dialogListener);
            popupDialog.show();
        } else if (v == backButton) {
            // If ApplicationManager reports the app inactive, the ECalendar screen is started
            // before closing, so back leads to the main calendar.
            if (!ApplicationManager.getInstance().isActive()) {
                startActivity(new Intent(this, ECalendar.class));
            }
            closeActivity();
        } else if(v == shareButton){
        	// Shares the page currently on screen.
        	pages.get(viewPager.getCurrentItem()).share();
        } else {
        	// The scrolled tab and the fixed top tab of each period map to the same index 0..4;
        	// any other view leaves index at -1 and nothing happens.
        	int index = -1;
            if (v == todayTab ||v == todayTopTab) {
            	index = 0;
            } else if (v == tomorrowTab || v == tomorrowTopTab) {
            	index = 1;
            } else if (v == weekTab || v == weekTopTab) {
            	index = 2;
            } else if (v == monthTab || v == monthTopTab) {
            	index = 3;
            } else if (v == yearTab || v == yearTopTab) {
            	index = 4;
            }
            if (index >= 0) {
            	setPage(index);
            }
        }
    }

    /**
     * Receives choices from the sign dialog; only type 1, a sign switch, is handled.
     */
    private ConstellationSwitchDialog.OnPeriodSelectListener dialogListener = new ConstellationSwitchDialog.OnPeriodSelectListener() {
        @Override
        public void onPeriodSelected(int type, int index) {
            switch (type) {
                case 1:
                    // Picking the sign already shown does nothing.
                    if(selectedIndex == index)
                        break;
                    // savedIndex is left unchanged, so onBeforeFinish will persist the new sign.
                    selectedIndex = index;
                    //得到position，刷新界面
                    titleView.setText(nameArray[selectedIndex]);
                    logoImage.setImageDrawable(getResources().getDrawable(logoArray[selectedIndex]));
                    astroTitleView.setText(nameArray[selectedIndex] + "（" + shuxiangArray[selectedIndex] + "）");
                    astroDateView.setText(dateArray[selectedIndex]);
                    // Posts an ItemState carrying the new position on EventBus for its
                    // subscribers.
                    ItemState itemState = new ItemState();
                    itemState.position = selectedIndex;
                    EventBus.getDefault().post(itemState);
                    break;
                default:
                    break;
            }
        }
    };
}
