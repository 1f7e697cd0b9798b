/*
 * Robolectric tests of the main screen that drive MainActivity through its splash intent, tab bar,
 * add menu, date wheel, month grid, my-day list and search screen, then check the views shown, the
 * activities started and the rows stored. openMain builds and resumes the activity and idles the
 * main looper for a second so posted work has run. Tests that wait on data loaded later pass a
 * condition to StartApp.waitFor before asserting. The helpers shownMonth, october2026 and find
 * walk the decor view depth first to reach the month view or list on display. Several tests insert
 * rows through CalendarDbManager and read them back by query or through search.
 */
package cn.ralvitor.ecalendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.CnDayBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableNoteBook;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.MyMonthView;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.myday.TodoItemView;
import cn.ralvitor.ecalendar.myday.adapter.NoteItem;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.search.SearchBarView;
import cn.ralvitor.ecalendar.tools.alarm.AlarmSettingActivity;
import cn.ralvitor.ecalendar.tools.find.FindFragment;
import cn.ralvitor.ecalendar.tools.notebook.AddRecordActivity;
import cn.ralvitor.ecalendar.tools.notebook.AddRichNoteActivity;
import cn.ralvitor.ecalendar.tools.notebook.ScheduleRecordTest;
import cn.ralvitor.ecalendar.tools.notice.AddFestivalActivity;
import cn.ralvitor.ecalendar.tools.record.RecordFragment;
import cn.ralvitor.ecalendar.tools.record.RecordsTab;
import cn.ralvitor.ecalendar.tools.todo.TodoEditActivity;
import cn.ralvitor.ecalendar.tools.wheel.DateTimeWheelDialog;
import cn.ralvitor.ecalendar.tools.wheel.WheelView;
import cn.ralvitor.ecalendar.tools.weather.WeatherFragment;
import cn.weather.cool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The qualifiers fix a 360dp by 640dp screen at xhdpi, which is 720 px wide at 2 px per dp, so
 * layout sizes come out the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

	/**
	 * The Gregorian title of the calendar tab; tests compare it with "yyyy.MM.dd" text such as
	 * 2025.08.10.
	 */
	private static String header(MainActivity main) {
		return ((TextView) main.findViewById(R.id.titile_gre_ym)).getText().toString();
	}

	/**
	 * setup() runs create, start and resume; the one-second idle then runs any delayed posts on
	 * the main looper before the test reads views.
	 */
	private static MainActivity openMain(Intent intent) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return main;
	}

	@Test
	public void startOpensTheMonthViewOfTodayWithLunarDates() throws Exception {
		// runSplash returns the intent the splash starts next, which must name MainActivity.
		Intent next = StartApp.runSplash();
		assertNotNull(next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		final MainActivity main = openMain(next);
		assertEquals(MainActivity.TAB_CALENDAR, main.getCurrentTab());
		Calendar c = Calendar.getInstance();
		int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DATE);
		// Zero-padded month and day, so 5 March 2026 gives 2026.03.05 as the header shows it.
		final String today = String.format("%d.%02d.%02d", y, m, d);
		// The header is filled after the activity opens, so the test waits for today's text before
		// asserting it.
		StartApp.waitFor(() -> today.equals(header(main)));
		assertEquals(today, header(main));
		// Index 2 of the converted date is the lunar day counted from 1, so it is lowered by one
		// to index lunarDate; contains is used because the lunar header holds more than the day
		// name.
		long[] lunar = new CnNongLiManager().calGongliToNongli(y, m, d);
		String lunarHeader = ((TextView) main.findViewById(R.id.title_lun_ym)).getText().toString();
		assertTrue(lunarHeader, lunarHeader.contains(CnNongLiManager.lunarDate[(int) lunar[2] - 1]));
	}

	@Test
	public void startLoadsTheFestivalsAndHolidaysTheMonthViewShows() throws Exception {
		final MainActivity main = openMain(StartApp.runSplash());
		// The fragment is handed nowYear, nowMonth and nowDay as an OK result, which moves the
		// month view to October 2026.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof MainCalendarFragment) {
				f.onActivityResult(425, Activity.RESULT_OK, new Intent().putExtra("nowYear", 2026).putExtra("nowMonth", 10).putExtra("nowDay", 1));
			}
		}
		View root = main.getWindow().getDecorView();
		// october2026 answers null until the October 2026 grid is on display with its data, so
		// festival stays null until then.
		StartApp.waitFor(() -> "国庆节".equals(festival(october2026(root, 1))));
		assertEquals("国庆节", festival(october2026(root, 1)));
		assertEquals("重阳节", festival(october2026(root, 18)));
		// 休 on the national day, 班 on the Saturday made a workday, no mark on other days
		assertEquals(0, october2026(root, 1).openFestivalFlag);
		// 1 October 2026 falls on a Thursday, so the 10th is a Saturday and the 12th a Monday.
		assertEquals(1, october2026(root, 10).openFestivalFlag);
		assertEquals(-1, october2026(root, 12).openFestivalFlag);
	}

	@Test
	public void aTapAtTheRightEdgeOfTheMonthPicksTheLastColumn() throws Exception {
		MyMonthView month = shownMonth(openMain(StartApp.runSplash()).getWindow().getDecorView());
		// With a width that is not a multiple of seven, the columns cannot all be the same whole
		// number of pixels; at 720 px, cells 102 px wide would put x = 719 at column 7, one past
		// the last column, which counts from 0.
		assertTrue(month.getWidth() % 7 != 0);
		// Drawing once into a bitmap of the view's own size runs its drawing code before the tap
		// is sent.
		month.draw(new Canvas(Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888)));
		// A one-element array lets the anonymous listener write its result; blank taps store the
		// negated position so the two callbacks can be told apart.
		final int[] tapped = {0};
		month.setOnItemClickListemer(new MyMonthView.OnDayClickListener() {
			public void onDayClick(int position) {
				tapped[0] = position;
			}

			public void onBlankClick(int position) {
				tapped[0] = -position;
			}
		});
		// the first row's last cell always holds a day of the month
		month.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, month.getWidth() - 1, 1, 0));
		// A positive 7 shows that onDayClick was called, not onBlankClick, and that it got
		// position 7.
		assertEquals(7, tapped[0]);
	}

	/**
	 * Depth-first search for the first MyMonthView that is shown and has data; views that are
	 * hidden or not yet filled are passed over.
	 */
	private static MyMonthView shownMonth(View v) {
		if (v instanceof MyMonthView && v.isShown() && ((MyMonthView) v).getData() != null) {
			return (MyMonthView) v;
		}
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			MyMonthView found = shownMonth(((android.view.ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** That day of October 2026 in the month view on display, or null while another month shows. */
	private static CnDayBean october2026(View v, int day) {
		// Matches on the Gregorian year, month and date held in each CnDayBean of the grid.
		if (v instanceof MyMonthView && v.isShown() && ((MyMonthView) v).getData() != null) {
			for (CnDayBean bean : ((MyMonthView) v).getData()) {
				if (bean.normalYear == 2026 && bean.normalMonth == 10 && bean.normalDate == day) {
					return bean;
				}
			}
		}
		// The recursion stops at the first subtree that holds the day.
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			CnDayBean found = october2026(((android.view.ViewGroup) v).getChildAt(i), day);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String festival(CnDayBean day) throws Exception {
		// Null for a missing day or a day with no festival; otherwise the short festival title
		// from the object getFestivalShortStringAndType(false) returns.
		return day == null || day.getFestivalShortStringAndType(false) == null ? null : day.getFestivalShortStringAndType(false).getString("title");
	}

	@Test
	public void splashOpensTheTabItIsAskedFor() {
		// Opening with fromWhichWidget set to 3 must select the weather tab.
		MainActivity main = openMain(new Intent().putExtra("fromWhichWidget", 3));
		assertEquals(MainActivity.TAB_WEATHER, main.getCurrentTab());
	}

	@Test
	public void aTapOnATabOpensIt() {
		MainActivity main = openMain(new Intent());
		// tabs and shown are paired by index; the calendar tab comes last, so the loop ends on the
		// default tab.
		int[] tabs = {R.id.ll_tab_record, R.id.ll_tab_weather, R.id.ll_tab_find, R.id.ll_tab_calendar};
		Class<?>[] shown = {RecordFragment.class, WeatherFragment.class, FindFragment.class, MainCalendarFragment.class};
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			ShadowLooper.idleMainLooper();
			Fragment visible = null;
			for (Fragment f : main.getSupportFragmentManager().getFragments()) {
				if (f.isVisible()) {
					// Exactly one fragment may be visible after each tap.
					assertTrue("two tabs visible", visible == null);
					visible = f;
				}
			}
			assertNotNull(visible);
			assertEquals(shown[i], visible.getClass());
		}
	}

	@Test
	public void aRecreatedMainScreenShowsEachTabOnce() {
		// The record tab is selected before recreate, so restored fragments plus any the new
		// activity adds would show up as a duplicate calendar or a second visible page.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		controller.get().findViewById(R.id.ll_tab_record).performClick();
		controller.recreate();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		MainActivity main = controller.get();
		int calendars = 0, visible = 0;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			calendars += f instanceof MainCalendarFragment ? 1 : 0;
			visible += f.isVisible() ? 1 : 0;
		}
		assertEquals(1, calendars);
		assertEquals(1, visible);
	}

	@Test
	public void aClosedMainScreenLeavesNoCalendarBehind() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// A weak reference lets the test see whether the calendar fragment is collected once the
		// activity is destroyed.
		WeakReference<Fragment> calendar = null;
		for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
			calendar = f instanceof MainCalendarFragment ? new WeakReference<Fragment>(f) : calendar;
		}
		controller.pause().stop().destroy();
		// Dropping the controller leaves the test with no strong path to the activity.
		controller = null;
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Up to 20 rounds of gc with 50 ms sleeps, about one second in all, before the fragment
		// must be gone.
		for (int i = 0; i < 20 && calendar.get() != null; i++) {
			System.gc();
			Thread.sleep(50);
		}
		assertNull(calendar.get());
	}

	@Test
	public void aSecondTapOnAnAddMenuItemOpensNoSecondEditor() {
		MainActivity main = openMain(new Intent());
		main.findViewById(R.id.btn_add).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Two quick clicks on one menu item; only the first may start an editor.
		main.findViewById(R.id.item_1).performClick();
		main.findViewById(R.id.item_1).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// getNextStartedActivity takes intents off a queue, so the second call returning null
		// means exactly one activity was started.
		assertNotNull(Shadows.shadowOf(main).getNextStartedActivity());
		assertNull(Shadows.shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void eachAddMenuItemOpensItsEditor() {
		// items and editors are paired by index; a fresh activity is opened for each item because
		// a click leaves the menu and an editor behind.
		int[] items = {R.id.item_0, R.id.item_1, R.id.item_2, R.id.item_3, R.id.item_4};
		Class<?>[] editors = {AddRecordActivity.class, AddRichNoteActivity.class, TodoEditActivity.class,
				AddFestivalActivity.class, AlarmSettingActivity.class};
		for (int i = 0; i < items.length; i++) {
			MainActivity main = openMain(new Intent());
			main.findViewById(R.id.btn_add).performClick();
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			View item = main.findViewById(items[i]);
			assertEquals(View.VISIBLE, item.getVisibility());
			item.performClick();
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Intent started = Shadows.shadowOf(main).getNextStartedActivity();
			assertNotNull("item " + i, started);
			assertEquals(editors[i].getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void theAddMenuItemsOfBothRowsFlyInFromTheScreensBottomEdge() {
		MainActivity main = openMain(new Intent());
		main.findViewById(R.id.btn_add).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		for (int id : new int[] {R.id.item_0, R.id.item_3}) {
			View item = main.findViewById(id);
			Animation show = item.getAnimation();
			// The animation is sampled at time 0, its start, so the matrix holds the starting
			// translation of the item.
			show.initialize(item.getWidth(), item.getHeight(), 0, 0);
			show.setStartTime(0);
			Transformation start = new Transformation();
			show.getTransformation(0, start);
			float[] m = new float[9];
			start.getMatrix().getValues(m);
			int[] at = new int[2];
			item.getLocationOnScreen(at);
			// at its start the item is shrunk to its centre, moved down to the bottom edge
			assertEquals(AppConstants.screenHeight, at[1] + m[Matrix.MTRANS_Y] - item.getHeight() / 2f, 1f);
		}
	}

	@Test
	public void backClosesTheAddMenuBeforeLeaving() {
		MainActivity main = openMain(new Intent());
		main.findViewById(R.id.btn_add).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// With the menu open, back must close it and leave the activity running.
		main.onBackPressed();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(main.isFinishing());
		assertEquals(View.GONE, main.findViewById(R.id.rl_content).getVisibility());
	}

	@Test
	public void theDateWheelJumpsToAnotherDayTheAddMenuSchedulesOnAndBackToToday() throws Exception {
		RecordsTab.freshStart();
		final MainActivity main = openMain(new Intent());
		// This click opens the date wheel dialog, found afterwards as the latest shown dialog.
		main.findViewById(R.id.LinearLayout02).performClick();
		DateTimeWheelDialog dialog = (DateTimeWheelDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// 2025-08-10, turned to lunar (闰六月十七) before OK, lands on the same day.
		((WheelView) dialog.findViewById(R.id.wv_wheel_year)).setCurrentItem(2025 - 1900);
		((WheelView) dialog.findViewById(R.id.wv_wheel_month)).setCurrentItem(7);
		((WheelView) dialog.findViewById(R.id.wv_wheel_day)).setCurrentItem(9);
		// The wheels are set by index: 2025 - 1900 = 125 for the year, 7 for August and 9 for the
		// 10th, each counted from 0.
		dialog.findViewById(R.id.tv_wheel_lunar).performClick();
		dialog.findViewById(R.id.btn_wheel_ok).performClick();
		StartApp.waitFor(() -> header(main).startsWith("2025.08.10"));
		assertTrue(header(main), header(main).startsWith("2025.08.10"));
		// 日程 from the add menu is saved on that day, an hour on from now as new schedules start
		main.findViewById(R.id.btn_add).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		main.findViewById(R.id.item_0).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The editor is built from the intent MainActivity started, so it sees the date the menu
		// passed on.
		AddRecordActivity editor = Robolectric.buildActivity(AddRecordActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
		ScheduleRecordTest.keyboardUpAndDown(editor);
		((EditText) editor.findViewById(R.id.editText_content)).setText("看牙");
		editor.findViewById(R.id.btn_ok).performClick();
		ShadowLooper.idleMainLooper();
		// The expected day is worked out rather than fixed: 10 August at the current time plus one
		// hour rolls over to 11 August when the test runs after 23:00.
		Calendar day = Calendar.getInstance();
		day.set(2025, 7, 10);
		day.add(Calendar.HOUR_OF_DAY, 1);
		Cursor row = CalendarDbManager.getInstance(main).queryEventsBySubCatId(8001);
		assertTrue(row.moveToFirst());
		// Columns 12, 13 and 14 of the row hold the year, month and date, compared as y-m-d text.
		assertEquals(day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DATE),
				row.getInt(12) + "-" + row.getInt(13) + "-" + row.getInt(14));
		row.close();
		final Calendar c = Calendar.getInstance();
		View backToToday = main.findViewById(R.id.main_backToday_Button01);
		// The back-to-today button shows only while another day is displayed.
		assertEquals(View.VISIBLE, backToToday.getVisibility());
		backToToday.performClick();
		StartApp.waitFor(() -> header(main).startsWith(c.get(Calendar.YEAR) + "."));
		assertTrue(header(main), header(main).startsWith(c.get(Calendar.YEAR) + "."));
	}

	@Test
	public void theMyDayPageListsTheDayWithItsAlmanacRow() throws Exception {
		MainActivity main = openMain(new Intent());
		final ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// The pager is moved, then the test waits until a shown list with an adapter appears in
		// it.
		pager.setCurrentItem(302);
		StartApp.waitFor(() -> findList(pager) != null);
		ListView list = findList(pager);
		assertNotNull(list);
		boolean almanac = false;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// The page passes when any row is an EcalendarTableDataBean of view type 9.
			if (item instanceof EcalendarTableDataBean && ((EcalendarTableDataBean) item).needShowViewType == 9) {
				almanac = true;
			}
		}
		assertTrue(almanac);
	}

	@Test
	public void aMyDayNoteRowShowsTheFirstThreeOfFourTodos() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EcalendarTableNoteBook note = new EcalendarTableNoteBook();
		// Four checkbox inputs, values a to d; the row is expected to show three of them, the
		// third holding c.
		note.sourceTitle = "<inputs><input type=\"checkbox\" value=\"a\"/><input type=\"checkbox\" value=\"b\"/>"
				+ "<input type=\"checkbox\" value=\"c\"/><input type=\"checkbox\" value=\"d\"/></inputs>";
		View row = new NoteItem().getView(activity, note, null, null, true, 0);
		android.view.ViewGroup todos = (android.view.ViewGroup) row.findViewById(R.id.ll_todolist);
		assertEquals(3, todos.getChildCount());
		assertEquals("c", ((TodoItemView) todos.getChildAt(2)).getContent());
	}

	private static ListView findList(View root) {
		// The first shown ListView that already has an adapter.
		return (ListView) find(root, v -> v instanceof ListView && ((ListView) v).getAdapter() != null && v.isShown());
	}

	/** The first view in the tree, depth first, that matches. */
	private static View find(View v, Predicate<View> match) {
		// Depth first and pre-order, so a matching parent is returned before any of its children.
		if (match.test(v)) {
			return v;
		}
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			View found = find(((android.view.ViewGroup) v).getChildAt(i), match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void searchFindsASavedEvent() throws Exception {
		EcalendarTableDataBean bean = new EcalendarTableDataBean();
		bean.title = "牙医复诊";
		bean.note = "";
		bean.lineType = 3;
		bean.sub_catid = 1000;
		Calendar c = Calendar.getInstance();
		bean.syear = c.get(Calendar.YEAR);
		bean.smonth = c.get(Calendar.MONTH) + 1;
		bean.sdate = c.get(Calendar.DATE);
		// The event is stored on today's date.
		CalendarDbManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).insertEvent(bean);

		// A space typed after the word finds the same event.
		for (String keyword : new String[] {"牙医", "牙医 "}) {
			ListAdapter adapter = searchFor(keyword).getAdapter();
			boolean found = false;
			// The adapter is checked for null because the list may not have one yet when searchFor
			// returns.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				Object item = adapter.getItem(i);
				if (item instanceof EcalendarTableDataBean && "牙医复诊".equals(((EcalendarTableDataBean) item).title)) {
					found = true;
				}
			}
			assertTrue(keyword, found);
		}
	}

	@Test
	public void searchFindsARecordWithoutTitleByItsNote() throws Exception {
		// A stored record whose title column is NULL, found by its note.
		EcalendarTableDataBean bean = new EcalendarTableDataBean();
		// A null title makes the title column NULL, so the match can only come from the note.
		bean.title = null;
		bean.note = "晨跑五公里";
		bean.lineType = 8;
		bean.sub_catid = 8001;
		Calendar c = Calendar.getInstance();
		bean.syear = c.get(Calendar.YEAR);
		bean.smonth = c.get(Calendar.MONTH) + 1;
		bean.sdate = c.get(Calendar.DATE);
		long id = CalendarDbManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).insertEvent(bean);

		ListAdapter adapter = searchFor("晨跑").getAdapter();
		boolean found = false;
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// The row is matched by the id insertEvent returned, not by text.
			if (item instanceof EcalendarTableDataBean && ((EcalendarTableDataBean) item).id == id) {
				found = true;
			}
		}
		assertTrue(found);
	}

	/** Opens the search screen, types a keyword and waits for the result list. */
	private static ListView searchFor(String keyword) throws InterruptedException {
		// A new search activity per call, so each keyword starts from an empty result list.
		SearchAllDataActivityNew act = Robolectric.buildActivity(SearchAllDataActivityNew.class).setup().get();
		SearchBarView bar = (SearchBarView) find(act.getWindow().getDecorView(), v -> v instanceof SearchBarView);
		bar.searchEditText.setText(keyword);
		ListView list = (ListView) bar.findViewById(R.id.lv_searchAllData);
		// Up to 50 rounds of a 100 ms looper idle and a 20 ms sleep, about six seconds, ending
		// early once the adapter holds more than one item; the list is returned even when the wait
		// runs out.
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			if (list.getAdapter() != null && list.getAdapter().getCount() > 1) {
				break;
			}
			Thread.sleep(20);
		}
		return list;
	}
}
