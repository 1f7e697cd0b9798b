/*
 * Builds a picker dialog with three wheels. In date mode they pick year, month and day. In time
 * mode the year wheel is hidden, the month wheel picks the hour and the day wheel picks the
 * minute. The public fields hold the picked value from construction onward, and onChanged rewrites
 * them as the wheels move. switchCalendar converts them between Gregorian and lunar through
 * CnNongLiManager, then fillDateWheels rebuilds the wheels. A title, buttons or convert mode set
 * before show() are stored and applied by init, which show() runs once; setTitle and the button
 * setters also take effect at once after that.
 */
package cn.ralvitor.ecalendar.tools.wheel;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.weather.cool.R;

/**
 * Picks a date on year/month/day wheels, Gregorian or lunar, or a time on hour/minute wheels. The
 * picked values are in year/month/day (isGregorian tells which calendar they are in; lunar months
 * count 1-12 and isLeap tells the leap month) or hour/minute when a button listener runs.
 */
public class DateTimeWheelDialog extends Dialog implements OnWheelChangedListener {
  public int year, month, day;
  public int hour, minute;
  public boolean isGregorian = true;
  public boolean isLeap = false;

  /**
   * Fixed by the constructor used: true for the date constructor and false for the time one. Both
   * init and onChanged branch on it.
   */
  private final boolean dateMode;
  private Activity activity;
  /**
   * Set by the first init, so later init or show calls neither rebuild the views nor add the wheel
   * listeners a second time.
   */
  private boolean built = false;
  /**
   * Only init reads this, so setConvertMode has to be called before show to take effect.
   */
  private boolean convertMode = false;
  /**
   * Kept so that a title set before the views exist can be applied in init.
   */
  private CharSequence title;
  private TextView titleView;
  private TextView gregorianTab, lunarTab;
  private WheelView yearWheel, monthWheel, dayWheel;
  private Button okButton, cancelButton;
  /**
   * Texts and listeners are kept here because setPositiveButton and setNegativeButton may run
   * before init has created the buttons.
   */
  private String okText, cancelText;
  private View.OnClickListener okListener, cancelListener;
  private CnNongLiManager lunarManager = new CnNongLiManager();

  /** A date picker opening on y-m-d, which is Gregorian when gregorian is true, else lunar. */
  public DateTimeWheelDialog(Activity activity, boolean gregorian, int y, int m, int d) {
    super(activity);
    this.activity = activity;
    this.dateMode = true;
    this.isGregorian = gregorian;
    this.year = y;
    this.month = m;
    this.day = d;
  }

  /** A time picker opening on hour:minute. */
  public DateTimeWheelDialog(Activity activity, int hour, int minute) {
    super(activity);
    this.activity = activity;
    this.dateMode = false;
    this.hour = hour;
    this.minute = minute;
  }

