/*
 * Shares a link card to QQ friends through the Tencent SDK. doShare fills in a default link when
 * none is set. shareViaQQ then builds the request bundle and posts the SDK call to the shared
 * handler. The listener maps cancel to code 0 and error to code 2. Completion records the share,
 * posts stats and calls onFinish.
 */
package cn.ralvitor.ecalendar.tools.share.processor;

import android.os.Bundle;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.share.ShareHelper;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

// QQ好友
public class QQShare extends ShareProcessor {
    public QQShare(ShareHelper shareData) {
        super(shareData);
        this.shareType = 1;
    }

    @Override
    public void notifyResult(int retCode) {
        callback.onResult(retCode, "");
    }

    @Override
    public boolean canShare() {
        return true;
    }

    @Override
    public void doShare() {

        if (TextUtils.isEmpty(contentUrl)){
            contentUrl = "http://www.calendar.example/";
        }
        shareViaQQ();
    }

    /**
     * Adds onFinish after the stats post started by the base class. In this class only onComplete
     * leads here.
     */
    @Override
    public void reportShare() {
        super.reportShare();
        callback.onFinish();
    }

    public void shareViaQQ() {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", contentTitle);
        params.putString("summary", contentBody);
        params.putString("imageUrl", shareData.getImageUrl());
        params.putString("targetUrl", contentUrl);
        params.putString("appName", "天气万年历");
        params.putInt("cflag", 2);
        // Separately from the SDK listener, result 0 is delivered one second after scheduling, so
        // the caller hears back even if the QQ screen never returns. A cancel can therefore report
        // 0 twice.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyResult(0);
            }
        }, 1000);
        handler.post(new Runnable() {
            @Override
            public void run() {

                tencent.shareToQQ(activity, params, new IUiListener() {
                    @Override
                    public void onCancel() {
                        notifyResult(0);
                        CommonUtils.log("onCancel===>");

                    }

                    @Override
                    public void onComplete(Object response) {
                        recordShare("QQ_py_Share");
                        CommonUtils.log("onComplete===>" + response.toString());
                        reportShare();

                    }

                    @Override
                    public void onError(UiError error) {
                        notifyResult(2);
                        CommonUtils.log("error===>" + error.errorMessage + "---" + error.errorCode);

                    }
                });
            }
        });

    }
}
