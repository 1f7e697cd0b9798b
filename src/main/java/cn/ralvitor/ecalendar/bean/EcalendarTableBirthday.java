/*
 * Holds a birthday entry with one contact's name, icon and phone, which it writes to and reads
 * from JSON. It also has the date logic that fills the inherited start fields (syear to sminute)
 * and the n-fields, which receive the start moved back by the advance. getInitTime or
 * getInitTimeNongli set up a new entry with a 10:00 start. getReminderTime copies another bean's
 * schedule and recomputes the n-fields, keeping a birthday without a year (syear 0) yearless.
 * beanToBirthdayString and stirngToBirthdayBean wrap the contact under a "peoples" key, and
 * getYearAndMonth renders the start date as Gregorian or lunar text depending on isNormal.
 */
package cn.ralvitor.ecalendar.bean;

import android.graphics.Bitmap;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.weather.cool.R;


import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EcalendarTableBirthday extends EcalendarTableDataBean
{
    /**
     * Sets lineType to 2 for every instance; the custom notice bean sets 5.
     */
    public EcalendarTableBirthday()
    {
        lineType = 2;
    }

   
    public String name = "";
    public String icon = "";
    public String phone = "";
    /**
     * None of the JSON methods here read or write this field.
     */
    public Bitmap bmp = null;

    /**
     * Uses the keys name, icon and phone, the same ones jsonStringToPeopleBean reads back, so the
     * two form a round trip.
     */
    public JSONObject BeantoPeopleJsonString() {
        JSONObject people = new JSONObject();
        try {
            people.put("name", name);
            people.put("icon", icon);
            people.put("phone",phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return people;
    }

    /**
     * Wraps a single contact in a one-element array; unlike BeantoPeopleJsonString, the icon goes
     * under the key "iconPath".
     */
    public JSONArray getContactlJsonArray() {
        JSONArray contact = new JSONArray();

        JSONObject people = new JSONObject();

        try {

            people.put("name", name);
            people.put("phone", phone);
            people.put("iconPath", icon);

            contact.put(people);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contact;
    }

    /**
     * Only the first element of the contact array is read. Null, empty input or an empty array
     * clears all three fields. The getString calls run in order, so a JSONException on a later key
     * leaves the earlier fields already overwritten.
     */
    public void getContact(String contact) {

        if (contact == null || contact.equals("")) {
            name = "";
            phone = "";
            icon = "";
            return;
        }

        try {
            JSONArray peoplesJsonArray = new JSONArray(contact);

            int len = peoplesJsonArray.length();
            if (len > 0) {

                JSONObject items = peoplesJsonArray.getJSONObject(0);
                name = items.getString("name");
                phone = items.getString("phone");
                icon = items.getString("icon");
            } else {
                name = "";
                phone = "";
                icon = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public String astroName = "";
    /**
     * Maps a 1-based option index to seconds: 1→0, 2→300 (5 min), 3→600, 4→1800, 5→3600, 6→86400
     * (1 day), 7→259200 (3 days). Any other index gives 0, the same as index 1.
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

    public String zhouNianSui = "";

    /**
     * Parses a single contact object. Unlike getContact, null or empty input leaves the fields as
     * they were instead of clearing them.
     */
    public void jsonStringToPeopleBean(String data)
    {
        if(data == null || data.equals("")){
            return;
        }
        try {
            JSONObject items = new JSONObject(data);
            name = items.getString("name");
            icon = items.getString("icon");
            phone = items.getString("phone");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return;
    }
    /**
     * A date of all zeros means no date was given, so today is used. Both the start and the
     * n-fields get a fixed 10:00 time, and the n-date is always today. isNormal is not touched, so
     * the calendar type the caller set stays in force.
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
     * Works like getInitTime, but the given Gregorian date (or today) is converted to lunar before
     * it is stored, and isNormal is set to 0. The n-fields stay at today's Gregorian date and are
     * not converted.
     */
    public void getInitTimeNongli(int syear, int smonth, int sdate, long advance,
                            int cycle, int ring) {

        long[] nongliArr = null;

        Calendar calendar = Calendar.getInstance();

        int gongliYear = calendar.get(Calendar.YEAR);
        int gongliMonth = calendar.get(Calendar.MONTH) + 1;
        int gongliDate = calendar.get(Calendar.DATE);

        if (syear == 0 && smonth == 0 && sdate == 0) {

            CnNongLiManager manager = new CnNongLiManager();
            nongliArr = manager.calGongliToNongli(gongliYear, gongliMonth,
                    gongliDate);

            this.syear = (int) nongliArr[0];
            this.smonth = (int) nongliArr[1];
            this.sdate = (int) nongliArr[2];

        }
        else {
            CnNongLiManager manager = new CnNongLiManager();
            nongliArr = manager.calGongliToNongli(syear, smonth, sdate);

            this.syear = (int) nongliArr[0];
            this.smonth = (int) nongliArr[1];
            this.sdate = (int) nongliArr[2];

        }
        this.shour = 10;
        this.sminute = 0;
        this.isNormal = 0;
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
     * Copies the start, the calendar type and the cycle from reminderBean, then recomputes the
     * n-fields as the start moved back by advance. advance is copied only when reminderBean rings,
     * so with the ring off this bean keeps its earlier advance.
     */
    public void getReminderTime(EcalendarTableDataBean reminderBean) {

        // Saved before syear can change. A value of 0 marks a birthday with no year; it is given
        // the current year so Calendar.set has a real date, and it is reset to 0 afterwards.
        int solarYear = reminderBean.syear;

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

            if (solarYear == 0) {

                this.syear = calendar.get(Calendar.YEAR);
            }

            calendar.set(syear, smonth - 1, sdate, shour, sminute);

            // With the ring off, the Gregorian branch returns here, so every n-field keeps its
            // previous value.
            if (isRing == 0) {
                if (solarYear == 0) {
                    this.syear = 0;
                }
                return;
            } else if (advance == 0) {

            } else {
                // 1天
                if (advance == 86400) {
                    // Each branch handles one advance in seconds, and an unlisted value such as
                    // 7200 shifts nothing. Calendar.add carries across month and year edges, so 1
                    // March 10:00 minus one day gives the last day of February.
                    calendar.add(Calendar.DATE, -1);
                }
                // 2天
                else if (advance == 172800) {
                    calendar.add(Calendar.DATE, -2);
                    // 3天
                } else if (advance == 259200) {
                    calendar.add(Calendar.DATE, -3);

                    // 一周
                } else if (advance == 604800) {
                    calendar.add(Calendar.DATE, -7);

                    // 半月
                } else if (advance == 1296000) {
                    calendar.add(Calendar.DATE, -15);

                } else if (advance == 2592000) {
                    calendar.add(Calendar.DATE, -30);

                    // 一小时
                } else if (advance == 3600) {
                    calendar.add(Calendar.HOUR_OF_DAY, -1);
                } //半个小时
                else if (advance == 1800) {
                    calendar.add(Calendar.MINUTE, -30);
                } //10分钟
                else if (advance == 600) {
                    calendar.add(Calendar.MINUTE, -10);
                } //5分钟
                else if (advance == 300) {
                    calendar.add(Calendar.MINUTE, -5);
                }
            }

            nyear = calendar.get(Calendar.YEAR);
            // Example: a yearless 03-05 at 10:00 with advance 86400 in 2024 builds 2024-03-05 and
            // shifts it to 03-04. nyear and syear then go back to 0, leaving an n-date of 0-3-4.
            if (solarYear == 0) {
                nyear = this.syear = 0;
            }
            nmonth = calendar.get(Calendar.MONTH) + 1;
            ndate = calendar.get(Calendar.DATE);
        } else {

            calendar = Calendar.getInstance();

            if (solarYear == 0) {

                // A yearless lunar birthday takes the current Gregorian year number as its lunar
                // year before conversion.
                this.syear = calendar.get(Calendar.YEAR);
            }

            CnNongLiManager manager = new CnNongLiManager();

            // Converts the lunar start to a Gregorian date so the advance can be subtracted with
            // Calendar.
            long[] solarArr = manager.nongliToGongli(this.syear, smonth, sdate,
                    false);

            calendar.set((int) solarArr[0], (int) solarArr[1] - 1,
                    (int) solarArr[2], shour, sminute);

            // A silent reminder does not return early here: the n-fields are still recomputed,
            // only without a shift.
            if (isRing == 0) {

            } else if (advance == 0) {

            } else {
                // 1天
                if (advance == 86400) {
                    calendar.add(Calendar.DATE, -1);
                } // 2天
                else if (advance == 172800) {
                    calendar.add(Calendar.DATE, -2);
                    // 3天
                } else if (advance == 259200) {
                    calendar.add(Calendar.DATE, -3);

                    // 一周
                } else if (advance == 604800) {
                    calendar.add(Calendar.DATE, -7);

                    // 半月
                } else if (advance == 1296000) {
                    calendar.add(Calendar.DATE, -15);

                } else if (advance == 2592000) {
                    calendar.add(Calendar.DATE, -30);

                    // 一小时
                } else if (advance == 3600) {
                    calendar.add(Calendar.HOUR_OF_DAY, -1);
                } //半个小时
                else if (advance == 1800) {
                    calendar.add(Calendar.MINUTE, -30);
                } //10分钟
                else if (advance == 600) {
                    calendar.add(Calendar.MINUTE, -10);
                } //5分钟
                else if (advance == 300) {
                    calendar.add(Calendar.MINUTE, -5);
                }
            }

            // Turns the shifted Gregorian date back into lunar, so in this branch the n-fields are
            // lunar like the s-fields.
            CnNongLiManager nongliManager = new CnNongLiManager();
            long[] nongliArr = nongliManager.calGongliToNongli(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));

            nyear = (int) nongliArr[0];
            if (solarYear == 0) {

                nyear = this.syear = 0;
            }
            nmonth = (int) nongliArr[1];
            ndate = (int) nongliArr[2];

        }

        // Both branches take the hour and minute from the shifted calendar. An advance of an hour
        // or minutes therefore moves nhour and nminute, while a day advance leaves them unchanged.
        nhour = calendar.get(Calendar.HOUR_OF_DAY);

        nminute = calendar.get(Calendar.MINUTE);

    }

    /**
     * The Gregorian form is YYYY-MM-DD, or MM-DD when syear is 0. The lunar form is built from
     * names in CnNongLiManager.lunarMonth and lunarDate, with the year and the str_year resource
     * in front only when syear is non-zero.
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
        } else {
            // A zero month or day would index position -1 in the lunar name tables, so an empty
            // string is returned instead.
            if (smonth == 0 || sdate == 0)
                return "";

            if (syear == 0) {
                yearAndMonth = CnNongLiManager.lunarMonth[smonth - 1]
                        + CnNongLiManager.lunarDate[sdate - 1];
            } else {
                // ApplicationManager.appContext must already be set, since the year suffix comes
                // from the app's resources.
                yearAndMonth = syear + ApplicationManager.appContext.getResources().getString(R.string.str_year)
                        + CnNongLiManager.lunarMonth[smonth - 1]
                        + CnNongLiManager.lunarDate[sdate - 1];
            }
        }

        return yearAndMonth;

    }
    /**
     * Produces {"peoples": {name, icon, phone}}, the format that stirngToBirthdayBean reads.
     */
    public String beanToBirthdayString() {
        JSONObject json = new JSONObject();
        try {
            json.put("peoples", BeantoPeopleJsonString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Fills this instance and returns it, so no new bean is created. Null or empty input gives
     * null, while a parse failure still returns this with whatever fields were set.
     */
    public EcalendarTableBirthday stirngToBirthdayBean(String birthdayString) {

        if (birthdayString == null || birthdayString.equals("")) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(birthdayString);
            // getString on an object value yields its JSON text, which jsonStringToPeopleBean then
            // parses again.
            jsonStringToPeopleBean(json.getString("peoples"));
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
}
