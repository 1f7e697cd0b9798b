/*
 * Reads birthday events from the device contacts on a worker thread, lists them so the user can
 * pick entries and mark each as solar or lunar, and writes the chosen ones into the calendar
 * database. Worker threads never touch views; they post numbered messages to the handler, which
 * shows or cancels the progress dialog and switches between the list and the empty message.
 * loadBirthdays fills the shared birthdays list before message 1 builds the adapter, and the
 * import thread walks that same list, converting each selected entry and then inserting it or
 * updating the event that already matches its title and date.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.view.KeyEvent;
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
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Calendar;

public class ImportBirthdayActivity_old extends EFragmentActivity implements View.OnClickListener {

    private Context context;
    private LayoutInflater inflater;
    private BirthdayAdapter adapter;

    private ListView listView;

    private Button importButton;
    private ToggleButton selectAllToggle;
    private LinearLayout listContainer;
    /**
     * Set by message 1 when the contact query returned no rows; while it is true the import button
     * only carries the back label and clicking it does nothing.
     */
    private boolean noBirthday = false;
    private TextView emptyView;
    /**
     * Set by the import thread as soon as any selected entry is reached, even one whose conversion
     * fails, and chooses between the success message 3 and the empty message 4.
     */
    private boolean imported = false;
    /**
     * Filled by the loading thread, then read by the adapter and the import thread; each bean
     * carries its own selection flag and solar or lunar type, which the row buttons change.
     */
    private ArrayList<BirthdayBean> birthdays = new ArrayList<>();
    private CnNongLiManager nongLiManager;
    private ProgressDialog progressDialog;
    /**
     * Comes from the "isIntroduce" intent extra; when true, leaving the screen opens ECalendar
     * instead of returning a result.
     */
    private boolean fromIntroduce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_birthday_activity);
        fromIntroduce = getIntent().getBooleanExtra("isIntroduce", false);
        initViews();
        loadBirthdays();
    }

    private void initViews() {
        context = this;
        inflater = LayoutInflater.from(context);
        nongLiManager = new CnNongLiManager();
        listView = (ListView) findViewById(R.id.listView1);
        importButton = (Button) findViewById(R.id.button1);
        listContainer = (LinearLayout) findViewById(R.id.linearLayout2);
        emptyView = (TextView) findViewById(R.id.textView_contact_empty);
        selectAllToggle = (ToggleButton) findViewById(R.id.toggleButton1);
        importButton.setOnClickListener(this);
        selectAllToggle.setOnClickListener(this);
    }

    /**
     * Created as a field while the activity is built on the main thread, so every case runs there
     * and may touch views. Cases 1 to 4 cancel progressDialog, which depends on message 5 or 6
     * having been sent first; both worker threads do so, and one handler delivers its messages in
     * order.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    progressDialog.cancel();
                    // Empty result: selection is turned off, the import button is relabelled as
                    // back, and only the empty text stays visible.
                    if (birthdays.size() == 0) {
                        noBirthday = true;
                        selectAllToggle.setEnabled(false);
                        importButton.setText(R.string.back);
                        emptyView.setText(R.string.no_birthday);

                        listView.setVisibility(View.GONE);
                        listContainer.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        noBirthday = false;
                        selectAllToggle.setEnabled(true);
                        importButton.setText(R.string.import_msg);

                        listView.setVisibility(View.VISIBLE);
                        listContainer.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                        // The adapter is only built here, after the loading thread has finished
                        // adding to birthdays, so it never sees a list that is still growing.
                        adapter = new BirthdayAdapter();
                        listView.setAdapter(adapter);
                    }
                    break;
                case 2:
                    progressDialog.cancel();
                    Toast.makeText(context, R.string.import_error, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    progressDialog.cancel();
                    // Records the import in CalendarSettings, then asks RefreshManager to refresh
                    // using 1003, the same category id that convertToTableBirthday gives every
                    // imported entry.
                    CalendarSettings.getInstance(context).setLegacyFlag(true);
                    Toast.makeText(context, R.string.import_birthday_success, Toast.LENGTH_SHORT).show();
                    RefreshManager.getInstance(context.getApplicationContext()).updateNotice(-1, 5, 2, 1003);

                    break;
                case 4:
                    progressDialog.cancel();
                    Toast.makeText(context, R.string.import_empty, Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    progressDialog = new ProgressDialog(ImportBirthdayActivity_old.this);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setMessage(getResources().getString(R.string.readingBirthday));
                    progressDialog.show();
                    break;
                case 6:
                    progressDialog = new ProgressDialog(ImportBirthdayActivity_old.this);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setMessage(getResources().getString(R.string.loadingBirthday));
                    progressDialog.show();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Runs the contact query off the main thread. It selects Data rows of the event kind whose
     * type is birthday, projecting start date, display name, photo id and raw contact id; the
     * photo id column is never read. Each row costs one more query to fetch a phone number. Any
     * exception is logged and reported as message 2.
     */
    private void loadBirthdays() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Sent before the query so the reading dialog exists before any message that
                    // cancels it.
                    handler.sendEmptyMessage(5);
                    Cursor cursor = getContentResolver()
                            .query(Data.CONTENT_URI, new String[]{Event.START_DATE, Data.DISPLAY_NAME, Photo.PHOTO_ID, Data.RAW_CONTACT_ID},
                                    Event.MIMETYPE + "='" + Event.CONTENT_ITEM_TYPE + "' and " + Event.TYPE + "='" + Event.TYPE_BIRTHDAY + "'", null, null);
                    // Below API level 5 the rows are not read at all and message 2 reports an
                    // error instead of a list.
                    if (Build.VERSION.SDK_INT >= 5) {
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                BirthdayBean birthday = new BirthdayBean();
                                birthday.setBirthday(cursor.getString(0));
                                birthday.setName(cursor.getString(1));
                                final int id = cursor.getInt(3);
                                String phone = getPhoneByContactId(id);
                                birthday.setPhone(phone);
                                birthdays.add(birthday);
                            } while (cursor.moveToNext());
                        }
                        // Sent even when no row matched; the handler then shows the empty state.
                        handler.sendEmptyMessage(1);
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    CommonUtils.log("异常：" + e.getMessage());
                    handler.sendEmptyMessage(2);
                }
            }
        }.start();
    }

    /**
     * Turns a contact bean into a calendar row. Dashed dates are parsed after stripping "--":
     * "--05-14" becomes "05-14", giving year 0, month 5, day 14, while "1990-05-14" gives three
     * fields. An eight-digit string such as "19900514" is cut at fixed positions. Years outside
     * CommonUtils.minYear to maxYear become 0. Any parse failure, for example "ab-cd", makes the
     * method return null, and the import loop skips that entry.
     */
    private EcalendarTableBirthday convertToTableBirthday(BirthdayBean birthday) {
        EcalendarTableBirthday birthdayDb = new EcalendarTableBirthday();
        String bday = birthday.getBirthday();
        bday = bday.replaceAll("--", "");
        String[] values = bday.split("-");
        try {
            // Tests the original string rather than the stripped one, so "--05-14" still takes the
            // dashed branch.
            if (birthday.getBirthday().contains("-")) {
                if (values.length == 2) {
                    birthdayDb.syear = 0;
                    birthdayDb.smonth = Integer.parseInt(values[0]);
                    birthdayDb.sdate = Integer.parseInt(values[1]);
                } else {
                    birthdayDb.syear = Integer.parseInt(values[0]);
                    if (birthdayDb.syear < CommonUtils.minYear || birthdayDb.syear > CommonUtils.maxYear) {
                        birthdayDb.syear = 0;
                    }
                    birthdayDb.smonth = Integer.parseInt(values[1]);
                    birthdayDb.sdate = Integer.parseInt(values[2]);
                }
                // The n-prefixed date copies the s-prefixed one; lunar adjustment happens later in
                // the import loop, not here.
                birthdayDb.nyear = birthdayDb.syear;
                birthdayDb.nmonth = birthdayDb.smonth;
                birthdayDb.ndate = birthdayDb.sdate;
            } else if (birthday.getBirthday().length() == 8) {
                birthdayDb.syear = Integer.parseInt(birthday.getBirthday().substring(0, 4));
                if (birthdayDb.syear < CommonUtils.minYear || birthdayDb.syear > CommonUtils.maxYear) {
                    birthdayDb.syear = 0;
                }
                birthdayDb.smonth = Integer.parseInt(birthday.getBirthday().substring(4, 6));
                birthdayDb.sdate = Integer.parseInt(birthday.getBirthday().substring(6, 8));
                birthdayDb.nyear = birthdayDb.syear;
                birthdayDb.nmonth = birthdayDb.smonth;
                birthdayDb.ndate = birthdayDb.sdate;
            }
            // Every imported birthday gets a fixed time of 10:00.
            birthdayDb.shour = 10;
            birthdayDb.sminute = 0;
            birthdayDb.nhour = birthdayDb.shour;
            birthdayDb.nminute = birthdayDb.sminute;
            birthdayDb.name = birthday.getName();
            birthdayDb.icon = "";
            birthdayDb.phone = birthday.getPhone();
            // Built from the fields set so far; the import loop builds it again after it may have
            // changed the year or day.
            birthdayDb.data = birthdayDb.beanToBirthdayString();
            birthdayDb.title = birthday.getName();
            birthdayDb.isRing = 2;
            birthdayDb.cycle = 1;
            birthdayDb.lineType = 2;
            birthdayDb.catId = 1003;
            Calendar cal = Calendar.getInstance();
            // Calendar months are zero-based, hence smonth - 1; syear is used as it stands even
            // when it was set to 0.
            cal.set(birthdayDb.syear, birthdayDb.smonth - 1, birthdayDb.sdate, birthdayDb.shour, birthdayDb.sminute);
            birthdayDb.time = cal.getTimeInMillis();
            // Solar type 0 maps to isNormal 1 and lunar type 1 to isNormal 0.
            if (birthday.getBirthdayType() == 0) {
                birthdayDb.isNormal = 1;
            } else if (birthday.getBirthdayType() == 1) {
                birthdayDb.isNormal = 0;
            }
        } catch (Exception e) {
            birthdayDb = null;
        }
        return birthdayDb;
    }

    /**
     * Holds a row's child views and is stored in the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    final class ViewHolder {
        TextView nameText;
        TextView dateText;
        TextView typeText;
        ImageView checkBox;
    }

    final class BirthdayAdapter extends BaseAdapter {

        /**
         * A single holder shared by every getView call; it is reassigned at the start of each call
         * and only used within it.
         */
        private ViewHolder holder;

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

        /**
         * Binds one birthday to a row: name, a date text that depends on the solar or lunar type,
         * the type badge and the check box image, plus click listeners for selecting and switching
         * type.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.import_birthday_activity_item, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.textView1);
                holder.dateText = (TextView) convertView.findViewById(R.id.textView_date);
                holder.typeText = (TextView) convertView.findViewById(R.id.textView3);
                holder.checkBox = (ImageView) convertView.findViewById(R.id.checkBox1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final BirthdayBean item = birthdays.get(position);
            holder.nameText.setText(item.getName());
            String bday = item.getBirthday();
            bday = bday.replaceAll("--", "");
            String[] values = bday.split("-");
            int year = 0;
            int month = 0;
            int day = 0;
            // Traces: "1990-05-14" parses all three fields; "05-14" throws on values[2] and falls
            // to the catch; "19900514" parses values[0] as one large number, then throws on
            // values[1].
            try {
                // the year is only taken when a full year-month-day date parses
                int parsedYear = Integer.parseInt(values[0]);
                month = Integer.parseInt(values[1]);
                day = Integer.parseInt(values[2]);
                year = parsedYear;
            } catch (Exception e1) {
                // A single eight-digit value is sliced into year, month and day; anything else is
                // read as month and day with year left at 0.
                if (values.length == 1 && values[0].length() == 8) {
                    year = Integer.parseInt(values[0].substring(0, 4));
                    month = Integer.parseInt(values[0].substring(4, 6));
                    day = Integer.parseInt(values[0].substring(6, 8));
                } else {
                    month = Integer.parseInt(values[0]);
                    day = Integer.parseInt(values[1]);
                }
            }
            // Lunar entries are formatted by CommonUtils.formatLunarDate from the parsed numbers,
            // which may include year 0.
            if (item.getBirthdayType() == 1) {
                String text = CommonUtils.formatLunarDate(year, month, day, getApplicationContext());

                holder.dateText.setText(text);
            } else if (item.getBirthdayType() == 0) {
                // Also covers year 0, so a date without a year is shown as two-digit month and
                // day, e.g. "05-14".
                if (year <= 1900) {
                    holder.dateText.setText(CommonUtils.formatTwoDigits(month) + "-" + CommonUtils.formatTwoDigits(day));
                } else {
                    holder.dateText.setText(item.getBirthday());
                }

            }

            if (item.getBirthdayType() == 0) {
                holder.typeText.setBackgroundResource(R.drawable.btn_gl_on);
            } else {
                holder.typeText.setBackgroundResource(R.drawable.btn_nl_off);
            }

            if (item.isSelect()) {
                holder.checkBox.setBackgroundResource(R.drawable.check_box_sel);
            } else {
                holder.checkBox.setBackgroundResource(R.drawable.check_box_bg);
            }
            // New listeners are set on every bind and capture this position's bean, so a recycled
            // row never acts on the entry it showed before.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Flips the bean's selection and redraws the whole list so the check box image
                    // follows.
                    item.setSelect(item.isSelect() ? false : true);

                    adapter.notifyDataSetChanged();
                }
            });

            holder.typeText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Switches the entry between solar 0 and lunar 1; this type later decides
                    // isNormal and the lunar day adjustment during import.
                    item.setBirthdayType(item.getBirthdayType() == 0 ? 1 : 0);
                    adapter.notifyDataSetChanged();
                }
            });

            return convertView;
        }

    }

    /**
     * The import button starts a worker thread unless the list is empty. The select-all toggle
     * sets every entry's selection at once and redraws the list.
     */
    @Override
    public void onClick(View v) {
        if (v == importButton) {
            if (!noBirthday) {
                new Thread() {
                    @Override
                    public void run() {
                        // Shows the loading dialog before any database work so the later messages
                        // 3 or 4 can cancel it.
                        handler.sendEmptyMessage(6);
                        CalendarDbManager calManager = CalendarDbManager.getInstance(context);

                        for (BirthdayBean birthday : birthdays) {
                            if (birthday != null && birthday.isSelect()) {
                                imported = true;
                                EcalendarTableBirthday birthdayDb = convertToTableBirthday(birthday);
                                if (birthdayDb == null) {
                                    continue;
                                }
                                // Lunar entries get their day limited: a year of 1900 or earlier
                                // becomes 0, a real year limits the day to nongLiManager.monthDays
                                // for that year and month, and with no year the day is limited to
                                // 30, e.g. day 31 becomes 30.
                                if (birthday.getBirthdayType() == 1) {
                                    if (birthdayDb.syear != 0) {
                                        if (birthdayDb.syear <= 1900) {
                                            birthdayDb.syear = 0;
                                        } else {
                                            int days = nongLiManager.monthDays(birthdayDb.syear, birthdayDb.smonth);
                                            if (birthdayDb.sdate > days) {
                                                birthdayDb.sdate = days;
                                            }
                                        }
                                    } else {
                                        if (birthdayDb.sdate > 30) {
                                            birthdayDb.sdate = 30;
                                        }
                                    }
                                }
                                // Looks for an existing event with the same title and date; when
                                // rows come back, the first row's first column gives the id to
                                // update.
                                Cursor cursor = calManager.queryEventsByTitleDate(birthdayDb);
                                int count = 0;
                                int id = -1;
                                if (cursor != null) {
                                    count = cursor.getCount();
                                }
                                if (cursor != null && cursor.moveToFirst()) {
                                    id = cursor.getInt(0);
                                }
                                if (cursor != null) {
                                    cursor.close();
                                }
                                if (count <= 0) {
                                    // New rows are inserted with flag 5, existing matches are
                                    // updated with flag 6, and both are marked isSyn 0.
                                    birthdayDb.flag = 5;
                                    birthdayDb.isSyn = 0;
                                    // Rebuilt because the lunar adjustment above may have changed
                                    // syear or sdate since conversion.
                                    birthdayDb.data = birthdayDb.beanToBirthdayString();
                                    calManager.insertEvent(birthdayDb);
                                } else {
                                    birthdayDb.flag = 6;
                                    birthdayDb.isSyn = 0;
                                    birthdayDb.id = id;
                                    calManager.updateEventDates(birthdayDb);
                                }
                            }
                        }

                        if (imported) {
                            handler.sendEmptyMessage(3);
                            // After a successful import, the introduction flow opens ECalendar;
                            // otherwise RESULT_OK goes back to the caller before the screen
                            // closes.
                            if (fromIntroduce) {
                                startActivity(new Intent(context, ECalendar.class));
                            } else {
                                setResult(RESULT_OK);
                            }
                            finish();
                        } else {
                            handler.sendEmptyMessage(4);
                        }
                    }
                }.start();
            }
        } else if (v == selectAllToggle) {
            // The toggle's checked state after the click decides the outcome: when checked every
            // entry is deselected, otherwise every entry is selected.
            if (selectAllToggle.isChecked()) {
                for (BirthdayBean item : birthdays) {
                    item.setSelect(false);
                }
            } else {
                for (BirthdayBean item : birthdays) {
                    item.setSelect(true);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Consumes every key by returning true; back closes the screen and, in the introduction flow,
     * opens ECalendar first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fromIntroduce) {
                startActivity(new Intent(context, ECalendar.class));
            }
            finish();
        }

        return true;
    }

    /**
     * Looks up Data rows of the phone kind for the given raw contact id and returns the first
     * number found, or an empty string when there is none or the query returns no cursor.
     */
    private String getPhoneByContactId(final int contactsId) {
        String phoneNumber = "";
        Cursor c = getContentResolver()
                .query(Data.CONTENT_URI, new String[]{Phone.NUMBER},
                        Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE
                                + "' and " + Data.RAW_CONTACT_ID + "='"
                                + contactsId + "'", null, null);
        if (c != null && c.moveToFirst()) {
            phoneNumber = c.getString(0);
        }
        if (c != null) {
            c.close();
        }
        return phoneNumber;
    }
}
