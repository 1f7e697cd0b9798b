/*
 * Stores a calendar app's events, notebook groups, ad events, messages, weather cache, delayed
 * shares, search history, backups, splash times and a tool list in one SQLite database, and
 * exposes queries that return open Cursors and writes that return row counts or ids. getInstance
 * builds the nested DatabaseHelper, whose onCreate and onUpgrade define and migrate the schema,
 * and opens one writable handle held in static fields that most methods share. Many event writes
 * call notifyDataChanged, which pushes "changed" to Observable subscribers. Sync code passes
 * server records to applySyncEvent and applySyncCategory, which upsert by sid and cancel reminders
 * through the receivers. Callers must close returned Cursors; close() releases the handle and
 * clears the singleton so the next getInstance reopens it.
 */
package cn.ralvitor.ecalendar.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.AdDex24Bean;
import cn.ralvitor.ecalendar.bean.EcalendarNoteBookGroupBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.bean.SynCategoryBean;
import cn.ralvitor.ecalendar.bean.SynTongBuBean;
import cn.ralvitor.ecalendar.bean.UploadNoteBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.service.AlarmsReceiver;
import cn.ralvitor.ecalendar.service.NoticesReceiver;
import cn.ralvitor.ecalendar.service.SnoozeNotifier;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

/**
 * Extends java.util.Observable so other code can register observers; notifyDataChanged is the only
 * place here that marks it changed and notifies.
 */
public class CalendarDbManager extends Observable {

    /**
     * Column projections for ecalendarTableData. Callers read cursors built from these arrays by
     * position as well as by name, so reordering an array shifts the indexes they depend on.
     */
    public static class TableDataColumns {
        /**
         * Lighter projection without sync flags, ring, advance or time, returned by
         * queryEventsByCategoryType.
         */
        public static String[] summaryColumns = {"id", "sid", "title", "note", "catId", "isRing", "isNormal", "syear", "smonth",
                "sdate", "shour", "sminute", "nyear", "nmonth", "ndate", "nhour", "nminute", "cycle", "cycleweek",
                "data", "otherData", "sub_catid", "format_versioncode", "update_time"};
        /**
         * Lists every ecalendarTableData column in schema order, so index 0 is id and index 8 is
         * catId; most event queries return this projection.
         */
        public static String[] dataColumns = {"id", "sid", "flag", "isSyn", "tx", "lineType", "title", "note", "catId", "isRing",
                "ring", "isNormal", "syear", "smonth", "sdate", "shour", "sminute", "nyear", "nmonth", "ndate", "nhour",
                "nminute", "advance", "cycle", "cycleweek", "data", "otherData", "time", "sub_catid",
                "format_versioncode", "update_time"};
        /**
         * Only the fields recalcEventTimes needs to rebuild a timestamp from the stored date.
         */
        public static String[] shortColumns = {"id", "isNormal", "syear", "smonth", "sdate", "shour", "sminute"};
    }

    public static class NoteBookGroupColumns {
        /**
         * Index 0 is id, which getNoteBookGroupIdBySid reads with getInt(0).
         */
        public static String[] columns = {"id", "sid", "flag", "isSyn", "labelName", "image", "time", "type", "peoples",
                "is_show", "is_notice"};
    }

    public static class AdTableColumns {
        /**
         * Projection of ecalendarTableDataAd; scheduleTodayReminders relies on index 0 being id
         * and index 8 being catId.
         */
        public static String[] columns = {"id", "sid", "flag", "isSyn", "tx", "lineType", "title", "note", "catId", "isRing",
                "ring", "isNormal", "syear", "smonth", "sdate", "shour", "sminute", "nyear", "nmonth", "ndate", "nhour",
                "nminute", "advance", "cycle", "cycleweek", "data", "otherData", "time", "ad_id", "startTime",
                "stopTime", "adVersion", "sub_catid"};
    }

    public static class UploadImageColumns {
        public static String[] columns = {"id", "imagepath", "flag", "neturl", "size", "media_id"};
    }

    public static class MessageColumns {
        public static final String[] columns = {"id", "uuid", "isread", "msg_type", "push_type", "data", "time"};
    }

    public static class BackupColumns {
        public static final String[] columns = {"id", "uid", "is_group", "data", "time"};
    }

    static class DelayedShareColumns {
        public static final String[] columns = {"id", "content", "date", "imgpath", "sendCat"};
    }

    static class SearchHistoryColumns {
        public static final String[] columns = {"id", "content", "date", "count"};
    }

    static class WeatherCacheColumns {
        public static final String[] columns = {"id", "IdKey", "cityName", "content", "date", "location"};
    }

    public static class SplashTimeColumns {
        /**
         * Index 2 is timestamp, the column getSplashTimes and getLatestSplashTime read with
         * getLong(2).
         */
        public static final String[] columns = {"id", "splash_id", "timestamp"};
    }

    /**
     * The singleton, its helper and the open handle are static, so every caller of getInstance
     * shares one connection until close() is called.
     */
    private static CalendarDbManager instance;
    private static DatabaseHelper helper;
    private static SQLiteDatabase database;
    private Context context;

    private Semaphore lock = new Semaphore(1, true);

    /**
     * Private so instances come only from getInstance; each construction replaces the static
     * helper.
     */
    private CalendarDbManager(Context context) {
        this.context = context;
        helper = new DatabaseHelper(this.context);
    }

    // 减少重复获取数据库对象
    public static CalendarDbManager getInstance(Context context) throws SQLException {
        // Builds the singleton on first use and opens the writable database, which also runs
        // DatabaseHelper.onCreate or onUpgrade when the database is new or older than version 44.
        // A later call reopens the handle only if database is null. getWritableDatabase can throw
        // SQLException, which is passed on to the caller.
        if (instance != null) {
            if (database == null) {
                database = helper.getWritableDatabase();
            }
        } else {
            // The singleton keeps the application context rather than the caller's, so an Activity
            // passed here is not retained.
            instance = new CalendarDbManager(context.getApplicationContext());
            database = helper.getWritableDatabase();
        }
        return instance;
    }

    /**
     * SQLiteOpenHelper for eCalendar.db at schema version 44; the framework calls onCreate for a
     * new database and onUpgrade when the stored version is lower.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "eCalendar.db", null, 44);
        }

        /**
         * Creates every table and both triggers with IF NOT EXISTS, so onUpgrade can call it again
         * to add whatever an existing database lacks without touching tables that are already
         * there.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // location is 1 for the located city's row, written by saveLocationWeatherCache, and 0
            // otherwise; queryWeatherKeys and queryWeatherCacheAll sort on it.
            String createWeatherCache = "create table if not exists EcalendarWeatherCache(id integer primary key autoincrement, IdKey text not null , cityName text, content text not null,date long not null ,location integer default 0 );";
            db.execSQL(createWeatherCache);
            // 日历数据表

            String sCreateTableData = "create table if not exists ecalendarTableData (id integer primary key autoincrement, sid text, flag integer, isSyn integer, tx long,lineType integer,title text,note text,catId integer,isRing integer,ring text,isNormal integer,syear integer,smonth integer,sdate integer,shour integer,sminute integer,nyear integer,nmonth integer,ndate integer,nhour integer,nminute integer,advance long,cycle integer,cycleweek integer,data text,otherData text,time long,sub_catid integer,format_versioncode integer default 38,update_time long);";
            // format_versioncode falls back to 38 when an insert omits it, and none of the insert
            // paths in this class write it.
            db.execSQL(sCreateTableData);

            //笔记本
            String sCreateEcalendarNoteBookGroup = "create table if not exists ecalendarNoteBookGroup (id integer primary key autoincrement, sid text, flag integer, isSyn integer, labelName text, image text, time long, type integer default 0, peoples text, is_show integer default 1, is_notice integer default 1);";
            // type, peoples, is_show and is_notice are the same columns onUpgrade adds to
            // databases older than version 30.
            db.execSQL(sCreateEcalendarNoteBookGroup);
            // Upload Image表
            String sCreateUploadImage = "create table if not exists UploadImage (id integer primary key autoincrement, imagepath text,flag integer, neturl text,size text,media_id text);";
            db.execSQL(sCreateUploadImage);

            String sCreateDelayedShare = "create table if not exists delayedShare (id integer primary key autoincrement, content text not null, date long not null,imgpath text not null,sendCat text not null );";

            // 创建延時分享的表
            db.execSQL(sCreateDelayedShare);

            String sCreateSearchHistory = "create table if not exists searchHistory (id integer primary key autoincrement, content text not null, date long not null,count text not null );";

            db.execSQL(sCreateSearchHistory);

            // 创建Backup的表
            String sCreateBackupData = "CREATE TABLE IF NOT EXISTS ecalendarBackupDataTable (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT,is_group INTEGER,data TEXT, time LONG);";
            db.execSQL(sCreateBackupData);

            String sCreateMoreTools = "create table if not exists moreTools (id integer primary key autoincrement, ad_id integer not null, content text not null, date long not null, isLocal integer not null, sequence integer not null, flag integer not null, change integer not null, show integer not null );";

            // Backs insertMoreTool and insertDefaultAds; every column except id is NOT NULL, so an
            // insert missing any of them fails.
            db.execSQL(sCreateMoreTools);

            //消息表
            String sCreateMessage = "create table if not exists Messages (id integer primary key autoincrement, uuid text not null, isread integer not null, msg_type integer not null, push_type integer default 1, data text, time long not null );";
            // push_type defaults to 1; queryPushMessages selects rows with msg_type 2 and
            // push_type 1.
            db.execSQL(sCreateMessage);

            // id has no AUTOINCREMENT because insertAdEvent always supplies it as the ad id plus
            // 10000.
            String sCreateTableDataAd = "create table if not exists ecalendarTableDataAd (id integer primary key,sid text, flag integer, isSyn integer, tx long,lineType integer,title text,note text,catId integer,isRing integer,ring text,isNormal integer,syear integer,smonth integer,sdate integer,shour integer,sminute integer,nyear integer,nmonth integer,ndate integer,nhour integer,nminute integer,advance long,cycle integer,cycleweek integer,data text,otherData text,time long,ad_id long,startTime long,stopTime long,adVersion integer,sub_catid integer);";
            db.execSQL(sCreateTableDataAd);

            //preloadData触发器
            String preLoadDataTrigger1 = "CREATE TRIGGER IF NOT EXISTS preloaddata_insert AFTER INSERT ON ecalendarTableData FOR EACH ROW BEGIN UPDATE ecalendarTableData SET isSyn=1,flag=5 WHERE otherData LIKE 'preLoadData_%'; END";
            // preloaddata_insert fires after every insert into ecalendarTableData and sets isSyn 1
            // and flag 5 on every row whose otherData matches 'preLoadData_%', not only the new
            // row. preloaddata_update fires when isSyn on such a row is updated to anything but 1,
            // puts isSyn back to 1 and flag to 5, and restores the old otherData. Its own write
            // sets isSyn to 1, so NEW.isSyn != 1 is false for that write. Together they keep
            // preloaded rows out of the isSyn=0 sync queries.
            String preLoadDataTrigger2 = "CREATE TRIGGER IF NOT EXISTS preloaddata_update AFTER UPDATE OF isSyn ON ecalendarTableData FOR EACH ROW BEGIN UPDATE ecalendarTableData SET isSyn=1,flag=5,otherData=OLD.otherData WHERE id = OLD.id AND NEW.isSyn != 1 AND OLD.otherData LIKE 'preLoadData_%'; END";
            db.execSQL(preLoadDataTrigger1);
            db.execSQL(preLoadDataTrigger2);

            // splash_id groups the timestamps; getSplashTimes reads them oldest first and
            // getLatestSplashTime takes the newest.
            String sCreateSplashTimeList = "create table if not exists SplashTimeList ( id integer primary key autoincrement, splash_id integer not null, timestamp long not null)";
            db.execSQL(sCreateSplashTimeList);
        }

        /**
         * An empty override replaces the framework default, which throws on downgrade, so a
         * database with a higher version opens with its schema unchanged.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        /**
         * Upgrades in steps keyed on oldVersion: each block tries ALTER TABLE ADD COLUMN and, when
         * SQLite rejects it, falls back to CREATE TABLE IF NOT EXISTS with the full current
         * schema. onCreate then adds any table or trigger still absent, and data migrations run
         * last so they see the new columns. Example: from 29 all three column blocks run, then
         * onCreate, then migrateDataFormat; from 30 only the blocks for 32 and 33 run and
         * recalcEventTimes starts on a new thread; from 40 only onCreate runs.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 30) {
                // NoteBookGroup表
                try {
                    // SQLite throws on ALTER when the table is absent or the column already
                    // exists; the catch then runs CREATE TABLE IF NOT EXISTS, which only acts when
                    // the table is absent.
                    db.execSQL("ALTER TABLE ecalendarNoteBookGroup ADD COLUMN type INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE ecalendarNoteBookGroup ADD COLUMN peoples TEXT;");
                    db.execSQL("ALTER TABLE ecalendarNoteBookGroup ADD COLUMN is_show INTEGER DEFAULT 1;");
                    db.execSQL("ALTER TABLE ecalendarNoteBookGroup ADD COLUMN is_notice INTEGER DEFAULT 1;");
                } catch (SQLException e) {
                    e.printStackTrace();
                    String sCreateEcalendarNoteBookGroup = "create table if not exists ecalendarNoteBookGroup (id integer primary key autoincrement, sid text, flag integer, isSyn integer, labelName text, image text, time long, type integer default 0, peoples text, is_show integer default 1, is_notice integer default 1);";
                    db.execSQL(sCreateEcalendarNoteBookGroup);
                }

                // eventData表
                try {
                    // Existing rows get sub_catid -1, which migrateDataFormat then overwrites for
                    // rows with lineType 0 or above 1 under the same version condition.
                    db.execSQL("ALTER TABLE ecalendarTableData ADD COLUMN sub_catid INTEGER DEFAULT -1;");
                    db.execSQL("ALTER TABLE ecalendarTableData ADD COLUMN format_versioncode INTEGER DEFAULT 38;");
                    db.execSQL("ALTER TABLE ecalendarTableData ADD COLUMN update_time LONG;");
                } catch (SQLException e) {
                    e.printStackTrace();
                    String sCreateTableData = "create table if not exists ecalendarTableData (id integer primary key autoincrement, sid text, flag integer, isSyn integer, tx long,lineType integer,title text,note text,catId integer,isRing integer,ring text,isNormal integer,syear integer,smonth integer,sdate integer,shour integer,sminute integer,nyear integer,nmonth integer,ndate integer,nhour integer,nminute integer,advance long,cycle integer,cycleweek integer,data text,otherData text,time long,sub_catid integer,format_versioncode integer default 38,update_time long);";
                    db.execSQL(sCreateTableData);
                }
            }

            if (oldVersion < 32) {
                try {
                    // Existing ad rows get sub_catid -1.
                    db.execSQL("ALTER TABLE ecalendarTableDataAd ADD COLUMN sub_catid INTEGER DEFAULT -1;");
                } catch (SQLException e) {
                    String sCreateTableDataAd = "create table if not exists ecalendarTableDataAd (id integer primary key,sid text, flag integer, isSyn integer, tx long,lineType integer,title text,note text,catId integer,isRing integer,ring text,isNormal integer,syear integer,smonth integer,sdate integer,shour integer,sminute integer,nyear integer,nmonth integer,ndate integer,nhour integer,nminute integer,advance long,cycle integer,cycleweek integer,data text,otherData text,time long,ad_id long,startTime long,stopTime long,adVersion integer,sub_catid integer);";
                    db.execSQL(sCreateTableDataAd);
                    e.printStackTrace();
                }
            }

            if (oldVersion < 33) {
                try {
                    // Existing weather rows get location 0, so none counts as the located city
                    // until saveLocationWeatherCache writes one.
                    db.execSQL("ALTER TABLE EcalendarWeatherCache ADD COLUMN location INTEGER DEFAULT 0;");
                } catch (SQLException e) {
                    String sCreateWeatherCache = "create table if not exists EcalendarWeatherCache(id integer primary key autoincrement, IdKey text not null , cityName text, content text not null,date long not null ,location integer default 0 );";
                    db.execSQL(sCreateWeatherCache);
                    e.printStackTrace();
                }
            }

            // Runs after the ALTER blocks so any table or trigger missing from the old database
            // exists before the data migrations below touch it.
            onCreate(db);
            // Only databases older than 30 need the catId to sub_catid move, and it runs
            // synchronously inside the upgrade.
            if (oldVersion < 30) {
                migrateDataFormat(db);
            }
            // Exactly version 30 gets the time recalculation; it runs on its own thread, so
            // onUpgrade returns without waiting for the event scan.
            if (oldVersion == 30) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        recalcEventTimes(db);
                    }
                }).start();
            }
        }
    }

    /**
     * Returns the shared handle; closing it affects every user of this class.
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * The three wrappers act on the shared handle and are meant to be called as begin,
     * setTransactionSuccessful, then end; ending without the success mark rolls back everything
     * since begin.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    /**
     * Observable.notifyObservers does nothing unless setChanged was called first, so both steps
     * are needed; observers receive the string "changed" as the argument.
     */
    public void notifyDataChanged() {
        instance.setChanged();
        instance.notifyObservers("changed");
    }

