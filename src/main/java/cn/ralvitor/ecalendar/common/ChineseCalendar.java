/*
 * Converts a Gregorian date to a lunar month and day by astronomical calculation, then derives the
 * rokuyo index from them. getRokuyo turns the date into a whole Julian day number.
 * computeLunarDate then finds a solar longitude crossing at a multiple of 90° with
 * computeSunTermBase, the next three 30° crossings with computeSunTermTable, and five successive
 * new moons with computeNewMoon, and numbers the lunar months between those new moons. Solar and
 * lunar longitudes come from sums of cosine terms in sunLongitude and moonLongitude. Every
 * intermediate result lives in instance fields, including the shared loop counter, so one instance
 * cannot serve two calls at the same time.
 */
package cn.ralvitor.ecalendar.common;

import java.lang.reflect.Array;

public class ChineseCalendar {
    private int year;
    private int month;
    private int day;
    /**
     * Lunar result of computeLunarDate: [0] year, [1] 1 for a leap month else 0, [2] month, [3]
     * day of month.
     */
    private int[] dateParts;
    /**
     * Julian day of the requested date, set by getRokuyo; computeLunarDate also overwrites it as
     * scratch while searching for new moons.
     */
    private double julianDay;
    /**
     * Four consecutive solar crossings, each row holding {moment as a fractional Julian day,
     * target longitude in degrees}.
     */
    private double[][] sunTermTable;
    /**
     * Only row 0 is written and read: the crossing of a multiple of 90° found by
     * computeSunTermBase.
     */
    private double[][] sunTermBase;
    /**
     * Kept as a field because computeSunTermTable reads it to choose which row of sunTermTable to
     * fill, so it must be set before each of those calls.
     */
    private int loopIndex;
    /**
     * Five successive new-moon moments as fractional Julian days; each consecutive pair bounds one
     * lunar month.
     */
    private double[] termDays;

    public ChineseCalendar() {
        // Reflective equivalent of new double[4][2].
        this.sunTermTable = ((double[][]) Array.newInstance(Double.TYPE, new int[]{4, 2}));
        this.sunTermBase = ((double[][]) Array.newInstance(Double.TYPE, new int[]{4, 2}));
        this.termDays = new double[5];
        this.dateParts = new int[4];
    }

    /**
     * Whole Julian day number at 0h of a Gregorian date. January and February count as months 13
     * and 14 of the previous year, so the leap day falls at the end of the counted year. Example
     * for 2000-03-01: 730500 + 5 - 20 + 30 + 1721088 + 1 = 2451604. The outer int cast drops the
     * hour, minute and second fraction.
     */
    private double julianDayNumber(int year, int month, int day, int hour, int minute, int second) {
        if (month < 3) {
            year = (int) (year - 1.0);
            month = (int) (month + 12.0);
        }
        return (int) ((int) (365.25 * year) + (int) (year / 400.0) - (int) (year / 100.0) + (int) (30.59 * (month - 2.0)) + 1721088 + day + ((second / 3600.0 + minute / 60.0 + hour) / 24.0));
    }

