package cn.ralvitor.ecalendar.tools.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.refactoring.bean.TodoTableDataBean;
import cn.ralvitor.ecalendar.tools.record.RecordsTab;
import cn.weather.cool.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A todo with sub-items, from its editor through the todo tab to its deletion. */
@RunWith(RobolectricTestRunner.class)
public class TodoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        RecordsTab.closeAll();
    }

    @Before
    public void setUp() {
        RecordsTab.freshStart();
    }

    /** The newest todo as stored, or null. */
    private TodoTableDataBean stored() {
        Cursor c = CalendarDbManager.getInstance(context).queryEventsBySubCatId(4001);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            TodoTableDataBean todo = new TodoTableDataBean();
            todo.id = c.getInt(0);
            todo.title = c.getString(6);
            todo.convert2DataBean(c.getString(25));
            // As the tests read it, doneTotal is 2 after two items are added, 3 after a third, and
            // 0 after the only item is deleted.
            todo.countDoneSubTodos();
            return todo;
        } finally {
            c.close();
        }
    }

    private static void addItem(TodoEditActivity editor, String text) {
        EditText newItem = (EditText) editor.findViewById(R.id.editText1);
        newItem.setText(text);
        // The keyboard's done action commits the typed text as a sub-item, and idling runs the
        // list update that follows.
        newItem.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void todoWithSubItems() {
        TodoEditActivity editor = RecordsTab.open(TodoEditActivity.class, null);
        ((EditText) editor.findViewById(R.id.et_title)).setText("周末大扫除");
        addItem(editor, "擦窗户");
        addItem(editor, "拖地");
        editor.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A successful save finishes the editor.
        assertTrue(editor.isFinishing());
        TodoTableDataBean todo = stored();
        assertEquals("周末大扫除", todo.title);
        // Both sub-items are stored, in the order they were added.
        assertEquals(2, todo.doneTotal);
        assertEquals("擦窗户", todo.todoBean.list.get(0).text);

        CalendarDbManager.getInstance(context).close(); // the app restarts

        RecordsTab tab = new RecordsTab(0);
        ListView list = tab.list(TodoMainFragment.class, R.id.listView);
        int row = RecordsTab.waitForRow(list, "周末大扫除");
        // The row shows its items as done over total, which is 0/2 here.
        assertTrue(RecordsTab.rowText(list, row).contains("0/2"));
        Intent openIntent = tab.click(list, row);
        assertEquals(TodoEditActivity.class.getName(), openIntent.getComponent().getClassName());

        TodoEditActivity edit = RecordsTab.open(TodoEditActivity.class, openIntent);
        shadowOf(Looper.getMainLooper()).idle();
        EditText title = (EditText) edit.findViewById(R.id.et_title);
        assertEquals("周末大扫除", title.getText().toString());
        title.setText("周六大扫除");
        addItem(edit, "倒垃圾");
        edit.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TodoTableDataBean edited = stored();
        // The id is unchanged, so the save updated the existing row rather than inserting a new
        // one.
        assertEquals(todo.id, edited.id);
        assertEquals("周六大扫除", edited.title);
        assertEquals(3, edited.doneTotal);

        RecordsTab.waitForRow(list, "周六大扫除");
        int position = RecordsTab.find(list, "周六大扫除");
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(stored());
    }

    @Test
    public void itemDeletedInItsDialogIsSavedOnBack() {
        TodoEditActivity editor = RecordsTab.open(TodoEditActivity.class, null);
        ((EditText) editor.findViewById(R.id.et_title)).setText("买菜");
        addItem(editor, "西红柿");
        editor.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TodoTableDataBean todo = stored();

        TodoEditActivity edit = RecordsTab.open(TodoEditActivity.class,
                new Intent(context, TodoEditActivity.class).putExtra("id", todo.id));
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = (ListView) edit.findViewById(R.id.listView);
        items.performItemClick(null, 1, 0); // row 0 is the header
        // The item's dialog removes it, and the back press that follows saves the list without
        // that item.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.btn_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TodoTableDataBean saved = stored();
        assertEquals(0, saved.doneTotal);
        assertEquals(0, saved.todoBean.isDone); // no item left is not all items done
    }

    @Test
    public void tappingTheHeaderOrFooterRowOpensNoItem() {
        TodoEditActivity editor = RecordsTab.open(TodoEditActivity.class, null);
        addItem(editor, "西红柿");
        ListView items = (ListView) editor.findViewById(R.id.listView);
        items.performItemClick(null, 0, 0); // the header row
        items.performItemClick(null, 2, 0); // the footer row, after the one item
        shadowOf(Looper.getMainLooper()).idle();
        // Neither tap showed a dialog, while a tap on the item row at position 1 does.
        assertNull(ShadowDialog.getLatestDialog());
        items.performItemClick(null, 1, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
