package cn.ralvitor.ecalendar.tools.record;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CategoryNames;
import cn.ralvitor.ecalendar.common.EventLogger;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.alarm.AlarmFragment;
import cn.ralvitor.ecalendar.tools.notebook.NotebookListFragment;
import cn.ralvitor.ecalendar.tools.notice.NoticeViewFragment;
import cn.ralvitor.ecalendar.tools.todo.TodoMainFragment;
import cn.ralvitor.ecalendar.view.viewpagerindicator.TabPageIndicator;
import cn.weather.cool.R;

public class RecordManager {
    /**
     * Filled by getItem, instantiateItem or ensureTabLoaded, whichever runs first for that
     * position; each path keeps an existing reference.
     */
    private TodoMainFragment todoFragment;
    private RecordListFragment taskFragment;
    private NotebookListFragment noteFragment;
    private NoticeViewFragment noticeFragment;
    private AlarmFragment alarmFragment;
    private ViewPager viewPager;
    private TabPageIndicator tabIndicator;
    private FragmentActivity activity = null;
    private FragmentManager fragmentManager;

    private MainActivity.MainPageListener mainCallback;
    /**
     * Set in initPager; getCount reads its length, so it must be set before the adapter is
     * attached.
     */
    private String[] titles;
    private DataLoadListener dataListener;
    private PullToRefreshRelativeLayout pullLayout;
    private CalendarPreferences prefs;
    private View rootView;
    private int initialTab = 3;
    /**
     * True from a drag start until the pager settles, so onPageSelected can tell a swipe from a
     * programmatic selection.
     */
    private boolean userScrolling = false;
    /**
     * Starts at the constructor's type and then changes only on swipes, as the reference for the
     * direction that gets logged.
     */
    private int lastPosition = 3;

    public interface DataLoadListener {
        /**
         * cat is a tab title or a category name, not an index; the reset and isRefresh values
         * differ per tab in onPageSelected.
         */
        void loadData(String cat, boolean reset, boolean isRefresh);
    }

