package cn.ralvitor.ecalendar.event;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.ralvitor.ecalendar.sign.TodayTaskActivity;

import java.util.ArrayList;
import java.util.List;

// 框架 控制事件的分发
public class EventDispatcher implements EventHandler {
    /**
     * The single shared instance, created lazily by getInstance.
     */
    private static EventDispatcher instance;

    private List<EventHandler> handlers;

    /**
     * Private, so instances come only from getInstance.
     */
    private EventDispatcher() {
        handlers = new ArrayList<>();

        // 注册事件接收
        if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this))
            de.greenrobot.event.EventBus.getDefault().register(this);
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized EventDispatcher getInstance() {
        if (instance == null)
            instance = new EventDispatcher();
        return instance;
    }

    /**
     * Does nothing, so the dispatcher itself never gets a successor.
     */
    @Override
    public void setNext(EventHandler next) {

    }

    /**
     * Runs the chain in reverse order of registration. For handlers [A, B, C] this sets C.next = B
     * and B.next = A, then calls C first. The first handler's next is reset to null here. An empty
     * list does nothing.
     */
    @Override
    public void handle(EventMessage message) {
        if (handlers == null || handlers.isEmpty())
            return;

        // 连接起来
        EventHandler pre = null;
        for (EventHandler handler : handlers) {
            if (pre != null)
                handler.setNext(pre);
            else
                handler.setNext(null);
            pre = handler;
        }

        // 从最后一个开始
        if (pre != null)
            pre.handle(message);
    }

    /**
     * Handlers keep any next links set by earlier handle calls.
     */
    public void clearHandlers() {
        if (handlers != null)
            handlers.clear();
    }

    /**
     * Null is ignored. Re-adding a handler already in the list moves it to the end, so it then
     * runs first.
     */
    public void addHandler(EventHandler handler) {
        if (handler == null)
            return;

        // 防止重复
        if (handlers.contains(handler))
            handlers.remove(handler);

        handlers.add(handler);
    }

    /********************
     * Event 接收
     **************************/
    // 启动链接对应的activity
    public void onEvent(EventMessage message) {
        // url and activity must be non-null. Any url other than these two prefixes starts nothing.
        Activity activity = message.getActivity();

        String url = message.getUrl();
        String data = message.getData();

        Intent intent = null;
        if (url.startsWith("zhwnl://login")) {// 登录
            Uri uri = Uri.parse(data);
            intent = new Intent(Intent.ACTION_VIEW, uri);

        } else if (url.startsWith("zhwnl://credits_task")) {// 每日任务
            // getIntent returns the activity's own intent, so setClass retargets it in place.
            intent = activity.getIntent();
            intent.setClass(activity, TodayTaskActivity.class);
        }

        if (intent != null)
            activity.startActivity(intent);

    }

}
