/*
 * Payload with a single times string, empty by default.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

public class DataMoreTimesBean extends DataBaseBean{

    public String times = "";
}
