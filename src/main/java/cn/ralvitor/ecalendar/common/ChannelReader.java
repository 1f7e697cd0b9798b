/*
 * Reads a channel name from the installed APK by finding a META-INF entry whose name starts with a
 * fixed key and taking the text after its first underscore, keeping the first non-empty result in
 * a static cache.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChannelReader {

    private static String channelCache;

    public static String getChannel(Context mContext) {
        return getChannelOrDefault(mContext, "");
    }


	public static String getChannelOrDefault(Context mContext, String defaultChannel) {
		// An empty read is not cached, so each later call rescans the APK until an entry is found.
		if (!TextUtils.isEmpty(channelCache)) return channelCache;
		//获取时间
		CommonUtils.log("jdoe--->getChannel start");
		long timeStamp = System.currentTimeMillis();
		channelCache = readChannelFromApk(mContext, "zhwnlchannel");
		CommonUtils.log("jdoe--->getChannel time:" + (System.currentTimeMillis() - timeStamp));
		if (!TextUtils.isEmpty(channelCache)) return channelCache;
		// defaultChannel is only returned, never stored in channelCache.
		return defaultChannel;
	}

    /**
     * @see #getChannel(Context) 获取渠道名
     * @param context     上下文
     * @param channelKey    渠道文件名前缀
     * @return  如果没有获取成功(没有对应值 ， 或者异常)，则返回值为空
     */
    private static String readChannelFromApk(Context context, String channelKey) {
        String channel = "";
        String channelPath = "META-INF/" + channelKey;
        ZipFile apk = null;
        try {
            // sourceDir is the path of the installed APK, opened here as a plain zip archive.
            apk = new ZipFile(context.getApplicationInfo().sourceDir);
            Enumeration<?> entries = apk.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();
                // The first matching entry wins, and its full name, META-INF prefix included, is
                // kept for the split below.
                if (entryName.startsWith(channelPath)) {
                    channel = entryName;
                    break;
                }

            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (apk != null) {
                try {
                    apk.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // For "META-INF/zhwnlchannel_abc_1", split[0] is "META-INF/zhwnlchannel", so the substring
        // is "abc_1"; with no match the empty string splits to one element and the result is
        // empty.
        String[] split = channel.split("_");
        if (split != null && split.length >= 2) {
            channel = channel.substring(split[0].length() + 1);
        } else {
            channel = "";
        }
        return channel;

    }

}
