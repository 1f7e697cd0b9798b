// Stand-in for an outside event-bus facade (not served by any registry): post() hands the event to EventBus 2, where the project's onEvent subscribers are registered.
package app.event.core;

import de.greenrobot.event.EventBus;

public class EventDispatcher {
    private static final EventDispatcher INSTANCE = new EventDispatcher();

    public static EventDispatcher getInstance() {
        return INSTANCE;
    }

    public void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
