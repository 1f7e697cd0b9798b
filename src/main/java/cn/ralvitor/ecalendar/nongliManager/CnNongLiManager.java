package cn.ralvitor.ecalendar.nongliManager;

import java.util.ArrayList;

/**
 * Gregorian (gongli) to lunar (nongli) conversion for lunar years 1900 to 2100, that is Gregorian
 * 1900-01-31 to 2101-01-28. Dates outside are clamped to that range. Months and days are 1-based
 * everywhere, in and out.
 */
public class CnNongLiManager {
    public static final String[] lunarMonth = {"正月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "冬月", "腊月"};
    public static final String[] lunarDate = {"初一", "初二", "初三", "初四", "初五", "初六", "初七", "初八", "初九", "初十",
            "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十",
            "廿一", "廿二", "廿三", "廿四", "廿五", "廿六", "廿七", "廿八", "廿九", "三十"};
    /**
     * The 24 solar terms in Gregorian order: index 2k is the term early in month k + 1 (a "jie",
     * which starts a gan-zhi month) and 2k + 1 the one late in it, so 0 is 小寒 and 23 is 冬至.
     */
    public static final String[] jieqi = {"小寒", "大寒", "立春", "雨水", "惊蛰", "春分", "清明", "谷雨", "立夏", "小满", "芒种", "夏至",
            "小暑", "大暑", "立秋", "处暑", "白露", "秋分", "寒露", "霜降", "立冬", "小雪", "大雪", "冬至"};
    /** Indexed by Calendar.DAY_OF_WEEK - 1, so 0 is Sunday. */
    public static final String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
    private static final String[] Gan = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
    private static final String[] Zhi = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};
    private static final String[] Animals = {"鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪"};

