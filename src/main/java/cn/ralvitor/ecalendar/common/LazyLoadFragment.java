/*
 * Base fragment that defers its content load and reacts to ItemData events posted on the default
 * EventBus. onCreate reads the isSelect argument, calls loadData, then tryLoad, and registers for
 * events; onDestroy unregisters. tryLoad runs lazyLoad once: immediately when selected, or 300 ms
 * later on the main handler otherwise. After loading, subclasses decide through filterEvent which
 * events matter. A matching event is processed at once while the page is selected; otherwise it is
 * kept as pending and the next selection runs lazyLoad.
 */
package cn.ralvitor.ecalendar.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.model.ItemData;
import cn.ralvitor.ecalendar.manager.CommonUtils;

public abstract class LazyLoadFragment extends Fragment {
    public ApplicationManager appManager = null;
    public boolean selected = false;
    public boolean loaded = false;
    public boolean eventPending = false;
    public MainActivity.MainPageListener callback;

    public void setCallback(MainActivity.MainPageListener callback) {
        this.callback = callback;
    }

    public abstract boolean filterEvent(ItemData event);

    public abstract void processEvent(ItemData event);

    public abstract void loadData();

    /**
     * onSelectedChanged runs before any backlog is handled. A pending event seen while hidden is
     * not replayed itself; lazyLoad reloads instead.
     */
    public void setSelected(boolean selected) {
        CommonUtils.log(this.getClass().getName() + "--select:" + selected);
        this.selected = selected;
        onSelectedChanged(this.selected);
        // 选中时处理之前积压的事件
        if (this.selected && loaded && eventPending) {
            lazyLoad();
            eventPending = false;
        }
    }

    public abstract void lazyLoad();

    public void onSelectedChanged(boolean selected) {
    }

    public boolean isReadyToLoad() {
        return true;
    }

    /**
     * loaded is set at the end of both branches, so lazyLoad is scheduled at most once here even
     * though the delayed call fires 300 ms later. When isReadyToLoad returns false, loading is
     * skipped for good.
     */
    public void tryLoad() {
        if (!loaded) {
            if (!isReadyToLoad()) {
                loaded = true;
                return;
            }
            if (selected) {
                lazyLoad();
            } else {
                // 未选中时延迟加载
                ApplicationManager.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lazyLoad();
                    }
                },300);
            }
            loaded = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            selected = getArguments().getBoolean("isSelect");
        }
        this.appManager = ApplicationManager.getInstance();
        loadData();
        tryLoad();
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Ignored until tryLoad has marked the fragment loaded. Events whose text equals this class's
     * name are skipped and clear the pending flag.
     */
    public void onEvent(ItemData event) {
        if (loaded) {
            CommonUtils.log(this.getClass().getName() + "---onEvent--接受消息:" + event.type);
            String name = this.getClass().getName();
            // 忽略自己发出的事件
            if (event.text.equals(name)) {
                eventPending = false;
                return;
            }
            // The |= keeps an earlier pending flag set until a selection or a processed event
            // clears it.
            eventPending |= filterEvent(event);
            if (selected && eventPending) {
                processEvent(event);
                eventPending = false;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
