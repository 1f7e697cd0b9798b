/*
 * Builds a date calculator view with three sections from one inflated layout: days between two
 * dates, a date moved by a typed number of days, and solar/lunar conversion. Each section keeps a
 * CalendarDate that the user edits through a DateTimeWheelDialog; the OK callback copies the
 * dialog's year, month, day, calendar type and leap flag back into it. Calculations move dates
 * into java.util.Calendar, turning lunar dates into solar ones first through a CnNongLiManager
 * created on first use. All sections share one dialog field. The interval result refreshes by
 * itself after its button has been pressed once.
 */
package cn.ralvitor.ecalendar.tools.calculate;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.wheel.DateTimeWheelDialog;
import cn.weather.cool.R;

import java.util.Calendar;
import java.util.Date;

public class CalculatePanel implements View.OnClickListener {

    private View rootView;
    private Activity activity;
    private LinearLayout intervalLayout;
    private LinearLayout intervalStartLayout;
    private LinearLayout intervalEndLayout;
    private TextView intervalStartText;
    private TextView intervalEndText;
    private TextView intervalResultText;
    private Button intervalButton;
    private CalendarDate intervalStartDate;
    private CalendarDate intervalEndDate;
    private LinearLayout deductLayout;
    private LinearLayout deductStartLayout;
    private TextView deductStartText;
    private TextView deductResultText;
    private EditText deductInput;
    private RadioButton deductAddRadio;
    private RadioButton deductSubtractRadio;
    private Button deductButton;
    private CalendarDate deductDate;
    private LinearLayout yinyangLayout;
    private LinearLayout yinyangStartLayout;
    private TextView yinyangStartText;
    private TextView yinyangResultText;
    private RadioGroup yinyangTypeGroup;
    private RadioButton toLunarRadio;
    private RadioButton toSolarRadio;
    private Button yinyangButton;
    private CalendarDate yinyangDate;
    /**
     * Shared by all four date pickers; a click is ignored while the current dialog is still
     * showing, so only one picker opens at a time.
     */
    private DateTimeWheelDialog dialog;
    /**
     * Created lazily at each use site and then reused by every conversion in this panel.
     */
    private CnNongLiManager calendarHelper;
    /**
     * Stays false until the interval button is first pressed; after that, picking either interval
     * date recomputes the result at once.
     */
    boolean autoCalc = false;

    public CalculatePanel(Activity activity) {
        this.activity = activity;
        // Inflated with no parent; the activity attaches the view itself through getView.
        rootView = LayoutInflater.from(this.activity).inflate(R.layout.calculate_view, null);
        initViews();
    }

