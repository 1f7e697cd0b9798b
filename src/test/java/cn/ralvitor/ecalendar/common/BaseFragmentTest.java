/*
 * Checks that BaseFragment subclasses are registered with the default EventBus when attached and
 * unregistered when destroyed. CalendarTab, which overrides the item hooks, is registered, while
 * PickerPage, which overrides nothing, is not. Posted ItemData reaches onItemDataChanged only when
 * shouldShowItem accepts it. The test counts deliveries before and after the host activity is
 * destroyed.
 */
package cn.ralvitor.ecalendar.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.app.FragmentActivity;

import cn.ralvitor.ecalendar.model.ItemData;
import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Main-screen tabs hear record changes through EventBus while they live. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseFragmentTest {

	public static class CalendarTab extends BaseFragment {
		/**
		 * Counts the deliveries that reached this tab.
		 */
		int changes = 0;

		@Override
		public boolean shouldShowItem(ItemData item) {
			// Accepts only items of type 0 whose size is not 5001.
			return item.type == 0 && item.size != 5001;
		}

		@Override
		public void onItemDataChanged(ItemData item) {
			changes++;
		}
	}

	public static class PickerPage extends BaseFragment {
	}

	@Test
	public void aTabHearsTheChangesItAcceptsUntilItIsDestroyed() {
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		CalendarTab tab = new CalendarTab();
		PickerPage picker = new PickerPage();
		// commitNow attaches both fragments at once, so their registration can be asserted on the
		// next line.
		controller.get().getSupportFragmentManager().beginTransaction().add(tab, "tab").add(picker, "picker").commitNow();
		assertTrue(EventBus.getDefault().isRegistered(tab));
		assertFalse(EventBus.getDefault().isRegistered(picker));

		// Of the three posts, only the first passes shouldShowItem: the second has size 5001 and
		// the third has type 3, so the count is 1.
		EventBus.getDefault().post(new ItemData(0));
		ItemData alarm = new ItemData(0);
		alarm.size = 5001;
		EventBus.getDefault().post(alarm);
		EventBus.getDefault().post(new ItemData(3));
		assertEquals(1, tab.changes);

		// After destroy the tab is unregistered, so the later post leaves the count at 1.
		controller.pause().stop().destroy();
		assertFalse(EventBus.getDefault().isRegistered(tab));
		EventBus.getDefault().post(new ItemData(0));
		assertEquals(1, tab.changes);
	}
}
