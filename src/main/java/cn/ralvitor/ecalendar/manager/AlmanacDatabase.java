/*
 * Wraps a SQLite file in the app's root directory as a shared singleton: the file is unpacked from
 * the bundled archive when missing and opened read-write. Almanac lookups turn a cyclical month
 * and day into the jx and gz keys and read the yi and ji texts from table huangli2012.
 * getMonthAlmanac walks calendar days across several months, converts each one with
 * CnNongLiManager and collects one bean per day. The dream queries return cursors from table dream
 * by level and parent. The database handle is static, so every instance shares it, and close()
 * drops both it and the instance so that the next getInstance opens it again.
 */
package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.ralvitor.ecalendar.bean.AlmanacBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ZipUnpacker;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;


import java.io.File;
import java.util.ArrayList;

public class AlmanacDatabase {
	/**
	 * Shared by all instances and checked by getInstance to decide whether a new instance, and so
	 * a new open, is needed.
	 */
	private static SQLiteDatabase database;
	private static AlmanacDatabase instance;
	public String jxColumn = "jx";
	public String gzColumn = "gz";
	public String yiColumn = "yi";
	public String jiColumn = "ji";

	/**
	 * Order matters: positions 2 and 3 hold ji and yi, and the query methods read the cursor by
	 * these positions.
	 */
	private String[] allColumns = {
			jxColumn,gzColumn,
			jiColumn,yiColumn
	};
	private String versionTable = "version";
	private String idColumn = "id";
	private String versionCodeColumn = "versioncode";
	private String[] versionColumns = {
			idColumn,
			versionCodeColumn
	};


	/**
	 * A missing file is first unpacked from the bundled archive. database stays null when the
	 * file is still missing, the unpacker is busy or the open fails.
	 * getInstance retries on its next call.
	 */
	private AlmanacDatabase(Context context) {
		File file = new File(AppConstants.rootDir + "etouch_ecalendar" + ".db");
		if (!file.exists()) {
			ZipUnpacker.unpackDatabases(context);
		}
		if(file.exists()){
			if (ZipUnpacker.isIdle) {
				try {
					database = SQLiteDatabase.openDatabase(AppConstants.rootDir + "etouch_ecalendar" + ".db", null,
							SQLiteDatabase.OPEN_READWRITE);
				} catch (Exception e) {
					database = null;
				}
			} else {
				database = null;
			}
		}
	}

	/**
	 * A new instance is built when none exists, when no database is open, or when the handle was
	 * closed, for example after close().
	 */
	public static synchronized AlmanacDatabase getInstance(Context context) {
		boolean isOpen = false;
		if (database != null) {
			isOpen = database.isOpen();
		}

		if (instance == null || database == null || !isOpen) {
			instance = new AlmanacDatabase(context);
		}
		return instance;
	}
	
	/**
	 * Fills length consecutive days starting at day start of year/month. Indexes 4 and 5 of the
	 * conversion result (the cyclical month and day) feed the lookup.
	 */
	private void fillDays(Context context, ArrayList<AlmanacBean> datas, CnNongLiManager manager, int length, int year, int month, int start){
		for (int i = 0; i < length; i++) {
			long[] lunar = manager.calGongliToNongli(year, month, start+i);
			AlmanacBean data = queryAlmanac((int) lunar[4], (int)lunar[5],context);
			// queryAlmanac always returns a new bean, even when nothing matched, so every
			// requested day gets an entry in the list.
			data.year = year;
			data.month = month;
			data.day = start+i;
			datas.add(data);
		}
	}

	private AlmanacBean queryAlmanac(int cyclicalMonth,int cyclicalDay , Context context){
		AlmanacBean data = new AlmanacBean();
		// Java's % keeps the sign, so jx can be negative. Example: month 2014 gives 2012%12 = 8;
		// for day 30 the value is (30-8)%12 = 10, for 3 it is -5. gz = 30%60 = 30.
		int jx = (cyclicalDay-(cyclicalMonth -2)%12)%12;
		int gz = cyclicalDay % 60;
		if (database != null) {
			// The keys are ints joined into the where clause, and only the first matching row is
			// read.
			Cursor cursor = database.query("huangli2012", allColumns, " jx = " + jx + " and gz="+gz, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				data.yi = cursor.getString(3);
				data.ji = cursor.getString(2);
			}
			if (cursor != null)
				cursor.close();
		}

		return data;
	}
	
	/**
	 * Callers reading these cursors by position get id, step, name, parentId and sort, in that
	 * order.
	 */
	static class DreamColumns{
        public static final String[] projection = {
                "id",
                "step",
                "name",
                "parentId",
                "sort",
        };
    }
	
	/**
	 * Top level of the dream tree (step 1, parentId 0), with the highest sort first. Returns null
	 * when no database is open, and the caller must close the returned cursor.
	 */
	public Cursor queryStep1Dreams(){
        if(null != database){
            return database.query(
                    "dream",
                    DreamColumns.projection,
                    "step=? and parentId=?", new String[]{"1","0"},
                    null,
                    null,
                    "sort DESC");
        }
        return null;
    }
	
