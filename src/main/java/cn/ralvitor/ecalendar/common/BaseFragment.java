package cn.ralvitor.ecalendar.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.lang.reflect.Method;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.model.ItemData;
import de.greenrobot.event.EventBus;

/**
 * Base of the app's support fragments (the main tabs, the skin pages, the pickers).
 * <p>
 * A subclass that declares onEvent methods, or overrides shouldShowItem, is registered with
 * EventBus from onCreate to onDestroy. Each ItemData posted on the bus (a record was added,
 * changed or deleted) is passed to onItemDataChanged when shouldShowItem accepts it; by default
 * none is.
 */
public abstract class BaseFragment extends Fragment {

	/** The main screen's callbacks, for the tabs that talk to it. */
	public void setMainPageListener(MainActivity.MainPageListener listener) {
	}

	/** Whether a data change concerns this page. */
	public boolean shouldShowItem(ItemData item) {
		return false;
	}

	/** A data change this page accepted through shouldShowItem. */
	public void onItemDataChanged(ItemData item) {
	}

	/** The main screen moved away from this tab. */
	public void onPageLeave() {
	}

	/** Reload what the page shows. */
	public void refreshData() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus bus = EventBus.getDefault();
		if (listensToEvents() && !bus.isRegistered(this)) {
			bus.register(this);
		}
	}

	@Override
	public void onDestroy() {
		EventBus bus = EventBus.getDefault();
		if (bus.isRegistered(this)) {
			bus.unregister(this);
		}
		super.onDestroy();
	}

	public void onEvent(ItemData item) {
		if (shouldShowItem(item)) {
			onItemDataChanged(item);
		}
	}

	private boolean listensToEvents() {
		for (Class<?> c = getClass(); c != BaseFragment.class && c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().startsWith("onEvent") && m.getParameterTypes().length == 1) {
					return true;
				}
				if (m.getName().equals("shouldShowItem") && m.getParameterTypes().length == 1) {
					return true;
				}
			}
		}
		return false;
	}
}
