/*
 * Pairs a task with the day it falls on: normal and china-prefixed year, month and date fields
 * with their text forms, a weekday, and two flags. The day data is saved as JSON. beanToString and
 * stringToBean use the same keys, so they round-trip, but neither includes task, which must be set
 * separately.
 */
package cn.ralvitor.ecalendar.bean;


import org.json.JSONException;
import org.json.JSONObject;

public class MyTaskBean {
    public EcalendarTaskBean task;
    public int normalYear = 0;
    public int normalMonth = 0;
    public int normalDate = 0;
    public int chinaYear = 0;
    public int chinaMonth = 0;
    public int chinaDate = 0;
    public String chinaYear_str = "";
    public String chinaMonth_str = "";
    public String chinaDate_str = "";
    public int week = 0;
    public boolean isLeapMonth = false;
    public boolean isFirstTaskOneDay = true;

    public String beanToString() {
        JSONObject taskJsonObj = null;
        taskJsonObj = new JSONObject();
        try {
            taskJsonObj.put("normalYear", normalYear);
            taskJsonObj.put("normalMonth", normalMonth);
            taskJsonObj.put("normalDate", normalDate);
            taskJsonObj.put("week", week);
            taskJsonObj.put("chinaYear", chinaYear);
            taskJsonObj.put("chinaMonth", chinaMonth);
            taskJsonObj.put("chinaDate", chinaDate);
            taskJsonObj.put("chinaYear_str", chinaYear_str);
            taskJsonObj.put("chinaMonth_str", chinaMonth_str);
            taskJsonObj.put("chinaDate_str", chinaDate_str);
            taskJsonObj.put("isLeapMonth", isLeapMonth);
            taskJsonObj.put("isFirstTaskOneDay", isFirstTaskOneDay);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return taskJsonObj.toString();
    }

    public void stringToBean(String taskJsonStr) {
        // Null or empty input leaves every field unchanged.
        if (taskJsonStr == null || taskJsonStr.equals("")) {
            return;
        }
        JSONObject taskJsonObj = null;
        try {
            taskJsonObj = new JSONObject(taskJsonStr);
            // Every key is required here: getInt and getBoolean throw on a missing key, so the
            // first absent key stops parsing and that field and all later ones keep their old
            // values. Text written by beanToString always has every key.
            normalYear = taskJsonObj.getInt("normalYear");
            normalMonth = taskJsonObj.getInt("normalMonth");
            normalDate = taskJsonObj.getInt("normalDate");
            week = taskJsonObj.getInt("week");
            chinaYear = taskJsonObj.getInt("chinaYear");
            chinaMonth = taskJsonObj.getInt("chinaMonth");
            chinaDate = taskJsonObj.getInt("chinaDate");
            chinaYear_str = taskJsonObj.getString("chinaYear_str");
            chinaMonth_str = taskJsonObj.getString("chinaMonth_str");
            chinaDate_str = taskJsonObj.getString("chinaDate_str");
            isLeapMonth = taskJsonObj.getBoolean("isLeapMonth");
            isFirstTaskOneDay = taskJsonObj.getBoolean("isFirstTaskOneDay");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
