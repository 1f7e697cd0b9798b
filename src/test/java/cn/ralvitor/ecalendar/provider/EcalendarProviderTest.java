package cn.ralvitor.ecalendar.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.net.Uri;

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
        String answer = resolver.getType(Uri.parse("content://cn.ralvitor.ecalendar.provider/nongli/20240210"));
        JSONObject json = new JSONObject(answer);
        assertEquals("2024", json.getString("nong_year"));
        assertEquals("正月", json.getString("nong_month"));
        assertEquals("初一", json.getString("nong_date"));
        assertEquals("甲辰", json.getString("nong_year_gz"));
        assertEquals("丙寅", json.getString("nong_month_gz"));
    }

    @Test
    public void badDateHasNoAnswer() {
        assertNull(resolver.getType(Uri.parse("content://cn.ralvitor.ecalendar.provider/nongli/2024xx10")));
        assertNull(resolver.getType(Uri.parse("content://cn.ralvitor.ecalendar.provider/other")));
    }
}
