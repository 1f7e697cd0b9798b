/*
 * Builds the screen once in onCreate: the check box mirrors and writes the CalendarPreferences
 * flag for showing device calendars, the list shows calendar display names read synchronously from
 * CalendarContract.Calendars, and the back button closes the activity.
 */
package cn.ralvitor.ecalendar.tools.systemcalendar;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.util.ArrayList;

import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.weather.cool.R;

/**
 * Settings screen for the device calendars: whether their events show in the calendar, and which
 * calendars the device has.
 */
public class SelectSystemCalendarActivity extends EFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_system_calendar_activity);
        final CalendarPreferences prefs = CalendarPreferences.getInstance(this);
        CheckBox showBox = (CheckBox) findViewById(R.id.cb_show_system_calendar);
        showBox.setChecked(prefs.isNeedShowSystemCalendar());
        showBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved on each toggle; there is no separate save step.
                prefs.setNeedShowSystemCalendar(isChecked);
            }
        });
        ((ListView) findViewById(R.id.lv_system_calendars)).setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, queryCalendarNames()));
        ((Button) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Runs on the calling thread, here the main thread during onCreate, and keeps the provider's
     * own order since no sort order is given.
     */
    private ArrayList<String> queryCalendarNames() {
        ArrayList<String> names = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                    new String[] { CalendarContract.Calendars.CALENDAR_DISPLAY_NAME }, null, null, null);
            // The provider may return a null cursor; the loop then adds nothing.
            while (cursor != null && cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } catch (Exception e) {
            // Any failure, such as a missing READ_CALENDAR permission, keeps the names read so
            // far, possibly none, and the screen still opens with them.
            e.printStackTrace();
        } finally {
            // Closed in finally so the cursor is released on failure too.
            if (cursor != null) {
                cursor.close();
            }
        }
        return names;
    }
}
