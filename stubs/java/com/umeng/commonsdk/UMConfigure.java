// Stand-in for Umeng's commonsdk (the served com.umeng.analytics:analytics 6.1.4 jar lacks it): initialisation does nothing, so nothing is sent.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static void preInit(Context context, String appKey, String channel) {
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }
}
