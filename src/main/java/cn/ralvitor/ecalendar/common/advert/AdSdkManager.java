/*
 * Initializes the ByteDance open ad SDK lazily and hands out its ad manager. A static flag records
 * whether TTAdSdk.init has run. getAdManager starts initialization with the application context if
 * no caller has called init yet, so callers may skip explicit setup. The configuration is built
 * only at that first initialization, from fixed values plus the app name read from resources.
 */
package cn.ralvitor.ecalendar.common.advert;

import android.content.Context;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.weather.cool.R;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

public class AdSdkManager {
    /**
     * Set only after TTAdSdk.init returns; after that, init and getAdManager both skip
     * initialization.
     */
    private static boolean initialized = false;

    public static TTAdManager getAdManager() {
        if (!initialized) {
            init(ApplicationManager.appContext);
        }
        return TTAdSdk.getAdManager();
    }

    public static void init(Context context) {
        initOnce(context);
    }

    private static void initOnce(Context context) {
        if (!initialized) {
            TTAdSdk.init(context, buildConfig(context));
            initialized = true;
        }
    }

    private static TTAdConfig buildConfig(Context context) {
        return new TTAdConfig.Builder()
                .appId("YOUR_TT_APP_ID")
                .useTextureView(true) //使用TextureView控件播放视频
                .appName(context.getString(R.string.app_name3))
                .titleBarTheme(1)
                .allowShowNotify(true) //是否允许sdk展示通知栏提示
                .directDownloadNetworkType(4) //允许直接下载的网络状态集合
                .supportMultiProcess(false)//是否支持多进程，true支持
                .build();
    }
}
