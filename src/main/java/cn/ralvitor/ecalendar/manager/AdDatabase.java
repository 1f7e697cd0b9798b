/*
 * Stores cover entries and app version history in an SQLite file under AppConstants.rootDir, and
 * reads back the covers active on a given date. getInstance returns null when external storage is
 * not mounted, and builds a new instance when the database file no longer exists. Every query and
 * write method returns quietly when the database could not be opened or has been closed. saveCover
 * adds or replaces rows keyed by partid, getAdList filters them by date range and by the
 * versionCode in their JSON data, and clearNonPermanentCovers prunes them. release closes the
 * database and drops the instance, so the next getInstance opens it again.
 */
package cn.ralvitor.ecalendar.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdListBean;
import cn.ralvitor.ecalendar.common.AppConstants;

import java.io.File;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AdDatabase {

    private Context context;
    private SQLiteDatabase database;
    
    private DatabaseHelper helper = null;
    
    private AdDatabase(Context context) {
        this.context = context;

        if (helper == null) {
            helper = new DatabaseHelper(this.context);
        }

        if (database == null) {
            // If opening fails, database stays null, and every public method checks for that and
            // does nothing.
            try {
                database = helper.getWritableDatabase();
            } catch (Exception e) {
                database = null;
            }
        }
    }
    
    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // The file sits on external storage under rootDir with schema version 7, which is why
            // getInstance first checks that the card is mounted.
            super(context, AppConstants.rootDir + "ECSettingsV2.db", null, 7);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Both statements use "if not exists", so running onCreate on an existing database
            // leaves existing tables and rows as they are.
            final String CREATE_TABLE_SQL = "create table if not exists use_history(id integer primary key autoincrement, "
                    + "version_name text not null , version_code integer,"
                    + "date long not null );";
            db.execSQL(CREATE_TABLE_SQL);
            // Column order here matches Columns.COLUMNS, whose positions getAdList reads by
            // number.
            String SQL = "create table if not exists myday_cover(id integer primary key autoincrement, "
                    + "partid long ,"
                    + "start long,"
                    + "end long,"
                    + "image text,"
                    + "text text,"
                    + "url text,"
                    + "time long,"
                    + "data text,"
                    + "isalwaysshow INTEGER DEFAULT 1);";
            db.execSQL(SQL);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }
    }
    
    public static AdDatabase instance;

    /**
     * A missing database file resets the cached instance, so a deleted file is recreated by the
     * new helper on the next call.
     */
    public static AdDatabase getInstance(Context context) {
        if (!ImageDownloader.isSdCardMounted())
            return null;
        File file = new File(AppConstants.rootDir + "ECSettingsV2.db");
        if (!file.exists()) {
            instance = null;
        }
        if (instance == null) {
            instance = new AdDatabase(context);
        }
        return instance;
    }

    public static void release() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    /**
     * Month is 1-based, since month - 1 goes to Calendar.set. Only the date fields change, so the
     * instant compared is that date at the current time of day. Returns null when the database is
     * unavailable or no row matches; otherwise it returns a list whose adList may still be empty
     * after filtering.
     */
    public AdListBean getAdList(int year, int month, int day) {
        AdListBean list = null;
        Cursor cursor = null;

        try {
            if (database == null || !database.isOpen()) {
                return null;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month - 1, day);
            // Both bounds are strict, and rows come back in order of the time they were saved.
            cursor = database.query("myday_cover", Columns.COLUMNS, "start<? AND end>?",
                    new String[]{(calendar.getTimeInMillis() + ""), (calendar.getTimeInMillis() + "")}, null, null, "time ASC");
            if (null == cursor) {
                return null;
            }
            if (cursor.moveToFirst()) {
                list = new AdListBean();
                int version = 0;
                JSONObject json = null;
                do {
                    String config = cursor.getString(cursor.getColumnIndex("data"));
                    if (!TextUtils.isEmpty(config)) {
                        try {
                            json = new JSONObject(config);
                            version = json.getInt("versionCode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    int patid = cursor.getInt(1);
                    // A row is kept only if its JSON versionCode is at least 436 or its partid is
                    // -1. For example, data {"versionCode":435} with partid 12 is skipped.
                    if (version >= 436 || patid == -1) {
                        String isAlwaysShow = cursor.getString(9);
                        // An empty isalwaysshow is treated as 1. A non-numeric value throws, which
                        // the outer catch stops, so only the rows read so far are returned.
                        int isAlwaysShowInt = TextUtils.isEmpty(isAlwaysShow) ? 1 : Integer.parseInt(isAlwaysShow);
                        AdBean bean = new AdBean();
                        bean.id = cursor.getInt(0);
                        bean.patid = cursor.getInt(1);
                        bean.imageUrl = cursor.getString(4);
                        bean.title = cursor.getString(5);
                        bean.clickUrl = cursor.getString(6);
                        if (json != null && json.has("requireUserid")) {
                            String requireUserid = json.has("requireUserid") ? json.getString("requireUserid") : "";
                            // The requireUserid string is parsed as an int, and an empty string
                            // gives 0.
                            bean.requireUserid = TextUtils.isEmpty(requireUserid) ? 0 : Integer.parseInt(requireUserid);
                        }
                        // Start and end are read as strings and parsed. A value that does not
                        // parse ends the loop through the outer catch.
                        long startMillis = Long.parseLong(cursor.getString(2));
                        long endMillis = Long.parseLong(cursor.getString(3));

                        // Local covers go to the front. Because rows arrive oldest first, of two
                        // local covers the one saved later ends up at index 0.
                        if (bean.patid == -1) {
                            // 本地封面
                            list.hasLocalFenmian = true;
                            list.adList.add(0, bean);
                        } else {
                            // A value of 0 shows the cover only when the requested date is today
                            // and the current moment lies strictly between start and end. Any
                            // other value adds it unconditionally.
                            if (isAlwaysShowInt == 0) {
                                Calendar now = Calendar.getInstance();
                                boolean isToday = year == now.get(Calendar.YEAR) && month == now.get(Calendar.MONTH) + 1 && day == now.get(Calendar.DAY_OF_MONTH);
                                if (System.currentTimeMillis() > startMillis
                                        && System.currentTimeMillis() < endMillis
                                        && isToday) {
                                    list.adList.add(bean);
                                }
                            } else {
                                list.adList.add(bean);
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Errors are only logged, and the list built so far is returned.
            e.printStackTrace();
        } catch (Throwable t) {
            // 其它错误同样不抛出，返回已读取的结果
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Nulling database makes later calls on this object return early. The static instance is
     * cleared only by release.
     */
    public void close() {
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }

    /**
     * The update replaces every row with this partid and refreshes its save time, which getAdList
     * sorts by. An insert happens only when no row matched.
     */
    public void saveCover(long patid, long startTime, long endTime, String url, String text, String clickUrl, String data, int isAlwaysShow) {
        try {
            if (database == null || !database.isOpen()) {
                return;
            }
            ContentValues cv = new ContentValues();
            cv.put("partid", patid);
            cv.put("start", startTime);
            cv.put("end", endTime);
            cv.put("image", url);
            cv.put("text", text);
            cv.put("url", clickUrl);
            cv.put("time", System.currentTimeMillis());
            cv.put("data", data);
            cv.put("isalwaysshow", isAlwaysShow);
            long result = database.update("myday_cover", cv, "partid=?", new String[]{patid + ""});
            if (result < 1) {
                database.insert("myday_cover", null, cv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same update-then-insert pattern, keyed on version_code. There is no try/catch here, so
     * SQLite errors reach the caller.
     */
    public void saveVersionHistory(String version_name, String version_code) {
        if (database == null || !database.isOpen()) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("version_name", version_name);
        cv.put("version_code", version_code);
        cv.put("date", System.currentTimeMillis());
        long result = database.update("use_history", cv, "version_code=?", new String[]{version_code + ""});
        if (result < 1) {
            database.insert("use_history", null, cv);
        }
    }

    /**
     * Deletes every cover whose isalwaysshow is not -1, so only covers saved with -1 survive.
     * Nothing is done on a read-only database.
     */
    public void clearNonPermanentCovers() {
        if (database == null || !database.isOpen())
            return;
        if (database.isReadOnly())
            return;
        try {
            database.delete("myday_cover", "isalwaysshow!=?", new String[]{"-1"});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * getAdList reads by position: 0 id, 1 partid, 2 start, 3 end, 4 image, 5 text, 6 url, 9
     * isalwaysshow.
     */
    static class Columns {
        public static final String[] COLUMNS = {"id", "partid", "start", "end", "image", "text", "url", "time", "data", "isalwaysshow"};
    }
}