    /**
     * Fills dateParts for the given Julian day. The parameter shadows the field julianDay: the
     * field is scratch for the new-moon search below, while the final month lookup reads the
     * parameter. Year, month and day start as the Gregorian input; month, day and the leap flag
     * are then replaced, and the year is adjusted at the end.
     */
    @SuppressWarnings("static-access")
    private void computeLunarDate(double julianDay) {
        this.dateParts[0] = this.year;
        this.dateParts[2] = this.month;
        this.dateParts[3] = this.day;
        // Anchors on the 90° crossing that the iteration converges to from this day. Rows 1 to 3
        // follow as the next 30° crossings, each searched from 32 days after the previous one, so
        // the floor in computeSunTermTable lands on the following boundary.
        computeSunTermBase(julianDay);
        this.sunTermTable[0][0] = this.sunTermBase[0][0];
        this.sunTermTable[0][1] = this.sunTermBase[0][1];
        for (this.loopIndex = 1; this.loopIndex < 4; this.loopIndex += 1) {
            computeSunTermTable(32.0 + this.sunTermTable[(this.loopIndex - 1)][0]);
        }
        // First new moon near the anchor crossing.
        this.termDays[0] = computeNewMoon(this.sunTermTable[0][0]);

        for (this.loopIndex = 1; this.loopIndex < 5; this.loopIndex += 1) {
            this.julianDay = this.termDays[(this.loopIndex - 1)];
            this.julianDay += 30.0;
            this.termDays[this.loopIndex] = computeNewMoon(this.julianDay);

            // A result within 26 days of the previous new moon means the search found that same
            // one again, so it is redone from 35 days after it.
            if (absValue((int) this.termDays[(this.loopIndex - 1)] - (int) this.termDays[this.loopIndex]) <= 26.0) {
                this.termDays[this.loopIndex] = computeNewMoon(this.termDays[(this.loopIndex - 1)] + 35.0);
            }
        }
        // Realigns so that termDays[0] is on or before the anchor day and termDays[1] is after it.
        // Either the first new moon is dropped and one is added at the end, or an earlier one is
        // inserted at the front (searched from 27 days before) and the last is dropped.
        if ((int) this.termDays[1] <= (int) this.sunTermTable[0][0]) {
            for (this.loopIndex = 0; this.loopIndex < 4; this.loopIndex += 1) {
                this.termDays[this.loopIndex] = this.termDays[(this.loopIndex + 1)];
            }
            this.termDays[4] = computeNewMoon(this.termDays[3] + 35.0);
        } else if ((int) this.termDays[0] > (int) this.sunTermTable[0][0]) {
            for (this.loopIndex = 4; this.loopIndex > 0; this.loopIndex -= 1) {
                this.termDays[this.loopIndex] = this.termDays[(this.loopIndex - 1)];
            }
            this.termDays[0] = computeNewMoon(this.termDays[0] - 27.0);
        }
        // The window holds a leap month when the fifth new moon falls on or before the day of the
        // fourth crossing; the flag is cleared once a leap month has been assigned.
        boolean isLeapYear = (int) this.termDays[4] <= (int) this.sunTermTable[3][0];
        // Each row of ydm is {month number, leap flag, first Julian day} for the lunar month that
        // begins at the matching termDays entry.
        int[][] ydm = (int[][]) Array.newInstance(Integer.TYPE, new int[]{5, 3});
        // Month number of the first row comes from the anchor longitude: 0° gives 2, 90° gives 5,
        // 180° gives 8, 270° gives 11.
        ydm[0][0] = ((int) (this.sunTermTable[0][1] / 30.0) + 2);
        if (ydm[0][1] > 12) {
            ydm[0][0] -= 12;
        }
        ydm[0][2] = ((int) this.termDays[0]);
        ydm[0][1] = 0;
        for (this.loopIndex = 1; this.loopIndex < 5; this.loopIndex += 1) {
            // Applies only while a leap month is pending, and never to the first month. If
            // crossing loopIndex-1 does not fall strictly inside month loopIndex-1, that month
            // repeats the previous month's number with the leap flag set, and later months count
            // on from it.
            if ((isLeapYear == true) && (this.loopIndex != 1) && (((int) this.sunTermTable[(this.loopIndex - 1)][0] <= (int) this.termDays[(this.loopIndex - 1)]) || ((int) this.sunTermTable[(this.loopIndex - 1)][0] >= (int) this.termDays[this.loopIndex]))) {
                ydm[(this.loopIndex - 1)][0] = ydm[(this.loopIndex - 2)][0];
                ydm[(this.loopIndex - 1)][1] = 1;
                ydm[(this.loopIndex - 1)][2] = ((int) this.termDays[(this.loopIndex - 1)]);
                isLeapYear = false;
            }
            // Month numbers wrap from 12 back to 1.
            ydm[this.loopIndex][0] = (ydm[(this.loopIndex - 1)][0] + 1);
            if (ydm[this.loopIndex][0] > 12) {
                ydm[this.loopIndex][0] -= 12;
            }
            ydm[this.loopIndex][2] = ((int) this.termDays[this.loopIndex]);
            ydm[this.loopIndex][1] = 0;
        }
        int i = 0;
        // Scans for the first month starting after the day (i = 1) or on it (i = 2). When a month
        // starts after the day, or none does (i = 0), the index steps back one so the row is the
        // month containing the day.
        for (this.loopIndex = 0; ; this.loopIndex += 1) {
            if (this.loopIndex >= 5) {
                break;
            }
            if ((int) julianDay < ydm[this.loopIndex][2]) {
                i = 1;
                break;
            }
            if ((int) julianDay == ydm[this.loopIndex][2]) {
                i = 2;
                break;
            }
        }
        if ((i == 0) || (i == 1)) {
            this.loopIndex -= 1;
        }
        this.dateParts[1] = ydm[this.loopIndex][1];
        this.dateParts[2] = ydm[this.loopIndex][0];
        // Day of month counts from 1: a month starting on Julian day 2451600 gives day 5 for
        // 2451604.
        this.dateParts[3] = ((int) julianDay - ydm[this.loopIndex][2] + 1);
        // A lunar month of 10 to 12 that is above the Gregorian month, as for a January date still
        // in lunar month 11 or 12, belongs to the previous lunar year.
        if ((this.dateParts[2] > 9) && (this.dateParts[2] > this.month)) {
            this.dateParts[0] -= 1;
        }
    }

