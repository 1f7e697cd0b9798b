/*
 * Shows the contacts' birthdays and writes the chosen ones into the calendar. The constructor
 * starts loadBirthdays, which on a worker thread reads each birthday row from the contacts data
 * and looks up one phone number per raw contact. It fills birthdays and posts message 1, or
 * message 2 on failure, after which the handler shows either the list or the empty text.
 * importSelected walks birthdays on another thread, converts each selected row with
 * toBirthdayEvent, inserts or updates it, and posts message 3 or 4. Messages 5 and 6 open a
 * progress dialog that the later messages close. The rows and the select-all toggle change flags
 * on the same BirthdayBean objects that the import reads.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.bean.BirthdayBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableBirthday;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The contacts' birthdays as a view (the screen of ImportBirthdayActivity): each row can be
 * selected and switched between solar and lunar; the import button writes the selected rows as
 * birthday events (sub_catid 1003), updating an event with the same title and date. The import button
 * is the host's when it hands one over with setImportButton, else the view's own.
 */
public class CalendarImportBirthdayView extends LinearLayout implements View.OnClickListener {
    private final Context context;
    private final boolean fromIntroduce;
    private final LayoutInflater inflater;
    private final ListView listView;
    private final ToggleButton selectAllToggle;
    private final LinearLayout listContainer;
    private final TextView emptyView;
    private Button importButton;
    private BirthdayAdapter adapter;
    /**
     * Set when loading finds nothing. The import button then reads "back" and only closes the host
     * activity.
     */
    private boolean noBirthday = false;
    /**
     * Filled by the loading thread before message 1 is sent. From then on it is read by the
     * adapter, the toggle and the import thread.
     */
    private final ArrayList<BirthdayBean> birthdays = new ArrayList<BirthdayBean>();
    /**
     * Used only for the lengths of lunar months when capping a lunar birthday's day.
     */
    private final CnNongLiManager nongLiManager = new CnNongLiManager();
    /**
     * Holds the dialog opened by message 5 or 6, which the next result message closes.
     */
    private ProgressDialog progressDialog;

    /** fromIntroduce: opened from the guide, so a finished import opens the main screen. */
    public CalendarImportBirthdayView(Context context, boolean fromIntroduce) {
        super(context);
        this.context = context;
        this.fromIntroduce = fromIntroduce;
        setOrientation(VERTICAL);
        inflater = LayoutInflater.from(context);
        // Inflated into this view itself, so the layout's ids are found with this view's own
        // findViewById.
        inflater.inflate(R.layout.import_birthday_activity, this, true);
        listView = (ListView) findViewById(R.id.listView1);
        listContainer = (LinearLayout) findViewById(R.id.linearLayout2);
        emptyView = (TextView) findViewById(R.id.textView_contact_empty);
        selectAllToggle = (ToggleButton) findViewById(R.id.toggleButton1);
        selectAllToggle.setOnClickListener(this);
        // Starts with the view's own button; a host may call setImportButton later to swap in its
        // own.
        setImportButton(null);
        loadBirthdays();
    }

    /** Uses the host's button for the import; null keeps the view's own button. */
    public void setImportButton(Button button) {
        Button own = (Button) findViewById(R.id.button1);
        if (button == null) {
            button = own;
        } else {
            // Hidden, so only the host's button is offered for the import.
            own.setVisibility(View.GONE);
        }
        importButton = button;
        // onClick compares the clicked view against importButton, so only the current button
        // starts the import.
        importButton.setOnClickListener(this);
    }

