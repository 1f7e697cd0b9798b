/*
 * Builds a display list of reminder and event records by walking month after month from a start
 * month, forward when sortOrder is 1 (keeping today and later) or backward when it is 0 (keeping
 * today and earlier). For each month, loadMonthRecords fetches the day beans, fills them from a
 * database cursor and, for some query modes, from the system calendar. buildRecordList then
 * filters, sorts and appends them with month headers to resultList, and recurses into the next or
 * previous month until enough items or months are gathered. resultList, itemCount, monthsLoaded,
 * passedIds and the last-header month are shared across these recursive calls. A public query
 * method must run first, because only it sets today, sortOrder and queryMode.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.Time;

import cn.ralvitor.ecalendar.bean.CnDayBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarEventLoader;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.EventReminderUtil;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.common.CalendarLoader;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.TodoTableDataBean;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

import org.json.JSONObject;


/**
 * 分月加载查询日程事件的类
 */
public class MonthRecordLoader {

    private Context context;
    private int year;
    private int month;
    private int lastYear;
    private int lastMonth;
    /**
     * Item target for one query: the walk keeps adding months only while itemCount is below this.
     */
    private final int maxCount = 10;
    /**
     * Month limit for the walk while under maxCount; setMaxCounts can change it.
     */
    private int maxMonths = 12;
    /**
     * Forward-only extended limit used when no item at all has been found; reaching it fires the
     * callback.
     */
    private int maxWindow = 18;
    /**
     * Records emitted so far in the current query, counted in addDayRecords; reset only when a
     * query starts fresh.
     */
    private int itemCount = 0;
    /**
     * Months visited in the current query, starting at 1 for the first month.
     */
    private int monthsLoaded = 1;
    /**
     * From CommonUtils.getTodayDate; indexes 0 to 4 are read as year, month, date, hour and
     * minute.
     */
    private int[] today;
    /**
     * String ids already emitted, so an event placed on several days is listed once; it persists
     * across months and queries until reset or releaseCache.
     */
    private ArrayList<String> passedIds = new ArrayList<>();
    private ArrayList<String> passedIdsBackup = new ArrayList<>();
    private CalendarEventLoader fetcher = new CalendarEventLoader();
    /**
     * Accumulates records and headers across all recursive months of one query and is the list
     * returned.
     */
    private ArrayList<EcalendarTableDataBean> resultList = new ArrayList<>();
    /**
     * Staging list for the backward order; it is emptied into resultList after each month.
     */
    private ArrayList<EcalendarTableDataBean> pendingList = new ArrayList<>();
    /**
     * Passed to the database queries; the values -2 and -32 also pull system calendar events.
     */
    private int queryMode = -2;
    private RecordCallback callback;

    private boolean loaded = false;
    /**
     * Cursor rows whose id equals this are skipped; -1 disables the check.
     */
    private int lastId = -1;
    /**
     * 1 selects forward order and 0 backward; the day loop, date filter, query choice and
     * comparator all branch on it.
     */
    private int sortOrder = 1;
    /**
     * Created lazily on first use in loadMonthReminders.
     */
    private CalendarLoader calendarLoader;

    public MonthRecordLoader(Context context) {
        this.context = context;
    }

    /** 构建月份标题项 */
    private EcalendarTableDataBean createMonthHeader(EcalendarTableDataBean record) {
        // Returns null while records stay in the month of the previous header, so each month gets
        // one header. Example: records in March, March, April give headers before the first March
        // and first April record. lastYear and lastMonth survive across months and queries until
        // reset.
        if (record.cnb_normalYear == lastYear && record.cnb_normalMonth == lastMonth) {
            return null;
        }
        lastYear = record.cnb_normalYear;
        lastMonth = record.cnb_normalMonth;
        EcalendarTableDataBean bean = new EcalendarTableDataBean();
        bean.cnb_normalYear = record.cnb_normalYear;
        bean.cnb_normalMonth = record.cnb_normalMonth;
        bean.cnb_normalDate = record.cnb_normalDate;
        bean.nyear = record.cnb_normalYear;
        bean.nmonth = record.cnb_normalMonth;
        bean.ndate = record.cnb_normalDate;
        bean.cnb_chinaMonth_str = record.cnb_chinaMonth_str;
        // View type 3 marks a header; the comparator and the bottom-line pass rely on it.
        bean.needShowViewType = 3;
        bean.viewBgState = 0;
        return bean;
    }