    /**
     * 按年月日重新计算旧版本数据的time字段
     */
    public void recalcEventTimes(SQLiteDatabase db) {
        // Rebuilds the time column of each event from its stored date. Reads ids and dates first,
        // skipping sub_catid 998 and 999 and preload rows, then writes all new values in one
        // transaction. Rows with a zero year, month or day keep their old time. Example: isNormal
        // 1 with syear Y, smonth 3, sdate 15, shour 9, sminute 30 becomes calendar.set(Y, 2, 15,
        // 9, 30, 0), since Calendar months start at 0.
        Cursor c = db.query("ecalendarTableData", TableDataColumns.shortColumns, "sub_catid!=? and sub_catid!=? AND otherData NOT LIKE 'preLoadData_%'",
                new String[]{"998", "999"}, null, null, null);
        // One Calendar is reused for every row; set() overwrites year through second each time.
        Calendar calendar = Calendar.getInstance();
        CnNongLiManager nlManager = new CnNongLiManager();
        ArrayList<ReminderTime> reminderTimeList = new ArrayList<ReminderTime>();
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    int id = c.getInt(c.getColumnIndex("id"));
                    int year = c.getInt(c.getColumnIndex("syear"));
                    int month = c.getInt(c.getColumnIndex("smonth"));
                    int day = c.getInt(c.getColumnIndex("sdate"));
                    if (year != 0 && month != 0 && day != 0) {
                        int hour = c.getInt(c.getColumnIndex("shour"));
                        int minute = c.getInt(c.getColumnIndex("sminute"));
                        int monthIndex;
                        // isNormal 1 means the s-fields already hold a Gregorian date; any other
                        // value treats the s-fields as a lunar date and converts it first.
                        if (c.getInt(c.getColumnIndex("isNormal")) == 1) {
                            monthIndex = month - 1;
                        } else {
                            // 农历日期先转换为公历
                            long[] gongli = nlManager.nongliToGongli(year, month, day, false);
                            // The converted array is read as year, 1-based month, day, so only the
                            // month needs the minus one.
                            year = (int) gongli[0];
                            monthIndex = (int) gongli[1] - 1;
                            day = (int) gongli[2];
                        }
                        calendar.set(year, monthIndex, day, hour, minute, 0);
                        reminderTimeList.add(new ReminderTime(id, calendar.getTimeInMillis()));
                    }
                } while (c.moveToNext());
            }
            c.close();
            // Updates wait until the cursor is closed and then go through one transaction so all
            // rows commit together; an empty list skips the transaction.
            if (reminderTimeList.size() != 0) {
                db.beginTransaction();
                for (ReminderTime rt : reminderTimeList) {
                    ContentValues cv = new ContentValues();
                    cv.put("time", rt.triggerTime);
                    db.update("ecalendarTableData", cv, "id = ? ", new String[]{"" + rt.eventId});
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
        reminderTimeList.clear();
    }

    /**
     * One pending update: the row id and its recomputed millis.
     */
    private class ReminderTime {
        public int eventId;
        public long triggerTime;

        public ReminderTime(int eventId, long triggerTime) {
            this.eventId = eventId;
            this.triggerTime = triggerTime;
        }
    }

    /**
     * Finds today's entries in the ad table by both Gregorian and lunar date, and for each one
     * cancels any snoozed notification, then refreshes it as an alarm when catId is 5001 or as a
     * notice otherwise. Columns are read by index from AdTableColumns: 0 is id and 8 is catId. Any
     * exception, including one from getInstance, is printed and dropped, so the rows after it are
     * skipped.
     */
    private void scheduleTodayReminders(Context context) {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);

        // calGongliToNongli receives a 1-based month, which is why MONTH is incremented above; the
        // result is read as lunar year, month and day.
        long[] nongli = new CnNongLiManager().calGongliToNongli(year, month, day);
        int lunarYear = (int) nongli[0];
        int lunarMonth = (int) nongli[1];
        int lunarDay = (int) nongli[2];
        Cursor c;
        try {
            c = CalendarDbManager.getInstance(context).queryAdLunarRecurring(year, month, day, lunarYear, lunarMonth, lunarDay, false);
            if (c != null && c.moveToFirst()) {
                do {
                    int eventId = c.getInt(0);
                    int eventCatId = c.getInt(8);
                    // The snoozed notification for the id is cancelled before the alarm or notice
                    // is refreshed.
                    SnoozeNotifier.getInstance().cancelNotification(context, eventId);
                    if (eventCatId == 5001) {
                        CommonUtils.refreshAlarm(context, eventId, true);
                    } else {
                        CommonUtils.refreshNotice(context, eventId);
                    }
                } while (c.moveToNext());
            }
            if (c != null) c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the alarm or notice attached to the event with this sid. newOrEdit 0, which
     * applySyncEvent passes for a sync record with no content, and an empty sid both return at
     * once. The row's sub_catid picks the receiver: 5001 goes to AlarmsReceiver, anything else to
     * NoticesReceiver. When no row matches, id stays -1 and subCatId 0, so cancelNotice is called
     * with -1.
     */
    private void scheduleReminder(String sid, int newOrEdit) {
        int subCatId = 0;
        int id = -1;
        if (newOrEdit == 0) return;
        if (TextUtils.isEmpty(sid)) return;
        Cursor cursor = database.query("ecalendarTableData", new String[]{"id", "sub_catid"}, "sid = ?", new String[]{sid}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(0);
                subCatId = cursor.getInt(1);
            }
            cursor.close();
        }
        if (subCatId == 5001) {
            AlarmsReceiver.cancelAlarm(context, id, true);
        } else {
            NoticesReceiver.cancelNotice(context, id);
        }
    }

    /**
     * Returns the timestamps recorded for one splash id, oldest first, or an empty list when none
     * exist; id is a long appended to the SQL, so no quoting is needed.
     */
    public ArrayList<Long> getSplashTimes(long id) {
        ArrayList<Long> splashTimesList = new ArrayList<Long>();
        Cursor c = database.query("SplashTimeList", SplashTimeColumns.columns, "splash_id = " + id, null, null, null, "timestamp asc ");
        if (c != null) {
            while (c.moveToNext()) {
                splashTimesList.add(c.getLong(2));
            }
            c.close();
        }
        return splashTimesList;
    }

    /**
     * Appends one row; repeated calls with the same values store duplicates.
     */
    public void insertSplashTime(long id, long time) {
        ContentValues cv = new ContentValues();
        cv.put("splash_id", id);
        cv.put("timestamp", time);
        database.insert("SplashTimeList", null, cv);
    }

    /**
     * Removes every timestamp for that splash id; clearSplashTimes below removes all of them.
     */
    public void deleteSplashTime(long splash_id) {
        database.delete("SplashTimeList", "splash_id = " + splash_id, null);
    }

    public void clearSplashTimes() {
        database.delete("SplashTimeList", null, null);
    }

    /**
     * Sorts by timestamp descending with limit 1 to read the newest record across all splash ids;
     * returns 0 when the table is empty.
     */
    public long getLatestSplashTime() {
        long time = 0;
        Cursor c = database.query("SplashTimeList", SplashTimeColumns.columns, null, null, null, null, "timestamp desc ", "1");
        if (c != null) {
            if (c.moveToFirst()) {
                time = c.getLong(2);
            }
            c.close();
        }
        return time;
    }

    /**
     * 6.0版本数据格式转换，包括计算catId和sub_catid，update_time
     *
     * @param db
     */
    public void migrateDataFormat(SQLiteDatabase db) {
        // Moves the old category value into sub_catid and resets catId to -1 for rows with
        // lineType 0 or above 1, so rows with lineType 1 or below 0 keep their catId. SQLite
        // evaluates every SET expression against the old row, so sub_catid receives the original
        // catId even though catId is assigned in the same statement. The second statement copies
        // time into update_time for every row with lineType 0 or more. Example: lineType 3 and
        // catId 1004 end as sub_catid 1004 and catId -1.
        long start = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append("ecalendarTableData").append(" SET ").append("sub_catid").append("=").append("catId")
                .append(",").append("catId").append("=-1")
                .append(" WHERE ").append("lineType").append(">1").append(" OR ").append("lineType").append("=0;");
        db.execSQL(sb.toString());
        // Resets the builder so the second statement starts empty.
        sb.setLength(0);
        db.execSQL(sb.append("UPDATE ").append("ecalendarTableData").append(" SET ").append("update_time").append("=").append("time").append(" WHERE ").append("lineType").append(">-1;").toString());
        // Logs the elapsed milliseconds of both updates.
        CommonUtils.log("6.0转换数据格式耗时：" + (System.currentTimeMillis() - start));
    }

    public void dropLegacyTables() {
        // Does nothing when no handle is open; IF EXISTS lets the drops run repeatedly without
        // error.
        if (database == null) {
            return;
        }
        database.execSQL("DROP TABLE IF EXISTS festival");
        database.execSQL("DROP TABLE IF EXISTS task");
        database.execSQL("DROP TABLE IF EXISTS noteContent");
        database.execSQL("DROP TABLE IF EXISTS noteGroup");
        database.execSQL("DROP TABLE IF EXISTS MyFestivals");
        database.execSQL("DROP TABLE IF EXISTS ecalendarFestival");
        database.execSQL("DROP TABLE IF EXISTS ecalendarTask");
        database.execSQL("DROP TABLE IF EXISTS ecalendarNoteBook");
    }

    //未删除事项数量，可按笔记/待办过滤
    public int countEvents(int catId, boolean filter, String type) {
        Cursor c;
        // Counts event rows with flag below 7, optionally narrowed by type and category. With
        // filter set, "NOTE" or "TASK" prepends that type's clause and any other type adds
        // nothing. catId -2 counts all categories, while -1 and any other value both bind catId =
        // value. Example: catId 3, filter true, "TASK" gives "... where (lineType = 3 OR sub_catid
        // = 8001 OR (lineType = 5 AND sub_catid != 5001)) AND flag < ? and catId = ?" bound to 7
        // and 3.
        String query = "select count(*) from ecalendarTableData where ";
        String filterType = "";
        if (filter) {
            if ("NOTE".equals(type)) {
                filterType = "(lineType = 1 OR sub_catid = 8002) AND ";
            } else if ("TASK".equals(type)) {
                filterType = "(lineType = 3 OR sub_catid = 8001 OR (lineType = 5 AND sub_catid != 5001)) AND ";
            }
        }
        if (catId == -2) {
            c = database.rawQuery(query + filterType + "flag < ? ", new String[]{"7"});
        } else if (catId == -1) {
            c = database.rawQuery(query + filterType + "flag < ? and catId = ?", new String[]{"7", "-1"});
        } else {
            c = database.rawQuery(query + filterType + "flag < ? and catId = ?", new String[]{"7", String.valueOf(catId)});
        }
        int num = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                num = c.getInt(0);
            }
            c.close();
        }
        return num < 0 ? 0 : num;
    }

    public void clearSearchHistory() {
        database.delete("searchHistory", "id NOT LIKE ? ", new String[]{""});
    }

    public synchronized Cursor querySearchHistory() {
        return database.query("searchHistory", SearchHistoryColumns.columns,
                "id NOT LIKE ? ", new String[]{""}, null, null,
                "count DESC ");
    }

    /**
     * LIKE compares IdKey ignoring ASCII case in SQLite, and any % or _ inside idKey acts as a
     * wildcard.
     */
    public synchronized Cursor queryWeatherCache(String idKey) {
        return database.query("EcalendarWeatherCache", WeatherCacheColumns.columns, "IdKey LIKE ? ", new String[]{idKey}, null, null, null);
    }

    /**
     * Returns the rows saveLocationWeatherCache marked with location 1.
     */
    public synchronized Cursor queryWeatherLocation() {
        return database.query("EcalendarWeatherCache", WeatherCacheColumns.columns, "location = ? ", new String[]{"1"}, null, null, null);
    }

    /**
     * location DESC lists the located city's key first. Returns null when the query throws, so
     * callers must check for null before use.
     */
    public synchronized Cursor queryWeatherKeys() {
        try {
            return database.query("EcalendarWeatherCache", new String[]{"IdKey"}, null, null, null, null, "location DESC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same ordering over full rows; null when the query throws.
     */
    public synchronized Cursor queryWeatherCacheAll() {
        try {
            return database.query("EcalendarWeatherCache", WeatherCacheColumns.columns, null, null, null, null, "location DESC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //笔记、待办、重要事项、纪念日的总数和未同步数
    public int[] countEventStats() {
        // 笔记
        Cursor c = database.query("ecalendarTableData", new String[]{"lineType", "flag"}, "(lineType=?  OR (lineType=? AND sub_catid=? )) AND flag!=?"
                + " AND otherData NOT LIKE 'preLoadData_%'", new String[]{"1", "8", "8002", "7"}, null, null, null);
        int noteCount = c.getCount();
        if (c != null) {
            c.close();
        }
        // Notes are lineType 1 rows or lineType 8 rows with sub_catid 8002.
        c = database.query("ecalendarTableData", new String[]{"lineType", "flag", "isSyn"},
                "(lineType=?  OR (lineType=? AND sub_catid=? )) and ((flag!=? AND isSyn=?) OR (sid!='' AND flag=?))"
                        + " AND otherData NOT LIKE 'preLoadData_%'",
                new String[]{"1", "8", "8002", "7", "0", "7"}, null, null, null);
        int noteUnsyncedCount = c.getCount();
        if (c != null) {
            c.close();
        }

        // 重要事项
        c = database.query("ecalendarTableData", new String[]{"lineType", "flag"}, "lineType=? AND flag!=?"
                + " AND otherData NOT LIKE 'preLoadData_%'", new String[]{"4", "7"}, null, null, null);
        int todoCount = c.getCount();
        if (c != null) {
            c.close();
        }
        c = database.query("ecalendarTableData", new String[]{"lineType", "flag", "isSyn"},
                "(lineType=? and ((flag!=? AND isSyn=?) OR (sid!='' AND flag=?))) OR (lineType=? and flag>1000 )"
                        + " AND otherData NOT LIKE 'preLoadData_%'", new String[]{"4", "7", "0", "7", "2"}, null, null, null);
        int todoUnsyncedCount = c.getCount();
        if (c != null) {
            c.close();
        }

        // 待办
        c = database.query("ecalendarTableData", new String[]{"lineType", "flag"}, "(lineType=?  OR (lineType=? AND sub_catid=? )) AND flag!=? "
                + " AND otherData NOT LIKE 'preLoadData_%'", new String[]{"3", "8", "8001", "7"}, null, null, null);
        // The task group takes lineType 3 rows and lineType 8 rows with sub_catid 8001.
        int taskCount = c.getCount();
        if (c != null) {
            c.close();
        }
        c = database.query("ecalendarTableData", new String[]{"lineType", "flag", "isSyn", "sid"},
                "(lineType=?  OR (lineType=? AND sub_catid=? )) AND ((flag!=? AND isSyn=?) OR (sid!='' AND flag=?))"
                        + " AND otherData NOT LIKE 'preLoadData_%'",
                new String[]{"3", "8", "8001", "7", "0", "7"}, null, null, null);
        int taskUnsyncedCount = c.getCount();
        if (c != null) {
            c.close();
        }

        // 纪念日和生日
        c = database.query("ecalendarTableData", new String[]{"lineType", "flag", "sub_catid"},
                "((lineType=? AND flag!=? ) OR ((sub_catid=? OR sub_catid=? OR sub_catid=? ) AND flag!=? ))"
                        + " AND otherData NOT LIKE 'preLoadData_%'",
                new String[]{"5", "7", "1003", "1004", "1005", "7"}, null, null, null);
        // The festival group takes lineType 5 rows plus rows of any lineType whose sub_catid is
        // 1003, 1004 or 1005, all excluding flag 7.
        int festivalCount = c.getCount();
        if (c != null) {
            c.close();
        }
        c = database.query("ecalendarTableData", new String[]{"lineType", "flag", "isSyn", "sid", "sub_catid"},
                "(lineType=? AND ((flag!=? AND isSyn=?) OR (sid!='' AND flag=?))) OR (sub_catid=? OR sub_catid=? OR sub_catid=? ) AND ((isSyn=? AND flag!=?) OR (sid!='' AND flag=?))"
                        + " AND otherData NOT LIKE 'preLoadData_%'",
                new String[]{"5", "7", "0", "7", "1003", "1004", "1005", "0", "7", "7"}, null, null, null);
        int festivalUnsyncedCount = c.getCount();
        if (c != null) {
            c.close();
        }

        // Callers read this array by position, so inserting a count shifts every later slot.
        return new int[]{noteCount, noteUnsyncedCount, taskCount, taskUnsyncedCount, festivalCount, festivalUnsyncedCount, todoCount, todoUnsyncedCount};
    }

    public int countUnsyncedEvents() {
        // Counts rows with lineType above 0, sub_catid other than 998 and 999, isSyn 0 and flag
        // below 8, so rows flagged 7 are included.
        Cursor c = database.query("ecalendarTableData", new String[]{"id"},
                "lineType>0 AND (sub_catid>999 OR sub_catid<998) AND isSyn=0 AND flag<8 ",
                null, null, null, null);
        int count = c.getCount();
        if (c != null) c.close();
        return count;
    }

    public Cursor queryUnsyncedNoteBooksForSync() {
        // Feeds the upload side of sync with every notebook group still marked isSyn 0, whatever
        // its flag.
        return database.query("ecalendarNoteBookGroup", NoteBookGroupColumns.columns, "isSyn=?", new String[]{"0"}, null, null, null);
    }

    public Cursor queryUnsyncedEventsForSync() {
        // The two OR branches cover lineType 1 and every other lineType alike, so the result is
        // every isSyn 0 row, 998 and 999 rows included, in dataColumns form.
        return database
                .query("ecalendarTableData", TableDataColumns.dataColumns, "( lineType != ? AND isSyn = ? ) OR ( lineType = ? AND isSyn = ? )",
                        new String[]{"1", "0", "1", "0"}, null, null, null);
    }

    public void resetNoteBookSync() {
        // Marks every group not flagged 7 as unsynced, so the next pass through
        // queryUnsyncedNoteBooksForSync returns them all.
        ContentValues cv = new ContentValues();
        cv.put("isSyn", 0);
        database.update("ecalendarNoteBookGroup", cv, "flag!=7", null);
    }

    //笔记分类
    public Cursor queryNoteBookGroup(int id) {
        // Projection in NoteBookGroupColumns order; the result is empty when no group has that id.
        return database.query("ecalendarNoteBookGroup", NoteBookGroupColumns.columns, "id=?", new String[]{"" + id}, null, null, null, null);
    }

    public int getNoteBookGroupIdBySid(String sid) {
        // Returns the local id of the first group whose sid matches, or -1 when none does. LIKE
        // makes the match ignore ASCII case and treats % and _ in sid as wildcards. applySyncEvent
        // uses this to turn a server category sid into a local catId, and
        // insertOrUpdateNoteBookGroup uses it to detect an existing group.
        Cursor c;
        int catId = -1;
        c = database.query("ecalendarNoteBookGroup", NoteBookGroupColumns.columns, "sid like ?", new String[]{sid}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                catId = c.getInt(0);
            }
            c.close();
        }
        return catId;
    }

    public Cursor queryNoteBookGroupById(int id) {
        return database.query("ecalendarNoteBookGroup", NoteBookGroupColumns.columns, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
    }

    //----------------------数据表操作---------------------------------
    public Cursor queryOtherDataBySid(String sid) {
        // Notifies observers before the read, so a plain lookup also triggers every registered
        // observer.
        notifyDataChanged();
        return database.query("ecalendarTableData", new String[]{"otherData"}, "sid=?", new String[]{sid}, null, null, null);
    }

    public String getSidById(int id) {
        // Returns "" when no row has that id; a row whose sid is NULL yields null from getString.
        Cursor c;
        String sid = "";
        c = database.query("ecalendarTableData", new String[]{"sid"}, "id=?", new String[]{"" + id}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                sid = c.getString(0);
            }
            c.close();
        }
        return sid;
    }

    public Cursor queryEventById(int id) {
        // Returns the row whatever its flag; queryEventByIdNotDeleted below leaves out flag 7.
        return database.query("ecalendarTableData", TableDataColumns.dataColumns, "id=?", new String[]{"" + id}, null, null, null);
    }

    public Cursor queryEventByIdNotDeleted(int id) {
        return database.query("ecalendarTableData", TableDataColumns.dataColumns, "id=? and flag<>?", new String[]{"" + id, "7"}, null, null, null);
    }

    public Cursor queryEventDataById(String id) {
        // id is bound as one parameter, so "in(?)" matches a single id; a comma-separated string
        // would be compared as one value.
        return database.query("ecalendarTableData", new String[]{"id", "data"}, "id in(?)", new String[]{id}, null, null, null);
    }

    //按笔记分类分页查笔记，每页20条
    public Cursor queryEventsByCategory(int catId, int page) {
        // Pages notes twenty at a time, newest time first; a note here is a row with lineType 1 or
        // sub_catid 8002 and a flag other than 7. Page 1 gives LIMIT "0,20", page 3 gives "40,20",
        // and a page below 1 leaves the limit null so every matching row is returned. catId -2
        // lists all categories; -1 and any other value filter catId = value.
        String sql_limit = null;
        int offset = (page - 1) * 20;
        if (offset < 0) {
            offset = 0;
        }
        if (page >= 1) {
            sql_limit = offset + ",20";
        }
        Cursor c;
        if (catId == -2) {
            c = database.query("ecalendarTableData", TableDataColumns.dataColumns, "flag !=7 and (lineType=1 OR sub_catid=8002)", null, null, null, "time desc", sql_limit);
        } else if (catId == -1) {
            c = database.query("ecalendarTableData", TableDataColumns.dataColumns, "flag !=7 and (lineType=1 OR sub_catid=8002) and catId=?", new String[]{"-1"}, null, null, "time desc", sql_limit);
        } else {
            c = database.query("ecalendarTableData", TableDataColumns.dataColumns, "flag !=7 and (lineType=1 OR sub_catid=8002) and catId=?", new String[]{"" + catId}, null, null, "time desc", sql_limit);
        }
        return c;
    }

    //按分类
    public Cursor queryEventsByCatPage(int catId, int page) {
        // Same paging as queryEventsByCategory, over rows not flagged 7 that are not lineType 2 or
        // 4 and not sub_catid 5001. catId -2 skips the category filter; any other value is
        // appended to the SQL as a number.
        String sql_limit = null;
        int offset = (page - 1) * 20;
        if (offset < 0) {
            offset = 0;
        }
        if (page >= 1) {
            sql_limit = offset + ",20";
        }
        if (catId == -2) {
            return database.query("ecalendarTableData", TableDataColumns.dataColumns, "flag !=7 AND lineType!=2 AND lineType!=4 AND sub_catid!=5001 ", null, null, null, "time desc", sql_limit);
        }
        return database.query("ecalendarTableData", TableDataColumns.dataColumns, "flag !=7 AND lineType!=2 AND lineType!=4 AND sub_catid!=5001 AND catId = " + catId, null, null, null, "time desc", sql_limit);
    }

    //按行类型查未同步数据
    public Cursor queryEventsByLineType(int lineType, int extraLineType, int page) {
        // Lists unsynced rows (isSyn 0), newest first, paged as above. lineType alone filters that
        // type; lineType with extraLineType matches either type and also requires sub_catid above
        // 999; lineType -1 returns every unsynced row whatever extraLineType is. Example: (3, 8,
        // 2) returns rows 20 to 39 of the isSyn 0 rows with lineType 3 or 8 and sub_catid over
        // 999.
        String sql_limit = null;
        int offset = (page - 1) * 20;
        if (offset < 0) {
            offset = 0;
        }
        if (page >= 1) {
            sql_limit = offset + ",20";
        }
        if (lineType != -1 && extraLineType == -1) {
            return database.query("ecalendarTableData", TableDataColumns.dataColumns, "isSyn=0 and lineType=?", new String[]{"" + lineType}, null, null, "time desc", sql_limit);
        }
        if (lineType != -1 && extraLineType != -1) {
            return database.query("ecalendarTableData", TableDataColumns.dataColumns, "isSyn=0 and (lineType=? or lineType=?) AND sub_catid>999", new String[]{"" + lineType, "" + extraLineType}, null, null, "time desc", sql_limit);
        }
        return database.query("ecalendarTableData", TableDataColumns.dataColumns, "isSyn=0 ", null, null, null, "time desc", sql_limit);
    }

    //按公历和农历日期查当天事项
    public Cursor queryLunarEvents(int syear, int smonth, int sdate, int nyear, int nmonth, int nsdate) {
        // Finds one day's events by matching the s-columns: isNormal 1 rows against the Gregorian
        // arguments and isNormal 0 rows against the lunar ones. cycle 0 needs the exact date;
        // cycle 1 needs the same month in a year not after the target; cycle 2 needs a start month
        // not after the target; cycles 3, 5, 6 and 7 match any Gregorian row. Cycles 1 and 2 do
        // not check the day here, and isNormal 0 rows match only cycles 0 to 2. Only lineType
        // above 1, flag below 7 and sub_catid other than 5001 qualify. The sixteen arguments
        // follow the placeholders: eight Gregorian, then eight lunar.
        return database.query("ecalendarTableData", TableDataColumns.dataColumns,
                "lineType>1 and flag<7 and ((isNormal=1 and ((cycle=0 and syear= ? and smonth= ? and sdate= ?) or (cycle=1 and syear<=? and smonth=? ) or (cycle=2 and (syear<? or (syear=? and smonth<=?))) or (cycle=3 OR cycle=5 OR cycle=6 OR cycle=7 ))) or (isNormal=0 and ((cycle=0 and syear=? and smonth=? and sdate=?) or (cycle=1 and syear<=? and smonth=?) or (cycle=2 and (syear<? or( syear=? and smonth<=?))))))and (sub_catid<5001 or sub_catid>5001) ",
                new String[]{
                "" + syear, "" + smonth, "" + sdate,
                "" + syear,
                "" + smonth,
                "" + syear, "" + syear, "" + smonth,
                "" + nyear, "" + nmonth, "" + nsdate,
                "" + nyear,
                "" + nmonth,
                "" + nyear, "" + nyear, "" + nmonth}, null, null, null);
    }

    //按时间和内容查
    public Cursor queryEventsByTimeAndData(String title, int year, int month, int date, int hour, int minute, String data) {
        // title and data go to LIKE without added wildcards, so they match whole values, ignoring
        // ASCII case, unless the caller includes % itself.
        return database.query("ecalendarTableData", TableDataColumns.dataColumns, "title like ? and syear=? and smonth=? and sdate=? and shour=? and sminute=? and data like ? ", new String[]{title, year + "", month + "", date + "", hour + "", minute + "", data}, null, null, null);
    }

    //按title和日期查纪念日
    public Cursor queryEventsByTitleDate(EcalendarTableDataBean tableData) {

        // Looks for a sub_catid 1003 row not flagged 7 with the same title, Gregorian or lunar
        // date fields and isNormal as the bean.
        return database.query("ecalendarTableData", TableDataColumns.dataColumns,
                "title like ? and flag!=7 and sub_catid=1003 and syear = ? and smonth = ? and sdate = ? and isNormal = ? ",
                new String[]{tableData.title, tableData.syear + "", tableData.smonth + "", tableData.sdate + "", tableData.isNormal + ""},
                null, null, null);
    }

    //按otherData索引查
    public Cursor searchEventsByOtherData(String otherData) {
        try {
            // Wraps otherData in % so it matches anywhere in the column; returns null when the
            // query throws.
            return database.query("ecalendarTableData", TableDataColumns.dataColumns,
                    "otherData like ?", new String[]{"%" + otherData + "%"}, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //按分类查
    public Cursor queryEventsByCategoryType(int catId) {
        // Maps catId codes to filters on lineType and sub_catid: -2 is lineType 2 with sub_catid
        // 1003, 1004, 1005 or 999; -1 is lineType 3 with sub_catid 1000 or more; -4 to -7 are
        // lineType 2 with 1003, 1004, 1005 and 999 respectively; -3 is lineType 2 or 5 with flag
        // below 7, excluding sub_catid 998 and 5001; any other value is lineType 2 with sub_catid
        // equal to catId. Every branch except -3 excludes only flag 7.
        Cursor c;
        if (catId == -2) {
            c = database.query("ecalendarTableData", TableDataColumns.summaryColumns, "flag!=? AND lineType=? AND (sub_catid=? OR sub_catid=? OR sub_catid=? OR sub_catid=?)", new String[]{"7", "2", "1003", "1004", "1005", "999"}, null, null,
                    null);
        } else if (catId == -1) {
            c = database.query("ecalendarTableData", TableDataColumns.summaryColumns, "flag!=? AND lineType=? AND sub_catid>=?", new String[]{"7", "3", "1000"}, null, null, null);
        } else if (catId == -4) {
            c = database.query("ecalendarTableData", TableDataColumns.summaryColumns, "flag!=? AND lineType=? AND sub_catid=?", new String[]{"7", "2", "1003"}, null, null, null);
        } else if (catId == -5) {
            c = database.query("ecalendarTableData", TableDataColumns.summaryColumns, "flag!=? AND lineType=? AND sub_catid=?", new String[]{"7", "2", "1004"}, null, null, null);
        } else if (catId == -6) {
            c = database.query("ecalendarTableData", TableDataColumns.summaryColumns, "flag!=? AND lineType=? AND sub_catid=?", new String[]{"7", "2", "1005"}, null, null, null);
        } else if (catId == -7) {
            c = database.query("ecalendarTableData", TableDataColumns.summaryColumns, "flag!=? AND lineType=? AND sub_catid=?", new String[]{"7", "2", "999"}, null, null, null);
        } else if (catId == -3) {
            c = database.query("ecalendarTableData", TableDataColumns.summaryColumns, "flag<? AND (lineType=? OR lineType=? ) AND sub_catid!=? AND sub_catid!=?", new String[]{"7", "2", "5", "998", "5001"}, null, null, null);
        } else {
            c = database.query("ecalendarTableData", TableDataColumns.summaryColumns, "flag!=? AND lineType=? AND sub_catid=?", new String[]{"7", "2", "" + catId}, null, null, null);
        }
        return c;
    }

    //按农历日期查
    public Cursor queryLunarDateEvents(int syear, int smonth, int sdate, int nyear, int nmonth, int nsdate, boolean isNoMigration) {
        // Matches one day on the n-columns: isNormal 1 rows compare nyear, nmonth and ndate with
        // the Gregorian arguments, isNormal 0 rows with the lunar ones. For isNormal 1, cycles 1,
        // 2 and 4 require ndate to equal the day only when ndate is 28 or less; a larger ndate
        // matches any day of the month. For isNormal 0, cycles 1 and 2 require ndate to equal the
        // day unless ndate is 30, which matches any day. Example: a lunar cycle 1 row with ndate
        // 15 matches only day 15. flag below 8 keeps rows flagged 7, and isNoMigration adds the
        // sub_catid 5001 exclusion.
        StringBuffer cond = new StringBuffer().append("(").append("lineType>1 AND flag<8 AND ")
                .append(isNoMigration ? "(sub_catid<5001 OR sub_catid>5001) AND " : "")
                .append("((")
                .append("isNormal=1 AND ((cycle=0 AND nyear= ? AND nmonth= ? AND ndate= ?) OR (cycle=1 AND nyear<= ? AND nmonth= ? AND ((ndate<=28 AND ndate= ? ) OR ndate>28)) OR ((cycle=2 OR cycle=4) AND (nyear< ? OR (nyear= ? AND nmonth<= ? ))AND ((ndate<=28 AND ndate= ? ) OR ndate>28)) OR ((cycle=3 OR cycle=5 OR cycle=6 OR cycle=7) AND nyear<= ? AND nmonth<= ?))")
                .append(") OR (")
                .append("isNormal=0 AND ((cycle=0 AND nyear= ? AND nmonth= ? AND ndate= ?) OR (cycle=1 AND nyear<= ? AND nmonth= ? AND ((ndate= ? AND ndate<30) OR ndate=30)) OR (cycle=2 AND ( nyear<? OR (nyear= ? AND nmonth<= ?)) AND ((ndate= ? AND ndate<30) OR ndate=30)) OR (cycle=3 AND nyear<= ? AND nmonth<= ?))")
                .append("))").append(")");
        // Twenty-four arguments in placeholder order: twelve for the isNormal 1 clause built from
        // syear, smonth and sdate, then the same twelve-slot pattern from nyear, nmonth and
        // nsdate.
        return database.query("ecalendarTableData", TableDataColumns.dataColumns, cond.toString(), new String[]{
                "" + syear, "" + smonth, "" + sdate,
                "" + syear, "" + smonth, "" + sdate,
                "" + syear, "" + syear, "" + smonth, "" + sdate,
                "" + syear, "" + smonth,
                "" + nyear, "" + nmonth, "" + nsdate,
                "" + nyear, "" + nmonth, "" + nsdate,
                "" + nyear, "" + nyear, "" + nmonth, "" + nsdate,
                "" + nyear, "" + nmonth
        }, null, null, null);
    }

    //按月份和分类查，可排除节日和默认数据
    public Cursor queryEventsFiltered(int syear, int smonth, int syear0, int smonth0, int syear1, int smonth1, int catId, boolean isInWelfare, boolean filter) {
        // Prefix filters are joined with AND before the date clause: lineType 1 and sub_catid 8002
        // are always left out, 998 and 999 only when filter is true, lineType 2 unless
        // isInWelfare, and other categories when catId is not -2. The date clause is the one
        // queryLunarEventsByMonth uses: isNormal 1 rows match the Gregorian month syear/smonth,
        // and isNormal 0 rows match either lunar month syear0/smonth0 or syear1/smonth1, since one
        // Gregorian month can overlap two lunar months. Twenty-one arguments fill it in that
        // order.
        StringBuffer conditionSql = new StringBuffer();
        conditionSql.append("lineType!= 1 AND sub_catid!=8002 AND ");
        if (filter) {
            conditionSql.append("sub_catid!=998 AND sub_catid!=999 AND ");
        }
        if (!isInWelfare) {
            conditionSql.append("lineType!= 2 AND ");
        }
        if (catId != -2) {
            conditionSql.append("catId=" + catId + " AND ");
        }

        conditionSql.append("lineType>0 and flag<7 and ((isNormal=1 and ((cycle=0 and syear= ? and smonth= ?) or (cycle=1 and syear<=? and smonth=? ) or (cycle>1 and (syear<? or (syear=? and smonth<=?))))) or (isNormal=0 and ((cycle=0 and ((syear=? and smonth=?) or (syear=? and smonth=?))) or (cycle=1 and ((syear<=? and smonth=?) or (syear<=? and smonth=?))) or (cycle=2 and ((syear<? or (syear=? and smonth<=?)) or (syear<? or (syear=? and smonth<=?)))))))");
        return database.query("ecalendarTableData", TableDataColumns.dataColumns, conditionSql.toString(), new String[]{"" + syear, "" + smonth, "" + syear, "" + smonth, "" + syear, "" + syear, "" + smonth, "" + syear0, "" + smonth0, "" + syear1, "" + smonth1, "" + syear0, "" + smonth0, "" + syear1, "" + smonth1, "" + syear0, "" + syear0, "" + smonth0
                , "" + syear1, "" + syear1, "" + smonth1}, null, null, null);
    }

    //按月份和分类查非循环事项和重复性事项
    public Cursor queryRecurringEvents(int syear, int smonth, int syear0, int smonth0, int syear1, int smonth1, int catId) {


        // Non-recurring rows (cycle 0) are matched with values written straight into the SQL,
        // while the recurring part, for lineType 8 rows only, uses the fifteen bound arguments.
        // Both parts skip lineType 1 and 2 and sub_catid 8002, and catId narrows the result unless
        // it is -2. isNormal 0 rows can match either of the two lunar months passed as
        // syear0/smonth0 and syear1/smonth1.
        String nonRecurringCondition = "(flag< 7 AND cycle=0 AND ((isNormal=1 AND syear= " + syear + " AND smonth= " + smonth + " ) OR (isNormal=0 AND ((syear=" + syear0 + " AND smonth=" + smonth0 + ") " +
                "OR (syear=" + syear1 + " AND smonth=" + smonth1 + "))))) OR ";

        StringBuffer conditionSql = new StringBuffer();

        if (catId != -2) {
            conditionSql.append("lineType!=2 AND lineType!= 1 AND sub_catid!=8002 AND catId=" + catId + " AND ");
        } else {
            conditionSql.append("lineType!=2 AND lineType!= 1 AND sub_catid!=8002 AND ");
        }


        conditionSql.append("(" + nonRecurringCondition +
                "(lineType=8 and flag<7 and ((isNormal=1 and ((cycle=1 and syear<=? and smonth=? ) or (cycle>1 and (syear<? or (syear=? and smonth<=?))))) or (isNormal=0 and ((cycle=1 and ((syear<=? and smonth=?) or (syear<=? and smonth=?))) or (cycle=2 and ((syear<? or (syear=? and smonth<=?)) or (syear<? or (syear=? and smonth<=?)))))))))");

        return database.query("ecalendarTableData", TableDataColumns.dataColumns, conditionSql.toString(), new String[]{"" + syear, "" + smonth, "" + syear, "" + syear, "" + smonth, "" + syear0, "" + smonth0, "" + syear1, "" + smonth1, "" + syear0, "" + syear0, "" + smonth0
                , "" + syear1, "" + syear1, "" + smonth1}, null, null, null);
    }

    //按公历日期查
    public Cursor queryLunarRecurring(int syear, int smonth, int sdate, int nyear, int nmonth, int nsdate, boolean isNoMigration) {
        // Day query on the s-columns with the same cycle rules as queryLunarDateEvents: for
        // isNormal 1, cycles 1, 2 and 4 match sdate exactly only when it is 28 or less, and a
        // larger sdate matches any day; cycles 3, 5, 6 and 7 need only syear and smonth each no
        // greater than the target's. flag below 7 drops flagged rows, and isNoMigration excludes
        // sub_catid 5001. Arguments fill twelve Gregorian slots, then twelve lunar ones.
        StringBuffer cond = new StringBuffer().append("(").append("lineType>1 and flag<7 and")
                .append(isNoMigration ? "(sub_catid<5001 OR sub_catid>5001) and " : "")
                .append("(")
                .append("isNormal=1 and ((cycle=0 and syear= ? and smonth= ? and sdate= ?) OR (cycle=1 and syear<= ? and smonth= ? and ((sdate<=28 and sdate= ? ) OR sdate>28)) OR ((cycle=2 OR cycle=4) and (syear< ? or (syear= ? and smonth<= ? ))and ((sdate<=28 and sdate= ? ) OR sdate>28)) OR ((cycle=3 OR cycle=5 OR cycle=6 OR cycle=7  ) and syear<= ? and smonth<= ?))")
                .append(" or ")
                .append("isNormal=0 and ((cycle=0 and syear= ? and smonth= ? and sdate= ?) or (cycle=1 and syear<= ? and smonth= ? and ((sdate= ? and sdate<30) or sdate=30)) or (cycle=2 and ( syear<? or (syear= ? and smonth<= ?)) and ((sdate= ? and sdate<30) or sdate=30)) or (cycle=3 and syear<= ? and smonth<= ?))")
                .append(")").append(")");

        return database.query("ecalendarTableData", TableDataColumns.dataColumns, cond.toString(), new String[]{
                "" + syear, "" + smonth, "" + sdate,
                "" + syear, "" + smonth, "" + sdate,
                "" + syear, "" + syear, "" + smonth, "" + sdate,
                "" + syear, "" + smonth,
                "" + nyear, "" + nmonth, "" + nsdate,
                "" + nyear, "" + nmonth, "" + nsdate,
                "" + nyear, "" + nyear, "" + nmonth, "" + nsdate,
                "" + nyear, "" + nmonth
        }, null, null, null);
    }

    //广告表按农历日期查
    public Cursor queryAdLunarRecurring(int syear, int smonth, int sdate, int nyear, int nmonth, int nsdate, boolean isNoMigration) {
        // Ad-table counterpart of queryLunarDateEvents: matches the n-columns, keeps flag 7 rows
        // through flag below 8, and with isNoMigration excludes catId 5001 rather than sub_catid.
        // For isNormal 1 its open-ended cycles are 3, 5 and 6, without 7. scheduleTodayReminders
        // calls it with isNoMigration false, so catId 5001 rows reach its alarm branch.
        StringBuffer cond = new StringBuffer().append("(").append("lineType>1 AND flag<8 AND ")
                .append(isNoMigration ? "(catId<5001 OR catId>5001) AND " : "")
                .append("(")
                .append("isNormal=1 AND ((cycle=0 AND nyear= ? AND nmonth= ? AND ndate= ?) OR (cycle=1 AND nyear<= ? AND nmonth= ? AND ((ndate<=28 AND ndate= ? ) OR ndate>28)) OR ((cycle=2 OR cycle=4) AND (nyear< ? OR (nyear= ? AND nmonth<= ? ))AND ((ndate<=28 AND ndate= ? ) OR ndate>28)) OR ((cycle=3 OR cycle=5 OR cycle=6) AND nyear<= ? AND nmonth<= ?))")
                .append(" OR ")
                .append("isNormal=0 AND ((cycle=0 AND nyear= ? AND nmonth= ? AND ndate= ?) OR (cycle=1 AND nyear<= ? AND nmonth= ? AND ((ndate= ? AND ndate<30) OR ndate=30)) OR (cycle=2 AND ( nyear<? OR (nyear= ? AND nmonth<= ?)) AND ((ndate= ? AND ndate<30) OR ndate=30)) OR (cycle=3 AND nyear<= ? AND nmonth<= ?))")
                .append(")").append(")");
        return database.query("ecalendarTableDataAd", AdTableColumns.columns, cond.toString(), new String[]{
                "" + syear, "" + smonth, "" + sdate,
                "" + syear, "" + smonth, "" + sdate,
                "" + syear, "" + syear, "" + smonth, "" + sdate,
                "" + syear, "" + smonth,
                "" + nyear, "" + nmonth, "" + nsdate,
                "" + nyear, "" + nmonth, "" + nsdate,
                "" + nyear, "" + nyear, "" + nmonth, "" + nsdate,
                "" + nyear, "" + nmonth
        }, null, null, null);
    }

    public Cursor queryPendingEvents() {
        // Returns lineType 2 rows with sub_catid at most 999, 998 and 999 included, whatever their
        // flag.
        return database.query("ecalendarTableData", TableDataColumns.dataColumns, "lineType=? and sub_catid<=?", new String[]{"2", "999"}, null, null, null);

    }

    public Cursor queryBackupData(String uid) {
        // Backups for uid, oldest first; LIKE makes the uid match ignore ASCII case.
        return database.query("ecalendarBackupDataTable", BackupColumns.columns, "uid LIKE ?", new String[]{uid}, null, null, "time ASC");
    }

    //按月份查
    public Cursor queryLunarEventsByMonth(int syear, int smonth, int syear0, int smonth0, int syear1, int smonth1) {
        // Month query with no type or category filters, so notes and every category are returned;
        // isNormal 0 rows match either of the two lunar months passed as syear0/smonth0 and
        // syear1/smonth1.
        return database.query("ecalendarTableData", TableDataColumns.dataColumns,
                "lineType>0 and flag<7 and ((isNormal=1 and ((cycle=0 and syear= ? and smonth= ?) or (cycle=1 and syear<=? and smonth=? ) or (cycle>1 and (syear<? or (syear=? and smonth<=?))))) or (isNormal=0 and ((cycle=0 and ((syear=? and smonth=?) or (syear=? and smonth=?))) or (cycle=1 and ((syear<=? and smonth=?) or (syear<=? and smonth=?))) or (cycle=2 and ((syear<? or (syear=? and smonth<=?)) or (syear<? or (syear=? and smonth<=?)))))))",
                new String[]{"" + syear, "" + smonth, "" + syear, "" + smonth, "" + syear, "" + syear, "" + smonth, "" + syear0, "" + smonth0, "" + syear1, "" + smonth1, "" + syear0, "" + smonth0, "" + syear1, "" + smonth1, "" + syear0, "" + syear0, "" + smonth0
                , "" + syear1, "" + syear1, "" + smonth1}, null, null, null);
    }

    //广告表按月份查
    public Cursor queryAdEventsByMonth(int syear, int smonth, int syear0, int smonth0, int syear1, int smonth1) {
        // The same month clause on ecalendarTableDataAd; rows that refreshAdData flags 7 drop out
        // through flag below 7.
        return database.query("ecalendarTableDataAd", AdTableColumns.columns,
                "lineType>0 and flag<7 and ((isNormal=1 and ((cycle=0 and syear= ? and smonth= ?) or (cycle=1 and syear<=? and smonth=? ) or (cycle>1 and (syear<? or(syear=? and smonth<=?))))) or (isNormal=0 and ((cycle=0 and ((syear=? and smonth=?) or (syear=? and smonth=?))) or (cycle=1 and ((syear<=? and smonth=?) or (syear<=? and smonth=?))) or (cycle=2 and ((syear<? or (syear=? and smonth<=?)) or (syear<? or (syear=? and smonth<=?)))))))",
                new String[]{"" + syear, "" + smonth, "" + syear, "" + smonth, "" + syear, "" + syear, "" + smonth, "" + syear0, "" + smonth0, "" + syear1, "" + smonth1, "" + syear0, "" + smonth0, "" + syear1, "" + smonth1, "" + syear0, "" + syear0, "" + smonth0
                , "" + syear1, "" + syear1, "" + smonth1}, null, null, null);
    }

    public Cursor queryAlarmEvents() {
        // Every sub_catid 5001 row, flagged 7 or not.
        return database.query("ecalendarTableData", TableDataColumns.dataColumns, "sub_catid=?", new String[]{"5001"}, null, null, null);

    }

    public Cursor queryEventsBySubCatId(int subCatId) {
        // Because 998 and 999 are excluded after matching subCatId, passing either returns
        // nothing; results are newest time first.
        return database.query("ecalendarTableData", TableDataColumns.dataColumns, "sub_catid =? AND flag != ? AND sub_catid != ? AND sub_catid != ? ",
                new String[]{"" + subCatId, "7", "999", "998"}, null, null, "time DESC");
    }

    public Cursor queryAdEventByIdNotDeleted(int id) {
        return database.query("ecalendarTableDataAd", AdTableColumns.columns, "id=? and flag<>?", new String[]{"" + id, "7"}, null, null, null);
    }

    public Cursor queryAdEventById(int id) {
        return database.query("ecalendarTableDataAd", AdTableColumns.columns, "id=?", new String[]{"" + id}, null, null, null);
    }

    //按关键字分页搜索，每页20条
    public Cursor searchEvents(String keyword, int page) {
        // Pages a keyword search twenty rows at a time, newest first, over rows not flagged 7.
        // keyword is wrapped in % and matched against title or note; null or "" lists every such
        // row. When CommonUtils.shouldExcludeNotes returns true, lineType 1 rows are left out.
        // Example: keyword "ab", page 2 gives "title like %ab% or note like %ab%" with LIMIT
        // "20,20".
        int offset = (page - 1) * 20;
        if (offset < 0) {
            offset = 0;
        }
        boolean excludeNotes = CommonUtils.shouldExcludeNotes(ApplicationManager.appContext);
        String sql_limit = null;
        if (page >= 1) {
            sql_limit = offset + ",20";
        }
        if (excludeNotes) {
            if (keyword != null && !keyword.equals("")) {
                return database.query("ecalendarTableData", TableDataColumns.dataColumns, "flag!=7 and (title like ? or note like ?) and lineType!=1",
                        new String[]{"%" + keyword + "%", "%" + keyword + "%"}, null, null, "time desc", sql_limit);
            }
            return database.query("ecalendarTableData", TableDataColumns.dataColumns, "flag!=7 and lineType!=1", null, null, null, "time desc", sql_limit);
        }
        if (keyword != null && !keyword.equals("")) {
            return database.query("ecalendarTableData", TableDataColumns.dataColumns, "flag!=7 and (title like ? or note like ?)",
                    new String[]{"%" + keyword + "%", "%" + keyword + "%"}, null, null, "time desc", sql_limit);
        }
        return database.query("ecalendarTableData", TableDataColumns.dataColumns, "flag!=7 ", null, null, null, "time desc", sql_limit);
    }

    //--------------------------事件数据操作------------------------------------

    public void saveEvent(EcalendarTableDataBean tableDataBean) {
        // Copies the bean into a row, without update_time or format_versioncode. With no sid the
        // row is always inserted. With a sid it is inserted only when no row has that sid;
        // otherwise rows are overwritten only if their stored tx is not greater than the bean's.
        // Example: stored tx 100 and bean tx 90 leave the row as it is; bean tx 120 replaces it.
        // If the lookup cursor is null, eventId stays -1 and the update path runs.
        ContentValues cv = new ContentValues();
        cv.put("sid", tableDataBean.sid);
        cv.put("flag", tableDataBean.flag);
        cv.put("isSyn", tableDataBean.isSyn);
        cv.put("tx", tableDataBean.tx);
        cv.put("lineType", tableDataBean.lineType);
        cv.put("title", tableDataBean.title);
        cv.put("note", tableDataBean.note);
        cv.put("catId", tableDataBean.catId);
        cv.put("isRing", tableDataBean.isRing);
        cv.put("ring", tableDataBean.ring);
        cv.put("isNormal", tableDataBean.isNormal);
        cv.put("syear", tableDataBean.syear);
        cv.put("smonth", tableDataBean.smonth);
        cv.put("sdate", tableDataBean.sdate);
        cv.put("shour", tableDataBean.shour);
        cv.put("sminute", tableDataBean.sminute);
        cv.put("nyear", tableDataBean.nyear);
        cv.put("nmonth", tableDataBean.nmonth);
        cv.put("ndate", tableDataBean.ndate);
        cv.put("nhour", tableDataBean.nhour);
        cv.put("nminute", tableDataBean.nminute);
        cv.put("advance", tableDataBean.advance);
        cv.put("cycle", tableDataBean.cycle);
        cv.put("cycleweek", tableDataBean.cycleWeek);
        cv.put("data", tableDataBean.data);
        cv.put("otherData", tableDataBean.otherData);
        cv.put("time", tableDataBean.time);
        cv.put("sub_catid", tableDataBean.sub_catid);

        // TextUtils.isEmpty treats null and "" alike, so both go to a plain insert.
        if (TextUtils.isEmpty(tableDataBean.sid)) {
            database.insert("ecalendarTableData", null, cv);
        } else {
            Cursor c = database.query("ecalendarTableData", new String[]{"id"}, "sid=?", new String[]{tableDataBean.sid}, null, null, null);

            int eventId = -1;
            if (c != null) {
                if (c.getCount() <= 0) {
                    eventId = (int) database.insert("ecalendarTableData", null, cv);
                }
                c.close();
            }
            // 已存在时只覆盖tx不更新的数据
            if (eventId < 0) {
                database.update("ecalendarTableData", cv, "sid=? AND tx<=?", new String[]{tableDataBean.sid, String.valueOf(tableDataBean.tx)});
            }
        }
    }

    // 返回0:已关联uuid；1:有内容的新增或修改；2:删除
    public int applySyncEvent(SynTongBuBean backupBean) {
        // Applies one server record. A non-empty uuid means the record answers a local upload:
        // uuid is the local row id, which gets the server id as sid, isSyn 1 and the server tx.
        // act "D" cancels the reminder unless the type is NOTE and then deletes by sid. Anything
        // else is an add (flag 5) or edit (flag 6) written by sid, updating if a row matches and
        // inserting otherwise. act and type must be non-null, since equals is called on them.
        if (!TextUtils.isEmpty(backupBean.uuid)) {
            ContentValues cv = new ContentValues();
            cv.put("sid", backupBean.id);
            cv.put("isSyn", 1);
            cv.put("tx", backupBean.tx);
            database.update("ecalendarTableData", cv, "id=?", new String[]{backupBean.uuid});
            return 0;
        }
        if (backupBean.act.equals("D")) {
            // scheduleReminder runs before the delete because it reads the row's id and sub_catid
            // by sid.
            if (!backupBean.type.equals("NOTE")) scheduleReminder(backupBean.id, 2);
            database.delete("ecalendarTableData", "sid like ?", new String[]{backupBean.id});
            return 2;
        }
        int newOrEdit = 0;
        try {
            EcalendarTableDataBean eBean = new EcalendarTableDataBean();
            eBean.sid = backupBean.id;
            eBean.isSyn = 1;
            eBean.tx = backupBean.tx;

            if (backupBean.act.equals("A")) {
                eBean.flag = 5;
            } else {
                eBean.flag = 6;
            }
            // A type outside these six leaves lineType at the bean's default.
            if (backupBean.type.equals("NOTE")) {
                eBean.lineType = 1;
            } else if (backupBean.type.equals("FESTIVAL")) {
                eBean.lineType = 2;
            } else if (backupBean.type.equals("EVENT")) {
                eBean.lineType = 3;
            } else if (backupBean.type.equals("TODO")) {
                eBean.lineType = 4;
            } else if (backupBean.type.equals("ALERT")) {
                eBean.lineType = 5;
            } else if (backupBean.type.equals("REC")) {
                eBean.lineType = 8;
            }
            // Resolves the server category sid to a local notebook id, -1 when unknown.
            eBean.catId = getNoteBookGroupIdBySid(backupBean.catId);
            ContentValues cv = new ContentValues();
            cv.put("sid", eBean.sid);
            cv.put("flag", eBean.flag);
            cv.put("isSyn", eBean.isSyn);
            cv.put("tx", eBean.tx);
            cv.put("lineType", eBean.lineType);
            // Without content only sid, flag, isSyn, tx and lineType are written and newOrEdit
            // stays 0; catId is computed but not stored in that case.
            if (backupBean.content != null && !backupBean.content.equals("")) {
                // Each missing key falls back to 0 or "". A JSON parse error jumps to the catch,
                // which returns 0 because newOrEdit has not been set yet.
                JSONObject json = new JSONObject(backupBean.content);
                eBean.title = json.has("title") ? json.getString("title") : "";
                eBean.note = json.has("note") ? json.getString("note") : "";
                eBean.isRing = json.has("isRing") ? json.getInt("isRing") : 0;
                eBean.ring = json.has("ring") ? json.getString("ring") : "";
                if (json.has("isNormal")) {
                    eBean.isNormal = json.getInt("isNormal");
                } else {
                    eBean.isNormal = 0;
                }

                eBean.syear = json.has("syear") ? json.getInt("syear") : 0;
                eBean.smonth = json.has("smonth") ? json.getInt("smonth") : 0;
                eBean.sdate = json.has("sdate") ? json.getInt("sdate") : 0;
                eBean.shour = json.has("shour") ? json.getInt("shour") : 0;
                eBean.sminute = json.has("sminute") ? json.getInt("sminute") : 0;

                // time is built from the s-fields as stored, with the month made 0-based and
                // seconds 0. Example: syear Y, smonth 5, sdate 1, shour 8, sminute 0 give
                // eDate.set(Y, 4, 1, 8, 0, 0) in the local time zone.
                Calendar eDate = Calendar.getInstance();
                eDate.set(eBean.syear, eBean.smonth - 1, eBean.sdate, eBean.shour, eBean.sminute, 0);

                eBean.time = eDate.getTimeInMillis();

                eBean.nyear = json.has("nyear") ? json.getInt("nyear") : 0;
                eBean.nmonth = json.has("nmonth") ? json.getInt("nmonth") : 0;
                eBean.ndate = json.has("ndate") ? json.getInt("ndate") : 0;
                eBean.nhour = json.has("nhour") ? json.getInt("nhour") : 0;
                eBean.nminute = json.has("nminute") ? json.getInt("nminute") : 0;

                eBean.advance = json.has("advance") ? json.getLong("advance") : 0;
                eBean.cycle = json.has("cycle") ? json.getInt("cycle") : 0;
                eBean.cycleWeek = json.has("cycleWeek") ? json.getInt("cycleWeek") : 0;

                eBean.otherData = json.has("otherData") ? json.getString("otherData") : "";
                // optInt and optLong return 0 when the key is absent.
                eBean.sub_catid = json.optInt("sub_catid");
                eBean.data = json.has("data") ? json.getString("data") : "";
                eBean.update_time = json.optLong("update_time");
                // An absent or zero update_time falls back to the event time.
                if (eBean.update_time == 0) {
                    eBean.update_time = eBean.time;
                }
                cv.put("title", eBean.title);
                cv.put("note", eBean.note);
                cv.put("catId", eBean.catId);
                cv.put("isRing", eBean.isRing);
                cv.put("ring", eBean.ring);
                cv.put("isNormal", eBean.isNormal);
                cv.put("syear", eBean.syear);
                cv.put("smonth", eBean.smonth);
                cv.put("sdate", eBean.sdate);
                cv.put("shour", eBean.shour);
                cv.put("sminute", eBean.sminute);
                cv.put("nyear", eBean.nyear);
                cv.put("nmonth", eBean.nmonth);
                cv.put("ndate", eBean.ndate);
                cv.put("nhour", eBean.nhour);
                cv.put("nminute", eBean.nminute);
                cv.put("advance", eBean.advance);
                cv.put("cycle", eBean.cycle);
                cv.put("cycleweek", eBean.cycleWeek);
                cv.put("data", eBean.data);
                cv.put("otherData", eBean.otherData);
                cv.put("time", eBean.time);
                cv.put("sub_catid", eBean.sub_catid);
                cv.put("update_time", eBean.update_time);
                newOrEdit = 1;
                // Observers are notified here, before the write, and only for records with
                // content.
                notifyDataChanged();
            } else {
                newOrEdit = 0;
            }
            // The update matches by sid with LIKE; when it changes no rows, the same values are
            // inserted as a new row.
            int update = database.update("ecalendarTableData", cv, "sid like ?", new String[]{eBean.sid});
            if (update <= 0) {
                database.insert("ecalendarTableData", null, cv);
            }
            // Reminders are touched only when an existing row was updated and the type is not
            // NOTE; for a content-less record newOrEdit is 0 and scheduleReminder returns at once.
            // A first-time insert never reaches it.
            if (update > 0 && !backupBean.type.equals("NOTE")) scheduleReminder(backupBean.id, newOrEdit);
            return newOrEdit;
        } catch (Exception e) {
            e.printStackTrace();
            // An exception after the content was parsed returns 1 even if the write did not
            // finish.
            return newOrEdit;
        }
    }

    /**
     * A non-empty uuid confirms a local upload: the group with that local id gets the server catid
     * as sid and isSyn 1. Otherwise a non-empty catid is written by sid as an edit (flag 6); when
     * no group has it yet, a new one is inserted as an add (flag 5) with the current time instead
     * of updateTime. When both are empty nothing happens.
     */
    public void applySyncCategory(SynCategoryBean category) {
        if (!category.uuid.equals("")) {
            ContentValues cv = new ContentValues();
            cv.put("sid", category.catid);
            cv.put("isSyn", 1);
            database.update("ecalendarNoteBookGroup", cv, "id=?", new String[]{category.uuid});
            return;
        }
        if (!category.catid.equals("")) {
            ContentValues cv = new ContentValues();
            cv.put("isSyn", 1);
            cv.put("flag", 6);
            cv.put("labelName", category.catname);
            cv.put("image", category.catImage);
            cv.put("time", category.updateTime);
            if (database.update("ecalendarNoteBookGroup", cv, "sid= ?", new String[]{category.catid}) <= 0L) {
                ContentValues insertCv = new ContentValues();
                insertCv.put("sid", category.catid);
                insertCv.put("isSyn", 1);
                insertCv.put("flag", 5);
                insertCv.put("labelName", category.catname);
                insertCv.put("image", category.catImage);
                insertCv.put("time", new Date().getTime());
                database.insert("ecalendarNoteBookGroup", null, insertCv);
            }
        }
    }

    // 21 DATA处理
    public long updateEventData(String id,
                                String sData) {
        // Replaces only the data column of one row; flag and isSyn stay as they are, so the change
        // does not mark the row unsynced.
        ContentValues cv = new ContentValues();
        cv.put("data", sData);
        notifyDataChanged();
        return database.update("ecalendarTableData", cv, "id=?", new String[]{id});
    }

    //合并title、data
    public long updateEventTitleData(String id, String data, String title) {
        // Writes title and data together without notifying observers or touching flag and isSyn.
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("data", data);
        return database.update("ecalendarTableData", cv, "id=?", new String[]{id});
    }

    /**
     * Replaces otherData for one row; returns the number of rows changed, 0 when the id is absent.
     */
    public long updateEventOtherData(int id,
                                     String otherData) {
        ContentValues cv = new ContentValues();
        cv.put("otherData", otherData);
        return database.update("ecalendarTableData", cv, "id=?", new String[]{"" + id});
    }


    /**
     * Same by sid, so every row sharing that sid is changed.
     */
    public long updateEventOtherDataBySid(String sid, String otherData) {
        ContentValues cv = new ContentValues();
        cv.put("otherData", otherData);
        return database.update("ecalendarTableData", cv, "sid=?", new String[]{"" + sid});
    }

    //15 删除事件
    public int deleteEventById(int id) {
        // Removes the row outright instead of flagging it 7, so sync queries never see it again.
        notifyDataChanged();
        return database.delete("ecalendarTableData", "id=?", new String[]{"" + id});
    }

    /**
     * Deletes every row whose sid equals the argument exactly, unlike the LIKE match in
     * applySyncEvent.
     */
    public int deleteEventsBySid(String sid) {
        notifyDataChanged();
        return database.delete("ecalendarTableData", "sid=?", new String[]{sid});
    }

    /**
     * id is matched with LIKE as text.
     */
    public void deleteDelayedShare(String id) {
        database.delete("delayedShare", "id LIKE ? ", new String[]{id});
    }

    public void deleteWeatherCacheByKey(String key) {
        database.delete("EcalendarWeatherCache", "IdKey LIKE ? ", new String[]{key});
    }

    public void deleteWeatherCache(int id) {
        // Deletes by row id (column 0 of queryWeatherCacheAll); deleteWeatherCacheByKey matches IdKey.
        database.delete("EcalendarWeatherCache", "id =? ", new String[]{"" + id});
    }

    public void deleteLocationWeather() {
        database.delete("EcalendarWeatherCache", "location =? ", new String[]{"1"});
    }

    public void deleteBackupData(String uid) {
        database.delete("ecalendarBackupDataTable", "uid=?", new String[]{uid});
    }

    /**
     * Deletes everything except sub_catid 998 and 999 rows; rows whose sub_catid is NULL also
     * stay, because comparisons with NULL are never true in SQL.
     */
    public void deleteNonDefaultEvents() {
        database.delete("ecalendarTableData", "sub_catid!=? and sub_catid!=?", new String[]{"998", "999"});

        notifyDataChanged();
    }

    /**
     * Ids of the default festival events (sub_catid 999 and 998) that deleteDefaultEvents removes.
     */
    public Cursor queryDefaultEventIds() {
        return database.query("ecalendarTableData", new String[]{"id"}, "sub_catid=? OR sub_catid=?", new String[]{"999", "998"}, null, null, null);
    }

    /**
     * Removes exactly the rows queryDefaultEventIds lists, so that query has to run first to learn
     * their ids.
     */
    public void deleteDefaultEvents() {
        database.delete("ecalendarTableData", "sub_catid=? OR sub_catid=?", new String[]{"999", "998"});
    }

    public void clearNoteBookGroups() {
        database.delete("ecalendarNoteBookGroup", null, null);

    }

    public void clearUnsyncedNoteBooks() {
        // Removes only groups still marked isSyn 0.
        database.delete("ecalendarNoteBookGroup", "isSyn=?", new String[]{"0"});
    }

    public void clearDelayedShares() {
        database.delete("delayedShare", null, null);
    }

    /**
     * Closes the handle and the helper and clears instance; the next getInstance builds a new
     * manager and helper and opens a fresh handle.
     */
    public void close() {
        database.close();
        helper.close();
        instance = null;
    }

    /**
     * When id is not -1, first sets catId to -1 on every event, of any lineType, whose catId
     * matches the group id, then writes the group's fields to its row. The id is concatenated into
     * the SQL, and LIKE compares it as text.
     */
    public void replaceNoteBookGroup(EcalendarNoteBookGroupBean noteBook) {
        if (noteBook.id != -1) {
            database.execSQL("update ecalendarTableData set catId='-1' where catId like " + noteBook.id + ";");
        }
        ContentValues cv = new ContentValues();
        cv.put("sid", noteBook.sid);
        cv.put("flag", noteBook.flag);
        cv.put("isSyn", noteBook.isSync);
        cv.put("labelName", noteBook.labelName);
        cv.put("image", noteBook.image);
        cv.put("time", noteBook.time);
        database.update("ecalendarNoteBookGroup", cv, "id=?", new String[]{"" + noteBook.id});
    }

    /**
     * Only lineType 1 rows are detached here, while replaceNoteBookGroup detaches every lineType.
     * The group row is then deleted outright rather than flagged 7.
     */
    public void deleteNoteBookGroup(int id) {
        if (id != -1) {
            // 该分类下的笔记改为未分类
            database.execSQL("update ecalendarTableData set catId='-1' where catId like '" + id + "' and lineType='1';");
        }

        database.delete("ecalendarNoteBookGroup", "id=?", new String[]{"" + id});

    }

    /**
     * Writes one hour and minute into both the s and n time fields of every lineType 2 row with
     * sub_catid 998 or 999, then calls RefreshManager.updateNotice with fixed arguments.
     */
    public void updateCommonTimes(int shour, int sminute, int nhour) {
        ContentValues cv = new ContentValues();
        cv.put("shour", shour);
        cv.put("sminute", sminute);
        cv.put("nhour", shour);
        cv.put("nminute", sminute);

        database.update("ecalendarTableData", cv, "lineType=2 and (sub_catid=999 or sub_catid=998)", null);
        RefreshManager.getInstance(context).updateNotice(-1, 5, 2, 999);
    }

    /**
     * Supplies id only when it is not -1; otherwise SQLite assigns the next autoincrement id.
     * insert returns the new row id, or -1 when the insert fails, for example on an id already in
     * use.
     */
    public long insertNoteBookGroup(EcalendarNoteBookGroupBean noteBook) {
        ContentValues cv = new ContentValues();
        if (noteBook.id != -1) cv.put("id", noteBook.id);
        cv.put("sid", noteBook.sid);
        cv.put("flag", noteBook.flag);
        cv.put("isSyn", noteBook.isSync);
        cv.put("labelName", noteBook.labelName);
        cv.put("image", noteBook.image);
        cv.put("time", noteBook.time);
        return database.insert("ecalendarNoteBookGroup", null, cv);
    }

    /**
     * No duplicate check, so the same path can be stored more than once.
     */
    public void insertUploadImage(UploadNoteBean image) {
        ContentValues cv = new ContentValues();
        cv.put("imagepath", image.imagePath);
        cv.put("flag", image.flag);
        cv.put("neturl", image.neturl);
        cv.put("size", image.size);
        cv.put("media_id", image.mid);
        database.insert("UploadImage", null, cv);


    }

    /**
     * Ignores a message already stored as read (isread 1). Otherwise markMessageRead updates an
     * existing unread row to the new isread; when that changes nothing, a new row is inserted with
     * the current time.
     */
    public void insertMessage(String uuid, int isread, int msg_type, int push_type, String data) {
        boolean[] state = getMessageReadState(uuid);
        if (state[1]) return;

        if (markMessageRead(uuid, isread) <= 0) {
            ContentValues cv = new ContentValues();
            cv.put("uuid", uuid);
            cv.put("isread", isread);
            cv.put("time", System.currentTimeMillis());
            cv.put("msg_type", msg_type);
            cv.put("push_type", push_type);
            cv.put("data", data);
            database.insert("Messages", null, cv);
        }
    }

    /**
     * Only rows with isread below 1 change, so an already-read message is never turned back to
     * unread.
     */
    private long markMessageRead(String uuid, int isread) {
        ContentValues cv = new ContentValues();
        cv.put("isread", isread);
        return database.update("Messages", cv, "uuid LIKE ? AND isread <1", new String[]{uuid});
    }

    public void deleteMessage(String uuid) {
        try {
            database.delete("Messages", "uuid LIKE ?", new String[]{uuid});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int countUnreadMessages() {

        // Unread means isread exactly 0.
        Cursor c = database.query("Messages", new String[]{"id"}, "isread = 0", null, null, null, null);
        int count = 0;
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        return count;
    }

    public Cursor queryPushMessages() {
        // Returns null when the query throws.
        try {
            return database.query("Messages", MessageColumns.columns, "msg_type = 2 AND push_type = 1", null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //[0]是否存在，[1]是否已读
    public boolean[] getMessageReadState(String uuid) {
        // Reads isread from the first row whose uuid matches with LIKE; [1] is true only when that
        // value is exactly 1. When the cursor is null both entries stay false.
        boolean[] re = new boolean[2];
        int state = 0;

        Cursor c = database.query("Messages", new String[]{"isread"}, "uuid like ? ", new String[]{uuid}, null, null, null);
        if (c != null) {
            boolean exists = (c.getCount() != 0);
            if (exists && c.moveToFirst()) {
                state = c.getInt(0);
            }
            c.close();
            re[0] = exists;
            re[1] = (state == 1);
        }
        return re;
    }

    /**
     * 设置当前消息全部已读
     */
    public long markAllMessagesRead() {
        // Returns 0 whatever the number of rows changed, and prints any exception instead of
        // passing it on.
        try {
            ContentValues cv = new ContentValues();
            cv.put("isread", 1);
            database.update("Messages", cv, "isread < ?", new String[]{"1"});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    // 删除全部消息
    public void deleteTimedMessages() {
        // insertMessage stores System.currentTimeMillis() as time, so "time > -1" matches every
        // row it wrote.
        try {
            database.delete("Messages", "time > ?", new String[]{"-1"});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //清除20天前的已读消息
    public void deleteOldReadMessages() {
        try {
            // The cutoff is now minus 1,728,000,000 ms, which is 20 × 86,400,000; only rows both
            // read and older than that are removed.
            database.delete("Messages", "isread = 1 AND time < ?", new String[]{"" + (System.currentTimeMillis() - 1728000000L)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //sid为空或本地不存在时才插入，否则返回-1
    public int insertOrUpdateNoteBookGroup(EcalendarNoteBookGroupBean noteBook) {
        // Never changes an existing row: it returns -1 when a group with that non-empty sid is
        // present, otherwise the new row id. getNoteBookGroupIdBySid returning -1 for an unknown
        // sid is what lets the insert through.
        int id = -1;

        ContentValues cv = new ContentValues();
        cv.put("sid", noteBook.sid);
        cv.put("flag", noteBook.flag);
        cv.put("isSyn", noteBook.isSync);
        cv.put("labelName", noteBook.labelName);
        cv.put("image", noteBook.image);
        cv.put("time", noteBook.time);
        if (TextUtils.isEmpty(noteBook.sid) || getNoteBookGroupIdBySid(noteBook.sid) <= 0) {
            id = (int) database.insert("ecalendarNoteBookGroup", null, cv);
        }
        return id;
    }

    /**
     * Rewrites every stored field of the group with that id, sid included, even when the bean's
     * sid is empty.
     */
    public long updateNoteBookGroup(EcalendarNoteBookGroupBean noteBook) {
        ContentValues cv = new ContentValues();
        cv.put("sid", noteBook.sid);
        cv.put("flag", noteBook.flag);
        cv.put("isSyn", noteBook.isSync);
        cv.put("labelName", noteBook.labelName);
        cv.put("image", noteBook.image);
        cv.put("time", noteBook.time);
        return database.update("ecalendarNoteBookGroup", cv, "id=?", new String[]{"" + noteBook.id});
    }

    /**
     * Adds eight fixed tool rows with empty content through insertMoreTool; nothing checks for
     * earlier rows, so each call adds another eight.
     */
    public void insertDefaultAds() {
        ArrayList<AdDex24Bean> adInfoList = new ArrayList<>();
        adInfoList.add(new AdDex24Bean(-10L, 1, -10, 1, 1, 1));
        adInfoList.add(new AdDex24Bean(-9L, 1, -9, 1, 1, 1));
        adInfoList.add(new AdDex24Bean(-8L, 1, -8, 1, 1, 1));
        adInfoList.add(new AdDex24Bean(-7L, 1, -7, 1, 1, 1));
        adInfoList.add(new AdDex24Bean(-6L, 1, -6, 0, 1, 1));
        adInfoList.add(new AdDex24Bean(-5L, 1, -5, 0, 1, 1));
        adInfoList.add(new AdDex24Bean(-4L, 1, -4, 0, 1, 1));
        adInfoList.add(new AdDex24Bean(-2L, 1, -2, 0, 1, 1));

        for (int i = 0; i < adInfoList.size(); i++) {
            insertMoreTool((int) (adInfoList.get(i).id), "", adInfoList.get(i).local, adInfoList.get(i).sequence, adInfoList.get(i).flag, adInfoList.get(i).change, adInfoList.get(i).show);
        }

    }

    /**
     * date is the insert time; every column is NOT NULL, so a null content makes the insert fail
     * and return -1.
     */
    public long insertMoreTool(int ad_id, String content, int isLocal, int sequence, int flag, int change, int show) {
        ContentValues cv = new ContentValues();
        cv.put("ad_id", ad_id);
        cv.put("content", content);
        cv.put("date", System.currentTimeMillis());
        cv.put("isLocal", isLocal);
        cv.put("sequence", sequence);
        cv.put("flag", flag);
        cv.put("change", change);
        cv.put("show", show);
        return database.insert("moreTools", null, cv);
    }

    // 广告事项的id为广告id加10000
    public long insertAdEvent(EcalendarTableDataBean eData, long adId, String startTime, String stopTime, int adVersion) {
        // Example: adId 37 stores id 10037. The row is matched by ad_id, so a later call for the
        // same ad rewrites it in place and returns the computed id; only when nothing matched is
        // it inserted, and insert's own result, the row id or -1 on failure, is returned.
        ContentValues cv = new ContentValues();
        long id = adId + 10000L;
        cv.put("id", id);
        cv.put("sid", eData.sid);
        cv.put("flag", eData.flag);
        cv.put("isSyn", eData.isSyn);
        cv.put("tx", eData.tx);
        cv.put("lineType", eData.lineType);
        cv.put("title", eData.title);
        cv.put("note", eData.note);
        cv.put("catId", eData.catId);
        cv.put("ring", eData.ring);
        cv.put("isNormal", eData.isNormal);
        cv.put("syear", eData.syear);
        cv.put("smonth", eData.smonth);
        cv.put("sdate", eData.sdate);
        cv.put("shour", eData.shour);
        cv.put("sminute", eData.sminute);
        cv.put("nyear", eData.nyear);
        cv.put("nmonth", eData.nmonth);
        cv.put("ndate", eData.ndate);
        cv.put("nhour", eData.nhour);
        cv.put("nminute", eData.nminute);
        cv.put("advance", eData.advance);
        cv.put("cycle", eData.cycle);
        cv.put("cycleweek", eData.cycleWeek);
        cv.put("data", eData.data);
        cv.put("otherData", eData.otherData);
        cv.put("time", eData.time);
        cv.put("ad_id", adId);
        cv.put("startTime", startTime);
        cv.put("stopTime", stopTime);
        cv.put("adVersion", adVersion);
        cv.put("sub_catid", eData.sub_catid);
        notifyDataChanged();

        int updated = database.update("ecalendarTableDataAd", cv, "ad_id LIKE ? ", new String[]{"" + adId});

        // isRing只在新插入时写入
        if (updated <= 0) {
            // Because cv is shared, the update above ran without isRing, so an existing row keeps
            // its stored value.
            cv.put("isRing", eData.isRing);
            return database.insert("ecalendarTableDataAd", null, cv);
        }
        return id;
    }

    /**
     * Rewrites an ad row by its id; sid is written only when non-empty, so a blank value does not
     * erase a stored one. sub_catid and the ad_id, startTime, stopTime and adVersion columns are
     * not touched.
     */
    public long updateAdEvent(EcalendarTableDataBean eData) {
        ContentValues cv = new ContentValues();
        if (!eData.sid.equals(""))
            cv.put("sid", eData.sid);
        cv.put("flag", eData.flag);
        cv.put("isSyn", eData.isSyn);
        cv.put("tx", eData.tx);
        cv.put("lineType", eData.lineType);
        cv.put("title", eData.title);
        cv.put("note", eData.note);
        cv.put("catId", eData.catId);
        cv.put("isRing", eData.isRing);
        cv.put("ring", eData.ring);
        cv.put("isNormal", eData.isNormal);
        cv.put("syear", eData.syear);
        cv.put("smonth", eData.smonth);
        cv.put("sdate", eData.sdate);
        cv.put("shour", eData.shour);
        cv.put("sminute", eData.sminute);
        cv.put("nyear", eData.nyear);
        cv.put("nmonth", eData.nmonth);
        cv.put("ndate", eData.ndate);
        cv.put("nhour", eData.nhour);
        cv.put("nminute", eData.nminute);
        cv.put("advance", eData.advance);
        cv.put("cycle", eData.cycle);
        cv.put("cycleweek", eData.cycleWeek);
        cv.put("data", eData.data);
        cv.put("otherData", eData.otherData);
        cv.put("time", eData.time);

        notifyDataChanged();
        return database.update("ecalendarTableDataAd", cv, "id=?", new String[]{"" + eData.id});
    }

    public Cursor queryUnsyncedEvents() {
        // Same isSyn 0 filter as queryUnsyncedEventsForSync but leaving out sub_catid 998 and 999.
        return database
                .query("ecalendarTableData", TableDataColumns.dataColumns, "isSyn=? AND sub_catid!=? AND sub_catid !=? ",
                        new String[]{"0", "999", "998"}, null, null, null);

    }

    public Cursor queryUnsyncedNoteBooks() {
        return database.query("ecalendarNoteBookGroup", NoteBookGroupColumns.columns, "isSyn=?", new String[]{"0"}, null, null, null);
    }

    public Cursor queryNoteBookGroupsNotDeleted() {
        // flag is compared as text with NOT LIKE '7', which for integer flags excludes exactly 7
        // and keeps values such as 17.
        return (database.query("ecalendarNoteBookGroup", NoteBookGroupColumns.columns, "flag NOT LIKE ? ", new String[]{"7"}, null,
                null, null, null));
    }

    public Cursor queryNoteBookByLabel(String labelName) {
        return database.query("ecalendarNoteBookGroup", NoteBookGroupColumns.columns, "labelName like ?", new String[]{labelName}, null,
                null, null, null);
    }

    public Cursor queryUploadImages(String path) {
        // imagepath is matched with LIKE, so the comparison ignores ASCII case.
        return (database.query("UploadImage", UploadImageColumns.columns, "imagepath like ?", new String[]{path}, null, null, null,
                null));
    }

    //暂存要延期分享的内容
    public void saveDelayedShare(String content, long time, String imgPath, String sendCat) {
        // Keyed by content and sendCat: a matching row gets the new date and image path, otherwise
        // a new row is inserted.
        ContentValues cv = new ContentValues();
        cv.put("content", content);
        cv.put("date", time);
        cv.put("imgpath", imgPath);
        cv.put("sendCat", sendCat);
        if (database.update("delayedShare", cv, "content LIKE ? AND sendCat LIKE ? ", new String[]{content, sendCat}) <= 0) {
            database.insert("delayedShare", null, cv);
        }
    }

    public synchronized Cursor queryDelayedShareByContent(String noteContent) {
        return database.query("delayedShare", DelayedShareColumns.columns, "content LIKE ? ", new String[]{noteContent}, null, null, null);
    }

    public synchronized Cursor queryDelayedShareByDate(String date) {
        // date is stored as a number but matched here as text with LIKE, so the argument must be
        // its decimal string.
        return (database.query("delayedShare", DelayedShareColumns.columns, "date LIKE ? ", new String[]{date}, null,
                null, null));
    }

    //非预加载数据
    public Cursor queryEventsNotPreload() {
        // Same filter recalcEventTimes uses, but returning all dataColumns.
        return database.query("ecalendarTableData", TableDataColumns.dataColumns,
                "sub_catid!=? and sub_catid!=? AND otherData NOT LIKE 'preLoadData_%'", new String[]{"998", "999"}, null, null, null);
    }

    /**
     * Upserts by IdKey; location is not written, so an update keeps the row's location and an
     * insert takes the default 0.
     */
    public void saveWeatherCache(String id_key, String city, String content, long currentTimeMillis) {
        ContentValues cv = new ContentValues();
        cv.put("IdKey", id_key);
        cv.put("cityName", city);
        cv.put("content", content);
        cv.put("date", currentTimeMillis);
        if (database.update("EcalendarWeatherCache", cv, "IdKey LIKE ? ", new String[]{id_key}) <= 0) {
            database.insert("EcalendarWeatherCache", null, cv);
        }
    }

    //保存定位城市的天气缓存
    public void saveLocationWeatherCache(String idkey, String city_cn, String content, long date) {
        // Marks this row with location 1 and leaves other rows' location untouched;
        // deleteLocationWeather removes every location 1 row.
        ContentValues cv = new ContentValues();
        cv.put("IdKey", idkey);
        cv.put("cityName", city_cn);
        cv.put("content", content);
        cv.put("date", date);
        cv.put("location", 1);
        if (database.update("EcalendarWeatherCache", cv, "IdKey LIKE ? ", new String[]{idkey}) <= 0) {
            database.insert("EcalendarWeatherCache", null, cv);
        }
    }

    /**
     * Rewrites every editable column of the row with that id and notifies observers first. sid is
     * written only when non-empty, so an event saved with a blank sid keeps whatever sid it has.
     */
    public long updateEvent(EcalendarTableDataBean eData) {
        ContentValues cv = new ContentValues();
        if (!eData.sid.equals("")) cv.put("sid", eData.sid);
        cv.put("flag", eData.flag);
        cv.put("isSyn", eData.isSyn);
        cv.put("tx", eData.tx);
        cv.put("lineType", eData.lineType);
        cv.put("title", eData.title);
        cv.put("note", eData.note);
        cv.put("catId", eData.catId);
        cv.put("isRing", eData.isRing);
        cv.put("ring", eData.ring);
        cv.put("isNormal", eData.isNormal);
        cv.put("syear", eData.syear);
        cv.put("smonth", eData.smonth);
        cv.put("sdate", eData.sdate);
        cv.put("shour", eData.shour);
        cv.put("sminute", eData.sminute);
        cv.put("nyear", eData.nyear);
        cv.put("nmonth", eData.nmonth);
        cv.put("ndate", eData.ndate);
        cv.put("nhour", eData.nhour);
        cv.put("nminute", eData.nminute);
        cv.put("advance", eData.advance);
        cv.put("cycle", eData.cycle);
        cv.put("cycleweek", eData.cycleWeek);
        cv.put("data", eData.data);
        cv.put("otherData", eData.otherData);
        cv.put("time", eData.time);
        cv.put("sub_catid", eData.sub_catid);
        cv.put("update_time", eData.update_time);
        notifyDataChanged();
        return database.update("ecalendarTableData", cv, "id=?", new String[]{"" + eData.id});
    }

    // 农历日期字段同样写入公历日期
    public long updateEventDates(EcalendarTableDataBean eData) {
        // Hour and minute fields are left as they are; only the dates, time, isNormal, flag and
        // isSyn change.
        ContentValues cv = new ContentValues();
        cv.put("flag", eData.flag);
        cv.put("isSyn", eData.isSyn);
        cv.put("syear", eData.syear);
        cv.put("smonth", eData.smonth);
        cv.put("sdate", eData.sdate);
        cv.put("nyear", eData.syear);
        cv.put("nmonth", eData.smonth);
        cv.put("ndate", eData.sdate);
        cv.put("time", eData.time);
        cv.put("isNormal", eData.isNormal);
        return database.update("ecalendarTableData", cv, "id=?", new String[]{"" + eData.id});
    }


    /**
     * Reads the row's otherData, passes it through EcalendarTableDataBean.getOtherDataContent2Save
     * and writes the result back. When the row is missing, the write targets no row and 0 is
     * returned.
     */
    public long updateOtherDataForSave(int id) {
        Cursor c = database.query("ecalendarTableData", new String[]{"otherData"}, "id=?", new String[]{"" + id}, null, null, null);
        String otherData = "";
        if (c != null && c.moveToFirst()) {
            otherData = EcalendarTableDataBean.getOtherDataContent2Save("0", c.getString(0), 0);
        }
        if (c != null) {
            c.close();
        }
        return updateEventOtherData(id, otherData);
    }

    /**
     * is_group stores the boolean as 1 or 0; time is the insert time, which queryBackupData sorts
     * on.
     */
    public void insertBackupData(String uid, boolean isGroup, String backupData) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("uid", uid);
        contentValues.put("is_group", isGroup ? 1 : 0);
        contentValues.put("data", backupData);
        contentValues.put("time", System.currentTimeMillis());

        database.insert("ecalendarBackupDataTable", null, contentValues);
    }

    /**
     * Writes every event column except format_versioncode, which takes its default of 38; returns
     * the new row id or -1 on failure.
     */
    public long insertEvent(EcalendarTableDataBean eData) {
        ContentValues cv = new ContentValues();
        cv.put("sid", eData.sid);
        cv.put("flag", eData.flag);
        cv.put("isSyn", eData.isSyn);
        cv.put("tx", eData.tx);
        cv.put("lineType", eData.lineType);
        cv.put("title", eData.title);
        cv.put("note", eData.note);
        cv.put("catId", eData.catId);
        cv.put("isRing", eData.isRing);
        cv.put("ring", eData.ring);
        cv.put("isNormal", eData.isNormal);
        cv.put("syear", eData.syear);
        cv.put("smonth", eData.smonth);
        cv.put("sdate", eData.sdate);
        cv.put("shour", eData.shour);
        cv.put("sminute", eData.sminute);
        cv.put("nyear", eData.nyear);
        cv.put("nmonth", eData.nmonth);
        cv.put("ndate", eData.ndate);
        cv.put("nhour", eData.nhour);
        cv.put("nminute", eData.nminute);
        cv.put("advance", eData.advance);
        cv.put("cycle", eData.cycle);
        cv.put("cycleweek", eData.cycleWeek);
        cv.put("data", eData.data);
        cv.put("otherData", eData.otherData);
        cv.put("time", eData.time);
        cv.put("sub_catid", eData.sub_catid);
        cv.put("update_time", eData.update_time);
        notifyDataChanged();
        return database.insert("ecalendarTableData", null, cv);
    }

    /**
     * Changes only flag and isSyn, without notifying observers.
     */
    public long updateEventFlagAndSync(int id, int flag, int isSyn) {
        ContentValues cv = new ContentValues();
        cv.put("flag", flag);
        cv.put("isSyn", isSyn);
        return database.update("ecalendarTableData", cv, "id=?", new String[]{"" + id});
    }

    public long updateEventFlags(int id, int flag, int isSyn, int isRing) {
        ContentValues cv = new ContentValues();
        cv.put("flag", flag);
        cv.put("isSyn", isSyn);
        cv.put("isRing", isRing);
        return database.update("ecalendarTableData", cv, "id=?", new String[]{"" + id});
    }

    public long updateAdEventFlags(int id, int flag, int isSyn, int isRing) {
        ContentValues cv = new ContentValues();
        cv.put("flag", flag);
        cv.put("isSyn", isSyn);
        cv.put("isRing", isRing);
        return database.update("ecalendarTableDataAd", cv, "id=?", new String[]{"" + id});
    }

    /**
     * Same write as updateEventFlagAndSync, but observers are notified first.
     */
    public long updateEventFlagsAndSave(int id, int flag, int isSyn, boolean isSaveTab) {
        ContentValues cv = new ContentValues();
        cv.put("flag", flag);
        cv.put("isSyn", isSyn);
        notifyDataChanged();

        return database.update("ecalendarTableData", cv, "id=?", new String[]{"" + id});
    }

    /**
     * Sets flag 6 and isSyn 0 along with the new title, so the row shows up in the isSyn 0 sync
     * queries.
     */
    public long updateEventTitle(int id, String title) {
        ContentValues cv = new ContentValues();
        cv.put("flag", 6);
        cv.put("isSyn", 0);
        cv.put("title", title);
        notifyDataChanged();

        return database.update("ecalendarTableData", cv, "id=?", new String[]{"" + id});
    }

    // 刷新今日提醒，标记并删除过期的广告事项
    public void refreshAdData() {
        // First refreshes today's ad reminders, then flags with 7 every ad row whose stopTime is
        // above 0, and finally deletes rows whose stopTime is earlier than now. Flag 7 drops rows
        // from queryAdEventsByMonth (flag below 7) while queryAdLunarRecurring (flag below 8)
        // still returns them. scheduleTodayReminders reads the table before any row is deleted.
        scheduleTodayReminders(context);

        ContentValues cv = new ContentValues();
        cv.put("flag", 7);
        database.update("ecalendarTableDataAd", cv, "stopTime > ? ", new String[]{"0"});

        long currMillis = System.currentTimeMillis();
        // Compares stopTime with the current millis; an ad whose stopTime is 0 or later than now
        // stays in the table.
        database.delete("ecalendarTableDataAd", "stopTime < ? ", new String[]{"" + currMillis});
    }
}
