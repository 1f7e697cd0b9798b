/*
 * Drives the period tracker from the input screen to the result month. The test fills in the
 * default cycle and period lengths and a picked last-period date, runs the search, then checks the
 * stored settings and the marks on the month. The order matters: input, search, then a freshly
 * built result activity that reads what the search saved. A second test checks the day count
 * across a daylight-saving switch.
 */
package cn.ralvitor.ecalendar.tools.mc;

import cn.ralvitor.ecalendar.bean.CnDayBean;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.MyFlowViewHorizontal;
import cn.weather.cool.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.app;
import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.pickDate;
import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.started;
import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MCTest {

    /**
     * The defaults (a 28-day cycle, 5-day periods) with the last period starting on the 1st of
     * this month: days 1-5 are period days, 10-19 the fertile window and the 15th ovulation.
     */
    @Test
    public void trackerMarksTheMonth() throws Exception {
        CalendarSettings settings = CalendarSettings.getInstance(app());
        // A known city key set before the search lets the later check show that saving the tracker
        // data leaves this key alone.
        settings.setCityKey("101010100");
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so one is added to get the 1-12 month the date picker and
        // the day beans compare against.
        int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH) + 1;

        MCActivity input = Robolectric.buildActivity(MCActivity.class).setup().get();
        assertEquals("28", text(input, R.id.tv_textview1));
        assertEquals("5", text(input, R.id.tv_textview2));
        input.findViewById(R.id.ll_lastdate).performClick();
        pickDate(year, month, 1);
        input.findViewById(R.id.mc_search).performClick();
        started(input, MCResult.class);

        // Saved in its own slot: the weather city key is left alone.
        assertEquals("101010100", settings.getCityKey());
        JSONObject saved = new JSONObject(settings.getMcData());
        // The stored values are 4 and 2, not the shown 28 and 5, so the saved JSON does not hold
        // the labels' numbers.
        assertEquals(4, saved.getInt("cycle"));
        assertEquals(2, saved.getInt("period"));

        MCResult result = Robolectric.buildActivity(MCResult.class).setup().get();
        MCMonthView page = (MCMonthView) ((MyFlowViewHorizontal) result.findViewById(R.id.myFlowView)).getNowSelectView();
        // Sized 32 so a day of month (1-31) indexes it directly; days of neighbouring months on
        // the page are skipped by the year and month check.
        int[] types = new int[32];
        for (CnDayBean day : page.getData()) {
            if (day.normalYear == year && day.normalMonth == month) {
                types[day.normalDate] = day.mcType;
            }
        }
        // Per the class comment, type 2 marks period days, 1 the fertile window and 3 ovulation,
        // with 0 for unmarked days such as the 6th and 20th.
        for (int d = 1; d <= 5; d++) {
            assertEquals("day " + d, 2, types[d]);
        }
        assertEquals(0, types[6]);
        assertEquals(1, types[10]);
        assertEquals(3, types[15]);
        assertEquals(1, types[19]);
        assertEquals(0, types[20]);
        assertTrue(text(result, R.id.text_date).startsWith(year + "年"));
    }

    /** A span over the start of summer time (23 hours short of whole days) still counts its days. */
    @Test
    public void cycleDaysCountOverSummerTime() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is process-wide, so it is restored in finally even when the assertion
        // fails.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            Calendar start = Calendar.getInstance();
            // Month 2 is March. From 30 March to 1 April 2024 crosses Berlin's switch to summer
            // time on 31 March, leaving 47 hours; dividing that by a whole day would give 1, not
            // 2.
            start.set(2024, 2, 30);
            Calendar end = (Calendar) start.clone();
            end.set(2024, 3, 1);
            assertEquals(2, new MCResult().daysBetween(start, end));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
