// Stand-in for the QQ SDK (not served by any registry): QQ counts as not installed unless setQQInstalled(true) or -Dqq.installed=true says so; then a share completes at once.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

public class Tencent {
    private static Boolean installed;

    public static void setQQInstalled(boolean value) {
        installed = value;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(listener);
    }

    private void share(IUiListener listener) {
        if (listener == null) {
            return;
        }
        if (installed != null ? installed : Boolean.getBoolean("qq.installed")) {
            listener.onComplete(new JSONObject());
        } else {
            listener.onError(new UiError(-1, "QQ is not installed", null));
        }
    }
}
