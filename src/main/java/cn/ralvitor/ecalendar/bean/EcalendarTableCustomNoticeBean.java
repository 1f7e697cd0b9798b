/*
 * Holds a custom notice entry with a place (coordinates, address, map picture path) and a JSON
 * array of people, stored as one JSON string through beanToString and stringToBean.
 * getAdvanceTime, getAdvanceIndex and getAlarmName convert between a 1-based option index, the
 * advance in seconds and a display label. getInitTime sets up a new notice at 10:00, and
 * getReminderTime copies another bean's schedule and computes the n-fields as the start moved back
 * by the advance. getYearAndMonth renders the start date as Gregorian or lunar text.
 */
package cn.ralvitor.ecalendar.bean;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.weather.cool.R;


import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EcalendarTableCustomNoticeBean extends EcalendarTableDataBean {

    /**
     * x and locationY are written as the "x" and "y" keys of the place object.
     */
    public double x = 0;
    public double locationY = 0;
    public String address = "";
    public String mapPicPath = "";
    public EcalendarTableCustomNoticeBean()
    {
        // Sets lineType to 5 for every instance.
        lineType = 5;
    }

    /**
     * Kept as a raw JSONArray and written and read back without changes; it is null until
     * stringToBean or a caller fills it.
     */
    public JSONArray itemsPeople = null;
    /**
     * Produces {"peoples": [...], "place": {x, y, address, mapPicPath}}. When itemsPeople is null,
     * org.json removes the peoples key instead of writing a null value.
     */
    @Override
    public String beanToString() {

        JSONObject json = new JSONObject();
        try {
            json.put("peoples", itemsPeople);
            json.put("place", getLocationString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json + "";
    }

    /**
     * The place is read before peoples, so a string without a peoples array still updates the
     * location and then leaves itemsPeople as it was.
     */
    @Override
    public void stringToBean(String str) {
        try {
            JSONObject json = new JSONObject(str);
            getLocationToBean(json.getString("place"));
            itemsPeople = json.getJSONArray("peoples");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the place to the same values a new instance starts with.
     */
    public void clearPlace() {
        x = 0;
        locationY = 0;
        address = "";
        mapPicPath = "";
    }

    /**
     * Uses the same index-to-seconds table as the birthday bean; getAdvanceIndex is its inverse.
     */
    public long getAdvanceTime(int time) {
        if (time == 1)
            return 0;
        else if (time == 2)
            return 300;
        else if (time == 3) {
            return 600;
        } else if (time == 4) {
            return 1800;
        } else if (time == 5) {
            return 3600;
        } else if (time == 6) {
            return 86400;
        } else if (time == 7) {
            return 259200;
        }
        return 0;
    }

    /**
     * Inverse of getAdvanceTime: for example, 1800 gives index 4, and getAdvanceTime(4) gives 1800
     * back. Index 0 is returned when the ring is off, whatever the seconds are, and also for an
     * unlisted value.
     */
    public int getAdvanceIndex(long time) {
        if (isRing == 0) {
            return 0;
        }
        if (time == 0)
            return 1;
        else if (time == 300)
            return 2;
        else if (time == 600)
            return 3;
        else if (time == 1800)
            return 4;
        else if (time == 3600)
            return 5;
        else if (time == 86400)
            return 6;
        else if (time == 259200)
            return 7;
        return 0;
    }

    /**
     * advance is in seconds. alarmNames needs at least 8 entries: alarmNames[0] for no ring,
     * then one per advance. An unknown value gives "".
     */
    public String getAlarmName(long advance, String[] alarmNames) {
        if (isRing == 0) {
            return alarmNames[0];
        }
        if (advance == 0)
            return alarmNames[1];
        else if (advance == 300)
            return alarmNames[2];
        else if (advance == 600)
            return alarmNames[3];
        else if (advance == 1800)
            return alarmNames[4];
        else if (advance == 3600)
            return alarmNames[5];
        else if (advance == 86400)
            return alarmNames[6];
        else if (advance == 259200)
            return alarmNames[7];
        return "";
    }

    /**
     * Same setup as the birthday bean: a zero date means today, both the start and the n-fields
     * are set to 10:00, the n-date is today, flag is 5 and isSyn is 0. isNormal is left as it is.
     */
    public void getInitTime(int syear, int smonth, int sdate, long advance,
                            int cycle, int ring) {

        Calendar calendar = Calendar.getInstance();
        if (syear == 0 && smonth == 0 && sdate == 0) {
            this.syear = calendar.get(Calendar.YEAR);
            this.smonth = calendar.get(Calendar.MONTH) + 1;
            this.sdate = calendar.get(Calendar.DATE);

        } else {
            this.syear = syear;
            this.smonth = smonth;
            this.sdate = sdate;

        }
        this.shour = 10;
        this.sminute = 0;

        this.nyear = calendar.get(Calendar.YEAR);
        this.nmonth = calendar.get(Calendar.MONTH) + 1;
        this.ndate = calendar.get(Calendar.DATE);
        this.nhour = 10;
        this.nminute = 0;
        this.isRing = ring;
        this.advance = advance;
        this.cycle = cycle;
        this.flag = 5;
        this.isSyn = 0;
    }

    /**
     * Unlike the birthday version, there is no handling for a missing year and no early return.
     * The advance is subtracted whenever it matches, even when isRing is 0. In that case this
     * bean's earlier advance applies, because advance is copied only from a ringing reminderBean.
     */
    public void getReminderTime(EcalendarTableDataBean reminderBean) {

        this.syear = reminderBean.syear;
        this.smonth = reminderBean.smonth;
        this.sdate = reminderBean.sdate;
        this.shour = reminderBean.shour;
        this.sminute = reminderBean.sminute;

        this.isNormal = reminderBean.isNormal;

        this.cycle = reminderBean.cycle;
        this.cycleWeek = reminderBean.cycleWeek;
        if (reminderBean.isRing != 0) {
            this.advance = reminderBean.advance;
        }
        this.isRing = reminderBean.isRing;

        Calendar calendar;

        if (isNormal == 1) {
            calendar = Calendar.getInstance();
            // Example: a start of 2024-01-01 00:10 with advance 1800 rolls back to 2023-12-31
            // 23:40, so nyear, nmonth, ndate, nhour and nminute all change.
            calendar.set(this.syear, smonth - 1, sdate, shour, sminute);

            if (advance == 0) {

            } // 5分钟
            else if (advance == 300) {
                calendar.add(Calendar.MINUTE, -5);
            } // 10分钟
            else if (advance == 600) {
                calendar.add(Calendar.MINUTE, -10);
            } // 半个小时
            else if (advance == 1800) {
                calendar.add(Calendar.MINUTE, -30);
            } // 一个小时
            else if (advance == 3600) {
                calendar.add(Calendar.MINUTE, -60);
            } // 1天
            else if (advance == 86400) {
                calendar.add(Calendar.DATE, -1);
            } // 3天
            else if (advance == 259200) {
                calendar.add(Calendar.DATE, -3);
            }

            nyear = calendar.get(Calendar.YEAR);

            nmonth = calendar.get(Calendar.MONTH) + 1;
            ndate = calendar.get(Calendar.DATE);

        } else {
            calendar = Calendar.getInstance();
            CnNongLiManager manager = new CnNongLiManager();

            // The lunar start is converted to Gregorian, shifted, then converted back, so the
            // n-fields are lunar like the s-fields.
            long[] solarArr = manager.nongliToGongli(this.syear, smonth, sdate,
                    false);

            calendar.set((int) solarArr[0], (int) solarArr[1] - 1,
                    (int) solarArr[2], shour, sminute);

            if (advance == 0) {

            } // 5分钟
            else if (advance == 300) {
                calendar.add(Calendar.MINUTE, -5);
            } // 10分钟
            else if (advance == 600) {
                calendar.add(Calendar.MINUTE, -10);
            } // 半个小时
            else if (advance == 1800) {
                calendar.add(Calendar.MINUTE, -30);
            } // 一个小时
            else if (advance == 3600) {
                calendar.add(Calendar.MINUTE, -60);
            } // 1天
            else if (advance == 86400) {
                calendar.add(Calendar.DATE, -1);
            } // 3天
            else if (advance == 259200) {
                calendar.add(Calendar.DATE, -3);
            }
            CnNongLiManager nongliManager = new CnNongLiManager();
            long[] nongliArr = nongliManager.calGongliToNongli(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DATE));

            nyear = (int) nongliArr[0];

            nmonth = (int) nongliArr[1];
            ndate = (int) nongliArr[2];

        }

        nhour = calendar.get(Calendar.HOUR_OF_DAY);

        nminute = calendar.get(Calendar.MINUTE);

    }


    /**
     * Null or empty input leaves the place unchanged. A missing key throws partway through, which
     * keeps the fields already set.
     */
    public void getLocationToBean(String jsonLocationString) {
        if(jsonLocationString == null || "".equals(jsonLocationString)) return;
        try {
            JSONObject json = new JSONObject(jsonLocationString);
            x = json.getDouble("x");
            locationY = json.getDouble("y");
            address = json.getString("address");
            mapPicPath = json.getString("mapPicPath");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * beanToString stores this as a nested object. stringToBean reads it with getString, which
     * returns the object's JSON text for getLocationToBean to parse.
     */
    public JSONObject getLocationString() {
        JSONObject json = new JSONObject();
        try {
            json.put("x", x);
            json.put("y", locationY);
            json.put("address", address);
            json.put("mapPicPath", mapPicPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The Gregorian form matches the birthday bean. The lunar form always puts the year and the
     * str_year resource in front, even when syear is 0.
     */
    public String getYearAndMonth() {

        String yearAndMonth = "";

        if (isNormal == 1) {
            if (syear == 0) {
                yearAndMonth += CommonUtils.formatTwoDigits(smonth) + "-"
                        +CommonUtils.formatTwoDigits(sdate);
            } else {
                yearAndMonth = syear + "-" + CommonUtils.formatTwoDigits(smonth) + "-"
                        + CommonUtils.formatTwoDigits(sdate);
            }

        }

        else {

            // A zero month or day would index position -1 in the lunar name tables, so an empty
            // string is returned instead.
            if (smonth == 0 || sdate == 0)
                return "";

            yearAndMonth = syear + ApplicationManager.appContext.getResources().getString(R.string.str_year) + CnNongLiManager.lunarMonth[smonth - 1]
                    + CnNongLiManager.lunarDate[sdate - 1];

        }

        return yearAndMonth;
    }
}
