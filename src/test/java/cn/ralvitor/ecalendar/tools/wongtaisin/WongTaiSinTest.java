/*
 * Walks the Wong Tai Sin stick flow under Robolectric, from drawing a stick in WongTaiSinActivity
 * through reading it in ResultActivity to saving it as a note in CalendarDbManager. setUp mounts
 * the SD card, names the active network and grants storage permissions through ToolsTestSupport
 * before any activity starts. The test passes intents between the activities by hand, taking each
 * started intent from ShadowActivity and building the next activity from it.
 */
package cn.ralvitor.ecalendar.tools.wongtaisin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.tools.notebook.NoteBookGroupActivity;
import cn.weather.cool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.app;
import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.mountSdCard;
import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.nameActiveNetwork;
import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.settle;
import static cn.ralvitor.ecalendar.tools.ToolsTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WongTaiSinTest {

    @Before
    public void setUp() {
        mountSdCard();
        nameActiveNetwork();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void stickIsDrawnReadAndSavedAsNote() throws Exception {
        WongTaiSinActivity shake = Robolectric.buildActivity(WongTaiSinActivity.class).setup().get();
        shake.findViewById(R.id.btn_result).performClick();
        TextView stick = (TextView) shake.findViewById(R.id.qian);
        // Polls until the drawn stick's text appears.
        settle(() -> stick.getText().length() > 0);

        stick.performClick();
        ShadowActivity.IntentForResult opened = shadowOf(shake).getNextStartedActivityForResult();
        assertEquals(ResultActivity.class.getName(), opened.intent.getComponent().getClassName());
        // Request code 2000; the stick id must lie in 1 to 100, with 10 strings passed as
        // "others".
        assertEquals(2000, opened.requestCode);
        int id = opened.intent.getIntExtra("qianId", -1);
        assertTrue(id >= 1 && id <= 100);
        assertEquals(10, opened.intent.getStringArrayExtra("others").length);

        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, opened.intent).setup().get();
        String heading = text(result, R.id.qian);
        assertTrue(heading, heading.startsWith("第") && heading.endsWith("签"));
        // The stick's text must be more than 20 characters longer than its label.
        assertTrue(text(result, R.id.qianci).length() > "签词：".length() + 20);

        // Menu item 1 picks a notebook group, then saves the stick there as a note.
        result.findViewById(R.id.btn_more).performClick();
        // Calls the menu listener directly with position 1 and id 1 instead of tapping a popup
        // row.
        result.menuClickListener.onItemClick(null, null, 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(result).getNextStartedActivityForResult();
        assertEquals(NoteBookGroupActivity.class.getName(), pick.intent.getComponent().getClassName());
        // Returns group 0 as the picked "catid"; the note is saved when this result arrives.
        shadowOf(result).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("catid", 0));

        // try-with-resources closes the cursor; the row is found by its other-data marker, and its
        // title must carry the stick number and the title passed in the intent.
        try (Cursor c = CalendarDbManager.getInstance(app()).searchEventsByOtherData("huangdaxianqian")) {
            assertTrue(c.moveToFirst());
            String title = c.getString(c.getColumnIndex("title"));
            assertTrue(title, title.startsWith("黄大仙灵签  第"));
            assertTrue(title.contains("签题：" + opened.intent.getStringExtra("title")));
        }
    }
}
