/*
 * Flight payload made of three strings and two endpoints, from and dst, each created non-null.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

public class DataFlightBean extends DataBaseBean {

    public String fight = "";

    public String name = "";

    public String status = "";

    public FromAndDstBean from = new FromAndDstBean();

    public FromAndDstBean dst = new FromAndDstBean();

    /**
     * This class is inner, not static, so each instance belongs to an enclosing DataFlightBean;
     * time starts at 0, and airport and city start null.
     */
    public class FromAndDstBean{
        public long time;
        public String airport;
        public String city;
    }
}
