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
     * If the text is not valid JSON, the constructor throws before any field is set, and a bean
     * with the field defaults is returned.
     */
    public static FestivalBean convert2DataBean(String d) {
        FestivalBean bean = new FestivalBean();
        try {
            JSONObject obj = new JSONObject(d);
            bean.u = obj.optString("u");
            bean.t = obj.optString("t");
            bean.n = obj.optString("n");
            bean.delta = obj.optInt("delta");
            bean.desc = obj.optString("desc");
            bean.fire = obj.optString("fire");
            // optInt gives 0 for a missing key, so gl, pop and cal pass their default of 1 as the
            // fallback.
            bean.gl = obj.optInt("gl", 1);
            bean.y = obj.optInt("y");
            bean.m = obj.optInt("m");
            bean.d = obj.optInt("d");
            bean.pop = obj.optInt("pop", 1);
            bean.cal = obj.optInt("cal", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bean;
    }
}