    /**
     * When isCurrentPage is false, setup is posted 800 ms later on this manager's handler. Until
     * it runs, viewPager and tabIndicator are null, and the accessors that read viewPager without
     * a null check must not be called.
     */
    public RecordManager(FragmentActivity activity, boolean isCurrentPage, int type, FragmentManager fm) {
        initialTab = type;
        lastPosition = type;
        this.activity = activity;
        this.fragmentManager = fm;
        rootView = this.activity.getLayoutInflater().inflate(R.layout.view_record_manager, null);
        if (isCurrentPage)
            initPager();
        else
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initPager();
                }
            }, 800);
    }

    class RecordPagerAdapter extends FragmentPagerAdapter {

        public RecordPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        /**
         * FragmentPagerAdapter calls this only when the FragmentManager holds no fragment for the
         * position. An existing field is reused, and isSelect is true only for the initial tab.
         * The callback is set again each time. Positions outside 0 to 4 yield null.
         */
        @Override
        public Fragment getItem(int position) {
            CommonUtils.log("Fragment getItem(int position) -->position:" + position);
            switch (position) {
                case 0:
                    if (todoFragment == null)
                        todoFragment = TodoMainFragment.newInstance(initialTab == position);
                    todoFragment.setCallback(mainCallback);
                    return todoFragment;
                case 1:
                    if (noticeFragment == null)
                        noticeFragment = NoticeViewFragment.newInstance(initialTab == position);
                    noticeFragment.setCallback(mainCallback);
                    return noticeFragment;
                case 2:
                    if (noteFragment == null)
                        noteFragment = NotebookListFragment.newInstance(initialTab == position);
                    noteFragment.setCallback(mainCallback);
                    return noteFragment;
                case 3:
                    if (taskFragment == null)
                        taskFragment = RecordListFragment.newInstance(initialTab == position);
                    taskFragment.setCallback(mainCallback);
                    return taskFragment;
                case 4:
                    if (alarmFragment == null)
                        alarmFragment = AlarmFragment.newInstance(initialTab == position);
                    alarmFragment.setCallback(mainCallback);
                    return alarmFragment;
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index within the titles array before upper-casing.
            return titles[position % titles.length].toUpperCase();
        }

        /**
         * When the FragmentManager restores fragments, getItem is skipped and the fields would
         * stay null, so they are filled here from the returned fragment. A field that is already
         * set is kept. Positions outside 0 to 4 return null instead of the fragment.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            CommonUtils.log("instantiateItem-->position:" + position);
            Object fragment = super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    if (todoFragment == null) {
                        todoFragment = (TodoMainFragment) fragment;
                    }
                    break;
                case 1:
                    if (noticeFragment == null) {
                        noticeFragment = (NoticeViewFragment) fragment;
                        break;
                    }
                    return fragment;
                case 2:
                    if (noteFragment == null) {
                        noteFragment = (NotebookListFragment) fragment;
                        break;
                    }
                    return fragment;
                case 3:
                    if (taskFragment == null) {
                        taskFragment = (RecordListFragment) fragment;
                        break;
                    }
                    return fragment;
                case 4:
                    if (alarmFragment == null) {
                        alarmFragment = (AlarmFragment) fragment;
                        break;
                    }
                    return fragment;
                default:
                    return null;
            }
            return fragment;
        }
    }

    /**
     * A Handler made with no Looper argument binds to the constructing thread's looper. It does
     * nothing with messages and is used here only to delay initPager.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Adds an empty footer to a record list so its last row can scroll clear of the floating add
     * button, and returns it; the lists hide it while their "no data" view shows. A tap on it goes
     * to clickListener.
     */
    public static View addFooterSpacer(Context context, ListView listView,
                                       View.OnClickListener clickListener) {
        View footer = new View(context);
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                CommonUtils.dipToPx(context, 64)));
        footer.setOnClickListener(clickListener);
        listView.addFooterView(footer, null, false);
        return footer;
    }

    /**
     * Exactly the fragment at the given position is marked selected. Passing -1, as
     * updateCurrentVisible does, deselects all five.
     */
    private void updateFragmentsVisibility(int position) {
        if (todoFragment != null) {
            todoFragment.setSelected(position == 0 ? true : false);
        }
        if (taskFragment != null) {
            taskFragment.setSelected(3 == position);
        }
        if (noteFragment != null) {
            noteFragment.setSelected(2 == position);
        }
        if (noticeFragment != null) {
            noticeFragment.setSelected(1 == position);
        }
        if (alarmFragment != null) {
            alarmFragment.setSelected(4 == position);
        }

    }

    private void initPager() {
        prefs = CalendarPreferences.getInstance(activity);
        // titles must be loaded before setAdapter, because the adapter reads titles.length as soon
        // as it is attached.
        titles = activity.getResources().getStringArray(R.array.record_manager_titles);
        RecordPagerAdapter adapter = new RecordPagerAdapter(fragmentManager);

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        tabIndicator = (TabPageIndicator) rootView.findViewById(R.id.indicator);
        tabIndicator.setViewPager(viewPager);
        tabIndicator.setOnTabReselectedListener(new TabPageIndicator.TabReselectedListener() {

            @Override
            public void onTabSelected(int position) {
            }

            @Override
            public void onTabReselected(int position) {
                // Reselecting the current tab only logs an event name for that position; it does
                // not reload anything.
                switch (position) {
                    case 0: {//返回待办tab
                        EventLogger.logPageEnd(ApplicationManager.appContext, "t2_click_todo");
                        break;
                    }
                    case 1: {//返回纪念日tab
                        EventLogger.logPageEnd(ApplicationManager.appContext, "t2_click_festival");
                        break;
                    }
                    case 2: {//返回记事本tab
                        EventLogger.logPageEnd(ApplicationManager.appContext, "t2_click_note");
                        break;
                    }
                    case 3: {//返回日程tab
                        EventLogger.logPageEnd(ApplicationManager.appContext, "t2_click_event");
                        break;
                    }
                    case 4: {//返回闹铃tab
                        EventLogger.logPageEnd(ApplicationManager.appContext, "t2_click_alarm");
                        break;
                    }
                }
            }
        });
        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                // The flag is set on DRAGGING and cleared at the next IDLE. Settling states in
                // between leave it set.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    userScrolling = true;
                } else if (state == ViewPager.SCROLL_STATE_IDLE && userScrolling)
                    userScrolling = false;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Until setPullLayout has been called, a selection is ignored entirely: nothing is
                // saved, loaded or marked selected.
                if (pullLayout == null)
                    return;
                if (mainCallback != null)
                    mainCallback.onTabChanged();
                ListView listView = null;
                // lastPosition < position logs "t2_scroll_left". For example, swiping from 3 to 4
                // logs left and swiping from 3 to 2 logs right.
                if (userScrolling) {
                    EventLogger.logPageEnd(ApplicationManager.appContext, lastPosition < position ?
                            "t2_scroll_left" : "t2_scroll_right");
                    lastPosition = position;
                }
                // Saved for every selection, swiped or programmatic, that gets past the pullLayout
                // check.
                prefs.setRecordSelectType(position);
                switch (position) {
                    case 0: {
                        if (todoFragment != null) {
                            listView = todoFragment.getListView();
                            pullLayout.bindListView(listView, "POS_TODO");
                        }
                        // Tabs 0, 1 and 4 request a load with their tab title even if their
                        // fragment does not exist yet; tabs 2 and 3 request one only once the
                        // fragment exists.
                        if (dataListener != null)
                            dataListener.loadData(titles[position], false, false);
                        break;
                    }
                    case 1: {
                        if (noticeFragment != null) {
                            listView = noticeFragment.getListView();
                            pullLayout.bindListView(listView, "POS_FES");
                        }
                        if (dataListener != null)
                            dataListener.loadData(titles[position], false, true);
                        break;
                    }
                    case 2: {
                        if (noteFragment != null) {
                            listView = noteFragment.getListView();
                            pullLayout.bindListView(listView, "POS_NOTE");
                            if (dataListener != null) {
                                // An empty note title resets the type to -2, and the title is read
                                // again after the reset, so the load uses the title for -2.
                                if (TextUtils.isEmpty(noteFragment.getTitle())) {
                                    noteFragment.setType(-2);
                                }
                                dataListener.loadData(
                                        noteFragment.getTitle(), true,
                                        false);
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (taskFragment != null) {
                            listView = taskFragment.getListView();
                            pullLayout.bindListView(listView, "POS_TASK");
                            if (dataListener != null) {
                                String title;
                                // Same fallback as the note tab: an empty title resets the tab
                                // index to -2, and the title for that index is read again before
                                // the load request.
                                if (TextUtils.isEmpty(taskFragment.getCurrentTabTitle())) {
                                    taskFragment.setTabIndex(-2);
                                    title = taskFragment.getCurrentTabTitle();
                                } else {
                                    title = taskFragment.getCurrentTabTitle();
                                }
                                dataListener.loadData(title, true, false);
                            }
                        }
                        break;
                    }
                    case 4: {
                        if (alarmFragment != null) {
                            listView = alarmFragment.getListView();
                            pullLayout.bindListView(listView, "POS_ALARM");
                        }
                        if (dataListener != null)
                            dataListener.loadData(titles[position], false, false);
                    }
                }
                // Runs only after a selection has passed the pullLayout check.
                updateFragmentsVisibility(position);
            }
        });
        // Done after the listeners are attached, so a change to initialTab goes through
        // onPageSelected.
        tabIndicator.setCurrentItem(initialTab, false);
    }

    public void release() {
        if (tabIndicator != null) {
            tabIndicator.reset();
        }

        if (todoFragment != null) {
            todoFragment.refreshList();
        }

        if (noticeFragment != null) {
            noticeFragment.notifyAdapterChanged();
        }
    }

    /**
     * Creates the fragment with isSelect true if it is missing. While its list view is still null,
     * it reposts itself on mainHandler every 300 ms with no retry limit and returns. Once the list
     * exists, it binds the list to pullLayout only when this tab is the current page. The
     * getCurrentTab call needs initPager to have run, and the bind needs pullLayout to be set.
     */
    public void ensureTabLoaded(final int tab) {
        switch (tab) {
            case 0: {
                if (todoFragment == null) {
                    todoFragment = TodoMainFragment.newInstance(true);
                }
                if (todoFragment.getListView() == null) {
                    ApplicationManager.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ensureTabLoaded(tab);
                        }
                    }, 300);
                    return;
                }else if(getCurrentTab()==tab){
                    ListView view = todoFragment.getListView();
                    pullLayout.bindListView(view, "checkSetList2Pull2RefreshRelativeLayout");
                }

                break;
            }
            case 1: {
                if (noticeFragment == null) {
                    noticeFragment = NoticeViewFragment.newInstance(true);
                }
                if (noticeFragment.getListView() == null) {
                    ApplicationManager.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ensureTabLoaded(tab);
                        }
                    }, 300);
                    return;
                }else if(getCurrentTab()==tab){
                    ListView view = noticeFragment.getListView();
                    pullLayout.bindListView(view, "checkSetList2Pull2RefreshRelativeLayout");
                }
                break;
            }
            case 2: {
                if (noteFragment == null) {
                    noteFragment = NotebookListFragment.newInstance(true);
                }
                if (noteFragment.getListView() == null) {
                    ApplicationManager.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ensureTabLoaded(tab);
                        }
                    }, 300);
                    return;
                }else if(getCurrentTab()==tab){
                    ListView view = noteFragment.getListView();
                    pullLayout.bindListView(view, "checkSetList2Pull2RefreshRelativeLayout");
                }
                break;
            }
            case 3: {
                if (taskFragment == null) {
                    taskFragment = RecordListFragment.newInstance(true);
                }
                if (taskFragment.getListView() == null) {
                    ApplicationManager.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ensureTabLoaded(tab);
                        }
                    }, 300);
                    return;
                }else if(getCurrentTab()==tab){
                    ListView view = taskFragment.getListView();
                    pullLayout.bindListView(view, "checkSetList2Pull2RefreshRelativeLayout");
                }
                break;
            }
            case 4: {
                if (alarmFragment == null) {
                    alarmFragment = AlarmFragment.newInstance(true);
                }
                if (alarmFragment.getListView() == null) {
                    ApplicationManager.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ensureTabLoaded(tab);
                        }
                    }, 300);
                    return;
                }else if(getCurrentTab()==tab){
                    ListView view = alarmFragment.getListView();
                    pullLayout.bindListView(view, "checkSetList2Pull2RefreshRelativeLayout");
                }
                break;
            }
        }

    }

    public void setMainCallback(MainActivity.MainPageListener mainCallback) {
        this.mainCallback = mainCallback;
    }

    public void setPullLayout(PullToRefreshRelativeLayout pullLayout) {
        this.pullLayout = pullLayout;
    }

    public void setDataListener(DataLoadListener dataListener) {
        this.dataListener = dataListener;
    }

    /**
     * Does nothing before initPager. With false, -1 is passed, so every fragment is deselected.
     */
    public void updateCurrentFragment(boolean selectCurrent) {
        if (viewPager != null) {
            updateFragmentsVisibility(selectCurrent ? viewPager.getCurrentItem() : -1);
        }
    }

    public void refresh() {
        updateCurrentFragment(true);
    }

    /**
     * The type becomes the record-list tab index on tab 3 or the notebook type on tab 2; on other
     * tabs it is ignored.
     */
    public void applyCurrentSort(int type) {
        if (viewPager.getCurrentItem() == 3) {
            if (taskFragment != null) {
                taskFragment.setTabIndex(type);
            }
        } else if (viewPager.getCurrentItem() == 2) {
            if (noteFragment != null)
                noteFragment.setType(type);
        }
    }

    /**
     * Looks up the category name with flag false for tab 3 and true for tab 2. Other tabs, or a
     * missing fragment, give "".
     */
    public String getCurrentTitle(int type) {
        if (viewPager.getCurrentItem() == 3) {
            if (taskFragment == null)
                return "";
            return CategoryNames.getCategoryName(ApplicationManager.appContext, type, false);
        } else if (viewPager.getCurrentItem() == 2) {
            if (noteFragment == null)
                return "";
            return CategoryNames.getCategoryName(ApplicationManager.appContext, type, true);
        }
        return "";
    }

    public void updateCurrentVisible() {
        updateCurrentFragment(false);
    }

    public View getRootView() {
        return rootView;
    }

    public void selectTab(int tab) {
        // Does nothing until initPager has created the indicator.
        if (tabIndicator != null)
            tabIndicator.setCurrentItem(tab, false);
    }

    public boolean isNoteTabSelected() {
        return viewPager.getCurrentItem() == 2;
    }

    public boolean isNoticeTabSelected(){
        return viewPager.getCurrentItem()==1;
    }
    public int getCurrentTab() {
        return viewPager.getCurrentItem();
    }

    /**
     * Returns the record-list tab index on tab 3 or the notebook type on tab 2, otherwise -1,
     * including when the fragment is missing.
     */
    public int getCurrentSelection() {
        if (viewPager.getCurrentItem() == 3) {
            if (taskFragment != null) {
                return taskFragment.getTabIndex();
            }
        } else if (viewPager.getCurrentItem() == 2) {
            if (noteFragment != null)
                return noteFragment.getType();
        }
        return -1;
    }

    public NoticeViewFragment getNoticeFragment(){
        return noticeFragment;
    }
}
