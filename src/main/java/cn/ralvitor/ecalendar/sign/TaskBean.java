/*
 * Parses the credit task list reply, reading the "table" array inside the "data" object into
 * TaskBean entries with count, rule key and name, credits and award limit. getBeanName supplies
 * the cache key that SignManager.loadSignInfo uses for the same reply.
 */
package cn.ralvitor.ecalendar.sign;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;


class TaskBean {
    int count = 0;
    int awardLimit = 0;
    String ruleKey = "";
    String ruleName = "";
    int credits = 0;
    String desc = "";


    public static String getBeanName() {
        return "task_bean";
    }

    /**
     * Returns an empty list for empty or invalid JSON, or when the data object or table is
     * missing. An element that fails to parse ends the loop, and the entries read before it are
     * kept.
     */
    static List<TaskBean> parseList(String json){
        List<TaskBean> taskBeanList = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(json)){
                JSONObject jo = new JSONObject(json);
                JSONObject data = jo.optJSONObject("data");
                if (data != null){
                    int today = data.optInt("today");
                    JSONArray table = data.optJSONArray("table");
                    if (table != null){
                        for (int i = 0; i < table.length(); i++) {
                            JSONObject item = table.getJSONObject(i);
                            TaskBean taskBean = new TaskBean();
                            taskBean.count = item.optInt("count");
                            taskBean.ruleKey = item.optString("rule_key");
                            taskBean.ruleName = item.optString("rule_name");
                            taskBean.credits = item.optInt("credits");
                            taskBean.awardLimit = item.optInt("award_limit");
                            taskBeanList.add(taskBean);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return taskBeanList;
    }
}
