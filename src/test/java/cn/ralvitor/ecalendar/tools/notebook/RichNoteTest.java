/*
 * Drives a rich note through its life. It is created and saved in the editor, then found in the
 * notebook list after the database is reopened. It is opened in its details and edited from there,
 * keeping the same row id, then deleted from the detail menu. A second test serves an HTML page at
 * an image URL from a local server and checks that each download call reports an empty path.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.tools.record.RecordsTab;
import cn.weather.cool.R;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.InetSocketAddress;
import java.nio.file.Files;

/** A rich note, from its editor through the notebook tab to its deletion. */
@RunWith(RobolectricTestRunner.class)
public class RichNoteTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        RecordsTab.closeAll();
    }

    @Before
    public void setUp() {
        RecordsTab.freshStart();
    }

    /** {id, title (the rich text), note (the title line)} of the newest note, or null. */
    private String[] storedNote() {
        // Only the first row is read, so with several notes the result follows the query's sort
        // order.
        Cursor c = CalendarDbManager.getInstance(context).queryEventsByCategory(-2, 1);
        try {
            // Columns 0, 6 and 7 give the id, rich text and title line; the cursor is closed in
            // finally even if reading fails.
            return c.moveToFirst() ? new String[] { c.getString(0), c.getString(6), c.getString(7) } : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void richNote() {
        AddRichNoteActivity editor = RecordsTab.open(AddRichNoteActivity.class, null);
        ((EditText) editor.findViewById(R.id.editText_title)).setText("读书笔记");
        ((EditText) editor.findViewById(R.id.editText1)).setText("第三章：时间管理");
        editor.findViewById(R.id.Button_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        String[] note = storedNote();
        assertEquals("读书笔记", note[2]);
        // The stored rich text may hold more than the typed body, so only containment is checked,
        // with the stored text as the failure message.
        assertTrue(note[1], note[1].contains("第三章：时间管理"));

        // Closing the shared database makes the list open it again, as after a restart.
        CalendarDbManager.getInstance(context).close();

        // Hosts the records screen at tab 2, whose NotebookListFragment list is then waited on for
        // the note's row.
        RecordsTab tab = new RecordsTab(2);
        ListView list = tab.list(NotebookListFragment.class, R.id.lv_list);
        Intent detailIntent = tab.click(list, RecordsTab.waitForRow(list, "读书笔记"));
        assertEquals(RecordsDetialsActivity.class.getName(), detailIntent.getComponent().getClassName());
        RecordsDetialsActivity detail = RecordsTab.open(RecordsDetialsActivity.class, detailIntent);
        shadowOf(Looper.getMainLooper()).idle();

        detail.findViewById(R.id.btn_edit).performClick();
        Intent editIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(AddRichNoteActivity.class.getName(), editIntent.getComponent().getClassName());
        final AddRichNoteActivity edit = RecordsTab.open(AddRichNoteActivity.class, editIntent);
        final EditText title = (EditText) edit.findViewById(R.id.editText_title);
        // The editor fills its fields after it opens, so the test polls until the old title
        // appears before typing over it.
        RecordsTab.waitFor(new RecordsTab.Condition() {
            @Override
            public boolean holds() {
                return "读书笔记".equals(title.getText().toString());
            }
        });
        title.setText("读书笔记（二）");
        edit.findViewById(R.id.Button_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("读书笔记（二）", storedNote()[2]);
        // The same id shows that the edit updated the row instead of inserting a new one.
        assertEquals(note[0], storedNote()[0]);

        detail.findViewById(R.id.btn_more).performClick();
        // Position 1 of the more menu deletes; button1 on the dialog that follows confirms it.
        detail.menuItemListener.onItemClick(null, null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
        assertNull(storedNote());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureAnsweredWithAPageIsNotTakenAsDownloaded() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic/a.jpg", exchange -> {
            // Status 200 with an HTML body, so only the content, not the status, shows it is not a
            // picture.
            byte[] page = "<html>busy</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pic/a.jpg";
            String dir = Files.createTempDirectory("pics").toString() + "/";
            // asked again, as each opening of the record asks
            assertEquals("", ImageDownloadManager.getInstance().download(url, dir, 480)[0]);
            assertEquals("", ImageDownloadManager.getInstance().download(url, dir, 480)[0]);
        } finally {
            // stop(0) shuts the server without a grace period; it sits in finally so a failed
            // assertion doesn't leave it running.
            server.stop(0);
        }
    }
}
