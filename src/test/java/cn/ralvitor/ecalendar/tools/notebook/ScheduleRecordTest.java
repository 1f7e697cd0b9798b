/*
 * Drives schedule records through the editor, the records tab, the detail screen and the contact
 * picker. One test saves a schedule, reopens the database, edits the schedule in place and deletes
 * it while the host stays open. Another shows a lunar schedule's start and end with their
 * weekdays, and a third caps typed contacts at ten. openEditor pairs opening the editor with a
 * simulated keyboard up and down, since the editor measures itself before it loads;
 * ReminderRulesTest uses the same helper.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.tools.record.RecordListFragment;
import cn.ralvitor.ecalendar.tools.record.RecordsTab;
import cn.ralvitor.ecalendar.tools.task.SelectContactActivity;
import cn.weather.cool.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONArray;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** A schedule with a reminder, from the editor through the records tab to its deletion. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRecordTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        RecordsTab.closeAll();
    }

    @Before
    public void setUp() {
        RecordsTab.freshStart();
    }

    /**
     * The editor measures itself before it loads: the soft keyboard coming up and going down
     * resizes the window (adjustResize), and only the window's root sees it.
     */
    public static void keyboardUpAndDown(Activity editor) {
        // The decor view is the window's root, so measuring it reaches the editor's layout the way
        // a real resize would.
        View root = editor.getWindow().getDecorView();
        // Full height, shrunk by the keyboard, then full again: 1800, 1100, 1800 px at a fixed
        // width of 1080.
        for (int height : new int[] { 1800, 1100, 1800 }) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, height);
            // Each pass is idled so posted work runs before the next size is applied.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Package-private so other tests in this package open editors the same way.
     */
    static AddRecordActivity openEditor(Intent intent) {
        AddRecordActivity editor = RecordsTab.open(AddRecordActivity.class, intent);
        keyboardUpAndDown(editor);
        return editor;
    }

    /** The stored row: {id, note, isRing, flag}, or null. */
    private String[] stored(int subCatId) {
        Cursor c = CalendarDbManager.getInstance(context).queryEventsBySubCatId(subCatId);
        try {
            // Columns 0, 7, 9 and 2 give the id, note, ring value and flag, all as strings; the
            // cursor is closed in finally.
            return c.moveToFirst() ? new String[] { c.getString(0), c.getString(7), c.getString(9), c.getString(2) } : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void scheduleWithReminder() {
        // type 1 opens the editor for a schedule, which is saved under sub-category 8001.
        AddRecordActivity editor = openEditor(new Intent(context, AddRecordActivity.class).putExtra("type", 1));
        ((EditText) editor.findViewById(R.id.editText_content)).setText("周五下午开项目会");
        editor.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        String[] row = stored(8001);
        assertEquals("周五下午开项目会", row[1]);
        assertEquals("2", row[2]); // rings at its start time

        // the app restarts: the database is opened again
        CalendarDbManager.getInstance(context).close();

        // Tab 3 of the records host, whose RecordListFragment list lv_main is searched for the
        // row.
        RecordsTab tab = new RecordsTab(3);
        ListView list = tab.list(RecordListFragment.class, R.id.lv_main);
        Intent detailIntent = tab.click(list, RecordsTab.waitForRow(list, "周五下午开项目会"));
        assertEquals(RecordsDetialsActivity.class.getName(), detailIntent.getComponent().getClassName());

        RecordsDetialsActivity detail = RecordsTab.open(RecordsDetialsActivity.class, detailIntent);
        shadowOf(Looper.getMainLooper()).idle();
        // Trimmed before comparing, so whitespace around the title text doesn't matter.
        assertEquals("周五下午开项目会", ((TextView) detail.findViewById(R.id.text_detials_title)).getText().toString().trim());

        detail.findViewById(R.id.btn_edit).performClick();
        // The edit button's intent is recorded by Robolectric and then opened with the keyboard
        // pass.
        Intent editIntent = shadowOf(detail).getNextStartedActivity();
        AddRecordActivity edit = openEditor(editIntent);
        EditText content = (EditText) edit.findViewById(R.id.editText_content);
        assertEquals("周五下午开项目会", content.getText().toString());
        content.setText("周五下午开项目会，带电脑");
        edit.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());
        assertEquals("周五下午开项目会，带电脑", stored(8001)[1]);
        // The unchanged id shows that the edit rewrote the existing row.
        assertEquals(row[0], stored(8001)[0]);

        detail.findViewById(R.id.btn_more).performClick();
        // Menu position 1 deletes, confirmed with the dialog's button1.
        detail.menuItemListener.onItemClick(null, null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
        assertEquals(null, stored(8001));
        // Deleting closes the detail screen but must not close the host activity behind it.
        assertFalse(tab.host.isFinishing());
    }

    @Test
    public void aLunarScheduleShowsItsEndDaysWeekday() {
        // lunar 2030 正月初一 (solar 2030-02-03) to 正月初三, which is Tuesday 2030-02-05; the end is kept as solar millis
        Calendar end = Calendar.getInstance();
        // clear() so the end is exactly 18:00:00.000 on 2030-02-05.
        end.clear();
        end.set(2030, Calendar.FEBRUARY, 5, 18, 0);
        NoteTableDataBean r = new NoteTableDataBean();
        r.lineType = 8;
        r.sub_catid = 8001;
        r.note = "回老家";
        // isNormal 0 makes the start a lunar date: 2030, month 1, day 1.
        r.isNormal = 0;
        r.syear = 2030;
        r.smonth = 1;
        r.sdate = 1;
        r.shour = 9;
        // The end is stored as solar millis in the JSON data, so the detail screen must turn it
        // into a lunar date and give it its own weekday.
        r.data = "{\"end_date\":" + end.getTimeInMillis() + ",\"is_allday\":0}";
        int id = (int) CalendarDbManager.getInstance(context).insertEvent(r);
        RecordsDetialsActivity detail = RecordsTab.open(RecordsDetialsActivity.class, new Intent(context,
                RecordsDetialsActivity.class).putExtra("noteId", id).putExtra("line_type", 8).putExtra("sub_catid", 8001));
        shadowOf(Looper.getMainLooper()).idle();
        // Sunday comes from the start's solar date, 2030-02-03.
        assertEquals("2030年正月初一 周日", ((TextView) detail.findViewById(R.id.text_start_time_1)).getText().toString());
        assertEquals("2030年正月初三 周二", ((TextView) detail.findViewById(R.id.text_end_time_1)).getText().toString());
    }

    @Test
    public void typedPeopleStopAtTen() throws Exception {
        AddRecordActivity editor = openEditor(new Intent(context, AddRecordActivity.class).putExtra("type", 1));
        editor.findViewById(R.id.button_people).performClick();
        // The people button starts the picker for a result; the recorded intent opens it.
        SelectContactActivity picker = RecordsTab.open(SelectContactActivity.class, shadowOf(editor).getNextStartedActivityForResult().intent);
        EditText search = (EditText) picker.findViewById(R.id.editText_search);
        // Eleven typed names, one past the limit, so the eleventh add must be refused.
        for (int i = 1; i <= 11; i++) {
            search.setText("同事" + i);
            picker.findViewById(R.id.button_contact_add).performClick();
        }
        // Confirming returns the chosen contacts as a JSON array string under "contacts" in the
        // result intent.
        picker.findViewById(R.id.ll_add_contact).performClick();
        assertEquals(10, new JSONArray(shadowOf(picker).getResultIntent().getStringExtra("contacts")).length());
        // The refusal shows a toast naming the ten-contact limit.
        assertTrue(ShadowToast.showedToast("您已经选择了10位联系人"));
    }
}
