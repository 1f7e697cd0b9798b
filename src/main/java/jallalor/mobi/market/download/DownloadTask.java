package jallalor.mobi.market.download;

import android.app.Notification;

/**
 * Download Task class mainly to store task status
 * 
 */
public class DownloadTask {
	public int type = 0; // Task Type 1 -- Zip and Apk Task 2 -- Sized Task
	int id = 3; // Task ID
	public String title = ""; // Task Title
	public String netUrl = ""; // Task Net Url
	public boolean unzipEnabled = false; // Whether to unzip if task is zip task
	public String unzipDir = ""; // Folder to unzip into
	public long versionCode = 0L; // Version code if task is sized task
	public String versionName = ""; // Version name if task is sized task
	public int totalBytes = 1; // Total bytes
	public int downloadedBytes = 0; // Downloaded bytes
	public int status = 0; // Download status
	public String extraData = ""; // Caller's data, handed back to the CompleteListener
	public String unzippedPath = ""; // Where a zip task was unpacked
	Notification notification = null;
	public boolean waitingNotified = false;
	public boolean verifyChecksum = false;
	public String checksum = "";
	public boolean silentInstall = false;
	public int apkVersionCode = 0;
	public String apkVersionName = "";
}
