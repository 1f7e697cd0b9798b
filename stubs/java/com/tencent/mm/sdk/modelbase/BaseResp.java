// Stand-in for the WeChat SDK (not served by any registry): WeChat's answer to a request.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public class BaseResp {
    public static class ErrCode {
        public static final int ERR_OK = 0;
        public static final int ERR_USER_CANCEL = -2;
        public static final int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
    public String transaction;

    public void fromBundle(Bundle b) {
        errCode = b.getInt("wx_resp_errcode");
        transaction = b.getString("wx_transaction");
    }

    public void toBundle(Bundle b) {
        b.putInt("wx_resp_errcode", errCode);
        b.putString("wx_transaction", transaction);
    }
}
