/*
 * Builds a festival entry from a JSON string with org.json, reading each field by its key. The
 * string fields default to empty and the ints to 0, except gl, pop and cal, which default to 1.
 */
package cn.ralvitor.ecalendar.refactoring.gson.bean;


import org.json.JSONException;
import org.json.JSONObject;

public class FestivalBean {

    public String u = "";
    public String t = "";
    public String n = "";
    public int delta = 0;
    public String desc = "";
    public String fire = "";
    public int gl = 1;
    public int y = 0;
    public int m = 0;
    public int d = 0;
    public int pop = 1;
    public int cal = 1;

    /**
     * Only the JSONObject constructor can throw here, since the opt calls don't. On invalid JSON
     * the error is printed and a bean holding all its defaults is returned, so the result is never
     * null.
     */
    public static FestivalBean convert2DataBean(String json) {
        FestivalBean bean = new FestivalBean();
        try {
            JSONObject festival = new JSONObject(json);
            // optString gives an empty string for a missing key, which matches the field defaults.
            bean.u = festival.optString("u");
            bean.t = festival.optString("t");
            bean.n = festival.optString("n");
            bean.delta = festival.optInt("delta");
            bean.desc = festival.optString("desc");
            bean.fire = festival.optString("fire");
            // optInt gives 0 for a missing key, so gl, pop and cal pass their default of 1 as the
            // fallback.
            bean.gl = festival.optInt("gl", 1);
            // A missing y, m or d becomes 0.
            bean.y = festival.optInt("y");
            bean.m = festival.optInt("m");
            bean.d = festival.optInt("d");
            bean.pop = festival.optInt("pop", 1);
            bean.cal = festival.optInt("cal", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bean;
    }
}
