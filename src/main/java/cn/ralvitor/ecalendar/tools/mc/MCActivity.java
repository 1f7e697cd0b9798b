/*
 * Lets the user pick a cycle length, a period length and the last start date for the mc tool, and
 * saves them as one JSON string in CalendarSettings. It then opens MCResult or, when started with
 * fromResult, returns RESULT_OK to the caller. onCreate looks up the views, fills them from the
 * saved JSON or the defaults, and then attaches the click handlers. Until the search button writes
 * them back, cycle and period are held as indexes into the arrays mc_a and mc_b, and the date as a
 * year/month/day triple with a 1-based month.
 */
package cn.ralvitor.ecalendar.tools.mc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.wheel.DateTimeWheelDialog;
import cn.weather.cool.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MCActivity extends EFragmentActivity {
    private LinearLayout cycleLayout;
    private LinearLayout periodLayout;

    private TextView cycleText;
    private TextView periodText;

    private Button backButton;
    private Button searchButton;
    private Button resetButton;

    private LinearLayout lastDateLayout;
    private TextView dateText;

    private NumberChooseDialog optionDialog;
    private LinearLayout rootLayout;
    /**
     * Labels from R.array.mc_a and mc_b. cycleIndex and periodIndex index into these and must stay
     * within their bounds, or setText in loadSavedData throws.
     */
    private String[] cycleOptions;
    private String[] periodOptions;
    private Activity activity;
    private CalendarSettings settings;
    private int cycleIndex;
    private int periodIndex;
    /**
     * month is 1-based, as shown to the user. It becomes Calendar's 0-based month through month -
     * 1 wherever a Calendar is built.
     */
    private int year, month, date;
    /**
     * True when the activity was started with the fromResult extra. The search button then reports
     * RESULT_OK and finishes instead of starting MCResult.
     */
    private boolean fromResult = false;
    private DateTimeWheelDialog dateTimeWheelDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_mc);
        fromResult = getIntent().getBooleanExtra("fromResult", false);
        activity = this;
        settings = CalendarSettings.getInstance(this);
        // This looks up all the views; it must run before loadSavedData, which writes into
        // dateText, cycleText and periodText.
        initViews();
        loadSavedData();
        bindListeners();
    }

    /**
     * Restores the screen from settings; the defaults are cycle index 4, period index 2 and today.
     * If the JSON parses but lacks a key, optInt and optLong give 0, so that index becomes 0 and
     * the date becomes millisecond 0. Reset calls this too, so it also drops choices not yet
     * saved.
     */
    private void loadSavedData() {
        cycleIndex = 4;
        periodIndex = 2;
        Calendar cal = Calendar.getInstance();
        // The settings entry read through getMcData holds this screen's JSON of cycle, period and
        // lastDate in milliseconds.
        String json = settings.getMcData();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject mcJson = new JSONObject(json);
                cycleIndex = mcJson.optInt("cycle");
                periodIndex = mcJson.optInt("period");
                cal.setTimeInMillis(mcJson.optLong("lastDate"));
            } catch (JSONException e) {
                // Only the JSONObject constructor can throw here, so malformed JSON leaves all
                // three defaults in place.
                e.printStackTrace();
            }
        }

        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH) + 1;
        date = cal.get(Calendar.DATE);
        // Shown as year-MM-DD; for example, month 3 and day 7 give "-03-07" after the year.
        dateText.setText(year + "-" + CommonUtils.formatTwoDigits(month) + "-" + CommonUtils.formatTwoDigits(date));
        cycleOptions = getResources().getStringArray(R.array.mc_a);
        periodOptions = getResources().getStringArray(R.array.mc_b);
        cycleText.setText(cycleOptions[cycleIndex]);
        periodText.setText(periodOptions[periodIndex]);
    }

    private void initViews() {

        rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        applyTheme(rootLayout);

        cycleLayout = (LinearLayout) findViewById(R.id.ll_layout1);
        periodLayout = (LinearLayout) findViewById(R.id.ll_layout2);
        lastDateLayout = (LinearLayout) findViewById(R.id.ll_lastdate);

        cycleText = (TextView) findViewById(R.id.tv_textview1);
        periodText = (TextView) findViewById(R.id.tv_textview2);
        dateText = (TextView) findViewById(R.id.mc_d);
        searchButton = (Button) findViewById(R.id.mc_search);
        CommonUtils.styleButton(searchButton);
        resetButton = (Button) findViewById(R.id.mc_reset);
        backButton = (Button) findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void bindListeners() {
        lastDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps a second picker from stacking on top when the row is tapped again while
                // one is open.
                if (dateTimeWheelDialog != null && dateTimeWheelDialog.isShowing())
                    return;
                dateTimeWheelDialog = new DateTimeWheelDialog(activity, true, year, month, date);
                dateTimeWheelDialog.init();
                dateTimeWheelDialog.setPositiveButton(activity.getString(R.string.btn_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only dates up to today are accepted. A later date leaves the dialog open
                        // and shows the mc_tips toast.
                        if (isDateReached(dateTimeWheelDialog.year, dateTimeWheelDialog.month,
                                dateTimeWheelDialog.day)) {
                            year = dateTimeWheelDialog.year;
                            month = dateTimeWheelDialog.month;
                            date = dateTimeWheelDialog.day;
                            dateText.setText(year + "-" + CommonUtils.formatTwoDigits(month) + "-"
                                    + CommonUtils.formatTwoDigits(date));
                            dateTimeWheelDialog.cancel();
                        } else {
                            CommonUtils.showToast(activity, R.string.mc_tips);
                        }
                    }
                });
                dateTimeWheelDialog.setNegativeButton(activity.getString(R.string.btn_cancel), null);
                dateTimeWheelDialog.show();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Calendar.getInstance keeps the current time of day, so the saved lastDate is
                    // the picked day at the moment of saving, not at midnight.
                    Calendar cal = Calendar.getInstance();
                    cal.set(year, month - 1, date);
                    JSONObject mcJson = new JSONObject();
                    mcJson.put("cycle", cycleIndex);
                    mcJson.put("period", periodIndex);
                    mcJson.put("lastDate", cal.getTimeInMillis());
                    settings.setMcData(mcJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (fromResult){
                    setResult(RESULT_OK);
                }else{
                    Intent intent = new Intent(getApplicationContext(), MCResult.class);
                    startActivity(intent);
                }
                // Finishes in both branches, so this screen is never left under MCResult or the
                // caller.
                finish();
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reverts to the last saved values, or the defaults, dropping any unsaved picks.
                loadSavedData();
            }
        });
        cycleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap, with the options and the current label view.
                // The listener writes the chosen position to both the label and cycleIndex, so the
                // two stay in step.
                optionDialog = new NumberChooseDialog(activity, cycleOptions, cycleText);
                optionDialog.syncSelection();
                optionDialog.setListener(new NumberChooseDialog.OnItemChosenListener() {
                    @Override
                    public void onItemSelected(int num) {
                        cycleText.setText(cycleOptions[num]);
                        cycleIndex = num;
                    }
                });
                optionDialog.show();
            }
        });
        periodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the cycle row, writing to periodText and periodIndex.
                optionDialog = new NumberChooseDialog(activity, periodOptions, periodText);
                optionDialog.syncSelection();
                optionDialog.setListener(new NumberChooseDialog.OnItemChosenListener() {
                    @Override
                    public void onItemSelected(int num) {
                        periodText.setText(periodOptions[num]);
                        periodIndex = num;
                    }
                });
                optionDialog.show();
            }
        });
    }

    /**
     * Returns true when the given day is today or earlier. The calendar starts at now and only
     * year, month and day are replaced, so the time of day is kept. Picking today gives the same
     * millis and passes; tomorrow is one day later and fails.
     */
    private boolean isDateReached(int year, int month, int date) {
        Calendar cal = Calendar.getInstance();
        long oldTime = cal.getTimeInMillis();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DATE, date);
        return oldTime >= cal.getTimeInMillis();
    }
}
