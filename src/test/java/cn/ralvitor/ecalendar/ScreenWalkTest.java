/*
 * Screen-walk test on a 360 × 740 dp screen. The helpers chain together: open calls touch, touch
 * calls assertFits before it dispatches a down and an up event to the decor view, and open then
 * builds whatever activity that touch started. MainActivity is built once from the splash's intent
 * and stays the starting point. Every other screen is built only to check its own controls and to
 * open the screens behind it. Because each check goes through the window's real layout, a control
 * that is hidden, has no size or lies outside the window fails with its resource name in the
 * message.
 */
package cn.ralvitor.ecalendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.ralvitor.ecalendar.settings.AboutActivity;
import cn.ralvitor.ecalendar.settings.NewChooseRingActivity;
import cn.ralvitor.ecalendar.settings.RemindSettingActivity;
import cn.ralvitor.ecalendar.settings.SettingsActivity;
import cn.ralvitor.ecalendar.settings.ToolsActivity;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.tools.alarm.AlarmSettingActivity;
import cn.ralvitor.ecalendar.tools.almanac.AlmanacActivity;
import cn.ralvitor.ecalendar.tools.notebook.AddRecordActivity;
import cn.ralvitor.ecalendar.tools.notice.AddFestivalActivity;
import cn.weather.cool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Walks from the start by touch on a 360 x 740 dp phone. Each touch goes to the window at the
 * centre of its control, so a control that is 0 px, off the screen or covered by another view
 * fails here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class ScreenWalkTest {

	/**
	 * Gives a readable name for failure messages: the resource entry name, or toString when the
	 * view has no id.
	 */
	private static String name(View v) {
		return v.getId() == View.NO_ID ? v.toString() : v.getResources().getResourceEntryName(v.getId());
	}

	/** The control is shown, has a size, and lies wholly inside the window. */
	static void assertFits(Activity a, int... ids) {
		// Looks each id up from the decor view, so views in any part of the window are found; a
		// missing id fails with its entry name.
		View root = a.getWindow().getDecorView();
		for (int id : ids) {
			View v = root.findViewById(id);
			assertNotNull(a.getResources().getResourceEntryName(id), v);
			assertFits(root, v);
		}
	}

	/**
	 * Bounds are checked in window coordinates against the decor view. At xhdpi the window is 720
	 * px wide, so a 40 px view at x = 700 ends at 740 and fails.
	 */
	static void assertFits(View root, View v) {
		assertTrue(name(v) + " is not shown", v.isShown());
		assertTrue(name(v) + " is 0 px", v.getWidth() > 0 && v.getHeight() > 0);
		int[] p = new int[2];
		v.getLocationInWindow(p);
		assertTrue(name(v) + " at " + p[0] + "," + p[1] + " is off the screen", p[0] >= 0 && p[1] >= 0
				&& p[0] + v.getWidth() <= root.getWidth() && p[1] + v.getHeight() <= root.getHeight());
	}

	/** A finger's tap at the centre of the control, through the window. */
	static void touch(Activity a, int id) {
		View root = a.getWindow().getDecorView();
		View v = root.findViewById(id);
		assertFits(root, v);
		int[] p = new int[2];
		v.getLocationInWindow(p);
		// The centre of the view, e.g. an 80 × 40 view at (100, 200) is tapped at (140, 220).
		float x = p[0] + v.getWidth() / 2f, y = p[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point, 80 ms apart, form a tap rather than a drag or long press.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
		// Advances the looper by one second so the click and any work it posts run before the
		// caller checks the result.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Touches the control and builds the screen it opens. */
	static <T extends Activity> T open(Activity from, int id, Class<T> screen) {
		touch(from, id);
		// getNextStartedActivity removes the intent from the shadow's queue, so each open sees
		// only the screen its own touch started.
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		assertNotNull("a touch on " + from.getResources().getResourceEntryName(id) + " opened nothing", next);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		T opened = Robolectric.buildActivity(screen, next).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return opened;
	}

	@Test
	public void eachWayInFromTheStartFitsTheScreenAndTakesATouch() throws Exception {
		// StartApp.runSplash returns the intent the splash starts, so MainActivity is built as it
		// is at a real launch.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, StartApp.runSplash()).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFits(main, R.id.titile_gre_ym, R.id.title_lun_ym, R.id.iv_sb_search, R.id.ll_tab_calendar);

		// the add menu's editors
		touch(main, R.id.btn_add);
		assertFits(open(main, R.id.item_0, AddRecordActivity.class), R.id.btn_ok, R.id.editText_content, R.id.button_voice);
		touch(main, R.id.btn_add);
		assertFits(open(main, R.id.item_3, AddFestivalActivity.class), R.id.btn_save, R.id.text_title_bir);
		touch(main, R.id.btn_add);
		AlarmSettingActivity alarm = open(main, R.id.item_4, AlarmSettingActivity.class);
		assertFits(alarm, R.id.bt_alarmsetting_save, R.id.tv_alarmsetting_ringchose);
		// The ring chooser is opened from the alarm screen, not from the main screen.
		assertFits(open(alarm, R.id.ll_alarmsetting_ringchose, NewChooseRingActivity.class), R.id.btn_selectMusic_finish, R.id.tv_sys);

		touch(main, R.id.ll_tab_record);
		// Each tab touch is checked by getCurrentTab before that tab's controls are checked.
		assertEquals(MainActivity.TAB_RECORD, main.getCurrentTab());
		assertFits(main, R.id.tv_group_name, R.id.ll_record_topbar);

		touch(main, R.id.ll_tab_weather);
		assertEquals(MainActivity.TAB_WEATHER, main.getCurrentTab());
		assertFits(main, R.id.btn_refresh, R.id.btn_more);
		assertFits(open(main, R.id.btn_setting, AboutActivity.class), R.id.btn_back, R.id.ll_about_pingfen);

		touch(main, R.id.ll_tab_find);
		assertEquals(MainActivity.TAB_FIND, main.getCurrentTab());
		assertFits(open(main, R.id.relativeLayout_person_center, RegistAndLoginActivity.class),
				R.id.autocompletetv_account, R.id.edt_password, R.id.btn_login, R.id.login_tecent);
		assertFits(open(main, R.id.relativeLayout_huangli, AlmanacActivity.class), R.id.title_gtime, R.id.btn_more);
		assertFits(open(main, R.id.relativeLayout_moretools, ToolsActivity.class), R.id.btn_newtools_back, R.id.listView);
		// The settings screen is kept so its ring-setting row can be opened from it.
		SettingsActivity settings = open(main, R.id.relativeLayout_system_setting, SettingsActivity.class);
		assertFits(settings, R.id.tv_fes_where);
		assertFits(open(settings, R.id.linearLayout_settings_chooseRing, RemindSettingActivity.class),
				R.id.cb_system_festival, R.id.linearLayout_me_ring);
	}
}