    private static final int MIN_YEAR = 1900, MAX_YEAR = 2100;
    /**
     * One entry per lunar year from 1900. Bits 0-3: the leap month (0 for none); bits 4-15: the
     * lengths of months 12 down to 1, a set bit meaning 30 days (0x8000 is month 1); bit 16: the
     * leap month has 30 days.
     */
    private static final int[] lunarInfo = {
            0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900
            0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, // 1910
            0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920
            0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930
            0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940
            0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950
            0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960
            0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970
            0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, // 1980
            0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, // 1990
            0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000
            0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, // 2010
            0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, // 2020
            0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030
            0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040
            0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0, // 2050
            0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, // 2060
            0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2070
            0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, // 2080
            0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252, // 2090
            0x0d520}; // 2100
    /**
     * Solar term days for Gregorian years 1899 to 2100 in China time (UTC+8): term n of year
     * 1899 + i falls on day termBase[n] + (termInfo[i] >> 2n & 3) of its month.
     */
    private static final int[] termBase = {4, 19, 3, 18, 4, 19, 4, 19, 4, 20, 4, 20, 6, 22, 6, 22, 6, 22, 7, 22, 6, 21, 6, 21};
    private static final long[] termInfo = {
            0x555665665a55L, 0x5aa665a65a56L, 0x6aaaa6aa9a5aL, 0xaaaaaabaaa6aL, 0xaaabbabbafaaL, 0x5aa665a65aabL, 0x6aaaa6aa9a5aL, 0xaaaaaaaaaa6aL, // 1899
            0xaaabbabbafaaL, 0x5aa665a65aabL, 0x6aaaa6aa9a5aL, 0xaaaaaaaaaa6aL, 0xaaabbabbafaaL, 0x56a665a65aabL, 0x6aa6a6aa9a56L, 0xaaaaaaaa9a5aL, // 1907
            0xaaabaabaaeaaL, 0x569665a65aaaL, 0x6aa6a6a69a56L, 0x6aaaaaaa9a5aL, 0xaaabaabaaeaaL, 0x569665a65aaaL, 0x5aa6a6a65a56L, 0x6aaaaaaa9a5aL, // 1915
            0xaaabaabaaa6aL, 0x569665a65aaaL, 0x5aa6a6a65a56L, 0x6aaaa6aa9a5aL, 0xaaabaabaaa6aL, 0x555665a65aaaL, 0x5aa665a65a56L, 0x6aaaa6aa9a5aL, // 1923
            0xaaaaaabaaa6aL, 0x555665665aaaL, 0x5aa665a65a56L, 0x6aaaa6aa9a5aL, 0xaaaaaaaaaa6aL, 0x555665665aaaL, 0x5aa665a65a56L, 0x6aaaa6aa9a5aL, // 1931
            0xaaaaaaaaaa6aL, 0x555665665aaaL, 0x5aa665a65a56L, 0x6aaaa6aa9a5aL, 0xaaaaaaaaaa6aL, 0x555665655aaaL, 0x569665a65a56L, 0x6aa6a6aa9a56L, // 1939
            0xaaaaaaaa9a5aL, 0x5556556559aaL, 0x569665a65a55L, 0x6aa6a6a65a56L, 0xaaaaaaaa9a5aL, 0x5556556559aaL, 0x569665a65a55L, 0x5aa6a6a65a56L, // 1947
            0x6aaaa6aa9a5aL, 0x5556556555aaL, 0x569665a65a55L, 0x5aa665a65a56L, 0x6aaaa6aa9a5aL, 0x55555565556aL, 0x555665665a55L, 0x5aa665a65a56L, // 1955
            0x6aaaa6aa9a5aL, 0x55555565556aL, 0x555665665a55L, 0x5aa665a65a56L, 0x6aaaa6aa9a5aL, 0x55555555556aL, 0x555665665a55L, 0x5aa665a65a56L, // 1963
            0x6aaaa6aa9a5aL, 0x55555555556aL, 0x555665655a55L, 0x5aa665a65a56L, 0x6aa6a6aa9a5aL, 0x55555555456aL, 0x555655655a55L, 0x5a9665a65a56L, // 1971
            0x6aa6a6a69a56L, 0x55555555456aL, 0x555655655a55L, 0x569665a65a56L, 0x6aa6a6a65a56L, 0x55555155455aL, 0x555655655955L, 0x569665a65a55L, // 1979
            0x5aa6a5a65a56L, 0x15555155455aL, 0x555555655555L, 0x569665665a55L, 0x5aa665a65a56L, 0x15555155455aL, 0x555555655515L, 0x555665665a55L, // 1987
            0x5aa665a65a56L, 0x15555155455aL, 0x555555555515L, 0x555665665a55L, 0x5aa665a65a56L, 0x15555155455aL, 0x555555555515L, 0x555665665a55L, // 1995
            0x5aa665a65a56L, 0x15555155455aL, 0x555555555515L, 0x555655655a55L, 0x5aa665a65a56L, 0x15515155455aL, 0x555555554515L, 0x555655655a55L, // 2003
            0x5a9665a65a56L, 0x15515151455aL, 0x555551554515L, 0x555655655a55L, 0x569665a65a56L, 0x155151510556L, 0x555551554505L, 0x555655655955L, // 2011
            0x569665665a55L, 0x155110510556L, 0x155551554505L, 0x555555655555L, 0x569665665a55L, 0x055110510556L, 0x155551554505L, 0x555555555515L, // 2019
            0x555665665a55L, 0x055110510556L, 0x155551554505L, 0x555555555515L, 0x555665665a55L, 0x055110510556L, 0x155551554505L, 0x555555555515L, // 2027
            0x555655655a55L, 0x055110510556L, 0x155551554505L, 0x555555555515L, 0x555655655a55L, 0x055110510556L, 0x155151514505L, 0x555555554515L, // 2035
            0x555655655a55L, 0x054110510556L, 0x155151510505L, 0x555551554515L, 0x555655655a55L, 0x014110110556L, 0x155110510501L, 0x555551554505L, // 2043
            0x555555655555L, 0x014110110555L, 0x155110510501L, 0x555551554505L, 0x555555555555L, 0x014110110555L, 0x055110510501L, 0x155551554505L, // 2051
            0x555555555555L, 0x000110110555L, 0x055110510501L, 0x155551554505L, 0x555555555515L, 0x000110110555L, 0x055110510501L, 0x155551554505L, // 2059
            0x555555555515L, 0x000100100555L, 0x055110510501L, 0x155151514505L, 0x555555555515L, 0x000100100555L, 0x054110510501L, 0x155151514505L, // 2067
            0x555551554515L, 0x000100100555L, 0x054110510501L, 0x155150510505L, 0x555551554515L, 0x000100100555L, 0x014110110501L, 0x155110510505L, // 2075
            0x555551554505L, 0x000000100055L, 0x014110110500L, 0x155110510501L, 0x555551554505L, 0x000000000055L, 0x014110110500L, 0x055110510501L, // 2083
            0x155551554505L, 0x000000000055L, 0x000110110500L, 0x055110510501L, 0x155551554505L, 0x000000000015L, 0x000100110500L, 0x055110510501L, // 2091
            0x155551554505L, 0x555555555515L}; // 2099
    /** Outside the table: minutes from 小寒 to each term in a mean tropical year, from 小寒 1900-01-06 02:05. */
    private static final int[] termMinutes = {0, 21208, 42467, 63836, 85337, 107014, 128867, 150921, 173149, 195551, 218072, 240693,
            263343, 285989, 308563, 331033, 353350, 375494, 397447, 419210, 440795, 462224, 483532, 504758};
    /** 1900-01-31, lunar 1900-01-01, a 甲辰 day (cycle index 40), as days from 1970-01-01. */
    static final int BASE_DAY = toDays(1900, 1, 31);
    /** yearStart[i]: days from BASE_DAY to the first day of lunar year 1900 + i. */
    private static final int[] yearStart = new int[MAX_YEAR - MIN_YEAR + 2];

