/*
 * Static helpers used across the calendar app: logging, unit conversion, solar and lunar date
 * arithmetic, weekday bitmask strings, category names, building and parsing note HTML, toasts and
 * the soft keyboard, network and package queries, MD5 signing and file checksums, and in-app link
 * handling. The class has no instance state. Methods that take no Context read
 * ApplicationManager.appContext and other singletons, so that context must be set up before they
 * are called. Date methods take one-based months and convert to Calendar's zero-based months
 * themselves. The weekday-mask methods share one seven-character, Monday-first format:
 * formatWeekBinary produces it and the other mask methods read it.
 */
package cn.ralvitor.ecalendar.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.bean.EditTaskWeekBean;
import cn.ralvitor.ecalendar.bean.NoteBookMediaBean;
import cn.ralvitor.ecalendar.bean.NoteBookTodoBean;
import cn.ralvitor.ecalendar.bean.NoticeCategoryBean;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.CategoryNames;
import cn.ralvitor.ecalendar.common.EventLogger;
import cn.ralvitor.ecalendar.common.TextHelper;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.common.util.DateUtils;
import cn.ralvitor.ecalendar.common.util.ScreenUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.service.MyService;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.tools.notebook.RepeatSelectedView;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;
import cn.weather.cool.R;

public class CommonUtils {

    private static final String TAG = "ECalendar";
    // The app's sign secret, the same placeholder the login tasks send as their sign.
    private static final String APP_SECRET = "YOUR_APP_SIGN";
    /**
     * Weekday characters indexed Monday first, 0 to 6, matching the position of each bit in the
     * seven-character masks below; getCycleWeekDesc and createWeekBeans prefix each with 周.
     */
    private static final String WEEK_CHARS = "一二三四五六日";
    // First day of the sign that starts in each month, Jan..Dec; index 0 of astro_name is 白羊.
    private static final int[] ASTRO_START_DAYS = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    public static boolean isTestEnv = false;
    public static String testApiUrl = "";
    public static boolean flag = false;
    public static final String appUrlPrefix = "zhwnl://";
    /**
     * Widths used by getImagePath for remote thumbnails; only index 1, which is 240, is read in
     * this class.
     */
    public static final int[] imageSizes = {120, 240, 480, 810, 1080};
    /**
     * Bounds of the year range accepted by isSupportedYear, both ends inclusive.
     */
    public static final int minYear = 1900;
    public static final int maxYear = 2100;

    // ---------------- logging

    public static void log(String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        log("d", tag, msg);
    }

    /**
     * Level is matched against the one-letter codes "e", "w", "i" and "v"; any other value,
     * including null, logs at debug.
     */
    public static void log(String level, String tag, String msg) {
        String m = String.valueOf(msg);
        if ("e".equals(level)) {
            Log.e(tag, m);
        } else if ("w".equals(level)) {
            Log.w(tag, m);
        } else if ("i".equals(level)) {
            Log.i(tag, m);
        } else if ("v".equals(level)) {
            Log.v(tag, m);
        } else {
            Log.d(tag, m);
        }
    }

    public static void recordLog(String msg, String tag) {
        log(tag, msg);
    }

    public static void logInfo(String msg) {
        log("i", TAG, msg);
    }

    public static void logError(String msg) {
        log("e", TAG, msg);
    }

    // ---------------- sizes

    public static int dipToPx(Context context, float dip) {
        // Rounds to the nearest pixel; at density 2.75, for example, 3dp is 8.25 and becomes 8.
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }

