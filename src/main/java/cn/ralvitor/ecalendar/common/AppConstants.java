/*
 * Central static values for the app: storage paths resolved once when the class loads from the
 * external storage root, plus shared runtime fields. Every directory path ends with a slash, so a
 * file name can be appended directly. The non-final fields are never assigned here, so other code
 * must store values before they are read.
 */
package cn.ralvitor.ecalendar.common;

import android.graphics.Color;
import android.os.Environment;

import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;

/**
 * Most directories nest under rootDir by string concatenation, so changing rootDir moves all of
 * them at once.
 */
public class AppConstants {
	public static boolean isDebug;
	/*
	 * Default data root
	 */
	public static final String rootDir = Environment.getExternalStorageDirectory().getPath()
			+ "/etouch/.eCalendar_longshi/";
	/*
	 * Crash output path
	 */
	public static final String crashDir = Environment.getExternalStorageDirectory().getPath()
			+ "/etouch/crash/";
	/*
	 * Icon cache path
	 */
	public static final String iconDir = rootDir + ".icon/";
	/*
	 * Records path
	 */
	public static final String recordDir = rootDir + ".record/";
	public static final String fengImagePath = rootDir + "feng.jpg";
	public static final String fengImageBackup = rootDir + "feng.jpg";
	/*
	 * Attachment cache path
	 */
	public static final String attachmentDir = rootDir + ".attachment/";
	public static final String defaultBgPath = rootDir + "defaultbg.jpg";
	/*
	 * Widget cache path
	 */
	public static final String widgetDir = rootDir + ".widget/";
	/*
	 * APK files path
	 */
	public static final String apksDir = rootDir + ".apks/";
	/*
	 * Temporary cache path
	 */
	public static final String tempDir = rootDir + ".temp/";
	/*
	 * Widget skins cache path
	 */
	public static final String widgetSkinDir = rootDir + "widgetSkin/";
	/*
	 * Theme path
	 */
	public static final String themeDir = rootDir + "theme/";
	/*
	 * Background picture path
	 */
	public static final String backgroundDir = rootDir + "background/";
	/*
	 * Exit pages path
	 */
	public static final String exitPageDir = rootDir + "exitpage/";
	/*
	 * Delay cache path
	 */
	public static final String delayDir = rootDir + ".delay/";
	/**
	 * These hold 0 until some code assigns them, so they must not be used for sizing before then.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int sdkInt;
	
	/**
	 * Color.rgb packs the channels into an ARGB int with alpha fixed at 255.
	 */
	public static int colorTeal = Color.rgb(27, 163, 179);
	public static int colorCyan = Color.rgb(30, 186, 204);
	/**
	 * This is null until assigned, so callers need it to be set first.
	 */
	public static SystemCalendarEvent calendarHelper;
	
	/**
	 * This path is built from the storage root directly rather than from rootDir, so backups sit
	 * outside the data root.
	 */
	public static final String backupDir = Environment.getExternalStorageDirectory().getPath() + "/eCalendarBackup/";
}
