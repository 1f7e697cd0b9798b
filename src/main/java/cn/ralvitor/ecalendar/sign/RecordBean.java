/*
 * Turns a JSON reply whose "data" array holds credit records into RecordBean objects, one per
 * array element, each carrying uid, rule key and name, credits and creation time. getBeanName
 * gives the cache key under which SignManager stores the raw history reply.
 */
package cn.ralvitor.ecalendar.sign;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;


class RecordBean {
    String uid = "";
    String ruleKey = "";
    String ruleName = "";
    long createTime = 0;
    int credits = 0;
    boolean flag = false;

    public static String getBeanName() {
        return "record_bean";
    }

    /**
     * Returns an empty list for empty or unparsable input. If an element fails to parse, the
     * records read before it are kept and the rest are dropped, because the exception leaves the
     * loop.
     */
    static List<RecordBean> parseList(String json) {
        List<RecordBean> recordBeanList = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(json)) {
                JSONObject jo = new JSONObject(json);
                JSONArray data = jo.optJSONArray("data");
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        RecordBean recordBean = new RecordBean();
                        recordBean.uid = item.optString("uid");
                        recordBean.ruleKey = item.optString("rule_key");
                        recordBean.ruleName = item.optString("rule_name");
                        recordBean.credits = item.optInt("credits");
                        recordBean.createTime = item.optLong("create_time",0);
                        recordBeanList.add(recordBean);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return recordBeanList;
    }
}
