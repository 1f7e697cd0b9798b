/*
 * Shares to Sina Weibo through an in-app publish dialog. doShare fits the short description or
 * body, plus the link, into a weighted length limit and appends a fixed mention. It then shows
 * WeiboShareDialog when a Weibo token exists; otherwise it launches OAuth and waits on EventBus
 * for a ShareFlag. A successful publish posts stats, while a failed publish or a failed OAuth
 * reports 500.
 */
package cn.ralvitor.ecalendar.tools.share.processor;

import android.content.Intent;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.account.OauthManagerActivity;
import cn.ralvitor.ecalendar.sync.account.ThirdPartyAuth;
import cn.ralvitor.ecalendar.tools.share.ShareFlag;
import cn.ralvitor.ecalendar.tools.share.ShareHelper;
import cn.ralvitor.ecalendar.tools.share.WeiboShareDialog;

import de.greenrobot.event.EventBus;

public class SinaShare extends ShareProcessor {

    String content = "";
    int mode;
    public SinaShare(int mode, ShareHelper shareData) {
        super(shareData);
        this.mode = mode;
        this.shareType = 4;
    }
    /**
     * Weighted length: characters 1 to 126 count half and all others count one, and the sum is
     * rounded. For example, "ab中" weighs 0.5+0.5+1 = 2, and "abc" weighs 1.5, which rounds to 2.
     */
    private long countWeightedLength(CharSequence text) {
        double rawLength = 0;
        char c;
        for (int i = 0; i < text.length(); i++) {
            // 获得字符的Unicode码
            c = text.charAt(i);

            if ((c > 0) && (c < 127)) {
                rawLength += 0.5;
            } else {
                rawLength += 1;
            }
        }
        return Math.round(rawLength);
    }

    // 返回权重达到 110 - limitWeight 所需的字符数，ASCII 字符计 0.5
    private long charsWithinLimit(CharSequence text, int limitWeight) {
        // Counts from the start of the text and stops at the first character that brings the
        // weight up to the target. For example, limitWeight 100 gives a target of 10, reached
        // after 20 ASCII or 10 other characters.
        double weight = 0;
        long count = 0;
        char c;
        while (weight < (110 - limitWeight)) {
            c = text.charAt((int) count);
            count += 1;
            if (c > 0 && c < 127) {
                weight += 0.5;
            } else {
                weight += 1;
            }
        }
        return count;
    }

    /**
     * Chooses among three outcomes. Text and link go on two lines when their combined weight is at
     * most 130. The pair stays untrimmed when the link alone exceeds 130 or the "......"+link
     * postfix weighs 110 or more. Otherwise the text is cut and joined directly to the postfix.
     * The newline is not weighed.
     */
    private String buildShareText(String text, String link) {
        text = TextUtils.isEmpty(text) ? "" : text;
        link = TextUtils.isEmpty(link) ? "http://www.calendar.example/" : link;

        if (countWeightedLength(text + link) <= 130) {
            return text + "\n" + link;
        }

        if (countWeightedLength(link) > 130) {
            return text + "\n" + link;
        }
        String postfix = "......" + link;
        int postfixWeight = (int) countWeightedLength(postfix);
        if (postfixWeight >= 110) {
            return text + "\n" + link;
        } else {
            // Example: a 40-character ASCII link gives a postfix of 46 ASCII characters, weight
            // 23. The text is then cut to weight 87, such as 87 Chinese characters, so the result
            // weighs 110.
            long length = charsWithinLimit(text, postfixWeight);
            length = Math.min(length, text.length());
            return text.substring(0, (int) length) + postfix;
        }
    }


    /*
 *授权Oauth，同时绑定ShareFlag
 */
    private void launchOauth() {
        // Registration lets EventBus deliver a later ShareFlag post to onEvent, which unregisters
        // after handling one.
        Intent oauthIntent = new Intent(activity, OauthManagerActivity.class);
        oauthIntent.putExtra("oauthType", 1);
        oauthIntent.putExtra("isFromShare", true);
        activity.startActivity(oauthIntent);
        EventBus.getDefault().register(this);
    }

    @Override
    public void notifyResult(int retCode) {
        if (callback != null) {
            callback.onResult(0, "");
        }
    }

    @Override
    public boolean canShare() {
        return true;
    }

    @Override
    public void doShare() {
        content = "";
        String shortContent = "";
        String contentLink = "";
        // An empty URL leaves the link empty, and buildShareText replaces it with its default
        // link.
        if (!TextUtils.isEmpty(contentUrl)) {
            if (TextUtils.isEmpty(this.shortContent)) {
                shortContent = contentBody;
            } else {
                shortContent = this.shortContent;
            }
            contentLink = contentUrl;
        } else {
            if (TextUtils.isEmpty(this.shortContent)) {
                shortContent = contentBody;
            } else {
                shortContent = this.shortContent;
            }


        }
        content = buildShareText(shortContent, contentLink);
        // The mention is appended after fitting, so its weight is not counted against the limit.
        content += " @示例账号";
        ThirdPartyAuth auth = new ThirdPartyAuth(shareData.activity);

        notifyResult(200);

        if (auth.checkAuthorized(ThirdPartyAuth.sinaTokenKey)) {
            shareData.handler.post(new Runnable() {

                @Override
                public void run() {
                    final WeiboShareDialog dialog = new WeiboShareDialog(
                            shareData.activity);
                    dialog.setShareContent(content, shareData.imageUrl, shareData.imagePath);
                    dialog.setPublishResultListener(new WeiboShareDialog.PublishResultListener() {

                        @Override
                        public void onSuccess() {
                            reportShare();
                        }

                        @Override
                        public void onFailure() {

                            notifyResult(500);
                        }
                    });
                    dialog.show();
                }
            });
            return;
        }


        launchOauth();

    }

    @Override
    public void reportShare() {
        super.reportShare();
    }

    /**
     * EventBus calls this through its onEvent naming convention for ShareFlag posts. An enabled
     * flag shows the same publish dialog as doShare; otherwise 500 is reported. Because of the
     * unregister at the end, only the first ShareFlag after each launchOauth is handled.
     */
    public void onEvent(ShareFlag flag) {
        if (flag.enabled) {
            notifyResult(200);
            shareData.handler.post(new Runnable() {
                @Override
                public void run() {
                    final WeiboShareDialog dialog = new WeiboShareDialog(shareData.activity);
                    dialog.setShareContent(content, shareData.getImageUrl(), shareData.getImagePath());
                    dialog.setPublishResultListener(new WeiboShareDialog.PublishResultListener() {

                        @Override
                        public void onSuccess() {
                            reportShare();
                        }

                        @Override
                        public void onFailure() {
                            notifyResult(500);
                        }
                    });
                    dialog.show();
                }
            });
        } else {
            CommonUtils.log("sina oauth failed");
            notifyResult(500);
        }
        EventBus.getDefault().unregister(this);

    }
}
