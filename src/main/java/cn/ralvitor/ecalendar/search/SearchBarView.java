/*
 * Searches calendar records as the user types and shows the matches in a list under a search
 * field. Each text change posts a delayed message to the handler. When it fires, search starts a
 * worker thread that runs doSearch, which collects system calendar events, holiday notices for
 * twelve months and database rows into pendingResults and then posts a completion message. The
 * handler moves those rows into searchResults and refreshes the adapter: page one replaces the
 * list, while later pages, requested by the scroll listener, are appended. The isSearching flag
 * links these steps: it postpones delayed searches and blocks load-more while a query runs. init
 * must run before anything else, because it inflates the views and registers with EventBus, which
 * unregister undoes.
 */
package cn.ralvitor.ecalendar.search;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.EcalendarNoticeLightBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.model.ItemData;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarLoader;
import cn.ralvitor.ecalendar.common.EventReminderUtil;
import cn.ralvitor.ecalendar.common.SyncState;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CalendarItemActions;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HolidayManager;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.tools.notice.MyListView;
import cn.ralvitor.ecalendar.tools.record.RecordListAdapter;
import cn.ralvitor.ecalendar.tools.record.RecordManager;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;
import cn.weather.cool.R;
import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Serves as the click listener for the back row, search icon, add button and edit field, all
 * routed through onClick.
 */
public class SearchBarView extends LinearLayout implements View.OnClickListener {

    /** 外界传入的 Action 接口 */
    public interface SearchBarCallback {
        /** 搜索框被打开 */
        void onSearchOpened();
        /** 退出搜索 */
        void onSearchClear();
        /** 点击添加按钮 */
        void onAddClicked();
    }

    /** 输入框为空时通知显示历史记录，不为空时通知隐藏 */
    public interface OnHistoryVisibilityListener {
        /**
         * Receives false as soon as the field has text, and true 300 ms after the field becomes
         * empty, from SearchTextWatcher.onTextChanged.
         */
        void onHistoryVisible(boolean isVisible);
    }

    /** 每次搜索开始之前，回调给外界一次 */
    public interface OnSearchStartListener {
        /**
         * Called only from searchDelayed; typing schedules searches through afterTextChanged
         * without calling it.
         */
        void onSearchStart();
    }

    private static final int MSGID_DELAYED_SEARCH = 1; // 延迟搜索消息
    private static final int MSGID_SEARCH_COMPLETE_RECENT = 2; // 第一页搜索完成
    private static final int MSGID_ADD_RESULT = 3; // 往结果列表中添加数据
    /**
     * Posted by doSearch from a worker thread; the handler then chains to
     * MSGID_SEARCH_COMPLETE_RECENT for page one or MSGID_ADD_RESULT for later pages, so list
     * updates stay on the handler's thread.
     */
    private static final int MSGID_SEARCH_COMPLETE = 4; // 搜索完成

    /**
     * Debounce in milliseconds: each edit cancels and reposts the delayed search, so a query
     * starts only after 300 ms without typing, and it is pushed back by the same amount while an
     * earlier query is still running.
     */
    private static final long SEARCH_INTERVAL = 300; // 两次搜索的间隔时间

    private SearchBarCallback searchBarCallBack;
    private OnHistoryVisibilityListener listener;
    private MainActivity.MainPageListener mainPageListener;
    // 视图控件
    private LinearLayout searchTabLayout;
    private LinearLayout backLayout;
    private ImageView searchIcon;
    private ImageView addButton;// 打开搜索时此按钮隐藏
    public EditText searchEditText;
    private TextView baiduSearchText;
    private MyListView resultListView;

    // 使用到的一些环境属性
    private CalendarItemActions recordOperator; // 执行操作的对象
    private Activity activity;
    private LayoutInflater layoutInflater;
    /**
     * Holds the latest text, rewritten in afterTextChanged; load-more reads it on a worker thread
     * to fetch the next page for the same text.
     */
    private StringBuffer keyword = new StringBuffer();