    /**
     * Built with the looper of the thread that constructs the view. The worker threads reach the
     * UI and the dialog only through these messages.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    dismissProgress();
                    // Decided here, after the loader has finished filling birthdays.
                    noBirthday = birthdays.size() == 0;
                    selectAllToggle.setEnabled(!noBirthday);
                    // With nothing to import, the same button reads "back" instead of "import".
                    importButton.setText(noBirthday ? R.string.back : R.string.import_msg);
                    listView.setVisibility(noBirthday ? View.GONE : View.VISIBLE);
                    listContainer.setVisibility(noBirthday ? View.GONE : View.VISIBLE);
                    emptyView.setVisibility(noBirthday ? View.VISIBLE : View.GONE);
                    if (noBirthday) {
                        emptyView.setText(R.string.no_birthday);
                    } else {
                        // The adapter exists only once rows do, so the select-all toggle does
                        // nothing before that.
                        adapter = new BirthdayAdapter();
                        listView.setAdapter(adapter);
                    }
                    break;
                case 2:
                    dismissProgress();
                    Toast.makeText(context, R.string.import_error, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    dismissProgress();
                    CalendarSettings.getInstance(context).setLegacyFlag(true);
                    Toast.makeText(context, R.string.import_birthday_success, Toast.LENGTH_SHORT).show();
                    // The last argument matches the sub_catid given to every imported birthday.
                    RefreshManager.getInstance(context.getApplicationContext()).updateNotice(-1, 5, 2, 1003);
                    // Only an activity host is finished. From the guide, the main screen opens
                    // next; otherwise the caller receives RESULT_OK.
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        if (fromIntroduce) {
                            activity.startActivity(new Intent(context, ECalendar.class));
                        } else {
                            activity.setResult(Activity.RESULT_OK);
                        }
                        activity.finish();
                    }
                    break;
                // Sent when no row was selected.
                case 4:
                    dismissProgress();
                    Toast.makeText(context, R.string.import_empty, Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                case 6:
                    // Message 5 shows the reading text and message 6 the importing text. A touch
                    // outside the dialog does not close it.
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setMessage(context.getString(msg.what == 5 ? R.string.readingBirthday : R.string.loadingBirthday));
                    progressDialog.show();
                    break;
                default:
                    break;
            }
        }
    };

    private void dismissProgress() {
        // Null until message 5 or 6 has been handled.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    private void loadBirthdays() {
        new Thread() {
            @Override
            public void run() {
                // Messages are handled in the order they are sent, so this dialog is open before
                // message 1 or 2 closes it.
                handler.sendEmptyMessage(5);
                Cursor cursor = null;
                try {
                    // One row per birthday event, holding its date string, the contact's display
                    // name and its raw contact id.
                    cursor = context.getContentResolver().query(Data.CONTENT_URI,
                            new String[]{Event.START_DATE, Data.DISPLAY_NAME, Data.RAW_CONTACT_ID},
                            Data.MIMETYPE + "=? and " + Event.TYPE + "=?",
                            new String[]{Event.CONTENT_ITEM_TYPE, String.valueOf(Event.TYPE_BIRTHDAY)}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            BirthdayBean birthday = new BirthdayBean();
                            birthday.setBirthday(cursor.getString(0));
                            birthday.setName(cursor.getString(1));
                            // One extra query per birthday, to fetch the phone number.
                            birthday.setPhone(getPhoneByContactId(cursor.getInt(2)));
                            birthdays.add(birthday);
                        } while (cursor.moveToNext());
                    }
                    // Sent only after every row is in birthdays. Rows read before an exception
                    // stay in the list, and message 2 is sent instead.
                    handler.sendEmptyMessage(1);
                } catch (Exception e) {
                    CommonUtils.log("异常：" + e.getMessage());
                    handler.sendEmptyMessage(2);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }.start();
    }

    /**
     * Returns the first phone number of the raw contact, or an empty string when it has none or
     * the query returns null.
     */
    private String getPhoneByContactId(int rawContactId) {
        String phoneNumber = "";
        Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[]{Phone.NUMBER},
                Data.MIMETYPE + "=? and " + Data.RAW_CONTACT_ID + "=?",
                new String[]{Phone.CONTENT_ITEM_TYPE, String.valueOf(rawContactId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                phoneNumber = c.getString(0);
            }
            c.close();
        }
        return phoneNumber;
    }

    /**
     * "--MM-DD" (no year), "YYYY-MM-DD" or "YYYYMMDD" to a birthday event at 10:00; null when the
     * date does not parse. A year outside CommonUtils.minYear..maxYear counts as no year.
     */
    static EcalendarTableBirthday toBirthdayEvent(BirthdayBean birthday) {
        EcalendarTableBirthday event = new EcalendarTableBirthday();
        String raw = birthday.getBirthday();
        try {
            // For example, "--05-20" loses its "--" and splits into two parts, giving year 0,
            // month 5, day 20. "1990-05-20" splits into three parts.
            if (raw.contains("-")) {
                String[] values = raw.replaceAll("--", "").split("-");
                if (values.length == 2) {
                    event.syear = 0;
                    event.smonth = Integer.parseInt(values[0]);
                    event.sdate = Integer.parseInt(values[1]);
                } else {
                    event.syear = Integer.parseInt(values[0]);
                    event.smonth = Integer.parseInt(values[1]);
                    event.sdate = Integer.parseInt(values[2]);
                }
            } else if (raw.length() == 8) {
                event.syear = Integer.parseInt(raw.substring(0, 4));
                event.smonth = Integer.parseInt(raw.substring(4, 6));
                event.sdate = Integer.parseInt(raw.substring(6, 8));
            } else {
                return null;
            }
        } catch (Exception e) {
            // Non-numeric text or missing parts land here. For example, "5-" splits into one part,
            // and reading values[1] throws.
            return null;
        }
        if (event.syear < CommonUtils.minYear || event.syear > CommonUtils.maxYear) {
            // A year out of range is treated like the form without a year.
            event.syear = 0;
        }
        // Both field sets get the same parsed numbers; isNormal below tells which calendar they
        // belong to.
        event.nyear = event.syear;
        event.nmonth = event.smonth;
        event.ndate = event.sdate;
        event.shour = 10;
        event.sminute = 0;
        event.nhour = event.shour;
        event.nminute = event.sminute;
        event.name = birthday.getName();
        event.icon = "";
        event.phone = birthday.getPhone();
        event.title = birthday.getName();
        event.isRing = 2;
        event.cycle = 1;
        event.lineType = 2;
        event.sub_catid = 1003;
        // type 0 solar (isNormal 1), type 1 lunar (isNormal 0)
        event.isNormal = birthday.getBirthdayType() == 0 ? 1 : 0;
        Calendar cal = Calendar.getInstance();
        // Calendar months are 0-based, hence smonth - 1. This set call leaves the seconds and
        // milliseconds at the current time's values.
        cal.set(event.syear, event.smonth - 1, event.sdate, event.shour, event.sminute);
        event.time = cal.getTimeInMillis();
        // Built last, from the fields set above. A caller that changes a date afterwards must
        // build it again.
        event.data = event.beanToBirthdayString();
        return event;
    }