    /** 读取指定月的记录列表 */
    private ArrayList<EcalendarTableDataBean> loadMonthRecords(int year, int month, boolean isContinue,
            boolean showMonthTitle, boolean showChallenge, boolean showNote) {
        CommonUtils.log("读取数据getOneMonthRecordDataMethod：" + year + "年" + month + "月---isContinueReadRecord:"
                + isContinue);
        // A fresh query clears the accumulators, while a continuation keeps adding to them;
        // passedIds is not cleared here.
        if (!isContinue) {
            this.resultList.clear();
            this.itemCount = 0;
            this.monthsLoaded = 1;
        }

        // The order matters: day beans come first, then the database fills them, then system
        // events, and buildRecordList reads the filled oneDayAllData.
        ArrayList<CnDayBean> days = this.fetcher.getMonthDaysBasic(context, year, month);
        fillRemindersFromDb(context, days, queryMode, showChallenge, showNote);

        // Only these two query modes merge system calendar events.
        if (queryMode == -2 || queryMode == -32) {
            this.loadMonthReminders(year, month, days);
        }

        // Records the month visited last, which getYear and getMonth report.
        this.year = year;
        this.month = month;

        // buildRecordList may recurse back into this method, so this call returns the whole
        // accumulated list.
        return this.buildRecordList(days, showMonthTitle, showChallenge, showNote);
    }

    private ArrayList<EcalendarTableDataBean> buildRecordList(ArrayList<CnDayBean> days, boolean showMonthTitle,
            boolean showChallenge, boolean showNote) {
        ArrayList<EcalendarTableDataBean> dayRecords = new ArrayList<>();
        // today must already be set by a query method.
        int todayYear = this.today[0];
        int todayMonth = this.today[1];
        int todayDate = this.today[2];
        // The month being built is taken from its first day bean.
        int year = days.get(0).normalYear;
        int month = days.get(0).normalMonth;
        // 今天的日期，格式为 yyyyMMdd 的整数
        long todayKey = todayDate + todayMonth * 100 + todayYear * 10000;
        int len = days.size();
        // Day order only affects insertion; values other than 0 and 1 add no records at all.
        if (this.sortOrder == 1) {
            for (int i = 0; i < len; i++) {
                this.addDayRecords(days, i, todayKey, dayRecords);
            }
        } else if (this.sortOrder == 0) {
            for (int i = len - 1; i > -1; i--) {
                this.addDayRecords(days, i, todayKey, dayRecords);
            }
        }
        // Sorting groups by year and month and then orders by date and time in the direction of
        // sortOrder.
        Collections.sort(dayRecords, new RecordComparator());

        int size = dayRecords.size();
        for (int i = 0; i < size; i++) {
            EcalendarTableDataBean record = dayRecords.get(i);
            EcalendarTableDataBean monthHeader = null;
            if (showMonthTitle) {
                monthHeader = this.createMonthHeader(record);
            }
            if (this.sortOrder == 1) {
                if (monthHeader != null) {
                    // Clears the bottom line of the item just before a new header, except for the
                    // first record of this month.
                    if (i > 0) {
                        this.resultList.get(this.resultList.size() - 1).isNeedShowBottomLine = false;
                    }
                    this.resultList.add(monthHeader);
                } else {
                    record.isNeedShowBottomLine = true;
                }
                this.resultList.add(record);
            } else {
                // Backward order stages records and headers in pendingList before they reach
                // resultList.
                if (monthHeader != null) {
                    this.pendingList.add(monthHeader);
                }
                this.pendingList.add(record);
            }
        }

        if (this.pendingList.size() > 0) {
            this.resultList.addAll(this.pendingList);
            this.pendingList.clear();
        }
        // Recomputes bottom lines over the whole resultList, earlier months included: the last
        // item and any item just before a header get none, all others get one. Example: [H, a, b,
        // H, c] gives H and a a line, b and c none.
        if (showMonthTitle) {
            int reArrangeLen = this.resultList.size();
            if (reArrangeLen != 0) {
                this.resultList.get(reArrangeLen - 1).isNeedShowBottomLine = false;
            }
            for (int i = reArrangeLen - 1; i > 0; i--) {
                if (this.resultList.get(i).needShowViewType == 3) {
                    this.resultList.get(i - 1).isNeedShowBottomLine = false;
                } else {
                    this.resultList.get(i - 1).isNeedShowBottomLine = true;
                }
            }
        }

        int nextMonth;
        int nextYear;
        if (this.sortOrder == 1) {
            // With defaults 10 and 12, if January yields 4 items then 4 < 10 and 1 < 12, so
            // February is loaded next; this repeats until 10 items or 12 months.
            if (itemCount < maxCount && monthsLoaded < maxMonths) {
                this.monthsLoaded++;
                int[] nextMonthData = CommonUtils.getNextMonth(year, month);
                nextYear = nextMonthData[0];
                nextMonth = nextMonthData[1];
            } else if (itemCount == 0 && monthsLoaded <= maxWindow) {
                if (monthsLoaded == maxWindow) {
                    if (callback != null) {
                        callback.onLoaded();
                    }
                    return this.resultList;
                }
                this.monthsLoaded++;
                int[] nextMonthData = CommonUtils.getNextMonth(year, month);
                nextYear = nextMonthData[0];
                nextMonth = nextMonthData[1];
            } else {
                return this.resultList;
            }
        } else {
            // The backward walk has no extended window for empty results.
            if (itemCount < maxCount && monthsLoaded < maxMonths) {
                this.monthsLoaded++;
                int[] nextMonthData = CommonUtils.getPreviousMonth(year, month);
                nextYear = nextMonthData[0];
                nextMonth = nextMonthData[1];
            } else {
                return this.resultList;
            }
        }

        // Recursion depth is bounded by the month limits above.
        return this.loadMonthRecords(nextYear, nextMonth, true, showMonthTitle, showChallenge, showNote);
    }

