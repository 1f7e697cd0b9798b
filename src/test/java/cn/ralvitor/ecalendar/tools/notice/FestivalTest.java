/*
 * Exercises the festival editor for two kinds of record, sub-category 1003 for birthdays and 1005
 * for countdowns: a form is saved, reopened from the records tab, edited and deleted, and the
 * database row is checked at each step. The private helpers share this flow. pickDate drives the
 * wheel date picker, stored reads a row back through CalendarDbManager, openFromRecordsTab reopens
 * the database and taps the row in the tab's list, and delete goes through the detail screen's
 * menu. Two nested ContentProviders serve fixed phone-book rows so the birthday contact picker can
 * be tested without a real address book. Screens are opened through RecordsTab so that tearDown
 * can close them.
 */
package cn.ralvitor.ecalendar.tools.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.ContactBean;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.ListDialog;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.picker.DatePickerFragment;
import cn.ralvitor.ecalendar.tools.picker.HourMinuteFragment;
import cn.ralvitor.ecalendar.tools.record.RecordsTab;
import cn.ralvitor.ecalendar.tools.task.SelectContactActivity;
import cn.ralvitor.ecalendar.tools.wheel.WheelView;
import cn.weather.cool.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** A lunar birthday and a countdown, from the editor through the records tab to their deletion. */
@RunWith(RobolectricTestRunner.class)
public class FestivalTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        RecordsTab.closeAll();
    }

    @Before
    public void setUp() {
        // Resets the database singleton to this test's application before any row is written.
        RecordsTab.freshStart();
    }

    /** {id, title, isNormal, smonth, sdate, syear} of the newest row of the kind, or null. */
    private String[] stored(int subCatId) {
        // Columns are read by position, so the array follows the table's column order and not
        // column names.
        Cursor c = CalendarDbManager.getInstance(context).queryEventsBySubCatId(subCatId);
        try {
            // When the kind has no row, moveToFirst is false and null comes back, which is what
            // the deletion checks assert.
            return c.moveToFirst() ? new String[] { c.getString(0), c.getString(6), c.getString(11), c.getString(13), c.getString(14), c.getString(12) } : null;
        } finally {
            // Closed in finally, so a failing getString does not leave the cursor open.
            c.close();
        }
    }

    /** Opens the date wheels of the form and picks the date in the given calendar. */
    private static void pickDate(AddFestivalActivity editor, int timeRowId, boolean lunar, int year, int month, int day) {
        // Clicking the time row opens the DatePickerFragment; idling runs the fragment transaction
        // so the picker can be found below.
        editor.findViewById(timeRowId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerFragment picker = null;
        // The last DatePickerFragment found is used; if none opened, picker stays null and the
        // next calls fail with a NullPointerException.
        for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (f instanceof DatePickerFragment) {
                picker = (DatePickerFragment) f;
            }
        }
        // The lunar switch is pressed before the wheels are set, so the indexes below are taken in
        // the lunar calendar.
        if (lunar) {
            picker.getView().findViewById(R.id.rb_date_lunar).performClick();
        }
        ((WheelView) picker.getView().findViewById(R.id.wv_date_year)).setCurrentItem(year - DatePickerFragment.MIN_YEAR);
        ((WheelView) picker.getView().findViewById(R.id.wv_date_month)).setCurrentItem(month - 1);
        ((WheelView) picker.getView().findViewById(R.id.wv_date_day)).setCurrentItem(day - 1);
        // Wheel items are zero-based, with the year wheel starting at DatePickerFragment.MIN_YEAR,
        // so month 8, day 15 selects items 7 and 14; the save button then writes the choice into
        // the form.
        editor.findViewById(R.id.btn_wheel_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NoticeDetailActivity openFromRecordsTab(String shown) {
        CalendarDbManager.getInstance(context).close(); // the app restarts
        // Tab 1 is opened because its page holds the NoticeViewFragment list searched below.
        RecordsTab tab = new RecordsTab(1);
        ListView list = tab.list(NoticeViewFragment.class, R.id.lv_notice_all_list);
        // Waits for a row showing the title, then taps it; the tap must start
        // NoticeDetailActivity.
        Intent detailIntent = tab.click(list, RecordsTab.waitForRow(list, shown));
        assertEquals(NoticeDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        // Robolectric only records a started activity, so the captured intent is opened as a real
        // screen here.
        NoticeDetailActivity detail = RecordsTab.open(NoticeDetailActivity.class, detailIntent);
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    private void delete(NoticeDetailActivity detail) {
        // Opens the more menu, then calls its listener directly with position 1, the item that
        // deletes, rather than tapping a popup row.
        detail.findViewById(R.id.btn_more).performClick();
        detail.menuItemListener.onItemClick(null, null, 1, 1);
        // button1 of the confirmation dialog confirms, and the detail screen must then be
        // finishing.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void lunarBirthday() {
        Intent intent = new Intent(context, AddFestivalActivity.class).putExtra("sub_catid", 1003);
        AddFestivalActivity editor = RecordsTab.open(AddFestivalActivity.class, intent);
        ((EditText) editor.findViewById(R.id.et_birthday_name)).setText("妈妈");
        // Lunar year 1960, month 8, day 15, chosen through the wheels.
        pickDate(editor, R.id.ll_select_time_birthday, true, 1960, 8, 15);
        editor.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving a complete form finishes the editor.
        assertTrue(editor.isFinishing());
        String[] row = stored(1003);
        assertEquals("妈妈", row[1]);
        assertEquals("0", row[2]); // lunar
        assertEquals("8", row[3]);
        assertEquals("15", row[4]);

        // The row is found by its name in the records tab after the database is reopened.
        NoticeDetailActivity detail = openFromRecordsTab("妈妈");
        detail.findViewById(R.id.btn_edit).performClick();
        // The edit button starts the editor; its intent is taken from the shadow and opened.
        Intent editIntent = shadowOf(detail).getNextStartedActivity();
        AddFestivalActivity edit = RecordsTab.open(AddFestivalActivity.class, editIntent);
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = (EditText) edit.findViewById(R.id.et_birthday_name);
        assertEquals("妈妈", name.getText().toString());
        name.setText("妈妈生日");
        edit.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("妈妈生日", stored(1003)[1]);
        // The id is unchanged, so editing updated the same row instead of inserting another, and
        // the lunar flag survived the edit.
        assertEquals(row[0], stored(1003)[0]);
        assertEquals("0", stored(1003)[2]);

        // The detail screen opened before the edit is still open and is the one that deletes the
        // row.
        delete(detail);
        assertNull(stored(1003));
    }

    /** The phone book: one number saved without a name. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor takes the caller's projection, and addRow needs exactly as many values
            // as columns, so the picker's query must ask for four columns.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] { null, "13800138000", null, 9L });
            return c;
        }

        /**
         * The phone book is only read, so the other operations do nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The phone book: a name whose phone row has no number, then one number saved without a name. */
    public static class ContactsWithoutANumber extends Contacts {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            // Row order matters: the named contact with no number comes first, and the test
            // asserts that it is item 0.
            c.addRow(new Object[] { "李四", null, null, 8L });
            c.addRow(new Object[] { null, "13800138000", null, 9L });
            return c;
        }
    }

    /** A new birthday's editor, on a phone whose contacts phoneBook serves and may be read. */
    private AddFestivalActivity birthdayEditor(Class<? extends ContentProvider> phoneBook) {
        // Registers the provider under the contacts authority, so ContactsContract queries made by
        // the picker reach it.
        Robolectric.setupContentProvider(phoneBook, ContactsContract.AUTHORITY);
        // Granted so the picker may read the phone book.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        return RecordsTab.open(AddFestivalActivity.class, new Intent(context, AddFestivalActivity.class).putExtra("sub_catid", 1003));
    }

    /** The picker's list once it has read the phone book. */
    private static ListView contacts(SelectContactActivity picker) {
        ListView list = picker.findViewById(R.id.listView_contacts);
        // The picker loads contacts asynchronously; waiting for exactly one row also times out if
        // more rows than the provider's single one were listed.
        RecordsTab.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        return list;
    }

    @Test
    public void birthdayContactWithoutANameIsStillCheckedWhenThePickerOpensAgain() {
        AddFestivalActivity editor = birthdayEditor(Contacts.class);
        // With no contact chosen yet, the contact icon starts the picker for a result.
        editor.findViewById(R.id.iv_birthday).performClick();
        // The request intent is kept so the picker can be opened as a real screen and its result
        // fed back against the same request.
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        SelectContactActivity picker = RecordsTab.open(SelectContactActivity.class, request);
        // Tapping item 0 selects the only contact; ll_add_contact then sets the picker's result.
        contacts(picker).performItemClick(null, 0, 0);
        picker.findViewById(R.id.ll_add_contact).performClick();
        // receiveResult delivers the picker's result intent to the editor as if it had come back
        // from the platform.
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The contact has no name, so its phone number fills the name field.
        assertEquals("13800138000", ((EditText) editor.findViewById(R.id.et_birthday_name)).getText().toString());

        // the contact menu's first item opens the picker again with the chosen contact
        editor.findViewById(R.id.iv_birthday).performClick();
        ((ListDialog) ShadowDialog.getLatestDialog()).listView.performItemClick(null, 0, 0);
        // Once a contact is set, the icon shows a ListDialog instead, and its first item reopens
        // the picker, whose only row must already be marked selected.
        picker = RecordsTab.open(SelectContactActivity.class, shadowOf(editor).getNextStartedActivityForResult().intent);
        assertTrue(((ContactBean) contacts(picker).getAdapter().getItem(0)).isSelected);
    }

    @Test
    public void birthdayTakesTheNameTypedAfterAPhoneBookContact() {
        AddFestivalActivity editor = birthdayEditor(Contacts.class);
        editor.findViewById(R.id.iv_birthday).performClick();
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        SelectContactActivity picker = RecordsTab.open(SelectContactActivity.class, request);
        // The phone-book contact is selected first; a name is typed and added after it.
        contacts(picker).performItemClick(null, 0, 0);
        // a birthday has one person: the name typed next replaces the contact picked first
        ((EditText) picker.findViewById(R.id.editText_search)).setText("张三");
        // button_contact_add adds the typed name as a contact, and ll_add_contact then returns the
        // result.
        picker.findViewById(R.id.button_contact_add).performClick();
        picker.findViewById(R.id.ll_add_contact).performClick();
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Only the typed name reaches the field, not the phone-book number picked before it.
        assertEquals("张三", ((EditText) editor.findViewById(R.id.et_birthday_name)).getText().toString());
    }

    @Test
    public void birthdayPickerListsAContactWhosePhoneRowHasNoNumber() {
        AddFestivalActivity editor = birthdayEditor(ContactsWithoutANumber.class);
        editor.findViewById(R.id.iv_birthday).performClick();
        SelectContactActivity picker = RecordsTab.open(SelectContactActivity.class, shadowOf(editor).getNextStartedActivityForResult().intent);
        ListView list = picker.findViewById(R.id.listView_contacts);
        // Both rows must be listed, including the one whose number is null.
        RecordsTab.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The named contact shows as item 0, the order the provider returned.
        assertEquals("李四", ((ContactBean) list.getAdapter().getItem(0)).name);
    }

    @Test
    public void countdown() {
        // Forty days ahead, so the date lies in the future on any day the test runs.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DATE, 40);
        Intent intent = new Intent(context, AddFestivalActivity.class).putExtra("sub_catid", 1005);
        AddFestivalActivity editor = RecordsTab.open(AddFestivalActivity.class, intent);
        ((EditText) editor.findViewById(R.id.et_countdown_title)).setText("考试");
        // Calendar months are zero-based, hence the + 1 for the picker's month.
        pickDate(editor, R.id.ll_select_time_countdown, false, next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1, next.get(Calendar.DATE));
        editor.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] row = stored(1005);
        assertEquals("考试", row[1]);
        // 1 here against 0 for the lunar birthday, since this date is picked in the solar
        // calendar.
        assertEquals("1", row[2]);
        // row[5] is the year column.
        assertEquals(String.valueOf(next.get(Calendar.YEAR)), row[5]);

        NoticeDetailActivity detail = openFromRecordsTab("考试");
        detail.findViewById(R.id.btn_edit).performClick();
        // Opened directly from the intent that the edit button started.
        AddFestivalActivity edit = RecordsTab.open(AddFestivalActivity.class, shadowOf(detail).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        EditText title = (EditText) edit.findViewById(R.id.et_countdown_title);
        assertEquals("考试", title.getText().toString());
        title.setText("期末考试");
        edit.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("期末考试", stored(1005)[1]);

        // Deleting removes the countdown's row.
        delete(detail);
        assertNull(stored(1005));
    }

    @Test
    public void reminderSwitchWithMyFestivalRemindersOffOnlyTellsSo() {
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DATE, 40);
        Intent intent = new Intent(context, AddFestivalActivity.class).putExtra("sub_catid", 1005);
        AddFestivalActivity editor = RecordsTab.open(AddFestivalActivity.class, intent);
        ((EditText) editor.findViewById(R.id.et_countdown_title)).setText("考试");
        pickDate(editor, R.id.ll_select_time_countdown, false, next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1, next.get(Calendar.DATE));
        editor.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Switched off only after saving, so it affects only the reminder switch on the detail
        // screen.
        CalendarSettings.getInstance(context).setWeatherNotify(false); // settings: my festival reminders off

        NoticeDetailActivity detail = openFromRecordsTab("考试");
        // Toggling the switch while the setting is off is expected only to show a toast whose text
        // joins the two strings asserted below.
        detail.findViewById(R.id.cb_noticeswitch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.remind_me_festival) + context.getString(R.string.weather_notification_off),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void birthdayTodayWhoseTimeHasPassedShowsNextYear() {
        Calendar today = Calendar.getInstance();
        Intent intent = new Intent(context, AddFestivalActivity.class).putExtra("sub_catid", 1003);
        AddFestivalActivity editor = RecordsTab.open(AddFestivalActivity.class, intent);
        ((EditText) editor.findViewById(R.id.et_birthday_name)).setText("今天");
        // the time stays the form's default, now, so it has been reached when the detail opens
        pickDate(editor, R.id.ll_select_time_birthday, false, 1988, today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE));
        // Saved for today's month and day in 1988, so the birthday falls today.
        editor.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        NoticeDetailActivity detail = openFromRecordsTab("今天");
        String shown = ((TextView) detail.findViewById(R.id.tv_time)).getText().toString();
        // The next birthday must be in the next year, so the text must begin with the current year
        // plus one followed by the str_year text; the message shows the actual text when it does
        // not.
        assertTrue(shown, shown.startsWith((today.get(Calendar.YEAR) + 1) + context.getString(R.string.str_year)));
    }

    @Test
    public void countdownAtNoonIn12HourClockKeepsNoonWhenOnlyTheMinuteChanges() {
        // Switches the system clock format to 12-hour, so the hour wheel carries the AM or PM
        // label read by getLeftLabel below.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DATE, 40);
        Intent intent = new Intent(context, AddFestivalActivity.class).putExtra("sub_catid", 1005);
        AddFestivalActivity editor = RecordsTab.open(AddFestivalActivity.class, intent);
        ((EditText) editor.findViewById(R.id.et_countdown_title)).setText("午饭");
        pickDate(editor, R.id.ll_select_time_countdown, false, next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1, next.get(Calendar.DATE));
        // The time row is opened again, and layout_wheel_2 brings up the hour and minute picker
        // looked up next.
        editor.findViewById(R.id.ll_select_time_countdown).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.layout_wheel_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HourMinuteFragment picker = null;
        for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (f instanceof HourMinuteFragment) {
                picker = (HourMinuteFragment) f;
            }
        }
        // the hour wheel is turned a step at a time, as a finger does, until it shows 12 PM
        WheelView hours = (WheelView) picker.getView().findViewById(R.id.wv_newst_hour);
        String pm = context.getString(R.string.pm);
        // At most 24 steps, so the loop ends even if 12 PM never shows; it stops when item 11
        // carries the PM label.
        for (int i = 0; i < 24 && !(hours.getCurrentItem() == 11 && pm.equals(hours.getLeftLabel())); i++) {
            hours.setCurrentItem(hours.getCurrentItem() + 1);
        }
        WheelView minutes = (WheelView) picker.getView().findViewById(R.id.wv_newst_min);
        // Picks 30, or 31 if 30 is already shown, so the minute really changes while the hour
        // stays put.
        minutes.setCurrentItem(minutes.getCurrentItem() == 30 ? 31 : 30);
        // Saves the time into the form, then the form itself.
        editor.findViewById(R.id.btn_wheel_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Cursor c = CalendarDbManager.getInstance(context).queryEventsBySubCatId(1005);
        try {
            // The stored hour must still be 12 after only the minute was changed on a wheel
            // showing 12 PM.
            assertTrue(c.moveToFirst());
            assertEquals(12, c.getInt(15)); // shour
        } finally {
            c.close();
        }
    }
}
