/*
 * Keeps delayed share requests in a local SQLite table, where each row holds a user id, a URL, a
 * data string and a time. getInstance builds the single DAO and opens a writable database through
 * the inner open helper, which creates the table on first open. queryByUid and insert then use
 * that shared static database handle, so getInstance must run before either of them.
 */
package cn.ralvitor.ecalendar.sign;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.ralvitor.ecalendar.common.CalendarSettings;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareDelayDao {

    private static ShareDelayDao instance;
    private static SQLiteDatabase database;
    private static ShareDelayHelper helper;
    private Context context;


    /**
     * The first call creates the instance from the application context and opens the database;
     * later calls reopen it only if the static handle is null. An SQLException from opening
     * propagates to the caller.
     */
    public static ShareDelayDao getInstance(Context context) throws SQLException {
        if (instance != null){
            if (database == null){
                database = helper.getWritableDatabase();
            }
        }else {
            instance = new ShareDelayDao(context.getApplicationContext());
            database = helper.getWritableDatabase();
        }
        return instance;
    }

    private ShareDelayDao(Context context) {
        this.context = context;
        this.helper = new ShareDelayHelper(context);
    }

    /**
     * Reads every row for the uid into maps keyed by column name, and returns null when there is
     * none; the stored time comes back as a string under "date".
     */
    public ArrayList<HashMap<String, Object>> queryByUid(String uid, long time){
        Cursor cursor = database.query("ShareDelayed", ShareDelayColumns.columns, "uid = ? ", new String[]{uid}, null, null, null);
        ArrayList<HashMap<String, Object>> arrayList = null;
        // null when the user has no delayed share
        if (cursor.moveToFirst()) {
            arrayList = new ArrayList<>();
            do {
                HashMap<String, Object> item = new HashMap<>();
                item.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                item.put("uid", cursor.getString(cursor.getColumnIndex("uid")));
                item.put("url", cursor.getString(cursor.getColumnIndex("url")));
                item.put("data", cursor.getString(cursor.getColumnIndex("data")));
                item.put("date", cursor.getString(cursor.getColumnIndex("date")));
                arrayList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return arrayList;
    }

    /**
     * Returns false when SQLite reports failure with row id -1; the time goes into the "date"
     * column.
     */
    public boolean insert(String uid, String url, String data, long time) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("url", url);
        values.put("data", data);
        values.put("date", time);
        long id = database.insert("ShareDelayed", null, values);
        return id != -1;
    }

    static class ShareDelayColumns {
        public static final String[] columns = new String[]{"id", "uid", "url", "data", "date"};
    }

    private class ShareDelayHelper extends SQLiteOpenHelper {
        ShareDelayHelper(Context context) {
            super(context, "share_delay.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Besides creating the table, this turns on vibration in CalendarSettings, so that
            // setting changes whenever the database file is first created.
            db.execSQL("CREATE TABLE ShareDelayed(id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT NOT NULL, url TEXT NOT NULL," +
                    "data TEXT NOT NULL, date LONG NOT NULL );");
            CalendarSettings.getInstance(context).setVibrate(true);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }
    }

}
