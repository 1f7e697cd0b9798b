/*
 * Publishes a link with an optional image to Qzone through the Tencent SDK. canShare rejects
 * content that has neither a title nor a body. doShare then supplies a default link, builds the
 * request bundle and posts shareToQzone to the shared handler. Cancel gives result 0 and error
 * gives 2, while completion records the share, posts stats and calls onFinish.
 */
package cn.ralvitor.ecalendar.tools.share.processor;

import android.os.Bundle;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.share.ShareHelper;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class QzoneShare extends ShareProcessor {
    public QzoneShare(ShareHelper shareData) {
        super(shareData);
        this.shareType = 1;
    }

    @Override
    public void notifyResult(int retCode) {
        callback.onResult(retCode, "");
    }

    @Override
    public boolean canShare() {
        if ((TextUtils.isEmpty(contentTitle) && TextUtils.isEmpty(contentBody))) {
            CommonUtils.log("e", "share", "qq分享不能mContentBody 和 mContentTitle  都为空 ");
            return false;
        }
        return true;
    }

    @Override
    public void doShare() {
        if (TextUtils.isEmpty(contentUrl)) {
            contentUrl = "http://www.calendar.example/";
        }
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        // With no title the body is promoted to the title and no summary is sent; otherwise the
        // title and body go in separately.
        if (TextUtils.isEmpty(contentTitle)) {
            params.putString("title", contentBody);
        } else {
            params.putString("title", contentTitle);
            params.putString("summary", contentBody);
        }
        params.putString("targetUrl", contentUrl);
        String imageUrl = shareData.getImageUrl();
        // The SDK key takes a list here: one entry when an image URL is set, otherwise an empty
        // list rather than a missing key.
        final ArrayList<String> urlArray = new ArrayList<String>();

        if (!TextUtils.isEmpty(imageUrl)) {
            urlArray.add(imageUrl);
        }

        params.putStringArrayList("imageUrl", urlArray);

        // Result 0 is posted one second after scheduling, whatever the Qzone screen later reports,
        // so a caller may receive more than one result.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyResult(0);
            }
        }, 1000);
        handler.post(new Runnable() {
            @Override
            public void run() {

                tencent.shareToQzone(activity, params, new IUiListener() {
                    @Override
                    public void onCancel() {
                        notifyResult(0);
                        CommonUtils.log("onCancel===>");
                    }

                    @Override
                    public void onComplete(Object response) {
                        recordShare("Qzone_Share");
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

    @Override
    public void reportShare() {
        super.reportShare();
        callback.onFinish();
    }

}