    private void importSelected() {
        new Thread() {
            @Override
            public void run() {
                handler.sendEmptyMessage(6);
                CalendarDbManager db = CalendarDbManager.getInstance(context);
                boolean imported = false;
                // These are the same objects the rows edit, so the select and type flags are read
                // as the user left them.
                for (BirthdayBean birthday : birthdays) {
                    if (!birthday.isSelect()) {
                        continue;
                    }
                    // Marks that a row was selected, before its date is parsed. A selected row
                    // whose date fails to parse is skipped but still leads to message 3.
                    imported = true;
                    EcalendarTableBirthday event = toBirthdayEvent(birthday);
                    if (event == null) {
                        continue;
                    }
                    // A lunar day is capped at its month's length (30 without a year).
                    if (birthday.getBirthdayType() == 1) {
                        // Years up to 1900 are treated as unknown. With no year the cap is 30, so
                        // a day of 31 becomes 30.
                        if (event.syear != 0 && event.syear <= 1900) {
                            event.syear = 0;
                        }
                        int days = event.syear != 0 ? nongLiManager.monthDays(event.syear, event.smonth) : 30;
                        if (event.sdate > days) {
                            event.sdate = days;
                        }
                        // Rebuilt because the year or day may have changed above.
                        event.data = event.beanToBirthdayString();
                    }
                    // A match on title and date decides between update and insert; only the id of
                    // the first match (column 0) is used.
                    Cursor cursor = db.queryEventsByTitleDate(event);
                    int id = -1;
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            id = cursor.getInt(0);
                        }
                        cursor.close();
                    }
                    event.isSyn = 0;
                    if (id == -1) {
                        event.flag = 5;
                        db.insertEvent(event);
                    } else {
                        event.flag = 6;
                        event.id = id;
                        db.updateEventDates(event);
                    }
                }
                // Message 3 is sent when at least one row was selected, and message 4 when none
                // was.
                handler.sendEmptyMessage(imported ? 3 : 4);
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        if (v == importButton) {
            // With no birthdays, the button reads "back" and only closes an activity host.
            if (noBirthday) {
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            } else {
                importSelected();
            }
        } else if (v == selectAllToggle && adapter != null) {
            // the toggle reads "select all" while unchecked
            for (BirthdayBean item : birthdays) {
                // Every row gets the same flag: the opposite of the toggle's checked state at the
                // time of the click.
                item.setSelect(!selectAllToggle.isChecked());
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads birthdays directly. Each row's date and images are worked out again every time it is
     * drawn.
     */
    private final class BirthdayAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return birthdays.size();
        }

        @Override
        public Object getItem(int position) {
            return birthdays.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row view is reused, and every field and listener below is set again
                // for the current item.
                convertView = inflater.inflate(R.layout.import_birthday_activity_item, parent, false);
            }
            TextView nameText = (TextView) convertView.findViewById(R.id.textView1);
            TextView dateText = (TextView) convertView.findViewById(R.id.textView_date);
            TextView typeText = (TextView) convertView.findViewById(R.id.textView3);
            ImageView checkBox = (ImageView) convertView.findViewById(R.id.checkBox1);
            final BirthdayBean item = birthdays.get(position);
            nameText.setText(item.getName());
            // The date is parsed again here. A date that fails to parse is shown as its raw
            // string.
            EcalendarTableBirthday date = toBirthdayEvent(item);
            if (date == null) {
                dateText.setText(item.getBirthday());
            } else if (item.getBirthdayType() == 1) {
                dateText.setText(CommonUtils.formatLunarDate(date.syear, date.smonth, date.sdate, context));
            } else if (date.syear <= 1900) {
                dateText.setText(CommonUtils.formatTwoDigits(date.smonth) + "-" + CommonUtils.formatTwoDigits(date.sdate));
            } else {
                dateText.setText(item.getBirthday());
            }
            // Type 0 shows the solar image and type 1 the lunar one.
            typeText.setBackgroundResource(item.getBirthdayType() == 0 ? R.drawable.btn_gl_on : R.drawable.btn_nl_off);
            checkBox.setBackgroundResource(item.isSelect() ? R.drawable.check_box_sel : R.drawable.check_box_bg);
            // The listener captures this row's item, so a reused view acts on the item it now
            // shows.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.setSelect(!item.isSelect());
                    notifyDataSetChanged();
                }
            });
            typeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips between solar (0) and lunar (1). The import reads this flag to set
                    // isNormal and to cap lunar days.
                    item.setBirthdayType(item.getBirthdayType() == 0 ? 1 : 0);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }
}
