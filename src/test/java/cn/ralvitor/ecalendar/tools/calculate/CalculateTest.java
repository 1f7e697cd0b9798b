/*
 * Tests the date calculator activity on its three tabs: days between two dates, a date moved by a
 * number of days, and solar/lunar conversion. Each case clicks a start or end layout, sets the
 * date through pickDate, presses that tab's button and compares the whole result text. The shift
 * and conversion tabs are first reached through tv_distance and tv_exchange.
 */
package cn.ralvitor.ecalendar.tools.calculate;

import cn.weather.cool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.pickDate;
import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CalculateTest {

    @Test
    public void daysBetweenTwoDates() {
        CalculateActivity a = Robolectric.buildActivity(CalculateActivity.class).setup().get();
        a.findViewById(R.id.linearLayout_jiange_start).performClick();
        pickDate(2024, 1, 1);
        a.findViewById(R.id.linearLayout_jiange_end).performClick();
        pickDate(2025, 3, 1);
        a.findViewById(R.id.button2).performClick();
        // 2024 is a leap year, so 2024-01-01 to 2025-01-01 is 366 days, one year. The 31 days of
        // January and 28 of February 2025 add 59, for 425 days.
        assertEquals("间隔 425 天\n(1年零59天)", text(a, R.id.textView_jiange_result));
    }

    /** China kept daylight saving time from 1986 to 1991: 1990-04-15 was 23 hours long. */
    @Test
    public void daysBetweenAcrossDaylightSaving() {
        TimeZone zone = TimeZone.getDefault();
        // The zone is set before the activity is built and put back in finally, so later tests
        // keep their default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            CalculateActivity a = Robolectric.buildActivity(CalculateActivity.class).setup().get();
            a.findViewById(R.id.linearLayout_jiange_start).performClick();
            pickDate(1990, 4, 1);
            a.findViewById(R.id.linearLayout_jiange_end).performClick();
            pickDate(1990, 5, 1);
            a.findViewById(R.id.button2).performClick();
            // April has 30 days. A count taken as milliseconds divided by 86,400,000 and truncated
            // would give 29 here, because the span is one hour short.
            assertEquals("间隔 30 天", text(a, R.id.textView_jiange_result));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void dateShiftedByDays() {
        CalculateActivity a = Robolectric.buildActivity(CalculateActivity.class).setup().get();
        a.findViewById(R.id.tv_distance).performClick();
        a.findViewById(R.id.linearLayout_tuisuan_start).performClick();
        pickDate(2024, 1, 30);
        ((android.widget.EditText) a.findViewById(R.id.editText1)).setText("11");
        a.findViewById(R.id.button3).performClick();
        assertEquals("星期六\n公历:2024年02月10日\n农历:2024年正月初一", text(a, R.id.textView_tuisuan_result));
    }

    @Test
    public void solarToLunarAndBack() {
        CalculateActivity a = Robolectric.buildActivity(CalculateActivity.class).setup().get();
        a.findViewById(R.id.tv_exchange).performClick();
        a.findViewById(R.id.linearLayout_yinyang_start).performClick();
        pickDate(2024, 2, 10);
        a.findViewById(R.id.button4).performClick();
        assertEquals("星期六\n2024年正月初一", text(a, R.id.textView_yinyang_result));

        // 农历转公历: the start becomes that lunar date, shown back as its solar date.
        a.findViewById(R.id.radio3).performClick();
        assertTrue(text(a, R.id.textView_yinyang_start).contains("正月初一"));
        a.findViewById(R.id.button4).performClick();
        assertEquals("星期六\n2024年02月10日", text(a, R.id.textView_yinyang_result));
    }
}
