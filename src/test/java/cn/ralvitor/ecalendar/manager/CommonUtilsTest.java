/*
 * Tests the static helpers of CommonUtils under Robolectric by feeding fixed inputs and comparing
 * them with worked results. The helpers cover number and date text, day counts, month lengths,
 * weekdays, zodiac years and signs, parsing of server dates and numbers, and the seven-bit weekday
 * mask together with its agreement with EventReminderUtil.hasWeekBit. MD5, parameter signing, and
 * phone and password checks are covered as well. One test writes HolidayDatabase rows that
 * isDayChanged reads back. The day-count test swaps the default time zone and restores it in
 * finally.
 */
package cn.ralvitor.ecalendar.manager;

import cn.ralvitor.ecalendar.common.EventReminderUtil;
import cn.ralvitor.ecalendar.common.HolidayDatabase;
import cn.ralvitor.ecalendar.refactoring.gson.bean.HolidayBean;
import cn.weather.cool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Test
    public void twoDigitsPadOnlySingleDigits() {
        assertEquals("00", CommonUtils.formatTwoDigits(0));
        assertEquals("09", CommonUtils.formatTwoDigits(9));
        assertEquals("10", CommonUtils.formatTwoDigits(10));
        // Negative values are not padded.
        assertEquals("-1", CommonUtils.formatTwoDigits(-1));
        assertEquals("07:05", CommonUtils.formatTime(7, 5));
    }

    @Test
    public void dayChangedOnlyBeforeAMakeUpWorkday() {
        // getNextDayDate gives {year, month, day}, packed here as yyyymmdd; for example 2024, 5, 2
        // becomes 20240502.
        int[] tomorrow = CommonUtils.getNextDayDate();
        HolidayBean day = new HolidayBean();
        day.date = tomorrow[0] * 10000 + tomorrow[1] * 100 + tomorrow[2];
        HolidayDatabase db = HolidayDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.insertHoliday(day, "cn");
        // A row for tomorrow whose status was never set does not count as a change.
        assertFalse(CommonUtils.isDayChanged());
        // Deleting first ensures the status-1 row below is the only row for tomorrow.
        db.deleteHolidays();
        day.status = 1;
        db.insertHoliday(day, "cn");
        assertTrue(CommonUtils.isDayChanged());
    }

    @Test
    public void countsFromTenThousandShowInWanWithOneDecimal() {
        assertEquals("9999", CommonUtils.formatCount(9999));
        // 10000 / 10000 = 1, and a whole result drops the decimal.
        assertEquals("1万", CommonUtils.formatCount(10000));
        // 12345 / 10000 = 1.2345, shown with one decimal as 1.2. Likewise 105000 becomes 10.5.
        assertEquals("1.2万", CommonUtils.formatCount(12345));
        assertEquals("10.5万", CommonUtils.formatCount(105000));
    }

    @Test
    public void signChangesOnTheFirstDayOfEachSign() {
        // The sign names come from the app's string array, and getAstroIndex's result indexes into
        // it.
        String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.astro_name);
        // month, first day of the sign that starts in it, that sign, the sign before it
        Object[][] starts = {
                {1, 20, "水瓶座", "摩羯座"}, {2, 19, "双鱼座", "水瓶座"}, {3, 21, "白羊座", "双鱼座"},
                {4, 20, "金牛座", "白羊座"}, {5, 21, "双子座", "金牛座"}, {6, 22, "巨蟹座", "双子座"},
                {7, 23, "狮子座", "巨蟹座"}, {8, 23, "处女座", "狮子座"}, {9, 23, "天秤座", "处女座"},
                {10, 24, "天蝎座", "天秤座"}, {11, 23, "射手座", "天蝎座"}, {12, 22, "摩羯座", "射手座"}};
        for (Object[] s : starts) {
            int m = (Integer) s[0], d = (Integer) s[1];
            assertEquals(m + "-" + d, s[2], names[CommonUtils.getAstroIndex(m, d)]);
            // The day before each start must give the previous sign, so each boundary is tested
            // from both sides. For example, January 19 still gives 摩羯座.
            assertEquals(m + "-" + (d - 1), s[3], names[CommonUtils.getAstroIndex(m, d - 1)]);
        }
        // A lunar date is signed by its solar day: lunar 2024-01-01 is 2024-02-10, Aquarius.
        assertEquals("水瓶座", CommonUtils.getAstroName(names, 2024, 1, 1, 0));
    }

    @Test
    public void daysBetweenCountsCalendarDaysAndMinusOneWhenReversed() {
        // The same day gives 0 and a step across a year end gives 1.
        assertEquals(0, CommonUtils.getDaysBetween(2024, 5, 1, 2024, 5, 1));
        assertEquals(1, CommonUtils.getDaysBetween(2023, 12, 31, 2024, 1, 1));
        // 2024 is a leap year, so the year from 2024-01-01 to 2025-01-01 spans 366 days.
        assertEquals(366, CommonUtils.getDaysBetween(2024, 1, 1, 2025, 1, 1));
        // A reversed pair gives -1 rather than the negative distance.
        assertEquals(-1, CommonUtils.getDaysBetween(2024, 1, 2, 2024, 1, 1));
        TimeZone zone = TimeZone.getDefault();
        try {
            // A day of 23 hours (summer time starts 2024-03-31 in Berlin) still counts as one.
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            // The span from 30 March to 1 April is only 47 hours, and 47 / 24 would be 1. The
            // result of 2 shows the count is by calendar dates.
            assertEquals(2, CommonUtils.getDaysBetween(2024, 3, 30, 2024, 4, 1));
        } finally {
            // Restored in finally so a failed assertion cannot leave Berlin as the default zone
            // for later tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void solarMonthLengthFollowsLeapYears() {
        assertEquals(29, CommonUtils.getMonthDayCount(2024, 2));
        // 2000 is divisible by 400, so it is leap. 2100 is divisible by 100 but not by 400, so it
        // is not.
        assertEquals(29, CommonUtils.getMonthDayCount(2000, 2));
        assertEquals(28, CommonUtils.getMonthDayCount(2100, 2));
        // With true first, the month is solar and April has 30 days. The next test passes false
        // for lunar months.
        assertEquals(30, CommonUtils.getMonthDayCount(true, 2024, 4, 0));
    }

    @Test
    public void lunarMonthLengthTellsTheLeapMonthApart() {
        // 2023: 二月 ran 02-20..03-21 (30 days), 闰二月 03-22..04-19 (29 days).
        assertEquals(30, CommonUtils.getMonthDayCount(false, 2023, 2, 0));
        // A last argument of 1 asks for the leap month of that number, which here has 29 days.
        assertEquals(29, CommonUtils.getMonthDayCount(false, 2023, 2, 1));
    }

    @Test
    public void zodiacYearTurnsAtLunarNewYear() {
        // Lunar new year 2024 fell on 2024-02-10.
        assertEquals("兔", CommonUtils.getYearText(2024, 2, 9, 1));
        assertEquals("龙", CommonUtils.getYearText(2024, 2, 10, 1));
        // With 0 the date is lunar, and lunar 12-29 of 2024 is still 龙.
        assertEquals("龙", CommonUtils.getYearText(2024, 12, 29, 0));
    }

    @Test
    public void supportedYearsRunFrom1900To2100() {
        assertFalse(CommonUtils.isSupportedYear(1899));
        assertTrue(CommonUtils.isSupportedYear(1900));
        assertTrue(CommonUtils.isSupportedYear(2100));
        assertFalse(CommonUtils.isSupportedYear(2101));
    }

    @Test
    public void weekdayIsOneForMondayAndSevenForSunday() {
        // 2024-01-01 was a Monday. 2000-02-29 checks a leap day, a Tuesday.
        assertEquals(1, CommonUtils.getWeekday(2024, 1, 1));
        assertEquals(7, CommonUtils.getWeekday(2024, 1, 7));
        assertEquals(2, CommonUtils.getWeekday(2000, 2, 29));
    }

    @Test
    public void dateTextIsNumericForSolarAndNamedForLunar() {
        // A last argument of 1 gives zero-padded solar text with the year.
        assertEquals("2024-03-05", CommonUtils.formatDate(2024, 3, 5, 1));
        // The boolean overload with year 0 gives month and day only.
        assertEquals("03-05", CommonUtils.formatDate(0, 3, 5, true));
        assertEquals("2024年正月十五", CommonUtils.formatDate(2024, 1, 15, 0));
        assertEquals("腊月三十", CommonUtils.formatMonthDay(12, 30, 0));
        // Month 13 is out of range and gives an empty string.
        assertEquals("", CommonUtils.formatDate(2024, 13, 1, false));
        // With these flags the context overload gives only month and day in Chinese units.
        assertEquals("5月1日", CommonUtils.formatDate(RuntimeEnvironment.getApplication(), false, false, true, 2024, 5, 1));
    }

    @Test
    public void lunarDateShowsTheWeekdayOfItsSolarDay() {
        // Lunar 2024-01-01 is Saturday 2024-02-10.
        assertEquals("2024年正月初一 星期六",
                CommonUtils.formatDate(RuntimeEnvironment.getApplication(), true, true, false, 2024, 1, 1));
    }

    @Test
    public void serverDatesNormalizeToYearMonthDay() {
        // Unpadded, Chinese-unit and slash forms, including one with a time part, all become eight
        // digits. Null gives an empty string.
        assertEquals("20240501", CommonUtils.normalizeDate("2024-5-1"));
        assertEquals("20240501", CommonUtils.normalizeDate("2024年05月01日"));
        assertEquals("20241231", CommonUtils.normalizeDate("2024/12/31 08:00"));
        assertEquals("", CommonUtils.normalizeDate(null));
    }

    @Test
    public void numbersKeepTheirMinusSign() {
        // The leading minus is kept and the unit dropped. Text with no digits gives an empty
        // string.
        assertEquals("-3", CommonUtils.extractNumber("-3℃"));
        assertEquals("12", CommonUtils.extractNumber("12℃"));
        assertEquals("45", CommonUtils.extractNumber("45分钟"));
        assertEquals("", CommonUtils.extractNumber("晴"));
    }

    @Test
    public void weekMaskPutsMondayHighestAsTheSchedulerReadsIt() {
        // 1111100 = 64 + 32 + 16 + 8 + 4 = 124. The leftmost digit is Monday, so this mask is
        // Monday to Friday.
        assertEquals(124, CommonUtils.binaryStringToInt("1111100"));
        assertEquals("1111100", CommonUtils.intToBinaryString(124));
        // 1 is left-padded to seven digits.
        assertEquals("0000001", CommonUtils.intToBinaryString(1));
        // A short string is right-aligned, so "11" sets only the last two days, Saturday and
        // Sunday.
        assertArrayEquals(new boolean[]{false, false, false, false, false, true, true},
                CommonUtils.binaryStringToBooleans("11"));
        // The booleans and hasWeekBit must agree for every day of each mask. For example, 0x40 is
        // 1000000, which sets days[0], Monday, and the scheduler sees it as weekday (0 + 1) % 7 =
        // 1.
        for (int mask : new int[]{0x01, 0x40, 0x44, 124, 0x7f}) {
            boolean[] days = CommonUtils.binaryStringToBooleans(CommonUtils.intToBinaryString(mask));
            for (int i = 0; i < 7; i++) {
                // days[] runs Monday..Sunday; the scheduler's weekday runs Sunday=0..Saturday=6.
                assertEquals(mask + "/" + i, days[i], EventReminderUtil.hasWeekBit((i + 1) % 7, mask));
            }
        }
    }

    @Test
    public void weekMaskDescribesDaysMondayFirst() {
        // 124 is Monday to Friday, named and separated by single spaces.
        assertEquals("周一 周二 周三 周四 周五", CommonUtils.getCycleWeekDesc(124));
        // The string form of the mask is also accepted. Below, mask 0 gives an empty string.
        assertEquals("周一 周日", CommonUtils.getCycleWeekDesc("1000001"));
        assertEquals("", CommonUtils.getCycleWeekDesc(0));
    }

    @Test
    public void md5MatchesKnownVectors() {
        Charset utf8 = Charset.forName("UTF-8");
        // The output is lowercase hex, 32 characters. These are the standard MD5 digests of the
        // empty input, "abc" and the pangram.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", CommonUtils.md5Hex(new byte[0]));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CommonUtils.md5Hex("abc".getBytes(utf8)));
        assertEquals("9e107d9d372bb6826bd81d3542a419d6",
                CommonUtils.md5Hex("The quick brown fox jumps over the lazy dog".getBytes(utf8)));
    }

    @Test
    public void signIgnoresOrderAndItsOwnField() {
        Map<String, String> ab = new LinkedHashMap<String, String>();
        ab.put("a", "1");
        ab.put("b", "2");
        Map<String, String> ba = new Hashtable<String, String>();
        ba.put("b", "2");
        ba.put("a", "1");
        // The signature is 32 characters. Pairs inserted in a different order into a different map
        // type must sign the same.
        String sign = CommonUtils.signParams(ab);
        assertEquals(32, sign.length());
        assertEquals(sign, CommonUtils.signParams(ba));
        ba.put("app_sign", sign);
        // An app_sign entry already in the map is left out of the signature, so adding it changes
        // nothing.
        assertEquals(sign, CommonUtils.signParams(ba));
        ba.put("a", "3");
        // Changing any signed value must change the signature.
        assertNotEquals(sign, CommonUtils.signParams(ba));
    }

    @Test
    public void phoneNumbersAreElevenDigitsFrom13To19() {
        assertTrue(CommonUtils.isPhoneNumber("13812345678"));
        // Surrounding spaces are trimmed before the check.
        assertTrue(CommonUtils.isPhoneNumber(" 19912345678 "));
        // A second digit of 2 falls outside 3 to 9. Below, 10 and 12 digits fail on length and
        // null gives false.
        assertFalse(CommonUtils.isPhoneNumber("12812345678"));
        assertFalse(CommonUtils.isPhoneNumber("1381234567"));
        assertFalse(CommonUtils.isPhoneNumber("138123456789"));
        assertFalse(CommonUtils.isPhoneNumber(null));
    }

    @Test
    public void passwordsAreSixToSixteenPrintableAsciiCharacters() {
        // Punctuation counts as a printable character.
        assertTrue(CommonUtils.isValidPassword("abc12!"));
        assertTrue(CommonUtils.isValidPassword("abcdefghij123456"));
        // 5 and 17 characters fall outside the 6 to 16 range.
        assertFalse(CommonUtils.isValidPassword("abc12"));
        assertFalse(CommonUtils.isValidPassword("abcdefghij1234567"));
        // A space and non-ASCII characters are rejected, and null gives false.
        assertFalse(CommonUtils.isValidPassword("abc 123"));
        assertFalse(CommonUtils.isValidPassword("密码密码密码"));
        assertFalse(CommonUtils.isValidPassword(null));
    }
}
