/*
 * Computes when repeating calendar entries next fall due, in the Gregorian or the lunar calendar,
 * and prepares entry beans for display. calcNextOccurrence is the core search: given a search date
 * and an entry's start date, cycle and cycleWeek, it returns the day gap and the next date with a
 * leap flag. expandRepeatDates, refreshNextDate and adjustRepeatDate choose the search date, which
 * is a given date, today, or a step back from a stop date. They call the search, pull the result
 * earlier by the reminder advance through subtractSecondsDate, converting lunar dates to Gregorian
 * and back, and write the bean's n-fields. Months are 1-based throughout, a lazily created
 * CnNongLiManager is shared by these methods, and the bean factories and processBeanForDisplay use
 * the same type numbering.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.CnDayBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableBirthday;
import cn.ralvitor.ecalendar.bean.EcalendarTableCustomNoticeBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableFlightBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableMonthCycleBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableNoteBook;
import cn.ralvitor.ecalendar.bean.EcalendarTableTaskAndMeetingBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableTodoGroupBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableWaterDrugBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.AlarmTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.FestivalTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.TodoTableDataBean;
import cn.weather.cool.R;


import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReminderUtil {
    /**
     * Shared lunar converter, created lazily by expandRepeatDates, refreshNextDate and
     * adjustRepeatDate. lunarToMillis and subtractAdvance use it without creating it, so one of
     * those three must run first.
     */
    private static CnNongLiManager lunarManager;

    /**
     * Converts an ordinary (non-leap) lunar date and time of day to epoch milliseconds.
     * nongliToGongli returns the Gregorian year, 1-based month and day in its first three slots,
     * and seconds are set to 0.
     */
    public static long lunarToMillis(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        long[] dates = lunarManager.nongliToGongli(year, month, day, false);
        calendar.set((int) dates[0], (int) dates[1] - 1, (int) dates[2], hour, minute, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns the epoch milliseconds of the occurrence adjustRepeatDate finds near
     * recordData.stop_date. The passed bean is updated in place: its n-fields hold that occurrence
     * afterwards. Lunar entries (isNormal 0) go through lunarToMillis; all others are read as
     * Gregorian.
     */
    public static long getRepeatTimeMillis(NoteTableDataBean bean) {
        NoteTableDataBean noteTableDataBean = new NoteTableDataBean();
        noteTableDataBean.syear = bean.syear;
        noteTableDataBean.smonth = bean.smonth;
        noteTableDataBean.sdate = bean.sdate;
        noteTableDataBean.shour = bean.shour;
        noteTableDataBean.sminute = bean.sminute;

        noteTableDataBean.nyear = bean.nyear;
        noteTableDataBean.nmonth = bean.nmonth;
        noteTableDataBean.ndate = bean.ndate;
        noteTableDataBean.nhour = bean.nhour;
        noteTableDataBean.nminute = bean.nminute;

        noteTableDataBean.cycle = bean.cycle;
        noteTableDataBean.cycleWeek = bean.cycleWeek;

        noteTableDataBean.advance = bean.advance;
        noteTableDataBean.isNormal = bean.isNormal;
        noteTableDataBean.recordData = bean.recordData;
        // Must run before the reads below: it fills the n-fields and also creates lunarManager,
        // which lunarToMillis needs.
        adjustRepeatDate(bean, 1);
        if (bean.isNormal == 0) {
            return lunarToMillis(bean.nyear, bean.nmonth, bean.ndate, bean.nhour, bean.nminute);
        } else {
            Calendar c = Calendar.getInstance();
            // Bean months are 1-based and Calendar months 0-based, hence nmonth - 1.
            c.set(bean.nyear, bean.nmonth - 1, bean.ndate, bean.nhour, bean.nminute, 0);
            return c.getTimeInMillis();
        }
    }

    public static EcalendarTableDataBean newBeanForType(int type, int catId) {
        if (5001 == catId) {
            return new AlarmTableDataBean();
        } else if (4 == type) {
            return new TodoTableDataBean();
        } else if (2 == type) {
            return new FestivalTableDataBean();
        } else {
            return new NoteTableDataBean();
        }
    }

    /**
     * Maps an entry type, and for type 5 its catId, to the subclass that processBeanForDisplay
     * later casts to, using the same numbers as lineType there. Only types 1 and 4 break out of
     * the switch to set needShowViewType (0 and 6). Every other case returns a fresh bean
     * directly.
     */
    public static EcalendarTableDataBean beanForCategory(int type, int catId, EcalendarTableDataBean bean) {
        EcalendarTableDataBean newBean;
        int needShowViewType;
        switch (type) {
            case 1:
                newBean = new EcalendarTableNoteBook();
                needShowViewType = 0;
                break;
            case 2:
                return new EcalendarTableBirthday();
            case 3:
                return new EcalendarTableTaskAndMeetingBean();
            case 4:
                newBean = new EcalendarTableTodoGroupBean();
                needShowViewType = 6;
                break;
            case 5:
                // Categories 5002 to 5005, 5015 and 5016 share the month-cycle bean. Unlisted
                // categories fall back to the custom notice bean.
                switch (catId) {
                    case 5001:
                        return new AlarmTableDataBean();
                    case 5002:
                    case 5003:
                    case 5004:
                    case 5005:
                    case 5015:
                    case 5016:
                        return new EcalendarTableMonthCycleBean();
                    case 5017:
                        return new EcalendarTableWaterDrugBean();
                    case 5019:
                        return new EcalendarTableFlightBean();
                    default:
                        return new EcalendarTableCustomNoticeBean();
                }
            default:
                return new EcalendarTableDataBean();
        }
        newBean.needShowViewType = needShowViewType;
        return newBean;
    }

    /**
     * Finds bean's next occurrence and returns one reminder per advance time. With an advances
     * list, each reminder is a clone and bean itself is left unchanged. Otherwise bean is updated
     * with bean.advance and returned as the only element. The hour and minute of every reminder
     * start from shour and sminute.
     */
    public static ArrayList<EcalendarTableDataBean> expandRepeatDates(EcalendarTableDataBean bean, int beforYear, int beforMonth, int beforDay, int nyear, int nmonth, int ndate, boolean isLeapMonth) {
        // Created here so that the lunar conversions below and in subtractAdvance have a manager.
        if (lunarManager == null) {
            lunarManager = new CnNongLiManager();
        }
        int normal;
        int syear;
        int smonth;
        int sdate;
        int cycle;
        int cycleWeek;
        if (bean.isNormal == 1) {
            syear = bean.syear;
            smonth = bean.smonth;
            sdate = bean.sdate;
            cycle = bean.cycle;
            cycleWeek = bean.cycleWeek;
            normal = 1;
            // Gregorian searches drop the caller's leap flag; calcNextOccurrence reads it only for
            // lunar dates.
            isLeapMonth = false;
        } else {
            syear = bean.syear;
            smonth = bean.smonth;
            sdate = bean.sdate;
            cycle = bean.cycle;
            cycleWeek = bean.cycleWeek;
            normal = 0;
            // For lunar entries the before* arguments are overwritten. The search therefore starts
            // from the lunar date passed as nyear/nmonth/ndate, with isLeapMonth.
            beforYear = nyear;
            beforMonth = nmonth;
            beforDay = ndate;
        }

        // result holds the day gap, then the next year, month and day, then 1 when the occurrence
        // is in a leap lunar month.
        int[] result = calcNextOccurrence(normal == 1, beforYear, beforMonth, beforDay, isLeapMonth, syear, smonth, sdate, cycle, cycleWeek);

        boolean advancesDisabled = false;
        long[] advances = null;
        // bean.data is JSON with an optional advances array of offsets in seconds before the
        // occurrence. A parse error is only logged and leaves advances null, so the
        // single-reminder path below runs.
        if (!TextUtils.isEmpty(bean.data)) {
            try {
                JSONObject obj = new JSONObject(bean.data);
                JSONArray array = obj.optJSONArray("advances");
                if (array != null && array.length() != 0) {
                    int len = array.length();
                    advances = new long[len];
                    for (int i = 0; i < len; i++) {
                        // optLong gives 0 for an entry that is not a number, which places that
                        // reminder at the occurrence itself.
                        advances[i] = array.optLong(i);
                    }
                    // A lone -1 switches the list off, and the single reminder using bean.advance
                    // is built instead.
                    if (len == 1 && advances[0] == -1) {
                        advancesDisabled = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ArrayList<EcalendarTableDataBean> list = new ArrayList<>();
        if (advances != null && !advancesDisabled) {
            for (long advanceSeconds : advances) {
                if (bean.isNormal == 1) {
                    // Each reminder is a separate clone, so the offsets do not overwrite one
                    // another or bean. With advances [0, 3600] and an occurrence at 09:00, the
                    // list holds 09:00 and 08:00 of that day.
                    EcalendarTableDataBean copy = (EcalendarTableDataBean) bean.clone();
                    int[] shifted = subtractSecondsDate(result[1], result[2], result[3], bean.shour, bean.sminute, (int) advanceSeconds);
                    copy.nyear = shifted[0];
                    copy.nmonth = shifted[1];
                    copy.ndate = shifted[2];
                    copy.nhour = shifted[3];
                    copy.nminute = shifted[4];

                    list.add(copy);
                } else {
                    EcalendarTableDataBean copy = (EcalendarTableDataBean) bean.clone();
                    // A lunar occurrence is shifted on its Gregorian day, because an advance can
                    // cross a lunar month end, and is then converted back. Slot 6 of the back
                    // conversion is the leap flag.
                    long[] gregorian = lunarManager.nongliToGongli(result[1], result[2], result[3], result[4] == 1);
                    int[] shifted = subtractSecondsDate((int) gregorian[0], (int) gregorian[1], (int) gregorian[2], bean.shour, bean.sminute, (int) advanceSeconds);
                    long[] lunar = lunarManager.calGongliToNongli(shifted[0], shifted[1], shifted[2]);
                    copy.isLeapMonth = (int) lunar[6];
                    copy.nyear = (int) lunar[0];
                    copy.nmonth = (int) lunar[1];
                    copy.ndate = (int) lunar[2];
                    copy.nhour = shifted[3];
                    copy.nminute = shifted[4];

                    list.add(copy);
                }
            }
            // Returns here so that bean is not also added by the single-advance path.
            return list;
        }

        // Same shift as in the loop, but written into bean itself using its single advance, cast
        // to int seconds.
        if (bean.isNormal == 1) {
            int[] shifted = subtractSecondsDate(result[1], result[2], result[3], bean.shour, bean.sminute, (int) bean.advance);
            bean.nyear = shifted[0];
            bean.nmonth = shifted[1];
            bean.ndate = shifted[2];
            bean.nhour = shifted[3];
            bean.nminute = shifted[4];
        } else {
            long[] gregorian = lunarManager.nongliToGongli(result[1], result[2], result[3], result[4] == 1);
            int[] shifted = subtractSecondsDate((int) gregorian[0], (int) gregorian[1], (int) gregorian[2], bean.shour, bean.sminute, (int) bean.advance);

            long[] lunar = lunarManager.calGongliToNongli(shifted[0], shifted[1], shifted[2]);
            bean.isLeapMonth = (int) lunar[6];
            bean.nyear = (int) lunar[0];
            bean.nmonth = (int) lunar[1];
            bean.ndate = (int) lunar[2];
            bean.nhour = shifted[3];
            bean.nminute = shifted[4];
        }
        list.add(bean);
        return list;
    }

    /**
     * Parses a loaded bean's data into its subclass fields according to lineType, and sets
     * needShowViewType where the layout is fixed. Each cast requires bean to be the subclass
     * beanForCategory builds for that number; a mismatched bean throws ClassCastException.
     */
    public static void processBeanForDisplay(Context context, ArrayList<CnDayBean> cnDayList, EcalendarTableDataBean bean) {
        switch (bean.lineType) {
            case 2:
                EcalendarTableBirthday birthday = (EcalendarTableBirthday) bean;
                // Only catId 1003 birthdays parse their data. They then get astroName from the
                // astro_name string array, which is skipped when syear is 0.
                if (birthday.catId == 1003) {
                    String[] astro = context.getResources().getStringArray(R.array.astro_name);
                    birthday.stirngToBirthdayBean(birthday.data);
                    if (birthday.syear != 0) {
                        birthday.astroName = CommonUtils.getAstroName(astro, birthday.syear, birthday.smonth, birthday.sdate, birthday.isNormal);
                    }
                }
                break;
            case 1:
                EcalendarTableNoteBook notebook = (EcalendarTableNoteBook) bean;
                notebook.needShowViewType = 0;
                notebook.jsonStringToBean(notebook.data);
                String title = notebook.title;
                // The raw title is saved in sourceTitle before its markup is stripped.
                notebook.sourceTitle = title;
                if (title.contains("<inputs")) {
                    notebook.todolist = CommonUtils.parseTodoList(title);
                    title = title.replaceAll("<inputs.*?</inputs>", "");
                }
                // The remaining tags and newlines are dropped before plain-text conversion; for
                // example "<b>Buy</b>\nmilk" becomes "Buymilk" at this step.
                notebook.title = CommonUtils.toPlainText(title.replaceAll("(<.*?>)|\n", ""));
                // The original note is kept in sourceNote, and note is then replaced with
                // getNewTitle().
                notebook.sourceNote = notebook.note;
                notebook.note = notebook.getNewTitle();
                notebook.getTitle(bean.title);
                break;
            case 3:
                ((EcalendarTableTaskAndMeetingBean) bean).stirngToBeanData(bean.data, context);
                break;
            case 5:
                // Notice beans are handled by catId. Flights use view type 10 and parse their
                // data, water and drug reminders use view type 1, and other categories are left as
                // loaded.
                switch (bean.catId) {
                    case 5019:
                        EcalendarTableFlightBean flightBean = (EcalendarTableFlightBean) bean;
                        flightBean.needShowViewType = 10;
                        flightBean.getaBeanData(bean.data);
                        break;
                    case 5017:
                        Calendar c = Calendar.getInstance();
                        int h = c.get(Calendar.HOUR_OF_DAY);
                        int m = c.get(Calendar.MINUTE);
                        EcalendarTableWaterDrugBean drugBean = (EcalendarTableWaterDrugBean) bean;
                        drugBean.needShowViewType = 1;
                        // The interval method receives the current minutes since midnight: at
                        // 14:30 it gets 14 * 60 + 30 = 870.
                        drugBean.setHourIntervalTime(h * 60 + m);
                        break;
                    default:
                        // other notice categories need no preparation
                        break;
                }
                break;
            case 4:
                EcalendarTableTodoGroupBean groupBean = (EcalendarTableTodoGroupBean) bean;
                // View type 6 matches the value beanForCategory sets for type 4.
                groupBean.needShowViewType = 6;
                groupBean.jsonStringToBean(bean.data);
                break;
            default:
                new EcalendarTableDataBean();
                break;
        }
    }

    /**
     * Moves bean's n-fields to its next occurrence on or after today, minus bean.advance. Lunar
     * entries search from today's lunar date and its leap flag, and subtractAdvance converts the
     * result back to lunar and updates isLeapMonth.
     */
    public static void refreshNextDate(EcalendarTableDataBean bean) {
        if (lunarManager == null) {
            lunarManager = new CnNongLiManager();
        }
        boolean leapMonth, normal;
        // The first three slots are read as today's Gregorian year, 1-based month and day; only
        // those are kept.
        int[] myNow = CommonUtils.getTodayDate();
        if (bean.isNormal == 1) {
            normal = true;
            leapMonth = false;
            myNow = new int[]{myNow[0], myNow[1], myNow[2]};
        } else {
            long[] lunarToday = lunarManager.calGongliToNongli(myNow[0], myNow[1], myNow[2]);
            normal = false;
            myNow = new int[]{(int) lunarToday[0], (int) lunarToday[1], (int) lunarToday[2]};
            leapMonth = lunarToday[6] == 1;
        }

        int[] result = calcNextOccurrence(normal, myNow[0], myNow[1], myNow[2], leapMonth, bean.syear, bean.smonth, bean.sdate, bean.cycle, bean.cycleWeek);
        // Passing !normal selects the lunar round trip. The hour and minute come from shour and
        // sminute.
        int[] shifted = subtractAdvance(bean, result, !normal);
        bean.nyear = shifted[0];
        bean.nmonth = shifted[1];
        bean.ndate = shifted[2];
        bean.nhour = shifted[3];
        bean.nminute = shifted[4];
    }

    /**
     * Sets bean's n-fields to the occurrence found by stepping one cycle back from
     * recordData.stop_date and searching forward, minus bean.advance. Cycles 4 and 5 step back
     * cycleWeek months or days. If the stepped-back time is earlier than the start, the start fields
     * are copied unchanged with no advance.
     */
    private static void adjustRepeatDate(NoteTableDataBean bean, int index) {
        if (lunarManager == null) {
            lunarManager = new CnNongLiManager();
        }
        boolean normal;
        int[] myNow;
        Calendar c = Calendar.getInstance();
        // stop_date is in epoch milliseconds. In the Gregorian branch, c is stepped back from it
        // by one cycle and the search runs forward from there, so the occurrence found lies near
        // the stop time.
        c.setTimeInMillis(bean.recordData.stop_date);
        int[] result = {0, 0, 0, 0, 0};
        if (bean.isNormal == 1) {
            int tempNyear = bean.syear;
            int tempNmonth = bean.smonth;
            int tempNdate = bean.sdate;
            // Cycle 3 steps back index days, so each recursive call moves one day further back.
            // Cycles without a case here, such as 0 and 7, are not stepped at all.
            switch (bean.cycle) {
                case 6:
                    c.add(Calendar.DATE, -1);
                    break;
                case 2:
                    c.add(Calendar.MONTH, -1);
                    break;
                case 1:
                    c.add(Calendar.YEAR, -1);
                    break;
                case 3:
                    c.add(Calendar.DATE, -index);
                    break;
                case 4:
                    c.add(Calendar.MONTH, -bean.cycleWeek);
                    break;
                case 5:
                    c.add(Calendar.DATE, -bean.cycleWeek);
                    break;
            }
            Calendar start = Calendar.getInstance();
            start.set(tempNyear, tempNmonth - 1, tempNdate, bean.shour, bean.sminute);
            if (c.getTimeInMillis() < start.getTimeInMillis()) {
                bean.nyear = bean.syear;
                bean.nmonth = bean.smonth;
                bean.ndate = bean.sdate;
                bean.nhour = bean.shour;
                bean.nminute = bean.sminute;
                return;
            } else {
                normal = true;
                // Calendar months are 0-based, so one is added back for calcNextOccurrence.
                myNow = new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)};

                result = calcNextOccurrence(normal, myNow[0], myNow[1], myNow[2], false, bean.syear, bean.smonth, bean.sdate, bean.cycle, bean.cycleWeek);
            }
        } else {
            boolean leapMonth = false;
            // Lunar entries convert the stop date itself. Cycles 1 and 2 then step back one lunar
            // year or month below, and any other cycle leaves result as all zeros.
            long[] lunar = lunarManager.calGongliToNongli(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
            int tempNdate = (int) lunar[2];
            int tempNmonth = (int) lunar[1];
            int tempNyear = (int) lunar[0];
            if (1 == bean.cycle) {
                normal = false;
                // Day 30 becomes 29 when that month had only 29 days in the previous year, so the
                // search date exists. For example, a stop on the 30th of month 8 searches from the
                // 29th of month 8 a year earlier when that month was short.
                if (tempNdate == 30 && lunarManager.monthDays(tempNyear - 1, tempNmonth) == 29) {
                    tempNdate = 29;
                }

                myNow = new int[]{tempNyear - 1, tempNmonth, tempNdate};

                result = calcNextOccurrence(normal, myNow[0], myNow[1], myNow[2], leapMonth, bean.syear, bean.smonth, bean.sdate, bean.cycle, bean.cycleWeek);
            } else if (2 == bean.cycle) {
                // Stepping back from month 1 rolls to month 12 of the previous year.
                if (tempNmonth == 1) {
                    tempNyear--;
                    tempNmonth = 12;
                } else tempNmonth--;
                normal = false;
                // Same 30-to-29 clamp, checked against the earlier month.
                if (tempNdate == 30 && lunarManager.monthDays(tempNyear, tempNmonth) == 29) {
                    tempNdate = 29;
                }

                myNow = new int[]{tempNyear, tempNmonth, tempNdate};

                result = calcNextOccurrence(normal, myNow[0], myNow[1], myNow[2], leapMonth, bean.syear, bean.smonth, bean.sdate, bean.cycle, bean.cycleWeek);
            }
        }

        // The lunar round trip applies only when a lunar search produced a year. In every other
        // case, result goes to the Gregorian shift as it is.
        int[] shifted = subtractAdvance(bean, result, bean.isNormal != 1 && result[1] != 0);
        bean.nyear = shifted[0];
        bean.nmonth = shifted[1];
        bean.ndate = shifted[2];
        bean.nhour = shifted[3];
        bean.nminute = shifted[4];

        // For weekly repeats, the found time can still be after stop_date when the step back
        // landed past the last hit. Each retry steps back one more day, up to index 7. Example
        // with a stop on Wednesday and Monday-only repeats: index 1 searches from Tuesday and
        // finds the following Monday, which is after the stop; index 2 searches from Monday and
        // finds that day.
        if (bean.cycle == 3) {
            // clear() zeroes the seconds and milliseconds left over from stop_date, so only the
            // minute-level time is compared.
            c.clear();
            c.set(bean.nyear, bean.nmonth - 1, bean.ndate, bean.nhour, bean.nminute, 0);
            if (c.getTimeInMillis() > bean.recordData.stop_date && index < 7) {
                adjustRepeatDate(bean, index + 1);
            }
        }
    }

    /**
     * Subtracts bean.advance from the occurrence in result. A lunar occurrence is shifted on its
     * Gregorian day and converted back, and bean.isLeapMonth takes the leap flag of the result.
     */
    private static int[] subtractAdvance(EcalendarTableDataBean bean, int[] result, boolean lunar) {
        // Gregorian occurrences are shifted directly.
        if (!lunar) {
            return subtractSecondsDate(result[1], result[2], result[3], bean.shour, bean.sminute, (int) bean.advance);
        }
        long[] gregorian = lunarManager.nongliToGongli(result[1], result[2], result[3], result[4] == 1);
        int[] shifted = subtractSecondsDate((int) gregorian[0], (int) gregorian[1], (int) gregorian[2], bean.shour, bean.sminute, (int) bean.advance);
        long[] lunarDate = lunarManager.calGongliToNongli(shifted[0], shifted[1], shifted[2]);
        // The leap flag is written to bean as a side effect. shifted[3] and shifted[4] keep the
        // shifted hour and minute, since the time of day is the same in both calendars.
        bean.isLeapMonth = (int) lunarDate[6];
        shifted[0] = (int) lunarDate[0];
        shifted[1] = (int) lunarDate[1];
        shifted[2] = (int) lunarDate[2];
        return shifted;
    }

    /**
     * Returns year, 1-based month, day, hour and minute after moving a minute-precision time back
     * by second seconds; a negative value moves it forward. Calendar.add carries across days,
     * months and years: 2024-03-01 00:10 minus 900 gives 2024-02-29 23:55.
     */
    public static int[] subtractSecondsDate(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day, hour, minute, 0);
        calendar.add(Calendar.SECOND, -second);
        return new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)};
    }

    /**
     * @return 返回5个参数result[0] 相隔天数 result[1] 下次日期年份 result[2] 下次日期月份 result[3] 下次日期天数 result[4] 下次日期是否为闰月
     */
    public static int[] calcNextOccurrence(boolean isNormalCal, int beginY, int beginM, int beginD, boolean isLeap, int endY, int endM, int endD, int cycle, int cycleWeek) {
        // begin is the date to search from and end is the entry's start date. The result is the
        // first occurrence on or after begin, or the start itself when that is later. cycleWeek is
        // the weekday mask for cycle 3 and N for cycles 4, 5 and 7. Cycles not listed leave the
        // interval at 0 and end unchanged.
        int intervalDays = 0;
        // endLeap changes only in the lunar branch, so Gregorian results always report 0 in the
        // last slot.
        boolean endLeap = false;
        if (isNormalCal) {
            Date beginDate;
            Date endDate;
            switch (cycle) {
                case 0: // 不重复
                    // A one-off entry with no year takes begin's year. The interval is negative
                    // when the start is before begin, and end is returned unchanged.
                    if (endY == 0) {
                        endY = beginY;
                    }
                    // Date takes year - 1900 and a 0-based month. Dividing the millisecond gap by
                    // 86400000 and rounding gives whole days, also across a summer-time change.
                    beginDate = new Date(beginY - 1900, beginM - 1, beginD);
                    endDate = new Date(endY - 1900, endM - 1, endD);
                    intervalDays = (int) Math.round((endDate.getTime() - beginDate.getTime()) / 86400000.0);
                    break;
                case 1: // 每年
                    beginDate = new Date(beginY - 1900, beginM - 1, beginD);
                    endDate = new Date(endY - 1900, endM - 1, endD);
                    // A start still ahead of begin is the answer. Otherwise the month and day are
                    // tried in begin's year and then the next year, with the day clamped to the
                    // month length. Start 2020-02-29 and begin 2023-03-10 give 2023-02-28, which
                    // is past, then 2024-02-29, 356 days ahead.
                    if (endDate.after(beginDate)) {
                        intervalDays = (int) Math.round((endDate.getTime() - beginDate.getTime()) / 86400000.0);
                    } else {
                        int daysInMonth = CommonUtils.getMonthDayCount(isNormalCal, beginY, endM, 0);
                        Date candidateEndDate;
                        if (endD > daysInMonth) {
                            candidateEndDate = new Date(beginY - 1900, endM - 1, daysInMonth);
                        } else {
                            candidateEndDate = new Date(beginY - 1900, endM - 1, endD);
                        }
                        intervalDays = (int) Math.round((candidateEndDate.getTime() - beginDate.getTime()) / 86400000.0);
                        // endD is clamped only when this candidate is kept. If the candidate is
                        // past, the next-year attempt clamps again from the unchanged day.
                        if (intervalDays >= 0 && endD > daysInMonth) {
                            endD = daysInMonth;
                        }

                        if (intervalDays < 0) {
                            endY = beginY + 1;
                            daysInMonth = CommonUtils.getMonthDayCount(isNormalCal, endY, endM, 0);
                            if (endD > daysInMonth) {
                                candidateEndDate = new Date(endY - 1900, endM - 1, daysInMonth);
                            } else {
                                candidateEndDate = new Date(endY - 1900, endM - 1, endD);
                            }
                            intervalDays = (int) Math.round((candidateEndDate.getTime() - beginDate.getTime()) / 86400000.0);
                            if (intervalDays >= 0 && endD > daysInMonth) {
                                endD = daysInMonth;
                            }
                        } else {
                            endY = beginY;
                        }
                    }
                    break;
                case 2: // 每月
                    beginDate = new Date(beginY - 1900, beginM - 1, beginD);
                    endDate = new Date(endY - 1900, endM - 1, endD);
                    if (endDate.after(beginDate)) {
                        intervalDays = (int) Math.round((endDate.getTime() - beginDate.getTime()) / 86400000.0);
                    } else {
                        // Tries the start's day in begin's month, then in the following month,
                        // with December rolling to January of the next year. With start day 31 and
                        // begin 2023-04-15, April has 30 days, so the result is 2023-04-30, 15
                        // days ahead, with endD 30. With start day 10, April 10 is past and May 10
                        // is used.
                        int daysInMonth = CommonUtils.getMonthDayCount(isNormalCal, beginY, beginM, 0);
                        Date candidateEndDate;
                        if (endD > daysInMonth) {
                            candidateEndDate = new Date(beginY - 1900, beginM - 1, daysInMonth);
                        } else {
                            candidateEndDate = new Date(beginY - 1900, beginM - 1, endD);
                        }
                        intervalDays = (int) Math.round((candidateEndDate.getTime() - beginDate.getTime()) / 86400000.0);
                        if (intervalDays >= 0 && endD > daysInMonth) {
                            endD = daysInMonth;
                        }

                        if (intervalDays < 0) {
                            int nextY = beginY;
                            int nextM = beginM + 1;
                            if (nextM > 12) {
                                nextY++;
                                nextM = 1;
                            }
                            daysInMonth = CommonUtils.getMonthDayCount(isNormalCal, nextY, nextM, 0);
                            if (endD > daysInMonth) {
                                candidateEndDate = new Date(nextY - 1900, nextM - 1, daysInMonth);
                            } else {
                                candidateEndDate = new Date(nextY - 1900, nextM - 1, endD);
                            }
                            intervalDays = (int) Math.round((candidateEndDate.getTime() - beginDate.getTime()) / 86400000.0);
                            if (intervalDays >= 0 && endD > daysInMonth) {
                                endD = daysInMonth;
                            }
                            endY = nextY;
                            endM = nextM;
                        } else {
                            endY = beginY;
                            endM = beginM;
                        }
                    }
                    break;
                case 3: // 按星期
                    beginDate = new Date(beginY - 1900, beginM - 1, beginD);
                    endDate = new Date(endY - 1900, endM - 1, endD);
                    // A future start is kept as it is. Otherwise the weekday mask picks the first
                    // set day from begin onward, begin included.
                    if (endDate.after(beginDate)) {
                        intervalDays = (int) Math.round((endDate.getTime() - beginDate.getTime()) / 86400000.0);
                    } else {
                        Calendar c = Calendar.getInstance();
                        c.set(beginY, beginM - 1, beginD);
                        intervalDays = 0;
                        // DAY_OF_WEEK counts Sunday as 1, so subtracting 1 gives hasWeekBit's 0
                        // for Sunday. With Monday and Wednesday set (0x40 | 0x10) and begin on a
                        // Tuesday, one step reaches Wednesday and intervalDays is 1.
                        while (!hasWeekBit(c.get(Calendar.DAY_OF_WEEK) - 1, cycleWeek)) {
                            c.add(Calendar.DAY_OF_MONTH, 1);
                            intervalDays++;
                            if (intervalDays >= 7) {
                                break;
                            }
                        }
                        if (intervalDays >= 7) {
                            // no weekday is set: keep the start date
                            intervalDays = 0;
                        } else {
                            endY = c.get(Calendar.YEAR);
                            endM = c.get(Calendar.MONTH) + 1;
                            endD = c.get(Calendar.DAY_OF_MONTH);
                        }
                    }
                    break;
                case 4: // 每N个月
                    beginDate = new Date(beginY - 1900, beginM - 1, beginD);
                    endDate = new Date(endY - 1900, endM - 1, endD);
                    if (endDate.compareTo(beginDate) < 0) {
                        Calendar c = Calendar.getInstance();
                        int stepDay = endD;
                        // The start steps forward cycleWeek months until it is not before begin, so
                        // cycleWeek must be positive or the loop never ends. Calendar.add clamps an
                        // overflowing day, so Jan 31 plus one month gives Feb 28. When the day
                        // came out shorter than endD, the next step starts from the smaller of the
                        // month's length and endD.
                        do {
                            c.set(endY, endM - 1, stepDay);
                            c.add(Calendar.MONTH, cycleWeek);
                            endY = c.get(Calendar.YEAR);
                            endM = c.get(Calendar.MONTH) + 1;
                            stepDay = c.get(Calendar.DAY_OF_MONTH);
                            // Example for 2023 with start Jan 31, N=1 and begin Apr 5: the steps
                            // give Feb 28, then Mar 31 once the day is restored, then Apr 30. That
                            // ends the loop with intervalDays 25 and endD 30.
                            if (stepDay != endD) {
                                stepDay = CommonUtils.getMonthDayCount(true, endY, endM, 0);
                                if (stepDay >= endD) stepDay = endD;
                            }
                            endDate = new Date(endY - 1900, endM - 1, stepDay);
                        } while (beginDate.after(endDate));
                        intervalDays = (int) Math.round((endDate.getTime() - beginDate.getTime()) / 86400000.0);
                        endD = stepDay;
                    } else {
                        // A start on or after begin is itself the next occurrence.
                        intervalDays = (int) Math.round((endDate.getTime() - beginDate.getTime()) / 86400000.0);
                    }
                    break;
                case 5: // 每N天
                    beginDate = new Date(beginY - 1900, beginM - 1, beginD);
                    endDate = new Date(endY - 1900, endM - 1, endD);
                    if (endDate.compareTo(beginDate) >= 0) {
                        // A start on or after begin is used as it is.
                        intervalDays = (int) Math.round((endDate.getTime() - beginDate.getTime()) / 86400000.0);
                    } else {
                        intervalDays = (int) Math.round((beginDate.getTime() - endDate.getTime()) / 86400000.0);
                        // cycleWeek is the repeat length N in days and must be non-zero, since % by
                        // zero throws ArithmeticException. The remainder of the gap since the
                        // start gives the days to the next hit. With start Jan 1, begin Jan 10 and
                        // N=4, the gap is 9 and the remainder 1, so the hit is 3 days ahead on Jan
                        // 13. With N=3 the remainder is 0, so begin itself is the hit.
                        intervalDays = intervalDays % cycleWeek;
                        if (intervalDays != 0) intervalDays = cycleWeek - intervalDays;
                        Calendar c = Calendar.getInstance();
                        c.set(beginY, beginM - 1, beginD);
                        c.add(Calendar.DAY_OF_MONTH, intervalDays);
                        endY = c.get(Calendar.YEAR);
                        endM = c.get(Calendar.MONTH) + 1;
                        endD = c.get(Calendar.DAY_OF_MONTH);
                    }
                    break;
                case 6: // 每天
                    beginDate = new Date(beginY - 1900, beginM - 1, beginD);
                    endDate = new Date(endY - 1900, endM - 1, endD);
                    // A future start is kept. Otherwise every day repeats, so begin itself is the
                    // occurrence, with interval 0.
                    if (endDate.compareTo(beginDate) > 0) {
                        intervalDays = (int) Math.round((endDate.getTime() - beginDate.getTime()) / 86400000.0);
                    } else {
                        intervalDays = 0;
                        endY = beginY;
                        endM = beginM;
                        endD = beginD;
                    }
                    break;
                case 7: // 每N周
                    beginDate = new Date(beginY - 1900, beginM - 1, beginD);
                    endDate = new Date(endY - 1900, endM - 1, endD);
                    if (endDate.compareTo(beginDate) < 0) {
                        intervalDays = (int) Math.round((beginDate.getTime() - endDate.getTime()) / 86400000.0);
                        // This follows the every-N-days rule with a period of cycleWeek*7 days, and
                        // cycleWeek must be non-zero. With N=2 and a 20-day gap, 20 % 14 = 6, so
                        // the hit is 8 days ahead.
                        intervalDays = intervalDays % (cycleWeek * 7);
                        if (intervalDays != 0) intervalDays = cycleWeek * 7 - intervalDays;
                        Calendar c = Calendar.getInstance();
                        c.set(beginY, beginM - 1, beginD);
                        c.add(Calendar.DAY_OF_MONTH, intervalDays);
                        endY = c.get(Calendar.YEAR);
                        endM = c.get(Calendar.MONTH) + 1;
                        endD = c.get(Calendar.DAY_OF_MONTH);
                    } else {
                        // A start on or after begin is itself the next occurrence.
                        intervalDays = (int) Math.round((endDate.getTime() - beginDate.getTime()) / 86400000.0);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // The lunar branch makes its own manager instead of using the shared field, and
            // handles only cycles 0, 1 and 2. calNongliJiangeDays takes begin with its leap flag
            // and end with the leap flag given last, and its result is the interval.
            CnNongLiManager nongLiManager = new CnNongLiManager();
            switch (cycle) {
                case 0: // 不重复
                    if (endY == 0) {
                        endY = beginY;
                    }
                    intervalDays = nongLiManager.calNongliJiangeDays(beginY, beginM, beginD, isLeap, endY, endM, endD, false);
                    break;
                case 1: // 农历每年
                    // A start in a later year has not occurred yet, so it is used directly.
                    if (endY > beginY) {
                        intervalDays = nongLiManager.calNongliJiangeDays(beginY, beginM, beginD, isLeap, endY, endM, endD, false);
                        break;
                    }
                    // When the start's month and day fall before begin's in the year, an ordinary
                    // begin month whose leap copy exists this year still has that leap month
                    // ahead, and it becomes the occurrence. Otherwise the next year is used.
                    if (endM < beginM || (endM == beginM && endD < beginD)) {
                        if (!isLeap && endM == beginM) {
                            int leapMonth = nongLiManager.leapMonth(beginY);
                            if (leapMonth == endM) {
                                endY = beginY;
                                endLeap = true;
                            } else {
                                endY = beginY + 1;
                                endLeap = false;
                            }
                        } else {
                            endY = beginY + 1;
                            endLeap = false;
                        }
                    } else {
                        // Otherwise the occurrence is this year, and it is in the leap month only
                        // when begin is already in the leap copy of the same month.
                        endY = beginY;
                        endLeap = isLeap && endM == beginM;
                    }
                    // Day 30 is replaced with the length of the target month, leap or ordinary, so
                    // an entry on the 30th lands on the last day of a 29-day month.
                    if (endD == 30) {
                        if (endLeap) {
                            endD = nongLiManager.leapDays(endY);
                        } else {
                            endD = nongLiManager.monthDays(endY, endM);
                        }
                    }
                    intervalDays = nongLiManager.calNongliJiangeDays(beginY, beginM, beginD, isLeap, endY, endM, endD, endLeap);
                    break;
                case 2: // 农历每月
                    // A start in or before begin's month repeats from begin's month. A later start
                    // is used directly, with no leap flag.
                    if (endY < beginY || (endY == beginY && endM <= beginM)) {
                        // Day 30 is clamped to the length of begin's month, using the leap month's
                        // length when begin is in a leap month.
                        if (endD == 30) {
                            if (isLeap) {
                                endD = nongLiManager.leapDays(beginY);
                            } else {
                                endD = nongLiManager.monthDays(beginY, beginM);
                            }
                        }
                        // Order of choice: this month if the day is still ahead; else the leap
                        // copy of the same month if begin is in the ordinary month and this year
                        // has one; else the next month, with month 12 rolling to month 1 of the
                        // next year.
                        if (endD >= beginD) {
                            endY = beginY;
                            endM = beginM;
                            endLeap = isLeap;
                        } else if (!isLeap && nongLiManager.leapMonth(beginY) == beginM) {
                            endY = beginY;
                            endM = beginM;
                            endLeap = true;
                        } else if (beginM != 12) {
                            endY = beginY;
                            endM = beginM + 1;
                            endLeap = false;
                        } else {
                            endY = beginY + 1;
                            endM = 1;
                            endLeap = false;
                        }
                        intervalDays = nongLiManager.calNongliJiangeDays(beginY, beginM, beginD, isLeap, endY, endM, endD, endLeap);
                    } else {
                        intervalDays = nongLiManager.calNongliJiangeDays(beginY, beginM, beginD, isLeap, endY, endM, endD, false);
                    }
                    break;
                default:
                    break;
            }
        }
        return new int[]{intervalDays, endY, endM, endD, endLeap ? 1 : 0};
    }

    /**
     * 查询mWeekBit变量 判断w有没设置闹铃
     *
     * @param w w＝0（星期天） 1（星期一）～6（星期六）
     */
    public static boolean hasWeekBit(int w, int mWeekBit) {
        // Sunday is the lowest bit (1), and the other days run downward from Monday at 0x40 to
        // Saturday at 2. For example, a mask of 0x41 sets Sunday and Monday. Any w outside 0 to 6
        // gives false.
        boolean res = false;
        switch (w) {
            case 0:
                if ((mWeekBit & 1) == 1) res = true;
                break;
            case 1:
                if ((mWeekBit & 0x40) == 0x40) res = true;
                break;
            case 2:
                if ((mWeekBit & 0x20) == 0x20) res = true;
                break;
            case 3:
                if ((mWeekBit & 0x10) == 0x10) res = true;
                break;
            case 4:
                if ((mWeekBit & 8) == 8) res = true;
                break;
            case 5:
                if ((mWeekBit & 4) == 4) res = true;
                break;
            case 6:
                if ((mWeekBit & 2) == 2) res = true;
                break;
        }
        return res;
    }
}