	/**
	 * Second level: step 2 rows whose parentId is the given id from a step 1 row.
	 */
	public Cursor queryStep2Dreams(int parentId){
        if(null != database){
            return database.query(
                    "dream",
                    DreamColumns.projection,
                    "step=? and parentId=?", new String[]{"2",""+parentId},
                    null,
                    null,
                    "sort DESC");
        }
        return null;
    }
	
	/**
	 * Third level: step 3 rows under the given step 2 parent.
	 */
	public Cursor queryStep3Dreams(int parentId){
        if(null != database){
            return database.query(
                    "dream",
                    DreamColumns.projection,
                    "step=? and parentId=?", new String[]{"3",""+parentId},
                    null,
                    null,
                    "sort DESC");
        }
        return null;
    }
	
	/**
	 * The name is passed to LIKE unchanged, so the caller supplies any % wildcards. Only step 3
	 * rows are searched.
	 */
	public Cursor queryDreamsByName(String name){
        if(null != database){
            return database.query(
                    "dream",
                    DreamColumns.projection,
                    "step=? and name like ?", new String[]{"3",name},
                    null,
                    null,
                    "sort DESC");
        }
        return null;
    }

	/**
	 * Uses the same keys as queryAlmanac but always fills placeholder text on failure:
	 * InitWithNoData when no row matches, and a fixed no-data string when no database is open or
	 * the query throws.
	 */
	public AlmanacBean getDayAlmanac( int cyclicalMonth ,int cyclicalDay, Context context) {
		AlmanacBean data = new AlmanacBean();
		try {
			int jx = (cyclicalDay-(cyclicalMonth -2)%12)%12;
			int gz = cyclicalDay % 60;
			if (database != null) {
				Cursor cursor = database.query("huangli2012", allColumns, " jx = " + jx + " and gz="+gz, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					data.yi = cursor.getString(3);
					data.ji = cursor.getString(2);
				} else {
					data.InitWithNoData(context);
				}
				if (cursor != null)
					cursor.close();
				else
					data.InitWithNoData(context);
			} else {
				data.ji = "暂无数据";
				data.yi = "暂无数据";
			}
		} catch (Exception e) {
			data.ji = "暂无数据";
			data.yi = "暂无数据";
		}

		return data;
	}

	/**
	 * Collects the days from day d of year/month up to day shift_d of a later month: the rest of
	 * the first month, lines - 1 full months, then shift_d days.
	 */
	public ArrayList<AlmanacBean> getMonthAlmanac(int year, int month, int d, int firstDayofWeek, int shift_month, int shift_d, CnNongLiManager manager, Context context) {
		ArrayList<AlmanacBean> allData = new ArrayList<AlmanacBean>();

		int days = CommonUtils.getDaysBetween(year, month, d, firstDayofWeek, shift_month, shift_d);
		int lines = 1;
		// Mapping: up to 28 days gives 1, up to 56 gives 2, up to 84 or above 100 gives 3, and 85
		// to 100 gives 4.
		if (days <= 28) {
			lines = 1;
		} else if (days <= 56) {
			lines = 2;
		} else if (days <= 84 || days > 100) {
			lines = 3;
		} else
			lines = 4;
		
		int i;
		// Counts day d itself. Example: December 2014 with d = 20 gives 31 - 20 + 1 = 12 days.
		int restDays = CommonUtils.getMonthDayCount(year, month) - d + 1;
		CommonUtils.log("---1--- "+year+"年"+month+"月  restDays: "+ restDays );
		
		fillDays(context,allData, manager,restDays,year,month,d);
		CommonUtils.log("---1--- size: "+allData.size());
		
		for (i = 1; i < lines; i++) {
			// December rolls over to January of the next year.
			if (month == 12) {
				month = 1;
				year++;
			} else {
				month++;
			}
			int total = CommonUtils.getMonthDayCount(year, month);
			CommonUtils.log("---"+i+"--- "+year+"年"+month+"月  restDays: "+ total );
			
			fillDays(context,allData, manager,total,year,month,1);
			CommonUtils.log("---"+i+"--- size: "+allData.size());
		}

		// Advances once more to reach the month that supplies the trailing shift_d days.
		if (month == 12) {
			month = 1;
			year++;
		} else {
			month++;
		}
		
		CommonUtils.log("---End--- "+year+"年"+month+"月  restDays: "+ shift_d );
		fillDays(context,allData, manager,shift_d,year,month,1);
		CommonUtils.log("---End--- size: "+allData.size());
		
		return allData;
	}

	/**
	 * Resets the static state so that the next getInstance reopens the file. Any exception from
	 * closing is ignored.
	 */
	public void close() {
		try {
			if (database != null) {
				database.close();
			}
			database = null;
			instance = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Reads versioncode, which is index 1 of versionColumns, from the first row of the version
	 * table. Returns 0 when no database is open, the table is empty or the query fails.
	 */
	public int getVersionCode() {
		int versionCode = 0;
		try {
			if (database != null) {
				Cursor cursor = database.query(versionTable, versionColumns, null, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					versionCode = cursor.getInt(1);
				}
				if (cursor != null)
					cursor.close();
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		return versionCode;
	}
}
