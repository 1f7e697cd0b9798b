/*
 * Shares a webpage card to WeChat, either to a chat or to the timeline depending on scene.
 * canShare refuses when WeChat is not installed and records the scene. shareWebpage builds the
 * message, thumbnail and request, then posts stats once sendReq accepts the request.
 */
package cn.ralvitor.ecalendar.tools.share.processor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.BitmapLoader;
import cn.ralvitor.ecalendar.common.util.StringUtils;
import cn.ralvitor.ecalendar.tools.share.ShareHelper;
import cn.weather.cool.R;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.io.File;

public class WeChatShare extends ShareProcessor {
    public static final String iconPath = AppConstants.rootDir + "wnlIcon4share.jpg";
    String content = "";
    int scene;

    public WeChatShare(int scene, ShareHelper shareData) {
        super(shareData);
        this.scene = scene;
        this.shareType = 4;
    }

    @Override
    public void notifyResult(int retCode) {
        //如果没有安装微信，提示用户安装
        if (retCode == 404) {
            // Only code 404 reaches the callback, with the localized not-installed text. The codes
            // -1, 100 and 500 produce no callback, including the -1 that startShareThread sends
            // after a refused canShare.
            if (callback != null)
                callback.onResult(404, activity.getString(R.string.WXNotInstalled));
        }
    }

    private void shareWebpage(String path, int scene) {
        BitmapLoader imageLoader = new BitmapLoader();
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = contentUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = contentTitle;
        msg.description = TextUtils.isEmpty(content) ? contentBody : content;
        // For the timeline scene, adjustMessageText may move text into the title and clear the
        // description.
        if (scene == SendMessageToWX.Req.WXSceneTimeline) {
            adjustMessageText(msg);
        }
        Bitmap thumb = null;
        // doShare passes an empty path, so when an activity is set the thumbnail is the bundled
        // share icon. A given path must already exist as a file, or result 500 ends the share.
        if (StringUtils.isEmptyOrNull(path) && activity != null) {
            thumb = BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.icon_share);
        } else {
            File file = new File(path);
            if (!file.getParentFile().exists()) {
                file.mkdirs();
            }
            if (!file.exists()) {
                notifyResult(500);
                return;
            }
            thumb = imageLoader.loadBitmap(path, 100, 100, true);
        }
        msg.thumbData = imageLoader.toByteArray(thumb, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.scene = scene;
        req.message = msg;
        req.transaction = buildTransactionId("webpage");

        // A false sendReq gives 100 and skips reportShare. Stats are posted once the request is
        // handed to WeChat, not when the user finishes.
        if (!wxApi.sendReq(req)) {
            notifyResult(100);
            return;
        }
        reportShare();
    }


    /**
     * Produces the type followed by the current milliseconds, or the bare milliseconds when type
     * is null.
     */
    private String buildTransactionId(String type) {
        if (type == null)
            return String.valueOf(System.currentTimeMillis());
        else
            return type + System.currentTimeMillis();
    }


    /**
     * Uses shortContent when it is set. Otherwise it uses the description, but only if the title
     * starts with the app name, as happens after bindData fills an empty title. The chosen text
     * becomes the title and the description is cleared; when neither text applies, the message
     * stays as it is.
     */
    public void adjustMessageText(WXMediaMessage message) {
        String content = "";
        if (!TextUtils.isEmpty(shortContent)) {
            content = shortContent;
        } else if (!TextUtils.isEmpty(message.description)
                && message.title
                .startsWith(activity.getString(R.string.app_name3))) {
            content = message.description;
        } else {
            return;
        }
        message.title = content;
        message.description = "";
    }


    @Override
    public boolean canShare() {
        if (!wxApi.isWXAppInstalled()) {
            notifyResult(404);
            return false;
        }
        if (scene == SendMessageToWX.Req.WXSceneSession) {
            recordShare("WX_py_AdShare");
        } else if (scene == SendMessageToWX.Req.WXSceneTimeline) {
            recordShare("WX_pyq_AdShare");
        }
        return true;
    }

    @Override
    public void doShare() {
        if (TextUtils.isEmpty(contentUrl)) {
            contentUrl = "http://www.calendar.example/";
        }
        shareWebpage("", scene);
    }

    @Override
    public void reportShare() {
        super.reportShare();
    }
}
