/*
 * Shows a popup with a note's date, weekday, lunar date, city, weather and time, and lets the user
 * change the date and time through wheel dialogs. The six-argument constructor stores the note and
 * settings, then calls showPopup to inflate and bind the views before refresh fills them, so
 * refresh needs showPopup to have run first. Confirming a new date starts a background weather
 * fetch that writes into the same note and then messages weatherHandler, which updates the weather
 * text. The chosen date is also reported to an optional OnDateSetListener.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableNoteBook;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.wheel.DateTimeWheelDialog;
import cn.ralvitor.ecalendar.weather.WeatherLoader;
import cn.weather.cool.R;

import java.util.Calendar;

public class NoteBookEditor implements View.OnClickListener {
    /**
     * Note being shown and edited: the dialog OK buttons write date and time fields into it
     * directly, and the weather thread writes its weather fields.
     */
    private EcalendarTableNoteBook noteBook = null;
    private String city = "";
    /**
     * Applied to the date row only inside refresh, so a change through setEditable shows only
     * after the next refresh.
     */
    private boolean editable = true;

    private Activity activity;
    private CalendarSettings settings;

    private LayoutInflater inflater = null;
    private PopupWindow popupWindow = null;
    /**
     * Loaded in showPopup from R.array.zhouX and indexed by Calendar day-of-week minus one.
     */
    private String[] weekNames;
    private DateTimeWheelDialog wheelDialog;
    private TextView yearMonthText, dayText, lunarText, runText, weekText, cityText, weatherText, timeText;
    private RelativeLayout timeLayout;
    private LinearLayout groupLayout;
    private ImageView arrowView;
    private LinearLayout hourMinLayout;
    private OnDateSetListener listener;

    public NoteBookEditor() {

    }

    /**
     * w and h are the popup's width and height as passed to PopupWindow.
     */
    public NoteBookEditor(View anchor, Activity act, EcalendarTableNoteBook note, boolean editable, int w, int h) {
        this.activity = act;
        this.noteBook = note;
        this.editable = editable;
        settings = CalendarSettings.getInstance(act);
        showPopup(anchor, w, h);
        refresh(noteBook);
    }

    public EcalendarTableNoteBook getNoteBook() {
        return noteBook;
    }

    /**
     * Re-shows the existing popup below the anchor; does nothing when no popup was built, as with
     * the no-argument constructor.
     */
    public void show(View anchor) {
        if (popupWindow != null) {
            popupWindow.setFocusable(true);
            popupWindow.showAsDropDown(anchor);
        }
    }


    /**
     * Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so Calendar.TUESDAY, which is 3,
     * gives weekNames[2]; any value outside 1..7 gives an empty string.
     */
    private String getWeekName(int dayOfWeek) {
        String name = "";
        if (dayOfWeek == 1) {
            name = weekNames[0];
        } else if (dayOfWeek == 2) {
            name = weekNames[1];
        } else if (dayOfWeek == 3) {
            name = weekNames[2];
        } else if (dayOfWeek == 4) {
            name = weekNames[3];
        } else if (dayOfWeek == 5) {
            name = weekNames[4];
        } else if (dayOfWeek == 6) {
            name = weekNames[5];
        } else if (dayOfWeek == 7) {
            name = weekNames[6];
        }
        return name;
    }

    /**
     * Built without a Looper argument, so it runs on the thread that created the editor; the
     * weather thread sends what 1 here, so the TextView is changed only on this thread. Other
     * message codes are ignored.
     */
    private Handler weatherHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            switch (what) {
                case 1:
                    if (!noteBook.weather.equals("")) {
                        weatherText.setVisibility(View.VISIBLE);
                        weatherText.setText(noteBook.weather);
                    } else {
                        weatherText.setVisibility(View.GONE);
                    }
                    break;
            }
        }

    };

    /**
     * Replaces the note without redrawing; call refresh to update the views.
     */
    public void setNoteBook(EcalendarTableNoteBook note) {
        this.noteBook = note;
    }

    public void setListener(OnDateSetListener listener) {
        this.listener = listener;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * The month check compares the 1-based note month with Calendar.MONTH plus one, so in March
     * (Calendar.MONTH 2) only notes in month 3 get weather; the year is not compared here.
     */
    private void loadWeather(final int year, final int month, final int date) {
        city = settings.getCityName();
        noteBook.city = city;
        // Temperatures and weather are cleared first, so any path that finds no forecast leaves
        // them empty.
        new Thread() {
            public void run() {
                noteBook.temph = "";
                noteBook.templ = "";
                noteBook.weather = "";
                // The hour picks day or night weather: before 18 the daytype is used, from 18 on
                // the nighttype, so at 20:00 nighttype is shown.
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                int currentMonth = Calendar.getInstance().get(Calendar.MONTH);

                try {
                    WeathersBean weathers = WeatherLoader.getWeather(activity.getApplicationContext(), city, settings.getCityKey1());
                    if (weathers.weatherList.size() > 0 && month == currentMonth + 1) {
                        int position = weathers.getFixeddayPosition(year, month, date);
                        // A position of -1 means the forecast has no entry for that date; the size
                        // check also keeps the list index in range.
                        if (position != -1 && position < weathers.weatherList.size()) {
                            WeatherBean bean = weathers.weatherList.get(position);
                            // An empty value from the forecast leaves the field at its cleared
                            // empty string.
                            if (!bean.low.equals(""))
                                noteBook.templ = bean.low;
                            if (!bean.high.equals(""))
                                noteBook.temph = bean.high;
                            if (hour < 6) {
                                if (!bean.daytype.equals(""))
                                    noteBook.weather = bean.daytype;
                            } else if (hour < 18) {
                                if (!bean.daytype.equals(""))
                                    noteBook.weather = bean.daytype;
                            } else {
                                if (!bean.nighttype.equals(""))
                                    noteBook.weather = bean.nighttype;
                            }
                        } else {
                            noteBook.weather = "";
                        }
                    } else {
                        noteBook.weather = "";
                    }
                    // Sent on both the success and the exception path, so the view always ends up
                    // showing the new or the cleared weather.
                    weatherHandler.sendEmptyMessage(1);

                } catch (Exception e) {
                    noteBook.weather = "";
                    weatherHandler.sendEmptyMessage(1);
                }

            }
        }.start();
    }

    /**
     * Inflates the note dialog into a PopupWindow and shows it below the anchor.
     */
    private void showPopup(View anchor, int w, int h) {
        inflater = LayoutInflater.from(activity);
        View container = inflater.inflate(R.layout.addnote_dialog, null);

        container.setBackgroundResource(R.drawable.action_bg);

        popupWindow = new PopupWindow(container, w, h);
        // A background drawable is set so the outside-touch setting can dismiss the popup;
        // PopupWindow needs a background for that.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);

        // Read here, so getWeekName and refresh work only after showPopup.
        weekNames = activity.getResources().getStringArray(R.array.zhouX);

        dayText = (TextView) container.findViewById(R.id.textView6);
        lunarText = (TextView) container.findViewById(R.id.textView_date);
        cityText = (TextView) container.findViewById(R.id.textView3);
        weatherText = (TextView) container.findViewById(R.id.textView4);
        timeText = (TextView) container.findViewById(R.id.group_time);
        runText = (TextView) container.findViewById(R.id.textView_run);
        arrowView = (ImageView) container.findViewById(R.id.time_arrow);

        yearMonthText = (TextView) container.findViewById(R.id.textView1);
        weekText = (TextView) container.findViewById(R.id.textView7);
        timeLayout = (RelativeLayout) container.findViewById(R.id.layout_time);
        hourMinLayout = (LinearLayout) container.findViewById(R.id.linearLayout_hourMin);

        timeLayout.setOnClickListener(this);
        hourMinLayout.setOnClickListener(this);

        popupWindow.setFocusable(true);
        popupWindow.showAsDropDown(anchor);

    }

    @Override
    public void onClick(View v) {
        // Clicks on the date row are ignored while a wheel dialog is still open.
        if (v == timeLayout) {
            if (wheelDialog != null && wheelDialog.isShowing()) {
                return;
            }
            wheelDialog = new DateTimeWheelDialog(activity, true, noteBook.syear, noteBook.smonth, noteBook.sdate);
            wheelDialog.init();
            wheelDialog.setTitle(activity.getResources().getString(R.string.select_date_title));
            wheelDialog.setPositiveButton(
                    activity.getResources().getString(R.string.btn_ok),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // On OK, the date goes into the note, the weather reload starts and
                            // refresh runs at once; refresh can show the earlier weather until the
                            // handler message arrives.
                            noteBook.syear = wheelDialog.year;
                            noteBook.smonth = wheelDialog.month;
                            noteBook.sdate = wheelDialog.day;
                            wheelDialog.cancel();
                            loadWeather(noteBook.syear,
                                    noteBook.smonth,
                                    noteBook.sdate);
                            refresh(noteBook);
                            // The listener gets the month as stored in the note, 1-based.
                            if (listener != null) {
                                listener.onDateSet(noteBook.syear, noteBook.smonth, noteBook.sdate);
                            }
                        }
                    });
            wheelDialog.setNegativeButton(activity.getResources().getString(R.string.btn_cancel), null);
            wheelDialog.show();

        } else if (v == hourMinLayout) {
            // The time dialog changes only hour and minute; there is no weather reload and no
            // listener call.
            wheelDialog = new DateTimeWheelDialog(activity, noteBook.shour, noteBook.sminute);
            wheelDialog.init();
            wheelDialog.setTitle(activity.getResources().getString(R.string.select_time_title));
            wheelDialog.setPositiveButton(activity.getResources().getString(R.string.btn_ok), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    noteBook.shour = wheelDialog.hour;
                    noteBook.sminute = wheelDialog.minute;
                    wheelDialog.cancel();
                    refresh(noteBook);
                }

            });
            wheelDialog.setNegativeButton(activity.getResources().getString(R.string.btn_cancel), null);
            wheelDialog.show();
        } else if (v == groupLayout) {
            Intent intent = new Intent(activity, NoteBookGroupActivity.class);
            // Request code 7 identifies this launch when the activity receives the result.
            activity.startActivityForResult(intent, 7);
        }

    }

    /**
     * Dismisses only a popup that is showing, so repeated calls are harmless.
     */
    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Replaces the current note and redraws every field from it; the views must already be bound
     * by showPopup.
     */
    public void refresh(EcalendarTableNoteBook note) {
        noteBook = note;
        if (editable) {
            timeLayout.setEnabled(true);
        } else {
            timeLayout.setEnabled(false);
        }
        cityText.setText(noteBook.city);
        dayText.setText(noteBook.sdate + "");
        // Year and month are shown unpadded with a trailing dash, and the day is shown separately
        // in dayText.
        yearMonthText.setText(noteBook.syear + "-" + noteBook.smonth + "-");

        Calendar calendar = Calendar.getInstance();
        // Calendar months are 0-based, so note month 5 (May) is set as 4 before the weekday is
        // read.
        calendar.set(noteBook.syear, noteBook.smonth - 1, noteBook.sdate, noteBook.shour, noteBook.sminute);
        weekText.setText(getWeekName(calendar.get(Calendar.DAY_OF_WEEK)));
        timeText.setText(CommonUtils.formatTime(noteBook.shour, noteBook.sminute));


        long[] lunar = new CnNongLiManager().calGongliToNongli(noteBook.syear, noteBook.smonth, noteBook.sdate);
        long month = lunar[1];
        long day = lunar[2];

        // lunar[1] and lunar[2] are 1-based lunar month and day, so 1 is subtracted to index the
        // name arrays.
        lunarText.setText(CnNongLiManager.lunarMonth[(int) month - 1]
                + CnNongLiManager.lunarDate[(int) day - 1]);

        // lunar[6] equal to 1 shows the R.string.run text; any other value clears it.
        runText.setText(lunar[6] == 1 ? activity.getResources().getString(R.string.run) : "");
        // Same visibility rule as the weather handler: empty weather hides the text.
        if (!noteBook.weather.equals("")) {
            weatherText.setVisibility(View.VISIBLE);
            weatherText.setText(noteBook.weather);
        } else {
            weatherText.setVisibility(View.GONE);
        }
    }

    // Always reports false, whether or not the popup is showing.
    public boolean isShowing() {
        if (popupWindow != null && popupWindow.isShowing()) {
        }
        return false;
    }

    /**
     * monthOfYear is 1-based, matching the note fields.
     */
    public interface OnDateSetListener {
        void onDateSet(int year, int monthOfYear, int dayOfMonth);
    }

}
