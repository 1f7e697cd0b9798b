/*
 * Reads one page of calendar events for a category and turns each cursor row into an
 * EcalendarTableDataBean. A single process-wide instance holds the application context and some
 * paging state. loadRecords queries CalendarDbManager, picks the bean subclass for each row
 * through EventReminderUtil, fills its fields by column position, and adjusts ring and text
 * fields. It returns one shared list that is cleared on every call. loadRecords sets the loading
 * flag, and only setLoading clears it, so callers must reset it themselves.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.EventReminderUtil;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class RecordLoader {
    /**
     * Created on the first getInstance call; later calls return the same loader whatever context
     * they pass.
     */
    private static RecordLoader instance;
    private Context context;
    private ArrayList<EcalendarTableDataBean> records = new ArrayList<>();
    /**
     * Emptied, together with firstIndex and lastIndex, whenever page 1 is requested.
     */
    private ArrayList<EcalendarTableDataBean> cachedRecords = new ArrayList<>();
    private CnNongLiManager lunarManager;
    private int firstIndex, lastIndex;
    private int currentPage = 1;
    private boolean hasMore = false;
    private boolean loading = false;

    public static RecordLoader getInstance(Context context) {
        if (instance == null)
            instance = new RecordLoader(context.getApplicationContext());
        return instance;
    }

    private RecordLoader(Context context) {
        lunarManager = new CnNongLiManager();
        this.context = context;
    }

    /**
     * Returns the shared records field rather than a new list, so the caller's reference is
     * cleared and refilled by the next call. The list holds only the requested page. Page 1 also
     * resets the cached list and both indexes.
     */
    public ArrayList<EcalendarTableDataBean> loadRecords(int category, final int page) {

        loading = true;
        records.clear();
        currentPage = page;
        if (page == 1) {
            records.clear();
            cachedRecords.clear();
            firstIndex = 0;
            lastIndex = 0;
        }
        // Every column below is read by position, so the mapping depends on the exact column order
        // of this query.
        Cursor cursor = CalendarDbManager.getInstance(context).queryEventsByCatPage(category, page);
        boolean weatherEnable = CalendarSettings.getInstance(context).isWeatherNotify();

        final SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
        if (cursor != null) {
            try {
            int total = cursor.getCount();
            if (cursor.moveToFirst()) {
                do {
                    // lineType and subCatId are read first because newBeanForType chooses the bean
                    // subclass from them. The NoteTableDataBean cast further down relies on that
                    // choice for lineType 8 and 1.
                    final int lineType = cursor.getInt(5);
                    final int catId = cursor.getInt(8);
                    final int subCatId = cursor.getInt(28);

                    final EcalendarTableDataBean record = EventReminderUtil.
                            newBeanForType(lineType, subCatId);
                    record.id = cursor.getInt(0);
                    record.sid = cursor.getString(1);
                    record.flag = cursor.getInt(2);
                    record.isSyn = cursor.getInt(3);
                    record.lineType = lineType;

                    record.title = cursor.getString(6);
                    record.sourceTitle = cursor.getString(6);
                    record.note = cursor.getString(7);

                    record.catId = catId;
                    record.sub_catid = subCatId;
                    // A null, empty or whitespace-only title is replaced by the category name for
                    // sub_catid. sourceTitle keeps the raw column value.
                    record.title = (record.title == null || TextUtils.isEmpty(record.title.trim())) ? CommonUtils
                            .getCategoryName(context, record.sub_catid) : record.title;
                    record.isRing = cursor.getInt(9);
                    record.isNormal = cursor.getInt(11);
                    record.syear = cursor.getInt(12);
                    record.smonth = cursor.getInt(13);
                    record.sdate = cursor.getInt(14);
                    record.shour = cursor.getInt(15);
                    record.sminute = cursor.getInt(16);
                    record.cycle = cursor.getInt(23);
                    record.cycleWeek = cursor.getInt(24);
                    record.data = cursor.getString(25);
                    record.otherData = cursor.getString(26);
                    record.time = cursor.getLong(27);

                    // Runs after data has been assigned, since it parses that string.
                    record.convert2DataBean(record.data);
                    record.dataFromWhere = 0;
                    // isRing is cleared when weather notify is off, before refreshNextDate runs.
                    // Records with lineType 1 are cleared after refreshNextDate, whatever the
                    // setting.
                    if (!weatherEnable) {
                        record.isRing = 0;
                    }
                    record.needShowViewType = 5;
                    EventReminderUtil.refreshNextDate(record);
                    if (record.lineType == 1) {
                        record.isRing = 0;
                    }

                    if (record.lineType == 8 ||
                            record.lineType == 1) {
                        ((NoteTableDataBean) record).normalizeText();
                    }

                    // Formatted with the "MM-dd HH:mm" pattern built above; one formatter is
                    // shared by every row of the page.
                    record.createDateStr = CommonUtils.formatTime(record.update_time, formatter);
                    records.add(record);
                } while (cursor.moveToNext());
            }
            // A page counts as full at 20 rows. For example, 20 rows gives hasMore true and 19
            // gives false. When the final page has exactly 20 rows, the next request comes back
            // empty.
            if (total < 20) {
                hasMore = false;
            } else {
                hasMore = true;
            }
            } finally {
            // The cursor is closed even if mapping a row throws.
            cursor.close();
            }
        } else {
            // With no cursor, the caller gets the list that was just cleared, which is empty, and
            // no further pages are reported.
            hasMore = false;
        }
        return records;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public boolean isLoading() {
        return loading;
    }
}
