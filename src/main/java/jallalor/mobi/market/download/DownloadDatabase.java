package jallalor.mobi.market.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The record of downloaded packages (table downloads: _id, url, pkg, version_code, version_name,
 * time, upload_time). Rows whose upload_time is 0 are the installs not yet reported by the
 * offline statistics; saveUploadTime marks them reported.
 */
public class DownloadDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "market_download.db";
    private static final String TABLE = "downloads";
    private static DownloadDatabase instance;

    private DownloadDatabase(Context context) {
        super(context, DB_NAME, null, 1);
    }

    public static synchronized DownloadDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT,"
                + " pkg TEXT, version_code INTEGER, version_name TEXT, time INTEGER, upload_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long addRecord(String url, String pkg, long versionCode, String versionName, long time, long uploadTime) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("pkg", pkg);
        values.put("version_code", versionCode);
        values.put("version_name", versionName);
        values.put("time", time);
        values.put("upload_time", uploadTime);
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /** The rows not reported yet; column 3 is the id (version code) and column 4 the type (version name). */
    public Cursor queryInstalls() {
        return getReadableDatabase().query(TABLE, new String[] { "_id", "url", "pkg", "version_code", "version_name", "time" },
                "upload_time = ?", new String[] { "0" }, null, null, "time");
    }

    public void saveUploadTime(long time) {
        ContentValues values = new ContentValues();
        values.put("upload_time", time);
        getWritableDatabase().update(TABLE, values, "upload_time = ?", new String[] { "0" });
    }
}
