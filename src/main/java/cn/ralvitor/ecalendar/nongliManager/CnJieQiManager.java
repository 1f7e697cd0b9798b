package cn.ralvitor.ecalendar.nongliManager;

/**
 * Solar terms and the 数九 / 三伏 periods of one Gregorian month. 数九 is nine 9-day periods from
 * 冬至 (一九 ... 九九). 三伏: 初伏 starts on the 3rd 庚 day from 夏至, 中伏 10 days later and lasts
 * until 末伏, which starts on the 1st 庚 day from 立秋 and lasts 10 days. Both counts include the
 * term's own day.
 */
public class CnJieQiManager {
    private static final String[] NUM = {"一", "二", "三", "四", "五", "六", "七", "八", "九"};
    private static final String[] FU = {"初伏", "中伏", "末伏"};
    private final int year, month;

    /** month is 1-based. */
    public CnJieQiManager(int year, int month) {
        this.year = year;
        this.month = month;
    }

    /** The solar term on day of this month, or "" when there is none. */
    public String getJieQi(int day) {
        for (int n = (month - 1) * 2; n <= (month - 1) * 2 + 1; n++) {
            if (CnNongLiManager.termDay(year, n) == day) return CnNongLiManager.jieqi[n];
        }
        return "";
    }

    /** Whether Gregorian month m of year y can hold 数九 (December to March) or 三伏 (July, August) days. */
    public static boolean isHaveShuJiuOrShufu(int y, int m) {
        return m <= 3 || m == 7 || m == 8 || m == 12;
    }

    /**
     * For day of this month: [0] the period's name ("一九", "初伏"...) on its first day only, else
     * ""; [1] the period and day count ("一九第3天", "中伏第12天") on every day of a period, else "".
     */
    public String[] getShuJiuOrShufu(int day) {
        int t = CnNongLiManager.toDays(year, month, day);
        int dz = termDate(year, 23);
        if (t < dz) dz = termDate(year - 1, 23);
        if (t - dz < 81) {
            int k = t - dz;
            return period(NUM[k / 9] + "九", k % 9);
        }
        int chuFu = gengOnOrAfter(termDate(year, 11)) + 20, moFu = gengOnOrAfter(termDate(year, 14));
        if (t >= chuFu && t < moFu + 10) {
            int i = t < chuFu + 10 ? 0 : t < moFu ? 1 : 2;
            return period(FU[i], t - (i == 0 ? chuFu : i == 1 ? chuFu + 10 : moFu));
        }
        return new String[]{"", ""};
    }

    private static String[] period(String name, int k) {
        return new String[]{k == 0 ? name : "", name + "第" + (k + 1) + "天"};
    }

    /** Day count (as CnNongLiManager.toDays) of solar term n of year y. */
    private static int termDate(int y, int n) {
        return CnNongLiManager.toDays(y, n / 2 + 1, CnNongLiManager.termDay(y, n));
    }

    /** The first 庚 day (day stem 6) on or after day count t. */
    private static int gengOnOrAfter(int t) {
        return t + CnNongLiManager.mod(6 - (t - CnNongLiManager.BASE_DAY + 40), 10);
    }
}