    static {
        for (int i = 0; i <= MAX_YEAR - MIN_YEAR; i++) {
            int y = MIN_YEAR + i, days = leapDaysOf(y);
            for (int m = 1; m <= 12; m++) days += monthDaysOf(y, m);
            yearStart[i + 1] = yearStart[i] + days;
        }
    }

    /** The leap month of lunar year y, 1-12, or 0 when it has none. */
    public int leapMonth(int y) {
        return lunarInfo[clampYear(y) - MIN_YEAR] & 0xf;
    }

    /** Length of the leap month of lunar year y, or 0 when it has none. */
    public int leapDays(int y) {
        return leapDaysOf(y);
    }

    /** Length (29 or 30) of the regular lunar month m of year y. */
    public int monthDays(int y, int m) {
        return monthDaysOf(y, m);
    }

    /** Number of days in Gregorian month m of year y. */
    public int getGongliOneMonthDays(int y, int m) {
        return toDays(m == 12 ? y + 1 : y, m % 12 + 1, 1) - toDays(y, m, 1);
    }

    /**
     * Lunar date of Gregorian y-m-d: [0] lunar year, [1] month, [2] day, [3] year gan-zhi index
     * (changes at the lunar new year), [4] month gan-zhi index (changes at each jie term: 立春,
     * 惊蛰...), [5] day gan-zhi index, [6] 1 in a leap month else 0. The gan-zhi indexes count on
     * from 甲子 = 0 without wrapping (day: days since 1900-01-31 + 40); use them modulo 60, 10, 12.
     */
    public long[] calGongliToNongli(int y, int m, int d) {
        int off = Math.max(0, Math.min(yearStart[yearStart.length - 1] - 1, toDays(y, m, d) - BASE_DAY));
        int[] g = fromDays(BASE_DAY + off);
        int i = 0;
        while (yearStart[i + 1] <= off) i++;
        int ly = MIN_YEAR + i, rem = off - yearStart[i], leap = leapMonth(ly), month = 1, isLeap = 0;
        for (; month <= 12; month++) {
            if (rem < monthDaysOf(ly, month)) break;
            rem -= monthDaysOf(ly, month);
            if (month == leap) {
                if (rem < leapDaysOf(ly)) {
                    isLeap = 1;
                    break;
                }
                rem -= leapDaysOf(ly);
            }
        }
        long monthCyc = (g[0] - 1900) * 12L + g[1] + 11 + (g[2] >= termDay(g[0], (g[1] - 1) * 2) ? 1 : 0);
        return new long[]{ly, month, rem + 1, ly - 1900 + 36, monthCyc, off + 40, isLeap};
    }

    /**
     * Gregorian {year, month, day} of lunar y-m-d. leap selects the leap copy of month m and is
     * ignored when m is not the leap month of y; a day past the month's end is taken as its last.
     */
    public long[] nongliToGongli(int y, int m, int d, boolean leap) {
        int[] g = fromDays(BASE_DAY + lunarOffset(y, m, d, leap));
        return new long[]{g[0], g[1], g[2]};
    }

