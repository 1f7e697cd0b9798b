/*
 * Models a reminder record that repeats at several times of day, each held in timeList as minutes
 * after midnight. Times travel as JSON such as {"times":"480,720"}: beanToTimeData writes it from
 * the list, timeDataToBean rebuilds the list from it, and timeJsonTOString turns it into display
 * text. setHourIntervalTime reads the same key from the inherited data field to pick the start
 * hour and minute. addTimeToList keeps the list sorted, while timeDataToBean keeps the order of
 * the text.
 */
package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;

import cn.ralvitor.ecalendar.manager.CommonUtils;


import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class EcalendarTableWaterDrugBean extends EcalendarTableDataBean {
    public LinkedList<Integer> timeList = new LinkedList<Integer>();

    public EcalendarTableWaterDrugBean() {
        super();
        // Presets inherited record fields to the values this kind of reminder uses.
        lineType = 5;
        cycle = 6;
        isNormal = 1;
    }

    // Inserts the time keeping the list sorted; returns the insertion index
    public int addTimeToList(int time) {
        // A new value goes after any equal values and before the first larger one. Example: with
        // [480,720] and time 600 it returns 1, giving [480,600,720]. The list stays sorted only if
        // every earlier value was added through this method.
        int index = timeList.size();
        for (int j = 0; j < timeList.size(); j++) {
            if (timeList.get(j) > time) {
                index = j;
                break;
            }
        }
        timeList.add(index, time);
        return index;
    }

    /**
     * Picks the first time, in text order, that is at or above minimum_hour_interval and writes it
     * to shour and sminute; if no time qualifies, the last one is used. Example: "480,720" with
     * 600 selects 720, so shour is 12 and sminute is 0; with 800 nothing qualifies and the last
     * value, 720, is used. Missing or empty data, or no times key, leaves both fields unchanged.
     */
    public void setHourIntervalTime(int minimum_hour_interval) {
        if (!TextUtils.isEmpty(data)) {
            JSONObject dataObj;
            try {
                dataObj = new JSONObject(data);
                if (dataObj.has("times") && !TextUtils.isEmpty(dataObj.getString("times"))) {
                    String time = dataObj.getString("times");
                    String[] times = time.split(",");
                    int length = times.length;
                    for (int i = 0; i < length; i++) {
                        int currentTime = Integer.parseInt(times[i]);
                        if (currentTime - minimum_hour_interval >= 0) {
                            shour = currentTime / 60;
                            sminute = currentTime % 60;
                            break;
                        } else if (i == length - 1) {
                            shour = currentTime / 60;
                            sminute = currentTime % 60;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void timeDataToBean(String timeData) {
        JSONObject dataObj;
        try {
            dataObj = new JSONObject(timeData);
            // The list is cleared before times is read, so a missing key leaves it empty. Empty
            // pieces, such as one after a trailing comma, are skipped.
            timeList.clear();
            String time = dataObj.getString("times");
            String[] times = time.split(",");
            for (String t : times) {
                if (!TextUtils.isEmpty(t))
                    timeList.add(Integer.parseInt(t));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String beanToTimeData() {
        JSONObject timeDataObj = null;
        timeDataObj = new JSONObject();
        StringBuffer timeJson = new StringBuffer();
        // Joins the values with commas and then drops the final comma: [480,720] gives
        // {"times":"480,720"}, and an empty list gives an empty times string.
        for (int i : timeList) {
            timeJson.append(i + ",");
        }
        String timeJsonStr = timeJson.toString();
        if (timeJsonStr.length() > 0)
            timeJsonStr = timeJsonStr.substring(0, timeJsonStr.length() - 1);
        try {
            timeDataObj.put("times", timeJsonStr);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return timeDataObj.toString();
    }


    public int hasSameTime(int time) {
        // Returns the position of the first equal value, or -1. Each Integer from the iterator is
        // unboxed against the int argument, so values compare by number, not by identity.
        Iterator<Integer> iterTime = timeList.iterator();
        int i = 0;
        while (iterTime.hasNext()) {
            if (iterTime.next() == time)
                return i;
            i++;
        }
        return -1;
    }

    public int stringToTime(String timeStr) {
        int time = 0;
        if (timeStr == null) {
            return time;
        }
        // Expects HH:MM with two-digit fields at positions 0-1 and 3-4: "08:30" gives 8*60+30 =
        // 510. Null, or text shorter than five characters, gives 0.
        if (timeStr.length() < 5) {
            return 0;
        }
        String hour = timeStr.substring(0, 2);
        String minute = timeStr.substring(3, 5);
        time = Integer.parseInt(hour) * 60 + Integer.parseInt(minute);
        return time;
    }

    public String timeToString(int time) {
        int timeNum = time;
        // For example, 510 splits into hour 8 and minute 30 before formatting.
        int hour = timeNum / 60;
        int minute = timeNum % 60;
        return CommonUtils.formatTime(hour, minute);
    }

    public String timeJsonTOString(String timeStr) {
        JSONObject timeJson;
        String times = "";
        StringBuffer sb = new StringBuffer();
        try {
            timeJson = new JSONObject(timeStr);
            times = timeJson.getString("times");
            String[] timeStrs = times.split(",");
            for (String entry : timeStrs) {
                if (TextUtils.isEmpty(entry))
                    continue;
                // Each non-empty entry is formatted and followed by a comma, and the return trims
                // the last one. A missing times key yields "".
                sb.append(timeToString(Integer.parseInt(entry)) + ",");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sb.length() > 0 ? sb.substring(0, sb.lastIndexOf(",")) : "";
    }

    public void getReminderTime(EcalendarTableDataBean reminderBean) {

    }

    public void initNoticeTime() {
        // Copies the start date into the notice date; the hour and minute fields are not touched.
        nyear = syear;
        nmonth = smonth;
        ndate = sdate;
    }
}
