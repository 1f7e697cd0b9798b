/*
 * Builds a scrolling list of calendar records inside an inflated layout and fills it one month at
 * a time, starting from today's month and moving backwards. Loads are queued on dataLoader with
 * monthLoader tracking the position. Results come back through onNextMonthLoaded, which posts them
 * onto handler and into refreshList. refreshList either replaces the rows (during a reload) or
 * appends them, then decides whether to chain another earlier month, show the loading footer, or
 * show an empty placeholder. The flags refreshing and reloadPending keep reloads from overlapping
 * a load that is still in flight. initViews creates the loader, list and footers, so refreshList
 * depends on it having run; with autoRefresh false it runs 800 ms after construction.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.model.Selection2;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CalendarItemActions;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.refactoring.gson.bean.RecordGuideNetBean;
import cn.ralvitor.ecalendar.tools.notice.MyListView;
import cn.ralvitor.ecalendar.tools.todo.TodoActivity;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One click handler serves the bottom loading view, the task header and the empty placeholder, and
 * onClick tells them apart by identity.
 */
public class RecordListView implements View.OnClickListener {

    private Activity activity;
    private CalendarDbManager dbManager;
    private View rootView;
    private MyListView listView;
    private CalendarPreferences prefsManager;
    private RecordListAdapter adapter;
    private LoadingView loadingView;
    private LoadingViewBottom loadingBottom;
    private int year;
    private int month;
    private boolean initialized;
    /**
     * Starts at -2, so the first setSelectedCat call with any other value triggers a reload; the
     * value is passed to every enqueueLoad and to the future records page as "catid".
     */
    private int selectedCat = -2;
    private RecordDataLoader dataLoader;
    private CalendarItemActions itemActions;
    /**
     * Set only by reloadData and cleared only at the end of refreshList; while it is true,
     * refreshList clears the adapter rows before adding the new batch.
     */
    private boolean refreshing = false;
    /**
     * Set by setSelectedCat, then replayed by refreshList or by handler message 2 once the running
     * refresh has finished.
     */
    private boolean reloadPending = false;
    private MonthRecordLoader monthLoader;
    private Listener listener;

    //状态变量
    private boolean autoRefresh = false;//自动加载
    private View bottomContainer;
    private TextView footerText;
    /**
     * Captured once when the object is built; every reload restarts from this year and month.
     */
    private int[] currentDate = CommonUtils.getTodayDate();
    protected ApplicationManager appManager = null;
    public MainActivity.MainPageListener mainCallback;

    /**
     * The empty view
     */
    private View emptyView;

    /**
     * will be displayed when calendar event list is empty
     */
    private LinearLayout emptyLayout;

    /**
     * Header that opens the future records page
     */
    private View headerView;
    public View footerSpacer;


    /**
     * Updated on every scroll callback; a value of 0 means the top row is showing, and the
     * idle-scroll load is skipped in that case.
     */
    private int lastFirstVisible = -1;

    public boolean withAddButton = false;

