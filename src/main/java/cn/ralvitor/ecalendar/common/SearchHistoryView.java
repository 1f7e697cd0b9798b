/*
 * Search-history overlay that is added on top of the activity's content, starts invisible and
 * lists past search strings. loadHistory reads them from CalendarDbManager on a background thread
 * and posts the list to the handler with what 1. The handler replaces historyItems, installs a
 * fresh adapter and calls listener.onClearClicked. A footer button clears the stored history in
 * the background, reloads it and hides the overlay, and tapping a row passes its string to
 * onItemSelected. show reveals the overlay only when there is at least one item.
 */
package cn.ralvitor.ecalendar.common;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;

public class SearchHistoryView {
    private Activity activity;
    /**
     * Replaced as a whole by the handler on the UI thread; the adapter and the row-click listener
     * read whichever list is current.
     */
    private ArrayList<String> historyItems = new ArrayList<String>();
    private OnHistoryListener listener;
    private ListView listView;
    private LinearLayout container;
    private final int maxItems = 1;

    public SearchHistoryView(Activity activity, OnHistoryListener listener) {
        this.activity = activity;
        this.listener = listener;
        initView();
    }

    private void initView() {
        RelativeLayout layout = new RelativeLayout(activity);
        layout.setBackgroundColor(activity.getResources().getColor(R.color.gainsboro));

        Button clearButton = new Button(activity);
        // The list takes 89% of the screen height; for example, 1920 pixels gives (int) 1708.8,
        // which is 1708.
        int height = (int) ((activity.getResources().getDisplayMetrics().heightPixels) * .89);
        int padding = CommonUtils.dipToPx(activity, 10.0F);
        clearButton.setBackgroundDrawable(null);
        clearButton.setText(activity.getResources().getString(R.string.clear_search));
        clearButton.setTextColor(activity.getResources().getColor(R.color.gray));
        clearButton.setPadding(padding, padding, padding, padding);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The database clear runs off the UI thread, and the list reloads only after it. The
                // overlay hides immediately, without waiting for it to finish.
                new Thread() {
                    @Override
                    public void run() {
                        CalendarDbManager.getInstance(activity.getApplicationContext()).clearSearchHistory();
                        loadHistory();
                    }
                }.start();
                hide();
            }
        });
        layout.addView(clearButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        listView = new ListView(activity);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height));
        listView.addFooterView(layout);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // There is no header view, so the row position indexes historyItems directly.
                listener.onItemSelected(historyItems.get(position));
            }
        });


        container = new LinearLayout(activity);
        int width = activity.getResources().getDisplayMetrics().widthPixels;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        // The 44dp top margin leaves room above the list for whatever the activity shows there.
        params.topMargin = CommonUtils.dipToPx(activity, 44.0F);
        params.bottomMargin = CommonUtils.dipToPx(activity, 4.0F);
        container.addView(listView, params);
        // Starts INVISIBLE; hide uses GONE. show compares against VISIBLE, so it works from either
        // state.
        container.setVisibility(View.INVISIBLE);
        activity.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // Initial load; the handler field already exists because field initializers run before the
        // constructor body calls initView.
        loadHistory();
    }

    /**
     * Collects column 1 of every row in cursor order and closes the cursor. A null or empty cursor
     * yields an empty list, so show() will not reveal the overlay.
     */
    private void loadHistory() {
        new Thread() {
            @Override
            public void run() {
                CalendarDbManager cdbManager = CalendarDbManager.getInstance(activity.getApplicationContext());
                ArrayList<String> list = new ArrayList<String>();
                Cursor cr = cdbManager.querySearchHistory();
                if (cr != null && cr.getCount() > 0) {
                    cr.moveToFirst();
                    while (cr.isAfterLast() == false) {
                        list.add(cr.getString(1));
                        cr.moveToNext();
                    }
                    cr.close();

                } else {
                    if (cr != null)
                        cr.close();
                }

                Message msg = new Message();
                msg.what = 1;
                msg.obj = list;
                handler.sendMessage(msg);

            }
        }.start();
    }

    /**
     * Built with no Looper argument, so it binds to the thread that constructs this object;
     * construction must therefore happen on a thread with a Looper, normally the UI thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    historyItems = (ArrayList<String>) msg.obj;
                    CommonUtils.log("e", "SearchHistoryList", "historyItems-->" + historyItems.size());
                    listView.setAdapter(new HistoryAdapter());
                    // Runs after every load, including the first one in initView and the one that
                    // follows a clear.
                    listener.onClearClicked();
                    break;

                default:
                    break;
            }
        }
    };

    public void show() {
        // Does nothing while there is no history, so an empty overlay never appears.
        if (container.getVisibility() != View.VISIBLE && historyItems.size() != 0) {
            container.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        container.setVisibility(View.GONE);
    }

    class HistoryAdapter extends BaseAdapter {

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getCount() {
            return historyItems.size();
        }

        @Override
        public Object getItem(int position) {
            return historyItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Standard holder reuse: a recycled row keeps its TextView in the tag, so only new
            // rows are inflated and looked up.
            ViewHolder holder = null;
            View rowView = convertView;
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(activity);
                rowView = inflater.inflate(R.layout.item_historylist, null);
                holder.textView = rowView.findViewById(R.id.text);
                rowView.setTag(holder);

            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            holder.textView.setText(historyItems.get(position));
            return rowView;
        }
    }

    class ViewHolder {
        public TextView textView;
    }

    public interface OnHistoryListener {
        public void onClearClicked();
        public void onItemSelected(String selected);
    }

}
