/*
 * Holds a result code and a description, both starting as empty text.
 */
package cn.ralvitor.ecalendar.bean;

public class GetPswBean {
    public String resultCode = "";
    public String resultDes = "";

    public GetPswBean() {
        super();
    }
}
