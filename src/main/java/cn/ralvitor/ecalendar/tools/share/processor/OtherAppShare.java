/*
 * Hands the share text to any app that accepts a plain-text ACTION_SEND intent. The text is the
 * body, with a label and the link added when a URL is set, and the app name goes in as the
 * subject.
 */
package cn.ralvitor.ecalendar.tools.share.processor;

import android.content.Intent;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.tools.share.ShareHelper;
import cn.weather.cool.R;

import java.nio.charset.Charset;

// 第三方应用
public class OtherAppShare extends ShareProcessor {
    public OtherAppShare(ShareHelper data) {
        super(data);
        this.shareType = 4;
    }

    @Override
    public void notifyResult(int retCode) {

    }
    @Override
    public boolean canShare() {
        return true;
    }

    @Override
    public void doShare() {
        recordShare("OtherApp_Share");
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String shareString = TextUtils.isEmpty(contentBody) ? "" : contentBody;
        // With an empty URL only the body is sent.
        if (!TextUtils.isEmpty(contentUrl)){
            shareString = contentBody + " 链接：";
            byte[] textBytes = shareString.getBytes();
            shareString = new String(textBytes, Charset.forName("UTF-8"));
            shareString = shareString + contentUrl;
        }
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name3));
        sendIntent.setType("text/plain");
        activity.startActivity(sendIntent);
        // reportShare runs right after the chooser is launched, so stats are posted whether or not
        // the user goes on to share in the other app.
        reportShare();
    }

    @Override
    public void reportShare() {
        super.reportShare();
    }
}
