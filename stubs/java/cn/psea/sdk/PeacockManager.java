// Stand-in for the Peacock ad SDK (the maker's own library, not served by any registry): it holds no ads, so every query answers "" or null and every report is dropped.
package cn.psea.sdk;

import android.content.Context;
import android.os.Handler;
import android.view.View;

public class PeacockManager {
    private static PeacockManager instance;

    public static synchronized PeacockManager getInstance(Context context, String key) {
        if (instance == null) {
            instance = new PeacockManager();
        }
        return instance;
    }

    public static void setLocalTestMode(boolean on) {
    }

    public void setApiTestURL(String url) {
    }

    public void setChannel(String channel) {
    }

    public void setCommonData(String uid, String cityKey) {
    }

    public void initPeacockAD(String positions, Handler handler) {
    }

    public String getCommonADJSONData(Context context, int type, String key) {
        return "";
    }

    public String getCommonADJSONDataNet(Context context, int type, String key) {
        return "";
    }

    public String getCommonADJSONDataNet(Context context, int type) {
        return "";
    }

    public String getGameCenterMainData() {
        return "";
    }

    public String getGameCenterDataByPage(String key, String page) {
        return "";
    }

    public View getFullScreenADView(Handler handler) {
        return null;
    }

    public View getAlarmADView(Handler handler, View.OnClickListener listener, String type, long time, boolean show) {
        return null;
    }

    public void addAdEventUGC(Context context, ADEventBean bean) {
    }

    public void addAdUGC(Context context, long id, int action, String data) {
    }

    public void addAdUGCToDB(Context context, long id, int action) {
    }

    public void addAdUGCZhwnl(Context context, long id, int action, String tag, String callbackData) {
    }

    public void startUGCThread(Context context) {
    }

    public void stopUGCThread() {
    }

    public void onPause() {
    }
}
