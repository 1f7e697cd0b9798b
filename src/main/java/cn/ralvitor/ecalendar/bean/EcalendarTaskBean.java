/*
 * Carries one task as flat fields: three groups of year, month, date, hour and minute (s, e and n
 * prefixes), plus cycle, ring, colour, place and people data. It converts to and from one JSON
 * text. beanToString writes each field under its own name and stringToBean reads the same names
 * back, so the two round-trip; the one renamed key is isSyn, which holds isSync. hour_string and
 * minute_stirng are not part of the JSON.
 */
package cn.ralvitor.ecalendar.bean;


import org.json.JSONException;
import org.json.JSONObject;

public class EcalendarTaskBean {
    public int id = -1;//任务标识
    public String sid = "";
    /**
     * The initial values here differ from the defaults stringToBean uses for absent keys: id -1
     * versus 0, flag 5 versus 1, isSync 0 versus 1, isOpen 0 versus 4.
     */
    public int flag = 5;
    public int isSync = 0;
    public String taskName;
    public int syear;
    public int smonth;
    public int sdate;
    public int shour;
    public int sminute;
    public int eyear;
    public int emonth;
    public int edate;
    public int ehour;
    public int eminute;
    public int nyear;
    public int nmonth;
    public int ndate;
    public int nhour;
    public int nminute;
    public int cycle = 0;
    public int cycleweek;
    public int isRing = 0;
    public String color;
    public int isOpen = 0;
    public String place;
    public String people;
    public long time;
    public String hour_string = "09";
    public String minute_stirng = "00";

    public EcalendarTaskBean stringToBean(String taskJsonStr) {
        // Null or empty input returns null and leaves the fields alone; otherwise the method
        // returns this, even after a JSON error.
        if (taskJsonStr == null || taskJsonStr.equals("")) {
            return null;
        }
        JSONObject taskJsonObj = null;
        try {
            taskJsonObj = new JSONObject(taskJsonStr);
            // Each absent key gets a fixed default instead of keeping the current value, so sparse
            // JSON overwrites the whole bean. For example, {"taskName":"x"} sets id 0, flag 1,
            // isSync 1 and isOpen 4.
            id = taskJsonObj.has("id") ? taskJsonObj.getInt("id") : 0;
            sid = taskJsonObj.has("sid") ? taskJsonObj.getString("sid") : "";
            flag = taskJsonObj.has("flag") ? taskJsonObj.getInt("flag") : 1;
            isSync = taskJsonObj.has("isSyn") ? taskJsonObj.getInt("isSyn") : 1;
            taskName = taskJsonObj.has("taskName") ? taskJsonObj.getString("taskName") : "";
            syear = taskJsonObj.has("syear") ? taskJsonObj.getInt("syear") : 0;
            smonth = taskJsonObj.has("smonth") ? taskJsonObj.getInt("smonth") : 0;
            sdate = taskJsonObj.has("sdate") ? taskJsonObj.getInt("sdate") : 0;
            shour = taskJsonObj.has("shour") ? taskJsonObj.getInt("shour") : 0;
            sminute = taskJsonObj.has("sminute") ? taskJsonObj.getInt("sminute") : 0;
            eyear = taskJsonObj.has("eyear") ? taskJsonObj.getInt("eyear") : 0;
            emonth = taskJsonObj.has("emonth") ? taskJsonObj.getInt("emonth") : 0;
            edate = taskJsonObj.has("edate") ? taskJsonObj.getInt("edate") : 0;
            ehour = taskJsonObj.has("ehour") ? taskJsonObj.getInt("ehour") : 0;
            eminute = taskJsonObj.has("eminute") ? taskJsonObj.getInt("eminute") : 0;
            nyear = taskJsonObj.has("nyear") ? taskJsonObj.getInt("nyear") : 0;
            nmonth = taskJsonObj.has("nmonth") ? taskJsonObj.getInt("nmonth") : 0;
            ndate = taskJsonObj.has("ndate") ? taskJsonObj.getInt("ndate") : 0;
            nhour = taskJsonObj.has("nhour") ? taskJsonObj.getInt("nhour") : 0;
            nminute = taskJsonObj.has("nminute") ? taskJsonObj.getInt("nminute") : 0;
            cycle = taskJsonObj.has("cycle") ? taskJsonObj.getInt("cycle") : 0;
            cycleweek = taskJsonObj.has("cycleweek") ? taskJsonObj.getInt("cycleweek") : 0;
            isRing = taskJsonObj.has("isRing") ? taskJsonObj.getInt("isRing") : 0;
            color = taskJsonObj.has("color") ? taskJsonObj.getString("color") : "";
            isOpen = taskJsonObj.has("isOpen") ? taskJsonObj.getInt("isOpen") : 4;
            place = taskJsonObj.has("place") ? taskJsonObj.getString("place") : "";
            people = taskJsonObj.has("people") ? taskJsonObj.getString("people") : "";
            time = taskJsonObj.has("time") ? taskJsonObj.getLong("time") : 0;

        } catch (JSONException e) {
            // A wrongly typed value stops parsing at that key: earlier fields hold their new
            // values and later ones keep their old ones.
            e.printStackTrace();
        }
        return this;
    }

    public String beanToString() {
        JSONObject taskJsonObj = null;
        taskJsonObj = new JSONObject();
        try {
            taskJsonObj.put("id", id);
            taskJsonObj.put("sid", sid);
            taskJsonObj.put("flag", flag);
            taskJsonObj.put("isSyn", isSync);
            // With Android's org.json, putting a null String removes the key, so a null taskName,
            // color, place or people is read back as empty text.
            taskJsonObj.put("taskName", taskName);
            taskJsonObj.put("syear", syear);
            taskJsonObj.put("smonth", smonth);
            taskJsonObj.put("sdate", sdate);
            taskJsonObj.put("shour", shour);
            taskJsonObj.put("sminute", sminute);
            taskJsonObj.put("eyear", eyear);
            taskJsonObj.put("emonth", emonth);
            taskJsonObj.put("edate", edate);
            taskJsonObj.put("ehour", ehour);
            taskJsonObj.put("eminute", eminute);
            taskJsonObj.put("nyear", nyear);
            taskJsonObj.put("nmonth", nmonth);
            taskJsonObj.put("ndate", ndate);
            taskJsonObj.put("nhour", nhour);
            taskJsonObj.put("nminute", nminute);
            taskJsonObj.put("cycle", cycle);
            taskJsonObj.put("cycleweek", cycleweek);
            taskJsonObj.put("isRing", isRing);
            taskJsonObj.put("color", color);
            taskJsonObj.put("isOpen", isOpen);
            taskJsonObj.put("place", place);
            taskJsonObj.put("people", people);
            taskJsonObj.put("time", time);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return taskJsonObj.toString();
    }


}
