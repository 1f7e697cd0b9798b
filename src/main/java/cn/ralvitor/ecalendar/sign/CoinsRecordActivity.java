/*
 * Shows the user's coin history as a paged list with a date heading above the first record of each
 * day. onCreate resets SignManager's paging state and requests the first page; later pages are
 * requested when scrolling stops at the end of the list. Callbacks post their JSON to
 * RecordHandler, which on the UI thread replaces the list (what 1, first load) or appends to it
 * (what 0, later pages), hides the footer spinner, and for server answers stores the oldest record
 * time in signManager.timestamp. The loading flag keeps page requests from overlapping.
 */
package cn.ralvitor.ecalendar.sign;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.ViewHolder;
import cn.weather.cool.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CoinsRecordActivity extends EWrapper {
    private ViewGroup rootView;
    private ListView listView;
    private List<RecordBean> records;
    private RecordAdapter adapter;
    /**
     * Created with the activity, so it is bound to the UI thread's looper and handleMessage may
     * touch the list and adapter.
     */
    private RecordHandler handler = new RecordHandler();
    private SignManager signManager;
    private LoadingViewBottom footerView;
    /**
     * One past the last visible row, as set by onScroll; the footer counts as a row, so having it
     * on screen makes this exceed records.size().
     */
    private int lastVisibleIndex = 0;
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coins_record);
        enableBackButton(true);
        rootView = (ViewGroup) findViewById(R.id.ll_root);
        applyTheme(rootView);
        records = new ArrayList<>();
        listView = (ListView) findViewById(R.id.listview_coins_record);
        footerView = new LoadingViewBottom(this);
        // The spinner inside the footer stays hidden until a page request is in flight.
        footerView.dialogView.setVisibility(View.GONE);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.setSelectionFromTop(0, 0);
            }
        });
        listView.addFooterView(footerView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int newState) {
                if (newState == SCROLL_STATE_IDLE) {
                    // Example: with 20 records, firstVisibleItem 12 and visibleItemCount 8 give
                    // 20, which is not below 20, so the next page is requested once scrolling
                    // stops.
                    if (lastVisibleIndex >= records.size() && !loading) {
                        loading = true;
                        footerView.dialogView.setVisibility(View.VISIBLE);
                        signManager.loadHistory(new SignManager.QueryCallback() {
                            @Override
                            public boolean onResult(String json, boolean cache) {
                                Message msg = handler.obtainMessage(0);
                                msg.obj = json;
                                // arg1 is 1 for the server's answer and 0 for the cached copy.
                                msg.arg1 = !cache ? 1 : 0;
                                handler.sendMessage(msg);
                                // Cleared after every answer, cached or not, so the next idle
                                // scroll at the bottom may request again.
                                loading = false;
                                return false;
                            }

                            @Override
                            public void onError(String msg) {
                                handler.sendEmptyMessage(2);
                                loading = false;
                            }
                        });
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastVisibleIndex = firstVisibleItem + visibleItemCount;
            }
        });
        adapter = new RecordAdapter();
        listView.setAdapter(adapter);
        signManager = SignManager.getInstance(this);
        // Timestamp 0 is what the handler treats as no oldest time yet, so the first server page
        // sets it from scratch.
        signManager.setTimestamp(0);
        signManager.setHistoryOver(false);
        // SignManager drops a call made while this first request runs, with no callback, so the
        // scroll listener waits for its answer (the cached copy comes first).
        loading = true;
        signManager.loadHistory(new SignManager.QueryCallback() {

            @Override
            public boolean onResult(String json, boolean cache) {
                Message msg = handler.obtainMessage(1);
                msg.obj = json;
                msg.arg1 = !cache ? 1 : 0;
                handler.sendMessage(msg);
                // Only the server's answer ends the first load; the cached copy is shown in the
                // meantime.
                if (!cache) {
                    loading = false;
                }
                return true;
            }

            @Override
            public void onError(String msg) {
                handler.sendEmptyMessage(2);
                loading = false;
            }
        });
    }

    class RecordHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean fromServer = false;
            List<RecordBean> beans = null;
            switch (msg.what) {
                case 0:
                    beans = RecordBean.parseList((String) msg.obj);
                    records.addAll(beans);
                    adapter.notifyDataSetChanged();
                    footerView.dialogView.setVisibility(View.GONE);
                    break;
                case 1:
                    // Clearing first lets the server's answer replace the cached copy shown
                    // earlier instead of duplicating its rows.
                    records.clear();
                    beans = RecordBean.parseList((String) msg.obj);
                    records.addAll(beans);
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    // Errors only hide the spinner; beans stays null, so the timestamp is left
                    // unchanged.
                    footerView.dialogView.setVisibility(View.GONE);
                    break;
            }
            // True when arg1 is 1, the server's answer rather than the cached copy.
            fromServer = msg.arg1 == 1;
            // remember the oldest record time for the next page request
            if (beans != null && fromServer) {
                for (int i = 0; i < beans.size(); i++) {
                    // Keeps the smallest createTime seen, with 0 meaning none yet: for times 500,
                    // 300, 400 and a timestamp of 0 it becomes 500, then 300, and stays 300.
                    if (beans.get(i).createTime < signManager.timestamp || signManager.timestamp == 0) {
                        signManager.timestamp = beans.get(i).createTime;
                    }
                }
                // records already holds these beans through addAll, so clearing the parsed list
                // leaves the shown rows intact.
                beans.clear();
            }
        }
    }

    class RecordAdapter extends BaseAdapter {
        /**
         * One formatter per adapter, used only from getView on the UI thread, since
         * SimpleDateFormat keeps mutable state.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = ViewHolder.get(CoinsRecordActivity.this, convertView, R.layout.signing_record_item);
            RecordBean record = (RecordBean) getItem(position);
            String date = dateFormat.format(new Date(record.createTime));
            // A record shows its date heading and line only when its day differs from the row
            // above, so two records on the same day show the date once; the first row always shows
            // it. The flag is recomputed on every bind, so it follows the current order of
            // records.
            if (position >= 1) {
                RecordBean previousRecord = (RecordBean) getItem(position - 1);
                String previousDate = dateFormat.format(new Date(previousRecord.createTime));
                if (previousDate.equals(date)) {
                    record.flag = false;
                } else {
                    record.flag = true;
                }
            } else {
                record.flag = true;
            }
            TextView dateText = (TextView) holder.findView(R.id.textview_date);
            dateText.setText(date);
            dateText.setVisibility(record.flag ? View.VISIBLE : View.GONE);
            holder.findView(R.id.view_line1).setVisibility(record.flag ? View.VISIBLE : View.GONE);
            TextView nameText = (TextView) holder.findView(R.id.textview_rulename);
            nameText.setText(record.ruleName);
            TextView creditsText = (TextView) holder.findView(R.id.textview_credits);
            // Zero and positive amounts use sign_coins_increase, negative ones
            // sign_coins_increase2, both formatted with the raw value.
            if (record.credits >= 0) {
                creditsText.setText(getString(R.string.sign_coins_increase, record.credits));
            } else {
                creditsText.setText(getString(R.string.sign_coins_increase2, record.credits));
            }
            return holder.getRootView();
        }
    }
}
