/*
 * Tests CnNongLiManager's conversions between Gregorian dates and the lunar calendar, and
 * CnJieQiManager's solar terms and seasonal day counts. The helper lunar keeps elements 0, 1, 2
 * and 6 of calGongliToNongli's result (year, month, day and leap flag), and solar wraps
 * nongliToGongli. The tests cover new-year dates, leap months, round trips for every day from
 * 1900-01-31 through 2100-12-31, and the cyclical names read from elements 3 to 5 through
 * cyclicalm. They also cover the days on which terms fall, and the 九九 and 伏 periods with their day
 * counts.
 */
package cn.ralvitor.ecalendar.nongliManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CnNongLiManagerTest {
    /**
     * Plain JUnit with no Robolectric runner; the converter is built without any context.
     */
    private final CnNongLiManager manager = new CnNongLiManager();

    /** {lunar year, month, day, leap flag} of a Gregorian date. */
    private long[] lunar(int y, int m, int d) {
        long[] l = manager.calGongliToNongli(y, m, d);
        // Element 6 is 1 for a leap month, as the round-trip test shows by converting it with l[6]
        // == 1.
        return new long[]{l[0], l[1], l[2], l[6]};
    }

    private long[] solar(int y, int m, int d, boolean leap) {
        return manager.nongliToGongli(y, m, d, leap);
    }

    @Test
    public void chineseNewYearIsFirstDayOfFirstMonth() {
        assertArrayEquals(new long[]{2024, 1, 1, 0}, lunar(2024, 2, 10));
        assertArrayEquals(new long[]{2025, 1, 1, 0}, lunar(2025, 1, 29));
        assertArrayEquals(new long[]{2023, 1, 1, 0}, lunar(2023, 1, 22));
        assertArrayEquals(new long[]{2000, 1, 1, 0}, lunar(2000, 2, 5));
        // The first and last lunar new years of the range that the round-trip test walks.
        assertArrayEquals(new long[]{1900, 1, 1, 0}, lunar(1900, 1, 31));
        assertArrayEquals(new long[]{1950, 1, 1, 0}, lunar(1950, 2, 17));
        assertArrayEquals(new long[]{2100, 1, 1, 0}, lunar(2100, 2, 9));
        // The day before the 2024 new year is day 30 of month 12 of lunar 2023.
        assertArrayEquals(new long[]{2023, 12, 30, 0}, lunar(2024, 2, 9));
        assertEquals("正月初一", CnNongLiManager.lunarMonth[0] + CnNongLiManager.lunarDate[0]);
    }

    @Test
    public void leapMonthFollowsItsRegularMonth() {
        assertArrayEquals(new long[]{2023, 2, 30, 0}, lunar(2023, 3, 21));
        // The day after 二月三十 begins the leap 二月, flagged 1, which runs until 2023-04-19.
        assertArrayEquals(new long[]{2023, 2, 1, 1}, lunar(2023, 3, 22));
        assertArrayEquals(new long[]{2023, 2, 29, 1}, lunar(2023, 4, 19));
        assertArrayEquals(new long[]{2023, 3, 1, 0}, lunar(2023, 4, 20));
        assertArrayEquals(new long[]{2020, 4, 1, 1}, lunar(2020, 5, 23));
        // leapMonth gives the month number, or 0 in a year without one, where leapDays is then
        // also 0. monthDays gives the regular month's 30 days and leapDays the leap month's 29.
        assertEquals(2, manager.leapMonth(2023));
        assertEquals(29, manager.leapDays(2023));
        assertEquals(30, manager.monthDays(2023, 2));
        assertEquals(4, manager.leapMonth(2020));
        assertEquals(0, manager.leapMonth(2024));
        assertEquals(0, manager.leapDays(2024));
    }

    @Test
    public void lunarToSolarConvertsBack() {
        assertArrayEquals(new long[]{2024, 2, 10}, solar(2024, 1, 1, false));
        assertArrayEquals(new long[]{2023, 2, 20}, solar(2023, 2, 1, false));
        // With the leap flag, the same month number lands 30 days later, after the regular 二月's 30
        // days.
        assertArrayEquals(new long[]{2023, 3, 22}, solar(2023, 2, 1, true));
        assertArrayEquals(new long[]{2020, 5, 23}, solar(2020, 4, 1, true));
        // A lunar birthday on 八月十五 lands on that year's Mid-Autumn day.
        assertArrayEquals(new long[]{2023, 9, 29}, solar(2023, 8, 15, false));
        assertArrayEquals(new long[]{2024, 9, 17}, solar(2024, 8, 15, false));
        // The leap flag is ignored for a month that is not leap; day 30 of a 29-day month is its last day.
        assertArrayEquals(solar(2024, 2, 1, false), solar(2024, 2, 1, true));
        // The leap 二月 of 2023 has 29 days, so day 30 gives its last day, 2023-04-19.
        assertArrayEquals(new long[]{2023, 4, 19}, solar(2023, 2, 30, true));
        // 2023-01-22 to 2024-02-10 is 365 + 19 = 384 days, because lunar 2023 has thirteen months.
        assertEquals(384, manager.calNongliJiangeDays(2023, 1, 1, false, 2024, 1, 1, false));
        // The regular month comes first, so counting from the leap month back to it gives -30.
        assertEquals(-30, manager.calNongliJiangeDays(2023, 2, 1, true, 2023, 2, 1, false));
    }

    @Test
    public void everyDayOfTheRangeConvertsBothWays() {
        // A fixed UTC calendar keeps the walk independent of the machine's zone and its
        // daylight-saving days.
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.clear();
        // Starts at lunar 1900-01-01 and stops once the year passes 2100.
        c.set(1900, Calendar.JANUARY, 31);
        while (c.get(Calendar.YEAR) <= 2100) {
            int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
            long[] l = manager.calGongliToNongli(y, m, d);
            // Each date must come back unchanged, and the message names the date that fails.
            assertArrayEquals(y + "-" + m + "-" + d, new long[]{y, m, d}, solar((int) l[0], (int) l[1], (int) l[2], l[6] == 1));
            c.add(Calendar.DATE, 1);
        }
    }

    @Test
    public void ganZhiOfYearMonthAndDay() {
        long[] l = manager.calGongliToNongli(1949, 10, 1);
        // Element 5 holds the day's index; on 2024-02-10, element 3 gives the year's name and
        // element 4 the month's.
        assertEquals("甲子", manager.cyclicalm((int) l[5]));
        l = manager.calGongliToNongli(2024, 2, 10);
        assertEquals("甲辰", manager.cyclicalm((int) l[3]));
        assertEquals("丙寅", manager.cyclicalm((int) l[4]));
        assertEquals("甲辰", manager.cyclicalm((int) l[5]));
        // AnimalsYear takes the lunar year from element 0.
        assertEquals("龙", manager.AnimalsYear((int) l[0]));
        // The month changes at 立春 (2024-02-04), the year at the lunar new year.
        l = manager.calGongliToNongli(2024, 2, 3);
        assertEquals("癸卯", manager.cyclicalm((int) l[3]));
        assertEquals("乙丑", manager.cyclicalm((int) l[4]));
        // One day later, on 立春 itself, the month name changes to 丙寅.
        assertEquals("丙寅", manager.cyclicalm((int) manager.calGongliToNongli(2024, 2, 4)[4]));
    }

    @Test
    public void solarTermDays() {
        // getJieqi gives the day of the month on which the indexed term falls. The same index
        // gives 21 in 2024 but 22 in 2013.
        assertEquals(21, manager.getJieqi(2024, 23));
        assertEquals(3, manager.getJieqi(2025, 2));
        assertEquals(4, manager.getJieqi(2024, 6));
        assertEquals(22, manager.getJieqi(2013, 23));
        assertEquals(21, manager.getJieqi(2023, 11));
        // Day 21 of December 2024 is named 冬至, matching getJieqi(2024, 23) above.
        assertEquals("冬至", new CnJieQiManager(2024, 12).getJieQi(21));
        assertEquals("清明", new CnJieQiManager(2024, 4).getJieQi(4));
        // A day with no term gives an empty string.
        assertEquals("", new CnJieQiManager(2024, 12).getJieQi(20));
    }

    @Test
    public void shuJiuAndSanFuPeriods() {
        // Element 0 carries a label only on a period's first day, and element 1 counts the day
        // within the period.
        assertArrayEquals(new String[]{"一九", "一九第1天"}, new CnJieQiManager(2024, 12).getShuJiuOrShufu(21));
        // 一九 starts on 12-21 and lasts 9 days, so 二九 starts on 12-30, and 1 January is its day 3.
        assertArrayEquals(new String[]{"", "二九第3天"}, new CnJieQiManager(2025, 1).getShuJiuOrShufu(1));
        // 九九 starts 72 days after 12-21, on 3 March, so 11 March is its day 9.
        assertArrayEquals(new String[]{"", "九九第9天"}, new CnJieQiManager(2025, 3).getShuJiuOrShufu(11));
        assertArrayEquals(new String[]{"", ""}, new CnJieQiManager(2024, 12).getShuJiuOrShufu(20));
        CnJieQiManager july = new CnJieQiManager(2024, 7), august = new CnJieQiManager(2024, 8);
        assertArrayEquals(new String[]{"", ""}, july.getShuJiuOrShufu(14));
        // 初伏 runs 10 days from 15 July, so 中伏 begins on 25 July. The day before 初伏 starts is
        // empty.
        assertArrayEquals(new String[]{"初伏", "初伏第1天"}, july.getShuJiuOrShufu(15));
        assertArrayEquals(new String[]{"中伏", "中伏第1天"}, july.getShuJiuOrShufu(25));
        // 25 July to 13 August is 7 + 13 = 20 days of 中伏. 末伏 then starts on 14 August, runs 10
        // days, and ends on the 23rd.
        assertArrayEquals(new String[]{"", "中伏第20天"}, august.getShuJiuOrShufu(13));
        assertArrayEquals(new String[]{"末伏", "末伏第1天"}, august.getShuJiuOrShufu(14));
        assertArrayEquals(new String[]{"", ""}, august.getShuJiuOrShufu(24));
        // July 2024 contains such a period, May does not.
        assertTrue(CnJieQiManager.isHaveShuJiuOrShufu(2024, 7));
        assertFalse(CnJieQiManager.isHaveShuJiuOrShufu(2024, 5));
    }
}