    /**
     * Gregorian leap-year rule: 2000 is leap, 1900 is not.
     */
    private boolean isLeapYear(int year) {
        if ((year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0)) {
            return true;
        }
        return false;
    }

    /**
     * Length of a Gregorian month. Any month number other than 2 and the seven listed 31-day
     * months gets 30, including out-of-range values.
     */
    private int daysInMonth(int year, int month) {
        if (month == 2) {
            if (isLeapYear(year)) {
                return 29;
            }
            return 28;
        }
        if ((month == 1) || (month == 3) || (month == 5) || (month == 7) || (month == 8) || (month == 10) || (month == 12)) {
            return 31;
        }
        return 30;
    }

    /**
     * Refines the moment near julianDay when the sun's longitude reaches the 30° multiple at or
     * below its longitude there, and stores {moment, longitude} in sunTermTable row loopIndex.
     * Each step wraps the longitude error into ±180°, converts it to days at 365.2 days per 360°,
     * and moves back by that amount. The shift is split into whole days and a day fraction, and a
     * negative fraction borrows one day. The loop stops once a step is under 1.157e-5 days, and
     * the 0.375 subtracted at the start is added back.
     */
    private void computeSunTermTable(double julianDay) {
        double dayOfBase = (int) julianDay;
        double timeOfBase = julianDay - dayOfBase - 0.375;
        double targetLongitude = (int) (sunLongitude((timeOfBase + 0.5) / 36525.0 + (dayOfBase - 2451545.0) / 36525.0) / 30.0) * 30.0;
        double dayDelta = 0.0;
        double fDelta = 1.0;
        while (absValue(dayDelta + fDelta) > 1.1574074074074073e-05) {
            double f2 = sunLongitude((timeOfBase + 0.5) / 36525.0 + (dayOfBase - 2451545.0) / 36525.0) - targetLongitude;
            if (f2 > 180.0) f2 -= 360.0;
            else if (f2 < -180.0) f2 += 360.0;
            double t = f2 * 365.2 / 360.0;
            dayDelta = (int) t;
            fDelta = t - dayDelta;
            dayOfBase -= dayDelta;
            timeOfBase -= fDelta;
            if (timeOfBase < 0.0) {
                timeOfBase += 1.0;
                dayOfBase -= 1.0;
            }
        }
        this.sunTermTable[this.loopIndex][0] = (timeOfBase + 0.375);
        this.sunTermTable[this.loopIndex][0] += dayOfBase;
        this.sunTermTable[this.loopIndex][1] = targetLongitude;
    }

    /**
     * Same refinement as computeSunTermTable, but toward a multiple of 90° and always into row 0
     * of sunTermBase. Example: a longitude of 100.3° targets 90°, and the first step moves back
     * about 10.3 × 365.2 / 360 ≈ 10.45 days.
     */
    private void computeSunTermBase(double julianDay) {
        double dayOfBase = (int) julianDay;
        double timeOfBase = julianDay - dayOfBase - 0.375;
        double targetLongitude = (int) (sunLongitude((timeOfBase + 0.5) / 36525.0 + (dayOfBase - 2451545.0) / 36525.0) / 90.0) * 90;
        double dayDelta = 0.0;
        double fDelta = 1.0;
        while (absValue(dayDelta + fDelta) > 1.1574074074074073e-05) {
            double f2 = sunLongitude((timeOfBase + 0.5) / 36525.0 + (dayOfBase - 2451545.0) / 36525.0) - targetLongitude;
            if (f2 > 180.0) f2 -= 360.0;
            else if (f2 < -180.0) f2 += 360.0;
            double t = f2 * 365.2 / 360.0;
            dayDelta = (int) t;
            fDelta = t - dayDelta;
            dayOfBase -= dayDelta;
            timeOfBase -= fDelta;
            if (timeOfBase < 0.0) {
                timeOfBase += 1.0;
                dayOfBase -= 1.0;
            }
        }
        this.sunTermBase[0][0] = (timeOfBase + 0.375);
        this.sunTermBase[0][0] += dayOfBase;
        this.sunTermBase[0][1] = targetLongitude;
    }

