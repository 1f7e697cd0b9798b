package cn.ralvitor.ecalendar.tools.todo;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.model.Selection2;
import cn.ralvitor.ecalendar.common.EGuideDataFragmentActivity;
import cn.ralvitor.ecalendar.common.PreloadHolder;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.TodoTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataTodoBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataTodoBean.DataSubToDoBean;
import cn.ralvitor.ecalendar.tools.life.LifePublishRelativeLayout;
import cn.ralvitor.ecalendar.tools.picker.DatePickerFragment;
import cn.ralvitor.ecalendar.tools.picker.HourMinuteFragment;
import cn.weather.cool.R;

import java.util.Calendar;

public class TodoEditActivity extends EGuideDataFragmentActivity implements OnClickListener {
    private Button backButton;
    private ImageView saveButton;
    private FrameLayout transparentFrame;
    private ListView todoListView;
    private EditText titleEdit;
    private EditText newItemEdit;
    private ImageView doneCheckBox;
    private TextView addDateText;
    private TextView selectDateText;
    private TextView selectTimeText;
    private ImageView clearDateButton;
    private LinearLayout dateTimeLayout;
    private LinearLayout wheelLayout;
    private LinearLayout dateTabLayout;
    private TextView dateWheelText;
    private LinearLayout timeTabLayout;
    private TextView timeWheelText;
    private LinearLayout wheelContainer;
    private ImageButton wheelBackButton;
    private ImageButton wheelSaveButton;
    private LifePublishRelativeLayout rootLayout;

    private TodoTableDataBean todoData = new TodoTableDataBean();
    private TodoItemAdapter todoAdapter;
    /**
     * Taken from the "id" extra; -1 means no row is loaded, so loadTodo only schedules the refresh
     * messages.
     */
    private int todoId = -1;

    private HourMinuteFragment timePicker;
    private DatePickerFragment datePicker;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int isNormal = 1;
    private String yearLabel;
    private String monthLabel;
    private String dayLabel;

    /**
     * Set by every edit path. The back button and back key save only when it is true and otherwise
     * just close.
     */
    private boolean hasChanged = false;
    /**
     * Set by the root layout's size listener: true after the window shrinks and false after it
     * grows. Picker clicks check it to decide whether to hide the keyboard and defer the picker.
     */
    private boolean keyboardShown = false;

    // Pickers to open once the soft keyboard has been hidden
    private boolean pendingTimePick = false;
    private boolean pendingDatePick = false;

