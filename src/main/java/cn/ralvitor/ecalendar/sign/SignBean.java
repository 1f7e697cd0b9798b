/*
 * Holds the result of a daily check-in, parsed from the check-in reply's data object: consecutive
 * days, total credits, and the credits for this and the next check-in.
 */
package cn.ralvitor.ecalendar.sign;

import android.text.TextUtils;

import org.json.JSONObject;


public class SignBean {
    public int continuousDays;
    public int credits;
    public int creditsThisTime;
    public int creditsNextTime;

    /**
     * Returns null for empty or invalid JSON, since the thrown exception is caught here; absent
     * fields become 0.
     */
    public static SignBean parse(String json){
        SignBean signBean = null;
        try {
            if (TextUtils.isEmpty(json)){
                throw new IllegalArgumentException("signBean result is null");
            }
            JSONObject jo = new JSONObject(json);
            signBean = new SignBean();
            signBean.continuousDays = jo.optInt("continuousCheckinTimes");
            signBean.credits = jo.optInt("credits");
            signBean.creditsThisTime = jo.optInt("checkin_credits_this_time");
            signBean.creditsNextTime = jo.optInt("checkin_credits_next_time");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signBean;
    }

    public static String getBeanName() {
        return "sign_bean";
    }
}
