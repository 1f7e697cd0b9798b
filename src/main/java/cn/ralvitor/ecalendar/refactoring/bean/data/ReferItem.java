/*
 * Reference to outside data, held as five strings that each start empty.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

public class ReferItem {

    /** 业务类型 */
    public String ref_type = "";
    /** 用户id */
    public String ref_user_id = "";
    /** 业务唯一标识 */
    public String ref_data_id  = "";
    public String name = "";

    public String url = "";
}