    public static float pxToDip(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static float px2sp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static int getScaledUnit(Context context) {
        return dipToPx(context, 1);
    }

    public static int getStatusBarHeight(Context context) {
        return ScreenUtils.getStatusBarHeight(context);
    }

    // ---------------- numbers

    public static String formatTwoDigits(long n) {
        // Pads only 0 to 9 with a leading zero, so 7 gives "07" while 12 and negative numbers come
        // back unchanged.
        return n >= 0 && n < 10 ? "0" + n : String.valueOf(n);
    }

    /**
     * Below ten thousand the count is printed as it is. Above that it is shown in units of 万 with
     * at most one decimal, truncated rather than rounded. For example, 12345 gives tenths 12 and
     * the text "1.2万", and 20000 gives tenths 20 and the text "2万".
     */
    public static String formatCount(long n) {
        if (n < 10000) {
            return String.valueOf(n);
        }
        long tenths = n / 1000;
        return tenths % 10 == 0 ? (tenths / 10) + "万" : (tenths / 10) + "." + (tenths % 10) + "万";
    }

    /**
     * Uses 1024-based units and Locale.US so the decimal mark is always a dot; 1536 bytes gives
     * "1.5KB".
     */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", bytes / 1024f);
        }
        return String.format(Locale.US, "%.1fMB", bytes / (1024f * 1024f));
    }

    // ---------------- dates

    public static int[] getTodayDate() {
        Calendar c = Calendar.getInstance();
        // Returns year, one-based month, day, hour (0 to 23) and minute, in that order.
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
    }

    public static int[] getNextDayDate() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)};
    }

    public static int[] getNextMonth(int year, int month) {
        // Wraps across year ends: month 12 of a year gives month 1 of the next, and
        // getPreviousMonth does the reverse.
        return month >= 12 ? new int[]{year + 1, 1} : new int[]{year, month + 1};
    }

    public static int[] getPreviousMonth(int year, int month) {
        return month <= 1 ? new int[]{year - 1, 12} : new int[]{year, month - 1};
    }

    public static int compareDate(int y1, int m1, int d1, int y2, int m2, int d2) {
        // Packs each date into one yyyymmdd number so plain integer comparison orders them; month
        // 3, day 5 contributes 305. Months and days must stay below 100 for this to hold.
        int a = y1 * 10000 + m1 * 100 + d1;
        int b = y2 * 10000 + m2 * 100 + d2;
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    public static int getDaysBetween(int y1, int m1, int d1, int y2, int m2, int d2) {
        Calendar c = Calendar.getInstance();
        // Both dates are set to noon on a cleared calendar, so a daylight-saving shift of an hour
        // cannot move either one into a neighbouring day number.
        c.clear();
        c.set(y1, m1 - 1, d1, 12, 0);
        long start = DateUtils.getDayNumber(c.getTimeInMillis());
        c.set(y2, m2 - 1, d2, 12, 0);
        long days = DateUtils.getDayNumber(c.getTimeInMillis()) - start;
        // Any second date that lies before the first returns -1, not a negative count; equal dates
        // return 0.
        return days < 0 ? -1 : (int) days;
    }

    public static boolean isSameDay(long millis) {
        return DateUtils.isSameDay(millis, System.currentTimeMillis());
    }

    /**
     * Whether tomorrow is a make-up workday (status 1) in the holiday table of the festival region.
     */
    public static boolean isDayChanged() {
        int[] d = getNextDayDate();
        // Only status 1 counts; other statuses and the no-entry case return false.
        return HolidayManager.getHolidayStatus(ApplicationManager.appContext, d[0], d[1], d[2],
                CalendarPreferences.getInstance(ApplicationManager.appContext).getWhereFes()) == 1;
    }

    public static int getMonthDayCount(int year, int month) {
        return getMonthDayCount(true, year, month, 0);
    }

    public static int getMonthDayCount(boolean isSolar, int year, int month, int isLeap) {
        if (isSolar) {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(year, month - 1, 1);
            // getActualMaximum accounts for leap years, so month 2 gives 29 or 28.
            return c.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        CnNongLiManager lunar = new CnNongLiManager();
        // For lunar months, isLeap 1 asks for the length of the year's leap month and ignores
        // month; any other value gives that month's ordinary length.
        return isLeap == 1 ? lunar.leapDays(year) : lunar.monthDays(year, month);
    }

    public static boolean isSupportedYear(int year) {
        return year >= minYear && year <= maxYear;
    }

    public static int getWeekday(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        int w = c.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday as 1; this remaps so Monday is 1 and Sunday is 7.
        return w == Calendar.SUNDAY ? 7 : w - 1;
    }

    public static String formatWeekdayText(int year, int month, int day) {
        return formatWeekdayText(ApplicationManager.appContext, year, month, day, true);
    }

    public static String formatWeekdayText(Context context, int year, int month, int day, boolean isSolar) {
        Calendar c = Calendar.getInstance();
        c.clear();
        if (isSolar) {
            c.set(year, month - 1, day);
        } else {
            // Lunar dates are first converted to solar; the returned array holds year, one-based
            // month and day.
            long[] g = new CnNongLiManager().nongliToGongli(year, month, day, false);
            c.set((int) g[0], (int) g[1] - 1, (int) g[2]);
        }
        // DAY_OF_WEEK runs from 1 for Sunday, so weekDays is indexed with Sunday at 0.
        return CnNongLiManager.weekDays[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

    public static String formatTime(int hour, int minute) {
        return formatTwoDigits(hour) + ":" + formatTwoDigits(minute);
    }

    public static String formatTime(long millis, SimpleDateFormat format) {
        return format.format(new Date(millis));
    }

    public static String formatTime(long millis, String pattern) {
        return DateUtils.formatTime(millis, pattern);
    }

    public static String formatTime(String millis, String pattern) {
        try {
            // Treats the text as epoch milliseconds. When it is null or not a number, the input
            // comes back as it is, or "" for null, instead of throwing.
            return formatTime(Long.parseLong(millis.trim()), pattern);
        } catch (Exception e) {
            return millis == null ? "" : millis;
        }
    }

    public static String formatDate(int year, int month, int day) {
        return formatDate(year, month, day, true);
    }

    public static String formatDate(int year, int month, int day, int isNormal) {
        return formatDate(year, month, day, isNormal == 1);
    }

    public static String formatDate(int year, int month, int day, boolean isSolar) {
        if (isSolar) {
            String md = formatTwoDigits(month) + "-" + formatTwoDigits(day);
            // Year 0 means "no year": month 3, day 5 gives "03-05", and any other year is prefixed
            // as year plus a dash.
            return year == 0 ? md : year + "-" + md;
        }
        // Lunar months have at most 30 days, and the lookup arrays are indexed from 0, so anything
        // outside 1 to 12 or 1 to 30 returns an empty string rather than going out of bounds.
        if (month < 1 || month > 12 || day < 1 || day > 30) {
            return "";
        }
        String md = CnNongLiManager.lunarMonth[month - 1] + CnNongLiManager.lunarDate[day - 1];
        return year == 0 ? md : year + ApplicationManager.appContext.getString(R.string.str_year) + md;
    }

    public static String formatMonthDay(int month, int day, int isNormal) {
        return formatDate(0, month, day, isNormal == 1);
    }

    public static String formatDate(Context context, int year, int month, int day, boolean isSolar) {
        return formatDate(context, true, false, isSolar, year, month, day);
    }

    public static String formatDate(Context context, boolean showYear, boolean showWeekday, boolean isSolar,
                                    int year, int month, int day) {
        StringBuilder sb = new StringBuilder();
        // A year of 0 or below is left out even when showYear is set.
        if (showYear && year > 0) {
            sb.append(year).append(context.getString(R.string.str_year));
        }
        if (isSolar) {
            // Solar parts are unpadded numbers, each followed by the year, month or day suffix
            // resource.
            sb.append(month).append(context.getString(R.string.str_month))
                    .append(day).append(context.getString(R.string.str_day));
        } else if (month >= 1 && month <= 12 && day >= 1 && day <= 30) {
            sb.append(CnNongLiManager.lunarMonth[month - 1]).append(CnNongLiManager.lunarDate[day - 1]);
        }
        if (showWeekday) {
            sb.append(" ").append(formatWeekdayText(context, year, month, day, isSolar));
        }
        return sb.toString();
    }

    public static String formatLunarDate(int year, int month, int day, Context context) {
        return formatDate(context, true, false, false, year, month, day);
    }

    public static String getYearText(int year, int month, int day, int isNormal) {
        CnNongLiManager lunar = new CnNongLiManager();
        // The zodiac animal follows the lunar year, so a solar date is converted first. Lunar
        // input is used as it is.
        int lunarYear = isNormal == 1 ? (int) lunar.calGongliToNongli(year, month, day)[0] : year;
        return lunar.AnimalsYear(lunarYear);
    }

    public static int getAstroIndex(int month, int day) {
        if (month < 1 || month > 12) {
            return 0;
        }
        // Each month splits between two signs at its ASTRO_START_DAYS day. For example, month 3
        // day 21 reaches the start day 21 and gives (3+9)%12 = 0, while day 20 gives (3+8)%12 =
        // 11. Months outside 1 to 12 return 0.
        return day >= ASTRO_START_DAYS[month - 1] ? (month + 9) % 12 : (month + 8) % 12;
    }

    public static String getAstroName(String[] names, int year, int month, int day, int isNormal) {
        if (isNormal != 1) {
            // Lunar input is converted to a solar month and day, because sign boundaries are
            // solar.
            long[] g = new CnNongLiManager().nongliToGongli(year, month, day, false);
            month = (int) g[1];
            day = (int) g[2];
        }
        int index = getAstroIndex(month, day);
        // Guards against a null or short names array by returning an empty string.
        return names != null && index < names.length ? names[index] : "";
    }

    public static String getAgeText(int years, int subCatId) {
        // Only categories 1003 and 1004 get a suffix; every other category gives an empty string.
        if (subCatId == 1003) {
            return years + ApplicationManager.appContext.getString(R.string.festival_zhousui);
        } else if (subCatId == 1004) {
            return years + ApplicationManager.appContext.getString(R.string.festival_zhouyear);
        }
        return "";
    }

    public static String getDayPeriod(Context context, int hour) {
        return context.getString(hour < 12 ? R.string.am : R.string.pm);
    }

    public static String normalizeDate(String date) {
        if (date == null) {
            return "";
        }
        // Splits on any run of non-digits so "-", "/" and "." separators all work. When the first
        // part is a four-digit year, month and day are zero-padded, so a year followed by 3 and 5
        // ends in "0305".
        String[] parts = date.trim().split("[^0-9]+");
        if (parts.length >= 3 && parts[0].length() == 4) {
            try {
                return parts[0] + formatTwoDigits(Integer.parseInt(parts[1])) + formatTwoDigits(Integer.parseInt(parts[2]));
            } catch (NumberFormatException e) {
                // Falls back to all digits of the input with separators removed, unpadded.
                return date.replaceAll("[^0-9]", "");
            }
        }
        return date.replaceAll("[^0-9]", "");
    }

    public static String extractNumber(String text) {
        if (text == null) {
            return "";
        }
        String digits = text.replaceAll("[^0-9]", "");
        Matcher m = Pattern.compile("[0-9]").matcher(text);
        // Keeps every digit in the text and adds a minus sign only when the first digit directly
        // follows '-'; for example "-12abc3" gives "-123", and "a-b12" gives "12".
        if (m.find() && m.start() > 0 && text.charAt(m.start() - 1) == '-' && digits.length() > 0) {
            return "-" + digits;
        }
        return digits;
    }

    public static boolean isDaytime(WeatherBean weather) {
        Calendar c = Calendar.getInstance();
        // Compares minutes since midnight; sunrise and sunset come from the weather's clock
        // strings.
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        int sunrise = weather == null ? -1 : parseClock(weather.sunrise);
        int sunset = weather == null ? -1 : parseClock(weather.sunset);
        // When either time is missing or unparsable, or sunrise is not before sunset, fixed bounds
        // of 06:00 to 18:00 are used instead.
        if (sunrise < 0 || sunset < 0 || sunrise >= sunset) {
            sunrise = 6 * 60;
            sunset = 18 * 60;
        }
        return now >= sunrise && now < sunset;
    }

    private static int parseClock(String clock) {
        if (clock == null) {
            return -1;
        }
        // Takes the first H:MM or HH:MM found anywhere in the text; "06:35" gives 395. Hours of 24
        // or more or minutes of 60 or more give -1.
        Matcher m = Pattern.compile("(\\d{1,2}):(\\d{2})").matcher(clock);
        if (!m.find()) {
            return -1;
        }
        int h = Integer.parseInt(m.group(1));
        int min = Integer.parseInt(m.group(2));
        return h < 24 && min < 60 ? h * 60 + min : -1;
    }

    // ---------------- weekday masks: 7 characters, Monday first, Monday is the highest bit

    public static String formatWeekBinary(String binary) {
        // Drops every character other than 0 and 1, left-pads with zeros, and keeps only the last
        // seven. So "101" becomes "0000101", and a longer string loses its leading digits.
        String s = binary == null ? "" : binary.replaceAll("[^01]", "");
        s = "0000000" + s;
        return s.substring(s.length() - 7);
    }

    public static String intToBinaryString(int value) {
        // Only the low seven bits are kept; for example 65 is binary 1000001, which marks Monday
        // and Sunday.
        return formatWeekBinary(Integer.toBinaryString(value & 0x7f));
    }

    public static int binaryStringToInt(String binary) {
        if (TextUtils.isEmpty(binary)) {
            return 0;
        }
        try {
            // Parses the whole trimmed string in base 2 without filtering it, so any character
            // other than 0 or 1 gives 0 instead of throwing.
            return Integer.parseInt(binary.trim(), 2);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean[] binaryStringToBooleans(String binary) {
        String s = formatWeekBinary(binary);
        boolean[] days = new boolean[7];
        for (int i = 0; i < 7; i++) {
            // Position 0 is Monday and position 6 is Sunday, following the leftmost-first order of
            // the padded string.
            days[i] = s.charAt(i) == '1';
        }
        return days;
    }

    public static String getCycleWeekDesc(int value) {
        return getCycleWeekDesc(binaryStringToBooleans(intToBinaryString(value)));
    }

    public static String getCycleWeekDesc(String binary) {
        return getCycleWeekDesc(binaryStringToBooleans(binary));
    }

    public static String getCycleWeekDesc(boolean[] days) {
        StringBuilder sb = new StringBuilder();
        // Also stops at the end of a shorter array. Selected days are space-separated, so value 65
        // gives "周一 周日", and no selected day gives "".
        for (int i = 0; i < 7 && i < days.length; i++) {
            if (days[i]) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append("周").append(WEEK_CHARS.charAt(i));
            }
        }
        return sb.toString();
    }

    public static ArrayList<EditTaskWeekBean> createWeekBeans() {
        // Seven beans, Monday first, carrying only their display names; callers set any selection
        // state themselves.
        ArrayList<EditTaskWeekBean> beans = new ArrayList<EditTaskWeekBean>(7);
        for (int i = 0; i < 7; i++) {
            EditTaskWeekBean bean = new EditTaskWeekBean();
            bean.name = "周" + WEEK_CHARS.charAt(i);
            beans.add(bean);
        }
        return beans;
    }

    public static String getCycleText(int cycle, int cycleWeek) {
        return RepeatSelectedView.describeCycle(cycle, cycleWeek);
    }

    public static String formatRepeatText(EcalendarTableDataBean bean) {
        return getCycleText(bean.cycle, bean.cycleWeek);
    }

    // ---------------- names and text

    public static String getCategoryName(Context context, int id) {
        switch (id) {
            case 1000:
                return context.getString(R.string.task_str);
            case 1003:
                return "生日";
            case 1004:
                return context.getString(R.string.catid_name5);
            case 1005:
                return "倒数日";
            case 4001:
                return context.getString(R.string.manager_login_daiban);
            case 5001:
                return context.getString(R.string.catid_name7);
            case 8001:
            case 8002:
                // Reminders and titled notes have no category title: the lists fall back to it
                // for a blank title, and NoteTableDataBean.fillNote would then put it in place of
                // the note text.
                return "";
            case 998:
            case 999:
                return context.getString(R.string.festival);
            default:
                // Ids 5002 to 5999 all share the generic reminder name; other unmatched ids go to
                // CategoryNames.
                if (id > 5001 && id < 6000) {
                    return context.getString(R.string.manager_login_tixing);
                }
                return CategoryNames.getCategoryName(context, id, true);
        }
    }

    public static int getCategoryIconId(int id) {
        return NoticeCategoryBean.getIconResIdByCatId(id);
    }

    public static int getSleepTypeIcon(int sleepType) {
        // Sleep type 1 and 2 map to the two alarm icons; any other type returns 0, meaning no
        // icon.
        if (sleepType == 1) {
            return R.drawable.alarm_type_quiz;
        } else if (sleepType == 2) {
            return R.drawable.alarm_type_shake;
        }
        return 0;
    }

    public static String toPlainText(String text) {
        if (text == null) {
            return "";
        }
        // The &amp; replacement runs last so that one level of escaping is undone: "&amp;lt;"
        // becomes "&lt;", not "<". Moving it earlier would decode twice.
        return text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }

    public static String convertText(String text) {
        // Text is converted through TextHelper only when the language type is 1; otherwise it is
        // returned unchanged.
        return ApplicationManager.getLanguageType() == 1 ? TextHelper.convert(text) : text;
    }

    public static ArrayList<NoteBookTodoBean> parseTodoList(String html) {
        ArrayList<NoteBookTodoBean> list = new ArrayList<NoteBookTodoBean>();
        if (html == null) {
            return list;
        }
        // The block search ignores case, but the input and value patterns are case-sensitive.
        // Because no DOTALL flag is set, '.' does not cross line breaks, so a block or tag
        // spanning lines is not matched.
        Matcher block = Pattern.compile("<inputs.*?</inputs>", Pattern.CASE_INSENSITIVE).matcher(html);
        Pattern input = Pattern.compile("<input .*?/>");
        Pattern value = Pattern.compile("value=\"(.*?)\"");
        while (block.find()) {
            Matcher item = input.matcher(block.group());
            while (item.find()) {
                NoteBookTodoBean bean = new NoteBookTodoBean();
                // An item is checked when the word "checked" appears anywhere in its tag,
                // including inside its value text.
                bean.checked = item.group().contains("checked") ? "checked" : "check";
                Matcher v = value.matcher(item.group());
                bean.content = v.find() ? v.group(1) : "";
                list.add(bean);
            }
        }
        return list;
    }

    public static String getNoteTitle(String text, List<NoteBookMediaBean> pictures, List<NoteBookMediaBean> voices) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(text)) {
            // User text is HTML-escaped first so it cannot add markup, and then its newlines
            // become <br>.
            sb.append(TextUtils.htmlEncode(text).replace("\n", "<br>"));
        }
        if (pictures != null) {
            for (NoteBookMediaBean p : pictures) {
                sb.append("<img src=\"").append(mediaSrc(p.path)).append("\"/>");
            }
        }
        if (voices != null) {
            for (NoteBookMediaBean v : voices) {
                // Each voice becomes a video element whose source carries the media id, after all
                // images.
                sb.append("<video controls=\"controls\"><source src=\"").append(mediaSrc(v.path))
                        .append("\" media_id=\"").append(v.mideaId).append("\"/></video>");
            }
        }
        return sb.toString();
    }

    private static String mediaSrc(String path) {
        return path.startsWith("http:") || path.startsWith("https:") || path.startsWith("file://") ? path : "file://" + path;
    }

    public static CharSequence getErrorText(Context context, int resId) {
        // Wraps the resource text in a black font tag and renders it with Html.fromHtml.
        return Html.fromHtml("<font color=\"#000000\">" + context.getString(resId) + "</font>");
    }

    public static String extractVerifyCode(String text) {
        if (text == null) {
            return "";
        }
        // Finds the first run of 4 to 6 digits that has no digit on either side; in "code 123456."
        // that is "123456", while a 7-digit run is skipped.
        Matcher m = Pattern.compile("(?<![0-9])[0-9]{4,6}(?![0-9])").matcher(text);
        return m.find() ? m.group() : "";
    }

    // ---------------- system calendar

    public static NoteTableDataBean convertSystemEvent(SystemCalendarEvent event, Context context) {
        Calendar c = Calendar.getInstance();
        // The display date comes from the event start in the device's default time zone.
        c.setTimeInMillis(event.startMillis);
        return convertSystemEvent(event, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), context);
    }

    public static NoteTableDataBean convertSystemEvent(SystemCalendarEvent event, int year, int month, int day, Context context) {
        NoteTableDataBean bean = new NoteTableDataBean();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(event.startMillis);
        // Builds a read-only display item. lineType 8, catId -32 and isSysCalendar mark it as a
        // system calendar event, and sub_catid 1000 gives a blank title the task category name.
        bean.lineType = 8;
        bean.sub_catid = 1000;
        bean.catId = -32;
        bean.isSysCalendar = true;
        bean.sysCalendarInfo = event;
        bean.title = TextUtils.isEmpty(event.title) ? getCategoryName(context, 1000) : event.title;
        bean.note = event.description == null ? "" : event.description;
        bean.isNormal = 1;
        bean.syear = year;
        bean.smonth = month;
        bean.sdate = day;
        // All-day events are placed at 00:00 regardless of their start instant.
        bean.shour = event.allDay ? 0 : c.get(Calendar.HOUR_OF_DAY);
        bean.sminute = event.allDay ? 0 : c.get(Calendar.MINUTE);
        // The n-fields copy the given solar date and time unchanged; no lunar conversion happens
        // here.
        bean.nyear = year;
        bean.nmonth = month;
        bean.ndate = day;
        bean.nhour = bean.shour;
        bean.nminute = bean.sminute;
        bean.time = event.startMillis;
        bean.isCanEdit = false;
        return bean;
    }

    // ---------------- ui

    public static void showToast(CharSequence text) {
        showToast(ApplicationManager.appContext, text);
    }

    public static void showToast(Context context, int resId) {
        if (context != null) {
            showToast(context, context.getString(resId));
        }
    }

    public static void showToast(Context context, final CharSequence text) {
        // Null contexts and empty text are dropped silently.
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        // Uses the application context so the queued toast does not keep an Activity reachable.
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Toasts are created on the main thread; calls from other threads are posted to the main
        // looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void hideSoftInput(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flag 0 hides the keyboard whatever way it was shown.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftInput(final View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        // The show request runs 100 ms later on the view's queue, after the focus request above.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 100);
    }

    public static void setupEditText(EditText editText) {
        editText.requestFocus();
        // Puts the cursor at the end of the existing text.
        editText.setSelection(editText.length());
    }

    public static Dialog createLoadingDialog(Context context, String message, boolean cancelable) {
        // The dialog is returned unshown; the caller must call show() and dismiss it.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public static int parseColor(String color, String alpha) {
        String hex = color == null ? "" : color.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        // A six-digit colour gets the alpha prefix; "#336699" with alpha "ff" becomes "ff336699".
        // Only an eight-digit result is parsed, and anything else gives the default teal.
        if (hex.length() == 6) {
            hex = alpha + hex;
        }
        try {
            if (hex.length() == 8) {
                // Parsed as long and then cast, so values above 0x7fffffff, such as an alpha of
                // ff, become the negative int Android uses for that ARGB colour instead of
                // overflowing parseInt.
                return (int) Long.parseLong(hex, 16);
            }
        } catch (NumberFormatException e) {
            // falls through to the default colour
        }
        return AppConstants.colorTeal;
    }

    public static int getLightColor(int color) {
        // Moves each channel four fifths of the way toward 255 with integer division; red 55
        // becomes 55 + 200*4/5 = 215. Alpha is dropped, so the result is opaque.
        int r = Color.red(color) + (255 - Color.red(color)) * 4 / 5;
        int g = Color.green(color) + (255 - Color.green(color)) * 4 / 5;
        int b = Color.blue(color) + (255 - Color.blue(color)) * 4 / 5;
        return Color.rgb(r, g, b);
    }

    public static int getThemeColor() {
        return CalendarSettings.getInstance(ApplicationManager.appContext).getPrimaryColor();
    }

    public static int getNotificationTextColor() {
        // -100: no override, the notification layout keeps its own colours.
        return -100;
    }

    public static void setCornerRadius(View view, int radius) {
        Drawable bg = view.getBackground();
        GradientDrawable d = new GradientDrawable();
        // Keeps the view's solid background colour when it has one; any other background is
        // replaced by the theme colour.
        d.setColor(bg instanceof ColorDrawable ? ((ColorDrawable) bg).getColor() : getThemeColor());
        d.setCornerRadius(radius);
        view.setBackground(d);
    }

    public static void styleButton(TextView button) {
        setCornerRadius(button, dipToPx(button.getContext(), 4));
        button.setTextColor(Color.WHITE);
    }

    // ---------------- system

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Returns the connected network's type name in upper case, or an empty string when there
        // is no connected network.
        return info == null || !info.isConnected() ? "" : info.getTypeName().toUpperCase(Locale.US);
    }

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Missing packages raise NameNotFoundException, which maps to false.
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppRunning(Context context) {
        ApplicationManager app = ApplicationManager.getInstance();
        return app != null && app.getActivityCount() >= 0;
    }

    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            // Looks up this process by its pid; null comes back when it is not listed.
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    public static void checkAppState(Context context) {
        try {
            MyService.start(context);
        } catch (Exception e) {
            // Any failure starting the service is only logged.
            logError("checkAppState: " + e.getMessage());
        }
    }

    public static String getDeviceInfo(Context context) {
        String version = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // no version
        }
        // Format is manufacturer and model, then "Android" and the OS release, then the app's
        // versionName, separated by semicolons; the version stays empty when the lookup fails.
        return Build.MANUFACTURER + " " + Build.MODEL + ";Android " + Build.VERSION.RELEASE + ";" + version;
    }

    public static String getLocale() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    public static int getAppVariant(Context context) {
        // Returns 1 only when running under that package name, otherwise 0.
        return "cn.ralvitor.ecalendar.longshi2".equals(context.getPackageName()) ? 1 : 0;
    }

    public static boolean isAdBlocked() {
        return false;
    }

    public static boolean isLiteVersion() {
        return false;
    }

    public static boolean isOverseas() {
        return false;
    }

    public static boolean shouldHideTools() {
        return false;
    }

    public static boolean shouldExcludeNotes(Context context) {
        ApplicationManager app = ApplicationManager.getInstance();
        // True only when the app is on its first run and the lock screen is enabled.
        return app != null && app.firstRun && app.getLockScreenManager() != null
                && app.getLockScreenManager().isLockEnabled();
    }

    public static int getRequestCode(Context context, long id, int from) {
        try {
            // When the database lookup throws, the id itself is used as the request code,
            // truncated to int.
            return CacheDatabase.getInstance(context).getRequestCode(id, from);
        } catch (Exception e) {
            return (int) id;
        }
    }

    public static void refreshNotice(Context context, int eventId) {
        // Tells listeners to refresh a single notice; the id travels in the "noticeId" extra.
        Intent intent = new Intent("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_UpdateOneNotice");
        intent.putExtra("noticeId", eventId);
        BroadcastUtils.sendBroadcast(context, intent);
    }

    public static void refreshAlarm(Context context, int eventId, boolean resetState) {
        if (resetState) {
            // When resetState is set, the event's other saved data is updated before the broadcast
            // that the database changed.
            CalendarDbManager.getInstance(context).updateOtherDataForSave(eventId);
        }
        BroadcastUtils.sendBroadcastAction(context, "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_DBCHANGED");
    }

    public static void clearUserCache() {
        ApplicationManager.dayEventsCache.clear();
    }

    public static void clearCaches(Context context) {
        // Only the contents of the cache directory are removed; the directory itself stays.
        deleteChildren(context.getCacheDir());
    }

    private static void deleteChildren(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // Contents go before their directory, because File.delete does not remove a directory
            // that still has entries.
            if (f.isDirectory()) {
                deleteChildren(f);
            }
            f.delete();
        }
    }

    public static void clearUserEvents(CalendarDbManager db, String uid) {
        // An empty or null uid deletes nothing.
        if (!TextUtils.isEmpty(uid)) {
            db.deleteBackupData(uid);
        }
    }

    public static void saveSyncId(Context context, String syncId) {
        SyncSettings.getInstance(context).setExtraToken(syncId);
    }

    public static void recordEvent(String eventId) {
        EventLogger.logEvent(ApplicationManager.appContext, eventId);
    }

    // ---------------- hashing and checks

    public static String md5Hex(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Any failure gives an empty string instead of an exception.
            return toHex(md.digest(data));
        } catch (Exception e) {
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xf before forDigit handles negative bytes; each byte gives two
            // lower-case hex digits.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    public static String signParams(Map<String, String> params) {
        // Keys are sorted so the signature does not depend on map order, and app_sign itself is
        // left out. For example, {b=2, a=1, app_sign=x} signs "a=1&b=2" followed by the secret. A
        // null value is appended as "null".
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if ("app_sign".equals(key)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(key).append('=').append(params.get(key));
        }
        sb.append(APP_SECRET);
        return md5Hex(sb.toString().getBytes(Charset.forName("UTF-8")));
    }

    public static boolean verifyChecksum(String path, String checksum) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            int n;
            // Reads the file in 8 KB chunks, so large files are not held in memory.
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
            // Hex case is ignored. Any failure, such as a missing file or a null checksum, returns
            // false, and the stream is closed in every case.
            return toHex(md.digest()).equalsIgnoreCase(checksum.trim());
        } catch (Exception e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    public static boolean isPhoneNumber(String text) {
        // Eleven digits: a 1, then a digit from 3 to 9, then nine more. Surrounding spaces are
        // trimmed first.
        return text != null && text.trim().matches("1[3-9][0-9]{9}");
    }

    public static boolean isEmailValid(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
    }

    public static boolean isValidPassword(String text) {
        // Six to sixteen printable ASCII characters other than space; the text is not trimmed.
        return text != null && text.matches("[\\x21-\\x7e]{6,16}");
    }

    // ---------------- links and paths

    public static boolean handleAppUrl(Activity activity, String url) {
        if (activity == null || url == null || !url.startsWith(appUrlPrefix)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // A url query parameter opens that address in WebViewActivity, with the optional title
        // parameter as its title.
        String webUrl = uri.getQueryParameter("url");
        if (!TextUtils.isEmpty(webUrl)) {
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("webUrl", webUrl);
            intent.putExtra("webTitle", uri.getQueryParameter("title"));
            activity.startActivity(intent);
            return true;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Other app links are resolved only against this app's own activities; false is returned
        // when none matches.
        intent.setPackage(activity.getPackageName());
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }

    public static String getPrivacyUrl(Context context) {
        return "file:///android_asset/privacy.html";
    }

    public static String getProtocolUrl(Context context) {
        return "file:///android_asset/protocol.html";
    }

    public static String getImagePath(Context context, String path, String fallback, boolean thumb) {
        if (TextUtils.isEmpty(path)) {
            return fallback;
        }
        if (path.startsWith("http")) {
            // Remote images get a width suffix of 240 for thumbnails, so a URL gains "!w240.jpg"
            // unless it already has a "!w" suffix.
            return thumb && !path.contains("!w") ? path + "!w" + imageSizes[1] + ".jpg" : path;
        }
        // Local file URLs lose their scheme so a plain file path comes back.
        return path.startsWith("file://") ? path.substring("file://".length()) : path;
    }

    public static double[] convertCoordinate(double x, double y, double zoom) {
        // Treats x and y as world pixel coordinates on 256-pixel tiles at the given zoom and
        // returns latitude then longitude. At the centre, where x and y are both size/2, the
        // result is 0, 0.
        double size = 256 * Math.pow(2, zoom);
        double lon = x / size * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new double[]{lat, lon};
    }
}
