package cn.ralvitor.ecalendar.tools.todo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.model.ItemData;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.LazyLoadFragment;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.service.BackgroundExecutor;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.refactoring.bean.TodoTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataTodoBean.DataSubToDoBean;
import cn.ralvitor.ecalendar.tools.notice.MyListView;
import cn.ralvitor.ecalendar.tools.record.RecordManager;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lazily loaded page fragment whose views are built in loadData rather than in onCreateView; it
 * also serves as the click handler for views routed to onClick by id.
 */
public class TodoMainFragment extends LazyLoadFragment implements OnClickListener {
    private Activity activity;
    private View rootView;
    private LayoutInflater inflater;
    public EditText inputEdit;
    private LinearLayout emptyView;
    private MyListView listView;
    private TodoAdapter adapter;
    private ArrayList<TodoTableDataBean> undoneList = new ArrayList<TodoTableDataBean>();
    private ArrayList<TodoTableDataBean> doneList = new ArrayList<TodoTableDataBean>();
    private TextView doneTitleView; // 完成的待办
    ConfirmDialog dialog;
    /**
     * While false, the adapter drops the done rows and shows only the toggle row after the undone
     * ones; clicking that row flips it.
     */
    private boolean showDone = false;
    CalendarSettings settings;

    private int todoCatId = 4001;
    private String defaultName = "默认";
    /**
     * Set in onCreate from the isNeedShowKeyboard argument, defaulting to false.
     */
    private boolean showKeyboard = false;
    /**
     * Factory that stores the isSelect flag in the arguments bundle before the fragment is
     * attached.
     */
    public static TodoMainFragment newInstance( boolean isSelect ){
        TodoMainFragment fragment = new TodoMainFragment();
        Bundle args = new Bundle();
        args.putBoolean("isSelect", isSelect);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment; list swaps and view updates go through it. Message 0 redraws, 1
     * focuses the input, and 2 applies an edit made by updateTodo.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // UI更新
                    if (rootView == null)
                        return;
                    if (undoneList.size() == 0 && doneList.size() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                    // The first redraw creates the adapter; later ones copy the current lists into
                    // it, because the adapter holds its own copies and does not see changes to
                    // undoneList or doneList otherwise.
                    if (adapter == null) {
                        adapter = new TodoAdapter(undoneList, doneList);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.setItems(undoneList, doneList);
                        adapter.notifyDataSetChanged();
                    }
                    break;

                case 1:
                    if (rootView == null)
                        return;
                    inputEdit.requestFocus();
                    break;
                case 2: {// 更新
                    // arg1 is the update type from updateTodo (0 add, 1 done state, 2 star, 3
                    // delete) and arg2 the new value.
                    TodoTableDataBean todo = (TodoTableDataBean) msg.obj;
                    int updateType = msg.arg1;
                    int updateValue = msg.arg2;
                    if (updateType == 0) {// 增加
                        adapter.addItem(todo);
                        inputEdit.setText("");
                        handler.sendEmptyMessage(0);
                        handler.sendEmptyMessage(1);
                    } else {
                        if (updateType == 1) {// 更新完成状态
                            todo.todoBean.isDone = updateValue;
                        } else if (updateType == 2) {// 更新重要程度
                            todo.todoBean.star = updateValue;
                            if (todo.todoBean.isDone == 0)
                                Collections.sort(undoneList, starTimeComparator);
                            else
                                Collections.sort(doneList, starTimeComparator);
                        } else if (updateType == 3) {// 删除
                            if (todo.todoBean.isDone == 0)
                                undoneList.remove(todo);
                            else
                                doneList.remove(todo);
                        } else {
                            break;
                        }
                        handler.sendEmptyMessage(0);
                    }
                    // A type outside 0 to 3 leaves the switch above and never reaches this line.
                    activity.setResult(Activity.RESULT_OK);
                    break;
                }

            }
        }
    };

    Comparator<TodoTableDataBean> starTimeComparator = new Comparator() {
        private long createdAt = System.currentTimeMillis();

        public int compareTodos(TodoTableDataBean first,
                     TodoTableDataBean second) {
            if (first.todoBean.star < second.todoBean.star)
                return 1;
            if (first.todoBean.star > second.todoBean.star)
                return -1;
            // The sign of the time difference gives the descending order; equal star and time
            // return 0, and Collections.sort is stable, so such ties keep their list order.
            if ((first.time - second.time) < 0L)
                return 1;
            if ((first.time - second.time) > 0L)
                return -1;
            return 0;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareTodos((TodoTableDataBean) o1, (TodoTableDataBean) o2);
        }
    };

    private void showDeleteDialog(final TodoTableDataBean todo) {
        if (dialog == null) {
            dialog = new ConfirmDialog(activity);
            dialog.setTitle(R.string.notice);
            dialog.setMessage(getResources().getString(R.string.note_deletenote));
        }
        dialog.setPositiveButton(activity.getString(R.string.delete), new OnClickListener() {

            @Override
            public void onClick(View v) {
                updateTodo(todo, 3, 0);
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.btn_cancel), new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void updateTodo(TodoTableDataBean todo, int updateType, int updateValue) {
        CalendarDbManager dbManager = CalendarDbManager.getInstance(activity);
        todo.isSyn = 0;
        if (todo.id == -1) { // 添加
            todo.data = todo.getTodoDataStr();
            todo.lineType = 4;
            todo.sub_catid = todoCatId;
            todo.isRing = 0;
            todo.update_time = System.currentTimeMillis();
            // The start (s) and n date fields both get the current local time, with the month
            // stored 1-based, so Calendar.MONTH 0 is saved as 1.
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            todo.syear = year;
            todo.smonth = month;
            todo.sdate = day;
            todo.shour = hour;
            todo.sminute = minute;
            todo.nyear = year;
            todo.nmonth = month;
            todo.ndate = day;
            todo.nhour = hour;
            todo.nminute = minute;
            // set takes a 0-based month, hence month - 1; this call does not reset seconds or
            // milliseconds, so time keeps those of the current moment.
            calendar.set(year, month - 1, day, hour, minute);
            todo.time = calendar.getTimeInMillis();
            // Inserts write flag 5, updates 6 and deletes 7; RefreshManager is given the same flag
            // below.
            todo.flag = 5;
            // The row id from insertEvent is narrowed to int and replaces -1, so later edits of
            // this bean take the update path.
            todo.id = (int) dbManager.insertEvent(todo);
        } else {
            todo.flag = 6;
            todo.lineType = 4;
            todo.sub_catid = todoCatId;
            todo.isRing = 0;
            todo.update_time = System.currentTimeMillis();
            Calendar calendar = Calendar.getInstance();
            // Recomputes time from the stored start fields, turning the 1-based month back into
            // Calendar's 0-based one.
            calendar.set(todo.syear, todo.smonth - 1, todo.sdate, todo.shour, todo.sminute);
            todo.time = calendar.getTimeInMillis();
            if (updateType == 1) {// 更新完成状态
                todo.todoBean.isDone = updateValue;
                if (todo.todoBean.isDone == 0) {
                    for (DataSubToDoBean item : todo.todoBean.list) {
                        item.done = 0;
                    }
                    doneList.remove(todo);
                    undoneList.add(todo);
                    Collections.sort(undoneList, starTimeComparator);
                } else {
                    for (DataSubToDoBean item : todo.todoBean.list) {
                        item.done = 1;
                    }
                    undoneList.remove(todo);
                    doneList.add(todo);
                    Collections.sort(doneList, starTimeComparator);
                }
            } else if (updateType == 2) {// 更新重要程度
                todo.todoBean.star = updateValue;
            } else if (updateType == 3) {// 删除
                todo.flag = 7;
            }
            if (updateType == 3) {// 删除
                if (TextUtils.isEmpty(todo.sid)) {
                    dbManager.deleteEventById(todo.id);
                } else {
                    dbManager.updateEventFlagAndSync(todo.id, 7, 0);
                }
            } else {
                todo.isSyn = 0;
                todo.data = todo.getTodoDataStr();
                dbManager.updateEvent(todo);
            }
        }
        Message msg = Message.obtain();
        msg.what = 2;
        msg.obj = todo;
        msg.arg1 = updateType;
        msg.arg2 = updateValue;
        handler.sendMessage(msg);
        // The id and flag passed are the ones just written, e.g. the new row id and flag 5 after
        // an insert.
        RefreshManager.getInstance(activity).updateNoticeAndSync(todo.id, todo.flag, todo.lineType, todo.sub_catid,
                false, TodoMainFragment.class.getName());
    }

    /**
     * Moves the database query off the calling thread; the results come back through the handler.
     */
    private void loadDataAsync() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                queryTodos();
            }
        });
    }

    /**
     * 加载数据
     */
    private void queryTodos() {
        // Runs on the executor thread, then posts the refill of the shared lists and message 0 to
        // redraw to the handler's thread.
        CalendarDbManager dbManager = CalendarDbManager.getInstance(activity);
        // Only events with this page's sub-category are read; with a null cursor nothing is
        // rebuilt, but a redraw is still sent.
        Cursor cursor = dbManager.queryEventsBySubCatId(todoCatId);
        if (cursor != null) {
            final ArrayList<TodoTableDataBean> newUndone = new ArrayList<TodoTableDataBean>();
            final ArrayList<TodoTableDataBean> newDone = new ArrayList<TodoTableDataBean>();
            // Column indexes are looked up once per query rather than once per row.
            int idId = cursor.getColumnIndex("id");
            int sidId = cursor.getColumnIndex("sid");
            int flagId = cursor.getColumnIndex("flag");
            int isSynId = cursor.getColumnIndex("isSyn");
            int isRingId = cursor.getColumnIndex("isRing");
            int titleId = cursor.getColumnIndex("title");
            int catIdId = cursor.getColumnIndex("catId");
            int dataId = cursor.getColumnIndex("data");
            int timeId = cursor.getColumnIndex("time");
            int syearId = cursor.getColumnIndex("syear");
            int smonthId = cursor.getColumnIndex("smonth");
            int sdateId = cursor.getColumnIndex("sdate");
            int shourId = cursor.getColumnIndex("shour");
            int sminuteId = cursor.getColumnIndex("sminute");
            int nyearId = cursor.getColumnIndex("nyear");
            int nmonthId = cursor.getColumnIndex("nmonth");
            int ndateId = cursor.getColumnIndex("ndate");
            int nhourId = cursor.getColumnIndex("nhour");
            int nminuteId = cursor.getColumnIndex("nminute");
            int isNormalId = cursor.getColumnIndex("isNormal");
            int sub_catidId = cursor.getColumnIndex("sub_catid");
            while (cursor.moveToNext()) {
                TodoTableDataBean todo = new TodoTableDataBean();
                todo.id = cursor.getInt(idId);
                todo.sid = cursor.getString(sidId);
                todo.catId = cursor.getInt(catIdId);
                todo.flag = cursor.getInt(flagId);
                todo.isSyn = cursor.getInt(isSynId);
                todo.isRing = cursor.getInt(isRingId);
                todo.title = cursor.getString(titleId);
                todo.data = cursor.getString(dataId);
                todo.time = cursor.getLong(timeId);
                todo.syear = cursor.getInt(syearId);
                todo.smonth = cursor.getInt(smonthId);
                todo.sdate = cursor.getInt(sdateId);
                todo.shour = cursor.getInt(shourId);
                todo.sminute = cursor.getInt(sminuteId);
                todo.nyear = cursor.getInt(nyearId);
                todo.nmonth = cursor.getInt(nmonthId);
                todo.ndate = cursor.getInt(ndateId);
                todo.nhour = cursor.getInt(nhourId);
                todo.nminute = cursor.getInt(nminuteId);
                todo.isNormal = cursor.getInt(isNormalId);
                todo.sub_catid = cursor.getInt(sub_catidId);
                todo.convert2DataBean(todo.data);
                if (todo.todoBean.isDone == 0) {
                    newUndone.add(todo);
                } else {
                    newDone.add(todo);
                }
            }
            // Both lists are sorted on the worker thread, so the handler only has to swap their
            // contents.
            Collections.sort(newUndone, starTimeComparator);
            Collections.sort(newDone, starTimeComparator);
            cursor.close();
            // The shared lists are replaced on the handler's thread rather than here, so listeners
            // and redraws never see them half filled by this thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    undoneList.clear();
                    undoneList.addAll(newUndone);
                    doneList.clear();
                    doneList.addAll(newDone);
                }
            });
        }
        // Sent after the post above, this redraw is queued behind the list swap on the same
        // handler and therefore draws the new lists; with a null cursor it redraws the old ones.
        handler.sendEmptyMessage(0);
    }

    /**
     * 从输入框处添加一新的待办，如果已经保存就返回true
     */
    private boolean addTodoFromInput() {
        // Whitespace is trimmed, so input made only of spaces counts as empty.
        String title = inputEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(title)) {
            TodoTableDataBean todo = new TodoTableDataBean();
            todo.id = -1;
            todo.title = title;
            updateTodo(todo, 0, 0);
            lazyLoad();
            return true;
        }

        // Clears leftover whitespace so the box is empty after a rejected add.
        inputEdit.setText("");
        return false;
    }

    /**
     * Redraws from the adapter's current copies without rereading the lists; does nothing until
     * the first redraw has created the adapter.
     */
    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean filterEvent(ItemData itemData) {
        if (itemData.type == 0) {
            if (itemData.lineType == 4) {
                return true;
            }
        } else if (itemData.type == 1
                || itemData.type == 3
				|| itemData.type == 9) {
            return true;
        }
        return false;
    }

    @Override
    public void processEvent(ItemData itemData) {
		// Each accepted event only starts a background reload of the lists.
		switch (itemData.type) {
			case 1:
			case 3:
			case 9:
				lazyLoad();
				break;
			case 0:
				if (itemData.lineType == 4) {
					lazyLoad();
				}
				break;
		}
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * View holder stored as a row view's tag; a non-null tag is also how getView tells an item row
     * from the toggle row when it reuses views.
     */
    class ItemHolder {
        ImageView selectView;
        ImageView starIcon;
        ImageView subTodoIcon;
        TextView titleView;
        TextView timeView;
        TextView doneCountView;
        LinearLayout starLayout;
    }

    private class TodoAdapter extends BaseAdapter {
        private ArrayList<TodoTableDataBean> undoneItems = new ArrayList<TodoTableDataBean>();
        private ArrayList<TodoTableDataBean> doneItems = new ArrayList<TodoTableDataBean>();

        /**
         * Copies the contents, so later changes to the fragment's lists do not reach the adapter
         * until setItems runs.
         */
        public TodoAdapter(ArrayList<TodoTableDataBean> undoneItems, ArrayList<TodoTableDataBean> doneItems) {
            this.undoneItems.clear();
            this.doneItems.clear();
            this.undoneItems.addAll(undoneItems);
            this.doneItems.addAll(doneItems);
        }

        public void addItem(TodoTableDataBean todo) {
            this.undoneItems.add(0, todo);
            adapter.notifyDataSetChanged();
        }

        public void setItems(ArrayList<TodoTableDataBean> undoneItems, ArrayList<TodoTableDataBean> doneItems) {
            this.undoneItems.clear();
            this.doneItems.clear();
            this.undoneItems.addAll(undoneItems);
            this.doneItems.addAll(doneItems);
            adapter.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (showDone) {
                if (doneItems.size() == 0)
                    return undoneItems.size();
                return undoneItems.size() + doneItems.size() + 1;
            } else {
                if (doneItems.size() == 0)
                    return undoneItems.size();
                return undoneItems.size() + 1;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == undoneItems.size())
                return 1;
            return 0;
        }

        /**
         * Shared by all rows, it reads the row position from the view tag set in getView.
         * Positions past the toggle row map into doneItems; with 3 undone items, position 5 is
         * done item 1.
         */
        OnClickListener selectListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                int pos = (Integer) v.getTag();
                ArrayList<TodoTableDataBean> items;
                if (pos >= undoneItems.size()) {
                    items = doneItems;
                    pos = pos - undoneItems.size() - 1;
                } else {
                    items = undoneItems;
                }
                TodoTableDataBean todo = items.get(pos);
                // Flips the done state: 0 becomes 1 and any other value becomes 0.
                updateTodo(todo, 1, todo.todoBean.isDone == 0 ? 1 : 0);
            }
        };

        OnClickListener starListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                int pos = (Integer) v.getTag();
                ArrayList<TodoTableDataBean> items;
                if (pos >= undoneItems.size()) {
                    items = doneItems;
                    pos = pos - undoneItems.size() - 1;
                } else {
                    items = undoneItems;
                }
                TodoTableDataBean todo = items.get(pos);
                // Flips the star: any non-zero value becomes 0 and 0 becomes 1.
                updateTodo(todo, 2, todo.todoBean.star != 0 ? 0 : 1);
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == undoneItems.size()) {// 显示完成的待办条目
                // A tagged view is an item row and cannot serve as the toggle row, so a fresh one
                // is inflated; the toggle row itself carries no tag.
                if (convertView == null || convertView.getTag() != null) {
                    convertView = inflater.inflate(R.layout.adapter_todo_list_done, null);
                    convertView.findViewById(R.id.layout_main).setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Flips whether done rows show; getCount grows or shrinks on the
                            // redraw this triggers.
                            showDone = !showDone;
                            adapter.notifyDataSetChanged();
                        }
                    });
                    // Kept in a field because the toggle row has no holder.
                    doneTitleView = (TextView) convertView.findViewById(R.id.tv_title);
                }
                doneTitleView.setTextColor(Color.WHITE);
                doneTitleView.setText(
                        (showDone ? "隐藏完成的待办" : "显示完成的待办") + "  " + "(" + doneItems.size() + ")");
            } else {
                TodoTableDataBean todo;
                // Positions after the toggle row skip over it, hence the extra - 1.
                if (position > undoneItems.size()) {
                    todo = doneItems.get(position - undoneItems.size() - 1);
                } else {
                    todo = undoneItems.get(position);
                }
                ItemHolder holder;
                // Only views that carry a holder are reused; an untagged view is a toggle row and
                // needs a new item layout.
                if (convertView == null || convertView.getTag() == null) {
                    convertView = inflater.inflate(R.layout.adapter_todo_list, null);
                    holder = new ItemHolder();
                    holder.selectView = (ImageView) convertView.findViewById(R.id.iv_selected);
                    holder.selectView.setOnClickListener(selectListener);
                    holder.starIcon = (ImageView) convertView.findViewById(R.id.iv_important);
                    holder.subTodoIcon = (ImageView) convertView.findViewById(R.id.iv_hassubtodo);
                    holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                    holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
                    holder.doneCountView = (TextView) convertView.findViewById(R.id.tv_doneCount);
                    holder.starLayout = (LinearLayout) convertView.findViewById(R.id.ll_important);
                    holder.starLayout.setOnClickListener(starListener);
                    convertView.setTag(holder);
                } else {
                    holder = (ItemHolder) convertView.getTag();
                }
                // Tags are reset on every bind because recycled views move to other positions, and
                // the shared listeners rely on them.
                holder.selectView.setTag(position);
                holder.starLayout.setTag(position);
                holder.titleView.setText(todo.title);
                holder.selectView
                        .setImageResource(todo.todoBean.isDone == 0 ? R.drawable.check_box_bg : R.drawable.check_box_sel);
                holder.titleView.setTextColor(getResources().getColor(R.color.white));
                holder.subTodoIcon
                        .setImageResource(todo.todoBean.list.size() > 0 ? R.drawable.widget_xg_right : R.drawable.blank);
                holder.starIcon.setImageResource(
                        todo.todoBean.star == 0 ? R.drawable.todo_star_off : todo.todoBean.isDone != 0 ? R.drawable.todo_star_on : R.drawable.todo_star_on);
                if (todo.isRing == 0) {
                    holder.timeView.setVisibility(View.GONE);
                } else {
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText(
                            CommonUtils.formatDate(todo.syear, todo.smonth, todo.sdate,
                                    todo.isNormal) + " " + CommonUtils.formatTime(todo.shour, todo.sminute));
                }
                if (todo.todoBean.list.size() == 0) {
                    holder.doneCountView.setVisibility(View.GONE);
                } else {
                    holder.doneCountView.setVisibility(View.VISIBLE);
                    // Counts sub-items whose done value is positive, so 2 done out of 5 shows 2/5.
                    int count = 0;
                    for (DataSubToDoBean item : todo.todoBean.list) {
                        if (item.done > 0) {
                            count++;
                        }
                    }
                    holder.doneCountView.setText(count + "/" + todo.todoBean.list.size());
                }
            }
            return convertView;
        }
    }

    @Override
    public void loadData() {
        activity = getActivity();
        inflater = activity.getLayoutInflater();
        settings = CalendarSettings.getInstance(activity);
        rootView = inflater.inflate(R.layout.view_todo_main, null);
        inputEdit = (EditText) rootView.findViewById(R.id.et_add);
		inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE){
					addTodoFromInput();
					return true;
				}
				return false;
			}
		});
		inputEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
					addTodoFromInput();
					return true;
				}
				return false;
			}
		});
		emptyView = (LinearLayout) rootView.findViewById(R.id.iv_nodata);
        listView = (MyListView) rootView.findViewById(R.id.listView);
        listView.setDividerHeight(0);
        listView.setFastScrollEnabled(false);
        // A one-pixel invisible, non-selectable header; because of it, click positions are shifted
        // by getHeaderViewsCount before the lists are indexed.
        TextView dummyHeaderView = new TextView(ApplicationManager.appContext);
        dummyHeaderView.setHeight(1);
        dummyHeaderView.setVisibility(View.INVISIBLE);
        listView.addHeaderView(dummyHeaderView, null, false);

        TextView dummyFooterView = new TextView(ApplicationManager.appContext);
        dummyFooterView.setHeight(1);
        dummyFooterView.setBackgroundColor(ApplicationManager.appContext.getResources().getColor(R.color.light_grey_line));
        listView.addFooterView(dummyFooterView);

        // addFooterSpacer may return null, in which case no click listener is set.
        View footerSpacer = RecordManager.addFooterSpacer(ApplicationManager.appContext, listView,this);
        if (footerSpacer != null) {
            footerSpacer.setOnClickListener(this);
        }

        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                position -= listView.getHeaderViewsCount();
                if (adapter.getItemViewType(position) == 1)
                    return;
                ArrayList<TodoTableDataBean> items;
                if (position >= undoneList.size()) {
                    items = doneList;
                    position = position - undoneList.size() - 1;
                } else {
                    items = undoneList;
                }
                TodoTableDataBean todo = items.get(position);
                Intent intent = new Intent(activity, TodoEditActivity.class);
                intent.putExtra("id", todo.id);
                activity.startActivityForResult(intent, 3);
            }
        });
        listView.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                position -= listView.getHeaderViewsCount();
                // Long presses on the toggle row are consumed without any action.
                if (adapter.getItemViewType(position) == 1)
                    return true;
                ArrayList<TodoTableDataBean> items;
                if (position >= undoneList.size()) {
                    items = doneList;
                    position = position - undoneList.size() - 1;
                } else {
                    items = undoneList;
                }
                TodoTableDataBean todo = items.get(position);
                showDeleteDialog(todo);
                return true;
            }
        });
        listView.setScrollUpDownListener(new MyListView.ScrollUpDownListener() {

            @Override
            public void onScrollUpDown(int direction) {
                // Direction 1 reports scrolling up and 0 scrolling down; callback is not declared
                // here and may be null.
                if (callback != null) {
                    if (direction == 1)
                        callback.onScrollUp();
                    else if (direction == 0)
                        callback.onScrollDown();
                }
            }
        });
    }

    @Override
    public void setSelected(boolean selected) {
        // Compared before super.setSelected updates this.selected, so the keyboard is hidden only
        // on a change from selected to unselected.
        if (this.selected != selected && !selected) {// 取消选中时
            CommonUtils.hideSoftInput(inputEdit);
        }
        super.setSelected(selected);
    }

    @Override
    public void lazyLoad() {
        loadDataAsync();
    }

	public void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the list's window token, so loadData must have run before this is called.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
		}
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add:
                addTodoFromInput();
                break;
            case R.id.btn_back:
				// Hides the keyboard before the activity finishes.
				hideKeyboard();
                activity.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments may be absent, in which case showKeyboard stays false.
        Bundle args = getArguments();
        if( args != null) {
            showKeyboard = args.getBoolean("isNeedShowKeyboard",false);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the view built in loadData, which is null until loadData has run. A reused
        // rootView is first detached from its old parent, since a view that already has a parent
        // cannot be added to another container.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
