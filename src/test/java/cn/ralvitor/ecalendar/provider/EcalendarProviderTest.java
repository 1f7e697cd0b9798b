/*
 * Queries the app's content provider through ContentResolver.getType, which here returns a JSON
 * string rather than a MIME type. The nongli/yyyymmdd path gives date fields. The tixing/yyyymmdd
 * path gives reminder text built from events stored through CalendarDbManager. A malformed date or
 * an unknown path gives null.
 */
package cn.ralvitor.ecalendar.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The calendar provider answers lunar dates through the authority the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class EcalendarProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void nongliOfChineseNewYear2024() throws Exception {
        // The path segment is the solar date packed as yyyymmdd.
        String answer = resolver.getType(Uri.parse("content://cn.ralvitor.ecalendar.provider/nongli/20240210"));
        JSONObject json = new JSONObject(answer);
        assertEquals("2024", json.getString("nong_year"));
        assertEquals("正月", json.getString("nong_month"));
        assertEquals("初一", json.getString("nong_date"));
        assertEquals("甲辰", json.getString("nong_year_gz"));
        assertEquals("丙寅", json.getString("nong_month_gz"));
    }

    @Test
    public void birthdayAgeCountsTheYearOfTheDayShown() throws Exception {
        EcalendarTableDataBean b = new EcalendarTableDataBean();
        b.lineType = 2;
        b.catId = b.sub_catid = 1003;
        b.title = "Ann";
        b.isNormal = 1;
        b.cycle = 1;
        b.syear = 2000;
        b.smonth = 1;
        b.sdate = 1;
        // Inserts a row with category 1003 and cycle 1, starting 2000-01-01, which the assertions
        // below read back as a yearly birthday named Ann.
        CalendarDbManager.getInstance(RuntimeEnvironment.getApplication()).insertEvent(b);
        // born on 2000-01-01: 25 on 2025-01-01, asked one and two days before
        assertTrue(tixing("20241231"), tixing("20241231").contains("明天:Ann[25周岁]"));
        // Two days ahead, the label becomes 后天.
        assertTrue(tixing("20241230"), tixing("20241230").contains("后天:Ann[25周岁]"));
    }

    private String tixing(String day) throws Exception {
        // Unwraps the tixing field of the JSON answer.
        return new JSONObject(resolver.getType(Uri.parse("content://cn.ralvitor.ecalendar.provider/tixing/" + day))).getString("tixing");
    }

    @Test
    public void badDateHasNoAnswer() {
        // Letters inside the date make it unparsable, and an unmatched path also gives null.
        assertNull(resolver.getType(Uri.parse("content://cn.ralvitor.ecalendar.provider/nongli/2024xx10")));
        assertNull(resolver.getType(Uri.parse("content://cn.ralvitor.ecalendar.provider/other")));
    }
}
