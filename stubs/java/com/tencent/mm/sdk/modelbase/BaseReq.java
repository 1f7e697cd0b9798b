// Stand-in for the WeChat SDK (not served by any registry): a request to or from WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();
}
