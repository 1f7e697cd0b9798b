/*
 * Keeps a process-wide SQLite cache of three small tables: history text keyed by an id string,
 * closed-ad records keyed by item id and type, and a table whose autoincrement row ids serve as
 * reusable reminder request codes. getInstance must be called first. It builds the private open
 * helper and opens the writable database, which every other method then uses through static
 * fields. Saves work as update-then-insert, and the two query methods return open cursors that the
 * caller must close.
 */
package cn.ralvitor.ecalendar.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.ralvitor.ecalendar.common.CalendarSettings;

public class CacheDatabase {
	private static CacheOpenHelper openHelper;
	private static SQLiteDatabase database;
	private static CacheDatabase instance;
	private Context context;

	private CacheDatabase(Context context) {
		this.context = context;
		openHelper = new CacheOpenHelper(this.context);
	}

	/**
	 * Creates the singleton with the application context on first use and opens the database;
	 * later calls only reopen it when the static handle is null. Can throw SQLException when the
	 * file cannot be opened for writing.
	 */
	public static CacheDatabase getInstance(Context context) throws SQLException {
		if (instance != null) {
			if (database == null) {
				database = openHelper.getWritableDatabase();
			}
		} else {
			instance = new CacheDatabase(context.getApplicationContext());
			database = openHelper.getWritableDatabase();
		}
		return instance;
	}

	/**
	 * Returns the row id for the (dataId, idFrom) pair, inserting the pair first if it is absent,
	 * so repeated calls with the same pair return the same code. If the insert fails, the second
	 * lookup still yields -1.
	 */
	public int getRequestCode(long dataId, int idFrom) {
		int result = queryRequestCode(dataId, idFrom);
		if (result != -1)
			return result;
		else {
			ContentValues values = new ContentValues();
			values.put("DataID", dataId);
			values.put("IdFrom", idFrom);
			database.insert("RemindRequestCode", null, values);
			return queryRequestCode(dataId,idFrom);
		}
	}

	private int queryRequestCode(long dataId, int idFrom) {
		Cursor cursor = database.query("RemindRequestCode", new String[] { "id" }, "DataID = "+dataId+" and IdFrom = "+idFrom, null,null, null, null);
		int id = -1;
		if(cursor != null) {
			// -1 means no row matched; if duplicates exist, the first row returned wins.
			if(cursor.getCount()>0&&cursor.moveToFirst()){
				id = cursor.getInt(0);
			}
			cursor.close();
		}
		return id;
	}

	/**
	 * The caller owns the returned cursor. Because the match uses LIKE, % and _ in idKey act as
	 * wildcards, and SQLite ignores ASCII case.
	 */
	public synchronized Cursor queryHistory(String idKey) {
		return database.query("historyCache", HistoryColumns.columns, "IdKey LIKE ? ", new String[] { idKey }, null,
				null, null);
	}

	public synchronized Cursor queryCloseAd(String itemId,String type) {
		return database.query("closeAdCache", CloseAdColumns.columns, "item_id LIKE ? and type LIKE ? ", new String[] {itemId,type }, null,
				null, null);
	}

	public void saveHistory(String idKey, String content, long date) {
		CommonUtils.log("e", "Process", "insertToCache " + "Process pid--->" + android.os.Process.myPid());
		ContentValues values = new ContentValues();
		values.put("IdKey", idKey);
		values.put("content", content);
		values.put("date", date);
		// update returns the number of rows changed, and zero means nothing matched, so a new row
		// is inserted. Every row matching idKey is overwritten.
		if (database.update("historyCache", values, "IdKey LIKE ? ", new String[] { idKey }) <= 0)
			database.insert("historyCache", null, values);
	}

	public void deleteHistory(String idKey){
		database.delete("historyCache", "IdKey LIKE ? ", new String[] { idKey });
	}

	public void deleteCloseAd(String itemId,String type){
		database.delete("closeAdCache", "item_id LIKE ? and type LIKE ? ", new String[] { itemId,type });
	}

	public synchronized void saveCloseAd(String itemId,String type, long date) {
		CommonUtils.log("e", "Process", "insertToCache " + "Process pid--->" + android.os.Process.myPid());
		ContentValues values = new ContentValues();
		values.put("item_id", itemId);
		values.put("type", type);
		values.put("date", date);
		// The update matches on item_id and type; a new row is inserted only when no row has that
		// item_id and type.
		if (database.update("closeAdCache", values, "item_id LIKE ? and type LIKE ? ", new String[] {itemId,type}) <= 0)
			database.insert("closeAdCache", null, values);
	}

	private class CacheOpenHelper extends SQLiteOpenHelper {

		CacheOpenHelper(Context context) {
			super(context, "history_cache.db", null, 3);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Tables use IF NOT EXISTS because onUpgrade reruns this method on an existing file,
			// and tables already present keep their old columns. The vibrate setting is switched
			// on every time this runs, both on creation and on each upgrade.
			db.execSQL("CREATE TABLE if not exists historyCache("+
				   "id INTEGER PRIMARY KEY AUTOINCREMENT, "+
				   "IdKey TEXT NOT NULL, "+
				   "content TEXT NOT NULL," +
				   "date LONG NOT NULL " +
				   ");");
			db.execSQL("CREATE TABLE if not exists closeAdCache("+
					   "id INTEGER PRIMARY KEY AUTOINCREMENT, "+
					   "item_id TEXT NOT NULL, "+
					   "type TEXT NOT NULL,"+
					   "date LONG NOT NULL " +
					   ");");
			db.execSQL("CREATE TABLE if not exists RemindRequestCode ( id INTEGER PRIMARY KEY AUTOINCREMENT, DataID INTEGER NOT NULL, IdFrom INTEGER NOT NULL );");
			CalendarSettings.getInstance(context).setVibrate(true);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	static class HistoryColumns {
		/**
		 * Column order fixes the cursor indexes: 0 id, 1 IdKey, 2 content, 3 date.
		 */
		public static final String[] columns = { "id", "IdKey", "content", "date" };
	}
	static class CloseAdColumns {
		public static final String[] columns = { "id", "item_id", "type", "date" };
	}
}
