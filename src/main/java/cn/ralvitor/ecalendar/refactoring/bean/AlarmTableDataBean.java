/*
 * Keeps one alarm row's computed next-reminder values (year to minute, interval days, display
 * text, milliseconds) and its snooze state, alongside a DataAlarmBean parsed from the row's JSON
 * data. convert2DataBean fills that bean, and getAlarmDataStr turns it back into a string.
 * loadSnoozeTime separately reads the snooze time out of the otherData JSON into snoozeAtTime.
 */
package cn.ralvitor.ecalendar.refactoring.bean;

import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.DateUtils;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataAlarmBean;

import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmTableDataBean extends EcalendarTableDataBean {
    public int nextYear;//计算出提醒后的下次提醒的年
    public int nextMonth;//计算出提醒后的下次提醒的月
    public int nextDate;//计算出提醒后的下次提醒的日
    public int nextHour;//计算出提醒后的下次提醒的时
    public int nextMinute;//计算出提醒后的下次提醒的分
    public int jiangeDays = 0;//间隔天数
    public String nextString = "";//下一次提醒的文字
    public long nextRemindTimeMills = 0;
    public boolean todayAlarmPassed = false;//今天的提醒是否已过
    public boolean snoozing = false;//是否在稍后提醒中
    public String snoozeAtTime = "";//稍后提醒的时间

    public DataAlarmBean dataAlarmBean;

    /**
     * Creates an empty bean when none has been parsed, so calling this before convert2DataBean
     * returns the empty bean's string, and that bean stays in the field.
     */
    public String getAlarmDataStr() {
        if (dataAlarmBean == null) {
            dataAlarmBean = new DataAlarmBean();
        }
        return dataAlarmBean.getDataStr();
    }

    /**
     * 从otherData字段中解析出稍后提醒时间
     */
    public void loadSnoozeTime() {
        // TextUtils.isEmpty is true for both null and "", so either case gives "0" without
        // attempting to parse.
        if (TextUtils.isEmpty(otherData)) {
            snoozeAtTime = "0";
            return;
        }
        // The default is set before parsing so that malformed JSON, caught below, leaves "0"
        // rather than a stale value from an earlier call.
        snoozeAtTime = "0";
        try {
            JSONObject otherJson = new JSONObject(otherData);
            // A JSON object without the key also gives "0"; "0" therefore covers empty, missing
            // and unparsable data.
            snoozeAtTime = otherJson.has("snoozeAtTime")
                    ? otherJson.getString("snoozeAtTime") : "0";
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void convert2DataBean(String data) {
        // Whatever fromJson returns replaces any earlier bean; getAlarmDataStr recreates an empty
        // bean if the field ends up null.
        dataAlarmBean = DateUtils.fromJson(data, new TypeToken<DataAlarmBean>() {
        }.getType());
    }

    @Override
    public String toString() {
        return "EcalendarTableDataAlarmBean{"
                + "nextYear=" + nextYear
                + ", nextMonth=" + nextMonth
                + ", nextDate=" + nextDate
                + ", nextHour=" + nextHour
                + ", nextMinute=" + nextMinute
                + ", jiangeDays=" + jiangeDays
                + ", nextString='" + nextString + '\''
                + ", nextRemindTimeMills=" + nextRemindTimeMills
                + ", isTodayAlarmButPassed=" + todayAlarmPassed
                + ", isSoozing=" + snoozing
                + ", snoozeAtTime='" + snoozeAtTime + '\''
                + ", dataAlarmBean=" + dataAlarmBean
                + '}';
    }
}
