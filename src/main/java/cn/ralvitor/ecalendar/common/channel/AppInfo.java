/*
 * Reads app and device details. The constructor captures this package's PackageInfo once for the
 * instance version and name getters, while the static methods query the Context on each call.
 * getChannel and getMetaData read manifest meta-data, and getCarrier with mapCarrierCode turn the
 * subscriber id into a carrier name and then a short code.
 */
package cn.ralvitor.ecalendar.common.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.ChannelReader;

public class AppInfo {

	private PackageInfo packageInfo = null;
	private PackageManager packageManager;

	/**
	 * A lookup failure is printed and leaves packageInfo null, which the getters answer with
	 * fallback values.
	 */
	public AppInfo(Context context) {
		packageManager = context.getPackageManager();
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty channel from ChannelReader falls back to the manifest entry; String.valueOf turns a
	 * missing entry into the text null.
	 */
	public static String getChannel(Context context) {
		String channel = ChannelReader.getChannel(context);
		if (TextUtils.isEmpty(channel)) {
			try {
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				channel = String.valueOf(info.metaData.get("UMENG_CHANNEL"));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return channel;
	}

	/**
	 * Integer.MAX_VALUE is returned when the package info is unavailable.
	 */
	public int getVersionCode() {
		if (packageInfo != null)
			return packageInfo.versionCode;
		else
			return Integer.MAX_VALUE;
	}

	/**
	 * Without the phone-state permission, the SecurityException yields an empty string. Otherwise
	 * the subscriber id's prefix is matched against fixed values, and a missing or unmatched id
	 * also yields an empty string.
	 */
	public static String getCarrier(Context context) {
		TelephonyManager telephonyManager =
				(TelephonyManager) context.
						getSystemService(Context.TELEPHONY_SERVICE);
		String imsi;
		try {
			imsi = telephonyManager.getSubscriberId();
		} catch (SecurityException e) {
			e.printStackTrace();
			return "";
		}
		if (imsi == null || imsi.equals("")) {
			return "";
		}
		if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
			return "中国移动";
		} else if (imsi.startsWith("46001")) {
			return "中国联通";
		} else if (imsi.startsWith("46003")) {
			return "中国电信";
		} else {
			return "";
		}
	}

	/**
	 * Unmatched names, including the empty string from getCarrier, map to an empty code.
	 */
	public String mapCarrierCode(String carrierString) {
		String result = "";
		if (carrierString.equals("中国移动")) {
			result = "CMCC";
		} else if (carrierString.equals("中国联通")) {
			result = "CUCC";
		} else if (carrierString.equals("中国电信")) {
			result = "CTCC";
		}
		return result;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public String getVersionName() {
		if (packageInfo != null)
			return packageInfo.versionName;
		else
			return "";
	}

	public String getPackageName() {
		if (packageInfo != null)
			return packageInfo.packageName;
		else
			return "";
	}

	public String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}


	/**
	 * Any failure, including a missing meta-data bundle, is printed and returns an empty string;
	 * an absent key gives the text null.
	 */
	public static String getMetaData(Context context, String channel) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return String.valueOf(info.metaData.getString(channel));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
