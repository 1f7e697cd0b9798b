/*
 * Lists calendar records for the line-type pair passed in the intent, one page at a time, and lets
 * the user open, act on or remove each one. Each page is read on a new background thread by
 * queryData, which turns cursor rows into beans and posts them to handler with what 4. The handler
 * then appends to or replaces dataList and sends itself 2 for the first page or 3 for later pages,
 * which refreshes the adapter and the loading footer. Scrolling onto the footer loads the next
 * page while hasMore is true and loading is false.
 */
package cn.ralvitor.ecalendar;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.EventReminderUtil;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CalendarItemActions;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.tools.record.RecordListAdapter;
import cn.weather.cool.R;

import java.util.ArrayList;

public class ShowNotSyncDataActivity extends EFragmentActivity {
    private LinearLayout rootLayout;
    private ListView listView;
    private View footerView = null;
    /**
     * Last page number that returned a cursor; the next scroll load asks for currentPage + 1.
     */
    private int currentPage = 1;
    private boolean hasMore = false;
    private int firstVisible = 0;
    private int lastVisible = 0;
    public final int msgLoadMore = 3;
    public final int firstPage = 1;
    private RecordListAdapter adapter;
    private CalendarItemActions recordManager;
    private int lineType = -1;
    private int lineTypeTemp = -1;
    private int currentCount;
    private int previousCount;
    /**
     * Set when another activity is started from here; onResume then reloads page 1.
     */
    private boolean needsReload = false;
    private ArrayList<EcalendarTableDataBean> dataList = new ArrayList<EcalendarTableDataBean>();
    private StringBuffer buffer = new StringBuffer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shownotsyncdata_activity);
        lineType = getIntent().getIntExtra("lineType", -1);
        lineTypeTemp = getIntent().getIntExtra("lineTypeTemp", -1);
        recordManager = new CalendarItemActions(this);
        initViews();
        loadDataAsync(lineType, lineTypeTemp, firstPage);
    }

    private boolean loading = false;


    private void loadDataAsync(final int lineType, final int lineTypeTemp, final int page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                queryData(ShowNotSyncDataActivity.this, lineType, lineTypeTemp, page);
            }
        }).start();
    }
    /**
     * Synchronized so that two page loads started close together run one after the other and never
     * update the paging state at the same time.
     */
    private synchronized void queryData(Context mContext,int lineType, int lineTypeTemp,int page) {
        loading = true;
        CalendarDbManager dbManager = CalendarDbManager.getInstance(mContext);
        ArrayList<EcalendarTableDataBean> list = new ArrayList<EcalendarTableDataBean>();
        Cursor cursor = dbManager.queryEventsByLineType(lineType, lineTypeTemp, page);
        if (cursor != null) {
            int size = cursor.getCount();
            ApplicationManager mApp = (ApplicationManager) mContext.getApplicationContext();
            // When this is true and the requested lineType is 1, every row is skipped, so the page
            // comes back empty.
            boolean fiterTrial = ApplicationManager.getInstance().getLockScreenManager().isLockEnabled() && mApp.firstRun;
            if (cursor.moveToFirst()) {
                do {
                    // lineType
                    int type = cursor.getInt(5);
                    // catid
                    int catid = cursor.getInt(8);
                    if (fiterTrial && lineType == 1) {
                        continue;
                    }
                    // Cursor columns are read by fixed index, so any change to the query's column
                    // order changes which field gets which value.
                    EcalendarTableDataBean dateRemarkBean = EventReminderUtil.newBeanForType(type, catid);
                    dateRemarkBean.id = cursor.getInt(0);
                    dateRemarkBean.sid = cursor.getString(1);
                    dateRemarkBean.flag = cursor.getInt(2);// flag
                    dateRemarkBean.isSyn = cursor.getInt(3);// isSyn
                    dateRemarkBean.lineType = cursor.getInt(5);
                    dateRemarkBean.title = cursor.getString(6);
                    dateRemarkBean.sourceTitle = cursor.getString(6);
                    dateRemarkBean.note = cursor.getString(7);
                    dateRemarkBean.catId = cursor.getInt(8);
                    // An empty title falls back to the name of the record's category.
                    dateRemarkBean.title = TextUtils.isEmpty(dateRemarkBean.title) ? CommonUtils.getCategoryName(mContext, dateRemarkBean.catId) : dateRemarkBean.title;
                    dateRemarkBean.isRing = cursor.getInt(9);
                    dateRemarkBean.isNormal = cursor.getInt(11);
                    dateRemarkBean.syear = cursor.getInt(12);
                    dateRemarkBean.smonth = cursor.getInt(13);
                    dateRemarkBean.sdate = cursor.getInt(14);
                    dateRemarkBean.shour = cursor.getInt(15);
                    dateRemarkBean.sminute = cursor.getInt(16);
                    dateRemarkBean.cycle = cursor.getInt(23);
                    dateRemarkBean.cycleWeek = cursor.getInt(24);
                    dateRemarkBean.data = cursor.getString(25);
                    if (dateRemarkBean.lineType == 4) {
                        dateRemarkBean.needShowViewType = 0;
                    } else {
                        dateRemarkBean.needShowViewType = 1;
                    }
                    // For types 1 and 8 the bean is treated as a NoteTableDataBean; a bean of any
                    // other class here would throw ClassCastException.
                    if (type == 1 || type == 8)
                        ((NoteTableDataBean) dateRemarkBean).normalizeText();
                    dateRemarkBean.convert2DataBean(dateRemarkBean.data);
                    dateRemarkBean.dataFromWhere = 1;
                    list.add(dateRemarkBean);
                } while (cursor.moveToNext());
            }
            currentPage = page;
            // Pages hold 20 rows. A page of 20 rows means more may follow, and 19 ends paging.
            // size counts skipped rows too.
            hasMore = !(size < 20);
            cursor.close();
        } else {
            hasMore = false;
        }
        loading = false;
        // The list is sent to the main thread together with its page number, so only the handler
        // touches dataList.
        Message msg = handler.obtainMessage();
        msg.what = 4;
        msg.obj = list;
        msg.arg1 = page;
        handler.sendMessage(msg);
    }

    /**
     * Built when the activity is constructed, so it is bound to the main looper and every case
     * runs on the UI thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    break;
                case 2:
                    // The footer stays only while more pages may exist. Its visibility is what
                    // lets onScroll request the next page.
                    if (hasMore) {
                        if (listView.getFooterViewsCount() < 1) {
                            listView.addFooterView(footerView);
                        }
                    } else {
                        if (listView.getFooterViewsCount() > 0) {
                            listView.removeFooterView(footerView);
                        }
                    }
                    if (adapter == null) {
                        adapter = new RecordListAdapter(listView, dataList, ShowNotSyncDataActivity.this, null);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.setItems(dataList);
                    }
                    break;
                case msgLoadMore:
                    if (adapter != null)
                        adapter.setItems(dataList);

                    if (!hasMore) {
                        if (listView.getFooterViewsCount() > 0) {
                            listView.removeFooterView(footerView);
                        }
                    }
                    break;
                case 4:
                    int page = msg.arg1;
                    ArrayList<EcalendarTableDataBean> list = (ArrayList<EcalendarTableDataBean>) msg.obj;
                    if (list != null) {
                        // Page 1 replaces the list, which covers both the first load and the
                        // reload from onResume. Later pages append.
                        if (page <= 1)
                            dataList.clear();
                        dataList.addAll(list);
                    }

                    currentCount = dataList.size();
                    // needsReload is cleared only when the reload changed the row count. If the
                    // count is unchanged, for example 12 before and 12 after, the flag stays set
                    // and the next onResume reloads again.
                    if (currentCount != previousCount && needsReload) {
                        needsReload = false;
                    }
                    if (page <= 1) {
                        handler.sendEmptyMessage(2);
                    } else {
                        handler.sendEmptyMessage(msgLoadMore);
                    }
                    break;
                default:
                    break;
            }
        }
    };


    private void initViews() {
        rootLayout = (LinearLayout) findViewById(R.id.linearLayout_root);
        applyTheme(rootLayout);
        listView = (ListView) findViewById(R.id.lv_searchAllData);
        footerView = new LoadingViewBottom(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past dataList.size() belong to the footer row and are ignored.
                if (position >= dataList.size()) {
                    return;
                }
                final EcalendarTableDataBean item = dataList.get(position);
                // Records with flag 7 do not open on tap.
                if (item.flag == 7) {
                    return;
                }
                recordManager.onItemClick(item);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                if (position >= dataList.size()) {
                    return false;
                }
                EcalendarTableDataBean item = dataList.get(position);
                recordManager.showActionMenu(item, new CalendarItemActions.ActionListener() {

                    @Override
                    public void onAction(EcalendarTableDataBean dateRemarkBean) {
                        // The row is removed at the position captured when the long press
                        // happened.
                        dataList.remove(position);
                        adapter.setItems(dataList);
                    }
                }, ShowNotSyncDataActivity.class.getName());
                return true;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                firstVisible = firstVisibleItem;
                lastVisible = firstVisibleItem + visibleItemCount;
                int adapterTotalCount = 0;
                if (adapter != null)
                    adapterTotalCount = adapter.getCount();
                // With N data rows the footer sits at position N, so the footer being the last
                // visible row means the user reached the end. For example, with 20 rows the load
                // fires when position 20 is last visible.
                if (adapterTotalCount == listView.getLastVisiblePosition() && hasMore
                        && !loading) {
                    // loading is set here, before the thread starts, so further scroll events
                    // cannot start a second load of the same page.
                    loading = true;
                    loadDataAsync(lineType, lineTypeTemp, currentPage + 1);
                }

            }
        });
        adapter = new RecordListAdapter(listView, dataList, this, null);
        // Adding a footer before setAdapter makes ListView wrap the adapter, so footers can be
        // added and removed later on older Android versions. Removing it at once starts the list
        // without the loading row.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        listView.removeFooterView(footerView);
    }

    @Override
    protected void onBeforeFinish() {
        super.onBeforeFinish();
    }

    @Override
    public boolean useGestureView() {
        return false;
    }

    protected void onResume() {
        super.onResume();
        // A reload is only needed after another screen was opened from here, since that screen may
        // have changed records.
        if (needsReload) {
            loadDataAsync(lineType, lineTypeTemp, firstPage);
        }
    }

    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void startActivity(Intent intent) {
        // Records the row count before leaving, so the reload in handler can tell whether anything
        // changed.
        super.startActivity(intent);
        needsReload = true;
        previousCount = dataList.size();
        currentCount = 0;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Same reload bookkeeping as startActivity, for screens opened for a result.
        super.startActivityForResult(intent, requestCode);
        needsReload = true;
        previousCount = dataList.size();
        currentCount = 0;
    }
}
