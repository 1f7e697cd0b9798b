// Stand-in for the WeChat SDK (not served by any registry): WeChat asking the app for content.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class GetMessageFromWX {
    public static class Req extends BaseReq {
        public Req(Bundle b) {
            if (b != null) {
                transaction = b.getString("wx_transaction");
            }
        }

        @Override
        public int getType() {
            return 3;
        }
    }
}
