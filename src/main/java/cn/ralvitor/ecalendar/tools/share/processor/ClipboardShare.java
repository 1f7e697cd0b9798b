/*
 * Copies the share link to the system clipboard and confirms with a toast. doShare runs on the
 * share worker thread, so the clipboard write, the stats report and the toast are posted to the
 * shared handler, and no result callback is sent.
 */
package cn.ralvitor.ecalendar.tools.share.processor;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.share.ShareHelper;
import cn.weather.cool.R;

// 剪切板
public class ClipboardShare extends ShareProcessor {
    public ClipboardShare(ShareHelper data) {
        super(data);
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
        recordShare("Copy2Clip_Share");

        handler.post(new Runnable() {
            public void run() {
                // Devices above Honeycomb use the ClipData API, and older ones fall back to the
                // text clipboard class. Both copy only contentUrl, not the body or title.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", contentUrl);
                    clipboard.setPrimaryClip(clip);
                } else {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(contentUrl);
                }
                reportShare();
                CommonUtils.showToast(activity, R.string.copy_succuss);
            }
        });
    }

    @Override
    public void reportShare() {
        super.reportShare();
    }
}