    /**
     * Created during field initialisation on the thread that builds the activity, so it handles
     * messages on that thread's looper. Messages are processed later in send order, which is why
     * callers can send 0 and 2 back to back and rely on both running.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    if (todoAdapter == null) {
                        todoAdapter = new TodoItemAdapter();
                        todoListView.setAdapter(todoAdapter);
                    } else {
                        todoAdapter.notifyDataSetChanged();
                    }
                    break;
                }
                case 2: {
                    String enteredTitle = titleEdit.getText().toString().trim();
                    if (!TextUtils.isEmpty(enteredTitle)) {
                        todoData.title = enteredTitle;
                    }
                    titleEdit.setText(todoData.title);
                    titleEdit.setSelection(todoData.title.length());

                    doneCheckBox.setImageResource(todoData.todoBean.isDone == 1 ? R.drawable.check_box_sel
                            : R.drawable.check_box_bg);
                    if (todoData.isRing != 0) {
                        selectDateText.setText(formatDateText(year, month, day, isNormal == 1));
                        selectTimeText.setText(CommonUtils.formatTime(hour, minute));
                        dateTimeLayout.setVisibility(View.VISIBLE);
                        addDateText.setVisibility(View.GONE);
                    } else {
                        dateTimeLayout.setVisibility(View.GONE);
                        addDateText.setVisibility(View.VISIBLE);
                    }
                    // The wheel header texts are refreshed on every header refresh, so they match
                    // the staged values even while the wheel is closed.
                    dateWheelText.setText(formatDateText(year, month, day, isNormal == 1));
                    timeWheelText.setText(CommonUtils.formatTwoDigits(hour) + ":" + CommonUtils.formatTwoDigits(minute));
                    break;
                }
                // Opens the wheel on the date tab by highlighting that tab, building a new date
                // picker and putting it into layout_container in place of whatever picker was
                // there.
                case 3: {
                    wheelLayout.setVisibility(View.VISIBLE);
                    dateTabLayout.setBackgroundColor(getResources().getColor(R.color.light_blue));
                    timeTabLayout.setBackgroundColor(Color.WHITE);

                    // With no date set, the picker starts on today. Calendar months are
                    // zero-based, so one is added: March gives 2 + 1 = 3.
                    if (todoData.isRing == 0) {
                        Calendar calendar = Calendar.getInstance();
                        datePicker = DatePickerFragment.newInstance(true, true, false, false, calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
                        dateWheelText.setText(formatDateText(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                                calendar.get(Calendar.DAY_OF_MONTH), true));
                        timeWheelText.setText(calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));
                    } else {
                        datePicker = DatePickerFragment.newInstance(isNormal == 1, true, year == 0, false,
                                (year == 0 ? todoData.syear : year), month, day);
                    }
                    datePicker.setListener(new DatePickerFragment.OnDateSelectedListener() {

                        @Override
                        public void onDateSelected(int year, int month, int day) {
                            TodoEditActivity.this.year = year;
                            TodoEditActivity.this.month = month;
                            TodoEditActivity.this.day = day;
                            // The picker's own solar/lunar state decides isNormal, so switching
                            // calendars inside the picker changes how the date is stored.
                            isNormal = datePicker.isSolar ? 1 : 0;
                            dateWheelText.setText(formatDateText(year, month, day, datePicker.isSolar));
                        }

                        @Override
                        public void onDaySelected(String string) {
                        }
                    });

                    // commitAllowingStateLoss lets the swap go through even if the activity state
                    // has already been saved, in which case the change is not kept across a
                    // restore.
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.layout_container, datePicker);
                    transaction.commitAllowingStateLoss();
                    break;
                }
                // Opens the wheel on the time tab with a new time picker that starts at the staged
                // hour and minute. Its callback only updates the staged values and the wheel text.
                case 4: {
                    wheelLayout.setVisibility(View.VISIBLE);
                    dateTabLayout.setBackgroundColor(Color.WHITE);
                    timeTabLayout.setBackgroundColor(getResources().getColor(R.color.light_blue));
                    timePicker = HourMinuteFragment.newInstance("HourMinuteFragment");
                    timePicker.setTime(hour, minute);
                    timePicker.setListener(new HourMinuteFragment.OnTimeChangedListener() {

                        @Override
                        public void onTimeChanged(int newHour, int newMinute) {
                            hour = newHour;
                            minute = newMinute;
                            timeWheelText.setText(CommonUtils.formatTwoDigits(hour) + ":" + CommonUtils.formatTwoDigits(minute));
                        }
                    });

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.layout_container, timePicker);
                    transaction.commitAllowingStateLoss();
                    break;
                }
                case 101: {
                    // arg1 == 1: the soft keyboard has been hidden
                    if (msg.arg1 == 1) {
                        // The time message is sent before the date message. If both flags were
                        // set, the date picker is shown last and replaces the time picker in the
                        // container.
                        if (pendingTimePick) {
                            pendingTimePick = false;
                            handler.sendEmptyMessage(4);
                        }
                        if (pendingDatePick) {
                            pendingDatePick = false;
                            handler.sendEmptyMessage(3);
                        }
                    } else {
                        wheelLayout.setVisibility(View.GONE);
                    }
                    break;
                }
            }
        }
    };

    private void loadTodo(int id) {
        if (id != -1) {
            CalendarDbManager dbManager = CalendarDbManager.getInstance(TodoEditActivity.this);
            Cursor cursor = dbManager.queryEventById(id);
            if (cursor != null && cursor.moveToFirst()) {
                if (todoData == null)
                    todoData = new TodoTableDataBean();
                todoData.id = cursor.getInt(0);
                todoData.sid = cursor.getString(1);
                todoData.flag = cursor.getInt(2);
                todoData.isSyn = cursor.getInt(3);
                todoData.tx = cursor.getLong(4);
                todoData.lineType = cursor.getInt(5);
                todoData.title = cursor.getString(6);
                todoData.note = cursor.getString(7);
                todoData.catId = cursor.getInt(8);
                todoData.isRing = cursor.getInt(9);
                todoData.ring = cursor.getString(10);
                todoData.isNormal = cursor.getInt(11);
                todoData.syear = cursor.getInt(12);
                todoData.smonth = cursor.getInt(13);
                todoData.sdate = cursor.getInt(14);
                todoData.shour = cursor.getInt(15);
                todoData.sminute = cursor.getInt(16);
                todoData.nyear = cursor.getInt(17);
                todoData.nmonth = cursor.getInt(18);
                todoData.ndate = cursor.getInt(19);
                todoData.nhour = cursor.getInt(20);
                todoData.nminute = cursor.getInt(21);
                todoData.advance = cursor.getInt(22);
                todoData.cycle = cursor.getInt(23);
                todoData.cycleWeek = cursor.getInt(24);
                todoData.data = cursor.getString(25);
                todoData.otherData = cursor.getString(26);
                todoData.time = cursor.getLong(27);
                todoData.sub_catid = cursor.getInt(28);
                todoData.format_versioncode = cursor.getInt(29);
                todoData.update_time = cursor.getLong(30);

                // The staged fields start from the stored start values, so the pickers open on the
                // saved date and time.
                if (id != -1) {
                    year = todoData.syear;
                    month = todoData.smonth;
                    day = todoData.sdate;
                    hour = todoData.shour;
                    minute = todoData.sminute;
                    isNormal = todoData.isNormal;
                }

                todoData.convert2DataBean(todoData.data);
            }
            // The cursor is closed on every path where one was returned, including when it had no
            // rows.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Both refreshes are queued even for id -1, so the header and list always show once
        // onCreate finishes.
        handler.sendEmptyMessage(0);
        handler.sendEmptyMessage(2);
    }

    /**
     * Appends a sub-item with the given text and returns true, or returns false for an empty
     * string. Callers pass trimmed text and clear the input field themselves.
     */
    private boolean addTodoItem(String title) {
        if (!TextUtils.isEmpty(title)) {
            hasChanged = true;
            DataSubToDoBean item = new DataSubToDoBean();
            item.text = title;
            todoData.todoBean.list.add(item);
            todoData.todoBean.isDone = 0;
            handler.sendEmptyMessage(2);
            handler.sendEmptyMessage(0);
            // Posted after the two refresh messages, so it runs once the list holds the new item.
            // It scrolls toward the list end and moves focus to the new-item field for the next
            // entry.
            handler.post(new Runnable() {
                public void run() {
                    todoListView.setSelection(todoAdapter.getCount() - 1);
                    titleEdit.clearFocus();
                    newItemEdit.requestFocus();
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds every view and attaches its listeners. The title field and its check box, date texts
     * and clear button sit in a list header, the new-item field sits in a list footer, and the
     * wheel views sit in the activity layout.
     */
    private void initViews() {
        rootLayout = (LifePublishRelativeLayout)findViewById(R.id.rl_root);
        // The layout's height is used as a keyboard signal: a smaller height is taken as keyboard
        // shown and sends arg1 2, anything else sends arg1 1. Handler case 101 acts on these
        // values.
        rootLayout.setResizeableScrollViewListener(new LifePublishRelativeLayout.OnSizeChangedListener() {

            @Override
            public void onSizeChange(int w, int h, int oldw, int oldh) {
                if (h < oldh) {
                    keyboardShown = true;
                    handler.obtainMessage(101, 2, 0).sendToTarget();
                } else {
                    keyboardShown = false;
                    handler.obtainMessage(101, 1, 0).sendToTarget();
                }
            }
        });

        transparentFrame = (FrameLayout)findViewById(R.id.fl_trans);
        // A touch on the transparent frame while the wheel is open commits the staged date and
        // time just as the wheel save button does.
        transparentFrame.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (wheelLayout.getVisibility() == View.VISIBLE) {
                    todoData.isRing = 2;
                    todoData.syear = year;
                    todoData.smonth = month;
                    todoData.sdate = day;
                    todoData.shour = hour;
                    todoData.sminute = minute;
                    todoData.nyear = year;
                    todoData.nmonth = month;
                    todoData.ndate = day;
                    todoData.nhour = hour;
                    todoData.nminute = minute;
                    todoData.isNormal = isNormal;

                    wheelLayout.setVisibility(View.GONE);
                    handler.sendEmptyMessage(2);
                    hasChanged = true;
                }
                // Returning false leaves the touch unconsumed, so it still reaches whatever lies
                // beneath the frame.
                return false;
            }
        });

        backButton = (Button)findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        saveButton = (ImageView)findViewById(R.id.btn_save);
        saveButton.setOnClickListener(this);

        todoListView = (ListView)findViewById(R.id.listView);
        // The header is added before the adapter is set, so it takes list position 0 and sub-item
        // i shows at position i + 1.
        View headerView = getLayoutInflater().inflate(R.layout.activity_edit_todo_header, null);
        todoListView.addHeaderView(headerView);

        doneCheckBox = (ImageView)headerView.findViewById(R.id.iv_isDone);
        doneCheckBox.setOnClickListener(this);
        addDateText = (TextView)headerView.findViewById(R.id.tv_adddate);
        addDateText.setOnClickListener(this);
        selectDateText = (TextView)headerView.findViewById(R.id.tv_selectdate);
        selectDateText.setOnClickListener(this);
        selectTimeText = (TextView)headerView.findViewById(R.id.tv_selecttime);
        selectTimeText.setOnClickListener(this);
        clearDateButton = (ImageView)headerView.findViewById(R.id.iv_clearDate);
        clearDateButton.setOnClickListener(this);

        dateTimeLayout = (LinearLayout)headerView.findViewById(R.id.layout_datetime);

        titleEdit = (EditText)headerView.findViewById(R.id.et_title);
        // Done on the keyboard, or Enter below, moves focus from the title to the new-item field
        // instead of inserting a line break.
        titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (todoAdapter.getCount() > 0)
                        todoListView.setSelection(todoAdapter.getCount() - 1);
                    titleEdit.clearFocus();
                    newItemEdit.requestFocus();
                    return true;
                }
                return false;
            }
        });
        titleEdit.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    if (todoAdapter.getCount() > 0)
                        todoListView.setSelection(todoAdapter.getCount() - 1);
                    titleEdit.clearFocus();
                    newItemEdit.requestFocus();
                    return true;
                }
                return false;
            }
        });

        // Holds the new-item field below the last sub-item. Done or Enter in it adds the trimmed
        // text as a sub-item and clears the field.
        View footerView = getLayoutInflater().inflate(R.layout.activity_edit_todo_footer, null);
        todoListView.addFooterView(footerView);

        newItemEdit = (EditText)footerView.findViewById(R.id.editText1);
        newItemEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addTodoItem(newItemEdit.getText().toString().trim());
                    newItemEdit.setText("");
                    return true;
                }
                return false;
            }
        });
        newItemEdit.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    addTodoItem(newItemEdit.getText().toString().trim());
                    newItemEdit.setText("");
                    return true;
                }
                return false;
            }
        });

        todoListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view and the one after the items the footer
                if (position < 1 || position > todoData.todoBean.list.size()) {
                    return;
                }
                // List position p maps to sub-item index p - 1 because of the header. For example,
                // position 1 is item 0.
                DataSubToDoBean item = todoData.todoBean.list.get(position - 1);
                TodoEditDialog editDialog = new TodoEditDialog(TodoEditActivity.this, item);
                editDialog.setListener(new TodoEditDialog.TodoEditListener() {
                    @Override
                    public void onSave(DataSubToDoBean item) {
                        hasChanged = true;
                        handler.sendEmptyMessage(0);
                    }

                    @Override
                    public void onDoneChanged(DataSubToDoBean item) {
                        hasChanged = true;
                        // Unchecking an item always clears the overall flag. Checking one recounts
                        // and sets the flag only when doneCount equals doneTotal, for example 3 of
                        // 3.
                        if (item.done == 0) {
                            todoData.todoBean.isDone = 0;
                        } else {
                            todoData.countDoneSubTodos();
                            todoData.todoBean.isDone = todoData.doneCount == todoData.doneTotal ? 1 : 0;
                        }
                        handler.sendEmptyMessage(2);
                        handler.sendEmptyMessage(0);
                    }

                    @Override
                    public void onDelete(DataSubToDoBean item) {
                        hasChanged = true;
                        todoData.todoBean.list.remove(item);
                        todoData.countDoneSubTodos();
                        // Deleting recounts too. The doneTotal > 0 test keeps an emptied list from
                        // showing as done, since 0 == 0 would otherwise set the flag.
                        todoData.todoBean.isDone = todoData.doneTotal > 0 && todoData.doneCount == todoData.doneTotal ? 1 : 0;
                        handler.sendEmptyMessage(2);
                        handler.sendEmptyMessage(0);
                    }
                });

                editDialog.show();
            }
        });

        wheelLayout = (LinearLayout)findViewById(R.id.layout_wheel);
        dateTabLayout = (LinearLayout)findViewById(R.id.layout_wheel_1);
        dateTabLayout.setOnClickListener(this);
        timeTabLayout = (LinearLayout)findViewById(R.id.layout_wheel_2);
        timeTabLayout.setOnClickListener(this);
        wheelContainer = (LinearLayout)findViewById(R.id.layout_container);
        wheelBackButton = (ImageButton)findViewById(R.id.btn_wheel_back);
        wheelBackButton.setOnClickListener(this);
        wheelSaveButton = (ImageButton)findViewById(R.id.btn_wheel_save);
        wheelSaveButton.setOnClickListener(this);
        dateWheelText = (TextView)findViewById(R.id.tv_wheel_1_content);
        timeWheelText = (TextView)findViewById(R.id.tv_wheel_2_content);
    }

    @Override
    public boolean useGestureView() {
        return false;
    }

    @Override
    protected boolean shouldTranslucentStatusBar() {
        return false;
    }

    /**
     * Seeds the title and start date and time from the guide preload data. start_time is read as
     * epoch milliseconds, and the current time is used when it is empty or cannot be parsed.
     */
    private void applyIntentData() {
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(guidePreloadData.title)) {
            todoData.title = guidePreloadData.title;
        }
        
        // A start_time that is not a number throws NumberFormatException. It is caught and
        // printed, and the calendar keeps the current time.
        if (!TextUtils.isEmpty(guidePreloadData.start_time)) {
            try {
                calendar.setTimeInMillis(Long.parseLong(guidePreloadData.start_time));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        todoData.syear = calendar.get(Calendar.YEAR);
        todoData.smonth = calendar.get(Calendar.MONTH) + 1;
        todoData.sdate = calendar.get(Calendar.DATE);
        todoData.shour = calendar.get(Calendar.HOUR_OF_DAY);
        todoData.sminute = calendar.get(Calendar.MINUTE);
        todoData.nyear = todoData.syear;
        todoData.nmonth = todoData.smonth;
        todoData.ndate = todoData.sdate;
        todoData.nhour = todoData.shour;
        todoData.nminute = todoData.sminute;
        
        handler.sendEmptyMessage(0);
        handler.sendEmptyMessage(2);
    }

    @Override
    protected void onBeforeFinish() {
        super.onBeforeFinish();
        CommonUtils.hideSoftInput(titleEdit);
    }

    private void saveTodo() {
        CalendarDbManager dbManager = CalendarDbManager.getInstance(TodoEditActivity.this);
        todoData.isSyn = 0;
        // The stored title is always the trimmed field text, and the checklist is written out
        // through getTodoDataStr.
        todoData.title = titleEdit.getText().toString().trim();
        todoData.data = todoData.getTodoDataStr();
        todoData.update_time = System.currentTimeMillis();

        Calendar calendar = Calendar.getInstance();
        // Builds the event time from the stored start fields. Calendar.set takes a zero-based
        // month, hence smonth - 1, so smonth 12 gives index 11 (December).
        calendar.set(todoData.syear, todoData.smonth - 1, todoData.sdate, todoData.shour, todoData.sminute);
        if (todoData.todoBean.isDone == 1) {
            todoData.isRing = 0;
        }
        todoData.time = calendar.getTimeInMillis();

        if (todoData.id == -1) {
            todoData.flag = 5;
            long nId = dbManager.insertEvent(todoData);
            todoData.id = (int)nId;
        } else {
            todoData.flag = 6;
            dbManager.updateEvent(todoData);
        }
        // Called after the write, so the id it receives is also set for a newly inserted row.
        RefreshManager.getInstance(TodoEditActivity.this).updateNotice(todoData.id, todoData.flag, todoData.lineType,
                todoData.sub_catid);
        // When the screen was opened with guide preload data, that data is cleared and a
        // Selection2 event carrying guideId is posted on the default EventBus.
        if (hasPreloadData && guidePreloadData != null) {
            PreloadHolder.preloadData = null;
            de.greenrobot.event.EventBus.getDefault().post(new Selection2(guideId));
        }
        setResult(RESULT_OK);
        closeActivity();
    }

    /**
     * 获取格式化日期
     * @param year 年，为0时不显示年份
     * @param month 月
     * @param day 日
     * @param isNormal 是否公历，否则按农历月日显示
     * @return 格式化的日期，农历月或日为0时返回空串
     */
    public String formatDateText(int year, int month, int day, Boolean isNormal) {
        // The labels read in onCreate are appended after each number, so this must not run before
        // onCreate has set them.
        StringBuilder dateStrB = new StringBuilder();
        if (isNormal) {
            if (year == 0)
                dateStrB.append(CommonUtils.formatTwoDigits(month)).append(monthLabel).append(CommonUtils.formatTwoDigits(day))
                        .append(dayLabel);
            else
                dateStrB.append(year).append(yearLabel).append(CommonUtils.formatTwoDigits(month)).append(monthLabel)
                        .append(CommonUtils.formatTwoDigits(day)).append(dayLabel);
        } else {
            // The lunar tables are read at index month - 1 and day - 1, so a zero would give index
            // -1. That case returns an empty string instead.
            if(month==0||day==0){
                return "";
            }
            // Lunar dates use the names from CnNongLiManager. For example, month 1 and day 15 read
            // lunarMonth[0] and lunarDate[14]. The year is added only when it is non-zero.
            if (year == 0)
                dateStrB.append(CnNongLiManager.lunarMonth[month - 1]).append(CnNongLiManager.lunarDate[day - 1]);
            else
                dateStrB.append(year).append(yearLabel).append(CnNongLiManager.lunarMonth[month - 1])
                        .append(CnNongLiManager.lunarDate[day - 1]);
        }
        return dateStrB.toString();
    }

    @Override
    public void onClick(View v) {
        // Back button: with no changes it just closes. With changes it validates and saves, using
        // the same steps as the hardware back key in onKeyDown.
        if (v == backButton) {
            if (hasChanged) {
                String enteredTitle = titleEdit.getText().toString().trim();
                // Both title and checklist empty is treated as nothing to keep, so the screen
                // closes without a save or an error.
                if (TextUtils.isEmpty(enteredTitle) && todoData.todoBean.list.size() < 1) {
                    closeActivity();
                    return;
                }

                // A trimmed title longer than 100 characters, or an empty title with sub-items
                // present, shows an error on the field and keeps the screen open.
                if (!TextUtils.isEmpty(enteredTitle)) {
                    if (enteredTitle.length() > 100) {
                        titleEdit.setError(Html.fromHtml("<font color=\"#000000\">内容过长</font>"));
                        titleEdit.requestFocus();
                        return;
                    }
                } else {
                    titleEdit.setError(Html.fromHtml("<font color=\"#000000\">"
                            + getResources().getString(R.string.canNotNull) + "</font>"));
                    titleEdit.requestFocus();
                    return;
                }

                // Text still sitting in the new-item field is added as a sub-item first, so it is
                // saved with the rest.
                String itemText = newItemEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(itemText)) {
                    addTodoItem(itemText);
                }
                saveTodo();
            } else {
                closeActivity();
            }
        } else if (v == saveButton) {
            // The save button always saves, even with no changes. It checks the trimmed title for
            // emptiness, as saveTodo stores the trimmed one.
            if (TextUtils.isEmpty(titleEdit.getText().toString().trim())) {
                titleEdit.setError(Html.fromHtml("<font color=\"#000000\">"
                        + getResources().getString(R.string.canNotNull) + "</font>"));
                titleEdit.requestFocus();
                return;
            } else if (titleEdit.getText().toString().length() > 100) {
                titleEdit.setError(Html.fromHtml("<font color=\"#000000\">内容过长</font>"));
                titleEdit.requestFocus();
                return;
            }

            // Pending new-item text is folded in before saving, the same as on the back path.
            String itemText = newItemEdit.getText().toString().trim();
            if (!TextUtils.isEmpty(itemText)) {
                addTodoItem(itemText);
            }
            saveTodo();
        } else if (v == doneCheckBox) {
            // Toggles the overall flag between 0 and 1 and gives every sub-item the same done
            // value.
            todoData.todoBean.isDone = (todoData.todoBean.isDone + 1) % 2;
            for (DataSubToDoBean sub : todoData.todoBean.list) {
                sub.done = todoData.todoBean.isDone;
            }
            // doneCount is set straight to doneTotal or 0 without recounting, matching the values
            // just given to the sub-items.
            todoData.doneCount = todoData.todoBean.isDone == 1 ? todoData.doneTotal : 0;

            doneCheckBox.setImageResource(todoData.todoBean.isDone == 1 ? R.drawable.check_box_sel
                    : R.drawable.check_box_bg);

            handler.sendEmptyMessage(2);
            handler.sendEmptyMessage(0);
            hasChanged = true;
        } else if (v == addDateText) {
            // The picker must not open while the keyboard is up. The keyboard is hidden, and
            // handler case 101 opens the date picker once the layout grows back.
            if (keyboardShown) {
                CommonUtils.hideSoftInput(titleEdit);
                pendingDatePick = true;
            } else {
                // Adding a date starts the staged values at the current date and time on the solar
                // calendar before the picker opens.
                Calendar calendar = Calendar.getInstance();
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH) + 1;
                day = calendar.get(Calendar.DAY_OF_MONTH);
                
                hour = calendar.get(Calendar.HOUR_OF_DAY);;
                minute = calendar.get(Calendar.MINUTE);;
                
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH) + 1;
                day = calendar.get(Calendar.DAY_OF_MONTH);
                
                hour = calendar.get(Calendar.HOUR_OF_DAY);;
                minute = calendar.get(Calendar.MINUTE);;
                isNormal = 1;

                handler.sendEmptyMessage(3);
            }
        } else if (v == selectDateText) {
            if (keyboardShown) {
                CommonUtils.hideSoftInput(titleEdit);
                pendingDatePick = true;
            } else {
                handler.sendEmptyMessage(3);
            }
        } else if (v == selectTimeText) {
            if (keyboardShown) {
                CommonUtils.hideSoftInput(titleEdit);
                pendingTimePick = true;
            } else {
                handler.sendEmptyMessage(4);
            }

        } else if (v == clearDateButton) {
            // Clearing sets isRing to 0, which hides the date row on the next header refresh, and
            // resets the staged values to now on the solar calendar.
            todoData.isRing = 0;
            Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH) + 1;
            day = calendar.get(Calendar.DAY_OF_MONTH);

            hour = calendar.get(Calendar.HOUR_OF_DAY);;
            minute = calendar.get(Calendar.MINUTE);;
            
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH) + 1;
            day = calendar.get(Calendar.DAY_OF_MONTH);

            hour = calendar.get(Calendar.HOUR_OF_DAY);;
            minute = calendar.get(Calendar.MINUTE);;
            isNormal = 1;
            
            handler.sendEmptyMessage(2);
            hasChanged = true;
        } else if (v == dateTabLayout) {
            handler.sendEmptyMessage(3);
        } else if (v == timeTabLayout) {
            handler.sendEmptyMessage(4);
        } else if (v == wheelSaveButton) {
            todoData.isRing = 2;
            todoData.syear = year;
            todoData.smonth = month;
            todoData.sdate = day;
            todoData.shour = hour;
            todoData.sminute = minute;
            todoData.nyear = year;
            todoData.nmonth = month;
            todoData.ndate = day;
            todoData.nhour = hour;
            todoData.nminute = minute;
            todoData.isNormal = isNormal;

            wheelLayout.setVisibility(View.GONE);
            handler.sendEmptyMessage(2);
            hasChanged = true;
        } else if (v == wheelBackButton) {
            wheelLayout.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_todo);

        // Date labels are read before any formatDateText call, which the refresh messages queued
        // later in onCreate depend on.
        yearLabel = getString(R.string.str_year);
        monthLabel = getString(R.string.str_month);
        dayLabel = getString(R.string.str_day);
        Intent intent = getIntent();
        // The defaults below apply to every open. Only a missing id also creates an empty
        // checklist and seeds the dates from the intent or today.
        todoId = intent.getIntExtra("id", -1);
        todoData.lineType = 4;
        todoData.sub_catid = 4001;
        todoData.isRing = 0;
        if (todoId == -1) {
            todoData.todoBean = new DataTodoBean();

            year = intent.getIntExtra("year", 0);
            month = intent.getIntExtra("month", 0);
            day = intent.getIntExtra("date", 0);
            Calendar calendar = Calendar.getInstance();
            // A "date" extra of 0 or absent means no day was given, so all three parts are taken
            // from today, for example 2 + 1 = 3 for a March date.
            if (day == 0) {
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH) + 1;
                day = calendar.get(Calendar.DAY_OF_MONTH);
            }
            hour = calendar.get(Calendar.HOUR_OF_DAY);;
            minute = calendar.get(Calendar.MINUTE);;
            todoData.syear = year;
            todoData.smonth = month;
            todoData.sdate = day;
            todoData.shour = hour;
            todoData.sminute = minute;
            todoData.nyear = year;
            todoData.nmonth = month;
            todoData.ndate = day;
            todoData.nhour = hour;
            todoData.nminute = minute;
            todoData.isNormal = 1;
        }

        // initViews must run before either loader, because the messages they queue update the
        // views it finds.
        initViews();

        // Guide preload data takes precedence. With it present, no database row is loaded even if
        // an id was passed.
        if (hasPreloadData && guidePreloadData != null) {
            applyIntentData();
        } else {
            loadTodo(todoId);
        }

        if (todoId == -1) {
            CommonUtils.showSoftInput(titleEdit);
        }
        applyTheme(rootLayout);
    }

    private class TodoItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return todoData.todoBean.list.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reads the item before inflating or recycling, so a position past the list end fails
            // here.
            DataSubToDoBean item = todoData.todoBean.list.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(TodoEditActivity.this).inflate(R.layout.adapter_todoedit_list, null);
                holder = new ViewHolder();
                holder.checkIcon = (ImageView)convertView.findViewById(R.id.iv_selected);
                holder.checkIcon.setOnClickListener(onCheckClickListener);
                holder.deleteIcon = (ImageView)convertView.findViewById(R.id.iv_delete);
                holder.deleteIcon.setOnClickListener(onDeleteClickListener);
                holder.titleText = (TextView)convertView.findViewById(R.id.tv_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Rows are recycled, so the row's current position is written to the shared listeners'
            // tags on every bind and read back on click.
            holder.checkIcon.setTag(position);
            holder.deleteIcon.setTag(position);

            if (item.done == 1) {
                holder.checkIcon.setImageResource(R.drawable.check_box_sel);
                holder.titleText.setTextColor(getResources().getColor(R.color.grey));
                SpannableString ss = new SpannableString(item.text);
                ss.setSpan(new StrikethroughSpan(), 0, item.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.titleText.setText(ss);
            } else {
                holder.checkIcon.setImageResource(R.drawable.check_box_bg);
                holder.titleText.setTextColor(getResources().getColor(R.color.black));
                holder.titleText.setText(item.text);
            }

            return convertView;
        }

        private OnClickListener onCheckClickListener = new OnClickListener() {
            public void onClick(View v) {
                int position = (Integer)v.getTag();
                DataSubToDoBean item = todoData.todoBean.list.get(position);
                // Flips the tapped item between done and not done, then derives the overall flag
                // the same way as the dialog's onDoneChanged.
                item.done = item.done == 0 ? 1 : 0;
                if (item.done == 0) {
                    todoData.todoBean.isDone = 0;
                } else {
                    todoData.countDoneSubTodos();
                    todoData.todoBean.isDone = todoData.doneCount == todoData.doneTotal ? 1 : 0;
                }
                handler.sendEmptyMessage(2);
                handler.sendEmptyMessage(0);

                hasChanged = true;
            }
        };

        private OnClickListener onDeleteClickListener = new OnClickListener() {
            public void onClick(View v) {
                int position = (Integer)v.getTag();
                // position is an int, so this removes by index, unlike the dialog's onDelete,
                // which removes the item object itself.
                todoData.todoBean.list.remove(position);
                todoData.countDoneSubTodos();
                // Same overall-done rule as the dialog delete: an empty list never counts as done.
                todoData.todoBean.isDone = todoData.doneTotal > 0 && todoData.doneCount == todoData.doneTotal ? 1 : 0;

                handler.sendEmptyMessage(2);
                handler.sendEmptyMessage(0);

                hasChanged = true;
            }
        };
    }

    /**
     * Caches one row's views in its tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView checkIcon;
        ImageView deleteIcon;
        TextView titleText;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first closes an open wheel without committing it. Only when the wheel is
        // hidden does it follow the back button's close, validate and save logic.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (wheelLayout.getVisibility() == View.VISIBLE) {
                wheelLayout.setVisibility(View.GONE);
                return true;
            }
            if (hasChanged) {
                String enteredTitle = titleEdit.getText().toString().trim();
                if (TextUtils.isEmpty(enteredTitle) && todoData.todoBean.list.size() < 1) {
                    closeActivity();
                    return true;
                }

                if (!TextUtils.isEmpty(enteredTitle)) {
                    if (enteredTitle.length() > 100) {
                        titleEdit.setError(Html.fromHtml("<font color=\"#000000\">内容过长</font>"));
                        titleEdit.requestFocus();
                        return true;
                    }
                } else {
                    titleEdit.setError(Html.fromHtml("<font color=\"#000000\">"
                            + getResources().getString(R.string.canNotNull) + "</font>"));
                    titleEdit.requestFocus();
                    return true;
                }

                // As with the buttons, unsent new-item text becomes a sub-item before saving.
                String itemText = newItemEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(itemText)) {
                    addTodoItem(itemText);
                }
                saveTodo();
            } else {
                closeActivity();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