    // 迭代逼近给定儒略日附近的朔日
    private double computeNewMoon(double julianDay) {
        // Each pass measures the moon's lead over the sun in degrees and steps back by that many
        // degrees at 29.530589 days per 360°, using the same whole-day and fraction split as the
        // solar searches.
        double dayOfBase = (int) julianDay;
        double newMoonFraction = 0.0;
        double timeOfDay = julianDay - dayOfBase - 0.375;
        double fracDelta = 1.0;
        double dayDelta = 0.0;
        for (int nowLoop = 1; ; nowLoop += 1) {

            if (!(absValue(dayDelta + fracDelta) > 1.1574074074074073e-05)) {
                newMoonFraction = timeOfDay;
                break;
            }
            double timeValue = (0.5 + timeOfDay) / 36525.0 + (dayOfBase - 2451545.0) / 36525.0;
            double lonOfSun = sunLongitude(timeValue);
            double lonOfMoon = moonLongitude(timeValue);
            double angleDelta = lonOfMoon - lonOfSun;
            // On the first pass a negative difference is wrapped into 0–360°, so the search heads
            // back to the preceding conjunction. When the sun lies in 0–20° and the moon at 300°
            // or more, the two straddle the 0° seam, and the difference becomes 360 minus its
            // wrapped value. Otherwise only differences beyond ±40° are wrapped.
            if ((nowLoop == 1) && (angleDelta < 0.0))
                angleDelta = normalizeDegrees(angleDelta);
            else if ((lonOfSun < 0.0) || (lonOfSun > 20.0) || (lonOfMoon < 300.0)) {
                if (absValue(angleDelta) > 40.0)
                    angleDelta = normalizeDegrees(angleDelta);
            } else {
                angleDelta = (360.0 - normalizeDegrees(angleDelta));
            }
            double dayOffset = angleDelta * 29.530589 / 360.0;
            dayDelta = (int) dayOffset;
            fracDelta = dayOffset - dayDelta;
            dayOfBase -= dayDelta;
            timeOfDay -= fracDelta;
            if (timeOfDay < 0.0) {
                timeOfDay += 1.0;
                dayOfBase -= 1.0;
            }
            // If still unconverged after 15 passes, the search restarts from the start of the day
            // 26 days before the input. After more than 30 passes it gives up, and the method
            // returns the input plus 0.375.
            if ((nowLoop == 15) && (absValue(dayDelta + fracDelta) > 1.1574074074074073e-05)) {
                dayOfBase = (int) (julianDay - 26.0);
                timeOfDay = 0.0;
            } else if ((nowLoop > 30) && (absValue(dayDelta + fracDelta) > 1.1574074074074073e-05)) {
                dayOfBase = julianDay;
                break;
            }
        }

        // Adds back the 0.375 removed from the time of day at the start.
        return newMoonFraction + dayOfBase + 0.375;
    }

    private double absValue(double quantity) {
        return quantity < 0.0 ? -quantity : quantity;
    }

    /**
     * Reduces an angle into the 0–360 range: 725 gives 5 and -30 gives 330, while an exact
     * negative multiple such as -360 gives 360.
     */
    private double normalizeDegrees(double degrees) {
        if (degrees < 0.0) {
            double magnitude = (-degrees);
            return 360.0 - (magnitude - (int) (magnitude / 360.0) * 360.0);
        }
        return degrees - (int) (degrees / 360.0) * 360.0;
    }

