/*
 * Robolectric tests of the settings screens. Ticking the week-first box changes CalendarSettings'
 * week start mode, sends a month-widget update broadcast and shifts the June 2025 month grid by
 * six cells. Five settings rows each start their own activity, which is then built from that
 * intent. The festival dialog stores a region and changes that region's holiday marks. The
 * apps-and-games and tools screens are also built. Before each test, setUp marks external storage
 * as mounted and calls AccountTestSupport's onWifi and freshInstall, so the tests do not depend on
 * their order.
 */
package cn.ralvitor.ecalendar.settings;

import static cn.ralvitor.ecalendar.sync.AccountTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarNoticeLightBean;
import cn.ralvitor.ecalendar.bean.YearBean;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.libs.EcalendarLib;
import cn.ralvitor.ecalendar.manager.HolidayManager;
import cn.ralvitor.ecalendar.sync.AccountTestSupport;
import cn.weather.cool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.user.UserServer;

/** The settings hub; a change (the week's first day) reaches the month grid; its rows open their screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        // Robolectric's environment shadow reports external storage as mounted for the rest of the
        // test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AccountTestSupport.onWifi();
        AccountTestSupport.freshInstall();
    }

    /** Blank cells before the 1st in the month grid of June 2025 (the 1st is a Sunday). */
    private static int blanksBeforeJune2025() {
        YearBean month = new YearBean();
        month.normalYear = 2025;
        month.normalMonth = 6;
        // Fills CnDayBeans for the year and month set just above, using the app's current
        // settings. The same call can therefore pad differently before and after the week start
        // changes.
        month.getCnDayBeansByNormalYearMonth(app());
        int blanks = 0;
        // Leading cells with normalDate 0 are the padding before the 1st. The loop stops at the
        // first nonzero date, so the count is the 1st's column index: 0 when weeks start on
        // Sunday, 6 when they start on Monday.
        while (month.CnDayBeans.get(blanks).normalDate == 0) {
            blanks++;
        }
        return blanks;
    }

    @Test
    public void weekStartsOnMondayOnceTicked() {
        // With the starting settings the grid begins on Sunday, and June 1st 2025 is a Sunday, so
        // nothing precedes it.
        assertEquals(0, blanksBeforeJune2025());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The click alone must both store the new mode and send the broadcast checked below.
        settings.findViewById(R.id.checkBox_settings_weekfirst).performClick();
        assertEquals(1, CalendarSettings.getInstance(app()).getWeekStartMode());
        boolean widgetTold = false;
        // Every broadcast the application has sent so far is scanned, and |= keeps the flag true
        // once any intent carries the month update action.
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            widgetTold |= "cn.ralvitor.ecalendar.longshi_CC_ETOUCH_ECALENDAR_WIDGET_MONTH_UPDATE".equals(sent.getAction());
        }
        assertTrue(widgetTold);
        // the month grid now starts its weeks on Monday: the Sunday 1st sits in the 7th column
        assertEquals(6, blanksBeforeJune2025());
    }

    /** The notebook's "send password by e-mail": the password it keeps reaches its address. */
    @Test
    public void notebookPasswordIsMailed() throws Exception {
        UserServer server = AccountTestSupport.startServer();
        // The password is stored in its EcalendarLib-encrypted form (mode 0), yet the assertion at
        // the end expects the plain text to reach the server.
        CalendarSettings.getInstance(app()).setNotebookPassword(EcalendarLib.getInstance().doTheEncrypt("4321", 0));
        CalendarSettings.getInstance(app()).setNotebookPasswordEmail("me@example.com");
        NoteBookSettingsActivity notebook = Robolectric.buildActivity(NoteBookSettingsActivity.class).setup().get();
        // The mail is not checked right after the click. The test instead polls until the notice
        // dialog appears.
        notebook.findViewById(R.id.button3).performClick();
        String sent = notebook.getString(R.string.noteBookSettings_2);
        // The wait ends only when the latest alert dialog shows the noteBookSettings_2 text.
        // String.valueOf turns its CharSequence message into something equals can compare.
        AccountTestSupport.waitFor("the notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && sent.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // lastMail is looked up by the address stored above.
        assertEquals("4321", server.lastMail("me@example.com"));
    }

    @Test
    public void rowsOpenTheirScreens() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // rows and screens are parallel arrays: entry i of one must belong with entry i of the
        // other, so adding a row means adding its screen at the same index.
        int[] rows = { R.id.linearLayout_settings_backupAndRecovery, R.id.linearLayout_settings_bindSns,
                R.id.linearLayout_settings_chooseRing, R.id.linearLayout_settings_weather_notice, R.id.text_about_us };
        Class<?>[] screens = { BackupAndRecoveryActivity.class, BindSNSActivity.class, RemindSettingActivity.class,
                WeatherNoticeSettingActivity.class, AboutActivity.class };
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // activity its own click started.
            Intent next = shadowOf(settings).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // each screen opens
            Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), next).setup();
        }
    }

    @Test
    public void festivalRegionIsChosenInItsDialog() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.ll_choose_festival).performClick();
        // The region list is read straight from the listView field of the ChoiceDialog the click
        // just showed.
        ListView regions = ((ChoiceDialog) ShadowDialog.getLatestDialog()).listView;
        // The item at position 1 is clicked with a view built by the adapter itself. The test
        // expects that item to be the "hk" region.
        regions.performItemClick(regions.getAdapter().getView(1, null, regions), 1, 1);
        // The choice must land in CalendarPreferences and also be shown as text on the settings
        // row.
        assertEquals("hk", CalendarPreferences.getInstance(app()).getWhereFes());
        assertEquals(settings.getString(R.string.hk), ((TextView) settings.findViewById(R.id.tv_fes_where)).getText().toString());
        // Hong Kong's marks of March 2024: Palm Sunday on the 24th, a week before Easter on the 31st
        StringBuilder marks = new StringBuilder();
        // Each mark is appended as title, month, '/', day and a space, in the order HolidayManager
        // returns them. The expected string therefore also fixes that order: the 31st before the
        // 24th.
        for (EcalendarNoticeLightBean b : HolidayManager.getNoticeLightBeans(app(), 2024, 3)) {
            marks.append(b.title).append(b.smonth).append('/').append(b.sdate).append(' ');
        }
        assertEquals(settings.getString(R.string.easter_day) + "3/31 " + settings.getString(R.string.passion_sunday) + "3/24 ", marks.toString());
    }

    @Test
    public void gameCentreAndToolsOpenWithoutAds() {
        // the ad SDK stand-in has no ads: the game centre's lists stay empty
        AppsAndGameActivity games = Robolectric.buildActivity(AppsAndGameActivity.class).setup().get();
        // The pager must still hold two pages even when their lists are empty.
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) games.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // ToolsActivity is only built; the test passes if setup does not throw.
        Robolectric.buildActivity(ToolsActivity.class).setup();
    }
}
