/*
 * Robolectric tests for the almanac tools: the day page of AlmanacActivity and its hand-off to the
 * compass, the plain-language page fetched from a local AlmanacServer stub, the ChooseDayActivity
 * range search, and the bundled database and its day lookup. An SD card is mounted before every
 * test. Tests that need the network start a server and call useFromThisJvm. tearDown closes the
 * server and clears http.proxyHost and http.proxyPort, so no proxy setting outlives the test that
 * made it. Day pages are always reached through page(), which takes the view the flow view
 * currently has selected.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.hardware.SensorManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import cn.ralvitor.ecalendar.bean.AlmanacBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.MyFlowViewHorizontal;
import cn.ralvitor.ecalendar.common.ZipUnpacker;
import cn.ralvitor.ecalendar.manager.AlmanacDatabase;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.weather.cool.R;
import stubs.almanac.AlmanacServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.app;
import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.mountSdCard;
import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.pickDate;
import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.settle;
import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.started;
import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlmanacTest {
    /**
     * Stays null unless a test starts a server, and tearDown checks for that.
     */
    private AlmanacServer server;

    @Before
    public void setUp() {
        mountSdCard();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /**
     * Month is passed as 1 to 12 here, for example 2 for February.
     */
    private AlmanacActivity open(int y, int m, int d) {
        Intent i = new Intent(app(), AlmanacActivity.class).putExtra("year", y).putExtra("month", m).putExtra("date", d);
        return Robolectric.buildActivity(AlmanacActivity.class, i).setup().get();
    }

    /**
     * The flow view holds day pages side by side. Only the currently selected one is the page for
     * the requested date.
     */
    private static AlmanacView page(AlmanacActivity a) {
        return (AlmanacView) ((MyFlowViewHorizontal) a.findViewById(R.id.myflowview)).getNowSelectView();
    }

    /** 2024-02-10, 甲辰 day in the 寅 month: a 满 day, and 甲 days do not open the granary. */
    @Test
    public void chosenDateShowsItsYiAndJi() {
        AlmanacView page = page(open(2024, 2, 10));
        assertEquals("祭祀 祈福 开市 交易 纳财 嫁娶 订盟 立券", text(page, R.id.tx_yi));
        assertEquals("栽种 动土 安葬 求医 上任 开仓", text(page, R.id.tx_ji));
        assertTrue(text(page, R.id.ntime), text(page, R.id.ntime).contains("甲辰龙年 正月初一"));
        assertTrue(text(page, R.id.tx_wuxing).endsWith("满执位"));
    }

    /** 甲 days: 财神 and 喜神 in the northeast, 福神 in the southeast; the compass shows them. */
    @Test
    public void compassShowsTheDaysGods() {
        AlmanacActivity a = open(2024, 2, 10);
        page(a).findViewById(R.id.layout_compass).performClick();
        // started returns the intent the click launched. Its string array extra "zhushen" carries
        // the gods in a fixed order, which the index checks rely on.
        Intent i = started(a, CompassActivity.class);
        String[] gods = i.getStringArrayExtra("zhushen");
        assertEquals(8, gods.length);
        assertEquals("财神-东北", gods[0]);
        assertEquals("喜神-东北", gods[1]);
        assertEquals("福神-东南", gods[2]);

        // An orientation sensor is registered before the compass activity is built, so there is a
        // sensor for it to register against. hasListener then confirms the activity itself is the
        // listener.
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        CompassActivity compass = Robolectric.buildActivity(CompassActivity.class, i).setup().get();
        assertTrue(shadowOf(sensors).hasListener(compass));
    }

    /** The page of that day after the menu's 白话文 item: fetched on a worker thread, shown through the view's handler. */
    private AlmanacView plainVersion(int y, int m, int d) throws Exception {
        // The yi text is recorded first, so the wait below can tell when the fetched version has
        // replaced it.
        AlmanacView page = page(open(y, m, d));
        String own = text(page, R.id.tx_yi);
        // The request runs on its own thread and is joined. When settle starts, the request has
        // finished, and only the handler's update on the main looper is left.
        Thread t = new Thread(page::requestAlmanacData);
        t.start();
        t.join();
        settle(() -> !text(page, R.id.tx_yi).equals(own));
        return page;
    }

    @Test
    public void plainLanguageVersionComesFromTheServer() throws Exception {
        server = new AlmanacServer(0);
        server.useFromThisJvm();
        // Route the requests through the stub before any page is opened.
        AlmanacView page = plainVersion(2024, 2, 10);
        assertTrue(text(page, R.id.tx_yi).contains("结婚办喜事"));
        assertTrue(text(page, R.id.tx_ji).contains("开仓出货"));
        assertEquals("冲狗(戊戌)煞南", text(page, R.id.tx_chongsha));
        assertEquals("东方氐土豹-凶", text(page, R.id.tx_xingxiu));
        // 立秋 falls on 2025-08-07: the 申 month's first day, a 建 day
        assertTrue(text(plainVersion(2025, 8, 7), R.id.tx_wuxing).endsWith("建日"));
    }

    /** A day's download that is handled after the page moved to another day is kept for its own day. */
    @Test
    public void lateDownloadStaysWithItsDay() throws Exception {
        // The page opens with no active network. The saved network info is put back before the
        // server starts, so only the later date changes run with a network.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        AlmanacView page = page(open(2024, 2, 10));
        shadowOf(cm).setActiveNetworkInfo(network);
        server = new AlmanacServer(0);
        server.useFromThisJvm();
        page.setDate(2025, 8, 7);
        // 102: the page's "downloaded" message, waiting on the main looper
        for (int i = 0; i < 750 && !page.handler.hasMessages(102); i++) {
            Thread.sleep(20);
        }
        // Moving back to 2024-02-10 while the 2025-08-07 message is still pending makes that
        // message be handled after the page has changed day.
        page.setDate(2024, 2, 10);
        String own = text(page, R.id.tx_yi);
        Thread t = new Thread(page::requestAlmanacData);
        t.start();
        t.join();
        settle(() -> !text(page, R.id.tx_yi).equals(own));
        // This is the 2024-02-10 value from the plain-language test, so the late 2025-08-07 result
        // did not replace this day's content.
        assertEquals("冲狗(戊戌)煞南", text(page, R.id.tx_chongsha));
    }

    @Test
    public void rangeSearchFindsAuspiciousDays() throws Exception {
        Intent i = new Intent(app(), ChooseDayActivity.class).putExtra("year", 2024).putExtra("month", 2).putExtra("date", 1);
        ChooseDayActivity a = Robolectric.buildActivity(ChooseDayActivity.class, i).setup().get();
        ListView list = (ListView) a.findViewById(R.id.search_result);
        // The default search: 嫁娶 among the yi of 2024-02-01 to 2024-03-01.
        settle(() -> list.getAdapter() instanceof HeaderViewListAdapter && results(list) != null);
        List<String> yi = days(results(list));
        assertTrue(yi.toString(), yi.contains("2024-2-10"));
        assertFalse(yi.contains("2024-2-14")); // 破日
        assertTrue(yi.contains("2024-3-1")); // the end day is searched too
        // The count label is compared as text against the number of days found.
        assertEquals(String.valueOf(yi.size()), text(a, R.id.result_count));

        // The same activity among the ji.
        a.findViewById(R.id.tv_ji).performClick();
        // The wait ends when the list differs from the yi results, which shows the ji search has
        // replaced them.
        settle(() -> !days(results(list)).equals(yi));
        List<String> ji = days(results(list));
        assertTrue(ji.contains("2024-2-14"));
        assertFalse(ji.contains("2024-2-10"));

        // A shorter range through the end date picker.
        a.findViewById(R.id.ll_end_time).performClick();
        // The picker is set to 2024-02-12, and every day found must then fall before the 12th.
        pickDate(2024, 2, 12);
        settle(() -> !days(results(list)).equals(ji));
        for (String day : days(results(list))) {
            // Every day here has the form "2024-2-D". The first seven characters are "2024-2-", so
            // substring(7) leaves the day, for example "10" from "2024-2-10".
            assertTrue(day, Integer.parseInt(day.substring(7)) < 12);
        }
    }

    /**
     * Unwraps the header adapter to reach ResultAdapter's items. It returns null while the list
     * still has some other adapter, so callers must check for null before use.
     */
    private static ArrayList<ChooseDayView.AlmanacDayItem> results(ListView list) {
        if (!(list.getAdapter() instanceof HeaderViewListAdapter)) {
            return null;
        }
        return ((ChooseDayView.ResultAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getItems();
    }

    /**
     * Numbers are joined without zero padding: year 2024, month 2, day 10 give "2024-2-10", the
     * form the assertions use.
     */
    private static List<String> days(ArrayList<ChooseDayView.AlmanacDayItem> items) {
        List<String> out = new ArrayList<>();
        for (ChooseDayView.AlmanacDayItem item : items) {
            out.add(item.year + "-" + item.month + "-" + item.day);
        }
        return out;
    }

    @Test
    public void resultRowOpensThatDaysAlmanac() throws Exception {
        Intent i = new Intent(app(), ChooseDayActivity.class).putExtra("year", 2024).putExtra("month", 2).putExtra("date", 1);
        ChooseDayActivity a = Robolectric.buildActivity(ChooseDayActivity.class, i).setup().get();
        ListView list = (ListView) a.findViewById(R.id.search_result);
        settle(() -> results(list) != null && !results(list).isEmpty());
        ChooseDayView.AlmanacDayItem first = results(list).get(0);
        // Position 1 is taken as the first result row, with one header ahead of it.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.rl_time_date).performClick();
        Intent opened = started(a, AlmanacActivity.class);
        // Only the date extra is compared with the first result's day.
        assertEquals(first.day, opened.getIntExtra("date", 0));
    }

    /** The bundled database is unpacked on first use, and its rows follow the 建除 and 彭祖 rules. */
    @Test
    public void databaseRowsFollowTheRules() {
        // The database file is deleted and the singleton closed, so the next getInstance must
        // recreate the file from the bundled data.
        new File(AppConstants.rootDir + "etouch_ecalendar.db").delete();
        AlmanacDatabase.getInstance(app()).close();
        AlmanacDatabase db = AlmanacDatabase.getInstance(app());
        assertTrue(ZipUnpacker.hasEcalendarDb());
        assertTrue(ZipUnpacker.hasHuangliDb());
        assertEquals(1, db.getVersionCode());

        SQLiteDatabase raw = SQLiteDatabase.openDatabase(AppConstants.rootDir + "etouch_ecalendar.db", null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = raw.rawQuery("SELECT jx, gz, yi, ji FROM huangli2012", null)) {
            // Expects exactly 12 × 60 rows in huangli2012.
            assertEquals(12 * 60, c.getCount());
            while (c.moveToNext()) {
                int jx = c.getInt(0), gz = c.getInt(1);
                // Padding with spaces lets contains(" 嫁娶 ") match a whole space-separated term,
                // including the first and the last, and not a longer term that merely contains it.
                String yi = " " + c.getString(2) + " ", ji = " " + c.getString(3) + " ";
                // gz modulo 12 is the index the inline comments map, with 11 as 亥 and 2 as 寅.
                if (gz % 12 == 11) { // 亥不嫁娶
                    assertFalse(yi.contains(" 嫁娶 "));
                    assertTrue(ji.contains(" 嫁娶 "));
                }
                if (gz % 12 == 2) { // 寅不祭祀
                    assertFalse(yi.contains(" 祭祀 "));
                }
                if (jx == 8) { // 破日
                    assertTrue(ji.startsWith(" 诸事不宜 "));
                }
            }
        } finally {
            raw.close();
        }

        // The day lookup the almanac page uses.
        long[] m = new CnNongLiManager().calGongliToNongli(2024, 2, 14);
        AlmanacBean bean = db.getDayAlmanac((int) m[4], (int) m[5], app());
        assertEquals("求医 拆卸 破屋 坏垣", bean.yi);
        // 2024-02-14 is the 破日 the range search left out of the yi results, so its ji opens with
        // 诸事不宜.
        assertTrue(bean.ji.startsWith("诸事不宜"));
    }
}