    /**
     * Solar longitude in degrees for a time in units of 36525 days, as the callers pass it. It
     * sums a mean longitude, a 1.9147·cos correction on the angle 35999.05·time + 267.52 with a
     * small time-scaled term, and fourteen small cosine terms, then wraps the total into 0–360.
     */
    private double sunLongitude(double time) {
        double periodicTerms = 0.0004 * cosDegrees(normalizeDegrees(31557.0 * time + 161.0)) +
                0.0004 * cosDegrees(normalizeDegrees(29930.0 * time + 48.0)) +
                0.0005 * cosDegrees(normalizeDegrees(2281.0 * time + 221.0)) +
                0.0005 * cosDegrees(normalizeDegrees(155.0 * time + 118.0)) +
                0.0006 * cosDegrees(normalizeDegrees(33718.0 * time + 316.0)) +
                0.0007 * cosDegrees(normalizeDegrees(9038.0 * time + 64.0)) +
                0.0007 * cosDegrees(normalizeDegrees(3035.0 * time + 110.0)) +
                0.0007 * cosDegrees(normalizeDegrees(65929.0 * time + 45.0)) +
                0.0013 * cosDegrees(normalizeDegrees(22519.0 * time + 352.0)) +
                0.0015 * cosDegrees(normalizeDegrees(45038.0 * time + 254.0)) +
                0.0018 * cosDegrees(normalizeDegrees(445267.0 * time + 208.0)) +
                0.0018 * cosDegrees(normalizeDegrees(19.0 * time + 159.0)) +
                0.002 * cosDegrees(normalizeDegrees(32964.0 * time + 158.0)) +
                0.02 * cosDegrees(normalizeDegrees(71998.1 * time + 265.1));
        double anomalyAngle = normalizeDegrees(35999.05 * time + 267.52);
        return normalizeDegrees(periodicTerms - 0.0048 * time * cosDegrees(anomalyAngle) +
                cosDegrees(anomalyAngle) * 1.9147 +
                normalizeDegrees(normalizeDegrees(time * 36000.7695) + 280.4659));
    }

    /**
     * Lunar longitude in degrees on the same time scale: a mean longitude plus a sum of cosine
     * terms, the largest with amplitude 6.2888, wrapped into 0–360.
     */
    private double moonLongitude(double time) {
        return normalizeDegrees(0.0003 * cosDegrees(normalizeDegrees(2322131.0 * time + 191.0)) +
                0.0003 * cosDegrees(normalizeDegrees(4067.0 * time + 70.0)) +
                0.0003 * cosDegrees(normalizeDegrees(549197.0 * time + 220.0)) +
                0.0003 * cosDegrees(normalizeDegrees(1808933.0 * time + 58.0)) +
                0.0003 * cosDegrees(normalizeDegrees(349472.0 * time + 337.0)) +
                0.0003 * cosDegrees(normalizeDegrees(381404.0 * time + 354.0)) +
                0.0003 * cosDegrees(normalizeDegrees(958465.0 * time + 340.0)) +
                0.0004 * cosDegrees(normalizeDegrees(12006.0 * time + 187.0)) +
                0.0004 * cosDegrees(normalizeDegrees(39871.0 * time + 223.0)) +
                0.0005 * cosDegrees(normalizeDegrees(509131.0 * time + 242.0)) +
                0.0005 * cosDegrees(normalizeDegrees(1745069.0 * time + 24.0)) +
                0.0005 * cosDegrees(normalizeDegrees(1908795.0 * time + 90.0)) +
                0.0006 * cosDegrees(normalizeDegrees(2258267.0 * time + 156.0)) +
                0.0006 * cosDegrees(normalizeDegrees(111869.0 * time + 38.0)) +
                0.0007 * cosDegrees(normalizeDegrees(27864.0 * time + 127.0)) +
                0.0007 * cosDegrees(normalizeDegrees(485333.0 * time + 186.0)) +
                0.0007 * cosDegrees(normalizeDegrees(405201.0 * time + 50.0)) +
                0.0007 * cosDegrees(normalizeDegrees(790672.0 * time + 114.0)) +
                0.0008 * cosDegrees(normalizeDegrees(1403732.0 * time + 98.0)) +
                0.0009 * cosDegrees(normalizeDegrees(858602.0 * time + 129.0)) +
                0.0011 * cosDegrees(normalizeDegrees(1920802.0 * time + 186.0)) +
                0.0012 * cosDegrees(normalizeDegrees(1267871.0 * time + 249.0)) +
                0.0016 * cosDegrees(normalizeDegrees(1856938.0 * time + 152.0)) +
                0.0018 * cosDegrees(normalizeDegrees(401329.0 * time + 274.0)) +
                0.0021 * cosDegrees(normalizeDegrees(341337.0 * time + 16.0)) +
                0.0021 * cosDegrees(normalizeDegrees(71998.0 * time + 85.0)) +
                0.0021 * cosDegrees(normalizeDegrees(990397.0 * time + 357.0)) +
                0.0022 * cosDegrees(normalizeDegrees(818536.0 * time + 151.0)) +
                0.0023 * cosDegrees(normalizeDegrees(922466.0 * time + 163.0)) +
                0.0024 * cosDegrees(normalizeDegrees(99863.0 * time + 122.0)) +
                0.0026 * cosDegrees(normalizeDegrees(1379739.0 * time + 17.0)) +
                0.0027 * cosDegrees(normalizeDegrees(918399.0 * time + 182.0)) +
                0.0028 * cosDegrees(normalizeDegrees(1934.0 * time + 145.0)) +
                0.0037 * cosDegrees(normalizeDegrees(541062.0 * time + 259.0)) +
                0.0038 * cosDegrees(normalizeDegrees(1781068.0 * time + 21.0)) +
                0.004 * cosDegrees(normalizeDegrees(133.0 * time + 29.0)) +
                0.004 * cosDegrees(normalizeDegrees(1844932.0 * time + 56.0)) +
                0.004 * cosDegrees(normalizeDegrees(1331734.0 * time + 283.0)) +
                0.005 * cosDegrees(normalizeDegrees(481266.0 * time + 205.0)) +
                0.0052 * cosDegrees(normalizeDegrees(31932.0 * time + 107.0)) +
                0.0068 * cosDegrees(normalizeDegrees(926533.0 * time + 323.0)) +
                0.0079 * cosDegrees(normalizeDegrees(449334.0 * time + 188.0)) +
                0.0085 * cosDegrees(normalizeDegrees(826671.0 * time + 111.0)) +
                0.01 * cosDegrees(normalizeDegrees(1431597.0 * time + 315.0)) +
                0.0107 * cosDegrees(normalizeDegrees(1303870.0 * time + 246.0)) +
                0.011 * cosDegrees(normalizeDegrees(489205.0 * time + 142.0)) +
                0.0125 * cosDegrees(normalizeDegrees(1443603.0 * time + 52.0)) +
                0.0154 * cosDegrees(normalizeDegrees(75870.0 * time + 41.0)) +
                0.0304 * cosDegrees(normalizeDegrees(513197.9 * time + 222.5)) +
                0.0347 * cosDegrees(normalizeDegrees(445267.1 * time + 27.9)) +
                0.0409 * cosDegrees(normalizeDegrees(441199.8 * time + 47.4)) +
                0.0458 * cosDegrees(normalizeDegrees(854535.2 * time + 148.2)) +
                0.0533 * cosDegrees(normalizeDegrees(1367733.1 * time + 280.7)) +
                0.0571 * cosDegrees(normalizeDegrees(377336.3 * time + 13.2)) +
                0.0588 * cosDegrees(normalizeDegrees(63863.5 * time + 124.2)) +
                0.1144 * cosDegrees(normalizeDegrees(966404.0 * time + 276.5)) +
                0.1851 * cosDegrees(normalizeDegrees(35999.05 * time + 87.53)) +
                0.2136 * cosDegrees(normalizeDegrees(954397.74 * time + 179.93)) +
                0.6583 * cosDegrees(normalizeDegrees(890534.22 * time + 145.7)) +
                1.274 * cosDegrees(normalizeDegrees(413335.35 * time + 10.74)) +
                6.2888 * cosDegrees(normalizeDegrees(477198.868 * time + 44.963)) +
                normalizeDegrees(normalizeDegrees(time * 481267.8809) + 218.3162));
    }

