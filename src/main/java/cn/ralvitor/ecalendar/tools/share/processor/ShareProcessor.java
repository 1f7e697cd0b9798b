/*
 * Base for each share channel. It holds the content and platform handles copied from a ShareHelper
 * and drives one share on a background thread. startShareThread signals onStart, lets the helper
 * prepare, copies its fields through bindData, then checks for a stop request and canShare before
 * calling the subclass's doShare. Subclasses report outcomes through notifyResult and call
 * reportShare once a share has gone out; that posts a stats request and stores the same parameters
 * through ShareDelayDao for delayed submission. The fields are public and bindData writes them on
 * the worker thread.
 */
package cn.ralvitor.ecalendar.tools.share.processor;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.ByteEncoder;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.channel.AppInfo;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.sign.ShareDelayDao;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.tools.share.ShareHelper;
import cn.weather.cool.R;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 每个分享渠道的具体实现。
 **/
public abstract class ShareProcessor {
    public IWXAPI wxApi;
    public Activity activity;
    public String contentBody, contentId, contentUrl, contentTitle, shortContent;
    public Tencent tencent = null;
    public Handler handler;
    public int shareType = 0;
    ShareHelper shareData;
    public ShareCallback callback;
    public StoppableThread worker;

    protected ShareProcessor(ShareHelper shareData) {
        this.shareData = shareData;
    }

    public abstract boolean canShare();

    public abstract void doShare();

    public abstract void notifyResult(int retCode);

    /**
     * Copies the prepared helper's fields into this processor. An empty title becomes the app name
     * string, which WeChatShare later tests for. shareData.activity must be set, because the title
     * fallback reads a resource through it.
     */
    private ShareProcessor bindData(ShareHelper shareData) {
        this.wxApi = shareData.wxApi;
        this.activity = shareData.activity;
        this.contentBody = shareData.content;
        this.contentId = shareData.contentId;
        this.contentUrl = shareData.shareUrl;
        this.contentTitle = TextUtils.isEmpty(shareData.title) ? activity.getString(R.string.app_name3) : shareData.title;
        this.tencent = shareData.tencent;
        this.handler = shareData.handler;
        this.shortContent = shareData.description;

        return this;
    }

    public ShareProcessor setCallback(ShareCallback callback) {
        this.callback = callback;
        return this;
    }

    public void recordShare(String shareType) {
        Map<String, String> params = new HashMap<>();
        params.put("share_type", shareType);
        if (shareData.finished) {
        } else if (shareData.pending) {
        } else if (shareData.sharing) {
        }

    }

    /**
     * Posts share statistics on a new thread, so the network and database work stays off the
     * caller's thread. Exceptions inside the try block are only printed.
     */
    public void reportShare() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String postId = "";
                // post_id is the text after the last slash of contentUrl, so ".../post/123" gives
                // "123". With no slash the index is -1 and the whole URL is used, and a URL ending
                // in a slash yields an empty id.
                int index = contentUrl.lastIndexOf("/");
                if (contentUrl.length() >= index + 1) {
                    postId = contentUrl.substring(index + 1);
                }
                if (shareData.activity != null) {
                    // The device id is the params of IMEI, MAC and IMSI joined in that order.
                    String deviceIds = CalendarSettings.getInstance(shareData.activity).getImei() + CalendarSettings.getInstance(shareData.activity).getMacAddress() + CalendarSettings.getInstance(shareData.activity).getImsi();
                    String deviceId = CommonUtils.md5Hex(deviceIds.getBytes());
                    try {
                        PackageInfo packageInfo = shareData.activity.getPackageManager().getPackageInfo(shareData.activity.getPackageName(), 0);
                        String versionCode = String.valueOf(packageInfo.versionCode);
                        String channel = AppInfo.getChannel(shareData.activity);
                        Hashtable<String, String> params = new Hashtable<String, String>();
                        params.put("app_key", "YOUR_APP_KEY");
                        params.put("app_ts", String.valueOf(System.currentTimeMillis()));
                        params.put("devid", deviceId);
                        String uid = SyncSettings.getInstance(shareData.activity).getSyncId();
                        params.put("uid", uid);
                        params.put("platform", "android");
                        params.put("post_id", postId);
                        JSONObject json = new JSONObject();
                        json.put("acctk", SyncSettings.getInstance(shareData.activity).getSyncKey());
                        json.put("up", "ANDROID");
                        json.put("device", SyncSettings.getInstance(shareData.activity).getSessionId());
                        // The account token, platform and session go in as JSON, which ByteEncoder
                        // encodes into a single auth_token value.
                        params.put("auth_token", ByteEncoder.encode(json.toString().getBytes()));
                        params.put("channel", channel);
                        params.put("local_svc_version", versionCode);
                        params.put("locale", Locale.getDefault().getLanguage());
                        // Whatever addCommonParams adds to params is both posted and saved below,
                        // because both steps use the same table.
                        HttpManager.addCommonParams(ApplicationManager.appContext, params);
                        HttpManager.getInstance().postData(ApiUrls.shareStatsUrl, params);
                        //备份到数据库延时提交
                        ShareDelayDao dao = ShareDelayDao.getInstance(shareData.context);
                        JSONObject paramsJson = new JSONObject();

                        //将参数map 修改为json字符请存储于数据库中
                        Enumeration keys = params.keys();
                        // Each parameter becomes one key of a JSON object. Its string form is
                        // stored along with the uid, the URL and the current time.
                        while (keys.hasMoreElements()) {
                            String key = (String) keys.nextElement();
                            String value = params.get(key);
                            paramsJson.put(key, value);
                        }

                        dao.insert(uid, contentUrl, paramsJson.toString(), System.currentTimeMillis());

                        dao.queryByUid(uid, System.currentTimeMillis());


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();
    }

    public void startShareThread() {

        // Runs the share pipeline off the calling thread. worker is assigned before start, so the
        // stop check inside run sees this same instance.
        worker = new StoppableThread() {
            public void run() {
                super.run();
                if (callback != null)
                    callback.onStart();
                // prepareShare runs before bindData, so the fields copied next reflect whatever it
                // sets on shareData.
                shareData.prepareShare(ShareProcessor.this);
                bindData(shareData);
                // The stop flag is checked only once, after preparation. A requestStop after this
                // point does not interrupt the subclass's doShare.
                if (worker.isStopRequested()) {
                    CommonUtils.log("force stop share");
                    return;
                }
                // A false canShare sends -1 through notifyResult, and each subclass decides
                // whether that reaches the callback.
                if (!canShare()) {
                    notifyResult(-1);
                    return;
                }
                doShare();
            }
        };
        worker.start();
    }

    @Override
    public String toString() {
        return "ShareProcessorTemplate{" +
                "mContentId='" + contentId + '\'' +
                ", mContentBody='" + contentBody + '\'' +
                ", mContentUrl='" + contentUrl + '\'' +
                ", mContentTile='" + contentTitle + '\'' +
                ", oneMsg='" + shortContent + '\'' +
                '}';
    }

    /**
     * Thread with a stop flag that the share pipeline polls. Both accessors are synchronized, so a
     * requestStop from another thread is seen by the worker.
     */
    public class StoppableThread extends Thread {
        private boolean stopRequested = false;

        public synchronized void requestStop() {
            this.stopRequested = true;
        }

        public synchronized boolean isStopRequested() {
            return this.stopRequested;
        }
    }
}
