/*
 * Tests DateTimeWheelDialog and WheelView under Robolectric by reading the dialog's public fields
 * (isGregorian, year, month, day, hour, minute) after clicks and wheel changes. The tests cover
 * switching between the lunar and Gregorian calendars, clamping the day to the month, the OK
 * listener of a time picker, the am/pm label of a 12-hour wheel, and a long drag that must settle
 * on the first item.
 */
package cn.ralvitor.ecalendar.tools.wheel;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import cn.weather.cool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DateTimeWheelDialogTest {

	/**
	 * JUnit creates a new instance for each test, so each test gets its own host activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void switchingToLunarShowsThePickedDayInTheLunarCalendar() {
		// Months are 1-based here: 2 is February, as the assertions after the switch back show.
		DateTimeWheelDialog dialog = new DateTimeWheelDialog(activity, true, 2024, 2, 10);
		dialog.show();
		dialog.findViewById(R.id.tv_wheel_lunar).performClick();
		// 2024-02-10 is the first day of the first lunar month of 2024.
		assertFalse(dialog.isGregorian);
		assertEquals(2024, dialog.year);
		assertEquals(1, dialog.month);
		assertEquals(1, dialog.day);
		// Switching back must restore the Gregorian date 2024-02-10.
		dialog.findViewById(R.id.tv_wheel_gregorian).performClick();
		assertTrue(dialog.isGregorian);
		assertEquals(10, dialog.day);
		assertEquals(2, dialog.month);
	}

	@Test
	public void turningTheMonthWheelClampsTheDay() {
		DateTimeWheelDialog dialog = new DateTimeWheelDialog(activity, true, 2023, 1, 31);
		dialog.show();
		WheelView month = (WheelView) dialog.findViewById(R.id.wv_wheel_month);
		// Items are 0-based, so item 1 is month 2; February 2023 has 28 days, so day 31 clamps to
		// 28.
		month.setCurrentItem(1);
		assertEquals(2, dialog.month);
		assertEquals(28, dialog.day);
	}

	@Test
	public void theOkButtonRunsItsListenerAndATimePickerGivesHourAndMinute() {
		final int[] clicked = {0};
		// This constructor makes a time picker; its minutes sit on the wv_wheel_day wheel, where
		// item 45 gives minute 45 and the hour stays 8.
		DateTimeWheelDialog dialog = new DateTimeWheelDialog(activity, 8, 30);
		dialog.setPositiveButton("ok", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicked[0]++;
			}
		});
		dialog.show();
		((WheelView) dialog.findViewById(R.id.wv_wheel_day)).setCurrentItem(45);
		dialog.findViewById(R.id.btn_wheel_ok).performClick();
		// The listener runs exactly once per click.
		assertEquals(1, clicked[0]);
		assertEquals(8, dialog.hour);
		assertEquals(45, dialog.minute);
	}

	@Test
	public void a12HourWheelSwitchesAmAndPmPassingNoon() {
		WheelView hour = new WheelView(activity);
		// With adapter values 1 to 12, item 10 shows 11 and item 11 shows 12; moving to 12 turns
		// the label to pm, and item 12 on a cyclic wheel wraps to item 0 and keeps pm.
		hour.is24Hour = false;
		hour.setCyclic(true);
		hour.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
		String am = activity.getString(R.string.am), pm = activity.getString(R.string.pm);
		hour.setLeftLabel(am);
		hour.setCurrentItem(10);
		assertEquals(am, hour.getLeftLabel());
		hour.setCurrentItem(11);
		assertEquals(pm, hour.getLeftLabel());
		hour.setCurrentItem(12);
		assertEquals(0, hour.getCurrentItem());
		assertEquals(pm, hour.getLeftLabel());
	}

	@Test
	public void aDragFarPastTheFirstItemStopsOnTheFirstItem() {
		WheelView wheel = new WheelView(activity);
		wheel.setAdapter(new NumericWheelAdapter(1, 10));
		// Gives the wheel a parent before it is touched.
		new FrameLayout(activity).addView(wheel);
		wheel.setCurrentItem(2);
		// many items down in one move, then a slow release
		long t = SystemClock.uptimeMillis();
		// A drag from y 100 to 1100 within 10 ms, then a hold at 1100 until 990 ms so the release
		// velocity is low; dragging downward moves toward earlier items.
		wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		wheel.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 1100, 0));
		wheel.onTouchEvent(MotionEvent.obtain(t, t + 990, MotionEvent.ACTION_MOVE, 10, 1100, 0));
		wheel.onTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 1100, 0));
		// Up to 100 rounds of 20 ms of looper time, 2 s in all, each calling computeScroll to
		// advance the scroll by hand; the wheel must stop on item 0.
		for (int i = 0; i < 100 && wheel.isScrolling(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			wheel.computeScroll();
		}
		assertFalse(wheel.isScrolling());
		assertEquals(0, wheel.getCurrentItem());
	}
}