    private double cosDegrees(double degrees) {
        // Math.cos takes radians.
        return Math.cos(degrees * 3.141592653589793 / 180.0);
    }

    /**
     * The day's rokuyo index, 0 to 5 in the order 先勝 友引 先負 仏滅 大安 赤口; lunar month 3, day 5
     * gives 0. A leap month uses its plain month number. Also overwrites the year, month and day
     * fields.
     */
    public int getRokuyo(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        julianDay = julianDayNumber(this.year, this.month, this.day, 0, 0, 0);

        // 计算农历
        computeLunarDate(julianDay);

        // 农历月与农历日之和减2后对6取余
        int rokuyo = (dateParts[2] + dateParts[3] - 2) % 6;
        // With month 12 and day 30 the result is 40 % 6 = 4.
        return rokuyo;
    }

    /**
     * One entry per Gregorian day, with rokuyo[i] holding day i + 1 and the length taken from
     * daysInMonth; every call overwrites the instance's year, month and day fields.
     */
    public int[] getRokuyoOfMonth(int year, int month) {
        int days = daysInMonth(year, month);
        int[] rokuyo = new int[days];
        for (int i = 0; i < days; i++) {
            rokuyo[i] = getRokuyo(year, month, i + 1);
        }
        return rokuyo;
    }
}
