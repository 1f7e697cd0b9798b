/*
 * Tests the dream dictionary screens: the search box on DreamActivity, and the category path
 * through DreamSecondTabActivity to DreamSecondActivity. An SD card is mounted before each test.
 * Search results are awaited through settle. Navigation is checked by reading the intent each
 * click started and building the next activity from that intent, so the three screens are linked
 * only through their extras.
 */
package cn.ralvitor.ecalendar.tools.dream;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import cn.weather.cool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.mountSdCard;
import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.settle;
import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DreamTest {

    @Before
    public void setUp() {
        mountSdCard();
    }

    @Test
    public void searchFindsAnEntry() throws Exception {
        DreamActivity a = Robolectric.buildActivity(DreamActivity.class).setup().get();
        EditText search = (EditText) a.findViewById(R.id.editText_dream_search);
        // The box is clicked before text is set, as a user would tap it before typing.
        search.performClick();
        search.setText("下雨");
        ListView list = (ListView) a.findViewById(R.id.lv_dream_search_list);
        settle(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // "下雨" is expected to match exactly one entry, which starts with its title, a newline and
        // a ★ rating.
        assertEquals(1, list.getAdapter().getCount());
        String entry = (String) list.getAdapter().getItem(0);
        assertTrue(entry, entry.startsWith("梦见下雨\n★"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_dream_search).getVisibility());

        // Clearing the search goes back to the categories.
        a.findViewById(R.id.btn_dream_search_quit).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_dream_fenlei).getVisibility());

        // Cleared before the search that the typing queued has run: the categories stay.
        search.performClick();
        search.setText("下雨");
        a.findViewById(R.id.btn_dream_search_quit).performClick();
        // Waits 1.5 s of wall time, giving the search queued by the typing the chance to run. The
        // two assertions then require the categories to stay visible and the search area to stay
        // GONE.
        long later = System.currentTimeMillis() + 1500;
        settle(() -> System.currentTimeMillis() > later);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_dream_fenlei).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_dream_search).getVisibility());
    }

    @Test
    public void categoryLeadsToItsEntries() {
        DreamActivity a = Robolectric.buildActivity(DreamActivity.class).setup().get();
        GridView categories = (GridView) a.findViewById(R.id.gv_main);
        // Nine categories are expected, and item 0 opens the 人物 tab.
        assertEquals(9, categories.getAdapter().getCount());
        categories.performItemClick(null, 0, 0);
        Intent tab = started(a, DreamSecondTabActivity.class);
        assertEquals("人物", tab.getStringExtra("firstName"));

        DreamSecondTabActivity second = Robolectric.buildActivity(DreamSecondTabActivity.class, tab).setup().get();
        GridView subs = (GridView) second.findViewById(R.id.gv_dream_second_tab);
        // That tab has two sub-categories. Position 1, the second, is 朋友与陌生人.
        assertEquals(2, subs.getAdapter().getCount());
        subs.performItemClick(null, 1, 1);
        Intent detail = started(second, DreamSecondActivity.class);
        assertEquals("朋友与陌生人", detail.getStringExtra("secondName"));

        DreamSecondActivity third = Robolectric.buildActivity(DreamSecondActivity.class, detail).setup().get();
        ListView entries = (ListView) third.findViewById(R.id.lv_dream_search_list);
        // The detail list for that sub-category holds three entries, the first starting with
        // 梦见老朋友.
        assertEquals(3, entries.getAdapter().getCount());
        assertTrue(((String) entries.getAdapter().getItem(0)).startsWith("梦见老朋友"));
    }
}