    /**
     * 初始化界面元素
     */
    private void initViews() {
        intervalLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_jiange);
        intervalStartLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_jiange_start);
        intervalEndLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_jiange_end);
        intervalStartLayout.setOnClickListener(this);
        intervalEndLayout.setOnClickListener(this);
        intervalStartText = (TextView) rootView.findViewById(R.id.textView_jiange_start);
        intervalEndText = (TextView) rootView.findViewById(R.id.textView_jiange_end);
        intervalResultText = (TextView) rootView.findViewById(R.id.textView_jiange_result);
        intervalButton = (Button) rootView.findViewById(R.id.button2);
        intervalButton.setOnClickListener(this);
        intervalStartDate = new CalendarDate(activity);
        intervalEndDate = new CalendarDate(activity);
        // Every section starts at today's solar date, and its result text stays hidden until a
        // calculation runs.
        intervalStartDate.setToday();
        intervalEndDate.setToday();
        intervalStartText.setText(intervalStartDate.getDisplayText());
        intervalEndText.setText(intervalEndDate.getDisplayText());
        intervalResultText.setText("");
        intervalResultText.setVisibility(View.GONE);

        deductLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_tuisuan);
        deductStartLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_tuisuan_start);
        deductStartLayout.setOnClickListener(this);
        deductStartText = (TextView) rootView.findViewById(R.id.textView_tuisuan_start);
        deductResultText = (TextView) rootView.findViewById(R.id.textView_tuisuan_result);
        deductInput = (EditText) rootView.findViewById(R.id.editText1);
        deductAddRadio = (RadioButton) rootView.findViewById(R.id.radio0);
        deductSubtractRadio = (RadioButton) rootView.findViewById(R.id.radio1);
        deductButton = (Button) rootView.findViewById(R.id.button3);
        deductButton.setOnClickListener(this);
        deductDate = new CalendarDate(activity);
        deductDate.setToday();
        deductStartText.setText(deductDate.getDisplayText());
        deductResultText.setText("");
        deductResultText.setVisibility(View.GONE);

        yinyangLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_yinyang);
        yinyangStartLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_yinyang_start);
        yinyangStartLayout.setOnClickListener(this);
        yinyangStartText = (TextView) rootView.findViewById(R.id.textView_yinyang_start);
        yinyangResultText = (TextView) rootView.findViewById(R.id.textView_yinyang_result);
        yinyangTypeGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup2);
        toLunarRadio = (RadioButton) rootView.findViewById(R.id.radio2);
        toSolarRadio = (RadioButton) rootView.findViewById(R.id.radio3);
        yinyangButton = (Button) rootView.findViewById(R.id.button4);
        yinyangButton.setOnClickListener(this);
        yinyangDate = new CalendarDate(activity);
        yinyangDate.setToday();
        yinyangStartText.setText(yinyangDate.getDisplayText());
        yinyangResultText.setText("");
        yinyangResultText.setVisibility(View.GONE);

        // The interval section is shown first, which matches the activity highlighting its first
        // tab on creation.
        intervalLayout.setVisibility(View.VISIBLE);
        deductLayout.setVisibility(View.GONE);
        yinyangLayout.setVisibility(View.GONE);

        // Switching the direction converts the stored start date into the source calendar of that
        // direction, so the button always gets input of the right kind. For example, choosing
        // lunar-to-solar while the date holds a solar day replaces it with the same day written as
        // a lunar date.
        yinyangTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == toLunarRadio.getId()) {
                    // 公历转农历：起始日期若为农历则先转成公历
                    if (!yinyangDate.isSolar) {
                        if (calendarHelper == null)
                            calendarHelper = new CnNongLiManager();
                        // Indices 0 to 2 of the returned array are read as solar year, month
                        // (1-based) and day.
                        long nl[] = calendarHelper.nongliToGongli(yinyangDate.year, yinyangDate.month, yinyangDate.day, yinyangDate.leap);
                        yinyangDate.setDate((int) nl[0], (int) nl[1], (int) nl[2], true, false);
                    }
                } else if (checkedId == toSolarRadio.getId()) {
                    // 农历转公历：起始日期若为公历则先转成农历
                    if (yinyangDate.isSolar) {
                        if (calendarHelper == null)
                            calendarHelper = new CnNongLiManager();
                        long nl[] = calendarHelper.calGongliToNongli(yinyangDate.year, yinyangDate.month, yinyangDate.day);
                        // Index 6 of the solar-to-lunar result is read as the leap-month flag; a
                        // value of 1 marks a leap month.
                        yinyangDate.setDate((int) nl[0], (int) nl[1], (int) nl[2], false, nl[6] == 1);
                    }
                } else {
                    // Any other id, such as -1 when the group is cleared, leaves the date and its
                    // text untouched.
                    return;
                }
                yinyangStartText.setText(yinyangDate.getDisplayText());
            }
        });
    }

    public View getView() {
        return rootView;
    }

    /**
     * 切换页面显示
     * 
     * @param layer 1 间隔，2 推算，3 阴阳转换
     */
    public void showPanel(int layer) {
        // Layers 1 and 2 fall through to the line below that hides the conversion section. Layer 3
        // hides the other two and returns early. Any other value, such as 5, changes nothing.
        if (1 == layer) {
            intervalLayout.setVisibility(View.VISIBLE);
            deductLayout.setVisibility(View.GONE);
        } else if (2 == layer) {
            intervalLayout.setVisibility(View.GONE);
            deductLayout.setVisibility(View.VISIBLE);
        } else {
            if (3 == layer) {
                intervalLayout.setVisibility(View.GONE);
                deductLayout.setVisibility(View.GONE);
                yinyangLayout.setVisibility(View.VISIBLE);
            }
            return;
        }

        yinyangLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.linearLayout_jiange_start:
            if (dialog != null && dialog.isShowing()) {
                return;
            }
            // The picker opens on the date's current calendar type and value, and the leap flag is
            // copied separately so lunar leap months reopen correctly.
            dialog = new DateTimeWheelDialog(activity, intervalStartDate.isSolar, intervalStartDate.year, intervalStartDate.month, intervalStartDate.day);
            dialog.isLeap = intervalStartDate.leap;
            dialog.setPositiveButton(activity.getResources().getString(R.string.btn_ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog may have changed the calendar type, so isGregorian and isLeap are
                    // stored along with the date.
                    intervalStartDate.setDate(dialog.year, dialog.month, dialog.day, dialog.isGregorian, dialog.isLeap);
                    intervalStartText.setText(intervalStartDate.getDisplayText());
                    dialog.cancel();
                    if (autoCalc) {
                        showInterval(intervalStartDate, intervalEndDate);
                    }
                }
            });
            // A null listener on cancel leaves the stored date as it was.
            dialog.setNegativeButton(activity.getResources().getString(R.string.btn_cancel), null);
            dialog.show();
            break;
        case R.id.linearLayout_jiange_end:
            if (dialog != null && dialog.isShowing()) {
                return;
            }
            dialog = new DateTimeWheelDialog(activity, intervalEndDate.isSolar, intervalEndDate.year, intervalEndDate.month, intervalEndDate.day);
            dialog.isLeap = intervalEndDate.leap;
            dialog.setPositiveButton(activity.getResources().getString(R.string.btn_ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intervalEndDate.setDate(dialog.year, dialog.month, dialog.day, dialog.isGregorian, dialog.isLeap);
                    intervalEndText.setText(intervalEndDate.getDisplayText());
                    dialog.cancel();
                    if (autoCalc) {
                        showInterval(intervalStartDate, intervalEndDate);
                    }
                }
            });
            dialog.setNegativeButton(activity.getResources().getString(R.string.btn_cancel), null);
            dialog.show();
            break;
        case R.id.linearLayout_tuisuan_start:
            if (dialog != null && dialog.isShowing()) {
                return;
            }
            dialog = new DateTimeWheelDialog(activity, deductDate.isSolar, deductDate.year, deductDate.month, deductDate.day);
            dialog.isLeap = deductDate.leap;
            dialog.setPositiveButton(activity.getResources().getString(R.string.btn_ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deductDate.setDate(dialog.year, dialog.month, dialog.day, dialog.isGregorian, dialog.isLeap);
                    deductStartText.setText(deductDate.getDisplayText());
                    dialog.cancel();
                }
            });
            dialog.setNegativeButton(activity.getResources().getString(R.string.btn_cancel), null);
            dialog.show();
            break;
        case R.id.linearLayout_yinyang_start:
            if (dialog != null && dialog.isShowing()) {
                return;
            }
            dialog = new DateTimeWheelDialog(activity, yinyangDate.isSolar, yinyangDate.year, yinyangDate.month, yinyangDate.day);
            dialog.isLeap = yinyangDate.leap;
            dialog.setConvertMode();
            dialog.setPositiveButton(activity.getResources().getString(R.string.btn_ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    yinyangDate.setDate(dialog.year, dialog.month, dialog.day, dialog.isGregorian, dialog.isLeap);
                    yinyangStartText.setText(yinyangDate.getDisplayText());
                    dialog.cancel();
                }
            });
            dialog.setNegativeButton(activity.getResources().getString(R.string.btn_cancel), null);
            dialog.show();
            break;
        case R.id.button2:
            // Turns on automatic recalculation for later picks in the interval section.
            autoCalc = true;
            showInterval(intervalStartDate, intervalEndDate);
            break;
        case R.id.button3:
            // Blank or whitespace-only input shows the error hint and stops before parsing.
            if (deductInput.getText().toString().trim().equals("")) {
                deductInput.setError(Html.fromHtml("<font color=\"#000000\">请输入天数</font>"));
                return;
            }
            // Text that fails to parse, such as "abc" or a number beyond the int range, sets the
            // same error and computes nothing. A typed negative number reverses
            // direction: "-5" with the subtract option moves 5 days forward.
            int days = 0;
            try {
                days = Integer.valueOf(deductInput.getText().toString().trim());
            } catch (Exception e) {
                deductInput.setError(Html.fromHtml("<font color=\"#000000\">请输入天数</font>"));
                return;
            }
            // The subtract option negates the count: entering 10 with subtract checked moves the
            // date 10 days back.
            shiftDate(deductDate, deductSubtractRadio.isChecked() ? -days : days);
            break;
        case R.id.button4:
            updateYinyang();
            break;
        }
    }

    /**
     * 推算指定日期若干天后的日期
     * 
     * @param date 指定日期
     * @param days 推算天数，负数表示之前
     */
    public void shiftDate(final CalendarDate date, final int days) {
        // Closes the soft keyboard left open by the day-count field before the result is shown.
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(deductInput.getWindowToken(), 0);
        // Only year, month and day are set below, so the calendar keeps the current time of day;
        // Calendar months are 0-based, hence the minus one.
        Calendar calendar = Calendar.getInstance();
        if (date.isSolar) {
            calendar.set(date.year, date.month - 1, date.day);
        } else {
            if (calendarHelper == null)
                calendarHelper = new CnNongLiManager();
            long nl[] = calendarHelper.nongliToGongli(date.year, date.month, date.day, date.leap);
            calendar.set((int) nl[0], (int) nl[1] - 1, (int) nl[2]);
        }
        // Adding to DATE rolls over months and years: 2024-01-30 plus 3 gives 2024-02-02, and
        // minus 31 gives 2023-12-30.
        calendar.add(Calendar.DATE, days);

        // 转成农历
        if (!CommonUtils.isSupportedYear(calendar.get(Calendar.YEAR))) {
            // When the year fails CommonUtils.isSupportedYear, no lunar conversion is attempted;
            // the result shows the weekday, the solar date and a fixed notice in place of the
            // lunar date.
            CalendarDate solar = new CalendarDate(activity);
            solar.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), true, false);
            deductResultText.setVisibility(View.VISIBLE);
            if (calendarHelper == null)
                calendarHelper = new CnNongLiManager();
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one yields a
            // 0-based index into weekDays.
            deductResultText.setText(calendarHelper.weekDays[calendar.get(Calendar.DAY_OF_WEEK) - 1] + "\n" + "公历:" + solar.getDisplayText() + "\n" + "农历:未知(支持1901-2070年农历查询)");
            return;
        }

        CalendarDate solar = new CalendarDate(activity);
        solar.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), true, false);

        // The solar text is saved first because the same CalendarDate is then overwritten with the
        // lunar result, which replaces its display text.
        String solarInfo = solar.getDisplayText();

        if (calendarHelper == null)
            calendarHelper = new CnNongLiManager();
        long[] nl = calendarHelper.calGongliToNongli(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        solar.setDate((int) nl[0], (int) nl[1], (int) nl[2], false, nl[6] == 1);
        deductResultText.setVisibility(View.VISIBLE);
        deductResultText.setText(calendarHelper.weekDays[calendar.get(Calendar.DAY_OF_WEEK) - 1] + "\n" + "公历:" + solarInfo + "\n" + "农历:" + solar.getDisplayText());

    }

    /**
     * Converts both dates to solar and writes the total day count, and when the dates fall in
     * different years it adds a years-plus-days breakdown. It takes its inputs from the interval
     * section's two CalendarDate fields.
     */
    public void showInterval(CalendarDate start, CalendarDate end) {
        // 将日期均转换为公历进行计算
        Calendar startCal = Calendar.getInstance();
        // startCal and endCal keep the current time of day, so their difference is whole days
        // give or take milliseconds and daylight saving shifts.
        Calendar endCal = Calendar.getInstance();
        // A lunar input is converted and written back into the passed object as a solar date. The
        // fields are assigned directly rather than through setDate, so the object's display text
        // still shows the lunar date as entered.
        if (start.isSolar) {
            startCal.set(start.year, start.month - 1, start.day);
        } else {
            if (calendarHelper == null)
                calendarHelper = new CnNongLiManager();
            long nl[] = calendarHelper.nongliToGongli(start.year, start.month, start.day, start.leap);
            startCal.set((int) nl[0], (int) nl[1] - 1, (int) nl[2]);
            start.isSolar = true;
            start.year = (int) nl[0];
            start.month = (int) nl[1];
            start.day = (int) nl[2];
        }
        if (end.isSolar) {
            endCal.set(end.year, end.month - 1, end.day);
        } else {
            if (calendarHelper == null)
                calendarHelper = new CnNongLiManager();
            long nl[] = calendarHelper.nongliToGongli(end.year, end.month, end.day, end.leap);
            endCal.set((int) nl[0], (int) nl[1] - 1, (int) nl[2]);
            end.isSolar = true;
            end.year = (int) nl[0];
            end.month = (int) nl[1];
            end.day = (int) nl[2];
        }

        // Each count below adds 43200000 ms (12 hours) before integer division by one day. This
        // rounds to the nearest whole day: a 23-hour gap caused by a daylight saving change gives
        // (23 + 12) / 24 = 1 day instead of 0.
        intervalResultText.setVisibility(View.VISIBLE);
        // 结束日期在起始之前
        if (endCal.getTimeInMillis() - startCal.getTimeInMillis() < 0) {
            // 先算出间隔天数
            int intervalDay = (int) ((startCal.getTimeInMillis() + 43200000 - endCal.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS);

            // 同一年内
            if (start.year == end.year) {
                // Within one calendar year only the day count is shown.
                intervalResultText.setText("间隔 " + intervalDay + " 天");
                return;
            }

            // 跨一年(考虑润年)
            if (start.year - end.year == 1) {
                // One year apart: a full year has passed only if the later date's month and day
                // come after the earlier date's. The extra days are counted from the earlier
                // date's month and day placed in the later year.
                if (start.month > end.month || (start.month == end.month && start.day > end.day)) {
                    Calendar c = Calendar.getInstance();
                    // Example: end 2023-03-01 and start 2024-05-10 give c = 2024-03-01, 70 extra
                    // days, and "1年零70天".
                    c.set(start.year, end.month - 1, end.day);
                    int extraDay = (int) ((startCal.getTimeInMillis() + 43200000 - c.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS);
                    intervalResultText.setText("间隔 " + intervalDay + " 天" + "\n" + "(1年零" + extraDay + "天" + ")");
                    return;
                }
                // Covers later-date month-days that are earlier than or equal to the earlier
                // date's, including exactly one year apart, so only the day count appears.
                intervalResultText.setText("间隔 " + intervalDay + " 天");
                return;
            }

            // 跨多年(考虑闰年)
            if (start.month < end.month || (start.month == end.month && start.day < end.day)) {
                // Two or more years apart, with the later date's month-day before the earlier
                // one's: the anniversary falls in the previous year. Example: end 2020-06-01 and
                // start 2023-03-01 give c = 2022-06-01, 273 extra days, and "2年零273天".
                Calendar c = Calendar.getInstance();
                c.set(start.year - 1, end.month - 1, end.day);
                int extraDay = (int) ((startCal.getTimeInMillis() + 43200000 - c.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS);
                intervalResultText.setText("间隔 " + intervalDay + " 天" + "\n" + "(" + (start.year - end.year - 1)
                        + "年零" + extraDay + "天" + ")");
                return;
            }
            // Same month and day: the gap is a whole number of years with no extra days.
            if (start.month == end.month && start.day == end.day) {
                intervalResultText.setText("间隔 " + intervalDay + " 天" + "\n" + "(" + (start.year - end.year) + "年)");
                return;
            }
            // The later date's month-day comes after the earlier one's, so the anniversary falls
            // in the later date's own year. Calendar is lenient by default, so a Feb 29
            // anniversary in a non-leap year becomes Mar 1.
            Calendar c = Calendar.getInstance();
            c.set(start.year, end.month - 1, end.day);
            int extraDay = (int) ((startCal.getTimeInMillis() + 43200000 - c.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS);
            intervalResultText.setText("间隔 " + intervalDay + " 天" + "\n" + "(" + (start.year - end.year) + "年零" + extraDay + "天" + ")");

        } else {
            // 先计算间隔天数
            int intervalDay = (int) ((endCal.getTimeInMillis() + 43200000 - startCal.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS);
            // Mirrors the branch above with start and end swapped, including the 12-hour offset.
            // Equal dates land here and give 0 days.
            intervalResultText.setText("间隔 " + intervalDay + " 天");

            // 同一年内
            if (start.year == end.year) {
                intervalResultText.setText("间隔 " + intervalDay + " 天");
                return;
            }

            // 跨一年(考虑润年)
            if (end.year - start.year == 1) {
                if (end.month > start.month || (start.month == end.month && end.day > start.day)) {
                    Calendar c = Calendar.getInstance();
                    // Example: start 2023-03-01 and end 2024-05-10 give c = 2024-03-01 and
                    // "1年零70天", the mirror of the case above.
                    c.set(end.year, start.month - 1, start.day);
                    int extraDay = (int) ((endCal.getTimeInMillis() + 43200000 - c.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS);
                    intervalResultText.setText("间隔 " + intervalDay + " 天" + "\n" + "(1年零" + extraDay + "天" + ")");
                    return;
                }
                intervalResultText.setText("间隔 " + intervalDay + " 天");
                return;
            }

            // 跨多年(考虑闰年)
            if (end.month < start.month || (start.month == end.month && end.day < start.day)) {
                Calendar c = Calendar.getInstance();
                c.set(end.year - 1, start.month - 1, start.day);
                int extraDay = (int) ((endCal.getTimeInMillis() + 43200000 - c.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS);
                intervalResultText.setText("间隔 " + intervalDay + " 天" + "\n" + "(" + (end.year - start.year - 1)
                        + "年零" + extraDay + "天" + ")");
                return;
            }
            if (start.month == end.month && end.day == start.day) {
                intervalResultText.setText("间隔 " + intervalDay + " 天" + "\n" + "(" + (end.year - start.year) + "年)");
                return;
            }
            // Anniversary in the end date's own year. Example: start 2020-03-01 and end 2023-06-01
            // give c = 2023-03-01, 92 extra days, and "3年零92天".
            Calendar c = Calendar.getInstance();
            c.set(end.year, start.month - 1, start.day);
            int extraDay = (int) ((endCal.getTimeInMillis() + 43200000 - c.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS);
            intervalResultText.setText("间隔 " + intervalDay + " 天" + "\n" + "(" + (end.year - start.year) + "年零" + extraDay + "天" + ")");
        }

    }

    /**
     * Converts the stored date in the checked direction and shows the weekday with the converted
     * text. The weekday always comes from the solar side of the pair. If neither radio is checked,
     * nothing is shown.
     */
    public void updateYinyang() {
        if (toLunarRadio.isChecked()) {
            if (yinyangDate.isSolar) {
                if (calendarHelper == null)
                    calendarHelper = new CnNongLiManager();
                long nl[] = calendarHelper.calGongliToNongli(yinyangDate.year, yinyangDate.month, yinyangDate.day);
                CalendarDate converted = new CalendarDate(activity);
                converted.setDate((int) nl[0], (int) nl[1], (int) nl[2], false, nl[6] == 1);
                yinyangResultText.setVisibility(View.VISIBLE);
                Calendar calendar = Calendar.getInstance();
                calendar.set(yinyangDate.year, yinyangDate.month - 1, yinyangDate.day);
                yinyangResultText.setText(calendarHelper.weekDays[calendar.get(Calendar.DAY_OF_WEEK) - 1] + "\n" + converted.getDisplayText());
            } else {
                // The date is already lunar, for example when it was picked after choosing this
                // direction, so its own text is shown and no weekday is added.
                yinyangResultText.setVisibility(View.VISIBLE);
                yinyangResultText.setText(yinyangDate.getDisplayText());
            }
        } else if (toSolarRadio.isChecked()) {
            if (!yinyangDate.isSolar) {
                if (calendarHelper == null)
                    calendarHelper = new CnNongLiManager();
                long nl[] = calendarHelper.nongliToGongli(yinyangDate.year, yinyangDate.month, yinyangDate.day, yinyangDate.leap);
                CalendarDate converted = new CalendarDate(activity);
                converted.setDate((int) nl[0], (int) nl[1], (int) nl[2], true, false);
                yinyangResultText.setVisibility(View.VISIBLE);
                Calendar calendar = Calendar.getInstance();
                // The weekday is taken from the converted solar date, because a lunar
                // year/month/day cannot be fed to Calendar directly.
                calendar.set((int) nl[0], (int) nl[1] - 1, (int) nl[2]);
                yinyangResultText.setText(calendarHelper.weekDays[calendar.get(Calendar.DAY_OF_WEEK) - 1] + "\n" + converted.getDisplayText());
            } else {
                yinyangResultText.setVisibility(View.VISIBLE);
                yinyangResultText.setText(yinyangDate.getDisplayText());
            }
        }
    }

    /**
     * 公历或农历日期及其显示文本
     * 
     */
    class CalendarDate {
        /**
         * month and day are 1-based in both calendar systems. isSolar picks how they are read and
         * leap applies only to lunar months. Being a non-static inner class, CalendarDate loads
         * resource strings through the enclosing panel's activity.
         */
        public int year = 0, month = 0, day = 0;
        public boolean isSolar = true;
        public boolean leap = false;

        private String yearText = "";
        private String monthText = "";
        private String dayText = "";

        private Context context;

        public CalendarDate(Context context) {
            this.context = context;
        }

        public void setToday() {
            Date date = new Date();
            // The Date getters count years from 1900 and months from 0, hence the adjustments.
            year = date.getYear() + 1900;
            month = date.getMonth() + 1;
            day = date.getDate();
            isSolar = true;
            yearText = year + activity.getResources().getString(R.string.str_year);
            monthText = CommonUtils.formatTwoDigits(month) + activity.getResources().getString(R.string.str_month);
            dayText = CommonUtils.formatTwoDigits(day) + activity.getResources().getString(R.string.str_day);
        }

        public void setDate(int year, int month, int day, boolean isSolar, boolean leap) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.isSolar = isSolar;
            this.leap = leap;
            // The display text is rebuilt on every call, so the text always matches the last value
            // set through this method.
            if (isSolar) {
                yearText = year + activity.getResources().getString(R.string.str_year);
                monthText = CommonUtils.formatTwoDigits(month) + activity.getResources().getString(R.string.str_month);
                dayText = CommonUtils.formatTwoDigits(day) + activity.getResources().getString(R.string.str_day);
            } else {
                yearText = year + activity.getResources().getString(R.string.str_year);
                // Lunar month and day are looked up by 1-based number in CnNongLiManager's name
                // arrays, so the month must be 1 to 12 and the day must fit lunarDate.
                monthText = (leap ? "闰" : "") + CnNongLiManager.lunarMonth[month - 1];
                dayText = CnNongLiManager.lunarDate[day - 1];
            }
        }

        /**
         * Joins the three parts stored by the last setToday or setDate call; before either is
         * called it returns an empty string.
         */
        public String getDisplayText() {
            return yearText + monthText + dayText;
        }
    }
}
