/*
 * Loads pages of calendar events from the database on one background thread and posts each page to
 * a handler as a list with month header rows inserted. Callers call start, then enqueue
 * QueryParams per page; the thread takes tasks from a blocking queue in order, and stop queues a
 * StopTask that ends the loop once earlier tasks have run. Each load reads cursor rows into beans,
 * sorts them newest first, inserts a header row whenever the year or month changes, sets
 * bottom-line flags, and sends message what 4 with the list, the page in arg1 and an
 * "isHasNextPage" flag. lastYear and lastMonth persist across pages, so a month that continues
 * onto the next page gets no second header until resetMonth clears them.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.EventReminderUtil;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;


import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.LinkedBlockingQueue;

public class NoteLoader {
    /**
     * Unbounded queue shared with the loader thread; enqueue and requestStop add to it, and only
     * the loader thread takes from it.
     */
    private LinkedBlockingQueue<Task> taskQueue;
    private LoaderThread loader;
    private Context context;
    private Handler handler;
    /**
     * Year and month of the last header emitted; they survive between loads so headers are not
     * repeated across pages.
     */
    private int lastYear;
    private int lastMonth;
    private boolean hasNextPage = false;

    /**
     * startRow and page are passed to the database query, and page is also echoed back in the
     * reply's arg1.
     */
    public static class QueryParams{
        public int page;
        public int startRow;
        public String keyword;
        public boolean refresh;
    }

    private interface Task {
        void execute(NoteLoader loader);
    }

    /**
     * Runs loadNotes on the loader thread with the outer loader's context.
     */
    private class NoteLoadTask implements Task {
        private QueryParams request;

        public NoteLoadTask(QueryParams request) {
            this.request = request;
        }

        @Override
        public void execute(NoteLoader loader) {
            loadNotes(context, request);
        }
    }

    /**
     * The thread is not started here; start must be called before queued tasks run.
     */
    public NoteLoader(Context context, Handler handler) {
        this.context = context;
        this.taskQueue = new LinkedBlockingQueue<Task>();
        this.handler = handler;
    }

    /**
     * Columns are read by fixed index from the queryEventsByCategory cursor, except update_time,
     * which is looked up by name.
     */
    private void loadNotes(Context context, final QueryParams request){
        Cursor cursor;
        ArrayList<EcalendarTableDataBean> rows = new ArrayList<>();

        cursor = CalendarDbManager.getInstance(context).queryEventsByCategory(request.startRow, request.page);

        if (cursor != null) {
            int itemCount = cursor.getCount();
            if (cursor.moveToFirst()){
                do {
                    int line_type = cursor.getInt(5);
                    int category_id = cursor.getInt(8);
                    int sub_catId = cursor.getInt(28);

                    // The bean's concrete type is chosen by EventReminderUtil from the line type
                    // and sub-category.
                    EcalendarTableDataBean dataBean = EventReminderUtil.newBeanForType(line_type, sub_catId);
                    dataBean.id = cursor.getInt(0);
                    dataBean.sid = cursor.getString(1);
                    dataBean.flag = cursor.getInt(2);
                    dataBean.isSyn = cursor.getInt(3);

                    dataBean.lineType = line_type;
                    dataBean.title = cursor.getString(6);
                    dataBean.sourceTitle = cursor.getString(6);
                    dataBean.note = cursor.getString(7);
                    dataBean.catId = category_id;
                    dataBean.sub_catid = sub_catId;
                    // A null or whitespace-only title is replaced by the category name, while
                    // sourceTitle keeps the raw value.
                    dataBean.title = (dataBean.title == null || TextUtils.isEmpty(dataBean.title.trim())) ? CommonUtils.getCategoryName(context, dataBean.sub_catid) : dataBean.title;
                    dataBean.isRing = cursor.getInt(9);
                    dataBean.isNormal = cursor.getInt(11);
                    dataBean.syear = cursor.getInt(12);
                    dataBean.smonth = cursor.getInt(13);
                    dataBean.sdate = cursor.getInt(14);
                    dataBean.shour = cursor.getInt(15);
                    dataBean.sminute = cursor.getInt(16);
                    dataBean.advance = cursor.getLong(22);
                    dataBean.cycle = cursor.getInt(23);
                    dataBean.cycleWeek = cursor.getInt(24);
                    dataBean.data = cursor.getString(25);
                    dataBean.otherData = cursor.getString(26);
                    dataBean.time = cursor.getLong(27);
                    dataBean.update_time = cursor.getLong(cursor.getColumnIndex("update_time"));
                    dataBean.convert2DataBean(dataBean.data);

                    // Line types 8 and 1 are cast to NoteTableDataBean, so newBeanForType must
                    // return that type for them.
                    if (dataBean.lineType == 8 || dataBean.lineType == 1) {
                        ((NoteTableDataBean)dataBean).normalizeText();
                    }

                    // Built as month and date each passed through formatTwoDigits, a dash between
                    // them, two spaces, then the formatted hour and minute.
                    dataBean.createDateStr = CommonUtils.formatTwoDigits(dataBean.smonth) + "-" + CommonUtils.formatTwoDigits(dataBean.sdate) + "  " + CommonUtils.formatTime(dataBean.shour, dataBean.sminute);

                    // 6 marks an event row; month headers use 3.
                    dataBean.needShowViewType = 6;

                    rows.add(dataBean);
                } while (cursor.moveToNext());
            }

            // A page of at least 20 rows is taken to mean more may follow, so a total of exactly
            // 20 rows still reports a next page.
            hasNextPage = itemCount >= 20 ? true : false;
            cursor.close();
        }else{
            // 查询出错
            hasNextPage = false;
        }

        // Sorting must come before header insertion so that rows of one month sit together and
        // each month gets one header.
        Collections.sort(rows, new DateComparator());
        int dataSize = rows.size();
        // Inserting a header at i pushes the row to i+1, so i is bumped and the loop's increment
        // moves past it. Example with lastMonth 0: [A Mar, B Mar, C Feb] becomes [H Mar, A, B, H
        // Feb, C] and dataSize grows from 3 to 5.
        for (int i = 0; i < dataSize; i++) {
            EcalendarTableDataBean dataBean = createMonthHeader(rows.get(i));
            if(dataBean != null) {
                rows.add(i, dataBean);
                // i向后移
                i += 1;
                // 增加一个插入对象，长度加一
                dataSize += 1;
            }
        }

        // The last row has no bottom line, and every row directly above a header has none either,
        // so lines separate rows only within a month.
        int totalSize = rows.size();
        if (totalSize != 0) {
            rows.get(totalSize - 1).isNeedShowBottomLine = false;
        }
        for (int i = totalSize - 1; i > 0; i--) {
            if (rows.get(i).needShowViewType == 3) {
                rows.get(i - 1).isNeedShowBottomLine = false;
            } else {
                rows.get(i - 1).isNeedShowBottomLine = true;
            }
        }

        // The list is handed to the handler, so it is read on the handler's thread.
        Message backMessage = handler.obtainMessage();
        backMessage.what = 4;
        backMessage.obj = rows;
        backMessage.arg1 = request.page;
        Bundle data = new Bundle();
        data.putBoolean("isHasNextPage", hasNextPage);
        backMessage.setData(data);
        handler.sendMessage(backMessage);
    }

    /**
     * Updates lastYear and lastMonth as it goes; the header copies the row's year, month and date.
     * With both at 0, the first row gets a header.
     */
    private EcalendarTableDataBean createMonthHeader(EcalendarTableDataBean dataBean) {
        if (lastYear != dataBean.syear
                || lastMonth != dataBean.smonth) {
            lastYear = dataBean.syear;
            lastMonth = dataBean.smonth;
            EcalendarTableDataBean monthHeadDataBean = new EcalendarTableDataBean();
            monthHeadDataBean.cnb_normalYear = dataBean.syear;
            monthHeadDataBean.cnb_normalMonth = dataBean.smonth;
            monthHeadDataBean.cnb_normalDate = dataBean.sdate;
            monthHeadDataBean.needShowViewType = 3;
            monthHeadDataBean.viewBgState = 0;
            return monthHeadDataBean;
        }else{
            return null;
        }
    }

    // 日期排序
    private class DateComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareDate((EcalendarTableDataBean) lhs, (EcalendarTableDataBean) rhs);
        }

        public int compareDate(EcalendarTableDataBean lhs, EcalendarTableDataBean rhs) {
            if (lhs.syear > rhs.syear) {
                return -1;
            } else if (lhs.syear < rhs.syear) {
                return 1;
            } else {
                if (lhs.smonth > rhs.smonth) {
                    return -1;
                } else if (lhs.smonth < rhs.smonth) {
                    return 1;
                } else {
                    if (lhs.sdate > rhs.sdate) {
                        return -1;
                    } else if (lhs.sdate < rhs.sdate) {
                        return 1;
                    } else {
                        if (lhs.shour > rhs.shour) {
                            return -1;
                        } else if (lhs.shour < rhs.shour) {
                            return 1;
                        } else {
                            if (lhs.sminute > rhs.sminute) {
                                return -1;
                            } else if (lhs.sminute < rhs.sminute) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Static class that holds its owner explicitly and runs at background priority.
     */
    private static class LoaderThread extends Thread {
        LinkedBlockingQueue<Task> queue;
        NoteLoader owner;


        public LoaderThread(LinkedBlockingQueue<Task> queue, NoteLoader owner) {
            this.queue = queue;
            this.owner = owner;
        }
        public void requestStop() {
            try {
                CommonUtils.log("往队列塞消息····结束线程消息··········");
                // The StopTask waits behind any queued loads, so those run before the thread ends.
                queue.put(new StopTask());
            } catch (InterruptedException | NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            //循环计算线程。执行任务
            CommonUtils.log("DataLoader working...");
            // take blocks while the queue is empty; an interrupt is caught and the loop continues,
            // so only a StopTask ends the thread.
            while (true) {
                try {
                    Task task = queue.take();
                    if(task instanceof NoteLoadTask){
                        CommonUtils.log("取消息，LoadUGC");
                    }
                    // The StopTask is checked before execute, so its empty execute is never
                    // called.
                    if (task instanceof StopTask) {
                        CommonUtils.log("DataLoader stop working");
                        break;
                    }
                    task.execute(owner);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static class StopTask implements Task {
        @Override
        public void execute(NoteLoader loader) {

        }
    }


    /**
     * Each call creates another thread on the same queue.
     */
    public void start() {
        loader = new LoaderThread(taskQueue, this);
        loader.start();
    }

    /**
     * put on the unbounded queue does not block; the task runs on the loader thread once it is
     * started.
     */
    public void enqueue(QueryParams params) {
        NoteLoadTask task = new NoteLoadTask(params);
        try {
            taskQueue.put(task);
        } catch (InterruptedException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if start was never called.
     */
    public void stop() {
        if (loader != null)
            loader.requestStop();
    }

    /**
     * Clearing these makes the next load give its first row a month header again.
     */
    public void resetMonth() {
        lastYear = 0;
        lastMonth = 0;
    }
}
