/*
 * Returns raw cursors over the calendar tables (festivals, tasks, notes, note groups, user
 * festivals and the ecalendar festival, task and notebook tables) through a shared
 * CalendarDbManager. getInstance sets that manager, so it must run before any query or reset. Each
 * query catches every exception, prints it and returns null, so callers must check for null and
 * close any cursor they get.
 */
package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.database.Cursor;


/**
 * Read-only queries over the calendar database tables
 */
public class CalendarDataQuery {
	private static CalendarDataQuery instance;
	private static CalendarDbManager dbHelper;

	/**
	 * dbHelper is reassigned on every call, not only when the singleton is first created.
	 */
	public static CalendarDataQuery getInstance(Context context) {
		if (instance == null) {
			instance = new CalendarDataQuery();
		}
		dbHelper = CalendarDbManager.getInstance(context);
		return instance;
	}

	/**
	 * Closes the shared manager and drops the singleton. dbHelper is assigned only in getInstance,
	 * so this must not run before that has been called at least once.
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

	public Cursor queryHolidayFestivals() {
		try {
			String[] columns = { "id", "normalMonth", "normalDate", "chinaMonth", "chinaDate", "festivalName",
					"festivalType", "other" };
			// Only festivals whose festivalType equals 5 are returned, and the number is bound as
			// the string "5".
			String selection = "festivalType=?";
			String[] selectionArgs = { String.valueOf(5) };
			return dbHelper.getDatabase().query("festival", columns, selection, selectionArgs, null, null, null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public Cursor queryTasks() {
		try {
			// All task rows, unfiltered and unordered.
			String[] columns = { "id", "year", "month", "date", "hour", "minutes", "taskContent", "other" };
			return dbHelper.getDatabase().query("task", columns, null, null, null, null, null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public Cursor queryNotes() {
		try {
			String[] columns = { "id", "noteContent", "groupId", "groupName", "date" };
			return dbHelper.getDatabase().query("noteContent", columns, null, null, null, null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public Cursor queryNoteGroups() {
		try {
			String[] columns = { "id", "groupName" };
			return dbHelper.getDatabase().query("noteGroup", columns, null, null, null, null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public Cursor queryMyFestivals() {
		try {
			String[] columns = { "id", "year", "month", "date", "normalOrChina", "festivalName", "festivalType",
					"festivalCycle", "hour", "minute", "rawType" };
			// Keeps rows with a festivalType of 2 or more.
			String selection = "festivalType>=?";
			String[] selectionArgs = { String.valueOf(2) };
			return dbHelper.getDatabase().query("MyFestivals", columns, selection, selectionArgs, null, null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public Cursor queryEcalendarFestivals() {
		try {
			String[] columns = { "id", "sid", "flag", "isSyn", "festivalTitle", "festivalName", "year", "month", "date",
					"hour", "minute", "nyear", "nmonth", "ndate", "nhour", "nminute", "normalOrChina", "cycle",
					"cycleweek", "type", "isRing", "time" };
			// Same threshold as queryMyFestivals: type 2 and above.
			String selection = "type>=?";
			String[] selectionArgs = { String.valueOf(2) };
			return dbHelper.getDatabase().query("ecalendarFestival", columns, selection, selectionArgs, null, null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public Cursor queryEcalendarTasks() {
		try {
			String[] columns = { "id", "sid", "flag", "isSync", "taskName", "syear", "smonth", "sdate", "shour", "sminute",
					"eyear", "emonth", "edate", "ehour", "eminute", "nyear", "nmonth", "ndate", "nhour", "nminute",
					"cycle", "cycleweek", "isRing", "color", "isOpen", "place", "people", "time" };
			// Flag 7 is the value CalendarItemActions.moveToTrash writes for items it marks
			// deleted instead of removing, so those rows are left out.
			String selection = "flag!=?";
			String[] selectionArgs = { String.valueOf(7) };
			return dbHelper.getDatabase().query("ecalendarTask", columns, selection, selectionArgs, null,
					null, null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public Cursor queryEcalendarNotes() {
		try {
			String[] columns = { "id", "sid", "flag", "isSyn", "content", "image", "year", "month", "date",
					"hour", "minute", "mood", "label", "weather", "city", "temp", "color", "time" };
			// Excludes flag 7 rows, as queryEcalendarTasks does.
			String selection = "flag!=?";
			String[] selectionArgs = { String.valueOf(7) };
			return dbHelper.getDatabase().query("ecalendarNoteBook", columns, selection, selectionArgs, null,
					null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

}
