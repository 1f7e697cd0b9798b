/*
 * Routes a message by its url prefix. It retargets the activity's own intent to the
 * register-and-login, auth-login or today-task screen and starts it. It then passes the message to
 * the next handler in the chain.
 */
package cn.ralvitor.ecalendar.event;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sign.TodayTaskActivity;
import cn.ralvitor.ecalendar.sync.AuthLoginActivity;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.SyncSettings;

public class LoginRouteHandler implements EventHandler {

    private EventHandler next;

    @Override
    public void setNext(EventHandler next) {
        this.next = next;
    }

    @Override
    public void handle(EventMessage message) {
        // A null message stops here and is not passed to next.
        if (message == null)
            return;

        Activity activity = message.getActivity();
        CommonUtils.log(getClass().getSimpleName() + " doFilter");

        String url = message.getUrl();
        // Needs a non-null url and an activity whose intent carries data, since both are
        // dereferenced without checks.
        String uid = activity.getIntent().getData().getQueryParameter("uid");

        Intent intent = null;
        if (url.startsWith("zhwnl://login")) {// 登录
            // With no sync id the intent goes to RegistAndLoginActivity; with any sync id it goes
            // to AuthLoginActivity.
            if (TextUtils.isEmpty(SyncSettings.getInstance(activity).getSyncId())) {
                intent = activity.getIntent();
                intent.setClass(activity, RegistAndLoginActivity.class);
            } else {
                intent = activity.getIntent();
                intent.setClass(activity, AuthLoginActivity.class);
            }
        } else if (url.startsWith("zhwnl://credits_task")) {// 每日任务
            // TodayTaskActivity opens only when the link's uid is non-empty and equals the stored
            // sync id; otherwise the intent goes to AuthLoginActivity.
            if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(SyncSettings.getInstance(activity).getSyncId()) &&
                    uid.equals(SyncSettings.getInstance(activity).getSyncId())) {
                intent = activity.getIntent();
                intent.setClass(activity, TodayTaskActivity.class);
            } else {
                intent = activity.getIntent();
                intent.setClass(activity, AuthLoginActivity.class);
            }
        }

        // intent is the activity's own intent, retargeted by setClass above; it stays null
        // when the url matches neither prefix, and then nothing is started.
        if (intent != null)
            activity.startActivity(intent);

        // Forwarding happens whether or not an activity was started.
        if (next != null)
            next.handle(message);
    }
}