  /** Builds the dialog's views; show() does it when no one did before. */
  public void init() {
    if (built) {
      return;
    }
    built = true;
    // The window feature has to be requested before setContentView, because Android refuses window
    // features requested after content is added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_date_time_wheel);
    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    titleView = (TextView) findViewById(R.id.tv_wheel_title);
    gregorianTab = (TextView) findViewById(R.id.tv_wheel_gregorian);
    lunarTab = (TextView) findViewById(R.id.tv_wheel_lunar);
    yearWheel = (WheelView) findViewById(R.id.wv_wheel_year);
    monthWheel = (WheelView) findViewById(R.id.wv_wheel_month);
    dayWheel = (WheelView) findViewById(R.id.wv_wheel_day);
    okButton = (Button) findViewById(R.id.btn_wheel_ok);
    cancelButton = (Button) findViewById(R.id.btn_wheel_cancel);

    // With no title set, the layout's own title text stays.
    if (title != null) {
      titleView.setText(title);
    }
    bindButton(okButton, okText, okListener);
    bindButton(cancelButton, cancelText, cancelListener);

    if (dateMode) {
      findViewById(R.id.ll_wheel_calendar_switch).setVisibility(convertMode ? View.GONE : View.VISIBLE);
      gregorianTab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          switchCalendar(true);
        }
      });
      lunarTab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          switchCalendar(false);
        }
      });
      yearWheel.setVisibleItems(5);
      monthWheel.setVisibleItems(5);
      dayWheel.setVisibleItems(5);
      // Month and day wrap around, for example December back to January. The year wheel does not,
      // so it stops at CommonUtils.minYear and maxYear.
      monthWheel.setCyclic(true);
      dayWheel.setCyclic(true);
      // The wheels are filled before the listeners are added, so setting their starting items does
      // not run onChanged.
      fillDateWheels();
      yearWheel.addChangedListener(this);
      monthWheel.addChangedListener(this);
      dayWheel.addChangedListener(this);
    } else {
      findViewById(R.id.ll_wheel_calendar_switch).setVisibility(View.GONE);
      yearWheel.setVisibility(View.GONE);
      // Both time adapters start at 0, so an item index equals the hour or minute it shows, which
      // is what onChanged relies on.
      monthWheel.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
      monthWheel.setLabel(activity.getString(R.string.shijian_shi));
      monthWheel.setCyclic(true);
      monthWheel.setCurrentItem(hour);
      dayWheel.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
      dayWheel.setLabel(activity.getString(R.string.shijian_fen));
      dayWheel.setCyclic(true);
      dayWheel.setCurrentItem(minute);
      monthWheel.addChangedListener(this);
      dayWheel.addChangedListener(this);
    }
  }

  private void bindButton(Button button, String text, final View.OnClickListener listener) {
    if (text != null) {
      // The text is trimmed. A null text leaves the button's layout text in place.
      button.setText(text.trim());
    }
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Without a listener a button just closes the dialog.
        if (listener != null) {
          listener.onClick(v);
        } else {
          cancel();
        }
      }
    });
  }

  private void fillDateWheels() {
    gregorianTab.setSelected(isGregorian);
    lunarTab.setSelected(!isGregorian);
    // A year's item index is year - CommonUtils.minYear; the setCurrentItem below and onChanged
    // both use this mapping.
    yearWheel.setAdapter(new NumericWheelAdapter(CommonUtils.minYear, CommonUtils.maxYear));
    yearWheel.setLabel(activity.getString(R.string.str_year));
    if (isGregorian) {
      monthWheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
      monthWheel.setLabel(activity.getString(R.string.str_month));
      dayWheel.setLabel(activity.getString(R.string.str_day));
    } else {
      // Lunar months get no month or day label, because their names come from lunarMonthNames.
      monthWheel.setAdapter(new ArrayWheelAdapter<String>(lunarMonthNames()));
      monthWheel.setLabel("");
      dayWheel.setLabel("");
    }
    // The day list is rebuilt and day clamped before the wheels are positioned, so day - 1 is
    // within the new list. When switchCalendar calls this, the listeners are already attached, so
    // each setCurrentItem that moves a wheel also runs onChanged, which derives the same year,
    // month and day back from the new item.
    updateDayAdapter();
    yearWheel.setCurrentItem(year - CommonUtils.minYear);
    monthWheel.setCurrentItem(monthIndex());
    dayWheel.setCurrentItem(day - 1);
  }

  /** The lunar months of the picked year, its leap month (闰N月) after month N. */
  private String[] lunarMonthNames() {
    // A leap value above 0 adds one name, giving 13 items. With leap month 4, items 0-3 are months
    // 1-4, item 4 is the leap fourth month and items 5-12 are months 5-12.
    int leap = lunarManager.leapMonth(year);
    ArrayList<String> names = new ArrayList<String>(Arrays.asList(CnNongLiManager.lunarMonth));
    if (leap > 0) {
      names.add(leap, "闰" + CnNongLiManager.lunarMonth[leap - 1]);
    }
    return names.toArray(new String[0]);
  }

  /** The month wheel's item of month (and isLeap in the lunar calendar). */
  private int monthIndex() {
    int leap = isGregorian ? 0 : lunarManager.leapMonth(year);
    // With leap month 4, month 5 maps to item 5, leap month 4 to item 4 and plain month 4 to item
    // 3. With no leap month, or in Gregorian, month 5 maps to item 4.
    return leap > 0 && (month > leap || isLeap) ? month : month - 1;
  }

  /** The day wheel holds the days of the picked month; a day past its end becomes the last. */
  private void updateDayAdapter() {
    int days;
    if (isGregorian) {
      days = lunarManager.getGongliOneMonthDays(year, month);
      dayWheel.setAdapter(new NumericWheelAdapter(1, days, "%02d"));
    } else {
      // A leap month's length comes from leapDays. The day names are the first `days` entries of
      // CnNongLiManager.lunarDate, which must hold at least that many.
      days = isLeap ? lunarManager.leapDays(year) : lunarManager.monthDays(year, month);
      String[] names = new String[days];
      System.arraycopy(CnNongLiManager.lunarDate, 0, names, 0, days);
      dayWheel.setAdapter(new ArrayWheelAdapter<String>(names));
    }
    // For example, day 31 moved into a month of 30 days becomes 30, so the day wheel is never set
    // past its last item.
    if (day > days) {
      day = days;
    }
  }

  /** Converts the picked date into the other calendar and shows it there. */
  private void switchCalendar(boolean toGregorian) {
    // Tapping the calendar tab already selected changes nothing.
    if (toGregorian == isGregorian) {
      return;
    }
    if (toGregorian) {
      // isLeap is passed so the conversion can tell a leap month from the plain month of the same
      // number.
      long[] gregorian = lunarManager.nongliToGongli(year, month, day, isLeap);
      year = (int) gregorian[0];
      month = (int) gregorian[1];
      day = (int) gregorian[2];
    } else {
      long[] lunar = lunarManager.calGongliToNongli(year, month, day);
      year = (int) lunar[0];
      month = (int) lunar[1];
      day = (int) lunar[2];
      // Element 6 of the conversion result flags a leap month. isLeap takes it so the lunar month
      // wheel lands on the leap entry.
      isLeap = lunar[6] == 1;
    }
    isGregorian = toGregorian;
    fillDateWheels();
  }

  @Override
  public void onChanged(WheelView wheel, int oldValue, int newValue) {
    // In time mode the item index is the value itself, since both adapters start at 0.
    if (!dateMode) {
      if (wheel == monthWheel) {
        hour = newValue;
      } else if (wheel == dayWheel) {
        minute = newValue;
      }
      return;
    }
    if (wheel == yearWheel) {
      year = CommonUtils.minYear + newValue;
      if (!isGregorian) {
        // The new year's months: a leap month it lacks becomes the plain month.
        isLeap = isLeap && lunarManager.leapMonth(year) == month;
        // The month list is rebuilt because the new year may have a different leap month or none,
        // which shifts every item after it.
        monthWheel.setAdapter(new ArrayWheelAdapter<String>(lunarMonthNames()));
        monthWheel.setCurrentItem(monthIndex());
      }
      updateDayAdapter();
      // The day wheel is repositioned because updateDayAdapter may have clamped day for the new
      // year.
      dayWheel.setCurrentItem(day - 1);
    } else if (wheel == monthWheel) {
      int leap = isGregorian ? 0 : lunarManager.leapMonth(year);
      // This is the inverse of monthIndex: with leap month 4, item 3 is month 3, item 4 is leap
      // month 4 and item 5 is month 5.
      isLeap = leap > 0 && newValue == leap;
      month = leap > 0 && newValue >= leap ? newValue : newValue + 1;
      updateDayAdapter();
      dayWheel.setCurrentItem(day - 1);
    } else if (wheel == dayWheel) {
      // Day items start at 1, so item n is day n + 1.
      day = newValue + 1;
    }
  }

  @Override
  public void setTitle(CharSequence title) {
    this.title = title;
    // After init, the shown title is updated at once.
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /** Keeps the wheel on the calendar it opens in: the Gregorian/lunar switch is hidden. */
  public void setConvertMode() {
    convertMode = true;
  }

  public void setPositiveButton(String text, View.OnClickListener listener) {
    okText = text;
    okListener = listener;
    // After init the button is rebound at once; before that, init binds the stored text and
    // listener.
    if (okButton != null) {
      bindButton(okButton, text, listener);
    }
  }

  public void setNegativeButton(String text, View.OnClickListener listener) {
    cancelText = text;
    cancelListener = listener;
    if (cancelButton != null) {
      bindButton(cancelButton, text, listener);
    }
  }

  @Override
  public void show() {
    // The first show builds the views; later calls find built set and only show the dialog.
    init();
    super.show();
  }
}
