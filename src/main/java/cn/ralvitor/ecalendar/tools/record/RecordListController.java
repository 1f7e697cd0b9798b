/*
 * Drives the main record list: it builds the ListView with its header and footers and asks
 * RecordDataLoader for one month of records at a time, starting from today. Each result is
 * appended as the user scrolls to the bottom or taps the loading footer. Loader callbacks arrive
 * on the background thread and are posted to handler, which also carries the delayed scroll and
 * visibility messages, so list changes run on the handler's thread. isRefreshing, needReload and
 * the month loader's loaded flag together decide whether a new load is queued, deferred or
 * skipped.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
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
import cn.ralvitor.ecalendar.tools.life.GuideCardView;
import cn.weather.cool.R;


import java.util.ArrayList;
import java.util.List;

public class RecordListController implements View.OnClickListener {

    /**
     * Message 1 loads the previous month, 2 rechecks once the list becomes visible, and 3 reloads
     * from today.
     */
    Handler handler;
    private int[] currentDate;

    /**
     * Cursor of the oldest month requested: loadPreMonth steps it back, onMonthLoaded overwrites
     * it from the helper, and reloadData resets it to today.
     */
    private int year;
    private int month;
    private int categoryId = -2;

    private boolean isRefreshing = false;
    private GuideCardView guideView;
    protected ApplicationManager appManager = null;
    private View rootView;

    private Activity activity = null;

    private RecordListAdapter adapter;

    private ListView listView;
    private LoadingViewBottom bottomLoadingView;
    private View bottomVisibleView;
    private View noDataView;
    private LinearLayout noDataLayout;
    private LinearLayout guideContainer;
    private boolean isVisible = false;
    private boolean initialized = false;
    private MonthRecordLoader dataHelper;

    private CalendarItemActions itemActions;

    private RecordDataLoader dataLoader;

    private int scrollFirstVisible = -1;
    /**
     * Set when a category change cannot reload at once; refreshList and message 2 retry the reload
     * while it is set.
     */
    private boolean needReload = false;
    private CalendarDbManager dbManager;
    private CalendarPreferences prefs;
    private LoadingView loadingView;
    private ArrayList<EcalendarTableDataBean> recentItems;

    @SuppressWarnings("UnnecessaryThis")
    public RecordListController(Activity context, boolean immediate, int categoryId){
        // Built before init because init posts setupViews to it when immediate is false; the
        // no-argument Handler binds to the constructing thread's Looper.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        loadPreMonth();
                        break;
                    case 2:
                        // A deferred category change is served first; otherwise the older month is
                        // fetched only when the empty view is not showing and the last row, the
                        // loading footer, is on screen with its control visible.
                        if (needReload) {
                            reloadData("handler--2");
                        } else {
                            if (noDataLayout != null && noDataLayout.getVisibility() == View.VISIBLE) {
                            } else {
                                // load the previous month when the list is scrolled to its end
                                if (adapter != null && listView.getLastVisiblePosition() == listView.getCount() - 1
                                            && bottomVisibleView.getVisibility() == View.VISIBLE) {

                                    loadPreMonth();
                                }
                            }

                        }
                        break;
                    case 3:
                        reloadData("handler--3");
                        break;
                }
                super.handleMessage(msg);
            }
        };
        currentDate = CommonUtils.getTodayDate();

        this.categoryId = categoryId;
        init(context, immediate);

    }

    private void refreshList(List<EcalendarTableDataBean> list, final boolean isLoadedMonth) {
        CommonUtils.log(list != null ? "---refreshList---" + list.size() : "---refreshList---list为null");

        // The first result builds the adapter straight from the list and skips the refresh
        // handling below.
        if (adapter == null){
            adapter = new RecordListAdapter(listView, list, activity, new RecordListAdapter.ItemListener() {
            });
            listView.setAdapter(adapter);
        } else {
            if (listView.getAdapter() == null){
                listView.setAdapter(adapter);
            }

            // A non-refresh call with an empty list leaves the rows untouched; a refresh clears
            // the old rows first, even when the new list is empty, and scrolls back to the top.
            if (list != null && (list.size() != 0 || isRefreshing)) {
                if (isRefreshing) {
                    adapter.items.clear();
                }
                adapter.items.addAll(list);
                adapter.notifyDataSetChanged();
                if (isRefreshing) {
                    listView.setSelection(0);
                }

            }
        }
        bottomVisibleView.setVisibility(isLoadedMonth ? View.VISIBLE : View.GONE);


        // A header count of 1 is only the zero-height spacer; 2 means the guide header is also
        // present, and the list counts as empty only while the guide is hidden.
        if (adapter != null && adapter.items.size() == 0 && (listView.getHeaderViewsCount() == 1 || (listView.getHeaderViewsCount() == 2 && guideView != null && guideView.getView().getVisibility() != View.VISIBLE))) {
            // The empty view is inflated and added once, with a minimum height equal to the root
            // view's height so it fills the screen; the loading footer is then removed and
            // re-added so it stays the last row.
            if (noDataView == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                noDataView = inflater.inflate(R.layout.notebook_nodata_view, null);
                TextView textview = (TextView) noDataView.findViewById(R.id.addnotebutton);
                textview.setText(ApplicationManager.appContext.getString(R.string.notice_more_empty));
                noDataView.setOnClickListener(this);
                Display display = activity.getWindowManager().getDefaultDisplay();
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);
                int displayHeight = rootView.getHeight();
                noDataLayout = (LinearLayout) noDataView.findViewById(R.id.addnoteTextView);
                noDataLayout.setMinimumHeight(displayHeight);
                listView.addFooterView(noDataView);
                listView.removeFooterView(bottomLoadingView);
                listView.addFooterView(bottomLoadingView);
            }
            noDataLayout.setVisibility(View.VISIBLE);

        } else {
            if (noDataLayout != null) {
                noDataLayout.setVisibility(View.GONE);
            }
        }

        // Clears the helper's loaded flag, which loadPreMonth, reloadData and the scroll listener
        // check before queueing another month.
        if (isLoadedMonth) {
            dataHelper.setLoaded(false);
        }

        loadingView.setVisibility(View.GONE);
        isRefreshing = false;
        // isRefreshing was cleared just above, so a category change that arrived during this load
        // now reloads instead of being lost.
        if (needReload) {
            reloadData("pendingReload");
        }
    }

    private void setupViews() {
        guideView = new GuideCardView(activity);

        dataLoader = new RecordDataLoader(activity.getApplicationContext(), new RecordDataLoader.DataCallback() {
            @Override
            public void onSearchResult(ArrayList<EcalendarTableDataBean> results) {

            }

            @Override
            public void onNextMonthLoaded(final ArrayList<EcalendarTableDataBean> result) {
                // Runs on the loader thread, so the list work is posted to handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null && result.size() > 0) {
                            // keep at most five upcoming items under a "recent" title row
                            int count = 0;
                            ArrayList<EcalendarTableDataBean> recentList = new ArrayList<>();
                            int size = result.size();
                            for (int i = 0; i < size && count < 5; i++) {
                                if (result.get(i).needShowViewType != 3) {
                                    count++;
                                    recentList.add(result.get(i));
                                }
                            }
                            EcalendarTableDataBean bean = new EcalendarTableDataBean();
                            bean.viewBgState = 0;
                            bean.isShowRecentTitle = true;
                            bean.title = activity.getString(R.string.recent);
                            bean.needShowViewType = 3;
                            recentList.add(0, bean);
                            recentItems = recentList;
                        }
                    }
                });
            }

            @Override
            public void onMonthLoaded(final ArrayList<EcalendarTableDataBean> result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dataHelper != null) {
                            year = dataHelper.getYear();
                            month = dataHelper.getMonth();
                            int[] ym = CommonUtils.getPreviousMonth(year, month);
                            // The footer label names the month before the one the helper reports,
                            // which is the month a tap or scroll loads next.
                            bottomLoadingView.setText(activity.getString(R.string.load) + ym[0] + activity.getString(R.string.str_year) +
                                    CommonUtils.formatTwoDigits(ym[1]) + activity.getString(R.string.str_month) +
                                    activity.getString(R.string.data));
                        }

                        if (recentItems != null && recentItems.size() > 0) {
                            // The recent rows go in front of this month's rows, and clearing
                            // recentItems keeps them from being added twice.
                            result.addAll(0, recentItems);
                            recentItems.clear();
                        }
                        bottomLoadingView.setControlVisible(View.GONE);
                        // Passing true makes the loading footer's control visible and clears the
                        // helper's loaded flag.
                        refreshList(result, true);
                    }
                });
            }

        });

        dataHelper.setCallback(new MonthRecordLoader.RecordCallback() {
            @Override
            public void onLoaded() {
            }
        });

        itemActions = new CalendarItemActions(activity);

        dbManager = CalendarDbManager.getInstance(activity.getApplicationContext());
        prefs = CalendarPreferences.getInstance(activity.getApplicationContext());

        loadingView = (LoadingView) rootView.findViewById(R.id.loadingView1);
        listView = (ListView) rootView.findViewById(R.id.lv_main);
        listView.setDividerHeight(0);
        listView.setFastScrollEnabled(false);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setVerticalScrollBarEnabled(false);

        TextView footer = new TextView(activity);
        footer.setHeight(1);
        footer.setBackgroundColor(activity.getResources().getColor(R.color.light_grey_line));
        listView.addFooterView(footer);
        footer.setOnClickListener(this);

        bottomLoadingView = new LoadingViewBottom(activity);
        bottomLoadingView.setTextColor(activity.getResources().getColor(R.color.white));
        bottomLoadingView.setOnClickListener(this);
        bottomVisibleView = bottomLoadingView.getControlVisiableVG();
        listView.addFooterView(bottomLoadingView);
        // This zero-height header sets the base header count to 1, which the empty check in
        // refreshList and the position shift in the click handlers rely on.
        TextView header = new TextView(activity);
        header.setHeight(0);
        listView.addHeaderView(header);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include header rows, so they are shifted to adapter indexes; headers
                // give negative values and footers give values past the last item, and both are
                // ignored.
                position -= listView.getHeaderViewsCount();
                if (position < 0) {

                } else {
                    if (position >= adapter.items.size()) {
                        return;
                    }
                    EcalendarTableDataBean item = (EcalendarTableDataBean) adapter.getItem(position);
                    if (item.needShowViewType == 2) return;
                    // A type 3 row titled with the recent string is the title row built in
                    // onNextMonthLoaded and opens RecordFutureActivity; other type 3 rows and all
                    // type 2 rows do nothing.
                    if (item.needShowViewType == 3 && item.title.equals(activity.getString(R.string.recent))) {
                        Intent intent = new Intent(activity, RecordFutureActivity.class);
                        activity.startActivity(intent);
                        return;
                    }
                    if (item.needShowViewType == 3) return;
                    if (itemActions == null) {
                        itemActions = new CalendarItemActions(activity);
                    }
                    itemActions.onItemClick(item);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    position -= listView.getHeaderViewsCount();

                    // A long press on a header or footer makes get throw; the catch below prints
                    // it and the press is still reported as handled.
                    final EcalendarTableDataBean bean = adapter.items.get(position);

                    if (bean.needShowViewType == 4) return false;
                    if (bean.needShowViewType == 3) return false;
                    if (itemActions == null) {
                        itemActions = new CalendarItemActions(activity);
                    }
                    itemActions.showActionMenu(bean, new CalendarItemActions.ActionListener() {
                        @Override
                        public void onAction(EcalendarTableDataBean item) {
                            // lineType 4 triggers a full reload from today; any other action only
                            // removes the row locally.
                            if (item.lineType == 4) {
                                reloadData("itemLongClick");
                            } else {
                                adapter.items.remove(item);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }, "");

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // A load is scheduled only when scrolling stops at the last row, away from the
                // top, with the footer control visible; any other scroll state cancels a pending
                // message 1, so scrolling again within 100 ms drops the load.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && dataHelper != null && !dataHelper.isLoaded()) {
                    if (adapter != null && scrollFirstVisible != 0 &&
                            bottomVisibleView.getVisibility() == View.VISIBLE && absListView.getLastVisiblePosition() == absListView.getCount() - 1) {
                        if (dataHelper != null && !dataHelper.isLoaded()) {
                            handler.sendEmptyMessageDelayed(1, 100);
                        }
                    }
                } else {
                    handler.removeMessages(1);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                scrollFirstVisible = firstVisibleItem;
            }
        });

        year = currentDate[0];
        month = currentDate[1];
        // Queued here but processed only after onResume calls startLoader, since the queue holds
        // it until a thread runs.
        dataLoader.enqueueLoad(year, month, categoryId, 0, "Init", dataHelper);

        checkGuide();

        initialized = true;
    }

    private void checkGuide() {
        try {
            // Any failure below is caught and printed, and the card is not shown by this call.
            String guideInfo = CalendarPreferences.getInstance(activity).getGuideCardInfo();
            if (TextUtils.isEmpty(guideInfo)){
                return;
            }

            int lifeGuideCloseId = CalendarPreferences.getInstance(activity).getLifeGuideCardCloseId();
            RecordGuideNetBean bean = new RecordGuideNetBean();
            bean.convert2DataBean(guideInfo);
            // the user already closed this guide card
            if (bean.guideDataBean.pic_content.item_id == lifeGuideCloseId) {
                return;
            }

            // The container is added as a header only once, which raises the header count to 2;
            // later calls only update and show the card.
            if (guideContainer == null) {
                guideContainer = new LinearLayout(activity);
                guideContainer.addView(guideView.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                listView.addHeaderView(guideContainer);
            }
            guideView.setGuideData(bean);
            guideView.getView().setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadPreMonth(){
        // Returns without queueing while the helper's loaded flag is set.
        if (dataHelper.isLoaded()) return;
        bottomLoadingView.setControlVisible(View.VISIBLE);
        int[] ym = CommonUtils.getPreviousMonth(year, month);
        year = ym[0];
        month = ym[1];
        dataLoader.enqueueLoad(year, month, categoryId, 0, "calAndAddPreMonth", dataHelper);
    }

    public View getView() {
        return rootView;
    }

    public void setCategoryId(int categoryId) {
        if (categoryId == this.categoryId) return;
        this.categoryId = categoryId;
        // needReload is set first, so if reloadData returns early the change is retried from
        // refreshList or message 2.
        needReload = true;
        reloadData("changedSelectCat");
    }

    public void init(Activity act, boolean immediate) {
        activity = act;

        dataHelper = new MonthRecordLoader(activity);

        appManager = ApplicationManager.getInstance();

        rootView = activity.getLayoutInflater().inflate(R.layout.view_mainlist, null);

        // With delayed setup, listView, dataLoader and the other views stay null for 800 ms, and
        // an onResume in that window finds no loader to start.
        if (immediate) {
            isVisible = true;
            setupViews();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupViews();
                }
            }, 800);
        }
    }

    private MainActivity.MainPageListener mainListener;

    public void setMainPageListener(MainActivity.MainPageListener mainListener) {
        this.mainListener = mainListener;
    }

    public void reloadData(String tag) {
        // Skips while a refresh is running or the helper's loaded flag is set; needReload is left
        // as it was, so a pending change survives the skip.
        if (isRefreshing) return;
        if (dataHelper != null && dataHelper.isLoaded()) return;
        // isRefreshing makes refreshList replace the rows instead of appending them.
        isRefreshing = true;
        dataHelper.reset();
        needReload = false;
        if (dataLoader != null) {
            year = currentDate[0];
            month = currentDate[1];
            dataLoader.enqueueLoad(year, month, categoryId, 0, "reloadData:" + tag, dataHelper);
        }
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
        // Any pending recheck is dropped first, so rapid visibility changes leave at most one
        // message 2.
        if (handler.hasMessages(2)) {
            handler.removeMessages(2);
        }
        if (isVisible) {
            handler.sendEmptyMessageDelayed(2, 100);
        }
    }

    public void onResume() {
        // onPause queues a stop for the previous thread, so each resume builds a fresh consumer
        // for the same queue.
        if (dataLoader != null) dataLoader.startLoader();

        setVisible(true);
    }

    public void onPause() {
        if (dataLoader != null) dataLoader.stopLoader();

        setVisible(false);
    }

    public void onDestroy() {
        // Drops the delayed setupViews, pending messages and any loader results already posted.
        handler.removeCallbacksAndMessages(null);
        dataHelper.releaseCache();
    }

    @Override
    public void onClick(View view) {
        // The line footer and the empty view also send clicks here, but only the loading footer
        // reacts.
        if (bottomLoadingView == view) {
            loadPreMonth();
        }
    }

    public void onEvent(Selection2 event) {
        // The saved index is the id checkGuide compares against to skip this card later; hiding
        // the card also lets refreshList show the empty view when there are no rows.
        CalendarPreferences.getInstance(activity).setLifeGuideCardCloseId(event.index);
        guideView.getView().setVisibility(View.GONE);
        if (event.flagged) {
            reloadData("onEvent--GuideDataImportSuccessEvent");
        }
    }

}