    /**
     * Set at doSearch entry, or before the load-more thread starts, and cleared only in the
     * MSGID_SEARCH_COMPLETE case after the rows are merged.
     */
    private boolean isSearching = false;
    /**
     * Page last queried with a non-null cursor; load-more requests currentPage + 1.
     */
    private int currentPage = 1;
    private boolean hasMoreResults = false; // 有没有下一页数据，一页读满20条时认为还有
    /**
     * Rows bound to the adapter and changed only by the handler; click positions index into it
     * directly.
     */
    private ArrayList<EcalendarTableDataBean> searchResults = new ArrayList<>();
    public boolean isSearchActive = false;
    private OnSearchStartListener searchStartListener;
    private RecordListAdapter resultAdapter = null;
    /**
     * True: the bar starts collapsed behind the search icon, and exitSearch collapses it again.
     * False: the search row is always shown and the back, icon and add controls are hidden.
     */
    private boolean isClickMode = true;

    /** 处理查询完成后的通知 */
    private Handler searchHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 延迟搜索，如果上次搜索未完成，延迟一会儿搜
                case MSGID_DELAYED_SEARCH:
                    // A running query makes the same text wait another 300 ms instead of starting
                    // an overlapping query; typing during a slow search retries until isSearching
                    // clears.
                    if (isSearching) {
                        Message delayedMsg = obtainMessage(MSGID_DELAYED_SEARCH);
                        delayedMsg.obj = msg.obj;
                        searchHandler.sendMessageDelayed(delayedMsg, SEARCH_INTERVAL);
                    } else search(msg.obj.toString());
                    break;
                case MSGID_SEARCH_COMPLETE_RECENT:
                    // The web-search footer appears only for non-empty text; its tag keeps the
                    // trimmed text that the footer's click handler encodes into the query.
                    if (!TextUtils.isEmpty(searchEditText.getText())) {
                        baiduSearchText.setVisibility(View.VISIBLE);
                        baiduSearchText.setText("在神马搜索中搜索“" + searchEditText.getText() + "”");
                        baiduSearchText.setTag(searchEditText.getText().toString().trim());// 记录下当前的搜索条件
                    } else {
                        baiduSearchText.setVisibility(View.GONE);
                        baiduSearchText.setText("");
                    }
                    // Also acts as the "results on screen" flag: onEvent re-runs the search only
                    // while it is true, and exitSearch clears it.
                    SyncState.autoSyncEnabled = true;
                    resultListView.setVisibility(View.VISIBLE);
                    // The adapter is created on the first completed search and reused afterwards
                    // through setItems.
                    if (resultAdapter == null) {
                        resultAdapter = new RecordListAdapter(resultListView, searchResults, activity, null);
                        resultListView.setAdapter(resultAdapter);
                    } else {
                        resultAdapter.setItems(searchResults);
                    }
                    // The list is hidden only when nothing matched and the footer is gone, which
                    // happens after a blank search; a non-blank search with zero hits keeps the
                    // list so the footer stays visible.
                    if (searchResults.size() == 0 && baiduSearchText.getVisibility() == View.GONE) {
                        resultListView.setVisibility(View.GONE);
                        SyncState.autoSyncEnabled = false;
                    }
                    break;
                case MSGID_ADD_RESULT:
                    if (resultAdapter != null) resultAdapter.setItems(searchResults);
                    break;
                case MSGID_SEARCH_COMPLETE:
                    int targetPage = msg.arg1;
                    // Example: page 1 returns 20 rows; scrolling to the end loads page 2, whose
                    // rows are appended after those 20 instead of replacing them.
                    if (pendingResults != null) {
                        if (targetPage <= 1) searchResults.clear();
                        searchResults.addAll(pendingResults);
                        pendingResults.clear();
                    }
                    // Cleared only after the rows are in searchResults, so the scroll listener
                    // cannot request another page before this one is shown.
                    isSearching = false;
                    searchHandler.sendEmptyMessage(targetPage <= 1 ? MSGID_SEARCH_COMPLETE_RECENT : MSGID_ADD_RESULT);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Filled by doSearch on a worker thread and emptied into searchResults in the
     * MSGID_SEARCH_COMPLETE case.
     */
    private ArrayList<EcalendarTableDataBean> pendingResults = new ArrayList<>();
    /**
     * Scratch list for the notices of the twelve months scanned on each first-page search; cleared
     * before every refill.
     */
    private ArrayList<EcalendarTableDataBean> monthNotices = new ArrayList<>();


