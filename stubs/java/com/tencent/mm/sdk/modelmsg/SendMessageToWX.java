// Stand-in for the WeChat SDK (not served by any registry): a share request.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;
        public int scene;
        public WXMediaMessage message;

        @Override
        public int getType() {
            return 2;
        }
    }
}
