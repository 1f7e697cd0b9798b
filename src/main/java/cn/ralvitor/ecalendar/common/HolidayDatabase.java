/*
 * Stores server-supplied holiday data in the SQLite database serverData.db. The holiday table
 * holds one status per year, month, date and source, and updateInfo holds key/value pairs such as
 * the "update" timestamp. A lazily created singleton opens the writable database in its
 * constructor. The transaction methods expose the raw SQLiteDatabase calls so a caller can wrap
 * bulk work in order: beginTransaction, then deleteHolidays or insertHoliday, then
 * setTransactionSuccessful, then endTransaction.
 */
package cn.ralvitor.ecalendar.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.ralvitor.ecalendar.refactoring.gson.bean.HolidayBean;


public class HolidayDatabase {
   private SQLiteDatabase database = null;
   private Context context;
   private DatabaseHelper helper = null;
   private static HolidayDatabase instance;


   private HolidayDatabase(Context context) {
      this.helper = new DatabaseHelper(context);
      this.database = helper.getWritableDatabase();
      this.context = context;
   }

   /**
    * Holds the application context rather than the caller's, so the singleton does not keep an
    * Activity alive.
    */
   public static HolidayDatabase getInstance(Context context) {
      if (instance == null) {
         instance = new HolidayDatabase(context.getApplicationContext());
      }
      return instance;
   }

   /**
    * Returns the status of the first row matching all four fields, or -1 when there is no match or
    * the query throws. The numbers are bound as strings; year and date are text columns holding
    * the inserted numbers as text, and month has numeric affinity, so equal values still match.
    */
   public int queryHolidayStatus(int year, int month, int date, String fromWhere) {
      Cursor c = null;
      int result = -1;
      try {
         if (this.database != null) {
            c = this.database.query("holiday", new String[]{"status"}, "year = ? AND month = ? AND date = ? AND fromWhere = ?", new String[]{"" + year, "" + month, "" + date, fromWhere}, null, null, null);
            if (c != null && c.moveToFirst()) {
               result = c.getInt(0);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (c != null) {
            c.close();
         }

      }

      return result;
   }

   public long insertHoliday(HolidayBean bean, String fromWhere) {
      ContentValues values = new ContentValues();
      // bean.date packs year, month and day into one integer; for example 12345678 splits into
      // 1234, 56 and 78.
      values.put("year", bean.date / 10000);
      values.put("month", bean.date / 100 % 100);
      values.put("date", bean.date % 100);
      values.put("status", bean.status);
      values.put("fromWhere", fromWhere);
      // data is declared not null, so an empty string is stored.
      values.put("data", "");
      return this.database.insert("holiday", null, values);
   }

   public void beginTransaction() {
      this.database.beginTransaction();
   }

   /**
    * Upsert: it updates rows whose key matches and inserts only when none was updated. Because the
    * key is used as a LIKE pattern, % or _ in it act as wildcards.
    */
   public void saveUpdateInfo(String key, String value) {
      ContentValues values = new ContentValues();
      values.put("key", key);
      values.put("value", value);
      int rows = this.database.update("updateInfo", values, "key LIKE ? ", new String[]{key});
      if (rows <= 0) {
         this.database.insert("updateInfo", null, values);
      }

   }

   public void setTransactionSuccessful() {
      this.database.setTransactionSuccessful();
   }

   public void endTransaction() {
      this.database.endTransaction();
   }

   public int deleteHolidays() {
      // Every autoincrement id is positive, so id > -1 removes all holiday rows.
      return this.database.delete("holiday", "id>?", new String[]{"-1"});
   }

   /**
    * Reads the value column (index 2 of PROJECTION) of the row whose key matches "update", as a
    * long, and returns 0 when the row is missing or the query fails.
    */
   public long queryUpdateTime() {
      Cursor c = null;
      long result = 0L;
      try {
         if (this.database != null) {
            c = this.database.query("updateInfo", HolidayDatabase.Columns.PROJECTION, "key like ? ", new String[]{"update"}, null, null, null);
            if (c != null && c.moveToFirst()) {
               result = c.getLong(2);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (c != null) {
            c.close();
         }

      }

      return result;
   }

   private class DatabaseHelper extends SQLiteOpenHelper {
      DatabaseHelper(Context context) {
         // Version 1; onUpgrade just reruns onCreate, whose "if not exists" leaves any existing
         // tables and data untouched.
         super(context, "serverData.db", null, 1);
      }

      @Override
      public void onCreate(SQLiteDatabase db) {
         String sql = "create table if not exists holiday (id integer primary key autoincrement, year text not null, month long not null,date text not null,status text not null,fromWhere text not null,data text not null );";
         db.execSQL(sql);
         sql = "create table if not exists updateInfo (id integer primary key autoincrement, key text not null,value text not null );";
         db.execSQL(sql);
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
         this.onCreate(db);
      }
   }

   static class Columns {
      public static final String[] PROJECTION = new String[]{"id", "key", "value"};
   }
}
