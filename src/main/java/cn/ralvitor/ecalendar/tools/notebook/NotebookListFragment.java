/*
 * Shows a paged list of notebook records of the current type, with month header rows, and shows an
 * "add note" placeholder when the list is empty. Each load request goes through NoteLoader, and
 * results come back as messages to the handler. The handler merges a page into dataList, drops a
 * repeated month header where two pages meet, and then either rebuilds the adapter (first page) or
 * refreshes it (later pages). Scroll callbacks ask for the next page near the end of the list, and
 * the isLoading flag lets only one later-page request run at a time. loadData must run before any
 * other member touches the views or the loader.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.model.ItemData;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CategoryNames;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.LazyLoadFragment;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.manager.CalendarItemActions;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.notice.MyListView;
import cn.ralvitor.ecalendar.tools.record.RecordListAdapter;
import cn.ralvitor.ecalendar.tools.record.RecordManager;
import cn.weather.cool.R;

import java.util.ArrayList;

public class NotebookListFragment extends LazyLoadFragment implements View.OnClickListener {

    
    private MyListView listView;
    private RecordListAdapter adapter=null;
    private View footerSpacer;
    private LoadingViewBottom loadingBottom=null;
    
    /**
     * Public, but the query built in loadPage always sends an empty keyword instead of this field.
     */
    public String keyword = "";
    private View rootView;
    CalendarItemActions noteOperator ;
    private CalendarPreferences dataManager;
    CalendarSettings configManager;
    
    /**
     * Category type passed to the loader; -2 until setType is called.
     */
    private int type = -2;
    /**
     * Shared by the adapter, the scroll and click listeners and the handler, so it must only be
     * changed on the main thread.
     */
    ArrayList<EcalendarTableDataBean> dataList = new ArrayList<EcalendarTableDataBean>();
    /**
     * Last page number merged into dataList; it is set from each what-4 reply.
     */
    private int pageIndex = 1;
    private boolean hasNextPage = false;
    private LinearLayout addNoteView;
    private View noDataView;
    private RelativeLayout dataContainer;
    
    /**
     * Updated by onScroll. lastVisibleItem is one past the last visible adapter position, header
     * included.
     */
    private int firstVisibleItem=0,lastVisibleItem=0;
    /**
     * isFooterShown tracks whether noDataView is attached as a footer, isBottomLoadingShown tracks
     * whether the loading bar is visible, and isAutoLoading stops the IDLE after a fling from
     * asking for the same page again.
     */
    private boolean isAutoLoading=false,isFooterShown=false,isBottomLoadingShown=false;
    private boolean isLoading = false;
    /**
     * Set to false while the empty placeholder is shown, so touchBlocker stops the list from being
     * dragged.
     */
    private boolean scrollable = true;
    
    private NoteLoader loader;
    /**
     * fromSearch is stored under the "isSelect" argument key.
     */
    public static NotebookListFragment newInstance(boolean fromSearch) {
        NotebookListFragment fragment = new NotebookListFragment();
        Bundle args = new Bundle();
        args.putBoolean("isSelect", fromSearch);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Consumes MOVE events only while scrollable is false. Returning true swallows the drag, and
     * every other event goes on to the list.
     */
    View.OnTouchListener touchBlocker=new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return !scrollable && event.getAction() == MotionEvent.ACTION_MOVE;
        }
    };
    
    
    /**
     * Sizes the placeholder to the full screen width, and to the screen height less the pixel
     * value CommonUtils.dipToPx gives for 113 dp, so the empty view fills the visible area below
     * the top bars.
     */
    private void adjustLayoutSize(LinearLayout addNoteLayout) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        int windowHeight = screenHeight - CommonUtils.dipToPx(getActivity(), 113.0f);
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, windowHeight);
        addNoteLayout.setLayoutParams(lp);
    }
    
    /**
     * Wires up the list: a 1-pixel footer, a footer spacer, a zero-height header that cannot be
     * selected, paging on scroll, open on tap, action menu on long press, and scroll-direction
     * events sent to the callback.
     */
    private void initListView() {
        listView = (MyListView)rootView.findViewById(R.id.lv_list);
        
        TextView footer = new TextView(getActivity());
        footer.setHeight(1);
        listView.addFooterView(footer);
        footerSpacer=RecordManager.addFooterSpacer(ApplicationManager.appContext, listView, this);
        
        TextView header=new TextView(getActivity());
        
        header.setHeight(0);
        header.setVisibility(View.INVISIBLE);
        // The header shifts every list position by one, so the click listeners subtract
        // getHeaderViewsCount before they index dataList.
        listView.addHeaderView(header, null, false);
        
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setFastScrollEnabled(false);
        listView.setDivider(null);
        listView.setOnTouchListener(touchBlocker);
        
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItems, int visibleItemCount,
                    int totalItemCount) {
                // Because of the header, lastVisibleItem >= dataList.size() means the last data
                // row is on screen. For example, with 20 rows, first=12 and visible=9 give 21,
                // which is at least 20, so the next page is requested.
                firstVisibleItem=firstVisibleItems;
                lastVisibleItem=firstVisibleItems+visibleItemCount;
            }
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if(hasNextPage&&lastVisibleItem>=dataList.size()&&!isAutoLoading){
                        // A fling that already requested a page set isAutoLoading, so reaching
                        // IDLE does not ask again. The flag is cleared at every IDLE.
                        loadPage(pageIndex + 1);
                    } 
                    isAutoLoading = false;
                } else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING){
                    if(hasNextPage&&lastVisibleItem>=dataList.size()){
                        loadPage(pageIndex + 1);
                        isAutoLoading=true;
                    }
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Taps on the header, on footers or on an empty list map to indexes outside
                // dataList and are ignored.
                int index = position - listView.getHeaderViewsCount();
                if (index < 0 || dataList.size() == 0) {
                    return;
                }
                if (index >= dataList.size()) {

                    return;
                }
                noteOperator.onItemClick(dataList.get(index));
            }
        });
        
        
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
                    long id) {
                final int index = position - listView.getHeaderViewsCount();
                if (index < 0 || dataList.size() == 0) {
                    return true;
                } else if (index >= dataList.size()) {
                    return true;
                }
                
                final EcalendarTableDataBean data = dataList.get(index);
                // 3: month header row
                if (data.needShowViewType==3) {
                    return true;
                }
                noteOperator.showActionMenu(data, new CalendarItemActions.ActionListener() {
                
                    @Override
                    public void onAction(EcalendarTableDataBean data) {
                        // The list may have changed while the menu was open, so the index is
                        // checked again.
                        if(index<dataList.size()){
                            boolean needRemoveHeader = removeRedundantHeader(index, dataList);
                            // When removeRedundantHeader has already removed the header just above
                            // the row, the row has moved up to index-1.
                            dataList.remove(needRemoveHeader ? index-1 : index);
                            adapter.setItems(dataList);
                            // Refills the list when fewer than ten rows are left below the removed
                            // one. For example, with index 15 and 20 rows left, 20 < 25, so the
                            // next page is loaded.
                            if(adapter.getCount()<index+10&&adapter.getCount()>0&&hasNextPage){
                                loadPage(pageIndex + 1);
                            } else {
                                adapter.setItems(dataList);
                                adapter.notifyDataSetChanged();
                                if(dataList.size()==0){
                                    // The last row is gone, so the empty placeholder footer is
                                    // attached.
                                    updateFooter(false);
                                }
                            }
                        }
                    }
                }, NotebookListFragment.class.getName());
                
                return true;
            }
        });
        listView.setScrollUpDownListener(new MyListView.ScrollUpDownListener() {
            
            @Override
            public void onScrollUpDown(int direction) {
                // Direction 1 maps to onScrollUp and 0 to onScrollDown; any other value is
                // ignored.
                if (callback != null) {
                    if (direction == 1) {
                        callback.onScrollUp();
                    } else if (direction == 0) {
                        callback.onScrollDown();
                    }
                }
            }
        });
    }
    
    
    
    /**
     * 
     * @param listIndex 需要删除的是第几条数据
     * @param list 数据列表
     * @return true-表"月"的headerview需要删除，false-不需要删除
     */
    private boolean removeRedundantHeader(int listIndex, ArrayList<EcalendarTableDataBean> list) {
        // The header is removed when the row at listIndex is the only row under its month header,
        // that is, when the row is followed by the end of the list or by another header. The row
        // itself is left for the caller to remove.
        int needRemoveIndex = listIndex - 1;
        if (needRemoveIndex >= 0) {
            EcalendarTableDataBean needCheckData = list.get(needRemoveIndex);
            if (needCheckData.needShowViewType == 3) {
                if (listIndex + 1 >= list.size()) {
                    list.remove(needCheckData);
                    return true;
                }
                EcalendarTableDataBean nextData = list.get(listIndex + 1);
                if (nextData.needShowViewType == 3) {
                    list.remove(needCheckData);
                    return true;
                }
            }
        }
        return false;
    }
    
    @Override
    public boolean filterEvent(ItemData data) {
        // Matches type 0 records only when lineType is 1 or size is 8002, and otherwise matches
        // types 1, 3 and 9.
        if (data.type == 0) return data.lineType == 1||data.size==8002;
        else return data.type == 1 || data.type == 3
                || data.type == 9;
    }
    
    public int getType() {
        return type;
    }
    
    /**
     * Changing the type reloads from page 1 straight away.
     */
    public void setType(int type) {
        this.type = type;
        lazyLoad();
    }
    
    
    @Override
    public void processEvent(ItemData data) {
        // Uses the same test as filterEvent; only matching events trigger a reload from page 1.
        if (data.type != 3 && data.type != 9) {
            if (data.type == 0) {
                if(data.lineType!=1&&data.size!=8002) return;
            } else if (data.type != 1) {
                return;
            }
        }
        lazyLoad();
    }
    
    
    public ListView getListView() {
        return listView;
    }
    
    /**
     * show=true detaches the empty placeholder and re-enables scrolling; show=false attaches it
     * and blocks scrolling. Each branch is guarded by isFooterShown, so repeated calls do nothing.
     * setAdapter is called again after the footer change.
     */
    private void updateFooter(boolean show){
        if(show){
            if (listView.getFooterViewsCount() > 0&&isFooterShown) {
                isFooterShown=false;
                listView.removeFooterView(noDataView);
                if (footerSpacer!=null) {
                    footerSpacer.setVisibility(View.VISIBLE);
                }
                listView.setAdapter(adapter);
                listView.setVerticalScrollBarEnabled(true);
                scrollable = true;
            }
        } else {
            // The placeholder is only added while there are fewer than three footers.
            if (listView.getFooterViewsCount() < 3&&!isFooterShown) {
                adjustLayoutSize(addNoteView);
                isFooterShown=true;
                listView.addFooterView(noDataView);
                if (footerSpacer!=null) {
                    footerSpacer.setVisibility(View.GONE);
                }
                listView.setAdapter(adapter);
                listView.setVerticalScrollBarEnabled(false);
                scrollable = false;
            }
        
        }
        
    }
    /**
     * Used after page 1 arrives. It toggles the placeholder and the bottom loading bar to match
     * dataList and hasNextPage, then builds a new adapter over dataList and sets it on the list.
     */
    @SuppressLint("NewApi")
    private void updateListView(){
        if(dataList.size()>0){
            if (listView.getFooterViewsCount() > 0&&isFooterShown) {
                isFooterShown=false;
                listView.removeFooterView(noDataView);
                if (footerSpacer!=null) {
                    footerSpacer.setVisibility(View.VISIBLE);
                }
                listView.setVerticalScrollBarEnabled(true);
                scrollable = true;
            }
        } else {
            // An empty list with no further page hides the bottom loading bar before the
            // placeholder is added.
            if (!hasNextPage&&listView.getFooterViewsCount() > 0&&isBottomLoadingShown) {
                isBottomLoadingShown=false;
                loadingBottom.setControlVisible(View.GONE);
            }
            if (listView.getFooterViewsCount() < 3&&!isFooterShown) {
                adjustLayoutSize(addNoteView);
                listView.addFooterView(noDataView);
                if (footerSpacer!=null) {
                    footerSpacer.setVisibility(View.GONE);
                }
                listView.setVerticalScrollBarEnabled(false);
                scrollable = false;
                isFooterShown=true;
            }
            
        }
        
        // The loading bar is shown only while another page exists, and hidden once hasNextPage
        // turns false.
        if(hasNextPage&&listView.getFooterViewsCount()<3&&!isBottomLoadingShown){
            loadingBottom.setControlVisible(View.VISIBLE);
            isBottomLoadingShown=true;
        } else if(!hasNextPage&&listView.getFooterViewsCount() > 0&&isBottomLoadingShown) {
            isBottomLoadingShown=false;
            loadingBottom.setControlVisible(View.GONE);
        }
        adapter = new RecordListAdapter(listView, dataList, getActivity(), null);
        adapter.setMultiSelect(false);
        adapter.notifyDataSetChanged();
        
        listView.setAdapter(adapter);
        
        
    }
    
    /**
     * Used after later pages. It keeps the current adapter and only updates its items, and hides
     * the loading bar once no further page exists.
     */
    private void refreshAdapter() {
        
        if (adapter != null) {
            adapter.setMultiSelect(false);
            adapter.setItems(dataList);
            adapter.notifyDataSetChanged();
        }
        
        if (!hasNextPage && listView.getFooterViewsCount() > 0 && isBottomLoadingShown) {
            loadingBottom.setControlVisible(View.GONE);
            isBottomLoadingShown = false;
        }
    }
    
    
    /**
     * Runs on the main thread. what 4 is a page reply: arg1 is the page number, obj is the rows,
     * and the data Bundle holds "isHasNextPage". what 3 refreshes the adapter and what 2 rebuilds
     * the list view.
     */
    Handler handler = new Handler() {
    
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    // Clearing isLoading here lets the scroll listener request the next page.
                    isLoading = false;
                    int page = msg.arg1;
                    pageIndex = page;
                    @SuppressWarnings("unchecked")
                    ArrayList<EcalendarTableDataBean> pageRows = (ArrayList<EcalendarTableDataBean>) msg.obj;
                    Bundle bundle = msg.getData();
                    hasNextPage = bundle.getBoolean("isHasNextPage");
                    
                    if (pageRows != null) {
                        // A reply for page 1 or lower replaces the list, and later pages are
                        // appended. A null obj leaves the list unchanged but still refreshes the
                        // view.
                        if (page <= 1) {
                            dataList.clear();
                        }
                        dataList.addAll(pageRows);
                    }

                    // a repeated month header is dropped and the row before it gets a bottom line
                    int size = dataList.size();
                    EcalendarTableDataBean lastHead = null;
                    boolean hasContentUnderHead = true;
                    // Each header is compared with the header before it. The scan
                    // stops at the first match, so at most one header is removed per message.
                    for (int i = 0; i < size&&hasContentUnderHead; i++) {
                        EcalendarTableDataBean bean = dataList.get(i);
                        if (bean.needShowViewType == 3) {
                            if (lastHead == null) {
                                lastHead = bean;
                            } else if (lastHead.cnb_normalYear == bean.cnb_normalYear && lastHead.cnb_normalMonth == bean.cnb_normalMonth) {
                                // The row just before the repeated header is the last row of the
                                // earlier month block, so it gets the bottom line.
                                dataList.get(i-1).isNeedShowBottomLine=true;
                                hasContentUnderHead = false;
                                lastHead = bean;
                            } else {
                                lastHead = bean;
                            }
                        } 
                    }
                    
                    
                    
                    if (!hasContentUnderHead) {
                        // lastHead is the later of the two matching headers at this point, so that
                        // one is dropped and the rows under it join the earlier month.
                        dataList.remove(lastHead);
                    }
                    
                    if (page <= 1) {
                        updateListView();
                    } else {
                        refreshAdapter();
                    }
                    break;
                case 3:
                    refreshAdapter();
                    break;
                case 2:
                    updateListView();
                    break;
            }
        }
    };
    
    private void loadPage(int page) {
        // Only one later-page request runs at a time. isLoading is cleared only when a what-4
        // reply arrives, so until then every further request for a later page is dropped.
        if (isLoading && page != 1) return;
        isLoading = true;
        NoteLoader.QueryParams query = new NoteLoader.QueryParams();
        // The category type is passed in the startRow field, and refresh is always false.
        query.startRow = type;
        query.page = page;
        query.refresh = false;
        query.keyword = "";
        // A page-1 request resets the loader's month state before it is queued.
        if (page == 1) loader.resetMonth();
        loader.enqueue(query);
    }
    
    
    /**
     * Creates the helpers, the loader (bound to handler), the root and placeholder views and the
     * bottom loading view, then sets up the list. onCreateView returns the rootView built here, so
     * it is null until this has run.
     */
    @Override
    public void loadData() {
        noteOperator=new CalendarItemActions(getActivity());
        dataManager=CalendarPreferences.getInstance(getActivity());
        configManager=CalendarSettings.getInstance(getActivity().getApplicationContext());
        loader = new NoteLoader(getActivity().getApplicationContext(), handler);
        
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_notebook, null);
        dataContainer = (RelativeLayout) rootView.findViewById(R.id.notebook_data_context);
        noDataView = getActivity().getLayoutInflater().inflate(R.layout.notebook_nodata_view, null);
        noDataView.setOnClickListener(this);
        addNoteView = (LinearLayout) noDataView.findViewById(R.id.addnoteTextView);
        loadingBottom = new LoadingViewBottom(getActivity());
        loadingBottom.setBackgroundColor(getResources().getColor(R.color.white));
        // The label reads "loading data...".
        loadingBottom.setText("数据加载中...");
        loadingBottom.setTextColor(getResources().getColor(R.color.gray2));
        initListView();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same rootView is reused each time the view is created, so it is detached from its
        // old parent first; a view that still has a parent cannot be added again.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }
    
    @Override
    public void lazyLoad() {
        // A page-1 request is queued even if a load is already running.
        pageIndex=1;
        loadPage(pageIndex );
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        return super.onOptionsItemSelected(item);
    }
    
    
    @Override
    public void onClick(View view) {
        // Only a tap on the empty placeholder counts, and it asks the callback to start a new
        // note.
        if (noDataView == view) {
            if (callback != null) {
                callback.onAddClicked();
            }
        }
        
    }
    
    @Override
    public void onPause() {
        
        // The loader is stopped while the fragment is paused and started again in onResume.
        loader.stop();
        super.onPause();
    }
    
    @Override
    public void onResume() {
        loader.start();

        super.onResume();
    }
    
    public String getTitle(){
        // The title is the category name for the current type.
        return CategoryNames.getCategoryName(ApplicationManager.appContext , type, true);
    }
}