    public SearchBarView(Context context) {
        super(context);
    }

    public SearchBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SearchBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Root inflated from view_searchbar in init and added to this layout at the end of init.
     */
    private View searchView;

    /**
     * Wires item click, long click, scroll-to-load and scroll direction on the result list; init
     * calls it once, after resultListView has been found.
     */
    private void initListListeners() {
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(android.widget.AdapterView<?> av, View v, final int pos, long id) {
                // The keyboard is hidden first; positions outside searchResults, such as footer
                // rows, are then ignored by the bounds check.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                if (pos < 0 || pos >= searchResults.size()) return;
                EcalendarTableDataBean itemData = searchResults.get(pos);
                recordOperator.onItemClick(itemData);
            }
        });
        resultListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(android.widget.AdapterView<?> av, View v, int pos, long id) {
                // Returning true consumes the long press even for out-of-range positions.
                if (pos < 0 || pos >= searchResults.size()) return true;
                final EcalendarTableDataBean itemData = searchResults.get(pos);
                recordOperator.showActionMenu(itemData, new CalendarItemActions.ActionListener() {
                    @Override
                    public void onAction(EcalendarTableDataBean itemData) {
                        // The acted-on row is removed straight from the adapter's list, so the
                        // list updates without running a new search.
                        resultAdapter.items.remove(itemData);
                        resultAdapter.notifyDataSetChanged();
                    }
                }, "");
                return true;
            }
        });
        resultListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The first footer row sits at position getCount(), so it is on screen when the
                // last visible position equals the count. Example: 20 rows occupy positions 0 to
                // 19, the footer becomes visible at 20, and page currentPage + 1 is requested.
                int totalCount = (resultAdapter == null ? 0 : resultAdapter.getCount());
                // 滑到底部（页脚可见）且还有下一页时加载更多
                if (totalCount == resultListView.getLastVisiblePosition() && hasMoreResults && !isSearching) {
                    // Set before the thread starts, so later onScroll calls in the same fling
                    // don't start a duplicate page load.
                    isSearching = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            doSearch(activity, keyword.toString(), currentPage + 1);
                        }
                    }).start();
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any drag or fling hides the keyboard; the idle state does nothing.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) return;
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                }
            }
        });
        resultListView.setScrollUpDownListener(new MyListView.ScrollUpDownListener() {
            @Override

            public void onScrollUpDown(int direction) {
                // MyListView reports 1 for an up scroll and 0 for a down scroll; other values and
                // a missing listener are ignored.
                if (mainPageListener == null) return;
                if (direction == 1) mainPageListener.onScrollUp();
                else if (direction == 0) mainPageListener.onScrollDown();
            }
        });
    }

    /**
     * Re-runs the current text after 300 ms; onEvent uses it to refresh results. Unlike
     * afterTextChanged, it does not cancel delayed searches already pending.
     */
    public void searchDelayed() { // 时间一到，handler 会自动调用搜索方法：MSGID_DELAYED_SEARCH
        if (searchStartListener != null) searchStartListener.onSearchStart();
        Message msg = new Message();
        msg.what = MSGID_DELAYED_SEARCH;
        msg.obj = searchEditText.getText().toString().trim();
        searchHandler.sendMessageDelayed(msg, SEARCH_INTERVAL);
    }

    /**
     * Must be called once before use: it inflates and wires the layout, registers for EventBus
     * ItemData events, and picks the collapsed or always-open layout from isForClick.
     */
    public void init(Activity activity, boolean isForClick) {
        EventBus.getDefault().register(this);
        isClickMode = isForClick;
        recordOperator = new CalendarItemActions(activity);
        this.activity = activity;
        layoutInflater = activity.getLayoutInflater();

        searchView = layoutInflater.inflate(R.layout.view_searchbar, null);
        searchTabLayout = (LinearLayout) searchView.findViewById(R.id.ll_search_tab);
        backLayout = (LinearLayout) searchView.findViewById(R.id.ll_back);
        searchIcon = (ImageView) searchView.findViewById(R.id.iv_sb_search);
        addButton = (ImageView) searchView.findViewById(R.id.btn_add);
        searchEditText = (EditText) searchView.findViewById(R.id.editText_search);
        searchEditText.addTextChangedListener(new SearchTextWatcher());
        searchEditText.setOnClickListener(this);
        resultListView = (MyListView) searchView.findViewById(R.id.lv_searchAllData);

        // add footerview
        View footerView = layoutInflater.inflate(R.layout.fv_searchbar_baidu, null);
        baiduSearchText = (TextView) footerView.findViewById(R.id.tv_fv_searchbar);
        // The footer is added before RecordManager.addFooterSpacer and the adapter set-up. Older
        // ListView versions reject addFooterView after setAdapter.
        resultListView.addFooterView(footerView);
        // Hidden until a search with text completes.
        baiduSearchText.setVisibility(View.GONE);

        footerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                CommonUtils.hideSoftInput(searchEditText);
                try {
                    Intent intent = new Intent(activity, WebViewActivity.class);
                    // The tag holds the trimmed text from the last page-one completion and is
                    // URL-encoded as GB2312 before it goes into the query string.
                    intent.putExtra("webUrl",
                            "http://m.yz.sm.cn/s?q=" + URLEncoder.encode((String) baiduSearchText.getTag(), "gb2312") + "&from=PARTNER_ID");
                    activity.startActivity(intent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        });
        RecordManager.addFooterSpacer(ApplicationManager.appContext, resultListView, this);
        // The list stays hidden until the first search completes.
        resultListView.setVisibility(View.GONE);

        backLayout.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        addButton.setOnClickListener(this);
        searchEditText.setOnClickListener(this);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action on blank text leaves search mode. Otherwise it
                // returns false and default handling runs, since the text watcher already starts
                // the search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
                        exitSearch();
                        return true;
                    }
                }
                return false;
            }
        });
        initListListeners();
        if (isForClick) {
            searchTabLayout.setVisibility(View.GONE);
            searchIcon.setVisibility(View.VISIBLE);
        } else {
            backLayout.setVisibility(View.GONE);
            searchTabLayout.setVisibility(View.VISIBLE);
            searchIcon.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
        }

        this.addView(searchView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Blank text clears the results at once and posts the page-one refresh, which hides the list
     * and footer; any other text queries page one on a new worker thread.
     */
    public void search(final String keyword) {
        if (keyword.trim().equals("")) {
            // 当没有关键字时，直接等于没搜索到东西
            searchResults.clear();
            hasMoreResults = false;
            currentPage = 1;
            searchHandler.sendEmptyMessage(MSGID_SEARCH_COMPLETE_RECENT);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                doSearch(activity, keyword, 1);
            }
        }).start();
    }

    /**
     * Synchronized, so a page-one search and a load-more cannot interleave on pendingResults or
     * monthNotices. It reports back only through MSGID_SEARCH_COMPLETE, with the requested page in
     * arg1.
     */
    private synchronized void doSearch(Context context, String keyword, int targetPage) {
        isSearching = true;
        CalendarDbManager db = CalendarDbManager.getInstance(context);
        pendingResults.clear();
        if (targetPage == 1) { // 仅第一页加载系统日历事件与提醒
            for (SystemCalendarEvent systemEvent : CalendarLoader.getInstance(context).getKeywordEvents(keyword.trim())) {
                NoteTableDataBean event = CommonUtils.convertSystemEvent(systemEvent, context);
                event.dataFromWhere = 1;
                pendingResults.add(event);
            }
            // 添加本地的提醒
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DAY_OF_MONTH, 1); // 从当前年月，向后调整12个月，取数据进行搜索
            ArrayList<EcalendarNoticeLightBean> fetchedNotices = null;
            monthNotices.clear();
            // Reads the current month, then eleven more through calendar.add, which rolls the
            // year. Example: starting in month 11, the loop covers month 12 and then months 1 to
            // 10 of the next year.
            fetchedNotices = HolidayManager.getNoticeLightBeans(ApplicationManager.appContext, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
            if (null != fetchedNotices) monthNotices.addAll(fetchedNotices);
            for (int i = 0; i < 11; i++) { // 循环取12个月（包含当前）
                calendar.add(Calendar.MONTH, 1);
                fetchedNotices = HolidayManager.getNoticeLightBeans(ApplicationManager.appContext, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
                if (fetchedNotices != null) monthNotices.addAll(fetchedNotices);
            }
            // Notices are matched on the trimmed keyword, case-sensitively and by title only, like
            // the database query below.
            for (EcalendarTableDataBean note : monthNotices)
                if (note.title.contains(keyword.trim())) { // 只匹配标题
                    // Matching notices use their start date as the display date and are marked
                    // like the database rows below.
                    note.cnb_normalYear = note.syear;
                    note.cnb_normalMonth = note.smonth;
                    note.cnb_normalDate = note.sdate;
                    note.needShowViewType = 1;
                    note.isNeedShowBottomLine = true;
                    note.dataFromWhere = 1;
                    pendingResults.add(note);
                }
        }

        // The rows returned for this page are filtered again in code, so fewer rows than the
        // cursor holds may be added.
        Cursor cursor = db.searchEvents(keyword.trim(), targetPage);
        ApplicationManager application = (ApplicationManager) context.getApplicationContext();
        // isLock is true only when the lock screen is enabled and the application's firstRun flag
        // is set.
        boolean isLock = ApplicationManager.getInstance().getLockScreenManager().isLockEnabled() && application.firstRun;
        if (cursor != null) {
            // resultCount is the raw row count, taken before the lock and keyword filters, so
            // hasMoreResults follows the cursor size and not the rows kept. Example: 20 rows read
            // and 5 kept still means there is a next page.
            int resultCount = cursor.getCount();
            if (cursor.moveToFirst()) {
                do {
                    int lineType = cursor.getInt(5);
                    int subCatId = cursor.getInt(28);
                    if (isLock && (subCatId == 8002 || lineType == 1)) continue; // 锁定时跳过 subCatId 8002 与 lineType 1
                    EcalendarTableDataBean item = EventReminderUtil.newBeanForType(lineType, subCatId);
                    item.sub_catid = subCatId;
                    item.id = cursor.getInt(0);
                    item.sid = cursor.getString(1);
                    item.flag = cursor.getInt(2);
                    item.isSyn = cursor.getInt(3);
                    item.lineType = cursor.getInt(5);
                    item.title = cursor.getString(6);
                    // A blank title falls back to the category name, and the keyword check below
                    // then runs against that name.
                    item.title = (item.title == null || TextUtils.isEmpty(item.title.trim())) ? CommonUtils.getCategoryName(context, item.sub_catid) : item.title;
                    item.sourceTitle = cursor.getString(6);
                    item.note = cursor.getString(7);
                    // 标题匹配，或者（998、999 以外的类型）备注匹配
                    if (!item.title.contains(keyword.trim()) && (subCatId == 998 || subCatId == 999 || !item.note.contains(keyword.trim()))) continue;
                    item.catId = cursor.getInt(8);
                    item.isRing = cursor.getInt(9);
                    item.isNormal = cursor.getInt(11);
                    item.syear = cursor.getInt(12);
                    item.smonth = cursor.getInt(13);
                    item.sdate = cursor.getInt(14);
                    item.shour = cursor.getInt(15);
                    item.sminute = cursor.getInt(16);
                    item.cycle = cursor.getInt(23);
                    item.cycleWeek = cursor.getInt(24);
                    item.data = cursor.getString(25);
                    item.otherData = cursor.getString(26);
                    if (item.lineType == 4) {
                        item.needShowViewType = 0;
                    } else {
                        item.needShowViewType = 1;
                    }
                    if (lineType == 1 || lineType == 8) ((NoteTableDataBean) item).normalizeText();
                    item.convert2DataBean(item.data);
                    item.dataFromWhere = 1;
                    item.isNeedShowBottomLine = true;
                    pendingResults.add(item);
                } while (cursor.moveToNext());
            }
            // currentPage advances only when a cursor comes back; a null cursor leaves it
            // unchanged and just stops further load-more.
            currentPage = targetPage;
            hasMoreResults = resultCount >= 20;
            cursor.close();
        } else {
            hasMoreResults = false;
        }
        // The requested page travels in arg1, so the handler knows whether to replace the list or
        // append to it.
        Message msg = searchHandler.obtainMessage();
        msg.what = MSGID_SEARCH_COMPLETE;
        msg.arg1 = targetPage;
        searchHandler.sendMessage(msg);
    }

    /**
     * Hides the keyboard now and resets the bar 20 ms later through the handler. The reset cancels
     * any touch in progress on the list and clears the text, which schedules a blank search that
     * hides the list. It also hides the footer and, in click mode, collapses the bar back to the
     * icon.
     */
    public void exitSearch() {

        CommonUtils.hideSoftInput(searchEditText);
        searchHandler.postDelayed(new Runnable() {
            public void run() {
                SyncState.autoSyncEnabled = false;
                if (resultListView != null) resultListView.dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
                searchEditText.setText("");
                if (baiduSearchText != null) baiduSearchText.setVisibility(View.GONE);
                isSearchActive = false;
                if (searchBarCallBack != null) searchBarCallBack.onSearchClear();
                if (isClickMode) {
                    searchTabLayout.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                    addButton.setVisibility(View.VISIBLE);
                }
            }
        }, 20);
    }

    /**
     * Counterpart of the register call in init; after it, onEvent no longer receives events.
     */
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Lets callers check whether the search row is expanded.
     */
    public boolean getIsNeedQuitSearch() {
        return searchTabLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Expanding hides the icon and add button and fires onSearchOpened; it then falls
            // through to the next case to show the keyboard.
            case R.id.iv_sb_search:
                searchTabLayout.setVisibility(View.VISIBLE);
                searchIcon.setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
                if (searchBarCallBack != null) searchBarCallBack.onSearchOpened();
                // 继续往下，弹出键盘
            case R.id.editText_search:
                CommonUtils.showSoftInput(searchEditText);
                break;
            case R.id.btn_add:
                if (searchBarCallBack != null) searchBarCallBack.onAddClicked();
                break;
            case R.id.ll_back:
                exitSearch();
                break;
            default:
                break;
        }
    }


    /**
     * Drives search-as-you-type: history visibility in onTextChanged and the debounced search in
     * afterTextChanged.
     */
    class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (!TextUtils.isEmpty(searchEditText.getText().toString())) {
                if (listener != null) listener.onHistoryVisible(false);
            } else {
                searchEditText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onHistoryVisible(true);
                    }
                }, 300);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Removing the pending delayed search before reposting means only the last edit within
            // 300 ms runs. The Editable itself is sent, so the handler reads the text as it stands
            // when the message fires.
            keyword.delete(0, keyword.length());
            keyword.append(editable.toString());
            searchHandler.removeMessages(MSGID_DELAYED_SEARCH);
            Message msg = new Message();
            msg.what = MSGID_DELAYED_SEARCH;
            msg.obj = editable;
            searchHandler.sendMessageDelayed(msg, SEARCH_INTERVAL);
        }
    }

    /**
     * EventBus handler for ItemData posts. It refreshes results only while the search row is
     * visible and results are shown, and it reuses the current text.
     */
    public void onEvent(ItemData archive) {
        if (!SyncState.autoSyncEnabled || searchTabLayout == null || searchTabLayout.getVisibility() != View.VISIBLE) return;
        searchDelayed();
    }

    public void setAddVisible(int visibility) {
        // The null check lets this be called before init.
        if (addButton != null) addButton.setVisibility(visibility);
    }

    /**
     * 设置历史消息的listener
     */
    public void setHistoryView(OnHistoryVisibilityListener listener) {
        this.listener = listener;
    }

    public void setMainPageListener(MainActivity.MainPageListener mainPageListener) {
        this.mainPageListener = mainPageListener;
    }

    public void setSearchBarCallBack(SearchBarCallback callback) {
        this.searchBarCallBack = callback;
    }

}
