package cn.ralvitor.ecalendar.tools.wongtaisin;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ZipUnpacker;

import java.io.File;

/**
 * Process-wide holder of a single database opened from the app's root directory, where the
 * bundled archive in assets is unpacked when the file is missing.
 */
public class AssetsDatabaseManager
{
  private static String ASSETS_DB_NAME = "AssetsDatabase";
  private static String DB_PATH_FORMAT = "/data/data/%s/database";
  private static AssetsDatabaseManager instance = null;
  private Context context = null;
  private SQLiteDatabase database;

  private AssetsDatabaseManager(Context context)
  {
    this.context = context;
  }

  public static AssetsDatabaseManager getInstance(Context context)
  {
    // Only the first context is kept; later calls ignore their argument.
    if (instance == null)
      instance = new AssetsDatabaseManager(context);
    return instance;
  }

  private String buildDatabasePath(String name)
  {
    return AppConstants.rootDir + "/" + name;
  }

  public SQLiteDatabase openDatabase(String name)
  {
    // Once opened, the same database is returned for any name.
    if (this.database != null)
      return this.database;
    if (this.context == null)
      return null;
    String databasePath = buildDatabasePath(name);
    // A missing file is unpacked from the bundled archive first; still absent, it returns null,
    // so callers must check.
    if (!new File(databasePath).exists())
      ZipUnpacker.unpackDatabases(this.context);
    if (!new File(databasePath).exists())
      return null;
    // Opened read-write.
    this.database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    return this.database;
  }
}
