package cn.ralvitor.ecalendar.tools.astro;

import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.manager.CacheDatabase;
import cn.weather.cool.R;
import stubs.almanac.AlmanacServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.app;
import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.settle;
import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        for (int i = 0; i < pager.getChildCount(); i++) {
            String s = text(pager.getChildAt(i), R.id.textView_astro_yunshijiedu);
            if (s.contains("今日")) {
                return s;
            }
        }
        return "";
    }

    @Test
    public void horoscopeShowsTheSignsDayAndSwitchesSign() throws Exception {
        AstroActivity a = Robolectric.buildActivity(AstroActivity.class).setup().get();
        assertEquals("狮子座", text(a, R.id.title));
        settle(() -> todayReading(a).startsWith("狮子座今日："));
        try (Cursor c = CacheDatabase.getInstance(app()).queryHistory("AstroView_0")) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(2).contains("leo"));
        }

        // The sign switch reloads the pages and is kept when the screen closes.
        a.findViewById(R.id.ll_title).performClick();
        ConstellationSwitchDialog dialog = (ConstellationSwitchDialog) ShadowDialog.getLatestDialog();
        ((GridView) dialog.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        assertEquals("白羊座", text(a, R.id.title));
        settle(() -> todayReading(a).startsWith("白羊座今日："));
        a.findViewById(R.id.button_back).performClick();
        assertEquals("0", CalendarSettings.getInstance(app()).getAstroIndex());
    }
}
