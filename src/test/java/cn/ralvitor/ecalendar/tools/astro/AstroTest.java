/*
 * Robolectric tests for the horoscope screen, AstroActivity, and its AstroView, with requests
 * going to a local AlmanacServer stub. setUp starts the server before every test and stores sign
 * index "4" in the settings. tearDown closes the server and clears the proxy properties.
 * todayReading scans the pager for the page whose reading mentions "今日", and tests wait on it
 * before checking a fling's scroll position, the sign switch and its saving, and overlapping
 * loads. Readings are also checked through the "AstroView_0" row of CacheDatabase, whose third
 * column holds the stored reading.
 */
package cn.ralvitor.ecalendar.tools.astro;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.AstroBean;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.manager.CacheDatabase;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.model.ItemState;
import cn.weather.cool.R;
import stubs.almanac.AlmanacServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.app;
import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.settle;
import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AstroTest {
    private AlmanacServer server;

    @Before
    public void setUp() throws Exception {
        server = new AlmanacServer(0);
        server.useFromThisJvm();
        CalendarSettings.getInstance(app()).setAstroIndex("4"); // 狮子座
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The reading shown on the today page (the pager's pages are built 100 ms after start). */
    private static String todayReading(AstroActivity a) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
        // Which child holds the today page is not fixed, so every child is checked. "" is returned
        // until that page exists, which keeps the startsWith waits going.
        for (int i = 0; i < pager.getChildCount(); i++) {
            String s = text(pager.getChildAt(i), R.id.textView_astro_yunshijiedu);
            if (s.contains("今日")) {
                return s;
            }
        }
        return "";
    }

    /** A quick fling lifted near the top runs on; the window is redrawn every 15 ms, as a display does. */
    @Test
    public void flingLiftedNearTheTopRunsOn() throws Exception {
        AstroActivity a = Robolectric.buildActivity(AstroActivity.class).setup().get();
        settle(() -> todayReading(a).startsWith("狮子座今日："));
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
        // Stays null if no child matches. The settle above has already seen a today reading, so
        // one does.
        ObservableScrollView page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (text(pager.getChildAt(i), R.id.textView_astro_yunshijiedu).contains("今日")) {
                page = (ObservableScrollView) pager.getChildAt(i);
            }
        }
        long t = SystemClock.uptimeMillis();
        // Down at y 300, then four moves 12 px up every 5 ms (288, 276, 264, 252), then lift at y
        // 252 at 21 ms: a 48 px upward swipe in about 21 ms.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        for (int i = 1; i <= 4; i++) {
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * i, MotionEvent.ACTION_MOVE, 100, 300 - 12 * i, 0));
        }
        // Moves the main looper clock 20 ms forward, so the lift comes after the queued work of
        // the moves has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 21, MotionEvent.ACTION_UP, 100, 252, 0));
        View window = a.getWindow().getDecorView();
        // Drawing the decor view is what lets the scroll view advance its fling, the way display
        // frames would. An offscreen bitmap the window's size stands in for the screen.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Covers 1000 ms in 5 ms steps and draws on every third step, 66 frames in all.
        for (int ms = 5; ms <= 1000; ms += 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            if (ms % 15 == 0) {
                window.draw(canvas);
            }
        }
        // the fling carries the page past the top 128dp, where a stop would snap it to 0 or 128dp
        assertTrue(String.valueOf(page.getScrollY()), page.getScrollY() > CommonUtils.dipToPx(a, 128));
    }

    @Test
    public void horoscopeShowsTheSignsDayAndSwitchesSign() throws Exception {
        AstroActivity a = Robolectric.buildActivity(AstroActivity.class).setup().get();
        assertEquals("狮子座", text(a, R.id.title));
        settle(() -> todayReading(a).startsWith("狮子座今日："));
        // The first load must have written leo's reading to the cache row.
        try (Cursor c = CacheDatabase.getInstance(app()).queryHistory("AstroView_0")) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(2).contains("leo"));
        }

        // The sign switch reloads the pages and is kept when the screen closes.
        a.findViewById(R.id.ll_title).performClick();
        // The latest dialog is the one the title click just opened.
        ConstellationSwitchDialog dialog = (ConstellationSwitchDialog) ShadowDialog.getLatestDialog();
        ((GridView) dialog.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        assertEquals("白羊座", text(a, R.id.title));
        settle(() -> todayReading(a).startsWith("白羊座今日："));
        // The index is read after back is pressed, to show the choice is kept when the screen
        // closes.
        a.findViewById(R.id.button_back).performClick();
        assertEquals("0", CalendarSettings.getInstance(app()).getAstroIndex());
    }

    /** The sign changes while the today page still fetches leo; aries' reading is cached, so its load ends first. */
    @Test
    public void overlappingTodayLoadsShowTheLatestSignAndNoDialog() throws Exception {
        // Today's date in yyyyMMdd form is stored with the bean. It is saved under the same
        // "AstroView_0" key the view reads.
        AstroBean aries = new AstroBean(false);
        aries.statue = 1;
        aries.type = "aries";
        aries.date = new SimpleDateFormat("yyyyMMdd").format(new Date());
        aries.yunshi = "白羊座今日：";
        CacheDatabase.getInstance(app()).saveHistory("AstroView_0", aries.beanToString(), 0);
        // The view is built on a bare Activity, so only AstroView's own loading is exercised.
        AstroView view = new AstroView(Robolectric.buildActivity(Activity.class).setup().get());
        view.switchPeriod(0);
        ItemState item = new ItemState();
        item.position = 0;
        // The position-0 event changes the sign while the load started by switchPeriod is still
        // under way.
        view.onEvent(item);
        // The cache row turns to leo only when leo's fetch is stored, so this waits until that
        // later load has finished.
        settle(() -> {
            try (Cursor c = CacheDatabase.getInstance(app()).queryHistory("AstroView_0")) {
                return c.moveToFirst() && c.getString(2).contains("leo");
            }
        });
        // The sleep and a full idle let anything the finished loads posted run before dialogs and
        // text are checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Any dialog shown during the overlap must already be closed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }
        // leo's reading, fetched last, is not shown over the sign chosen after it
        assertEquals("白羊座今日：", text(view.getRootView(), R.id.textView_astro_yunshijiedu));
        // release is called on the view before the test ends.
        view.release();
    }
}
