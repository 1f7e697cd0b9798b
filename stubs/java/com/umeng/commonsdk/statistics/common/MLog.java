// Stand-in for Umeng's commonsdk logger (the served com.umeng.analytics:analytics 6.1.4 jar lacks it): writes to android.util.Log.
package com.umeng.commonsdk.statistics.common;

import android.util.Log;

public class MLog {
    public static void d(String msg) {
        Log.d("MLog", String.valueOf(msg));
    }
}
