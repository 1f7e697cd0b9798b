package cn.ralvitor.ecalendar.common;

/**
 * Process-wide sync flag: true while this app has switched the system's master auto-sync on, so
 * ApplicationManager switches it off again when the last screen closes.
 */
public class SyncState {
	public static boolean autoSyncEnabled = false;
}
