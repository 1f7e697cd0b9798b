/*
 * Robolectric tests of navigation from the find tab. MainActivity's find tab and the more-tools
 * screen are built and their entries clicked. The helper started from ToolsTestSupport is given
 * the expected activity class and hands back the launched intent. FindItem.launch is called
 * directly with three type strings: a tool group opens MoreToolsActivity with the group as a
 * serializable extra, the personalize entry starts its settings screen for a result, and an
 * unrecognised type starts nothing.
 */
package cn.ralvitor.ecalendar.tools.find;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.settings.CustomCalendarSettingActivity;
import cn.ralvitor.ecalendar.settings.ToolsActivity;
import cn.ralvitor.ecalendar.tools.almanac.AlmanacActivity;
import cn.ralvitor.ecalendar.tools.almanac.ChooseDayActivity;
import cn.ralvitor.ecalendar.tools.astro.AstroActivity;
import cn.ralvitor.ecalendar.tools.calculate.CalculateActivity;
import cn.ralvitor.ecalendar.tools.dream.DreamActivity;
import cn.ralvitor.ecalendar.tools.mc.MCActivity;
import cn.ralvitor.ecalendar.tools.wongtaisin.WongTaiSinActivity;
import cn.weather.cool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.app;
import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.settle;
import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FindTabTest {

    @Test
    public void findTabOpensTheAlmanacAndTheTools() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The clicks below go to the find tab's entries, so that tab is selected first.
        main.selectTab(MainActivity.TAB_FIND);
        main.findViewById(R.id.relativeLayout_huangli).performClick();
        started(main, AlmanacActivity.class);
        // Both clicks go through the same activity, so each started call reads the launch made by
        // the click just before it.
        main.findViewById(R.id.relativeLayout_moretools).performClick();
        started(main, ToolsActivity.class);
    }

    /** Without server-side tools the grid holds the eight built-in ones, each opening its screen. */
    @Test
    public void moreToolsGridOpensEachTool() throws Exception {
        // Only type and title are filled. The group travels as a serializable extra under
        // more_click.
        FindToolGroup group = new FindToolGroup();
        group.type = "tools";
        group.title = "实用工具";
        Intent i = new Intent(app(), MoreToolsActivity.class).putExtra("more_click", group);
        MoreToolsActivity a = Robolectric.buildActivity(MoreToolsActivity.class, i).setup().get();
        GridView grid = (GridView) a.findViewById(R.id.gridView_moreTools);
        // The count is waited on rather than asserted at once, because the adapter may fill after
        // setup returns.
        settle(() -> grid.getAdapter().getCount() == 8);

        // The activity expected at each grid position 0 to 7, in order. Reordering the built-in
        // tools breaks this array.
        Class<?>[] expected = {DreamActivity.class, MCActivity.class, CalculateActivity.class, ChooseDayActivity.class,
                AstroActivity.class, WongTaiSinActivity.class, AlmanacActivity.class, WebViewActivity.class};
        for (int n = 0; n < expected.length; n++) {
            // Each cell is built fresh from the adapter rather than read from the grid's children,
            // so positions not yet laid out can still be clicked.
            View cell = grid.getAdapter().getView(n, null, grid);
            // The inner ll_more_tools_1 layout is clicked, not the cell view itself.
            cell.findViewById(R.id.ll_more_tools_1).performClick();
            Intent opened = started(a, expected[n]);
            // Only the web entry is checked further: its webUrl must begin with the history page
            // address followed by a date query parameter.
            if (expected[n] == WebViewActivity.class) {
                assertTrue(opened.getStringExtra("webUrl").startsWith("http://todayinhistory.calendar.example/re?date="));
            }
        }
    }

    @Test
    public void routerHandlesGroupsResultsAndUnknownTypes() {
        Activity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Launches made while MainActivity set itself up are dropped, so the next started intent
        // comes from FindItem.
        shadowOf(host).clearNextStartedActivities();

        // The three items differ only in their type string. ETTools routes to the more-tools
        // screen with a group carrying the item's title.
        new FindItem("ETTools", 0, "实用工具").launch(host);
        Intent tools = started(host, MoreToolsActivity.class);
        assertEquals("实用工具", ((FindToolGroup) tools.getSerializableExtra("more_click")).title);

        new FindItem("ETPersonalize", 0, "个性化").launch(host);
        // The personalize route starts its screen for a result, so it is read from the for-result
        // queue and must carry request code 1001.
        ShadowActivity.IntentForResult forResult = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(1001, forResult.requestCode);
        assertEquals(CustomCalendarSettingActivity.class.getName(), forResult.intent.getComponent().getClassName());

        // Clearing again means a null below shows the unknown type started nothing, rather than
        // that an earlier launch was already consumed.
        shadowOf(host).clearNextStartedActivities();
        new FindItem("ETSomethingElse", 0, "?").launch(host);
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