    /** Days from lunar date 1 to lunar date 2, negative when 2 comes first. */
    public int calNongliJiangeDays(int y1, int m1, int d1, boolean leap1, int y2, int m2, int d2, boolean leap2) {
        return lunarOffset(y2, m2, d2, leap2) - lunarOffset(y1, m1, d1, leap1);
    }

    /** calGongliToNongli of every day of Gregorian month m of year y, from the 1st. */
    public ArrayList<long[]> calNongliByMonth(int y, int m) {
        int n = getGongliOneMonthDays(y, m);
        ArrayList<long[]> list = new ArrayList<long[]>(n);
        for (int d = 1; d <= n; d++) list.add(calGongliToNongli(y, m, d));
        return list;
    }

    /** Day of the month on which solar term n (see {@link #jieqi}) falls in Gregorian year y, in China time. */
    public int getJieqi(int y, int n) {
        return termDay(y, n);
    }

    static int termDay(int y, int n) {
        if (y >= 1899 && y < 1899 + termInfo.length) return termBase[n] + (int) (termInfo[y - 1899] >> 2 * n & 3);
        long ms = (long) (31556925974.7 * (y - 1900) + termMinutes[n] * 60000L) - 2208549300000L;
        return fromDays((int) Math.floor(ms / 86400000.0))[2];
    }

    /** Gan-zhi text of a cycle index from calGongliToNongli, e.g. 0 gives 甲子. */
    public String cyclicalm(int num) {
        return Gan[mod(num, 10)] + Zhi[mod(num, 12)];
    }

    /** Zodiac animal of lunar year y, e.g. 2024 gives 龙. */
    public String AnimalsYear(int y) {
        return Animals[mod(y - 4, 12)];
    }

    static int mod(int a, int n) {
        return (a % n + n) % n;
    }

    private static int clampYear(int y) {
        return Math.max(MIN_YEAR, Math.min(MAX_YEAR, y));
    }

    private static int leapDaysOf(int y) {
        int info = lunarInfo[clampYear(y) - MIN_YEAR];
        return (info & 0xf) == 0 ? 0 : (info & 0x10000) != 0 ? 30 : 29;
    }

    private static int monthDaysOf(int y, int m) {
        return (lunarInfo[clampYear(y) - MIN_YEAR] & (0x10000 >> Math.max(1, Math.min(12, m)))) != 0 ? 30 : 29;
    }

    /** Days from BASE_DAY to lunar y-m-d, with year, month and day clamped to valid values. */
    private static int lunarOffset(int y, int m, int d, boolean leap) {
        y = clampYear(y);
        m = Math.max(1, Math.min(12, m));
        int lm = lunarInfo[y - MIN_YEAR] & 0xf, off = yearStart[y - MIN_YEAR];
        for (int i = 1; i < m; i++) off += monthDaysOf(y, i) + (i == lm ? leapDaysOf(y) : 0);
        boolean inLeap = leap && lm == m;
        if (inLeap) off += monthDaysOf(y, m);
        return off + Math.max(1, Math.min(inLeap ? leapDaysOf(y) : monthDaysOf(y, m), d)) - 1;
    }

    /** Days from 1970-01-01 to Gregorian y-m-d (proleptic); d may run past the month's end. */
    static int toDays(int y, int m, int d) {
        y += (m - 1 - mod(m - 1, 12)) / 12;
        m = mod(m - 1, 12) + 1;
        if (m <= 2) y--;
        int era = (y - mod(y, 400)) / 400, yoe = y - era * 400;
        int doy = (153 * (m > 2 ? m - 3 : m + 9) + 2) / 5 + d - 1;
        return era * 146097 + yoe * 365 + yoe / 4 - yoe / 100 + doy - 719468;
    }

    /** Gregorian {year, month, day} of a day count from toDays. */
    static int[] fromDays(int days) {
        int z = days + 719468, doe = mod(z, 146097), era = (z - doe) / 146097;
        int yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        int doy = doe - (365 * yoe + yoe / 4 - yoe / 100), mp = (5 * doy + 2) / 153;
        int m = mp < 10 ? mp + 3 : mp - 9;
        return new int[]{yoe + era * 400 + (m <= 2 ? 1 : 0), m, doy - (153 * mp + 2) / 5 + 1};
    }
}