    /**
     * handler is a field initializer, so it already exists when the constructor body posts the
     * deferred initViews call.
     */
    public RecordListView(Activity activity, boolean autoRefresh, boolean withAddButton) {
        this.withAddButton = withAddButton;
        this.activity = activity;
        this.monthLoader = new MonthRecordLoader(this.activity);
        appManager = ApplicationManager.getInstance();
        rootView = this.activity.getLayoutInflater().inflate(R.layout.view_mainlist, null);
        // Only this path sets the autoRefresh field to true; otherwise it stays false until resume
        // or setAutoRefresh changes it.
        if (autoRefresh) {
            this.autoRefresh = true;
            this.initViews();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initViews();
                }
            }, 800);

        }
    }

    /**
     * Runs on the handler's thread for every month batch. A null batch leaves the rows unchanged,
     * and an empty batch hides the footer and may show the placeholder. The method ends by
     * reopening monthLoader so the next earlier month can be requested.
     */
    private void refreshList(final List<EcalendarTableDataBean> items) {
        CommonUtils.log(items != null ? "---refreshList---" + items.size() : "---refreshList---list为null");
        if (items != null && items.size() > 0) {
            EcalendarTableDataBean item = items.get(0);
            // Only the first row of each incoming batch has viewBgState reset to 0.
            item.viewBgState = 0;
        }
        // On the first call the batch becomes the adapter's list; later calls copy rows into
        // adapter.items instead.
        if (this.adapter == null) {
            this.adapter = new RecordListAdapter(listView, items, this.activity, new RecordListAdapter.ItemListener() {
            });
            listView.setAdapter(adapter);
        } else {
            if (listView.getAdapter() == null) {
                listView.setAdapter(adapter);
            }
             // During a refresh the old rows are cleared even when the batch is empty, so
             // reloading into an empty category empties the list; outside a refresh, an empty or
             // null batch changes nothing.
             if (items != null && (items.size() != 0 || refreshing)) {
                if (refreshing) {
                    adapter.items.clear();
                }
                adapter.items.addAll(items);
                adapter.notifyDataSetChanged();
                if (refreshing) {
                }
            }
        }
        // This is the only place the flag is cleared, and it happens after the rows have been
        // applied.
        refreshing = false;
        // 还有下一个月
        footerText.setVisibility(items != null && items.size() != 0 ? View.VISIBLE : View.GONE);
        // 显示底部加载布局
        if (items != null && adapter.getCount() < 10 && items.size() > 0) {
            if (footerText.getVisibility() == View.VISIBLE) {
                loadPreMonth();
            }
            // Removing first means only one delayed message 2 is pending at a time.
            if (handler.hasMessages(2)) {
                handler.removeMessages(2);
            }
            if (autoRefresh) {
                handler.sendEmptyMessageDelayed(2, 300);
            }
        } else {
            // With 10 or more rows, the loading control is shown only when the last batch had
            // rows.
            bottomContainer.setVisibility(items != null && items.size() != 0 ? View.VISIBLE : View.GONE);
        }
        // 如果没有数据则显示空数据提示
        if (adapter != null && adapter.items.size() == 0) {
            if (emptyView == null) {
                emptyView = activity.getLayoutInflater().inflate(R.layout.notebook_nodata_view, null);
                TextView textview = (TextView) emptyView.findViewById(R.id.addnotebutton);
                textview.setText(activity.getResources().getString(R.string.notice_task_empty));
                emptyView.setOnClickListener(this);
                Display display = activity.getWindowManager().getDefaultDisplay();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                display.getMetrics(displayMetrics);
                // Its minimum height is the root height minus 40 dp, so the placeholder fills most
                // of the visible list area.
                int height = rootView.getHeight() - CommonUtils.dipToPx(ApplicationManager.appContext, 40f);
                emptyLayout = (LinearLayout) emptyView.findViewById(R.id.addnoteTextView);
                emptyLayout.setMinimumHeight(height);
                listView.addFooterView(emptyView);
            }
            emptyLayout.setVisibility(View.VISIBLE);
            if (footerSpacer != null) {
                footerSpacer.setVisibility(View.GONE);
            }
        } else {
            if (this.emptyLayout != null) {
                this.emptyLayout.setVisibility(View.GONE);
                if (footerSpacer != null) {
                    footerSpacer.setVisibility(View.VISIBLE);
                }
            }
        }
        // loadPreMonth returns early while isLoaded is true, so clearing it here allows the next
        // earlier month to be requested.
        this.monthLoader.setLoaded(false);
        this.loadingView.setVisibility(View.GONE);
        // A category change made while a refresh was running was skipped by reloadData; refreshing
        // is now false, so it runs here.
        if (reloadPending) {
            reloadData("pendingReload");
        }
    }

    /**
     * Removes the row just before index when that row is type 3 and the row after index is also
     * type 3 or does not exist. For [A(3), B, C(3), D] with index 3, the row at 2 is type 3 and
     * index 4 is past the end, so row 2 is removed and true is returned. The caller must call this
     * before removing the item at index, or the indices shift.
     */
    private boolean removeOrphanHeader(int index, ArrayList<EcalendarTableDataBean> items) {
        int preIndex = index - 1;
        if (preIndex < 0)
            return false;
        else {
            EcalendarTableDataBean preItem = items.get(preIndex);
            if (preItem.needShowViewType == 3) {
                int nextIndex = index + 1;
                // The item at index is the last row, so nothing would remain under the preceding
                // type-3 row.
                if (nextIndex >= items.size()) {
                    items.remove(preItem);
                    return true;
                }
                EcalendarTableDataBean nextItem = items.get(nextIndex);
                if (nextItem.needShowViewType == 3) {
                    items.remove(preItem);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Built with no looper argument, so it runs on the looper of the thread that constructs this
     * object. Message 1 loads the previous month, message 2 replays a pending reload or loads more
     * when the list bottom is visible, and message 3 reloads.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    loadPreMonth();
                    break;
                // A pending reload takes priority over paging, because paging would append to rows
                // that are about to be replaced.
                case 2:
                    if (reloadPending) {
                        reloadData("handler--2");
                        break;
                    }
                    if (emptyLayout == null || emptyLayout.getVisibility() != View.VISIBLE) {
                        if (adapter != null) {
                            // getCount includes the header and footer views, so this is true when
                            // the last footer is on screen.
                            boolean isLast = listView.getLastVisiblePosition() == listView.getCount() - 1;
                            if (isLast
                                    && footerText.getVisibility() == View.VISIBLE) {
                                loadPreMonth();
                            }
                        }
                    }
                    break;
                case 3:
                    reloadData("handler--3");
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The data callback is registered first so that the loader can report batches. All header and
     * footer views are attached here, before refreshList first assigns the adapter.
     */
    private void initViews() {
        this.dataLoader = new RecordDataLoader(this.activity.getApplicationContext(), new RecordDataLoader.DataCallback() {

            @Override
            public void onMonthLoaded(final ArrayList<EcalendarTableDataBean> records) {
            }

            @Override
            public void onNextMonthLoaded(final ArrayList<EcalendarTableDataBean> records) {
                // The rows are handed to the UI thread through handler. year and month are copied
                // from monthLoader so the next loadPreMonth continues from the month just loaded.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (monthLoader != null) {
                            year = monthLoader.getYear();
                            month = monthLoader.getMonth();
                            int[] date = CommonUtils.getPreviousMonth(year, month);
                            loadingBottom.setText(activity.getString(R.string.load) + date[0] + activity.getString(R.string.str_year) + CommonUtils.formatTwoDigits(date[1]) + activity.getString(R.string.str_month) + activity.getString(R.string.data));
                            loadingBottom.setControlVisible(View.GONE);
                        }
                        refreshList(records);
                    }
                });
            }

            @Override
            public void onSearchResult(ArrayList<EcalendarTableDataBean> bean) {
            }


        });
        this.itemActions = new CalendarItemActions(this.activity);
        this.dbManager = CalendarDbManager.getInstance(this.activity.getApplicationContext());
        this.prefsManager = CalendarPreferences.getInstance(this.activity.getApplicationContext());
        this.listView = (MyListView) rootView.findViewById(R.id.lv_main);
        this.loadingView = (LoadingView) this.rootView.findViewById(R.id.loadingView1);
        this.listView.setDividerHeight(0);
        this.listView.setFastScrollEnabled(false);
        this.listView.setVerticalFadingEdgeEnabled(false);
        this.listView.setVerticalScrollBarEnabled(false);

        //add footview
        loadingBottom = new LoadingViewBottom(this.activity);
        loadingBottom.setTextColor(this.activity.getResources().getColor(R.color.white));
        loadingBottom.setOnClickListener(this);

        footerText = new TextView(this.activity);
        // This zero-height footer acts as a flag: refreshList shows it when a batch has rows, and
        // the scroll and message 2 paths load more only while it is VISIBLE.
        footerText.setHeight(0);
        footerText.setBackgroundColor(this.activity.getResources().getColor(R.color.light_grey_line));
        listView.addFooterView(footerText);
        footerText.setOnClickListener(this);


        //控制view
        bottomContainer = loadingBottom.getControlVisiableVG();
        bottomContainer.setVisibility(View.GONE);
        listView.addFooterView(loadingBottom);
        if (withAddButton) {
            footerSpacer = RecordManager.addFooterSpacer(ApplicationManager.appContext, listView, this);

        }
        // These two headers shift every adapter position; the click handlers subtract
        // getHeaderViewsCount to map back into adapter.items.
        TextView header = new TextView(activity);
        header.setHeight(0);
        listView.addHeaderView(header);
        headerView = this.activity.getLayoutInflater().inflate(R.layout.headview_task, null);
        headerView.setOnClickListener(this);
        listView.addHeaderView(headerView);
        //条目点击
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With two headers, position 2 maps to index 0. Header taps give a negative index
                // and footer taps give an index past the rows, and both are ignored.
                int index = position - listView.getHeaderViewsCount();
                EcalendarTableDataBean item = null;
                if (index >= 0) {
                    if (index >= adapter.items.size()) return;
                    item = (EcalendarTableDataBean) adapter.getItem(index);
                    if (item.needShowViewType == 2) {
                        return;
                    }
                    if (item.needShowViewType == 3) {
                        return;
                    }
                    if (item.needShowViewType == 4) {
                        Intent intent = new Intent(activity, TodoActivity.class);
                        activity.startActivity(intent);
                        return;
                    }
                    if (itemActions == null) {
                        itemActions = new CalendarItemActions(activity);
                    }
                    itemActions.onItemClick(item);
                }
            }

        });
        //条目长按
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long presses use the same position mapping; returning false for headers, footers
                // and types 3 and 4 leaves the event unconsumed.
                final int index = position - listView.getHeaderViewsCount();
                if (index < 0 || index >= adapter.items.size()) return false;
                final EcalendarTableDataBean item = adapter.items.get(index);
                if (item.needShowViewType == 4 || item.needShowViewType == 3) {
                    return false;
                }
                if (itemActions == null) {
                    itemActions = new CalendarItemActions(activity);
                }
                itemActions.showActionMenu(item, new CalendarItemActions.ActionListener() {

                    @Override
                    public void onAction(EcalendarTableDataBean curItem) {
                        // lineType 4 rebuilds the whole list from the current month; any other
                        // action removes the row locally without querying the loader again.
                        if (curItem.lineType == 4) {
                            reloadData("itemLongClick");
                        } else {
                            // This runs before the item is removed, so index still points at
                            // curItem when neighbours are checked.
                            removeOrphanHeader(index, adapter.items);
                            adapter.items.remove(curItem);
                            adapter.notifyDataSetChanged();

                            if (adapter != null && adapter.items.size() == 0) {
                                if (emptyView == null) {
                                    emptyView = activity.getLayoutInflater().inflate(R.layout.notebook_nodata_view, null);


                                    TextView textview = (TextView) emptyView.findViewById(R.id.addnotebutton);
                                    textview.setText(activity.getResources().getString(R.string.notice_task_empty));
                                    emptyView.setOnClickListener(RecordListView.this);
                                    Display display = activity.getWindowManager().getDefaultDisplay();
                                    DisplayMetrics displayMetrics = new DisplayMetrics();
                                    display.getMetrics(displayMetrics);
                                    // Unlike the placeholder built in refreshList, this one uses
                                    // the full root height with no 40 dp subtraction.
                                    int height = rootView.getHeight();
                                    emptyLayout = (LinearLayout) emptyView.findViewById(R.id.addnoteTextView);
                                    emptyLayout.setMinimumHeight(height);
                                    listView.addFooterView(emptyView);
                                }
                                emptyLayout.setVisibility(View.VISIBLE);
                                if (footerSpacer != null) {
                                    footerSpacer.setVisibility(View.GONE);
                                }

                            } else {
                                if (emptyLayout != null && emptyLayout.getVisibility() == View.VISIBLE) {
                                    emptyLayout.setVisibility(View.GONE);
                                    if (footerSpacer != null) {
                                        footerSpacer.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }
                }, RecordListFragment.class.getName());
                return true;
            }
        });
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A load is queued only when scrolling settles with the last row visible, the top
                // row off screen and the footer visible, and it goes through message 1 after 100
                // ms.
                if (scrollState == SCROLL_STATE_IDLE && monthLoader != null && !monthLoader.isLoaded()) {

                    if (adapter != null && lastFirstVisible != 0
                            && footerText.getVisibility() == View.VISIBLE) {
                        boolean isLast = view.getLastVisiblePosition() == view.getCount() - 1;
                        if (isLast && !monthLoader.isLoaded()) {
                            handler.sendEmptyMessageDelayed(1, 100);
                        }
                    }
                } else {
                    // Any new scroll movement, or a loader already marked loaded, cancels a queued
                    // message 1 so a fling does not trigger a stale load.
                    handler.removeMessages(1);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                lastFirstVisible = firstVisibleItem;
            }
        });

        // Direction 1 reports scrolling up and 0 reports scrolling down; other values and a
        // missing mainCallback are ignored.
        listView.setScrollUpDownListener(new MyListView.ScrollUpDownListener() {
            @Override
            public void onScrollUpDown(int lastDirection) {
                if (mainCallback != null) {
                    if (lastDirection == 1) {
                        mainCallback.onScrollUp();
                    } else if (lastDirection == 0) {
                        mainCallback.onScrollDown();
                    }
                }
            }
        });
        // Paging starts from today's month; onNextMonthLoaded later moves year and month to
        // wherever monthLoader has reached.
        this.year = currentDate[0];
        this.month = currentDate[1];
        checkGuideData();
        this.initialized = true;
    }

    /**
     * Reads the stored guide card JSON and the closed card id and compares the parsed item id with
     * it; any parsing exception is printed and swallowed.
     */
    private void checkGuideData() {
        try {
            String json = CalendarPreferences.getInstance(this.activity).getGuideCardInfo();
            if (TextUtils.isEmpty(json))
                return;
            int closeId = CalendarPreferences.getInstance(this.activity).getLifeGuideCardCloseId();
            RecordGuideNetBean netBean = new RecordGuideNetBean();
            netBean.convert2DataBean(json);
            if (netBean.guideDataBean.pic_content.item_id == closeId) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This guard stops a second request for the same month while one is already queued;
     * refreshList clears the guard when the batch arrives.
     */
    private void loadPreMonth() {
        if (monthLoader.isLoaded()) return;
        loadingBottom.setControlVisible(View.VISIBLE);
        this.dataLoader.enqueueLoad(year, month, selectedCat, 1, "calAndAddPreMonth", monthLoader);
    }

    public View getRootView() {
        return this.rootView;
    }

    /**
     * reloadPending is set before reloadData runs. If no refresh is in flight, reloadData clears
     * it at once; otherwise refreshList replays the reload once the current batch lands.
     */
    public void setSelectedCat(int selectedCat) {
        if (selectedCat == this.selectedCat)
            return;

        this.selectedCat = selectedCat;
        reloadPending = true;
        reloadData("changedSelectCat");
    }

    public void setMainCallback(MainActivity.MainPageListener callback) {
        this.mainCallback = callback;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Ignored while a refresh is in flight; only refreshList clears the flag, so a reload
     * requested before the loader answers is dropped, except a category change, which refreshList
     * runs when the refresh lands. The list restarts at the current month and monthLoader is reset
     * before the load is queued.
     */
    public void reloadData(String where) {
        if (refreshing) return;
        monthLoader.reset();
        reloadPending = false;
        if (this.dataLoader != null) {
            refreshing = true;
            this.year = currentDate[0];
            this.month = currentDate[1];
            this.dataLoader.enqueueLoad(year, month, selectedCat, 1, "reloadData:" + where, monthLoader);
        }
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public interface Listener {
    }


    public ListView getListView() {
        return this.listView;
    }

    /**
     * Restarts the loader and re-enables the delayed message 2 that refreshList uses to chain
     * short lists.
     */
    public void resume() {
        if (this.dataLoader != null) {
            this.dataLoader.startLoader();
        }
        setAutoRefresh(true);
    }

    /**
     * Stops the loader and disables that chaining while the page is paused.
     */
    public void pause() {
        if (this.dataLoader != null) {
            this.dataLoader.stopLoader();
        }
        setAutoRefresh(false);
    }

    /**
     * Only monthLoader's cache is released; dataLoader and any queued handler messages are left as
     * they are.
     */
    public void cancelLoad() {
        monthLoader.releaseCache();
    }

    /**
     * Clicks on footerText match none of these branches and do nothing.
     */
    @Override
    public void onClick(View v) {
        if (loadingBottom == v) {
            loadPreMonth();
        } else if (headerView == v) {
            // The future records page receives the current category under the extra key "catid".
            Intent intent = new Intent(activity, RecordFutureActivity.class);
            intent.putExtra("catid", selectedCat);
            activity.startActivity(intent);
        } else if (emptyView == v) {
            if (mainCallback != null) {
                mainCallback.onAddClicked();
            }
        }
    }

    /**
     * The event's index is always stored as the closed guide card id, but the list is reloaded
     * only when the event is flagged.
     */
    public void onEvent(Selection2 event) {
        CalendarPreferences.getInstance(this.activity).setLifeGuideCardCloseId(event.index);
        if (event.flagged) {
            reloadData("onEvent--GuideDataImportSuccessEvent");
        }
    }
}
