/*
 * Stores integer-keyed string settings in the SharedPreferences table of the PreSettings SQLite
 * database, with values optionally encrypted on write and decrypted on read through EcalendarLib.
 * The single instance opens the writable database in its constructor. If that opening created the
 * table, it moves the old eCalendarSync and eCalendar XML preferences in once. Batched writes wrap
 * putValue in beginTransaction, markTransactionSuccessful and endTransaction, in that order.
 */
package cn.ralvitor.ecalendar.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.ralvitor.ecalendar.common.libs.EcalendarLib;

import java.io.File;

public class PreSettingsManager {
	private Context context;
	private PreSettingsHelper dbHelper = null;
	private SQLiteDatabase database = null;

	private static PreSettingsManager instance = null;

	/**
	 * Opening the database runs onCreate when the file is new, which sets tableCreated. The flag
	 * is cleared before migrating, so migration follows only that creation.
	 */
	private PreSettingsManager(Context mContext) {
		dbHelper = new PreSettingsHelper(mContext);
		if (database == null)
			database = dbHelper.getWritableDatabase();
		context = mContext;
		if (dbHelper.tableCreated) {
			dbHelper.tableCreated = false;
			loadXMLPreferences();
		}
	}

	/**
	 * Keeps the application context rather than the caller's, so no Activity is held by the
	 * instance.
	 */
	public static PreSettingsManager getInstance(Context mContext) {
		if (instance == null)
			instance = new PreSettingsManager(mContext.getApplicationContext());
		return instance;
	}

	// Moves the legacy XML preferences into the database and deletes the XML files
	private void loadXMLPreferences() {
		long longValue = 0;
		String stringValue = "";
		SharedPreferences prefs = null;
		String packageName = context.getPackageName();

		File file = new File("/data/data/" + packageName + "/shared_prefs/eCalendarSync.xml");
		// Every write below shares one transaction committed at the end. Values equal to their old
		// default are skipped, keys 1, 2, 5 and 6 are stored encrypted, and synClientValue is
		// always written using its default when absent.
		beginTransaction();
		if (file.exists()) {
			prefs = context.getSharedPreferences("eCalendarSync", Context.MODE_PRIVATE);
			stringValue = prefs.getString("userUID", "");
			if (!stringValue.equals(""))
				putValue(1, stringValue, true);
			stringValue = prefs.getString("userAcctk", "");
			if (!stringValue.equals(""))
				putValue(2, stringValue, true);
			longValue = prefs.getLong("LastSynTX", 0);
			if (longValue != 0)
				putValue(3, longValue + "", false);
			longValue = prefs.getLong("LastSynTime", 0);
			if (longValue != 0)
				putValue(4, longValue + "", false);
			stringValue = prefs.getString("userName", "");
			if (!stringValue.equals(""))
				putValue(5, stringValue, true);
			stringValue = prefs.getString("userPwd", "");
			if (!stringValue.equals(""))
				putValue(6, stringValue, true);
			stringValue = prefs.getString("loginDeviceNumber", "");
			if (!stringValue.equals(""))
				putValue(7, stringValue, false);
			stringValue = prefs.getString("synClientValue", "and;1.0.0;appchina");
			putValue(10, stringValue, false);
			file.delete();
		}
		file = new File("/data/data/" + packageName + "/shared_prefs/eCalendar.xml");
		if (file.exists()) {
			prefs = context.getSharedPreferences("eCalendar", Context.MODE_PRIVATE);

			stringValue = prefs.getString("BgPicPath", "");
			if (!stringValue.equals(""))
				putValue(86, stringValue, false);
			stringValue = prefs.getString("CityWeatherName", "");
			if (!stringValue.equals(""))
				putValue(18, stringValue, false);
			stringValue = prefs.getString("CityWeatherKey", "");
			if (!stringValue.equals(""))
				putValue(19, stringValue, false);
			int intValue = prefs.getInt("NeedzhidingFestivalId", 0);
			if (intValue != 0)
				putValue(21, intValue + "", false);
			stringValue = prefs.getString("WeatherThemeDir", "");
			if (!stringValue.equals(""))
				putValue(22, stringValue, false);
			stringValue = prefs.getString("NoteBookPsw", "");
			if (!stringValue.equals(""))
				putValue(23, stringValue, false);
			stringValue = prefs.getString("GetNoteBookPswEmail", "");
			if (!stringValue.equals(""))
				putValue(24, stringValue, false);
			// Widget positions default to 1, so 1 is the value skipped here.
			intValue = prefs.getInt("WidgetBgPosition_1", 1);
			if (intValue != 1)
				putValue(28, intValue + "", false);
			intValue = prefs.getInt("WidgetBgPosition_2", 1);
			if (intValue != 1)
				putValue(29, intValue + "", false);
			intValue = prefs.getInt("WidgetBgPosition_3", 1);
			if (intValue != 1)
				putValue(30, intValue + "", false);
			intValue = prefs.getInt("WidgetBgPosition_4", 1);
			if (intValue != 1)
				putValue(31, intValue + "", false);
			intValue = prefs.getInt("WeekFirstDay", 0);
			if (intValue != 0)
				putValue(34, intValue + "", false);
			file.delete();
		}
		markTransactionSuccessful();
		endTransaction();
	}

	/**
	 * onUpgrade reruns the same create-if-not-exists statement. That also sets tableCreated, so an
	 * upgrade triggers the XML migration again.
	 */
	private class PreSettingsHelper extends SQLiteOpenHelper {
		private static final int DB_VERSION = 1;
		public boolean tableCreated = false;

		PreSettingsHelper(Context context) {
			super(context, "PreSettings", null, DB_VERSION);
		}

		@Override
		public synchronized SQLiteDatabase getWritableDatabase() {
			return super.getWritableDatabase();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table if not exists SharedPreferences (id integer primary key autoincrement, key integer,value text);");
			tableCreated = true;
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}
	}

	/**
	 * Reads the value of the first row for the key. Any query error, including no row for the key,
	 * is swallowed and yields null. With isSC the text is decrypted in mode 1, and null stays
	 * null.
	 */
	public String getValue(int code, boolean isSC) {
		String result = null;
		try {
			result = DatabaseUtils.stringForQuery(database, "SELECT value FROM SharedPreferences WHERE key=?", new String[] { "" + code });
		} catch (Exception e) {
		}
		return isSC ? (result != null ? EcalendarLib.getInstance().doTheSecrypt(result, 1) : null) : result;
	}

	public void beginTransaction() {
		database.beginTransaction();
	}

	/**
	 * Updates the row for code and inserts only when no row was updated, so repeated puts keep one
	 * row per key. With isSC the value is encrypted in mode 1 to match getValue. Failures are
	 * ignored silently.
	 */
	public void putValue(int code, String value, boolean isSC) {
		try {
			ContentValues values = new ContentValues();
			values.put("key", code);
			values.put("value", isSC ? EcalendarLib.getInstance().doTheEncrypt(value, 1) : value);
			if (database.update("SharedPreferences", values, "key=?", new String[] { "" + code }) <= 0)
				database.insert("SharedPreferences", null, values);
		} catch (Exception e) {
		}
	}

	/**
	 * Unless this runs before endTransaction, every write since beginTransaction is rolled back.
	 */
	public void markTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	public void endTransaction() {
		database.endTransaction();
	}
}
