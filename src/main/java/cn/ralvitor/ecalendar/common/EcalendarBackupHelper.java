/*
 * Moves calendar events and notebook groups between legacy storage and the current database.
 * restoreFromVersion picks a reader by version number. Each reader appends beans to two
 * caller-supplied lists, one for events and one for groups, taken either from old tables through
 * CalendarDataQuery or from JSON-per-line files under AppConstants.rootDir. The restore then
 * inserts groups before events through CalendarDbManager, skipping rows that already exist. For
 * version 0, the merged legacy data is also appended, encrypted, to files under
 * AppConstants.backupDir, and the legacy tables are then dropped. exportToZipBackFile goes the
 * other way, writing current groups and events as JSON lines to the two files that
 * readVersion600Files reads back.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.EcalendarNoteBookGroupBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableNoteBook;
import cn.ralvitor.ecalendar.common.libs.EcalendarLib;
import cn.ralvitor.ecalendar.manager.CalendarDataQuery;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;


import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EcalendarBackupHelper {
	/**
	 * File names used both by exportToZipBackFile when writing and by readVersion600Files when
	 * reading, both under AppConstants.rootDir. They are public and mutable, so changing one
	 * changes both paths at once; the export and the restore stay paired only if they are changed
	 * together.
	 */
	public static String tableDataFileName = "ecalendarTableData600.txt"; // 日程信息记录文件名
	public static String noteGroupFileName = "ecalendarNoteGroup600.txt"; // 笔记本分组信息记录文件名
	/**
	 * Set to true only by readVersion600Files and readVersion340Files, when a restored event has
	 * sub_catid 5001. This class never sets it back to false, so it stays true for the rest of
	 * this instance's life once any such record is seen.
	 */
	public	boolean hasSpecialCategory = false;
	/**
	 * Used only to obtain the CalendarDbManager, CalendarDataQuery and CalendarSettings
	 * singletons.
	 */
	private Context context;

	public EcalendarBackupHelper(Context c){
		context = c;
	}

	/**
	 * Reads legacy records for the given version into two local lists, inserts the ones not
	 * already in the database, and returns how many group rows and event rows were inserted
	 * together. Version 0 means reading every legacy database layout and merging them. Any version
	 * without a case reads nothing, so the method returns 0.
	 */
	public int restoreFromVersion(int version) {
		boolean isFoundRecoveryData = false;
		ArrayList<EcalendarTableDataBean> dataList = new ArrayList<EcalendarTableDataBean>();
		ArrayList<EcalendarNoteBookGroupBean> noteGroupList = new ArrayList<EcalendarNoteBookGroupBean>();
		// Versions 300 and 330 try their old database tables first and fall back to their backup
		// files only when the reader reports nothing found. Versions 212, 340 and 600 ignore the
		// reader's result, so for them isFoundRecoveryData stays false and the version-0 backup
		// below never runs.
		switch (version) {
		case 0:
			// 先查询3.3.0版数据库的数据，然后查询3.0.0和2.1.2版的数据，再合并

			// 3.3.0版数据库的数据
			readVersion330FromDb(dataList, noteGroupList);
			
			// 3.0.0版数据库的数据
			ArrayList<EcalendarTableDataBean> dataList_300 = new ArrayList<EcalendarTableDataBean>();
			ArrayList<EcalendarNoteBookGroupBean> noteGroupList_300 = new ArrayList<EcalendarNoteBookGroupBean>();
			// The 3.0.0 and 2.1.2 data go into separate lists so that mergeRecords can drop their
			// records that duplicate the 3.3.0 records already in dataList.
			readVersion300FromDb(dataList_300, noteGroupList_300);
			CommonUtils.logInfo("备份 获取v3.0.0版数据库数据：dataList_300:" + dataList_300.size() + ",noteGroupList_300:"
			        + noteGroupList_300.size());
			// 2.1.2的数据
			ArrayList<EcalendarTableDataBean> dataList_212 = new ArrayList<EcalendarTableDataBean>();
			ArrayList<EcalendarNoteBookGroupBean> noteGroupList_212 = new ArrayList<EcalendarNoteBookGroupBean>();
			readVersion212FromDb(dataList_212, noteGroupList_212);
			
			// 合并各版本的数据
			mergeRecords(dataList, noteGroupList, dataList_300, noteGroupList_300, false);
			// The merges run in order 300, then 212. The second merge compares 2.1.2 records
			// against the 3.3.0 records plus the 3.0.0 records just appended. A record present in
			// all three layouts therefore ends up once in the result.
			mergeRecords(dataList, noteGroupList, dataList_212, noteGroupList_212, false);
			
			// True when any legacy record or group survived the merge. Only this flag, together
			// with version 0, triggers backupToFiles at the end.
			isFoundRecoveryData = (dataList.size()==0&&noteGroupList.size()==0)?false:true;
			
			CommonUtils.logInfo("备份恢复：isFoundRecoveryData-->" + isFoundRecoveryData + "---dataList-->" + dataList.size()
			        + "---noteGroup-->" + noteGroupList.size());
			break;
		case 212:

			readVersion212FromDb(dataList, noteGroupList);
			break;
		case 300:

			// If the 3.0.0 festival/task table is empty, this is false even when notes were read,
			// so the file reader below also runs and appends its own records to the same lists.
			isFoundRecoveryData = readVersion300FromDb(dataList, noteGroupList);
			if(!isFoundRecoveryData){
				isFoundRecoveryData = readVersion300Files(dataList, noteGroupList);
			}
			break;
		case 330:

			// The 3.3.0 files are read only when none of the three 3.3.0 tables had rows.
			isFoundRecoveryData = readVersion330FromDb(dataList, noteGroupList);
			if(!isFoundRecoveryData){
				isFoundRecoveryData = readVersion330Files(dataList, noteGroupList);
			}
			break;
		case 340:

			readVersion340Files(dataList, noteGroupList);
			break;
		case 600:

			readVersion600Files(dataList, noteGroupList);
			break;
		default:
			break;
		}

		// 存在可以恢复的数据，那么就将其恢复
		int restoreNum = 0;
		// The manager is fetched lazily: only when there are groups, or at the event step. All
		// inserts in this method use the same instance.
		CalendarDbManager mDbManager = null;
		// Groups are inserted before events so that the label lookup in the event loop can find
		// groups created during this same restore.
		if (noteGroupList != null && noteGroupList.size() > 0) {
			mDbManager = CalendarDbManager.getInstance(context);
			for (EcalendarNoteBookGroupBean bean : noteGroupList) {
				boolean isExist = false;
				// An empty label counts as already present, so nameless groups are never inserted.
				// labelName must be non-null here because equals is called on it.
				if (bean.labelName.equals("")) {
					isExist = true;
				} else {
					// A group counts as existing only if the first row found for its label has a
					// value other than 7 in column 2. A match that holds 7 there is treated as
					// absent, so the group is inserted again.
					Cursor cursor = mDbManager.queryNoteBookByLabel(bean.labelName);
					if (null != cursor) {
						if (cursor.moveToFirst()
								&& cursor.getInt(2) != 7) {
							isExist = true;
						}
						cursor.close();
					}
				}
				if (!isExist) {
					mDbManager.insertNoteBookGroup(bean);
					// restoreNum counts both inserted groups and inserted events. The caller gets
					// one combined total.
					restoreNum++;
				}
			}
		}

		CommonUtils.logInfo("恢复数据：" + dataList.size());
		// Event duplicates are detected by title, start year, month, day, hour and minute, plus
		// the data string. The same column-2-is-not-7 rule used for groups decides whether a match
		// counts.
		if (dataList != null) {
			if (mDbManager == null) {
				mDbManager = CalendarDbManager.getInstance(context);
			}
			for (EcalendarTableDataBean bean : dataList) {
				if (mDbManager == null) {
					mDbManager = CalendarDbManager.getInstance(context);
				}
				String title = "";
				// Titles longer than 40 characters are cut to their first 40 characters followed
				// by "%". A 50-character title becomes a 41-character search string; titles of 40
				// or fewer characters are passed unchanged.
				if (bean.title.length() > 40) {
					title = bean.title.substring(0, 40) + "%";
				} else {
					title = bean.title;
				}
				boolean isExist = false;
				Cursor cursor = mDbManager.queryEventsByTimeAndData(title, bean.syear,
						bean.smonth, bean.sdate, bean.shour, bean.sminute, bean.data);
				if (null != cursor) {
					if (cursor.moveToFirst()
							&& cursor.getInt(2) != 7) {
						isExist = true;
						CommonUtils.logInfo("已经存在了？" + cursor.getInt(0));
					}
					cursor.close();
				}
				CommonUtils.logInfo("isExist：" + isExist + "---" + bean.title);
				if (!isExist) {

					// When the record names a notebook label, catId is replaced by the id (column
					// 0) of the first group found with that label. If no group has that label, the
					// catId read from the source is kept.
					if (!TextUtils.isEmpty(bean.noteLabelName)) {
						// 说明有分组数据，取出所在的分组
						cursor = mDbManager.queryNoteBookByLabel(bean.noteLabelName);
						if (null != cursor) {
							if (cursor.moveToFirst()) {
								bean.catId = cursor.getInt(0);
							}
							cursor.close();
						}
					}
					// The bean is inserted with whatever id the reader set; many readers set it to
					// -1.
					mDbManager.insertEvent(bean);
					restoreNum++;
				}
			}
		}
		
		// Only the merged legacy database data of version 0 is written to backup files. Restores
		// of a named version never trigger this, even when data was found.
		if (isFoundRecoveryData && version==0) {
			// 将找到的旧版本数据备份到文件
			backupToFiles(dataList, noteGroupList);
		}
		
		// Returns 0 when everything found was already present or nothing was found.
		return restoreNum;
	}

	/**
	 * 备份数据到备份记录文件（加密） 日程信息记录、笔记分组记录 都采用Append方式，在文件末尾追加记录
	 */
	public synchronized void backupToFiles(ArrayList<EcalendarTableDataBean> dataList,
			ArrayList<EcalendarNoteBookGroupBean> noteGroupList) {
		// Collects every failure into one flag. The legacy tables are dropped at the end only if
		// nothing failed and both output files exist, so a failed backup leaves the old tables
		// readable for a later restore.
		boolean result = true;
		// Header that starts each appended block. Date.getYear counts from 1900 and getMonth is
		// zero-based, hence the offsets. Fields are not zero-padded, so month index 2 and day 5
		// give "..._3_5:" followed by a newline.
		Date date = new Date();
		String insertTime = "" + (date.getYear() + 1900) + "_" + (date.getMonth() + 1) + "_"
				+ date.getDate() + ":\n";

		// 备份存储目录确保一定存在
		File fileDir = new File(AppConstants.backupDir);
		// Both output files are created in this directory, so it is created first. A failed mkdirs
		// is not checked here and shows up later as a failure in createNewFile or
		// RandomAccessFile.
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		CalendarDbManager mCalendarDbManager = CalendarDbManager
				.getInstance(context);
		// 首先备份日程信息数据
		StringBuffer sb = new StringBuffer();
		// Each event becomes one JSON object on its own line ending in CRLF. A record whose JSON
		// building fails is left out of the block and marks the whole backup as failed.
		if (dataList != null && dataList.size() > 0) {
			for (EcalendarTableDataBean record : dataList) {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("id", record.id);
					jsonObject.put("sid", record.sid);
					jsonObject.put("flag", record.flag);
					jsonObject.put("isSyn", record.isSyn);
					jsonObject.put("tx", record.tx);
					jsonObject.put("lineType", record.lineType);
					jsonObject.put("title", record.title);
					jsonObject.put("note", record.note);
					jsonObject.put("catId", record.catId);
					jsonObject.put("sub_catid", record.sub_catid);
					jsonObject.put("isRing", record.isRing);
					jsonObject.put("ring", record.ring);
					jsonObject.put("isNormal", record.isNormal);
					jsonObject.put("syear", record.syear);
					jsonObject.put("smonth", record.smonth);
					jsonObject.put("sdate", record.sdate);
					jsonObject.put("shour", record.shour);
					jsonObject.put("sminute", record.sminute);
					jsonObject.put("nyear", record.nyear);
					jsonObject.put("nmonth", record.nmonth);
					jsonObject.put("ndate", record.ndate);
					jsonObject.put("nhour", record.nhour);
					jsonObject.put("nminute", record.nminute);
					jsonObject.put("advance", record.advance);
					jsonObject.put("cycle", record.cycle);
					jsonObject.put("cycleWeek", record.cycleWeek);
					jsonObject.put("data", record.data);
					jsonObject.put("otherData", record.otherData);
					jsonObject.put("time", record.time);
					jsonObject.put("update_time", record.update_time);

					sb.append(jsonObject.toString() + "\r\n");
				} catch (JSONException e) {
					e.printStackTrace();
					result = false;
				}
			}
		}
		// 然后将日程数据备份到文件去
		File f_olddate = new File(AppConstants.backupDir + "wnl_olddate.txt");
		// The file is created ahead of time so that the exists checks at the end pass even when
		// there was nothing to write.
		if (!f_olddate.exists()) {
			try {
				f_olddate.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			}
		}
		try {
			// An empty list produces no block at all, not even the date header. The file stays
			// empty and is still counted as present.
			if (!TextUtils.isEmpty(sb.toString().trim())) {
				RandomAccessFile raf_olddate = new RandomAccessFile(
						f_olddate, "rw");
				try {
					// Seeking to the current length turns the "rw" RandomAccessFile into an
					// append. Earlier blocks are kept, so repeated backups stack up in date-headed
					// blocks.
					raf_olddate.seek(f_olddate.length());
					String wMessage = insertTime + sb.toString() + "\n";
					// 加密后追加写入
					raf_olddate.write(EcalendarLib.getInstance().doTheEncrypt(wMessage, 1).getBytes());
				} finally {
					raf_olddate.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		// 备份笔记本分组信息数据
		sb = new StringBuffer();
		// Groups are serialized the same way, one JSON line per group, with only the seven fields
		// shown.
		if (noteGroupList != null && noteGroupList.size() > 0) {
			for (EcalendarNoteBookGroupBean group : noteGroupList) {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("id", group.id);
					jsonObject.put("sid", group.sid);
					jsonObject.put("flag", group.flag);
					// The bean field isSync is written under the key "isSyn", the same key the
					// event records use.
					jsonObject.put("isSyn", group.isSync);
					jsonObject.put("labelName", group.labelName);
					jsonObject.put("image", group.image);
					jsonObject.put("time", group.time);
					sb.append(jsonObject.toString() + "\r\n");
				} catch (JSONException e) {
					e.printStackTrace();
					result = false;
				}
			}
		}

		// 将笔记本分组数据备份到文件去
		File f_oldgroupdata = new File(AppConstants.backupDir
				+ "wnl_oldgroupdata.txt");
		if (!f_oldgroupdata.exists()) {
			try {
				f_oldgroupdata.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			}
		}
		try {
			// Same append-with-header scheme as the event file, written to a separate file.
			if (!TextUtils.isEmpty(sb.toString().trim())) {
				RandomAccessFile raf_oldgroupdata = new RandomAccessFile(
						f_oldgroupdata, "rw");
				raf_oldgroupdata.seek(f_oldgroupdata.length());
				String wMessage = insertTime + sb.toString() + "\n";
				// 加密后追加写入
				raf_oldgroupdata.write(EcalendarLib.getInstance().doTheEncrypt(
						wMessage, 1).getBytes());
				raf_oldgroupdata.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		// Dropping the legacy tables and clearing CalendarDataQuery's old data happen last, after
		// both files were written. An exception in any earlier step leaves the old data in place.
		if (result && f_olddate.exists() && f_olddate.exists()
				&& f_oldgroupdata.exists()) {
			mCalendarDbManager.dropLegacyTables();
			CalendarDataQuery.clearOldData();
		}
	}

	/**
	 * 将笔记本分组和日程数据导出到备份记录文件
	 */
	public synchronized boolean exportToZipBackFile(boolean isForceAll) {
		// Writes current groups and events to the files under AppConstants.rootDir that
		// readVersion600Files reads. Each part runs only when isForceAll is set or its own
		// settings flag is raised, and a successful part clears its flag. Returns false as soon as
		// a file write fails, before that part's flag is cleared, so the next call retries it.
		CalendarSettings mCalendarSettings = CalendarSettings
				.getInstance(context);

		File fileDir = new File(AppConstants.rootDir);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}

		CalendarDbManager mCalendarDbManager = CalendarDbManager
				.getInstance(context);

		// Maps each exported group id, as a string, to its label. It is filled only when the group
		// section runs in this same call. If only events are exported, every event gets an empty
		// noteLabelName.
		HashMap<String, String> noteLabels = new HashMap<String, String>();
		// 首先导出笔记本分组信息
		if (isForceAll || mCalendarSettings.isLegacyOverride()) {
			// The group section runs when forced or when isLegacyOverride reports pending changes.
			StringBuffer sb = new StringBuffer();
			Cursor cursor = mCalendarDbManager.queryNoteBookGroupsNotDeleted();
			// Rows are read by fixed column position: 0 id, 1 sid, 2 flag, 3 isSyn, 4 label, 5
			// image, 6 time. The query's column order must match.
			if ((cursor != null) && cursor.moveToFirst()) {
				do {
					try {
						// 默认的笔记本，可以忽略
						if (cursor.getInt(2) != 7) {
							JSONObject jsonObject = new JSONObject();
							int id = cursor.getInt(0);
							String labelName = cursor.getString(4);
							jsonObject.put("id", id);
							jsonObject.put("sid", cursor.getString(1));
							jsonObject.put("flag", cursor.getInt(2));
							jsonObject.put("isSyn", cursor.getInt(3));
							jsonObject.put("labelName", labelName);
							jsonObject.put("image", cursor.getString(5));
							jsonObject.put("time", cursor.getLong(6));
							sb.append(jsonObject.toString() + "\r\n");
							// Recorded so that events can carry their group's label and be
							// re-linked by name on restore, since group ids may differ after
							// reinsertion.
							noteLabels.put("" + id, labelName);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			if (null != cursor) {
				cursor.close();
			}
			File f = new File(AppConstants.rootDir
					+ noteGroupFileName);
			try {
				// FileOutputStream without append truncates the file, so the group file always
				// holds just this export. An empty cursor therefore leaves an empty file.
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(f));
				bos.write(sb.toString().getBytes());
				bos.close();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} catch (OutOfMemoryError e) {
				// OutOfMemoryError is caught separately because catch (Exception) does not cover
				// Errors. Either way the method returns before clearing the flag.
				return false;
			}
			// Clears a settings flag through setLegacyAlpha once the group file is written.
			mCalendarSettings.setLegacyAlpha(false);
		}

		RandomAccessFile raf_olddate = null;
		// 然后导出日程数据
		if (isForceAll || mCalendarSettings.isLegacyFlag()) {
			// The event section runs when forced or when isLegacyFlag is set. Nothing is written
			// when the cursor is null or empty.
			Cursor cursor = mCalendarDbManager.queryEventsNotPreload();
			if ((cursor != null) && cursor.moveToFirst()) {
				CommonUtils.logInfo("备份了" + cursor.getCount());
				File olddateFile = new File(AppConstants.rootDir
						+ tableDataFileName);
				// Deleting and recreating an existing file yields an empty file, so rows from
				// earlier exports are not kept. When the file does not exist, opening it in "rw"
				// mode creates it.
				if (olddateFile.exists()) {
					olddateFile.delete();
					try {
						olddateFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					raf_olddate = new RandomAccessFile(olddateFile, "rw");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				do {
					try {
						// 默认的笔记本，可以忽略
						if (cursor.getInt(2) == 7) {
							// The column-2-equals-7 rule that restoreFromVersion uses to disregard
							// matches also keeps those rows out of the export.
							CommonUtils.logInfo("catid:" + cursor.getInt(8) + "---title:"
									+ cursor.getString(6));
							// In a do-while loop, continue jumps to the moveToNext condition, so
							// skipped rows still advance the cursor.
							continue;
						}
						// Columns 0 to 28 are read by position and must match the query's column
						// order. update_time alone is looked up by name.
						int catId = cursor.getInt(8);
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("id", cursor.getInt(0));
						jsonObject.put("sid", cursor.getString(1));
						jsonObject.put("flag", cursor.getInt(2));
						jsonObject.put("isSyn", cursor.getInt(3));
						jsonObject.put("tx", cursor.getLong(4));
						jsonObject.put("lineType", cursor.getInt(5));
						jsonObject.put("title", cursor.getString(6));
						jsonObject.put("note", cursor.getString(7));
						jsonObject.put("catId", catId);
						jsonObject.put("isRing", cursor.getInt(9));
						jsonObject.put("ring", cursor.getString(10));
						jsonObject.put("isNormal", cursor.getInt(11));
						jsonObject.put("syear", cursor.getInt(12));
						jsonObject.put("smonth", cursor.getInt(13));
						jsonObject.put("sdate", cursor.getInt(14));
						jsonObject.put("shour", cursor.getInt(15));
						jsonObject.put("sminute", cursor.getInt(16));
						jsonObject.put("nyear", cursor.getInt(17));
						jsonObject.put("nmonth", cursor.getInt(18));
						jsonObject.put("ndate", cursor.getInt(19));
						jsonObject.put("nhour", cursor.getInt(20));
						jsonObject.put("nminute", cursor.getInt(21));
						jsonObject.put("advance", cursor.getLong(22));
						jsonObject.put("cycle", cursor.getInt(23));
						jsonObject.put("cycleWeek", cursor.getInt(24));
						jsonObject.put("data", cursor.getString(25));
						jsonObject.put("otherData", cursor.getString(26));
						jsonObject.put("time", cursor.getLong(27));
						jsonObject.put("sub_catid", cursor.getInt(28));
						jsonObject.put("update_time", cursor.getLong(cursor.getColumnIndex("update_time")));
						// The label comes from the group map built above, keyed by the event's
						// catId. An event whose catId is not among the exported groups gets "".
						jsonObject.put("noteLabelName", noteLabels.containsKey("" + catId) ? noteLabels.get("" + catId) : "");
						try {
							// Each row is appended at the current end of the file, after the
							// previous row.
							raf_olddate.seek(olddateFile.length());
							raf_olddate.write((jsonObject.toString() + "\r\n")
									.getBytes());
						} catch (Exception e) {
							e.printStackTrace();
							closeExportResources(raf_olddate, cursor);
							// A failed write closes the cursor and file and returns false.
							// isLegacyFlag stays set, so the whole event file is rebuilt on the
							// next export.
							return false;
						} catch (Error e) {
							closeExportResources(raf_olddate, cursor);
							return false;
						}
					} catch (Exception e) {
						// Errors while building one row's JSON skip that row and the loop goes on.
						// Only write failures stop the export.
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			// Also reached when the cursor was empty, in which case raf_olddate was never opened
			// and is null. closeExportResources accepts nulls.
			closeExportResources(raf_olddate, cursor);
			mCalendarSettings.setLegacyFlag(false);
		}
		// Also true when neither section ran because no flag was set.
		return true;
	}
	
	/**
	 * Closes whichever of the two resources is non-null. An IOException from closing the file is
	 * logged and not passed on.
	 */
	private void closeExportResources(RandomAccessFile raf, Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the task "data" string that wraps the five start fields in an "nDate" object. For
	 * example, month 3, date 5, hour 9, minute 30 give
	 * {"nDate":{"year":…,"month":3,"date":5,"hour":9,"minute":30}}.
	 */
	@SuppressWarnings("deprecation")
	private String buildNDateJson(int year,int month,int date,int hour,int minute) throws JSONException{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("year", year);
		jsonObject.put("month", month);
		jsonObject.put("date", date);
		jsonObject.put("hour", hour);
		jsonObject.put("minute", minute);
		JSONObject wrapperObject = new JSONObject();
		wrapperObject.put("nDate", jsonObject);
		return wrapperObject + "";
	}
	
	
	/**
	 * 合并不同版本的数据：与dataList、groupList中内容相同的记录从dataListAll、groupListAll中剔除，其余的追加进来
	 */
	private void mergeRecords(ArrayList<EcalendarTableDataBean> dataList,
	        ArrayList<EcalendarNoteBookGroupBean> groupList, ArrayList<EcalendarTableDataBean> dataListAll,
	        ArrayList<EcalendarNoteBookGroupBean> groupListAll, boolean oldVersionOverride) {
		
		// 日程数据
		for (EcalendarTableDataBean tableData100: dataList) {
			// Merges dataListAll into dataList. For each base record, at most one content-equal
			// record is removed from dataListAll, because the loop stops at the first match.
			// Whatever remains is appended. Example: base [A], other [A2, B, A3] with A2 and A3
			// content-equal to A gives [A, B, A3]. dataListAll and groupListAll are modified in
			// place.
			boolean isExist = false;
			for (int index = 0; index < dataListAll.size() && !isExist; index++) {
				if (EcalendarTableDataBean.isTwoDataContentSame(tableData100,
						dataListAll.get(index), oldVersionOverride)) {
					isExist = true;
					dataListAll.remove(index);
				}
			}
		}
		// Appended records keep their order from the other list, after the base records.
		dataList.addAll(dataListAll);
		
		// 笔记本分组
		for (EcalendarNoteBookGroupBean noteGroup:groupList) {
			boolean isExist = false;
			for (int index = 0; index<groupListAll.size()&&!isExist;index++) {
				// The group comparison takes no override flag; oldVersionOverride affects only the
				// event comparison.
				if(EcalendarNoteBookGroupBean.isTwoDataContentSame(noteGroup, groupListAll.get(index))){
					isExist = true;
					groupListAll.remove(index);
				}
			}
		}
		// An empty base list means the other list is appended whole.
		groupList.addAll(groupListAll);
		
	}
	
	/**
	 * Reads the two files written by exportToZipBackFile, one JSON object per line. Returns true
	 * if either file exists, even when it is empty or every line fails to parse.
	 */
	private boolean readVersion600Files(ArrayList<EcalendarTableDataBean> dataList,
			ArrayList<EcalendarNoteBookGroupBean> noteGroupList){
		boolean result = false;
		// 日程信息备份文件
		File f_wnl100_oldDate = new File(
				AppConstants.rootDir + tableDataFileName);
		if (f_wnl100_oldDate.exists()) {
			result = true;
			BufferedReader br_wnl100_oldDate = null;
			String line = null;
			JSONObject jsonObject = null;
			EcalendarTableDataBean dataBean = null;
			try {
				br_wnl100_oldDate = new BufferedReader(
						new InputStreamReader(new FileInputStream(
								f_wnl100_oldDate)));
				// Each line is parsed on its own. A line with bad JSON or a missing required key
				// is logged and skipped, while the lines before and after it are kept.
				while ((line = br_wnl100_oldDate.readLine()) != null) {
					try {
						jsonObject = new JSONObject(line);
						dataBean = new EcalendarTableDataBean();
						dataBean.id = jsonObject.getInt("id");
						// noteLabelName is optional here, so files written without that key still
						// load, with an empty label.
						dataBean.noteLabelName = jsonObject.has("noteLabelName") ? jsonObject.getString("noteLabelName") : "";
						dataBean.lineType = jsonObject.getInt("lineType");
						dataBean.title = jsonObject.getString("title");
						dataBean.note = jsonObject.getString("note");
						dataBean.catId = jsonObject.getInt("catId");
						dataBean.isRing = jsonObject.getInt("isRing");
						dataBean.ring = jsonObject.getString("ring");
						dataBean.isNormal = jsonObject.getInt("isNormal");
						dataBean.syear = jsonObject.getInt("syear");
						dataBean.smonth = jsonObject.getInt("smonth");
						dataBean.sdate = jsonObject.getInt("sdate");
						dataBean.shour = jsonObject.getInt("shour");
						dataBean.sminute = jsonObject.getInt("sminute");
						dataBean.nyear = jsonObject.getInt("nyear");
						dataBean.nmonth = jsonObject.getInt("nmonth");
						dataBean.ndate = jsonObject.getInt("ndate");
						dataBean.nhour = jsonObject.getInt("nhour");
						dataBean.nminute = jsonObject.getInt("nminute");
						dataBean.advance = jsonObject.getLong("advance");
						dataBean.cycle = jsonObject.getInt("cycle");
						dataBean.cycleWeek = jsonObject.getInt("cycleWeek");
						dataBean.data = jsonObject.getString("data");
						dataBean.otherData = jsonObject.getString("otherData");
						dataBean.time = jsonObject.getLong("time");
						dataBean.sub_catid = jsonObject.getInt("sub_catid");
						// update_time is required, so any line lacking it is dropped entirely.
						dataBean.update_time = jsonObject.getLong("update_time");
						if (dataBean.sub_catid == 5001) {
							this.hasSpecialCategory = true;
						}
						dataList.add(dataBean);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				br_wnl100_oldDate.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// 笔记本分组信息备份文件
		File f_wnl100_oldgroupdata = new File(
				AppConstants.rootDir + noteGroupFileName);
		// The group file is read only for id, label, image and time. sid, flag and isSync keep the
		// bean's defaults.
		if (f_wnl100_oldgroupdata.exists()) {
			result = true;
			String line;
			JSONObject jsonObject;
			BufferedReader br_wnl100_oldgroupdata = null;
			try {
				br_wnl100_oldgroupdata = new BufferedReader(new InputStreamReader(
						new FileInputStream(f_wnl100_oldgroupdata)));
				while ((line = br_wnl100_oldgroupdata.readLine()) != null) {
					try {
						jsonObject = new JSONObject(line);
						EcalendarNoteBookGroupBean group = new EcalendarNoteBookGroupBean();
						group.id = jsonObject.getInt("id");
						group.labelName = jsonObject.getString("labelName");
						group.image = jsonObject.getString("image");
						group.time = jsonObject.getLong("time");
						noteGroupList.add(group);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				br_wnl100_oldgroupdata.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Reads the 3.4.0 files, which use the same one-JSON-per-line layout as the current export but
	 * differ in how catId and timestamps are stored. Returns true if either file exists.
	 */
	private boolean readVersion340Files(ArrayList<EcalendarTableDataBean> dataList,
			ArrayList<EcalendarNoteBookGroupBean> noteGroupList){
		boolean result = false;
		// 日程信息备份文件
		File f_wnl100_oldDate = new File(
				AppConstants.rootDir + "ecalendarTableData340.txt");
		if (f_wnl100_oldDate.exists()) {
			result = true;
			BufferedReader br_wnl100_oldDate = null;
			String line = null;
			JSONObject jsonObject = null;
			EcalendarTableDataBean dataBean = null;
			try {
				br_wnl100_oldDate = new BufferedReader(
						new InputStreamReader(new FileInputStream(
								f_wnl100_oldDate)));
				while ((line = br_wnl100_oldDate.readLine()) != null) {
					try {
						jsonObject = new JSONObject(line);
						dataBean = new EcalendarTableDataBean();
						dataBean.id = jsonObject.getInt("id");
						dataBean.lineType = jsonObject.getInt("lineType");
						dataBean.title = jsonObject.getString("title");
						dataBean.note = jsonObject.getString("note");
						// In this format one "catId" key holds both meanings: for lineType 1 it is
						// the notebook category, for every other lineType it goes into sub_catid.
						if (dataBean.lineType == 1) {
							dataBean.catId = jsonObject.getInt("catId");
						} else {
							dataBean.sub_catid = jsonObject.getInt("catId");
						}
						dataBean.isRing = jsonObject.getInt("isRing");
						dataBean.ring = jsonObject.getString("ring");
						dataBean.isNormal = jsonObject.getInt("isNormal");
						dataBean.syear = jsonObject.getInt("syear");
						dataBean.smonth = jsonObject.getInt("smonth");
						dataBean.sdate = jsonObject.getInt("sdate");
						dataBean.shour = jsonObject.getInt("shour");
						dataBean.sminute = jsonObject.getInt("sminute");
						dataBean.nyear = jsonObject.getInt("nyear");
						dataBean.nmonth = jsonObject.getInt("nmonth");
						dataBean.ndate = jsonObject.getInt("ndate");
						dataBean.nhour = jsonObject.getInt("nhour");
						dataBean.nminute = jsonObject.getInt("nminute");
						dataBean.advance = jsonObject.getLong("advance");
						dataBean.cycle = jsonObject.getInt("cycle");
						dataBean.cycleWeek = jsonObject.getInt("cycleWeek");
						dataBean.data = jsonObject.getString("data");
						dataBean.otherData = jsonObject.getString("otherData");
						dataBean.time = jsonObject.getLong("time");
						// A missing or non-positive time is replaced by the current time.
						// update_time is then copied from it, because this format has no separate
						// update time.
						if (dataBean.time <= 0L) {
							dataBean.time = System.currentTimeMillis();
						}
						dataBean.update_time = dataBean.time;
						// Read after catId, so that sub_catid 5001 on non-notebook lines can set
						// hasSpecialCategory below.
						dataBean.noteLabelName = jsonObject.has("noteLabelName") ? jsonObject.getString("noteLabelName") : "";
						if (dataBean.sub_catid == 5001) {
							this.hasSpecialCategory = true;
						}
						dataList.add(dataBean);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				br_wnl100_oldDate.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 笔记本分组信息备份文件
		File f_wnl100_oldgroupdata = new File(
				AppConstants.rootDir + "ecalendarNoteGroup340.txt");
		if (f_wnl100_oldgroupdata.exists()) {
			result = true;
			String line;
			JSONObject jsonObject;
			BufferedReader br_wnl100_oldgroupdata = null;
			try {
				br_wnl100_oldgroupdata = new BufferedReader(new InputStreamReader(
						new FileInputStream(f_wnl100_oldgroupdata)));
				while ((line = br_wnl100_oldgroupdata.readLine()) != null) {
					try {
						jsonObject = new JSONObject(line);
						EcalendarNoteBookGroupBean group = new EcalendarNoteBookGroupBean();
						group.id = jsonObject.getInt("id");
						group.labelName = jsonObject.getString("labelName");
						group.image = jsonObject.getString("image");
						group.time = jsonObject.getLong("time");
						noteGroupList.add(group);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				br_wnl100_oldgroupdata.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Converts the three 3.3.0 tables (festivals, tasks, notebook entries) into event beans with
	 * id -1. It adds nothing to noteGroupList. Returns true if any of the three cursors had a row.
	 */
	private boolean readVersion330FromDb(ArrayList<EcalendarTableDataBean> dataList,
			ArrayList<EcalendarNoteBookGroupBean> noteGroupList){
		boolean result = false;
		CalendarDataQuery mCalendarDataQuery = CalendarDataQuery
				.getInstance(context);
		
		Cursor cursor = mCalendarDataQuery.queryEcalendarFestivals();
		if (cursor != null && cursor.moveToFirst()) {
			result = true;
			do {
				EcalendarTableDataBean record = new EcalendarTableDataBean();
				record.id = -1;
				record.lineType = 2;
				record.title = cursor.getString(5);
				record.note = "";
				// Column 19 maps to sub_catid: 2 gives 1003, 3 gives 1004, and any other value,
				// including 0, gives 1005.
				int catid = cursor.getInt(19);
				if (catid == 2) {
					record.sub_catid = 1003;
				} else if (catid == 3) {
					record.sub_catid = 1004;
				} else {
					record.sub_catid = 1005;
				}
				record.isRing = 1;
				record.ring = "";
				// The stored flag is inverted: column 16 equal to 0 gives isNormal 1, and any
				// other value gives 0.
				record.isNormal = cursor.getInt(16) == 0 ? 1 : 0;
				record.syear = cursor.getInt(6);
				record.smonth = cursor.getInt(7);
				record.sdate = cursor.getInt(8);
				record.shour = cursor.getInt(9);
				record.sminute = cursor.getInt(10);

				// Festivals and tasks copy their start fields into the n* fields. Notebook entries
				// below zero them instead.
				record.nyear = record.syear;
				record.nmonth = record.smonth;
				record.ndate = record.sdate;
				record.nhour = record.shour;
				record.nminute = record.sminute;

				record.advance = 0;
				record.cycle = cursor.getInt(17);
				record.cycleWeek = cursor.getInt(18);

				record.data = "";
				record.otherData = "";
				record.time = cursor.getLong(21);
				// A missing or non-positive timestamp becomes the current time, so update_time is
				// never 0 or negative.
				if (record.time <= 0) {
					record.time = System.currentTimeMillis();
				}
				record.update_time = record.time;

				dataList.add(record);
				CommonUtils.log(record.title);
			} while (cursor.moveToNext());
		}
		if (null != cursor) {
			cursor.close();
		}
		
		cursor = mCalendarDataQuery.queryEcalendarTasks();
		if (cursor != null && cursor.moveToFirst()) {
			result = true;
			do {
				EcalendarTableDataBean record = new EcalendarTableDataBean();
				record.id = -1;
				record.lineType = 3;
				record.title = cursor.getString(4);
				record.note = "";
				// Every task gets sub_catid 1000 and takes its ring state from column 22, while
				// festivals always get isRing 1.
				record.sub_catid = 1000;
				record.isRing = cursor.getInt(22);
				record.ring = "";
				record.isNormal = 1;
				record.syear = cursor.getInt(5);
				record.smonth = cursor.getInt(6);
				record.sdate = cursor.getInt(7);
				record.shour = cursor.getInt(8);
				record.sminute = cursor.getInt(9);

				record.nyear = record.syear;
				record.nmonth = record.smonth;
				record.ndate = record.sdate;
				record.nhour = record.shour;
				record.nminute = record.sminute;

				record.advance = 0;
				record.cycle = cursor.getInt(20);
				record.cycleWeek = cursor.getInt(21);

				// Tasks carry their start time again in data as the nDate JSON. If building it
				// fails, data is left unset on the bean and the record is still added.
				try {
					record.data = buildNDateJson(record.syear, record.smonth, record.sdate, record.shour, record.sminute);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				record.otherData = "";
				record.time = cursor.getLong(27);
				if (record.time <= 0) {
					record.time = System.currentTimeMillis();
				}
				record.update_time = record.time;

				dataList.add(record);
				CommonUtils.log(record.title);
			} while (cursor.moveToNext());
		}
		if (null != cursor) {
			cursor.close();
		}
		
		cursor = mCalendarDataQuery.queryEcalendarNotes();
		if (cursor != null && cursor.moveToFirst()) {
			result = true;
			do {
				try {
					// EcalendarTableNoteBook is added to the event list, so it is a subtype of
					// EcalendarTableDataBean. Its extra fields are folded into data through
					// beanToJsonString below.
					EcalendarTableNoteBook record = new EcalendarTableNoteBook();
					record.id = -1;
					record.lineType = 1;
					record.title = cursor.getString(4);
					record.note = "";
					// The notebook's group is carried by label name (column 12).
					// restoreFromVersion resolves that name to a catId after the groups are
					// inserted.
					record.noteLabelName = cursor.getString(12);
					record.isRing = 0;
					record.ring = "";
					record.isNormal = 1;
					record.syear = cursor.getInt(6);
					record.smonth = cursor.getInt(7);
					record.sdate = cursor.getInt(8);
					record.shour = cursor.getInt(9);
					record.sminute = cursor.getInt(10);

					record.nyear = 0;
					record.nmonth = 0;
					record.ndate = 0;
					record.nhour = 0;
					record.nminute = 0;

					record.advance = 0;
					record.cycle = 0;
					record.cycleWeek = 0;
					
					record.image = cursor.getString(5);
					record.city = cursor.getString(14);
					record.weather = cursor.getString(13);
					String temperatureJson = cursor.getString(15);
					// Column 15 holds a JSON object with optional "low" and "high" keys. When the
					// column is null or empty, templ and temph keep their defaults.
					if (temperatureJson !=null && !temperatureJson.equals("")) {
						JSONObject jsonObject = new JSONObject(temperatureJson);
						record.templ = jsonObject.has("low") ? jsonObject.getString("low") : "";
						record.temph = jsonObject.has("high") ? jsonObject.getString("high") : "";
					}
					
					// Must run after image, city, weather and temperature are set, since the
					// serialized data is built from those fields.
					record.data = record.beanToJsonString();
					record.otherData = "";

					record.time = cursor.getLong(17);
					if (record.time <= 0) {
						record.time = System.currentTimeMillis();
					}
					record.update_time = record.time;

					dataList.add(record);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
		}
		if (null != cursor) {
			cursor.close();
		}
		return result;
	}
	
	/**
	 * File fallback for 3.3.0. Each line is a JSON object whose keys are the old table's column
	 * positions as strings, so "5" here is the same value as cursor column 5 in
	 * readVersion330FromDb. The mapping rules repeat that method's rules. Returns true if any of
	 * the four files exists.
	 */
	private boolean readVersion330Files(ArrayList<EcalendarTableDataBean> dataList,
			ArrayList<EcalendarNoteBookGroupBean> noteGroupList){
		boolean result = false;
		// 节日信息备份文件
		File f_wnl100_oldDate = new File(
				AppConstants.rootDir + "ecalendarFestival.txt");
		if (f_wnl100_oldDate.exists()) {
			result = true;
			String line = null;
			JSONObject jsonObject = null;
			EcalendarTableDataBean dataBean = null;
			BufferedReader br_wnl100_oldDate = null;
			try {
				br_wnl100_oldDate = new BufferedReader(
						new InputStreamReader(new FileInputStream(
								f_wnl100_oldDate)));
				while ((line = br_wnl100_oldDate.readLine()) != null) {
					try {
						jsonObject = new JSONObject(line);
						dataBean = new EcalendarTableDataBean();
						dataBean.id = -1;
						dataBean.lineType = 2;
						// getString and getInt throw JSONException for a missing key, so a line
						// without any required column key is skipped as a whole.
						dataBean.title = jsonObject.getString("5");
						dataBean.note = "";
						int catid = jsonObject.getInt("19");
						if (catid == 2) {
							dataBean.sub_catid = 1003;
						} else if (catid == 3) {
							dataBean.sub_catid = 1004;
						} else {
							dataBean.sub_catid = 1005;
						}
						dataBean.isRing = 1;
						dataBean.ring = "";
						dataBean.isNormal = jsonObject.getInt("16") == 0 ? 1 : 0;
						dataBean.syear = jsonObject.getInt("6");
						dataBean.smonth = jsonObject.getInt("7");
						dataBean.sdate = jsonObject.getInt("8");
						dataBean.shour = jsonObject.getInt("9");
						dataBean.sminute = jsonObject.getInt("10");
						dataBean.nyear = dataBean.syear;
						dataBean.nmonth = dataBean.smonth;
						dataBean.ndate = dataBean.sdate;
						dataBean.nhour = dataBean.shour;
						dataBean.nminute = dataBean.sminute;
						dataBean.advance = 0;
						dataBean.cycle = jsonObject.getInt("17");
						dataBean.cycleWeek = jsonObject.getInt("18");
						dataBean.data = "";
						dataBean.otherData = "";
						dataBean.time = jsonObject.getLong("21");
						if (dataBean.time <= 0) {
							dataBean.time = System.currentTimeMillis();
						}
						dataBean.update_time = dataBean.time;
						dataList.add(dataBean);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				br_wnl100_oldDate.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 任务信息备份文件
		File f_wnl100_task = new File(
				AppConstants.rootDir + "ecalendarTask.txt");
		if (f_wnl100_task.exists()) {
			result = true;
			String line;
			JSONObject jsonObject;
			EcalendarTableDataBean dataBean;
			BufferedReader br_wnl100_task = null;
			try {
				br_wnl100_task = new BufferedReader(new InputStreamReader(
						new FileInputStream(f_wnl100_task)));
				while ((line = br_wnl100_task.readLine()) != null) {

					try {
						jsonObject = new JSONObject(line);
						dataBean = new EcalendarTableDataBean();
						dataBean.id = -1;
						dataBean.lineType = 3;
						dataBean.title = jsonObject.getString("4");
						dataBean.note = "";
						dataBean.sub_catid = 1000;
						dataBean.isRing = jsonObject.getInt("22");
						dataBean.ring = "";
						dataBean.isNormal = 1;
						dataBean.syear = jsonObject.getInt("5");
						dataBean.smonth = jsonObject.getInt("6");
						dataBean.sdate = jsonObject.getInt("7");
						dataBean.shour = jsonObject.getInt("8");
						dataBean.sminute = jsonObject.getInt("9");
						dataBean.nyear = dataBean.syear;
						dataBean.nmonth = dataBean.smonth;
						dataBean.ndate = dataBean.sdate;
						dataBean.nhour = dataBean.shour;
						dataBean.nminute = dataBean.sminute;
						dataBean.advance = 0;
						dataBean.cycle = jsonObject.getInt("20");
						dataBean.cycleWeek = jsonObject.getInt("21");
						// A JSONException from building the nDate string falls into the same
						// per-line catch, so that task line is dropped. The database reader, by
						// contrast, keeps the record.
						dataBean.data = buildNDateJson(dataBean.syear, dataBean.smonth, dataBean.sdate, dataBean.shour, dataBean.sminute);
						dataBean.otherData = "";
						dataBean.time = jsonObject.getLong("27");
						if (dataBean.time <= 0) {
							dataBean.time = System.currentTimeMillis();
						}
						dataBean.update_time = dataBean.time;
						dataList.add(dataBean);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				br_wnl100_task.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 笔记本信息备份文件
		File f_wnl100_notebook = new File(
				AppConstants.rootDir + "ecalendarNoteBook.txt");
		if (f_wnl100_notebook.exists()) {
			result = true;
			String line;
			JSONObject jsonObject;
			EcalendarTableNoteBook dataBean;
			BufferedReader br_wnl100_notebook = null;
			try {
				br_wnl100_notebook = new BufferedReader(new InputStreamReader(
						new FileInputStream(f_wnl100_notebook)));
				while ((line = br_wnl100_notebook.readLine()) != null) {

					try {
						jsonObject = new JSONObject(line);
						dataBean = new EcalendarTableNoteBook();
						dataBean.id = -1;
						dataBean.lineType = 1;
						dataBean.title = jsonObject.getString("4");
						dataBean.note = "";
						dataBean.noteLabelName = jsonObject.getString("12");
						dataBean.isRing = 0;
						dataBean.ring = "";
						dataBean.isNormal = 1;
						dataBean.syear = jsonObject.getInt("6");
						dataBean.smonth = jsonObject.getInt("7");
						dataBean.sdate = jsonObject.getInt("8");
						dataBean.shour = jsonObject.getInt("9");
						dataBean.sminute = jsonObject.getInt("10");
						dataBean.nyear = 0;
						dataBean.nmonth = 0;
						dataBean.ndate = 0;
						dataBean.nhour = 0;
						dataBean.nminute = 0;
						dataBean.advance = 0;
						dataBean.cycle = 0;
						dataBean.cycleWeek = 0;
						
						dataBean.image = jsonObject.getString("5");
						dataBean.city = jsonObject.getString("14");
						dataBean.weather = jsonObject.getString("13");
						// Unlike the database path, a missing "15" key throws and drops the whole
						// line, and "15" must hold a string, not a nested object.
						String temperatureJson = jsonObject.getString("15");
						if (temperatureJson !=null && !temperatureJson.equals("")) {
							JSONObject temperatureObject = new JSONObject(temperatureJson);
							dataBean.templ = temperatureObject.has("low") ? temperatureObject.getString("low") : "";
							dataBean.temph = temperatureObject.has("high") ? temperatureObject.getString("high") : "";
						}
						
						dataBean.data = dataBean.beanToJsonString();
						dataBean.otherData = "";

						dataBean.time = jsonObject.getLong("17");
						if (dataBean.time <= 0L) {
							dataBean.time = System.currentTimeMillis();
						}
						dataBean.update_time = dataBean.time;
						dataList.add(dataBean);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				br_wnl100_notebook.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 笔记本分组信息备份文件
		File f_wnl100_notegroup = new File(
				AppConstants.rootDir + "ecalendarNoteGroup.txt");
		if (f_wnl100_notegroup.exists()) {
			result = true;
			String line;
			BufferedReader br_wnl100_notegroup = null;
			try {
				br_wnl100_notegroup = new BufferedReader(new InputStreamReader(
						new FileInputStream(f_wnl100_notegroup)));
				JSONObject jsonObject;
				while ((line = br_wnl100_notegroup.readLine()) != null) {

					try {
						// Group lines use keys "0" to "6" for id, sid, flag, isSync, label, image
						// and time. Only "1" (sid) is optional.
						jsonObject = new JSONObject(line);
						EcalendarNoteBookGroupBean group = new EcalendarNoteBookGroupBean();
						group.id = jsonObject.getInt("0");
						group.sid = jsonObject.has("1")?jsonObject
								.getString("1"):"";
						group.flag = jsonObject.getInt("2");
						group.isSync = jsonObject.getInt("3");
						group.labelName = jsonObject.getString("4");
						group.image = jsonObject.getString("5");
						group.time = jsonObject.getLong("6");
						noteGroupList.add(group);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				br_wnl100_notegroup.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the 3.0.0 tables. One cursor holds both festivals and tasks, split on column 10. Notes
	 * and note groups come from separate queries. Only the festival/task cursor sets the result,
	 * so notes or groups alone still return false and let restoreFromVersion try the 3.0.0 files.
	 */
	private boolean readVersion300FromDb(ArrayList<EcalendarTableDataBean> dataList,
			ArrayList<EcalendarNoteBookGroupBean> noteGroupList){
		boolean result = false;
		CalendarDataQuery mCalendarDataQuery = CalendarDataQuery
				.getInstance(context);
		Cursor cursor = mCalendarDataQuery.queryMyFestivals();
		if (cursor != null && cursor.moveToFirst()) {
			result = true;
			// One Calendar instance is reused for all rows. set does not touch seconds or
			// milliseconds, so every computed time carries the seconds and milliseconds of the
			// moment getInstance ran.
			Calendar calendar = Calendar.getInstance();
			do {
				// Column 10 equal to 0 makes a festival (lineType 2). Any other value makes a task
				// (lineType 3) with sub_catid 1000.
				if (cursor.getInt(10) == 0) {
					EcalendarTableDataBean record = new EcalendarTableDataBean();
					record.id = -1;
					record.lineType = 2;
					record.title = cursor.getString(5);
					record.note = "";
					int catid = cursor.getInt(6);
					if (catid == 2) {
						record.sub_catid = 1003;
					} else if (catid == 3) {
						record.sub_catid = 1004;
					} else {
						record.sub_catid = 1005;
					}
					record.isRing = 1;
					record.ring = "";
					record.isNormal = cursor.getInt(4) == 0 ? 1 : 0;
					record.syear = cursor.getInt(1);
					record.smonth = cursor.getInt(2);
					record.sdate = cursor.getInt(3);
					record.shour = cursor.getInt(8);
					record.sminute = cursor.getInt(9);

					record.nyear = record.syear;
					record.nmonth = record.smonth;
					record.ndate = record.sdate;
					record.nhour = record.shour;
					record.nminute = record.sminute;

					record.advance = 0;
					record.cycle = cursor.getInt(7);
					// Cycle values of 3 or more are reset to 0, so only 0, 1 and 2 pass through
					// from this source.
					if (record.cycle >= 3) {
						record.cycle = 0;
					}
					record.cycleWeek = 0;

					record.data = "";
					record.otherData = "";

					// The time comes from the start fields, not from a stored timestamp. Calendar
					// months are zero-based, so smonth 3 is passed as 2. A non-positive year uses
					// the current time instead.
					if (record.syear <= 0) {
						record.time = System.currentTimeMillis();
					} else {
						calendar.set(record.syear, record.smonth - 1, record.sdate,
								record.shour, record.sminute);
						record.time = calendar.getTimeInMillis();
					}
					record.update_time = record.time;
					dataList.add(record);
				} else {
					EcalendarTableDataBean record = new EcalendarTableDataBean();
					record.id = -1;
					record.lineType = 3;
					record.title = cursor.getString(5);
					record.note = "";
					record.sub_catid = 1000;
					record.isRing = 1;
					record.ring = "";
					record.isNormal = cursor.getInt(4) == 0 ? 1 : 0;
					record.syear = cursor.getInt(1);
					record.smonth = cursor.getInt(2);
					record.sdate = cursor.getInt(3);
					record.shour = cursor.getInt(8);
					record.sminute = cursor.getInt(9);

					record.nyear = record.syear;
					record.nmonth = record.smonth;
					record.ndate = record.sdate;
					record.nhour = record.shour;
					record.nminute = record.sminute;

					record.advance = 0;
					record.cycle = cursor.getInt(7);
					if (record.cycle >= 3) {
						record.cycle = 0;
					}
					record.cycleWeek = 0;

					try {
						record.data = buildNDateJson(record.syear, record.smonth, record.sdate, record.shour, record.sminute);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					record.otherData = "";
					if (record.syear <= 0) {
						record.time = System.currentTimeMillis();
					} else {
						calendar.set(record.syear, record.smonth - 1, record.sdate,
								record.shour, record.sminute);
						record.time = calendar.getTimeInMillis();
					}
					record.update_time = record.time;
					dataList.add(record);
				}
			} while (cursor.moveToNext());
		}
		if (null != cursor) {
			cursor.close();
		}

		cursor = mCalendarDataQuery.queryNotes();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				EcalendarTableDataBean record = new EcalendarTableDataBean();
				record.id = -1;
				record.lineType = 1;
				record.title = cursor.getString(1);
				record.note = "";
				// A group id of -1 in column 2 means no group; otherwise the group's name from
				// column 3 becomes the label.
				record.noteLabelName = cursor.getInt(2)!=-1?cursor.getString(3):"";
				record.isRing = 0;
				record.ring = "";
				record.isNormal = 1;
				// Column 4 is an epoch-millisecond timestamp. The deprecated Date getters split it
				// in the default time zone, with getYear offset from 1900 and getMonth zero-based.
				Date currDate = new Date(cursor.getLong(4));
				record.syear = currDate.getYear() + 1900;
				record.smonth = currDate.getMonth() + 1;
				record.sdate = currDate.getDate();
				record.shour = currDate.getHours();
				record.sminute = currDate.getMinutes();

				record.nyear = 0;
				record.nmonth = 0;
				record.ndate = 0;
				record.nhour = 0;
				record.nminute = 0;

				record.advance = 0;
				record.cycle = 0;
				record.cycleWeek = 0;

				record.data = "";
				record.otherData = "";

				record.time = currDate.getTime();
				if (record.time <= 0) {
					record.time = System.currentTimeMillis();
				}
				record.update_time = record.time;
				dataList.add(record);
			} while (cursor.moveToNext());
		}
		if (null != cursor) {
			cursor.close();
		}

		// Only the label (column 1) comes from the table. flag, isSync, sid, image and time get
		// fixed values, with time set to the current moment.
		cursor = mCalendarDataQuery.queryNoteGroups();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				EcalendarNoteBookGroupBean group = new EcalendarNoteBookGroupBean();
				group.flag = 1;
				group.isSync = 0;
				group.sid = "";
				group.labelName = cursor.getString(1);
				group.image = "" + 1;
				group.time = System.currentTimeMillis();
				
				noteGroupList.add(group);
			} while (cursor.moveToNext());
		}
		if (null != cursor) {
			cursor.close();
		}
		return result;
	}
	
	/**
	 * File fallback for 3.0.0, using named JSON keys. Missing optional keys get fixed defaults
	 * instead of dropping the line. Returns true if any of the three files exists.
	 */
	private boolean readVersion300Files(ArrayList<EcalendarTableDataBean> dataList,
			ArrayList<EcalendarNoteBookGroupBean> noteGroupList){
		boolean result = false;
		// 节日和任务信息备份文件
		File f_wnl100_oldDate = new File(
				AppConstants.rootDir + "festivalAndTask.txt");
		if (f_wnl100_oldDate.exists()) {
			result = true;
			String line = null;
			JSONObject jsonObject = null;
			EcalendarTableDataBean dataBean = null;
			BufferedReader br_wnl100_oldDate = null;
			try {
				br_wnl100_oldDate = new BufferedReader(
						new InputStreamReader(new FileInputStream(
								f_wnl100_oldDate)));
				Calendar calendar = Calendar.getInstance();
				while ((line = br_wnl100_oldDate.readLine()) != null) {
					
					try {
						jsonObject = new JSONObject(line);
						// A missing "rawType" counts as 0, which makes a festival. Any other value
						// makes a task.
						int rawtype = jsonObject.has("rawType")?jsonObject.getInt("rawType"):0;
						if (rawtype == 0) {
							dataBean = new EcalendarTableDataBean();
							dataBean.id = -1;
							dataBean.lineType = 2;
							dataBean.title = jsonObject.has("festivalName")?jsonObject
									.getString("festivalName"):"";
							dataBean.note = "";
							// A missing "type" defaults to 4, which reaches the final branch and
							// gives sub_catid 1005, the same as any value other than 2 or 3.
							int catid = jsonObject.has("type")?jsonObject
									.getInt("type"):4;
							if (catid == 2) {
								dataBean.sub_catid = 1003;
							} else if (catid == 3) {
								dataBean.sub_catid = 1004;
							} else {
								dataBean.sub_catid = 1005;
							}
							dataBean.isRing = 1;
							dataBean.ring = "";
							dataBean.isNormal = (jsonObject.has("normalOrChina")?jsonObject
									.getInt("normalOrChina"):0) == 0 ? 1 : 0;
							// The date and time fields fall back to fixed constants when their
							// keys are missing, so a line with only a name still yields a dated
							// record.
							dataBean.syear = jsonObject.has("year")?jsonObject.getInt("year"):2012;
							dataBean.smonth = jsonObject.has("month")?jsonObject.getInt("month"):4;
							dataBean.sdate = jsonObject.has("date")?jsonObject.getInt("date"):13;
							dataBean.shour = jsonObject.has("hour")?jsonObject.getInt("hour"):10;
							dataBean.sminute = jsonObject.has("minute")?jsonObject.getInt("minute"):0;
							dataBean.nyear = dataBean.syear;
							dataBean.nmonth = dataBean.smonth;
							dataBean.ndate = dataBean.sdate;
							dataBean.nhour = dataBean.shour;
							dataBean.nminute = dataBean.sminute;
							dataBean.advance = 0;
							dataBean.cycle = jsonObject.has("festivalCycle")?jsonObject
									.getInt("festivalCycle"):0;
							if (dataBean.cycle >= 3) {
								dataBean.cycle = 0;
							}
							dataBean.cycleWeek = 0;
							dataBean.data = "";
							dataBean.otherData = "";

							if (dataBean.syear <= 0) {
								dataBean.time = System.currentTimeMillis();
							} else {
								calendar.set(dataBean.syear,
										dataBean.smonth - 1, dataBean.sdate,
										dataBean.shour, dataBean.sminute);
								dataBean.time = calendar.getTimeInMillis();
							}
							dataBean.update_time = dataBean.time;
						} else {
							dataBean = new EcalendarTableDataBean();
							dataBean.id = -1;
							dataBean.lineType = 3;
							dataBean.title = jsonObject.has("festivalName")?jsonObject
									.getString("festivalName"):"";
							dataBean.note = "";
							dataBean.sub_catid = 1000;
							dataBean.isRing = 1;
							dataBean.ring = "";
							dataBean.isNormal = 1;
							dataBean.syear = jsonObject.has("year")?jsonObject.getInt("year"):2012;
							dataBean.smonth = jsonObject.has("month")?jsonObject.getInt("month"):4;
							dataBean.sdate = jsonObject.has("date")?jsonObject.getInt("date"):13;
							dataBean.shour = jsonObject.has("hour")?jsonObject.getInt("hour"):10;
							dataBean.sminute = jsonObject.has("minute")?jsonObject.getInt("minute"):0;
							dataBean.nyear = dataBean.syear;
							dataBean.nmonth = dataBean.smonth;
							dataBean.ndate = dataBean.sdate;
							dataBean.nhour = dataBean.shour;
							dataBean.nminute = dataBean.sminute;
							dataBean.advance = 0;
							dataBean.cycle = jsonObject.has("festivalCycle")?jsonObject
									.getInt("festivalCycle"):0;
							if (dataBean.cycle >= 3) {
								dataBean.cycle = 0;
							}
							dataBean.cycleWeek = 0;
							// A JSONException here drops the task line through the per-line catch.
							dataBean.data = buildNDateJson(dataBean.syear, dataBean.smonth, dataBean.sdate, dataBean.shour, dataBean.sminute);
							dataBean.otherData = "";
							if (dataBean.syear <= 0) {
								dataBean.time = System.currentTimeMillis();
							} else {
								calendar.set(dataBean.syear,
										dataBean.smonth - 1, dataBean.sdate,
										dataBean.shour, dataBean.sminute);
								dataBean.time = calendar.getTimeInMillis();
							}
							dataBean.update_time = dataBean.time;
						}
						
						dataList.add(dataBean);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				br_wnl100_oldDate.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 笔记信息备份文件
		File f_wnl100_note = new File(
				AppConstants.rootDir + "noteContent.txt");
		if (f_wnl100_note.exists()) {
			result = true;
			String line;
			JSONObject jsonObject;
			EcalendarTableDataBean dataBean;
			BufferedReader br_wnl100_note = null;
			try {
				br_wnl100_note = new BufferedReader(new InputStreamReader(
						new FileInputStream(f_wnl100_note)));
				while ((line = br_wnl100_note.readLine()) != null) {

					try {
						jsonObject = new JSONObject(line);
						dataBean = new EcalendarTableDataBean();
						dataBean.id = -1;
						dataBean.lineType = 1;
						dataBean.title = jsonObject.has("content")?jsonObject.getString("content"):"";
						dataBean.note = "";
						
						// The label is set only when "groupId" is present and its string form is
						// not "-1". It is then taken from "groupName", or "" if that key is
						// missing.
						dataBean.noteLabelName = (jsonObject.has("groupId")
								&& !jsonObject.getString("groupId").equals("-1")) ? (jsonObject
								.has("groupName") ? jsonObject
								.getString("groupName") : "") : "";
						dataBean.isRing = 0;
						dataBean.ring = "";
						dataBean.isNormal = 1;
						// A note without "date" is stamped with the current time, which then also
						// feeds the start fields.
						long date = jsonObject.has("date")?jsonObject.getLong("date"):System.currentTimeMillis();
						Date currDate = new Date(date);
						dataBean.syear = currDate.getYear() + 1900;
						dataBean.smonth = currDate.getMonth() + 1;
						dataBean.sdate = currDate.getDate();
						dataBean.shour = currDate.getHours();
						dataBean.sminute = currDate.getMinutes();

						dataBean.nyear = 0;
						dataBean.nmonth = 0;
						dataBean.ndate = 0;
						dataBean.nhour = 0;
						dataBean.nminute = 0;

						dataBean.advance = 0;
						dataBean.cycle = 0;
						dataBean.cycleWeek = 0;

						dataBean.data = "";
						dataBean.otherData = "";

						dataBean.time = currDate.getTime();
						if (dataBean.time <= 0) {
							dataBean.time = System.currentTimeMillis();
						}
						dataBean.update_time = dataBean.time;
						dataList.add(dataBean);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				br_wnl100_note.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 笔记本分组信息备份文件
		File f_wnl100_notegroup = new File(
				AppConstants.rootDir + "noteGroup.txt");
		if (f_wnl100_notegroup.exists()) {
			result = true;
			String line;
			JSONObject jsonObject;
			EcalendarNoteBookGroupBean group;
			BufferedReader br_wnl100_notegroup = null;
			try {
				br_wnl100_notegroup = new BufferedReader(new InputStreamReader(
						new FileInputStream(f_wnl100_notegroup)));
				while ((line = br_wnl100_notegroup.readLine()) != null) {

					try {
						jsonObject = new JSONObject(line);
						group = new EcalendarNoteBookGroupBean();
						// Groups from this file get the same fixed flag, isSync, sid, image and
						// current-time values as the 3.0.0 database groups. Only the name varies.
						group.flag = 1;
						group.isSync = 0;
						group.sid = "";
						group.labelName = jsonObject.has("groupName")?jsonObject.getString("groupName"):"";
						group.image = "" + 1;
						group.time = System.currentTimeMillis();
						
						noteGroupList.add(group);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				br_wnl100_notegroup.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Reads the 2.1.2 tables: holidays, tasks, notes and note groups. Every section that finds
	 * rows sets the result, though restoreFromVersion ignores it for version 212. One Calendar
	 * instance is shared by all sections.
	 */
	private boolean readVersion212FromDb(ArrayList<EcalendarTableDataBean> dataList,
			ArrayList<EcalendarNoteBookGroupBean> noteGroupList){
		boolean result = false;
		CalendarDataQuery mCalendarDataQuery = CalendarDataQuery
				.getInstance(context);
		Cursor cursor = mCalendarDataQuery.queryHolidayFestivals();
		Calendar calendar = Calendar.getInstance();
		if (cursor != null && cursor.moveToFirst()) {
			result = true;
			do {
				EcalendarTableDataBean record = new EcalendarTableDataBean();
				record.id = -1;
				record.lineType = 2;
				record.title = cursor.getString(5);
				record.note = "";
				record.sub_catid = 1005;
				record.isRing = 1;
				record.ring = "";

				// A non-zero column 1 marks isNormal 1, with month and day from columns 1 and 2.
				// Otherwise isNormal is 0 and month and day come from columns 3 and 4. In both
				// cases the year is the same constant.
				if (cursor.getInt(1) != 0) {
					record.isNormal = 1;
					record.syear = 2010;
					record.smonth = cursor.getInt(1);
					record.sdate = cursor.getInt(2);
				} else {
					record.isNormal = 0;
					record.syear = 2010;
					record.smonth = cursor.getInt(3);
					record.sdate = cursor.getInt(4);
				}

				// Holidays have no stored time of day, so every one gets 10:00, and all of them
				// get cycle 1.
				record.shour = 10;
				record.sminute = 0;

				record.nyear = record.syear;
				record.nmonth = record.smonth;
				record.ndate = record.sdate;
				record.nhour = record.shour;
				record.nminute = record.sminute;

				record.advance = 0;
				record.cycle = 1;
				record.cycleWeek = 0;

				record.data = "";
				record.otherData = "";

				if (record.syear <= 0) {
					record.time = System.currentTimeMillis();
				} else {
					calendar.set(record.syear, record.smonth - 1, record.sdate,
							record.shour, record.sminute);
					record.time = calendar.getTimeInMillis();
				}
				record.update_time = record.time;
				dataList.add(record);
			} while (cursor.moveToNext());
		}
		if (null != cursor) {
			cursor.close();
		}

		cursor = mCalendarDataQuery.queryTasks();
		if (cursor != null && cursor.moveToFirst()) {
			result = true;
			do {
				EcalendarTableDataBean record = new EcalendarTableDataBean();
				record.id = -1;
				record.lineType = 3;
				record.title = cursor.getString(6);
				record.note = "";
				record.sub_catid = 1000;
				record.isRing = 1;
				record.ring = "";
				record.isNormal = 1;
				record.syear = cursor.getInt(1);
				record.smonth = cursor.getInt(2);
				record.sdate = cursor.getInt(3);
				record.shour = cursor.getInt(4);
				record.sminute = cursor.getInt(5);

				record.nyear = record.syear;
				record.nmonth = record.smonth;
				record.ndate = record.sdate;
				record.nhour = record.shour;
				record.nminute = record.sminute;

				record.advance = 0;
				record.cycle = 0;
				record.cycleWeek = 0;
				try {
					// If building nDate fails, data stays unset but the task is still added.
					record.data = buildNDateJson(record.syear, record.smonth, record.sdate, record.shour, record.sminute);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				record.otherData = "";
				if (record.syear <= 0) {
					record.time = System.currentTimeMillis();
				} else {
					calendar.set(record.syear, record.smonth - 1, record.sdate,
							record.shour, record.sminute);
					record.time = calendar.getTimeInMillis();
				}
				record.update_time = record.time;
				dataList.add(record);
			} while (cursor.moveToNext());
		}
		if (null != cursor) {
			cursor.close();
		}

		cursor = mCalendarDataQuery.queryNotes();
		if (cursor != null && cursor.moveToFirst()) {
			result = true;
			do {
				EcalendarTableDataBean record = new EcalendarTableDataBean();
				record.id = -1;
				record.lineType = 1;
				record.title = cursor.getString(1);
				record.note = "";
				record.noteLabelName = cursor.getInt(2)!=-1?cursor.getString(3):"";
				record.isRing = 0;
				record.ring = "";
				record.isNormal = 1;
				// Unlike the 3.0.0 reader, notes here are split with the shared Calendar, whose
				// setTimeInMillis replaces every field, so earlier holiday or task values do not
				// leak in.
				calendar.setTimeInMillis(cursor.getLong(4));
				record.syear = calendar.get(Calendar.YEAR);
				record.smonth = calendar.get(Calendar.MONTH) + 1;
				record.sdate = calendar.get(Calendar.DATE);
				record.shour = calendar.get(Calendar.HOUR_OF_DAY);
				record.sminute = calendar.get(Calendar.MINUTE);

				record.nyear = 0;
				record.nmonth = 0;
				record.ndate = 0;
				record.nhour = 0;
				record.nminute = 0;

				record.advance = 0;
				record.cycle = 0;
				record.cycleWeek = 0;

				record.data = "";
				record.otherData = "";

				record.time = calendar.getTimeInMillis();
				if (record.time <= 0) {
					record.time = System.currentTimeMillis();
				}
				record.update_time = record.time;
				dataList.add(record);
			} while (cursor.moveToNext());
		}
		if (null != cursor) {
			cursor.close();
		}

		cursor = mCalendarDataQuery.queryNoteGroups();
		if (cursor != null && cursor.moveToFirst()) {
			// Groups found here also set the result, so a database with only note groups still
			// reports data found.
			result = true;
			do {
				EcalendarNoteBookGroupBean group = new EcalendarNoteBookGroupBean();
				group.flag = 1;
				group.isSync = 0;
				group.sid = "";
				group.labelName = cursor.getString(1);
				group.image = "" + 1;
				group.time = System.currentTimeMillis();
				
				noteGroupList.add(group);
			} while (cursor.moveToNext());
		}
		if (null != cursor) {
			cursor.close();
		}
		return result;
	}
}
