package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.database.Cursor;


/**
 * Read-only queries over the calendar database tables
 */
public class CalendarDataQuery {
	private static CalendarDataQuery instance;
	/**
	 * Replaced on every getInstance call with the manager for the caller's context; reset closes
	 * it.
	 */
	private static CalendarDbManager dbHelper;

	public static CalendarDataQuery getInstance(Context context) {
		if (instance == null) {
			instance = new CalendarDataQuery();
		}
		dbHelper = CalendarDbManager.getInstance(context);
		return instance;
	}

	/**
	 * Drops the singleton and closes the database manager; the next getInstance builds a new one.
	 */
	public static void reset() {
		instance = null;
		dbHelper.close();
	}

	/**
	 * Forgets the singleton once the legacy tables are dropped (EcalendarBackupHelper), without
	 * closing the shared database the rest of the app still uses.
	 */
	public static void clearOldData() {
		instance = null;
	}

	/**
	 * Each query returns an open cursor the caller must close, or null after any exception is
	 * logged.
	 */
	public Cursor queryHolidayFestivals() {
		try {
			String[] args = { "id", "normalMonth", "normalDate", "chinaMonth", "chinaDate", "festivalName",
					"festivalType", "other" };
			// Only festivals with festivalType 5 are returned.
			String selection = "festivalType=?";
			String[] selectionArgs = { String.valueOf(5) };
			Cursor localCursor = dbHelper.getDatabase().query("festival", args, selection, selectionArgs, null, null, null, null);
			return localCursor;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public Cursor queryTasks() {
		try {
			String[] args = { "id", "year", "month", "date", "hour", "minutes", "taskContent", "other" };
			Cursor localCursor = dbHelper.getDatabase().query("task", args, null, null, null, null, null, null);
			return localCursor;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public Cursor queryNotes() {
		try {
			String[] args = { "id", "noteContent", "groupId", "groupName", "date" };
			Cursor localCursor = dbHelper.getDatabase().query("noteContent", args, null, null, null, null, null);
			return localCursor;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public Cursor queryNoteGroups() {
		try {
			String[] args = { "id", "groupName" };
			Cursor localCursor = dbHelper.getDatabase().query("noteGroup", args, null, null, null, null, null);
			return localCursor;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public Cursor queryMyFestivals() {
		try {
			String[] args = { "id", "year", "month", "date", "normalOrChina", "festivalName", "festivalType",
					"festivalCycle", "hour", "minute", "rawType" };
			// Rows with festivalType below 2 are left out.
			String selection = "festivalType>=?";
			String[] selectionArgs = { String.valueOf(2) };
			Cursor localCursor = dbHelper.getDatabase().query("MyFestivals", args, selection, selectionArgs, null, null, null);
			return localCursor;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public Cursor queryEcalendarFestivals() {
		try {
			String[] args = { "id", "sid", "flag", "isSyn", "festivalTitle", "festivalName", "year", "month", "date",
					"hour", "minute", "nyear", "nmonth", "ndate", "nhour", "nminute", "normalOrChina", "cycle",
					"cycleweek", "type", "isRing", "time" };
			String selection = "type>=?";
			String[] selectionArgs = { String.valueOf(2) };
			Cursor localCursor = dbHelper.getDatabase().query("ecalendarFestival", args, selection, selectionArgs, null, null, null);
			return localCursor;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public Cursor queryEcalendarTasks() {
		try {
			String[] args = { "id", "sid", "flag", "isSync", "taskName", "syear", "smonth", "sdate", "shour", "sminute",
					"eyear", "emonth", "edate", "ehour", "eminute", "nyear", "nmonth", "ndate", "nhour", "nminute",
					"cycle", "cycleweek", "isRing", "color", "isOpen", "place", "people", "time" };
			// Excludes rows with flag 7, the value moveToTrash sets when marking an item deleted.
			String selection = "flag!=?";
			String[] selectionArgs = { String.valueOf(7) };
			Cursor localCursor = dbHelper.getDatabase().query("ecalendarTask", args, selection, selectionArgs, null,
					null, null, null);
			return localCursor;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public Cursor queryEcalendarNotes() {
		try {
			String[] args = { "id", "sid", "flag", "isSyn", "content", "image", "year", "month", "date",
					"hour", "minute", "mood", "label", "weather", "city", "temp", "color", "time" };
			// Same flag 7 exclusion as queryEcalendarTasks.
			String selection = "flag!=?";
			String[] selectionArgs = { String.valueOf(7) };
			Cursor localCursor = dbHelper.getDatabase().query("ecalendarNoteBook", args, selection, selectionArgs, null,
					null, null);
			return localCursor;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

}