    private void loadMonthReminders(int year, int month, ArrayList<CnDayBean> days) {
        // With no calendar loader and no context, system events are silently left out.
        if (this.calendarLoader == null) {
            if (context == null) {
                return;
            }
            this.calendarLoader = CalendarLoader.getInstance(context);
        }

        // The preference is read through ApplicationManager.appContext, not the context field.
        if (CalendarPreferences.getInstance(ApplicationManager.appContext).isNeedShowSystemCalendar()) {
            ArrayList<SystemCalendarEvent> sysEvents = calendarLoader.getMonthEvents(year, month);
            this.attachSystemEvents(sysEvents, days);
        }
    }

    private void fillRemindersFromDb(Context context, ArrayList<CnDayBean> days, int mode, boolean showChallenge,
            boolean showNote) {
        // Empty input returns early; the code below reads the last two day beans, so at least two
        // days are needed.
        if (days == null || days.size() <= 0) {
            return;
        }
        int firstNormalYear = days.get(0).normalYear;
        int firstNormalMonth = days.get(0).normalMonth;
        int firstChinaYear = days.get(0).chinaYear;
        int firstChinaMonth = days.get(0).chinaMonth;
        int firstChinaDay = days.get(0).chinaDate;
        int firstIsLeap = days.get(0).isLeapMonth ? 1 : 0;
        int lastIndex = days.size() - 1;
        // Chooses the last lunar month of the range. If the last day starts a lunar month that
        // differs from both the second-to-last day's and the first day's, the range ends at the
        // second-to-last day. Example: lunar 5 on the 1st, lunar 6 on the 30th, lunar 7 on the
        // 31st gives lunar 6.
        if (days.get(days.size() - 1).chinaMonth != days.get(days.size() - 2).chinaMonth
                && firstChinaMonth != days.get(days.size() - 2).chinaMonth) {
            lastIndex = days.size() - 2;
        }
        int lastChinaYear = days.get(lastIndex).chinaYear;
        int lastChinaMonth = days.get(lastIndex).chinaMonth;
        int lastIsLeap = days.get(lastIndex).isLeapMonth ? 1 : 0;
        int totalDays = days.size();
        // Lengths from getMonthDayCount for the first and last lunar months, passed on to
        // placeEventOnDays.
        int firstDayIndex = CommonUtils.getMonthDayCount(false, firstChinaYear, firstChinaMonth, firstIsLeap);
        int lastDayIndex = CommonUtils.getMonthDayCount(false, lastChinaYear, lastChinaMonth, lastIsLeap);

        Cursor cursor;
        CalendarDbManager db = CalendarDbManager.getInstance(context);
        // Forward order uses the query that honours the challenge and note flags; backward order
        // uses a different query without them.
        if (sortOrder == 1) {
            cursor = db.queryEventsFiltered(firstNormalYear, firstNormalMonth, firstChinaYear, firstChinaMonth,
                    lastChinaYear, lastChinaMonth, mode, showChallenge, showNote);
        } else {
            cursor = db.queryRecurringEvents(firstNormalYear, firstNormalMonth, firstChinaYear, firstChinaMonth,
                    lastChinaYear, lastChinaMonth, mode);
        }
        String[] zodiacSigns = context.getResources().getStringArray(R.array.astro_name);
        boolean isWeatherNotify = CalendarSettings.getInstance(context).isWeatherNotify();

        if (cursor != null && cursor.moveToFirst()) {
            CommonUtils.logInfo(firstNormalYear + "-" + firstNormalMonth + "月提醒数据行数=" + cursor.getCount());

            // A continue inside this do-while still reaches moveToNext in the condition, so
            // skipped rows do not stall the loop.
            do {
                int currentId = cursor.getInt(0);
                if (lastId != -1 && currentId == lastId) {
                    continue;
                }
                int type = cursor.getInt(5);
                int categoryId = cursor.getInt(8);
                int subCategoryId = cursor.getInt(28);
                // Rows of type 4 or sub-category 5001 are never placed, and type 2 needs
                // showChallenge.
                if (type == 4 || subCategoryId == 5001) {
                    continue;
                }
                if (type == 2 && !showChallenge) {
                    continue;
                }

                // The bean class comes from the type and sub-category; the NoteTableDataBean casts
                // below rely on it for types 8 and 1.
                EcalendarTableDataBean eventBean = EventReminderUtil.newBeanForType(type, subCategoryId);
                eventBean.id = cursor.getInt(0);
                eventBean.sid = cursor.getString(1);
                eventBean.flag = cursor.getInt(2);
                eventBean.isSyn = cursor.getInt(3);
                eventBean.lineType = type;
                eventBean.title = cursor.getString(6);
                eventBean.sourceTitle = cursor.getString(6);
                eventBean.note = cursor.getString(7);
                eventBean.catId = categoryId;
                eventBean.sub_catid = subCategoryId;
                // A blank title falls back to the category name of sub_catid, while sourceTitle
                // keeps the raw column.
                eventBean.title = (eventBean.title == null || TextUtils.isEmpty(eventBean.title.trim())) ? CommonUtils
                        .getCategoryName(context, eventBean.sub_catid) : eventBean.title;
                eventBean.isRing = cursor.getInt(9);
                eventBean.isNormal = cursor.getInt(11);
                eventBean.syear = cursor.getInt(12);
                eventBean.smonth = cursor.getInt(13);
                eventBean.sdate = cursor.getInt(14);
                eventBean.shour = cursor.getInt(15);
                eventBean.sminute = cursor.getInt(16);
                eventBean.advance = cursor.getLong(22);
                eventBean.cycle = cursor.getInt(23);
                eventBean.cycleWeek = cursor.getInt(24);
                eventBean.data = cursor.getString(25);
                eventBean.otherData = cursor.getString(26);
                eventBean.time = cursor.getLong(27);
                // Parses the data column only after all plain fields are set.
                eventBean.convert2DataBean(eventBean.data);
                eventBean.isFutureData = (sortOrder == 1);

                if (eventBean.lineType == 8 || eventBean.lineType == 1) {
                    NoteTableDataBean textBean = (NoteTableDataBean) eventBean;
                    textBean.normalizeText();
                }

                // In backward order a type 8 note whose JSON stop_date in milliseconds lies after
                // now is dropped. A missing stop_date reads as 0 and the row is kept; a parse
                // failure is printed and the row is kept.
                if (sortOrder == 0 && eventBean.lineType == 8) {
                    NoteTableDataBean noteBean = (NoteTableDataBean) eventBean;
                    try {
                        JSONObject json = new JSONObject(noteBean.data);
                        if (json.optLong("stop_date", 0) > System.currentTimeMillis()) {
                            continue;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // With the weather-notify setting off, isRing is zeroed before placement.
                if (!isWeatherNotify && eventBean.sub_catid != 5001) {
                    eventBean.isRing = 0;
                }
                // Adds the bean to the matching day beans using the Gregorian and lunar ranges
                // computed above.
                fetcher.placeEventOnDays(eventBean, days, firstNormalYear, firstNormalMonth, totalDays, firstChinaYear,
                        firstChinaMonth, firstDayIndex, lastChinaYear, lastChinaMonth, lastDayIndex, firstChinaDay,
                        zodiacSigns);

                // For type 1 the n* fields are copied from the start fields after placement, so
                // these values win over any set there.
                if (eventBean.lineType == 1) {
                    eventBean.nyear = eventBean.syear;
                    eventBean.nmonth = eventBean.smonth;
                    eventBean.ndate = eventBean.sdate;
                    eventBean.nhour = eventBean.shour;
                    eventBean.nminute = eventBean.sminute;
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    private void addDayRecords(ArrayList<CnDayBean> days, int index, long todayKey, ArrayList<EcalendarTableDataBean> result) {
        CnDayBean dayData = days.get(index);
        // Days with no data add nothing.
        if (dayData.oneDayAllData.size() == 0) {
            return;
        }
        // Same yyyyMMdd key as today. Example: 20240315 against today 20240320 is dropped in
        // forward order and kept in backward order.
        int dateToInt = dayData.normalDate + dayData.normalMonth * 100 + dayData.normalYear * 10000;
        if (sortOrder == 1) {
            if (dateToInt < todayKey) {
                return;
            }
        } else {
            if (dateToInt > todayKey) {
                return;
            }
        }

        boolean isToday = (today[0] == dayData.normalYear && today[1] == dayData.normalMonth && today[2] == dayData.normalDate);
        // Current time as HHmm, e.g. 14:30 gives 1430.
        int currentTime = today[3] * 100 + today[4];

        for (EcalendarTableDataBean eventBean : dayData.oneDayAllData) {
            boolean isPassed = false;
            if (eventBean.isAdC7) {
                continue;
            }
            // On today, an event counts as passed when its start HHmm is not after now. Example:
            // now 1430, event 09:05 gives 905, so it has passed; backward order keeps only passed
            // ones.
            if (isToday) {
                int eventTime = eventBean.shour * 100 + eventBean.sminute;
                if (currentTime >= eventTime) {
                    isPassed = true;
                } else {
                    isPassed = false;
                }

                if (!isPassed && sortOrder == 0) {
                    continue;
                }
            }
            // Forward order drops events of today that have passed, so the passed branches below
            // run only in backward order.
            if (isPassed && sortOrder == 1) {
                continue;
            }

            boolean skip = false;
            // Duplicates are keyed by the system calendar id for system events and by the bean id
            // otherwise; the first day that emits an id wins and later days skip it.
            if (eventBean.isSysCalendar) {
                NoteTableDataBean textBean = (NoteTableDataBean) eventBean;
                if (passedIds.contains(textBean.sysCalendarInfo.id + "")) {
                    skip = true;
                } else {
                    if (isPassed) {
                        // A passed event is kept and flagged only for cycle values 0, 1, 2 and 4;
                        // other cycles are skipped.
                        if (eventBean.cycle == 1 || eventBean.cycle == 2
                                || eventBean.cycle == 4 || eventBean.cycle == 0) {
                            eventBean.isPassReminderOrEvent = true;
                            passedIds.add(textBean.sysCalendarInfo.id + "");
                            skip = false;
                        } else {
                            skip = true;
                        }
                    } else {
                        passedIds.add(textBean.sysCalendarInfo.id + "");
                        skip = false;
                    }
                }
            } else {
                if (passedIds.contains(eventBean.id + "")) {
                    skip = true;
                } else {
                    if (isPassed) {
                        if (eventBean.cycle == 1 || eventBean.cycle == 2
                                || eventBean.cycle == 4 || eventBean.cycle == 0) {
                            eventBean.isPassReminderOrEvent = true;
                            passedIds.add(eventBean.id + "");
                            skip = false;
                        } else {
                            skip = true;
                        }
                    } else {
                        passedIds.add(eventBean.id + "");
                        skip = false;
                    }
                }
            }
            if (!skip) {
                eventBean.isTodayData = isToday;
                // This count drives whether buildRecordList loads another month.
                this.itemCount++;
                // The day gap is computed from today to this day's Gregorian date.
                eventBean.jiangGeDays = EventReminderUtil.calcNextOccurrence(true, today[0], today[1], today[2], false,
                        dayData.normalYear, dayData.normalMonth, dayData.normalDate, 1, 0);
                // View type 5 is the default; type 4 beans get type 0 after their sub-items are
                // counted, and the cast relies on the bean class.
                eventBean.needShowViewType = 5;
                if (eventBean.lineType == 4) {
                    TodoTableDataBean todoBean = (TodoTableDataBean) eventBean;
                    todoBean.countDoneSubTodos();
                    eventBean.needShowViewType = 0;
                }
                eventBean.convert2DataBean(eventBean.data);
                result.add(eventBean);
            }
        }
    }

    private void attachSystemEvents(ArrayList<SystemCalendarEvent> events, ArrayList<CnDayBean> days) {
        // A null or empty event list leaves the days untouched.
        if (events == null || events.size() == 0) {
            return;
        }

        int firstNormalYear = days.get(0).normalYear;
        int firstNormalMonth = days.get(0).normalMonth;

        Time monthStart = new Time();
        // Raw time zone offset in whole hours, e.g. 28800000 ms for UTC+8 gives 8, which shifts
        // the month start to 08:00 on the 1st.
        int hourGap = TimeZone.getDefault().getRawOffset() / 60 / 1000 / 60;
        // Time.set takes second, minute, hour, day, zero-based month and year, hence month minus
        // 1.
        monthStart.set(0, 0, 0, 1, firstNormalMonth - 1, firstNormalYear);
        monthStart.hour += hourGap;
        // Julian day of the month's first day, used to turn event Julian days into zero-based day
        // offsets.
        int firstDayJulianDay = Time.getJulianDay(monthStart.toMillis(true), monthStart.gmtoff);

        Calendar calendar = Calendar.getInstance();
        for (SystemCalendarEvent event : events) {
            calendar.clear();
            calendar.setTimeInMillis(event.startMillis);
            int startYear = calendar.get(Calendar.YEAR);
            int startMonth = calendar.get(Calendar.MONTH) + 1;
            int startDay = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.clear();
            calendar.setTimeInMillis(event.endMillis);
            int endYear = calendar.get(Calendar.YEAR);
            int endMonth = calendar.get(Calendar.MONTH) + 1;
            int endDay = calendar.get(Calendar.DAY_OF_MONTH);

            // A single-day event goes to index startDay minus 1; an index past the month makes the
            // method return, so later events in the list are not attached.
            if (startDay == endDay && startMonth == endMonth && startYear == endYear) {
                NoteTableDataBean sysEventBean = CommonUtils.convertSystemEvent(event, startYear, startMonth, startDay,
                        ApplicationManager.appContext);
                int index = startDay - 1;
                if (index >= days.size()) {
                    return;
                }
                CnDayBean day = days.get(index);
                day.eventNum++;
                day.addOneBean2oneDayAllData(sysEventBean);
            } else {
                // Multi-day events are laid out by offset from the month start, clamped to 0 so
                // days before the month are skipped. Example: start at offset -3 (the 28th of a
                // 31-day previous month) and end at offset 1 loop i over 0 and 1, giving dates
                // 28+3=31 and 32, which the lenient Calendar rolls to the 1st and 2nd.
                int firstEventDay = event.startJulian - firstDayJulianDay;
                int lastEventDay = event.endJulian - firstDayJulianDay;
                int eventStartDay = firstEventDay;
                if (eventStartDay < 0) {
                    eventStartDay = 0;
                }
                for (int i = eventStartDay; i <= lastEventDay; ++i) {
                    calendar.set(startYear, startMonth - 1, startDay);
                    calendar.set(Calendar.DATE, startDay + i - firstEventDay);
                    int eventYear = calendar.get(Calendar.YEAR);
                    int eventMonth = (calendar.get(Calendar.MONTH) + 1);
                    int eventDate = calendar.get(Calendar.DATE);
                    int index = eventDate - 1;
                    if (index < days.size()) {
                        NoteTableDataBean sysEventBean = CommonUtils.convertSystemEvent(event, eventYear, eventMonth,
                                eventDate, ApplicationManager.appContext);
                        CnDayBean day = days.get(index);
                        // The index comes from the day of month alone, so this check keeps dates
                        // from another month off these days.
                        if (day.normalYear == eventYear && day.normalMonth == eventMonth) {
                            day.eventNum++;
                            day.addOneBean2oneDayAllData(sysEventBean);
                        }
                    }
                }
            }
        }
    }

    /**
     * Last month visited by a query, or 0 after reset.
     */
    public int getYear() {
        return year;
    }

    /**
     * Starts a fresh query with notes always shown; order should be 1 or 0.
     */
    public ArrayList<EcalendarTableDataBean> queryMonthRecords(int year, int month, int type, int order,
            boolean showMonthTitle, boolean showChallenge) {
        this.loaded = true;
        this.sortOrder = order;
        this.queryMode = type;
        this.today = CommonUtils.getTodayDate();
        return this.loadMonthRecords(year, month, false, showMonthTitle, showChallenge, true);
    }

    /**
     * Same as queryMonthRecords but with the note flag given by the caller.
     */
    public ArrayList<EcalendarTableDataBean> queryMonthRecordsWithFlag(int year, int month, int mode, int order,
                                                                       boolean showMonthTitle, boolean showChallenge, boolean showNote) {
        loaded = true;
        sortOrder = order;
        this.queryMode = mode;
        today = CommonUtils.getTodayDate();
        return this.loadMonthRecords(year, month, false, showMonthTitle, showChallenge, showNote);
    }

    /**
     * New limits apply from the next month step on.
     */
    public void setMaxCounts(int monthCount, int windowCount) {
        this.maxMonths = monthCount;
        this.maxWindow = windowCount;
    }

    public void setCallback(RecordCallback callback) {
        this.callback = callback;
    }

    public void setLoaded(boolean isLoaded) {
        this.loaded = isLoaded;
    }

    public int getMonth() {
        return month;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Clears the id lists; if no query has set loaded, they are also dropped to null.
     */
    public void releaseCache() {
        passedIds.clear();
        passedIdsBackup.clear();
        if (!loaded) {
            passedIds = null;
            passedIdsBackup = null;
        }
    }

    /**
     * Forgets emitted ids, the header month and the last visited month; resultList and itemCount
     * are cleared by the next fresh query instead.
     */
    public void reset() {
        lastId = -1;
        passedIds.clear();
        passedIdsBackup.clear();
        year = 0;
        month = 0;
        lastYear = 0;
        lastMonth = 0;
    }

    /**
     * Orders by year and month ascending whatever the sortOrder, a header before records of its
     * month, then date, then type 4 records first, then hour and minute. Date and time run
     * ascending in forward order and descending in backward order. Example: forward 9:00 precedes
     * 14:00 on one day, backward the reverse.
     */
    private class RecordComparator implements Comparator {
        RecordComparator() {
        }

        private int compareRecords(EcalendarTableDataBean a, EcalendarTableDataBean b) {
            if (a.cnb_normalYear > b.cnb_normalYear) {
                return 1;
            } else if (a.cnb_normalYear < b.cnb_normalYear) {
                return -1;
            }

            if (a.cnb_normalMonth > b.cnb_normalMonth) {
                return 1;
            } else if (a.cnb_normalMonth < b.cnb_normalMonth) {
                return -1;
            }

            if (a.needShowViewType == 3
                    && b.needShowViewType != 3) {
                return -1;
            } else if (b.needShowViewType == 3
                    && a.needShowViewType != 3) {
                return 1;
            }

            if (a.cnb_normalDate > b.cnb_normalDate) {
                return sortOrder == 0 ? -1 : 1;
            } else if (a.cnb_normalDate < b.cnb_normalDate) {
                return sortOrder == 0 ? 1 : -1;
            }

            if (a.lineType == 4 && b.lineType != 4) {
                return -1;
            } else if (b.lineType == 4 && a.lineType != 4) {
                return 1;
            }

            if (a.shour > b.shour) {
                return sortOrder == 0 ? -1 : 1;
            } else if (a.shour < b.shour) {
                return sortOrder == 0 ? 1 : -1;
            }

            if (a.sminute > b.sminute) {
                return sortOrder == 0 ? -1 : 1;
            } else if (a.sminute < b.sminute) {
                return sortOrder == 0 ? 1 : -1;
            }

            return 0;
        }

        @Override
        public int compare(Object object1, Object object2) {
            return this.compareRecords((EcalendarTableDataBean) object1, (EcalendarTableDataBean) object2);
        }
    }

    /** 月记录加载完成回调 */
    public interface RecordCallback {
        /**
         * Invoked only when a forward walk reaches maxWindow months without finding any item.
         */
        void onLoaded();
    }
}
