/*
 * Decides on a worker thread whether the server offers a newer build and, if so, posts to a
 * Handler that shows UpdateNoticeDialog. Checks are throttled through UpdatePrefs: unless a
 * forced-update flag is stored, a check within three hours of the last one is skipped. The
 * dialog's positive button either installs an already downloaded APK through a FileProvider URI or
 * queues a download. Downloads in the APK directory are deleted once the installed build is
 * current or a newer offer supersedes them.
 */
package cn.ralvitor.ecalendar.update;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.util.SystemUtils;
import cn.weather.cool.R;

import java.io.File;
import java.util.Date;

import jallalor.mobi.market.download.DownloadMarketService;

public class UpdateManager {
	private Activity activity;
	private PackageInfo packageInfo;
	private UpdateInfo updateInfo;
	/**
	 * A Handler built without a Looper binds to the thread that constructs UpdateManager, so
	 * construct it on the main thread; the worker sends message 1 so the dialog is built there.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showUpdateDialog(activity, updateInfo);
				break;
			}
		}

	};

	/**
	 * Children are deleted depth-first before their directory, because File.delete fails on a
	 * non-empty directory; a path that is neither file nor directory is ignored.
	 */
	public static void deleteRecursively(File file) {
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				if (files.length != 0) {
					for (int i = 0; i < files.length; i++) {
						deleteRecursively(files[i]);
					}
					file.delete();
				} else {
					file.delete();
				}
			} else {
				file.delete();
			}
		}
	}

	public void checkUpdate(Activity myActivity) {
		activity = myActivity;

		new Thread() {
			// 检查更新是否进行
			@Override
			public void run() {
				UpdatePrefs prefs = UpdatePrefs.getInstance(activity);
				long curTime = new Date().getTime();
				// A stored forced-update flag bypasses the throttle, so a forced update is
				// re-offered on every call. Example: 3*3600*1000 is 10,800,000 ms, so a check 2.5
				// hours after the last returns here.
				if (!prefs.isNeedCheckUpdate()) {
					if (curTime - prefs.getUpdateTime() < 3 * 3600 * 1000) {
						//小于一定时间的不检查更新
						return;
					}
				}
				// Written before the request, so a failed request still starts a new three-hour
				// window.
				prefs.setUpdateTime(curTime);

				try {
					packageInfo = activity.getApplication().getPackageManager()
							.getPackageInfo(activity.getApplication().getPackageName(), 0);
					UpdateChecker checker = new UpdateChecker();
					checker.checkUpdate(activity.getApplication(), packageInfo.packageName);
					updateInfo = checker.getUpdateInfo();

					// Version names are flattened by dropping dots, e.g. "1.3" becomes 13;
					// unparsable names stay 0. They serve only as a tiebreak when version codes
					// are equal.
					int nCurVersionName = 0;
					int nSerVersionName = 0;
					try {
						if (!TextUtils.isEmpty(packageInfo.versionName)) {
							nCurVersionName = Integer.parseInt(
									packageInfo.versionName.trim().replaceAll("\\.", ""));
						}
					} catch (Exception e) {
					}
					try {
						if (!TextUtils.isEmpty(updateInfo.versionName)) {
							nSerVersionName = Integer.parseInt(
									updateInfo.versionName.trim().replaceAll("\\.", ""));
						}
					} catch (Exception e) {
					}
					// Offered when the server code is higher, or codes match, names differ and the
					// flattened server name is larger: code 20 with local "1.2" (12) and server
					// "1.3" (13) is offered. A server code of 0 means nothing was parsed, so
					// stored state is left alone.
					if (updateInfo.versionCode > packageInfo.versionCode || (updateInfo.versionCode == packageInfo.versionCode
							&& !TextUtils.equals(updateInfo.versionName, packageInfo.versionName) && nCurVersionName < nSerVersionName)) {
						// Storing the forced flag makes the next call skip the throttle.
						prefs.setIsNeedCheckUpdate(updateInfo.forceUpdate == 1);
						prefs.setIsNeedUpdateCode(updateInfo.versionName);
						handler.sendEmptyMessage(1);
					} else if (updateInfo.versionCode == 0) {
						// ignored
					} else {
						// The installed build is current, so flags are cleared and any downloaded
						// APKs are removed.
						prefs.setIsNeedCheckUpdate(false);
						prefs.setIsNeedUpdateCode("");
						deleteRecursively(new File(AppConstants.apksDir));
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void showUpdateDialog(final Activity activity, final UpdateInfo updateInfo) {
		if (updateInfo == null) {
			return;
		}
		try {
			UpdateNoticeDialog dialog = new UpdateNoticeDialog(activity);
			dialog.setUpdateInfo(updateInfo);
			// A forced update makes any dismissal other than the positive button exit the app.
			dialog.setExitOnDismiss(updateInfo.forceUpdate == 1);
			dialog.setTitle(activity.getResources().getString(R.string.update_find));
			dialog.setMessage(updateInfo.versionDesc);
			dialog.setNegativeButton(activity.getResources().getString(R.string.btn_cancel), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			final boolean downloaded = isUpdateDownloaded(activity, updateInfo);
			// Automatic Wi-Fi download on dismiss is only armed when no matching APK exists yet.
			dialog.setDownloadOnWifi(!downloaded);
			dialog.setPositiveButton(
					downloaded ? activity.getResources().getString(R.string.update_install) : activity.getResources().getString(R.string.update_down),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (downloaded) {
								// From Android 8 installing an APK needs the unknown-sources
								// permission; the user is sent to settings and nothing is
								// installed on this click.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
									SystemUtils.openUnknownSourcesSettings(activity);
									return;
								}

								// The authority must match a FileProvider declared with this name,
								// and the path is the one stored in UpdatePrefs for the downloaded
								// APK.
								Uri data = FileProvider.getUriForFile(activity,
										"cn.ralvitor.ecalendar.longshi.fileProvider",
										new File(UpdatePrefs.getInstance(activity).getDownApkPath()));
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setDataAndType(data, "application/vnd.android.package-archive");
								try {
									activity.startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								// Hands the server URL, md5 and version to the download service.
								DownloadMarketService.enqueueApkTask(activity,
										activity.getResources().getString(com.qq.e.R.string.app_name), updateInfo.url, true,
										updateInfo.md5, false, updateInfo.versionCode, updateInfo.versionName);
							}
						}
					});
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns true only when the stored APK file exists and its stored version is not older than
	 * the offer. A newer offer, with a higher code or the same code and a different name, deletes
	 * the whole APK directory and returns false.
	 */
	public boolean isUpdateDownloaded(final Activity activity, final UpdateInfo updateInfo) {
		UpdatePrefs prefs = UpdatePrefs.getInstance(activity);
		File apk = new File(prefs.getDownApkPath());
		if (apk.exists()) {
			int versionCode = prefs.getDownApkVersionCode();
			String versionName = prefs.getDownApkVersionName();
			if (updateInfo.versionCode > versionCode || (updateInfo.versionCode == versionCode
					&& !TextUtils.equals(updateInfo.versionName, versionName))) {
				deleteRecursively(new File(AppConstants.apksDir));
			} else {
				return true;
			}
		}
		return false;
	}

}
