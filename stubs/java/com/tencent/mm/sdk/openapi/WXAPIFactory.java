// Stand-in for the WeChat SDK (not served by any registry): WeChat counts as not installed unless setWXAppInstalled(true) or -Dwechat.installed=true says so; then sendReq answers at once (OK, auth code "wx-code-" + state) through the app's <package>.wxapi.WXEntryActivity, as WeChat would.
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.sdk.modelmsg.SendAuth;

/**
 * The installed flag is one static field read by every Api instance, so setWXAppInstalled also
 * changes instances made earlier; while the flag is null, the system property decides.
 */
public class WXAPIFactory {
    private static Boolean installed;

    public static void setWXAppInstalled(boolean value) {
        installed = value;
    }

    /**
     * The app id and checkSignature are dropped here; WeChat's SDK keeps the id and can check the
     * app's signature.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    private static class Api implements IWXAPI {
        private final Context context;

        Api(Context context) {
            this.context = context;
        }

        @Override
        public boolean isWXAppInstalled() {
            return installed != null ? installed : Boolean.getBoolean("wechat.installed");
        }

        @Override
        public boolean registerApp(String appId) {
            return isWXAppInstalled();
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (req == null || !isWXAppInstalled()) {
                return false;
            }
            // Requests other than sign-in get a bare OK answer; nothing is shared and WeChat is
            // never opened.
            BaseResp resp = new BaseResp();
            if (req instanceof SendAuth.Req) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.state = ((SendAuth.Req) req).state;
                auth.code = "wx-code-" + auth.state;
                resp = auth;
            }
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            resp.transaction = req.transaction;
            Bundle extras = new Bundle();
            resp.toBundle(extras);
            extras.putInt("wx_resp_type", req.getType());
            String pkg = context.getPackageName();
            Intent intent = new Intent().setComponent(new ComponentName(pkg, pkg + ".wxapi.WXEntryActivity"))
                    .putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            final Bundle b = intent == null ? null : intent.getExtras();
            if (b == null || handler == null) {
                return false;
            }
            if (b.containsKey("wx_resp_type")) {
                BaseResp resp = b.getInt("wx_resp_type") == 1 ? new SendAuth.Resp() : new BaseResp();
                resp.fromBundle(b);
                handler.onResp(resp);
                return true;
            }
            if (b.containsKey("wx_req_type")) {
                final int type = b.getInt("wx_req_type");
                BaseReq req = type == 3 ? new GetMessageFromWX.Req(b) : new BaseReq() {
                    @Override
                    public int getType() {
                        return type;
                    }
                };
                req.transaction = b.getString("wx_transaction");
                handler.onReq(req);
                return true;
            }
            return false;
        }
    }
}
